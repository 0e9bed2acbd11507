package com.garberen.player.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 一套配色（浅色或深色），参数顺序即 [Skin] 的两个工厂按位置传入的顺序；
 * MainActivity 把它们一一映射到 MaterialTheme 的 colorScheme 同名槽位。
 */
data class SkinColors(
    val primary: Color,
    val onPrimary: Color,
    val primaryContainer: Color,
    val onPrimaryContainer: Color,
    val secondary: Color,
    val background: Color,
    val onBackground: Color,
    val surface: Color,
    val surfaceVariant: Color,
    val onSurfaceVariant: Color,
    val outline: Color,
)
