package zenbenor.operator.frames;

import static org.junit.Assert.*;
import static zenbenor.StandIns.*;
import static zenbenor.operator.frames.AdminTest.loaded;

import zenbenor.StandIns;
import zenbenor.operator.tcp.Session;
import zenbenor.protocol.ProtocolFreeCellItem;

import java.awt.event.MouseEvent;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ra.RLabel;

/** The hall map as the main screen (mode 0), the operator menu (mode 2) and the sale screen (mode 4) open it. */
public class MapTest {
	/**
	 * Shared by all tests and stopped once in stop; reader 1 is the STX/ETX reader that
	 * StxEtxReaderTest also uses.
	 */
	static StandIns s;
	static MainPanel main;
	static OperPanel oper;

	@BeforeClass
	public static void start() throws Exception {
		s = new StandIns(1, "kasbi", true);
		// The frames are built on the event thread, and start returns only once both exist, so
		// main and oper are set before any test runs.
		SwingUtilities.invokeAndWait(() -> {
			MainFrame f = new MainFrame(s.mf, s.cfg, s.actions, s.log);
			f.setVisible(true);
			main = panel(f);
			OperFrame o = new OperFrame(s.mf, s.cfg, new Session(), s.actions, s.log);
			o.setVisible(true);
			oper = panel(o);
		});
	}

	@AfterClass
	public static void stop() {
		s.stop();
	}

	/** A failed test leaves no screen (and no card reader) open for the next one. */
	@After
	public void closeLeftovers() throws Exception {
		// The map goes first because in mode 4 it was opened from the sale screen, which is then
		// left through its own "opermenu" button.
		close(shown(FreeCellPanel.class), "close");
		close(shown(SalePanel.class), "opermenu");
	}

	/**
	 * A null panel means the screen is not shown, so nothing is pressed.
	 */
	static void close(Object panel, String button) throws Exception {
		if (panel != null)
			press(panel, button);
	}

	@Test
	public void mode0PagesSectionsAndStopsAtTheLastPage() throws Exception {
		press(main, "map");
		FreeCellPanel map = shown(FreeCellPanel.class);
		// Pages hold ten sections: 27 cells in sections 1-10, 27 in 11-20 and 14 in 21-24, 68
		// cells in all.
		page(map, "Секции 1 - 10, ячейки 1 - 27");
		press(map, "secright");
		page(map, "Секции 11 - 20, ячейки 28 - 54");
		press(map, "secright");
		page(map, "Секции 21 - 24, ячейки 55 - 68");
		// On the last page this press must not ask for another page; the assert on
		// "first_section=31" below checks that no such request was sent.
		press(map, "secright");
		press(map, "secleft");
		page(map, "Секции 11 - 20, ячейки 28 - 54");
		String log = s.serverLog();
		// Sections 11-20 are loaded twice, once going right and once coming back with secleft, so
		// the marker occurs exactly twice.
		assertEquals(2, log.split("first_section=11 hall=1 kiosk=1 last_section=20 -> ok").length - 1);
		assertFalse(log.contains("first_section=31"));
		press(map, "close");
		assertNull(shown(FreeCellPanel.class));
	}

	@Test
	public void mode2SelectsTheCellOfThePresentedCard() throws Exception {
		press(oper, "map");
		FreeCellPanel map = shown(FreeCellPanel.class);
		waitFor(() -> label(map, "2") != null, 10000);
		Thread.sleep(1000); // this screen's reader drops cards in its first 2 s
		s.present("0A0B0C02");
		// Both the checked flag and selectedItem must point at cell 2, the cell the server binds
		// to card 0A0B0C02.
		waitFor(() -> label(map, "2").checked && field(map, "selectedItem") != null
				&& ((ProtocolFreeCellItem) field(map, "selectedItem")).cell_num == 2, 10000);
		// Exactly one label, the one for cell 2, is checked.
		for (RLabel l : cells(map))
			assertEquals(l == label(map, "2"), l.checked);
		assertTrue(s.serverLog().contains("card_info card=0A0B0C02 kiosk=1 -> ok"));
		press(map, "close");
		assertNull(shown(FreeCellPanel.class));
	}

	@Test
	public void mode2SectionArrowWhileALoadIsPendingKeepsThePage() throws Exception {
		press(oper, "map");
		FreeCellPanel map = shown(FreeCellPanel.class);
		waitFor(() -> label(map, "1") != null && loaded(map), 10000);
		SwingUtilities.invokeAndWait(() -> {
			// Both calls run in one event-thread task, so the arrow press lands while the load
			// just started is still pending.
			map.loadData(); // as the timer does
			map.activateManagerItem("secright");
		});
		waitFor(() -> loaded(map), 10000);
		map.loadData();
		waitFor(() -> loaded(map), 10000);
		// Cell "1" is still drawn after both loads, so the arrow pressed during the pending load
		// left the map on the first page.
		assertNotNull(label(map, "1"));
		press(map, "close");
	}

	/** The first answer fails (no server), a later one is broken: the map still loads once the server answers. */
	@Test
	public void mode2RecoversFromAFailedAndABrokenAnswer() throws Exception {
		// The real port is saved and restored in finally, so later tests reach the server even if
		// this one fails.
		int port = s.cfg.ServerPort;
		// Port 0 lets the system choose a free port for a server that answers badly on purpose.
		try (ServerSocket broken = new ServerSocket(0)) {
			s.cfg.ServerPort = closedPort();
			press(oper, "map");
			FreeCellPanel map = shown(FreeCellPanel.class);
			waitFor(() -> "Нет связи с сервером".equals(field(map, "error")) && loaded(map), 10000);
			s.cfg.ServerPort = port;
			map.loadData();
			waitFor(() -> label(map, "1") != null, 15000);

			s.cfg.ServerPort = broken.getLocalPort();
			// The timeout keeps accept from blocking forever if the panel never connects.
			broken.setSoTimeout(15000);
			map.loadData();
			try (Socket c = broken.accept()) {
				// Reads the whole request to end of stream, then answers a truncated "<cells" and
				// closes the connection.
				c.getInputStream().readAllBytes();
				c.getOutputStream().write("<cells".getBytes());
			}
			s.cfg.ServerPort = port;
			// The panel must leave its loading state after the broken answer, not hang.
			waitFor(() -> loaded(map), 10000);
			press(map, "close");
		} finally {
			s.cfg.ServerPort = port;
		}
	}

	@Test
	public void mode4PicksOnlyAFreeCellForTheSale() throws Exception {
		press(oper, "sale");
		SalePanel sale = shown(SalePanel.class);
		press(sale, "enter");
		FreeCellPanel map = shown(FreeCellPanel.class);
		waitFor(() -> label(map, "1") != null, 10000);
		// Cell 2 is busy, so touching it neither picks it nor closes the map.
		touch(label(map, "2")); // busy
		assertNull(map.selectedCellForSale);
		assertNotNull(shown(FreeCellPanel.class));
		touch(label(map, "1"));
		assertEquals(1, map.selectedCellForSale.cell_num);
		waitFor(() -> shown(FreeCellPanel.class) == null, 5000);
		// The empty task flushes the event queue, so the sale screen's label is updated before it
		// is read.
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals("1", ((JLabel) field(sale, "lblCellnum")).getText());
		press(sale, "opermenu");
	}

	/** Waits for a page of the mode 0 map to be drawn and its arrows to be back. */
	static void page(FreeCellPanel map, String numbers) throws Exception {
		// The section arrow shows again only after the page is drawn, so the text alone is not
		// enough to wait for.
		waitFor(() -> texts(map).contains(numbers) && ((JLabel) field(map, "btSecRight")).isVisible(), 10000);
	}

	@SuppressWarnings("unchecked")
	static List<RLabel> cells(FreeCellPanel map) {
		return (List<RLabel>) field(map, "lbCells");
	}

	/** The cell label of the map showing that text, or null. */
	static RLabel label(FreeCellPanel map, String text) {
		List<RLabel> l = cells(map);
		// The list is null before the first load; null is returned then, and the waitFor
		// conditions rely on that.
		for (int i = 0; l != null && i < l.size(); i++)
			if (text.equals(l.get(i).getText()))
				return l.get(i);
		return null;
	}
}
