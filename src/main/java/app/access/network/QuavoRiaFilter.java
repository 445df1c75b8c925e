package app.access.network;

import ai.quavoria.android.sdk.api.QuavoRiaData;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface QuavoRiaFilter {

    /**
     * Java view of a Kotlin suspend call: returns the Boolean, or the coroutine-suspended marker.
     */
    @Nullable
    Object check(@NotNull QuavoRiaData quavoRiaData, @NotNull Continuation<? super Boolean> continuation);
}
