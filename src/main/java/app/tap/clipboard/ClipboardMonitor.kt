/*
 * Registers, once at construction, a clipboard listener that turns each primary-clip change into
 * an app-local broadcast. The broadcast carries no data, so receivers have to read the clip
 * themselves.
 */
package app.tap.clipboard

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/** Sends the local broadcast "ACTION_BROADCAST_COPY" on each change of the primary clip. */
class ClipboardMonitor(context: Context) {
    init {
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .addPrimaryClipChangedListener {
                LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(Intent("ACTION_BROADCAST_COPY"))
            }
    }
}
