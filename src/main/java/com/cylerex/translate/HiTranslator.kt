/*
 * Sends one form-encoded POST per execute call and turns the JSON reply into a Result. Builder
 * collects the request fields in a map that execute sends as they stand. The reply supplies the
 * detected source and the translated text, while the target and the original text are taken from
 * the request. Any non-2xx status becomes an IOException.
 */
package com.cylerex.translate

import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Client of the translation server, whose address is the system property "hitranslator.url".
 */
class HiTranslator private constructor(private val params: Map<String, String?>) {

    data class Result(
        val source: String?,
        val target: String?,
        val text: String,
        val result: String?,
        val msg: String? = null
    )

    class Builder {
        private val params = mutableMapOf<String, String?>()
        fun setAppKey(key: String?) = apply { params["key"] = key }
        fun setSecret(secret: String?) = apply { params["secret"] = secret }
        fun setSourceLanguage(language: String) = apply { params["from"] = language }
        fun setTargetLanguage(language: String) = apply { params["to"] = language }
        fun setText(text: String) = apply { params["text"] = text }
        fun build() = HiTranslator(params)
    }

    /** One request to the server; a refused request or an I/O failure throws with its message. */
    fun execute(): Result {
        val url = System.getProperty("hitranslator.url", "http://localhost:8089/translate")
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.outputStream.use { out ->
                out.write(params.entries.joinToString("&") {
                    // A null value, such as a key that was set to null, goes out as an empty field
                    // ("key="), and text Der Hund goes out as text=Der+Hund. Fields keep the order
                    // their setters were first called in, since mutableMapOf keeps insertion
                    // order.
                    it.key + "=" + URLEncoder.encode(it.value.orEmpty(), "UTF-8")
                }.toByteArray())
            }
            // Reading responseCode sends the request. A 401 with the body "missing key or secret"
            // throws with exactly that message, and a null message results when there is no error
            // body.
            if (connection.responseCode !in 200..299) {
                throw IOException(connection.errorStream?.bufferedReader()?.use { it.readText() })
            }
            val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            // getString throws if from or text is missing, so a partial reply fails instead of
            // giving nulls. For example, {"from":"de","text":"the dog is small"} for to=en gives
            // Result("de","en",original text,"the dog is small").
            return Result(
                json.getString("from"), params["to"], params["text"].orEmpty(),
                json.getString("text")
            )
        } finally {
            // Releases the connection on success and on every exception alike.
            connection.disconnect()
        }
    }

    companion object {
        /** The app's language codes and the server's. */
        val supportLanguageMap = mapOf(
            "auto" to "auto", "en" to "en", "de" to "de", "fr" to "fr", "es" to "es"
        )
    }
}
