/*
 * One translation request: source language, target language and text.
 */
package com.cylerex.tengine

data class Trans(val from: String, val to: String, val text: String)
