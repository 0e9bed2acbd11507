/*
 * Playback order modes, each with a stored id plus long and short labels.
 */
package com.garberen.player.data.model

enum class PlayMode(val id: String, val label: String, val short: String) {
    LOOP_ALL("loop_all", "顺序播放", "顺序"),
    LOOP_ONE("loop_one", "单曲循环", "单曲"),
    SHUFFLE("shuffle", "随机播放", "随机");

    companion object {
        val ALL = entries
        /**
         * A null or unknown id falls back to LOOP_ALL, so byId("x") gives sequential play.
         */
        fun byId(id: String?): PlayMode = ALL.firstOrNull { it.id == id } ?: LOOP_ALL
    }
}
