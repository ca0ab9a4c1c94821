package com.meldelix.gswf.jni;

/**
 * Each method runs in native code, in the "game" library, which this class loads before its first
 * call (the game list calls in before any game view has loaded it).
 */
public class GameshowJNIBridge {
    static {
        System.loadLibrary("game");
    }

    /** Get the current game state */
    public static native int   getCurrentGameState();

    /** Tell the game that the android back button was pressed */
    public static native void gameBackButtonPressed();
    
    /** Ask if the game can handle the back button */
    public static native boolean canHandleBackButton();
    
	/** Set Storage Directory */
	public static native void setStorageDir(String path);

	/** Get Storage Directory */
	public static native String getStorageDir();
	
	/** Reset Mastery Data */
	public static native void   resetMasteryData();
	
	/** Refresh with game ID */
	public static native void   refreshWithGameID(long pGameID);

	/** Reset LOC Data */
	public static native void   resetLocData();

	/** Reset Points Display */
	public static native void   resetPointsDisplay();

	/** Reset User Prizes */
	public static native void   resetUserPrizes();

	/** Reset Coins Display */
	public static native void   resetCoinsDisplay();

	/** Open Store Menu */
	public static native void   openStoreMenu();

	/** Show Animation for when coins are converted */
	public static native void   showCoinsConvertedAnimation();

	/** Show Confirmation Prompt for accepted gifts */
	public static native void   showAcceptedGiftsConfirmation(String tid);
	
	/** Set iPhone5 flag */
	public static native void   setIsIphone5(boolean bIsIphone5);

	/** Show Simple Confirmation Prompt */
	public static native void   showSimpleConfirmationWithTitleAndContent(String tid, String cid);
	
	/** Get Prize Good's Code for Prize ID */
	public static native String getPrizeCodeByPrizeID(int prizeID);

	/** Get Prize Good's Name for Prize ID */
	public static native String getPrizeNameByPrizeID(int prizeID);

	/** Get Good Cost for Prize ID Gift */
	public static native int getGiftCostByPrizeID(int prizeID);
}
