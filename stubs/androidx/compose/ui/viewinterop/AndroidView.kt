// Stand-in for androidx.compose.ui.viewinterop.AndroidView: creates the view with its factory,
// applies update on each composition and keeps the view in the activity's view tree at the place
// and size Compose gives it, so it is measured, laid out and clickable there (Compose does not draw it).
package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView

val NoOpUpdate: View.() -> Unit = {}

@Composable
fun <T : View> AndroidView(
    factory: (Context) -> T,
    modifier: Modifier = Modifier,
    update: (T) -> Unit = NoOpUpdate,
) {
    val context = LocalContext.current
    val host = LocalView.current
    val view = remember { factory(context) }
    SideEffect { update(view) }
    DisposableEffect(view) {
        val parent = host.findViewById<ViewGroup>(android.R.id.content) ?: (host as ViewGroup)
        (view.parent as? ViewGroup)?.removeView(view)
        parent.addView(view, FrameLayout.LayoutParams(0, 0))
        onDispose { parent.removeView(view) }
    }
    Box(modifier.onGloballyPositioned { coords ->
        val pos = coords.positionInRoot()
        val lp = view.layoutParams
        if (lp.width != coords.size.width || lp.height != coords.size.height) {
            lp.width = coords.size.width
            lp.height = coords.size.height
            view.layoutParams = lp
        }
        view.translationX = pos.x
        view.translationY = pos.y
        view.measure(
            View.MeasureSpec.makeMeasureSpec(coords.size.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(coords.size.height, View.MeasureSpec.EXACTLY),
        )
        view.layout(0, 0, coords.size.width, coords.size.height)
    })
}
