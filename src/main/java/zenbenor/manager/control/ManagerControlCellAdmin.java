/*
 * Precomputes every cell look for the admin map. For each of the seven source colours, images()
 * makes eight scaled images, a normal and a shaded one for each size 1 to 4. icons() splits them
 * into a normal array and an underscored array of four ImageIcons each, and the getters pick by
 * size through pick(). Only the red and blue image arrays stay public; the other colours keep just
 * their icons.
 */
package zenbenor.manager.control;

import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * The cells of the admin map, one colour per cell state, each in the four cell sizes (see
 * ManagerControlCell) and in a normal and a selected (underscore) look. A size outside 1 to 4 gets
 * the empty-place icon.
 */
public class ManagerControlCellAdmin extends ManagerControlItem {

	/** Red and blue images: index 2 * (size - 1) normal, the next one selected. */
	public BufferedImage[] reds								= null;
	public BufferedImage[] blues							= null;

	private ImageIcon[] lime, green, yel, red, blue, gray, black;
	private ImageIcon[] lime_, green_, yel_, red_, blue_, gray_, black_;
	private ImageIcon cellNull								= null;

	public ManagerControlCellAdmin(int screenwidth, int screenheight,
			Image imgLime, Image imgGreen, Image imgYel, Image imgRed, Image imgBlue, Image imgGray, Image imgBlack,
			Image imgNull, int X, int Y, int W, int H, int between) {
		super(screenwidth, screenheight, null, null, X, Y, W, H);
		// Must be set before images() runs, because images() reads calc_between for every cell
		// height.
		calc_between = between;
		reds = images(imgRed);
		blues = images(imgBlue);
		BufferedImage[] limes = images(imgLime);
		BufferedImage[] greens = images(imgGreen);
		BufferedImage[] yels = images(imgYel);
		BufferedImage[] grays = images(imgGray);
		BufferedImage[] blacks = images(imgBlack);
		lime = icons(limes, 0);
		lime_ = icons(limes, 1);
		green = icons(greens, 0);
		green_ = icons(greens, 1);
		yel = icons(yels, 0);
		yel_ = icons(yels, 1);
		red = icons(reds, 0);
		red_ = icons(reds, 1);
		blue = icons(blues, 0);
		blue_ = icons(blues, 1);
		gray = icons(grays, 0);
		gray_ = icons(grays, 1);
		black = icons(blacks, 0);
		black_ = icons(blacks, 1);
		// The empty-place icon always has the size-1 height, whatever size was asked for.
		cellNull = new ImageIcon(scale(imgNull, calc_width, cellHeight(1, calc_height, between)));
	}

	private BufferedImage[] images(Image img) {
		// Layout for size s: index 2(s-1) holds the scaled image and 2(s-1)+1 the shaded one, so
		// size 3 uses slots 4 and 5.
		BufferedImage[] res = new BufferedImage[8];
		for (int size = 1; size <= 4; size++) {
			res[2 * (size - 1)] = scale(img, calc_width, cellHeight(size, calc_height, calc_between));
			res[2 * (size - 1) + 1] = shade(img, calc_width, cellHeight(size, calc_height, calc_between));
		}
		return res;
	}

	private ImageIcon[] icons(BufferedImage[] images, int look) {
		ImageIcon[] res = new ImageIcon[4];
		for (int i = 0; i < 4; i++) {
			// Look 0 takes the even slots and look 1 the odd ones, so icons[i] is size i + 1.
			res[i] = new ImageIcon(images[2 * i + look]);
		}
		return res;
	}

	private ImageIcon pick(ImageIcon[] icons, int size) {
		// Any size outside 1 to 4, including 0 or a negative size, returns cellNull instead of
		// indexing the array.
		if (size < 1 || size > 4) return cellNull;
		return icons[size - 1];
	}

	public ImageIcon getCellNull() {
		return cellNull;
	}

	public ImageIcon getLime(int size) {
		return pick(lime, size);
	}

	public ImageIcon getGreen(int size) {
		return pick(green, size);
	}

	public ImageIcon getYel(int size) {
		return pick(yel, size);
	}

	public ImageIcon getRed(int size) {
		return pick(red, size);
	}

	public ImageIcon getBlue(int size) {
		return pick(blue, size);
	}

	public ImageIcon getGray(int size) {
		return pick(gray, size);
	}

	public ImageIcon getBlack(int size) {
		return pick(black, size);
	}

	public ImageIcon getLime_(int size) {
		return pick(lime_, size);
	}

	public ImageIcon getGreen_(int size) {
		return pick(green_, size);
	}

	public ImageIcon getYel_(int size) {
		return pick(yel_, size);
	}

	public ImageIcon getRed_(int size) {
		return pick(red_, size);
	}

	public ImageIcon getBlue_(int size) {
		return pick(blue_, size);
	}

	public ImageIcon getGray_(int size) {
		return pick(gray_, size);
	}

	public ImageIcon getBlack_(int size) {
		return pick(black_, size);
	}
}
