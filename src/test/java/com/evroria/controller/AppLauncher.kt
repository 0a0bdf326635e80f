package com.evroria.controller

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start in its host, Robolectric (not a test: surefire runs it only when named, see
 * README). Launches MainActivity, lets it run for -Dlaunch.seconds (default 60) in real time,
 * prints a line a list item (each card's texts) whenever the screen changes, and at the end draws
 * the window to target/screenshots/app.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w420dp-h1200dp")
class AppLauncher {
    @Test
    fun run() {
        // setup() takes the activity through create, start and resume, so the first frame is
        // composed before the loop starts.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val view = controller.get().window.decorView
        val startAt = System.currentTimeMillis()
        // launch.seconds is read in whole seconds. A value that is not a number throws
        // NumberFormatException before anything runs.
        val endAt = startAt + System.getProperty("launch.seconds", "60").toLong() * 1000
        var shown = ""
        while (System.currentTimeMillis() < endAt) {
            // Robolectric holds the main looper's clock still unless it is moved. Idling 100 ms
            // per turn lets the app's main-thread delays advance along with real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Empty until a Compose root with a list is found. Since shown starts empty, the first
            // printed block comes when the list appears.
            val screen = findRoot(view)?.semanticsOwner?.unmergedRootSemanticsNode?.let(::screenLines).orEmpty()
            if (screen != shown) {
                shown = screen
                println("--- after ${(System.currentTimeMillis() - startAt) / 1000} s\n$screen")
            }
            // A real sleep gives the app's network threads wall-clock time to answer.
            Thread.sleep(100)
        }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File("target/screenshots/app.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot -> ${out.absolutePath}")
        // Tear the activity down, then idle once more so its pending main-thread work runs before
        // the runner ends.
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun findRoot(v: View): RootForTest? {
        if (v is RootForTest) return v
        // Depth-first search; the first RootForTest found is returned.
        if (v is ViewGroup) for (i in 0 until v.childCount) findRoot(v.getChildAt(i))?.let { return it }
        return null
    }

    /** One line a child of the list: the texts of its subtree in screen order. */
    private fun screenLines(root: SemanticsNode): String {
        // Walks the tree level by level for the first node with CollectionInfo, which is the list.
        // ifEmpty { null } ends the sequence after the deepest level.
        val list = generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }
            .flatten().firstOrNull { it.config.getOrNull(SemanticsProperties.CollectionInfo) != null } ?: return ""
        return list.children.joinToString("\n") { item -> texts(item).joinToString(" | ") }
    }

    private fun texts(n: SemanticsNode): List<String> =
        listOfNotNull(n.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }) + n.children.flatMap(::texts)
}
