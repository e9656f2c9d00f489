/*
 * Collects a contact entry and a feedback text and submits them through UserServices.sendFeedback
 * when the submit button is clicked. Clicks first pass through filterForCheckTextViewTextNotNull,
 * which is checked against the feedback field only. Clicks that get through read both fields and
 * start the request. On success the screen shows a toast and calls setSubmitOK; on failure the
 * error goes to handleRxRetrofitError1.
 */
package com.bradarix.toutiao.fragments.maintab.user

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import cn.belmemex.toutiao.R
import com.bradarix.applibs.framework.AppBaseSubmitFragment
import com.bradarix.applibs.utils.callNetData
import com.bradarix.applibs.utils.clicksNDBL
import com.bradarix.applibs.utils.createServices
import com.bradarix.applibs.utils.filterForCheckTextViewTextNotNull
import com.bradarix.applibs.utils.observeOnAndroidMain
import com.bradarix.applibs.utils.showToast
import com.bradarix.toutiao.dialog.hideProgress
import com.bradarix.toutiao.dialog.showProgress
import com.bradarix.toutiao.httpapis.UserServices
import com.bradarix.toutiao.utils.handleRxRetrofitError1

class ProblemFeedbackFragment : AppBaseSubmitFragment() {
    override fun getTitleResOnRunOnlyOneFragmentActivity(): Int = R.string.problem_feedback_title
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_problem_feedback, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val button = getView()!!.findViewById<Button>(R.id.btnSetSubmit)
        button.clicksNDBL(this)
                .filterForCheckTextViewTextNotNull(this, getView()!!.findViewById<EditText>(R.id.etProblemFeedback))
                .subscribe {
                    // Both fields are read at click time, so the latest edits are sent. The
                    // contact field has no check here and can be sent as an empty string.
                    val conn = getView()!!.findViewById<EditText>(R.id.etConn).text.toString()
                    val feedBack = getView()!!.findViewById<EditText>(R.id.etProblemFeedback).text.toString()
                    this.createServices(UserServices::class.java).showProgress(this)
                            .callNetData { it.sendFeedback(conn, feedBack) }
                            .observeOnAndroidMain()
                            .hideProgress(this)
                            .subscribe({
                                this.showToast(R.string.problem_feedback_submit_ok_toast)
                                // It runs only after the success toast; the failure branch never
                                // calls it.
                                setSubmitOK()
                            }) {
                                handleRxRetrofitError1(it)
                            }

                }
    }

}
