/*
 * Writes each message to logcat under the DG_LOG tag and, with a timestamp, to a LogService taken
 * from Koin's root scope on first use. Errors are also sent to Analytics. A LogService must be
 * registered before the first call.
 */
package com.dorvano.librarycore.dependency.log

import com.dorvano.librarycore.dependency.Analytics
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.LazyThreadSafetyMode
import org.koin.mp.KoinPlatformTools

object Log {

    // format the date time
    private val dateFormat = SimpleDateFormat("dd/M/yyyy hh:mm:ss", Locale.ENGLISH)

    // get calendar instance
    private val calendar = Calendar.getInstance()

    /*
        format message
        appends date and time with the message
     */
    @Synchronized
    private fun formatMessage(message: String): String {

        // get date
        calendar.timeInMillis = System.currentTimeMillis()
        // SimpleDateFormat and the shared Calendar are not thread-safe, so this method is
        // @Synchronized.
        val date = dateFormat.format(calendar.time)

        // return formatted message
        return "$date : $message"
    }

    // service
    private val serviceLazy = lazy(LazyThreadSafetyMode.PUBLICATION) {
        // PUBLICATION lets threads racing on first use each resolve the service, but only the
        // first result is kept.
        KoinPlatformTools.defaultContext().get()
            .scopeRegistry.rootScope.get<LogService>(LogService::class)
    }

    private val service get() = serviceLazy.value

    fun print(message: String) {
        android.util.Log.i("DG_LOG", message)
        // Logcat gets the raw message; the service gets the timestamped one.
        service.add(formatMessage(message), Severity.INFO)
    }

    fun warn(message: String, error: Throwable? = null) {
        android.util.Log.w("DG_LOG", message)
        service.add(formatMessage(message), Severity.WARN, error)
    }

    fun error(message: String, error: Throwable? = null) {
        android.util.Log.e("DG_LOG", message)
        service.add(formatMessage(message), Severity.ERROR, error)
        // Only errors also reach Analytics, under the "dg_error" event name.
        Analytics.report("dg_error", message)
    }

    fun flush() { service.flush() }
}
