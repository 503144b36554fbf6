/*
 * Blurs bitmaps with RenderScript's intrinsic Gaussian blur and writes bitmaps to files.
 * blurImageFile chains these steps. Compressor decodes the source scaled to at most 100dp wide,
 * and the work runs on the io scheduler. blurBitmap makes a blurred copy, and compressToFile saves
 * it as JPEG at quality 80 under a random UUID name in filesDir. The Flowable emits that file.
 */
package com.draralin.image.blur

import android.content.Context
import android.graphics.Bitmap
import android.support.v8.renderscript.Allocation
import android.support.v8.renderscript.Element
import android.support.v8.renderscript.RenderScript
import android.support.v8.renderscript.ScriptIntrinsicBlur
import timber.log.Timber
import com.draralin.util.DisplayUtils
import io.reactivex.Flowable
import io.reactivex.functions.Function
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

private val renderContextType = RenderScript.ContextType.NORMAL
private val defaultFormat = Bitmap.CompressFormat.JPEG

fun Bitmap.blurBitmap(
    context: Context,
    radius:Float = 25f
): Bitmap {
    Timber.d("Bitmap blur - create RenderScript")
    // A new RenderScript context is created and destroyed on each call, so nothing is shared
    // between calls or threads.
    val renderScript = RenderScript.create(context, renderContextType)
    Timber.d("Bitmap blur - create ScriptIntrinsicBlur")
    val blurIntrinsic = ScriptIntrinsicBlur.create(
        renderScript, Element.U8_4(renderScript)
    )

   Timber.d("Bitmap blur - create Output bitmap - config:%s - %s", config, Bitmap.Config.ARGB_8888)

    // The output has the same width, height and pixel config as the receiver, so both allocations
    // have matching layouts for the blur.
    val outputBitmap =  Bitmap.createBitmap(width, height, config)

    Timber.d("Bitmap blur - allocation for input")
    val tmpIn = Allocation.createFromBitmap(renderScript, this)
    Timber.d("Bitmap blur - allocation for output")
    val tmpOut = Allocation.createFromBitmap(renderScript, outputBitmap)
    Timber.d("Bitmap blur - set radius")
    // ScriptIntrinsicBlur takes radii greater than 0 and up to 25, so the default of 25 is the
    // strongest blur it allows.
    blurIntrinsic.setRadius(radius)
    Timber.d("Bitmap blur - set input")
    blurIntrinsic.setInput(tmpIn)
    Timber.d("Bitmap blur - foreach")
    blurIntrinsic.forEach(tmpOut)

    Timber.d("Bitmap blur - copy to output")
    // forEach writes only into the output allocation, and the pixels reach outputBitmap through
    // this copy.
    tmpOut.copyTo(outputBitmap)
    // The native allocations, script and context are released here, once per call.
    tmpIn.destroy()
    tmpOut.destroy()
    blurIntrinsic.destroy()
    renderScript.destroy()
    Timber.d("Bitmap blur - end")
    return outputBitmap
}

fun Bitmap.compressToFile(
    file:File,
    compressFormat: Bitmap.CompressFormat = defaultFormat,
    quality: Int = 80) {

    // use closes the stream even when compress throws. The failure is logged and then rethrown, so
    // callers such as the map step still see it.
    try {
        FileOutputStream(file).use {
            compress(compressFormat, quality, it)
        }
    } catch (e:Exception) {
        Timber.e(e, "Compress and save file fail - format:%s quality:%d", compressFormat, quality)
        throw(e)
    }
}



fun Context.blurImageFile(src: File): Flowable<File> = id.zelory.compressor.Compressor(this)
        .setMaxWidth(DisplayUtils.dpToPx(this, 100f))
        .setQuality(100)
        .setCompressFormat(Bitmap.CompressFormat.JPEG)
        .compressToBitmapAsFlowable(src)
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .map(object : Function<Bitmap, File> {
            override fun apply(original: Bitmap): File {
                Timber.d("Thread for blur:%s", Thread.currentThread())

                val outFile = File(this@blurImageFile.filesDir.toString() + "/" + UUID.randomUUID())
                val blurredBitmap = original.blurBitmap(this@blurImageFile)
                // The original is recycled once the blurred copy exists, so it must not be read
                // after this point. The blurred bitmap is also recycled once its pixels are in the
                // file.
                original.recycle()
                blurredBitmap.compressToFile(outFile)
                blurredBitmap.recycle()
                return outFile
            }
        })
