package com.galveno.aflatum.engine;

import android.content.Context;
import android.os.Build;

import com.galveno.aflatum.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.pelvomex.utils.StringUtils;

/**
 * Адреса сервиса, папки кэша и общие перечисления для списков
 */
public class Const
{
  /** JSON-RPC сервиса */
  public static final String API_URL = "https://service.example/api/2.9.1";
  /** Файловый сервис: JSON-RPC files.getUrlById и начало ссылок на файлы (fileUrl, previewUri) */
  public static final String BASE_FILES_URL = "https://files.docstore.example";
  /** Загрузка нового файла (multipart) */
  public static final String API_FILES_UPLOAD_URL = API_URL + "/files/upload";
  /** Загрузка изменённого файла на место старого (multipart) */
  public static final String API_FILES_EDIT_UPLOAD_URL = API_URL + "/files/editUpload";

  public static final String BLOG_URL = "https://service.example/blog";
  public static final String PRIVACY_URL = "https://service.example/privacy";

  private static final String DOCUMENT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
  private static final int CUT_FILE_NAME_LENGTH = 20;
  private static final String CUT_FILE_NAME_SYMBOLS = "...";

  // ###############################################################################################
  // Папки

  /**
   * Папки кэша файлов: их размер показывают и их очищают в настройках
   */
  public static File[] getCacheFolders(Context context)
  {
    return new File[] {
        getFolderDocumentCache(context),
        getFolderImageCache(context),
        getFolderPreviewCache(context),
        getFolderInAppTempCache(context),
        getFolderOutAppTempCache(context)
    };
  }

  /**
   * Документы, которые открывают другие приложения: внешний кэш
   */
  public static File getFolderDocumentCache(Context context)
  {
    return getFolder(getOutAppCacheDir(context), "documents");
  }

  public static File getFolderImageCache(Context context)
  {
    return getFolder(context.getCacheDir(), "images");
  }

  public static File getFolderPreviewCache(Context context)
  {
    return getFolder(context.getCacheDir(), "previews");
  }

  /**
   * Временные файлы самого приложения (рядом с картинками, чтобы готовый файл переносился renameTo)
   */
  public static File getFolderInAppTempCache(Context context)
  {
    return getFolder(context.getCacheDir(), "temp");
  }

  /**
   * Временные файлы для других приложений (рядом с документами)
   */
  public static File getFolderOutAppTempCache(Context context)
  {
    return getFolder(getOutAppCacheDir(context), "temp");
  }

  public static File getFolderInAppEventTypeIcon(Context context)
  {
    return getFolder(context.getFilesDir(), "event_type_icons");
  }

  private static File getOutAppCacheDir(Context context)
  {
    File dir = context.getExternalCacheDir();
    return dir != null ? dir : context.getCacheDir();
  }

  private static File getFolder(File parent, String name)
  {
    File folder = new File(parent, name);
    if (!folder.exists())
    {
      folder.mkdirs();
    }
    return folder;
  }

  // ###############################################################################################

  /**
   * Описание устройства для сервиса
   */
  public static String getDeviceInfo()
  {
    return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
        + " (API " + Build.VERSION.SDK_INT + ")";
  }

  /**
   * Длинное имя файла сокращается до начала, "..." и конца (с расширением)
   */
  public static String getCutFileName(String fileName)
  {
    if (fileName == null || fileName.length() <= CUT_FILE_NAME_LENGTH)
    {
      return fileName;
    }
    int tail = CUT_FILE_NAME_LENGTH / 2 - 1;
    int head = CUT_FILE_NAME_LENGTH - tail - CUT_FILE_NAME_SYMBOLS.length();
    return fileName.substring(0, head).concat(CUT_FILE_NAME_SYMBOLS)
        .concat(fileName.substring(fileName.length() - tail));
  }

  /**
   * Дата документа "yyyy-MM-dd HH:mm:ss" в виде для показа. Если разобрать не удалось,
   * возвращается как есть.
   */
  public static String parseDocumentDate(Context context, String value)
  {
    long time = StringUtils.parseDate(value, DOCUMENT_DATE_FORMAT);
    if (time == 0)
    {
      return value;
    }
    SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.case_document_datetime_format), Locale.getDefault());
    return sdf.format(new Date(time));
  }

  // ###############################################################################################
  // Перечисления

  /**
   * Сортировка дел и файлов; order и sort уходят в запрос как есть
   */
  public enum EOrderSort
  {
    DATE_DESC(R.string.sort_date_desc_label, Connector.ORDER_BY_DATE_ADD, Connector.SORT_BY_DESC),
    DATE_ASC(R.string.sort_date_asc_label, Connector.ORDER_BY_DATE_ADD, Connector.SORT_BY_ASC),
    NAME_ASC(R.string.sort_name_asc_label, Connector.ORDER_BY_NAME, Connector.SORT_BY_ASC),
    NAME_DESC(R.string.sort_name_desc_label, Connector.ORDER_BY_NAME, Connector.SORT_BY_DESC),
    // только для файлов
    SIZE_DESC(R.string.sort_size_desc_label, Connector.ORDER_BY_SOURCE_SIZE, Connector.SORT_BY_DESC),
    SIZE_ASC(R.string.sort_size_asc_label, Connector.ORDER_BY_SOURCE_SIZE, Connector.SORT_BY_ASC);

    public int resName;
    public String order, sort;

    private EOrderSort(int resName, String order, String sort)
    {
      this.resName = resName;
      this.order = order;
      this.sort = sort;
    }

    /**
     * Названия первых count значений по порядку (0 - всех), так что номер строки равен ordinal
     */
    public static CharSequence[] getNames(Context context, int count)
    {
      int length = (count > 0 && count < values().length) ? count : values().length;
      CharSequence[] names = new CharSequence[length];
      for (int i = 0; i < length; i++)
      {
        names[i] = context.getString(values()[i].resName);
      }
      return names;
    }
  }

  /**
   * Фильтр файлов по расширению; ext уходит в запрос, у ALL его нет
   */
  public enum EFilesExtFilter
  {
    ALL(R.string.filter_all_label, null),
    IMAGES(R.string.files_filter_images_label, new String[] {"jpg", "jpeg", "png", "gif", "bmp"}),
    PDF(R.string.files_filter_pdf_label, new String[] {"pdf"}),
    WORD(R.string.files_filter_word_label, new String[] {"doc", "docx"}),
    EXCEL(R.string.files_filter_excel_label, new String[] {"xls", "xlsx"});

    public int resName;
    public String[] ext;

    private EFilesExtFilter(int resName, String[] ext)
    {
      this.resName = resName;
      this.ext = ext;
    }

    /**
     * Названия по порядку, номер строки равен ordinal
     */
    public static CharSequence[] getNames(Context context)
    {
      CharSequence[] names = new CharSequence[values().length];
      for (int i = 0; i < values().length; i++)
      {
        names[i] = context.getString(values()[i].resName);
      }
      return names;
    }
  }

  /**
   * Фильтр дел: все, активные, архив; visibility уходит в запрос, у ALL его нет
   */
  public enum ECasesFilter
  {
    ALL(R.string.cases_filter_all_label, null),
    ACTIVE(R.string.cases_filter_active_label, Connector.VISIBILITY_TRUE),
    ARCHIVE(R.string.cases_filter_archive_label, Connector.VISIBILITY_FALSE);

    public int resName;
    public String visibility;

    private ECasesFilter(int resName, String visibility)
    {
      this.resName = resName;
      this.visibility = visibility;
    }

    /**
     * Названия по порядку, позиция в списке равна ordinal
     */
    public static CharSequence[] getNames(Context context)
    {
      CharSequence[] names = new CharSequence[values().length];
      for (int i = 0; i < values().length; i++)
      {
        names[i] = context.getString(values()[i].resName);
      }
      return names;
    }
  }
}
