/*
 * Unwraps Compose state for Updater.download, passing the current remoteCode and sha values and
 * writing each progress callback value into progress.
 */
package com.elsazo.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.elsazo.app.core.Updater
import java.io.File

internal fun downloadUpdate(
    ctx: Context,
    url: String,
    remoteCode: MutableState<Int>,
    sha: MutableState<String>,
    progress: MutableState<Float>,
): File = Updater.download(ctx, url, remoteCode.value, sha.value) { p -> progress.value = p }
