package app.logging;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Every level takes a non-null tag and a throwable that may be null.
 */
public interface Logger {
    void logWarning(@NotNull String logTag, @Nullable Throwable throwable);

    void logError(@NotNull String logTag, @Nullable Throwable throwable);

    void logInfo(@NotNull String logTag, @Nullable Throwable throwable);

    void logDebug(@NotNull String logTag, @Nullable Throwable throwable);

    void logVerbose(@NotNull String logTag, @Nullable Throwable throwable);
}
