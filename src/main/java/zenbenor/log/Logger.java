/*
 * All three log methods end in write. It builds one line and appends it to fileName, opening and
 * closing the file for each entry, so nothing stays open between calls.
 */
package zenbenor.log;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends one entry per call to the log file named in the settings: the time, the class and
 * method of the caller (taken from the Throwable made at the call site), then the text or the
 * stack trace. An error entry is marked with ERROR.
 */
public class Logger {
	private String fileName;

	public Logger(String fileName) {
		this.fileName = fileName;
	}

	public void log(Throwable place, String text) {
		write(place, text, false);
	}

	public void log(Throwable place, String text, boolean error) {
		write(place, text, error);
	}

	public void log(Throwable place, Exception ex) {
		java.io.StringWriter trace = new java.io.StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		write(place, trace.toString(), true);
	}

	/**
	 * Synchronized so that entries from the Swing thread and the state thread come out as whole
	 * lines in call order.
	 */
	private synchronized void write(Throwable place, String text, boolean error) {
		StackTraceElement[] st = place.getStackTrace();
		// st[0] is the frame where the caller created the Throwable, which is the calling method.
		String caller = st.length > 0 ? st[0].getClassName() + "." + st[0].getMethodName() : "";
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + caller + ": "
				+ (error ? "ERROR " : "") + text;
		try (PrintWriter out = new PrintWriter(new FileWriter(fileName, true))) {
			out.println(line);
		} catch (Exception e) {
			System.err.println(line);
		}
	}
}
