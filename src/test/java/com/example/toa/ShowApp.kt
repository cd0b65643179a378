package com.example.toa

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: builds the launcher activity under Robolectric, prints what its screen shows and
 * saves a PNG. Run: mvn -q test -Dtest=ShowApp  (PNG in target/screenshots/)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ShowApp {
    private fun dump(v: View, depth: Int = 0) {
        if (v.visibility != View.VISIBLE) return
        val id = if (v.id != View.NO_ID) try { v.resources.getResourceEntryName(v.id) } catch (e: Exception) { "" } else ""
        val text = (v as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        println("SHOW " + "  ".repeat(depth) + v.javaClass.simpleName + (if (id.isNotEmpty()) " #$id" else "") + text)
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
    }

    @Test fun showLauncher() {
        val launcher = try { Class.forName("com.example.toa.LoginActivity") } catch (e: ClassNotFoundException) {
            println("SHOW the launcher, LoginActivity, has not joined the build yet"); return
        }
        @Suppress("UNCHECKED_CAST")
        val act = Robolectric.buildActivity(launcher as Class<Activity>).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        val root = act.window.decorView
        println("SHOW activity ${act.javaClass.simpleName}")
        dump(root)
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File("target/screenshots/start.png").apply { parentFile.mkdirs() }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SHOW screenshot ${bmp.width}x${bmp.height} -> ${out.absolutePath}")
    }
}
