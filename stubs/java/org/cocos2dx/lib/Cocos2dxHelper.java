/*
 * Stand-in for the cocos2d-x engine's Java side (org.cocos2dx.lib): only the members the game
 * calls. It keeps the context and listener it is given and calls no native code.
 */
package org.cocos2dx.lib;

import android.content.Context;

public class Cocos2dxHelper {

    private static Context sContext;
    private static Cocos2dxHelperListener sCocos2dxHelperListener;

    /**
     * Keeps both arguments only; the engine's init also sets up native code.
     */
    public static void init(final Context pContext, final Cocos2dxHelperListener pCocos2dxHelperListener) {
        sContext = pContext;
        sCocos2dxHelperListener = pCocos2dxHelperListener;
    }

    /**
     * What the engine asks of the view that hosts it. showDialog and showEditTextDialog are called
     * from the engine's thread, never from the main thread.
     */
    public static interface Cocos2dxHelperListener {
        public void showDialog(final String pTitle, final String pMessage);

        public void showEditTextDialog(final String pTitle, final String pMessage, final int pInputMode, final int pInputFlag, final int pReturnType, final int pMaxLength);

        public void runOnGLThread(final Runnable pRunnable);
    }
}
