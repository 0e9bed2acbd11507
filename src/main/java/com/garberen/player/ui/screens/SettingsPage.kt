/*
 * Enumerates the settings sub-pages as six constants in this order.
 */
package com.garberen.player.ui.screens

internal enum class SettingsPage {
    PARTY, PERSONALIZE, STATS, TOTAL, CACHE, ABOUT,
}
