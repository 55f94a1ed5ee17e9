/*
 * Extension helpers on Context and Fragment for copying to the clipboard, opening a store listing
 * with fallbacks, launching another package with a deep-link URI, logging Flurry events, checking
 * overlay permission, and translating text. Translation runs HiTranslator on the IO dispatcher and
 * delivers one Result through LiveData. It reads its key and secret from Flurry remote config,
 * falling back to string resources unpacked by decodeString. The functions share no state and can
 * be called in any order.
 */
package app.helper

import android.app.AppOpsManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.flurry.android.FlurryAgent
import com.flurry.android.FlurryConfig
import com.cylerex.tengine.Trans
import com.cylerex.translate.HiTranslator
import com.cylerex.translate.dictionary.R
import kotlinx.coroutines.Dispatchers

fun Context.copyToClipboard(label: CharSequence, text: CharSequence) {
    // The clip label joins the package name and the caller's label, e.g. package "a.b" with label
    // "word" gives "a.b_word".
    val tag = "${packageName}_${label}"
    (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .setPrimaryClip(ClipData.newPlainText(tag, text))
}

fun Context.openInAppMarket(packageName: String) {
    val uri: Uri = Uri.parse("market://details?id=$packageName")
    val marketIntent = Intent(Intent.ACTION_VIEW, uri)
    // Pinning the intent to the Play Store package makes resolveActivity return null when that app
    // is absent, which sends control to the web fallback.
    marketIntent.setPackage("com.android.vending")
    // The receiver may be a non-Activity context, so the new-task flag is set before starting.
    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    if (marketIntent.resolveActivity(packageManager) != null) {
        startActivity(marketIntent)
    } else {
        val webIntent = Intent(Intent.ACTION_VIEW)
        webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val webUri = Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
        val marketUri = Uri.parse("market://details?id=$packageName")
        try {
            webIntent.data = webUri
            if (webIntent.resolveActivity(packageManager) != null) {
                startActivity(webIntent)
            } else {
                // If no browser handles the https URL, the market URI is retried without a package
                // restriction; if neither resolves, nothing is started.
                webIntent.data = marketUri
                if (webIntent.resolveActivity(packageManager) != null) {
                    startActivity(webIntent)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

fun Context.launchApp(packageName: String, key: String): Boolean {
    // Returns false without starting anything when the package has no launch intent.
    val intent = packageManager.getLaunchIntentForPackage(packageName) ?: return false

    val builder = Uri.Builder()
        .scheme("hitranslate")
        .authority("com.zaz.translate")
        .path("launcher")
        .appendQueryParameter("key", key)
    intent.data = builder.build()
    return try {
        startActivity(intent)
        true
    } catch (ex: Exception) {
        ex.printStackTrace()
        false
    }
}

fun Context.logEvent(eventId: String, map: Map<String, String>? = null) {
    // Each call opens and closes its own Flurry session around the single event; a null map logs
    // the event with no parameters.
    FlurryAgent.onStartSession(this)
    if (map == null) {
        FlurryAgent.logEvent(eventId)
    } else {
        FlurryAgent.logEvent(eventId, map)
    }
    FlurryAgent.onEndSession(this)
}

fun Context.canDrawOverlays(): Boolean {
    // API 23 and above use the platform check; below that only Xiaomi devices are checked through
    // app ops, and all others count as allowed.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        Settings.canDrawOverlays(this)
    } else {
        if (isXiaomiDevice()) {
            canShowAlertWindow()
        } else {
            true
        }
    }
}

fun isXiaomiDevice() = "XiaoMi".equals(Build.MANUFACTURER, ignoreCase = true)

// 小米 AppOpsManager.OP_SYSTEM_ALERT_WINDOW
private fun Context.canShowAlertWindow(): Boolean {
    val sys_OP_SYSTEM_ALERT_WINDOW = 24
    try {
        // A missing service, a null result or any reflection failure falls through to the final
        // return, so the answer defaults to true.
        val manager = getSystemService(Context.APP_OPS_SERVICE) ?: return true
        val clazz = manager.javaClass
        // checkOp is looked up by reflection with (int, int, String) parameters.
        val method = clazz.getMethod(
            "checkOp",
            Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
            String::class.java
        )
        try {
            val result = method.invoke(
                manager, sys_OP_SYSTEM_ALERT_WINDOW, Binder.getCallingUid(), packageName
            ) as Int? ?: return true
            return result == AppOpsManager.MODE_ALLOWED
        } catch (e: Exception) {
            Log.i("PermissionHelper", "invokeCheckOp exception ", e)
        }
    } catch (ex: Exception) {
        Log.e("PermissionHelper", "isAlertWindowAllowed exception", ex)
    }
    return true
}

fun Context.translate(trans: Trans): LiveData<HiTranslator.Result> = liveData(Dispatchers.IO) {
    val source = HiTranslator.supportLanguageMap[trans.from]
    val target = HiTranslator.supportLanguageMap[trans.to]
    // An unknown from or to code emits an error Result with an empty target and no network call.
    if (source == null || target == null) {
        emit(
            HiTranslator.Result(
                source, "", trans.text, null,
                msg = "not support language ${trans.to}"
            )
        )
        return@liveData
    }

    emit(
        try {
            // A non-empty remote config value wins; a null or empty one falls back to the bundled
            // resource passed through decodeString.
            val key = FlurryConfig.getInstance()
                .getString("server_subscription_key", null).let {
                    if (TextUtils.isEmpty(it)) {
                        resources.getString(R.string.s_ky).decodeString()
                    } else {
                        it
                    }
                }
            val secret = FlurryConfig.getInstance()
                .getString("server_subscription_secret", null).let {
                    if (TextUtils.isEmpty(it)) {
                        resources.getString(R.string.s_st).decodeString()
                    } else {
                        it
                    }
                }
            // build and execute run on the IO thread; any exception becomes a Result carrying its
            // localized message.
            HiTranslator.Builder()
                .setAppKey(key)
                .setSecret(secret)
                .setSourceLanguage(source)
                .setTargetLanguage(target)
                .setText(trans.text)
                .build()
                .execute()
        } catch (e: Exception) {
            e.printStackTrace()
            HiTranslator.Result(source, target, trans.text, null, msg = e.localizedMessage)
        }
    )
}

// Base64-decodes twice, then reverses the text
private fun String.decodeString() = Base64.decode(
    String(
        Base64.decode(this, Base64.DEFAULT), Charsets.UTF_8
    ),
    Base64.DEFAULT
).toString(Charsets.UTF_8).reversed()

/**
 * Requires an attached fragment whose activity is an AppCompatActivity, otherwise requireActivity
 * or the cast throws.
 */
fun Fragment.hideActionBar() {
    (requireActivity() as AppCompatActivity).supportActionBar?.hide()
}
