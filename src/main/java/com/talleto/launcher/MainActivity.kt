package com.talleto.launcher

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.talleto.launcher.update.AppUpdateDialogHost

/** The program's start: the home screen behind the first-run consent gate. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            FirstRunConsentGate {
                AppUpdateDialogHost()
            }
        }
    }
}
