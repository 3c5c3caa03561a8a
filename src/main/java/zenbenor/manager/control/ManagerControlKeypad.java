/*
 * Takes the grid origin from the computed box and stores the gap. Passing null as the pressed
 * image makes every key's pressed look a shade of img.
 */
package zenbenor.manager.control;

import java.awt.Image;

/**
 * A grid of equal buttons (the keypad, the operators list): the first at xBegin, yBegin, each
 * calc_width by calc_height, Between apart.
 */
public class ManagerControlKeypad extends ManagerControlItem {

	public int xBegin										= 0;
	public int yBegin										= 0;
	public int Between										= 0;

	public ManagerControlKeypad(int screenwidth, int screenheight, Image img,
			int X, int Y, int W, int H, int between) {
		super(screenwidth, screenheight, img, null, X, Y, W, H);
		xBegin = calc_x;
		yBegin = calc_y;
		Between = between;
	}
}
