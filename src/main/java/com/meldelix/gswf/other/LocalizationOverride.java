/*
 * Resolves a key to the app's string resource of the same name. When a comment is given, that
 * resource is used as a format pattern with the comment as its single argument. loadOverrides must
 * run first, because getLocalizedString reads the stored Context.
 */
package com.meldelix.gswf.other;

import android.content.Context;

import java.util.Map;
import java.util.TreeMap;

/**
 * References strings from current application resources.
 */
public class LocalizationOverride {

  private static final LocalizationOverride sSingleton = new LocalizationOverride();

  private final Map<String, String> mStringValues = new TreeMap<String, String>();
  private Context context;

  public static LocalizationOverride getInstance() {
    return sSingleton;
  }

  public void loadOverrides(Context context) {
    this.context = context;
  }

  /**
   * Return the localized string.
   * @param key String Name
   * @param comment string comment
   * @return localized string
   */
  public String getLocalizedString(String key, String comment) {
    int resId = this.context.getResources().getIdentifier(key, "string", this.context.getPackageName());
    // The key itself is returned when no resource exists or the resource is empty; for example,
    // key "welcome" with no such resource yields "welcome".
    String finalString = key;
    if (resId != 0) {
      String value = this.context.getResources().getString(resId);
      if (value != null && !value.isEmpty()) {
        if (comment != null && !comment.isEmpty()) {
          value = String.format(value, comment);
        }
        finalString = value;
      }
    }
    return finalString;
  }

}
