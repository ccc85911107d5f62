/*
 * Buffers the latest records logged through LOGGER, once initErrorReport has attached the handler,
 * and writes them to Crashlytics, each prefixed with the given ID, when sendLogs runs. publish and
 * sendLogs lock the same deque, so a record arriving during a send waits and is kept for the next
 * one.
 */
package box.vpn.proxy.master.free.logger

import android.content.Context

import box.vpn.proxy.master.free.defaultvalues.LOGGER

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.util.ArrayDeque
import java.util.logging.Handler
import java.util.logging.LogRecord

/**
 * Keeps the recent records of LOGGER, so that they can be sent to the crash reporter.
 */
object MyLogHandler : Handler() {
    private const val MAX_RECORDS = 100
    private val records = ArrayDeque<LogRecord>()

    fun initErrorReport(context: Context, apiKey: String) {
        if (!LOGGER.handlers.contains(this)) LOGGER.addHandler(this)
    }

    fun sendLogs(uuid: String) {
        val crashlytics = FirebaseCrashlytics.getInstance()
        synchronized(records) {
            records.forEach { crashlytics.log("$uuid ${it.level} ${it.message}") }
            records.clear()
        }
    }

    override fun publish(record: LogRecord) {
        synchronized(records) {
            // Drops the oldest record when the buffer is full, so the 101st record pushes out the
            // first.
            if (records.size == MAX_RECORDS) records.removeFirst()
            records.addLast(record)
        }
    }

    override fun flush() {}

    override fun close() {}
}
