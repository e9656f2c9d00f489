/*
 * Keeps a set of RadioButtons mutually exclusive without a RadioGroup view. The first button is
 * checked as soon as any button exists. RxBinding listeners record whichever button becomes
 * checked in selectRadioButton and uncheck all the others.
 */
package com.bradarix.toutiao.utils

import android.widget.RadioButton
import com.jakewharton.rxbinding2.widget.RxCompoundButton

class RadioGroupU(vararg radioButton: RadioButton) {

    private val radioButtons: MutableList<RadioButton> = ArrayList()

    var selectRadioButton: RadioButton? = null
        private set

    fun addRadioButton(radioButton: RadioButton): RadioGroupU {
        // Adding the same button twice is ignored, so it is never listed twice.
        if (!radioButtons.contains(radioButton)) {
            radioButtons.add(radioButton)
        }
        clearInit()
        return this
    }

    init {
        radioButtons.addAll(radioButton.toList())
        clearInit()
    }

    /**
     * 清除所有的选中，选中第一个
     */
    private fun clearInit() {
        // Runs only while nothing is selected, so adding buttons later does not reset the current
        // choice.
        if (selectRadioButton == null && radioButtons.size > 0) {
            selectRadioButton = radioButtons[0]
            selectRadioButton?.isChecked = true
            for (radioButton in radioButtons) {
                if (radioButton != selectRadioButton) {
                    radioButton.isChecked = false
                }
            }
        }
        regLis()
    }

    private fun regLis() {
        for (radioButton in radioButtons) {
            RxCompoundButton.checkedChanges(radioButton).subscribe {
                if (it) {
                    // Only a check updates the selection; unchecking the others here emits false
                    // and is skipped.
                    selectRadioButton = radioButton
                    for (r in radioButtons) {
                        if (r != radioButton) {
                            r.isChecked = false
                        }
                    }
                }
            }
        }
    }

}
