/*
 * Reads an existing call-history SQLite file through one shared helper obtained from getInstance.
 * checkDatabase confirms a known call table is present and then closes the connection; the other
 * methods reopen it through readableDatabase and run table checks, caller-supplied SQL or row
 * counts. An SQLiteException raised while querying is logged and reported as false, null or -1
 * instead of propagating.
 */
package org.norsavia.isms2droid

import android.content.Context
import android.database.Cursor
import android.database.DatabaseErrorHandler
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

import com.orhanobut.logger.Logger

class CallsDbHelper(context: Context?, dbName: String) :
        SQLiteOpenHelper(context, dbName, null, DB_VERSION, DatabaseErrorHandler { Logger.e(STR_E_DBFILE) }) {

    fun checkDatabase(): Boolean {
        var c: Cursor? = null
        var db: SQLiteDatabase? = null
        var ret = false

        try {
            db = this.readableDatabase
            // The count is 1 only when exactly one of the two call tables exists, so a file
            // holding both, or neither, yields false.
            val sql = "SELECT COUNT(*) FROM sqlite_master WHERE type='table' " +
                    "AND (name='ZCALLRECORD' OR name='call')"
            c = db.rawQuery(sql, null)
            c.moveToFirst()

            ret = c.getInt(0) == 1

        } catch (ex: SQLiteException) {
            Logger.e(ex, STR_E_DBFILE)
        } finally {
            if (c != null && !c.isClosed) {
                c.close()
            }

            if (db != null && db.isOpen) {
                // After this close, the next readableDatabase call opens a fresh connection.
                db.close()
            }
        }

        return ret
    }

    // Runs the caller's SQL as given and returns the cursor already moved to its first row; the
    // caller must close it, and null means SQLite rejected the query.
    fun getCalls(query: String?): Cursor? {
        val db = this.readableDatabase
        var c: Cursor? = null

        try {
            c = db.rawQuery(query, null)
            c.moveToFirst()

        } catch (ex: SQLiteException) {
            Logger.e(ex, "Could not get calls from database")
            return null
        }

        return c
    }

    // Reads the first column of the first result row, so the query should produce a single
    // integer; -1 means the query failed.
    fun getNumAddress(query: String?): Int {
        val db = this.readableDatabase
        var c: Cursor? = null
        var ret = -1

        try {
            c = db.rawQuery(query, null)
            c.moveToFirst()

            ret = c.getInt(0)

        } catch (ex: SQLiteException) {
            Logger.e(ex, "Could not get count of addresses from database")
        } finally {
            if (c != null && !c.isClosed) {
                c.close()
            }
        }

        return ret
    }

    fun getNumCalls(table: String?): Int {
        val db = this.readableDatabase
        var num: Long = -1

        try {
            num = DatabaseUtils.queryNumEntries(db, table)

        } catch (ex: SQLiteException) {
            Logger.e(ex, "Could not get count of calls from database")
        }

        return num.toInt()
    }

    // Gives 1 when a ZCALLRECORD table exists, 0 when it does not, and -1 when the check fails.
    fun getSchema(): Int {
        val db = this.readableDatabase
        var c: Cursor? = null
        var ret = -1
        try {
            val sql = "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='ZCALLRECORD'"
            c = db.rawQuery(sql, null)
            c.moveToFirst()

            ret = c.getInt(0)
        } catch (ex: SQLiteException) {
            Logger.e(ex, "Could not check schema of database")
        } finally {
            if (c != null && !c.isClosed) {
                c.close()
            }
        }

        return ret
    }

    // The hooks are empty, so the helper never creates or alters tables in the file it opens.
    override fun onCreate(db: SQLiteDatabase) {

    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

    }

    companion object {

        private val STR_E_DBFILE = "Could not open SQLite database"

        private val DB_VERSION = 1

        /**
         * Cached helper shared by every getInstance caller; only the dbName passed on the first
         * call takes effect.
         */
        private var mCallsDbHelper: CallsDbHelper? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context, dbName: String): CallsDbHelper? {
            if (mCallsDbHelper == null) {
                mCallsDbHelper = CallsDbHelper(context.applicationContext, dbName)
            }
            return mCallsDbHelper
        }
    }
}
