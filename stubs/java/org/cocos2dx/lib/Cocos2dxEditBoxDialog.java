/*
 * Stand-in for the cocos2d-x engine's Java side (org.cocos2dx.lib): the engine's text input dialog,
 * a plain dialog showing the title it is given.
 */
package org.cocos2dx.lib;

import android.app.Dialog;
import android.content.Context;

public class Cocos2dxEditBoxDialog extends Dialog {

    public Cocos2dxEditBoxDialog(final Context pContext, final String pTitle, final String pMessage, final int pInputMode, final int pInputFlag, final int pReturnType, final int pMaxLength) {
        super(pContext);
        // Message and input settings are ignored, and no text field is shown.
        setTitle(pTitle);
    }
}
