// Stand-in for LitePal 1.x's org.litepal.LitePalApplication (the library is not served by any registry):
// an Application that keeps itself as the context the org.litepal.crud stand-in opens its database with.
package org.litepal;

import android.app.Application;
import android.content.Context;

public class LitePalApplication extends Application {

    private static Context sContext;

    public LitePalApplication() {
        // Kept from construction on, so a save() made before onCreate ends still finds the app.
        sContext = this;
    }

    public static Context getContext() {
        if (sContext == null) {
            throw new IllegalStateException("The application does not extend LitePalApplication");
        }
        return sContext;
    }
}
