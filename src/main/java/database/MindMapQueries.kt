/*
 * Wraps the Sketchable table: each read method builds a Query that turns a row's thirteen columns
 * into a caller-supplied mapper's arguments or into a Sketchable, and each write method runs one
 * SQL statement through the driver and then calls notifyQueries with "Sketchable". Every read
 * query listens on that same table name, so any write makes live reads re-execute. Soft removal
 * only flags a row as deleted; only selectAllUndeleted filters such rows out, while
 * deleteSketchable drops the row itself.
 */
package database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * TransacterImpl supplies notifyQueries and createArguments, which the write methods rely on.
 */
public class MindMapQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor indexes follow the Sketchable column order returned by SELECT *, so reordering the
   * table's columns would misread values. A NULL in any column read with !! throws; only
   * cloudId and stateUUID may be null.
   */
  public fun <T : Any> selectAll(mapper: (
    id: Long,
    uuid: String,
    cloudId: String?,
    version: Long,
    title: String,
    content: String,
    pinned: Boolean,
    color: Long,
    stateUUID: String?,
    tagUIDs: String,
    createdDate: Long,
    editedDate: Long,
    deleted: Boolean,
  ) -> T): Query<T> = Query(412047724, arrayOf("Sketchable"), driver, "MindMap.sq", "selectAll", """
  |SELECT * FROM Sketchable
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getBoolean(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getString(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getBoolean(12)!!
    )
  }

  /**
   * Passes the mapper's arguments straight into Sketchable in the same order, so the constructor's
   * parameter order must match the cursor column order.
   */
  public fun selectAll(): Query<Sketchable> = selectAll { id, uuid, cloudId, version,
      title, content, pinned, color, stateUUID, tagUIDs, createdDate, editedDate, deleted ->
    Sketchable(
      id,
      uuid,
      cloudId,
      version,
      title,
      content,
      pinned,
      color,
      stateUUID,
      tagUIDs,
      createdDate,
      editedDate,
      deleted
    )
  }

  /**
   * Reads the same columns as selectAll, but skips rows flagged deleted and returns the most
   * recently edited rows first.
   */
  public fun <T : Any> selectAllUndeleted(mapper: (
    id: Long,
    uuid: String,
    cloudId: String?,
    version: Long,
    title: String,
    content: String,
    pinned: Boolean,
    color: Long,
    stateUUID: String?,
    tagUIDs: String,
    createdDate: Long,
    editedDate: Long,
    deleted: Boolean,
  ) -> T): Query<T> = Query(-377171116, arrayOf("Sketchable"), driver, "MindMap.sq",
      "selectAllUndeleted", """
  |SELECT * FROM Sketchable WHERE deleted = 0 ORDER BY editedDate DESC
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getBoolean(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getString(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getBoolean(12)!!
    )
  }

  /**
   * Same mapping into Sketchable as selectAll(), applied to the filtered and ordered rows.
   */
  public fun selectAllUndeleted(): Query<Sketchable> = selectAllUndeleted { id, uuid,
      cloudId, version, title, content, pinned, color, stateUUID, tagUIDs, createdDate,
      editedDate, deleted ->
    Sketchable(
      id,
      uuid,
      cloudId,
      version,
      title,
      content,
      pinned,
      color,
      stateUUID,
      tagUIDs,
      createdDate,
      editedDate,
      deleted
    )
  }

  /**
   * Uses SelectOneQuery instead of the Query factory because the uuid has to be bound as a
   * statement parameter each time the query runs.
   */
  public fun <T : Any> selectOne(uuid: String, mapper: (
    id: Long,
    uuid: String,
    cloudId: String?,
    version: Long,
    title: String,
    content: String,
    pinned: Boolean,
    color: Long,
    stateUUID: String?,
    tagUIDs: String,
    createdDate: Long,
    editedDate: Long,
    deleted: Boolean,
  ) -> T): Query<T> = SelectOneQuery(uuid) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getBoolean(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getString(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getBoolean(12)!!
    )
  }

  /**
   * The row's uuid is named uuid_ so that it does not shadow the method's uuid parameter.
   */
  public fun selectOne(uuid: String): Query<Sketchable> = selectOne(uuid) { id, uuid_,
      cloudId, version, title, content, pinned, color, stateUUID, tagUIDs, createdDate,
      editedDate, deleted ->
    Sketchable(
      id,
      uuid_,
      cloudId,
      version,
      title,
      content,
      pinned,
      color,
      stateUUID,
      tagUIDs,
      createdDate,
      editedDate,
      deleted
    )
  }

  /**
   * cloudId, deleted and id are not supplied, so they take whatever the table declares
   * for them.
   */
  public fun insertSketchable(
    uuid: String,
    version: Long,
    title: String,
    content: String,
    pinned: Boolean,
    color: Long,
    stateUUID: String?,
    tagUIDs: String,
    createdDate: Long,
    editedDate: Long,
  ) {
    // The numeric identifier lets the driver reuse one prepared statement for repeated inserts,
    // and 10 is the placeholder count that the bind calls below fill.
    driver.execute(1989002840, """
        |INSERT INTO Sketchable(uuid,version,title,content,pinned,color,stateUUID,tagUIDs,createdDate,editedDate) VALUES (?,?,?,?,?,?,?,?,?,?)
        """.trimMargin(), 10) {
          bindString(0, uuid)
          bindLong(1, version)
          bindString(2, title)
          bindString(3, content)
          bindBoolean(4, pinned)
          bindLong(5, color)
          // A null stateUUID is bound as SQL NULL, matching the nullable column.
          bindString(6, stateUUID)
          bindString(7, tagUIDs)
          bindLong(8, createdDate)
          bindLong(9, editedDate)
        }
    // Fires listeners registered for "Sketchable", so the select queries re-run and pick up the
    // new row.
    notifyQueries(1989002840) { emit -> emit("Sketchable") }
  }

  /**
   * Rewrites every editable column of the rows matching uuid but leaves createdDate untouched; the
   * notification is still sent when no row matches.
   */
  public fun updateSketchable(
    version: Long,
    title: String,
    content: String,
    pinned: Boolean,
    color: Long,
    stateUUID: String?,
    tagUIDs: String,
    editedDate: Long,
    uuid: String,
  ) {
    driver.execute(487385192, """
        |UPDATE Sketchable SET version = ?,title = ?,content = ?,pinned = ?,color = ?,stateUUID = ?,tagUIDs = ?,editedDate = ? WHERE uuid = ?
        """.trimMargin(), 9) {
          bindLong(0, version)
          bindString(1, title)
          bindString(2, content)
          bindBoolean(3, pinned)
          bindLong(4, color)
          bindString(5, stateUUID)
          bindString(6, tagUIDs)
          bindLong(7, editedDate)
          // The uuid goes last because its placeholder follows all the SET placeholders.
          bindString(8, uuid)
        }
    notifyQueries(487385192) { emit -> emit("Sketchable") }
  }

  public fun updatePinned(pinned: Boolean, uuid: Collection<String>) {
    // Builds one placeholder per uuid; for example three uuids give three placeholders inside the
    // IN list and four parameters in total.
    val uuidIndexes = createArguments(count = uuid.size)
    // The identifier is null because the SQL text changes with the collection size, so no single
    // prepared statement can be reused.
    driver.execute(null, """UPDATE Sketchable SET pinned = ? WHERE uuid IN $uuidIndexes""", 1 +
        uuid.size) {
      bindBoolean(0, pinned)
      // Index 0 holds the new value, so each uuid is shifted one position to follow it.
      uuid.forEachIndexed { index, uuid_ ->
        bindString(index + 1, uuid_)
      }
    }
    notifyQueries(2037928506) { emit -> emit("Sketchable") }
  }

  /**
   * Same placeholder scheme as updatePinned, applied to the color column.
   */
  public fun updateColorIndex(color: Long, uuid: Collection<String>) {
    val uuidIndexes = createArguments(count = uuid.size)
    driver.execute(null, """UPDATE Sketchable SET color = ? WHERE uuid IN $uuidIndexes""", 1 +
        uuid.size) {
      bindLong(0, color)
      uuid.forEachIndexed { index, uuid_ ->
        bindString(index + 1, uuid_)
      }
    }
    notifyQueries(270167185) { emit -> emit("Sketchable") }
  }

  /**
   * Same placeholder scheme as updatePinned; the given tagUIDs string replaces the existing value
   * on every matching row.
   */
  public fun updateTagUIDs(tagUIDs: String, uuid: Collection<String>) {
    val uuidIndexes = createArguments(count = uuid.size)
    driver.execute(null, """UPDATE Sketchable SET tagUIDs = ? WHERE uuid IN $uuidIndexes""", 1 +
        uuid.size) {
      bindString(0, tagUIDs)
      uuid.forEachIndexed { index, uuid_ ->
        bindString(index + 1, uuid_)
      }
    }
    notifyQueries(2065018555) { emit -> emit("Sketchable") }
  }

  /**
   * Removes the row permanently, unlike removeSketchable, which only flags it.
   */
  public fun deleteSketchable(uuid: String) {
    driver.execute(250217162, """DELETE FROM Sketchable WHERE uuid = ?""", 1) {
      bindString(0, uuid)
    }
    notifyQueries(250217162) { emit -> emit("Sketchable") }
  }

  /**
   * The row stays in the table and still appears in selectAll and selectOne; setting editedDate
   * records when the removal happened.
   */
  public fun removeSketchable(editedDate: Long, uuid: String) {
    driver.execute(-1488749981, """
        |UPDATE Sketchable SET deleted = 1,editedDate = ? WHERE uuid = ?
        """.trimMargin(), 2) {
      bindLong(0, editedDate)
      bindString(1, uuid)
    }
    notifyQueries(-1488749981) { emit -> emit("Sketchable") }
  }

  /**
   * Declared as an inner class so it can reach the outer driver; it listens on the same table name
   * that every write notifies.
   */
  private inner class SelectOneQuery<out T : Any>(
    public val uuid: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("Sketchable", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Sketchable", listener = listener)
    }

    /**
     * The uuid is bound on every execution, so a re-run triggered by a notification reads the
     * row's current state.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(412061233, """SELECT * FROM Sketchable WHERE uuid = ?""", mapper, 1) {
      bindString(0, uuid)
    }

    override fun toString(): String = "MindMap.sq:selectOne"
  }
}
