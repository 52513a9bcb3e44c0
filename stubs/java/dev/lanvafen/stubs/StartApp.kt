// The start command (README): under Robolectric, the host here, LanvaFenApp is created (through HostApp), the stand-in
// backend starts, the app's own server setting is pointed at it, the launcher activity opens and a screenshot of it
// is saved. Run with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package dev.lanvafen.stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.test.core.app.ApplicationProvider
import dev.lanvafen.LanvaFenApp
import dev.lanvafen.data.api.ApiClient
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<LanvaFenApp>()
        val backend = StubBackend()
        val url = ApiClient.updateBaseUrl(app, backend.start())
        println("Stand-in backend at $url")
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: Intent(Intent.ACTION_MAIN).setPackage(app.packageName)
        val component = launcher.component ?: error("no launcher activity")
        val activityClass = Class.forName(component.className).asSubclass(android.app.Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, launcher).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val file = File("target/screenshots/${activityClass.simpleName}.png").absoluteFile
        save(activity.window.decorView, file)
        println("Screenshot: ${file.path}")
        backend.stop()
    }

    private fun save(view: View, file: File) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
