/*
 * Runtime exception carrying a numeric error code and detail text; createErrorAlert shows a text
 * screen whose message is looked up as INET_ERR_ plus the code.
 */
package app.ui;

import javax.microedition.lcdui.Displayable;

public final class NetworkException extends RuntimeException {
	private int errorCode;
	String detail;

	/**
	 * The detail becomes the cause's toString text.
	 */
	public NetworkException(int errorCode, Exception e,  String url) {
		this(errorCode, e.toString(), url);
	}

	public NetworkException(int errorCode, String detail, String url) {
		this.errorCode = errorCode;
		this.detail = detail;

		int index = url.indexOf('?');
		if (index > 0)
			url.substring(0, index);
		
	}

	public final String getDetail() {
		return detail;
	}

	public final void setDetail(String detail) {
		this.detail = detail;
	}

	public final Displayable createErrorAlert(Displayable previous) {
		return new TextScreen(Localizer.getText("INET_ERR_PRE"),
				Localizer.getText("INET_ERR_" + errorCode), previous);
	}

}
