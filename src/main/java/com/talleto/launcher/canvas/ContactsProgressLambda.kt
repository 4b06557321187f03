/*
 * Exposes the contacts drawer animation's value as a () -> Float, read fresh at each call rather
 * than captured once.
 */
package com.talleto.launcher.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** 联系人抽屉的动画进度 */
internal class ContactsProgressLambda(
    private val contactsProgress: Animatable<Float, AnimationVector1D>,
) : () -> Float {
    override fun invoke(): Float = contactsProgress.value
}
