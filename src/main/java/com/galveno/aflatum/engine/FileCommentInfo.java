/*
 * Plain data holder for a comment on a file, with its author, dates, parent links, text and x/y
 * position; it has no behavior.
 */
package com.galveno.aflatum.engine;

public class FileCommentInfo
{
  public int id;
  public int pageNum;
  public int ownerId;
  public String userName;
  public String userSurname;
  public int fileId;
  public String dateAdd;
  public String dateEdit;
  public int parentId;
  public int parentPos;
  public String text;
  public int userId;
  public float xAxis;
  public float yAxis;
 
}
