/*
 * Loads, downsamples, re-encodes and saves images, and maps picked-image URIs to file paths.
 * Decoding from a file path or content URI takes two passes. A bounds-only decode reads the pixel
 * size, getScale turns that size and the requested size into a power-of-two sample size, and a
 * second, freshly opened stream is decoded with it. The picker helpers start an image pick and, on
 * result, send either the returned URI through that path or an inline bitmap through
 * compressBitmap. Many failures are printed and turned into null or an empty string rather than
 * thrown.
 */
package com.galnotra.sdk.common.util

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.CursorLoader
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Point
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.text.TextUtils
import android.view.WindowManager
import com.galnotra.sdk.base.ext.safeLet
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.JvmStatic
import kotlin.math.max
import kotlin.math.pow

object BitmapUtils {

    /**
     * @return bitmap or null in fact.
     * @throws FileNotFoundException with file does't exist.
     */
    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun getScaledBitmapSafely(
        resolver: ContentResolver?,
        uri: Uri?,
        reqWidth: Int,
        reqHeight: Int
    ): Bitmap? {
        if (resolver != null && uri != null && reqWidth > 0 && reqHeight > 0) {
            // getBitmapFileSize consumes its own stream for the bounds pass, so the URI is opened
            // again below for the pixel decode; an open call made outside any try lets a missing
            // target surface as the declared FileNotFoundException.
            getBitmapFileSize(resolver, uri)?.apply {
                val scale = getScale(this, reqWidth, reqHeight)
                return getBitmap(resolver.openInputStream(uri), scale)
            }

        }
        return null
    }

    /**
     * Doubles scale while both halved sides still reach the request, giving the largest power of
     * two for which neither decoded side drops below the request. The cap is 64, because the loop
     * exits only after scale passes 32. Example: 4000x3000 toward 1000x1000 gives 2, since
     * 2000x1500 fits but 1000x750 falls short in height. A null point, or an image already smaller
     * than the request, yields 1.
     */
    private fun getScale(point: Point?, reqWidth: Int, reqHeight: Int): Int {
        var scale = 1
        if (point != null) {
            do {
                if (point.x / scale / 2 < reqWidth || point.y / scale / 2 < reqHeight) {
                    break
                }
                scale *= 2
            } while (scale <= 2f.pow(5))
        }
        return scale
    }

    @JvmStatic
    fun getScaledBitmapSafely(filePath: String?, reqWidth: Int, reqHeight: Int): Bitmap? {
        // An empty or null path, or a non-positive size, returns null before any file is touched.
        if (!TextUtils.isEmpty(filePath) && reqWidth > 0 && reqHeight > 0) {
            getBitmapFileSize(filePath)?.apply {
                val scale = getScale(this, reqWidth, reqHeight)
                return getBitmap(FileInputStream(filePath), scale)
            }
        }
        return null
    }

    /**
     * inSampleSize makes the decoder skip pixels, so a scale of 2 yields half the width and half
     * the height. use closes the stream whether decoding succeeds or throws, and an exception or a
     * null stream gives null.
     */
    private fun getBitmap(inputStream: InputStream?, scale: Int): Bitmap? {
        return try {
            inputStream?.use {
                BitmapFactory.Options().run {
                    inSampleSize = scale
                    BitmapFactory.decodeStream(it, null, this)
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }
    }

    @JvmStatic
    fun getScaledBitmapSafely(filePath: String?, context: Context?): Bitmap? {
        // The requested length is the longer screen side in pixels, or 1024 without a context.
        // Passing it as both width and height means halving stops as soon as either image side
        // would fall below that length.
        val rqLength = context?.let {
            val point = Point()
            val windowManager = it.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager.defaultDisplay.getSize(point)
            max(point.x, point.y)
        } ?: 1024
        return getScaledBitmapSafely(filePath, rqLength, rqLength)
    }

    /**
     * Opens the URI once for a bounds-only decode and returns its pixel size; null when either
     * argument is null or the bounds pass fails.
     */
    fun getBitmapFileSize(resolver: ContentResolver?, uri: Uri?): Point? {
        return safeLet(resolver, uri) { realResolver, realUri ->
            getOptions(realResolver.openInputStream(realUri))?.let {
                Point(it.outWidth, it.outHeight)
            }
        }
    }

    private fun getOptions(inputStream: InputStream?): BitmapFactory.Options? {
        val options = BitmapFactory.Options()
        // inJustDecodeBounds makes decodeStream fill outWidth and outHeight without allocating
        // pixels; a null stream returns these options undecoded rather than null.
        options.inJustDecodeBounds = true
        if (inputStream == null) {
            return options
        }
        return try {
            inputStream.use {
                BitmapFactory.decodeStream(it, null, options)
            }
            options
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }
    }

    fun getBitmapFileSize(filePath: String?): Point? {
        // A missing file makes FileInputStream throw, which is caught here and gives null.
        return try {
            if (!TextUtils.isEmpty(filePath)) {
                getOptions(FileInputStream(filePath))?.let {
                    Point(it.outWidth, it.outHeight)
                }
            } else {
                null
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }
    }

    /**
     * Uses the same doubling as getScale, applied to a bitmap already in memory and then resampled
     * through a filtered matrix. The cap check follows the doubling, so scale stops at 64.
     * Example: 1080x1920 toward 500x500 gives scale 2, because 540x960 still fits and 270 would
     * not, and the result is 540x960.
     */
    fun compressBitmap(bitmap: Bitmap?, reqWidth: Int, reqHeight: Int): Bitmap? {
        if (bitmap != null && reqWidth > 0 && reqHeight > 0) {
            val imageWidth = bitmap.width
            val imageHeight = bitmap.height
            var scale = 1
            while (imageWidth / scale / 2 >= reqWidth &&
                imageHeight / scale / 2 >= reqHeight
            ) {
                scale *= 2
                if (scale > 2f.pow(5)) {
                    break
                }
            }
            val newWidth = (imageWidth * 1.0 / scale).toInt()
            val newHeight = (imageHeight * 1.0 / scale).toInt()
            val matrix = Matrix()
            matrix.postScale(newWidth.toFloat() / imageWidth, newHeight.toFloat() / imageHeight)
            return Bitmap.createBitmap(bitmap, 0, 0, imageWidth, imageHeight, matrix, true)
        }
        return null
    }


    /**
     * Stretches to the target size with independent horizontal and vertical factors, so the aspect
     * ratio is kept only when the caller passes proportional sizes; the source is not recycled
     * here.
     */
    @JvmStatic
    fun zoomImage(bgimage: Bitmap, newWidth: Double, newHeight: Double): Bitmap {
        // 获取这个图片的宽和高
        val width = bgimage.width.toFloat()
        val height = bgimage.height.toFloat()
        // 创建操作图片用的matrix对象
        val matrix = Matrix()
        // 计算缩放比例
        val scaleWidth = newWidth.toFloat() / width
        val scaleHeight = newHeight.toFloat() / height
        // 缩放图片动作
        matrix.postScale(scaleWidth, scaleHeight)
        return Bitmap.createBitmap(
            bgimage, 0, 0, width.toInt(), height.toInt(),
            matrix, true
        )
    }

    /**
     * Encodes as WEBP at the given quality. When needRecycle is set, the source is recycled after
     * compress has written its bytes, so the caller must not use bmp afterwards. The return inside
     * use leaves the function directly, and any exception gives null.
     */
    @JvmStatic
    fun bmpToByteArray(bmp: Bitmap, quality: Int, needRecycle: Boolean): ByteArray? {
        return try {
            ByteArrayOutputStream().use { output ->
                bmp.compress(Bitmap.CompressFormat.WEBP, quality, output)
                if (needRecycle) {
                    bmp.recycle()
                }
                return output.toByteArray()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    @JvmStatic
    fun startImagePicker(activity: Activity?, requestCode: Int) {
        // The outcome arrives in the activity's onActivityResult under requestCode, and that
        // result Intent is what handleImagePickResult expects.
        activity?.apply {
            val intent = Intent(Intent.ACTION_PICK)
            intent.type = "image/*"
            startActivityForResult(intent, requestCode)
        }
    }

    @JvmStatic
    fun handleImagePickResult(activity: Activity?, data: Intent?): Bitmap? {
        var photo: Bitmap? = null
        if (data != null && activity != null) {
            val d = activity.windowManager.defaultDisplay
            // The target length is the longer display side, used for both width and height.
            val rqLength = max(d.width, d.height)
            try {
                // apply returns its receiver, so the extras branch runs only when the Intent
                // carries no URI, not when decoding that URI yields null. The inline bitmap stored
                // under the key data is shrunk in memory by compressBitmap.
                data.data?.apply {
                    photo = getScaledBitmapSafely(activity.contentResolver, this, rqLength, rqLength)
                } ?: data.extras?.apply {
                    if (containsKey("data")) {
                        val bitmap = get("data")
                        if (bitmap is Bitmap) {
                            photo = compressBitmap(bitmap, rqLength, rqLength)
                        }
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            } catch (err: OutOfMemoryError) {
                err.printStackTrace()
            }
        }
        return photo
    }

    @JvmStatic
    fun handleImagePickResult(activity: Activity?, data: Intent?, width: Int, height: Int): Bitmap? {
        var photo: Bitmap? = null
        if (data != null && activity != null) {
            try {
                data.data?.apply {
                    photo = getScaledBitmapSafely(activity.contentResolver, this, width, height)
                } ?: data.extras?.apply {
                    if (containsKey("data")) {
                        val bitmap = get("data")
                        if (bitmap is Bitmap) {
                            photo = compressBitmap(bitmap, width, height)
                        }
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            } catch (err: OutOfMemoryError) {
                err.printStackTrace()
            }
        }
        return photo
    }

    @JvmStatic
    fun Bitmap.saveBitmapToLocalPath(context: Context): String {
        // The name is built from the current month, day and time to the second. The JPEG is
        // written at quality 100 into the app's internal files directory. The absolute path is
        // returned, or an empty string when opening or writing fails.
        val msgPicName = SimpleDateFormat("MM-ddHH:mm:ss", Locale.getDefault()).format(Date(System.currentTimeMillis())) + ".jpg"
        val file = File(context.filesDir, msgPicName)
        try {
            FileOutputStream(file).use {
                this.compress(Bitmap.CompressFormat.JPEG, 100, it)
                it.flush()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }
        return file.absolutePath
    }

    @JvmStatic
    fun getRealPathFromUri(context: Context?, uri: Uri?): String? {
        // Document URIs are themselves content URIs, so they are tested before the generic content
        // branch. Any other scheme, or a null argument, gives null.
        return safeLet(context, uri) { realContext, realUri ->
            if ("file".equals(realUri.scheme, true)) {
                getRealPathFromUri_Byfile(realContext, realUri)
            } else if (DocumentsContract.isDocumentUri(realContext, realUri)) {
                getRealPathFromUri_AboveApi19(realContext, realUri)
            } else if ("content".equals(realUri.scheme, true)) {
                getRealPathFromUri_Api11To18(realContext, realUri)
            } else {
                null
            }
        }
    }

    private fun getRealPathFromUri_Byfile(context: Context, uri: Uri): String {
        val uriStr = uri.toString()
        return Uri.decode(uriStr.substring(uriStr.indexOf(":") + 3))
    }

    private fun getRealPathFromUri_AboveApi19(context: Context, uri: Uri): String? {
        // The part after ':' in the document id is used as the media _ID. An id without ':', such
        // as a plain download number, gives null like any other failure.
        try {
            val wholeID = DocumentsContract.getDocumentId(uri)
            // An id such as image:42 yields 42.
            val id = wholeID.split(":")[1]
            val column = arrayOf(MediaStore.Images.Media.DATA)
            val sel = MediaStore.Images.Media._ID + "=?"
            // Looks that id up in the external images table and returns the DATA column of the
            // first row, or null when no row matches.
            context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                column, sel, arrayOf(id), null
            )?.use {
                val columnIndex = it.getColumnIndex(column[0])
                return if (it.moveToFirst()) {
                    it.getString(columnIndex)
                } else {
                    null
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return null
    }

    private fun getRealPathFromUri_Api11To18(context: Context, uri: Uri): String? {
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        try {
            // loadInBackground runs the query on the calling thread; the path is the DATA column
            // of the first row of the URI itself.
            CursorLoader(context, uri, projection, null, null, null).loadInBackground()?.use {
                it.moveToFirst()
                return it.getString(it.getColumnIndex(projection[0]))
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return null
    }

    @Suppress("unused")
    private fun getRealPathFromUri_BelowApi11(context: Context, uri: Uri): String? {
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        try {
            context.contentResolver.query(uri, projection, null, null, null)?.use {
                it.moveToFirst()
                return it.getString(it.getColumnIndex(projection[0]))
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return null
    }
}
