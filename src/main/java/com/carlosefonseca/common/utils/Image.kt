/*
 * A factory picks the loader: a url stream, a drawable resource or a 1x1 colour. placeOn runs the
 * loader and draw on the io scheduler, sets the result on the main thread and only logs failures.
 * draw reads the crop, size and clip settings, so set them before placeOn.
 */
package com.carlosefonseca.common.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.toBitmap
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.net.URL

/** Where a compound drawable goes on a TextView. */
enum class CompoundPlacement { LEFT, TOP, RIGHT, BOTTOM }

object ImageUtils {
    /**
     * Uses system resources, so the value is the device display's density, whatever the Context.
     */
    fun getDensity() = android.content.res.Resources.getSystem().displayMetrics.density
}

/** An image from a url, a resource or a colour, drawn into [maxWidth] x [maxHeight], cropped to fill (clipped to [clipPathForCrop]) or fitted. */
class Image private constructor(private val load: (Context) -> Bitmap) {
    companion object {
        private val TAG = Image::class.java.simpleName

        fun url(url: String) = Image { BitmapFactory.decodeStream(URL(url).openStream()) }
        fun res(id: Int) = Image { it.getDrawable(id)!!.toBitmap() }
        fun color(color: Int) = Image { Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply { eraseColor(color) } }
    }

    var crop = false
    /**
     * 0 or less keeps the source size on that axis.
     */
    var maxWidth = 0
    var maxHeight = 0
    var clipPathForCrop: Path? = null

    /** Loads the image in the background, then sets it as [view]'s compound drawable at [placement]. */
    fun placeOn(view: android.widget.TextView, placement: CompoundPlacement) {
        Single.fromCallable { draw(view.context, load(view.context)) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ drawable ->
                val all = arrayOfNulls<Drawable>(4).also { it[placement.ordinal] = drawable }
                // Only the chosen slot is set; the other three compound drawables are replaced by
                // null.
                view.setCompoundDrawablesWithIntrinsicBounds(all[0], all[1], all[2], all[3])
            }, { Log.w(TAG, "Image not placed", it) })
    }

    private fun draw(context: Context, src: Bitmap): Drawable {
        val w = maxWidth.takeIf { it > 0 } ?: src.width
        val h = maxHeight.takeIf { it > 0 } ?: src.height
        val scales = listOf(w.toFloat() / src.width, h.toFloat() / src.height)
        // Source 200x100 into 100x100 gives scales 0.5 and 1.0: fit takes 0.5, and crop takes 1.0
        // and overflows the box.
        val scale = if (crop) scales.max() else scales.min()
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        if (crop) clipPathForCrop?.let { canvas.clipPath(it) }
        // Half sizes of the scaled source, centred in the box: scale 0.5 on 200x100 gives 50 and
        // 25, so the rect is (0, 25, 100, 75).
        val dw = src.width * scale / 2
        val dh = src.height * scale / 2
        canvas.drawBitmap(src, null, RectF(w / 2f - dw, h / 2f - dh, w / 2f + dw, h / 2f + dh), null)
        return BitmapDrawable(context.resources, out)
    }
}
