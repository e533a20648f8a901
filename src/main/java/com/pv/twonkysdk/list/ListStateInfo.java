package com.pv.twonkysdk.list;

/**
 * What a list shows in place of its content while it loads, fails or is empty: a layout, the
 * text view in it that takes the message (0 for none), and the message shown by default.
 */
public class ListStateInfo {

	private int layout;
	private int messageView;
	private String defaultMessage;

	/**
	 * A messageViewId of 0 means the layout has no view for the message.
	 */
	public ListStateInfo(int layout, int messageViewId, String defaultMessage) {
		this.layout = layout;
		this.messageView = messageViewId;
		this.defaultMessage = defaultMessage;
	}

	public int getLayout() {
		return layout;
	}

	public int getMessageView() {
		return messageView;
	}

	public String getDefaultMessage() {
		return defaultMessage;
	}

	/**
	 * A state built from a layout is shown as one row among the list's columns, not stretched
	 * over the whole list.
	 */
	public boolean isFullSize() {
		// Always false here; the class is not final, so a subclass may return true.
		return false;
	}
}
