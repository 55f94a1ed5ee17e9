/*
 * Opens the app-private preferences file key_value when init is called; preferences is unusable
 * before that.
 */
package com.cylerex.translate.kv

import android.content.Context
import android.content.SharedPreferences

object KeyValue {
    private lateinit var preferences: SharedPreferences

    fun init(context: Context) {
        preferences = context.getSharedPreferences("key_value", Context.MODE_PRIVATE)
    }
}
