/*
 * Static methods expose game, user, economy, gifting, localization and UI-shell operations through
 * plain values such as strings, primitives and arrays. Game and user queries look up state in
 * WFFramework's centers and return sentinels like -1, false or "" when a game or user is unknown.
 * Economy calls go through EconomyManager's shared manager, and most of them catch every
 * exception, log it and fall back to an empty array, zero, false or null. The one piece of shared
 * mutable state is sBindingsDelegate, which must be set through setBindingsDelegate before any
 * method that forwards to it is called. Saved game state is kept under the "savedGameState" key of
 * a game's custom data and is written, read once and cleared through the game data home.
 */
package com.meldelix.gswf.jni;

import android.graphics.Bitmap;

import com.meldelix.core.util.Log;
import com.meldelix.gswf.Gameshow;
import com.meldelix.gswf.GameshowFragmentManager;
import com.meldelix.gswf.appmodel.GameshowAcceptGiftsRequestCallback;
import com.meldelix.gswf.appmodel.GameshowGameCenter;
import com.meldelix.gswf.appmodel.GameshowSendGiftingRequestCallback;
import com.meldelix.gswf.appmodel.GameshowUserCenter;
import com.meldelix.gswf.datamodel.GameshowUserExtendedData;
import com.meldelix.gswf.event.NativeEventManager;
import com.meldelix.gswf.meco.MecoConstants;
import com.meldelix.gswf.other.LocalizationOverride;
import com.meldelix.gswf.proto.GameshowProtoManager;
import com.meldelix.gswf.remoteservice.GameshowHttpRemoteService;
import com.meldelix.gswf.util.IOUtil;
import com.meldelix.gswf.util.StopWatch;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.EconomyTransaction;
import com.meldelix.sdk.economy.model.Good;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.installtracker.InstallTracker;
import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.facebook.FacebookFriend;
import com.meldelix.toybox.facebook.FacebookUser;
import com.meldelix.toybox.utils.SDUtils;
import com.meldelix.wfframework.WFApplication;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFGame;
import com.meldelix.wfframework.datamodel.WFMove;
import com.meldelix.wfframework.datamodel.WFUser;
import com.meldelix.wfframework.remoteservice.ThreadMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;

/**
 * Every member is static, so the class is used without an instance, and the delegate field is the
 * only state held between calls.
 */
public class GameshowBindings implements MecoConstants {
    /**
     * Host-side callbacks for UI actions requested here. Each method on this interface is reached
     * only through sBindingsDelegate.
     */
    public static interface GameshowBindingsDelegate {
    	public boolean returnToGameList();
    	
        public void setBackButtonEnabled(boolean pEnabled);
        public void setChatButtonVisible(boolean pVisible);
        /**
         * Called once per sendGiftingRequest. The returned callback gets its mOppoID field set to
         * the receiver before the request goes out, so the object must be new or safe to
         * overwrite.
         */
        public GameshowSendGiftingRequestCallback onCreateSendGiftingRequestCallback();
    }
    
    //////////////////////// Private /////////////////////////////
    private static final String LOG_TAG = GameshowBindings.class.getSimpleName();
    
    /**
     * Null until setBindingsDelegate runs. setBackButtonEnabled, hideTopBarChatButton and
     * sendGiftingRequest dereference it with no null check, so a delegate must be installed before
     * any of them is called.
     */
    private static GameshowBindingsDelegate sBindingsDelegate;
                                                 
    //////////////////////// Public Global Methods /////////////////////////////
    public static void setBindingsDelegate(GameshowBindingsDelegate pBindingsDelegate)
    {
        // The last call wins; each new delegate replaces the one before it.
        sBindingsDelegate = pBindingsDelegate;
    }
    
    
    //////////////////////// Game Shell Delegates /////////////////////////////
    public static void playIntroMovie()
    {
        Log.d("TEST", "java playIntroMovie");
    }
    
    //////////////////////// Gameshow Global Methods /////////////////////////////

    public static String getProtoDataForType(int iptType)
    {
        return GameshowProtoManager.sharedInstance().getProtoDataForType(iptType);
    }
    
    public static String getMasteryData()
    {
    	// The cast needs the framework's user center to be a GameshowUserCenter, or a
    	// ClassCastException is thrown. The same holds in getLocData, getUserPoints and the gift
    	// helpers.
    	GameshowUserCenter userCenter = (GameshowUserCenter)WFFramework.getUserCenter();
    	GameshowUserExtendedData gsUED = userCenter.getGameshowUserExtendedData();
        
        return gsUED.getMasteryData().toString();
    }
    
    public static String getLocData()
    {
    	GameshowUserCenter userCenter = (GameshowUserCenter)WFFramework.getUserCenter();
    	GameshowUserExtendedData gsUED = userCenter.getGameshowUserExtendedData();
        
        return gsUED.getLocData().toString();
    }
    
    public static int getUserPoints()
    {
    	GameshowUserCenter userCenter = (GameshowUserCenter)WFFramework.getUserCenter();
    	GameshowUserExtendedData gsUED = userCenter.getGameshowUserExtendedData();
        
        return gsUED.getPointBalance();
    }

    public static long getOpponentServerIDForGame(long pGameID)
    {
        // -1 stands for "no such game" and is never confused with a real opponent ID in the shown
        // code.
        WFGame game = WFFramework.getGameCenter().getGame(pGameID);
        
        if (game == null) {
            return -1;
        } else {
            return game.getOpponentId();
        }
    }

    public static boolean isUsersTurn(long pGameID)
    {
        WFGame game = WFFramework.getGameCenter().getGame(pGameID);
        
        if (game == null) {
            // An unknown game counts as not the user's turn.
            return false;
        } else {
            return game.isYourTurn();
        }
    }
    
    public static void setBackButtonEnabled(boolean pEnabled) {
        sBindingsDelegate.setBackButtonEnabled(pEnabled);
    }

    public static void hideTopBarChatButton(boolean pHide) {
        // Hiding always goes through. Showing goes through only when neither the store nor the
        // tutorial is active. For example, pHide=false while in the store leaves the button as it
        // is, and pHide=true anywhere calls setChatButtonVisible(false).
        if (pHide || (!Gameshow.getUtilityCenter().getIsStore() && !Gameshow.getUtilityCenter().getIsTutorial())) {
            sBindingsDelegate.setChatButtonVisible(!pHide);
        }
    }
    
    public static boolean isSendingMove( long gameId) {
    	return WFFramework.getGameCenter().isSendingMove(gameId);
    }
    
    public static long getCreatedByUserId(long pGameID)    {
        WFGame game = WFFramework.getGameCenter().getGame(pGameID);
        
        if (game == null) {
            return -1;
        } else {
            // Same -1 sentinel as getOpponentServerIDForGame when the game is unknown.
            return game.getCreatedByUserId();
        }
    }
        
    /**
     * Returns the saved state once and consumes it. After a hit the key is removed and the trimmed
     * map is persisted, so a second call for the same game returns "". It also returns "" for an
     * unknown game, missing custom data or no saved state.
     */
    public static String getClientGameData(long pGameID){  
        WFGame game = WFFramework.getGameCenter().getGame(pGameID);
        
        if (game == null) {
            return "";
        } else {
            Map<String, String> customData = game.getCustomData();
            if (customData == null) {
                return "";
            }
            String gdStr = customData.get("savedGameState");
            if (gdStr == null) {
                return "";
            }
            // The same map that came from the game is edited and then handed to
            // updateGameCustomData. Without that update the removal would not be written to
            // storage.
            customData.remove("savedGameState");
            WFFramework.getGameDataHome().updateGameCustomData(pGameID, customData);
            
            return gdStr;
        }
    }
    
    /**
     * Clears the saved state without returning it. The result is false only when the game is
     * unknown; it is true both when state was removed and when there was nothing to remove.
     */
    public static boolean resetClientGameData(long pGameID){  
        WFGame game = WFFramework.getGameCenter().getGame(pGameID);
        
        if (game == null) {
            return false;
        } else {
            Map<String, String> customData = game.getCustomData();
            if (customData == null) {
                return true;
            }
            String gdStr = customData.get("savedGameState");
            if (gdStr == null) {
                return true;
            }
            customData.remove("savedGameState");
            WFFramework.getGameDataHome().updateGameCustomData(pGameID, customData);
            return true;
        }
    }
    
    /**
     * Stores pGameData under "savedGameState" and overwrites any earlier value. A new map is
     * created when the game has no custom data yet. The result is true whenever the game exists.
     */
    public static boolean saveGameStateLocally (long pGameID, String pGameData) {
        WFGame game = WFFramework.getGameCenter().getGame(pGameID);
        
        if (game == null) {
            return false;
        } else {
            Map<String, String> customData = game.getCustomData();
            
            if (customData == null) {
            	customData = new HashMap<String, String>();
            }
            customData.put("savedGameState", pGameData);
            WFFramework.getGameDataHome().updateGameCustomData(pGameID, customData);
                        
            String savedState = WFFramework.getGameCenter().getGame(pGameID).getCustomData().get("savedGameState");

            return true;
        }
    }

    /**
     * Wraps each "Prize" good in a PrizeGood, keeping the manager's order. Any exception, whether
     * from the lookup or a constructor, throws away the partly built array and returns a
     * zero-length one, so callers never get null. The other load methods follow the same pattern.
     */
    public static PrizeGood[] loadPrizeGoods() {
		PrizeGood[] prizeGoods;
		
		try {
	    	List<Good> goods = EconomyManager.getSharedManager().getGoods("Prize");
	    	
			prizeGoods = new PrizeGood[goods.size()];
			for (int i = 0; i < goods.size(); i++) {
				prizeGoods[i] = new PrizeGood(goods.get(i));
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Could not load prize goods from MECO and convert to PrizeGood array", e);
			prizeGoods = new PrizeGood[0];
		}
		
		return prizeGoods;
	}
    
    /**
     * Also the source for getAllCategoryIds and getCategoryIdsInInventory, which inherit its order
     * and its empty-on-failure result.
     */
    public static CategoryGood[] loadCategoryGoods() {
		CategoryGood[] categoryGoods;
		
		try {
	    	List<Good> goods = EconomyManager.getSharedManager().getGoods("Category");
	    	
			categoryGoods = new CategoryGood[goods.size()];
			for (int i = 0; i < goods.size(); i++) {
				categoryGoods[i] = new CategoryGood(goods.get(i));
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Could not load category goods from MECO and convert to CategoryGood array", e);
			categoryGoods = new CategoryGood[0];
		}
		
		return categoryGoods;
	}
    
    public static PrizeCodeItem[] loadGiftItems() {
		PrizeCodeItem[] prizeCodeItems;
		
		try {
			// Catalog category codes such as "gifts" must match the catalog exactly. Any failure
			// to resolve the category or its items ends in the catch, which returns an empty
			// array.
			List<Item> items = EconomyManager.getSharedManager().getCatalog().getCategoryByCode("gifts").getItems();
			
			prizeCodeItems = new PrizeCodeItem[items.size()];
			for (int i = 0; i < items.size(); i++) {
				prizeCodeItems[i] = new PrizeCodeItem(items.get(i));
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Could not load gift items from MECO and convert to PrizeCodeItem array", e);
			prizeCodeItems = new PrizeCodeItem[0];
		}
		
		return prizeCodeItems;
	}
    
    public static GameshowItem[] loadMiscItems() {
		GameshowItem[] gameshowItems;
		
		try {
			List<Item> items = EconomyManager.getSharedManager().getCatalog().getCategoryByCode("miscellaneous").getItems();
			
			gameshowItems = new GameshowItem[items.size()];
			for (int i = 0; i < items.size(); i++) {
				gameshowItems[i] = new GameshowItem(items.get(i));
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Could not load misc items from MECO and convert to GameshowItem array", e);
			gameshowItems = new GameshowItem[0];
		}
		
		return gameshowItems;
	}
    
    public static PrizeCodeItem[] loadPrizeItems() {
		PrizeCodeItem[] prizeCodeItems;
		
		try {
			// Shares the PrizeCodeItem wrapper with loadGiftItems but reads the "prizes" catalog
			// category.
			List<Item> items = EconomyManager.getSharedManager().getCatalog().getCategoryByCode("prizes").getItems();
			
			prizeCodeItems = new PrizeCodeItem[items.size()];
			for (int i = 0; i < items.size(); i++) {
				prizeCodeItems[i] = new PrizeCodeItem(items.get(i));
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Could not load prize items from MECO and convert to PrizeCodeItem array", e);
			prizeCodeItems = new PrizeCodeItem[0];
		}
		
		return prizeCodeItems;
	}
    
    public static GameshowItem[] loadVowelItems() {
		GameshowItem[] gameshowItems;
		
		try {
			List<Item> items = EconomyManager.getSharedManager().getCatalog().getCategoryByCode("vowels").getItems();
			
			gameshowItems = new GameshowItem[items.size()];
			for (int i = 0; i < items.size(); i++) {
				gameshowItems[i] = new GameshowItem(items.get(i));
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Could not load vowel items from MECO and convert to GameshowItem array", e);
			gameshowItems = new GameshowItem[0];
		}
		
		return gameshowItems;
	}
    
    public static GameshowItem[] loadPowerUpItems() {
		GameshowItem[] gameshowItems;
		
		try {
			List<Item> items = EconomyManager.getSharedManager().getCatalog().getCategoryByCode("power_ups").getItems();
			
			gameshowItems = new GameshowItem[items.size()];
			for (int i = 0; i < items.size(); i++) {
				gameshowItems[i] = new GameshowItem(items.get(i));
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Could not load power up items from MECO and convert to GameshowItem array", e);
			gameshowItems = new GameshowItem[0];
		}
		
		return gameshowItems;
	}
    
    /**
     * The declared return type is GameshowItem[], but the runtime array is UGCHintItem[], which is
     * allowed by array covariance. Storing a plain GameshowItem into the returned array would
     * throw ArrayStoreException.
     */
    public static GameshowItem[] loadUGCHintItems() {
		UGCHintItem[] ugcHintItems;
		
		try {
			List<Item> items = EconomyManager.getSharedManager().getCatalog().getCategoryByCode("ugc_hints").getItems();
			
			ugcHintItems = new UGCHintItem[items.size()];
			for (int i = 0; i < items.size(); i++) {
				ugcHintItems[i] = new UGCHintItem(items.get(i));
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Could not load ugc hint items from MECO and convert to UGCHintItem array", e);
			ugcHintItems = new UGCHintItem[0];
		}
		
		return ugcHintItems;
	}

    public static CategoryItem[] loadCategoryItems() {
		CategoryItem[] categoryItems;
		
		try {
			List<Item> items = EconomyManager.getSharedManager().getCatalog().getCategoryByCode("categories").getItems();
			
			categoryItems = new CategoryItem[items.size()];
			for (int i = 0; i < items.size(); i++) {
				categoryItems[i] = new CategoryItem(items.get(i));
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Could not load category items from MECO and convert to CategoryItem array", e);
			categoryItems = new CategoryItem[0];
		}
		
		return categoryItems;
	}
    
    public static CoinPackItem[] loadCoinPackItems() {
		CoinPackItem[] coinPackItems;
		
		try {
			List<Item> items = EconomyManager.getSharedManager().getCatalog().getCategoryByCode("coin_packs").getItems();
			
			coinPackItems = new CoinPackItem[items.size()];
			for (int i = 0; i < items.size(); i++) {
				// Each pack also gets its index in catalog order; the third pack in "coin_packs",
				// for example, gets 2.
				coinPackItems[i] = new CoinPackItem(items.get(i), i);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Could not load coin pack items from MECO and convert to CategoryItem array", e);
			coinPackItems = new CoinPackItem[0];
		}
		
		return coinPackItems;
	}
    
    /**
     * Returns 0 both before the economy has started and on any error, so a 0 result cannot tell an
     * empty balance from an unavailable one.
     */
    public static long getUserCoins() {
		try {
			if (EconomyManager.getSharedManager().hasStarted()) {
				return EconomyManager.getSharedManager().getVirtualBalance("coin");
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "ECONOMY: Could not get coin balance from MECO", e);
		}
		
		return 0;
	}
    
    public static Good getPrize(String prizeCode) {
		Good good;
		
		try {
			// Null on failure, so callers must check the result before use.
			good = EconomyManager.getSharedManager().getGoodByCode(prizeCode);
		} catch (Exception e) {
			Log.e(LOG_TAG, "ECONOMY: Could not get good by code: " + prizeCode, e);
			good = null;
		}
		
		return good;
	}
    
    /**
     * Because errors read as quantity 0, a failed inventory lookup reports the good as not owned.
     */
    public static boolean isGoodInInventory(String goodCode) {
    	return getQuantityOfGoodInInventory(goodCode) > 0;
    }
    
    public static int getQuantityOfGoodInInventory(String goodCode) {
    	int quantity = 0;
    	
		try {
			// A code missing from the inventory map gives a null Integer and leaves quantity at 0.
			Map<String, Integer> inventory = EconomyManager.getSharedManager().getFullInventory();
			Integer quantityObject = inventory.get(goodCode);
			
			if (quantityObject != null) {
				quantity = quantityObject.intValue();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "ECONOMY: Could not get quantity of good in inventory: " + goodCode, e);
		}
		
		return quantity;
	}
    
    /**
     * Any failure, including an unknown item code, answers false, so the item is not offered.
     */
    public static boolean shouldOfferItemForPurchase(String itemCode) {
    	boolean shouldOffer;
    	
		try {
			Item item = EconomyManager.getSharedManager().getCatalog().getItemByCode(itemCode);
			
			shouldOffer = EconomyManager.getSharedManager().shouldOfferForPurchase(item);
		} catch (Exception e) {
			Log.e(LOG_TAG, "ECONOMY: Could not determine whether to offer item for purchase: " + itemCode, e);
			shouldOffer = false;
		}
		
		return shouldOffer;
	}
    
    public static void grantCategoryByMastery(String categoryCode) {
		try {
			// Begin, grant and commit all sit in one try. If grantGood throws, commitTransaction
			// is never reached.
			EconomyTransaction transaction = EconomyManager.getSharedManager().beginTransaction("Mastery", null);
			
			transaction.grantGood(categoryCode, 1);
			transaction.commitTransaction();
		} catch (Exception e) {
			Log.e(LOG_TAG, "ECONOMY: Could not grant category " + categoryCode + " by mastery", e);
		}
	}
    
    /**
     * Grants every category good flagged public_category in its extra data that the user does not
     * already own. The grants are spread over transactions of at most 20 goods each, all tagged
     * "Public".
     */
    public static void grantPublicCategories() {
    	List<Good> publicCategories;
    	
    	try {
    		List<Good> categories = EconomyManager.getSharedManager().getGoods("Category");
    		
    		publicCategories = new ArrayList<Good>();
    		
    		for (Good category: categories) {
    			// The getXData null check must come first. optBoolean treats a missing key as
    			// false, so categories without the flag are skipped.
    			if (category.getXData() != null && category.getXData().optBoolean("public_category")) {
    				// Skipping owned categories keeps repeated calls from granting duplicates.
    				if (!isGoodInInventory(category.getCode())) {
    					publicCategories.add(category);
    				}
    			}
    		}
    		
    		if (!publicCategories.isEmpty()) {
    			// Grants are split into transactions of at most 20 goods each
    			
    			int grantCounter = 0;
    			EconomyTransaction transaction= EconomyManager.getSharedManager().beginTransaction("Public", null);
    			
    			for (Good publicCategory: publicCategories) {
    				// The batch size is checked before each grant, so a commit happens here only
    				// when another good is still waiting. For 45 goods the commits come after 20
    				// and 40, then a final one with 5. For exactly 20 there is a single commit,
    				// and no empty transaction is opened.
    				if (grantCounter == 20) {
    					transaction.commitTransaction();
    					transaction = EconomyManager.getSharedManager().beginTransaction("Public", null);
    					grantCounter = 0;
    				}
    				
    				transaction.grantGood(publicCategory.getCode(), 1);
    				grantCounter++;   				
    			}
    			
    			// Commits the last batch, which holds at least one grant because the list was
    			// checked as non-empty.
    			transaction.commitTransaction();
    		}
    	} catch (Exception e) {
    		Log.e(LOG_TAG, "ECONOMY: Could not grant public categories", e);
    	}
	}
    
    public static void purchasePrize(String prizeItemCode) {
    	try {
    		Item item = EconomyManager.getSharedManager().getCatalog().getItemByCode(prizeItemCode);
    		
    		// Priced in the "coin" virtual currency for a quantity of 1. The item code is used as
    		// given, with no prefix.
    		EconomyManager.getSharedManager().purchaseVirtual(item, "coin", 1, null);
    	} catch (Exception e) {
    		Log.e(LOG_TAG, "ECONOMY: Could not purchase prize: " + prizeItemCode, e);
    	}
    }
    
    public static void purchasePowerUp(String powerUpName) {
    	try {
    		// Power-up item codes are the fixed prefix plus the given name, so "x" becomes
    		// "com.meldelix.gswf.powerups.x".
    		String powerUpItemCode = "com.meldelix.gswf.powerups." + powerUpName;
    		Item item = EconomyManager.getSharedManager().getCatalog().getItemByCode(powerUpItemCode);
    		
    		EconomyManager.getSharedManager().spendVirtual(item, 1, null);
    	} catch (Exception e) {
    		Log.e(LOG_TAG, "ECONOMY: Could not purchase power up: " + powerUpName, e);
    	}
    }
    
    public static void purchaseVowel(String vowel) {
    	try {
    		// Lowercasing with Locale.US keeps the code stable on devices whose default locale
    		// changes case rules, so "A" always becomes "com.meldelix.gswf.vowels.a". A null vowel
    		// throws before any spend and is logged.
    		String vowelItemCode = "com.meldelix.gswf.vowels." + vowel.toLowerCase(Locale.US);
    		Item item = EconomyManager.getSharedManager().getCatalog().getItemByCode(vowelItemCode);
    		
    		EconomyManager.getSharedManager().spendVirtual(item, 1, null);
    	} catch (Exception e) {
    		Log.e(LOG_TAG, "ECONOMY: Could not purchase vowel: " + vowel, e);
    	}
    }
    
    public static void purchaseCategoryShuffle() {
    	try {
    		Item item = EconomyManager.getSharedManager().getCatalog().getItemByCode("com.meldelix.gswf.misc.category_shuffle");
    		
    		EconomyManager.getSharedManager().spendVirtual(item, 1, null);
    	} catch (Exception e) {
    		Log.e(LOG_TAG, "ECONOMY: Could not purchase category shuffle", e);
    	}
    }
    
    public static void purchaseCustomUGCHint() {
    	try {
    		Item item = EconomyManager.getSharedManager().getCatalog().getItemByCode("com.meldelix.gswf.misc.custom_ugc");
    		
    		EconomyManager.getSharedManager().spendVirtual(item, 1, null);
    	} catch (Exception e) {
    		Log.e(LOG_TAG, "ECONOMY: Could not purchase custom ugc hint", e);
    	}
    }
    
    public static void purchaseCustomUGCShuffle() {
    	try {
    		Item item = EconomyManager.getSharedManager().getCatalog().getItemByCode("com.meldelix.gswf.misc.custom_ugc_shuffle");
    		
    		EconomyManager.getSharedManager().spendVirtual(item, 1, null);
    	} catch (Exception e) {
    		Log.e(LOG_TAG, "ECONOMY: Could not purchase custom ugc shuffle", e);
    	}
    }
    
    /**
     * The category code doubles as the catalog item code here, just as unlockCategory grants a
     * good under that same code.
     */
    public static void purchaseCategory(String categoryCode)
    {
    	try {
    		Item item = EconomyManager.getSharedManager().getCatalog().getItemByCode(categoryCode);
    		
    		EconomyManager.getSharedManager().purchaseVirtual(item, "coin", 1, null);
    	} catch (Exception e) {
    		Log.e(LOG_TAG, "ECONOMY: Could not purchase category: " + categoryCode, e);
    	}
    }
    
    public static void purchaseUGCHint(String hintCode) {
    	try {
    		Item item = EconomyManager.getSharedManager().getCatalog().getItemByCode(hintCode);
    		
    		EconomyManager.getSharedManager().spendVirtual(item, 1, null);
    	} catch (Exception e) {
    		Log.e(LOG_TAG, "ECONOMY: Could not purchase ugc hint: " + hintCode, e);
    	}
    }
    
    public static void purchaseCoinPack(String coinPackCode) {
    	try {
    		Item item = EconomyManager.getSharedManager().getCatalog().getItemByCode(coinPackCode);
    		
    		// Unlike the other purchases, purchase(item) is called with no currency or quantity
    		// argument.
    		EconomyManager.getSharedManager().purchase(item);
    	} catch (Exception e) {
    		Log.e(LOG_TAG, "ECONOMY: Could not purchase coin pack: " + coinPackCode, e);
    	}
    }
    
    public static void grantBonusRoundCoins(int quantity) {
		try {
			EconomyTransaction transaction = EconomyManager.getSharedManager().beginTransaction("BonusRound", null);
			
			// The quantity is passed through unchecked.
			transaction.grantVirtualCurrency("coin", quantity);
			transaction.commitTransaction();
		} catch (Exception e) {
			Log.e(LOG_TAG, "ECONOMY: Could not grant bonus round coins", e);
		}
	}
    
    public static void grantBonusRoundCoinsAndPrize(int coinQuantity, String prizeCode) {
    	try {
			EconomyTransaction transaction = EconomyManager.getSharedManager().beginTransaction("BonusRound", null);
			
			// Coins are added only for a positive amount, so 0 gives a prize-only transaction. The
			// prize is always granted once.
			if (coinQuantity > 0) {
				transaction.grantVirtualCurrency("coin", coinQuantity);
			}
			
			transaction.grantGood(prizeCode, 1);
			transaction.commitTransaction();
		} catch (Exception e) {
			Log.e(LOG_TAG, "ECONOMY: Could not grant bonus round coins and prize", e);
		}
    }
    
    /**
     * Grants the category and removes one unit for each array entry, all in one transaction. A
     * code listed three times removes three units. The array is usually built by
     * getPrizesToConsume, and a null array throws before the commit, so nothing is applied.
     */
    public static void unlockCategory(String categoryCode, String[] prizesToConsume) {
		try {
			EconomyTransaction transaction = EconomyManager.getSharedManager().beginTransaction("UnlockCategory/" + categoryCode, null);
			
			transaction.grantGood(categoryCode, 1);
			
			for (String prizeCode: prizesToConsume) {
				transaction.removeGood(prizeCode, 1);
			}
			
			transaction.commitTransaction();
		} catch (Exception e) {
			Log.e(LOG_TAG, "ECONOMY: Could not unlock category", e);
		}
	}
    
    /**
     * Picks the first non-wildcard prize, in the order getGoods returns them, whose category_codes
     * include categoryCode. It returns that prize's code repeated once per owned unit, up to 5.
     * Owning 7 gives 5 entries, owning 2 gives 2, and owning none or finding no match gives an
     * empty array.
     */
    public static String[] getPrizesToConsume(String categoryCode) {
		String[] prizesToConsume;
		
		try {
			List<Good> prizesThatCanUnlockCategory = getPrizesThatCanUnlockCategory(categoryCode);
			Good firstPrizeThatCanUnlockCategory = null;
			
			for (Good prizeThatCanUnlockCategory: prizesThatCanUnlockCategory) {
				if (!isWildcardPrize(prizeThatCanUnlockCategory)) {
					firstPrizeThatCanUnlockCategory = prizeThatCanUnlockCategory;
					break;
				}
			}
			
			if (null != firstPrizeThatCanUnlockCategory) {
				int quantity = getQuantityOfGoodInInventory(firstPrizeThatCanUnlockCategory.getCode());
				
				// Caps the number of prizes taken for one unlock at 5.
				if (quantity > 5) {
					quantity = 5;
				}
				
				prizesToConsume = new String[quantity];
				
				for (int i = 0; i < quantity; i++) {
					prizesToConsume[i] = firstPrizeThatCanUnlockCategory.getCode();
				}
			} else {
				prizesToConsume = new String[0];
			}
		} catch(Exception e) {
			Log.e(LOG_TAG, "ECONOMY: Could not get prizes to consume: " + categoryCode, e);
			prizesToConsume = new String[0];
		}
		
		return prizesToConsume;
	}
    
    /**
     * The result is a file path only when a cached image for the current user's getFacebookId()
     * exists under "FBImages"; every other case returns "". The game lookup on the next line does
     * not affect the result.
     */
    public static String getCurrentUserFacebookImageForGame(long pGameID) {
        if (pGameID <= 0) {
            return "";
        } else {
            WFGame game = WFFramework.getGameCenter().getGame(pGameID);
            
            WFUser currentUser = WFFramework.getUserCenter().getCurrentUser();
            
            if (currentUser == null) {
                return "";
            } else if (currentUser.getFacebookId() <= 0) {
                return "";
            } else {
                // A non-null bitmap is taken as proof that the cached image exists, and the path
                // for the same ID and folder is returned.
                Bitmap bitmap = SDUtils.checkSDForBitmap(((GameshowGameCenter)WFFramework.getGameCenter()).getContext(), currentUser.getFacebookId(), "FBImages");
                
                if (bitmap != null) {
                    return SDUtils.getPath(((GameshowGameCenter)WFFramework.getGameCenter()).getContext(), currentUser.getFacebookId(), "FBImages");
                } else {
                    return "";
                }
            }
        }
    }
    
    /**
     * Same lookup for the opponent, with an extra requirement: the opponent's ID must also be
     * found through getFacebookFriendById on the current Toybox user, or "" is returned.
     */
    public static String getOpponentFacebookImageForGame(long pGameID) {
        if (pGameID <= 0) {
            return "";
        } else {
            WFGame game = WFFramework.getGameCenter().getGame(pGameID);
            
            if (game == null || game.getOpponentId() <= 0) {
                return "";
            } else {
                WFUser opponent = WFFramework.getUserCenter().getUser(game.getOpponentId());
                
                if (opponent == null) {
                    return "";
                } else if (opponent.getFacebookId() <= 0) {
                    return "";
                } else {
                    FacebookUser currentFbUser = Toybox.getFacebookManager().getCurrentFacebookUser();
                    // With no current Toybox user the friend lookup is skipped and the result is
                    // "".
                    FacebookFriend opponentFacebook = (currentFbUser != null) ? currentFbUser.getFacebookFriendById(opponent.getFacebookId()) : null;
                                        
                    if (opponentFacebook == null) {
                        return "";
                    } else {
                        Bitmap bitmap = SDUtils.checkSDForBitmap(((GameshowGameCenter)WFFramework.getGameCenter()).getContext(), opponent.getFacebookId(), "FBImages");
                    
                        if (bitmap != null) {
                            return SDUtils.getPath(((GameshowGameCenter)WFFramework.getGameCenter()).getContext(), opponent.getFacebookId(), "FBImages");
                        } else {
                            return "";
                        }
                    }
                }
            }
        }
    }

    /**
     * IDs follow the order of loadCategoryGoods. That method already returns an empty array on its
     * own failures, so this catch only covers getCategoryID.
     */
    public static int[] getAllCategoryIds() {
        int[] categoryIds;
        
        try {
            CategoryGood[] allCategoryGoods = loadCategoryGoods();
            
            categoryIds = new int[allCategoryGoods.length];
            
            for (int i = 0; i < allCategoryGoods.length; i++) {
                categoryIds[i] = allCategoryGoods[i].getCategoryID();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Could not get all category IDs from MECO", e);
            categoryIds = new int[0];
        }
        
        return categoryIds;
    }
    
    public static int[] getCategoryIdsInInventory() {
        int[] categoryIds;
        
        try {
            CategoryGood[] allCategoryGoods = loadCategoryGoods();
            List<Integer> allCategoryIdsInInventory = new ArrayList<Integer>();
            
            for (CategoryGood categoryGood : allCategoryGoods) {
                // Reads each quantity straight from the manager rather than through the full
                // inventory map used by getQuantityOfGoodInInventory.
                if (EconomyManager.getSharedManager().getQuantityInInventory(categoryGood.getCode()) > 0) {
                    allCategoryIdsInInventory.add(categoryGood.getCategoryID());
                }
            }
            
            categoryIds = new int[allCategoryIdsInInventory.size()];
            
            for (int i = 0; i < allCategoryIdsInInventory.size(); i++) {
                categoryIds[i] = allCategoryIdsInInventory.get(i).intValue();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Could not get category IDs in inventory from MECO", e);
            categoryIds = new int[0];
        }
        
        return categoryIds;
    }
    
    /**
     * Collects wildcard prizes plus every prize whose category_codes array contains categoryCode;
     * goods without extra data are skipped. It has no try, so exceptions reach the catch in
     * getPrizesToConsume.
     */
    private static List<Good> getPrizesThatCanUnlockCategory(String categoryCode) {
    	List<Good> categories = EconomyManager.getSharedManager().getGoods("Prize");
		List<Good> prizesThatCanUnlockCategory = new ArrayList<Good>();
		
		for (Good category: categories) {
			if (category.getXData() != null) {
				if (isWildcardPrize(category)) {					
					prizesThatCanUnlockCategory.add(category);
				} else {
					JSONArray categoryCodes = category.getXData().optJSONArray("category_codes");
															
					if (categoryCodes != null) {
						for (int i = 0; i < categoryCodes.length(); i++) {
							// categoryCode must be non-null here. The break keeps a prize from
							// being added twice when the code is listed more than once.
							if (categoryCode.equals(categoryCodes.optString(i))) {
								prizesThatCanUnlockCategory.add(category);
								break;
							}
						}
					}
				}
			}
		}
		
		return prizesThatCanUnlockCategory;
	}
    
    /*******
     * Gift Related
     ********/
    public static void sendGiftingRequest(int prizeID, int receiverID)
    {
        Log.d("X_TAG", String.format("in GameshowBinding.sendGiftingRequest, prizeID:%d, receiverID:%d", prizeID, receiverID));

        // The delegate must be installed. The callback is given the receiver ID before the request
        // is sent, so it knows who the gift was for.
        GameshowSendGiftingRequestCallback callback = sBindingsDelegate.onCreateSendGiftingRequestCallback();
        
        callback.mOppoID = receiverID;
        
        GameshowHttpRemoteService remoteServ = (GameshowHttpRemoteService)WFFramework.getRemoteService();
        remoteServ.sendGiftingRequest(((GameshowGameCenter)WFFramework.getGameCenter()).getContext(), callback, prizeID, receiverID, ThreadMode.CurrentThread);
    }
    
    /**
     * Only reduces the coin balance, under the reason "gift/Prize/" plus giftName. It does not
     * send anything; sendGiftingRequest is the separate call that does.
     */
    public static void deductGiftSendingSpend(int spendAmount, String giftName) {
		try {
			EconomyTransaction transaction = EconomyManager.getSharedManager().beginTransaction("gift/Prize/" + giftName, null);
			
			transaction.reduceVirtualCurrency("coin", spendAmount);
			transaction.commitTransaction();
		} catch (Exception e) {
			Log.e(LOG_TAG, "ECONOMY: Could not deduct gift sending spend", e);
		}
	}
    
    /**
     * A linear scan of Prize goods by the prize_id in their extra data. optInt gives 0 for a
     * missing key, so a prizeID of 0 matches the first prize without one. Returns null when there
     * is no match or on error.
     */
    public static Good getPrizeByID(int prizeID) {
    	Good returnGood = null;
    	
    	try {
    		List<Good> prizes = EconomyManager.getSharedManager().getGoods("Prize");
    		
    		for (Good good : prizes) {
    			if (good.getXData() != null) {
        			int prizeIDFromGood = good.getXData().optInt("prize_id");
        			
        			if (prizeIDFromGood == prizeID) {
        				returnGood = good;
        				break;
        			}
        		}
    		}			
		} catch (Exception e) {
			Log.e(LOG_TAG, "ECONOMY: Could not find prize by prizeID", e);
		}
		
		return returnGood;
    }
    
    private static byte[] fastReadFile(java.io.File file) throws IOException {

        FileInputStream stream = new FileInputStream(file);
        try {
            FileChannel fc = stream.getChannel();
            MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
            return bb.array();
        }
        finally {
            // Closed in finally, whether mapping succeeds or throws.
            stream.close();
        }
    }
    
    /**
     * Reads the named asset, decrypts it with AES/CBC/PKCS7 and returns the text. It returns ""
     * when the asset is missing or any step fails. Named StopWatch spans time each stage inside an
     * outer "getPhrasesFromFile" span.
     */
    private static String getPhrasesFromFile(String pathName) {
        
        StopWatch.start("getPhrasesFromFile");
         
        StopWatch.start("getAssetInputStream");
        InputStream inputStr =  Toybox.getAssetManager().getAssetInputStream(pathName);
        StopWatch.end();
        
        // This early return comes before the try, so on this path the finally's StopWatch.end()
        // and printAll() do not run.
        if (inputStr == null) {
            Log.d("GameShowBinding","File [" + pathName + "] is not found.");
            return "";
        }
        
        byte[] keyStr = new byte[32]; // AES key placeholder
        // A 32-byte key makes this AES-256.
        SecretKey theKey = new SecretKeySpec(keyStr, "AES");

        // CBC needs an IV of exactly one AES block, 16 bytes. cipher.init rejects any other
        // length.
        AlgorithmParameterSpec theIv = new IvParameterSpec(new byte[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0});
        
        try {
            StopWatch.start("cipher.getInstance");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            StopWatch.end();
            
            StopWatch.start("cipher.init");
            // Init must come before doFinal. A key or IV problem throws here and ends in the
            // catch, which returns "".
            cipher.init(Cipher.DECRYPT_MODE, theKey, theIv);
            StopWatch.end();
            
            StopWatch.start("getByteArray");
            byte[] theEncryptedText = IOUtil.toByteArray(inputStr);
            StopWatch.end();
            
            StopWatch.start("cipher.doFinal");
            // doFinal strips the padding. Input whose padding does not check out throws and also
            // yields "".
            byte[] plainText = cipher.doFinal(theEncryptedText);
            StopWatch.end();
            
            StopWatch.start("replace string");
            String result = new String(plainText);
            StopWatch.end();
            return result;
        } catch (Exception e) {
             e.printStackTrace();
             Log.d("TEST","I cought error in getPhrasesFromFile");
             return "";
        } finally {
            if (inputStr!=null) {
                try {
                    inputStr.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            StopWatch.end();
            StopWatch.printAll();
        }    
    }
    
    /**
     * Only the last path segment is checked against the assets, so "dir/name.ext" is looked up as
     * "name.ext".
     */
    private static boolean checkFileAvailable(String lPath) {
        File f = new File(lPath);
        String lPackagedVersion = f.getName();
        return Toybox.getAssetManager().doesAssetExist(lPackagedVersion);
    }
    
    /**
     * All three must hold: type "Prize", extra data present and wild_card true. A missing flag
     * counts as false through optBoolean.
     */
    private static boolean isWildcardPrize(Good good) {
    	return good.getType() != null && good.getType().equals("Prize") && good.getXData() != null && good.getXData().optBoolean("wild_card");
    }
    
    public static String getLocalizationOverrideFor(String pName) {
    	// The one-argument form passes a null parameter.
    	return LocalizationOverride.getInstance().getLocalizedString(pName, null);
    }
    
    public static String getLocalizationOverrideFor(String pName, String pParam) {
    	return LocalizationOverride.getInstance().getLocalizedString(pName, pParam);
    }
    
    public static String getCurrUILanguageID() {
    	// Only es, fr, it, pt and de are kept; any other language, "ja" for example, is reported
    	// as "en".
    	String idStr = ((GameshowGameCenter)WFFramework.getGameCenter()).getContext().getResources().getConfiguration().locale.getLanguage();
    	if (!idStr.equals("es") && !idStr.equals("fr") && !idStr.equals("it") && !idStr.equals("pt") && !idStr.equals("de"))
    		idStr = "en";
    	return idStr;
    }

    public static void resignGame()
    {
    	// Acts on the current game fragment with a null argument, and so does rematch.
    	GameshowFragmentManager.getInstance().getGameFragment().resign(null);
    }
    
    public static void rematch()
    {
    	GameshowFragmentManager.getInstance().getGameFragment().rematch(null);
    }
    
    /**
     * Returns the resigning user's ID when the last stored move is a resign move. Otherwise,
     * including when there is no last move, it returns 0.
     */
    public static long resignedUserInGame(long pGameID)
    {
    	WFMove lastMove = WFFramework.getLocalStorage().getLastMove(pGameID);
    	if (lastMove!=null && lastMove.isResignMove()) return lastMove.getUserId();
    	else return 0;
    }
    
    public static int getNumberOfPendingGiftsFromUser(int senderID)
    {
    	GameshowUserCenter userCen = (GameshowUserCenter) WFFramework.getUserCenter();
    	int numGifts = userCen.getNumberOfPendingGiftsFromUser(senderID);
    	Log.d("X_TAG", String.format("I found %d pending gifts to accept", numGifts));
    	return numGifts;
    }
    
    public static void acceptGiftsFromSender(int senderID)
    {
    	Log.d("X_TAG", String.format("about to accept gifts from sender %d", senderID));
    	
    	GameshowUserCenter userCen = (GameshowUserCenter) WFFramework.getUserCenter();
    	// A null cache string means nothing is pending from this sender, so no request is sent.
    	String cacheStr = userCen.getPendingGiftsCacheStringFromSender(senderID);
    	if (cacheStr!=null) {
	    	GameshowAcceptGiftsRequestCallback callback = new GameshowAcceptGiftsRequestCallback();
	        GameshowHttpRemoteService remoteServ = (GameshowHttpRemoteService)WFFramework.getRemoteService();
	        remoteServ.acceptGiftsRequest(((GameshowGameCenter)WFFramework.getGameCenter()).getContext(), callback, cacheStr, ThreadMode.CurrentThread);
    	}
    }

    
    public static void fireNativeEvent(String eventType, boolean bStart)
    {
    	NativeEventManager.getInstance().fireEvent(eventType, bStart);    	
    }
    
    public static void prepareNumOfPendingGiftsLocalStorage()
    {
    	GameshowUserCenter userCen = (GameshowUserCenter) WFFramework.getUserCenter();
    	// Saves the pending-gift counts into the current user's extended data under
    	// "pending_gifts_num_map". Other keys are kept, and the update is skipped when
    	// serialization returns null.
    	Map<String, String> numMap = userCen.getPendingGiftsNumMap();
    	String numStr = WFFramework.getUserDataHome().serializePendingGiftsNumMapToString(numMap);
    	
    	if (numStr!=null) {
	    	Map<String, String> extendedData = WFFramework.getLocalStorage().getCurrentUser().getExtendedData();
	    	
	    	if (extendedData == null) {
	    		extendedData = new HashMap<String, String>();
	    	}
	    	extendedData.put("pending_gifts_num_map", numStr);
	    	WFFramework.getLocalStorage().updateCurrentUserData(-1, -1, -1, extendedData, null);
    	}
    }
    
	public static void trackFinishTutorial()
	{
		InstallTracker tracker = InstallTracker.getInstance(((GameshowGameCenter) WFFramework.getGameCenter()).getContext());
		// Concatenating with "" turns the game ID into the String argument; the other two
		// arguments are empty.
		tracker.ftueComplete(WFApplication.getApplication().getZTrackGameId() + "" , "", "");
	}
}
