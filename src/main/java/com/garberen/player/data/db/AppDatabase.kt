/*
 * Defines the app's Room database of nine entity tables at schema version 5 and hands out one
 * shared instance. get() builds it lazily and registers hand-written upgrades from versions 2, 3
 * and 4; any other upgrade path drops and recreates every table. Each migration only runs raw SQL,
 * so its tables must agree with the entity classes for Room's post-migration schema check to pass.
 */
package com.garberen.player.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Raising version needs a matching Migration registered in get(); otherwise existing installs lose
 * all data through the destructive fallback.
 */
@Database(
    entities = [TrackEntity::class, FavTrack::class, ApiCacheEntity::class, FavArtist::class, FavAlbum::class, PlayStat::class, PlaylistEntity::class, PlaylistTrackEntity::class, PlayDailyEntity::class],
    version = 5,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun trackDao(): TrackDao
    abstract fun favDao(): FavDao
    abstract fun apiCacheDao(): ApiCacheDao
    abstract fun playStatDao(): PlayStatDao
    abstract fun playlistDao(): PlaylistDao
    abstract fun playDailyDao(): PlayDailyDao

    companion object {
        // v2 -> v3：新增 play_stat 表
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            // IF NOT EXISTS keeps this harmless if the table already exists; columns and key must
            // equal PlayStat's or Room rejects the schema.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                CREATE TABLE IF NOT EXISTS `play_stat` (
                    `key` TEXT NOT NULL,
                    `id` TEXT NOT NULL,
                    `name` TEXT NOT NULL,
                    `artists` TEXT NOT NULL,
                    `album` TEXT NOT NULL,
                    `picId` TEXT NOT NULL,
                    `lyricId` TEXT NOT NULL,
                    `source` TEXT NOT NULL,
                    `playCount` INTEGER NOT NULL,
                    `totalMs` INTEGER NOT NULL,
                    `lastPlayedAt` INTEGER NOT NULL,
                    PRIMARY KEY(`key`)
                )
                    """.trimIndent()
                )
            }
        }

        // v4 -> v5：新增 playlist / playlist_track / play_daily
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                CREATE TABLE IF NOT EXISTS `playlist` (
                    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    `name` TEXT NOT NULL,
                    `createdAt` INTEGER NOT NULL
                )
                    """.trimIndent()
                )
                // The composite key (playlistId, trackKey) lets a given track appear only once per
                // playlist.
                db.execSQL(
                    """
                CREATE TABLE IF NOT EXISTS `playlist_track` (
                    `playlistId` INTEGER NOT NULL,
                    `trackKey` TEXT NOT NULL,
                    `id` TEXT NOT NULL,
                    `name` TEXT NOT NULL,
                    `artists` TEXT NOT NULL,
                    `album` TEXT NOT NULL,
                    `picId` TEXT NOT NULL,
                    `lyricId` TEXT NOT NULL,
                    `source` TEXT NOT NULL,
                    `addedAt` INTEGER NOT NULL,
                    PRIMARY KEY(`playlistId`, `trackKey`)
                )
                    """.trimIndent()
                )
                // Keyed by (day, trackKey), so a track has at most one row per day value.
                db.execSQL(
                    """
                CREATE TABLE IF NOT EXISTS `play_daily` (
                    `day` TEXT NOT NULL,
                    `trackKey` TEXT NOT NULL,
                    `name` TEXT NOT NULL,
                    `artists` TEXT NOT NULL,
                    `picId` TEXT NOT NULL,
                    `ms` INTEGER NOT NULL,
                    `plays` INTEGER NOT NULL,
                    PRIMARY KEY(`day`, `trackKey`)
                )
                    """.trimIndent()
                )
            }
        }

        // v3 -> v4：fav_album 改主键为 albumKey
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // These columns must match FavAlbum exactly, or Room's schema check fails
                // after migrating.
                db.execSQL(
                    """
                CREATE TABLE IF NOT EXISTS `fav_album_new` (
                    `albumKey` TEXT NOT NULL,
                    `album` TEXT NOT NULL,
                    `artist` TEXT NOT NULL,
                    `picId` TEXT NOT NULL,
                    `source` TEXT NOT NULL,
                    `createdAt` INTEGER NOT NULL,
                    PRIMARY KEY(`albumKey`)
                )
                    """.trimIndent()
                )
                // albumKey joins source, artist, album and picId with '|'. For example, source
                // "a", artist "B", album "C" and picId "7" give "a|B|C|7". OR IGNORE keeps one row
                // and skips others that yield the same key, instead of failing the migration.
                db.execSQL(
                    """
                INSERT OR IGNORE INTO `fav_album_new`
                    (`albumKey`, `album`, `artist`, `picId`, `source`, `createdAt`)
                SELECT `source` || '|' || `artist` || '|' || `album` || '|' || `picId`,
                       `album`, `artist`, `picId`, `source`, `createdAt`
                FROM `fav_album`
                    """.trimIndent()
                )
                // SQLite cannot change a primary key in place, so the table is rebuilt: the old
                // one is dropped only after its rows were copied.
                db.execSQL("DROP TABLE `fav_album`")
                db.execSQL("ALTER TABLE `fav_album_new` RENAME TO `fav_album`")
            }
        }

        /**
         * Volatile makes an instance published by one thread visible to threads reading it outside
         * the lock.
         */
        @Volatile private var INSTANCE: AppDatabase? = null

        /**
         * Double-checked locking: the unlocked read serves the common case, and the recheck inside
         * synchronized stops two threads from each building a database. The application context
         * avoids holding an Activity.
         */
        fun get(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                // Migrations chain by version, so a version 2 file runs 2→3, 3→4 and 4→5 in order.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "garberen.db",
                ).addMigrations(MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5).fallbackToDestructiveMigration().build().also { INSTANCE = it }
            }
    }
}
