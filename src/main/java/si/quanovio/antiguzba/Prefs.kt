package si.quanovio.antiguzba

import android.content.Context
import android.content.SharedPreferences

/** String prefs backed by SharedPreferences; a missing store reads as null and ignores writes. */
object Prefs {
    /**
     * Null until init runs, so earlier reads return null and earlier writes are dropped.
     */
    private var sp: SharedPreferences? = null

    fun init(ctx: Context) {
        sp = ctx.getSharedPreferences("antiguzba", Context.MODE_PRIVATE)
    }

    fun get(key: String): String? = sp?.getString(key, null)

    /** Stores [value] under [key]; null removes the key. */
    fun set(key: String, value: String?) {
        sp?.edit()?.apply {
            if (value == null) remove(key) else putString(key, value)
            // apply persists asynchronously, but the new value is visible to get at once.
            apply()
        }
    }
}
