// Stand-in for Compose for Android's Font(path, assetManager): reads the asset's bytes through the
// AssetManager and hands them to the desktop Font(identity, data).
package androidx.compose.ui.text.font

import android.content.res.AssetManager

fun Font(
    path: String,
    assetManager: AssetManager,
    weight: FontWeight = FontWeight.Normal,
    style: FontStyle = FontStyle.Normal,
): Font = androidx.compose.ui.text.platform.Font(
    "asset:$path", assetManager.open(path).use { it.readBytes() }, weight, style,
)
