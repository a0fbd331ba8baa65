package com.dorvano.librarycore.dependency.email

import android.os.Build
import android.text.TextUtils
import android.util.Base64

import com.dorvano.librarycore.configuration.AppConfig
import com.dorvano.librarycore.configuration.AuthConfig
import com.dorvano.librarycore.configuration.NetworkMonitor
import com.dorvano.librarycore.dependency.Preference
import com.dorvano.librarycore.dependency.log.Log

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Properties

import javax.mail.Authenticator
import javax.mail.Message
import javax.mail.PasswordAuthentication
import javax.mail.Session
import javax.mail.Transport
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage

/**
 * EmailService sends feedback from the application in two ways:
 *
 * 1. **JavaMail API**: Direct SMTP send to the user with BCC copies
 * 2. **Backend API**: REST API call posting the feedback report to the server
 */
class EmailService(private val client : HttpClient) {

    private companion object {
        /**
         * SMTP configuration properties for JavaMail.
         * Configured for the Microsoft Outlook/Live SMTP server.
         *
         * - mail.smtp.auth: Enable authentication
         * - mail.smtp.starttls.enable: Use STARTTLS for secure connection
         * - mail.smtp.host: SMTP server hostname
         * - mail.smtp.port: SMTP server port (587 for TLS)
         * - mail.smtp.timeout: Socket timeout in milliseconds (5 seconds)
         * - mail.smtp.connectiontimeout: Connection establishment timeout
         */
        private val smtpProperties = Properties().apply {
            put("mail.smtp.auth", "true")
            put("mail.smtp.starttls.enable", "true")
            put("mail.smtp.host", Preference.getString("SMTP_HOST", "smtp.live.com"))
            put("mail.smtp.port", Preference.getString("SMTP_PORT", "587"))
            put("mail.smtp.timeout", 5000)
            put("mail.smtp.connectiontimeout", 5000)
        }

        /**
         * Date formatter for report timestamps.
         * Format: yyyy-MM-dd HH:mm:ss (e.g., 2024-01-15 14:30:45)
         */
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)

        /**
         * Regex pattern for email validation.
         * Requires format: user@domain.extension
         * - user: alphanumeric, dots, underscores, hyphens
         * - domain: alphanumeric and hyphens
         * - extension: 1-6 characters
         *
         * Note: The pattern itself also matches an empty string;
         * [getValidationError] rejects empty addresses separately.
         */
        private val emailPattern = "^([_a-zA-Z0-9-]+(\\.[_a-zA-Z0-9-]+)*@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*(\\.[a-zA-Z]{1,6}))?$".toPattern()
    }

    /**
     * Constructs a MimeMessage for sending via SMTP.
     *
     * Creates an authenticated session and composes an email with:
     * - Sender: Contact us email address
     * - Recipient: User's provided email address
     * - BCC: Second contact us address and the user's address
     * - Subject: Thank you message with app name
     * - Body: Acknowledgment message with user's feedback
     *
     * @param email The recipient's email address
     * @param message The user's feedback message to include in the email body
     * @return A configured MimeMessage ready to be sent via Transport
     */
    private fun constructMessage(email : String, message : String) : Message {
        val contactUsEmail = AuthConfig.CONTACT_US_EMAIL
        val contactUsKey = AuthConfig.CONTACT_US_KEY
        // Create authenticated SMTP session with timeout settings
        val session = Session.getInstance(smtpProperties,
            object : Authenticator() {
                override fun getPasswordAuthentication(): PasswordAuthentication {
                    // Authenticate with SMTP server using contact us credentials
                    return PasswordAuthentication(contactUsEmail, contactUsKey)
                }
            })
        val msg = MimeMessage(session)
        msg.setFrom(InternetAddress(contactUsEmail, "Acme Apps"))
        msg.addRecipient(Message.RecipientType.TO, InternetAddress(email))
        msg.addRecipient(Message.RecipientType.BCC, InternetAddress(AuthConfig.CONTACT_US_EMAIL2))
        msg.addRecipient(Message.RecipientType.BCC, InternetAddress(email))
        msg.setSubject("Thanks for providing feedback for - " + AppConfig.appName)

        // Compose email body by replacing placeholder with actual feedback
        msg.setText(("Hi,\r\n" +
                "\r\n" +
                "Greetings from Acme Apps. Thank you so much for your kind words, valuable feedback and gracious support\u200a\u2014\u200aall of which are very much appreciated!. \r\n" +
                "\r\n" +
                "Our team will get touch with you over email in case of any application related issues reported.\r\n" +
                "\r\n" +
                "Feedback :\r\n" +
                "\r\n" +
                "yyyyy\r\n" +
                "\r\n" +
                "If you have questions about our application, kindly reach us on support@acmeapps.example\r\n" +
                "\r\n" +
                "Thanks,\r\n" +
                "Acme Apps Team").replace("yyyyy", message, false)
        )

        return msg
    }

    /**
     * Generates a formatted timestamp for reporting purposes.
     *
     * @return Current timestamp in format: yyyy-MM-dd HH:mm:ss
     */
    private fun currentTimestamp() : String {
        val currentDate = Calendar.getInstance().time
        return dateFormat.format(currentDate)
    }

    /**
     * Constructs the complete application report to be sent to the backend.
     * Includes email, feedback, and additional app-specific information.
     *
     * @param emailId User's email address for response
     * @param feedback User's feedback message
     * @return Formatted string containing complete application report data
     */
    private fun buildReport(emailId : String, feedback: String) = "Application Name       - ${AppConfig.appName}\r\n" +
            "Application Version    - ${AppConfig.appVersion}\r\n" +
            "Device Id              - ${AppConfig.deviceId}\r\n" +
            "Device Model           - ${Build.MODEL}\r\n" +
            "Reporting Time         - ${currentTimestamp()}\r\n" +
            "Email          - $emailId\r\n" +
            "Feedback       - $feedback\r\n"
    /**
     * Sends feedback to the backend server via REST API.
     *
     * This method:
     * - Collects application metadata (device info, version, timestamp)
     * - Base64 encodes the report and email
     * - Sends a POST request to the backend email API
     * - Returns the API response, or a failure response if anything goes wrong
     *
     * @param feedback User's feedback message
     * @param emailId User's email address
     * @return EmailResponse containing API status and message
     */
    private suspend fun postFeedback(feedback: String, emailId : String) : EmailResponse {
        return try {
            val report = buildReport(emailId, feedback)
            val encodedReport = Base64.encodeToString(report.toByteArray(), Base64.DEFAULT)
            val encodedEmailId = Base64.encodeToString(emailId.toByteArray(), Base64.DEFAULT)
            val apiResponse: EmailResponse = client.post {
                url("/api/v1/email")
                setBody(EmailRequest(AppConfig.appName, encodedEmailId, encodedReport))
                header(HttpHeaders.ContentType, ContentType.Application.Json)
            }.body()
            apiResponse
        } catch (e : Exception) {
            Log.error("EmailService: Unable to send feedback email", e)
            EmailResponse(500, "FAILURE", "Unable to send feedback email")
        }
    }

    /**
     * Sends the feedback email using JavaMail Transport.
     *
     * Exceptions are caught and logged.
     *
     * @param email The recipient's email address
     * @param message The user's feedback message
     */
    private fun sendViaTransport(email : String, message: String) {
        try {
            val msg = constructMessage(email, message)
            Transport.send(msg)
        } catch(e : Exception) {
            // Log exception but don't crash the app
            Log.error("EmailService: Unable to send feedback email using Transport", e)
        }
    }

    /**
     * Saves the user's email address to local preferences.
     *
     * @param email The email address to save
     */
    private fun saveEmailId(email: String) {
        Preference.putString("emailId", email)
    }

    /**
     * Validates the feedback form inputs before sending.
     *
     * Checks performed:
     * 1. Network connectivity - Ensures device is connected to internet
     * 2. Email address - Mandatory field, must match the email pattern
     * 3. Feedback message - Mandatory field, must be at least 2 characters
     *
     * @param email The email address to validate
     * @param feedback The feedback message to validate
     * @return An error message if validation fails, null if all validations pass
     */
    fun getValidationError(email: String, feedback: String) : String? {
        if (!NetworkMonitor.isNetworkConnected()) {
            return "Kindly connect into internet to send message."
        }

        if (TextUtils.isEmpty(email) || !emailPattern.matcher(email).matches()) {
            return "Please provide valid email id. So that we can contact you and proving the updates over email."
        }

        if (TextUtils.isEmpty(feedback) || feedback.length < 2) {
            return "Please provide valid feedback. So that we could understand your thoughts and work forward."
        }

        return null
    }

    /**
     * Main method to send feedback through multiple channels.
     *
     * Execution flow:
     * 1. Save email to preferences
     * 2. Send email via JavaMail Transport
     * 3. Send feedback to backend API
     *
     * @param email User's email address
     * @param feedback User's feedback message
     * @return The backend API response
     */
    suspend fun send(email: String, feedback: String) : EmailResponse {
        saveEmailId(email)
        sendViaTransport(email, feedback)

        return postFeedback(feedback, email)
    }
}
