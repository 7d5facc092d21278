/*
 * Draws an image that can show a rounded border and pulse to draw attention. onDraw draws the
 * plain image unless isHighlighted is set; then it applies drawMatrix and strokes the border with
 * borderPaint's current width. startHighlightAnimation plays a 500 ms grow-and-shrink through
 * drawMatrix, then a 250 ms narrowing of the stroke. animationRunning, set by the animator set's
 * listener, blocks a second start and keeps showHighlightWithoutAnimation from resetting the
 * stroke mid-animation.
 */
package com.welvofen.privirel.ng.ui

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.util.AttributeSet
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatImageView
import com.welvofen.privirel.R

class HighlightableImageView
@JvmOverloads constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0) :
        AppCompatImageView(context, attrs, 0) {

    private val borderPaint = Paint()
    // Only the scale animator changes it; its final value 0 gives scale 1 and no shift, so the
    // matrix ends as identity.
    private var drawMatrix = Matrix()
    private val widthIncrease: Float
    private val strokeMinWidth: Float
    private val strokeMaxWidth: Float
    private var isHighlighted: Boolean = false
    private var animationRunning: Boolean = false

    init {
        borderPaint.style = Paint.Style.STROKE
        borderPaint.color = Color.RED

        widthIncrease = context.resources.getDimension(R.dimen.episode_highlight_margin)
        strokeMinWidth = context.resources.getDimension(R.dimen.episode_highlight_border_narrow)
        strokeMaxWidth = context.resources.getDimension(R.dimen.episode_highlight_border_wide)
    }

    fun clearHighlight() {
        animationRunning = false
        isHighlighted = false
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (!isHighlighted) {
            super.onDraw(canvas)
        } else {
            // Moves the rect outward by half the stroke: a 4 px stroke gives offset -2 and a rect
            // from -2 to width + 2, so the stroke lies just outside the image.
            val offset = -borderPaint.strokeWidth / 2

            canvas.save()
            // Concatenating first makes the image and its border scale together.
            canvas.concat(drawMatrix)
            super.onDraw(canvas)
            canvas.drawRoundRect(offset, offset,
                    width - offset, height - offset,
                    strokeMinWidth, strokeMinWidth, borderPaint)

            canvas.restore()
        }
    }

    fun setHighlightBorderColor(@ColorInt color: Int) {
        borderPaint.color = color
        invalidate()
    }

    fun showHighlightWithoutAnimation() {
        // While animating, the stroke animator owns the width, so only the flag is set.
        if (!animationRunning) {
            borderPaint.strokeWidth = strokeMinWidth
        }

        isHighlighted = true
        invalidate()
    }

    fun startHighlightAnimation() {
        if (animationRunning) {
            return
        }

        // Stays wide during the 500 ms pulse, since the stroke animator starts only after it.
        borderPaint.strokeWidth = strokeMaxWidth

        val animator = ValueAnimator.ofFloat(0f, 1f, 0f)
        animator.addUpdateListener { valueAnimator ->
            val value = valueAnimator.animatedValue as Float
            // Example: width 100, widthIncrease 20 and value 1 give currentWidth 120 and scale
            // 1.2, with a shift of -10 px and -0.1 times the height applied before scaling.
            val currentWidth = width + widthIncrease * value
            val scale = currentWidth / width
            drawMatrix.setScale(scale, scale)
            drawMatrix.preTranslate((width - currentWidth) / 2, height * (1 - scale) / 2)
            invalidate()
        }
        animator.duration = 500

        val strokeAnimator = ValueAnimator.ofFloat(strokeMaxWidth, strokeMinWidth)
        strokeAnimator.addUpdateListener { valueAnimator ->
            val value = valueAnimator.animatedValue as Float
            borderPaint.strokeWidth = value
            invalidate()
        }
        strokeAnimator.duration = 250

        val animationSet = AnimatorSet()
        animationSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                animationRunning = true
                isHighlighted = true
            }

            // End and cancel clear only animationRunning; isHighlighted stays true, so the narrow
            // border remains.
            override fun onAnimationEnd(animation: Animator) {
                animationRunning = false
            }

            override fun onAnimationCancel(animation: Animator) {
                animationRunning = false
            }

            override fun onAnimationRepeat(animation: Animator) {
                // No need for handler
            }
        })
        animationSet.playSequentially(animator, strokeAnimator)
        animationSet.start()
    }
}
