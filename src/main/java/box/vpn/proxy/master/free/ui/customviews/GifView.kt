/*
 * Draws a decoded GIF Movie stretched to the view and picks each frame from the time since the
 * first draw after setGifResource. While playing, onDraw requests the next animation frame. pause
 * only stops those requests, so the image freezes, and the clock keeps counting from the original
 * start.
 */
package box.vpn.proxy.master.free.ui.customviews

import android.content.Context
import android.graphics.Canvas
import android.graphics.Movie
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View

/**
 * Plays a GIF resource, scaled to the view, with android.graphics.Movie.
 */
class GifView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var movie: Movie? = null
    private var movieStart = 0L
    private var playing = false

    fun setGifResource(resId: Int) {
        movie = resources.openRawResource(resId).use { Movie.decodeStream(it) }
        movieStart = 0L
        invalidate()
    }

    fun play() {
        playing = true
        invalidate()
    }

    fun pause() {
        playing = false
    }

    override fun onDraw(canvas: Canvas) {
        val movie = movie ?: return
        if (movie.width() == 0 || movie.height() == 0) return
        val now = SystemClock.uptimeMillis()
        if (movieStart == 0L) movieStart = now
        // Loops the clip: with a 1000 ms duration, 2500 ms after the start draws the frame at 500
        // ms. coerceAtLeast stops a zero duration from dividing by zero.
        movie.setTime(((now - movieStart) % movie.duration().coerceAtLeast(1)).toInt())
        canvas.save()
        canvas.scale(width / movie.width().toFloat(), height / movie.height().toFloat())
        movie.draw(canvas, 0f, 0f)
        canvas.restore()
        if (playing) postInvalidateOnAnimation()
    }
}
