/*
 * Lists the album-cover styles of the player page in a fixed order, each with a lookup id, a
 * Chinese label and a descriptive hint, and byId maps a stored id back to a style.
 */
package com.garberen.player.ui.theme

import kotlin.enums.EnumEntries

/**
 * 播放页的【样式】——专辑封面的视觉形态（与 [Skin] 皮肤分开：皮肤管配色，样式管视觉形态）。
 *
 * id 用于 [Companion.byId] 查找；label 为中文名；hint 是该样式的形象描述。
 */
enum class PlayStyle(val id: String, val label: String, val hint: String) {
    VINYL("vinyl",         "黑胶", "会转的唱片，一圈圈沟槽"),
    CD("cd",               "光盘", "银面彩虹反光，会跟着节拍上下浮动"),
    ANGEL("angel",         "天使", "透明油画翅膀，两翼会扇动"),
    POLAROID("polaroid",   "拍立得", "白边相纸，慢慢晃着"),
    TAPE("tape",           "磁带", "卷轴会转，磁带本身稳住"),
    GLASS("glass",         "玻璃", "半透明玻璃卡，左右轻摆，光在边上走"),
    STAR("star",           "恶魔", "暗黑羽翼，红紫逆光，火星往上飘"),
    WAVE("wave",           "声波", "一圈圈声波随节拍扩散"),
    IMMERSIVE("immersive", "沉浸", "封面铺满背景，控制浮在上面"),
    ;

    companion object {
        /**
         * ALL is the enum's entries in declaration order, so reordering the constants reorders
         * ALL.
         */
        val ALL: EnumEntries<PlayStyle> = entries

        /** 按 id 找；找不到回退 VINYL。 */
        fun byId(id: String?): PlayStyle = ALL.firstOrNull { it.id == id } ?: VINYL
    }
}
