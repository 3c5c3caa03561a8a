/*
 * Logs an operator in by card from the main screen, against a server of the class's own, and
 * checks that the operator screen joins the shared actions list with the session and leaves it
 * when the session ends. Two other cases must return to the main screen: one with the server port
 * pointed at a closed port, and one with a card the server does not know.
 */
package zenbenor.operator.frames;

import static org.junit.Assert.*;
import static zenbenor.StandIns.*;

import zenbenor.StandIns;

import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Operator login by card from the main screen, and the end of the session. */
public class LoginTest {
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

	@Test
	public void knownCardOpensOperatorMenuAndMainMenuEndsSession() throws Exception {
		press(main, "operator");
		LoginPanel login = shown(LoginPanel.class);
		assertNotNull(login);
		s.present("A1B2C3D4");
		waitFor(() -> shown(OperPanel.class) != null, 15000);
		OperPanel oper = shown(OperPanel.class);
		assertTrue(texts(oper).contains("Иванова И.И."));
		// The operator screen stays in the actions list while its session lasts.
		assertTrue(s.actions.contains(oper));
		assertTrue(s.serverLog().contains("user_start_session card=A1B2C3D4 kiosk=1 -> ok"));

		press(oper, "mainmenu");
		assertTrue(s.serverLog().matches("(?s).*user_end_session kiosk=1 session=\\S+ -> ok.*"));
		assertFalse(s.actions.contains(oper));
		assertNull(shown(OperPanel.class));
	}

	@Test
	public void cardReadWhileServerIsDownReturnsToMainScreen() throws Exception {
		int port = s.cfg.ServerPort;
		// Swapped for this test and restored in finally, so later tests reach the server.
		s.cfg.ServerPort = closedPort();
		try {
			press(main, "operator");
			assertNotNull(shown(LoginPanel.class));
			s.present("A1B2C3D4");
			waitFor(() -> shown(LoginPanel.class) == null, 15000);
			assertNull(shown(OperPanel.class));
		} finally {
			s.cfg.ServerPort = port;
		}
	}

	@Test
	public void unknownCardReturnsToMainScreen() throws Exception {
		press(main, "operator");
		assertNotNull(shown(LoginPanel.class));
		s.present("C0C0C0AA");
		waitFor(() -> shown(LoginPanel.class) == null, 15000);
		// The pause lets any operator screen still on its way appear before the check.
		Thread.sleep(500);
		assertNull(shown(OperPanel.class));
		assertTrue(main.isVisible());
		// Only the request is checked, not the text of the server's reply.
		assertTrue(s.serverLog().contains("user_start_session card=C0C0C0AA kiosk=1 -> "));
	}
}
