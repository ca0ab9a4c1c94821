/*
 * Placeholder game screen built entirely in code: a vertical LinearLayout holding a text label and
 * Chat, Resign and Rematch buttons is added to this RelativeLayout. refreshUI reads game-over and
 * turn state from the data source held by the base class and enables or disables the buttons to
 * match, while each button's click listener forwards to the delegate. A data source must be set
 * before refreshUI is called; the delegate may stay unset, in which case clicks do nothing.
 */
package com.meldelix.wfframework.ui.game;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class WFStubGameView extends WFGameView {

    private Button mChatButton;
    private Button mResignButton;
    private Button mRematchButton;
    private LinearLayout mLinearLayout;

    /**
     * The listener fields below are initialized after super() returns but before the rest of this
     * body runs, so the setOnClickListener calls here receive non-null listeners.
     */
    public WFStubGameView(Context context) {
        super(context);

        mLinearLayout = new LinearLayout(context);
        mLinearLayout.setOrientation(LinearLayout.VERTICAL);

        TextView textView = new TextView(context);
        textView.setText("The real game screen goes here.  This is just a bunch of stuff to get us started.");
        mLinearLayout.addView(textView);

        mChatButton = new Button(context);
        mChatButton.setText("Chat");
        mChatButton.setOnClickListener(mChatOnClickListener);
        mLinearLayout.addView(mChatButton);

        mResignButton = new Button(context);
        mResignButton.setText("Resign");
        mResignButton.setOnClickListener(mResignOnClickListener);
        mLinearLayout.addView(mResignButton);

        mRematchButton = new Button(context);
        mRematchButton.setText("Rematch");
        mRematchButton.setOnClickListener(mRematchOnClickListener);
        mLinearLayout.addView(mRematchButton);

        addView(mLinearLayout);
    }

    /**
     * Returns the inner vertical layout; views added to it appear after the Rematch button.
     */
    public LinearLayout getLayout() {
        return mLinearLayout;
    }

    @Override
    public void refreshUI() {
        // Fails with a clear message instead of a NullPointerException on the first data source
        // call below.
        if (getDataSource() == null) {
            throw new IllegalStateException("View requires a data source");
        }

        // Once the game is over, resign is disabled and rematch enabled; chat is enabled in both
        // branches.
        if (getDataSource().isGameOver(this)) {
            mChatButton.setEnabled(true);
            mResignButton.setEnabled(false);
            mRematchButton.setEnabled(true);
        } else {
            mChatButton.setEnabled(true);

            // Can make a move if it's pass and play or your turn.
            if (getDataSource().isPassAndPlay(this) || getDataSource().isYourTurn(this)) {
                // Game over is already excluded here, so this matches canMakeMove in the base
                // class; for example, a pass-and-play game on the other player's turn still
                // enables resign.
                mResignButton.setEnabled(true);
            } else {
                mResignButton.setEnabled(false);
            }

            // Rematch is offered only after the game is over.
            mRematchButton.setEnabled(false);
        }
    }

    /**
     * No-op: watching state is not shown by this view.
     */
    @Override
    public void refreshGameWatcher() {
    }

    /**
     * Each listener reads the delegate at click time, so a delegate set after construction still
     * takes effect; the boolean from showChat is ignored.
     */
    private final OnClickListener mChatOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getDelegate() != null) {
                getDelegate().showChat(WFStubGameView.this);
            }
        }
    };

    private final OnClickListener mResignOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getDelegate() != null) {
                getDelegate().resign(WFStubGameView.this);
            }
        }
    };

    private final OnClickListener mRematchOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getDelegate() != null) {
                getDelegate().rematch(WFStubGameView.this);
            }
        }
    };
}
