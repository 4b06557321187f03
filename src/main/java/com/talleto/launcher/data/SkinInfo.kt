package com.talleto.launcher.data

import org.json.JSONObject

/**
 * Parsed metadata for one skin.
 *
 * Minimum required fields are `id` and `name`; everything else has defaults.
 */
data class SkinInfo(
    val id: String,
    val name: String,
    val version: String = "1.0.0",
    val author: String = "",
    val description: String = "",
    val palette: SkinPalette = SkinPalette(),
    /** Filename of the wallpaper image inside the package, or null. */
    val wallpaperImage: String? = null,
    /** Wallpaper fit mode — "crop" / "fit". */
    val wallpaperFit: String = "crop",
    /** Icon mask name — "ORIGINAL" / "CIRCLE" / "ROUNDED". */
    val iconMask: String = "ORIGINAL",
    val statusBar: SkinStatusBarStyle = SkinStatusBarStyle(),
    val dock: SkinDockStyle = SkinDockStyle(),
    /** Filename of the preview image inside the package, or null. */
    val previewImage: String? = null,
    /** Optional parsed skin page layout. */
    val layout: CanvasLayout? = null
) {
    companion object {
        /** Format identifier of skin packages. */
        const val FORMAT: String = "zmskin"

        /** Package format revision. */
        const val FORMAT_VERSION: Int = 1

        /** Package format revision this build can parse. */
        const val SUPPORTED_FORMAT_VERSION: Int = 1

        /**
         * Defensive parser: silently coerces unknown / bad values to schema
         * defaults. Returns null only when the JSON is missing required fields
         * (id / name); everything else degrades to defaults.
         */
        fun fromJson(jo: JSONObject): SkinInfo? {
            // A blank or whitespace-only id or name makes the whole skin unparseable. Both are
            // stored trimmed.
            val id = jo.optString("id").trim().ifEmpty { null } ?: return null
            val name = jo.optString("name").trim().ifEmpty { null } ?: return null

            // Each section is null when it is absent or is not an object. The helpers accept null
            // and return their defaults, so a missing section yields an all-default style.
            val paletteObj = jo.optJSONObject("palette")
            val wallpaperObj = jo.optJSONObject("wallpaper")
            val previewObj = jo.optJSONObject("preview")
            val statusObj = jo.optJSONObject("statusBar")
            val dockObj = jo.optJSONObject("dock")

            // iconMask is uppercased first, so its match ignores case. The wallpaper fit and dock
            // position must match exactly in lowercase, or they fall back to their defaults.
            return SkinInfo(
                id = id,
                name = name,
                version = jo.optString("version").ifBlank { "1.0.0" },
                author = jo.optString("author", ""),
                description = jo.optString("description", ""),
                palette = SkinPalette(
                    bg = optColor(paletteObj, "bg", 0xFF000000L),
                    accent = optColor(paletteObj, "accent", 0xFFE95420L),
                    text = optColor(paletteObj, "text", 0xFFFFFFFFL)
                ),
                wallpaperImage = wallpaperObj?.optString("image")?.takeIf { it.isNotBlank() },
                wallpaperFit = wallpaperObj?.optString("fit")?.takeIf { it == "crop" || it == "fit" }
                    ?: "crop",
                iconMask = jo.optString("iconMask").uppercase()
                    .takeIf { it == "ORIGINAL" || it == "CIRCLE" || it == "ROUNDED" }
                    ?: "ORIGINAL",
                statusBar = SkinStatusBarStyle(
                    enabled = optBool(statusObj, "enabled", true),
                    heightDp = optInt(statusObj, "heightDp", 36),
                    backgroundColor = optColor(statusObj, "backgroundColor", 0xFF131313L),
                    backgroundAlpha = optFloat(statusObj, "backgroundAlpha", 0.92f).coerceIn(0f, 1f),
                    textColor = optColor(statusObj, "textColor", 0xFFFFFFFFL),
                    showDate = optBool(statusObj, "showDate", true),
                    showTitle = optBool(statusObj, "showTitle", true),
                    title = statusObj?.optString("title")?.takeIf { it.isNotBlank() } ?: "无疆桌面",
                    showVolumeButton = optBool(statusObj, "showVolumeButton", true),
                    showPowerButton = optBool(statusObj, "showPowerButton", true)
                ),
                dock = SkinDockStyle(
                    enabled = optBool(dockObj, "enabled", true),
                    position = dockObj?.optString("position")
                        ?.takeIf { it == "left" || it == "right" || it == "bottom" }
                        ?: "left",
                    backgroundColor = optColor(dockObj, "backgroundColor", 0xFF1B1018L),
                    backgroundAlpha = optFloat(dockObj, "backgroundAlpha", 0.75f).coerceIn(0f, 1f),
                    iconSizeDp = optInt(dockObj, "iconSizeDp", 52),
                    itemSpacingDp = optInt(dockObj, "itemSpacingDp", 10),
                    cornerRadiusDp = optInt(dockObj, "cornerRadiusDp", 24),
                    showAppDrawerButton = optBool(dockObj, "showAppDrawerButton", true)
                ),
                previewImage = previewObj?.optString("image")?.takeIf { it.isNotBlank() }
            )
        }

        // ── JSON helpers (return caller-provided defaults on miss) ────

        private fun optBool(jo: JSONObject?, key: String, def: Boolean): Boolean =
            jo?.optBoolean(key, def) ?: def

        /**
         * Sizes and spacings get no range check, so zero or negative values pass through
         * unchanged. Only the alpha values are clamped to 0..1.
         */
        private fun optInt(jo: JSONObject?, key: String, def: Int): Int =
            jo?.optInt(key, def) ?: def

        private fun optFloat(jo: JSONObject?, key: String, def: Float): Float =
            jo?.optDouble(key, def.toDouble())?.toFloat() ?: def

        /**
         * Parses "#RRGGBB" or "#AARRGGBB" (leading '#' optional). Anything
         * else yields the caller's default.
         */
        private fun optColor(jo: JSONObject?, key: String, default: Long): Long {
            // A missing key gives "" from optString, and a missing section gives null; both reach
            // the default, the empty string through the length check below.
            val s = jo?.optString(key)?.trim()?.removePrefix("#") ?: return default
            val parsed = when (s.length) {
                // Six digits carry no alpha, so full opacity is OR'd in: "E95420" becomes
                // 0xFFE95420. Eight digits already hold alpha and fit in a Long without overflow.
                6 -> s.toLongOrNull(16)?.let { 0xFF000000L or it }
                8 -> s.toLongOrNull(16)
                else -> null
            }
            // Non-hex text of a valid length also lands here and returns the default.
            return parsed ?: default
        }
    }
}
