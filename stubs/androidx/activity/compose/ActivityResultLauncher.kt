// Stand-in for androidx.activity.compose's result launchers: launch(input) starts the contract's
// Intent for a result; the activity's onActivityResult hands the parsed result to the callback.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

class ManagedActivityResultLauncher<I, O> internal constructor(
    private val activity: ComponentActivity,
    val contract: ActivityResultContract<I, O>,
    private val callback: State<(O) -> Unit>,
) {
    internal val requestCode = activity.nextRequestCode++

    internal fun deliver(resultCode: Int, data: android.content.Intent?) {
        callback.value(contract.parseResult(resultCode, data))
    }

    fun launch(input: I) {
        val synchronous = contract.getSynchronousResult(activity, input)
        if (synchronous != null) {
            callback.value(synchronous.value)
            return
        }
        @Suppress("DEPRECATION")
        activity.startActivityForResult(contract.createIntent(activity, input), requestCode)
    }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I, O> {
    val activity = LocalContext.current as ComponentActivity
    val current = rememberUpdatedState(onResult)
    // One launcher (one request code) per call site for the composition's life, as androidx keeps
    // it: callers build a new contract object on every recomposition, and a result must still find
    // the launcher that started it.
    val launcher = remember { ManagedActivityResultLauncher(activity, contract, current) }
    DisposableEffect(launcher) {
        activity.resultCallbacks[launcher.requestCode] = launcher::deliver
        onDispose { activity.resultCallbacks.remove(launcher.requestCode) }
    }
    return launcher
}
