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
 * The running schema has no unique index on playlist.name and no foreign key from playlist_track,
 * so duplicate names are kept out by the repository and deleting a playlist leaves its tracks to
 * deleteTracksOf.
 */
public class PlaylistDao_Impl(
  __db: RoomDatabase,
) : PlaylistDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfPlaylistEntity: EntityInsertAdapter<PlaylistEntity>

  private val __insertAdapterOfPlaylistTrackEntity: EntityInsertAdapter<PlaylistTrackEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfPlaylistEntity = object : EntityInsertAdapter<PlaylistEntity>() {
      // nullif(?, 0) lets an id of 0 take the next AUTOINCREMENT value.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `playlist` (`id`,`name`,`createdAt`) VALUES (nullif(?, 0),?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PlaylistEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindLong(3, entity.createdAt)
      }
    }
    this.__insertAdapterOfPlaylistTrackEntity = object : EntityInsertAdapter<PlaylistTrackEntity>() {
      // IGNORE: a track already in the playlist (same playlistId and trackKey) is skipped.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `playlist_track` (`playlistId`,`trackKey`,`id`,`name`,`artists`,`album`,`picId`,`lyricId`,`source`,`addedAt`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PlaylistTrackEntity) {
        statement.bindLong(1, entity.playlistId)
        statement.bindText(2, entity.trackKey)
        statement.bindText(3, entity.id)
        statement.bindText(4, entity.name)
        statement.bindText(5, entity.artists)
        statement.bindText(6, entity.album)
        statement.bindText(7, entity.picId)
        statement.bindText(8, entity.lyricId)
        statement.bindText(9, entity.source)
        statement.bindLong(10, entity.addedAt)
      }
    }
  }

  public override suspend fun insert(item: PlaylistEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfPlaylistEntity.insertAndReturnId(_connection, item)
    _result
  }

  public override suspend fun insertTrack(item: PlaylistTrackEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPlaylistTrackEntity.insert(_connection, item)
  }

  public override fun withCounts(): Flow<List<PlaylistWithCount>> {
    val _sql: String = "SELECT p.*, (SELECT COUNT(*) FROM playlist_track t WHERE t.playlistId = p.id) AS cnt FROM playlist p ORDER BY p.createdAt ASC"
    // Both tables are observed, so adding or removing a track re-emits the counts.
    return createFlow(__db, false, arrayOf("playlist", "playlist_track")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfCnt: Int = getColumnIndexOrThrow(_stmt, "cnt")
        val _result: MutableList<PlaylistWithCount> = mutableListOf()
        while (_stmt.step()) {
          val _item: PlaylistWithCount
          val _tmpCnt: Int
          _tmpCnt = _stmt.getLong(_columnIndexOfCnt).toInt()
          val _tmpPlaylist: PlaylistEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpPlaylist = PlaylistEntity(_tmpId,_tmpName,_tmpCreatedAt)
          _item = PlaylistWithCount(_tmpPlaylist,_tmpCnt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun tracksOf(id: Long): Flow<List<PlaylistTrackEntity>> {
    val _sql: String = "SELECT * FROM playlist_track WHERE playlistId = ? ORDER BY addedAt DESC"
    return createFlow(__db, false, arrayOf("playlist_track")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfPlaylistId: Int = getColumnIndexOrThrow(_stmt, "playlistId")
        val _columnIndexOfTrackKey: Int = getColumnIndexOrThrow(_stmt, "trackKey")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfArtists: Int = getColumnIndexOrThrow(_stmt, "artists")
        val _columnIndexOfAlbum: Int = getColumnIndexOrThrow(_stmt, "album")
        val _columnIndexOfPicId: Int = getColumnIndexOrThrow(_stmt, "picId")
        val _columnIndexOfLyricId: Int = getColumnIndexOrThrow(_stmt, "lyricId")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
        val _result: MutableList<PlaylistTrackEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PlaylistTrackEntity
          val _tmpPlaylistId: Long
          _tmpPlaylistId = _stmt.getLong(_columnIndexOfPlaylistId)
          val _tmpTrackKey: String
          _tmpTrackKey = _stmt.getText(_columnIndexOfTrackKey)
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
          val _tmpAddedAt: Long
          _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          _item = PlaylistTrackEntity(_tmpPlaylistId,_tmpTrackKey,_tmpId,_tmpName,_tmpArtists,_tmpAlbum,_tmpPicId,_tmpLyricId,_tmpSource,_tmpAddedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deletePlaylist(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM playlist WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  public override suspend fun deleteTracksOf(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM playlist_track WHERE playlistId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  public override suspend fun removeTrack(id: Long, trackKey: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM playlist_track WHERE playlistId = ? AND trackKey = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _argIndex = 2
      _stmt.bindText(_argIndex, trackKey)
      _stmt.step()
    }
  }

  public override suspend fun byName(name: String): PlaylistEntity? {
    val _sql: String = "SELECT * FROM playlist WHERE name = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, name)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: PlaylistEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = PlaylistEntity(_tmpId,_tmpName,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun playlistIdsOf(trackKey: String): List<Long> {
    val _sql: String = "SELECT playlistId FROM playlist_track WHERE trackKey = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, trackKey)
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allTrackKeys(): List<String> {
    val _sql: String = "SELECT DISTINCT trackKey FROM playlist_track"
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

  public override suspend fun rename(id: Long, name: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE playlist SET name = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, name)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  public override suspend fun contains(id: Long, trackKey: String): Int {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM playlist_track WHERE playlistId = ? AND trackKey = ?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _argIndex = 2
        _stmt.bindText(_argIndex, trackKey)
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
