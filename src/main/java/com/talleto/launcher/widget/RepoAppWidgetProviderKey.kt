/*
 * Uses each entry's provider as its lazy grid item key.
 */
package com.talleto.launcher.widget

internal object RepoAppWidgetProviderKey : (AppWidgetEntry) -> Any {
    override fun invoke(entry: AppWidgetEntry): Any = entry.provider
}
