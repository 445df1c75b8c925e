package app.logging

object LoggerHolder {

    /**
     * Logger whose methods all discard their arguments, for use where output should be silent.
     */
    val noOpLogger: Logger = object : Logger {
        override fun logWarning(msg: String, throwable: Throwable?) {}

        override fun logError(msg: String, throwable: Throwable?) {}

        override fun logInfo(msg: String, throwable: Throwable?) {}

        override fun logDebug(msg: String, throwable: Throwable?) {}

        override fun logVerbose(msg: String, throwable: Throwable?) {}

    }

    /**
     * The one logger the SDK writes to: noOpLogger unless the app sets its own.
     */
    var logger: Logger = noOpLogger
}
