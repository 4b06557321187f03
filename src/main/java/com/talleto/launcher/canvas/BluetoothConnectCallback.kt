/*
 * Declares a module-wide callback that accepts a single Boolean connection flag.
 */
package com.talleto.launcher.canvas

internal val bluetoothConnectCallback: (Boolean) -> Unit = { connected -> }
