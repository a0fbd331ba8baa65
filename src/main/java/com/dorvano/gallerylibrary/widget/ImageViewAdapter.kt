/*
 * Supplies a ViewPager with one full-screen image page per string in the given list. Each page is
 * inflated from the fullimage layout, and its string is resolved through the data provider into a
 * key and type that the image handler displays. The inflated view doubles as the page's key
 * object, so isViewFromObject compares by identity and destroyItem removes that same view.
 */
package com.dorvano.gallerylibrary.widget

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.viewpager.widget.PagerAdapter
import com.dorvano.gallerylibrary.R
import com.dorvano.librarycore.biz.data.DataProvider
import com.dorvano.librarycore.biz.handler.ImageHandler

class ImageViewAdapter(
    activity: Activity,
    data: List<String>,
    private val imageHandler: ImageHandler,
    private val dataProvider: DataProvider
) : PagerAdapter() {

    private val imageList: List<String> = data
    private val inflater: LayoutInflater

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The object is the view returned by instantiateItem, so this cast holds only while the
        // fullimage layout's root is a RelativeLayout.
        container.removeView(`object` as RelativeLayout)
    }

    override fun getCount(): Int {
        return imageList.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Passing false keeps the result the page view itself, which is attached below and
        // returned as its key.
        val view = inflater.inflate(R.layout.fullimage, container, false)

        val imgDisplay = view.findViewById<TouchImageView>(R.id.imgDisplay)

        val cardView = dataProvider.get(imageList[position])
        imageHandler.show(imgDisplay, cardView.key, cardView.type)

        container.addView(view)

        return view
    }

    init {
        inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }
}
