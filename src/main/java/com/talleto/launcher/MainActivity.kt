/*
 * Hosts the launcher's home screen. The activity sets a Compose tree that puts an update-dialog
 * host and the home composable inside the first-run consent gate. The home composable collects
 * settings, viewport, wallpaper version and recent apps as flows from the repository, and turns
 * user actions into coroutines that write back to that store. It passes the results, together with
 * bitmaps decoded on the IO dispatcher, to the canvas screen. Picker results reach the canvas
 * through mutable delegate slots that are filled just before each picker launches. A lifecycle
 * observer and a content observer on the script gesture-nav flag are registered together and
 * handed together to the effect's disposal object.
 */
package com.talleto.launcher

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.ContactsContract
import android.provider.Settings
import android.view.WindowInsets
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalLifecycleOwner
import com.talleto.launcher.action.ActionExecutor
import com.talleto.launcher.action.GestureNavService
import com.talleto.launcher.action.LauncherAccessibilityService
import com.talleto.launcher.admin.ScreenOffAdminReceiver
import com.talleto.launcher.canvas.LauncherActions
import com.talleto.launcher.canvas.LauncherCanvasScreen
import com.talleto.launcher.canvas.OneTapMaskStage
import com.talleto.launcher.canvas.ViewportState
import com.talleto.launcher.canvas.XiaozhiBindUi
import com.talleto.launcher.canvas.XiaozhiNamesUi
import com.talleto.launcher.canvas.openDefaultHomeSettings
import com.talleto.launcher.data.ContactListProvider
import com.talleto.launcher.data.IconPackProvider
import com.talleto.launcher.data.LauncherRepository
import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.data.LayoutRepository
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.SkinInfo
import com.talleto.launcher.data.WidgetAction
import com.talleto.launcher.data.WidgetType
import com.talleto.launcher.pet.XiaozhiGuideUi
import com.talleto.launcher.pet.XiaozhiOneTapController
import com.talleto.launcher.pet.retellNamesToXiaozhi
import com.talleto.launcher.pet.xiaozhiFirstBindPending
import com.talleto.launcher.update.AppUpdateDialogHost
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The program's start: the home screen behind the first-run consent gate. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            FirstRunConsentGate {
                AppUpdateDialogHost()
                // The activity itself is passed so LauncherHome can use it as its Context and
                // reach its window for the status-bar insets controller.
                LauncherHome(this@MainActivity)
            }
        }
    }
}

/**
 * The Activity's part of the home screen: settings and viewport from the store, wallpapers, skins,
 * the actions that write settings, the pickers, and the resume/pause observers.
 */
@Composable
private fun LauncherHome(activity: MainActivity) {
    val context: Context = activity
    // The one scope for every write and load started from callbacks; it belongs to this
    // composable's place in composition, so coroutines launched in it are cancelled when
    // LauncherHome leaves.
    val scope = rememberCoroutineScope()
    // The flow is remembered so recomposition does not subscribe again; until the store emits, the
    // defaults of LauncherSettings() are shown.
    val currentSettings = remember { LauncherRepository.settingsFlow(context) }
        .collectAsState(initial = LauncherSettings())
    // settings is a snapshot for this composition only; lambdas that run later read
    // currentSettings.value instead, so they see the newest values rather than the ones captured
    // here.
    val settings = currentSettings.value
    // Null until the store has been read; the default viewport when none was saved yet.
    val savedViewport by remember { LauncherRepository.viewportFlow(context).map { it ?: ViewportState() } }
        .collectAsState(initial = null)
    // A changed version value is a key of the custom-wallpaper produceState below, so each new
    // value reloads the bitmap.
    val customWallpaperVersion by remember { LauncherRepository.customWallpaperVersionFlow(context) }
        .collectAsState(initial = 0)
    // Starts empty, so the canvas first sees no recent apps until the store is read.
    val recentApps by remember { LauncherRepository.recentAppsFlow(context) }.collectAsState(initial = emptyList())

    // These three permission states start false and are handed to LauncherLifecycleObserver below;
    // nothing else in this file writes them.
    val notificationAuthorized = remember { mutableStateOf(false) }
    val overlayAuthorized = remember { mutableStateOf(false) }
    val defaultHome = remember { mutableStateOf(false) }
    // A counter used only as a produceState key: changing it reloads the skin list and the skin
    // wallpaper. onSkinListChanged bumps it, and the import and delete helpers receive it.
    val skinsVersion = remember { mutableStateOf(0) }
    val xiaozhiBind = remember { mutableStateOf<XiaozhiBindUi?>(null) }
    val xiaozhiNamesDraft = remember { mutableStateOf<XiaozhiNamesUi?>(null) }
    // Read once from storage at first composition; after that only xiaozhiBindCheck clears it,
    // once it sees the device bound.
    val xiaozhiFirstBind = remember { mutableStateOf(xiaozhiFirstBindPending(context)) }
    // Holds the running bind-check job so that onCancelXiaozhiOnboarding and the one-tap
    // controller can cancel it. The LaunchedEffect below also checks it so it never starts a
    // second check while one is active.
    val xiaozhiBindJob = remember { mutableStateOf<Job?>(null) }
    // The controller gets getters, not values, so it reads the current settings each time. Its
    // fifth argument cancels any bind-check job and hides the bind panel.
    val oneTap = remember {
        XiaozhiOneTapController(
            context, scope, { currentSettings.value.petAiXiaozhiOta },
            { currentSettings.value.petAiPetName to currentSettings.value.petAiOwnerTitle },
            { xiaozhiBindJob.value?.cancel(); xiaozhiBind.value = null },
            { currentSettings.value.petAiXiaozhi },
        )
    }
    // Each activity-result callback is registered once, but its target changes per request.
    // launchImagePicker and launchContactPicker therefore store the caller's handler here right
    // before launching. OnWidgetImagePicked and OnContactPicked are only the initial values.
    val onWidgetImagePickedDelegate = remember { mutableStateOf<(String?) -> Unit>(OnWidgetImagePicked) }
    val onContactPickedDelegate = remember { mutableStateOf<(PlacementPayload) -> Unit>(OnContactPicked) }

    // ── Wallpapers and skins ──
    val customWallpaper by produceState<ImageBitmap?>(null, customWallpaperVersion) {
        // Decoding runs on IO and the conversion to ImageBitmap runs back on the composition's
        // context; the value stays null until decoded or when readCustomWallpaper returns null.
        value = withContext(Dispatchers.IO) { readCustomWallpaper(context) }?.asImageBitmap()
    }
    // These three have no keys beyond the initial value: the built-in wallpaper, system wallpaper
    // and primary colour load once per entry of LauncherHome into composition.
    val builtinWallpaper by produceState<ImageBitmap?>(null) {
        value = withContext(Dispatchers.IO) { loadBuiltinWallpaper(context) }?.asImageBitmap()
    }
    val systemWallpaper by produceState<ImageBitmap?>(null) {
        value = withContext(Dispatchers.IO) { loadSystemWallpaper(context) }?.asImageBitmap()
    }
    val wallpaperPrimaryColor by produceState<Int?>(null) {
        value = withContext(Dispatchers.IO) { loadWallpaperPrimaryColor(context) }
    }
    // Reloads when either the active skin id or skinsVersion changes. The loader gets the State,
    // not the snapshot, so it reads whatever settings are current when it runs.
    val skinWallpaper by produceState<ImageBitmap?>(null, settings.activeSkinId, skinsVersion.value) {
        value = withContext(Dispatchers.IO) { loadSkinWallpaper(context, currentSettings) }?.asImageBitmap()
    }
    val skins by produceState(emptyList<SkinInfo>(), skinsVersion.value) {
        value = withContext(Dispatchers.IO) { SkinListLoader(context)() }
    }
    // Keyed on the skins list itself, so previews reload only after a new list is produced.
    val skinPreviews by produceState(emptyMap<String, ImageBitmap>(), skins) {
        value = withContext(Dispatchers.IO) { loadPreviews(skins, context) }
    }

    // ── Pickers and result launchers ──
    val skinImportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch(Dispatchers.IO) { importSkinFromUri(context, uri, skinsVersion) }
    }
    // A cancelled picker gives a null uri and nothing runs; the copy happens on IO.
    val wallpaperLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch(Dispatchers.IO) { pickWallpaperFromUri(context, uri) }
    }
    // Unlike the other pickers, this callback also runs on a null uri. fileName then stays null
    // and notifyWidgetImagePicked is still called. The wrapper installed by launchImagePicker
    // drops null file names before they reach the caller.
    val widgetImageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        scope.launch {
            // The image is saved through LayoutRepository on IO before anyone is notified; a null
            // uri skips the save.
            val fileName = withContext(Dispatchers.IO) { uri?.let { LayoutRepository.saveWidgetImage(context, it) } }
            notifyWidgetImagePicked(uri, fileName, context, onWidgetImagePickedDelegate)
        }
    }
    val contactLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickContact()) { uri ->
        if (uri != null) scope.launch {
            // The contact query runs on IO; a null payload (no row, no cursor, or a thrown error)
            // drops the pick without notice.
            val payload = withContext(Dispatchers.IO) { contactPayload(context, uri) }
            // The delegate is read when the result arrives, so the handler called is whichever one
            // launchContactPicker stored last.
            if (payload != null) onContactPickedDelegate.value(payload)
        }
    }
    val admin = remember { ComponentName(context, ScreenOffAdminReceiver::class.java) }
    val dpm = remember { context.getSystemService(DevicePolicyManager::class.java)!! }
    // Double-tap lock needs the device admin; after the user answers, the setting follows whether
    // the admin is now active.
    val adminLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // The admin state is read after the system screen returns, whatever its result code, so a
        // refusal leaves double-tap lock following the inactive admin.
        scope.launch { applyDoubleTapLock(context, dpm.isAdminActive(admin)) }
    }

    // A new LauncherActions is built on every recomposition. Its lambdas capture only remembered
    // states, launchers and the scope, so each build behaves the same.
    val actions = LauncherActions(
        onImportSkin = { skinImportLauncher.launch(arrayOf("application/zip", "application/octet-stream")) },
        onDeleteSkin = { skin -> scope.launch(Dispatchers.IO) { SkinDeleteTask(context, skin, currentSettings, skinsVersion)() } },
        onSkinListChanged = { skinsVersion.value = skinsVersion.value + 1 },
        onToggleGrid = { v -> scope.launch { ShowGridUpdate(context, v)() } },
        onToggleFollowCanvas = { v -> scope.launch { WallpaperFollowsCanvasUpdate(context, v)() } },
        onSelectWallpaperSource = { source -> scope.launch { WallpaperSourceUpdate(context, source)() } },
        onPickWallpaper = { wallpaperLauncher.launch("image/*") },
        onToggleSnap = { v -> scope.launch { setSnapToGrid(context, v) } },
        onToggleAlignGuides = { v -> scope.launch { setShowAlignGuides(context, v) } },
        onSetIconMask = { v -> scope.launch { setIconMask(context, v) } },
        onSetIconPack = { v -> scope.launch { setIconPack(context, v) } },
        onToggleHideStatusBar = { v -> scope.launch { setHideStatusBar(context, v) } },
        onToggleDoubleTapLock = { on ->
            when {
                // Turning the lock off never needs the admin. Turning it on writes directly only
                // when the admin is already active; otherwise the add-admin screen opens and
                // adminLauncher's callback settles the setting.
                !on -> scope.launch { disableDoubleTapLock(context) }
                dpm.isAdminActive(admin) -> scope.launch { enableDoubleTapLock(context) }
                else -> adminLauncher.launch(
                    Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                        .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin)
                        .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, context.getString(R.string.action_lock_no_admin))
                )
            }
        },
        onToggleDoubleTapHome = { v -> scope.launch { setDoubleTapHome(context, v) } },
        onToggleNotifications = { v -> scope.launch { setNotificationsEnabled(context, v) } },
        onOpenNotificationAccess = { startSettings(context, Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) },
        onToggleSuppressHeadsUp = { v -> scope.launch { setSuppressHeadsUp(context, v) } },
        onSetBubbleAppOff = { pkg, off -> scope.launch { setBubbleAppOff(context, pkg, off) } },
        onTogglePullDownNotifications = { v -> scope.launch { setPullDownNotifications(context, v) } },
        onSetGestureBinding = { slot, value -> scope.launch { setGestureBinding(context, slot, value) } },
        onTogglePet = { v -> scope.launch { setPetEnabled(context, v) }; if (v) oneTap.askFromPetSwitch() },
        onSetPetActivity = { v -> scope.launch { setPetActivity(context, v) } },
        onSetPetSkin = { v -> scope.launch { setPetSkin(context, v) } },
        onSetPetAiEnabled = { v -> scope.launch { setPetAiEnabled(context, v) } },
        onSetPetAiProvider = { v -> scope.launch { setPetAiProvider(context, v) } },
        onSetPetAiUrl = { v -> scope.launch { savePetAiUrl(context, v) } },
        onSetPetAiModel = { v -> scope.launch { savePetAiModel(context, v) } },
        onSetPetAiKey = { v -> scope.launch { savePetAiKey(context, v) } },
        onSetPetAiPetName = { v -> scope.launch { savePetAiPetName(context, v) } },
        onSetPetAiOwnerTitle = { v -> scope.launch { savePetAiOwnerTitle(context, v) } },
        onSetPetAiOwnerIntro = { v -> scope.launch { savePetAiOwnerIntro(context, v) } },
        onSetPetAiXiaozhiUrl = { v -> scope.launch { savePetAiXiaozhiUrl(context, v) } },
        onSetPetAiXiaozhiOta = { v -> scope.launch { savePetAiXiaozhiOta(context, v) } },
        onSetPetAiMcpEndpoint = { v -> scope.launch { setPetAiMcpEndpoint(context, v) } },
        onSetPetAiXiaozhiSound = { v -> scope.launch { setPetAiXiaozhiChatSound(context, v) } },
        onSetPetAiXiaozhiNewsSound = { v -> scope.launch { setPetAiXiaozhiNewsSound(context, v) } },
        onSetPetAiNewsEnabled = { v -> scope.launch { setPetAiNewsEnabled(context, v) } },
        onSetPetAiInterests = { v -> scope.launch { setPetAiInterests(context, v) } },
        onSetPetAiStockCodes = { v -> scope.launch { setPetAiStockCodes(context, v) } },
        // The Xiaozhi switch: on asks for the names; the bind check below follows it.
        onSetPetAiXiaozhi = { v ->
            scope.launch {
                // applyPetAiXiaozhi gets every Xiaozhi state holder. ConfigMarkTask runs only
                // after it returns, and only when the switch was turned on.
                applyPetAiXiaozhi(context, v, xiaozhiFirstBind, xiaozhiNamesDraft, xiaozhiBindJob, xiaozhiBind, currentSettings)
                if (v) withContext(Dispatchers.IO) { ConfigMarkTask(context)() }
            }
        },
        onDismissXiaozhiBind = { xiaozhiBind.value = null },
        onCancelXiaozhiOnboarding = { xiaozhiBindJob.value?.cancel(); xiaozhiBind.value = null },
        onConfirmXiaozhiNames = { pet, owner ->
            xiaozhiNamesDraft.value = null
            scope.launch { setPetAiPetNameAndOwnerTitle(context, pet, owner) }
            retellNamesToXiaozhi(pet, owner)
        },
        onDismissXiaozhiNames = { xiaozhiNamesDraft.value = null },
        // One-tap setup.
        onDismissXiaozhiGuide = { oneTap.onPanelDismissed() },
        onOneTapConfirm = { oneTap.confirmAsk() },
        onOneTapCancel = { oneTap.cancelAsk() },
        onSaveAiStation = { owner, pet, _ -> oneTap.submitNames(pet, owner) },
        onOneTapTouchNames = { oneTap.touchNames() },
        onOneTapConfig = { oneTap.startManual() },
        onStartSetup = { oneTap.startManual() },
        onOneTapFinished = { oneTap.onPanelFinished() },
        onOneTapAskNow = { oneTap.askAfterGuide() },
        onToggleGestureNavGlobal = { on ->
            scope.launch {
                // The setting is written before the service starts or stops. On enable, the
                // accessibility binding is ensured first because the gesture bars mount on its
                // overlay.
                setGestureNavGlobalEnabled(context, on)
                if (on) {
                    LauncherAccessibilityService.ensureConnected(context)
                    GestureNavService.start(context)
                } else {
                    GestureNavService.stop(context)
                }
            }
        },
        onOpenOverlaySettings = {
            startSettings(context, Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.packageName)))
        },
        onOpenDefaultHomeSettings = { openDefaultHomeSettings(context) },
        onRestartDesktop = { ActionExecutor.execute(context, WidgetAction("LAUNCHER", "RESTART_LAUNCHER")) },
    )

    // ── Resume/pause and the gesture-navigation script flag ──
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner: a new owner disposes both observers and registers fresh ones.
    DisposableEffect(lifecycleOwner) {
        val observer = LauncherLifecycleObserver(
            context, notificationAuthorized, overlayAuthorized, defaultHome, scope, currentSettings,
        )
        lifecycleOwner.lifecycle.addObserver(observer)
        // The Handler is on the main looper, so flag-change callbacks arrive on the main thread.
        val scriptFlagObserver = ScriptFlagObserver(Handler(context.mainLooper), scope, context, currentSettings)
        // With notifyForDescendants false, only this exact Settings.Global key triggers the
        // observer.
        context.contentResolver.registerContentObserver(
            Settings.Global.getUriFor(SCRIPT_GESTURE_NAV_FLAG), false, scriptFlagObserver,
        )
        // Serves as the effect's disposal result; it receives the owner and both observers so both
        // are undone together.
        ScriptFlagDisposable(lifecycleOwner, observer, context, scriptFlagObserver)
    }
    // While Xiaozhi is on and this device was never bound, the bind check polls the OTA.
    LaunchedEffect(settings.petAiXiaozhi, xiaozhiFirstBind.value) {
        // There are four guards: Xiaozhi is on, this is still the first bind, no bind-check job is
        // active, and the one-tap controller is not running. The effect re-runs only when the
        // first two change, so the last two are checked only at those moments.
        if (settings.petAiXiaozhi && xiaozhiFirstBind.value && xiaozhiBindJob.value?.isActive != true && !oneTap.active.value) {
            // Launched in the outer scope, not the effect's, so a key change does not cancel it.
            // Only an explicit cancel or LauncherHome leaving composition stops it.
            xiaozhiBindJob.value = scope.launch {
                xiaozhiBindCheck(context, { currentSettings.value.petAiXiaozhiOta }, xiaozhiBind, xiaozhiFirstBind)
            }
        }
    }
    LaunchedEffect(settings.iconPack) {
        // Runs on every iconPack change, including the first composition with the default value.
        withContext(Dispatchers.IO) { IconPackProvider.applyActivePack(settings.iconPack) }
    }
    LaunchedEffect(settings.hideStatusBar) {
        // When the window or its insets controller is null, nothing happens.
        activity.window?.insetsController?.let {
            if (settings.hideStatusBar) it.hide(WindowInsets.Type.statusBars()) else it.show(WindowInsets.Type.statusBars())
        }
    }

    // a11yEnabled is queried on every recomposition rather than held in state, so it refreshes
    // only when something else recomposes. launchImagePicker wraps the caller's callback so a null
    // file name never reaches it; launchContactPicker stores the callback as given.
    LauncherCanvasScreen(
        settings = settings,
        actions = actions,
        savedViewport = savedViewport,
        recentApps = recentApps,
        notificationAuthorized = notificationAuthorized.value,
        overlayAuthorized = overlayAuthorized.value,
        a11yEnabled = LauncherAccessibilityService.isEnabled(context),
        isDefaultHome = defaultHome.value,
        customWallpaper = customWallpaper,
        builtinWallpaper = builtinWallpaper,
        skinWallpaper = skinWallpaper,
        systemWallpaper = systemWallpaper,
        wallpaperPrimaryColor = wallpaperPrimaryColor,
        skins = skins,
        skinPreviews = skinPreviews,
        xiaozhiBind = xiaozhiBind.value,
        xiaozhiGuide = oneTap.guideCode.value?.let { XiaozhiGuideUi(it) },
        xiaozhiNames = xiaozhiNamesDraft.value,
        oneTapAsk = oneTap.ask.value,
        launchImagePicker = { onPicked ->
            onWidgetImagePickedDelegate.value = { fileName -> if (fileName != null) onPicked(fileName) }
            widgetImageLauncher.launch("image/*")
        },
        launchContactPicker = { onPicked ->
            onContactPickedDelegate.value = onPicked
            contactLauncher.launch(null)
        },
    )
    // The one-tap setup's mask lies over the whole home screen while its steps run.
    Box(Modifier.fillMaxSize()) { OneTapMaskStage(oneTap.phase.value, settings, oneTap.namesDeadline.value, actions) }
}

private fun startSettings(context: Context, intent: Intent) {
    // Any exception from startActivity is dropped, so a settings screen missing on a device simply
    // does nothing.
    runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

/** The picked contact as a contact widget to place: its name, primary phone and lookup URI. */
private fun contactPayload(context: Context, uri: Uri): PlacementPayload? = runCatching {
    // The projection puts _ID at index 0 and DISPLAY_NAME at index 1; getLong(0) and getString(1)
    // below depend on that order.
    context.contentResolver.query(
        uri, arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME), null, null, null,
    )?.use { c ->
        if (!c.moveToFirst()) return@use null
        // An empty cursor returns null from use; a null cursor and any thrown error also end as
        // null.
        val id = c.getLong(0)
        PlacementPayload(
            type = WidgetType.CONTACT,
            contactName = c.getString(1),
            contactPhone = ContactListProvider.loadPrimaryPhone(context, id),
            contactUri = uri.toString(),
        )
    }
}.getOrNull()
