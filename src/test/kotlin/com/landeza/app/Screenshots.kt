package com.landeza.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.WindowManagerGlobal
import java.io.File

/**
 * PNG of everything on screen (activity window + dialogs/sheets/popups), each window drawn with
 * View.draw on one software Canvas, in window order. Needs @GraphicsMode(NATIVE).
 * Why not compose-ui-test's captureToImage(): under Robolectric it waits for a frame-commit
 * callback that never comes -> ComposeTimeoutException (robolectric/robolectric#8071).
 * Robolectric does not lay windows out by gravity nor dim behind dialogs, so both are done here.
 * WindowManagerGlobal is @hide; it compiles because android-all is the compile-time android.jar.
 */
object Screenshots {
    fun capture(name: String, dir: File = File("target/screens")): Bitmap {
        val wmg = WindowManagerGlobal.getInstance()
        val roots: List<View> = wmg.viewRootNames.mapNotNull { wmg.getRootView(it) }.filter { it.isShown }
        require(roots.isNotEmpty()) { "no window on screen" }
        val w = roots.maxOf { it.width.coerceAtLeast(1) }
        val h = roots.maxOf { it.height.coerceAtLeast(1) }
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)
        roots.forEachIndexed { i, v ->
            val lp = v.layoutParams as? WindowManager.LayoutParams
            if (i > 0 && lp != null && lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
            }
            val g = lp?.gravity ?: Gravity.NO_GRAVITY
            val x = when (g and Gravity.HORIZONTAL_GRAVITY_MASK) {
                Gravity.CENTER_HORIZONTAL -> (w - v.width) / 2; Gravity.RIGHT, Gravity.END -> w - v.width; else -> 0 }
            val y = when (g and Gravity.VERTICAL_GRAVITY_MASK) {
                Gravity.CENTER_VERTICAL -> (h - v.height) / 2; Gravity.BOTTOM -> h - v.height; else -> 0 }
            canvas.save(); canvas.translate(x.toFloat(), y.toFloat()); v.draw(canvas); canvas.restore()
        }
        dir.mkdirs()
        File(dir, "$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return bmp
    }
}
