/*
 * Reports the total, free and used bytes of the external storage directory through StatFs, and
 * sums the sizes of the files under a folder recursively. The *Auto methods pass a byte count to
 * calcValueAuto, which picks a unit with getESize and divides by 1024 for each step up.
 * getSizeName turns that unit into its localized name.
 */
package com.galveno.aflatum.engine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.galveno.aflatum.R;

import java.io.File;

public class FileSystemInfo
{
  /**
   * A size expressed as value units of type, for example 1.5 with MB.
   */
  public static class SizeAuto
  {
    public float value;
    public ESize type;
    
    public SizeAuto(float value, ESize type)
    {
      this.value = value;
      this.type = type;
    }
  }
  
  public enum ESize { BYTE, KB, MB, GB }
  

  public static SizeAuto getTotalMemoryAuto()
  { 
    return calcValueAuto(getTotalMemoryByte());
  }
  
  public static long getTotalMemoryByte()
  { 
    // Each call builds a fresh StatFs, so the figures reflect the storage at the time of the call.
    StatFs statFs = getStatFs(false);
    
    return getTotalMemory(statFs);
  }
  
  
  public static SizeAuto getFreeMemoryAuto()
  {
    return calcValueAuto(getFreeMemoryByte());
  }
  
  public static long getFreeMemoryByte()
  {
    StatFs statFs = getStatFs(false);
    
    return getFreeMemory(statFs);
  }
  

  public static SizeAuto getBusyMemoryAuto()
  {
    return calcValueAuto(getBusyMemoryByte());
  }

  public static long getBusyMemoryByte()
  {
    StatFs statFs = getStatFs(false);
    
    // Free space counts blocks available to apps, so busy space also includes blocks reserved from
    // them.
    return (getTotalMemory(statFs) - getFreeMemory(statFs));
  }
  
  
  /**
   * A null or missing folder, or one whose listFiles returns null, adds 0. Every entry that is not
   * a plain file is recursed into, so nested folders count fully.
   */
  public static long getFolderSize(File folder)
  {
    long outLen = 0;
    if (folder != null && folder.exists())
    {
      File [] files = folder.listFiles();
      if (files == null)
      {
        return outLen;
      }
      
      for (File file : files)
      {
        if (file != null)
        {
          if (file.isFile())
          {
            outLen += file.length();
          }
          else
          {
            outLen += getFolderSize(file);
          }
        }
      }
    }
    return outLen;
  }
  
  
  public static String getSizeName(Context context, ESize size)
  {
    String name;
    switch (size)
    {
      // Any unexpected value falls through to the byte label.
      default:
      case BYTE:
        name = context.getString(R.string.fs_byte);
        break;
      case KB:
        name = context.getString(R.string.fs_kb);
        break;
      case MB:
        name = context.getString(R.string.fs_mb);
        break;
      case GB:
        name = context.getString(R.string.fs_gb);
        break;
    }
    return name;
  }
  
  
  private static StatFs getStatFs(boolean getRootStatFs)
  {
    if (getRootStatFs)
    {
      return new StatFs(Environment.getRootDirectory().getAbsolutePath());
    }
    else
    {
      return new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
    }
  }
  
  private static long getTotalMemory(StatFs statFs)
  { 
    // Both factors are long, so the product does not overflow int on large volumes.
    return getBlockCount(statFs) * getBlockSize(statFs);
  }
  
  private static long getFreeMemory(StatFs statFs)
  {
    return getAvailableBlocks(statFs) * getBlockSize(statFs);
  }

  /**
   * The thresholds are decimal while calcValueAuto divides by 1024. For example, 1,000,000 bytes
   * is classed as MB and shows as 0.95, and 1000 bytes shows as 0.98 KB.
   */
  private static ESize getESize(long byteValue)
  {
    if (byteValue > 999999999L)
    {
      return ESize.GB;
    }
    else if (byteValue > 999999L)
    {
      return ESize.MB;
    }
    else if (byteValue > 999L)
    {
      return ESize.KB;
    }
    return ESize.BYTE;
  }
  
  /**
   * Example: 5,368,709,120 bytes exceeds 999999999, so it is GB with value 5,368,709,120 / 1024³ =
   * 5.0.
   */
  public static SizeAuto calcValueAuto(long byteValue)
  {
    float outValue;
    ESize outESize = getESize(byteValue);
    
    switch (outESize)
    {
      default:
      case BYTE:
        outValue = byteValue;
        break;
      case KB:
        outValue = (float)byteValue / 1024f;
        break;
      case MB:
        outValue = (float)byteValue / 1024f / 1024f;
        break;
      case GB:
        outValue = (float)byteValue / 1024f / 1024f / 1024f;
        break;
    }
    
    return new SizeAuto(outValue, outESize);
  }

  
  @SuppressLint("NewApi")
  private static long getBlockCount(StatFs statFs)
  {
    // Before JELLY_BEAN_MR2 only the int getters exist; their results are widened to long here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
    {
      return statFs.getBlockCountLong();
    }
    return statFs.getBlockCount();
  }
  

  @SuppressLint("NewApi")
  private static long getBlockSize(StatFs statFs)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
    {
      return statFs.getBlockSizeLong();
    }
    return statFs.getBlockSize();
  }

  @SuppressLint("NewApi")
  private static long getAvailableBlocks(StatFs statFs)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
    {
      return statFs.getAvailableBlocksLong();
    }
    return statFs.getAvailableBlocks();
  }


}
