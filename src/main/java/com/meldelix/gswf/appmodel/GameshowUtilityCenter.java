/*
 * Gives the framework the cross-promotion game list and holds store and tutorial flags through
 * plain accessors.
 */
package com.meldelix.gswf.appmodel;

import com.meldelix.wfframework.appmodel.WFDefaultUtilityCenter;
import com.meldelix.wfframework.datamodel.WFXPromoGameType;

import java.util.ArrayList;
import java.util.List;

public class GameshowUtilityCenter extends WFDefaultUtilityCenter {
	
	/**
	 * Both flags stay false until their setters are called.
	 */
	boolean mIsStoreGame;
	boolean mIsTutorial;
	
	@Override
	public List<WFXPromoGameType> getXPromoGameTypes()
	{
		// A new list is built on each call with two entries, both using the same URL scheme array
		// and a 0 argument.
		ArrayList<WFXPromoGameType> gameTypes = new ArrayList<WFXPromoGameType>(2);
		
		gameTypes.add(new WFXPromoGameType("com.meldelix.hanging", "Hanging", 0, "" , "HangGame", new String[]{"zyngawf://"}));
		gameTypes.add(new WFXPromoGameType("com.meldelix.livepoker", "Poker", 0, "", "Poker", new String[]{"zyngawf://"}));
		
		return gameTypes;
	}

	public boolean getIsStore()
	{
		return mIsStoreGame;
	}
	
	public void setIsStore(boolean newVal)
	{
		mIsStoreGame = newVal;
	}
	
	public boolean getIsTutorial(){
		return mIsTutorial;
	}

	public void setIsTutorial(boolean tutorial){
		mIsTutorial = tutorial;
	}
}
