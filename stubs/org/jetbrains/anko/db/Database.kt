// Stand-in for Anko (not served by any registry): only the members this app calls, doing the real work.
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * An open helper whose database is opened by [use] and closed once the last user, on any thread,
 * is done. Nested and concurrent uses share the same database.
 */
abstract class ManagedSQLiteOpenHelper(
        ctx: Context,
        name: String?,
        factory: SQLiteDatabase.CursorFactory?,
        version: Int
) : SQLiteOpenHelper(ctx, name, factory, version) {

    private var openCount = 0

    /** SQLiteOpenHelper keeps the open database itself; this counts its users. */
    @Synchronized
    private fun openDatabase(): SQLiteDatabase {
        val db = writableDatabase
        openCount++
        return db
    }

    @Synchronized
    private fun closeDatabase() {
        openCount--
        if (openCount == 0) close()
    }

    fun <T> use(f: SQLiteDatabase.() -> T): T {
        val db = openDatabase()
        try {
            return db.f()
        } finally {
            closeDatabase()
        }
    }
}

/**
 * A column type with its modifiers, as SQL text; `INTEGER + PRIMARY_KEY` is "INTEGER PRIMARY KEY".
 */
class SqlType(val sql: String) {
    operator fun plus(other: SqlType): SqlType = SqlType("$sql ${other.sql}")

    override fun toString(): String = sql
}

val INTEGER = SqlType("INTEGER")
val TEXT = SqlType("TEXT")
val PRIMARY_KEY = SqlType("PRIMARY KEY")
val UNIQUE = SqlType("UNIQUE")

enum class SqlOrderDirection { ASC, DESC }

interface RowParser<T> {
    fun parseRow(columns: Array<Any?>): T
}

private fun quoteIdentifier(name: String): String = "\"" + name.replace("\"", "\"\"") + "\""

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean = false, vararg columns: Pair<String, SqlType>) {
    val ifNotExistsText = if (ifNotExists) "IF NOT EXISTS " else ""
    val columnsText = columns.joinToString(", ") { (name, type) -> "${quoteIdentifier(name)} ${type.sql}" }
    execSQL("CREATE TABLE $ifNotExistsText${quoteIdentifier(tableName)} ($columnsText)")
}

/**
 * Inserts one row; values go through ContentValues, never into the SQL text. Returns the new row
 * id, or -1 on failure.
 */
fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long {
    val contentValues = ContentValues()
    for ((column, value) in values) {
        when (value) {
            null -> contentValues.putNull(column)
            is String -> contentValues.put(column, value)
            is Int -> contentValues.put(column, value)
            is Long -> contentValues.put(column, value)
            is Short -> contentValues.put(column, value)
            is Byte -> contentValues.put(column, value)
            is Boolean -> contentValues.put(column, value)
            is Double -> contentValues.put(column, value)
            is Float -> contentValues.put(column, value)
            is ByteArray -> contentValues.put(column, value)
            else -> throw IllegalArgumentException("Unsupported value type ${value.javaClass.name} for column $column")
        }
    }
    return insert(tableName, null, contentValues)
}

/**
 * Selects [columns] (all when none are given) from [tableName].
 */
fun SQLiteDatabase.select(tableName: String, vararg columns: String): SelectQueryBuilder =
        SelectQueryBuilder(this, tableName, arrayOf(*columns))

class SelectQueryBuilder(
        private val database: SQLiteDatabase,
        private val tableName: String,
        private val columns: Array<String>
) {
    private val orderByTerms = mutableListOf<String>()

    fun orderBy(value: String, direction: SqlOrderDirection = SqlOrderDirection.ASC): SelectQueryBuilder {
        orderByTerms.add(if (direction == SqlOrderDirection.DESC) "$value DESC" else "$value ASC")
        return this
    }

    /**
     * Runs the query and [f] on its cursor, which is closed afterwards.
     */
    fun <T> exec(f: Cursor.() -> T): T = query().use { it.f() }

    fun <T : Any> parseList(parser: RowParser<T>): List<T> = query().parseList(parser)

    private fun query(): Cursor = database.query(
            tableName,
            if (columns.isEmpty()) null else columns,
            null,
            null,
            null,
            null,
            if (orderByTerms.isEmpty()) null else orderByTerms.joinToString(", ")
    )
}

/**
 * Reads every row, from the first, into an array by column type (INTEGER as Long, FLOAT as Double,
 * STRING as String, BLOB as ByteArray, NULL as null), parses it, and closes the cursor.
 */
fun <T : Any> Cursor.parseList(parser: RowParser<T>): List<T> = use {
    val result = ArrayList<T>(count.coerceAtLeast(0))
    if (moveToFirst()) {
        do {
            val row = arrayOfNulls<Any?>(columnCount)
            for (i in 0 until columnCount) {
                row[i] = when (getType(i)) {
                    Cursor.FIELD_TYPE_INTEGER -> getLong(i)
                    Cursor.FIELD_TYPE_FLOAT -> getDouble(i)
                    Cursor.FIELD_TYPE_STRING -> getString(i)
                    Cursor.FIELD_TYPE_BLOB -> getBlob(i)
                    else -> null
                }
            }
            result.add(parser.parseRow(row))
        } while (moveToNext())
    }
    result
}
