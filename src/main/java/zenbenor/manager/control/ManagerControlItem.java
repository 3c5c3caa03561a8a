/*
 * The base for all screen controls. On top of the position computed by ManagerImageAnimationItem,
 * it stores a font, colour, caption and spacing. It also turns the given images into a normal and
 * a pressed ImageIcon sized to the control. The static helpers scale, shade and cellHeight are
 * shared with the cell subclasses, which build their own image sets from them.
 */
package zenbenor.manager.control;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

import zenbenor.manager.image.ManagerImageAnimationItem;

/**
 * A control placed on a screen: a button, a label, a radio button, a row of hall buttons, or only
 * a colour or a box that a screen reads. The icons are the given images scaled to the item's box.
 */
public class ManagerControlItem extends ManagerImageAnimationItem {

	public Font font										= null;
	public Color color										= null;
	/** Text a button draws over its icon; empty for none. */
	public String caption									= "";
	/** Gap between repeated buttons or cells built from this item. */
	public int calc_between									= 0;

	private ImageIcon icon1									= null;
	private ImageIcon icon3									= null;

	/**
	 * img is the normal look; imgPressed the pressed (or, for a radio button, checked) look, or
	 * null for a shade of img. With img null the item has no icons (label, colour or box only).
	 */
	public ManagerControlItem(int screenwidth, int screenheight, Image img, Image imgPressed,
			int X, int Y, int W, int H) {
		// The base constructor fills calc_x, calc_y, calc_width and calc_height, and the scaling
		// below reads them.
		super(screenwidth, screenheight, img, "no", "no", X, Y, W, H, 0, 0, 0, 0);
		if (img != null) {
			icon1 = new ImageIcon(scale(img, calc_width, calc_height));
			if (imgPressed != null) {
				icon3 = new ImageIcon(scale(imgPressed, calc_width, calc_height));
			} else {
				icon3 = new ImageIcon(shade(img, calc_width, calc_height));
			}
		}
	}

	/** Normal look. */
	public ImageIcon getIcon1() {
		return icon1;
	}

	/** Look under the pointer: the same as the normal one on a touch screen. */
	public ImageIcon getIcon2() {
		return icon1;
	}

	/** Pressed look; for a radio button the checked look. */
	public ImageIcon getIcon3() {
		return icon3;
	}

	/** img drawn into a new image of the given size. */
	static BufferedImage scale(Image img, int w, int h) {
		// Sizes are kept at least 1 because BufferedImage rejects a zero width or height. The RGB
		// type has no alpha, so transparent parts of img come out black.
		BufferedImage res = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = res.createGraphics();
		g.drawImage(img, 0, 0, res.getWidth(), res.getHeight(), null);
		g.dispose();
		return res;
	}

	/**
	 * img scaled, every pixel made darker, or lighter where it is already dark, so a pressed or
	 * selected look differs from the normal one.
	 */
	static BufferedImage shade(Image img, int w, int h) {
		BufferedImage res = scale(img, w, h);
		for (int y = 0; y < res.getHeight(); y++) {
			for (int x = 0; x < res.getWidth(); x++) {
				Color c = new Color(res.getRGB(x, y));
				// Bright pixels are cut to 3/5, so (200, 100, 50) becomes (120, 60, 30). Dark
				// pixels gain 80 per channel, so (40, 40, 40) becomes (120, 120, 120). A sum of
				// 150 or less keeps each channel at most 150, so adding 80 stays within 255.
				if (c.getRed() + c.getGreen() + c.getBlue() > 150) {
					c = new Color(c.getRed() * 3 / 5, c.getGreen() * 3 / 5, c.getBlue() * 3 / 5);
				} else {
					c = new Color(c.getRed() + 80, c.getGreen() + 80, c.getBlue() + 80);
				}
				res.setRGB(x, y, c.getRGB());
			}
		}
		return res;
	}

	/**
	 * Height of a cell of the given size (1 to 4) in a column of the given height: a column holds
	 * four cells of size 1, three of size 2, two of size 3 or one of size 4, with gaps between.
	 */
	static int cellHeight(int size, int columnHeight, int between) {
		// n is the number of cells of this size that fit in the column. For height 400, between 10
		// and size 2, the height is (400 - 2 * 10) / 3 = 126.
		int n = 5 - size;
		return (columnHeight - (n - 1) * between) / n;
	}
}
