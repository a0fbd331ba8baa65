/*
 * Body that EmailService posts to the email API: app name, plus Base64-encoded email and report.
 */
package com.dorvano.librarycore.dependency.email

import androidx.annotation.Keep

@Keep
data class EmailRequest(
    val name : String,
    val email : String,
    val message : String
)
