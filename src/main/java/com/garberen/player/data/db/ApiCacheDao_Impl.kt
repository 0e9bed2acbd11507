package com.garberen.player.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

public class ApiCacheDao_Impl(
  __db: RoomDatabase,
) : ApiCacheDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfApiCacheEntity: EntityInsertAdapter<ApiCacheEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfApiCacheEntity = object : EntityInsertAdapter<ApiCacheEntity>() {
      // REPLACE: a second put under the same key overwrites json and updatedAt.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `api_cache` (`key`,`json`,`updatedAt`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ApiCacheEntity) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.json)
        statement.bindLong(3, entity.updatedAt)
      }
    }
  }

  public override suspend fun get(key: String): ApiCacheEntity? {
    val _sql: String = "SELECT * FROM api_cache WHERE `key` = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: ApiCacheEntity?
        if (_stmt.step()) {
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = ApiCacheEntity(_tmpKey,_tmpJson,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun put(item: ApiCacheEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfApiCacheEntity.insert(_connection, item)
  }

  public override suspend fun clear() {
    val _sql: String = "DELETE FROM api_cache"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM api_cache"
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

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
