package com.garberen.player.ui

/** 更新服务器 version.json 里的一条新版本信息；apkUrl 已按更新地址解析成绝对地址。 */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val notes: String,
    val apkUrl: String,
)
