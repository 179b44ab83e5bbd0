/*
 * Robolectric tests that drive UserDao against SDatabase and judge each result by the rows read
 * back: schema scripts, saving, updating, deleting, every filter operator, ordering, paging,
 * distinct and counting. The database persists between tests, so @Before empties the user table.
 * The rows and names helpers always order by name, so the expected lists do not depend on
 * insertion order.
 */
package com.lormevio.android.database

import android.database.sqlite.SQLiteException
import com.lormevio.android.database.extensions.execSQL
import com.lormevio.base.exceptions.SFieldNotFoundException
import com.lormevio.database.SFilter
import com.lormevio.database.SOrder
import com.lormevio.database.enums.SDirection
import com.lormevio.database.enums.SOps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class DatabaseTest {
    private val dao = UserDao()

    /**
     * SDatabase is made once per JVM, so each test starts from an empty table.
     */
    @Before
    fun emptyTable() {
        dao.deleteAll()
    }

    /**
     * Adds the name order to the builder before it runs; with no filters, every row comes back.
     */
    private fun rows(vararg filters: SFilter) =
            dao.select(filters.toList()).apply { orderArgs.add(SOrder("name")) }.execQuery()

    private fun names(vararg filters: SFilter) = rows(*filters).map { it.name }

    private fun tables() = SDatabase.use {
        rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY name", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }
    }

    @Test
    fun createRunsTheAppScript() {
        assert(tables().contains("user"))
    }

    @Test
    fun upgradeRunsTheScriptOfEachVersionStep() {
        dao.insert(user("ann"))
        // Setting user_version to 1 and closing makes the next use reopen below TestApp's version
        // 2, so the 1-2 upgrade runs; the assertion expects that script to have given ann,
        // inserted with a null level, level 1.
        SDatabase.use { version = 1 }
        SDatabase.close()
        assertEquals(1.toShort(), dao.selectAll().execQuery().single().level)
        // 1-3 runs the 1-2 script, then finds none for 2-3: nothing more runs and nothing throws.
        dao.insert(user("bob"))
        SDatabase.use { SDatabase.onUpgrade(this, 1, 3) }
        assertEquals(listOf<Short?>(1, 1), rows().map { it.level })
    }

    @Test
    fun aFailingScriptStatementIsReported() {
        // The user table exists already, and the 3-4 script adds a column that is there.
        assertThrows(SQLiteException::class.java) { SDatabase.use { SDatabase.onCreate(this) } }
        assertThrows(SQLiteException::class.java) { SDatabase.use { SDatabase.onUpgrade(this, 3, 4) } }
    }

    @Test
    fun scriptRunsEachStatementOnceAndSkipsComments() {
        // The first line is a comment whose DROP must not run, or user would vanish; the ';'
        // inside 'a;b' is data, not a statement's end; the last INSERT spans two lines. Two rows
        // in note show each INSERT ran once.
        val script = """
            /* DROP TABLE `user`;
            CREATE TABLE `note` (
                `text` TEXT
            );
            INSERT INTO `note` VALUES ('a;b');
            INSERT INTO `note`
                VALUES ('c');
        """.trimIndent()
        SDatabase.use {
            // The database persists between tests, so a note table left by an earlier test is
            // dropped first, or the script's CREATE TABLE would fail.
            execSQL("DROP TABLE IF EXISTS `note`")
            execSQL(script.byteInputStream())
        }
        assert(tables().containsAll(listOf("note", "user")))
        assertEquals(2L, SDatabase.use { compileStatement("SELECT count(1) FROM `note`").simpleQueryForLong() })
    }

    @Test
    fun saveStoresEveryTypeAndLeavesNullsToDefaults() {
        dao.insert(user("ann", 30, "Rome").apply {
            active = true
            score = 2.5
            weight = 1.5f
            level = 3
            grade = 4
            tags = mapOf("k" to "v")
        })
        dao.insert(user("bob").apply { id = 7 })
        assertEquals(false, dao.insert(user("ann")))
        val (ann, bob) = rows()
        assertEquals(listOf("ann", 30, true, 2.5, 1.5f, 3.toShort(), 4.toByte(), mapOf("k" to "v"), "Rome"),
                listOf(ann.name, ann.age, ann.active, ann.score, ann.weight, ann.level, ann.grade, ann.tags, ann.city))
        // Bob's null age stays null, while his city, never set, reads back as Paris: null fields
        // are left out of the insert, so the column default applies.
        assertEquals(listOf(7L, null, false, "Paris"), listOf(bob.id, bob.age, bob.active, bob.city))

        dao.replace(user("ann", 31))
        assertEquals(listOf("ann" to 31, "bob" to null), rows().map { it.name to it.age })
        // Replace writes a whole new row rather than merging: ann's city, null in the new object,
        // falls back to the default Paris instead of keeping Rome.
        assertEquals("Paris", dao.select(listOf(SFilter("name", SOps.EQ, "ann"))).execQuery().single().city)
    }

    @Test
    fun updateWritesNonNullColumnsOrJustTheProjection() {
        dao.insert(user("ann", 30, "Rome"))
        dao.insert(user("bob", 40, "Oslo"))
        // With no projection only non-null properties are written: name ann2 and age 50 change,
        // and city stays Rome.
        dao.update(user("ann2", 50), null, listOf(SFilter("name", SOps.EQ, "ann")))
        // With a projection only the listed columns are written, null included: bob's age becomes
        // 60 and his city null, while the name bob2 is ignored.
        dao.update(user("bob2", 60), arrayListOf("city", "age"), listOf(SFilter("name", SOps.EQ, "bob")))
        assertThrows(SFieldNotFoundException::class.java) {
            dao.update(user("cid", 70), arrayListOf("nick"), listOf(SFilter("name", SOps.EQ, "ann2")))
        }
        assertEquals(listOf(listOf("ann2", 50, "Rome"), listOf("bob", 60, null)), rows().map { listOf(it.name, it.age, it.city) })
    }

    @Test
    fun deleteRemovesTheFilteredRowsOrAll() {
        listOf(user("ann", 30), user("bob", 40), user("cid", 50)).forEach { dao.insert(it) }
        // The filters join with AND: only bob is both over 35 and not cid, so ann (30) and cid
        // (50) remain.
        dao.delete(listOf(SFilter("age", SOps.GT, 35), SFilter("name", SOps.NE, "cid")))
        assertEquals(listOf("ann", "cid"), names())
        // A filter that cannot be built is reported, not left out of the clause.
        assertThrows(NullPointerException::class.java) { dao.delete(listOf(SFilter("name", SOps.IN, null))) }
        assertEquals(listOf("ann", "cid"), names())
        dao.deleteAll()
        assertEquals(0L, dao.selectAll().execCount())
    }

    @Test
    fun queryFiltersByEveryOperator() {
        listOf(user("ann", 30), user("bob", 40), user("cid"), user("dan", 50)).forEach { dao.insert(it) }
        dao.update(user("ann").apply { active = true }, null, listOf(SFilter("name", SOps.EQ, "ann")))
        assertEquals(listOf("bob"), names(SFilter("age", SOps.EQ, 40)))
        // cid's null age satisfies neither = nor <> in SQL, so NE 40 returns ann and dan but not
        // cid.
        assertEquals(listOf("ann", "dan"), names(SFilter("age", SOps.NE, 40)))
        assertEquals(listOf("dan"), names(SFilter("age", SOps.GT, 40)))
        assertEquals(listOf("bob", "dan"), names(SFilter("age", SOps.GTE, 40)))
        assertEquals(listOf("ann"), names(SFilter("age", SOps.LT, 40)))
        assertEquals(listOf("ann", "bob"), names(SFilter("age", SOps.LTE, 40)))
        assertEquals(listOf("ann", "dan"), names(SFilter("name", SOps.CONTAIN, "n")))
        assertEquals(listOf("cid"), names(SFilter("name", SOps.STARTWITH, "c")))
        assertEquals(listOf("bob"), names(SFilter("name", SOps.ENDWITH, "b")))
        assertEquals(listOf("cid"), names(SFilter("age", SOps.ISNULL)))
        assertEquals(listOf("ann"), names(SFilter("active", SOps.EQ, true)))
        assertEquals(listOf("ann", "cid"), names(SFilter("name", SOps.IN, listOf("ann", "cid", "eve"))))
        // NOT (name IN (ann, bob) OR (name LIKE 'd%' AND NOT active)), then name <> ann: the
        // placeholders of the IN list and of the nested filters must not collide.
        val nested = SFilter(SFilter(SFilter("name", SOps.IN, listOf("ann", "bob")), SOps.OR,
                SFilter(SFilter("name", SOps.STARTWITH, "d"), SOps.AND, SFilter("active", SOps.EQ, false))), SOps.NOT)
        // Tracing it: ann and bob are in the IN list, and dan starts with d and is not active, so
        // NOT removes those three and only cid is left.
        assertEquals(listOf("cid"), names(nested))
        assertEquals(listOf("cid"), names(nested, SFilter("name", SOps.NE, "ann")))
    }

    @Test
    fun queryOrdersPagesAndDistinguishes() {
        listOf(user("ann", 30, "Rome"), user("bob", 40, "Rome"), user("cid", 50)).forEach { dao.insert(it) }
        val page = dao.selectAll().apply {
            orderArgs.add(SOrder("age", SDirection.DESC))
            offset = 1
            count = 2
        }.execQuery()
        // Ages descending give cid 50, bob 40, ann 30; offset 1 skips cid and count 2 takes bob
        // and ann.
        assertEquals(listOf("bob", "ann"), page.map { it.name })
        SDatabase.use { execSQL("CREATE TEMP VIEW IF NOT EXISTS `city` AS SELECT `city` FROM `user`") }
        val cities = dao.selectAll().apply {
            // The view holds Rome, Rome and cid's default Paris; tableName aims the query at it
            // instead of user, and distinct folds the two Romes.
            tableName = "city"
            isDistinct = true
            orderArgs.add(SOrder("city"))
        }.execQuery()
        assertEquals(listOf("Paris", "Rome"), cities.map { it.city })
    }

    @Test
    fun countRunsTheSameFilters() {
        listOf(user("ann", 30), user("bob", 40), user("cid", 50)).forEach { dao.insert(it) }
        // GTE 40 matches bob (40) and cid (50), so the count is 2; with no filters all three
        // count.
        assertEquals(2L, dao.select(listOf(SFilter("age", SOps.GTE, 40))).execCount())
        assertEquals(3L, dao.selectAll().execCount())
    }
}
