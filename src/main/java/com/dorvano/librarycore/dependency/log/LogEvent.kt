/*
 * One log entry, with severity and error carried as plain strings.
 */
package com.dorvano.librarycore.dependency.log

import androidx.annotation.Keep

@Keep
data class LogEvent(val severity: String, val message: String, val error: String?)
