/*
 * Shows an alert over other apps, titled with the source text, whose message first reads the
 * translating string. That message is then replaced once by the translation result or, when the
 * result is null, by its msg. isShow is true from show until the dialog is dismissed. The
 * translation arrives as LiveData from context.translate.
 */
package com.cylerex.translate.dictionary.ui.clipboard

import android.app.AlertDialog
import android.content.Context
import android.view.WindowManager
import androidx.lifecycle.Observer
import app.helper.translate
import com.cylerex.tengine.Trans
import com.cylerex.translate.HiTranslator
import com.cylerex.translate.dictionary.R

/** A dialog over other apps showing the text and then its translation, or why it failed. */
class TapTranslateDialogManager(
    private val context: Context,
    private val text: String,
    private val from: String,
    private val to: String,
    moduleType: String
) {
    var isShow = false
        private set

    fun show() {
        val dialog = AlertDialog.Builder(context)
            .setTitle(text)
            .setMessage(R.string.translating)
            .setPositiveButton(android.R.string.ok, null)
            .create()
        // The type is set before show because it is read when the window is added. It lets the
        // dialog appear over other apps from a plain Context.
        dialog.window?.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
        dialog.setOnDismissListener { isShow = false }
        dialog.show()
        isShow = true
        val translation = context.translate(Trans(from, to, text))
        translation.observeForever(object : Observer<HiTranslator.Result> {
            override fun onChanged(value: HiTranslator.Result) {
                // Removing itself first means only the first value reaches the dialog, since
                // observeForever has no lifecycle to end it.
                translation.removeObserver(this)
                dialog.setMessage(value.result ?: value.msg)
            }
        })
    }
}
