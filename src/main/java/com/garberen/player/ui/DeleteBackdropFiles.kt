/*
 * Removes an earlier chosen backdrop file and the fixed custom backdrop image from app storage.
 */
package com.garberen.player.ui

import android.app.Application
import java.io.File

fun MainViewModel.deleteBackdropFiles(oldPath: String?) {
        // runCatching swallows any failure, so a missing file never throws.
        runCatching {
            if (oldPath != null) File(oldPath).delete()
            File(File(getApplication<Application>().filesDir, "backdrop"), "custom_backdrop.jpg").delete()
        }
    }
