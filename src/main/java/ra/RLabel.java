/*
 * A JLabel that lays its text on top of its icon rather than beside it, and carries public slots a
 * screen fills in: four icons, a data object, hall, section and cell indexes, a checked flag and
 * an int id. It has no logic of its own; screens read and write these fields directly.
 */
package ra;

import java.awt.Color;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * A label used as a touch button: its text is drawn centred over its icon, in the font and colour
 * given by setFontString and setColorString. The public fields let a screen keep the icons for its
 * states and the cell the button stands for.
 */
public class RLabel extends JLabel {
	private static final long serialVersionUID = 1L;

	/** Normal, pointer-over, pressed and selected looks, set and read by the screens. */
	public ImageIcon icon1									= null;
	public ImageIcon icon2									= null;
	public ImageIcon icon3									= null;
	public ImageIcon icon4									= null;
	/** The data item the button stands for. */
	public Object obj										= null;
	public int hall_index									= 0;
	public int sec_index									= 0;
	public int cell_index									= 0;
	public int cell_pos										= 0;
	public boolean checked									= false;

	private int id											= 0;

	/**
	 * Centring both the content and the text position puts the caption in the middle of the icon
	 * instead of on its trailing side, which is the JLabel default.
	 */
	public RLabel(Icon icon) {
		super(icon);
		setHorizontalAlignment(SwingConstants.CENTER);
		setVerticalAlignment(SwingConstants.CENTER);
		setHorizontalTextPosition(SwingConstants.CENTER);
		setVerticalTextPosition(SwingConstants.CENTER);
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setFontString(Font font) {
		setFont(font);
	}

	public void setColorString(Color color) {
		setForeground(color);
	}
}
