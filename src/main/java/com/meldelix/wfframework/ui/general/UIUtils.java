/*
 * Static UI helpers. Most are thin factories that forward to the newInstance methods of the dialog
 * fragments. The rest is a dp-to-pixel conversion that other UI code uses for sizes and padding.
 * The deprecated alert overloads chain into the eight-argument version, filling in defaults as
 * they go.
 */
package com.meldelix.wfframework.ui.general;

import android.content.Context;
import android.util.TypedValue;

import com.meldelix.wfframework.datamodel.WFCustomServerDialog;
import com.meldelix.wfframework.ui.dialog.WFAlertDialogFragment;
import com.meldelix.wfframework.ui.dialog.WFCustomServerDialogFragment;
import com.meldelix.wfframework.ui.dialog.WFInputDialogFragment;
import com.meldelix.wfframework.ui.dialog.WFProgressDialogFragment;

public class UIUtils {
    /**
     * @deprecated use {@link com.meldelix.wfframework.ui.dialog.WFNewAlertDialogFragment.Builder} instead
     */
    @Deprecated
    public static WFAlertDialogFragment buildAlertDialog(int dialogId, String title, String message, boolean showCancel, boolean showOk) {
        // Defaults both custom button texts to null.
        return buildAlertDialog(dialogId, title, message, showCancel, showOk, null, null);
    }
    /**
     * @deprecated use {@link com.meldelix.wfframework.ui.dialog.WFNewAlertDialogFragment.Builder} instead
     */
    @Deprecated
    public static WFAlertDialogFragment buildAlertDialog(int dialogId, String title, String message, boolean showCancel, boolean showOk, String customCancelText, String customOkText) {
        // Defaults allowBack to true.
        return buildAlertDialog(dialogId, title, message, showCancel, showOk, customCancelText, customOkText, true);
    }
    /**
     * @deprecated use {@link com.meldelix.wfframework.ui.dialog.WFNewAlertDialogFragment.Builder} instead
     */
    @Deprecated
    public static WFAlertDialogFragment buildAlertDialog(int dialogId, String title, String message, boolean showCancel, boolean showOk, String customCancelText, String customOkText, boolean allowBack) {
            // Forwards every argument unchanged; the fragment alone decides how null custom texts
            // are shown.
            return WFAlertDialogFragment.newInstance(dialogId, title, message, showCancel, showOk, customCancelText, customOkText, allowBack);
    }
    @Deprecated
    public static WFInputDialogFragment buildInputDialog(int dialogId, String title, String message, String customCancelText, String customOkText, boolean secureEntry) {
        return WFInputDialogFragment.newInstance(dialogId, title, message, customCancelText, customOkText, secureEntry);
    }
    @Deprecated
    public static WFInputDialogFragment buildInputDialog(int dialogId, String title, String message, String customCancelText, String customOkText, boolean secureEntry, String prefill) {
        return WFInputDialogFragment.newInstance(dialogId, title, message, customCancelText, customOkText, secureEntry, prefill);
    }
    @Deprecated
    public static WFProgressDialogFragment buildProgressDialog(int dialogId, String message) {
        return WFProgressDialogFragment.newInstance(dialogId, message);
    }
    @Deprecated
    public static WFProgressDialogFragment buildProgressDialog(int dialogId, String message, boolean cancelable) {
        return WFProgressDialogFragment.newInstance(dialogId, message, cancelable);
    }
    @Deprecated
    public static WFProgressDialogFragment buildProgressDialog(int dialogId, String message, boolean cancelable, String align) {
        return WFProgressDialogFragment.newInstance(dialogId, message, cancelable, align);
    }
    /**
     * Unlike the other builders, this one is not deprecated.
     */
    public static WFCustomServerDialogFragment buildCustomServerDialog(int dialogId, WFCustomServerDialog dialog) {
        return WFCustomServerDialogFragment.newInstance(dialogId, dialog);
    }

    /**
     * applyDimension multiplies dp by the display density, and the int cast truncates toward zero.
     * For example, at density 1.5, 90dp gives 135px, and at 1.33, 14dp gives 18.62, which becomes
     * 18.
     */
    public static int convertDpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
