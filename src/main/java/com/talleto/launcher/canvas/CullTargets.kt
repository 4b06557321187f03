/*
 * Pairs a set of visible string keys with a set of keys to retain.
 */
package com.talleto.launcher.canvas

data class CullTargets(val visible: Set<String>, val retain: Set<String>)
