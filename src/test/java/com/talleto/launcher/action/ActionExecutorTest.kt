/*
 * Drives ActionExecutor.execute with WidgetAction kinds and checks through Robolectric shadows
 * what each one does. For each kind it checks the intent that is started, the toast a failure
 * shows, and how locking depends on an active device admin. run builds the action, and op wraps
 * the LAUNCHER kind, whose value names the operation. Every call returns whether it succeeded, and
 * the tests assert on that result as well as on its side effects.
 */
package com.talleto.launcher.action

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.provider.Settings
import com.talleto.launcher.R
import com.talleto.launcher.admin.ScreenOffAdminReceiver
import com.talleto.launcher.data.WidgetAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ActionExecutorTest {
    /**
     * A getter, so each use fetches the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun run(kind: String, value: String?) = ActionExecutor.execute(app, WidgetAction(kind, value))
    private fun op(id: String) = run("LAUNCHER", id)

    @Test
    fun eachActionKindStartsItsIntent() {
        // nextStartedActivity also removes the activity from Robolectric's queue. Each check
        // therefore sees only the start caused by the call just made.
        fun starts(ok: Boolean, expected: String) {
            assertTrue(expected, ok)
            assertEquals(expected, shadowOf(app).nextStartedActivity.action)
        }
        starts(run("OPEN_URL", "example.com"), Intent.ACTION_VIEW)
        // This test's own package resolves, so opening it starts an ACTION_MAIN intent.
        starts(run("OPEN_APP", app.packageName), Intent.ACTION_MAIN)
        starts(op("DIALER"), Intent.ACTION_DIAL)
        starts(op("SMS"), Intent.ACTION_SENDTO)
        starts(op("WIFI_SETTINGS"), Settings.ACTION_WIFI_SETTINGS)
        starts(op("BLUETOOTH_SETTINGS"), Settings.ACTION_BLUETOOTH_SETTINGS)
        starts(op("VOICE_ASSISTANT"), Intent.ACTION_VOICE_COMMAND)
        starts(op("SET_WALLPAPER"), Intent.ACTION_CHOOSER)
        starts(op("SYSTEM_HOME"), Intent.ACTION_MAIN)

        var handedBack: String? = null
        // OPEN_DRAWER starts no intent. Its id is handed to the callback, and the call still
        // returns true.
        assertTrue(ActionExecutor.execute(app, WidgetAction("LAUNCHER", "OPEN_DRAWER")) { handedBack = it })
        assertEquals("OPEN_DRAWER", handedBack)

        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The volume starts at 9. The first toggle takes it to 0 and the second restores 9, so the
        // toggle keeps the earlier level.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0)
        op("MUTE_TOGGLE")
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        op("MUTE_TOGGLE")
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun failingActionsShowTheirToast() {
        // With activity checking on, an intent that no installed activity resolves fails to start.
        // Each action then takes its failure path and shows its toast.
        shadowOf(app).checkActivities(true)
        fun fails(ok: Boolean, toast: Int) {
            assertFalse(ok)
            assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast())
        }
        fails(run("OPEN_URL", "example.com"), R.string.action_url_failed)
        fails(run("OPEN_APP", "com.example.gone"), R.string.action_app_not_found)
        fails(op("DIALER"), R.string.action_dial_failed)
        fails(op("SMS"), R.string.action_sms_failed)
        fails(op("VOICE_ASSISTANT"), R.string.action_voice_failed)
        fails(op("SET_WALLPAPER"), R.string.action_wallpaper_failed)
        // Torch and recents also fail under this setup, each with its own message.
        fails(op("TORCH"), R.string.action_torch_unavailable)
        fails(op("RECENTS"), R.string.action_a11y_needed)
    }

    @Test
    fun lockScreenAsksForTheAdminThenLocks() {
        // With no active admin, lockScreen returns false, shows a toast and opens the
        // add-device-admin screen.
        assertFalse(ActionExecutor.lockScreen(app))
        assertEquals(app.getString(R.string.action_lock_no_admin), ShadowToast.getTextOfLatestToast())
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(app).nextStartedActivity.action)

        val dpm = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // Once ScreenOffAdminReceiver is an active admin, the LAUNCHER LOCK_SCREEN action succeeds
        // and the keyguard reports locked.
        shadowOf(dpm).setActiveAdmin(ComponentName(app, ScreenOffAdminReceiver::class.java))
        assertTrue(op("LOCK_SCREEN"))
        assertTrue((app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked)
    }
}
