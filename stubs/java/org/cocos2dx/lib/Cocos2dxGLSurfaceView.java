/*
 * Stand-in for the cocos2d-x engine's Java side (org.cocos2dx.lib): the surface the engine draws on.
 * It starts no GL thread and draws nothing; events queued for the engine's thread run in order on
 * the main thread instead.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class Cocos2dxGLSurfaceView extends SurfaceView {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Cocos2dxRenderer mCocos2dxRenderer;

    public Cocos2dxGLSurfaceView(final Context pContext, final AttributeSet pAttributeSet) {
        super(pContext, pAttributeSet);
    }

    public void setCocos2dxRenderer(final Cocos2dxRenderer pCocos2dxRenderer) {
        mCocos2dxRenderer = pCocos2dxRenderer;
    }

    /**
     * Runs the runnable later, where the engine's thread would.
     */
    public void queueEvent(final Runnable pRunnable) {
        mHandler.post(pRunnable);
    }

    /**
     * Empty; the engine pauses its renderer and GL thread here.
     */
    public void onPause() {
    }

    public void onResume() {
    }
}
