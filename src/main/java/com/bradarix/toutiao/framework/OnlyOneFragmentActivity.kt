/*
 * Supplies the app's own toolbar layout to the library's single-fragment activity.
 */
package com.bradarix.toutiao.framework

import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.ViewGroup

import cn.belmemex.toutiao.R

class OnlyOneFragmentActivity : com.bradarix.applibs.framework.OnlyOneFragmentActivity() {
    /**
     * Inflating with attachToRoot true returns toolBarGroup, so the lookup searches inside that
     * group for the toolbar.
     */
    override fun getToolBar(inflater: LayoutInflater, toolBarGroup: ViewGroup): Toolbar? {
        return inflater
                .inflate(R.layout.layout_toolbar, toolBarGroup, true)
                .findViewById<Toolbar>(R.id.toolbar)
    }
}
