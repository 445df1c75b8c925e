/*
 * Each test opens the paywall for paid-1, which the local server does not grant to reader, and
 * acts as the page through rig.page(). The tests cover the HTML and data handed over, an unlock, a
 * view recreated midway, a cancelled dialog, and the callback form showAsync.
 */
package ai.quavoria.android.sdk

import ai.quavoria.android.sdk.api.OnUnlockResult
import ai.quavoria.android.sdk.api.UnlockCancelledByUser
import ai.quavoria.android.sdk.api.UnlockResult
import ai.quavoria.android.sdk.api.UnlockSuccess
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The sheet, its page, and the page's answer (the stand-in denies paid-1). */
@RunWith(RobolectricTestRunner::class)
class PaywallSheetTest {
    private val rig = SdkRig()

    @After
    fun close() = rig.close()

    @Test
    fun noAccessOpensTheSheetAndHandsThePageTheSdkData() {
        rig.show("paid-1", rig.client("plan" to "gold", "age" to 42, "vip" to true))
        // Sends the page-finished event, so the SDK evaluates the data script checked below.
        rig.page()

        val webView = rig.webView()
        val loaded = shadowOf(webView).lastLoadDataWithBaseURL
        assertEquals("https://app.webhost.example/", loaded.baseUrl)
        assertTrue(loaded.data.contains("https://webhost.example/wall.js"))
        // The HTML names webhost.example even though the rig pointed requests at localhost, so
        // this host is not taken from the quavoria.wall.host property.
        assertFalse(loaded.data.contains("{SMART_WALL_HOST}"))
        val script = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(script.startsWith("onQuavoRiaSDKRequestedFromNative(JSON.parse("))
        val quoted = script.removePrefix("onQuavoRiaSDKRequestedFromNative(JSON.parse(").removeSuffix("))")
        // nextValue() unquotes the string literal inside JSON.parse(...), and JSONObject parses
        // the JSON it holds.
        val data = JSONObject(JSONTokener(quoted).nextValue() as String)
        assertEquals(SdkRig.API_KEY, data.getString("apiKey"))
        assertEquals(SdkRig.USER, data.getString("userUid"))
        assertEquals("wall-uid", data.getString("quavoriaUid"))
        assertEquals("paid-1", data.getString("articleUid"))
        assertEquals("""{"plan":"gold","age":42,"vip":true}""", data.getJSONObject("customVariables").toString())
        // The rig's Locale.GERMANY gives the bare language code.
        assertEquals("de", data.getString("language"))
        assertEquals("", data.getString("environment"))
    }

    @Test
    fun pageUnlockEndsShowWithSuccessAndClosesTheSheet() {
        val result = rig.show("paid-1")

        // A debug message in the report does not change the result.
        rig.page().reportUnlockResultJson("""{"debugMsg":"subscriber"}""")

        assertEquals(UnlockSuccess, rig.await(result))
        rig.awaitSheetGone()
    }

    @Test
    fun pageIsLoadedAndAnsweredAgainOnceItsViewIsRecreated() {
        val result = rig.show("paid-1")
        rig.webView()
        val fragments = rig.sheet!!.childFragmentManager
        val page = fragments.fragments.first()
        // Detaching destroys the page fragment's view and attaching builds a new one, with a new
        // WebView; commitNow applies each step at once.
        fragments.beginTransaction().detach(page).commitNow()
        fragments.beginTransaction().attach(page).commitNow()

        // page() waits on the new WebView, so this passes only if that WebView was loaded and
        // handed its data again.
        rig.page().reportUnlockResultJson("{}")

        assertEquals(UnlockSuccess, rig.await(result))
    }

    @Test
    fun cancellingTheSheetGivesUnlockCancelledByUser() {
        val result = rig.show("paid-1")

        // The await first waits until the sheet's dialog exists.
        rig.await { rig.sheet?.dialog }.cancel()

        assertEquals(UnlockCancelledByUser, rig.await(result))
    }

    @Test
    fun showAsyncDeliversTheResultToItsCallback() {
        // The callback sets this, and rig.await polls it while idling the main looper.
        var delivered: UnlockResult? = null
        rig.client().showAsync(rig.activity.supportFragmentManager, "paid-1", object : OnUnlockResult {
            override fun invoke(unlockResult: UnlockResult) {
                delivered = unlockResult
            }
        })

        rig.page().reportUnlockResultJson("{}")

        assertEquals(UnlockSuccess, rig.await { delivered })
    }
}
