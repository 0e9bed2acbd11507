package com.garberen.player.ui.screens

/** 设置 → 关于 页的说明文字。 */
const val ABOUT_TEXT: String =
    "这是一个轻巧的音乐播放器：搜歌、收藏、歌单、歌词和缓存都在手机上完成，" +
        "听过的歌会留在本地，弱网下也能接着播。同一个 Wi-Fi 下还能开个房间，和朋友一起听。" +
        "听歌记录只存在本机；只有填了服务端地址，收藏才会同步上去。"
