package com.garberen.player.ui.theme

/**
 * 背景图案——铺在皮肤底色上的纹样（[SkinBackdrop] / [AppWallpaper] / [PatternSwatch] 负责画）。
 *
 * id 存在 AppPrefs.patternId 里（默认 "waves"），用 [Companion.byId] 找回；label 为中文名。
 */
enum class SkinPattern(val id: String, val label: String) {
    NONE("none", "无"),
    SOLID("solid", "纯色"),
    MESH("mesh", "光晕"),
    WAVES("waves", "波浪"),
    DOTS("dots", "波点"),
    GRID("grid", "网格"),
    VINYL("vinyl", "唱片"),
    STARS("stars", "星空"),
    ;

    companion object {
        val ALL: List<SkinPattern> = entries

        /** 按 id 找；找不到回退 WAVES（与 AppPrefs 的默认一致）。 */
        fun byId(id: String?): SkinPattern = ALL.firstOrNull { it.id == id } ?: WAVES
    }
}
