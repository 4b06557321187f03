package com.talleto.launcher.canvas

import com.talleto.launcher.data.ContactInfo

/** 通讯录列表的行数据：header 非空为字母头行，action 为动作行，其余是联系人行。 */
class ContactRow(
    val header: String? = null,
    val contact: ContactInfo? = null,
    val action: Boolean = false,
)
