/*
 * Builds eight fixed images for the hall map once, at construction. The on and off source images
 * are each scaled to the item's width and to the height of a cell of size 1 to 4 in the column.
 * The getters wrap these in a new ImageIcon on every call, so repeated calls share the image but
 * not the icon object.
 */
package zenbenor.manager.control;

import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * The cells of the hall map: one free (on) and one busy (off) image per cell size 1 to 4. A column
 * of cells starts at calc_y and is calc_height high; cells in it are calc_between apart.
 */
public class ManagerControlCell extends ManagerControlItem {

	public BufferedImage image_on1							= null;
	public BufferedImage image_on2							= null;
	public BufferedImage image_on3							= null;
	public BufferedImage image_on4							= null;
	public BufferedImage image_off1							= null;
	public BufferedImage image_off2							= null;
	public BufferedImage image_off3							= null;
	public BufferedImage image_off4							= null;

	public ManagerControlCell(int screenwidth, int screenheight, Image on, Image off,
			int X, int Y, int W, int H, int between) {
		// Passing null images means the base item makes no icon1 or icon3. calc_between is set
		// here because the base constructor leaves it at 0.
		super(screenwidth, screenheight, null, null, X, Y, W, H);
		calc_between = between;
		// With calc_height 400 and between 10, the four sizes come out 92, 126, 195 and 400 px
		// high.
		image_on1 = scale(on, calc_width, cellHeight(1, calc_height, between));
		image_on2 = scale(on, calc_width, cellHeight(2, calc_height, between));
		image_on3 = scale(on, calc_width, cellHeight(3, calc_height, between));
		image_on4 = scale(on, calc_width, cellHeight(4, calc_height, between));
		image_off1 = scale(off, calc_width, cellHeight(1, calc_height, between));
		image_off2 = scale(off, calc_width, cellHeight(2, calc_height, between));
		image_off3 = scale(off, calc_width, cellHeight(3, calc_height, between));
		image_off4 = scale(off, calc_width, cellHeight(4, calc_height, between));
	}

	public ImageIcon getIconOn1() {
		return new ImageIcon(image_on1);
	}

	public ImageIcon getIconOn2() {
		return new ImageIcon(image_on2);
	}

	public ImageIcon getIconOn3() {
		return new ImageIcon(image_on3);
	}

	public ImageIcon getIconOn4() {
		return new ImageIcon(image_on4);
	}

	public ImageIcon getIconOff1() {
		return new ImageIcon(image_off1);
	}

	public ImageIcon getIconOff2() {
		return new ImageIcon(image_off2);
	}

	public ImageIcon getIconOff3() {
		return new ImageIcon(image_off3);
	}

	public ImageIcon getIconOff4() {
		return new ImageIcon(image_off4);
	}
}
