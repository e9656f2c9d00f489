/*
 * Draws a circular progress badge: concentric rings, an arc whose sweep follows progress against
 * max, a filled centre disc, a bitmap and the app label. Setting progress redraws the view through
 * postInvalidate. The two animation methods drive that same setter through ObjectAnimator on the
 * "progress" property. They share one anim slot, so each call stops the previous animation before
 * starting its own.
 */
package com.bradarix.toutiao.widget

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import cn.belmemex.toutiao.R

import com.bradarix.applibs.utils.addAnimationEndListener

class IndexIncomeView : View {

    /**
     * Upper bound for progress and the denominator of the arc sweep; negatives are rejected.
     */
    var max: Int = 100
        @Synchronized get
        @Synchronized set(value) {
            if (value < 0) {
                throw IllegalArgumentException("max not less than 0")
            }
            field = value
        }

    /**
     * The one animation currently driving progress, replaced on every animation call.
     */
    private var anim: Animator? = null

    /**
     * The property name "progress" lets ObjectAnimator call this setter. Values above max are
     * clamped down to max. postInvalidate allows the call from a non-UI thread.
     */
    var progress: Int = 0
        @Synchronized get
        @Synchronized set(progress) {
            var progress = progress
            if (progress < 0) {
                throw IllegalArgumentException("progress not less than 0")
            }
            if (progress > max) {
                progress = max
            }
            if (progress <= max) {
                field = progress
                postInvalidate()
            }
        }

    private var backgroundColor_ = Color.parseColor("#A1291B")
    private var roundWidth = 5f
    private var roundOutsideWidth = 7f
    private var roundColor = Color.parseColor("#FEED5C")
    private var roundOutsideColor = Color.parseColor("#D44633")
    private lateinit var img: Bitmap
    private lateinit var appName: String
    private lateinit var paint: Paint
    private var textSizeAppName = 16f
    private var textColorAppName = Color.parseColor("#E70C1D")
    /**
     * Count of whole hundreds already shown by setProgressForAnimByWorth; it only ever grows.
     */
    private var nowWorth: Int = 0

    constructor(context: Context?) : this(context, null)
    constructor(context: Context?, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        _init(context, attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int)
        : super(context, attrs, defStyleAttr, defStyleRes) {
        _init(context, attrs)
    }

    private fun _init(context: Context?, attrs: AttributeSet?) {
        paint = Paint()
        img = BitmapFactory.decodeResource(context!!.resources,
                R.drawable.index_income_money_img)
        appName = context.getString(context.applicationInfo.labelRes)
        val fontScale = context.resources.displayMetrics.scaledDensity
        // Converts 12 scaled pixels to pixels, plus 0.5; with scaledDensity 2 this gives 24.5.
        textSizeAppName = 0.5f + 12f * fontScale
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // 2.toFloat() makes this float division, so a width of 200 gives 100f. The vertical centre
        // is also taken from width, so the layout assumes a square view.
        val centre = width / 2.toFloat()
        // 外侧圆
        val outSideradius = centre - roundOutsideWidth / 2
        paint.reset()
        paint.color = roundOutsideColor
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = roundOutsideWidth
        paint.isAntiAlias = true
        canvas?.drawCircle(centre, centre, outSideradius, paint)
        //内侧圆形
        val radius = centre - roundOutsideWidth - roundOutsideWidth / 2
        paint.color = backgroundColor_
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = roundOutsideWidth
        paint.isAntiAlias = true
        canvas?.drawCircle(centre, centre, radius, paint)

        paint.color = roundColor
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = roundOutsideWidth
        paint.isAntiAlias = true

        val oval = RectF(centre - radius, centre - radius, centre
                + radius, centre + radius)
        // Integer arithmetic: progress 37 with max 100 gives 13320 / 100 = 133 degrees. The sweep
        // runs clockwise from the 3 o'clock position.
        canvas?.drawArc(oval, 0f, (360 * progress / max).toFloat(), false, paint) // 根据进度画圆弧

        //画中心的圆形背景
        val rectRound = centre - roundOutsideWidth - roundOutsideWidth - roundWidth / 2
        paint.color = roundColor
        paint.style = Paint.Style.FILL
        paint.strokeWidth = roundWidth
        paint.isAntiAlias = true
        canvas?.drawCircle(centre, centre, rectRound, paint)

        //画边缘圆圈
        val rectRoundSide = centre - roundOutsideWidth - roundOutsideWidth - roundWidth / 2
        paint.color = roundOutsideColor
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = roundWidth
        paint.isAntiAlias = true
        canvas?.drawCircle(centre, centre, rectRoundSide, paint)

        //画图像
        paint.reset()
        val imgW = img.width
        // The bitmap is centred horizontally, and its top edge sits on the centre line, so it
        // fills the lower half.
        canvas?.drawBitmap(img, centre - (imgW / 2), centre, paint)

        //画文字
        paint.reset()
        paint.isFakeBoldText = true
        paint.textSize = textSizeAppName
        paint.color = textColorAppName
        val textW = paint.measureText(appName)
        val fontMetrics = paint.fontMetrics
        val textH = textSizeAppName / 2
        // The baseline sits half a text size above centre, putting the label in the upper half
        // over the bitmap.
        canvas?.drawText(appName, centre - (textW / 2), centre - textH, paint)
    }

    @Synchronized
    fun setProgressForAnim(progress: Int, onAddOne: () -> Unit = {}, onAnimEnd: () -> Unit = {}) {

        // Targets are clamped to 100 here, not to max.
        val newProgress = if (progress > 100) 100 else progress
        if (newProgress == this.progress) {
            onAnimEnd.invoke()
        } else if (newProgress > this.progress) {
            anim?.cancel()
            anim = ObjectAnimator.ofInt(this, "progress", this.progress, newProgress).addAnimationEndListener {
                onAnimEnd.invoke()
            }
            anim?.start()
        } else {
            anim?.cancel()
            val a1 = ObjectAnimator.ofInt(this, "progress", this.progress, 100).addAnimationEndListener {
                onAddOne.invoke()
            }
            val a2 = ObjectAnimator.ofInt(this, "progress", 0, newProgress).addAnimationEndListener {
                onAnimEnd.invoke()
            }
            val animatorSet = AnimatorSet()
            animatorSet.play(a1).before(a2)
            animatorSet.addAnimationEndListener {
                onAnimEnd.invoke()
            }
            anim = animatorSet
            anim?.start()
        }
    }

    @Synchronized
    fun setProgressForAnimByWorth(worth: Int, onAddOne: () -> Unit = {}, onAnimEnd: () -> Unit = {}) {
        var newWorth = worth
        // The value is split into whole hundreds and a remainder; 250 gives 2 and 50.
        val newNowWorth = newWorth / 100
        newWorth %= 100
        // Only a rise in the hundreds plays a full lap before the remainder; otherwise progress
        // moves straight to the remainder.
        if (newNowWorth > nowWorth) {
            nowWorth = newNowWorth
            // end() jumps the running animation to its final value, so a1 starts from the settled
            // progress.
            anim?.end()
            val a1 = ObjectAnimator.ofInt(this, "progress", progress, 100).addAnimationEndListener {
                onAddOne.invoke()
            }
            val a2 = ObjectAnimator.ofInt(this, "progress", 0, newWorth).addAnimationEndListener {
                onAnimEnd.invoke()
            }
            val animatorSet = AnimatorSet()
            animatorSet.play(a1).before(a2)
            animatorSet.addAnimationEndListener {
                onAnimEnd.invoke()
            }
            anim = animatorSet
            anim?.start()
        } else {
            anim?.end()
            anim = ObjectAnimator.ofInt(this, "progress", progress, newWorth).addAnimationEndListener {
                onAnimEnd.invoke()
            }
            anim?.start()
        }
    }

}
