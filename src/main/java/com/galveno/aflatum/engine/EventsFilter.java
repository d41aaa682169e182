/*
 * Holds the user's event-list filter choices and sort order in public fields that start at the
 * default constants. isChange compares the filter fields with those defaults to tell whether any
 * filter is active. The nested enums give each choice a string value through getValue, and
 * EActualFilter also gives a label resource for display.
 */
package com.galveno.aflatum.engine;

import android.content.Context;

import com.galveno.aflatum.R;

public class EventsFilter
{
  public static final int CASE_ID_FILTER_DEFAULT = 0;
  public static final EStatusFilter STATUS_FILTER_DEFAULT = EStatusFilter.ALL;
  public static final EActualFilter ACTUAL_FILTER_DEFAULT = EActualFilter.ALL;
  public static final int TYPE_ID_FILTER_DEFAULT = 0;
  public static final EOwnerFilter OWNER_FILTER_DEFAULT = EOwnerFilter.ALL;
  public static final EResponsibleFilter RESPONSIBLE_FILTER_DEFAULT = EResponsibleFilter.ALL;
  public static final EDateFilter DATE_FILTER_DEFAULT = EDateFilter.ALL;
  public EStatusFilter statusFilter = STATUS_FILTER_DEFAULT;
  public EActualFilter actualFilter = ACTUAL_FILTER_DEFAULT;
  public int typeIdFilter = TYPE_ID_FILTER_DEFAULT;
  public EOwnerFilter ownerFilter = OWNER_FILTER_DEFAULT;
  public EResponsibleFilter responsibleFilter = RESPONSIBLE_FILTER_DEFAULT;
  public int caseIdFilter = CASE_ID_FILTER_DEFAULT;
  public EDateFilter dateFilter = DATE_FILTER_DEFAULT;
  public String dateFromFilter = null;
  public String dateToFilter = null;
  public String order = "dateStart";
  public String sort = "asc";
  
  public boolean isChange()
  {
    // The dates, order and sort are not compared, so changing only those reports no change; a
    // RANGE dateFilter still counts. Comparing enums with != is exact because each constant is a
    // single instance.
    return statusFilter != STATUS_FILTER_DEFAULT || actualFilter != ACTUAL_FILTER_DEFAULT || typeIdFilter != TYPE_ID_FILTER_DEFAULT || ownerFilter != OWNER_FILTER_DEFAULT || responsibleFilter != RESPONSIBLE_FILTER_DEFAULT || caseIdFilter != CASE_ID_FILTER_DEFAULT || dateFilter != DATE_FILTER_DEFAULT;
  }
  
  public enum EStatusFilter
  {
    /**
     * ALL carries a null value, so getValue on it returns null rather than a string.
     */
    ALL(null), NOT_DONE("0"), DONE("1"); private String mValue;

    private EStatusFilter(String value) {
      mValue = value;
    }

    public String getValue() {
      return mValue;
    }
  }

  public enum EActualFilter {
    /**
     * resName is a string resource id that getNames resolves into a display label.
     */
    ALL(R.string.filter_all_label, "all"), 
    PAST(R.string.fiter_past_label, "old"), 
    FUTURE(R.string.fiter_future_label, "new");
    
    public int resName;
    private String mValue;

    private EActualFilter(int resName, String value) {
      this.resName = resName;
      mValue = value;
    }

    public String getValue() {
      return mValue;
    }


    /**
     * Labels come out in declaration order (ALL, PAST, FUTURE), so index i of the array matches
     * values()[i] and can be mapped back to a constant.
     */
    public static CharSequence[] getNames(Context context)
    {
      CharSequence[] names = new CharSequence[values().length];
      for (int i = 0; i < values().length; i ++)
      {
        names[i] = context.getString(values()[i].resName);
      }
      return names;
    }
  }

  public enum EOwnerFilter
  {
    ALL("all"), MY("my"), OTHER("other");

    private String mValue;

    private EOwnerFilter(String value) {
      mValue = value;
    }

    public String getValue() {
      return mValue;
    }
  }

  public enum EResponsibleFilter
  {
    ALL("all"), ME("me");

    private String mValue;

    private EResponsibleFilter(String value) {
      mValue = value;
    }

    public String getValue() {
      return mValue;
    }
  }

  /**
   * Unlike the other enums, these constants carry no string value or label.
   */
  public enum EDateFilter
  {
    ALL, 
    TODAY, 
    TOMORROW, 
    RANGE;
  }
}
