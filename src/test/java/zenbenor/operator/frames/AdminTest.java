/*
 * Shares one server and one main screen across its tests. Each test logs in with the admin card,
 * drives the admin screen's buttons, then checks the screens' fields and the server log. After
 * each test, closeLeftovers closes any screen a failed test left open: inner dialogs first, then
 * the admin screen, and the operator screen last, so the next test starts from the main screen.
 * Server data changed by one test stays for the others, since the server lives for the whole
 * class.
 */
package zenbenor.operator.frames;

import static org.junit.Assert.*;
import static zenbenor.StandIns.*;
import static zenbenor.operator.frames.MapTest.close;
import static zenbenor.operator.frames.MapTest.label;

import zenbenor.StandIns;
import zenbenor.operator.tcp.Session;
import zenbenor.protocol.ProtocolFreeCellItem;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ra.RLabel;

/** The administrator's screen: login, operator cards, cells, tariffs and antiterror. */
public class AdminTest {
	static StandIns s;
	static MainPanel main;

	@BeforeClass
	public static void start() throws Exception {
		s = new StandIns(1, "kasbi", true);
		SwingUtilities.invokeAndWait(() -> {
			MainFrame f = new MainFrame(s.mf, s.cfg, s.actions, s.log);
			f.setVisible(true);
			main = panel(f);
		});
	}

	@AfterClass
	public static void stop() {
		s.stop();
	}

	@After
	public void closeLeftovers() throws Exception {
		close(shown(FreePanel.class), "close");
		close(shown(FreeCellPanel.class), "close");
		close(shown(AntiPanel.class), "close");
		close(shown(SaleActionPanel.class), "close");
		close(shown(AdminPanel.class), "cancel");
		close(shown(OperPanel.class), "mainmenu");
	}

	@Test
	public void otherCardClosesTheAdminScreen() throws Exception {
		press(main, "admin");
		assertNotNull(shown(AdminPanel.class));
		// A card that is not the admin's is refused by the server, and the screen closes.
		s.present("11223344");
		waitFor(() -> shown(AdminPanel.class) == null, 10000);
		assertTrue(s.serverLog().contains("admin_start_session card=11223344 kiosk=1 -> Нет доступа"));
	}

	@Test
	public void newCardOfAnOperatorLogsHimIn() throws Exception {
		AdminPanel a = login();
		press(a, "opers");
		assertTrue(s.serverLog().contains("operators kiosk=1 -> ok +2 items"));
		@SuppressWarnings("unchecked")
		List<RLabel> opers = (List<RLabel>) field(a, "btOpersPwd");
		assertEquals(2, opers.size());
		assertTrue(texts(a).contains("2.     Петрова П.П."));
		// Selects the second operator; the next card read is bound to that operator.
		touch(opers.get(1));
		s.present("C0C0C0B2");
		waitFor(() -> "Новая карта оператора инициализирована".equals(field(a, "succeedString")), 10000);
		assertTrue(s.serverLog().contains("operator_change_pwd arg1=0 arg2=0 card=C0C0C0B2 id=2 kiosk=1 name=Петрова П.П. -> ok"));
		logout(a);

		// Logging in as an operator with the new card shows that the binding reached the server.
		press(main, "operator");
		s.present("C0C0C0B2");
		waitFor(() -> shown(OperPanel.class) != null, 10000);
		assertTrue(texts(shown(OperPanel.class)).contains("Петрова П.П."));
		assertTrue(s.serverLog().contains("user_start_session card=C0C0C0B2 kiosk=1 -> ok"));
		press(shown(OperPanel.class), "mainmenu");
	}

	@Test
	public void cellsRootAccessEnableAndFree() throws Exception {
		AdminPanel a = login();
		press(a, "cells");
		FreeCellPanel map = shown(FreeCellPanel.class);
		waitFor(() -> label(map, "3") != null, 10000);
		// Selects cell 3, whose buttons then show it as enabled and without root access.
		touch(label(map, "3"));
		assertTrue(visible(map, "btAdminDenied") && visible(map, "btCellEnabled"));
		press(map, "denied");
		// Each press reloads the map. Waiting for the load to end and for the selected item to
		// change keeps the next press from landing on a page that is still loading.
		waitFor(() -> loaded(map) && "yes".equals(selected(map).root_access), 15000);
		assertTrue(visible(map, "btAdminPermit") && !visible(map, "btAdminDenied"));
		press(map, "permit");
		waitFor(() -> loaded(map) && "no".equals(selected(map).root_access), 15000);
		// cellenabled sets active to no and celldisabled sets it back to yes, as the log lines
		// below confirm.
		press(map, "cellenabled");
		waitFor(() -> loaded(map) && "no".equals(selected(map).active), 15000);
		assertTrue(visible(map, "btCellDisabled") && !visible(map, "btCellEnabled"));
		press(map, "celldisabled");
		waitFor(() -> loaded(map) && "yes".equals(selected(map).active), 15000);
		String log = s.serverLog();
		for (String c : new String[] { "admin_root_access access=yes", "admin_root_access access=no",
				"cell_enable active=no", "cell_enable active=yes" })
			assertTrue(c, log.contains(c + " cell_index=3 kiosk=1 sec_num=101 -> ok"));

		touch(label(map, "2"));
		// Cell 2 must be occupied before it can be freed.
		waitFor(() -> selected(map).cell_num == 2 && "no".equals(selected(map).isfree), 5000);
		press(map, "free");
		FreePanel free = shown(FreePanel.class);
		press(free, "ok");
		assertNull(shown(FreePanel.class));
		assertTrue(s.serverLog().contains("free_cell cell_index=2 kiosk=1 sec_num=101 -> ok card=\"0A0B0C02\""));
		// Only this reload refreshes the map, so cell 2 shows as free only after it.
		press(map, "secleft"); // reloads the page
		waitFor(() -> loaded(map) && label(map, "2") != null && "yes".equals(((ProtocolFreeCellItem) label(map, "2").obj).isfree), 10000);
		press(map, "close");
		logout(a);
	}

	@Test
	public void tariffsReadAndChange() throws Exception {
		AdminPanel a = login();
		// Each row holds the button, the service code the server logs, and the tariff shown.
		String[][] reads = { { "tariff", "wc", "30.0" }, { "douche", "dhc", "150.0" }, { "mobile", "bat", "50.0" } };
		for (String[] r : reads) {
			press(a, r[0]);
			assertEquals(r[2], tariff(a));
			assertTrue(s.serverLog().contains("tariff_wc kiosk=1 service=" + r[1] + " -> ok"));
			// Every read but the last is cancelled, which leaves the mobile tariff open for the
			// keys below.
			if (r[1] != "bat")
				press(a, "tcancel");
		}
		press(a, "tok"); // nothing keyed in yet: refused
		assertFalse(s.serverLog().contains("tariff_new"));
		press(a, "clear");
		@SuppressWarnings("unchecked")
		List<RLabel> keys = (List<RLabel>) field(a, "btFigures");
		// Indexes into btFigures, in the order of the keys named in the comment.
		for (int k : new int[] { 2, 4, 10, 0, 9 }) // 3 5 . 1 0
			touch(keys.get(k));
		// Shown as 35.10 and sent as sum=3510, the value times 100.
		assertEquals("35.10", tariff(a));
		press(a, "tok");
		assertTrue(s.serverLog().contains("tariff_new kiosk=1 service=bat sum=3510 time=60 -> ok"));
		assertEquals("Тариф изменен", field(a, "succeedString"));
		press(a, "mobile");
		// The server returns 35.1, without the trailing zero.
		assertEquals("35.1", tariff(a));
		press(a, "tcancel");
		press(a, "tariff"); // "." and "5" go after the server's value
		// The screen shows 30.0 before these touches and 30.05 after them, so a second point is
		// not added.
		touch(keys.get(10));
		touch(keys.get(4));
		assertEquals("30.05", tariff(a));
		logout(a);
	}

	@Test
	public void antiterrorOnRefusesRegistrationAndOff() throws Exception {
		AdminPanel a = login();
		assertTrue(visible(a, "btAnti") && !visible(a, "btAntidis"));
		press(a, "anti");
		press(shown(AntiPanel.class), "ok");
		assertNull(shown(AntiPanel.class));
		waitFor(() -> visible(a, "btAntidis") && !visible(a, "btAnti"), 5000);
		// In the log, set_antiterror is followed by a ping that reports antiterror as yes.
		assertTrue(s.serverLog().matches("(?s).*set_antiterror kiosk=1 -> ok\nping kiosk=1 -> ok .*antiterror=\"yes\".*"));

		ProtocolFreeCellItem cell = new ProtocolFreeCellItem("", 1, 1, 101, 1, 1, 1, "yes", "free", "no", "yes", "no", 1);
		// Opening a sale action screen directly for cell 1 lets a registration be tried while
		// antiterror is on.
		SwingUtilities.invokeAndWait(() -> new SaleActionFrame(s.mf, s.cfg, new Session(), 60, 5000, 5000, 0, 0, null,
				new SurchageClass(), cell, s.log).setVisible(true));
		SaleActionPanel sale = shown(SaleActionPanel.class);
		s.present("C0C0C0D1");
		waitFor(() -> "Включен режим антитеррор".equals(field(sale, "error")), 10000);
		assertTrue(s.serverLog().contains("bsk_registration card=C0C0C0D1 cell_index=1 kiosk=1 sec_num=101 -> Включен режим антитеррор"));
		press(sale, "close");

		press(a, "antidis");
		assertTrue(s.serverLog().contains("reset_antiterror kiosk=1 -> ok"));
		assertTrue(visible(a, "btAnti") && !visible(a, "btAntidis"));
		logout(a);
	}

	/** Opens the admin screen from the main screen and logs in with the admin card. */
	static AdminPanel login() throws Exception {
		press(main, "admin");
		AdminPanel a = shown(AdminPanel.class);
		s.present("ADADAD01");
		// btCells appears once the login has been accepted.
		waitFor(() -> visible(a, "btCells"), 10000);
		return a;
	}

	static void logout(AdminPanel a) throws Exception {
		press(a, "mainmenu");
		assertNull(shown(AdminPanel.class));
		// An empty task on the event thread returns only after everything queued before it,
		// including the main screen's handling of the close.
		SwingUtilities.invokeAndWait(() -> { }); // the main screen sees the close
	}

	static boolean visible(Object panel, String name) {
		return ((JLabel) field(panel, name)).isVisible();
	}

	static String tariff(AdminPanel a) {
		return ((JLabel) field(a, "lbTariff")).getText();
	}

	static ProtocolFreeCellItem selected(FreeCellPanel map) {
		ProtocolFreeCellItem p = (ProtocolFreeCellItem) field(map, "selectedItem");
		// With nothing selected, an empty item with zero numbers lets waitFor conditions read
		// fields without a null check.
		return p != null ? p : new ProtocolFreeCellItem("", 0, 0, 0, 0, 0, 0, "", "", "", "", "", 0);
	}

	/** No load of the map is pending. */
	static boolean loaded(FreeCellPanel map) {
		// lockLoadData is true while a map load is under way.
		return !(Boolean) field(map, "lockLoadData");
	}
}
