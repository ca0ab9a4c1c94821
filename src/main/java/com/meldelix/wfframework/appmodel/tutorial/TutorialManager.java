package com.meldelix.wfframework.appmodel.tutorial;

import android.content.Context;

/**
 *
 * Interface for displaying tutorials.
 */
public interface TutorialManager {

	/**
	 * Display a tutorial.
	 *
	 * @param context The context for displaying the tutorial.
	 * @param tutorialId The tutorial ID.
	 * @param force Whether or not to force the display of this tutorial.
	 * @param callback The tutorial callback.
	 */
	void displayTutorial(Context context, int tutorialId, boolean force, TutorialCallback callback);

	/**
	 * Clears the memory of tutorials displayed.
	 *
	 * @param context The context for using shared preferences
	 */
	void resetTutorialsShown(Context context);

	/**
	 * Check if the tutorial has been shown.
	 *
	 * @param context - The context for displaying the tutorial.
	 * @param tutorialId - The Tutorial ID.
	 * @return Whether or not the tutorials has been shown yet.
	 */
	boolean hasShownTutorial(Context context, int tutorialId);

	/**
	 * Register a tutorial.
	 *
	 * @param context - The context.
	 * @param tutorialId - The associated tutorial ID.
	 * @param tutorialName - The tutorial name used for analytics.
	 * @param tutorialLayoutId - The layout to be shown in the content area of the tutorial.
	 */
	void registerTutorial(Context context, int tutorialId, String tutorialName, int tutorialLayoutId);

	/**
	 * Make sure no tutorials are displayed.
	 */
	void dismissAllTutorials();

	/**
	 * Setter to let the caller set whether tutorials are allowed at all.
	 *
	 * @param allowed - Whether the caller wants tutorials to be displayed.
	 */
	void setTutorialsAllowed(boolean allowed);

	/**
	 * Setting tutorials enabled.
	 *
	 * @param enabled Whether to set the method on/off.
	 */
	void setTutorialsEnabled(boolean enabled);

	/**
	 * Test if tutorials are enabled.
	 *
	 * @return Whether or not tutorials are enabled.
	 */
	boolean areTutorialsEnabled();

	/**
	 * Callback class for general tutorial actions.
	 */
	public interface TutorialCallback {
		/**
		 * Called with the tutorial's id when it is closed by Okay or by Back, but not by "no more
		 * help".
		 */
		public void onComplete(int tutorialId);
	}
}
