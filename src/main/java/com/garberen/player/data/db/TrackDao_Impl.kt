package com.garberen.player.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Suppress("ktlint:standard:max-line-length", "ktlint:standard:trailing-comma-on-declaration-site", "Unused", "UNCHECKED_CAST", "RedundantVisibilityModifier")
@Generated(value = ["androidx.room.RoomProcessor"])
public class TrackDao_Impl(
  __db: RoomDatabase,
) : TrackDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfTrackEntity: EntityInsertAdapter<TrackEntity>

  private val __updateAdapterOfTrackEntity: EntityDeleteOrUpdateAdapter<TrackEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfTrackEntity = object : EntityInsertAdapter<TrackEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `track` (`key`,`id`,`name`,`artists`,`album`,`picId`,`lyricId`,`source`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TrackEntity) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.id)
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.artists)
        statement.bindText(5, entity.album)
        statement.bindText(6, entity.picId)
        statement.bindText(7, entity.lyricId)
        statement.bindText(8, entity.source)
        statement.bindLong(9, entity.updatedAt)
      }
    }
    this.__updateAdapterOfTrackEntity = object : EntityDeleteOrUpdateAdapter<TrackEntity>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `track` SET `key` = ?,`id` = ?,`name` = ?,`artists` = ?,`album` = ?,`picId` = ?,`lyricId` = ?,`source` = ?,`updatedAt` = ? WHERE `key` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: TrackEntity) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.id)
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.artists)
        statement.bindText(5, entity.album)
        statement.bindText(6, entity.picId)
        statement.bindText(7, entity.lyricId)
        statement.bindText(8, entity.source)
        statement.bindLong(9, entity.updatedAt)
        statement.bindText(10, entity.key)
      }
    }
  }

  public override suspend fun upsert(items: List<TrackEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTrackEntity.insert(_connection, items)
  }

  public override suspend fun update(items: List<TrackEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfTrackEntity.handleMultiple(_connection, items)
  }

  public override suspend fun byAlbum(album: String): List<TrackEntity> {
    val _sql: String = "SELECT * FROM track WHERE album = ? ORDER BY name"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, album)
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfArtists: Int = getColumnIndexOrThrow(_stmt, "artists")
        val _columnIndexOfAlbum: Int = getColumnIndexOrThrow(_stmt, "album")
        val _columnIndexOfPicId: Int = getColumnIndexOrThrow(_stmt, "picId")
        val _columnIndexOfLyricId: Int = getColumnIndexOrThrow(_stmt, "lyricId")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<TrackEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrackEntity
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
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = TrackEntity(_tmpKey,_tmpId,_tmpName,_tmpArtists,_tmpAlbum,_tmpPicId,_tmpLyricId,_tmpSource,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun byArtist(artist: String): List<TrackEntity> {
    val _sql: String = "SELECT * FROM track WHERE artists LIKE '%' || ? || '%' LIMIT 300"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, artist)
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfArtists: Int = getColumnIndexOrThrow(_stmt, "artists")
        val _columnIndexOfAlbum: Int = getColumnIndexOrThrow(_stmt, "album")
        val _columnIndexOfPicId: Int = getColumnIndexOrThrow(_stmt, "picId")
        val _columnIndexOfLyricId: Int = getColumnIndexOrThrow(_stmt, "lyricId")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<TrackEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrackEntity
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
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = TrackEntity(_tmpKey,_tmpId,_tmpName,_tmpArtists,_tmpAlbum,_tmpPicId,_tmpLyricId,_tmpSource,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM track"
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

  public override suspend fun clear() {
    val _sql: String = "DELETE FROM track"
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
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
