/*
 * Shows the image URIs carried in the "card" CardEvent extra as a full-screen pager, opened at the
 * event's position. A favourite button adds or removes the current page's URI in FavDataProvider,
 * and its icon follows whichever page is selected. When the resource flag allows it, a wallpaper
 * button downloads the current image through ImageHandler and sets it as the device wallpaper.
 * Dependencies come lazily from the Koin scope on first use. Unless the IAP product is stored as
 * purchased, an interstitial ad is loaded in onCreate and shown at the next onStop.
 */
package com.dorvano.gallerylibrary.ui

import android.app.WallpaperManager
import android.content.pm.ActivityInfo
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.dorvano.gallerylibrary.R
import com.dorvano.gallerylibrary.widget.ImageViewAdapter
import com.dorvano.librarycore.biz.data.DataProvider
import com.dorvano.librarycore.biz.data.FavDataProvider
import com.dorvano.librarycore.biz.data.MediaType
import com.dorvano.librarycore.biz.handler.ImageHandler
import com.dorvano.librarycore.dependency.Analytics
import com.dorvano.librarycore.dependency.Preference
import com.dorvano.librarycore.dependency.log.Log
import com.dorvano.librarycore.event.CardEvent
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.koin.android.ext.android.getKoinScope
import org.koin.core.qualifier.named

class ImageViewActivity : AppCompatActivity() {
    /**
     * Each of these lazies resolves from the activity's Koin scope on first access, under a lock;
     * the getter properties below read through them.
     */
    private val imageHandlerLazy: Lazy<ImageHandler> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoinScope().get(ImageHandler::class, null, null)
    }
    private val dataProviderLazy: Lazy<DataProvider> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoinScope().get(DataProvider::class, null, null)
    }
    private val favDataProviderLazy: Lazy<FavDataProvider> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoinScope().get(FavDataProvider::class, null, null)
    }
    /**
     * Resolved by the qualifier IAP_PRODUCT; the value forms the purchase preference key checked
     * in onCreate.
     */
    private val iapProductLazy: Lazy<String> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoinScope().get(String::class, named("IAP_PRODUCT"), null)
    }

    /**
     * Set only by onAdLoaded and cleared in onStop after showing; it stays null when loading fails
     * or the product is purchased.
     */
    private var interstitialAd: InterstitialAd? = null

    internal val favDataProvider: FavDataProvider
        get() = favDataProviderLazy.value
    
    private val imageHandler: ImageHandler
        get() = imageHandlerLazy.value
    private val iapProductId: String
        get() = iapProductLazy.value
    private val dataProvider: DataProvider
        get() = dataProviderLazy.value

    /**
     * Resource flag that decides in onCreate whether the wallpaper button is shown and wired.
     */
    private val isWallpaperEnabled: Boolean
        get() = resources.getBoolean(R.bool.is_wallpaper)

    private fun loadInterstitialAd() {
        val adRequest = AdRequest.Builder().build()
        val adUnitId = Preference.getString("ADD_UNIT", "")!!
        InterstitialAd.load(
            this, adUnitId, adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Analytics.report("InterstitialAd-Failed")
                    Log.print("Ad Load Failed.")
                }

                override fun onAdLoaded(iAd: InterstitialAd) {
                    Analytics.report("InterstitialAd")
                    interstitialAd = iAd
                    Log.print("Ad Loaded.")
                }
            })
    }

    private fun onWallpaperClicked(activity: ImageViewActivity, view: View) {
        activity.setWallpaper()
    }

    private fun setWallpaper() {
        // Precondition: the intent must carry a CardEvent under "card"; this cast runs before the
        // try, so its failure is not handled below.
        val cardEvent = intent.getSerializableExtra("card") as CardEvent
        try {
            val manager = WallpaperManager.getInstance(this)
            val viewPager = findViewById<ViewPager>(R.id.viewPager)
            // The wallpaper follows the page shown now, e.g. currentItem 2 picks items[2].
            val imageUri = cardEvent.items[viewPager.currentItem]
            // The result arrives through onError or onSuccess; onSuccess expects the loaded
            // drawable to be a BitmapDrawable.
            imageHandler.show(
                imageKey = imageUri,
                type = MediaType.DImg,
                onError = {
                    Log.error("Unable to download wallpaper", RuntimeException("Download failure."))
                    Toast.makeText(this, "Unable to set wallpaper.", Toast.LENGTH_SHORT).show()
                },
                onSuccess = {
                    val bitmap = (it as BitmapDrawable).bitmap
                    manager.setBitmap(bitmap)
                    Toast.makeText(this, "Wallpaper updated.", Toast.LENGTH_SHORT).show()
                })
            // Reported once show returns without throwing, whichever callback later runs.
            Analytics.report("dg_wallpaper", "wallpaper")
        } catch (e: Exception) {
            Toast.makeText(this, "Unable to set wallpaper.", Toast.LENGTH_SHORT).show()
            Log.error("Unable to set wallpaper", e)
            Analytics.report("dg_wallpaper", "wallpaper_error")
        }
    }

    /**
     * Flips whether the current page's URI is a favourite and syncs the button, e.g. a URI not yet
     * stored is added and the button turns selected.
     */
    private fun toggleFavorite(cards: List<String>, viewPager: ViewPager, activity: ImageViewActivity, view: View) {
        val uri = cards[viewPager.currentItem]
        if (!activity.favDataProvider.has(uri)) {
            activity.favDataProvider.add(uri)
            activity.updateFavButton(true)
        } else {
            activity.favDataProvider.remove(uri)
            activity.updateFavButton(false)
        }
    }

    /**
     * Selected shows the filled heart, unselected the outlined one; called at pager setup, on page
     * changes and on each toggle.
     */
    internal fun updateFavButton(isSelected: Boolean) {
        val fab = findViewById<FloatingActionButton>(R.id.fab)
        fab.isSelected = isSelected
        if (isSelected) {
            fab.setImageResource(R.drawable.ic_favorite)
        } else {
            fab.setImageResource(R.drawable.ic_favorite_border)
        }
    }

    /**
     * Runs on every onStart, so each return to the foreground sets a new adapter and replaces the
     * page listener. position must be a valid index into cards.
     */
    private fun setupViewPager(cards: List<String>, position: Int) {
        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        viewPager.adapter = ImageViewAdapter(this, cards, imageHandler, dataProvider)
        viewPager.currentItem = position
        // The listener is attached after currentItem is set, so the starting page's icon state has
        // to be set here.
        updateFavButton(favDataProvider.has(cards[position]))
        // Clearing first keeps repeated onStart calls from stacking page listeners.
        viewPager.clearOnPageChangeListeners()
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                // ignore
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // ignore
            }

            override fun onPageSelected(pos: Int) {
                // cards is the list captured at setup, so pos indexes the same URIs the adapter
                // pages show.
                val uri = cards[pos]
                updateFavButton(favDataProvider.has(uri))
            }
        })
        // Reassigned on each setup so the click handler uses the current cards list and pager.
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            toggleFavorite(cards, viewPager, this, it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_imageview)

        // Phones are locked to portrait; tablets keep free rotation.
        if (!resources.getBoolean(com.dorvano.librarycore.R.bool.is_tablet)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        val wallpaperButton = findViewById<FloatingActionButton>(R.id.wallpaper)
        // When disabled, the button keeps its layout visibility and gets no click listener.
        if (isWallpaperEnabled) {
            wallpaperButton.visibility = View.VISIBLE
            wallpaperButton.setOnClickListener {
                onWallpaperClicked(this, it)
            }
        }

        // Purchase state is a stored flag keyed by the product id, e.g. id "pro" reads key
        // "IAP-pro"; when it is true no ad is loaded.
        val isPurchased = Preference.getBoolean("IAP-${iapProductId}", false)
        if (!isPurchased) {
            loadInterstitialAd()
        }
    }

    override fun onStart() {
        super.onStart()
        // Read again on each start, so the pager reopens at the extra's original position rather
        // than the page last viewed.
        val cardEvent = intent.getSerializableExtra("card") as CardEvent
        val progress = findViewById<ProgressBar>(R.id.load_progress)
        // Shown and hidden within this one call, so the bar covers only the synchronous pager
        // setup.
        progress.visibility = View.VISIBLE
        setupViewPager(cardEvent.items, cardEvent.position)
        progress.visibility = View.GONE
        Log.print("Image full screen ${cardEvent.items[cardEvent.position]}.")
    }

    override fun onStop() {
        super.onStop()
        // Shown on the first stop once loaded; an interstitial can be shown only once.
        interstitialAd?.show(this)
        interstitialAd = null
    }
}
