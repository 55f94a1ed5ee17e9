// Stand-in for the PufferDB library, which no registry reached here serves: a small key-value
// store kept as one serialized map in a file in the app's files folder.
package cafe.adriel.pufferdb.android

import android.content.Context
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

object AndroidPufferDB {
    private lateinit var file: File

    fun init(context: Context) {
        file = File(context.filesDir, "puffer.db")
    }

    fun withDefault() = Store(file)

    class Store(private val file: File) {
        @Suppress("UNCHECKED_CAST")
        fun <T : Any> get(key: String, defaultValue: T): T = read()[key] as T? ?: defaultValue

        fun put(key: String, value: Any) {
            val map = read().apply { put(key, value) }
            // Written beside the file and renamed over it, so a reader never sees half a map.
            val next = File(file.path + ".new")
            ObjectOutputStream(next.outputStream()).use { it.writeObject(map) }
            next.renameTo(file)
        }

        @Suppress("UNCHECKED_CAST")
        private fun read(): HashMap<String, Any> = if (file.exists()) {
            ObjectInputStream(file.inputStream()).use { it.readObject() as HashMap<String, Any> }
        } else {
            HashMap()
        }
    }
}
