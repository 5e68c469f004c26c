package com.pelsanex.app

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

/** Installed apps and their icons. The last scan is kept as a snapshot in
 * prefs so it can be shown before a new scan; icons are drawn on demand and
 * kept in an LRU cache. */
object Apps {
    val list = MutableStateFlow<List<AppEntry>>(emptyList())

    /** Restores the list from the snapshot written by the last scan, if it has any entries. */
    fun loadCached(ctx: Context) {
        // A malformed snapshot is ignored and the list keeps its value.
        runCatching {
            val arr = JSONArray(ctx.getSharedPreferences("bh", Context.MODE_PRIVATE)
                .getString("appCache", "[]"))
            val loaded = buildList(arr.length()) {
                repeat(arr.length()) {
                    val o = arr.getJSONObject(it)
                    add(AppEntry(o.getString("p"), o.getString("l"), o.optString("v"),
                        o.optString("i").ifEmpty { null }, o.optString("o").ifEmpty { null }))
                }
            }
            // An empty snapshot leaves the current list untouched.
            if (loaded.isNotEmpty()) list.value = loaded
        }
    }

    /** Scans the installed apps, refreshes the list and rewrites the snapshot. */
    fun load(ctx: Context) {
        val pm = ctx.packageManager
        val found = pm.getInstalledApplications(0).mapNotNull { info ->
            val pkg = info.packageName
            if (pkg == ctx.packageName) return@mapNotNull null
            val label = runCatching { pm.getApplicationLabel(info).toString() }
                .getOrNull()?.takeIf { it.isNotBlank() } ?: pkg
            val version = runCatching { pm.getPackageInfo(pkg, 0).versionName ?: "" }.getOrDefault("")
            var installer: String? = null
            var updateOwner: String? = null
            runCatching {
                if (android.os.Build.VERSION.SDK_INT < 30) {
                    @Suppress("DEPRECATION")
                    installer = pm.getInstallerPackageName(pkg)
                } else {
                    // Throws if the package was removed since listing, leaving both owners null;
                    // if only the update owner fails, the installer already read is kept.
                    pm.getInstallSourceInfo(pkg).let {
                        installer = it.installingPackageName
                        updateOwner = it.updateOwnerPackageName
                    }
                }
            }
            AppEntry(pkg, label, version, installer, updateOwner)
        }.sortedBy { it.label.lowercase() }
        list.value = found
        runCatching {
            val arr = JSONArray()
            list.value.forEach {
                arr.put(JSONObject()
                    .put("p", it.pkg).put("l", it.label).put("v", it.version)
                    .put("i", it.installer ?: "").put("o", it.updateOwner ?: ""))
            }
            ctx.getSharedPreferences("bh", Context.MODE_PRIVATE)
                .edit().putString("appCache", arr.toString()).apply()
        }
    }

    /**
     * Capacity counts entries, not bytes: each 144×144 ARGB_8888 icon takes 82,944 bytes, so 600
     * icons hold about 50 MB.
     */
    private val icons = android.util.LruCache<String, ImageBitmap>(600)

    /** The app's icon drawn into a 144px bitmap and cached; null if it can't be loaded. */
    fun icon(ctx: Context, pkg: String): ImageBitmap? {
        // Failed loads are not cached, so they are retried on every call.
        icons.get(pkg)?.let { return it }
        return runCatching {
            val d = ctx.packageManager.getApplicationIcon(pkg)
            val px = 144
            val bmp = android.graphics.Bitmap.createBitmap(px, px, android.graphics.Bitmap.Config.ARGB_8888)
            val canvas = android.graphics.Canvas(bmp)
            d.setBounds(0, 0, px, px)
            d.draw(canvas)
            bmp.asImageBitmap().also { icons.put(pkg, it) }
        }.getOrNull()
    }
}
