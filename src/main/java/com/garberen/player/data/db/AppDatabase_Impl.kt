/*
 * Describes to Room the SQLite schema for nine tables and provides the database's DAO objects.
 * When Room opens the database it asks createOpenDelegate for a delegate: on a new file the
 * delegate creates every table and records the schema hash, and on each open it starts change
 * tracking. It also checks that the tables on disk match the expected columns and keys, stopping
 * at the first table that differs. The same nine table names are listed in createAllTables,
 * dropAllTables, onValidateSchema, createInvalidationTracker and clearAllTables, so adding or
 * renaming a table means changing all five places. Each DAO getter lazily builds one
 * implementation bound to this database and reuses it afterwards.
 */
package com.garberen.player.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so if two threads call favDao() at the same time only
   * one FavDao_Impl is built; passing this binds the DAO's queries to this database.
   */
  private val _favDao: Lazy<FavDao> = lazy {
    FavDao_Impl(this)
  }

  /**
   * The remaining DAO holders below follow the same pattern: each DAO is built on first use and
   * then kept for the life of this database object.
   */
  private val _apiCacheDao: Lazy<ApiCacheDao> = lazy {
    ApiCacheDao_Impl(this)
  }

  private val _trackDao: Lazy<TrackDao> = lazy {
    TrackDao_Impl(this)
  }

  private val _playStatDao: Lazy<PlayStatDao> = lazy {
    PlayStatDao_Impl(this)
  }

  private val _playlistDao: Lazy<PlaylistDao> = lazy {
    PlaylistDao_Impl(this)
  }

  private val _playDailyDao: Lazy<PlayDailyDao> = lazy {
    PlayDailyDao_Impl(this)
  }

  /**
   * Room uses this delegate to create, validate and version the file. 5 is the schema version, and
   * the first hash must equal the value that createAllTables stores in room_master_table. This
   * class supplies no automatic migrations (see createAutoMigrations).
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(5, "738718e4b6a9b01d51651743789a5666", "2c82c39e6ad534f5305f52f7467a68d1") {
      // Runs only for a brand-new database. IF NOT EXISTS means a repeated run leaves existing
      // tables and rows untouched. Every column is NOT NULL, so an insert with a null value fails
      // with a constraint error instead of storing it.
      public override fun createAllTables(connection: SQLiteConnection) {
        // Keyed by albumKey, so saving an album whose key already exists hits the primary key
        // rather than adding a second row; the DAO's conflict strategy decides what happens then.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `fav_album` (`albumKey` TEXT NOT NULL, `album` TEXT NOT NULL, `artist` TEXT NOT NULL, `picId` TEXT NOT NULL, `source` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`albumKey`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `fav_artist` (`artist` TEXT NOT NULL, `picId` TEXT NOT NULL, `source` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`artist`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `fav_track` (`key` TEXT NOT NULL, `id` TEXT NOT NULL, `name` TEXT NOT NULL, `artists` TEXT NOT NULL, `album` TEXT NOT NULL, `picId` TEXT NOT NULL, `lyricId` TEXT NOT NULL, `source` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`key`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `api_cache` (`key` TEXT NOT NULL, `json` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`key`))")
        // Same track columns as fav_track, but with updatedAt in place of createdAt. It is a
        // separate table, so a row here and a row in fav_track with the same key are independent
        // of each other.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `track` (`key` TEXT NOT NULL, `id` TEXT NOT NULL, `name` TEXT NOT NULL, `artists` TEXT NOT NULL, `album` TEXT NOT NULL, `picId` TEXT NOT NULL, `lyricId` TEXT NOT NULL, `source` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`key`))")
        // One row per track key. playCount, totalMs and lastPlayedAt are INTEGER columns, so
        // Kotlin Long values map onto them without loss.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `play_stat` (`key` TEXT NOT NULL, `id` TEXT NOT NULL, `name` TEXT NOT NULL, `artists` TEXT NOT NULL, `album` TEXT NOT NULL, `picId` TEXT NOT NULL, `lyricId` TEXT NOT NULL, `source` TEXT NOT NULL, `playCount` INTEGER NOT NULL, `totalMs` INTEGER NOT NULL, `lastPlayedAt` INTEGER NOT NULL, PRIMARY KEY(`key`))")
        // AUTOINCREMENT stops SQLite from reusing ids. If playlists 1 to 3 exist and 3 is deleted,
        // the next insert still gets 4, not 3.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `playlist` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)")
        // The composite key (playlistId, trackKey) allows a track only once per playlist but in
        // any number of playlists. There is no foreign key to playlist, so the database does not
        // remove these rows when a playlist row is deleted.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `playlist_track` (`playlistId` INTEGER NOT NULL, `trackKey` TEXT NOT NULL, `id` TEXT NOT NULL, `name` TEXT NOT NULL, `artists` TEXT NOT NULL, `album` TEXT NOT NULL, `picId` TEXT NOT NULL, `lyricId` TEXT NOT NULL, `source` TEXT NOT NULL, `addedAt` INTEGER NOT NULL, PRIMARY KEY(`playlistId`, `trackKey`))")
        // One row per (day, trackKey), holding that track's totals for the day. day is plain TEXT,
        // so its format is set by the code that writes it, and rows match only on identical
        // strings.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `play_daily` (`day` TEXT NOT NULL, `trackKey` TEXT NOT NULL, `name` TEXT NOT NULL, `artists` TEXT NOT NULL, `picId` TEXT NOT NULL, `ms` INTEGER NOT NULL, `plays` INTEGER NOT NULL, PRIMARY KEY(`day`, `trackKey`))")
        // Room's bookkeeping table, which holds the schema identity hash.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The fixed id with INSERT OR REPLACE keeps a single row. On later opens Room compares
        // this stored hash with the delegate's hash and refuses a database whose hash differs.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '738718e4b6a9b01d51651743789a5666')")
      }

      // Drops the nine data tables but leaves room_master_table in place. The order does not
      // matter because no table declares a foreign key.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `fav_album`")
        connection.execSQL("DROP TABLE IF EXISTS `fav_artist`")
        connection.execSQL("DROP TABLE IF EXISTS `fav_track`")
        connection.execSQL("DROP TABLE IF EXISTS `api_cache`")
        connection.execSQL("DROP TABLE IF EXISTS `track`")
        connection.execSQL("DROP TABLE IF EXISTS `play_stat`")
        connection.execSQL("DROP TABLE IF EXISTS `playlist`")
        connection.execSQL("DROP TABLE IF EXISTS `playlist_track`")
        connection.execSQL("DROP TABLE IF EXISTS `play_daily`")
      }

      // Nothing extra is done after the tables are first created.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Needed on every open so that queries observing these tables are notified after writes. If
      // this call were skipped, observers would not see changes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Removes Room's FTS content-sync triggers before any migration runs. No table here is
      // declared as FTS (see the empty shadow-table map below).
      public override fun onPreMigrate(connection: SQLiteConnection): Unit = dropFtsSyncTriggers(connection)

      // No post-migration work is needed.
      public override fun onPostMigrate(connection: SQLiteConnection): Unit {
      }

      // Runs after creation or migration. For each table it builds the expected TableInfo and
      // compares it with what SQLite reports, returning at the first mismatch, so only one bad
      // table is named per failure. The Column arguments are: name, SQL type, not-null, primary
      // key position (0 means not part of the key), default value (none here) and origin.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsFavAlbum: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // A primary key position of 1 marks albumKey as the only key column, which matches PRIMARY
        // KEY(`albumKey`) in createAllTables.
        _columnsFavAlbum.put("albumKey", TableInfo.Column("albumKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavAlbum.put("album", TableInfo.Column("album", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavAlbum.put("artist", TableInfo.Column("artist", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavAlbum.put("picId", TableInfo.Column("picId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavAlbum.put("source", TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavAlbum.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The empty foreign-key and index sets are part of the expectation. A table on disk that
        // has a foreign key or an index here would not compare equal.
        val _foreignKeysFavAlbum: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFavAlbum: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFavAlbum: TableInfo = TableInfo("fav_album", _columnsFavAlbum, _foreignKeysFavAlbum, _indicesFavAlbum)
        // Reads the table's actual columns, keys and indices from the open connection so they can
        // be compared with the expectation above.
        val _existingFavAlbum: TableInfo = read(connection, "fav_album")
        // A false result tells Room the schema is not what this version expects. Room then stops
        // opening the database and reports this message instead of running queries against wrong
        // columns.
        if (!_infoFavAlbum.equals(_existingFavAlbum)) {
          // The message names the table and its entity class, then prints the expected and found
          // descriptions one after the other so the two can be compared.
          return RoomOpenDelegate.ValidationResult(false, """
              |fav_album(com.garberen.player.data.db.FavAlbum).
              | Expected:
              |""".trimMargin() + _infoFavAlbum + """
              |
              | Found:
              |""".trimMargin() + _existingFavAlbum)
        }
        // Same check for fav_artist, whose single-column key is the artist name.
        val _columnsFavArtist: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFavArtist.put("artist", TableInfo.Column("artist", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavArtist.put("picId", TableInfo.Column("picId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavArtist.put("source", TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavArtist.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFavArtist: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFavArtist: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFavArtist: TableInfo = TableInfo("fav_artist", _columnsFavArtist, _foreignKeysFavArtist, _indicesFavArtist)
        val _existingFavArtist: TableInfo = read(connection, "fav_artist")
        if (!_infoFavArtist.equals(_existingFavArtist)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |fav_artist(com.garberen.player.data.db.FavArtist).
              | Expected:
              |""".trimMargin() + _infoFavArtist + """
              |
              | Found:
              |""".trimMargin() + _existingFavArtist)
        }
        val _columnsFavTrack: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFavTrack.put("key", TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavTrack.put("id", TableInfo.Column("id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavTrack.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavTrack.put("artists", TableInfo.Column("artists", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavTrack.put("album", TableInfo.Column("album", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavTrack.put("picId", TableInfo.Column("picId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavTrack.put("lyricId", TableInfo.Column("lyricId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavTrack.put("source", TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavTrack.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFavTrack: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFavTrack: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFavTrack: TableInfo = TableInfo("fav_track", _columnsFavTrack, _foreignKeysFavTrack, _indicesFavTrack)
        val _existingFavTrack: TableInfo = read(connection, "fav_track")
        if (!_infoFavTrack.equals(_existingFavTrack)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |fav_track(com.garberen.player.data.db.FavTrack).
              | Expected:
              |""".trimMargin() + _infoFavTrack + """
              |
              | Found:
              |""".trimMargin() + _existingFavTrack)
        }
        // api_cache is checked with just three columns; json is stored as TEXT, so whatever is
        // cached must be saved as a string.
        val _columnsApiCache: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsApiCache.put("key", TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsApiCache.put("json", TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsApiCache.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysApiCache: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesApiCache: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoApiCache: TableInfo = TableInfo("api_cache", _columnsApiCache, _foreignKeysApiCache, _indicesApiCache)
        val _existingApiCache: TableInfo = read(connection, "api_cache")
        if (!_infoApiCache.equals(_existingApiCache)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |api_cache(com.garberen.player.data.db.ApiCacheEntity).
              | Expected:
              |""".trimMargin() + _infoApiCache + """
              |
              | Found:
              |""".trimMargin() + _existingApiCache)
        }
        val _columnsTrack: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTrack.put("key", TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrack.put("id", TableInfo.Column("id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrack.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrack.put("artists", TableInfo.Column("artists", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrack.put("album", TableInfo.Column("album", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrack.put("picId", TableInfo.Column("picId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrack.put("lyricId", TableInfo.Column("lyricId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrack.put("source", TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrack.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTrack: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTrack: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTrack: TableInfo = TableInfo("track", _columnsTrack, _foreignKeysTrack, _indicesTrack)
        val _existingTrack: TableInfo = read(connection, "track")
        if (!_infoTrack.equals(_existingTrack)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |track(com.garberen.player.data.db.TrackEntity).
              | Expected:
              |""".trimMargin() + _infoTrack + """
              |
              | Found:
              |""".trimMargin() + _existingTrack)
        }
        // play_stat must keep all eleven columns as created, including the three INTEGER counters
        // at the end.
        val _columnsPlayStat: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPlayStat.put("key", TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayStat.put("id", TableInfo.Column("id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayStat.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayStat.put("artists", TableInfo.Column("artists", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayStat.put("album", TableInfo.Column("album", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayStat.put("picId", TableInfo.Column("picId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayStat.put("lyricId", TableInfo.Column("lyricId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayStat.put("source", TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayStat.put("playCount", TableInfo.Column("playCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayStat.put("totalMs", TableInfo.Column("totalMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayStat.put("lastPlayedAt", TableInfo.Column("lastPlayedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPlayStat: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPlayStat: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPlayStat: TableInfo = TableInfo("play_stat", _columnsPlayStat, _foreignKeysPlayStat, _indicesPlayStat)
        val _existingPlayStat: TableInfo = read(connection, "play_stat")
        if (!_infoPlayStat.equals(_existingPlayStat)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |play_stat(com.garberen.player.data.db.PlayStat).
              | Expected:
              |""".trimMargin() + _infoPlayStat + """
              |
              | Found:
              |""".trimMargin() + _existingPlayStat)
        }
        val _columnsPlaylist: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // AUTOINCREMENT does not show up in the column description, so only the INTEGER type,
        // not-null flag and key position 1 are checked here.
        _columnsPlaylist.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaylist.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaylist.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPlaylist: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPlaylist: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPlaylist: TableInfo = TableInfo("playlist", _columnsPlaylist, _foreignKeysPlaylist, _indicesPlaylist)
        val _existingPlaylist: TableInfo = read(connection, "playlist")
        if (!_infoPlaylist.equals(_existingPlaylist)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |playlist(com.garberen.player.data.db.PlaylistEntity).
              | Expected:
              |""".trimMargin() + _infoPlaylist + """
              |
              | Found:
              |""".trimMargin() + _existingPlaylist)
        }
        // For a composite key the positions follow the PRIMARY KEY clause order: playlistId is 1
        // and trackKey is 2, while every other column is 0.
        val _columnsPlaylistTrack: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPlaylistTrack.put("playlistId", TableInfo.Column("playlistId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaylistTrack.put("trackKey", TableInfo.Column("trackKey", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaylistTrack.put("id", TableInfo.Column("id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaylistTrack.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaylistTrack.put("artists", TableInfo.Column("artists", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaylistTrack.put("album", TableInfo.Column("album", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaylistTrack.put("picId", TableInfo.Column("picId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaylistTrack.put("lyricId", TableInfo.Column("lyricId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaylistTrack.put("source", TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaylistTrack.put("addedAt", TableInfo.Column("addedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPlaylistTrack: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPlaylistTrack: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPlaylistTrack: TableInfo = TableInfo("playlist_track", _columnsPlaylistTrack, _foreignKeysPlaylistTrack, _indicesPlaylistTrack)
        val _existingPlaylistTrack: TableInfo = read(connection, "playlist_track")
        if (!_infoPlaylistTrack.equals(_existingPlaylistTrack)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |playlist_track(com.garberen.player.data.db.PlaylistTrackEntity).
              | Expected:
              |""".trimMargin() + _infoPlaylistTrack + """
              |
              | Found:
              |""".trimMargin() + _existingPlaylistTrack)
        }
        val _columnsPlayDaily: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // day is key position 1 and trackKey is 2, matching PRIMARY KEY(`day`, `trackKey`) in
        // createAllTables.
        _columnsPlayDaily.put("day", TableInfo.Column("day", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayDaily.put("trackKey", TableInfo.Column("trackKey", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayDaily.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayDaily.put("artists", TableInfo.Column("artists", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayDaily.put("picId", TableInfo.Column("picId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayDaily.put("ms", TableInfo.Column("ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayDaily.put("plays", TableInfo.Column("plays", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPlayDaily: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPlayDaily: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPlayDaily: TableInfo = TableInfo("play_daily", _columnsPlayDaily, _foreignKeysPlayDaily, _indicesPlayDaily)
        val _existingPlayDaily: TableInfo = read(connection, "play_daily")
        if (!_infoPlayDaily.equals(_existingPlayDaily)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |play_daily(com.garberen.player.data.db.PlayDailyEntity).
              | Expected:
              |""".trimMargin() + _infoPlayDaily + """
              |
              | Found:
              |""".trimMargin() + _existingPlayDaily)
        }
        // Reached only when all nine tables matched, so the database may be used.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Tracks writes to the nine tables so that observers of a table name are told when it changes.
   * The shadow-table and view maps are empty because there are no FTS tables or views.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "fav_album", "fav_artist", "fav_track", "api_cache", "track", "play_stat", "playlist", "playlist_track", "play_daily")
  }

  /**
   * Deletes every row from the nine tables but keeps the tables and the stored hash. The false
   * argument says no foreign keys are involved, so foreign-key checks need not be switched off
   * during the clear.
   */
  public override fun clearAllTables() {
    super.performClear(false, "fav_album", "fav_artist", "fav_track", "api_cache", "track", "play_stat", "playlist", "playlist_track", "play_daily")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation needs, so Room can check
   * that the builder supplied them before any DAO is used. Each list comes from that DAO
   * implementation.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(FavDao::class, FavDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ApiCacheDao::class, ApiCacheDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(TrackDao::class, TrackDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PlayStatDao::class, PlayStatDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PlaylistDao::class, PlaylistDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PlayDailyDao::class, PlayDailyDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * The set is empty, so Room expects no AutoMigrationSpec instances from the builder.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * The list is empty, so moving from an older schema version needs migrations registered on the
   * database builder.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * The first call builds the FavDao_Impl, and every later call returns that same instance. The
   * other DAO getters below work the same way.
   */
  public override fun favDao(): FavDao = _favDao.value

  public override fun apiCacheDao(): ApiCacheDao = _apiCacheDao.value

  public override fun trackDao(): TrackDao = _trackDao.value

  public override fun playStatDao(): PlayStatDao = _playStatDao.value

  public override fun playlistDao(): PlaylistDao = _playlistDao.value

  public override fun playDailyDao(): PlayDailyDao = _playDailyDao.value
}
