/*
 * Reports whether NFC hardware is present, enabled and able to do Beam, choosing an implementation
 * by API level and NFC permission. getInstance returns the level-14 variant at Ice Cream Sandwich
 * or above when the app holds the NFC permission. It returns the level-10 variant at Gingerbread
 * MR1 or above with that permission, and otherwise a variant that answers false to all three
 * queries. The level-14 variant inherits the presence and enabled checks and reports Beam support
 * whenever the NFC system feature is present.
 */
package com.meldelix.toybox.nfc;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;

public abstract class ToyboxNfcManager {
  protected final Context mContext;

  protected ToyboxNfcManager(Context context) {
    // Stores the application context rather than the caller's context, so a passed-in Activity is
    // not kept alive by the manager.
    mContext = context.getApplicationContext();
  }

  public static ToyboxNfcManager getInstance(Context context) {
    if (VERSION.SDK_INT >= VERSION_CODES.ICE_CREAM_SANDWICH
        && hasNfcPermission(context)) {
      return new ToyboxNfcManager14(context);
    }
    // Also reached on Ice Cream Sandwich or above without the permission. There this check fails
    // too, and the all-false variant is returned.
    if (VERSION.SDK_INT >= VERSION_CODES.GINGERBREAD_MR1
        && hasNfcPermission(context)) {
      return new ToyboxNfcManager10(context);
    }

    return new ToyboxNfcManager1(context);
  }

  protected static boolean hasNfcPermission(Context context) {
    PackageManager pm = context.getPackageManager();
    int hasPermission = pm.checkPermission(Manifest.permission.NFC,
        context.getPackageName());
    // Compares the package manager's answer for this app's own package name, so only the caller's
    // grant counts.
    return hasPermission == PackageManager.PERMISSION_GRANTED;
  }

  public abstract boolean isNfcPresent();

  public abstract boolean isBeamSupported();

  public abstract boolean isNfcEnabled();

  public static class ToyboxNfcManager10 extends ToyboxNfcManager {
    private final NfcAdapter mNfcAdapter;

    protected ToyboxNfcManager10(Context context) {
      super(context);
      mNfcAdapter = NfcAdapter.getDefaultAdapter(context);
    }

    @Override
    public boolean isNfcPresent() {
      boolean hasNfc = mContext.getPackageManager().hasSystemFeature(
          PackageManager.FEATURE_NFC);
      return hasNfc;
    }

    @Override
    @TargetApi(VERSION_CODES.GINGERBREAD_MR1)
    public boolean isBeamSupported() {
      // The level-10 variant never reports Beam support, even when NFC hardware is present.
      return false;
    }

    @Override
    @TargetApi(VERSION_CODES.GINGERBREAD_MR1)
    public boolean isNfcEnabled() {
      // The default adapter is null on devices without NFC hardware.
      return mNfcAdapter != null && mNfcAdapter.isEnabled();
    }

  }

  public static class ToyboxNfcManager14 extends ToyboxNfcManager10 {

    protected ToyboxNfcManager14(Context context) {
      super(context);
    }

    @Override
    @TargetApi(VERSION_CODES.ICE_CREAM_SANDWICH)
    public boolean isBeamSupported() {
      return isNfcPresent();
    }
  }

  private static class ToyboxNfcManager1 extends ToyboxNfcManager {

    protected ToyboxNfcManager1(Context context) {
      super(context);
    }

    @Override
    public boolean isNfcPresent() {
      return false;
    }

    @Override
    public boolean isBeamSupported() {
      return false;
    }

    @Override
    public boolean isNfcEnabled() {
      return false;
    }

  }
}
