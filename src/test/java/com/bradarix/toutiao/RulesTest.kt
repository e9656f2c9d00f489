/*
 * Checks two rules directly, without screens: TaskFragment.TaskAdapter's row types for its two
 * groups, and what addSystemParamsAndSign adds to a url. The adapter test reads the view types as
 * a list after each change of state; the signing test recomputes an HMAC-SHA256 over the query
 * without sign and compares it as lowercase hex.
 */
package com.bradarix.toutiao

import com.bradarix.applibs.utils.addSystemParamsAndSign
import com.bradarix.applibs.utils.logined
import com.bradarix.toutiao.entity.task.Task
import com.bradarix.toutiao.fragments.maintab.TaskFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Rules the jobs rest on: the task list's rows, and the signing of web pages.
 */
@RunWith(RobolectricTestRunner::class)
class RulesTest : AppTest() {

    @Test
    fun taskListRowsFollowBothGroups() {
        val adapter = TaskFragment.TaskAdapter(app)
        fun types() = (0 until adapter.itemCount).map { adapter.getItemViewType(it) }
        // a header and a loading row for each group
        assertEquals(listOf(1, 2, 1, 2), types())
        adapter.setGroup1Data(listOf(Task(), Task(), Task()))
        var retried = false
        adapter.setGroup2LoadError { retried = true }
        // Tasks are type 0; a group-2 load error is type 3, whose TaskLoading calls the retry
        // lambda on onReLoad, while headers give a null task.
        assertEquals(listOf(1, 0, 0, 0, 1, 3), types())
        assertEquals(null, adapter.getTask(0))
        assertEquals(null, adapter.getTask(4))
        val error = adapter.getTask(5) as TaskFragment.TaskLoading
        assertFalse(error.isLoading)
        error.onReLoad()
        assertTrue(retried)
        adapter.setGroup2Data(listOf(Task(), Task()))
        assertEquals(listOf(1, 0, 0, 0, 1, 0, 0), types())
        // getTask answers null past the last row.
        assertEquals(null, adapter.getTask(7))
    }

    @Test
    fun webPagesAreSignedOverAllTheirParameters() {
        app.logined("tok-9")
        val signed = addSystemParamsAndSign("http://app.example/views/a.html?x=1&y=two")
        val (host, query) = signed.split("?", limit = 2)
        assertEquals("http://app.example/views/a.html", host)
        val pairs = query.split("&").map { it.substringBefore("=") to it.substringAfter("=") }
        val params = pairs.toMap()
        assertEquals("1", params["x"])
        assertEquals("two", params["y"])
        assertEquals("101", params["app_id"])
        assertEquals("tok-9", params["token"])
        // The signed text is the other parameters in output order, joined as key=value with &,
        // keyed with a fixed test key; app_id 101 and the login token are added to the query.
        val text = pairs.filter { it.first != "sign" }.joinToString("&") { "${it.first}=${it.second}" }
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("secret".toByteArray(), "HmacSHA256")) }
        assertEquals(mac.doFinal(text.toByteArray()).joinToString("") { String.format("%02x", it) }, params["sign"])
    }
}
