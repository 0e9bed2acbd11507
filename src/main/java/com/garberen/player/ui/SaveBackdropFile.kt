/*
 * Reads the picked image fully into memory and measures it without decoding pixels. It then
 * decodes a subsampled bitmap and writes that bitmap as a JPEG file.
 */
package com.garberen.player.ui

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import java.io.File

/**
 * 把用户选中的背板图片按采样缩小后以 JPEG 存到 filesDir/backdrop，返回文件引用。
 */
internal class SaveBackdropFile(
    private val app: Application,
    private val fileName: String,
    private val uri: Uri,
    private val viewModel: MainViewModel,
) {
    suspend operator fun invoke(): File {
        // mkdirs creates the folder on first use, and outputStream overwrites any existing file
        // with the same name.
        val dir = File(app.filesDir, "backdrop").apply { mkdirs() }
        val file = File(dir, fileName)
        val resolver = app.contentResolver
        // If the stream is null or the bytes cannot be decoded, error throws
        // IllegalStateException, so callers must handle the failure.
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
            ?: error("读不到这张图片")
        // This bounds-only pass fills outWidth and outHeight without allocating pixels, so the
        // sample factor is known before the real decode.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val decode = BitmapFactory.Options().apply {
            inSampleSize = viewModel.sampleSize(bounds.outWidth, bounds.outHeight, 1600)
        }
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decode)
            ?: error("这张图片解不出来")
        file.outputStream().use { decoded.compress(Bitmap.CompressFormat.JPEG, 88, it) }
        // The bitmap is recycled once compression finishes, because only the file is returned.
        decoded.recycle()
        return file
    }
}
