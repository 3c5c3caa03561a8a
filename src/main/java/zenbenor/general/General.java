/*
 * Helpers that the screens call from their paint code and for their clock labels. drawManagers
 * paints a ManagerImage background, and the other draw methods lay state, version, loader and
 * error text over it in fixed fonts. The format methods turn times and minute counts into display
 * strings. Each draw call sets its own font and colour on the given Graphics2D and leaves them
 * changed for whatever the caller draws next.
 */
package zenbenor.general;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JPanel;

import zenbenor.manager.image.ManagerImage;
import zenbenor.manager.image.ManagerImageItem;

/**
 * Drawing and formatting shared by the screens.
 */
public class General {

	private static final String AJAX_LOADER					= "img/ajax-loader.gif";

	private Font fontState									= new Font("Dialog", Font.BOLD, 22);
	private Font fontVersion								= new Font("Dialog", Font.PLAIN, 12);
	private Font fontError									= new Font("Arial", Font.PLAIN, 24);

	/** Draws the visible items of the screen's background in their order, with their captions. */
	public void drawManagers(ManagerImage mi, Graphics2D g2, JPanel panel) {
		// Walks the items in list order, so an item added later paints over the earlier ones.
		for (ManagerImageItem item : mi.getItems()) {
			if (!item.getVisible()) continue;
			if (item.image != null) {
				g2.drawImage(item.image, item.calc_x, item.calc_y, item.calc_width, item.calc_height, panel);
			}
			if (item.caption != null && !item.caption.isEmpty()) {
				g2.setFont(item.font);
				g2.setColor(item.color);
				FontMetrics fm = g2.getFontMetrics();
				// Centres the caption in the item box: x adds half the leftover width, and the
				// baseline is the top of a vertically centred text line plus the ascent. For a box
				// 100 px high and a font 20 high with ascent 16, the baseline lands 56 px below
				// calc_y.
				g2.drawString(item.caption,
						item.calc_x + (item.calc_width - fm.stringWidth(item.caption)) / 2,
						item.calc_y + (item.calc_height - fm.getHeight()) / 2 + fm.getAscent());
			}
		}
	}

	/**
	 * Draws the state text in red, centred, just below the item named "title" (near the top when
	 * there is none). An empty state draws nothing.
	 */
	public void drawSystemState(ManagerImage mi, Graphics2D g2, String state, int screenWidth) {
		if (state == null || state.isEmpty()) return;
		int y = 10;
		ManagerImageItem title = mi.getImageItem("title");
		if (title != null) {
			// With a title at calc_y 0 that is 60 high, the text top is at 66 and its baseline is
			// 66 plus the ascent.
			y = title.calc_y + title.calc_height + 6;
		}
		g2.setFont(fontState);
		g2.setColor(Color.RED);
		FontMetrics fm = g2.getFontMetrics();
		g2.drawString(state, (screenWidth - fm.stringWidth(state)) / 2, y + fm.getAscent());
	}

	/** Draws the version small in the bottom right corner. */
	public void drawVersion(int width, int height, Graphics2D g2, String version) {
		g2.setFont(fontVersion);
		g2.setColor(Color.GRAY);
		FontMetrics fm = g2.getFontMetrics();
		// The right edge sits 8 px in from width, and the baseline is raised by the descent plus 4
		// so descenders stay on screen.
		g2.drawString(version, width - fm.stringWidth(version) - 8, height - fm.getDescent() - 4);
	}

	/** Draws img centred on the screen; null draws nothing. */
	public void drawAjaxLoader(int width, int height, Graphics2D g2, Image img, JPanel panel) {
		if (img == null) return;
		int w = img.getWidth(panel);
		int h = img.getHeight(panel);
		if (w < 0 || h < 0) {
			// Not loaded yet: the panel is repainted once the size is known.
			Toolkit.getDefaultToolkit().prepareImage(img, -1, -1, panel);
			return;
		}
		g2.drawImage(img, (width - w) / 2, (height - h) / 2, panel);
	}

	/** Draws the loader image img/ajax-loader.gif centred on the screen. */
	public void drawAjaxLoader(int width, int height, Graphics2D g2, JPanel panel) {
		drawAjaxLoader(width, height, g2, Toolkit.getDefaultToolkit().getImage(AJAX_LOADER), panel);
	}

	/** Draws the error text in red, centred at half the screen height. */
	public void drawError(int width, int height, Graphics2D g2, String error) {
		g2.setFont(fontError);
		g2.setColor(Color.RED);
		FontMetrics fm = g2.getFontMetrics();
		// height / 2 is the baseline, so the text sits just above the middle line.
		g2.drawString(error, (width - fm.stringWidth(error)) / 2, height / 2);
	}

	/** The local time as HH:mm. */
	public String getFormatCurrentTime() {
		return getFormatCurrentTime(System.currentTimeMillis());
	}

	public String getFormatCurrentTime(long millis) {
		// A new formatter is made on every call, because SimpleDateFormat holds mutable state and
		// cannot be shared between threads.
		return new SimpleDateFormat("HH:mm").format(new Date(millis));
	}

	/** The local date as dd.MM.yyyy. */
	public String getFormatCurrentDate() {
		return getFormatCurrentDate(new Date());
	}

	public String getFormatCurrentDate(Date date) {
		return new SimpleDateFormat("dd.MM.yyyy").format(date);
	}

	/** A duration in words, whole minutes, e.g. "1 день 2 часа 5 минут". */
	public String getFormatConvertTime(long millis) {
		// Integer division drops the leftover seconds: 119999 ms gives 1 minute.
		return getFormatConvertTimeByMinute((int) (millis / 60000));
	}

	/**
	 * Minutes in words: days, hours and minutes, leaving out the parts that are zero, e.g. 125 gives
	 * "2 часа 5 минут", 1440 gives "1 день", 0 or less gives "0 минут".
	 */
	public String getFormatConvertTimeByMinute(int minutes) {
		if (minutes < 0) minutes = 0;
		// 1500 splits into 1500 / 1440 = 1 day, 1500 % 1440 / 60 = 1 hour and 1500 % 60 = 0
		// minutes, giving "1 день 1 час". minutes % 60 equals the remainder left after days and
		// hours because 1440 is a multiple of 60.
		int days = minutes / 1440;
		int hours = minutes % 1440 / 60;
		int mins = minutes % 60;
		String s = "";
		if (days > 0) {
			s = days + " " + plural(days, "день", "дня", "дней");
		}
		if (hours > 0) {
			s = s + (s.isEmpty() ? "" : " ") + hours + " " + plural(hours, "час", "часа", "часов");
		}
		// The s.isEmpty() test adds the minutes part when nothing else was added, so the result is
		// never empty.
		if (mins > 0 || s.isEmpty()) {
			s = s + (s.isEmpty() ? "" : " ") + mins + " " + plural(mins, "минута", "минуты", "минут");
		}
		return s;
	}

	/** Russian word form for n: 1, 21 -> one; 2-4, 22-24 -> few; 0, 5-20, 25 -> many. */
	private String plural(int n, String one, String few, String many) {
		int n100 = n % 100;
		int n10 = n % 10;
		// The teens check comes first, so 11 to 14 and 111 to 114 take the many form even though
		// their last digit is 1 to 4. 12 gives "часов" and 22 gives "часа".
		if (n100 >= 11 && n100 <= 14) return many;
		if (n10 == 1) return one;
		if (n10 >= 2 && n10 <= 4) return few;
		return many;
	}
}
