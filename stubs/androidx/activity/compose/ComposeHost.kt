// Stand-in for androidx.activity.compose.setContent (Android's Compose is not served here): the
// composition lives in a Compose desktop ImageComposeScene the size of the activity's display, with
// LocalContext = the activity and the main looper as its coroutine context. Snapshot changes
// schedule a render on the main looper. The host also lists semantics nodes, clicks a node by its
// text, types text, sends pointer gestures and saves the current frame as PNG.
@file:OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)

package androidx.activity.compose

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.scene.ComposeScenePointer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import java.io.File

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    composeHost?.close()
    composeHost = ComposeHost(this, content)
}

class ComposeHost internal constructor(private val activity: ComponentActivity, content: @Composable () -> Unit) {
    private val handler = Handler(Looper.getMainLooper())
    private val metrics = activity.resources.displayMetrics
    val width = metrics.widthPixels
    val height = metrics.heightPixels
    private val scene = ImageComposeScene(
        width, height, Density(metrics.density, activity.resources.configuration.fontScale), Dispatchers.Main
    )
    private var renderPosted = false
    private var closed = false
    private var frame: Image? = null
    private val writeObserver: ObserverHandle = Snapshot.registerGlobalWriteObserver { scheduleRender(0) }
    private val applyObserver: ObserverHandle = Snapshot.registerApplyObserver { _, _ -> scheduleRender(0) }
    private val frameRender = Runnable {
        renderPosted = false
        render()
    }

    init {
        scene.setContent {
            CompositionLocalProvider(
                LocalContext provides activity,
                LocalView provides activity.window.decorView,
                LocalConfiguration provides activity.resources.configuration,
                LocalLifecycleOwner provides activity,
            ) { content() }
        }
        render()
    }

    private fun scheduleRender(delayMs: Long) {
        if (closed || renderPosted) return
        renderPosted = true
        handler.postDelayed(frameRender, delayMs)
    }

    /** Applies pending snapshot changes, recomposes, lays out and draws one frame at the looper's clock. */
    fun render(): Image {
        Snapshot.sendApplyNotifications()
        frame?.close()
        val image = scene.render(SystemClock.uptimeMillis() * 1_000_000L)
        frame = image
        // Animations and awaited frames keep asking for frames: the next one follows at ~60 fps.
        if (scene.hasInvalidations()) scheduleRender(16)
        return image
    }

    fun close() {
        if (closed) return
        closed = true
        handler.removeCallbacks(frameRender)
        writeObserver.dispose()
        applyObserver.dispose()
        scene.close()
    }

    /** Every semantics node of every layer (dialogs are layers of their own), unmerged, in tree order. */
    fun nodes(): List<SemanticsNode> {
        render()
        val out = ArrayList<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            out += node
            node.children.forEach(::walk)
        }
        scene.semanticsOwners.forEach { walk(it.unmergedRootSemanticsNode) }
        return out
    }

    /** The texts shown, in tree order. */
    fun texts(): List<String> = nodes().flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }

    fun findByText(text: String, substring: Boolean = false): SemanticsNode? = nodes().lastOrNull { node ->
        val shown = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        shown.any { if (substring) it.contains(text) else it == text }
    }

    /** Clicks the node showing [text]: its (or an ancestor's) semantics OnClick, else a tap at its centre. */
    fun click(text: String, substring: Boolean = false) {
        val node = findByText(text, substring) ?: error("no node shows \"$text\"; shown: ${texts()}")
        var n: SemanticsNode? = node
        while (n != null) {
            val onClick = n.config.getOrNull(SemanticsActions.OnClick)
            if (onClick?.action != null) {
                onClick.action!!.invoke()
                render()
                return
            }
            n = n.parent
        }
        val c = node.boundsInRoot.center
        tap(c.x, c.y)
    }

    /** Sets the text of the editable node labelled or showing [label], or the first editable node. */
    fun typeText(text: String, label: String? = null) {
        val editable = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        val node = editable.firstOrNull { n ->
            label == null || n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } ||
                n.config.getOrNull(SemanticsProperties.EditableText)?.text == label
        } ?: error("no editable node${label?.let { " for \"$it\"" } ?: ""}")
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        render()
    }

    fun press(x: Float, y: Float) = touch(PointerEventType.Press, listOf(Offset(x, y)), pressed = true)

    fun move(x: Float, y: Float) = touch(PointerEventType.Move, listOf(Offset(x, y)), pressed = true)

    fun release(x: Float, y: Float) = touch(PointerEventType.Release, listOf(Offset(x, y)), pressed = false)

    fun tap(x: Float, y: Float) {
        press(x, y)
        release(x, y)
    }

    /** A one-finger drag from (x1, y1) to (x2, y2) in [steps] moves. */
    fun swipe(x1: Float, y1: Float, x2: Float, y2: Float, steps: Int = 10) {
        press(x1, y1)
        for (i in 1..steps) move(x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps)
        release(x2, y2)
    }

    /** Several fingers at once: each path is a list of positions, taken step by step together. */
    fun multiTouch(paths: List<List<Offset>>) {
        val steps = paths.maxOf { it.size }
        touch(PointerEventType.Press, paths.map { it.first() }, pressed = true)
        for (i in 1 until steps) touch(PointerEventType.Move, paths.map { it[minOf(i, it.size - 1)] }, pressed = true)
        touch(PointerEventType.Release, paths.map { it.last() }, pressed = false)
    }

    private fun touch(type: PointerEventType, positions: List<Offset>, pressed: Boolean) {
        val pointers = positions.mapIndexed { i, p ->
            ComposeScenePointer(id = PointerId(i.toLong()), position = p, pressed = pressed, type = PointerType.Touch)
        }
        scene.sendPointerEvent(type, pointers, timeMillis = SystemClock.uptimeMillis())
        render()
    }

    /** Writes the current frame as PNG. */
    fun savePng(file: File) {
        val data = render().encodeToData(EncodedImageFormat.PNG) ?: error("PNG encoding failed")
        file.parentFile?.mkdirs()
        file.writeBytes(data.bytes)
    }
}
