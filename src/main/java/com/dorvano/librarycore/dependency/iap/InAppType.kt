/*
 * Maps each purchase kind to a store type string; CON and ENT both map to "inapp".
 */
package com.dorvano.librarycore.dependency.iap

import androidx.annotation.Keep

@Keep
enum class InAppType(val google_type: String) {
    CON("inapp"),
    ENT("inapp"),
    SUBS("subs");
}
