/*
 * Stand-in for the card reader device on a serial line. Not a rebuild of the device: a plain
 * stand-in that delivers card ids the way zenbenor.operator.rxtx.RxtxClass reads them.
 *
 *   java stubs/CardReader.java 1|2 [CARDFILE]
 *
 * Reads the port bytes on stdin and answers on stdout; run it on the other side of a pty:
 *   socat pty,raw,echo=0,link=run/ttyReader EXEC:"java stubs/CardReader.java 1 run/card"
 * A card is presented with `echo A1B2C3D4 > run/card`: the id is taken and the file deleted.
 * Reader 1 sends STX id ETX at once. Reader 2 answers the Mifare reader frames and hands the id
 * (hex, an even number of digits) to the next activate-idle-A command as the card UID.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class CardReader {
	static InputStream in = new BufferedInputStream(new FileInputStream(FileDescriptor.in));
	static OutputStream out = new FileOutputStream(FileDescriptor.out);
	static File cardFile;
	static boolean readerOn = false;

	public static void main(String[] args) throws Exception {
		if (args.length < 1 || !(args[0].equals("1") || args[0].equals("2"))) {
			System.err.println("usage: java CardReader.java 1|2 [CARDFILE]");
			System.exit(2);
		}
		cardFile = new File(args.length > 1 ? args[1] : "run/card");
		if (args[0].equals("1")) serialReader(); else mifareReader();
	}

	// The id in the card file, or null; the file is deleted once an id is taken.
	static String takeCard() throws IOException {
		if (!cardFile.exists()) return null;
		String id = new String(Files.readAllBytes(cardFile.toPath()), StandardCharsets.UTF_8).trim();
		if (id.isEmpty()) return null;
		cardFile.delete();
		System.err.println("card " + id);
		return id;
	}

	static void serialReader() throws Exception {
		Thread drain = new Thread(() -> {
			try {
				while (in.read() >= 0) ;
			} catch (IOException e) {
			}
			System.exit(0);
		});
		drain.setDaemon(true);
		drain.start();
		while (true) {
			String id = takeCard();
			if (id != null) {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				b.write(2);
				b.write(id.getBytes(StandardCharsets.US_ASCII));
				b.write(3);
				out.write(b.toByteArray());
				out.flush();
			}
			Thread.sleep(100);
		}
	}

	static int read() throws IOException {
		int b = in.read();
		if (b < 0) System.exit(0);
		return b;
	}

	// Request: FD, escaped(00 id cmd data crc-lo crc-hi), FE; 0xFF 0/1/2 stands for FF/FE/FD.
	static void mifareReader() throws IOException {
		while (true) {
			if (read() != 0xfd) continue;
			ByteArrayOutputStream f = new ByteArrayOutputStream();
			for (int b = read(); b != 0xfe; b = read()) {
				if (b == 0xff) b = new int[] { 0xff, 0xfe, 0xfd }[read() & 3];
				f.write(b);
			}
			byte[] r = f.toByteArray();
			if (r.length < 5) continue;
			mifareCommand(r[1] & 0xff, r[2] & 0xff);
		}
	}

	static void mifareCommand(int id, int cmd) throws IOException {
		byte[] none = new byte[0];
		switch (cmd) {
		case 0x0e: // state: byte 0 mode and rates, byte 1 bit 7 reader on
			mifareAnswer(id, cmd, 0, new byte[] { 0, (byte) (readerOn ? 0x80 : 0) });
			return;
		case 0x10: // MFRC on
			readerOn = true;
			mifareAnswer(id, cmd, 0, none);
			return;
		case 0x43: { // activate idle A: ATQ (2), SAK, UID length, UID with its last byte first
			String card = takeCard();
			if (card != null && !card.matches("([0-9A-Fa-f]{2})+")) {
				System.err.println("card id must be hex digits in pairs: " + card);
				card = null;
			}
			if (card == null) {
				mifareAnswer(id, cmd, 1, none);
				return;
			}
			int n = card.length() / 2;
			byte[] a = new byte[4 + n];
			a[0] = 0x04;
			a[2] = 0x08;
			a[3] = (byte) n;
			for (int i = 0; i < n; i++)
				a[4 + i] = (byte) Integer.parseInt(card.substring(2 * (n - 1 - i), 2 * (n - i)), 16);
			mifareAnswer(id, cmd, 0, a);
			return;
		}
		case 0x05: case 0x07: case 0x1d: case 0x20: case 0x51: // sound, LED, halt, RF off/on, RF mode
			mifareAnswer(id, cmd, 0, none);
			return;
		default:
			mifareAnswer(id, cmd, 1, none);
		}
	}

	// Answer: FD 00, escaped(id cmd result data crc-lo crc-hi), FE; the CRC covers 00 to the data.
	static void mifareAnswer(int id, int cmd, int result, byte[] data) throws IOException {
		byte[] a = new byte[data.length + 6];
		a[1] = (byte) id;
		a[2] = (byte) cmd;
		a[3] = (byte) result;
		System.arraycopy(data, 0, a, 4, data.length);
		int crc = crc(a, a.length - 2);
		a[a.length - 2] = (byte) crc;
		a[a.length - 1] = (byte) (crc >> 8);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(0xfd);
		b.write(0);
		for (int i = 1; i < a.length; i++) {
			int c = a[i] & 0xff;
			if (c >= 0xfd) {
				b.write(0xff);
				b.write(0xff - c);
			} else b.write(c);
		}
		b.write(0xfe);
		out.write(b.toByteArray());
		out.flush();
	}

	// Inverted CRC-16, reflected polynomial 0x8408, start 0xFFFF.
	static int crc(byte[] a, int end) {
		int crc = 0xffff;
		for (int i = 0; i < end; i++) {
			crc ^= a[i] & 0xff;
			for (int k = 0; k < 8; k++) crc = (crc & 1) != 0 ? (crc >> 1) ^ 0x8408 : crc >> 1;
		}
		return ~crc & 0xffff;
	}
}
