package com.cylerex.translate.dictionary.ui

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import app.helper.logEvent
import app.setup.SetupCountUpdater
import com.flurry.android.FlurryConfig
import com.cylerex.translate.dictionary.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 *
 * The activity for displaying dictionary.
 *
 */
class DictionaryActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // This is not awaited and GlobalScope is not tied to this activity, so the update can
        // finish after the UI is shown or outlive the activity.
        GlobalScope.launch(Dispatchers.IO) {
            SetupCountUpdater.update()
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.content_dictionary)
        window.run {
            // The OR keeps existing flags and lets the layout extend behind the status bar.
            decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        // This sets the mode for the whole app, not just this activity.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        FlurryConfig.getInstance().fetchConfig()
        trackChannelFromIntent()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // These are assignments, so they replace every flag, including the fullscreen layout flag
        // set in onCreate. Night mode clears them for light status-bar icons on a dark screen; day
        // mode sets dark icons on a light one. An undefined night mode leaves the flags unchanged.
        when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_YES -> window.decorView.systemUiVisibility = 0
            Configuration.UI_MODE_NIGHT_NO -> window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    fun trackChannelFromIntent(){
        // Logs only when the launch URI has a channel parameter. For example, ?channel=abc logs
        // channel=abc.
        intent.data?.let { uri ->
            uri.getQueryParameter("channel")?.let {
                logEvent("event_uri_channel",mapOf("channel" to it))
            }
        }
    }
}
