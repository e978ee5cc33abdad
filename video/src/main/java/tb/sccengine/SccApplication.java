/*
 * Application subclass that adds nothing to the default startup.
 */
package tb.sccengine;

import android.app.Application;

public class SccApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
