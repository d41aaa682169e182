/*
 * Maps a file's case id, tab id, file id, name and extension to a path in one of the cache folders
 * from Const, and writes, downloads or deletes files there. write and download put the data in a
 * temp file first and rename it to the final path only after the copy ends. A non-null previewUrl
 * picks the in-app temp folder and the image cache; otherwise they use the out-of-app temp folder
 * and the document cache. createPreviewImageFile writes scaled jpeg or png previews.
 */
package com.galveno.aflatum.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;

import com.galveno.aflatum.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.util.Locale;

import ru.pelvomex.utils.NetworkUtils;
import ru.pelvomex.utils.Utils;

public class FilesStore
{
  /**
   * Type codes for getFile, where any other value makes it return null.
   */
  public static final int FILE_TYPE_OTHER = 0;
  public static final int FILE_TYPE_IMAGE = 1;
  public static final int FILE_TYPE_IMAGE_PREVIEW = 2;
  public static final int FILE_TYPE_IN_APP_TEMP = 3;
  public static final int FILE_TYPE_OUT_APP_TEMP = 4;

  private static final int DOWNLOAD_ATTEMPTS = 5;
 
  
  public static File write(Context context, int caseId, FileInfo fileInfo, InputStream input, Handler progressHandler) throws IOException 
  {
    // Temp names use only the file name and extension, so two files with the same name share one
    // temp path.
    File tempFile = getFile(context, caseId, fileInfo.tabId, fileInfo.id, fileInfo.name, fileInfo.ext, fileInfo.previewUrl != null ? FILE_TYPE_IN_APP_TEMP : FILE_TYPE_OUT_APP_TEMP);
    File destFile = getFile(context, caseId, fileInfo.tabId, fileInfo.id, fileInfo.name, fileInfo.ext, fileInfo.previewUrl != null ? FILE_TYPE_IMAGE : FILE_TYPE_OTHER);
    FileOutputStream output = new FileOutputStream(tempFile, false);
    try
    {
      Utils.copyStream(input, output, 0, progressHandler);
      output.flush();
    }
    finally
    {
      output.close();
    }
    // The rename runs only after the stream has closed. If the copy throws, the stream is still
    // closed and the exception propagates before any rename.
    tempFile.renameTo(destFile);
    return destFile;
  }
  
  
  /**
   * Rethrows the last failure once DOWNLOAD_ATTEMPTS attempts have failed, and rethrows
   * FileNotFoundException at once. It returns the final path only after a successful download.
   */
  public static File download(Context context, int caseId, FileInfo fileInfo, String url, Handler progressHandler) throws Exception
  {
    File tempFile = getFile(context, caseId, fileInfo.tabId, fileInfo.id, fileInfo.name, fileInfo.ext, fileInfo.previewUrl != null ? FILE_TYPE_IN_APP_TEMP : FILE_TYPE_OUT_APP_TEMP);
    File destFile = getFile(context, caseId, fileInfo.tabId, fileInfo.id, fileInfo.name, fileInfo.ext, fileInfo.previewUrl != null ? FILE_TYPE_IMAGE : FILE_TYPE_OTHER);

    // retry until the download finishes, the file is not found on the server or DOWNLOAD_ATTEMPTS
    // attempts have failed; a failure is thrown to the caller
    int attempts = 0;
    while (true)
    {
      try
      {
        // Every attempt writes to the same tempFile, and progress goes to progressHandler.
        NetworkUtils.httpDownload(url, tempFile, progressHandler);
      }
      catch (UnknownHostException unknownHost)
      {
        // One counter covers both kinds of failure. For example, 2 unknown-host failures followed
        // by 3 other failures reach 5 and throw. A missing host waits 5 seconds before the next
        // try.
        if (++attempts == DOWNLOAD_ATTEMPTS)
        {
          throw unknownHost;
        }
        Thread.sleep(5000);
        continue;
      }
      catch (FileNotFoundException error)
      {
        // Missing on the server: stop retrying, and leave tempFile unrenamed.
        error.printStackTrace();
        throw error;
      }
      catch (Exception error)
      {
        error.printStackTrace();
        // Any other failure retries after 1 second.
        if (++attempts == DOWNLOAD_ATTEMPTS)
        {
          throw error;
        }
        Thread.sleep(1000);
        continue;
      }
      break;
    }
    tempFile.renameTo(destFile);
    return destFile;
  }

  /**
   * Example: caseId 7, fileId 42, name "report.pdf", ext "pdf" gives "7.42.report.pdf.pdf" in the
   * document cache as type OTHER, and "7.42.pdf" in the image cache as type IMAGE.
   */
  public static File getFile(Context context, int caseId, int tabId, int fileId, String fileName, String ext, int type)
  {
    File destFolder;
    String fileTitle = String.valueOf(caseId).concat(".").concat(String.valueOf(fileId)).concat(".").concat(fileName);

    // An empty ext falls back to the extension in fileName, so previews, which pass null, still
    // get one.
    if (TextUtils.isEmpty(ext))
    {
      ext = Utils.getFileExt(fileName);
    }

    switch (type)
    {
      case FILE_TYPE_OTHER:
        destFolder = Const.getFolderDocumentCache(context);
        break;
        
      case FILE_TYPE_IMAGE:
        destFolder = Const.getFolderImageCache(context);
        fileTitle = String.valueOf(caseId).concat(".").concat(String.valueOf(fileId));
        break;
        
      case FILE_TYPE_IMAGE_PREVIEW:
        destFolder = Const.getFolderPreviewCache(context);
        String tempName = String.valueOf(caseId)
            .concat(".")
            .concat(String.valueOf(tabId))
            .concat(".")
            .concat(fileName);
        // The title is the decimal hashCode, which can be negative. It does not include fileId, so
        // previews are keyed by case, tab and name only, and different names can share a hash.
        fileTitle = String.valueOf(tempName.hashCode());
        break;
        
      case FILE_TYPE_IN_APP_TEMP:
        destFolder = Const.getFolderInAppTempCache(context);
        fileTitle = fileName;
        break;
        
      case FILE_TYPE_OUT_APP_TEMP:
        destFolder = Const.getFolderOutAppTempCache(context);
        fileTitle = fileName;
        break;
        
      default:
        return null;
    }
    // Creates the folder as a side effect even when the path is only being looked up or deleted.
    if (!destFolder.exists())
    {
      destFolder.mkdirs();
    }

    if (!TextUtils.isEmpty(ext))
    {
      // Lowercased with the default locale, so "JPG" becomes "jpg".
      fileTitle += "." + ext.toLowerCase(Locale.getDefault());
    }
    // lastNamePart keeps only the final path segment, so a name containing separators stays inside
    // destFolder.
    return new File(destFolder, fileTitle == null ? null : lastNamePart(fileTitle));
  }

  private static String lastNamePart(String name)
  {
    String part = new File(name).getName();
    if (part.equals(".") || part.equals(".."))
    {
      // "." becomes "_" and ".." becomes "__".
      part = part.replace('.', '_');
    }
    return part;
  }

  /**
   * Folders are skipped. The preview is always deleted, and then either the image copy or the
   * document copy is deleted, chosen by previewUrl as in write and download.
   */
  public static void deleteFile(Context context, int caseId, FileInfo fileInfo)
  {
    if (fileInfo == null || fileInfo.isFolder)
      return;
    
    deletePreviewFile(context, caseId, fileInfo.tabId, fileInfo.name);
    if (fileInfo.previewUrl != null)
    {
      deleteImageFile(context, caseId, fileInfo);
    }
    else
    {
      File file = getOtherFile(context, caseId, fileInfo);
      if (file.exists())
      {
        file.delete();
      }
    }
  }

  public static File getImageFile(Context context, int caseId, FileInfo fileInfo)
  {
    return getFile(context, caseId, fileInfo.tabId, fileInfo.id, fileInfo.name, fileInfo.ext, FILE_TYPE_IMAGE);
  }

  public static void deleteImageFile(Context context, int caseId, FileInfo fileInfo)
  {
    File file = getImageFile(context, caseId, fileInfo);
    if (file.exists())
    {
      file.delete();
    }
  }

  public static File getPreviewFile(Context context, int caseId, int tabId, String fileName)
  {
    return getFile(context, caseId, tabId, 0, fileName, null, FILE_TYPE_IMAGE_PREVIEW);
  }

  public static void deletePreviewFile(Context context, int caseId, int tabId, String fileName)
  {
    File file = getPreviewFile(context, caseId, tabId, fileName);
    if (file.exists())
    {
      file.delete();
    }
  }

  public static File getOtherFile(Context context, int caseId, FileInfo fileInfo)
  {
    return getFile(context, caseId, fileInfo.tabId, fileInfo.id, fileInfo.name, fileInfo.ext, FILE_TYPE_OTHER);
  }

  public static void deleteOtherFile(Context context, int caseId, FileInfo fileInfo)
  {
    File file = getOtherFile(context, caseId, fileInfo);
    if (file.exists())
    {
      file.delete();
    }
  }

  /**
   * Writes a scaled copy sized by R.dimen.preview_img_size. Only jpg, jpeg and png sources produce
   * a preview; other types, a null source or one that can't be decoded return false without
   * writing.
   */
  public static boolean createPreviewImageFile(Context context, File previewImgFile, File sourceFile)
  {
    boolean success = false;

    if (sourceFile != null)
    {
      // The dimension, in pixels and truncated to int, bounds both width and height when sampling.
      final int widthHeightSize = (int) context.getResources().getDimension(R.dimen.preview_img_size);

      Bitmap bitmap = Utils.decodeSampledBitmapFromFile(sourceFile.getPath(), widthHeightSize, widthHeightSize);

      Bitmap.CompressFormat compressFormat = null;
      // The format follows the source's extension, not its content.
      String ext = Utils.getFileExt(sourceFile.getName());

      if ("jpg".equalsIgnoreCase(ext) || "jpeg".equalsIgnoreCase(ext))
      {
        compressFormat = Bitmap.CompressFormat.JPEG;
      }
      else if ("png".equalsIgnoreCase(ext))
      {
        compressFormat = Bitmap.CompressFormat.PNG;
      }
      // A source that can't be decoded gives no bitmap, and so no preview.
      if (compressFormat != null && bitmap != null)
      {
        OutputStream output = null;
        try
        {
          output = new FileOutputStream(previewImgFile, false);
          // The quality of 100 matters only for JPEG, since PNG is lossless and ignores it.
          bitmap.compress(compressFormat, 100, output);
          success = true;
        }
        catch (IOException error)
        {
          error.printStackTrace();
        }
        catch (IllegalStateException error)
        {
          error.printStackTrace();
        }
        finally
        {
          if (output != null)
          {
            try
            {
              output.flush();
              output.close();
            }
            catch (IOException ignore)
            {
            }
          }
          // The bitmap is recycled whether or not writing succeeded, and none is returned.
          bitmap.recycle();
        }
      }
    }
    return success;
  }

}
