/*
 * Makes items sharing one Vector act as a single-choice group; a new item starts selected if the
 * group is empty or its actionId equals currentlySelected, and is appended afterwards.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ButtonItem extends FormItem {

	private Vector group;
	private Image icon;
	private String actionId;

	public ButtonItem(String label, String content, String actionId, String currentlySelected, Vector group) {
		super(label);
		hint = content;
		this.actionId = actionId;
		icon = null;
		this.group = group;
		try {
			icon = Image.createImage("/buttons.png");
		} catch (Exception e) {
		}
		if (!actionId.equals(currentlySelected) && group.size() != 0) {
			setLeftImage(new SymbolImage(icon, 3));
		} else {
			openEditor(true);
		}
		
		group.addElement(this);
	}
	
	/**
	 * Gives every grouped item the variant 3 marker and a null value, then marks this item with
	 * variant 2 and stores actionId as its value.
	 */
	public final void openEditor(boolean noInput) {
		for (int i = 0; i < group.size(); i++) {
			((ButtonItem)group.elementAt(i)).setLeftImage(new SymbolImage(icon, 3));
			((ButtonItem)group.elementAt(i)).value = null;
		}
		
		setLeftImage(new SymbolImage(icon, 2));
		value = actionId;
	}
	
}
