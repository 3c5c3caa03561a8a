package zenbenor.operator.frames;

import static org.junit.Assert.*;
import static zenbenor.StandIns.*;

import zenbenor.StandIns;
import zenbenor.operator.tcp.Session;
import zenbenor.operator.tcp.TCPClient;
import zenbenor.protocol.XMLProtocol;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The screens of the operator menu that print on the register: return, register reports, service sale. */
public class RegisterScreensTest {
	static StandIns s;
	static OperPanel oper;

	@BeforeClass
	public static void start() throws Exception {
		s = new StandIns(1, "kasbi", true);
		Session session = new Session();
		// This id appears as session=S-T2 in the service_sale lines of the server log.
		session.setId("S-T2");
		session.setName("Иванова И.И.");
		SwingUtilities.invokeAndWait(() -> {
			OperFrame f = new OperFrame(s.mf, s.cfg, session, s.actions, s.log);
			f.setVisible(true);
			oper = panel(f);
		});
	}

	@AfterClass
	public static void stop() {
		s.stop();
	}

	/** A failed test leaves no screen open for the next one. */
	@After
	public void closeLeftScreens() throws Exception {
		s.noPaper.delete();
		for (Class<?> c : new Class<?>[] { ReturnPanel.class, KassaPanel.class, WCPanel.class })
			if (shown(c) != null)
				press(shown(c), c == KassaPanel.class ? "back" : "close");
	}

	/** Presses an operator menu button once the menu is free again and returns the screen it opens. */
	static <T> T open(String button, Class<T> type) throws Exception {
		// Boolean.FALSE.equals is false while the field is still null, so the wait does not throw
		// before the panel sets it.
		waitFor(() -> Boolean.FALSE.equals(field(oper, "lockInterface")), 5000);
		press(oper, button);
		waitFor(() -> shown(type) != null, 5000);
		return shown(type);
	}

	static boolean visible(Object panel, String button) {
		return ((JLabel) field(panel, button)).isVisible();
	}

	/** The register's session and check number of the one closed check in the tape text. */
	static String[] closedCheck(String tape, String type, int sum) {
		// Type and sum are fixed in the pattern, so a check of another type or sum cannot match;
		// group 1 is the register session and group 2 the check number.
		Matcher m = Pattern.compile("CLOSE CHECK type=" + type + " sum=" + sum + " .* session=(\\d+) doc=\\d+ check=(\\d+)")
				.matcher(tape);
		// The tape text is the failure message, so a failing run shows what was printed.
		assertTrue(tape, m.find());
		return new String[] { m.group(1), m.group(2) };
	}

	@Test
	public void returnOfPaidTimePrintsReturnCheckAndReportsIt() throws Exception {
		ReturnPanel r = open("return", ReturnPanel.class);
		// Only tape printed after this mark is checked, so checks printed by earlier tests are
		// ignored.
		int mark = s.tape().length();
		s.present("0A0B0C02");
		waitFor(() -> Boolean.TRUE.equals(field(r, "canReturn")), 15000);
		// 180 minutes match the "3 ч." on the tape, and 15000 is the sum in hundredths.
		assertEquals(180, field(r, "returnBtime"));
		assertEquals(15000, field(r, "returnSum"));
		assertTrue(visible(r, "btReturn"));

		press(r, "return");
		String tape = s.tape().substring(mark);
		assertTrue(tape, tape.contains("RETURN SALE Возврат оплаченного времени 3 ч. qty=1000 price=15000 section=1"));
		String[] c = closedCheck(tape, "return", 15000);
		// The server gets the register's session and check numbers from the printed return check,
		// so the line is built from c[0] and c[1].
		assertTrue(s.serverLog().contains("bsk_return btime=180 card=0A0B0C02 kiosk=1 kkmcheck=" + c[1] + " kkmses=" + c[0]
				+ " sum=15000 -> ok cell_num=\"2\""));
		waitFor(() -> shown(ReturnPanel.class) == null, 5000);
		// The closed screen must also be gone from s.actions.
		assertFalse(s.actions.contains(r));
	}

	@Test
	public void unknownCardOnReturnIsRefused() throws Exception {
		ReturnPanel r = open("return", ReturnPanel.class);
		s.present("C0C0C0AA");
		waitFor(() -> "Карта не зарегистрирована".equals(field(r, "error")) && visible(r, "btCancel"), 15000);
		assertFalse(visible(r, "btReturn"));
		assertTrue(s.serverLog().contains("bsk_try_return card=C0C0C0AA kiosk=1 -> error"));
		// The refused card never reaches bsk_return.
		assertFalse(s.serverLog().contains("bsk_return card=C0C0C0AA"));
		press(r, "close");
		assertNull(shown(ReturnPanel.class));
	}

	/**
	 * After a card passed the check, a refused second card, or the server refusing the report of a
	 * return stopped for paper, leaves Cancel alone on the screen.
	 */
	@Test
	public void refusalAfterTheCheckLeavesOnlyCancel() throws Exception {
		TCPClient tcp = new TCPClient(s.cfg, s.log);
		XMLProtocol xml = new XMLProtocol();
		// Registers card C0C0C0E1 and sells it an hour of time directly over TCP, so it has paid
		// time to return.
		tcp.Send(xml.getXMLBSKRegistration("1", "C0C0C0E1", 101, 1));
		tcp.Send(xml.getXMLBSKSale("1", "C0C0C0E1", 60, 5000, 1, 1, 101, 1));
		ReturnPanel r = open("return", ReturnPanel.class);
		s.present("C0C0C0E1");
		waitFor(() -> Boolean.TRUE.equals(field(r, "canReturn")), 15000);
		s.present("C0C0C0AA");
		waitFor(() -> "Карта не зарегистрирована".equals(field(r, "error")), 15000);
		// The refused second card must not bring back Return or the second Cancel.
		assertFalse(visible(r, "btReturn") || visible(r, "btCancel2"));
		assertTrue(visible(r, "btCancel"));
		press(r, "close");

		ReturnPanel r2 = open("return", ReturnPanel.class);
		s.present("C0C0C0E1");
		waitFor(() -> Boolean.TRUE.equals(field(r2, "canReturn")), 15000);
		// Because the time was already returned over TCP, the screen's own report is refused; with
		// no paper as well, the tape stops and only Cancel is left.
		tcp.Send(xml.getXMLBSKReturn("1", "C0C0C0E1", 60, 5000, 1, 1)); // returned meanwhile
		s.noPaper.createNewFile();
		press(r2, "return");
		assertTrue(s.tape().endsWith("PAPER STOP\n"));
		assertEquals("Операция завершилась неудачно", field(r2, "error"));
		assertTrue(visible(r2, "btCancel"));
		assertFalse(visible(r2, "btOk"));
		press(r2, "close");
	}

	/** X and Z report; a second Z report on the closed shift is refused (Kasbi code 26). */
	@Test
	public void xAndZReportThenZOnClosedShift() throws Exception {
		KassaPanel k = open("kassa", KassaPanel.class);
		int mark = s.tape().length();
		press(k, "sutrep");
		assertTrue(s.tape().substring(mark).contains("X REPORT"));
		assertTrue(visible(k, "btCloseses"));

		press(k, "closeses");
		String tape = s.tape().substring(mark);
		assertTrue(tape, tape.contains("Z REPORT"));
		// An empty error after the Z report means the shift closed without error.
		assertEquals("", field(k, "error"));
		assertTrue(visible(k, "btCloseses"));

		press(k, "closeses");
		assertEquals("Смена уже закрыта", field(k, "error"));
		// The refused Z report prints nothing: the tape is the same as after the first Z report.
		assertEquals(tape, s.tape().substring(mark));
		press(k, "back");
		assertNull(shown(KassaPanel.class));
	}

	@Test
	public void showerSaleReadsTariffPrintsAndIsCounted() throws Exception {
		WCPanel w = open("douche", WCPanel.class);
		// The shower price read from the tariff is 15000, which is 150.00.
		assertEquals(15000, field(w, "price"));
		int mark = s.tape().length();
		press(w, "ok");
		waitFor(() -> shown(WCPanel.class) == null, 15000);
		String tape = s.tape().substring(mark);
		assertTrue(tape, tape.contains("SALE Оплата услуги: Душ qty=1000 price=15000 section=1"));
		String[] c = closedCheck(tape, "sale", 15000);
		// The shower is reported as service=dhc, along with the session id and the register's
		// check numbers.
		assertTrue(s.serverLog().contains("service_sale kiosk=1 kkmcheck=" + c[1] + " kkmses=" + c[0]
				+ " service=dhc session=S-T2 sum=15000 -> ok"));
	}

	@Test
	public void paperOutOnServiceSaleAsksForPaperAndContinues() throws Exception {
		// The "wc" button opens the same WCPanel, here with a sum of 3000.
		WCPanel w = open("wc", WCPanel.class);
		int mark = s.tape().length();
		s.noPaper.createNewFile();
		press(w, "ok");
		waitFor(() -> !"".equals(field(w, "error")), 15000);
		assertEquals("Заправьте бумагу", field(w, "error"));
		assertTrue(visible(w, "btOk"));
		assertFalse(visible(w, "btCancel"));
		String tape = s.tape().substring(mark);
		assertTrue(tape, tape.contains("PAPER STOP"));
		// The check still closed and the sale was reported, even though printing stopped for
		// paper.
		String[] c = closedCheck(tape, "sale", 3000);
		assertTrue(s.serverLog().contains("kkmcheck=" + c[1] + " kkmses=" + c[0] + " service=wc session=S-T2 sum=3000 -> ok"));

		s.noPaper.delete();
		// With paper back, Ok resumes the print and closes the screen.
		press(w, "ok");
		waitFor(() -> shown(WCPanel.class) == null, 15000);
		assertTrue(s.tape().substring(mark).contains("CONTINUE PRINT"));
	}
}
