/*
 * Reply read from the email API; EmailService also builds one with 500 and FAILURE when posting
 * throws.
 */
package com.dorvano.librarycore.dependency.email

import androidx.annotation.Keep

@Keep
data class EmailResponse(
    val statusCode : Int,
    val status : String,
    val description : String,
)
