/*
 * Stand-in for the cocos2d-x engine's Java side (org.cocos2dx.lib): a renderer that draws nothing.
 * The stand-in surface view never starts a GL thread, so these methods are not called.
 */
package org.cocos2dx.lib;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Cocos2dxRenderer implements GLSurfaceView.Renderer {

    public Cocos2dxRenderer() {
    }

    /**
     * The engine's renderer starts its native side here; this one does nothing.
     */
    @Override
    public void onSurfaceCreated(final GL10 pGL10, final EGLConfig pEGLConfig) {
    }

    @Override
    public void onSurfaceChanged(final GL10 pGL10, final int pWidth, final int pHeight) {
    }

    @Override
    public void onDrawFrame(final GL10 pGL10) {
    }
}
