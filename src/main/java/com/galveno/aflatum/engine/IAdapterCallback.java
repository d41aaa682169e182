/*
 * Lets an adapter report edit, send and remove actions on the item at a position, and that its
 * list has become empty.
 */
package com.galveno.aflatum.engine;

import android.widget.BaseAdapter;

public interface IAdapterCallback
{
  public void onEdit(BaseAdapter adapter, int pos);
  public void onSend(BaseAdapter adapter, int pos);
  public void onRemove(BaseAdapter adapter, int pos);
  public void onEmptyList();
}
