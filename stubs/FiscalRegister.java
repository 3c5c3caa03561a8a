/*
 * Stand-in for the fiscal register device (a Kasbi or a Shtrih-M register on a serial line).
 * Not a rebuild of the device: a plain stand-in that answers the frames the drivers
 * zenbenor.kasbi.Kasbifr and zenbenor.kasbi.ShtrihMfr send, keeps a little state and writes
 * what would be printed to a tape file.
 *
 *   java stubs/FiscalRegister.java kasbi|shtrih TAPEFILE [PAPERFLAG]
 *
 * Reads the port bytes on stdin and answers on stdout; run it on the other side of a pty:
 *   socat pty,raw,echo=0,link=run/ttyFR EXEC:"java stubs/FiscalRegister.java kasbi run/tape.txt"
 * The shift starts open (session 1). While the flag file (default run/nopaper) exists, a check
 * close or a report stops for paper: Kasbi advanced mode 2, Shtrih sub-mode 2 (3 once the flag is
 * gone); the continue-print command resumes it once the flag is removed.
 * Tape: one UTF-8 line per event, "yyyy-MM-dd HH:mm:ss EVENT details", amounts in kopecks.
 */
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FiscalRegister {
	static InputStream in = new BufferedInputStream(new FileInputStream(FileDescriptor.in));
	static OutputStream out = new FileOutputStream(FileDescriptor.out);
	static PrintWriter tape;
	static File paperFlag;
	static boolean kasbi;

	// Session, document and check numbers wrap after this.
	static int maxNumber = 9999;
	static boolean shiftOpen = true, checkOpen = false, stopped = false;
	static int session = 1, docNumber = 0, checkNumber = 0, checkType = 0;
	static long checkSum = 0;
	static int checkItems = 0;

	public static void main(String[] args) throws Exception {
		if (args.length < 2 || !(args[0].equals("kasbi") || args[0].equals("shtrih"))) {
			System.err.println("usage: java FiscalRegister.java kasbi|shtrih TAPEFILE [PAPERFLAG]");
			System.exit(2);
		}
		kasbi = args[0].equals("kasbi");
		tape = new PrintWriter(new OutputStreamWriter(new FileOutputStream(args[1], true), StandardCharsets.UTF_8), true);
		paperFlag = new File(args.length > 2 ? args[2] : "run/nopaper");
		if (kasbi) kasbiLoop(); else shtrihLoop();
	}

	static int read() throws IOException {
		int b = in.read();
		if (b < 0) System.exit(0);
		return b;
	}

	static byte[] read(int n) throws IOException {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) b[i] = (byte) read();
		return b;
	}

	static void print(String line) {
		tape.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + line);
	}

	static int next(int n) {
		return n >= maxNumber ? 1 : n + 1;
	}

	static boolean noPaper() {
		return paperFlag.exists();
	}

	// A check or report has been printed: it stops for paper while the flag file exists.
	static void paperStop() {
		if (noPaper()) {
			stopped = true;
			print("PAPER STOP");
		}
	}

	static void openShift() {
		if (!shiftOpen) {
			shiftOpen = true;
			session = next(session);
			print("SHIFT OPEN session=" + session);
		}
	}

	static void openCheck(int type) {
		openShift();
		checkOpen = true;
		checkType = type;
		checkSum = 0;
		checkItems = 0;
	}

	static void register(String kind, String text, int qty, int price, int section) {
		checkSum += (long) qty * price / 1000;
		checkItems++;
		print(kind + " " + text.trim() + " qty=" + qty + " price=" + price + " section=" + section);
	}

	static int closeCheck(long cash) {
		long change = Math.max(0, cash - checkSum);
		checkOpen = false;
		checkNumber = next(checkNumber);
		docNumber = next(docNumber);
		print("CLOSE CHECK type=" + (checkType == 2 ? "return" : "sale") + " sum=" + checkSum + " cash=" + cash
				+ " change=" + change + " session=" + session + " doc=" + docNumber + " check=" + checkNumber);
		paperStop();
		return (int) change;
	}

	static void cancelCheck() {
		if (checkItems > 0) print("CANCEL CHECK");
		checkOpen = false;
	}

	static void report(boolean z) {
		docNumber = next(docNumber);
		print((z ? "Z REPORT" : "X REPORT") + " session=" + session);
		if (z) {
			shiftOpen = false;
			checkNumber = 0;
		}
		paperStop();
	}

	static void resume() {
		if (stopped && !noPaper()) {
			stopped = false;
			print("CONTINUE PRINT");
		}
	}

	// ---- Kasbi: request 00 FF 00 00 cmd len payload sum; answer cmd ~cmd result len payload sum ----

	static final int K_INVALIDMODE = 0x1a, K_INVALIDADVANCEDMODE = 0x13, K_NUMCOMMAND = 0x0c, K_CRC = 0x0e;

	static void kasbiLoop() throws IOException {
		int window = 0;
		while (true) {
			window = (window << 8) | read();
			if (window != 0x00ff0000) continue;
			window = -1;
			int cmd = read();
			int len = read();
			byte[] p = read(len);
			int crc = read();
			int sum = 0xff + cmd + len;
			for (byte b : p) sum += b;
			if (((~sum) & 0xff) != crc) kasbiAnswer(cmd, K_CRC, new byte[0]);
			else kasbiCommand(cmd, p);
		}
	}

	static void kasbiCommand(int cmd, byte[] p) throws IOException {
		ByteBuffer d = ByteBuffer.wrap(p).order(ByteOrder.BIG_ENDIAN);
		Charset cp866 = Charset.forName("866");
		boolean printing = cmd >= 0x06 && cmd <= 0x0d || cmd == 0x11 || cmd == 0x15 || cmd == 0x18 || cmd == 0x1a || cmd == 0x1b;
		if (printing && stopped) {
			kasbiAnswer(cmd, K_INVALIDADVANCEDMODE, new byte[0]);
			return;
		}
		switch (cmd) {
		case 0x01: // short state: mode, advanced mode, optical sensor
			kasbiAnswer(cmd, 0, new byte[] { (byte) (checkOpen ? 7 : shiftOpen ? 2 : 4), (byte) (stopped ? 2 : 0), 0 });
			return;
		case 0x0b: // open check
			if (checkOpen) break;
			openCheck(p[4]);
			kasbiAnswer(cmd, 0, kasbiNumbers(7, 1, 1));
			return;
		case 0x06: case 0x07: case 0x08: case 0x09: // sale, buy, return sale, return buy
			if (!checkOpen) break;
			String[] kinds = { "SALE", "BUY", "RETURN SALE", "RETURN BUY" };
			register(kinds[cmd - 6], new String(p, 25, 37, cp866), d.getInt(4), d.getInt(8), p[13]);
			byte[] a = kasbiNumbers(8, 1, 1);
			a[7] = (byte) checkItems;
			kasbiAnswer(cmd, 0, a);
			return;
		case 0x0c: { // close check
			if (!checkOpen) break;
			long cash = (long) d.getInt(4) + d.getInt(8) + d.getInt(12) + d.getInt(16);
			int change = closeCheck(cash);
			byte[] b = kasbiNumbers(11, 0, 0);
			ByteBuffer.wrap(b).putInt(7, change);
			kasbiAnswer(cmd, 0, b);
			return;
		}
		case 0x0d: // cancel check
			if (!checkOpen) break;
			cancelCheck();
			kasbiAnswer(cmd, 0, kasbiNumbers(7, 0, 0));
			return;
		case 0x11: // print string
			print("LINE " + new String(p, 4, 40, cp866).trim());
			kasbiAnswer(cmd, 0, new byte[0]);
			return;
		case 0x15: // service document
			docNumber = next(docNumber);
			print("SERVICE DOC");
			kasbiAnswer(cmd, 0, new byte[0]);
			return;
		case 0x18: case 0x1a: // department report, report without cleaning (X)
			report(false);
			kasbiAnswer(cmd, 0, new byte[0]);
			return;
		case 0x1b: // report with cleaning (Z)
			if (!shiftOpen || checkOpen) break;
			report(true);
			kasbiAnswer(cmd, 0, new byte[0]);
			return;
		case 0x13: // continue print
			resume();
			kasbiAnswer(cmd, 0, new byte[0]);
			return;
		case 0x14: case 0x36: // cut, activation printout
			kasbiAnswer(cmd, 0, new byte[0]);
			return;
		default:
			kasbiAnswer(cmd, K_NUMCOMMAND, new byte[0]);
			return;
		}
		kasbiAnswer(cmd, K_INVALIDMODE, new byte[0]);
	}

	// Session, operator, document and check number (high byte first), padded to len bytes.
	// While a check is open, the numbers are those it will get.
	static byte[] kasbiNumbers(int len, int docAhead, int checkAhead) {
		ByteBuffer b = ByteBuffer.allocate(len);
		b.putShort((short) session).put((byte) 1);
		b.putShort((short) (docAhead > 0 ? next(docNumber) : docNumber));
		b.putShort((short) (checkAhead > 0 ? next(checkNumber) : checkNumber));
		return b.array();
	}

	static void kasbiAnswer(int cmd, int result, byte[] payload) throws IOException {
		byte[] a = new byte[payload.length + 5];
		a[0] = (byte) cmd;
		a[1] = (byte) ~cmd;
		a[2] = (byte) result;
		a[3] = (byte) payload.length;
		System.arraycopy(payload, 0, a, 4, payload.length);
		int sum = 0;
		for (int i = 0; i < a.length - 1; i++) sum += a[i];
		a[a.length - 1] = (byte) ~sum;
		out.write(a);
		out.flush();
	}

	// ---- Shtrih-M: request STX len cmd password(4) data xor; ACK, then STX len cmd error data xor ----

	static final int S_PAPERABSENT = 0x6b, S_WAITCONTINUE = 0x58, S_INVALIDMODE = 0x73, S_CHECKOPEN = 0x4a, S_UNKNOWN = 0x37;

	static void shtrihLoop() throws IOException {
		while (true) {
			if (read() != 0x02) continue; // also skips the ACK the driver sends after each answer
			int len = read();
			byte[] body = read(len);
			int crc = read();
			int x = len;
			for (byte b : body) x ^= b & 0xff;
			if (x != crc || len < 5) {
				out.write(0x15);
				out.flush();
				continue;
			}
			out.write(0x06);
			out.flush();
			byte[] p = new byte[len - 5];
			System.arraycopy(body, 5, p, 0, p.length);
			// The four password bytes that follow the command byte are dropped and never checked
			// in this stub, unlike a Shtrih-M register, which answers an error for a wrong
			// operator password.
			shtrihCommand(body[0] & 0xff, p);
		}
	}

	static void shtrihCommand(int cmd, byte[] p) throws IOException {
		ByteBuffer d = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
		Charset cp1251 = Charset.forName("windows-1251");
		byte[] none = new byte[0];
		byte[] operator = { 30 };
		int mode = checkOpen ? 8 : shiftOpen ? 2 : 4;
		int subMode = stopped ? (noPaper() ? 2 : 3) : 0;
		boolean printing = cmd == 0x17 || cmd == 0x29 || cmd == 0x40 || cmd == 0x41 || cmd >= 0x80 && cmd <= 0x8d;
		if (printing && stopped) {
			shtrihAnswer(cmd, noPaper() ? S_PAPERABSENT : S_WAITCONTINUE, none);
			return;
		}
		switch (cmd) {
		case 0x10: { // short state: operator, flags(2), mode, sub-mode, ...
			// Only the operator, mode and sub-mode are filled here; a Shtrih-M register also
			// reports its flags and other state fields, which this stub leaves at zero.
			byte[] a = new byte[14];
			a[0] = 30;
			a[3] = (byte) mode;
			a[4] = (byte) subMode;
			shtrihAnswer(cmd, 0, a);
			return;
		}
		case 0x11: { // full state: document number at 12-13, mode 16, sub-mode 17, session 37-38
			// Apart from the operator, document number, mode, sub-mode and session, every field of
			// the full state stays zero in this stub, while a Shtrih-M register reports its real
			// values.
			ByteBuffer a = ByteBuffer.allocate(46).order(ByteOrder.LITTLE_ENDIAN);
			a.put(0, (byte) 30);
			a.putShort(12 - 3, (short) docNumber);
			a.put(16 - 3, (byte) mode);
			a.put(17 - 3, (byte) subMode);
			a.putShort(37 - 3, (short) session);
			shtrihAnswer(cmd, 0, a.array());
			return;
		}
		case 0x13: // beep
			shtrihAnswer(cmd, 0, operator);
			return;
		case 0x17: // print string
			print("LINE " + new String(p, 1, 40, cp1251).trim());
			shtrihAnswer(cmd, 0, operator);
			return;
		case 0x29: // feed
			print("FEED lines=" + p[1]);
			shtrihAnswer(cmd, 0, operator);
			return;
		case 0x40: // X report
			report(false);
			shtrihAnswer(cmd, 0, operator);
			return;
		case 0x41: // Z report
			if (!shiftOpen || checkOpen) break;
			report(true);
			shtrihAnswer(cmd, 0, operator);
			return;
		case 0x8d: // open check
			if (checkOpen) {
				shtrihAnswer(cmd, S_CHECKOPEN, none);
				return;
			}
			openCheck(p[0]);
			shtrihAnswer(cmd, 0, operator);
			return;
		case 0x80: case 0x81: case 0x82: case 0x83: { // sale, buy, return sale, return buy
			String[] kinds = { "SALE", "BUY", "RETURN SALE", "RETURN BUY" };
			if (!checkOpen) openCheck(cmd - 0x80);
			// On a Shtrih-M the quantity and the price are 5-byte little-endian amounts (at
			// offsets 0 and 5). This stub reads only their low four bytes.
			register(kinds[cmd - 0x80], new String(p, 15, 40, cp1251), d.getInt(0), d.getInt(5), p[10]);
			shtrihAnswer(cmd, 0, operator);
			return;
		}
		case 0x85: { // close check: operator, change (5 bytes)
			if (!checkOpen) break;
			// Each of the four payment sums is a 5-byte amount on a Shtrih-M. This stub adds only
			// the low four bytes of each one.
			long cash = (long) d.getInt(0) + d.getInt(5) + d.getInt(10) + d.getInt(15);
			int change = closeCheck(cash);
			ByteBuffer a = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN);
			a.put((byte) 30).putInt(change);
			shtrihAnswer(cmd, 0, a.array());
			return;
		}
		case 0x88: // cancel check
			if (!checkOpen) break;
			cancelCheck();
			shtrihAnswer(cmd, 0, operator);
			return;
		case 0xb0: // continue print
			resume();
			shtrihAnswer(cmd, stopped ? S_PAPERABSENT : 0, none);
			return;
		default:
			shtrihAnswer(cmd, S_UNKNOWN, none);
			return;
		}
		shtrihAnswer(cmd, S_INVALIDMODE, none);
	}

	static void shtrihAnswer(int cmd, int error, byte[] data) throws IOException {
		byte[] a = new byte[data.length + 5];
		a[0] = 0x02;
		a[1] = (byte) (data.length + 2);
		a[2] = (byte) cmd;
		a[3] = (byte) error;
		System.arraycopy(data, 0, a, 4, data.length);
		int x = 0;
		for (int i = 1; i < a.length - 1; i++) x ^= a[i];
		a[a.length - 1] = (byte) x;
		out.write(a);
		out.flush();
	}
}
