/*
 * onCreate gives the screen a MaterialComponents theme and a single TextView. Each read() builds a
 * fresh client with a fixed key, wall uid, user, English and three custom variables, and its
 * showAsync callback replaces the "Checking" text with the article id and the outcome.
 */
package example

import ai.quavoria.android.sdk.api.OnUnlockResult
import ai.quavoria.android.sdk.api.QuavoRiaBuilder
import ai.quavoria.android.sdk.api.UnlockFailure
import ai.quavoria.android.sdk.api.UnlockResult
import ai.quavoria.android.sdk.api.UnlockSuccess
import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import java.util.Locale

/** An app that uses the SDK: it asks to read an article and shows what the SDK answered. */
class ExampleActivity : FragmentActivity() {
    lateinit var shown: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, so the SDK's material bottom sheet finds the theme attributes
        // it needs.
        setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
        super.onCreate(savedInstanceState)
        shown = TextView(this)
        setContentView(shown)
    }

    fun read(articleId: String) {
        shown.text = "Checking $articleId ..."
        QuavoRiaBuilder(this)
            .setApiKey("example-api-key")
            .setQuavoRiaUid("example-wall")
            .setUserId("reader-42")
            .setLanguage(Locale.ENGLISH)
            .setCustomVariables("plan" to "basic", "visits" to 7, "newsletter" to true)
            .build()
            .showAsync(supportFragmentManager, articleId, object : OnUnlockResult {
                override fun invoke(unlockResult: UnlockResult) {
                    // This when is used as a value with no else branch, so it compiles only while
                    // these two cases cover every UnlockResult.
                    shown.text = when (unlockResult) {
                        UnlockSuccess -> "$articleId: unlocked, enjoy reading"
                        is UnlockFailure -> "$articleId: not unlocked (${unlockResult.errorMessage})"
                    }
                }
            })
    }
}
