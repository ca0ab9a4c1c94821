/*
 * Hooks one table-backed data home into the framework's local storage lifecycle and gives callers
 * a few row operations on it. Each lifecycle override runs the base class step first, then repeats
 * that step on the data home returned by Gameshow.getExampleDataHome(). Creating, upgrading,
 * wiping and dropping the database therefore keep this table in step with the framework's own
 * tables.
 */
package com.meldelix.gswf.localstorage;

import android.content.Context;

import com.meldelix.gswf.Gameshow;
import com.meldelix.gswf.datamodel.GameshowObject;
import com.meldelix.gswf.localstorage.datahomes.GameshowDataHome;
import com.meldelix.wfframework.localstorage.WFDefaultLocalStorage;

public class GameshowLocalStorage extends WFDefaultLocalStorage {

	public GameshowLocalStorage() {
	}

	@Override
	protected void initializeDataHomes(Context pContext, String pDatabaseHandle) {
		super.initializeDataHomes(pContext, pDatabaseHandle);
		Gameshow.getExampleDataHome().init(pContext, pDatabaseHandle);
	}

	@Override
	public void createDatabase() {
		super.createDatabase();
		Gameshow.getExampleDataHome().createTable();
	}

    @Override
    public void upgradeDatabase(int pOldVersion, int newVersion) {
        super.upgradeDatabase(pOldVersion, newVersion);
        Gameshow.getExampleDataHome().upgradeTable(pOldVersion, newVersion);
    }

	@Override
	public void wipe() {
		super.wipe();
		Gameshow.getExampleDataHome().deleteAll();
	}

	@Override
	public void wipeGameRelated() {
		super.wipeGameRelated();
		Gameshow.getExampleDataHome().deleteAll();
	}

	@Override
	public void dropDatabase() {
        super.dropDatabase();
		Gameshow.getExampleDataHome().dropTable();
	}

	/**
	 * Returns the very instance passed in, after the data home has stored it.
	 */
	public GameshowObject create(GameshowObject pExampleObject) {
		GameshowDataHome dataHome = Gameshow.getExampleDataHome();
		dataHome.create(pExampleObject);
		return pExampleObject;
	}

	public GameshowObject getExampleObject(long pGameId, long pPlayerId) {
		return Gameshow.getExampleDataHome().get(pGameId, pPlayerId);
	}

	public void updateExampleObject(GameshowObject pExampleObject) {
		Gameshow.getExampleDataHome().update(pExampleObject);
	}
}
