package com.prinorix.storage;

import com.prinorix.entity.CODESObject;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import java8.util.stream.StreamSupport;

import timber.log.Timber;

/**
 * Keeps CODESObjects as JSON rows grouped by PersistentList. SQL errors are logged through Timber
 * and never thrown to callers.
 */
public class ObjectStorage {

  private final DatabaseHelper dbHelper;
  private final RuntimeExceptionDao<StoredCodesObject, Integer> objectDao;

  public ObjectStorage(DatabaseHelper dbHelper) {
    this.dbHelper = dbHelper;

    this.objectDao = dbHelper.getStoredObjectDao();
  }

  public List<StoredCodesObject> getStoredList(PersistentList list) {
    return objectDao.queryForEq("list_type", list);
  }

  /**
   * Get all the objects of the specified list from the database. The objects will be sorted by their timestamps
   *
   * @param list the list of the objects to be returned
   * @param ascending if it should be sorted in ascending order
   * @return the list of objects from the specified list sorted by the timestamp
   */
  public List<StoredCodesObject> getStoredListSortedByTimestamp(PersistentList list, boolean ascending) {
    QueryBuilder<StoredCodesObject, Integer> objectsQueryBuilder = objectDao.queryBuilder();

    List<StoredCodesObject> entries;
    try {
      objectsQueryBuilder.where().eq("list_type", list);
      objectsQueryBuilder.orderBy("created_at", ascending);

      entries = objectsQueryBuilder.query();
    } catch (SQLException e) {
      Timber.e(e);
      // On a query error the caller gets an empty list, so an empty result does not prove the list
      // is empty.
      entries = Collections.emptyList();
    }

    return entries;
  }

  public void addToList(PersistentList list, CODESObject object) {
    addToList(list, object, object.getId());
  }

  /**
   * stableId becomes the row's object_id, so deleteObject must be given the same id to remove this
   * entry.
   */
  public void addToList(PersistentList list, CODESObject object, String stableId) {
    StoredCodesObject obj = new StoredCodesObject(object, stableId, list);
    try {
      // The delete below matches list and object_id, so copies in other lists are kept.
      TransactionManager.callInTransaction(dbHelper.getConnectionSource(), (Callable<Void>) () -> {
        // Remove any earlier stored copy of this object before inserting it again
        deleteObject(list, stableId);

        objectDao.create(obj);
        return null;
      });
    } catch (SQLException e) {
      Timber.e(e);
    }
  }

  /**
   * The old rows are cleared and the new ones inserted in one transaction. An empty collection
   * leaves the list empty. Each new row takes object.getId() as its object_id.
   */
  public void replaceList(PersistentList list, Collection<? extends CODESObject> newList) {
    try {
      TransactionManager.callInTransaction(dbHelper.getConnectionSource(), (Callable<Void>) () -> {
        // First, remove all the current items from the list
        clearList(list);

        // Second, insert all items to the list
        StreamSupport.stream(newList)
            .map(codesObject -> new StoredCodesObject(codesObject, list))
            .forEach(objectDao::create);
        return null;
      });
    } catch (SQLException e) {
      Timber.e(e);
    }
  }

  /**
   * Remove an object from the given list in the database
   * @param list is the list the object should be removed from
   * @param objectId is the id of the object which should be deleted
   */
  public void deleteObject(PersistentList list, String objectId) {
    // Matches both list and id, so rows with the same id in other lists are kept.
    DeleteBuilder<StoredCodesObject, Integer> deleteBuilder = objectDao.deleteBuilder();
    try {
      deleteBuilder.where().eq("list_type", list).and().eq("object_id", objectId);
      deleteBuilder.delete();
    }  catch (SQLException e) {
      Timber.e(e);
    }
  }

  /**
   * Removes rows with this id from every list. Errors are logged only.
   */
  private void deleteObjectById(String objectId) {
    DeleteBuilder<StoredCodesObject, Integer> deleteBuilder = objectDao.deleteBuilder();
    try {
      deleteBuilder.where().eq("object_id", objectId);
      deleteBuilder.delete();
    } catch (SQLException e) {
      Timber.e(e);
    }
  }

  /**
   * Clears all data from list {@link PersistentList}
   * @param list is the type which should be cleared
   */
  public void clearList(PersistentList list) {
    DeleteBuilder<StoredCodesObject, Integer> deleteBuilder = objectDao.deleteBuilder();
    try {
      deleteBuilder.where().eq("list_type", list);
      deleteBuilder.delete();
    } catch (SQLException e) {
      Timber.e(e);
    }
  }
}
