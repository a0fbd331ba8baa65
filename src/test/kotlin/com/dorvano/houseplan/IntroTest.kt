/*
 * Tests that HomeActivity starts IntroActivity on a first run and from the drawer's guide item,
 * and that finishing the intro by skip or by done sets IS_INTRO_SHOWN. intro() takes the activity
 * home has just started and checks that it is the intro, with three pages and the flag still
 * unset. It then builds the intro from that intent.
 */
package com.dorvano.houseplan

import android.view.View
import androidx.test.platform.app.InstrumentationRegistry
import androidx.viewpager.widget.ViewPager
import com.dorvano.gallerylibrary.ui.HomeActivity
import com.dorvano.gallerylibrary.ui.IntroActivity
import com.dorvano.librarycore.dependency.Preference
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class IntroTest : AppTest() {

    private fun HomeActivity.intro(): IntroActivity {
        val intent = shadowOf(this).nextStartedActivity
        assertEquals(IntroActivity::class.java.name, intent.component?.className)
        val intro = Robolectric.buildActivity(IntroActivity::class.java, intent).setup().get()
        assertEquals(3, intro.findViewById<ViewPager>(R.id.view_pager).adapter!!.count)
        assertFalse(Preference.getBoolean("IS_INTRO_SHOWN"))
        return intro
    }

    @Test
    fun firstRunShowsIntroAndSkipRecordsItSoLaterStartsDoNot() {
        val home = launchHome()
        val intro = home.intro()
        intro.findViewById<View>(R.id.skip).performClick()
        assertTrue(intro.isFinishing)
        assertTrue(Preference.getBoolean("IS_INTRO_SHOWN"))
        // Running onStart again shows whether home would start the intro a second time. With the
        // flag set, nothing is queued.
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(home)
        assertNull(shadowOf(home).peekNextStartedActivity())
    }

    @Test
    fun guideItemOpensIntroAndDoneOnLastSlideRecordsIt() {
        val home = launchHome()
        // Drains the first-run intro request so that the next started activity is the one the
        // guide item opens.
        shadowOf(home).nextStartedActivity
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_guide, 0)
        val intro = home.intro()
        // Two taps on next move from the first page to the third and last, where next hides and
        // done is tapped instead.
        repeat(2) { intro.findViewById<View>(R.id.next).performClick() }
        assertEquals(View.GONE, intro.findViewById<View>(R.id.next).visibility)
        intro.findViewById<View>(R.id.done).performClick()
        assertTrue(intro.isFinishing)
        assertTrue(Preference.getBoolean("IS_INTRO_SHOWN"))
    }
}
