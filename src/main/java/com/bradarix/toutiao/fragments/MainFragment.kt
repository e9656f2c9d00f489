/*
 * Builds the main screen: a ViewPager holding four tab fragments, kept in step with a
 * BottomNavigationView in both directions. Each tab gets a shared controller so it can switch
 * pages itself. Tapping a navigation item moves the pager, and any page change marks the matching
 * item. Pages 0 to 3 are the index, video, task and mine tabs in that order, and the controller,
 * the navigation mapping and the page-selected mapping all rely on that order. Back presses go
 * first to the fragment on the current page.
 */
package com.bradarix.toutiao.fragments

import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import cn.belmemex.toutiao.R

import com.bradarix.applibs.adapter.viewpager.ViewPagerFragmentAdapter
import com.bradarix.applibs.framework.AppBaseFragment
import com.bradarix.toutiao.fragments.maintab.Index_Fragment
import com.bradarix.toutiao.fragments.maintab.MineFragment
import com.bradarix.toutiao.fragments.maintab.TaskFragment
import com.bradarix.toutiao.fragments.maintab.VideosFragment
import com.bradarix.toutiao.utils.disableAllAnimation

class MainFragment : AppBaseFragment() {
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? = layoutInflater.inflate(R.layout.fragment_main, container, false)

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each tab is created by class name and cast to MainTabBaseFragment, so every one of these
        // classes must extend it or the cast throws ClassCastException.
        val indexTab = Fragment.instantiate(context, Index_Fragment::class.java.name) as MainTabBaseFragment
        val videoTab = Fragment.instantiate(context, VideosFragment::class.java.name) as MainTabBaseFragment
        val taskTab = Fragment.instantiate(context, TaskFragment::class.java.name) as MainTabBaseFragment
        val mineTab = Fragment.instantiate(context, MineFragment::class.java.name) as MainTabBaseFragment
        // One controller is shared by all four tabs, and it looks the pager up through getView()!!
        // on each call, so a tab must call it only while this fragment's view exists.
        val controller = object : MainTabBaseFragment.MainTabController {
            override fun goTabIndex(index: Int) {
                getView()!!.findViewById<ViewPager>(R.id.f_main_vp_tabcontent).currentItem = index
            }
        }
        indexTab.regController(controller)
        videoTab.regController(controller)
        taskTab.regController(controller)
        mineTab.regController(controller)

        getView()!!.findViewById<ViewPager>(R.id.f_main_vp_tabcontent).apply {

            // Pages are added in controller order, so for example goTabIndex(2) lands on the task
            // tab added third here.
            adapter = ViewPagerFragmentAdapter(childFragmentManager).apply {
                addFragment(indexTab, "头条")
                addFragment(videoTab, "视频")
                addFragment(taskTab, "任务中心")
                addFragment(mineTab, "我的 ")
            }
            offscreenPageLimit = 5//缓存的page数量

        }
        (getView()!!.findViewById<BottomNavigationView>(R.id.f_main_bnv_tab)).disableAllAnimation().setOnNavigationItemSelectedListener {
            when (it.itemId) {
                R.id.navigation_index -> {
                    getView()!!.findViewById<ViewPager>(R.id.f_main_vp_tabcontent).currentItem = 0
                }
                R.id.navigation_video -> {
                    getView()!!.findViewById<ViewPager>(R.id.f_main_vp_tabcontent).currentItem = 1
                }
                R.id.navigation_task -> {
                    getView()!!.findViewById<ViewPager>(R.id.f_main_vp_tabcontent).currentItem = 2
                }
                R.id.navigation_mine -> {
                    getView()!!.findViewById<ViewPager>(R.id.f_main_vp_tabcontent).currentItem = 3
                }
            }
            true
        }
        getView()!!.findViewById<ViewPager>(R.id.f_main_vp_tabcontent).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Swipes and controller calls both arrive here, so the bottom bar follows the page
            // however it changed; a position outside 0 to 3 changes nothing.
            override fun onPageSelected(position: Int) {
                when (position) {
                    0 -> {
                        getView()!!.findViewById<BottomNavigationView>(R.id.f_main_bnv_tab).selectedItemId = R.id.navigation_index
                    }
                    1 -> {
                        getView()!!.findViewById<BottomNavigationView>(R.id.f_main_bnv_tab).selectedItemId = R.id.navigation_video
                    }
                    2 -> {
                        getView()!!.findViewById<BottomNavigationView>(R.id.f_main_bnv_tab).selectedItemId = R.id.navigation_task
                    }
                    3 -> {
                        getView()!!.findViewById<BottomNavigationView>(R.id.f_main_bnv_tab).selectedItemId = R.id.navigation_mine
                    }
                }
            }

        })
    }

    //tab页处理
    override fun onBackPressedRunOnlyOneFragmentActivity(): Boolean {
        // A back press is offered to the fragment on the current page first, and it is consumed
        // here only if that fragment is an AppBaseFragment and returns true; otherwise the base
        // class handles it.
        val adapter = getView()!!.findViewById<ViewPager>(R.id.f_main_vp_tabcontent).adapter
        if (adapter != null && adapter is ViewPagerFragmentAdapter) {
            val f = adapter.getItem(getView()!!.findViewById<ViewPager>(R.id.f_main_vp_tabcontent).currentItem)
            if (f != null && f is AppBaseFragment) {
                if (f.onBackPressedRunOnlyOneFragmentActivity()) {
                    return true
                }
            }
        }
        return super.onBackPressedRunOnlyOneFragmentActivity()
    }

}
