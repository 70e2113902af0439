/*
 * Saves images into the shared gallery, reads file names and image dimensions, and derives file
 * extensions. downloadImage fetches a URL into a Glide cache file, and when that file is ready
 * saveToGallery copies it into public media storage under a millisecond-timestamp name whose
 * extension comes from getFileExtension. On Android 10 and later the copy goes through a
 * MediaStore insert into DCIM; earlier versions copy the file directly into the Pictures directory
 * and then run a media scan. getImageSizeInfo measures the compressed upload copy of an image and
 * passes its bounds through ImageSizeHelper.
 */
package sh.lilith.lilithforum;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileUtils;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.util.Pair;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import sh.lilith.lilithforum.common.upload.ImageUploadManager;

public class MediaFileUtils {

  /**
   * 保存到相册
   *
   * @param context
   * @param srcFile
   * @param url
   * @return true if saved
   */
  public static boolean saveToGallery(Context context, File srcFile, String url) {
    return insertImageToGallery(context, srcFile, url);
  }

  public static boolean insertImageToGallery(Context context, File file, String url) {
    //add a fileName to get timestamp
    String fileName = System.currentTimeMillis() + getFileExtension(url);

    //file is the image File you need to save to public external storage
    try {
    // From API 29 scoped storage applies, so the file is written through a content URI rather than
    // a filesystem path.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      final ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
      values.put(MediaStore.MediaColumns.MIME_TYPE, "image/*");
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);

      ContentResolver resolver = context.getContentResolver();
      // Creates an empty media entry; a null URI means the provider rejected it and nothing was
      // written.
      Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
      if(uri == null){
        return false;
      }

      // Both streams close even if the copy throws, and the exception then reaches the outer
      // catch, which returns false.
      try (OutputStream outputStream = resolver.openOutputStream(uri);
          FileInputStream inputStream = new FileInputStream(file)) {
        FileUtils.copy(inputStream, outputStream);
      }

    } else {
      File imagesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
      File destFile = new File(imagesDir, fileName);
      // copyFile catches its own errors, so a failed copy here still leads to true.
      copyFile(file, destFile);

      // The scan makes the new file visible to gallery apps; its callback only logs and runs
      // later, after this method has returned.
      MediaScannerConnection.scanFile(context, new String[]{destFile.getAbsolutePath()}, null,
          (path, uri) -> {
            Log.i("ExternalStorage", "Scanned = " + path + ", uri = " + uri);
          });

    }
    return true;
  } catch (Exception e) {
    e.printStackTrace();
    return false;
  }
}

  /**
   * 解析 Uri 获得 文件名
   *
   * @param uri Uri
   * @return 文件名
   */
  public static String getFileName(Context context, Uri uri) {
    String result = null;
    if (uri != null && uri.getScheme() != null) {
      // For content URIs, the provider's display-name column is used when the query returns at
      // least one row.
      if (uri.getScheme().equals("content")) {
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        try {
          if (cursor != null && cursor.moveToFirst()) {
            result =
                cursor.getString(
                    cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
          }
        } finally {
          if (cursor != null) {
            cursor.close();
          }
        }
      }
      // Fallback for other schemes or a missing display name is the last path segment, so a path
      // ending /DCIM/a.jpg gives a.jpg. A URI with a null scheme returns null.
      if (result == null) {
        result = uri.getPath();
        if (result != null) {
          int cut = result.lastIndexOf('/');
          if (cut != -1) {
            result = result.substring(cut + 1);
          }
        }
      }
    }
    return result;
  }

  public static Pair<Long, ImageSize> getImageSizeInfo(Uri uri) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Bounds-only decoding fills outWidth and outHeight without allocating pixels; decodeFile then
    // returns null, and that return value is ignored.
    options.inJustDecodeBounds = true;

    try {
      String compressedImagePath = ImageUploadManager.getInstance().getCompressedImagePath(uri);
      File file = new File(compressedImagePath);
      // length() returns 0 for a file that does not exist.
      long sizeByte = file.length();

      BitmapFactory.decodeFile(file.getAbsolutePath(), options);
      int height = options.outHeight;
      int width = options.outWidth;

      ImageSize imageSize = new ImageSize(width, height);
      // Only the dimensions pass through ImageSizeHelper.resize with the upload manager's maximum;
      // the byte count stays that of the compressed file.
      ImageSize resizeImageSize = ImageSizeHelper.resize(imageSize, ImageUploadManager.maxImageSize);

      return new Pair<>(sizeByte, resizeImageSize);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      // When the path lookup throws FileNotFoundException, the result is size 0 with a 0x0 image.
      return new Pair<>(0L, new ImageSize(0, 0));
    }
  }

  public static boolean downloadImage(Context context, String url) {
    // The download runs asynchronously, so this method returns true as soon as the request starts;
    // the save result from onResourceReady only tells Glide whether the event was handled.
    Glide.with(context)
        .downloadOnly()
        .load(url)
        .listener(new RequestListener<File>() {
          @Override
          public boolean onLoadFailed(GlideException e, Object model,
              Target<File> target, boolean isFirstResource) {
            // Returning false lets Glide pass the failure on to the target; nothing is saved.
            return false;
          }

          @Override
          public boolean onResourceReady(File resource, Object model,
              Target<File> target, DataSource dataSource, boolean isFirstResource) {
            return saveToGallery(context, resource, url);
          }
        }).preload();
    return true;
  }

  public static String getFileExtension(String url) {
    try {
      // Takes the text after the last dot in the last path segment, so a segment photo.webp gives
      // .webp, and a query string is not part of the path. A segment with no dot, or no segment at
      // all, gives .jpg, while a segment ending in a dot such as a. gives "." alone.
      String extension = Uri.parse(url).getLastPathSegment();
      int lastIndexOfDot = extension != null ? extension.lastIndexOf('.') : -1;
      extension = lastIndexOfDot >= 0 ? extension.substring(lastIndexOfDot + 1) : "jpg";
      return "." + extension;
    } catch (Exception exception) {
      // Any exception, for example from parsing, falls back to .jpg.
      exception.printStackTrace();
    }

    return ".jpg";
  }

  public static void copyFile(File src, File dst) {
    try {
      if (!dst.exists()) {
        // The file is created ahead of time; FileOutputStream also creates it and truncates any
        // existing content.
        dst.createNewFile();
      }
      try (InputStream in = new FileInputStream(src);
          OutputStream out = new FileOutputStream(dst)) {
        int len;
        byte[] buffer = new byte[1024];
        // Copies in 1 KB chunks until read returns -1 at the end of the stream; errors are only
        // logged and never reach the caller, so dst may be left partial.
        while ((len = in.read(buffer)) > 0) {
          out.write(buffer, 0, len);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
