package com.meldelix.wfframework.appmodel;

import android.content.Context;

import com.meldelix.wfframework.datamodel.WFXPromoGameType;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Utility functions.
 */
public interface WFUtilityCenter {
    /**
     * Initializes the UtilityCenter.
     *
     * This always must be called prior to making any calls into the UtilityCenter!
     */
    public void init(Context pContext, String pAppName, String pAppVersion, String pUserAgent);

    /**
     * Resets the client database.
     */
    public abstract void doDBReset(WFCallback<Void> pCallback);

    /**
     * Returns true if we need to perform a DBReset.
     */
    public abstract boolean isDBResetRequested();

    /**
     * Returns whether the current version of the client is compatible, or
     * if it needs to be upgraded before users can fully use the app.
     *
     * @return True if we need to perform an upgrade.
     */
    public boolean isClientUpgradeRequired();

    /**
     * Writes the WFDB contents out to the LogCat
     */
    public abstract void printDatabaseContents();

    /**
     * Sends the local logs to our server.
     */
    public abstract void sendLogs();

    /**
     * Sends the local logs to our server with a callback
     */
    public abstract void sendLogs(WFCallback<Void> pCallback);


    /**
     * (Re)fetches the client config.
     */
    public void fetchConfig();

    /**
     * @see #fetchConfig()
     * @param pCallback Callback receiving the config values.
     */
    public void fetchConfig(WFCallback<Map<String,Object>> pCallback);

    /**
     * Fetches a sendkey from the server.
     */
    public void fetchSendkey(String pGroup, String pRecipientsId, String pPower, String pPricepoint, WFCallback<String> pCallback);

    /**
     * Sets the list of cross-promo game types.
     */
    public void setXPromoGameTypes(List<WFXPromoGameType> pGameTypes);

    /**
     * Returns the list of cross-promo game types.
     */
    public List<WFXPromoGameType> getXPromoGameTypes();

    /**
     * Returns the list of known Cross-promo gametypes.
     *
     * @return list of info about all WFGameTypes we know about.
     */
    public List<WFXPromoGameType> getDefaultXPromoGameTypes();

    /**
     * Returns the current Eula date.
     */
    public Date getCurrentEulaDate();

    /**
     * Handles the soft assertion.
     *
     * @param pTagName String to identify the LOG Tag that originated this call
     * @param pMessage String that specifies the message generated
     * @param pReason String that contains further information (additional string, error codes, etc.)
     * @param pCondition false if the assert should be fired, true otherwise
     */
    public void softAssert(boolean pCondition, String pTagName, String pMessage, String pReason);

    /**
     * Handles the hard assertion.
     *
     * @param pTagName String to identify the LOG Tag that originated this call
     * @param pMessage String that specifies the message generated
     * @param pReason String that contains further information (additional string, error codes, etc.)
     * @param pCondition false if the assert should be fired, true otherwise
     */
    public void logAssert(boolean pCondition, String pTagName, String pMessage, String pReason);

    /**
     * Fetches a public piece of remote content.
     */
    public void fetchRemotePublicContent(String pId,
                                         String pRemotePath,
                                         String pLocalPath,
                                         WFCallback<WFRemoteContentResult> pCallback);
}
