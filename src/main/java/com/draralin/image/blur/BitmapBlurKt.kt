package com.draralin.image.blur

import android.content.Context
import android.graphics.Bitmap
import android.support.v8.renderscript.Allocation
import android.support.v8.renderscript.Element
import android.support.v8.renderscript.RenderScript
import android.support.v8.renderscript.ScriptIntrinsicBlur
import b.a.a_2
import com.draralin.util.DisplayUtils
import io.reactivex.b.f
import io.reactivex.c_2
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

private val renderContextType = RenderScript.ContextType.NORMAL
private val defaultFormat = Bitmap.CompressFormat.JPEG

fun Bitmap.blurBitmap(
    context: Context,
    radius:Float = 25f
): Bitmap {
    a_2.a("Bitmap blur - create RenderScript")
    // Each call creates a new RenderScript context and allocations for one bitmap.
    val renderScript = RenderScript.create(context, renderContextType)
    a_2.a("Bitmap blur - create ScriptIntrinsicBlur")
    val blurIntrinsic = ScriptIntrinsicBlur.create(
        renderScript, Element.U8_4(renderScript)
    )

   a_2.a("Bitmap blur - create Output bitmap - config:%s - %s", config, Bitmap.Config.ARGB_8888)

    // The output keeps the source bitmap's width, height and config, so both allocations match in
    // shape.
    val outputBitmap =  Bitmap.createBitmap(width, height, config)

    a_2.a("Bitmap blur - allocation for input")
    val tmpIn = Allocation.createFromBitmap(renderScript, this)
    a_2.a("Bitmap blur - allocation for output")
    val tmpOut = Allocation.createFromBitmap(renderScript, outputBitmap)
    a_2.a("Bitmap blur - set radius")
    blurIntrinsic.setRadius(radius)
    a_2.a("Bitmap blur - set input")
    // Input must be set before the blur runs into the output allocation.
    blurIntrinsic.setInput(tmpIn)
    a_2.a("Bitmap blur - foreach")
    blurIntrinsic.forEach(tmpOut)

    a_2.a("Bitmap blur - copy to output")
    // The blurred pixels live in the allocation until copied back here; without this the output
    // bitmap stays blank.
    tmpOut.copyTo(outputBitmap)
    a_2.a("Bitmap blur - end")
    return outputBitmap
}

fun Bitmap.compressToFile(
    file:File,
    compressFormat: Bitmap.CompressFormat = defaultFormat,
    quality: Int = 80) {

    try {
        FileOutputStream(file).use {
            compress(compressFormat, quality, it)
        }
    } catch (e:Exception) {
        a_2.c(e, "Compress and save file fail - format:%s quality:%d", compressFormat, quality)
        // Rethrown after logging so callers still see the failure.
        throw(e)
    }
}



/**
 * Decodes the source scaled by a dp-based size at quality 100, then blurs and saves on a
 * background scheduler.
 */
fun Context.blurImageFile(src: File): c_2<File> = a.a.a.a_2(this)
        .a(DisplayUtils.dpToPx(this, 100f))
        .b(100)
        .a(Bitmap.CompressFormat.JPEG)
        .c(src)
        .b(io.reactivex.e.a_2.b())
        .a(object : f<Bitmap, File> {
            override fun a(original: Bitmap): File {
                a_2.a("Thread for blur:%s", Thread.currentThread())

                // A random UUID name keeps concurrent blurs from overwriting each other's files.
                val outFile = File(this@blurImageFile.filesDir.toString() + "/" + UUID.randomUUID())
                val blurredBitmap = original.blurBitmap(this@blurImageFile)
                // The original is recycled right after blurring, so it must not be used by the
                // caller afterwards.
                original.recycle()
                blurredBitmap.compressToFile(outFile)
                blurredBitmap.recycle()
                return outFile
            }
        })
