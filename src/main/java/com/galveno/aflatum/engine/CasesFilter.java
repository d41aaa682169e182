package com.galveno.aflatum.engine;

import java.io.Serializable;

/**
 * Defaults to DATE_DESC sort and ALL cases; name starts null.
 */
public class CasesFilter implements Serializable
{
  private static final long serialVersionUID = 1L;

  public Const.EOrderSort sort = Const.EOrderSort.DATE_DESC;
  public Const.ECasesFilter filter = Const.ECasesFilter.ALL;
  public String name;
}
