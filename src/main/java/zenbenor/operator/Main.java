/*
 * Startup runs in a fixed order: settings, then the logger, then the window built on the Swing
 * thread. Only after that does the state thread start, and it shares the actions list with the
 * window.
 */
package zenbenor.operator;

import zenbenor.log.Logger;
import zenbenor.operator.configuration.Configuration;
import zenbenor.operator.frames.MainFrame;
import zenbenor.operator.frames.ManagerFrames;
import zenbenor.operator.tcp.SSAction;
import zenbenor.operator.tcp.SystemState;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

/**
 * Starts the kiosk: reads the settings (args[0], operator.properties by default), opens the main
 * window and starts the system-state thread that feeds every open screen.
 */
public class Main {
	public static void main(String[] args) throws Exception {
		Configuration cfg = new Configuration(args.length > 0 ? args[0] : "operator.properties");
		Logger log = new Logger(cfg.LogFile);
		log.log(new Throwable(), "start");
		// A copy-on-write list, because both the Swing thread and the state thread use it.
		// Iteration works on a snapshot and never throws ConcurrentModificationException.
		List<SSAction> actions = new CopyOnWriteArrayList<SSAction>();
		SwingUtilities.invokeAndWait(() -> {
			ManagerFrames mf = new ManagerFrames(cfg);
			MainFrame frame = new MainFrame(mf, cfg, actions, log);
			frame.setVisible(true);
		});
		Thread state = new Thread(new SystemState(cfg, actions, log), "system-state");
		// A daemon thread does not keep the JVM alive; once main returns, the window's event
		// thread does.
		state.setDaemon(true);
		state.start();
	}
}
