/*
 * Draws a circular progress ring: a background arc, a foreground arc swept in proportion to value
 * over maximum, an optional small ring at the arc's leading end, and value, unit and hint text at
 * the centre. The constructor reads styling from XML attributes, and initPaint then builds the
 * paints from it. onSizeChanged derives the centre, radii and arc bounds from the view size, and
 * getPointPos turns arc angles into points on that circle for the gradient shader and the end
 * ring. Setters return the view for chaining and change state that onDraw reads on the next
 * redraw.
 */
package com.velvotro.paperscan.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Point
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import com.velvotro.paperscan.R
import com.velvotro.paperscan.utils.Utils
import java.text.DecimalFormat

/**
 * 自定义带文字圆环
 */
class MyCircleProgressView : View {
    /**
     * Fallbacks used by initAttrs when an attribute is absent; the dimension defaults are raw
     * pixels, because getDimension returns its default unscaled.
     */
    private val SHOW_VALUE = true

    private val DEFAULT_DIGIT = 2

    private val DEFAULT_CIR_WIDTH = 15f

    private val DEFAULT_BGCIR_WIDTH = 14f

    private val DEFAULT_MAX_VALUE = 100f

    private val DEFAULT_START_ANGLE = 270f

    private val DEFAULT_SWEEP_ANGLE = 360f

    private val DEFAULT_VALUE_SIZE = 15f

    private val DEFAULT_UNIT_SIZE = 8f

    private val DEFAULT_HINT_SIZE = 10f


    /**
     * Blur radius passed to setShadowLayer; it is read with getFloat, so unlike the widths it is
     * not converted from dimension units.
     */
    private val DEFAULT_SHADOW_SIZE = 10f

    private var DEFAULT_SMALL_CIR_ENABLE = false

    private val DEFAULT_SMALL_CIR_WIDTH = 18f

    private var DEFAULT_VALUE = 0f

    private var ANTI_ALIAS = false

    private var SHADOW_SHOW = false

    private var IS_GRADIENT = false

    // 数值小数点控制
    private var mDigit: Int = 0

    // 显示中间文字
    private var mShowValue: Boolean = false

    private var mGradientColorsResId: Int = 0

    // 小圆点
    private var smallCirEnable: Boolean = false

    // 抗锯齿
    private var antiAlias: Boolean = false

    /**
     * Degrees as drawArc uses them: 0 is the 3 o'clock point and angles grow clockwise, so the
     * default 270 starts at the top.
     */
    private var mStartAngle: Float = 0.toFloat()

    private var mSweepAngle: Float = 0.toFloat()

    private var radius: Float = 0.toFloat()

    /**
     * Radius of the arc's stroke centre line; it equals half the width of mRectF, so getPointPos
     * lands on the drawn arc.
     */
    private var mOuterRadius: Float = 0.toFloat()

    private var mSmallCirRadius: Float = 0.toFloat()

    /**
     * Fraction of mSweepAngle that is filled; it is not clamped, so a value above the maximum
     * sweeps past mSweepAngle.
     */
    private var mPercent: Float = 0.toFloat()

    private var mBgCirColor: Int = 0

    private var mBgCirWidth: Float = 0.toFloat()

    private var mCirColor: Int = 0

    private var mCirWidth: Float = 0.toFloat()


    private var mShadowColor: Int = 0
    private var mShadowIsShow: Boolean = false
    private var mShadowSize: Float = 0.toFloat()

    private var mValue: Float = DEFAULT_VALUE

    private var mMaxValue: Float = 100f

    private var mValueSize: Float = 0.toFloat()

    private var mValueColor: Int = 0

    private var mSmallCirColor: Int = 0

    private var mSmallCirWidth: Float = 0.toFloat()

    /**
     * Only the first two entries are read, so any replacement array needs at least two colours.
     */
    private var mGradientColors: IntArray

    /**
     * Replaced in initAttrs by getString, which gives null when the attribute is absent, and then
     * no unit is drawn.
     */
    private var mUnit: String? = "%"

    private var mUnitSize: Float = 0.toFloat()

    private var mUnitColor: Int = 0

    private var mHint: String? = null
    private var mHintSize: Float = 0.toFloat()
    private var mHintColor: Int = 0

    private var isGradient: Boolean = false
    private lateinit var mCirPaint: Paint
    private lateinit var mBgCirPaint: Paint
    private lateinit var mHintPaint: TextPaint
    private lateinit var mValuePaint: TextPaint
    private lateinit var mUnitPaint: TextPaint
    private lateinit var mSmallCirPaint: Paint
    private  var mLinearGradient: LinearGradient? = null;

    /**
     * Half the full view size, so padding moves the ring's size but not its centre.
     */
    private val centerPosition = Point()

    private val mRectF = RectF()


    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // Draws through a software layer, which setShadowLayer on the arc paint needs under
        // hardware acceleration on older platform versions.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        // Default gradient colours, assigned here because the field has no initializer; initAttrs
        // replaces them when a colour array resource is given.
        mGradientColors = intArrayOf(resources.getColor(R.color.color_ff0078ff), resources.getColor(R.color.color_00a2ff))
        initAttrs(attrs, context)
        initPaint()
    }

    private fun initAttrs(attrs: AttributeSet, context: Context) {
        // The numeric indices below are positions in the MyCircleProgressView styleable array and
        // must match the order of its declared attributes.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.MyCircleProgressView)
        antiAlias = typedArray.getBoolean(0, ANTI_ALIAS)
        mDigit = typedArray.getInt(1, DEFAULT_DIGIT)

        mBgCirColor = typedArray.getColor(7, Color.GRAY)

        mBgCirWidth = typedArray.getDimension(8, DEFAULT_BGCIR_WIDTH)
        mCirColor = typedArray.getColor(9, Color.YELLOW)

        mCirWidth = typedArray.getDimension(10, DEFAULT_CIR_WIDTH)
        smallCirEnable = typedArray.getBoolean(17, DEFAULT_SMALL_CIR_ENABLE)
        mSmallCirColor = typedArray.getColor(16, resources.getColor(R.color.white))
        mSmallCirWidth = typedArray.getDimension(18, DEFAULT_SMALL_CIR_WIDTH)
        // The small ring is stroked, so its outer edge reaches mSmallCirRadius plus mSmallCirWidth
        // / 2, which is mCirWidth / 2 plus Utils.dip2px(context, 1f) from the arc's centre line.
        mSmallCirRadius = (mCirWidth / 2 + Utils.dip2px(context, 1f)) - (mSmallCirWidth / 2)
        mValue = typedArray.getFloat(24, DEFAULT_VALUE)
        mMaxValue = typedArray.getFloat(11, DEFAULT_MAX_VALUE)
        mStartAngle = typedArray.getFloat(19, DEFAULT_START_ANGLE)
        mSweepAngle = typedArray.getFloat(20, DEFAULT_SWEEP_ANGLE)

        mValueSize = typedArray.getDimension(26, DEFAULT_VALUE_SIZE)

        mValueColor = typedArray.getColor(25, Color.BLACK)

        mHint = typedArray.getString(3)
        mHintSize = typedArray.getDimension(5, DEFAULT_HINT_SIZE)
        mHintColor = typedArray.getColor(4, Color.GRAY)
        mUnit = typedArray.getString(21)
        mUnitSize = typedArray.getDimension(23, DEFAULT_UNIT_SIZE)
        mUnitColor = typedArray.getColor(22, Color.GRAY)

        mShadowColor = typedArray.getColor(12, Color.BLACK)
        mShadowIsShow = typedArray.getBoolean(13, SHADOW_SHOW)
        mShadowSize = typedArray.getFloat(14, DEFAULT_SHADOW_SIZE)

        isGradient = typedArray.getBoolean(6, IS_GRADIENT)
        mGradientColorsResId = typedArray.getResourceId(2, 0)
        if (mGradientColorsResId != 0) {
            mGradientColors = resources.getIntArray(mGradientColorsResId)
        }

        mShowValue = typedArray.getBoolean(15, SHOW_VALUE)
        typedArray.recycle()
        // Computed after both value and maximum are read, since it depends on both.
        mPercent = mValue / mMaxValue
    }

    private fun initPaint() {
        mCirPaint = Paint()
        mCirPaint.isAntiAlias = antiAlias
        mCirPaint.style = Paint.Style.STROKE
        mCirPaint.strokeWidth = mCirWidth
        mCirPaint.strokeCap = Paint.Cap.ROUND
        mCirPaint.color = mCirColor

        mBgCirPaint = Paint()
        mBgCirPaint.isAntiAlias = antiAlias
        mBgCirPaint.style = Paint.Style.STROKE
        mBgCirPaint.strokeWidth = mBgCirWidth
        mBgCirPaint.strokeCap = Paint.Cap.ROUND
        mBgCirPaint.color = mBgCirColor

        mSmallCirPaint = Paint()
        mSmallCirPaint.isAntiAlias = antiAlias
        mSmallCirPaint.style = Paint.Style.STROKE
        mSmallCirPaint.strokeWidth = mSmallCirWidth
        mSmallCirPaint.color = mSmallCirColor

        mValuePaint = TextPaint()
        mValuePaint.isAntiAlias = antiAlias
        mValuePaint.textSize = mValueSize
        mValuePaint.color = mValueColor
        // The value paint is centre-aligned, so text is centred on the x it is drawn at, while the
        // unit paint is left-aligned so the unit starts where it is placed.
        mValuePaint.textAlign = Paint.Align.CENTER
        //paint加粗
        mValuePaint.typeface = Typeface.DEFAULT_BOLD

        mHintPaint = TextPaint()
        mHintPaint.isAntiAlias = antiAlias
        mHintPaint.textSize = mHintSize
        mHintPaint.color = mHintColor
        mHintPaint.textAlign = Paint.Align.CENTER

        mUnitPaint = TextPaint()
        mUnitPaint.isAntiAlias = antiAlias
        mUnitPaint.textSize = mUnitSize
        mUnitPaint.color = mUnitColor
        mUnitPaint.textAlign = Paint.Align.LEFT

    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        centerPosition.x = w / 2
        centerPosition.y = h / 2
        val maxCirWidth = Math.max(mCirWidth, mBgCirWidth)
        // Leaves room for the wider stroke on both sides; for a 300x200 view with no padding and a
        // 15px stroke, radius = min(270, 170) / 2 = 85.
        radius = Math.min(w - paddingLeft - paddingRight - 2 * maxCirWidth,
                h - paddingBottom - paddingTop - 2 * maxCirWidth) / 2
        // Continuing the example, mOuterRadius is 92.5 and the stroke reaches 92.5 + 7.5 = 100,
        // exactly half the 200px height.
        mOuterRadius = radius + maxCirWidth / 2
        mRectF.left = centerPosition.x - radius - maxCirWidth / 2
        mRectF.top = centerPosition.y - radius - maxCirWidth / 2
        mRectF.right = centerPosition.x + radius + maxCirWidth / 2
        mRectF.bottom = centerPosition.y + radius + maxCirWidth / 2
        // The shader depends on centre, radius and the current percent, so it is rebuilt here and
        // whenever the percent, the colours or the gradient flag change.
        if (isGradient) {
            linearGradientCircle()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Text is drawn first, so the arcs and the small ring paint over it where they overlap.
        drawText(canvas)
        drawCircle(canvas)
        if (smallCirEnable) {
            drawSmallCircle(canvas)
        }
    }

    private fun drawText(canvas: Canvas?) {
        if (null != canvas) {
            if (mShowValue) {
                // The baseline sits on the centre y, so the value digits rise above the centre.
                canvas.drawText(roundByScale(mValue.toDouble(), mDigit), centerPosition.x.toFloat(), centerPosition.y.toFloat(), mValuePaint)
            }
            if (null != mUnit && "" != mUnit) {
                // Starts the unit half the formatted value's width right of centre, which is the
                // right edge of the centred value text.
                canvas.drawText(mUnit.toString(), centerPosition.x + mValuePaint.measureText(roundByScale(mValue.toDouble(), mDigit)) / 2, centerPosition.y.toFloat(), mUnitPaint)
            }

            if (null != mHint && "" != mHint) {
                // ascent() is negative, so this baseline puts the hint's top about 3px below the
                // value's baseline.
                canvas.drawText(mHint!!, centerPosition.x.toFloat(), centerPosition.y - mHintPaint.ascent() + 3, mHintPaint)
            }
        }
    }


    /**
     * Returns the point on the circle of radius mOuterRadius at the given drawArc angle; for 45 it
     * gives (cx + R·sin45°, cy + R·cos45°), the lower right, as y grows downward.
     */
    private fun getPointPos(angle: Float): FloatArray {
        var angle = angle.toDouble()
        var x: Float? = null
        var y: Float? = null
        val pointPos = FloatArray(2)
        // Negative angles count back from 360, e.g. -90 is 270, the top point.
        angle = (angle % 360 + 360) % 360
        // After normalising, the angle lies in [0, 360), so one of these branches always sets x
        // and y, and the !! below never sees null.
        if (angle >= 0 && angle <= 90) {
            x = (centerPosition.x + mOuterRadius * Math.sin((90 - angle) * Math.PI / 180)).toFloat()
            y = (centerPosition.y + mOuterRadius * Math.cos((90 - angle) * Math.PI / 180)).toFloat()
        } else if (angle >= 90 && angle <= 180) {
            x = (centerPosition.x - mOuterRadius * Math.cos((180 - angle) * Math.PI / 180)).toFloat()
            y = (centerPosition.y + mOuterRadius * Math.sin((180 - angle) * Math.PI / 180)).toFloat()
        } else if (angle >= 180 && angle <= 270) {
            x = (centerPosition.x - mOuterRadius * Math.sin((270 - angle) * Math.PI / 180)).toFloat()
            y = (centerPosition.y - mOuterRadius * Math.cos((270 - angle) * Math.PI / 180)).toFloat()
        } else if (angle >= 270 && angle <= 360) {
            x = (centerPosition.x + mOuterRadius * Math.sin((angle - 270) * Math.PI / 180)).toFloat()
            y = (centerPosition.y - mOuterRadius * Math.cos((angle - 270) * Math.PI / 180)).toFloat()
        }
        // The exact cardinal angles are set directly, so no small sin or cos residue is left in
        // the coordinate.
        if (angle == 90.0) {
            x = centerPosition.x.toFloat()
            y = centerPosition.y + mOuterRadius
        } else if (angle == 180.0) {
            x = centerPosition.x - mOuterRadius
            y = centerPosition.y.toFloat()
        } else if (angle == 270.0) {
            x = centerPosition.x.toFloat()
            y = centerPosition.y - mOuterRadius
        } else if (angle == 360.0) {
            x = centerPosition.x + mOuterRadius
            y = centerPosition.y.toFloat()
        }
        pointPos[0] = x!!
        pointPos[1] = y!!
        return pointPos
    }

    /**
     * Builds a gradient running from the arc's start point to its current end point, clamped to
     * the end colours beyond them; with start 270, sweep 360 and percent 0.5 the end angle 450
     * becomes 90, giving a top-to-bottom gradient.
     */
    private fun linearGradientCircle() {
        val startPos = getPointPos(mStartAngle)
        val endPos = getPointPos(mStartAngle + mSweepAngle * mPercent)
        mLinearGradient = LinearGradient(startPos[0], startPos[1], endPos[0], endPos[1],
                mGradientColors[0], mGradientColors[1], Shader.TileMode.CLAMP)
        mCirPaint.shader = mLinearGradient
    }

    private fun drawCircle(canvas: Canvas) {
        canvas.save()
        if (mShadowIsShow) {
            // The shadow is set or cleared on each draw, so setShadowEnable takes effect on the
            // next redraw.
            mCirPaint.setShadowLayer(mShadowSize, 0f, 0f, mShadowColor)
        } else {
            mCirPaint.clearShadowLayer()
        }

        // The background arc always spans the full sweep; the progress arc drawn next covers its
        // first mPercent share.
        canvas.drawArc(mRectF, mStartAngle, mSweepAngle, false, mBgCirPaint)
        canvas.drawArc(mRectF, mStartAngle, mSweepAngle * mPercent, false, mCirPaint)
        canvas.restore()
    }

    /**
     * Placed at the same end angle as the progress arc, so the ring follows the current value.
     */
    private fun drawSmallCircle(canvas: Canvas) {
        val pointPos = getPointPos(mStartAngle + mSweepAngle * mPercent)
        canvas.drawCircle(pointPos[0], pointPos[1], mSmallCirRadius, mSmallCirPaint)
    }

    /**
     * 改变目标值
     *
     * @param value value
     */
    fun setValue(value: Float): MyCircleProgressView {
        this.mValue = value
        // The percent is recomputed here from the stored maximum; the gradient is rebuilt after it
        // because its end point depends on it.
        mPercent = value / mMaxValue
        roundByScale(mValue.toDouble(), mDigit)
        if (isGradient) {
            linearGradientCircle()
        }
        // postInvalidate queues the redraw on the UI thread, whereas the other setters call
        // invalidate.
        postInvalidate()
        return this
    }

    /**
     * 设置最大数值
     *
     * @param maxValue 最大数值
     */
    fun setMaxValue(maxValue: Float): MyCircleProgressView {
        // Only stores the maximum; mPercent takes it into account on the next setValue.
        mMaxValue = maxValue
        return this
    }

    // No-op
    private fun startAnim(start: Float, end: Float, animTime: Int) {}

    /**
     * @param scale ：保留scale个小数点
     * @throws IllegalArgumentException
     */
    @Throws(IllegalArgumentException::class)
    fun roundByScale(value: Double, scale: Int): String {
        // Zero is allowed and formats with no decimal part.
        if (scale < 0) {
            throw IllegalArgumentException(
                    "The   scale   must   be   a   positive   integer   or   zero")
        }
        if (0 == scale) {
            val df = DecimalFormat("0")// 保留0个小数点
            return df.format(value)
        }

        // Builds a pattern with scale zeros after the point, e.g. "0.00" for scale 2, which turns
        // 3.14159 into "3.14".
        var pattern: String = "0."
        for (i in 0 until scale) {
            pattern += "0"
        }

        // DecimalFormat uses the default locale, so the decimal separator can be a comma, and it
        // rounds half-even.
        val df = DecimalFormat(pattern)//保留两位小数点 若scale=3 保留三位，以此类推
        return df.format(value)
    }

    fun setIsGradient(isGradient: Boolean): MyCircleProgressView {
        // The shader is built from the current layout, or removed, and the view redrawn.
        this.isGradient = isGradient
        if (isGradient) {
            linearGradientCircle()
        } else {
            // Removing the shader returns the progress arc to the plain mCirColor set in
            // initPaint.
            mCirPaint.shader = null
        }
        invalidate()
        return this
    }

    fun setGradientColors(gradientColors: IntArray): MyCircleProgressView {
        this.mGradientColors = gradientColors
        // Only with the gradient on; before layout onSizeChanged builds it again from the real
        // centre.
        if (isGradient) {
            linearGradientCircle()
        }
        invalidate()
        return this
    }

    fun setShadowEnable(enable: Boolean): MyCircleProgressView {
        this.mShadowIsShow = enable
        invalidate()
        return this
    }

    fun setDigit(digit: Int): MyCircleProgressView {
        // A negative digit makes roundByScale throw at the next draw.
        this.mDigit = digit
        invalidate()
        return this
    }
}
