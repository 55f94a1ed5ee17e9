/*
 * Keeps at most one floating bubble over other apps for the latest copied text. Tapping it removes
 * the bubble and broadcasts, within the app, a request to show the translate dialog with that text
 * and the tap_clipboard module type. setContext has to run before any other call, because every
 * call reaches the lateinit context. bubble and text are shared between calls: a later copy
 * replaces text even while a bubble is up, so a tap always sends the most recent copy.
 */
package app.tap.clipboard

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.Point
import android.view.Gravity
import android.view.LayoutInflater
import android.view.WindowManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.helper.canDrawOverlays
import com.cylerex.translate.dictionary.HiDictionary
import com.cylerex.translate.dictionary.R
import com.cylerex.translate.dictionary.ui.clipboard.TapOverlayView

/** Shows the bubble for copied text; tapping it asks HiDictionary for the translate dialog. */
object TapClipboardController {
    private const val MODULE_TYPE = "tap_clipboard"

    private lateinit var context: Context
    private var bubble: TapOverlayView? = null
    private var text = ""

    fun setContext(context: Context) {
        this.context = context.applicationContext
    }

    private val windowManager
        get() = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    fun getScreenSize() = Point().also { windowManager.defaultDisplay.getRealSize(it) }

    fun onCopyRequested() {
        val clip = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
        val copied = clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)
        // An empty clip, text that is blank after coercion, or a missing overlay permission
        // returns at once and keeps the previous text.
        if (copied.isNullOrBlank() || !context.canDrawOverlays()) return
        text = copied.toString()
        // A bubble that is already shown only gets the new text, so repeated copies still leave
        // one bubble.
        if (bubble != null) return
        val view = LayoutInflater.from(context).inflate(R.layout.tap_overlay, null) as TapOverlayView
        view.setOnClickListener {
            // The bubble is removed and cleared before broadcasting, so the next copy can show a
            // fresh one.
            windowManager.removeView(view)
            bubble = null
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                Intent(HiDictionary.ACTION_SHOW_TRANSLATE_DIALOG)
                    .putExtra(HiDictionary.EXTRA_TRANSLATE_TEXT, text)
                    .putExtra(HiDictionary.EXTRA_MODULE_TYPE, MODULE_TYPE)
            )
        }
        val size = getScreenSize()
        // Not focusable, so key input keeps going to the app underneath.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
        )
        params.gravity = Gravity.TOP or Gravity.START
        // With TOP or START gravity, x and y are offsets from the top-left, so a real size of 1080
        // by 1920 asks for x=1080, y=1920, the bottom-right corner.
        params.x = size.x
        params.y = size.y
        windowManager.addView(view, params)
        bubble = view
    }
}
