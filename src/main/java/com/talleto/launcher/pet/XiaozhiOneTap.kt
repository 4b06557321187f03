package com.talleto.launcher.pet

/** UI: masked activation code — first 2 + last 2. "ack12345" → "ac••45". */
fun maskActivationCode(c: String?): String =
    if (c.isNullOrEmpty()) "无"
    else c.take(2) + "••" + c.takeLast(2)
