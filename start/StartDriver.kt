// The start: MainActivity hosted by Robolectric, with the competition stand-in running, driven by
// a short script of user steps. Not a test: start.sh runs it alone (it is no *Test class, so the
// suite never does). After each step it prints the texts on screen with their bounds in dp.
package com.dorvifen.game

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.onNodeWithTag
import androidx.lifecycle.ViewModelProvider
import com.dorvifen.game.data.CompetitionApi
import com.dorvifen.game.model.GameEngine
import com.dorvifen.game.model.Piece
import com.dorvifen.game.ui.pieceTopLeftPx
import com.dorvifen.game.vm.GameViewModel
import com.dorvifen.game.standin.CompetitionStandIn
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
class StartDriver {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var server: CompetitionStandIn
    private val density get() = app.resources.displayMetrics.density
    private var formLogs = 0

    @Test
    fun start() {
        server = CompetitionStandIn.start()
        CompetitionApi.baseUrl = server.baseUrl
        println("competition stand-in at ${server.baseUrl}")
        scenario = ActivityScenario.launch(MainActivity::class.java)
        val path = System.getProperty("start.script").orEmpty()
        val steps = if (path.isBlank()) listOf("wait 2000") else File(path).readLines()
        for (line in steps.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("\n> $line")
            step(line.substringBefore(' '), line.substringAfter(' ', ""))
            settle()
            printScreen()
            // The consent stand-in's privacy options form only logs that it was shown.
            ShadowLog.getLogsForTag("UserMessagingPlatform").drop(formLogs).forEach { println("  form: ${it.msg}"); formLogs++ }
        }
        scenario.close()
        server.stop()
    }

    private fun step(verb: String, arg: String) {
        val n = arg.split(' ').mapNotNull { it.toFloatOrNull() }
        when (verb) {
            "wait" -> compose.mainClock.advanceTimeBy(arg.toLong())
            "tap" -> if (n.size == 2) touch { click(Offset(n[0], n[1]) * density) } else find(arg)?.performTouchInput { click() }
            "longpress" -> if (n.size == 2) touch { longClick(Offset(n[0], n[1]) * density) } else find(arg)?.performTouchInput { longClick() }
            "type" -> {
                val field = compose.onAllNodes(hasSetTextAction() and hasText(arg.substringBefore(' '))).onFirst()
                field.performTextClearance()
                field.performTextInput(arg.substringAfter(' ', ""))
            }
            "drag" -> touch {
                val a = Offset(n[0], n[1]) * density
                val b = Offset(n[2], n[3]) * density
                down(a); advanceEventTime(40)
                for (i in 1..20) { moveTo(a + (b - a) * (i / 20f)); advanceEventTime(16) }
                advanceEventTime(80); up()
            }
            "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            "pick" -> scenario.onActivity {
                val asked = shadowOf(it).nextStartedActivityForResult
                if (asked == null) println("no picker is open")
                else shadowOf(it).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(arg).absoluteFile)))
            }
            "restart" -> { scenario.close(); scenario = ActivityScenario.launch(MainActivity::class.java) }
            // As a new install on another device: the app's data is gone, the server keeps its own.
            "reinstall" -> { scenario.close(); clearStore(); scenario = ActivityScenario.launch(MainActivity::class.java) }
            "shot" -> shot(arg)
            "clock" -> server.moveClock(arg.toLong() * 86_400_000L)
            "play" -> repeat(arg.toInt()) { if (!playOne()) return }
            else -> println("unknown step: $verb")
        }
    }

    /**
     * One move as a player would make it, with real gestures: a tray or bank piece that fits,
     * turned by taps until it does, dragged to the first place it fits; else a tray piece dragged
     * into a free bank slot. False when neither is possible.
     */
    private fun playOne(): Boolean {
        lateinit var vm: GameViewModel
        scenario.onActivity { vm = ViewModelProvider(it)[GameViewModel::class.java] }
        val s = vm.state
        if (s.gameOver) return false
        val held = s.tray.mapIndexed { i, p -> "tray$i" to p } + s.bank.mapIndexed { i, p -> "bank$i" to p }
        for ((tag, piece) in held) {
            var p = piece ?: continue
            for (turns in 0..3) {
                val at = (0 until 81).firstOrNull { GameEngine.canPlaceAt(s.board, p, it / 9, it % 9) }
                if (at != null) {
                    repeat(turns) { compose.onNodeWithTag(tag).performTouchInput { click() }; compose.waitForIdle() }
                    dragTo(tag, p, at / 9, at % 9)
                    return true
                }
                p = p.rotated()
            }
        }
        val slot = s.bank.indexOf(null)
        val from = s.tray.indexOfFirst { it != null }
        if (slot < 0 || from < 0) return false
        val to = compose.onNodeWithTag("bank$slot").fetchSemanticsNode().boundsInRoot.center
        dragPath("tray$from", to)
        return true
    }

    /** Drags [piece] from [tag] so that GameScreen's anchorFor lands it at row [r], column [c]. */
    private fun dragTo(tag: String, piece: Piece, r: Int, c: Int) {
        val board = compose.onNodeWithTag("board").fetchSemanticsNode().boundsInRoot
        val cell = board.width / 9
        val start = compose.onNodeWithTag(tag).fetchSemanticsNode().boundsInRoot.center
        val want = board.topLeft + Offset(c * cell, r * cell)
        // DragStart takes startY where the drag is recognised: dragPath's first move, half a cell
        // straight up (past the touch slop). The ghost's lift depends on how far the finger rose
        // from there: search the finger's height.
        val startY = start.y - cell / 2
        var lo = want.y
        var hi = want.y + (piece.height + 2) * cell
        repeat(40) {
            val mid = (lo + hi) / 2
            if (pieceTopLeftPx(Offset(start.x, mid), startY, piece, cell).y < want.y) lo = mid else hi = mid
        }
        dragPath(tag, Offset(want.x + piece.width * cell / 2f, (lo + hi) / 2), cell / 2)
    }

    /** Drags from [tag]'s centre to [to] (root px), first [rise] straight up. */
    private fun dragPath(tag: String, to: Offset, rise: Float = 0f) {
        val node = compose.onNodeWithTag(tag)
        val topLeft = node.fetchSemanticsNode().boundsInRoot.topLeft
        node.performTouchInput {
            val from = center - Offset(0f, rise)
            down(center); moveTo(from); advanceEventTime(16)
            for (k in 1..12) { moveTo(from + (to - topLeft - from) * (k / 12f)); advanceEventTime(16) }
            up()
        }
        compose.waitForIdle()
    }

    /** Lets Compose, DataStore and the network settle before the screen is read. */
    private fun settle() {
        repeat(3) { compose.waitForIdle(); Thread.sleep(150) }
        compose.waitForIdle()
    }

    private fun touch(block: androidx.compose.ui.test.TouchInjectionScope.() -> Unit) =
        compose.onAllNodes(isRoot()).onLast().performTouchInput(block)

    /** The node showing [text] (or described so), exactly if it can, else as a part. */
    private fun find(text: String): SemanticsNodeInteraction? {
        for (exact in listOf(true, false)) {
            val m = hasText(text, substring = !exact) or hasContentDescription(text, substring = !exact)
            if (compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()) return compose.onAllNodes(m).onFirst()
        }
        println("not on screen: $text")
        return null
    }

    private fun printScreen() {
        for (root in compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()) print(root)
    }

    private fun print(node: SemanticsNode) {
        val c = node.config
        val words = listOfNotNull(
            c.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" },
            c.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
            c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" },
        ).filter { it.isNotBlank() }
        if (words.isNotEmpty()) {
            val b = node.boundsInRoot
            fun dp(v: Float) = (v / density).toInt()
            println("  ${words.joinToString(" ")}  @ ${dp(b.left)},${dp(b.top)} - ${dp(b.right)},${dp(b.bottom)}")
        }
        node.children.forEach(::print)
    }

    /** Every window of the app (the activity and any dialog) drawn in place into shots/NAME.png. */
    private fun shot(name: String) {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>
        val first = views.first()
        val bitmap = Bitmap.createBitmap(first.width, first.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (v in views) {
            val at = IntArray(2).also { v.getLocationOnScreen(it) }
            canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); v.draw(canvas); canvas.restore()
        }
        val out = File("shots/$name.png").apply { parentFile?.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  shot: ${out.path}")
    }
}
