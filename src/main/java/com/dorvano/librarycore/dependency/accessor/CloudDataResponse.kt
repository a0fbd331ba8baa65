/*
 * Response from the datastore. data holds the payload as a JSON string.
 */
package com.dorvano.librarycore.dependency.accessor

import androidx.annotation.Keep

@Keep
data class CloudDataResponse(
    val statusCode: Int,
    val status: String,
    val description: String = "Default.",
    val data: String?
)
