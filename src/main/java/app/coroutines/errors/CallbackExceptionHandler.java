/*
 * Coroutine exception handler that passes each uncaught throwable to the onCallbackError function
 * on the owner's source and ignores the context argument.
 */
package app.coroutines.errors;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineExceptionHandler;

import org.jetbrains.annotations.NotNull;

/** Forwards uncaught coroutine exceptions to the owner's callback error handler. */
public final class CallbackExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    public final CallbackErrorForwarder owner;

    public CallbackExceptionHandler(CoroutineContext.Key<?> key, CallbackErrorForwarder owner) {
        // The key decides which slot this element fills in a coroutine context, which holds at
        // most one element per key.
        super(key);
        this.owner = owner;
    }

    @Override
    public void handleException(@NotNull CoroutineContext context, @NotNull Throwable throwable) {
        this.owner.source.onCallbackError.invoke(throwable);
    }
}
