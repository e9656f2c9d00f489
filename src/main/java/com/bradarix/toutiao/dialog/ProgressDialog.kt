/*
 * A DialogFragment that shows an optional progress message and reports user cancellation through a
 * callback. The message can be stored through msgS or msgRes before any view exists; onCreateView
 * resolves it and applies it, and later setMsg calls update the view directly. The isShowed flag
 * makes repeated show calls re-show the existing dialog instead of adding the fragment again, and
 * onDismiss clears it.
 */
package com.bradarix.toutiao.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import cn.belmemex.toutiao.R

/**
 * 进度显示Diailog
 */
class ProgressDialog : DialogFragment() {


    /**
     * Null until onCreateView runs, so setMsg before then only stores the text.
     */
    var tvMsg: TextView? = null
    /**
     * Set by show and cleared in onDismiss; it decides whether show adds the fragment and whether
     * cancel() acts.
     */
    var isShowed: Boolean = false
    /**
     * Returned unchanged by later transaction-based show calls while the dialog is shown.
     */
    var backStackId: Int = 0
    var msgS: String? = null
    var msgRes: Int = 0
    /**
     * Runs when the user cancels the dialog.
     */
    var onCancelListener: (() -> Unit)? = null

    /**
     * A touch outside does not cancel the default dialog; the title is removed in onCreateView.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setCanceledOnTouchOutside(false)

        return dialog
    }


    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val inflate = inflater!!.inflate(R.layout.fragment_dialog_progress, container, false)

        if (inflate != null) {
            this.tvMsg = inflate.findViewById<TextView>(R.id.progressMsg)
            this.tvMsg?.visibility = View.GONE
            // The resource is only used when no string is set, so the string wins: with msgRes set
            // and msgS "Loading", the view shows "Loading".
            if (msgRes != 0) {
                if (TextUtils.isEmpty(msgS)) {
                    msgS = inflate.context.getString(msgRes)
                }
            }
            if (!TextUtils.isEmpty(msgS)) {
                this.tvMsg?.visibility = View.VISIBLE
                this.tvMsg?.text = msgS
            }

        }


        return inflate
    }


    fun setMsg(msg: String?) {
        msgS = msg
        if (TextUtils.isEmpty(msgS)) {
            tvMsg?.text = ""
            tvMsg?.visibility = View.GONE
        } else {
            tvMsg?.text = msg
            tvMsg?.visibility = View.VISIBLE
        }
    }
    /**
     * A value of 0 clears the message. Otherwise the string is looked up through the context.
     * Before attach the context is null, so setMsg(null) hides the text.
     */
    fun setMsg(msg: Int) {
        msgRes = msg
        if (msgRes != 0) {
            setMsg(context?.getString(msgRes))
        } else {
            msgS = null
            tvMsg?.visibility = View.GONE
        }
    }

    override fun show(manager: FragmentManager?, tag: String?) {
        if (isShowed) {
            dialog?.show()
        } else {
            super.show(manager, tag)
            isShowed = true
        }
    }

    override fun show(transaction: FragmentTransaction?, tag: String?): Int {
        if (isShowed) {
            dialog?.show()
        } else {
            this.backStackId = super.show(transaction, tag)
            isShowed = true
        }
        return this.backStackId
    }

    /**
     * Runs when the dialog is cancelled by the back key or by cancel(), not on a plain dismiss.
     */
    override fun onCancel(dialog: DialogInterface?) {
        super.onCancel(dialog)
        onCancelListener?.invoke()
    }

    override fun onDismiss(dialog: DialogInterface?) {
        // Reset first so that a later show adds the fragment again.
        isShowed = false
        super.onDismiss(dialog)
    }

    fun cancel() {
        if(isShowed){
            dialog?.cancel()
        }
    }
}
