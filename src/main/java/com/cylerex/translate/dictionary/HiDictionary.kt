/*
 * Sets up the translation SDK for the context given to Builder. The constructor runs the setup
 * steps in a fixed order: it starts analytics and fetches remote config, attaches the clipboard
 * monitor and controller, registers an in-process broadcast receiver, opens the key-value store
 * and logs a sampled init event. The receiver then handles two actions: showing a translate dialog
 * for text in the intent extras, or passing a copy request to the clipboard controller.
 */
package com.cylerex.translate.dictionary

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.util.Log
import androidx.annotation.Keep
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.helper.logEvent
import app.tap.clipboard.ClipboardMonitor
import app.tap.clipboard.TapClipboardController
import com.flurry.android.FlurryAgent
import com.flurry.android.FlurryConfig
import com.flurry.android.FlurryPerformance
import com.flurry.android.agent.FlurryContentProvider
import com.cylerex.translate.dictionary.ui.clipboard.TapTranslateDialogManager
import com.cylerex.translate.kv.KeyValue
import kotlin.random.Random

@Keep
class HiDictionary private constructor(private val application: Context) {

    init {
        initialize(application)
    }

    /**
     * Analytics is built first because the last step reads its remote config and logs through it.
     * The clipboard controller gets its context before the receiver that calls it is registered.
     */
    private fun initialize(application: Context) {
        initFlurry(application)
        ClipboardMonitor(application)
        TapClipboardController.setContext(application)
        registerBroadcast(application)
        KeyValue.init(application)
        logInitEvent()
    }

    private fun initFlurry(application: Context) {
        enableFlurryProvider()
        FlurryAgent.Builder()
            .withDataSaleOptOut(false)
            .withCaptureUncaughtExceptions(true)
            .withIncludeBackgroundSessionsInMetrics(true)
            .withLogLevel(Log.VERBOSE)
            .withLogEnabled(false)
            .withPerformanceMetrics(FlurryPerformance.ALL)
            .build(application, "YOUR_FLURRY_API_KEY")
        FlurryConfig.getInstance().fetchConfig()
    }

    /**
     * Any failure is printed and swallowed, so setup goes on and the provider keeps its previous
     * state.
     */
    private fun enableFlurryProvider() {
        try {
            val pm = application.packageManager
            val flurryProvider = ComponentName(
                application, FlurryContentProvider::class.java)
            pm.setComponentEnabledSetting(flurryProvider, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP)
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    private fun logInitEvent() {
        // Samples the init event. With a value of 30, a draw of 25 skips logging and a draw of 45
        // logs, so about 70% of starts log. The default 0.0 logs every time, since draws are never
        // below 0.
        val cappingPercent = FlurryConfig.getInstance().getDouble("sdk_init_percent", 0.0)
        val randomV = Random.nextDouble(0.0, 100.0)
        if (randomV >= cappingPercent) {
            application.logEvent("Sdk_init")
        }
    }

    private fun registerBroadcast(application: Context) {
        val intentFilter = IntentFilter(ACTION_SHOW_TRANSLATE_DIALOG)
        intentFilter.addAction("ACTION_BROADCAST_COPY")
        LocalBroadcastManager.getInstance(application).registerReceiver(ActionReceiver(), intentFilter)
    }

    inner class ActionReceiver : BroadcastReceiver() {
        private var dialogManager: TapTranslateDialogManager? = null
        override fun onReceive(context: Context, intent: Intent?) {
            when (intent?.action) {
                ACTION_SHOW_TRANSLATE_DIALOG -> {
                    // A null intent matches no branch, and a missing text or module type drops the
                    // request.
                    val source =
                        intent?.getStringExtra(EXTRA_TRANSLATE_TEXT) ?: return
                    val moduleType =
                        intent.getStringExtra(EXTRA_MODULE_TYPE) ?: return
                    // While a dialog is showing, new requests are ignored rather than replacing
                    // it.
                    if (dialogManager != null && dialogManager!!.isShow) {
                        return
                    }
                    dialogManager = TapTranslateDialogManager(application.applicationContext, source, "auto", "en", moduleType)
                    dialogManager!!.show()
                }

                "ACTION_BROADCAST_COPY" -> {
                    TapClipboardController.onCopyRequested()
                    application.logEvent("Clipboard_trigger_listener")
                }
            }
        }
    }

    /**
     * This is the only way to create an instance, and each build() runs the whole setup again.
     */
    @Keep
    class Builder(private val context: Context) {
        fun build(): HiDictionary {
            return HiDictionary(context)
        }
    }

    companion object {
        const val ACTION_SHOW_TRANSLATE_DIALOG = "ACTION_SHOW_TRANSLATE_DIALOG"
        const val EXTRA_TRANSLATE_TEXT = "EXTRA_TRANSLATE_TEXT"
        const val EXTRA_MODULE_TYPE = "module_type"
    }
}
