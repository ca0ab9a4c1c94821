/*
 * Holds one session's id, timestamp, CountDetail list and mode strings as a SerializableObject for
 * local storage.
 */
package com.meldelix.toybox.analytics;

import com.meldelix.core.localstorage.fileaccess.SerializableObject;

import java.util.ArrayList;

public class DetailVector extends SerializableObject {
  private static final long serialVersionUID = 1L;

  private ArrayList<CountDetail> details;
  private ArrayList<String> modes;
  private String sessionId;
  private String timestamp;

  /**
   * Keeps the given lists by reference, so later changes by the caller show through the getters.
   */
  public DetailVector(String sessionId, String timestamp, ArrayList<CountDetail>details, ArrayList<String> modes) {
    this.sessionId = sessionId;
    this.timestamp = timestamp;
    this.details = details;
    this.modes = modes;
  }

  public ArrayList<CountDetail> getDetails() {
    return details;
  }

  public String getSessionId() {
    return sessionId;
  }

  public String getTimestamp() {
    return timestamp;
  }

  public ArrayList<String> getModes() {
    return modes;
  }

  //
  // SerializableObject Notifications
  //

  @Override
  public void preSerialize() {
    // Nothing for now
  }

  /**
   * Both serializer hooks do nothing, so an inflated object has exactly the stored fields.
   */
  @Override
  public void postInflation() {
    // Nothing for now
  }
}
