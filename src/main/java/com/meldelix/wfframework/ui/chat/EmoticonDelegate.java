/*
 * Callback receiving the text code of a tapped emoticon.
 */
package com.meldelix.wfframework.ui.chat;

public interface EmoticonDelegate {
  public void clickedEmoticon(String emoticonString);
}
