/*
 * Groups a session's log events with the app and device details they came from, as a single
 * request.
 */
package com.dorvano.librarycore.dependency.log

import androidx.annotation.Keep

@Keep
data class LogRequest(val appName: String,
                      val appVersion: String,
                      val deviceModal: String,
                      val manufacturer: String,
                      val systemVersion: String,
                      val events: List<LogEvent>,
                      val session: String)
