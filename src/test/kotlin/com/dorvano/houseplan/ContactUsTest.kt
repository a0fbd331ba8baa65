/*
 * Drives the contact-us screen end to end, from the home drawer through a validation error, a
 * failed send and a successful one checked against the backend's mail and email records. A second
 * test checks the email service's validation messages directly, including the offline one, and the
 * cancel button.
 */
package com.dorvano.houseplan

import android.widget.EditText
import android.widget.TextView
import com.dorvano.librarycore.dependency.Preference
import com.dorvano.librarycore.dependency.email.EmailService
import com.dorvano.librarycore.ui.activity.ContactUsActivity
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonParser
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class ContactUsTest : AppTest() {

    private val emailError = "Please provide valid email id. So that we can contact you and proving the updates over email."
    private val feedbackError = "Please provide valid feedback. So that we could understand your thoughts and work forward."

    /**
     * Null when no dialog has been shown yet, so waitFor can poll it until the expected title
     * appears.
     */
    private fun sheetText(id: Int) = ShadowDialog.getLatestDialog()?.findViewById<TextView>(id)?.text?.toString()

    @Test
    fun contactUsFromDrawerSendsFeedback() {
        Preference.putBoolean("IS_INTRO_SHOWN", true)
        // The stored emailId is expected to prefill the email field, as checked after setup.
        Preference.putString("emailId", "old@example.com")
        val home = launchHome()
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_contact_us, 0)
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(ContactUsActivity::class.java.name, intent.component?.className)
        val screen = Robolectric.buildActivity(ContactUsActivity::class.java, intent).setup().get()
        val email = screen.findViewById<EditText>(R.id.txtEmail)
        val feedback = screen.findViewById<EditText>(R.id.txtFeedback)
        val submit = screen.findViewById<TextView>(R.id.btnSubmit)
        assertEquals("old@example.com", email.text.toString())

        // One-character feedback is rejected with the feedback message, and dismissing that sheet
        // leaves the screen open.
        feedback.setText("x")
        submit.performClick()
        assertEquals("Missing Info.", sheetText(R.id.alert_title))
        assertEquals(feedbackError, sheetText(R.id.alert_message))
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.alert_end_btn).performClick()
        assertFalse(screen.isFinishing)

        // nanoTime makes the text unique, so mails from earlier runs cannot match the checks
        // below.
        val text = "Loved the kitchen designs ${System.nanoTime()}"
        email.setText("new.user@example.com")
        feedback.setText(text)
        // An address where the send is expected to fail and show "Not Sent."; pointAt restores the
        // working address before the retry.
        Preference.putString("API_BACKEND", "http://127.0.0.1:1")
        submit.performClick()
        waitFor { sheetText(R.id.alert_title) == "Not Sent." }
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.alert_end_btn).performClick()
        assertFalse(screen.isFinishing)
        pointAt(backend)
        submit.performClick()
        waitFor { sheetText(R.id.alert_title) == "Thanks." }
        // A successful send stores the new address as emailId.
        assertEquals("new.user@example.com", Preference.getString("emailId"))
        assertTrue(backend.mails().any { it.contains(text) && it.contains("To: new.user@example.com") })
        // The report's message and email fields are MIME Base64, so they are decoded before
        // matching; single fails unless exactly one report holds this run's text.
        val decode = { s: String -> String(Base64.getMimeDecoder().decode(s)) }
        val report = backend.emails().map { JsonParser.parseString(it).asJsonObject }
            .single { decode(it["message"].asString).contains("Feedback       - $text") }
        assertEquals("new.user@example.com", decode(report["email"].asString))
        assertEquals("3D House designs", report["name"].asString)

        // After a successful send, dismissing the sheet finishes the screen, unlike after the
        // errors.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.alert_end_btn).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun validationRulesAndCancel() {
        val service = GlobalContext.get().get<EmailService>()
        // The address with dots, a dash and an underscore passes; missing @, no dot in the domain,
        // a double @ and a space each give the email message.
        assertNull(service.getValidationError("a.b-c_d@mail.example.com", "ok"))
        listOf("", "user", "user@host", "user@@example.com", "user name@example.com").forEach {
            assertEquals(it, emailError, service.getValidationError(it, ""))
        }
        listOf("", "x").forEach { assertEquals(feedbackError, service.getValidationError("user@example.com", it)) }
        // Offline, the connection message comes first, even with empty email and feedback.
        goOffline()
        assertEquals("Kindly connect into internet to send message.", service.getValidationError("", ""))

        // Built with no intent and cleared preferences, so the email field starts empty.
        val screen = Robolectric.buildActivity(ContactUsActivity::class.java).setup().get()
        assertEquals("", screen.findViewById<EditText>(R.id.txtEmail).text.toString())
        screen.findViewById<TextView>(R.id.btnCancel).performClick()
        assertTrue(screen.isFinishing)
    }
}
