/*
 * Draws a ring and a progress arc that starts at the right-hand side and sweeps clockwise, with a
 * bold percentage in the middle in stroke style. Colours, sizes, max, progress and style come from
 * XML attributes. Every constructor reaches _init, which reads the attributes and then passes the
 * initial progress through setProgress so it is clamped to max. max and progress are accessed
 * under the view's lock, and setProgress redraws through postInvalidate. The other setters only
 * store their value, which appears at the next draw.
 */
package com.bradarix.toutiao.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.Log
import android.view.View

import cn.belmemex.toutiao.R

class IndexIncomeOldView : View {

    /**
     * These are the style values compared in onDraw: 0 draws a stroked arc plus text, and FILL (1)
     * draws a filled wedge. The style attribute defaults to 0.
     */
    var STROKE = 0
        private set
    private lateinit var paint: Paint
    // 画笔颜色
    private var roundColor: Int = 0
    // 画进度的颜色
    private var roundProgressColor: Int = 0
    private var textColor: Int = 0
    private var textSize: Float = 0f
    private var roundWidth: Float = 0f
    private var max = 0
    private var progress: Int = 0
    private var textIsDisplayable: Boolean = false
    private var style: Int = 0
    val FILL = 1

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        _init(context, attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        _init(context, attrs)
    }

    constructor(context: Context?) : this(context, null)

    constructor(context: Context?, attrs: AttributeSet?) : this(context, attrs, 0)

    private fun _init(context: Context?, attrs: AttributeSet?) {
        paint = Paint()
        val mTypedArray = context!!.obtainStyledAttributes(attrs, R.styleable.IndexIncomeOldView)
        //获取自定义属性和默认值
        roundColor = mTypedArray.getColor(R.styleable.IndexIncomeOldView_round_color, Color.RED)
        roundProgressColor = mTypedArray.getColor(R.styleable.IndexIncomeOldView_round_progress_color, Color.GREEN)
        // The text colour defaults to whichever progress colour was just read.
        textColor = mTypedArray.getColor(R.styleable.IndexIncomeOldView_text_color, roundProgressColor)
        textSize = mTypedArray.getDimension(R.styleable.IndexIncomeOldView_text_size, 15f)
        roundWidth = mTypedArray.getDimension(R.styleable.IndexIncomeOldView_round_width, 5f)
        // A missing attribute gives a max of 100, and the default progress of 50 is half of it.
        max = mTypedArray.getInteger(R.styleable.IndexIncomeOldView_max, 100)
        // This value is kept local and applied after max is read, so it is clamped against that
        // max. For example, 150 with a max of 100 becomes 100.
        val progress = mTypedArray.getInteger(R.styleable.IndexIncomeOldView_progress, 50)
        textIsDisplayable = mTypedArray.getBoolean(R.styleable.IndexIncomeOldView_text_is_displayable, true)
        style = mTypedArray.getInt(R.styleable.IndexIncomeOldView_style, 0)
        mTypedArray.recycle()
        setProgress(progress)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val centre = width.toFloat() / 2 //获取圆心的x坐标
        // Subtracting half the stroke width keeps the ring inside the view's width. Both centre
        // coordinates come from the width, so the drawing occupies a square of that side at the
        // top left.
        val radius = centre - roundWidth / 2 //圆环的半径
        paint.color = roundColor //设置圆环的颜色
        paint.style = Paint.Style.STROKE //设置空心
        paint.strokeWidth = roundWidth //设置圆环的宽度
        paint.isAntiAlias = true  //消除锯齿
        canvas.drawCircle(centre, centre, radius, paint)  //画出圆环
        Log.e("log", "" + centre.toString())
        // One Paint is reused, so each stage sets the colour, width and style it needs. The paint
        // is still in stroke style here, and a width of 0 outlines the text as a hairline rather
        // than at ring width.
        paint.strokeWidth = 0f
        paint.color = textColor
        paint.textSize = textSize //设置字体大小
        paint.typeface = Typeface.DEFAULT_BOLD //设置字体
        val percent = (progress.toFloat() / max.toFloat() * 100.0f).toInt()  //中间的进度百分比，先转换成float在进行除法运算，不然都为0
        val textWidth = paint.measureText("$percent%")   //测量字体宽度，我们需要根据字体的宽度设置在圆环中间
        // Text is hidden at 0%. Placing the baseline at the centre plus half the text size roughly
        // centres the text vertically.
        if (textIsDisplayable && percent != 0 && style == STROKE) {
            canvas.drawText("$percent%", centre - textWidth / 2, centre + textSize / 2, paint) //画出进度百分比
        }

        //下面是圆弧，位于外层
        paint.strokeWidth = roundWidth //设置圆环的宽度
        paint.color = roundProgressColor  //设置进度的颜色
        val oval =  RectF(centre - radius, centre - radius, centre + radius, centre + radius)  // 用于定义的圆弧的形状和大小的界限

        when (style) {
            STROKE -> {
                paint.style = Paint.Style.STROKE
                // The arithmetic is integer before the conversion: 50 of 100 gives 180 degrees,
                // and 1 of 3 gives 120.
                val arc = (progress * 360 / max).toFloat()
                canvas.drawArc(oval, 0f, arc, false, paint)  //根据进度画圆弧
            }
            FILL -> {
                paint.style = Paint.Style.FILL_AND_STROKE
                if (progress != 0) {
                    val arc = (progress * 360 / max).toFloat()
                    // Passing true for useCenter joins the arc ends to the centre, so the fill is
                    // a pie wedge.
                    canvas.drawArc(oval, 0f, arc, true, paint)  //根据进度画圆弧
                }
            }
        }
    }

    @Synchronized
    fun getMax(): Int {
        return max
    }

    /**
     * 设置进度的最大值
     */
    @Synchronized
    fun setMax(max: Int) {
        // Progress is not re-clamped here, so lowering max leaves a larger progress in place until
        // setProgress runs again.
        if (max < 0) {
            throw IllegalArgumentException("max not less than 0")
        }
        this.max = max
    }
    @Synchronized
    fun getProgress(): Int {
        return progress
    }

    /**
     * 设置进度，此为线程安全控件，由于考虑多线的问题，需要同步
     * 刷新界面调用postInvalidate()能在非UI线程刷新
     */
    @Synchronized
    fun setProgress(progress: Int) {

        var pSet = progress
        if (pSet < 0) {
            throw IllegalArgumentException("progress not less than 0")
        }
        // Values above max are clamped rather than rejected. For example, 120 with a max of 100
        // stores 100 and redraws.
        if (pSet > max) {
            pSet = max
        }
        if (pSet <= max) {
            this.progress = pSet
            postInvalidate()
        }

    }

    fun getCircleColor(): Int {
        return roundColor
    }

    /**
     * This setter and the ones after it do not invalidate the view, so the change shows only at
     * the next redraw.
     */
    fun setCircleColor(circleColor: Int) {
        roundColor = circleColor
    }

    fun getCircleProgressColor(): Int {
        return roundProgressColor
    }

    fun setCircleProgressColor(circleProgressColor: Int) {
        roundProgressColor = circleProgressColor
    }

    fun getTextColor(): Int {
        return textColor
    }

    fun setTextColor(textColor: Int) {
        this.textColor = textColor
    }

    fun getTextSize(): Float {
        return textSize
    }

    fun setTextSize(textSize: Float) {
        this.textSize = textSize
    }

    fun getRoundWidth(): Float {
        return roundWidth
    }

    fun setRoundWidth(roundWidth: Float) {
        this.roundWidth = roundWidth
    }

}
