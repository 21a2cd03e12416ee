/*
 * Opens the SQLite database through ORMLite and manages the schema for the model classes held in a
 * static set. onCreate creates one table per registered class. onUpgrade drops each of those
 * tables and then recreates them, so any version change discards all stored rows. DAOs are built
 * lazily on first request and cached per helper instance.
 */
package com.prinorix.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import timber.log.Timber;

/**
 * Database helper
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DB_NAME = "storage.db";

    /**
     * <b>Important</b>: this number should be updated every time the schema changes
     */
    private static final int DB_VERSION = 2;

    /**
     * The static block fills this before any helper exists, and both onCreate and onUpgrade
     * iterate it, so a model class gets a table only if it is registered here.
     */
    private static Set<Class<?>> MODEL_CLASSES = new HashSet<Class<?>>();

    static {
        registerDataModel(StoredContent.class);
        registerDataModel(StoredCodesObject.class);
    }

    private RuntimeExceptionDao<StoredContent, Integer> storedContentDao;
    private RuntimeExceptionDao<StoredCodesObject, Integer> storedObjectDao;

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public RuntimeExceptionDao<StoredContent, Integer> getStoredContentDao() {

        // NOTE: synchronized to avoid multiple RuntimeExceptionDao initialization
        synchronized (this) {
            if (storedContentDao == null) {
                storedContentDao = getRuntimeExceptionDao(StoredContent.class);
            }
        }
        return storedContentDao;
    }

    public RuntimeExceptionDao<StoredCodesObject, Integer> getStoredObjectDao() {

        // NOTE: synchronized to avoid multiple RuntimeExceptionDao initialization
        synchronized (this) {
            if (storedObjectDao == null) {
                storedObjectDao = getRuntimeExceptionDao(StoredCodesObject.class);
            }
        }
        return storedObjectDao;
    }

    private static void registerDataModel(Class<?> clazz) {

        MODEL_CLASSES.add(clazz);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {

        Timber.i("creating DB schema version #%1$d", DB_VERSION);
        try {
            // A SQLException on one table ends the loop, so the remaining classes get no table;
            // the error is only logged and not rethrown.
            for (Class<?> modelClass : MODEL_CLASSES) {
                TableUtils.createTable(connectionSource, modelClass);
            }
        } catch (SQLException e) {
            Timber.e(e);
        }
    }


    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {

        Timber.i("updating DB schema from version %1$d to %2$d", oldVersion, newVersion);
        try {
            for (Class<?> modelClass : MODEL_CLASSES) {
                // The true flag tells ORMLite to ignore errors, so a table that was never created
                // does not abort the upgrade.
                TableUtils.dropTable(connectionSource, modelClass, true);
            }
            // Recreating through onCreate yields the current schema without migrating data; for
            // example, moving from version 1 to 2 leaves both tables empty.
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            Timber.e(e);
        }
    }
}
