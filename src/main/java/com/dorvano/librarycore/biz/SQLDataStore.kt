/*
 * Stores item names and keys in an FTS4 virtual table and looks up keys by words in the name. Each
 * method gets its database from SQLiteOpenHelper, and an upgrade or dropTable discards every row.
 * search deduplicates keys in a set and, by default, rotates them by the day of the month and
 * returns at most 30.
 */
package com.dorvano.librarycore.biz

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import java.util.Calendar
import java.util.Collections

class SQLDataStore(context: Context?) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        // If you change the database schema, you must increment the database version.
        private const val DATABASE_VERSION = 2
        private const val DATABASE_NAME = "DataDB.db"
        /**
         * Computed once when the companion is first used, so it stays fixed for the life of the
         * process and lies between 1 and 31.
         */
        private val dayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE VIRTUAL TABLE ItemInfo USING fts4(" +
                    "itemKey, " +
                    "itemName)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // The upgrade policy is to simply discard the data and start over
        db.execSQL("DROP TABLE IF EXISTS ItemInfo")
        onCreate(db)
    }

    /**
     * Same steps as onUpgrade, giving an empty table that keeps the current schema.
     */
    fun dropTable() {
        val db = this.writableDatabase
        db.execSQL("DROP TABLE IF EXISTS ItemInfo")
        this.onCreate(db)
    }

    /**
     * FTS tables have no unique constraints, so repeated calls can store the same itemKey more
     * than once.
     */
    fun add(itemName: String, itemKey: String) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put("itemName", itemName)
        values.put("itemKey", itemKey)
        db.insert("ItemInfo", null, values)
    }

    /**
     * Checks and inserts without a transaction. An equality test on an FTS column is a full table
     * scan, since only MATCH uses the full-text index.
     */
    fun addIfNotExit(itemName: String, itemKey: String) {
        val db = this.writableDatabase
        val query = "SELECT * FROM ItemInfo WHERE " +
                "itemKey=?"
        val cursor = db.rawQuery(query, arrayOf(itemKey))
        val result = cursor.count == 0
        if (result) {
            val values = ContentValues()
            values.put("itemName", itemName)
            values.put("itemKey", itemKey)
            db.insert("ItemInfo", null, values)
        }
        cursor.close()
    }

    fun remove(itemKey: String) {
        val db = this.writableDatabase
        val query = "DELETE FROM ItemInfo WHERE " +
                "itemKey=?"
        db.execSQL(query, arrayOf(itemKey))
    }

    /**
     * Counts rows, so duplicate keys from add are each counted.
     */
    val count: Int
        get() {
            val db = this.readableDatabase
            val cursor = db.rawQuery("SELECT COUNT(1) FROM ItemInfo", null)
            val count = if (cursor.moveToFirst()) cursor.getInt(0) else 0
            cursor.close()
            return count
        }

    @SuppressLint("Range")
    fun search(input: String, isMinimal: Boolean = true): List<String> {
        val values: MutableSet<String> = HashSet()
        val db = this.readableDatabase
        val time = System.currentTimeMillis()
        val sql = "SELECT itemName, " +
                "itemKey " +
                "FROM ItemInfo WHERE " +
                "itemName MATCH ?"
        // Each word is quoted, so quotes and FTS operators in the input are searched as text. The
        // trailing * makes the last word a prefix match on tokens of itemName.
        val match = "\"" + input.replace("\"", " ").trim().replace(Regex("\\s+"), "\" \"") + "*\""
        val cursor = db.rawQuery(sql, arrayOf(match))
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop does
        // not run.
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val key = cursor.getString(cursor.getColumnIndex("itemKey"))
            values.add(key)
            cursor.moveToNext()
        }
        var list = values.toMutableList()
        if (isMinimal) {
            // Rotate by the day of the month so a different slice of results comes first each day
            Collections.rotate(list, values.size / 30 * dayOfMonth)
            // subList is a view of the rotated list and holds the first 30 keys, or all of them if
            // there are fewer.
            list = list.subList(0, if (list.size <= 30) list.size else 30)
        }
        cursor.close()
        Log.i("TIME TAKEN", (System.currentTimeMillis() - time).toString())
        return list
    }

}
