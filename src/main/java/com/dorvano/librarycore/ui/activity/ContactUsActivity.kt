/*
 * Collects a reply email and feedback text, checks them with EmailService, and sends them in a
 * coroutine scope taken from Koin while a ProgressDialog covers the screen. onCreate fills in the
 * email field from Preference and wires both buttons. onSubmitClick either shows the validation
 * message or launches the send. When the job completes, it moves back to the UI thread, dismisses
 * the progress dialog and reports the result through showDialog. Only a 200 status closes the
 * screen, through the callback passed to showDialog.
 */
package com.dorvano.librarycore.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.dorvano.librarycore.R
import com.dorvano.librarycore.dependency.Analytics
import com.dorvano.librarycore.dependency.Preference
import com.dorvano.librarycore.dependency.email.EmailResponse
import com.dorvano.librarycore.dependency.email.EmailService
import com.dorvano.librarycore.ui.widget.DgSheetDialog
import com.dorvano.librarycore.ui.widget.ProgressDialog

import kotlin.LazyThreadSafetyMode

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.koin.android.ext.android.getKoinScope
import org.koin.core.qualifier.named

class ContactUsActivity : FragmentActivity() {

    /**
     * Resolved from the Koin scope on first use, so the lookup happens after the activity exists
     * rather than when it is constructed.
     */
    private val emailService: EmailService by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        this.getKoinScope().get<EmailService>()
    }

    /**
     * The coroutine scope registered under the "IO" qualifier; the send job is launched in it.
     */
    private val scope: CoroutineScope by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        this.getKoinScope().get<CoroutineScope>(named("IO"))
    }

    private fun onCancelClick(view: View) {
        finish()
    }

    private fun onSubmitClick(view: TextView, dialog: ProgressDialog) {
        val emailId = view.text.toString()
        val txtFeedback = findViewById<TextView>(R.id.txtFeedback).text.toString()

        // A null result means both inputs passed; any non-null string is shown to the user as the
        // reason.
        val errorMessage = emailService.getValidationError(emailId, txtFeedback)

        if (errorMessage == null) {
            dialog.show()
            // Written by the coroutine and read in the completion handler. It stays null if send
            // throws or the job is cancelled, and the status check then treats null != 200 as a
            // failure.
            var response: EmailResponse? = null
            scope.launch {
                response = emailService.send(emailId, txtFeedback)
            }.invokeOnCompletion {
                runOnUiThread {
                    dialog.dismiss()
                    // When the backend did not take the feedback, this screen stays open to send it
                    // again.
                    if (response?.statusCode != 200) {
                        this@ContactUsActivity.showDialog("Unable to send your feedback now. Kindly try again later.", "Not Sent.")
                        return@runOnUiThread
                    }
                    val message = "Thanks for providing your valuable feedback. Our support team will contact you over email."
                    val button = "Thanks."
                    // finish is deferred until the user taps OK on the thanks sheet.
                    this@ContactUsActivity.showDialog(message, button) { finish() }
                    Analytics.report("dg_preference", "contact_us_success")
                }
            }
        } else {
            val button = "Missing Info."
            this.showDialog(errorMessage, button)
            Analytics.report("dg_preference", "contact_us_validation_error")
        }
    }

    /**
     * Builds a DgSheetDialog with an alert icon. If the layout has an end button, it is labelled
     * OK, made visible, and set to dismiss the sheet before running lambda. The default lambda
     * does nothing, so callers that omit it only close the sheet.
     */
    private fun showDialog(message: String, title: String, lambda: () -> Unit = {}){
        val sheetDialog = DgSheetDialog(this, title, message, android.R.drawable.ic_dialog_alert)
        // Each ?.apply returns the same button, so a missing button skips all three steps
        // together.
        sheetDialog.dialog.findViewById<Button>(R.id.alert_end_btn)?.apply {
            this.text = "OK"
        }?.apply {
            this.visibility = View.VISIBLE
        }?.apply {
            this.setOnClickListener {
                sheetDialog.dialog.dismiss()
                lambda()
            }
        }
        sheetDialog.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(null)
        setContentView(R.layout.activity_contact_us)

        val btnCancel = findViewById<Button>(R.id.btnCancel)
        val btnSubmit = findViewById<Button>(R.id.btnSubmit)

        val txtEmail: TextView = findViewById(R.id.txtEmail)
        // Fills in the email field only when a stored value exists; otherwise the layout's initial
        // text stays.
        val bucketEmail = Preference.getString("emailId")
        if(bucketEmail != null)
            txtEmail.text = bucketEmail

        btnCancel.setOnClickListener { onCancelClick(it) }

        // One ProgressDialog is created up front and reused for every submit tap.
        val maskProgressDialog = ProgressDialog(this)
        btnSubmit.setOnClickListener { onSubmitClick(txtEmail, maskProgressDialog) }
    }
}
