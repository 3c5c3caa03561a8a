/*
 * Opens the operator screen and its sale screen once, against a server of the class's own, then
 * asks for a surcharge by cell number through the cell dialog. One case asks for a cell with
 * nothing due, then asks for the overdue cell and pays it. The other case points the settings at a
 * socket that never answers, checks that the dialog stays responsive, and checks that it closes
 * once the request fails.
 */
package zenbenor.operator.frames;

import static org.junit.Assert.*;
import static zenbenor.StandIns.*;
import static zenbenor.operator.frames.SaleTest.text;
import static zenbenor.operator.frames.SaleTest.touchKey;

import zenbenor.StandIns;
import zenbenor.operator.tcp.Session;

import java.net.ServerSocket;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Surcharge by cell number from the sale screen (its own stand-ins: the seed's only overdue cell is paid here). */
public class AddpaycellTest {
	static StandIns s;
	static OperPanel oper;
	static SalePanel sale;

	@BeforeClass
	public static void start() throws Exception {
		s = new StandIns(1, "kasbi", true);
		Session session = new Session();
		OperFrame[] f = new OperFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			f[0] = new OperFrame(s.mf, s.cfg, session, s.actions, s.log);
			f[0].setVisible(true);
		});
		oper = panel(f[0]);
		press(oper, "sale");
		waitFor(() -> shown(SalePanel.class) != null, 10000);
		sale = shown(SalePanel.class);
	}

	@AfterClass
	public static void stop() throws Exception {
		press(sale, "opermenu");
		press(oper, "mainmenu");
		s.stop();
	}

	/**
	 * Returns right after ok, without waiting for the server's answer.
	 */
	static AddpaycellPanel askCell(String... keys) throws Exception {
		press(sale, "addpaycell");
		AddpaycellPanel cell = shown(AddpaycellPanel.class);
		for (String k : keys)
			touchKey(cell, k);
		press(cell, "ok");
		return cell;
	}

	@Test
	public void overdueCellFillsSurchargeAndCellWithNothingDueSaysSo() throws Exception {
		AddpaycellPanel cell = askCell("2");
		waitFor(() -> "Доплата не требуется".equals(field(cell, "error")), 5000);
		assertNotNull(shown(AddpaycellPanel.class));
		// The dialog stays up showing the error, then closes itself.
		waitFor(() -> shown(AddpaycellPanel.class) == null, 6000);
		waitFor(() -> !(Boolean) field(sale, "lockInterface"), 5000);
		assertEquals("", text(sale, "lblCellnum"));
		assertEquals("0ч", text(sale, "lblHours"));

		askCell("1", "2");
		waitFor(() -> shown(AddpaycellPanel.class) == null, 5000);
		waitFor(() -> !(Boolean) field(sale, "lockInterface"), 5000);
		assertTrue(s.serverLog().contains("state_cells cell_num=12 hall=1 kiosk=1 -> ok"));
		assertEquals("12", text(sale, "lblCellnum"));
		assertEquals("2ч 0мин", text(sale, "lblHours"));
		// 140.0 here is pay_sum=14000 in the log divided by 100, and "2ч 0мин" matches
		// pay_time=120 minutes.
		assertEquals("140.0", text(sale, "lblIntotal"));
		assertTrue(((JLabel) field(sale, "lblOk")).isEnabled());

		press(sale, "ok");
		waitFor(() -> shown(SaleActionPanel.class) != null, 5000);
		// The action screen closes itself when the payment is done.
		waitFor(() -> shown(SaleActionPanel.class) == null, 20000);
		assertTrue(s.serverLog().matches("(?s).*bsk_surcharge card=0A0B0C01 kiosk=1 \\S+ \\S+ pay_sum=14000 pay_time=120 -> ok.*"));
	}

	@Test
	public void slowServerLeavesTheScreenFreeAndItsFailureCloses() throws Exception {
		int port = s.cfg.ServerPort;
		// The socket listens but never accepts, so a connection is made and no reply comes.
		try (ServerSocket slow = new ServerSocket(0)) {
			s.cfg.ServerPort = slow.getLocalPort();
			long start = System.currentTimeMillis();
			AddpaycellPanel cell = askCell("3");
			// ok must return within 3 s, so the request does not run on the event thread.
			assertTrue(System.currentTimeMillis() - start < 3000);
			assertNotNull(field(cell, "ajaxLoader"));
			assertNotNull(shown(AddpaycellPanel.class));
		} finally {
			s.cfg.ServerPort = port;
		}
		waitFor(() -> shown(AddpaycellPanel.class) == null, 10000);
		waitFor(() -> !(Boolean) field(sale, "lockInterface"), 5000);
		assertEquals("", text(sale, "lblCellnum"));
	}
}
