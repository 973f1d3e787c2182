package com.eldaro.launcher

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import com.eldaro.launcher.server.PythonServer
import com.eldaro.launcher.server.ServerState
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the app under Robolectric, its host here, with the stand-ins of stubs/ in place: the
 * saved settings as they are on a first start, but the profile site pointed at the stand-in site
 * and the server on free ports. Prints the texts of the first screen and writes target/screen.png.
 * Not part of the test suite: `mvn -B -q test -Dtest=StartApp`. It asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        StandInSite().use { site ->
            TestApp.start(LauncherPrefs(profileSiteURL = site.url, serverPort = TestApp.freePort(),
                serverPlainPort = TestApp.freePort(), gameEditorPort = TestApp.freePort()))
            val scenario = TestApp.launch()
            val end = System.currentTimeMillis() + 60_000
            while (System.currentTimeMillis() < end && (PythonServer.state.value == ServerState.STARTING ||
                    EldaroNews.items.value.isEmpty())) {
                TestApp.idle()
                Thread.sleep(50)
            }
            ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS) // the splash fades, the standing is polled
            val polled = System.currentTimeMillis() + 5_000
            while (System.currentTimeMillis() < polled && EldaroProfile.note.value == null && EldaroProfile.trainer.value == null) {
                TestApp.idle()
                Thread.sleep(50)
            }
            compose.waitForIdle()
            println("---- the first screen ----")
            texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println(it) }
            println("---- server: ${PythonServer.state.value} ----")
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("wrote target/screen.png")
            }
            Launcher.stopServer()
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            node.children.flatMap { texts(it) }
}
