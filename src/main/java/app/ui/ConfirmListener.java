/*
 * Callback for a yes/no answer plus an int code telling which question was asked.
 */
package app.ui;

public abstract interface ConfirmListener
{
  public abstract void handleConfirm(boolean confirmed, int code);
}
