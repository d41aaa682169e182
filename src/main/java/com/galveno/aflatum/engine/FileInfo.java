package com.galveno.aflatum.engine;

import java.io.File;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelvomex.utils.Utils;

public class FileInfo implements Serializable
{
  private static final long serialVersionUID = 1L;
  
  public int id;
  public int tabId;
  public int ownerId;
  public int caseId;
  public int tmpId;
  public String name;
  public int size;
  public String ext;
  public String previewUrl;
  public String editType;
  public String dateAdd;
  public String dateEdit;
  public boolean deleted;
  
  public boolean isFolder;
  public String folderColor;
  public String path;
  public int errId;

  
  public FileInfo()
  {
    
  }
  
  /**
   * Only id is required, and getInt throws JSONException when it is missing. The other keys fall
   * back to 0 or an empty string, and size reads the key "fileSize".
   */
  public FileInfo(JSONObject info) throws JSONException
  {
    id = info.getInt("id");
    tabId = info.optInt("tabId");
    ownerId = info.optInt("ownerId");
    caseId = info.optInt("caseId");
    tmpId = info.optInt("tmpId");
    name = info.optString("name");
    size = info.optInt("fileSize");
    ext = info.optString("ext");
    // A missing previewUri, or the literal text "null", leaves previewUrl null, so such a file is
    // handled as a document instead of an image.
    String previewUri = info.optString("previewUri", null);
    if (previewUri != null)
    {
      if (previewUri.equals("null"))
      {
        previewUri = null;
      }
      previewUrl = previewUri;
    }
    editType = info.optString("editType");
    dateAdd = info.optString("dateAdd");
    dateEdit = info.optString("dateEdit");
    deleted = info.optInt("deleted") == 1;
  }
  
  
  /**
   * id is set to -1, and caseId and size stay 0. The extension comes from the file name, and path
   * keeps the local location.
   */
  public FileInfo(File file, int tabId)
  {
    id = -1;
    this.tabId = tabId;
    ownerId = 0;
    name = file.getName();
    ext = Utils.getFileExt(name);
    path = file.getPath();
    errId = 0;
  }

  /**
   * Copies most fields but not caseId, deleted or errId, which keep this object's current values.
   */
  public void setFileInfo(FileInfo info)
  {
    this.isFolder = info.isFolder;
    this.folderColor = info.folderColor;
    this.id = info.id;
    this.ownerId = info.ownerId;
    this.tabId = info.tabId;
    this.tmpId = info.tmpId;
    this.name = info.name;
    this.size = info.size;
    this.ext = info.ext;
    this.previewUrl = info.previewUrl;
    this.editType = info.editType;
    this.dateAdd = info.dateAdd;
    this.dateEdit = info.dateEdit;
    this.path = info.path;
  }
  
  @Override
  public String toString()
  {
    return name;
  }
}
