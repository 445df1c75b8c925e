/*
 * Covers the builder's argument checks and the access request to the local render-wall server. Its
 * answer decides between an immediate UnlockSuccess, NoInternetConnection and the paywall sheet.
 */
package ai.quavoria.android.sdk

import ai.quavoria.android.sdk.api.NoInternetConnection
import ai.quavoria.android.sdk.api.QuavoRiaBuilder
import ai.quavoria.android.sdk.api.UnlockSuccess
import java.net.ServerSocket
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The client, and the access check against the render-wall stand-in. */
@RunWith(RobolectricTestRunner::class)
class ClientAndAccessTest {
    private val rig = SdkRig()

    @After
    fun close() = rig.close()

    @Test
    fun buildsClientAndRefusesMissingApiKeyOrUidOrLongVariable() {
        assertNotNull(rig.client("plan" to "gold"))
        // This builder has a wall uid but no api key, so build() throws; the next line has the key
        // but no uid.
        val builder = QuavoRiaBuilder(rig.activity).setQuavoRiaUid("wall-uid")
        assertThrows(IllegalArgumentException::class.java) { builder.build() }
        assertThrows(IllegalArgumentException::class.java) { QuavoRiaBuilder(rig.activity).setApiKey("key").build() }
        // A Long is refused, although the Int 42 is accepted in the next test.
        assertThrows(IllegalArgumentException::class.java) { builder.setCustomVariables("visits" to 3L) }
    }

    @Test
    fun grantedArticleUnlocksWithoutSheetAndSendsTheVariables() {
        // The server grants free-1 to reader, so show() ends without a sheet.
        val result = rig.show(SdkRig.FREE_ARTICLE, rig.client("plan" to "gold", "age" to 42, "vip" to true))

        assertEquals(UnlockSuccess, rig.await(result))
        assertNull(rig.sheet)
        val variables = rig.wall.lastRequest!!["customVariables"]!!.jsonObject
        // The string compare checks order and types too: 42 stays a number and true stays a
        // boolean.
        assertEquals("""{"plan":"gold","age":42,"vip":true}""", variables.toString())
        // The client's Locale.GERMANY arrives in the header as the bare language code.
        assertEquals("de", rig.wall.lastLanguage)
    }

    @Test
    fun unreachableServerGivesNoInternetConnection() {
        // Port 0 takes a free port, which is closed again at once, so nothing answers there.
        // RequestDefaults reads the property per request, so this overrides the rig's port.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("quavoria.wall.port", closedPort.toString())

        assertTrue(rig.await(rig.show(SdkRig.FREE_ARTICLE)) is NoInternetConnection)
    }

    @Test
    fun refusedApiKeyCountsAsNoAccessAndOpensThePaywall() {
        // The server answers 401 to an unknown key, and the SDK treats that as no access.
        val quavoRia = QuavoRiaBuilder(rig.activity).setApiKey("unknown-key").setQuavoRiaUid("wall-uid")
            .setUserId(SdkRig.USER).build()

        rig.show(SdkRig.FREE_ARTICLE, quavoRia)

        rig.await { rig.sheet }
        assertEquals("unknown-key", rig.wall.lastRequest!!["apiKey"]!!.jsonPrimitive.content)
    }
}
