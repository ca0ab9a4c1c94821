package com.meldelix.gswf;

import com.meldelix.wfframework.WFFrameworkConstants;

/**
 * Constants of the game shared by its screens and callbacks.
 */
public interface GameshowConstants {

    /**
     * Dialogs of the game's screens. Framework and game dialogs share one id space, so the game's
     * ids start after the last framework id.
     */
    static enum GameshowDialogId {
        GameshowGameFragment_SendingGifts,
        GameshowGameFragment_AcceptingGifts,
        GameshowGameFragment_LoadingEconomy,
        GameshowGameFragment_LoadingAd;

        /**
         * @return The id of the dialog: the number of framework dialog ids plus its position here.
         */
        public int dialogOrdinal() {
            // With 10 framework dialogs, SendingGifts gets 10 and LoadingAd gets 13. Adding
            // framework dialogs, or inserting entries here, renumbers these ids.
            return WFFrameworkConstants.DialogId.dialogCount() + ordinal();
        }
    }
}
