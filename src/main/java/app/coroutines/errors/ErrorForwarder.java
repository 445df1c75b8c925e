/*
 * Carries one WebViewSheet, fixed at construction and stored unchecked.
 */
package app.coroutines.errors;

/** Names the sheet whose onError LoggingExceptionHandler forwards to. */
public final class ErrorForwarder {
    public final WebViewSheet source;

    public ErrorForwarder(WebViewSheet source) {
        this.source = source;
    }
}
