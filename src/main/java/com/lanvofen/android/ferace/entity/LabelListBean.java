/*
 * Label entry with an id, a name, a selection flag and a settable internationalised label.
 */
package com.lanvofen.android.ferace.entity;

public class LabelListBean {
    public String id;
    public String name;
    private String labelinternational;
    public boolean isSelect;

    /**
     * Returns name for any languageChar passed in.
     */
    public String getLabelinternational(String languageChar) {
        return name;
    }

    public void setLabelinternational(String labelinternational) {
        this.labelinternational = labelinternational;
    }
}
