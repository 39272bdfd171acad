package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image drawing helper class which can perform anchoring.
 */
public final class SymbolImage
{
	private Image image;
	private int frame;
	
	int width;
	int height;
	
	/**
	 * frameIndex selects a square frame in a horizontal strip. The frame side equals the image height.
	 */
	public SymbolImage(Image img, int frameIndex) {
		image = img;
		frame = frameIndex;
		
		// frames of a symbol strip are square
		height = width = img.getHeight();
	}

	public SymbolImage(Image img) {
		image = img;
		frame = 0;
		height = img.getHeight();
		width = img.getWidth();
	}
	
	/**
	 * The height of the symbol.
	 */
	public final int getHeight() {
		return height;
	}
	
	public final void draw(Graphics g, int x, int y, int anchor) {
		int cx = x, cy = y;
		int cw = width, ch = height;
		int ox = g.getClipX(), oy = g.getClipY(),
			ow = g.getClipWidth(), oh = g.getClipHeight();
		
		if ((anchor & Graphics.HCENTER) != 0)
			cx -= width / 2;

		if ((anchor & Graphics.VCENTER) != 0)
			cy -= height / 2;

		if ((anchor & Graphics.RIGHT) != 0)
			cx -= width;

		if ((anchor & Graphics.BOTTOM) != 0)
			cy -= height;
		
		g.clipRect(cx, cy, cw, ch);
		// Shifts the strip left so only the chosen frame falls inside the clip. For example frame
		// 8 of a 16-pixel strip is drawn 128 pixels left.
		g.drawImage(image, cx - frame * width, cy, Graphics.TOP
				| Graphics.LEFT);
		// Restores the caller's clip, which clipRect narrowed.
		g.setClip(ox, oy, ow, oh);
	}
}
