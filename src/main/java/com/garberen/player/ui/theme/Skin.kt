/*
 * Builds a fixed catalog of eight color skins, each holding one SkinColors set for light mode and
 * one for dark mode. Each set comes from a private factory given a few base colors; the factory
 * fills the other slots by repeating those colors or by blending card toward text with lerp. ALL
 * fixes the list order, and byId resolves a stored id back to a skin, giving VIOLET through
 * DEFAULT when the id is null or matches nothing.
 */
package com.garberen.player.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/**
 * 皮肤——决定"一整套配色"。浅/深模式各给一套 [SkinColors]。
 */
data class Skin(
    val id: String,
    val label: String,
    val light: SkinColors,
    val dark: SkinColors,
) {
    /** 皮肤代表色（取浅色模式 primary）。 */
    val swatch: Color get() = light.primary

    /**
     * ALL and DEFAULT read the skin vals declared above them, and companion properties are
     * initialized in declaration order, so every skin val must stay above ALL and VIOLET must stay
     * above DEFAULT.
     */
    companion object {
        // 浅色/深色两个小工厂，区别只有 onPrimary（浅色固定用白，深色由调用方给出）
        // 和插值比例；其余字段都由传入的颜色及 card→text 的插值派生。

        private fun light(
            primary: Color,
            primaryContainer: Color,
            bg: Color,
            card: Color,
            text: Color,
        ) = SkinColors(
            primary,
            Color.White,
            primaryContainer,
            text,
            mutedOf(card, text, 0.72f),
            bg,
            text,
            card,
            card,
            mutedOf(card, text, 0.72f),
            mutedOf(card, text, 0.34f),
        )

        /**
         * Fills the same eleven SkinColors positions in the same order as light: text goes to the
         * fourth and seventh, bg to the sixth, card to the eighth and ninth, the stronger blend to
         * the fifth and tenth, and the weaker blend to the last. Because the arguments are
         * positional, any change to SkinColors' parameters has to be mirrored in both factories.
         */
        private fun dark(
            primary: Color,
            primaryContainer: Color,
            bg: Color,
            card: Color,
            text: Color,
            onPrimary: Color,
        ) = SkinColors(
            primary,
            onPrimary,
            primaryContainer,
            text,
            mutedOf(card, text, 0.78f),
            bg,
            text,
            card,
            card,
            mutedOf(card, text, 0.78f),
            mutedOf(card, text, 0.36f),
        )

        /** card 与 text 之间按比例 pct 插值。 */
        private fun mutedOf(card: Color, text: Color, pct: Float): Color =
            lerp(card, text, pct)

        // ---- 8 个皮肤 ----

        val VIOLET = Skin(
            id = "violet", label = "紫夜",
            light = light(
                primary = Color(0xFF6C4BF6), primaryContainer = Color(0xFFE7E0FF),
                bg = Color(0xFFFBF8FF), card = Color(0xFFE9E3F0), text = Color(0xFF121016),
            ),
            dark = dark(
                primary = Color(0xFFC9BEFF), primaryContainer = Color(0xFF47339E),
                bg = Color(0xFF0F0D14), card = Color(0xFF26232C), text = Color(0xFFE7E1EC),
                onPrimary = Color(0xFF2E1A6E),
            ),
        )

        /**
         * Skin ids must stay distinct across ALL, because byId returns the first match and a later
         * skin with a repeated id could never be found by id.
         */
        val NETEASE = Skin(
            id = "netease", label = "网易红",
            light = light(
                primary = Color(0xFFEC4141), primaryContainer = Color(0xFFFFE1E1),
                bg = Color(0xFFFAFAFA), card = Color(0xFFEFEFEF), text = Color(0xFF141414),
            ),
            dark = dark(
                primary = Color(0xFFFF6B6B), primaryContainer = Color(0xFF5A1F1F),
                bg = Color(0xFF121212), card = Color(0xFF2A2A2C), text = Color(0xFFEDEDED),
                onPrimary = Color(0xFF4A1010),
            ),
        )

        /**
         * Worked blend for this light set: mutedOf(card, text, 0.72f) gives a color 72% of the way
         * from its card color to its text color, and 0.34f gives one 34% of the way, so the fifth
         * and tenth slots sit closer to text than the last.
         */
        val FOREST = Skin(
            id = "forest", label = "森绿",
            light = light(
                primary = Color(0xFF00A86B), primaryContainer = Color(0xFFD6F5E6),
                bg = Color(0xFFF7FBF9), card = Color(0xFFE4EFE9), text = Color(0xFF0E1512),
            ),
            dark = dark(
                primary = Color(0xFF4FD1A0), primaryContainer = Color(0xFF10573C),
                bg = Color(0xFF0B1410), card = Color(0xFF212E28), text = Color(0xFFE2EDE7),
                onPrimary = Color(0xFF04301F),
            ),
        )

        val SUNSET = Skin(
            id = "sunset", label = "日落橙",
            light = light(
                primary = Color(0xFFFF7A3D), primaryContainer = Color(0xFFFFE6D8),
                bg = Color(0xFFFFFAF6), card = Color(0xFFF3E9E1), text = Color(0xFF17110C),
            ),
            dark = dark(
                primary = Color(0xFFFFA06B), primaryContainer = Color(0xFF5C2A12),
                bg = Color(0xFF14100C), card = Color(0xFF2E251E), text = Color(0xFFF0E6DE),
                onPrimary = Color(0xFF3A1607),
            ),
        )

        val MONO = Skin(
            id = "mono", label = "极简",
            light = light(
                primary = Color(0xFF1C1C1E), primaryContainer = Color(0xFFE6E6E8),
                bg = Color(0xFFFFFFFF), card = Color(0xFFF2F2F5), text = Color(0xFF0A0A0A),
            ),
            dark = dark(
                primary = Color(0xFFEDEDED), primaryContainer = Color(0xFF3A3A3D),
                bg = Color(0xFF0A0A0C), card = Color(0xFF1E1E21), text = Color(0xFFF5F5F5),
                onPrimary = Color(0xFF101010),
            ),
        )

        val WHITE = Skin(
            id = "white", label = "纯白",
            light = light(
                primary = Color(0xFF5B6472), primaryContainer = Color(0xFFEDEFF2),
                bg = Color(0xFFFFFFFF), card = Color(0xFFF5F6F8), text = Color(0xFF14161A),
            ),
            dark = dark(
                primary = Color(0xFFD6DCE6), primaryContainer = Color(0xFF3A414C),
                bg = Color(0xFF101114), card = Color(0xFF202227), text = Color(0xFFF2F4F7),
                onPrimary = Color(0xFF1B1E24),
            ),
        )

        val SAKURA = Skin(
            id = "sakura", label = "樱花粉",
            light = light(
                primary = Color(0xFFD9537A), primaryContainer = Color(0xFFFFE3EC),
                bg = Color(0xFFFFF9FB), card = Color(0xFFFBEDF1), text = Color(0xFF24161B),
            ),
            dark = dark(
                primary = Color(0xFFFF9DB6), primaryContainer = Color(0xFF5C2536),
                bg = Color(0xFF191014), card = Color(0xFF2E2025), text = Color(0xFFF7E6EC),
                onPrimary = Color(0xFF4A1224),
            ),
        )

        val SKY = Skin(
            id = "sky", label = "天空蓝",
            light = light(
                primary = Color(0xFF2F8FEF), primaryContainer = Color(0xFFDCEEFF),
                bg = Color(0xFFF8FBFF), card = Color(0xFFE7F1FA), text = Color(0xFF0F1822),
            ),
            dark = dark(
                primary = Color(0xFF7EC0FF), primaryContainer = Color(0xFF123A5C),
                bg = Color(0xFF0A1219), card = Color(0xFF1B2733), text = Color(0xFFE6F0F9),
                onPrimary = Color(0xFF05243D),
            ),
        )

        /**
         * Iteration order follows this list, with eight entries, one per skin val above.
         */
        val ALL: List<Skin> = listOf(VIOLET, NETEASE, FOREST, SUNSET, MONO, WHITE, SAKURA, SKY)

        val DEFAULT: Skin = VIOLET

        /**
         * A null id, or any id not found in ALL, yields DEFAULT instead of throwing. Because ==
         * compares exactly, this includes an id that differs only in letter case.
         */
        fun byId(id: String?): Skin = ALL.firstOrNull { it.id == id } ?: DEFAULT
    }
}
