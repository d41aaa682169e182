/*
 * Operations an activity offers to its dialogs: event, user and permission requests that report
 * results through a Handler, plus dialog dismissal and toasts. getPermissionList alone returns its
 * result directly and may throw ServiceException.
 */
package com.galveno.aflatum.engine;

import android.os.Handler;

import java.util.List;

public interface IActivityCallback
{

  public void getEventCaseList(String filter, Handler handler);

  public void createEvent(EventInfo event, Handler handler);

  public void editEvent(EventInfo event, Handler handler);

  public void deleteEvents(EventInfo[] events, Handler handler);

  public void getEventUserList(int caseId, String query, Handler handler);

  public List<UserInfo> getPermissionList(int caseId, String type) throws ServiceException;

  public void deletePermission(UserInfo user, Handler handler);

  public void setPermission(String[] emails, int caseId, int tabId, int fileId, int accessType, Handler handler);

  public void onDialogDismiss();

  public void showToast(int messageId);
}
