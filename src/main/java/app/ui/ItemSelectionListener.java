package app.ui;

/**
 * Called on item selection. ResultScreen rereads getSelectedIndex instead of using index.
 */
public abstract interface ItemSelectionListener {
	public abstract void onItemSelected(int index);
}
