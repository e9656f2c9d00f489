/*
 * Sends the toolbar Home button to back handling. Back first pops the platform fragment manager's
 * back stack and takes the default back path only once that stack is empty.
 */
package com.bradarix.applibs.framework

import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.MenuItem

abstract class AppBaseActivity : AppCompatActivity() {

    override fun onStart() {
        super.onStart()
    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return if (item?.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else super.onOptionsItemSelected(item)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    override fun onBackPressed() {
        if (fragmentManager.backStackEntryCount > 0) {
            fragmentManager.popBackStack()
        } else super.onBackPressed()
    }
}
