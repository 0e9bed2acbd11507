package com.garberen.player.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements FavDao on top of the given RoomDatabase. Writes go through three per-table insert
 * adapters or direct DELETE statements. Reads either return a Flow that re-runs its query when its
 * table changes, or run once as a suspending call. Every read maps rows to FavTrack, FavAlbum or
 * FavArtist by looking each column up by name, and every prepared statement is closed when its
 * block ends.
 */
@Suppress("UNCHECKED_CAST", "KotlinRedundantDiagnosticSuppress", "LocalVariableName", "MayBeConstant", "RedundantVisibilityModifier", "RemoveRedundantBackticks", "UNNECESSARY_NOT_NULL_ASSERTION", "WRONG_NULLABILITY_FOR_JAVA_OVERRIDE", "removal")
public class FavDao_Impl(
  __db: RoomDatabase,
) : FavDao {
  /**
   * Database shared by every method here; each read and write gets its connection from it through
   * performSuspending or createFlow.
   */
  private val __db: RoomDatabase

  /**
   * Binds a FavTrack into the fav_track insert; only addTrack uses it.
   */
  private val __insertAdapterOfFavTrack: EntityInsertAdapter<FavTrack>

  /**
   * Binds a FavAlbum into the fav_album insert; only addAlbum uses it.
   */
  private val __insertAdapterOfFavAlbum: EntityInsertAdapter<FavAlbum>

  /**
   * Binds a FavArtist into the fav_artist insert; only addArtist uses it.
   */
  private val __insertAdapterOfFavArtist: EntityInsertAdapter<FavArtist>
  init {
    this.__db = __db
    // Each adapter pairs one INSERT OR REPLACE statement with a bind that fills its placeholders.
    // Positions are 1-based and must follow the column list order in createQuery, so adding a
    // column means changing both in step.
    this.__insertAdapterOfFavTrack = object : EntityInsertAdapter<FavTrack>() {
      // OR REPLACE means a row that collides with an existing one on a primary key or unique
      // constraint deletes the old row and stores this one. Re-adding a favourite therefore
      // overwrites it instead of failing the insert.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `fav_track` (`key`,`id`,`name`,`artists`,`album`,`picId`,`lyricId`,`source`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FavTrack) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.id)
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.artists)
        statement.bindText(5, entity.album)
        statement.bindText(6, entity.picId)
        statement.bindText(7, entity.lyricId)
        statement.bindText(8, entity.source)
        // createdAt is the only integer column and is bound with bindLong; the read queries sort
        // on it in descending order.
        statement.bindLong(9, entity.createdAt)
      }
    }
    this.__insertAdapterOfFavAlbum = object : EntityInsertAdapter<FavAlbum>() {
      // Six columns map to six placeholders; bind fills them in this order, from albumKey at
      // position 1 through createdAt at position 6.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `fav_album` (`albumKey`,`album`,`artist`,`picId`,`source`,`createdAt`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FavAlbum) {
        statement.bindText(1, entity.albumKey)
        statement.bindText(2, entity.album)
        statement.bindText(3, entity.artist)
        statement.bindText(4, entity.picId)
        statement.bindText(5, entity.source)
        statement.bindLong(6, entity.createdAt)
      }
    }
    this.__insertAdapterOfFavArtist = object : EntityInsertAdapter<FavArtist>() {
      // Four columns map to four placeholders, with artist at position 1 and createdAt at position
      // 4.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `fav_artist` (`artist`,`picId`,`source`,`createdAt`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FavArtist) {
        statement.bindText(1, entity.artist)
        statement.bindText(2, entity.picId)
        statement.bindText(3, entity.source)
        statement.bindLong(4, entity.createdAt)
      }
    }
  }

  /**
   * The false, true arguments to performSuspending ask for a writable connection inside a
   * transaction, so the insert commits or rolls back as a unit. Room's invalidation tracking then
   * marks fav_track as changed, which makes tracks() emit a fresh list.
   */
  public override suspend fun addTrack(item: FavTrack): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFavTrack.insert(_connection, item)
  }

  /**
   * Same writable, transactional path as addTrack; the write invalidates fav_album, so albums()
   * collectors re-query.
   */
  public override suspend fun addAlbum(item: FavAlbum): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFavAlbum.insert(_connection, item)
  }

  /**
   * Same writable, transactional path as addTrack; the write invalidates fav_artist, so artists()
   * collectors re-query.
   */
  public override suspend fun addArtist(item: FavArtist): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFavArtist.insert(_connection, item)
  }

  /**
   * Emits the full fav_album list, largest createdAt first, and re-runs the same query whenever
   * Room reports that fav_album changed. albumsOnce repeats this SQL and mapping for a single
   * read.
   */
  public override fun albums(): Flow<List<FavAlbum>> {
    val _sql: String = "SELECT * FROM fav_album ORDER BY createdAt DESC"
    // Only fav_album is watched, so writes to the other two tables don't re-emit this flow. The
    // false argument means the query is not wrapped in a transaction.
    return createFlow(__db, false, arrayOf("fav_album")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column indexes are resolved by name once, before the row loop. A column missing from the
        // result throws here, so the table schema and the entity fields must agree.
        val _columnIndexOfAlbumKey: Int = getColumnIndexOrThrow(_stmt, "albumKey")
        val _columnIndexOfAlbum: Int = getColumnIndexOrThrow(_stmt, "album")
        val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
        val _columnIndexOfPicId: Int = getColumnIndexOrThrow(_stmt, "picId")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<FavAlbum> = mutableListOf()
        // step() advances one row and returns false after the last. For rows with createdAt 300,
        // 100 and 200, the loop sees 300, then 200, then 100.
        while (_stmt.step()) {
          val _item: FavAlbum
          val _tmpAlbumKey: String
          _tmpAlbumKey = _stmt.getText(_columnIndexOfAlbumKey)
          val _tmpAlbum: String
          _tmpAlbum = _stmt.getText(_columnIndexOfAlbum)
          val _tmpArtist: String
          _tmpArtist = _stmt.getText(_columnIndexOfArtist)
          val _tmpPicId: String
          _tmpPicId = _stmt.getText(_columnIndexOfPicId)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // Arguments are positional and follow FavAlbum's constructor order: albumKey, album,
          // artist, picId, source, createdAt.
          _item = FavAlbum(_tmpAlbumKey,_tmpAlbum,_tmpArtist,_tmpPicId,_tmpSource,_tmpCreatedAt)
          _result.add(_item)
        }
        // An empty table skips the loop and yields an empty list, not null.
        _result
      } finally {
        // Closes the prepared statement on every path, including when a column lookup or row read
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * One-shot counterpart of albums(). It has the same SQL, ordering and mapping, but returns a
   * single list.
   */
  public override suspend fun albumsOnce(): List<FavAlbum> {
    val _sql: String = "SELECT * FROM fav_album ORDER BY createdAt DESC"
    // The true, false arguments ask for a read-only connection without a transaction. The returned
    // list is a snapshot and does not update after later writes.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfAlbumKey: Int = getColumnIndexOrThrow(_stmt, "albumKey")
        val _columnIndexOfAlbum: Int = getColumnIndexOrThrow(_stmt, "album")
        val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
        val _columnIndexOfPicId: Int = getColumnIndexOrThrow(_stmt, "picId")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<FavAlbum> = mutableListOf()
        while (_stmt.step()) {
          val _item: FavAlbum
          val _tmpAlbumKey: String
          _tmpAlbumKey = _stmt.getText(_columnIndexOfAlbumKey)
          val _tmpAlbum: String
          _tmpAlbum = _stmt.getText(_columnIndexOfAlbum)
          val _tmpArtist: String
          _tmpArtist = _stmt.getText(_columnIndexOfArtist)
          val _tmpPicId: String
          _tmpPicId = _stmt.getText(_columnIndexOfPicId)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = FavAlbum(_tmpAlbumKey,_tmpAlbum,_tmpArtist,_tmpPicId,_tmpSource,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits all favourite artists, largest createdAt first, and re-queries whenever fav_artist
   * changes.
   */
  public override fun artists(): Flow<List<FavArtist>> {
    val _sql: String = "SELECT * FROM fav_artist ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("fav_artist")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
        val _columnIndexOfPicId: Int = getColumnIndexOrThrow(_stmt, "picId")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<FavArtist> = mutableListOf()
        while (_stmt.step()) {
          val _item: FavArtist
          val _tmpArtist: String
          _tmpArtist = _stmt.getText(_columnIndexOfArtist)
          val _tmpPicId: String
          _tmpPicId = _stmt.getText(_columnIndexOfPicId)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // Argument order must match FavArtist's constructor: artist, picId, source, createdAt.
          _item = FavArtist(_tmpArtist,_tmpPicId,_tmpSource,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot counterpart of artists(), read on a read-only, non-transactional connection.
   */
  public override suspend fun artistsOnce(): List<FavArtist> {
    val _sql: String = "SELECT * FROM fav_artist ORDER BY createdAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
        val _columnIndexOfPicId: Int = getColumnIndexOrThrow(_stmt, "picId")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<FavArtist> = mutableListOf()
        while (_stmt.step()) {
          val _item: FavArtist
          val _tmpArtist: String
          _tmpArtist = _stmt.getText(_columnIndexOfArtist)
          val _tmpPicId: String
          _tmpPicId = _stmt.getText(_columnIndexOfPicId)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = FavArtist(_tmpArtist,_tmpPicId,_tmpSource,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits all favourite tracks, largest createdAt first, and re-queries whenever fav_track
   * changes.
   */
  public override fun tracks(): Flow<List<FavTrack>> {
    val _sql: String = "SELECT * FROM fav_track ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("fav_track")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // `key` is passed as a plain name here; only the SQL text needs quoting for it.
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfArtists: Int = getColumnIndexOrThrow(_stmt, "artists")
        val _columnIndexOfAlbum: Int = getColumnIndexOrThrow(_stmt, "album")
        val _columnIndexOfPicId: Int = getColumnIndexOrThrow(_stmt, "picId")
        val _columnIndexOfLyricId: Int = getColumnIndexOrThrow(_stmt, "lyricId")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<FavTrack> = mutableListOf()
        while (_stmt.step()) {
          val _item: FavTrack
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
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // Nine positional arguments in FavTrack's constructor order, from key through createdAt.
          // Swapping two String arguments would still compile but would put values in the wrong
          // fields.
          _item = FavTrack(_tmpKey,_tmpId,_tmpName,_tmpArtists,_tmpAlbum,_tmpPicId,_tmpLyricId,_tmpSource,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot counterpart of tracks(), with the same SQL and mapping on a read-only connection.
   */
  public override suspend fun tracksOnce(): List<FavTrack> {
    val _sql: String = "SELECT * FROM fav_track ORDER BY createdAt DESC"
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
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<FavTrack> = mutableListOf()
        while (_stmt.step()) {
          val _item: FavTrack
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
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = FavTrack(_tmpKey,_tmpId,_tmpName,_tmpArtists,_tmpAlbum,_tmpPicId,_tmpLyricId,_tmpSource,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the favourites across all three tables in one query on a read-only connection.
   */
  public override suspend fun totalCount(): Int {
    // Adds the three scalar subquery counts into one value. With 3 tracks, 2 albums and 1 artist,
    // the single result row holds 6.
    val _sql: String = "SELECT (SELECT COUNT(*) FROM fav_track) + (SELECT COUNT(*) FROM fav_album) + (SELECT COUNT(*) FROM fav_artist)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // A query of COUNT(*) subqueries yields one row even when all three tables are empty, so
        // step() returns true and the value read is 0.
        if (_stmt.step()) {
          val _tmp: Int
          // The count comes back as a 64-bit Long and is narrowed to Int with toInt().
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
   * Returns how many fav_track rows have this key instead of a Boolean. A nonzero result means at
   * least one match, and an unknown key gives 0.
   */
  public override suspend fun hasTrack(key: String): Int {
    // `key` is backtick-quoted because KEY is an SQLite keyword. The value is bound as a
    // parameter, not spliced into the SQL text.
    val _sql: String = "SELECT COUNT(*) FROM fav_track WHERE `key` = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Placeholders are numbered from 1, and this query has exactly one.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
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
   * Same counting pattern as hasTrack, matched on albumKey in fav_album.
   */
  public override suspend fun hasAlbum(albumKey: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM fav_album WHERE albumKey = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, albumKey)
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
   * Same counting pattern as hasTrack, matched on the artist column in fav_artist.
   */
  public override suspend fun hasArtist(artist: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM fav_artist WHERE artist = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, artist)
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
   * Deletes matching rows inside a writable transaction. A key with no row deletes nothing and
   * raises no error, and the Boolean from step() is discarded.
   */
  public override suspend fun removeTrack(key: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM fav_track WHERE `key` = ?"
    // use closes the statement after step(), even if binding or stepping throws.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, key)
      _stmt.step()
    }
  }

  /**
   * Same delete pattern as removeTrack, matched on albumKey. The write invalidates fav_album, so
   * albums() re-emits.
   */
  public override suspend fun removeAlbum(albumKey: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM fav_album WHERE albumKey = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, albumKey)
      _stmt.step()
    }
  }

  /**
   * Same delete pattern as removeTrack, matched on artist. The write invalidates fav_artist, so
   * artists() re-emits.
   */
  public override suspend fun removeArtist(artist: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM fav_artist WHERE artist = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, artist)
      _stmt.step()
    }
  }

  public companion object {
    /**
     * Returns an empty list: every field bound or read here is a String or Long handled directly
     * by bindText, bindLong, getText and getLong, so no converter classes are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
