/*
 * Stores and reads per-track play statistics in the play_stat SQLite table through Room. Writes go
 * through upsert, which replaces a whole row, and clear; both run in a write transaction via
 * performSuspending. Reads come in two kinds. top, recent, totalPlays and totalMs return Flows
 * built by createFlow, which watch play_stat and run their query again after the table changes.
 * find, count, allKeys and allOnce read once. Every query prepares its own statement on the
 * connection Room supplies and closes it in a finally block, so no statement outlives its call.
 */
package com.garberen.player.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Needs the RoomDatabase that owns play_stat; every method borrows a connection from it for the
 * length of one call instead of holding one.
 */
public class PlayStatDao_Impl(
  __db: RoomDatabase,
) : PlayStatDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every upsert; it holds the insert SQL and the mapping of a
   * PlayStat's eleven fields to placeholders.
   */
  private val __insertAdapterOfPlayStat: EntityInsertAdapter<PlayStat>
  init {
    this.__db = __db
    this.__insertAdapterOfPlayStat = object : EntityInsertAdapter<PlayStat>() {
      // With OR REPLACE, a row that clashes with an existing row's primary or unique key deletes
      // that row first, so every stored column takes the new values. Counts are not added together
      // here, so a caller that accumulates playCount or totalMs must read the old row, for example
      // with find, and pass the summed totals.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `play_stat` (`key`,`id`,`name`,`artists`,`album`,`picId`,`lyricId`,`source`,`playCount`,`totalMs`,`lastPlayedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholders are 1-based and must follow the column order in createQuery: 1 is key, 9 is
      // playCount and 11 is lastPlayedAt. Swapping two bind lines would silently store values in
      // the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: PlayStat) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.id)
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.artists)
        statement.bindText(5, entity.album)
        statement.bindText(6, entity.picId)
        statement.bindText(7, entity.lyricId)
        statement.bindText(8, entity.source)
        // playCount is an Int in PlayStat but SQLite integers are 64-bit, so it is widened here
        // and narrowed back with toInt() on every read.
        statement.bindLong(9, entity.playCount.toLong())
        statement.bindLong(10, entity.totalMs)
        statement.bindLong(11, entity.lastPlayedAt)
      }
    }
  }

  /**
   * The arguments false, true ask for a writable connection inside a transaction, so the replace
   * is applied whole or not at all.
   */
  public override suspend fun upsert(item: PlayStat): Unit = performSuspending(__db, false, true) {
      _connection ->
    __insertAdapterOfPlayStat.insert(_connection, item)
  }

  /**
   * Most-played first, with ties on playCount broken by the latest lastPlayedAt. Example: A(5
   * plays, at 100), B(5, at 200) and C(7, at 50) come out as C, B, A, and limit 2 keeps C and B.
   */
  public override fun top(limit: Int): Flow<List<PlayStat>> {
    val _sql: String =
        "SELECT * FROM play_stat ORDER BY playCount DESC, lastPlayedAt DESC LIMIT ?"
    // createFlow watches play_stat: the block runs when the Flow is collected and again after each
    // write to that table, emitting a fresh list each time. The false argument means the read runs
    // outside a transaction.
    return createFlow(__db, false, arrayOf("play_stat")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // limit is bound as a Long to the single placeholder. A limit of 0 gives an empty list,
        // and SQLite treats a negative LIMIT as no limit.
        _stmt.bindLong(_argIndex, limit.toLong())
        // Column positions are looked up by name once, before stepping, so the column order of
        // SELECT * does not matter. A missing column throws instead of filling the wrong field.
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfArtists: Int = getColumnIndexOrThrow(_stmt, "artists")
        val _columnIndexOfAlbum: Int = getColumnIndexOrThrow(_stmt, "album")
        val _columnIndexOfPicId: Int = getColumnIndexOrThrow(_stmt, "picId")
        val _columnIndexOfLyricId: Int = getColumnIndexOrThrow(_stmt, "lyricId")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfPlayCount: Int = getColumnIndexOrThrow(_stmt, "playCount")
        val _columnIndexOfTotalMs: Int = getColumnIndexOrThrow(_stmt, "totalMs")
        val _columnIndexOfLastPlayedAt: Int = getColumnIndexOrThrow(_stmt, "lastPlayedAt")
        val _result: MutableList<PlayStat> = mutableListOf()
        // Each step() moves to the next row and returns false after the last one, so an empty
        // table yields an empty list rather than null.
        while (_stmt.step()) {
          val _item: PlayStat
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpArtists: String
          _tmpArtists = _stmt.getText(_columnIndexOfArtists)
          val _tmpAlbum: String
          _tmpAlbum = _stmt.getText(_columnIndexOfAlbum)
          val _tmpPicId: String
          _tmpPicId = _stmt.getText(_columnIndexOfPicId)
          val _tmpLyricId: String
          _tmpLyricId = _stmt.getText(_columnIndexOfLyricId)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpPlayCount: Int
          // toInt() keeps only the low 32 bits of the stored 64-bit value, so a count above
          // Int.MAX_VALUE would not read back as stored.
          _tmpPlayCount = _stmt.getLong(_columnIndexOfPlayCount).toInt()
          val _tmpTotalMs: Long
          _tmpTotalMs = _stmt.getLong(_columnIndexOfTotalMs)
          val _tmpLastPlayedAt: Long
          _tmpLastPlayedAt = _stmt.getLong(_columnIndexOfLastPlayedAt)
          _item = PlayStat(_tmpKey,_tmpId,_tmpName,_tmpArtists,_tmpAlbum,_tmpPicId,_tmpLyricId,_tmpSource,_tmpPlayCount,_tmpTotalMs,_tmpLastPlayedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Runs whether reading succeeds or throws, so the prepared statement is released before
        // the connection goes back to Room.
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same row mapping as top but orders only by lastPlayedAt, so play counts do not affect
   * the order. SQLite does not fix the order of rows with equal lastPlayedAt.
   */
  public override fun recent(limit: Int): Flow<List<PlayStat>> {
    val _sql: String = "SELECT * FROM play_stat ORDER BY lastPlayedAt DESC LIMIT ?"
    return createFlow(__db, false, arrayOf("play_stat")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfArtists: Int = getColumnIndexOrThrow(_stmt, "artists")
        val _columnIndexOfAlbum: Int = getColumnIndexOrThrow(_stmt, "album")
        val _columnIndexOfPicId: Int = getColumnIndexOrThrow(_stmt, "picId")
        val _columnIndexOfLyricId: Int = getColumnIndexOrThrow(_stmt, "lyricId")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfPlayCount: Int = getColumnIndexOrThrow(_stmt, "playCount")
        val _columnIndexOfTotalMs: Int = getColumnIndexOrThrow(_stmt, "totalMs")
        val _columnIndexOfLastPlayedAt: Int = getColumnIndexOrThrow(_stmt, "lastPlayedAt")
        val _result: MutableList<PlayStat> = mutableListOf()
        while (_stmt.step()) {
          val _item: PlayStat
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpArtists: String
          _tmpArtists = _stmt.getText(_columnIndexOfArtists)
          val _tmpAlbum: String
          _tmpAlbum = _stmt.getText(_columnIndexOfAlbum)
          val _tmpPicId: String
          _tmpPicId = _stmt.getText(_columnIndexOfPicId)
          val _tmpLyricId: String
          _tmpLyricId = _stmt.getText(_columnIndexOfLyricId)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpPlayCount: Int
          _tmpPlayCount = _stmt.getLong(_columnIndexOfPlayCount).toInt()
          val _tmpTotalMs: Long
          _tmpTotalMs = _stmt.getLong(_columnIndexOfTotalMs)
          val _tmpLastPlayedAt: Long
          _tmpLastPlayedAt = _stmt.getLong(_columnIndexOfLastPlayedAt)
          _item = PlayStat(_tmpKey,_tmpId,_tmpName,_tmpArtists,_tmpAlbum,_tmpPicId,_tmpLyricId,_tmpSource,_tmpPlayCount,_tmpTotalMs,_tmpLastPlayedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot lookup by key. The arguments true, false ask for a read-only connection without a
   * transaction. LIMIT 1 stops after the first match.
   */
  public override suspend fun find(key: String): PlayStat? {
    val _sql: String = "SELECT * FROM play_stat WHERE `key` = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfArtists: Int = getColumnIndexOrThrow(_stmt, "artists")
        val _columnIndexOfAlbum: Int = getColumnIndexOrThrow(_stmt, "album")
        val _columnIndexOfPicId: Int = getColumnIndexOrThrow(_stmt, "picId")
        val _columnIndexOfLyricId: Int = getColumnIndexOrThrow(_stmt, "lyricId")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfPlayCount: Int = getColumnIndexOrThrow(_stmt, "playCount")
        val _columnIndexOfTotalMs: Int = getColumnIndexOrThrow(_stmt, "totalMs")
        val _columnIndexOfLastPlayedAt: Int = getColumnIndexOrThrow(_stmt, "lastPlayedAt")
        val _result: PlayStat?
        if (_stmt.step()) {
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpArtists: String
          _tmpArtists = _stmt.getText(_columnIndexOfArtists)
          val _tmpAlbum: String
          _tmpAlbum = _stmt.getText(_columnIndexOfAlbum)
          val _tmpPicId: String
          _tmpPicId = _stmt.getText(_columnIndexOfPicId)
          val _tmpLyricId: String
          _tmpLyricId = _stmt.getText(_columnIndexOfLyricId)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpPlayCount: Int
          _tmpPlayCount = _stmt.getLong(_columnIndexOfPlayCount).toInt()
          val _tmpTotalMs: Long
          _tmpTotalMs = _stmt.getLong(_columnIndexOfTotalMs)
          val _tmpLastPlayedAt: Long
          _tmpLastPlayedAt = _stmt.getLong(_columnIndexOfLastPlayedAt)
          _result =
              PlayStat(_tmpKey,_tmpId,_tmpName,_tmpArtists,_tmpAlbum,_tmpPicId,_tmpLyricId,_tmpSource,_tmpPlayCount,_tmpTotalMs,_tmpLastPlayedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * SUM over an empty table yields one row holding NULL, not 0, so this Flow emits null until
   * play_stat has rows. Collectors that need a number must map null to zero.
   */
  public override fun totalPlays(): Flow<Int?> {
    val _sql: String = "SELECT SUM(playCount) FROM play_stat"
    return createFlow(__db, false, arrayOf("play_stat")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int?
        if (_stmt.step()) {
          val _tmp: Int?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0).toInt()
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sums listening time, kept as a Long with no narrowing. Like totalPlays, it emits null when the
   * table is empty.
   */
  public override fun totalMs(): Flow<Long?> {
    val _sql: String = "SELECT SUM(totalMs) FROM play_stat"
    return createFlow(__db, false, arrayOf("play_stat")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * COUNT(*) returns exactly one row even for an empty table, with the value 0 in that case, so
   * the else branch is only a fallback.
   */
  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM play_stat"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads every key once, in no guaranteed order. Only one column is selected, so each value is
   * read from index 0.
   */
  public override suspend fun allKeys(): List<String> {
    val _sql: String = "SELECT `key` FROM play_stat"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Takes one snapshot of every row, in no fixed order. Unlike the Flow queries, it does not
   * reflect later writes.
   */
  public override suspend fun allOnce(): List<PlayStat> {
    val _sql: String = "SELECT * FROM play_stat"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfArtists: Int = getColumnIndexOrThrow(_stmt, "artists")
        val _columnIndexOfAlbum: Int = getColumnIndexOrThrow(_stmt, "album")
        val _columnIndexOfPicId: Int = getColumnIndexOrThrow(_stmt, "picId")
        val _columnIndexOfLyricId: Int = getColumnIndexOrThrow(_stmt, "lyricId")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfPlayCount: Int = getColumnIndexOrThrow(_stmt, "playCount")
        val _columnIndexOfTotalMs: Int = getColumnIndexOrThrow(_stmt, "totalMs")
        val _columnIndexOfLastPlayedAt: Int = getColumnIndexOrThrow(_stmt, "lastPlayedAt")
        val _result: MutableList<PlayStat> = mutableListOf()
        while (_stmt.step()) {
          val _item: PlayStat
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpArtists: String
          _tmpArtists = _stmt.getText(_columnIndexOfArtists)
          val _tmpAlbum: String
          _tmpAlbum = _stmt.getText(_columnIndexOfAlbum)
          val _tmpPicId: String
          _tmpPicId = _stmt.getText(_columnIndexOfPicId)
          val _tmpLyricId: String
          _tmpLyricId = _stmt.getText(_columnIndexOfLyricId)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpPlayCount: Int
          _tmpPlayCount = _stmt.getLong(_columnIndexOfPlayCount).toInt()
          val _tmpTotalMs: Long
          _tmpTotalMs = _stmt.getLong(_columnIndexOfTotalMs)
          val _tmpLastPlayedAt: Long
          _tmpLastPlayedAt = _stmt.getLong(_columnIndexOfLastPlayedAt)
          _item = PlayStat(_tmpKey,_tmpId,_tmpName,_tmpArtists,_tmpAlbum,_tmpPicId,_tmpLyricId,_tmpSource,_tmpPlayCount,_tmpTotalMs,_tmpLastPlayedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row inside a write transaction, and step() executes the DELETE. The Flow queries
   * watching play_stat then run again, so top and recent emit empty lists and totalPlays and
   * totalMs emit null.
   */
  public override suspend fun clear() {
    val _sql: String = "DELETE FROM play_stat"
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
     * Returns an empty list because every PlayStat column is bound and read as plain text or
     * integer, so no type converter classes are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
