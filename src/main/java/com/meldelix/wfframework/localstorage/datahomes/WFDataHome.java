package com.meldelix.wfframework.localstorage.datahomes;

import android.content.Context;

import com.meldelix.wfframework.datamodel.WFModelObject;

import java.util.List;
import java.util.Set;

/**
 * Model objects carry two ids: an int local primary key and a long server id. get and delete
 * choose the overload by argument type, so an int literal selects the local-key version.
 */
public interface WFDataHome<T extends WFModelObject> {

    public void init(Context context, String databaseHandle);

    public void createTable();
    public void dropTable();
    // Override to add upgrade statements
    public void upgradeTable(int currentVersion, int newVersion);

    // Called on every database open; a data home can override it.
    public void onDatabaseOpen();

    public void create(T modelObject);
    public int getPrimaryKey(long modelObjectId);
    public T get(int primaryKey);
    public T get(long modelObjectId);
    public List<T> find(Set<Long> modelObjectIds);
    public List<T> find();

    public void delete(int primaryKey);
    public void delete(long modelObjectId);
    public void deleteAll();

    public void printAll(); // for debug only

}
