/*
 * Robolectric tests of DailyQuoteOpenHelper. A new database gets its tables and nine seeded
 * topics. A database left at an older version is upgraded by the steps after that version, and its
 * favourites are kept. Old databases are built by hand under the file name MyDatabase and then
 * opened through the helper, so its upgrade runs on them.
 */
package com.dratebex.dailyPictureQuotes

import android.database.sqlite.SQLiteDatabase
import com.dratebex.dailyPictureQuotes.database.DailyQuoteOpenHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    lateinit var app: DailyImageApplication

    @Before
    fun setUp() {
        app = useQuoteServer()
    }

    @After
    fun tearDown() = cleanUp()

    /**
     * Turns each row into its columns joined by ":", so a topic's label and tab_order read as, for
     * example, "Love:0".
     */
    private fun SQLiteDatabase.rows(sql: String): List<String> = rawQuery(sql, null).use { c ->
        generateSequence { if (c.moveToNext()) (0 until c.columnCount).joinToString(":") { c.getString(it) } else null }.toList()
    }

    private fun SQLiteDatabase.tables() = rows("select name from sqlite_master where type = 'table'").toSet()

    private fun SQLiteDatabase.topics() = rows("select label, tab_order from Topics order by _id")

    /** A database left by an older app version: [sql] run on an empty one, then marked [version]. */
    private fun oldDatabase(version: Int, vararg sql: String) {
        val file = app.getDatabasePath("MyDatabase").apply { parentFile!!.mkdirs() }
        // Every old database built here has the Favorite table with one q01 row, so each upgrade
        // can be checked for keeping favourites. Setting version marks the file as that old
        // version, so the helper upgrades from it.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("create table Favorite (_id INTEGER PRIMARY KEY, quote_id TEXT, text_quote TEXT, image_url TEXT, created TEXT)")
            db.execSQL("insert into Favorite (quote_id) values ('q01')")
            sql.forEach { db.execSQL(it) }
            db.version = version
        }
    }

    /**
     * Every check runs against a database that the helper itself opens, so any creation or upgrade
     * has already happened when check sees it.
     */
    private fun <T> opened(check: SQLiteDatabase.() -> T): T = DailyQuoteOpenHelper(app).use(check)

    /**
     * Topic label and tab_order in _id order; the last three topics share order 6.
     */
    private val seeds = listOf("Inspirational:0", "Friendship:1", "Love:2", "Relationship:3", "Happiness:4",
            "Motivation:5", "Fitness:6", "Here for you:6", "Life:6")

    @Test
    fun aNewDatabaseHasTheTablesAndTheNineTopicsInOrder() = opened {
        assertTrue(tables().containsAll(listOf("Favorite", "Topics", "Font")))
        assertEquals(seeds, topics())
        // A single distinct pair means every seeded topic is enabled and cannot be deleted.
        assertEquals(listOf("1:0"), rows("select enable, can_delete from Topics").distinct())
    }

    @Test
    fun upgradesRunTheStepsAfterTheOldVersion() {
        val topicsTable = "create table Topics (_id INTEGER PRIMARY KEY, label TEXT, value TEXT, can_delete INTEGER, enable INTEGER, tab_order INTEGER)"
        fun topic(label: String, order: Int) = "insert into Topics (label, value, can_delete, enable, tab_order) values ('$label', '$label', 0, 1, $order)"
        val fontTable = "create table Font (_id INTEGER PRIMARY KEY, font_id TEXT, font_name TEXT, description TEXT, path TEXT, license TEXT, preview TEXT)"

        // From 1: the Topics table and all its seeds, and the Font table.
        oldDatabase(1)
        // This version 1 file has no Topics or Font table, so both are created and all nine topics
        // are seeded.
        opened {
            assertEquals(seeds, topics())
            assertEquals(0, rows("select * from Font").size)
            assertEquals(listOf("q01"), rows("select quote_id from Favorite"))
        }

        // From 3: steps four, five and six, so the two later topics and the Font table.
        app.deleteDatabase("MyDatabase")
        oldDatabase(3, topicsTable, topic("Love", 0), topic("Inspirational", 1))
        // The two topics already there keep their orders, and only Here for you and Life are
        // added, each with order 6.
        opened {
            assertEquals(listOf("Love:0", "Inspirational:1", "Here for you:6", "Life:6"), topics())
            assertTrue(tables().contains("Font"))
        }

        // From 5: only the fonts are cleared.
        app.deleteDatabase("MyDatabase")
        oldDatabase(5, topicsTable, topic("Love", 0), fontTable, "insert into Font (font_id) values ('f1')")
        // The single Love topic shows that no topics are added when upgrading from version 5.
        opened {
            assertEquals(listOf("Love:0"), topics())
            assertEquals(0, rows("select * from Font").size)
            assertEquals(listOf("q01"), rows("select quote_id from Favorite"))
        }
    }
}
