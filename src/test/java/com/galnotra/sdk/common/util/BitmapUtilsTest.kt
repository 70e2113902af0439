/*
 * Checks BitmapUtils' decoding, scaling and URI-to-path lookups under Robolectric. It uses real
 * PNG files written to the cache directory and a small media content provider. The scaling results
 * show an 800x600 image halved only while it stays at least the requested size. The URI test
 * registers a documents provider and the MediaImages provider, so a document URI resolves through
 * the media store's DATA column.
 */
package com.galnotra.sdk.common.util

import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.IntentFilter
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BitmapUtilsTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun pngFile(width: Int, height: Int): File {
        // Every call writes to the same file name, so each call overwrites the previous image.
        val file = File(app.cacheDir, "picked.png")
        file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    @Test
    fun aPickedImageIsDecodedNoSmallerThanRequested() {
        val file = pngFile(800, 600)

        // The size comes back with x as width and y as height.
        assertEquals(800 to 600, BitmapUtils.getBitmapFileSize(file.path)!!.let { it.x to it.y })
        val scaled = BitmapUtils.getScaledBitmapSafely(file.path, 200, 200)!!
        // For a 200x200 request, 800x600 halves once to 400x300. Halving again to 200x150 would
        // fall below the requested height, so it stops there.
        assertEquals(400 to 300, scaled.width to scaled.height)
        val uriScaled = BitmapUtils.getScaledBitmapSafely(app.contentResolver, Uri.fromFile(file), 500, 500)!!
        // Through the content resolver with a 500x500 request, one halving to 400x300 would
        // undershoot both sides, so the full size is kept.
        assertEquals(800 to 600, uriScaled.width to uriScaled.height)
    }

    @Test
    fun missingInputsGiveNull() {
        assertNull(BitmapUtils.getScaledBitmapSafely("/no/such.png", 10, 10))
        // A zero requested width gives null even for a readable file.
        assertNull(BitmapUtils.getScaledBitmapSafely(pngFile(4, 4).path, 0, 10))
        // A null context or resolver gives null from both lookups.
        assertNull(BitmapUtils.getBitmapFileSize(null, Uri.parse("file:///x.png")))
        assertNull(BitmapUtils.getRealPathFromUri(null, Uri.parse("file:///x.png")))
    }

    @Test
    fun bitmapsInMemoryAreHalvedAndZoomed() {
        val bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)

        // In memory the same halving rule applies: 800x600 for 200x200 gives 400x300.
        val compressed = BitmapUtils.compressBitmap(bitmap, 200, 200)!!
        assertEquals(400 to 300, compressed.width to compressed.height)
        // zoomImage scales to exactly the given size, even though 100x50 does not keep the 4:3
        // ratio.
        val zoomed = BitmapUtils.zoomImage(bitmap, 100.0, 50.0)
        assertEquals(100 to 50, zoomed.width to zoomed.height)
        assertEquals("/sdcard/a.png", BitmapUtils.getRealPathFromUri(app, Uri.parse("file:///sdcard/a.png")))
    }

    /** The media store as the picker's documents point into it: image 42 lives at a path with a space. */
    class MediaImages : ContentProvider() {
        override fun onCreate() = true
        /**
         * Returns a row only when the first selection argument is "42". Any other query gets an
         * empty cursor with just the DATA column.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?) =
            MatrixCursor(arrayOf(MediaStore.Images.Media.DATA)).apply { if (args?.get(0) == "42") addRow(arrayOf("/sdcard/DCIM/a b.jpg")) }
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun pickedUrisGiveTheFilePathOrNull() {
        val docs = "com.android.providers.media.documents"
        val pm = shadowOf(app.packageManager)
        // Registers a provider for the media documents authority and gives it the documents
        // interface filter, so the package manager knows the URIs built below as document URIs.
        pm.addOrUpdateProvider(ProviderInfo().apply { authority = docs; name = "Docs"; packageName = app.packageName })
        pm.addIntentFilterForProvider(ComponentName(app.packageName, "Docs"), IntentFilter(DocumentsContract.PROVIDER_INTERFACE))
        // Installs MediaImages under the media store authority, which the document lookup queries.
        Robolectric.setupContentProvider(MediaImages::class.java, MediaStore.AUTHORITY)

        // The percent-encoded space comes back decoded in the path.
        assertEquals("/sdcard/My Pictures/a.png", BitmapUtils.getRealPathFromUri(app, Uri.parse("file:///sdcard/My%20Pictures/a.png")))
        // The "image:42" id resolves to the stored path, so its 42 reaches the provider as the
        // first selection argument.
        assertEquals("/sdcard/DCIM/a b.jpg", BitmapUtils.getRealPathFromUri(app, DocumentsContract.buildDocumentUri(docs, "image:42")))
        // An id without a type prefix gives null.
        assertNull(BitmapUtils.getRealPathFromUri(app, DocumentsContract.buildDocumentUri(docs, "42")))
        // An https URL is neither a file nor a content URI and gives null.
        assertNull(BitmapUtils.getRealPathFromUri(app, Uri.parse("https://example.com/a.png")))
    }
}
