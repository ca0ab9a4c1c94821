/*
 * Holds one emoticon: its text code plus two drawable resource ids, a full-size one and a small
 * one, exposed only through getters.
 */
package com.meldelix.wfframework.ui.chat;

public class Emoticon {
  private String mStringRepresentation;
  private int mSmallResourceId;
  private int mResourceId;

  /**
   * The full-size id comes before the small id.
   */
  public Emoticon(String stringRepresentation, int resourceId, int smallResourceId) {
    mStringRepresentation = stringRepresentation;
    mSmallResourceId = smallResourceId;
    mResourceId = resourceId;
  }

  public int getResourceId() {
    return mResourceId;
  }

  public int getSmallResourceId() {
    return mSmallResourceId;
  }

  public String getStringRepresentation() {
    return mStringRepresentation;
  }
}
