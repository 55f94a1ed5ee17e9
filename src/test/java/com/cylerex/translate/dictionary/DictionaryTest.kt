/*
 * Robolectric tests that drive the app through its entry points: clipboard changes, local
 * broadcasts, activities and the helper extensions. Overlay windows are checked through
 * ShadowWindowManagerImpl, dialogs through ShadowDialog, and analytics by intercepting
 * FlurryAgent's static calls. Translation tests talk to a separate server process started once per
 * JVM on a free port. Each of those tests points the app at that server through the
 * hitranslator.url system property.
 */
package com.cylerex.translate.dictionary

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.helper.*
import app.tap.clipboard.TapClipboardController
import cafe.adriel.pufferdb.android.AndroidPufferDB
import com.cylerex.tengine.Trans
import com.cylerex.translate.HiTranslator
import com.cylerex.translate.dictionary.HiDictionary.Companion.ACTION_SHOW_TRANSLATE_DIALOG
import com.cylerex.translate.dictionary.HiDictionary.Companion.EXTRA_MODULE_TYPE
import com.cylerex.translate.dictionary.HiDictionary.Companion.EXTRA_TRANSLATE_TEXT
import com.cylerex.translate.dictionary.ui.DictionaryActivity
import com.cylerex.translate.dictionary.ui.clipboard.TapOverlayView
import com.flurry.android.FlurryAgent
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.RETURNS_DEFAULTS
import org.mockito.Mockito.mockStatic
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.io.IOException
import java.net.ServerSocket

/** Robolectric starts the app from its manifest before each test. */
@RunWith(RobolectricTestRunner::class)
class DictionaryTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * nextStartedActivity removes the intent it returns, so each read consumes one, and it gives
     * null once none remain.
     */
    private val started get() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    /**
     * Only TapOverlayView windows count, so any other view added to the window manager is ignored.
     */
    private val bubbles
        get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
            .views.filterIsInstance<TapOverlayView>()

    /** The sandbox keeps statics between tests: each test's app gets its own. */
    @After
    fun clearSingletons() {
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        // Without resetting bubble, a bubble left by one test would make onCopyRequested return
        // early in the next and add none.
        TapClipboardController::class.java.getDeclaredField("bubble").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Runs everything queued on the main looper, where listener callbacks and posted work wait
     * until idled.
     */
    private fun idle() = shadowOf(getMainLooper()).idle()

    /**
     * Polls with real sleeps and looper idling so work on other threads or in the server process
     * can finish, and fails the test after 20 seconds.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue(System.currentTimeMillis() < deadline)
            idle()
            Thread.sleep(20)
        }
    }

    /**
     * Returns the first non-null value. The observer stays attached, and a LiveData that never
     * emits non-null ends in the 20-second failure.
     */
    private fun <T> await(data: LiveData<T>): T {
        var value: T? = null
        data.observeForever { value = it }
        waitFor { value != null }
        return value!!
    }

    /** What reaches FlurryAgent during [block], the context left out. */
    private fun flurryCalls(block: () -> Unit): List<String> {
        val calls = mutableListOf<String>()
        // Every static FlurryAgent call is recorded as its name plus its non-Context arguments and
        // then answered with defaults, so no real analytics run. logEvent(context, "e", mapOf("k"
        // to "v")) becomes "logEvent[e, {k=v}]". use closes the static mock when block ends, even
        // on exception.
        mockStatic(FlurryAgent::class.java) {
            calls += it.method.name + it.arguments.filterNot { a -> a is Context }
            RETURNS_DEFAULTS.answer(it)
        }.use { block() }
        return calls
    }

    /**
     * The three calls each event is expected to produce: open session, the event, close session.
     */
    private fun session(event: String) = listOf("onStartSession[]", "logEvent[$event]", "onEndSession[]")

    private fun copy(text: String) {
        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", text))
        // Delivers the clip change to listeners waiting on the main looper, and any broadcasts
        // they send.
        idle()
    }

    @Test
    fun appStartBuildsDictionary() {
        assertTrue(app is DictionaryApp)
        val calls = flurryCalls {
            // A copy broadcast sent synchronously at app start is expected to log exactly one
            // Clipboard_trigger_listener session, so some receiver must already be registered.
            LocalBroadcastManager.getInstance(app).sendBroadcastSync(Intent("ACTION_BROADCAST_COPY"))
        }
        assertEquals(session("Clipboard_trigger_listener"), calls)
    }

    @Test
    fun dictionaryScreen() {
        // The stored setup counter, 0 while absent.
        val count = { AndroidPufferDB.withDefault().get("key_setup_dictionary_count", 0) }
        // The first launch comes through a deep link with channel abc and the second without one.
        // Only the first should log an event, and the counter should reach 1, then 2.
        val channel = Intent(Intent.ACTION_VIEW, Uri.parse("hitranslate://dictionary?channel=abc"))
        lateinit var activity: DictionaryActivity
        val calls = flurryCalls {
            activity = buildActivity(DictionaryActivity::class.java, channel).setup().get()
            waitFor { count() == 1 }
            buildActivity(DictionaryActivity::class.java).setup()
        }
        waitFor { count() == 2 }
        assertEquals(1, activity.findViewById<ViewGroup>(android.R.id.content)!!.childCount)
        assertEquals(session("event_uri_channel, {channel=abc}"), calls)

        // The copy is changed, so the activity's own configuration object stays untouched.
        val config = Configuration(activity.resources.configuration)
        config.uiMode = Configuration.UI_MODE_NIGHT_YES
        activity.onConfigurationChanged(config)
        // Night mode is expected to clear the flags, and day mode to set only the light status bar
        // flag, which gives dark status icons.
        assertEquals(0, activity.window.decorView.systemUiVisibility)
        config.uiMode = Configuration.UI_MODE_NIGHT_NO
        activity.onConfigurationChanged(config)
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, activity.window.decorView.systemUiVisibility)
    }

    @Test
    fun copyShowsOneBubble() {
        copy("hallo")
        // Without overlay permission a copy shows no bubble. The same text is copied again below,
        // so only the permission differs.
        assertEquals(0, bubbles.size)
        ShadowSettings.setCanDrawOverlays(true)
        val calls = flurryCalls {
            copy("hallo")
            copy("welt")
        }
        // Each copy logs its own session, yet the second copy finds bubble already set, so a
        // single bubble remains.
        assertEquals(session("Clipboard_trigger_listener") + session("Clipboard_trigger_listener"), calls)
        val bubble = bubbles.single()
        val params = bubble.layoutParams as WindowManager.LayoutParams
        // After the bubble is moved to 0,0, a configuration change is expected to make the view
        // put itself back at the screen size.
        params.x = 0
        params.y = 0
        bubble.dispatchConfigurationChanged(Configuration())
        val size = TapClipboardController.getScreenSize()
        assertEquals(listOf(size.x, size.y), listOf(params.x, params.y))
    }

    @Test
    fun bubbleOpensTranslation() {
        startServer()
        ShadowSettings.setCanDrawOverlays(true)
        copy("Der Hund ist klein")
        bubbles.single().performClick()
        // The tap removes the bubble and broadcasts the request, and idle lets the receiver open
        // the dialog.
        idle()
        assertEquals(0, bubbles.size)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val message = dialog.findViewById<TextView>(android.R.id.message)!!
        // The translating message stays until the server's reply replaces it. The server detects
        // German since der, hund, ist and klein are all in its de list, and maps them row by row
        // to the, dog, is, small.
        waitFor { message.text == "the dog is small" }

        val request = Intent(ACTION_SHOW_TRANSLATE_DIALOG).putExtra(EXTRA_MODULE_TYPE, "test")
        val broadcasts = LocalBroadcastManager.getInstance(app)
        broadcasts.sendBroadcastSync(Intent(request).putExtra(EXTRA_TRANSLATE_TEXT, "welt"))
        // While the dialog shows, a second request is expected to open no new one.
        assertSame(dialog, ShadowDialog.getLatestDialog())
        dialog.dismiss()
        broadcasts.sendBroadcastSync(request)
        broadcasts.sendBroadcastSync(Intent(ACTION_SHOW_TRANSLATE_DIALOG).putExtra(EXTRA_TRANSLATE_TEXT, "welt"))
        // After dismissal, requests lacking the module type or the text are expected to be
        // ignored, so the latest dialog is still the old one.
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }

    @Test
    fun translateDetectsTheSourceAndTranslatesToEnglish() {
        startServer()
        // Target and original text come back from the request, and only de and the translation
        // come from the server.
        assertEquals(
            HiTranslator.Result("de", "en", "Der Hund ist klein", "the dog is small"),
            await(app.translate(Trans("auto", "en", "Der Hund ist klein")))
        )
        // le, chat, est and petit are all in the fr list and in no other, so auto picks fr with 4
        // known words against 0.
        val french = await(app.translate(Trans("auto", "en", "le chat est petit")))
        assertEquals(listOf("fr", "the cat is small"), listOf(french.source, french.result))
    }

    @Test
    fun translateFailuresBecomeMessages() {
        // Nothing listens on a port just freed, so the xx message can only come from the app
        // itself. de to en is expected to fail on the connection and come back as a msg with a
        // null result.
        System.setProperty("hitranslator.url", "http://localhost:${freePort()}/translate")
        assertEquals("not support language xx", await(app.translate(Trans("auto", "xx", "hallo"))).msg)
        val unreachable = await(app.translate(Trans("de", "en", "hallo")))
        assertNotNull(unreachable.msg)
        assertNull(unreachable.result)
        startServer()
        val refused = HiTranslator.Builder().setSourceLanguage("de").setTargetLanguage("en").setText("hallo").build()
        // No key or secret is set, so the server answers 401 and execute throws with that body as
        // its message.
        assertEquals("missing key or secret", assertThrows(IOException::class.java) { refused.execute() }.message)
    }

    @Test
    fun copyToClipboardLabelsTheClip() {
        app.copyToClipboard("word", "hallo")
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        // The label is expected to be the package name, an underscore, then the given label.
        assertEquals("com.cylerex.translate.dictionary_word", clip.description.label)
        assertEquals("hallo", clip.getItemAt(0).text)
    }

    @Test
    fun launchAppOpensTheDeepLinkOfAnInstalledApp() {
        val main = ComponentName("com.zaz.translate", "com.zaz.translate.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(main)
        // Giving the package a launcher activity makes it count as installed. launchApp should
        // then start the hitranslate deep link with the key, and return false and start nothing
        // for a package that is absent.
        shadowOf(app.packageManager).addIntentFilterForActivity(
            main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        )
        assertTrue(app.launchApp("com.zaz.translate", "k"))
        assertEquals(Uri.parse("hitranslate://com.zaz.translate/launcher?key=k"), started.data)
        assertFalse(app.launchApp("not.installed", "k"))
        assertNull(started)
    }

    @Test
    fun openInAppMarketPrefersTheStoreThenTheWeb() {
        app.openInAppMarket("x.y")
        // With neither intent resolving, nothing starts. Once the web page resolves it is used,
        // and once the store intent resolves too, the store wins.
        assertNull(started)
        val resolved = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "a"; name = "b" } }
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=x.y"))
        shadowOf(app.packageManager).addResolveInfoForIntent(web, resolved)
        app.openInAppMarket("x.y")
        assertEquals(web.data, started.data)
        val store = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=x.y")).setPackage("com.android.vending")
        shadowOf(app.packageManager).addResolveInfoForIntent(store, resolved)
        app.openInAppMarket("x.y")
        assertEquals("com.android.vending", started.`package`)
    }

    @Test
    fun canDrawOverlaysFollowsThePermission() {
        // Overlay permission stays denied until ShadowSettings grants it.
        assertFalse(app.canDrawOverlays())
        ShadowSettings.setCanDrawOverlays(true)
        assertTrue(app.canDrawOverlays())
    }

    @Test
    fun hideActionBarHidesTheHostsBar() {
        val activity = buildActivity(DictionaryActivity::class.java).setup().get()
        val fragment = Fragment()
        // commitNow attaches the fragment synchronously, so hideActionBar reaches its host
        // activity at once.
        activity.supportFragmentManager.beginTransaction().add(fragment, null).commitNow()
        assertTrue(activity.supportActionBar!!.isShowing)
        fragment.hideActionBar()
        assertFalse(activity.supportActionBar!!.isShowing)
    }

    @Test
    fun logEventWrapsEachEventInASession() {
        val calls = flurryCalls {
            app.logEvent("e")
            app.logEvent("e", mapOf("k" to "v"))
        }
        // Each call opens and closes its own session, and a map is appended to the event in the
        // recorded arguments.
        assertEquals(session("e") + session("e, {k=v}"), calls)
    }

    /** Starts the translation server stand-in as the README does, once, and points the app at it. */
    private fun startServer() = System.setProperty("hitranslator.url", "http://localhost:$serverPort/translate")

    companion object {
        // Binding to port 0 lets the system pick a free port, which is released at once so another
        // process can take it.
        fun freePort() = ServerSocket(0).use { it.localPort }

        // lazy starts a single server process per JVM, shared by every test that needs it, and the
        // shutdown hook stops it when the JVM exits.
        val serverPort by lazy {
            val port = freePort()
            val java = File(System.getProperty("java.home"), "bin/java").path
            // This JVM's own java launcher runs the server as a single-file source program, with
            // the path taken relative to the working directory.
            val server = ProcessBuilder(java, "stubs/translate-server/TranslateServer.java", "$port").start()
            Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
            // Blocks until the server prints its first line, which it does only after start, so
            // later requests find it listening.
            server.inputStream.bufferedReader().readLine()
            port
        }
    }
}
