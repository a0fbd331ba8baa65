/*
 * Severity levels; add stores each one by its enum name.
 */
package com.dorvano.librarycore.dependency.log

import androidx.annotation.Keep

@Keep
enum class Severity { INFO, WARN, ERROR }
