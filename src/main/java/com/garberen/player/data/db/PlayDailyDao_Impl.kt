/*
 * Implements PlayDailyDao on a RoomDatabase. Each method runs in performSuspending, prepares its
 * SQL on the given connection, binds parameters by 1-based index, steps through the rows and
 * closes the statement in finally. Writes go through a single insert adapter built at
 * construction; its INSERT OR REPLACE makes upsert overwrite any row with the same day and
 * trackKey. Reads map columns into PlayDailyEntity, DayTotal or PeriodTrack objects.
 */
package com.garberen.player.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LOCAL_VARIABLE_EXPLICIT_TYPE", "REDUNDANT_NULLABLE", "REDUNDANT_PROJECTION",
          "RemoveRedundantBackticks")
public class PlayDailyDao_Impl(
  __db: RoomDatabase,
) : PlayDailyDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfPlayDailyEntity: EntityInsertAdapter<PlayDailyEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfPlayDailyEntity = object : EntityInsertAdapter<PlayDailyEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `play_daily` (`day`,`trackKey`,`name`,`artists`,`picId`,`ms`,`plays`) VALUES (?,?,?,?,?,?,?)"

      // Bind positions 1 to 7 must follow the column order in createQuery, or values land in the
      // wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: PlayDailyEntity) {
        statement.bindText(1, entity.day)
        statement.bindText(2, entity.trackKey)
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.artists)
        statement.bindText(5, entity.picId)
        statement.bindLong(6, entity.ms)
        // plays is stored as a 64-bit integer, and readers narrow it back with toInt.
        statement.bindLong(7, entity.plays.toLong())
      }
    }
  }

  /**
   * The flags run this as a write (read-only false) inside a transaction (true).
   */
  public override suspend fun upsert(item: PlayDailyEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfPlayDailyEntity.insert(_connection, item)
  }

  public override suspend fun find(day: String, trackKey: String): PlayDailyEntity? {
    val _sql: String = "SELECT * FROM play_daily WHERE day = ? AND trackKey = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, day)
        _argIndex = 2
        _stmt.bindText(_argIndex, trackKey)
        // SELECT * gives no fixed column positions, so each index is looked up by name, and a
        // missing column throws.
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfTrackKey: Int = getColumnIndexOrThrow(_stmt, "trackKey")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfArtists: Int = getColumnIndexOrThrow(_stmt, "artists")
        val _columnIndexOfPicId: Int = getColumnIndexOrThrow(_stmt, "picId")
        val _columnIndexOfMs: Int = getColumnIndexOrThrow(_stmt, "ms")
        val _columnIndexOfPlays: Int = getColumnIndexOrThrow(_stmt, "plays")
        val _result: PlayDailyEntity?
        if (_stmt.step()) {
          val _tmpDay: String
          _tmpDay = _stmt.getText(_columnIndexOfDay)
          val _tmpTrackKey: String
          _tmpTrackKey = _stmt.getText(_columnIndexOfTrackKey)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpArtists: String
          _tmpArtists = _stmt.getText(_columnIndexOfArtists)
          val _tmpPicId: String
          _tmpPicId = _stmt.getText(_columnIndexOfPicId)
          val _tmpMs: Long
          _tmpMs = _stmt.getLong(_columnIndexOfMs)
          val _tmpPlays: Int
          _tmpPlays = _stmt.getLong(_columnIndexOfPlays).toInt()
          _result = PlayDailyEntity(_tmpDay,_tmpTrackKey,_tmpName,_tmpArtists,_tmpPicId,_tmpMs,_tmpPlays)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun dailyTotals(): List<DayTotal> {
    val _sql: String =
        "SELECT day, SUM(ms) AS ms, SUM(plays) AS plays FROM play_daily GROUP BY day ORDER BY day"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<DayTotal> = mutableListOf()
        while (_stmt.step()) {
          val _item: DayTotal
          val _tmpDay: String
          // Aggregate queries read by fixed position, so 0 to 2 must follow the SELECT order: day,
          // ms, plays.
          _tmpDay = _stmt.getText(0)
          val _tmpMs: Long
          _tmpMs = _stmt.getLong(1)
          val _tmpPlays: Int
          // toInt keeps only the low 32 bits, so a summed play count above Int.MAX_VALUE would
          // wrap.
          _tmpPlays = _stmt.getLong(2).toInt()
          _item = DayTotal(_tmpDay,_tmpMs,_tmpPlays)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun topSince(fromDay: String, limit: Int): List<PeriodTrack> {
    // trimMargin strips the "|" margins, leaving the same query as the interface annotation.
    val _sql: String = """
        |
        |        SELECT trackKey, name, artists, picId, SUM(ms) AS ms, SUM(plays) AS plays
        |        FROM play_daily WHERE day >= ?
        |        GROUP BY trackKey ORDER BY ms DESC LIMIT ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, fromDay)
        _argIndex = 2
        // LIMIT takes the bound limit after sorting by summed ms, largest first; for example,
        // limit 10 returns the ten longest-played tracks since fromDay.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<PeriodTrack> = mutableListOf()
        while (_stmt.step()) {
          val _item: PeriodTrack
          val _tmpTrackKey: String
          // name, artists and picId are not aggregated, so SQLite takes them from one of the rows
          // grouped under that trackKey.
          _tmpTrackKey = _stmt.getText(0)
          val _tmpName: String
          _tmpName = _stmt.getText(1)
          val _tmpArtists: String
          _tmpArtists = _stmt.getText(2)
          val _tmpPicId: String
          _tmpPicId = _stmt.getText(3)
          val _tmpMs: Long
          _tmpMs = _stmt.getLong(4)
          val _tmpPlays: Int
          _tmpPlays = _stmt.getLong(5).toInt()
          _item = PeriodTrack(_tmpTrackKey,_tmpName,_tmpArtists,_tmpPicId,_tmpMs,_tmpPlays)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clear() {
    val _sql: String = "DELETE FROM play_daily"
    // The query is a write run in a transaction, and one step executes the DELETE, since it
    // returns no rows.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed because every column maps directly to String, Long or Int.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
