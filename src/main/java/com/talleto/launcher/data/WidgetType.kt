/*
 * Enumerates the widget kinds. ThemePresets gives BUTTON and SHAPE the accent background and every
 * other kind the base background.
 */
package com.talleto.launcher.data

enum class WidgetType {
    APP, TEXT, IMAGE, BUTTON, TOGGLE_BUTTON, SHAPE, FOLDER, CLOCK, DATE, BATTERY, DRAWER, CONTACT, CONTACTS, APPWIDGET,
    WIFI, CELL, BLUETOOTH, BRIGHTNESS, VOLUME, TORCH,
    COMPASS,
    RAM, STORAGE,
    DND, AIRPLANE, ROTATE,
    MOBILE_DATA,
    HOTSPOT,
    MESSAGE_ANCHOR,
    GLOBAL_SEARCH,
    TASKBAR,
}
