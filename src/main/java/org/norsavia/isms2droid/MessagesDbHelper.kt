/*
 * Reads an existing message SQLite file covering its message, handle and attachment tables through
 * one shared helper from getInstance. checkDatabase confirms a message table exists and then
 * closes the connection, after which each reader reopens it through readableDatabase.
 * Cursor-returning methods leave the cursor on its first row and leave closing it to the caller,
 * while count methods close their own cursor and return one integer. An SQLiteException from a
 * query is logged and reported as false, null or -1 instead of propagating.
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

class MessagesDbHelper(context: Context?, dbName: String?) :
        SQLiteOpenHelper(context, dbName, null, DB_VERSION, DatabaseErrorHandler { Logger.e(STR_E_DBFILE) }) {

    fun checkDatabase(): Boolean {
        var checkOpen: Boolean
        var c: Cursor? = null
        var db: SQLiteDatabase? = null

        try {
            db = this.readableDatabase
            // Only a count of exactly one is accepted; an SQLite error also leads to false.
            val sql = "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='message'"
            c = db.rawQuery(sql, null)
            c.moveToFirst()

            checkOpen = c.getInt(0) == 1

        } catch (ex: SQLiteException) {
            checkOpen = false
            Logger.e(ex, STR_E_DBFILE)

        } finally {
            if (c != null && !c.isClosed) {
                c.close()
            }

            if (db != null && db.isOpen) {
                db.close()
            }
        }

        return checkOpen
    }

    fun getAttachments(msgId: Int): Cursor? {
        val db = this.readableDatabase
        var c: Cursor? = null
        // Because msgId is an Int, the text appended is plain digits, so 42 gives "WHERE
        // message_attachment_join.message_id = 42". The WHERE on the joined column drops
        // attachments that have no join row, so only attachments linked to that message are
        // returned.
        val sql = "SELECT transfer_name, filename, mime_type FROM attachment " +
                "LEFT JOIN message_attachment_join ON message_attachment_join.attachment_id = attachment.rowid " +
                "WHERE message_attachment_join.message_id = " + msgId
        try {
            c = db.rawQuery(sql, null)
            c.moveToFirst()

        } catch (ex: SQLiteException) {
            Logger.e(ex, "Could not get attachments from database")
            return null
        }

        return c
    }

    /**
     * Gets list of unique contact addresses as well as count of messages for
     * each address

     * @return cursor of addresses and their message counts
     */
    fun getContactsCursor(): Cursor? {
        val db = this.readableDatabase
        var c: Cursor? = null
        // Messages whose handle_id matches no handle row end up in one group whose id column is
        // null.
        val sql = "SELECT handle.id, COUNT(message.handle_id) FROM message " +
                "LEFT JOIN handle ON message.handle_id=handle.rowid " +
                "GROUP BY handle.rowid"

        try {
            c = db.rawQuery(sql, null)
            c.moveToFirst()

        } catch (ex: SQLiteException) {
            Logger.e(ex, "Could not get conversation threads from database")
            return null
        }

        return c
    }

    // Runs the caller's SQL unchanged; the cursor comes back on its first row and the caller must
    // close it.
    fun getMessages(query: String?): Cursor? {
        val db = this.readableDatabase
        var c: Cursor? = null

        try {
            c = db.rawQuery(query, null)
            c.moveToFirst()

        } catch (ex: SQLiteException) {
            Logger.e(ex, "Could not get messages from database")
            return null
        }

        return c
    }

    // Returns the first column of the first row, or null rather than -1 when the query fails, so
    // callers must handle a nullable count.
    fun getMessagesCount(query: String?): Int? {
        val db = this.readableDatabase
        var ret: Int? = null
        var c: Cursor? = null

        try {
            c = db.rawQuery(query, null)
            c.moveToFirst()

            ret = c.getInt(0)

        } catch (ex: SQLiteException) {
            Logger.e(ex, "Could not get message count from database")
        } finally {
            if (c != null && !c.isClosed) {
                c.close()
            }
        }

        return ret
    }

    // Counts every row of the message table on each read; the value is -1 when counting fails.
    val numMessages: Int
        get() {
            val db = this.readableDatabase
            var num: Long = -1

            try {
                num = DatabaseUtils.queryNumEntries(db, "message")

            } catch (ex: SQLiteException) {
                Logger.e(ex, "Could not get count of messages from database")
            }

            return num.toInt()
        }

    /**
     * Gets the count of unique addresses in the database

     * @return count
     */
    fun getNumThreads(): Int {
        val db = this.readableDatabase
        var ret = -1
        var c: Cursor? = null

        try {
            // The inner DISTINCT gives one row per handle_id value, so handle_ids 1, 1 and 3
            // produce a count of 2.
            val sql = "SELECT COUNT(*) FROM (SELECT DISTINCT handle_id FROM message)"
            c = db.rawQuery(sql, null)
            c.moveToFirst()

            ret = c.getInt(0)

        } catch (ex: SQLiteException) {
            Logger.e(ex, "Could not get count of conversation threads from database")
        } finally {
            if (c != null && !c.isClosed) {
                c.close()
            }
        }

        return ret
    }

    // With these hooks empty, the file's tables are read as they are and are never created or
    // migrated.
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
         * Shared instance; a later getInstance call with a different dbName still receives the
         * helper built for the first one.
         */
        private var mMessagesDbHelper: MessagesDbHelper? = null

        /**
         * Gets a new MessagesDbHelper if it hasn't been instantiated,
         * otherwise current instance is returned

         * @param context Context for the instance
         * *
         * @param dbName Path and name of database file
         * *
         * @return MessagesDbHelper object
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context, dbName: String?): MessagesDbHelper? {
            if (mMessagesDbHelper == null) {
                mMessagesDbHelper = MessagesDbHelper(context.applicationContext,
                        dbName)
            }
            return mMessagesDbHelper
        }
    }
}
