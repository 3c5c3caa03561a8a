/*
 * Builds every screen's background items and control items once, sized to the configured screen,
 * and the panels take them from the public fields. The constructor runs the layout methods in
 * turn. These share the helpers that create title bars, boxes, buttons, labels, radios, keypads
 * and colour-only items, all measured against sw and sh. Every picture goes through image, which
 * loads img/COLOUR.png on first use and caches it by name, so one unreadable file aborts the whole
 * constructor. The three confirm screens share okCancel, with cancel in bottom slot 0 and OK in
 * slot 3.
 */
package zenbenor.operator.frames;

import zenbenor.manager.control.ManagerControlAddpaycell;
import zenbenor.manager.control.ManagerControlAdmin;
import zenbenor.manager.control.ManagerControlCell;
import zenbenor.manager.control.ManagerControlCellAdmin;
import zenbenor.manager.control.ManagerControlFreeCell;
import zenbenor.manager.control.ManagerControlItem;
import zenbenor.manager.control.ManagerControlKassa;
import zenbenor.manager.control.ManagerControlKeypad;
import zenbenor.manager.control.ManagerControlOCardInfo;
import zenbenor.manager.control.ManagerControlOMain;
import zenbenor.manager.control.ManagerControlOOper;
import zenbenor.manager.control.ManagerControlOReturn;
import zenbenor.manager.control.ManagerControlOSale;
import zenbenor.manager.control.ManagerControlOSaleAction;
import zenbenor.manager.image.ManagerImage;
import zenbenor.manager.image.ManagerImageItem;
import zenbenor.operator.configuration.Configuration;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The layout of every screen for the configured screen size: one ManagerImage (background:
 * a title bar named "title" and the named boxes the screens show or hide) and one ManagerControl
 * (buttons, labels, keypads, cells) per screen. Images are the one-colour files img/NAME.png,
 * scaled to each item. Every screen has the title bar on top with the time and date on its right;
 * the system state is drawn just below it, and the bottom row holds up to four buttons.
 */
public class ManagerFrames {

	public ManagerImage miMain, miLogin, miOper, miKassa, miCardInfo, miSaleAction, miReturn, miAddpaycell, miSale, miAdmin, miFreeCell;
	public ManagerImage miWC, miAnti, miFree;

	public ManagerControlOMain mcMain;
	public ManagerControlOOper mcOper;
	public ManagerControlKassa mcKassa;
	public ManagerControlOCardInfo mcCardInfo;
	public ManagerControlOSaleAction mcSaleAction;
	public ManagerControlOReturn mcReturn;
	public ManagerControlAddpaycell mcAddpaycell;
	public ManagerControlOSale mcSale;
	public ManagerControlAdmin mcAdmin;
	public ManagerControlFreeCell mcFreeCell;
	/**
	 * One ManagerControlOSaleAction type serves the service, antiterror and free-cell confirm
	 * screens, each with its own instance from okCancel.
	 */
	public ManagerControlOSaleAction mcWC, mcAnti, mcFree;

	/**
	 * The title bar spans y 0 to 70; the time, date and user labels are placed inside it.
	 */
	private static final int TITLE_HEIGHT					= 70;
	/**
	 * Size of each bottom-row button, used by bottomButton for all four slots.
	 */
	private static final int BOTTOM_WIDTH					= 230;
	private static final int BOTTOM_HEIGHT					= 90;

	private static final Color NAVY							= new Color(0x1F3A5F);

	private Font fontTitle									= new Font("Dialog", Font.BOLD, 28);
	private Font fontButton									= new Font("Dialog", Font.BOLD, 22);
	private Font fontButtonSmall								= new Font("Dialog", Font.BOLD, 18);
	private Font fontPrompt									= new Font("Dialog", Font.BOLD, 26);
	private Font fontTime									= new Font("Dialog", Font.BOLD, 26);
	private Font fontDate									= new Font("Dialog", Font.PLAIN, 16);
	private Font fontUser									= new Font("Dialog", Font.BOLD, 20);
	private Font fontText									= new Font("Dialog", Font.PLAIN, 22);
	private Font fontRowTitle								= new Font("Dialog", Font.BOLD, 22);
	private Font fontValue									= new Font("Dialog", Font.BOLD, 30);
	private Font fontBigValue								= new Font("Dialog", Font.BOLD, 48);
	private Font fontKey									= new Font("Dialog", Font.BOLD, 32);
	private Font fontCell									= new Font("Dialog", Font.BOLD, 18);
	private Font fontSections								= new Font("Dialog", Font.BOLD, 16);
	private Font fontLegend									= new Font("Dialog", Font.BOLD, 12);

	/**
	 * Screen width and height from the configuration; every helper passes them to the items it
	 * creates and uses them for centring and right alignment.
	 */
	private int sw;
	private int sh;
	/**
	 * Cache of loaded pictures keyed by colour name, so each file is read at most once however
	 * many items use it.
	 */
	private Map<String, BufferedImage> images				= new HashMap<String, BufferedImage>();

	/**
	 * Throws UncheckedIOException when an image of img/ cannot be read (the program runs with the
	 * repository root as its working directory).
	 */
	public ManagerFrames(Configuration cfg) {
		// The size must be set before any layout method runs, since each one positions items from
		// sw and sh.
		sw = cfg.getScreenWidth();
		sh = cfg.getScreenHeight();
		layoutMain();
		layoutLogin();
		layoutOper();
		layoutKassa();
		layoutCardInfo();
		layoutSaleAction();
		layoutReturn();
		layoutAddpaycell();
		layoutSale();
		layoutAdmin();
		layoutFreeCell();
		// The service, antiterror and free-cell screens have only a title and the OK/cancel pair;
		// their panels draw the rest of the text themselves.
		miWC = screen("Услуги");
		mcWC = okCancel("ОК", "Отмена");
		miAnti = screen("Антитеррор");
		mcAnti = okCancel("ОК", "Отмена");
		miFree = screen("Освобождение ячейки");
		mcFree = okCancel("ОК", "Отмена");
	}

	// main menu: four big buttons in a 2 x 2 grid in the middle
	private void layoutMain() {
		miMain = screen("Камера хранения");
		mcMain = new ManagerControlOMain();
		int w = 380, h = 150, gap = 40;
		// Centres the 2 x 2 grid: with sw 1280 and sh 768, x is (1280 - 800) / 2 = 240 and y is
		// (768 - 340) / 2 + 20 = 234.
		int x = (sw - 2 * w - gap) / 2;
		int y = (sh - 2 * h - gap) / 2 + 20;
		mcMain.mciOperator = button("Оператор", "blue", x, y, w, h);
		mcMain.mciAdmin = button("Администратор", "blue", x + w + gap, y, w, h);
		mcMain.mciTechn = button("Техник", "blue", x, y + h + gap, w, h);
		mcMain.mciMap = button("Карта", "blue", x + w + gap, y + h + gap, w, h);
		mcMain.mciTime = time();
		mcMain.mciDate = date();
	}

	// operator login: a prompt box in the middle, where the loader is drawn once a card is read
	private void layoutLogin() {
		miLogin = screen("Вход оператора");
		// The 760 x 110 prompt box is centred both ways and uses the prompt font, because box
		// picks that font for orange boxes.
		box(miLogin, "login_title", "orange", (sw - 760) / 2, (sh - 110) / 2, 760, 110,
				"Поднесите карту оператора к считывателю", Color.BLACK);
	}

	// operator menu: two rows of four buttons, the main menu in the bottom row
	private void layoutOper() {
		miOper = screen("Меню оператора");
		mcOper = new ManagerControlOOper();
		int w = 220, h = 130, gap = 20;
		// Four 220 px buttons with 20 px gaps take 940 px, so on a 1280 px screen the rows start
		// at x 170. The second row has three buttons and leaves the fourth place empty.
		int x = (sw - 4 * w - 3 * gap) / 2;
		int y1 = 150, y2 = y1 + h + 30;
		mcOper.mciSale = button("Продажа", "blue", x, y1, w, h);
		mcOper.mciReturn = button("Возврат", "blue", x + (w + gap), y1, w, h);
		mcOper.mciMap = button("Карта", "blue", x + 2 * (w + gap), y1, w, h);
		mcOper.mciKassa = button("Касса", "blue", x + 3 * (w + gap), y1, w, h);
		mcOper.mciWC = button("Туалет", "steelblue", x, y2, w, h);
		mcOper.mciDouche = button("Душ", "steelblue", x + (w + gap), y2, w, h);
		mcOper.mciMobile = button("Зарядка", "steelblue", x + 2 * (w + gap), y2, w, h);
		mcOper.mciMainMenu = bottomButton(0, "Главное меню", "gray");
		mcOper.mciUser = user();
		mcOper.mciTime = time();
		mcOper.mciDate = date();
	}

	// register: the two reports side by side; the error text and the loader go in the middle
	private void layoutKassa() {
		miKassa = screen("Касса");
		mcKassa = new ManagerControlKassa();
		int w = 400, h = 130, gap = 40;
		int x = (sw - 2 * w - gap) / 2;
		mcKassa.mciSutrep = button("Отчёт без гашения", "blue", x, 150, w, h);
		mcKassa.mciCloseses = button("Закрыть смену", "blue", x + w + gap, 150, w, h);
		mcKassa.mciBack = bottomButton(0, "Назад", "gray");
		mcKassa.mciOk = bottomButton(3, "Продолжить", "green");
		mcKassa.mciUser = user();
		mcKassa.mciTime = time();
		mcKassa.mciDate = date();
	}

	// card info: the screen draws the card data between y 200 and about 570 itself
	private void layoutCardInfo() {
		miCardInfo = screen("Карта клиента");
		mcCardInfo = new ManagerControlOCardInfo();
		// Only the bottom buttons, the clock and three colour-only items exist here; the card data
		// itself is painted by the screen.
		mcCardInfo.mciCancel = bottomButton(0, "Закрыть", "gray");
		mcCardInfo.mciOk = bottomButton(3, "Доплатить", "green");
		mcCardInfo.mciTime = time();
		mcCardInfo.mciDate = date();
		mcCardInfo.mciHead = colour(NAVY);
		mcCardInfo.mciLFH = colour(new Color(0xC06000));
		mcCardInfo.mciLF = colour(new Color(0xC00000));
	}

	// sale action: a card prompt above the middle, where the messages are drawn
	private void layoutSaleAction() {
		miSaleAction = screen("Оплата");
		box(miSaleAction, "saleaction_title", "orange", (sw - 760) / 2, 150, 760, 110,
				"Поднесите карту к считывателю", Color.BLACK);
		mcSaleAction = okCancel("Продолжить", "Отмена");
	}

	// card return: the same prompt; the amounts are drawn in the middle
	private void layoutReturn() {
		miReturn = screen("Возврат");
		box(miReturn, "saleaction_title", "orange", (sw - 760) / 2, 150, 760, 110,
				"Поднесите карту к считывателю", Color.BLACK);
		mcReturn = new ManagerControlOReturn();
		mcReturn.mciCancel = bottomButton(0, "Отмена", "gray");
		mcReturn.mciCancel2 = bottomButton(1, "Не возвращать", "gray");
		mcReturn.mciOk = bottomButton(2, "Продолжить", "green");
		mcReturn.mciReturn = bottomButton(3, "Вернуть", "green");
	}

	// surcharge by cell number: number on the left, keypad on the right
	private void layoutAddpaycell() {
		miAddpaycell = screen("Доплата по ячейке");
		mcAddpaycell = new ManagerControlAddpaycell();
		mcAddpaycell.mciCellTitle = label(fontText, Color.BLACK, 60, 200, 400, 40);
		mcAddpaycell.mciCell = label(fontBigValue, NAVY, 60, 250, 400, 70);
		// The keypad is right-aligned 30 px from the edge, and the clear button below it matches
		// its 312 px width. Its y is 130 + 356 + 14 = 500.
		mcAddpaycell.mciFigures = keypad(sw - 30 - keypadWidth(), 130);
		int y = 130 + keypadHeight() + 14;
		mcAddpaycell.mciClear = button("Сброс", "gray", sw - 30 - keypadWidth(), y, keypadWidth(), 70);
		mcAddpaycell.mciBack = bottomButton(0, "Назад", "gray");
		mcAddpaycell.mciOk = bottomButton(3, "ОК", "green");
		mcAddpaycell.mciUser = user();
		mcAddpaycell.mciTime = time();
		mcAddpaycell.mciDate = date();
	}

	/**
	 * Sale: the counters under the title; the white "sale_info" box on the left with the rows cell
	 * number, storage time, total, then below the divider (60% of the box) cash and change; the
	 * radio buttons left of the storage time and cash rows; the keypad and the clear button on the
	 * right. The screen highlights the storage time row (at its title's y) or the cash row (just
	 * below the divider), mciTariffTitle.calc_height high.
	 */
	private void layoutSale() {
		miSale = screen("Продажа");
		mcSale = new ManagerControlOSale();
		int rowH = 54;
		// The info box fills the width left of the keypad column with 20 px margins: on a 1280 px
		// screen bw is 1280 - 20 - 312 - 40 = 908.
		int bx = 20, by = 172, bw = sw - 20 - keypadWidth() - 20 - 20, bh = 460;
		box(miSale, "sale_info", "white", bx, by, bw, bh, "", null);
		// An item with no pictures, spanning the box width one row high; it gives the screen the
		// geometry it needs for the row highlight.
		mcSale.mciTariffTitle = new ManagerControlItem(sw, sh, null, null, bx, by, bw, rowH);
		mcSale.mciFreeCells = label(fontText, Color.BLACK, 20, 106, bw, 30);
		mcSale.mciNotactive = label(fontText, Color.BLACK, 20, 136, bw, 30);
		// Row titles start 70 px into the box to clear the radio buttons, and values start right
		// after the 290 px title column, ending 10 px before the box edge.
		int tx = bx + 70, tw = 290, vx = tx + tw, vw = bx + bw - vx - 10;
		int yCell = by + 20;
		int yTime = by + 110;
		int yTotal = by + 200;
		// The divider sits at 60% of the box height: 172 + (int) (460 * 0.6) = 448. The cash row
		// then starts at 448 + 27 - 7 = 468 and the change row at 548.
		int yLine = by + (int) (bh * 0.6f);
		int yCash = yLine + rowH / 2 - 7;
		int yOdd = yCash + 80;
		mcSale.mciCellnumTitle = label(fontRowTitle, NAVY, tx, yCell, tw, rowH);
		mcSale.mciCellnum = label(fontValue, Color.BLACK, vx, yCell, vw, rowH);
		mcSale.mciStorageTimeTitle = label(fontRowTitle, NAVY, tx, yTime, tw, rowH);
		mcSale.mciStorageTime = label(fontValue, Color.BLACK, vx, yTime, vw, rowH);
		mcSale.mciIntotalTitle = label(fontRowTitle, NAVY, tx, yTotal, tw, rowH);
		mcSale.mciIntotal = label(fontValue, Color.BLACK, vx, yTotal, vw, rowH);
		mcSale.mciCashTitle = label(fontRowTitle, NAVY, tx, yCash, tw, rowH);
		mcSale.mciCash = label(fontValue, Color.BLACK, vx, yCash, vw, rowH);
		mcSale.mciOddmoneyTitle = label(fontRowTitle, NAVY, tx, yOdd, tw, rowH);
		mcSale.mciOddmoney = label(fontValue, Color.BLACK, vx, yOdd, vw, rowH);
		// A 44 px radio placed 5 px below a 54 px row's top is centred in that row.
		mcSale.mciClock = radio(bx + 14, yTime + 5, 44, 44);
		mcSale.mciNL = radio(bx + 14, yCash + 5, 44, 44);
		int kx = sw - 20 - keypadWidth();
		mcSale.mciFigures = keypad(kx, by);
		int cy = by + keypadHeight() + 16;
		// The clear button's height makes its bottom meet the info box's bottom: cy is 172 + 356 +
		// 16 = 544, so it is 632 - 544 = 88 px high.
		mcSale.mciClear = button("Сброс", "gray", kx, cy, keypadWidth(), by + bh - cy);
		mcSale.mciOperMenu = bottomButton(0, "Меню оператора", "gray");
		mcSale.mciEnter = bottomButton(1, "Выбор ячейки", "blue");
		mcSale.mciAddpaycell = bottomButton(2, "Доплата", "blue");
		mcSale.mciOk = bottomButton(3, "ОК", "green");
		mcSale.mciTime = time();
		mcSale.mciDate = date();
	}

	/**
	 * Admin: login prompt and cancel; the menu (3 x 2 buttons, the antiterror pair share one
	 * place as only one shows); the tariff entry (value left, keypad right, the screen draws its
	 * heading at y 150); the operators list (names drawn by the screen at x 150, 600 wide, a
	 * button for each on the right).
	 */
	private void layoutAdmin() {
		miAdmin = screen("Администратор");
		box(miAdmin, "login-title", "orange", (sw - 760) / 2, 150, 760, 110,
				"Поднесите карту администратора", Color.BLACK);
		mcAdmin = new ManagerControlAdmin();
		int w = 300, h = 110, gap = 30;
		// Three 300 px buttons with 30 px gaps take 960 px, so on a 1280 px screen the menu starts
		// at x 160. The second row is at 120 + 110 + 20 = 250.
		int x = (sw - 3 * w - 2 * gap) / 2;
		int y1 = 120, y2 = y1 + h + 20;
		mcAdmin.mciCells = button("Ячейки", "blue", x, y1, w, h);
		mcAdmin.mciOperators = button("Операторы", "blue", x + w + gap, y1, w, h);
		mcAdmin.mciTariff = button("Тариф туалет", "blue", x + 2 * (w + gap), y1, w, h);
		mcAdmin.mciRateDouche = button("Тариф душ", "blue", x, y2, w, h);
		mcAdmin.mciRateMobile = button("Тариф зарядка", "blue", x + w + gap, y2, w, h);
		mcAdmin.mciAnti = button("Антитеррор", "red", x + 2 * (w + gap), y2, w, h);
		mcAdmin.mciAntidis = button("Снять антитеррор", "green", x + 2 * (w + gap), y2, w, h);
		// All four bottom slots are filled, one per admin mode; the screen decides which of them
		// are shown.
		mcAdmin.mciMainMenu = bottomButton(0, "Главное меню", "gray");
		mcAdmin.mciTariffCancel = bottomButton(1, "Отмена", "gray");
		mcAdmin.mciOpersPwdCancel = bottomButton(2, "Назад", "gray");
		mcAdmin.mciCancel = bottomButton(3, "Отмена", "gray");
		mcAdmin.mciTariffValueTitle = label(fontText, Color.BLACK, 60, 200, 400, 40);
		mcAdmin.mciTariffValue = label(fontBigValue, NAVY, 60, 250, 400, 70);
		int kx = sw - 20 - keypadWidth();
		mcAdmin.mciFigures = keypad(kx, 190);
		int cy = 190 + keypadHeight() + 14;
		// The clear and OK buttons split the keypad width around a 12 px gap: (312 - 12) / 2 = 150
		// each, so together they span the same 312 px. Their y is 190 + 356 + 14 = 560.
		int cw = (keypadWidth() - 12) / 2;
		mcAdmin.mciClear = button("Сброс", "gray", kx, cy, cw, 70);
		mcAdmin.mciTariffOk = button("ОК", "green", kx + cw + 12, cy, cw, 70);
		// Built with the keypad constructor in the same argument order keypad() uses, here 200 x
		// 50 items 10 apart starting at x 770, y 130.
		mcAdmin.mciOpersPwd = new ManagerControlKeypad(sw, sh, image("steelblue"), 770, 130, 200, 50, 10);
		mcAdmin.mciOpersPwd.font = fontText;
		mcAdmin.mciOpersPwd.color = Color.BLACK;
		mcAdmin.mciUser = user();
		mcAdmin.mciTime = time();
		mcAdmin.mciDate = date();
	}

	/**
	 * Hall map: hall number and free count at y 120 (where the admin modes put their own labels),
	 * the section arrows around the cell numbers on the right; ten columns of cells from y 166
	 * (white "cell-bg" behind them in the operator modes, the colour legend "cell-legend" right of
	 * the admin grid, which starts at x 20); the buttons at y 640, above the line of text the admin
	 * modes draw at y 755. The hall buttons are built by the screen but never shown.
	 */
	private void layoutFreeCell() {
		miFreeCell = screen("Карта ячеек");
		int cellW = 90, colH = 458, between = 6, gridY = 166;
		// The white backing reaches 6 px above and below the cell columns: from y 160 and 458 + 12
		// = 470 high.
		box(miFreeCell, "cell-bg", "white", 0, gridY - 6, sw, colH + 12, "", null);
		String[][] legend = {
				{"lime", "открыта"}, {"green", "хранение"}, {"yellow", "доплата"}, {"red", "тревога"},
				{"blue", "свободна"}, {"gray", "нет связи"}, {"violet", "отключена"}};
		// The legend starts 10 px right of ten 90 px columns that begin at x 20, so at x 930. On a
		// 1280 px screen each entry is 1280 - 10 - 930 = 340 wide.
		int lx = 20 + 10 * cellW + 10;
		for (int i = 0; i < legend.length; i++) {
			Color c = Color.WHITE;
			// Black text on the lime, yellow and violet entries and white on the rest.
			if (legend[i][0].equals("lime") || legend[i][0].equals("yellow") || legend[i][0].equals("violet")) c = Color.BLACK;
			// Seven entries 44 px high every 52 px run from y 166 to 166 + 6 * 52 + 44 = 522. All
			// of them share the name "cell-legend" and start hidden.
			ManagerImageItem item = box(miFreeCell, "cell-legend", legend[i][0], lx, gridY + i * 52, sw - 10 - lx, 44, legend[i][1], c);
			item.font = fontLegend;
			item.setVisible(false);
		}
		mcFreeCell = new ManagerControlFreeCell();
		mcFreeCell.mciHallNumber = label(fontText, Color.BLACK, 20, 120, 250, 30);
		mcFreeCell.mciFreeCount = label(fontText, Color.BLACK, 270, 120, 280, 30);
		mcFreeCell.mciSecLeft = button("<<", "blue", 556, 112, 60, 46);
		// The section label fills the space between the two arrows with 8 px on each side: the
		// left arrow ends at 616, the label starts at 624, and it ends 8 px before the right arrow
		// at sw - 80.
		mcFreeCell.mciCurSec = label(fontSections, NAVY, 624, 112, sw - 20 - 60 - 8 - 624, 46);
		mcFreeCell.mciSecRight = button(">>", "blue", sw - 20 - 60, 112, 60, 46);
		mcFreeCell.mciHall = button("", "blue", 0, 112, 160, 44);
		mcFreeCell.mciHall.calc_between = 10;
		// The operator grid starts at x 0 with two pictures; the admin grid below starts at x 20
		// with eight, the same cell width and column height.
		mcFreeCell.mciCell = new ManagerControlCell(sw, sh, image("lime"), image("gray"), 0, gridY, cellW, colH, between);
		mcFreeCell.mciCell.font = fontCell;
		mcFreeCell.mciCell.color = Color.BLACK;
		mcFreeCell.mciCellAdmin = new ManagerControlCellAdmin(sw, sh, image("lime"), image("green"), image("yellow"),
				image("red"), image("blue"), image("gray"), image("violet"), image("silver"), 20, gridY, cellW, colH, between);
		mcFreeCell.mciCellAdmin.font = fontCell;
		mcFreeCell.mciCellAdmin.color = Color.BLACK;
		int by = 640, bh = 80;
		mcFreeCell.mciBack = button("Закрыть", "gray", 20, by, 190, bh);
		mcFreeCell.mciFree = button("Освободить", "blue", 225, by, 190, bh);
		// Each pair of opposite buttons (permit/deny, enable/disable) shares one place, and the
		// screen shows one of each pair.
		mcFreeCell.mciAdminPermit = button("Запретить доступ", "red", 430, by, 280, bh);
		mcFreeCell.mciAdminDenied = button("Разрешить доступ", "green", 430, by, 280, bh);
		mcFreeCell.mciCellEnabled = button("Отключить ячейку", "red", sw - 20 - 280, by, 280, bh);
		mcFreeCell.mciCellDisabled = button("Включить ячейку", "green", sw - 20 - 280, by, 280, bh);
		mcFreeCell.mciTime = time();
		mcFreeCell.mciDate = date();
	}

	/** A screen with its title bar, named "title". */
	private ManagerImage screen(String title) {
		ManagerImage mi = new ManagerImage();
		// Every screen starts with a full-width title bar, so its first item is always named
		// "title".
		box(mi, "title", "navy", 0, 0, sw, TITLE_HEIGHT, title, Color.WHITE);
		return mi;
	}

	private ManagerImageItem box(ManagerImage mi, String name, String colour, int x, int y, int w, int h,
			String caption, Color color) {
		ManagerImageItem item = new ManagerImageItem(name, sw, sh, image(colour), x, y, w, h);
		item.caption = caption;
		// Orange boxes are the card prompts and get the prompt font; every other box uses the
		// title font.
		item.font = colour.equals("orange") ? fontPrompt : fontTitle;
		item.color = color;
		mi.add(item);
		return item;
	}

	private ManagerControlItem button(String caption, String colour, int x, int y, int w, int h) {
		ManagerControlItem item = new ManagerControlItem(sw, sh, image(colour), null, x, y, w, h);
		item.caption = caption;
		item.font = fontButton;
		// a caption too wide for the button gets the smaller font
		if (fontButton.getStringBounds(caption, new FontRenderContext(null, true, true)).getWidth() > w - 24) {
			item.font = fontButtonSmall;
		}
		item.color = Color.WHITE;
		return item;
	}

	/** Button number i (0 to 3) of the bottom row. */
	private ManagerControlItem bottomButton(int i, String caption, String colour) {
		// The multiplication comes before the division, so slot 3 lands exactly 20 px from the
		// right edge. With sw 1280 the step is 1010: slot 1 starts at 20 + 1010 / 3 = 356 and slot
		// 3 at 20 + 3030 / 3 = 1030, ending at 1260. With sh 768 the row sits at y 658.
		int x = 20 + i * (sw - 40 - BOTTOM_WIDTH) / 3;
		return button(caption, colour, x, sh - 20 - BOTTOM_HEIGHT, BOTTOM_WIDTH, BOTTOM_HEIGHT);
	}

	private ManagerControlOSaleAction okCancel(String ok, String cancel) {
		ManagerControlOSaleAction mc = new ManagerControlOSaleAction();
		mc.mciCancel = bottomButton(0, cancel, "gray");
		mc.mciOk = bottomButton(3, ok, "green");
		return mc;
	}

	/** Radio button: grey unchecked, green checked. */
	private ManagerControlItem radio(int x, int y, int w, int h) {
		ManagerControlItem item = new ManagerControlItem(sw, sh, image("silver"), image("green"), x, y, w, h);
		item.font = fontButton;
		item.color = Color.WHITE;
		return item;
	}

	private ManagerControlItem label(Font font, Color color, int x, int y, int w, int h) {
		ManagerControlItem item = new ManagerControlItem(sw, sh, null, null, x, y, w, h);
		item.font = font;
		item.color = color;
		return item;
	}

	/** Only a colour, for text a screen draws itself. */
	private ManagerControlItem colour(Color color) {
		// A zero-size item with no pictures that carries only its colour.
		ManagerControlItem item = new ManagerControlItem(sw, sh, null, null, 0, 0, 0, 0);
		item.color = color;
		return item;
	}

	private ManagerControlItem time() {
		// Right-aligned inside the title bar: 150 px from the edge, with the time from y 6 and the
		// date from y 42, both ending by y 64.
		return label(fontTime, Color.WHITE, sw - 150, 6, 140, 34);
	}

	private ManagerControlItem date() {
		return label(fontDate, Color.WHITE, sw - 150, 42, 140, 22);
	}

	/** The operator's name on the left of the title bar. */
	private ManagerControlItem user() {
		return label(fontUser, Color.WHITE, 20, 18, 300, 34);
	}

	/** 3 x 4 keys of 96 x 80, 12 apart. */
	private ManagerControlKeypad keypad(int x, int y) {
		ManagerControlKeypad item = new ManagerControlKeypad(sw, sh, image("steelblue"), x, y, 96, 80, 12);
		item.font = fontKey;
		item.color = Color.WHITE;
		return item;
	}

	private int keypadWidth() {
		// Three 96 px keys and two 12 px gaps: 312 px.
		return 3 * 96 + 2 * 12;
	}

	private int keypadHeight() {
		// Four 80 px rows and three 12 px gaps: 356 px.
		return 4 * 80 + 3 * 12;
	}

	private BufferedImage image(String colour) {
		BufferedImage img = images.get(colour);
		if (img == null) {
			// A relative path, resolved against the working directory.
			File f = new File("img", colour + ".png");
			try {
				img = ImageIO.read(f);
			} catch (IOException e) {
				throw new UncheckedIOException("cannot read " + f, e);
			}
			// ImageIO.read returns null when no reader accepts the file, so that case gets its own
			// exception instead of caching null.
			if (img == null) throw new UncheckedIOException(new IOException("not an image: " + f));
			images.put(colour, img);
		}
		return img;
	}
}
