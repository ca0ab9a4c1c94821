/*
 * Holds a single, lazily created list of emoticons, each pairing a text token with its drawables,
 * and answers lookups against it. The chat text views scan this list in order, so at any text
 * position the earliest matching entry is the one drawn.
 */
package com.meldelix.wfframework.ui.chat;

import com.meldelix.wfframework.R;

import java.util.ArrayList;

/**
 * Manager to keep track of Emoticons, and their resource IDs
 */
public class EmoticonsManager {
	private static EmoticonsManager mInstance;
	
	/**
	 * Because the method is synchronized, concurrent first calls create just one instance, and
	 * every later call returns that same object.
	 */
	public synchronized static EmoticonsManager getInstance() {
		if(mInstance == null) {
			mInstance = new EmoticonsManager();
		}
		
		return mInstance;
	}
	
	// List of emoticons
	private ArrayList<Emoticon> mEmoticons;
	
	/**
	 * Private constructor. Initializes the list of emoticons
	 */
	private EmoticonsManager() {
		// The list is filled only here, so it holds the same entries for the life of the instance
		// unless a caller changes it through getEmoticons.
		initializeEmoticons();
	}
	
	/**
	 * The number of emoticons
	 */
	public int getEmoticonsCount() {
		return mEmoticons.size();
	}
	
	/**
	 * Returns the emoticon at the specified index
	 * @param index
	 */
	public Emoticon getEmoticon(int index) {
		// Throws IndexOutOfBoundsException for an index below 0 or at or above
		// getEmoticonsCount().
		return mEmoticons.get(index);
	}
	
	public ArrayList<Emoticon> getEmoticons() {
		// Returns the stored list itself rather than a copy, so any change a caller makes is seen
		// by every user of the manager.
		return mEmoticons;
	}
	
	/**
	 * Initializes the emoticons array.
	 */
	private void initializeEmoticons() {
		// Each token is a lowercase word in parentheses with no parenthesis inside. No token can
		// be the start of a longer one, so the order of the entries never changes which token is
		// found at a given index.
		mEmoticons = new ArrayList<Emoticon>();
		
		mEmoticons.add(new Emoticon("(wink)", 		 	R.drawable.emoti_icon_wink,  					R.drawable.emoti_icon_wink_small));
		mEmoticons.add(new Emoticon("(smile)",		 	R.drawable.emoti_icon_smile, 					R.drawable.emoti_icon_smile_small));
		mEmoticons.add(new Emoticon("(goofball)", 	 	R.drawable.emoti_icon_goofball,		 			R.drawable.emoti_icon_goofball_small));
		mEmoticons.add(new Emoticon("(mrcool)", 	 	R.drawable.emoti_icon_mrcool, 					R.drawable.emoti_icon_mrcool_small));
		mEmoticons.add(new Emoticon("(tongue)", 	 	R.drawable.emoti_icon_tongue,	 				R.drawable.emoti_icon_tongue_small));
		mEmoticons.add(new Emoticon("(flirt)",	 		R.drawable.emoti_icon_flirt, 					R.drawable.emoti_icon_flirt_small));
		mEmoticons.add(new Emoticon("(lovelove)", 	 	R.drawable.emoti_icon_lovelove,		 			R.drawable.emoti_icon_lovelove_small));
		mEmoticons.add(new Emoticon("(nervous)", 	 	R.drawable.emoti_icon_nervous,					R.drawable.emoti_icon_nervous_small));
		
		mEmoticons.add(new Emoticon("(cry)",	 		R.drawable.emoti_icon_cry,						R.drawable.emoti_icon_cry_small));
		mEmoticons.add(new Emoticon("(swagger)", 	 	R.drawable.emoti_icon_swagger,					R.drawable.emoti_icon_swagger_small));
		mEmoticons.add(new Emoticon("(fierce)",	 		R.drawable.emoti_icon_fierce, 					R.drawable.emoti_icon_fierce_small));
		mEmoticons.add(new Emoticon("(gasp)",	 		R.drawable.emoti_icon_gasp, 					R.drawable.emoti_icon_gasp_small));
		mEmoticons.add(new Emoticon("(highbrow)", 	 	R.drawable.emoti_icon_highbrow,					R.drawable.emoti_icon_highbrow_small));
		mEmoticons.add(new Emoticon("(sad)",	 		R.drawable.emoti_icon_sad, 						R.drawable.emoti_icon_sad_small));
		mEmoticons.add(new Emoticon("(jealous)",	 	R.drawable.emoti_icon_jealous, 					R.drawable.emoti_icon_jealous_small));
		mEmoticons.add(new Emoticon("(geek)",	 		R.drawable.emoti_icon_geek,						R.drawable.emoti_icon_geek_small));
		
		mEmoticons.add(new Emoticon("(professor)", 	 	R.drawable.emoti_icon_professor,	 			R.drawable.emoti_icon_professor_small));
		mEmoticons.add(new Emoticon("(brainiac)", 		R.drawable.emoti_icon_brainiac,	 				R.drawable.emoti_icon_brainiac_small));
		mEmoticons.add(new Emoticon("(mrmuscle)",		R.drawable.emoti_icon_mrmuscle, 				R.drawable.emoti_icon_mrmuscle_small));
		mEmoticons.add(new Emoticon("(pow)",	 		R.drawable.emoti_icon_pow, 						R.drawable.emoti_icon_pow_small));
		mEmoticons.add(new Emoticon("(boom)",	 		R.drawable.emoti_icon_boom, 					R.drawable.emoti_icon_boom_small));
		mEmoticons.add(new Emoticon("(thumbsup)",	 	R.drawable.emoti_icon_thumbsup,					R.drawable.emoti_icon_thumbsup_small));
		mEmoticons.add(new Emoticon("(moo)",	 		R.drawable.emoti_icon_moo,						R.drawable.emoti_icon_moo_small));
		mEmoticons.add(new Emoticon("(poop)",	 		R.drawable.emoti_icon_poop,						R.drawable.emoti_icon_poop_small));
	}
	
	/**
	 * Plain substring search over every token that stops at the first hit. For example, "hi
	 * (smile)!" returns true at the (smile) entry, while an empty message returns false because no
	 * token is empty. A null message throws NullPointerException.
	 */
	public static boolean doesMessageContainEmoticon(String message) {
		ArrayList<Emoticon> emoticons = EmoticonsManager.getInstance().getEmoticons();
		for(Emoticon emoticon : emoticons) {
			if(message.contains(emoticon.getStringRepresentation())) {
				return true;
			}
		}
		
		return false;
	}
}
