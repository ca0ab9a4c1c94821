/*
 * Stand-in for the Burstly ad SDK: the full-screen ad host. It shows a blank ad view handed to each
 * registered decorator, which may wrap it. Written from the project's callers only.
 */
package com.burstly.lib.component.networkcomponent.burstly;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class BurstlyFullscreenActivity extends Activity {

    private static final Map<String, IDecorator> sDecorators = new HashMap<String, IDecorator>();

    public interface IDecorator {
        View decorate(View adView, Activity host);

        View decorate(View adView, IOverlayContainer host);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View ad = new View(this);
        synchronized (sDecorators) {
            for (IDecorator decorator : sDecorators.values()) {
                View decorated = decorator.decorate(ad, this);
                ad = decorated != null ? decorated : ad;
            }
        }
        setContentView(ad);
    }

    public static void addDecorator(String name, IDecorator decorator) {
        synchronized (sDecorators) {
            sDecorators.put(name, decorator);
        }
    }
}
