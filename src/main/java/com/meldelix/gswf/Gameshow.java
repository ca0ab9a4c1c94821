package com.meldelix.gswf;

import com.meldelix.gswf.appmodel.GameshowGameCenter;
import com.meldelix.gswf.appmodel.GameshowUtilityCenter;
import com.meldelix.gswf.localstorage.GameshowLocalStorage;
import com.meldelix.gswf.localstorage.datahomes.GameshowDataHome;
import com.meldelix.gswf.remoteservice.GameshowRemoteService;
import com.meldelix.wfframework.WFFramework;

/**
 * The Gameshow interface to gain singleton access to any Meldelix Framework component.
 * <br> You can replace this with your own interface if you wanted.
 * Since all our app components are singletons, this is a good place to keep references
 * to the instantiated component objects.
 */
public class Gameshow {

    /**
     * Gets the Gameshow GameCenter, where you can access logic relevant to managing the game itself.
     * @return The Gameshow GameCenter.
     */
    public static GameshowGameCenter getGameCenter() {
        // The cast fails with ClassCastException unless the framework was set up with the Gameshow
        // subclass.
        return (GameshowGameCenter) WFFramework.getGameCenter();
    }

    /**
     * Gets the Gameshow UtilityCenter.
     * @return The Gameshow UtilityCenter.
     */
    public static GameshowUtilityCenter getUtilityCenter() {
        return (GameshowUtilityCenter) WFFramework.getUtilityCenter();
    }

    /**
     * Gets the Gameshow LocalStorage.
     * @return The Gameshow LocalStorage.
     */
    public static GameshowLocalStorage getLocalStorage() {
        return (GameshowLocalStorage)WFFramework.getLocalStorage();
    }

    /**
     * Gets the Gameshow RemoteService.
     * @return The Gameshow RemoteService.
     */
    public static GameshowRemoteService getExampleRemoteService() {
        // Same cast rule applies to the remote service, local storage and utility center.
        return (GameshowRemoteService)WFFramework.getRemoteService();
    }


    /**
     * Created lazily on first access and without synchronization, so concurrent first calls may
     * each create one.
     */
    private static GameshowDataHome mExampleDataHome = null;

    /**
     * Retrieves the Example DataHome.
     * @return The Example DataHome.
     */
    public static GameshowDataHome getExampleDataHome() {
        if(mExampleDataHome == null){
            mExampleDataHome = new GameshowDataHome();
        }
        return mExampleDataHome;
    }

}
