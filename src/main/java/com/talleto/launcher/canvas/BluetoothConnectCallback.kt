package com.talleto.launcher.canvas

private val bluetoothConnectCallback: (Boolean) -> Unit = { connected -> }
