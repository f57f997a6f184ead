/*
 * Opens the app's SQLite database at schema version 6 through one shared helper and builds its
 * tables. A fresh install creates Favorite and then runs every version step in order, while an
 * upgrade runs only the steps newer than the stored version, so both paths end with the same
 * tables and seeded topics. The steps must run in ascending order, since later ones insert into or
 * clear tables made by earlier ones.
 */
package com.dratebex.dailyPictureQuotes.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.UNIQUE
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.insert

class DailyQuoteOpenHelper(ctx: Context) : ManagedSQLiteOpenHelper(ctx, "MyDatabase", null, 6) {

    companion object {
        private var instance: DailyQuoteOpenHelper? = null

        /**
         * Synchronized so concurrent first calls build only one helper; it keeps the application
         * context, not the caller's.
         */
        @Synchronized
        fun getInstance(ctx: Context): DailyQuoteOpenHelper {
            if (instance == null) {
                instance = DailyQuoteOpenHelper(ctx.applicationContext)
            }
            return instance!!
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.createTable(
            FavoriteTable.NAME.rep, true,
            FavoriteTable.FIELD_ID.rep to INTEGER + PRIMARY_KEY + UNIQUE,
            FavoriteTable.QUOTE_ID.rep to TEXT,
            FavoriteTable.TEXT_QUOTE.rep to TEXT,
            FavoriteTable.IMAGE_URL.rep to TEXT,
            FavoriteTable.CREATED.rep to TEXT
        )

        versionTwoCreate(db)
        versionThreeCreate(db)
        versionFourCreate(db)
        versionFiveCreate(db)
        versionSixCreate(db)
    }

    /**
     * Each check is independent, so a database at version 3 runs versionFourCreate, then
     * versionFiveCreate, then versionSixCreate.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2){
            versionTwoCreate(db)
        }
        if (oldVersion < 3){
            versionThreeCreate(db)
        }

        if (oldVersion < 4){
            versionFourCreate(db)
        }

        if (oldVersion < 5){
            versionFiveCreate(db)
        }

        if (oldVersion < 6){
            versionSixCreate(db)
        }
    }

    fun versionTwoCreate(db: SQLiteDatabase) {
        db.createTable(
            Topics.NAME.rep, true,
            Topics.FIELD_ID.rep to INTEGER + PRIMARY_KEY + UNIQUE,
            Topics.LABEL.rep to TEXT,
            Topics.VALUE.rep to TEXT,
            Topics.CAN_DELETE.rep to INTEGER,
            Topics.ENABLE.rep to INTEGER,
            Topics.ORDER.rep to INTEGER
        )

        // counter++ yields tab_order 0 through 5 for the six seeds; each label doubles as its
        // value, and seeds start enabled with can_delete 0.
        var counter = 0
        arrayOf(
            "Inspirational",
            "Friendship",
            "Love",
            "Relationship",
            "Happiness",
            "Motivation"
        ).forEach {label ->
            db.insert(
                Topics.NAME.rep,
                Topics.LABEL.rep to label,
                Topics.VALUE.rep to label,
                Topics.CAN_DELETE.rep to 0,
                Topics.ENABLE.rep to 1,
                Topics.ORDER.rep to counter++
            )
        }
    }

    fun versionThreeCreate(db: SQLiteDatabase) {
        db.insert(
            Topics.NAME.rep,
            Topics.LABEL.rep to "Fitness",
            Topics.VALUE.rep to "Fitness",
            Topics.CAN_DELETE.rep to 0,
            Topics.ENABLE.rep to 1,
            Topics.ORDER.rep to 6
        )
    }

    /**
     * Both rows take tab_order 6, the same as Fitness, so these three tie until
     * TopicListAdapter.saveItem rewrites tab_order from list positions.
     */
    fun versionFourCreate(db: SQLiteDatabase) {
        db.insert(
            Topics.NAME.rep,
            Topics.LABEL.rep to "Here for you",
            Topics.VALUE.rep to "Here for you",
            Topics.CAN_DELETE.rep to 0,
            Topics.ENABLE.rep to 1,
            Topics.ORDER.rep to 6
        )

        db.insert(
            Topics.NAME.rep,
            Topics.LABEL.rep to "Life",
            Topics.VALUE.rep to "Life",
            Topics.CAN_DELETE.rep to 0,
            Topics.ENABLE.rep to 1,
            Topics.ORDER.rep to 6
        )
    }

    fun versionFiveCreate(db: SQLiteDatabase) {
        db.createTable(
            FontTable.NAME.rep, true,
            FontTable.FIELD_ID.rep to INTEGER + PRIMARY_KEY + UNIQUE,
            FontTable.FONT_ID.rep to TEXT,
            FontTable.FONT_NAME.rep to TEXT,
            FontTable.DESCRIPTION.rep to TEXT,
            FontTable.PATH.rep to TEXT,
            FontTable.LICENSE.rep to TEXT,
            FontTable.PREVIEW.rep to TEXT
        )
    }

    /**
     * Empties the Font table; on a fresh install it runs right after versionFiveCreate, so it
     * finds nothing there.
     */
    fun versionSixCreate(db: SQLiteDatabase) {
        db.execSQL("delete from ${FontTable.NAME.rep}")
    }
}
