/*
 * Stand-in for the Burstly ad SDK: keeps the decorators registered for full-screen ads. The stand-in
 * shows no full-screen ads. Written from the project's callers only.
 */
package com.burstly.lib.component.networkcomponent.burstly;

import android.app.Activity;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class BurstlyFullscreenActivity extends Activity {

    private static final Map<String, IDecorator> sDecorators = new HashMap<String, IDecorator>();

    public interface IDecorator {
        View decorate(View adView, Activity host);

        View decorate(View adView, IOverlayContainer host);
    }

    public static void addDecorator(String name, IDecorator decorator) {
        synchronized (sDecorators) {
            sDecorators.put(name, decorator);
        }
    }
}
