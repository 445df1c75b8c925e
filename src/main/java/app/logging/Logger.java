package app.logging;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Every level takes a non-null message and a throwable that may be null.
 */
public interface Logger {
    void logWarning(@NotNull String message, @Nullable Throwable throwable);

    void logError(@NotNull String message, @Nullable Throwable throwable);

    void logInfo(@NotNull String message, @Nullable Throwable throwable);

    void logDebug(@NotNull String message, @Nullable Throwable throwable);

    void logVerbose(@NotNull String message, @Nullable Throwable throwable);
}
