package com.meldelix.wfframework.ui.chat;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;

import com.meldelix.wfframework.WFFrameworkActivityManager;
import com.meldelix.wfframework.WFFrameworkFragmentManager;
import com.meldelix.wfframework.ui.base.WFBaseActivity;
import com.meldelix.wfframework.ui.base.WFBaseFragment;

/**
 * Implement your own chat activity by extending this yourself so that it can be started as a new activity. The content
 * of this activity will be set based on the {@link WFFrameworkFragmentManager#newChatFragment()} method, so you should
 * control what chat fragment you get from there
 */
public class ChatActivity extends WFBaseActivity implements ChatFragment.ChatFragmentListener {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // We want the user to be able to use the hardware keys to alter their media volume
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // The layout id comes from the base class, so the layout must be set before the window is
    // stretched to fill the screen.
    setContentView(getActivityLayoutId());
    getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

    // The initial fragment is loaded only after the content view exists, because it has to be
    // placed inside that layout.
    loadInitialFragment();
  }

  @Override
  protected WFBaseFragment newFragment() {
    return WFFrameworkFragmentManager.getInstance().newChatFragment();
  }

  @Override
  public void onClose(ChatFragment fragment) {
    finish();
  }

  @Override
  public void showGame(ChatFragment fragment) {
    // The game activity is started before this one finishes, so the chat screen is replaced rather
    // than left on the back stack.
    startActivity(new Intent(this, WFFrameworkActivityManager.getInstance().getGameActivity()));
    finish();
  }
}
