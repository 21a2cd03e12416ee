/*
 * Turns one CODESObject into a row of the stored_objects table that keeps its id, type, owning
 * list and a full Gson JSON copy. getSerializedObject parses that JSON back into an object.
 */
package com.prinorix.storage;

import com.prinorix.entity.CODESObject;
import com.prinorix.network.parser.GsonFactory;
import com.google.gson.Gson;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "stored_objects")
public class StoredCodesObject {

  private static final Gson GSON = GsonFactory.createGson();

  // database generated id
  @DatabaseField(generatedId = true)
  private int id;

  @DatabaseField(canBeNull = false, columnName = "list_type")
  private PersistentList listType = PersistentList.RECENTS;

  /**
   * Set when the row object is built, so it is the time the entry was added. ObjectStorage orders
   * by this column when sorting by timestamp.
   */
  @DatabaseField(canBeNull = false, columnName = "created_at")
  private long createdAt = System.currentTimeMillis();

  @DatabaseField(canBeNull = false, columnName = "object_id")
  private String objectId;

  @DatabaseField(canBeNull = false, columnName = "object_type")
  private CODESObject.ObjectType objectType;

  @DatabaseField(canBeNull = false)
  private String serializedObject;

  // Needed for ORMLite
  StoredCodesObject() {
  }

  /**
   * stableId becomes object_id, the key that deletes match on, so it can differ from
   * object.getId().
   */
  StoredCodesObject(CODESObject object, String stableId, PersistentList listType) {
    this.objectId = stableId;
    this.objectType = object.getType();
    this.serializedObject = GSON.toJson(object);

    this.listType = listType;
  }

  StoredCodesObject(CODESObject object, PersistentList listType) {
    this(object, object.getId(), listType);
  }

  public String getObjectId() {
    return objectId;
  }

  public CODESObject.ObjectType getObjectType() { return objectType; }

  /**
   * Parses the stored JSON on each call, so each call returns a new instance typed as the
   * CODESObject base class.
   */
  public CODESObject getSerializedObject() {
    return GSON.fromJson(serializedObject, CODESObject.class);
  }
}
