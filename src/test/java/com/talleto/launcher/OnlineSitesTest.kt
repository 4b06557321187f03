/*
 * Exercises the online theme and pet repositories against LocalSites. LocalSites serves each
 * example host from its own folder under the cache directory, and each test fills that folder
 * through put. The tests check theme list parsing, preview decoding and a pet zip download that
 * resumes from a partial file. Suspending repository calls run through runMain, and the server is
 * closed after every test.
 */
package com.talleto.launcher

import android.content.Context
import com.talleto.launcher.data.OnlinePetRepository
import com.talleto.launcher.data.OnlineThemeRepository
import java.io.File
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sites.LocalSites

/** The theme and pet sites, served from folders the test fills (stubs/sites). */
@RunWith(RobolectricTestRunner::class)
class OnlineSitesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A file written under themes/ or pets/ is served by the matching host, using the rest of its
     * path.
     */
    private val root = File(context.cacheDir, "sites")
    private val sites = LocalSites()
        .folder("theme-site.example", File(root, "themes"))
        .folder("petsite.example", File(root, "pets"))

    @After
    fun stop() = sites.close()

    /**
     * Creates any missing parent folders before writing, so nested paths such as assets/themes/...
     * can be written in one call.
     */
    private fun put(path: String, bytes: ByteArray) =
        File(root, path).apply { parentFile!!.mkdirs(); writeBytes(bytes) }

    @Test
    fun themeListAndPreviewsAreRead() {
        // The list holds one bad entry of each kind: a theme with an empty name and a swatch that
        // is not a colour. The assertions expect both to be dropped, leaving one theme with one
        // swatch.
        put("themes/themes.json", """{"themes":[{"name":"Ocean Blue","sid":"ocean","desc":"蓝","swatches":["#0A84FF","bad"]},{"name":""}]}""".toByteArray())
        val png = com.talleto.launcher.data.LauncherRepository.readBuiltinWallpaperBytes(context)!!
        put("themes/assets/themes/Ocean Blue-thumb.jpg", png)

        val themes = runMain { OnlineThemeRepository.fetchThemes() }
        assertEquals(listOf("Ocean Blue"), themes.map { it.name })
        // Masking with 0xFFFFFFFF keeps the low 32 bits. A colour stored as a negative Long
        // therefore compares as the unsigned 0xFF0A84FF.
        assertEquals(listOf(0xFF0A84FFL), themes.single().swatches.map { it and 0xFFFFFFFFL })
        assertEquals(90, runMain { OnlineThemeRepository.loadPreview(context, themes.single()) }!!.width)
    }

    @Test
    fun petZipDownloadResumesFromAPartialFile() {
        // A fixed seed gives a repeatable 200,000-byte body. The final content check can then tell
        // a correct resume from a corrupted one.
        val zip = Random(7).nextBytes(200_000)
        put("pets/pets.json", """{"pets":[{"name":"Cat","sid":"cat","desc":"猫","packs":2,"frames":40}]}""".toByteArray())
        put("pets/assets/pets/Cat.zip", zip)
        val pet = runMain { OnlinePetRepository.fetchPets() }.single()
        assertEquals(listOf("cat", "2", "40"), listOf(pet.sid, "${pet.packs}", "${pet.frames}"))

        // An earlier, interrupted download left the first part behind.
        File(context.cacheDir, "pet_downloads").mkdirs()
        // Leaves a 50,000-byte prefix, a quarter of the file, in the file the download writes to.
        File(context.cacheDir, "pet_downloads/cat.zip").writeBytes(zip.copyOf(50_000))
        val progress = mutableListOf<Int>()
        val file = runMain { OnlinePetRepository.downloadPetZip(context, pet) { progress += it } }
        assertTrue(file.readBytes().contentEquals(zip))
        // With 50,000 of 200,000 bytes already on disk, the first progress report must be above
        // 25. A restart from zero would report lower, and the last report must reach 100.
        assertTrue(progress.first() > 25 && progress.last() == 100)
    }
}
