/*
 * Prepares the process at start: the key-value store first, then HiDictionary built from this
 * Application.
 */
package com.cylerex.translate.dictionary

import android.app.Application
import cafe.adriel.pufferdb.android.AndroidPufferDB

class DictionaryApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AndroidPufferDB.init(this)
        HiDictionary.Builder(this).build()
    }
}
