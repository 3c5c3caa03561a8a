/*
 * Opens the main and sale screens, starts the system-state thread with the shared actions list,
 * and first checks that both screens show the no-server state. It then starts a server on the
 * configured port in a shifted time zone, registers one sold card through TCPClient, and waits
 * until the sale screen shows it. The time, date and counts on the screens must then match the
 * last ping the server logged.
 */
package zenbenor.operator;

import static org.junit.Assert.*;
import static zenbenor.StandIns.*;

import zenbenor.StandIns;
import zenbenor.operator.frames.MainFrame;
import zenbenor.operator.frames.MainPanel;
import zenbenor.operator.frames.SaleFrame;
import zenbenor.operator.frames.SalePanel;
import zenbenor.operator.tcp.Session;
import zenbenor.operator.tcp.SystemState;
import zenbenor.operator.tcp.TCPClient;
import zenbenor.protocol.ProtocolRateTable;
import zenbenor.protocol.XMLProtocol;

import java.io.File;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main window and the system-state thread, first without a server, then with one. */
public class StartTest {
	static StandIns s;
	static Process server;
	static Thread state;
	static MainPanel main;
	static SalePanel sale;

	@BeforeClass
	public static void start() throws Exception {
		// No server yet, so the configured port has no listener.
		s = new StandIns(1, "kasbi", false);
		SwingUtilities.invokeAndWait(() -> {
			MainFrame f = new MainFrame(s.mf, s.cfg, s.actions, s.log);
			f.setVisible(true);
			main = panel(f);
			SaleFrame sf = new SaleFrame(s.mf, s.cfg, new Session(), new ProtocolRateTable(), 0, s.actions, s.log);
			sf.setVisible(true);
			sale = panel(sf);
		});
		// as Main starts it
		state = new Thread(new SystemState(s.cfg, s.actions, s.log), "system-state");
		// A daemon thread, so it cannot keep the JVM alive if the interrupt does not end it.
		state.setDaemon(true);
		state.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		state.interrupt();
		press(sale, "opermenu");
		// This server is not among the StandIns processes, so it is ended here.
		if (server != null)
			server.destroy();
		s.stop();
	}

	@Test
	public void stateTimeAndFreeCountsReachRegisteredScreens() throws Exception {
		waitFor(() -> SystemState.NO_SERVER.equals(field(main, "systemState")), 5000);
		assertEquals(SystemState.NO_SERVER, field(sale, "systemState"));

		// The server's clock runs 7 hours off this one, so its time is told apart from the local one.
		int h = TimeZone.getDefault().getRawOffset() / 3600000 + 7;
		String zone = String.format("GMT%+03d:00", h > 14 ? h - 24 : h);
		server = new ProcessBuilder("java", "-Duser.timezone=" + zone, "stubs/StorageServer.java", "" + s.cfg.ServerPort,
				"stubs/storage.txt").redirectErrorStream(true).redirectOutput(new File(RUN, "server.log")).start();
		waitFor(() -> new File(RUN, "server.log").length() > 0, 10000);
		// one card sold but not activated
		new TCPClient(s.cfg, s.log).Send(new XMLProtocol().getXMLBSKRegistration("1", "C0C0C0F1", 101, 1));
		List<String>[] t = new List[2];
		waitFor(() -> {
			try {
				// Labels are read on the event thread. The checked exception is wrapped because
				// BooleanSupplier cannot throw it.
				SwingUtilities.invokeAndWait(() -> {
					t[0] = texts(main);
					t[1] = texts(sale);
				});
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return t[1].contains("Продано, но не активировано - 1");
		}, 15000);
		assertEquals("", field(main, "systemState"));
		assertEquals("", field(sale, "systemState"));
		// The greedy (?s).* makes the match take the last ping line, which must end the log.
		// Groups 1 to 3 are year, month and day, and group 4 is hours and minutes.
		Matcher m = Pattern.compile("(?s).*ping kiosk=1 -> ok time=\"(\\d+)-(\\d+)-(\\d+) (\\d+:\\d+):\\d+\""
				+ " free_cells=\"(\\d+)\" free_cards=\"(\\d+)\"[^\n]*\n").matcher(s.serverLog());
		assertTrue(s.serverLog(), m.matches());
		// Rebuilt as day.month.year to match what the screens show.
		String time = m.group(4), date = m.group(3) + "." + m.group(2) + "." + m.group(1);
		assertTrue(t[0].toString(), t[0].contains(time) && t[0].contains(date));
		assertTrue(t[1].toString(), t[1].contains(time) && t[1].contains(date));
		assertNotEquals("0", m.group(5));
		assertEquals("1", m.group(6));
		assertTrue(t[1].toString(), t[1].contains("Свободных ячеек - " + m.group(5)));
	}
}
