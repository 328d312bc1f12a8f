/*
 * Downloads fifteen card images, one back and fourteen faces, over HTTP from the base address,
 * decodes each at half size and publishes them as a name-to-bitmap map through a StateFlow.
 * loadAll makes repeated passes over the names still missing and fetches them in parallel. It
 * merges each success into the map and waits longer between passes until the map is full. key
 * turns a card value into a map name, with null giving the back.
 */
package de.zenlavia.cabo.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Lädt die Kartenbilder vom Host, dekodiert sie mit 1/2 Größe und stellt sie
 * als ImageBitmap bereit. `null` = Kartenrücken.
 */
class CardArt(private val base: String) {
    companion object {
        private const val TAG = "CaboArt"
        const val BACK = "card-back"
    }

    private val _images = MutableStateFlow<Map<String, ImageBitmap>>(emptyMap())
    val images: StateFlow<Map<String, ImageBitmap>> = _images

    /**
     * The back comes first, then "card-00" to "card-13", so 15 names in all; complete and loadAll
     * compare the map size with this count.
     */
    private val names: List<String> =
        buildList { add(BACK); for (i in 0 until 14) add("card-%02d".format(i)) }

    /**
     * For example, 7 gives "card-07"; a value outside 0 to 13 gives a name that is never loaded.
     */
    fun key(value: Int?): String = if (value == null) BACK else "card-%02d".format(value)
    val complete: Boolean get() = _images.value.size == names.size

    /** Mehrpass mit wachsendem Backoff, bis alle 15 Karten da sind. */
    suspend fun loadAll() {
        var delayMs = 2_000L
        do {
            val missing = names.filter { it !in _images.value }
            if (missing.isEmpty()) return
            // coroutineScope waits for every parallel fetch, and mapNotNull drops the names whose
            // fetch returned null.
            val got: List<Pair<String, ImageBitmap>> = coroutineScope {
                missing.map { name ->
                    async(Dispatchers.IO) { name to fetch(name) }
                }.mapNotNull { deferred ->
                    val (n, b) = deferred.await()
                    b?.let { n to it }
                }
            }
            // Only the new entries are merged in, so a loaded image is never fetched again.
            if (got.isNotEmpty()) _images.value = _images.value + got
            Log.i(TAG, "${_images.value.size}/${names.size} Kartenbilder geladen")
            if (_images.value.size == names.size) return
            delay(delayMs)
            // The waits run 2, 4, 8 and 16 seconds, then stay at 30.
            delayMs = (delayMs * 2).coerceAtMost(30_000L)
        } while (true)
    }

    private suspend fun fetch(name: String): ImageBitmap? = withContext(Dispatchers.IO) {
        try {
            val conn = URL("$base/images/$name.webp").openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000
            conn.readTimeout = 20_000
            // The finally block disconnects even when reading throws.
            val bytes = try { conn.inputStream.use { it.readBytes() } } finally { conn.disconnect() }
            val opts = BitmapFactory.Options().apply {
                // A sample size of 2 halves width and height, keeping a quarter of the pixels.
                inSampleSize = 2
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            bmp?.asImageBitmap()
        } catch (t: Throwable) {
            Log.w(TAG, "Bild $name nicht geladen: ${t.message}")
            null
        }
    }
}
