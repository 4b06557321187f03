package com.talleto.launcher.pet

/** 宠物对某个 widget 的玩法：坐旁边 / 推 / 扔 / 拎走 / 坐上去 / 靠着打盹 / 扔小熊 / 砸鞋。 */
enum class WidgetAct { SIT_BY, PUSH, THROW, LIFT, SIT_ON, NAP, BEAR_THROW, SHOE_SMASH }
