package com.pelsanex.app

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope

// Loads the app icon bitmap for the given package inside a coroutine scope.
private class AppIconBitmapLambda(private val ctx: Context, private val pkg: String) : suspend (CoroutineScope) -> ImageBitmap? {
    override suspend fun invoke(scope: CoroutineScope): ImageBitmap? {
        // Each invocation calls Apps.icon again, and nothing is cached here.
        return Apps.icon(ctx, pkg)
    }
}
