/*
 * Bundles a user, related game types, local notifications and an experiment-variant map into one
 * holder with final fields. The constructor keeps the passed references without copying or null
 * checks. Each getter returns the same reference, so changes made to the lists or map show
 * through.
 */
package com.meldelix.wfframework.datamodel;

import java.util.List;
import java.util.Map;

public class WFUserResult {

	private final WFUser mUser;
    private final List<WFXPromoGameType> mGameTypes;
    private final List<WFLocalNotification> mLocalNotifications;
	private final Map<String, Integer> mExperimentVariants;

	public WFUserResult(WFUser user, List<WFXPromoGameType> gameTypes, List<WFLocalNotification> localNotifications, Map<String, Integer> experimentVariants) {
		mUser = user;
        mGameTypes = gameTypes;
        mLocalNotifications = localNotifications;
		mExperimentVariants = experimentVariants;
	}

	public WFUser getUser() {
		return mUser;
	}

    public List<WFXPromoGameType> getGameTypes() {
        return mGameTypes;
    }

    public List<WFLocalNotification> getLocalNotifications() {
        return mLocalNotifications;
    }

	public Map<String, Integer> getExperimentVariants() {
		return mExperimentVariants;
	}
}
