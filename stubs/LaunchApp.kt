package com.ixrono.connect.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import com.ixrono.connect.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The start command's host: Robolectric stands in for the Android device. It starts the server
 * stand-in with the account given by -Dstandin.account=email:password, launches MainActivity, leaves
 * it on its first screen and writes a picture of it to target/launch.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class LaunchApp {
    @Test
    fun launch() {
        val (email, password) = System.getProperty("standin.account", "agent@speedstar.example:changeit").split(":", limit = 2)
        val server = StandInServer(mapOf(email to password)).start()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            ShadowLooper.idleMainLooper()
            val decor = activity.window.decorView
            val picture = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(picture))
            File("target/launch.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("MainActivity started; its first screen is in target/launch.png")
        } finally {
            server.stop()
        }
    }
}
