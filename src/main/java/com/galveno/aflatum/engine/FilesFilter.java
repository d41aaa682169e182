package com.galveno.aflatum.engine;

import java.io.Serializable;

/**
 * Defaults to DATE_DESC sort and ALL extensions; name starts null.
 */
public class FilesFilter implements Serializable 
{
  private static final long serialVersionUID = 1L;
  
  public Const.EOrderSort sort = Const.EOrderSort.DATE_DESC;
  public Const.EFilesExtFilter filter = Const.EFilesExtFilter.ALL;
  public String name;
}
