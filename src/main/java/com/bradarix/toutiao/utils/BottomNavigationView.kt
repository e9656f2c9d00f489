/*
 * Turns off the shifting and scaling effects of the support library's BottomNavigationView by
 * writing its private fields through reflection. Both functions read the first child as the menu
 * view, clear its mShiftingMode, then walk each item and re-apply its checked state so it redraws.
 * disableAllAnimation goes further: it zeroes each item's shift amount, sets both scale factors to
 * 1, matches the large label's size to the small one, and restyles the checked item. Both return
 * the receiver for chaining. A missing or inaccessible field only prints a stack trace, and fields
 * written before it stay written.
 */
package com.bradarix.toutiao.utils

import android.annotation.SuppressLint
import android.support.design.internal.BottomNavigationItemView
import android.support.design.internal.BottomNavigationMenuView
import android.support.design.widget.BottomNavigationView
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

/**
 * 禁用底部导航栏BottomNavigationView的动画
 */

@SuppressLint("RestrictedApi")
fun BottomNavigationView.disableShiftMode(): BottomNavigationView{
    // The cast assumes the menu view is the first child. Any other layout throws
    // ClassCastException, which neither catch clause handles.
    val menuView = this.getChildAt(0) as BottomNavigationMenuView
    try {
        // Names are looked up on the runtime class, so they must match the support library in use.
        // A missing name lands in the NoSuchFieldException branch.
        val shiftingMode = menuView.javaClass.getDeclaredField("mShiftingMode")
        shiftingMode.isAccessible = true
        shiftingMode.setBoolean(menuView, false)
        shiftingMode.isAccessible = false
        // Each child is cast to BottomNavigationItemView, so every child must be one.
        for (i in 0 until menuView.childCount) {
            val item = menuView.getChildAt(i) as BottomNavigationItemView
            //set once again checked value, so view will be updated
            item.setShiftingMode(false)
            val itemData = item.itemData
            item.setChecked(itemData.isChecked)
        }
    } catch (e: NoSuchFieldException) {
        e.printStackTrace()
    } catch (e: IllegalAccessException) {
        e.printStackTrace()
    }

    // Returning the receiver lets the call be chained.
    return this

}//BottomNavigationView.disableShiftMode

@SuppressLint("RestrictedApi")
fun BottomNavigationView.disableAllAnimation():BottomNavigationView{
    val menuView = this.getChildAt(0) as BottomNavigationMenuView
    try {
        val shiftingMode = menuView.javaClass.getDeclaredField("mShiftingMode")
        shiftingMode.isAccessible = true
        shiftingMode.setBoolean(menuView, false)
        shiftingMode.isAccessible = false
        for (i in 0 until menuView.childCount) {
            val item = menuView.getChildAt(i) as BottomNavigationItemView
            item.setShiftingMode(false)

            // set once again checked value, so view will be updated
            val impl = item.getItemData()
            item.setChecked(impl.isChecked())
            //改变mShiftAmount值为0
            val mShiftAmount = item.javaClass.getDeclaredField("mShiftAmount")
            mShiftAmount.isAccessible = true
            mShiftAmount.setInt(item, 0)

            //设置mScaleUpFactor为1,按钮不缩放
            val mScaleUpFactor = item.javaClass.getDeclaredField("mScaleUpFactor")
            mScaleUpFactor.isAccessible = true
            mScaleUpFactor.setFloat(item, 1f)

            //设置mScaleDownFactor为1,按钮不缩放
            val mScaleDownFactor = item.javaClass.getDeclaredField("mScaleDownFactor")
            mScaleDownFactor.isAccessible = true
            mScaleDownFactor.setFloat(item, 1f)

            val mLargeLabelF = item.javaClass.getDeclaredField("mLargeLabel")
            val mSmallLabelF = item.javaClass.getDeclaredField("mSmallLabel")
            mLargeLabelF.isAccessible = true
            mSmallLabelF.isAccessible = true
            val mLargeLabel = mLargeLabelF.get(item) as TextView
            val mSmallLabel = mSmallLabelF.get(item) as TextView

            // textSize is in pixels, so it is written back with COMPLEX_UNIT_PX. Written as sp,
            // 36px would grow to 108px on a density-3 screen.
            val mSmallLabelSize = mSmallLabel.textSize

            //设置mLargeLabel的字体等于mSmallLabel的字体
            mLargeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSmallLabelSize)

            // Only the checked item has its layout rewritten. Unchecked items keep the positions
            // the view gave them.
            if (impl.isChecked()) {

                val mIconF = item.javaClass.getDeclaredField("mIcon")
                mIconF.isAccessible = true
                val mIcon = mIconF.get(item) as ImageView

                val mDefaultMarginF = item.javaClass.getDeclaredField("mDefaultMargin")
                mDefaultMarginF.isAccessible = true
                // The field is read boxed and cast to Int. It becomes the icon's top margin.
                val mDefaultMargin = mDefaultMarginF.get(item) as Int

                val iconParams = mIcon.getLayoutParams() as FrameLayout.LayoutParams
                // Centering at the top with the default margin places the checked icon without any
                // extra offset.
                iconParams.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
                iconParams.topMargin = mDefaultMargin
                mIcon.setLayoutParams(iconParams)


                // Hiding the large label and showing the small one makes the checked item display
                // the same label view as unchecked items.
                mLargeLabel.setVisibility(View.INVISIBLE)
                mSmallLabel.setVisibility(View.VISIBLE)

                //处理label的大小,按钮不缩放
                mLargeLabel.setScaleX(1f)
                mLargeLabel.setScaleY(1f)
                mSmallLabel.setScaleX(1f)
                mSmallLabel.setScaleY(1f)

                // Refreshes the drawable state so the item redraws with its changed params and
                // visibility.
                item.refreshDrawableState()
            }
        }
    } catch (e: NoSuchFieldException) {
        e.printStackTrace()
    } catch (e: IllegalAccessException) {
        e.printStackTrace()
    }
    return this
}
