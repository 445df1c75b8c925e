/*
 * Coroutine exception handler that passes each uncaught throwable to the onError function on the
 * owner's source and writes no log itself.
 */
package app.coroutines.errors;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineExceptionHandler;

import org.jetbrains.annotations.NotNull;

/** Forwards uncaught coroutine exceptions to the owner's error callback. */
public final class LoggingExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    public final ErrorForwarder owner;

    public LoggingExceptionHandler(CoroutineContext.Key<?> key, ErrorForwarder owner) {
        // The superclass stores this key, so adding this handler to a context replaces any element
        // already held under the same key.
        super(key);
        this.owner = owner;
    }

    @Override
    public void handleException(@NotNull CoroutineContext context, @NotNull Throwable throwable) {
        this.owner.source.onError.invoke(throwable);
    }
}
