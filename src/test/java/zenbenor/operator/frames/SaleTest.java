/*
 * Tests sale of storage time from the sale screen: hours on the keypad, a free cell picked on the
 * map, cash and change, card registration, the receipt and the report to the server. They also
 * cover a surcharge taken from card info, refused and unknown cards, and paper-out. One OperFrame
 * is built once, and each test opens a fresh SalePanel through openSale; leaveSale disposes any
 * leftover screens and returns to the operator menu. Checks read panel fields by name, the printed
 * tape and the server log, and lastCloseCheck ties the log to the register's numbers.
 */
package zenbenor.operator.frames;

import static org.junit.Assert.*;
import static zenbenor.StandIns.*;

import zenbenor.StandIns;
import zenbenor.operator.tcp.Session;
import zenbenor.operator.tcp.TCPClient;
import zenbenor.protocol.ProtocolFreeCellItem;
import zenbenor.protocol.XMLProtocol;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ra.RLabel;

/** Sale of storage time from the operator menu, card info and surcharge from the sale screen, and their error paths. */
public class SaleTest {
	static StandIns s;
	static OperPanel oper;
	/** Hourly price per cell size, as stubs/storage.txt seeds the server. */
	static final int[] PRICE = { 0, 5000, 7000, 10000, 15000 };

	@BeforeClass
	public static void start() throws Exception {
		s = new StandIns(1, "kasbi", true);
		Session session = new Session();
		session.setName("Иванова И.И.");
		SwingUtilities.invokeAndWait(() -> {
			OperFrame f = new OperFrame(s.mf, s.cfg, session, s.actions, s.log);
			f.setVisible(true);
			oper = panel(f);
		});
	}

	@AfterClass
	public static void stop() throws Exception {
		press(oper, "mainmenu");
		s.stop();
	}

	/** Leaves the sale screen, as its "opermenu" button does, so the next test opens a fresh one. */
	@After
	public void leaveSale() throws Exception {
		s.noPaper.delete();
		for (Class<?> c : new Class<?>[] { SaleActionPanel.class, CardInfoPanel.class, FreeCellPanel.class })
			if (shown(c) != null)
				SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor((Component) shown(c)).dispose());
		SalePanel sale = shown(SalePanel.class);
		if (sale != null)
			press(sale, "opermenu");
		// The next test opens the sale screen only after this one is gone.
		waitFor(() -> shown(SalePanel.class) == null, 5000);
	}

	static SalePanel openSale() throws Exception {
		press(oper, "sale");
		waitFor(() -> shown(SalePanel.class) != null, 10000);
		return shown(SalePanel.class);
	}

	/** A touch on a keypad key: pointer enters, presses and releases. */
	static void touchKey(Container panel, String key) throws Exception {
		// An AssertionError thrown here reaches the caller wrapped by invokeAndWait, so a missing
		// key still fails the test.
		SwingUtilities.invokeAndWait(() -> {
			for (Component c : panel.getComponents())
				if (c instanceof RLabel && c.isVisible() && key.equals(((RLabel) c).getText())) {
					touch(c);
					return;
				}
			throw new AssertionError("no key " + key);
		});
	}

	static String text(Object panel, String label) throws Exception {
		return ((JLabel) field(panel, label)).getText();
	}

	/** "enter" opens the cell map in mode 4; touching the first free cell of that size picks it. */
	static ProtocolFreeCellItem pick(SalePanel sale, int size) throws Exception {
		press(sale, "enter");
		waitFor(() -> shown(FreeCellPanel.class) != null && cell(shown(FreeCellPanel.class), size) != null, 10000);
		RLabel cell = cell(shown(FreeCellPanel.class), size);
		touch(cell);
		waitFor(() -> shown(FreeCellPanel.class) == null, 5000);
		// The check is by identity: the sale screen must hold the very object of the touched label
		// and be unlocked again.
		waitFor(() -> field(sale, "pCellForSale") == cell.obj && !(Boolean) field(sale, "lockInterface"), 5000);
		return (ProtocolFreeCellItem) cell.obj;
	}

	static RLabel cell(FreeCellPanel map, int size) {
		// Returns the first free cell of that size in component order, or null; isfree is compared
		// with the text "yes".
		for (Component c : map.getComponents())
			if (c instanceof RLabel && ((RLabel) c).obj instanceof ProtocolFreeCellItem) {
				ProtocolFreeCellItem p = (ProtocolFreeCellItem) ((RLabel) c).obj;
				if (p.isfree.equals("yes") && p.cell_size == size)
					return (RLabel) c;
			}
		return null;
	}

	/** Hours on the keypad, a cell of that size, OK: the sale screen waits for a card. */
	static SaleActionPanel startSale(SalePanel sale, int hours, int size) throws Exception {
		// One key only, so hours from 1 to 9.
		touchKey(sale, "" + hours);
		pick(sale, size);
		press(sale, "ok");
		waitFor(() -> shown(SaleActionPanel.class) != null, 5000);
		return shown(SaleActionPanel.class);
	}

	static String lastCloseCheck() throws Exception {
		// The loop keeps the last match, so this is the newest check; the groups are written in
		// log order, check number before session, and the result is null if no check was printed.
		Matcher m = Pattern.compile("CLOSE CHECK .*session=(\\d+) doc=\\d+ check=(\\d+)").matcher(s.tape());
		String last = null;
		while (m.find())
			last = "kkmcheck=" + m.group(2) + " kkmses=" + m.group(1);
		return last;
	}

	@Test
	public void saleOfChosenFreeCellRegistersNewCardPrintsReceiptAndReportsSale() throws Exception {
		SalePanel sale = openSale();
		touchKey(sale, "3");
		ProtocolFreeCellItem cell = pick(sale, 2);
		int sum = 3 * PRICE[2];
		assertEquals("" + cell.cell_num, text(sale, "lblCellnum"));
		// 21000 / 100f gives "210.0".
		assertEquals(sum / 100f + "", text(sale, "lblIntotal"));
		press(sale, "ok");
		waitFor(() -> shown(SaleActionPanel.class) != null, 5000);
		s.present("C0C0C001");
		waitFor(() -> shown(SaleActionPanel.class) == null, 20000);

		String tape = s.tape();
		assertTrue(tape, tape.contains("LINE Время хранения: 3 ч."));
		assertTrue(tape, tape.contains("LINE Ячейка: " + cell.cell_num));
		assertTrue(tape, tape.contains("SALE Оплата хранения клади 3 ч. qty=1000 price=" + sum));
		assertTrue(tape, tape.contains("CLOSE CHECK type=sale sum=" + sum + " cash=" + sum + " change=0"));
		String log = s.serverLog();
		assertTrue(log, log.contains("bsk_registration card=C0C0C001 cell_index=" + cell.cell_index + " kiosk=1 sec_num="
				+ cell.sec_num + " -> ok"));
		// btime=180 is the 3 hours in minutes, and the register numbers come from the newest
		// closed check.
		assertTrue(log, log.contains("bsk_sale btime=180 card=C0C0C001 cell_index=" + cell.cell_index + " kiosk=1 "
				+ lastCloseCheck() + " sec_num=" + cell.sec_num + " sum=" + sum + " -> ok cell_num=\"" + cell.cell_num + "\""));
		// Asks the server directly for that cell's state: it must now be busy and bound to the new
		// card.
		String state = new TCPClient(s.cfg, s.log).Send(new XMLProtocol().getXMLStateCells("1", 1, cell.cell_num));
		assertTrue(state, state.contains("isfree=\"no\"") && state.contains("card=\"C0C0C001\""));
		waitFor(() -> !(Boolean) field(sale, "lockInterface"), 5000);
		// After the sale the screen is cleared for the next one.
		assertEquals("", text(sale, "lblCellnum"));
	}

	@Test
	public void overdueCardOnSaleScreenTakesSurchargeIntoSaleAndExtendsEndTime() throws Exception {
		SalePanel sale = openSale();
		s.present("0A0B0C01");
		waitFor(() -> shown(CardInfoPanel.class) != null, 10000);
		CardInfoPanel info = shown(CardInfoPanel.class);
		waitFor(() -> ((JLabel) field(info, "btOk")).isVisible(), 10000);
		assertEquals("", field(info, "error"));
		press(info, "ok");
		waitFor(() -> shown(CardInfoPanel.class) == null, 5000);
		waitFor(() -> !(Boolean) field(sale, "lockInterface"), 5000);
		// The surcharge for the overdue card is taken into the sale: cell 12, 2 hours, 14000 shown
		// as "140.0".
		assertEquals("12", text(sale, "lblCellnum"));
		assertEquals("2ч 0мин", text(sale, "lblHours"));
		assertEquals("140.0", text(sale, "lblIntotal"));

		press(sale, "ok");
		waitFor(() -> shown(SaleActionPanel.class) != null, 5000);
		SaleActionPanel action = shown(SaleActionPanel.class);
		// The receipt prints off the event thread, so the success text is on screen before the close.
		waitFor(() -> onEdt(() -> Boolean.TRUE.equals(field(action, "succeed")) && shown(SaleActionPanel.class) != null), 20000);
		waitFor(() -> shown(SaleActionPanel.class) == null, 20000);
		String tape = s.tape();
		assertTrue(tape, tape.contains("LINE Доплаченное время хранения: 2ч 0мин"));
		assertTrue(tape, tape.contains("LINE Ячейка: 12"));
		assertTrue(tape, tape.contains("SALE Доплата за время хранения 2ч 0мин qty=1000 price=14000"));
		String log = s.serverLog();
		Matcher before = Pattern.compile("card_info card=0A0B0C01 kiosk=1 -> ok .*end_time=\"([^\"]+)\"").matcher(log);
		Matcher after = Pattern.compile("bsk_surcharge card=0A0B0C01 kiosk=1 " + lastCloseCheck()
				+ " pay_sum=14000 pay_time=120 -> ok end_time=\"([^\"]+)\"").matcher(log);
		assertTrue(log, before.find() && after.find());
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The end time moves by pay_time=120 minutes, which is 7,200,000 ms; both times are parsed
		// with the same format and zone.
		assertEquals(120 * 60000L, f.parse(after.group(1)).getTime() - f.parse(before.group(1)).getTime());
	}

	@Test
	public void cardHoldingCellIsRefusedAndUnknownCardHasNoInfo() throws Exception {
		SalePanel sale = openSale();
		s.present("C0C0C0FF");
		waitFor(() -> shown(CardInfoPanel.class) != null, 10000);
		CardInfoPanel info = shown(CardInfoPanel.class);
		waitFor(() -> (Boolean) field(info, "drawData"), 10000);
		assertEquals("Нет информации по карте", field(info, "error"));
		assertFalse(((JLabel) field(info, "btOk")).isVisible());
		press(info, "close");
		waitFor(() -> !(Boolean) field(sale, "lockInterface"), 5000);
		// Closing the card info for an unknown card leaves the hours at zero.
		assertEquals("0ч", text(sale, "lblHours"));

		String tape = s.tape();
		SaleActionPanel action = startSale(sale, 1, 1);
		// Card 0A0B0C02 already holds cell 2, so its registration is refused and nothing is sold
		// or printed.
		s.present("0A0B0C02");
		waitFor(() -> "Используйте другую карту".equals(field(action, "error"))
				&& ((JLabel) field(action, "btCancel")).isVisible(), 10000);
		// (?s) lets .* span log lines; the two \S+ take the cell_index and sec_num fields.
		assertTrue(s.serverLog().matches("(?s).*bsk_registration card=0A0B0C02 \\S+ kiosk=1 \\S+ -> error.*"));
		assertFalse(s.serverLog().contains("bsk_sale btime=60 card=0A0B0C02"));
		assertEquals(tape, s.tape());
		press(action, "close");
		assertNull(shown(SaleActionPanel.class));
	}

	@Test
	public void paperOutOnSaleAsksForPaperAndOkFinishesOnceRefilled() throws Exception {
		SalePanel sale = openSale();
		SaleActionPanel action = startSale(sale, 2, 1);
		s.noPaper.createNewFile();
		s.present("C0C0C002");
		waitFor(() -> "Заправьте бумагу".equals(field(action, "error")), 20000);
		assertTrue(s.tape().contains("PAPER STOP"));
		// The sale reaches the server even though printing stopped for paper.
		assertTrue(s.serverLog().contains("bsk_sale btime=120 card=C0C0C002"));
		assertTrue(((JLabel) field(action, "btOk")).isVisible());
		assertFalse(((JLabel) field(action, "btCancel")).isVisible());

		press(action, "ok");
		// Ok with no paper yet keeps the screen and the same request for paper.
		assertEquals("Заправьте бумагу", field(action, "error"));
		assertNotNull(shown(SaleActionPanel.class));
		s.noPaper.delete();
		press(action, "ok");
		assertTrue(s.tape().contains("CONTINUE PRINT"));
		assertNull(shown(SaleActionPanel.class));
	}

	@Test
	public void cashOfNextSaleStartsFromZeroAfterSalePaidWithKopecks() throws Exception {
		SalePanel sale = openSale();
		touchKey(sale, "3");
		pick(sale, 1);
		// After "nl" the keypad keys enter cash instead of hours.
		press(sale, "nl");
		for (String k : new String[] { "5", "0", "0", ".", "5", "0" })
			touchKey(sale, k);
		press(sale, "ok");
		waitFor(() -> shown(SaleActionPanel.class) != null, 5000);
		s.present("C0FFEE01");
		waitFor(() -> shown(SaleActionPanel.class) == null, 20000);
		// 3 hours in a size 1 cell cost 15000; typing 500.50 gives cash 50050 and change 50050 −
		// 15000 = 35050.
		assertTrue(s.tape(), s.tape().contains("cash=50050 change=35050"));
		waitFor(() -> !(Boolean) field(sale, "lockInterface"), 5000);

		touchKey(sale, "2");
		pick(sale, 2);
		press(sale, "nl");
		for (String k : new String[] { "2", "0", "0" })
			touchKey(sale, k);
		// The kopecks typed for the previous sale must not carry over: cash starts again from zero
		// and reads "200".
		assertEquals("200", text(sale, "lblCash"));
		press(sale, "ok");
		waitFor(() -> shown(SaleActionPanel.class) != null, 5000);
		s.present("C0FFEE02");
		waitFor(() -> shown(SaleActionPanel.class) == null, 20000);
		// 2 hours in a size 2 cell cost 14000; cash 20000 leaves 6000 change.
		assertTrue(s.tape(), s.tape().contains("CLOSE CHECK type=sale sum=14000 cash=20000 change=6000"));
	}

	@Test
	public void keypadCapsHoursAt48TotalFollowsSizeAndCashGivesChange() throws Exception {
		SalePanel sale = openSale();
		for (String k : new String[] { "4", "9", "8" })
			touchKey(sale, k);
		// Typing 4, 9, 8 would pass 48 hours, so the screen caps the value at 48.
		assertEquals("48ч", text(sale, "lblHours"));
		for (int size = 4; size >= 1; size--) {
			pick(sale, size);
			// For example, size 4 gives 48 × 15000 = 720000, shown as "7200.0"; the loop ends on
			// size 1, 240000.
			assertEquals(48 * PRICE[size] / 100f + "", text(sale, "lblIntotal"));
		}
		press(sale, "nl");
		JLabel ok = (JLabel) field(sale, "lblOk");
		for (String k : new String[] { "2", "5", "0" })
			touchKey(sale, k);
		assertEquals("250", text(sale, "lblCash"));
		// Cash of 250.00 is less than the 2400.0 total, so Ok stays disabled.
		assertFalse(ok.isEnabled());
		touchKey(sale, "0");
		// 2500 − 2400 leaves 100.0 change, which enables Ok.
		assertEquals("100.0", text(sale, "lblOddMoney"));
		assertTrue(ok.isEnabled());
		touchKey(sale, ".");
		touchKey(sale, "5");
		assertEquals("2500.5", text(sale, "lblCash"));
		// 2500.5 − 2400 leaves 100.5 change.
		assertEquals("100.5", text(sale, "lblOddMoney"));
	}

	/** The value of a condition read on the event thread. */
	static boolean onEdt(java.util.function.BooleanSupplier condition) {
		// Both parts of the condition are read in one event-thread task, so they see the same
		// screen state; the array carries the result out of the lambda.
		boolean[] value = new boolean[1];
		try {
			SwingUtilities.invokeAndWait(() -> value[0] = condition.getAsBoolean());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return value[0];
	}
}
