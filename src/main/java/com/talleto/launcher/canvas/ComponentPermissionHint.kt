/*
 * Decides for each widget type whether the app still lacks a system grant, by checking the current
 * state. It returns null when no grant is needed, or a ComponentPermissionHint carrying the dialog
 * text. Every hint sets exactly one route: runtimePermission for the system permission prompt, or
 * openSettings with a Settings intent action for special access that cannot be requested at
 * runtime. Types not matched in the when return null.
 */
package com.talleto.launcher.canvas

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings

import androidx.core.app.NotificationManagerCompat

import com.talleto.launcher.data.WidgetType
import com.talleto.launcher.widget.RunningAppsProvider

/**
 * 数据模型：某个组件启用后，缺哪些系统授权。
 *
 * - [components]：中文组件名（弹层正文里展示）。
 * - [permissionLabel]：人话命名的权限（如「读取联系人」）。
 * - [body]：弹层文案（背景目的 + 影响 + 下一步）。
 * - [runtimePermission]：要走系统运行时授权框的权限常量则非空。
 * - [openSettings]：无法走运行时授权时，改为跳系统设置补授（如勿扰、使用情况、通知使用权等）。
 */
internal data class ComponentPermissionHint(
    val components: String,
    val permissionLabel: String,
    val body: String,
    val runtimePermission: String? = null,
    val openSettings: String? = null,
)

/**
 * 判定某个组件类型要不要请求系统授权、没有时该请求什么，以及给用户看的说明。null = 不需要授权。
 *
 * @param notificationAuthorized 调用方已知通知使用权已授予时传 true；为 false 时现查系统的通知监听列表
 *   （用于 [WidgetType.MESSAGE_ANCHOR]）。
 */
internal fun componentPermissionHint(
    context: Context,
    type: WidgetType,
    notificationAuthorized: Boolean,
): ComponentPermissionHint? =
    when (type) {
        /**
         * CONTACT and CONTACTS share the READ_CONTACTS check and text. Only the component name
         * differs.
         */
        WidgetType.CONTACT, WidgetType.CONTACTS -> {
            // Each branch checks the grant first and returns null once it is held, so the result
            // reflects the state at call time and can change between calls.
            if (context.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) null
            else ComponentPermissionHint(
                components = if (type == WidgetType.CONTACTS) "通讯录" else "联系人",
                permissionLabel = "读取联系人",
                body = "通讯录功能需要「读取联系人」权限来显示联系人列表。\n\n" +
                    "未开启时通讯录面板为空。点「去开启」授权，或点「暂不」稍后在系统设置里开启。",
                runtimePermission = Manifest.permission.READ_CONTACTS,
            )
        }
        WidgetType.CELL -> {
            if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) null
            else ComponentPermissionHint(
                components = "手机信号",
                permissionLabel = "电话权限",
                body = "「手机信号」组件需要「电话」权限来读取信号强度与网络类型。\n\n" +
                    "未开启时组件显示未知。点「去开启」授权，或点「暂不」稍后点击组件补授权。",
                runtimePermission = Manifest.permission.READ_PHONE_STATE,
            )
        }
        WidgetType.BLUETOOTH -> {
            // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (API 31,
            // VERSION_CODES.S). On older releases this branch returns null without checking.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
            ) null
            else ComponentPermissionHint(
                components = "蓝牙",
                permissionLabel = "附近设备",
                body = "「蓝牙」组件需要「附近设备」权限来读取蓝牙开关与连接状态。\n\n" +
                    "未开启时组件显示未知。点「去开启」授权，或点「暂不」稍后点击组件补授权。",
                runtimePermission = Manifest.permission.BLUETOOTH_CONNECT,
            )
        }
        WidgetType.BRIGHTNESS -> {
            // Writing system settings is a special access that the runtime prompt cannot grant, so
            // this hint routes to the settings screen.
            if (Settings.System.canWrite(context)) null
            else ComponentPermissionHint(
                components = "亮度",
                permissionLabel = "修改系统设置",
                body = "「亮度」组件拖动滑块调节系统亮度需要「修改系统设置」授权。\n\n" +
                    "未开启时组件只显示当前亮度，拖动不生效。点「去开启」跳转授权页打开开关。",
                openSettings = Settings.ACTION_MANAGE_WRITE_SETTINGS,
            )
        }
        WidgetType.DND -> {
            val nm = context.getSystemService(NotificationManager::class.java)
            // A null NotificationManager also yields null, so no hint is shown when the grant
            // cannot be checked.
            if (nm == null || nm.isNotificationPolicyAccessGranted) null
            else ComponentPermissionHint(
                components = "勿扰",
                permissionLabel = "勿扰访问权",
                body = "「勿扰」组件切换勿扰模式需要「勿扰访问权」授权。\n\n" +
                    "未开启时组件只显示当前状态，点击不生效。点「去开启」跳转授权页打开开关。",
                openSettings = Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
            )
        }
        WidgetType.TASKBAR -> {
            // Grant detection is delegated to RunningAppsProvider.hasPermission, and its result
            // alone picks between null and the hint.
            if (RunningAppsProvider.hasPermission(context)) null
            else ComponentPermissionHint(
                components = "运行任务栏",
                permissionLabel = "使用情况访问权",
                body = "「运行任务栏」组件需要系统「使用情况访问权」来读取最近运行的应用。\n\n" +
                    "未开启时任务栏不显示内容。点「去开启」跳转授权页，在列表里找到无疆桌面打开开关。",
                openSettings = Settings.ACTION_USAGE_ACCESS_SETTINGS,
            )
        }
        WidgetType.MESSAGE_ANCHOR -> {
            // The caller's flag short-circuits the lookup. Only when it is false does the code ask
            // NotificationManagerCompat for the enabled listener packages and look for this app's
            // package name.
            if (notificationAuthorized ||
                NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.packageName)
            ) null
            else ComponentPermissionHint(
                components = "消息气泡",
                permissionLabel = "通知使用权",
                body = "「消息气泡」组件需要「通知使用权」来接收新消息提醒。\n\n" +
                    "未开启时来消息不会弹气泡。点「去开启」跳转授权页，找到无疆桌面打开开关。",
                openSettings = Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
            )
        }
        else -> null
    }
