package app.ui;

/**
 * Called by a DelayedCallTask when its timer fires, with the task's argument. ResultScreen
 * rereads getSelectedIndex instead of using index.
 */
public abstract interface ItemSelectionListener {
	public abstract void onTimer(int index);
}
