/*
 * Exposes one check, isCancel, telling whether an operation was cancelled.
 */
package com.galveno.aflatum.engine;

public interface ICancel
{
  public boolean isCancel();
}
