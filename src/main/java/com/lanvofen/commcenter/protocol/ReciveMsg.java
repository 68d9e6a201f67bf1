package com.lanvofen.commcenter.protocol;

import java.io.Serializable;

/**
 * Base of every pushed message; the subclasses carry the fields. It declares none itself, so a
 * subclass's field names stay free for Gson to fill from the push.
 */
public class ReciveMsg implements Serializable {

    private static final long serialVersionUID = 1L;

    public ReciveMsg() {
    }
}
