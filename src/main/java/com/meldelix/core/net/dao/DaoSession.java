/*
 * Builds the session that owns the single RequestDao. It clones the shared RequestDao config,
 * gives the clone an identity scope of the requested type, and registers the DAO for Request so
 * that generic session calls reach it. clear() empties that scope, so later loads read from the
 * database again instead of returning cached entities.
 */
package com.meldelix.core.net.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.identityscope.IdentityScopeType;

import java.util.Map;

/**
 * Master of DAO: knows all DAOs.
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig requestDaoConfig;

    private final RequestDao requestDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The config is cloned so that this session's identity scope is not shared with other
        // sessions built from the same map.
        requestDaoConfig = daoConfigMap.get(RequestDao.class).clone();
        requestDaoConfig.initIdentityScope(type);

        requestDao = new RequestDao(requestDaoConfig, this);

        registerDao(Request.class, requestDao);
    }

    public void clear() {
        requestDaoConfig.getIdentityScope().clear();

    }

    public RequestDao getRequestDao() {
        return requestDao;
    }

}
