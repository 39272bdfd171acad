package app.ui;

import de.talnolor.j2me.Talnolor;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The logo with a progress bar, shown while the application starts or while a stored relation is
 * loaded. The work runs once, on its own thread, from the first showNotify; a canvas created only to
 * answer a dialog does nothing until it is shown.
 */
public final class SplashCanvas extends CommandCanvas implements ConfirmListener {
	private LocationFilter dep, arr;
	private Displayable back;
	// false: application start, true: load the stored relation dep -> arr
	private boolean routeMode;
	private boolean started = false;
	private int progress = 0;

	public SplashCanvas() {
		routeMode = false;
	}

	public SplashCanvas(LocationFilter dep, LocationFilter arr, Displayable back) {
		this.dep = dep;
		this.arr = arr;
		this.back = back;
		routeMode = true;
	}

	protected final void showNotify() {
		super.showNotify();
		// The startup dialogs come back to this canvas, so the work must not start a second time.
		if (started)
			return;
		started = true;
		if (!routeMode)
			setFullScreen(Talnolor.getMode());
		new Thread() {
			public void run() {
				if (routeMode)
					Talnolor.loadRoute(SplashCanvas.this, dep, arr, back);
				else
					Talnolor.runStartup(SplashCanvas.this);
			}
		}.start();
	}

	/**
	 * @param percent 0..100
	 */
	public final void setProgress(int percent) {
		progress = percent;
		repaint();
		serviceRepaints();
	}

	public final void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());

		// The logo sits in the middle, the bar below it across two thirds of the width.
		int barHeight = Font.getDefaultFont().getHeight() / 2;
		int logoHeight = Talnolor.logoImage == null ? 0 : Talnolor.logoImage.getHeight();
		int top = (getHeight() - logoHeight - 2 * barHeight) / 2;
		if (Talnolor.logoImage != null)
			g.drawImage(Talnolor.logoImage, getWidth() / 2, top, Graphics.HCENTER | Graphics.TOP);

		int barY = top + logoHeight + barHeight;
		int barWidth = getWidth() * 2 / 3;
		g.setColor(0xC20023);
		g.fillRect(getWidth() / 6, barY, barWidth * progress / 100, barHeight);
		g.setColor(0x000000);
		g.drawRect(getWidth() / 6, barY, barWidth, barHeight);

		super.paint(g);
	}

	/**
	 * Code 0 is the update offer of the startup, code 1 the question whether an out-of-date
	 * stored relation is used anyway (yes) or searched again (no).
	 */
	public final void handleConfirm(boolean yes, int code) {
		if (code == 0) {
			if (yes) {
				try {
					Talnolor.midlet.platformRequest(Localizer.replaceLangTokens((String) Talnolor.config.get("UPDATE_URL")));
				} catch (ConnectionNotFoundException e) {
				}
				// The app exits even when the request fails, as in SettingsScreen.
				Talnolor.clearSession();
				Talnolor.midlet.exit();
			} else {
				Talnolor.showScreen(new MainMenu());
			}
		} else if (code == 1) {
			if (yes)
				Talnolor.showScreen(this);
			else
				Talnolor.startRouteSearch(dep, arr, back);
		}
	}
}
