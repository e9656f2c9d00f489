/*
 * Shows a list of ready-made views as ViewPager pages, each paired with a title. addView appends
 * to two parallel lists so a view and its title share one index. The pager reads count, pages and
 * titles by that index, and each page's own View is its key object.
 */
package com.bradarix.applibs.adapter.viewpager

import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup

class ViewPagerViewAdapter : PagerAdapter() {

    private val views = ArrayList<View>()
    private val titles = ArrayList<String>()

    override fun getCount(): Int {
        return views.size
    }

    fun addView(view: View, title: String) {
        views.add(view);
        titles.add(title);
    }

    /**
     * Returns the first index whose title is equal, or -1 when none matches.
     */
    fun searchIndexForTitle(title: String): Int {
        return titles.indexOf(title)
    }

    fun getPagerView(index: Int): View? {
        if (index >= 0 && index < views.size) {
            return views[index];
        }
        return null;
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj;
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        container.addView(views[position]);
        return views[position];
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View);
    }

    override fun getPageTitle(position: Int): CharSequence {
        return titles[position];
    }

}
