/*
 * Increments a persisted PufferDB setup counter, starting from zero when absent.
 */
package app.setup

import cafe.adriel.pufferdb.android.AndroidPufferDB

object SetupCountUpdater {
    suspend fun update() {
        val db = AndroidPufferDB.withDefault()
        val key = "key_setup_dictionary_count"
        db.put(key, db.get<Int>(key, 0) + 1)
    }
}
