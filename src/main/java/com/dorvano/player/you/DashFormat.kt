/*
 * Mutable holder for one stream's properties, which DashGenerator reads to write one
 * Representation.
 */
package com.dorvano.player.you

import androidx.annotation.Keep

@Keep
class DashFormat() {
    var itag = 0
    var approxDurationMs = 0
    var baseURL: String? = null
    var bitrate = 0
    var mimeType: String? = null
    var codecs: String? = null
    var indexRange: String? = null
    var initRange: String? = null
    /**
     * A zero width makes DashGenerator leave out both width and height.
     */
    var width = 0
    var height = 0
}
