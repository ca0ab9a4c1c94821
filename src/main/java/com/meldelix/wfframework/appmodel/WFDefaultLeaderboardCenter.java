/*
 * Keeps a leaderboard list in memory, backed by a local data store and refreshed from the remote
 * service. The in-memory list is filled from the store on first read, and single lookups by user
 * id fall back to the store when that list lacks the user. A remote fetch for a set of users,
 * given by service ids or by Facebook ids, is handled in onPostExecute, which makes the store
 * match the remote list and replaces the in-memory list, after which the caller gets that list.
 * Every public method but isEnabled first checks isEnabled, which returns false in this class, so
 * they return null or do nothing unless a subclass overrides it.
 */
package com.meldelix.wfframework.appmodel;

import android.content.Context;

import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFLeaderboardEntry;
import com.meldelix.wfframework.remoteservice.ThreadMode;

import java.util.ArrayList;
import java.util.List;

public class WFDefaultLeaderboardCenter implements WFLeaderboardCenter
{
    /**
     * Null until first filled; it is set either from the local store or from the last non-empty
     * remote result, and in both cases it has passed through sortLeaderboardList.
     */
    private List<WFLeaderboardEntry> mCachedList;

    @Override
    public boolean isEnabled()
    {
        return false;
    }

    @Override
    public List<WFLeaderboardEntry> getLeaderboardEntries()
    {
        List<WFLeaderboardEntry> retVal;

        if (!isEnabled())
        {
            retVal = null;
        }
        else
        {
            // Reads the store only once; later calls return the same list until a remote result
            // replaces it.
            if (mCachedList == null)
            {
                List<WFLeaderboardEntry> list = WFFramework.getLeaderboardDataHome().find();
                mCachedList = sortLeaderboardList(list);
            }
            retVal = mCachedList;
        }

        return retVal;
    }

    @Override
    public void getLeaderboardEntriesForGWFUsers(Context context, List<Long> gwfUserIds, WFCallback<List<WFLeaderboardEntry>> callback)
    {
        if (isEnabled())
        {
            WFDefaultRemoteServiceCallback<List<WFLeaderboardEntry>, List<WFLeaderboardEntry>> remoteServiceCallback = new WFDefaultRemoteServiceCallback<List<WFLeaderboardEntry>, List<WFLeaderboardEntry>>(context, callback)
            {
                @Override
                public void onPostExecute(int requestId, List<WFLeaderboardEntry> leaderboardEntries)
                {
                    WFDefaultLeaderboardCenter.this.onPostExecute(leaderboardEntries);
                }

                @Override
                public void onComplete(int requestId, List<WFLeaderboardEntry> result)
                {
                    if (mCallback != null)
                    {
                        // The caller gets the in-memory list rather than the raw remote result, so
                        // an empty or null remote result leaves it with whatever was there before,
                        // possibly null.
                        mCallback.onComplete(WFDefaultLeaderboardCenter.this.mCachedList);
                    }
                }
            };
            // Only the service id list is sent; the Facebook id slot is null, and the Facebook
            // method below does the reverse.
            WFFramework.getRemoteService().getLeaderboardEntries(context, gwfUserIds, null, remoteServiceCallback, ThreadMode.BackgroundThread);
        }
    }

    @Override
    public void getLeaderboardEntriesForFacebookUsers(Context context, List<Long> facebookUserIds, WFCallback<List<WFLeaderboardEntry>> callback)
    {
        if (isEnabled())
        {
            WFDefaultRemoteServiceCallback<List<WFLeaderboardEntry>, List<WFLeaderboardEntry>> remoteServiceCallback = new WFDefaultRemoteServiceCallback<List<WFLeaderboardEntry>, List<WFLeaderboardEntry>>(context, callback)
            {
                @Override
                public void onPostExecute(int requestId, List<WFLeaderboardEntry> leaderboardEntries)
                {
                    WFDefaultLeaderboardCenter.this.onPostExecute(leaderboardEntries);
                }

                @Override
                public void onComplete(int requestId, List<WFLeaderboardEntry> result)
                {
                    if (mCallback != null)
                    {
                        mCallback.onComplete(WFDefaultLeaderboardCenter.this.mCachedList);
                    }
                }
            };
            WFFramework.getRemoteService().getLeaderboardEntries(context, null, facebookUserIds, remoteServiceCallback, ThreadMode.BackgroundThread);
        }
    }

    @Override
    public WFLeaderboardEntry getLeaderboardEntry(long gwfUserId)
    {
        WFLeaderboardEntry retVal;

        if (!isEnabled())
        {
            retVal = null;
        }
        else
        {
            if (mCachedList != null)
            {
                boolean found = false;
                WFLeaderboardEntry found1 = null;
                // Linear scan of the in-memory list by service user id; a user not found there is
                // looked up in the store instead.
                for (WFLeaderboardEntry leaderboardEntry : mCachedList)
                {
                    if (leaderboardEntry.getGWFId() == gwfUserId)
                    {
                        found = true;
                        found1 = leaderboardEntry;
                        break;
                    }
                }

                if (found)
                {
                    retVal = found1;
                }
                else
                {
                    // User is not in the cached list of entries. Check if we have the user in our local database.
                    retVal = WFFramework.getLeaderboardDataHome().getFromGWFId(gwfUserId);
                }
            }
            else
            {
                retVal = WFFramework.getLeaderboardDataHome().getFromGWFId(gwfUserId);
            }
        }

        return retVal;
    }

    /**
     * Makes the store match the remote list: a remote entry whose server id is stored replaces it
     * (delete, then create), a new entry is created, and stored entries missing from the remote
     * list are deleted. Example: stored ids 1, 2, 3 and remote ids 3, 4 give 3 replaced, 4
     * created, 1 and 2 deleted, and the list becomes [3, 4]. An empty or null remote list changes
     * nothing, so it never clears the store.
     */
    private void onPostExecute(List<WFLeaderboardEntry> remoteLeaderboardEntries)
    {
        if (remoteLeaderboardEntries != null && remoteLeaderboardEntries.size() != 0)
        {
            List<WFLeaderboardEntry> finalList = new ArrayList<>();

            // Server ids of the stored entries, collected before the loop; if the store returns
            // null this stays empty and every remote entry is created.
            List<Long> finalListServerIds = new ArrayList<>();

            List<WFLeaderboardEntry> localLeaderboardEntries = WFFramework.getLeaderboardDataHome().find();

            if (localLeaderboardEntries != null)
            {
                for (WFLeaderboardEntry localLeaderboardEntry : localLeaderboardEntries)
                {
                    finalListServerIds.add(localLeaderboardEntry.getServerId());
                }
            }

            // Iterate through the remote list and update the local data based on what we get so that we are
            // always in sync with the remote data.
            for (WFLeaderboardEntry remoteLeaderboardEntry : remoteLeaderboardEntries)
            {
                // Entries are matched by server id. For a matched entry the local copy is replaced
                // by the remote one, so remote values are stored.
                if (finalListServerIds.contains(remoteLeaderboardEntry.getServerId()))
                {
                    // Replace the matching entry from the local list.
                    for (WFLeaderboardEntry localLeaderboardEntry : localLeaderboardEntries)
                    {
                        if (localLeaderboardEntry.getServerId() == remoteLeaderboardEntry.getServerId())
                        {
                            {
                                WFFramework.getLeaderboardDataHome().delete(localLeaderboardEntry.getPrimaryKey());
                                WFFramework.getLeaderboardDataHome().create(remoteLeaderboardEntry);
                                finalList.add(remoteLeaderboardEntry);
                                // Taking the matched entry out of the local list keeps the orphan
                                // sweep below from deleting it; the break right after stops the
                                // iteration over the list just changed.
                                localLeaderboardEntries.remove(localLeaderboardEntry);
                            }
                            break;
                        }
                    }
                }
                else
                {
                    // Serialize the leaderboard entry as it's missing from our local database.
                    WFFramework.getLeaderboardDataHome().create(remoteLeaderboardEntry);
                    finalList.add(remoteLeaderboardEntry);
                }
            }

            // We've processed all of the data retrieved from the back end.
            // Anything left past this point should be data that is orphaned locally so we should delete it.
            if (localLeaderboardEntries != null)
            {
                // For each local entry that is obsolete do the following:
                for (WFLeaderboardEntry localLeaderboardEntry : localLeaderboardEntries)
                {
                    WFFramework.getLeaderboardDataHome().delete(localLeaderboardEntry.getPrimaryKey());
                }
            }

            // The final list follows the remote order and holds the remote entries.
            mCachedList = sortLeaderboardList(finalList);
        }
    }

    /**
     * Returns the list unchanged here; a subclass can override it to order the list, and both ways
     * of filling mCachedList pass through it.
     */
    protected List<WFLeaderboardEntry> sortLeaderboardList(List<WFLeaderboardEntry> list)
    {
        return list;
    }
}
