/*
 * Builds a static on-demand MPEG-DASH manifest as an XML string from lists of video and audio
 * stream formats. prepareDash opens an XmlSerializer over a StringWriter and writes the MPD and
 * Period elements. It then calls writeAdaptationSet once for video and once for audio, and both
 * calls share the same serializer and empty namespace. Tags must close in reverse order of
 * opening, so these calls stay strictly nested inside Period.
 */
package com.dorvano.player.you

import android.util.Xml
import java.io.IOException
import java.io.StringWriter
import org.xmlpull.v1.XmlSerializer

object DashGenerator {
    @Throws(IOException::class)
    private fun writeAdaptationSet(
        dashFormats: List<DashFormat>,
        xw: XmlSerializer,
        ns: String,
        mime: String,
        id: String
    ) {
        xw.startTag(ns, "AdaptationSet")
        xw.startTag(ns, "ContentComponent")
        xw.attribute(ns, "contentType", mime)
        xw.attribute(ns, "id", id)
        xw.endTag(ns, "ContentComponent")
        for (detail in dashFormats) {
            xw.startTag(ns, "Representation")
            xw.attribute(ns, "bandwidth", "${detail.bitrate}")
            xw.attribute(ns, "id", "${detail.itag}")
            xw.attribute(ns, "codecs", detail.codecs)
            xw.attribute(ns, "mimeType", detail.mimeType)
            // A zero width leaves out both width and height, so height is never written without
            // width.
            if (detail.width != 0) {
                xw.attribute(ns, "width", detail.width.toString())
                xw.attribute(ns, "height", detail.height.toString())
            }
            xw.startTag(ns, "BaseURL")
            xw.text(detail.baseURL)
            xw.endTag(ns, "BaseURL")
            // Byte ranges are written only when indexRange is present, and the Initialization
            // range comes from initRange.
            if (detail.indexRange != null) {
                xw.startTag(ns, "SegmentBase")
                xw.attribute(ns, "indexRange", detail.indexRange)
                xw.startTag(ns, "Initialization")
                xw.attribute(ns, "range", detail.initRange)
                xw.endTag(ns, "Initialization")
                xw.endTag(ns, "SegmentBase")
            }
            xw.endTag(ns, "Representation")
        }
        xw.endTag(ns, "AdaptationSet")
    }

    @Throws(IOException::class)
    fun prepareDash(
        duration: String,
        startTime: Int,
        videoLists: List<DashFormat>,
        audioLists: List<DashFormat>
    ): String {
        val xw = Xml.newSerializer()
        val writer = StringWriter()
        xw.setOutput(writer)
        // An empty namespace writes tags and attributes without any prefix.
        val ns: String = ""
        xw.startDocument("UTF-8", true)
        xw.startTag(ns, "MPD")
        xw.attribute(ns, "xmlns", "urn:mpeg:DASH:schema:MPD:2011")
        xw.attribute(ns, "mediaPresentationDuration", duration)
        xw.attribute(ns, "minBufferTime", "PT3.5S")
        xw.attribute(ns, "profiles", "urn:mpeg:dash:profile:isoff-on-demand:2011")
        xw.attribute(ns, "type", "static")
        xw.startTag(ns, "Period")
        xw.attribute(ns, "duration", duration)
        // The start offset is written in whole seconds as an ISO 8601 duration, so a startTime of
        // 90 gives PT90S.
        xw.attribute(ns, "start", "PT" + startTime + "S")
        writeAdaptationSet(videoLists, xw, ns, "video", "1")
        writeAdaptationSet(audioLists, xw, ns, "audio", "2")
        xw.endTag(ns, "Period")
        xw.endTag(ns, "MPD")
        xw.endDocument()
        // Flushing before the writer is read makes sure all buffered output reaches the returned
        // string.
        xw.flush()
        return writer.toString()
    }
}
