/*
 * Checks core services against the backend: the log queue's offline storage and later upload with
 * severities, analytics parameter sanitising, the cloud data accessor's cache rules for reads and
 * writes, and the image handler's thumbnail URL choice and recorded quality. Private fields and
 * methods are reached by reflection so queues and helpers can be observed.
 */
package com.dorvano.houseplan

import android.net.ConnectivityManager
import android.widget.ImageView
import com.dorvano.librarycore.biz.data.MediaType
import com.dorvano.librarycore.biz.data.MediaType.YVid
import com.dorvano.librarycore.biz.handler.ImageHandler
import com.dorvano.librarycore.biz.handler.YouImageHandler
import com.dorvano.librarycore.dependency.Analytics
import com.dorvano.librarycore.dependency.Cache
import com.dorvano.librarycore.dependency.Preference
import com.dorvano.librarycore.dependency.accessor.CloudDataAccessor
import com.dorvano.librarycore.dependency.log.Log
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.koin.core.qualifier.named
import org.robolectric.Shadows.shadowOf

class CoreTest : AppTest() {

    private val connectivity get() = context.getSystemService(ConnectivityManager::class.java)

    private fun json(text: String?) = JsonParser.parseString(text)

    /**
     * Forces Log's lazy service and returns its pendingEvents list, the in-memory queue of events
     * not yet sent.
     */
    private fun pendingLogs(): List<*> {
        val service = (Log::class.java.getDeclaredField("serviceLazy").apply { isAccessible = true }.get(Log) as Lazy<*>).value!!
        return service.javaClass.getDeclaredField("pendingEvents").apply { isAccessible = true }.get(service) as List<*>
    }

    @Test
    fun logFlushStoresLinesOfflineAndSendsThemFirstWithSeverities() {
        // A unique suffix lets the test pick out its own events among those left by other runs.
        val id = "-t4-${System.nanoTime()}"
        // Saved so the network can be restored after going offline.
        val network = connectivity.activeNetworkInfo
        goOffline()
        Log.print("info$id")
        Log.warn("warn$id")
        Log.error("error$id", Exception("boom"))
        Log.flush()
        // Offline, flush moves the queued lines into PREF_LOG; the test then waits until none of
        // them remain in memory.
        waitFor { "error$id" in Preference.getString("PREF_LOG", "")!! }
        val pending = pendingLogs()
        // A read that throws, for instance while another thread changes the list, counts as not
        // done.
        waitFor { runCatching { pending.none { id in "$it" } }.getOrDefault(false) }
        shadowOf(connectivity).setActiveNetworkInfo(network)
        // Back online, flushing a new line sends the stored ones first, so the order ends with
        // "later" and PREF_LOG becomes "[]".
        Log.print("later$id")
        Log.flush()
        waitFor { backend.logs().any { "later$id" in it } }
        val events = backend.logs().flatMap { json(it).asJsonObject["events"].asJsonArray }.map { it.asJsonObject }
            .filter { id in it["message"].asString }
        // substringAfter(" : ") drops whatever prefix comes before the logged text, and
        // removeSuffix strips the run's id.
        assertEquals(listOf("INFO info", "WARN warn", "ERROR error", "INFO later"),
            events.map { it["severity"].asString + " " + it["message"].asString.substringAfter(" : ").removeSuffix(id) })
        assertTrue("boom" in events[2]["error"].asString)
        assertEquals("[]", Preference.getString("PREF_LOG"))
    }

    @Test
    fun analyticsParametersAreSanitised() {
        // Expected: spaces become underscores, a 70-character value is cut to 64, and a
        // 64-character value is unchanged.
        val sanitize = Analytics::class.java.getDeclaredMethod("sanitizeParam", String::class.java).apply { isAccessible = true }
        assertEquals(listOf("modern_kitchen_1", "a".repeat(64), "b".repeat(64)),
            listOf("modern kitchen 1", "a".repeat(70), "b".repeat(64)).map { sanitize(Analytics, it) })
        // Only checks that report accepts such values without throwing.
        Analytics.report("dg_test", "a b", "c".repeat(70), "d")
    }

    @Test
    fun getDataReadsFreshCacheElseBackendAndServesStaleCacheOnlyOffline(): Unit = runBlocking {
        val data = koin<CloudDataAccessor>()
        val type = object : TypeToken<Map<String, Any>>() {}.type
        suspend fun version() = data.getData<Map<String, Any>>("gallery_house", type)["version"]
        // With stale, DG_KEY_ is set two days before now, which the accessor is expected to treat
        // as too old.
        fun cache(value: String, stale: Boolean = false) {
            Cache(1).put("gallery_house", value)
            if (stale) Preference.putLong("DG_KEY_gallery_house", System.currentTimeMillis() - 2 * 86_400_000L)
        }
        assertEquals(1.0, version())
        assertEquals(json(backend.value("gallery_house")), json(Preference.getString("DG_VALUE_gallery_house")))
        cache("""{"version":7}""")
        cache("{}")
        assertEquals(7.0, version())
        cache("{}", stale = true)
        assertEquals(1.0, version())
        cache("""{"version":7}""", stale = true)
        goOffline()
        assertEquals(7.0, version())
        // A key the backend does not hold makes getData throw.
        assertThrows(RuntimeException::class.java) { runBlocking { data.getData<Any>("t4_none", type) } }
    }

    @Test
    fun putDataWritesLocallyWhileFreshOrOfflineElseMergesAndUploads(): Unit = runBlocking {
        val data = koin<CloudDataAccessor>()
        val key = "t4_put_${System.nanoTime()}"
        val cloud = """{"list":["c"],"map":{"list":["c"],"y":"c"},"s":"c","c":"c"}"""
        assertTrue(data.putData(key, json(cloud).asJsonObject.asMap(), canCache = false))
        assertEquals(json(cloud), json(backend.value(key)))
        assertEquals(json(cloud), json(Preference.getString("DG_VALUE_$key")))
        assertTrue(data.putData(key, mapOf("s" to "fresh")))
        assertEquals(json(cloud), json(backend.value(key)))
        // A zero timestamp marks the local copy as stale, so this put merges and uploads.
        Preference.putLong("DG_KEY_$key", 0)
        assertTrue(data.putData(key, mapOf("list" to listOf("l"), "map" to mapOf("list" to listOf("l"), "x" to "l"), "s" to "l")))
        val merged = json("""{"list":["l","c"],"map":{"list":["l","c"],"x":"l","y":"c"},"s":"l","c":"c"}""")
        assertEquals(merged, json(backend.value(key)))
        assertEquals(merged, json(Preference.getString("DG_VALUE_$key")))
        Preference.putLong("DG_KEY_$key", 0)
        // Offline with a stale key, the value is stored locally exactly as given and the backend
        // keeps the merged copy.
        goOffline()
        assertTrue(data.putData(key, mapOf("s" to "offline")))
        assertEquals(merged, json(backend.value(key)))
        assertEquals(json("""{"s":"offline"}"""), json(Preference.getString("DG_VALUE_$key")))
    }

    @Test
    fun imageUrlsFollowMediaTypeAndFailedThumbRecordsExistingQuality() {
        // ImageHandler.get is private, so it is called by reflection with a key and a media type.
        val method = ImageHandler::class.java.getDeclaredMethod("get", String::class.java, MediaType::class.java).apply { isAccessible = true }
        // A handler built while API_DATASTORE is unreachable has no recorded qualities and is
        // expected to give maxresdefault even for a known video.
        Preference.putString("API_DATASTORE", "http://127.0.0.1:1/api/v1/datastore")
        val fresh = YouImageHandler(koin(), koin(), GlobalContext.get().get(named("IO")), koin(), context)
        assertEquals(backend.baseUrl() + "/vi/vid_kitchen_tour/maxresdefault.jpg", method(fresh, "vid_kitchen_tour", YVid))
        pointAt(backend)
        val handler = koin<ImageHandler>()
        fun url(key: String, type: MediaType = YVid) = (method(handler, key, type) as String).removePrefix(backend.baseUrl())
        // DImg keys go under /u/0/d/, known videos use their recorded quality, unknown ones
        // maxresdefault, and URL types pass through unchanged.
        assertEquals(listOf("/u/0/d/img_kitchen_1", "/vi/vid_kitchen_tour/hqdefault.jpg", "/vi/vid_t4/maxresdefault.jpg", "https://a/b.png"),
            listOf(url("img_kitchen_1", MediaType.DImg), url("vid_kitchen_tour"), url("vid_t4"), url("https://a/b.png", MediaType.URL)))
        // Showing an image records a working quality, so later URLs for that key change to hq.
        handler.show(ImageView(context), "vid_bedroom_tour", YVid)
        waitFor { url("vid_bedroom_tour") == "/vi/vid_bedroom_tour/hqdefault.jpg" }
        // With thumbnails missing under /none, the handler is expected to fall back to sddefault
        // and store sd in thumb_info.
        Preference.putString("THUMB_HOST", backend.baseUrl() + "/none")
        handler.show(ImageView(context), "vid_t4", YVid)
        waitFor { url("vid_t4") == "/none/vi/vid_t4/sddefault.jpg" }
        waitFor { "vid_t4" in Preference.getString("DG_VALUE_thumb_info", "")!! }
        val stored = json(Preference.getString("DG_VALUE_thumb_info")).asJsonObject
        assertEquals(listOf("hq", "hq", "sd"), listOf("vid_kitchen_tour", "vid_bedroom_tour", "vid_t4").map { stored[it].asString })
        // An unreachable host is expected to leave a pending log event naming thumb-vid_t5.
        Preference.putString("THUMB_HOST", "http://127.0.0.1:1")
        handler.show(ImageView(context), "vid_t5", YVid)
        waitFor { runCatching { pendingLogs().any { "thumb-vid_t5" in "$it" } }.getOrDefault(false) }
    }
}
