/*
 * Computes where one image sits on a screen of known size. The constructor stores the screen size,
 * an alignment mode per axis and edge indents, then calls CalcSizes once to fill the public calc_
 * fields that callers read as the final rectangle. The calc_ fields are not recomputed when
 * anything changes later, so a new screen size needs a new item. Visibility is a separate flag
 * with no effect on the geometry.
 */
package zenbenor.manager.image;

import java.awt.Image;

public class ManagerImageAnimationItem {
	
	public final String xalign_no							= "no";
	public final String xalign_left							= "left";
	public final String xalign_center						= "center";
	public final String xalign_right						= "right";
	
	public final String yalign_no							= "no";
	public final String yalign_top							= "top";
	public final String yalign_center						= "center";
	public final String yalign_bottom						= "bottom";
	
	
	
	private int screenWidth;
	private int screenHeight;
	public Image image										= null;
	/**
	 * Compared against the constants above in CalcSizes; a value matching none of them keeps the
	 * given x, as "no" does.
	 */
	private String xAlign									= xalign_no;			// no/left/center/right
	private String yAlign									= yalign_no;			// no/top/center/bottom
	private int x											= 0;
	private int y											= 0;
	private int width 										= 0;
	private int height 										= 0;
	private int ident_left									= 0;
	private int ident_right									= 0;
	private int ident_top									= 0;
	private int ident_bottom								= 0;
	
	public int calc_x										= 0;
	public int calc_y										= 0;
	public int calc_width 									= 0;
	public int calc_height 									= 0;
	

	private Boolean visible									= true;
	
	public ManagerImageAnimationItem(int screenwidth, int screenheight, Image img,
			String xalign, String yalign, int X, int Y, int W, int H,
			int il, int ir, int it, int ib) {
		screenWidth				= screenwidth;
		screenHeight			= screenheight;
		image					= img;
		xAlign					= xalign;
		yAlign					= yalign;
		x						= X;
		y						= Y;
		width 					= W;
		height 					= H;
		ident_left				= il;
		ident_right				= ir;
		ident_top				= it;
		ident_bottom			= ib;
		CalcSizes();
	}

	/**
	 * A width or height of -1 stretches to the full screen dimension. Example: screen 800 wide,
	 * width 200, center, ident_left 10, ident_right 0 gives calc_x = (800-200)/2 + 10 = 310; right
	 * alignment gives 800-200-0 = 600.
	 */
	private void CalcSizes() {
		calc_width 	= width;
		calc_height = height;
		if (width == -1)				calc_width 		= screenWidth;
		if (height == -1)				calc_height 	= screenHeight;
		calc_x	= x;
		calc_y	= y;
		switch (xAlign) {
		case xalign_no:
			break;
		case xalign_left:
			calc_x			= 0 + ident_left;
			break;
		case xalign_center:
			// Centering shifts right by the left indent and back by the right indent, so equal
			// indents cancel out.
			calc_x			= (screenWidth - calc_width)/2 + ident_left - ident_right;
			break;
		case xalign_right:
			calc_x			= screenWidth - calc_width - ident_right;
			break;
		}
		switch (yAlign) {
		case yalign_no:
			break;
		case yalign_top:
			calc_y			= 0 + ident_top;
			break;
		case yalign_center:
			calc_y			= (screenHeight - calc_height)/2 + ident_top - ident_bottom;
			break;
		case yalign_bottom:
			calc_y			= screenHeight - calc_height - ident_bottom;
			break;
		}
	}
	public void setVisible(Boolean b) {
		visible = b;
	}
	public Boolean getVisible() {
		return visible;
	}
}
