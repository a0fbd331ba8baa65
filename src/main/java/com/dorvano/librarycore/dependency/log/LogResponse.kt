/*
 * Status code, status text and description returned for a log request.
 */
package com.dorvano.librarycore.dependency.log

import androidx.annotation.Keep

@Keep
data class LogResponse(val statusCode: Int, val status: String, val description: String)
