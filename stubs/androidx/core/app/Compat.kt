// Stand-in for the androidx.core.app members the code calls: ActivityCompat.requestPermissions and
// NotificationManagerCompat.getEnabledListenerPackages, over the platform APIs they wrap.
package androidx.core.app

import android.app.Activity
import android.content.Context
import android.provider.Settings

object ActivityCompat {
    @JvmStatic
    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) {
        activity.requestPermissions(permissions, requestCode)
    }
}

object NotificationManagerCompat {
    @JvmStatic
    fun getEnabledListenerPackages(context: Context): Set<String> {
        val flat = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners").orEmpty()
        return flat.split(':').mapNotNull { it.substringBefore('/').takeIf(String::isNotEmpty) }.toSet()
    }
}
