/*
 * Persists the shelf sort key and its direction in a private SharedPreferences file. Every getter
 * reads the file fresh, and every setter writes asynchronously with apply.
 */
package app.baseline.data

import android.content.Context

/**
 * Device-local preferences. Backs the shelf sort choice.
 */
class PrefsStore(context: Context) {
    private val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    /**
     * This is null until set, and assigning null removes the key.
     */
    var shelfSort: String?
        get() = prefs.getString(KEY_SHELF_SORT, null)
        set(value) { prefs.edit().putString(KEY_SHELF_SORT, value).apply() }

    var shelfSortDescending: Boolean
        get() = prefs.getBoolean(KEY_SHELF_SORT_DESC, false)
        set(value) { prefs.edit().putBoolean(KEY_SHELF_SORT_DESC, value).apply() }

    private companion object {
        const val KEY_SHELF_SORT = "shelf_sort"
        const val KEY_SHELF_SORT_DESC = "shelf_sort_desc"
    }
}
