package com.dorvano.librarycore.configuration

/**
 * The contact-us mail account. No real account exists for this build: the addresses are on the
 * publisher's example domain and the key is empty.
 */
object AuthConfig {
    const val CONTACT_US_EMAIL = "contact@publisher.example"
    const val CONTACT_US_KEY = ""
    const val CONTACT_US_EMAIL2 = "support@publisher.example"
}
