/*
 * Shows a three-slide introduction built on AppIntro2; pressing done or skip stores IS_INTRO_SHOWN
 * as true and closes the activity. On creation, phones are locked to portrait, the status bar is
 * hidden, a skip button is offered and the introduction view is reported to analytics.
 */
package com.dorvano.gallerylibrary.ui

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.dorvano.gallerylibrary.R
import com.dorvano.librarycore.dependency.Analytics
import com.dorvano.librarycore.dependency.Preference
import com.github.paolorotolo.appintro.AppIntro2
import com.github.paolorotolo.appintro.AppIntroFragment

class IntroActivity : AppIntro2() {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (!resources.getBoolean(com.dorvano.librarycore.R.bool.is_tablet)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        showStatusBar(false)
        showSkipButton(true)

        // Only the first slide passes title and description colours, both black_full; the other
        // two slides use the library's defaults.
        addSlide(AppIntroFragment.newInstance("Best designs to inspire", getString(R.string.intro_slide1), R.drawable.bk1, resources.getColor(R.color.intro_slide_bk1), resources.getColor(R.color.black_full), resources.getColor(R.color.black_full)))
        addSlide(AppIntroFragment.newInstance("Quality & Storage", getString(R.string.intro_slide2), R.drawable.bk2, resources.getColor(R.color.intro_slide_bk2)))
        addSlide(AppIntroFragment.newInstance("Online / Offline", getString(R.string.intro_slide3), R.drawable.bk3, resources.getColor(R.color.intro_slide_bk3)))

        val bottom = findViewById<View>(R.id.bottom)
        // Replaces all padding of the bottom bar with 40 pixels at the bottom only.
        bottom.setPadding(0, 0, 0, 40)

        Analytics.report("dg_introduction")
    }
    
    override fun onDonePressed(currentFragment: Fragment) {
        // Done runs the parent's skip handling, then the same finishing path as skip.
        super.onSkipPressed(currentFragment)
        markIntroShownAndFinish()
    }
    
    override fun onSkipPressed(currentFragment: Fragment) {
        super.onSkipPressed(currentFragment)
        markIntroShownAndFinish()
    }

    private fun markIntroShownAndFinish() {
        Preference.putBoolean("IS_INTRO_SHOWN", true)
        finish()
    }
}
