/*
 * Checks that CardArt.loadAll fetches fifteen webp images from a fake server and then reports
 * complete. Only the two that failed the first time are retried: one got a 404, the other a body
 * that is not an image. The retry comes after at least two seconds, and stored images are expected
 * at half the width of the stub files.
 */
package de.zenlavia.cabo.core

import android.graphics.BitmapFactory
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CardArtTest {
    @Test fun loadAllRetriesOnlyTheMissingImagesAfterTwoSeconds() {
        val hits = ConcurrentHashMap<String, AtomicInteger>()
        val fake = Fake { ex ->
            val name = ex.requestURI.path.removePrefix("/images/").removeSuffix(".webp")
            // Per-name request count, atomic and in a concurrent map because Fake answers on
            // pooled threads.
            val n = hits.computeIfAbsent(name) { AtomicInteger() }.incrementAndGet()
            when {
                n == 1 && name == "card-03" -> ex.reply(404)
                // A 200 whose bytes cannot be decoded must count as missing, just like the 404.
                n == 1 && name == "card-back" -> ex.reply(200, "no image")
                else -> ex.reply(200, File("stubs/images/$name.webp").readBytes())
            }
        }
        try {
            val art = CardArt(fake.url)
            val start = System.currentTimeMillis()
            // The timeout ends the test if the retry never finishes.
            runBlocking { withTimeout(6_000) { art.loadAll() } }
            assertTrue(System.currentTimeMillis() - start >= 2_000)
            assertTrue(art.complete)
            val names = listOf("card-back") + (0..13).map { "card-%02d".format(it) }
            // card-back plus card-00 to card-13: the two failed names are requested twice, every
            // other name exactly once.
            assertEquals(names.associateWith { if (it == "card-03" || it == "card-back") 2 else 1 }, hits.mapValues { it.value.get() })
            val full = File("stubs/images/card-07.webp").readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            // For a stub 200 px wide, the loaded image must be 100 px wide.
            assertEquals(full.width / 2, art.images.value["card-07"]!!.width)
        } finally { fake.stop() }
    }
}
