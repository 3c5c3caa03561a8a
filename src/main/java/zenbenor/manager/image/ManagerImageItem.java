/*
 * Adds a name, caption, font and colour to a positioned background image. General.drawManagers
 * reads these fields, and ManagerImage looks items up by name.
 */
package zenbenor.manager.image;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;

/**
 * A named image of a screen's background (title bar, information box, legend). The caption, when
 * not empty, is drawn centred over the image in the given font and colour.
 */
public class ManagerImageItem extends ManagerImageAnimationItem {

	public String name										= "";
	public String caption									= "";
	public Font font										= null;
	public Color color										= null;

	/**
	 * The caption starts empty and the font and colour start null; they are set through the fields
	 * afterwards.
	 */
	public ManagerImageItem(String name, int screenwidth, int screenheight, Image img, int X, int Y, int W, int H) {
		super(screenwidth, screenheight, img, "no", "no", X, Y, W, H, 0, 0, 0, 0);
		this.name = name;
	}
}
