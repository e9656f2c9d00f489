/*
 * Extends the ViewPager fragment adapter so a tab title can carry an icon. It keeps a list of
 * drawable ids that runs parallel to the pages. getPageTitle draws the icon as an image span at
 * the start of the title text. Pages added without an icon, shown by id 0, get the plain title.
 */
package com.bradarix.toutiao.adapter.tablayout

import android.content.Context
import android.support.annotation.DrawableRes
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan

import com.bradarix.applibs.adapter.viewpager.ViewPagerFragmentAdapter

/**
 * 支持icon的Title
 */
class TablayoutVPFragmentAdapter(val context: Context, fragmentManager: FragmentManager) : ViewPagerFragmentAdapter(fragmentManager) {

    /**
     * Each addFragment path appends exactly one entry, so an index here is the same as the page
     * position.
     */
    private val icons = ArrayList<Int>()

    override fun addFragment(fragment: Fragment, title: String) {
        addFragment(fragment, title, 0)
    }


    fun addFragment(fragment: Fragment, title: String, @DrawableRes iconRes: Int) {
        super.addFragment(fragment, title)
        icons.add(iconRes)
    }

    override fun getPageTitle(position: Int): CharSequence {
        // A nonzero resource id takes the icon path, while 0 falls through to the plain title.
        if (icons[position] == null || icons[position] != 0) {
            val image = context.resources.getDrawable(icons[position])
            image.setBounds(0, 0, image.intrinsicWidth, image.intrinsicHeight)
            // The image span covers only the first of the three spaces (range 0 to 1), and the
            // other two separate the icon from the text.
            val sb = SpannableString("   " + super.getPageTitle(position))
            val imageSpan = ImageSpan(image, 0)
            sb.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            return sb
        } else return super.getPageTitle(position)
    }
}
