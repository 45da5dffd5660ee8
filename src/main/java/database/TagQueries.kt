/*
 * Runs the Tag table's statements through a SqlDriver using SQLDelight's runtime.
 * selectAllUndeleted builds a Query that turns each cursor row into the caller's type through a
 * mapper. insertTag writes one row and then notifies queries registered on the Tag table so they
 * re-run.
 */
package database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class TagQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor indexes follow the Tag column order returned by SELECT *; only cloudId may be null.
   */
  public fun <T : Any> selectAllUndeleted(mapper: (
    id: Long,
    cloudId: String?,
    uuid: String,
    title: String,
    deleted: Boolean,
    createdDate: Long,
    editedDate: Long,
  ) -> T): Query<T> = Query(-1265742330, arrayOf("Tag"), driver, "Tag.sq", "selectAllUndeleted",
      """
  |SELECT * FROM Tag WHERE deleted = 0
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getBoolean(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!
    )
  }

  /**
   * cloudId is the only nullable argument, matching the one column read back as nullable by
   * selectAllUndeleted.
   */
  public fun insertTag(
    cloudId: String?,
    uuid: String,
    title: String,
    deleted: Boolean,
    createdDate: Long,
    editedDate: Long,
  ) {
    // The 6 is the number of bound parameters; bind indexes are zero-based and follow the column
    // list order.
    driver.execute(-1004542176, """
        |INSERT INTO Tag(cloudId,uuid,title,deleted,createdDate,editedDate) VALUES (?,?,?,?,?,?)
        """.trimMargin(), 6) {
          bindString(0, cloudId)
          bindString(1, uuid)
          bindString(2, title)
          bindBoolean(3, deleted)
          bindLong(4, createdDate)
          bindLong(5, editedDate)
        }
    // Emitting "Tag" tells queries registered on that table, such as selectAllUndeleted, to
    // re-run; without it their observers would keep showing old rows.
    notifyQueries(-1004542176) { emit -> emit("Tag") }
  }
}
