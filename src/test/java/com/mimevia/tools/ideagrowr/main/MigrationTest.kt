/*
 * Checks two one-time start-up migrations together by rebuilding the state of an older install and
 * then restarting the app twice. The test deletes qSilly and its links, makes qBusiness
 * non-default, removes the 1_44_Silly preference flag and sets the qset-status marker to 0. The
 * restarts must then recreate qSilly exactly once and link it to each existing idea. Links to
 * non-default sets must become passive, and both markers must be set again.
 */
package com.mimevia.tools.ideagrowr.main

import android.preference.PreferenceManager
import com.activeandroid.Model
import com.activeandroid.query.Select
import com.mimevia.tools.ideagrowr.AppTestSupport
import com.mimevia.tools.ideagrowr.data.AppStatus
import com.mimevia.tools.ideagrowr.data.Idea
import com.mimevia.tools.ideagrowr.data.IdeaQset
import com.mimevia.tools.ideagrowr.data.Qset
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start's two one-time migrations: qSilly for ideas of an older install, and non-default sets made passive. */
@RunWith(RobolectricTestRunner::class)
class MigrationTest {

    @After
    fun tearDown() = AppTestSupport.release()

    /**
     * Releases the app and re-runs its onCreate, so each call replays the start-up work; the test
     * relies on the ideas and preferences made before it surviving the call.
     */
    private fun restart() {
        AppTestSupport.release()
        AppTestSupport.app().onCreate()
    }

    @Test
    fun olderInstallGetsSillySetOnceAndNonDefaultLinksPassive() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(AppTestSupport.app())
        // A fresh install already carries the flag, so it is removed below before the migration
        // can be replayed.
        assertEquals("true", prefs.getString("1_44_Silly", null))

        // An install from before qSilly, whose ideas link every set as active.
        val ideas = listOf(MainTestKit.idea("Garden robot", 1_000), MainTestKit.idea("Solar kite", 2_000))
        val silly = Select().from(Qset::class.java).where("name = ?", "qSilly").executeSingle<Qset>()
        IdeaQset.deleteForQset(silly)
        Model.delete(Qset::class.java, silly.id)
        val business = Select().from(Qset::class.java).where("name = ?", "qBusiness").executeSingle<Qset>()
        business.defaultSet = false
        business.save()
        prefs.edit().remove("1_44_Silly").commit()
        AppStatus.setDidQsetStatusUpdate(0)

        // Two restarts: the second finds both markers set and must add no second qSilly and no
        // duplicate links, which single() and the per-idea count below would catch.
        restart()
        restart()
        val newSilly = Select().from(Qset::class.java).where("name = ?", "qSilly").execute<Qset>().single()
        for (idea in ideas) {
            val links = Select().from(IdeaQset::class.java).where("idea = ?", idea.id).execute<IdeaQset>()
            assertEquals(1, links.count { it.qset.id == newSilly.id })
            // Each idea ends with 8 links in total, exactly one of them to the recreated qSilly.
            assertEquals(8, links.size)
            links.forEach { assertEquals(it.qset.name, if (it.qset.name == "qBusiness") "passive" else "active", it.status) }
        }
        assertEquals("true", prefs.getString("1_44_Silly", null))
        assertEquals(1, AppStatus.getDidQsetStatusUpdate())
        assertEquals(2, Idea.countIdeas())
    }
}
