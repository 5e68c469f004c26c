/*
 * Signs out, then clears the shown detail by setting it to null.
 */
package com.pelsanex.app

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun signOutAndClear(ctx: Context, detail: MutableState<String?>) {
    Auth.signOut(ctx)
    detail.value = null
}
