/*
 * Carries one WebViewFragment, fixed at construction and stored unchecked, so it may be null.
 */
package app.coroutines.errors;

import ai.quavoria.android.sdk.fragment.WebViewFragment;

/** Names the fragment whose onCallbackError CallbackExceptionHandler forwards to. */
public final class CallbackErrorForwarder {
    public final WebViewFragment source;

    public CallbackErrorForwarder(WebViewFragment source) {
        this.source = source;
    }
}
