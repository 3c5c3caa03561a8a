/*
 * Starts the stub programs under stubs/ as child processes, writes a properties file that points
 * the program at them, and builds the Configuration, Logger and ManagerFrames from that file. The
 * constructor must finish before any test touches the screens. stop() ends every process that
 * start() launched, and it runs again from a shutdown hook. Tests drive the screens through the
 * static helpers, which run Swing work on the event thread and read private fields by reflection.
 * present(), tape() and serverLog() reach the stubs through the card, tape and log files in RUN.
 */
package zenbenor;

import zenbenor.log.Logger;
import zenbenor.operator.configuration.Configuration;
import zenbenor.operator.frames.ManagerFrames;
import zenbenor.operator.tcp.SSAction;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Starts the stand-ins of stubs/ for a test class (the server on a free port, the fiscal register
 * and the card reader on the ptys run/ttyFR and run/ttyReader) and builds the settings, logger,
 * screens and actions list the way the program joins them.
 */
public class StandIns {
	public final Configuration cfg;
	public final Logger log;
	public final ManagerFrames mf;
	/**
	 * Copy-on-write, so one thread can iterate the list while another adds or removes entries
	 * without a ConcurrentModificationException.
	 */
	public final List<SSAction> actions = new CopyOnWriteArrayList<SSAction>();
	/**
	 * Every process that start() launched, in start order. The list is never cleared, so a second
	 * stop() walks it again, and destroy on a process that has already ended does nothing.
	 */
	private final List<Process> processes = new ArrayList<Process>();
	/** The folder of the ptys, logs and tape; the JVM's gnu.io.rxtx.SerialPorts names its two ptys. */
	public static final String RUN = System.getProperty("run.dir", "run");
	/**
	 * Receives the server's merged output. Its first byte is also the sign, awaited by the
	 * constructor, that the server is up.
	 */
	private final File serverLog = new File(RUN, "server.log");
	private final File tape = new File(RUN, "tape.txt");
	public final File card = new File(RUN, "card");
	public final File noPaper = new File(RUN, "nopaper");

	/** reader: 1 STX/ETX or 2 Mifare; fr: "kasbi" or "shtrih"; server false leaves it stopped. */
	public StandIns(int readerType, String frType, boolean server) throws Exception {
		// Registered first, so the children are ended even if a test aborts before calling stop().
		Runtime.getRuntime().addShutdownHook(new Thread(this::stop));
		new File(RUN).mkdirs();
		File fr = new File(RUN, "ttyFR"), reader = new File(RUN, "ttyReader");
		// Files left from an earlier run are removed, so the existence and length checks below
		// cannot pass on old files, and no old card or paper-out flag reaches the new stubs.
		for (File f : new File[] { serverLog, tape, card, noPaper, fr, reader })
			f.delete();
		int port;
		// Binding port 0 asks the system for a free port. The socket is closed before the server
		// starts, so the server can bind that number.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File props = new File(RUN, "test.properties");
		try (FileWriter w = new FileWriter(props, StandardCharsets.UTF_8)) {
			// FrType maps "shtrih" to 2 and any other type to 1. The reader and register addresses
			// are the pty links made below.
			w.write("KioskId=1\nServerHost=127.0.0.1\nServerPort=" + port + "\nHall=1\nScreenWidth=1024\nScreenHeight=768\n"
					+ "Reader=" + readerType + "\nCardReaderAddress=" + reader + "\nFrType=" + (frType.equals("shtrih") ? 2 : 1)
					+ "\nFrAddress=" + fr + "\nFrPassword=30\nLogFile=" + RUN + "/operator.log\n");
		}
		cfg = new Configuration(props.getPath());
		log = new Logger(cfg.LogFile);
		if (server)
			start(serverLog, "java", "stubs/StorageServer.java", "" + port, "stubs/storage.txt");
		// socat makes a pty linked at run/ttyFR and runs the register stub on its other end,
		// handing it the tape file to print to and the paper flag file.
		start(new File(RUN, "fr.log"), "socat", "pty,raw,echo=0,link=" + fr,
				"EXEC:java stubs/FiscalRegister.java " + frType + " " + tape + " " + noPaper);
		start(new File(RUN, "reader.log"), "socat", "pty,raw,echo=0,link=" + reader,
				"EXEC:java stubs/CardReader.java " + readerType + " " + card);
		// Waits up to 20 s for both pty links and, when a server was started, for its first
		// output.
		waitFor(() -> fr.exists() && reader.exists()
				&& (!server || serverLog.length() > 0), 20000);
		// The links can exist before the java stubs behind them have started, so a fixed pause
		// follows.
		Thread.sleep(1500);
		// A lambda cannot assign a local, so the frame is passed out through a one-element array.
		// invokeAndWait builds it on the event thread and returns only afterwards, so mf is set
		// here.
		ManagerFrames[] m = new ManagerFrames[1];
		SwingUtilities.invokeAndWait(() -> m[0] = new ManagerFrames(cfg));
		mf = m[0];
	}

	private void start(File out, String... command) throws Exception {
		// Errors are merged into the same file, and the redirect replaces any earlier content of
		// that file.
		processes.add(new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start());
	}

	public void stop() {
		for (Process p : processes) {
			// Descendants are listed before the parent is destroyed, since a process whose parent
			// has ended is no longer found among that parent's descendants; for socat these are
			// the java stubs. Waiting for every one to exit frees the pty names for the next
			// instance.
			List<ProcessHandle> children = p.descendants().toList();
			children.forEach(ProcessHandle::destroy);
			p.destroy();
			children.forEach(h -> h.onExit().join());
			p.onExit().join();
		}
	}

	/** Presents a card to the stand-in reader, after the reader's debounce window since its start. */
	public void present(String id) throws Exception {
		Thread.sleep(1200);
		// Writes the id and a newline to the file that the reader stub was given.
		Files.writeString(card.toPath(), id + "\n");
	}

	public String serverLog() throws Exception {
		// Throws when no server was started, since the constructor deleted the log file and
		// nothing wrote it again.
		return Files.readString(serverLog.toPath(), StandardCharsets.UTF_8);
	}

	public String tape() throws Exception {
		// Empty until the register stub has printed something.
		return tape.exists() ? Files.readString(tape.toPath(), StandardCharsets.UTF_8) : "";
	}

	/** A port on this machine where no server listens. */
	public static int closedPort() throws Exception {
		// Nothing listens on the port once the socket closes, unless another process binds it in
		// between.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public static void waitFor(BooleanSupplier condition, long millis) throws Exception {
		// The condition is checked before the deadline, so one that is already true returns at
		// once. Otherwise it is polled every 100 ms, and an AssertionError fails the test once
		// millis have passed.
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(100);
		}
	}

	/** Presses a screen's button, as its click does, on the event thread. */
	public static void press(Object panel, String name) throws Exception {
		// Runs the handler on the event thread and waits for it; work the handler passes to other
		// threads may still be running on return. A panel that is not a ManagerEvents throws
		// ClassCastException.
		SwingUtilities.invokeAndWait(() -> ((zenbenor.manager.ManagerEvents) panel).activateManagerItem(name));
	}

	/** The panel a frame holds. */
	@SuppressWarnings("unchecked")
	public static <T> T panel(JFrame frame) {
		// Takes the content pane's first component, which is where these frames hold their panel.
		return (T) frame.getContentPane().getComponent(0);
	}

	/** The newest shown frame holding a panel of that class, or null. */
	public static <T> T shown(Class<T> type) {
		// getFrames lists frames in creation order, so walking backwards finds the newest.
		// isDisplayable skips disposed frames, so a closed screen counts as gone.
		for (int i = JFrame.getFrames().length - 1; i >= 0; i--) {
			java.awt.Frame f = JFrame.getFrames()[i];
			if (f.isDisplayable() && f instanceof JFrame) {
				Container c = ((JFrame) f).getContentPane();
				if (c.getComponentCount() > 0 && type.isInstance(c.getComponent(0)))
					return type.cast(c.getComponent(0));
			}
		}
		return null;
	}

	/** A private field of a screen, for what it only draws. */
	public static Object field(Object o, String name) {
		try {
			// Looks only at fields declared by the object's own class, not at inherited ones.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** A touch on a label: the pointer enters, presses and releases, on the event thread. */
	public static void touch(Component c) {
		// Sends entered, pressed and released at (5,5) with button 1, straight to the component's
		// listeners. No MOUSE_CLICKED is sent, so only listeners on these three events react.
		Runnable r = () -> {
			for (int id : new int[] { MouseEvent.MOUSE_ENTERED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
				c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
		};
		try {
			// invokeAndWait throws an Error when called on the event thread, so there the events
			// are run directly.
			if (SwingUtilities.isEventDispatchThread())
				r.run();
			else
				SwingUtilities.invokeAndWait(r);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The texts of the labels a screen holds. */
	public static List<String> texts(Container c) {
		// Only direct children that are visible JLabels count, in component order; labels inside
		// nested containers are not read.
		List<String> t = new ArrayList<String>();
		for (Component x : c.getComponents())
			if (x instanceof javax.swing.JLabel && x.isVisible())
				t.add(((javax.swing.JLabel) x).getText());
		return t;
	}
}
