/*
 * Each add method builds one Swing label from a ManagerControlItem's computed box, font and
 * colour, adds it to the panel and returns it. The button kinds also attach a mouse listener that
 * calls the ManagerEvents listener with a fixed name. The object remembers the last item and
 * RLabel it made, and setRLabelChecked and getChecked act on those. A screen therefore keeps one
 * ManagerObject per radio button.
 */
package zenbenor.manager;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;

import ra.RLabel;
import zenbenor.manager.control.ManagerControlItem;

/**
 * Puts one control of a ManagerControl item on a screen (the screen uses no layout manager): the
 * control takes the item's box, icon, font and colour. A button reports its name to the listener
 * when it is released inside itself; a disabled button reports nothing.
 */
public class ManagerObject {

	private ManagerControlItem item							= null;
	private RLabel label									= null;

	public JLabel addManagerControlButton(ManagerControlItem item, JPanel panel, ManagerEvents listener, String name) {
		this.item = item;
		label = new RLabel(item.getIcon1());
		label.setText(item.caption);
		label.setFontString(item.font);
		label.setColorString(item.color);
		label.setBounds(item.calc_x, item.calc_y, item.calc_width, item.calc_height);
		label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// The listener reads ManagerObject.this.item when an event fires, not when it is attached.
		// Adding another control through the same object changes which icons this button shows.
		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (label.isEnabled()) {
					label.setIcon(ManagerObject.this.item.getIcon3());
				}
			}
			@Override
			public void mouseExited(MouseEvent e) {
				// Restores the normal look when the pointer leaves during a press, so dragging off
				// the button does not leave it looking pressed.
				label.setIcon(ManagerObject.this.item.getIcon1());
			}
			@Override
			public void mouseReleased(MouseEvent e) {
				label.setIcon(ManagerObject.this.item.getIcon1());
				// Releasing outside the label cancels the press. contains works in the label's own
				// coordinates, which is what e.getPoint() gives.
				if (label.isEnabled() && label.contains(e.getPoint())) {
					listener.activateManagerItem(name);
				}
			}
		});
		panel.add(label);
		return label;
	}

	public JLabel addManagerControlLabel(ManagerControlItem item, JPanel panel, String text) {
		// Sets item but not label, so setRLabelChecked still refers to a radio button made earlier
		// by this object.
		this.item = item;
		JLabel lb = new JLabel(text);
		lb.setFont(item.font);
		lb.setForeground(item.color);
		lb.setBounds(item.calc_x, item.calc_y, item.calc_width, item.calc_height);
		panel.add(lb);
		return lb;
	}

	/**
	 * A radio button: getIcon1() unchecked, getIcon3() checked. A click only reports the name; the
	 * screen sets the checked state with setRLabelChecked.
	 */
	public JLabel addManagerControlRButton(ManagerControlItem item, JPanel panel, ManagerEvents listener, String text, String name) {
		this.item = item;
		label = new RLabel(item.getIcon1());
		label.setText(text);
		label.setFontString(item.font);
		label.setColorString(item.color);
		label.setBounds(item.calc_x, item.calc_y, item.calc_width, item.calc_height);
		label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				if (label.isEnabled() && label.contains(e.getPoint())) {
					listener.activateManagerItem(name);
				}
			}
		});
		panel.add(label);
		return label;
	}

	/** For the radio button this object made; does nothing before one is made. */
	public void setRLabelChecked(boolean checked) {
		if (label == null) return;
		label.checked = checked;
		if (checked) {
			label.setIcon(item.getIcon3());
		} else {
			label.setIcon(item.getIcon1());
		}
	}

	public boolean getChecked() {
		if (label == null) return false;
		return label.checked;
	}
}
