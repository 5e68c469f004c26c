/*
 * Holds the app's shared state as MutableStateFlow values in one singleton and mirrors changes
 * into a private SharedPreferences file. init must run before anything else. It opens the
 * preferences and drops stored records, events and listing checks when the stored schema number is
 * below 3. It then loads each flow from storage, keeping defaults where parsing fails. Most
 * mutators update a flow and write through with apply(), but records differ: putRec only changes
 * memory, and saveRecs, reached through finishScan, persists them.
 */
package com.pelsanex.app

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

// App state + local persistence.
object Store {
    /**
     * Both are assigned only in init, so any call that touches sp before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sp: SharedPreferences
    private lateinit var appCtx: Context

    val recs = MutableStateFlow<Map<String, Rec>>(emptyMap())
    val watched = MutableStateFlow<Set<String>>(emptySet())
    val unwatched = MutableStateFlow<Set<String>>(emptySet())
    val slotOff = MutableStateFlow<Set<String>>(emptySet())
    val events = MutableStateFlow<List<Event>>(emptyList())
    val listingChecks = MutableStateFlow<Map<String, ListingCheck>>(emptyMap())
    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    const val LISTING_RECHECK_MS = 7L * 24 * 60 * 60 * 1000
    // package -> event list
    val historyByPkg = MutableStateFlow<Map<String, List<Event>>>(emptyMap())

    val prefs = MutableStateFlow(Prefs())
    val profile = MutableStateFlow<Profile?>(null)
    val signedIn = MutableStateFlow(false)
    val lastScanAt = MutableStateFlow(0L)
    val scanTotal = MutableStateFlow(0)
    val scanReport = MutableStateFlow("No diagnostic scan recorded yet")
    val cooldownUntil = MutableStateFlow(0L)   // epoch ms until which checks are paused

    /**
     * True only for a stored "does not exist" result younger than LISTING_RECHECK_MS. For example,
     * a negative check made 3 days ago gives true, and one made 8 days ago gives false. A package
     * with no entry yields null, and null == true is false.
     */
    fun listingFreshNegative(pkg: String, now: Long) =
        listingChecks.value[pkg]?.let { !it.exists && now - it.checkedAt < LISTING_RECHECK_MS } == true

    @Synchronized fun putListingCheck(pkg: String, exists: Boolean) {
        // Replaces any earlier entry for the package with a fresh timestamp, then rewrites the
        // whole map to storage.
        listingChecks.value = listingChecks.value + (pkg to ListingCheck(exists, System.currentTimeMillis()))
        saveListingChecks()
    }
    fun saveListingChecks() {
        val j = JSONObject()
        // The "e" and "c" keys must match what init reads back.
        listingChecks.value.forEach { (p, c) -> j.put(p, JSONObject().put("e", c.exists).put("c", c.checkedAt)) }
        sp.edit().putString("listingChecks", j.toString()).apply()
    }

    fun init(ctx: Context) {
        appCtx = ctx.applicationContext
        sp = appCtx.getSharedPreferences("bh", Context.MODE_PRIVATE)
        // Stored data from older detection schemas is dropped and scan state reset.
        if (sp.getInt("detectionSchema", 0) < 3) {
            // Writing schema 3 in the same edit makes this reset happen only once.
            sp.edit().remove("recs").remove("events").remove("listingChecks")
                .putLong("lastScan", 0L).putInt("scanTotal", 0).putInt("detectionSchema", 3).apply()
        }
        // recs (entries parsed before a failure are kept)
        val loaded = HashMap<String, Rec>()
        runCatching {
            val j = JSONObject(sp.getString("recs", "{}")!!)
            j.keys().forEach { k ->
                val o = j.getJSONObject(k)
                // A null version is saved as "", so ifEmpty turns it back into null. A missing "o"
                // reads as 0.
                loaded[k] = Rec(Status.valueOf(o.getString("s")), o.getLong("c"), o.optString("v").ifEmpty { null },
                    o.optLong("o"), o.optString("reason"))
            }
        }
        // A stored "Scan running" means no later report replaced it, so it is shown as interrupted
        // instead.
        scanReport.value = sp.getString("scanReport", "No diagnostic scan recorded yet")!!.let { persisted ->
            if (persisted == "Scan running") "Previous scan did not record completion, possibly interrupted" else persisted
        }
        cooldownUntil.value = sp.getLong("cooldownUntil", 0L)
        // Unlike recs, the map is assigned only if every entry parses. Any failure leaves
        // listingChecks empty, and events below behaves the same way.
        runCatching {
            val j = JSONObject(sp.getString("listingChecks", "{}")!!)
            val m = HashMap<String, ListingCheck>()
            j.keys().forEach { k -> val o = j.getJSONObject(k); m[k] = ListingCheck(o.getBoolean("e"), o.getLong("c")) }
            listingChecks.value = m
        }
        recs.value = loaded
        watched.value = sp.getStringSet("watched", emptySet())!!.toSet()
        unwatched.value = sp.getStringSet("unwatched", emptySet())!!.toSet()
        slotOff.value = sp.getStringSet("slotOff", emptySet())!!.toSet()
        runCatching {
            val a = JSONArray(sp.getString("events", "[]")!!)
            events.value = (0 until a.length()).map { i ->
                val o = a.getJSONObject(i)
                Event(o.getLong("t"), o.getString("p"), o.getString("l"), o.getString("x"))
            }
        }
        // Arguments are positional and must follow the Prefs constructor order. The keys must
        // match those written in update().
        prefs.value = Prefs(
            sp.getInt("interval", 60), sp.getBoolean("wifi", false), sp.getBoolean("lowbat", true),
            sp.getBoolean("notifyNew", true), sp.getBoolean("notifySlots", true), sp.getBoolean("persistent", false),
            sp.getBoolean("watchAll", true)
        )
        signedIn.value = sp.getBoolean("signedIn", false)
        // A profile is restored only when a name was stored, and the photo path may be null.
        sp.getString("pname", null)?.let { profile.value = Profile(it, sp.getString("pphoto", null)) }
        lastScanAt.value = sp.getLong("lastScan", 0L)
        scanTotal.value = sp.getInt("scanTotal", 0)
    }

    fun reportScan(text: String) { scanReport.value = text; sp.edit().putString("scanReport", text).apply() }

    /**
     * Pauses checks for one hour from now. For example, at time T, cooldownUntil becomes T +
     * 3,600,000.
     */
    fun pauseChecks() { cooldownUntil.value = System.currentTimeMillis() + 60*60*1000L; sp.edit().putLong("cooldownUntil", cooldownUntil.value).apply() }

    // Fast checks stay off until allowFastChecks() has been called.
    fun fastChecksAllowed() = sp.getBoolean("fastChecksAllowed", false)
    fun allowFastChecks() { sp.edit().putBoolean("fastChecksAllowed", true).apply() }
    // A baseline exists once any records are stored.
    fun hasBaseline(): Boolean = recs.value.isNotEmpty()

    /**
     * Changes memory only; records reach storage through saveRecs or finishScan.
     */
    @Synchronized fun putRec(pkg: String, rec: Rec) { recs.value = recs.value + (pkg to rec) }
    fun saveRecs() {
        val j = JSONObject()
        recs.value.forEach { (k, v) -> j.put(k, JSONObject().put("s", v.status.name).put("c", v.checkedAt)
            .put("v", v.version ?: "").put("o", v.lastOpenAt).put("reason", v.reason)) }
        sp.edit().putString("recs", j.toString()).apply()
    }
    fun finishScan(total: Int) {
        lastScanAt.value = System.currentTimeMillis(); scanTotal.value = total
        sp.edit().putLong("lastScan", lastScanAt.value).putInt("scanTotal", total).apply()
        saveRecs()
    }

    @Synchronized fun addEvent(e: Event) {
        // Keeps the newest event first and caps the list at 200, so adding a 201st event drops the
        // oldest.
        events.value = (listOf(e) + events.value).take(200)
        val a = JSONArray()
        events.value.forEach { a.put(JSONObject().put("t", it.ts).put("p", it.pkg).put("l", it.label).put("x", it.text)) }
        sp.edit().putString("events", a.toString()).apply()
    }

    /**
     * An explicit watch always wins. Otherwise watchAll applies unless the package was explicitly
     * unwatched. For example, with watchAll on and the package in neither set, it counts as
     * watched.
     */
    fun isWatched(pkg: String) = pkg in watched.value || (prefs.value.watchAll && pkg !in unwatched.value)
    fun toggleWatch(pkg: String) {
        // Moves the package from one set to the other, so it never sits in both after a toggle.
        if (isWatched(pkg)) { unwatched.value = unwatched.value + pkg; watched.value = watched.value - pkg }
        else { watched.value = watched.value + pkg; unwatched.value = unwatched.value - pkg }
        sp.edit().putStringSet("watched", watched.value).putStringSet("unwatched", unwatched.value).apply()
    }
    /**
     * Toggles only when the current state differs, so repeated calls with the same value do
     * nothing.
     */
    fun setWatch(pkg: String, on: Boolean) { if (isWatched(pkg) != on) toggleWatch(pkg) }
    fun toggleSlots(pkg: String) {
        slotOff.value = if (pkg in slotOff.value) slotOff.value - pkg else slotOff.value + pkg
        sp.edit().putStringSet("slotOff", slotOff.value).apply()
    }

    fun update(f: (Prefs) -> Prefs) {
        // f receives the current prefs, and every field is written back, not just the changed
        // ones.
        val p = f(prefs.value); prefs.value = p
        sp.edit().putInt("interval", p.intervalMin).putBoolean("wifi", p.wifiOnly).putBoolean("lowbat", p.lowBattery)
            .putBoolean("notifyNew", p.notifyNew).putBoolean("notifySlots", p.notifySlots)
            .putBoolean("persistent", p.persistent).putBoolean("watchAll", p.watchAll).apply()
    }

    fun setProfile(p: Profile?) {
        profile.value = p
        sp.edit().also { if (p == null) { it.remove("pname"); it.remove("pphoto") } else { it.putString("pname", p.name); it.putString("pphoto", p.photoPath) } }.apply()
    }
    fun setSignedIn(v: Boolean) { signedIn.value = v; sp.edit().putBoolean("signedIn", v).apply() }
    /**
     * Clears records and the last scan time in memory and storage. Events, watch sets, prefs and
     * scanTotal are left as they are.
     */
    fun signOut() { setSignedIn(false); setProfile(null); recs.value = emptyMap(); lastScanAt.value = 0; sp.edit().remove("recs").putLong("lastScan", 0).apply() }
}
