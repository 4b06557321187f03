/*
 * Composes the app drawer and the contacts panel, turning the held animation progress values,
 * state holders and coroutine scope into callbacks for each container. The drawer callbacks are
 * small handler objects that share one scope, drawer progress, SystemOps and the open and settled
 * states, so closing, launching and adding apps all act on the same drawer state. The contacts
 * callbacks are inline lambdas that go through closeContacts and contactsPermLauncher. The apps,
 * contacts, authorization and panel-enabled values are read from MutableState during composition,
 * so a change to any of them recomposes this content.
 */
package com.talleto.launcher.canvas

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.AppInfo
import com.talleto.launcher.data.ContactInfo
import kotlinx.coroutines.CoroutineScope

/*
 * 抽屉 + 联系人面板内容。
 *
 * 依次放置 AppDrawerContainer 与 ContactsContainer。
 */
internal class DrawerAndContactsContent(
    private val recentInfos: List<AppInfo>,
    private val drawerProgress: Animatable<Float, AnimationVector1D>,
    private val appsState: MutableState<List<AppInfo>>,
    private val scope: CoroutineScope,
    private val sys: SystemOps,
    private val drawerOpenState: MutableState<Boolean>,
    private val drawerSettledState: MutableState<Boolean>,
    private val context: Context,
    private val pendingAppAddState: MutableState<AppAddRequest?>,
    private val contactsPanelEnabledState: MutableState<Boolean>,
    private val contactsProgress: Animatable<Float, AnimationVector1D>,
    private val contactsState: MutableState<List<ContactInfo>>,
    private val contactsAuthorizedState: MutableState<Boolean>,
    private val contactsOpenState: MutableState<Boolean>,
    private val contactsSettledState: MutableState<Boolean>,
    private val contactsPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {
    @Composable
    operator fun invoke(boxScope: BoxScope) {
        // New handler objects are built on each recomposition. They capture the state holders
        // rather than their current values, so whenever they are invoked they see the latest
        // state.
        AppDrawerContainer(
            DrawerProgressLambda(drawerProgress),
            appsState.value,
            recentInfos,
            CloseDrawerAction(scope, drawerProgress, sys, drawerOpenState, drawerSettledState),
            AppLaunchHandler(scope, context, drawerProgress, sys, drawerOpenState, drawerSettledState),
            AppAddHandler(scope, drawerProgress, sys, drawerOpenState, drawerSettledState, pendingAppAddState),
        )
        // The permission lambda requests READ_CONTACTS; the result goes to contactsPermLauncher's
        // own callback.
        ContactsContainer(
            contactsPanelEnabledState.value,
            ContactsProgressLambda(contactsProgress),
            contactsState.value, contactsAuthorizedState.value,
            { closeContacts(scope, contactsProgress, sys, contactsOpenState, contactsSettledState) },
            { contactsPermLauncher.launch(Manifest.permission.READ_CONTACTS) },
        )
    }
}
