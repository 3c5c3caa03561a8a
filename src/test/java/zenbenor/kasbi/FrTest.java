/*
 * Runs each register driver through Fr against the register stub on its pty and checks what
 * reached the tape, including a paper-out stop and the resumption after it. Two tests reach
 * private inner classes by reflection: one feeds a reply to the Kasbi close-check parser, and the
 * other builds a registration frame from each driver and recomputes its checksum. Each printing
 * test makes its own StandIns and stops it in finally.
 */
package zenbenor.kasbi;

import static org.junit.Assert.*;

import zenbenor.StandIns;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** Both register drivers print a document through Fr, and compute their frame checksums by their rules. */
public class FrTest {

	/** Prints a sale, then one that runs out of paper, through Fr on a register stand-in of that type (one stand-in at a time: they share the pty names). */
	private void printOn(String type, String numbers) throws Exception {
		StandIns s = new StandIns(1, type, false);
		try {
			// Built from the settings that StandIns wrote, so it talks to the stub's pty.
			Fr fr = new Fr(s.cfg.FrAddress, s.cfg.FrType, s.cfg.FrPassword);
			// The tape below must show sum=10000 and, with 20000 given as cash, change=10000,
			// which is 20000 − 10000.
			int code = fr.printDoc(new ArrayList<String>(Arrays.asList("Ячейка: 5")), "Оплата хранения клади 2 ч.",
					5000, 2000, 20000, false, 3);
			assertEquals(fr.ERR_OK(), code);
			String tape = s.tape();
			assertTrue(tape, tape.contains("LINE Ячейка: 5"));
			assertTrue(tape, tape.contains("SALE Оплата хранения клади 2 ч. qty=2000 price=5000 section=3"));
			// (?s) lets .* span lines. The format puts the driver's check number into the kasbi
			// pattern and its document number into the shtrih one; the other number matches any
			// digits.
			assertTrue(tape, tape.matches("(?s).*CLOSE CHECK type=sale sum=10000 cash=20000 change=10000 session=" + fr.Session()
					+ String.format(numbers, fr.CheckNumber()) + "\n.*"));

			// Paper runs out during the receipt: the register stops and the rest prints once paper is back.
			s.noPaper.createNewFile();
			code = fr.printDoc(new ArrayList<String>(), "Оплата хранения клади 2 ч.", 5000, 2000, 10000, false, 3);
			assertEquals(fr.ERR_NEED_COUNTINUEPRINT(), code);
			assertTrue(s.tape().endsWith("PAPER STOP\n"));
			s.noPaper.delete();
			// With the flag file gone, ContinuePrint must succeed and the stub records the
			// resumption.
			assertTrue(fr.ContinuePrint());
			assertTrue(s.tape().endsWith("CONTINUE PRINT\n"));
		} finally {
			s.stop();
		}
	}

	@Test
	public void kasbiPrintsDocument() throws Exception {
		printOn("kasbi", " doc=\\d+ check=%d");
	}

	@Test
	public void shtrihPrintsDocument() throws Exception {
		// The Shtrih-M driver reads its check number from the document counter.
		printOn("shtrih", " doc=%d check=\\d+");
	}

	@Test
	public void kasbiOpenCheckRefusedByTheRegisterFails() throws Exception {
		StandIns s = new StandIns(1, "kasbi", false);
		try {
			Kasbifr k = new Kasbifr();
			k.PortName = s.cfg.FrAddress;
			k.Password = s.cfg.FrPassword;
			assertTrue(k.OpenCheck());
			// ResultCode keeps the register's refusal of the second open.
			assertFalse(k.OpenCheck()); // a check is open already
			assertEquals(Kasbifr.ERR_INVALIDMODE, k.ResultCode);
			assertTrue(k.CancelCheck());
		} finally {
			s.stop();
		}
	}

	@Test
	public void kasbiReadsNumbersAndChangeAsUnsignedBytes() throws Exception {
		Kasbifr k = new Kasbifr();
		// CloseCheckPacket is a non-static inner class, so its constructor takes the Kasbifr whose
		// fields parse fills.
		Class<?> c = Class.forName(Kasbifr.class.getName() + "$CloseCheckPacket");
		Constructor<?> ctor = c.getDeclaredConstructor(Kasbifr.class);
		ctor.setAccessible(true);
		Method parse = c.getDeclaredMethod("parse", byte[].class, int.class, int.class);
		parse.setAccessible(true);
		// Several bytes have the high bit set, and read as signed they would give negative parts.
		// For example, 0x01 and 0xf4 read as unsigned give 256 + 244 = 500, the Change expected
		// below.
		byte[] answer = { 0x00, (byte) 0x81, 1, 0x00, (byte) 0x80, 0x01, (byte) 0xff, 0x00, 0x00, 0x01, (byte) 0xf4 };
		parse.invoke(ctor.newInstance(k), answer, 0, answer.length);
		assertEquals(129, k.Session);
		assertEquals(128, k.DocNumber);
		assertEquals(511, k.CheckNumber);
		assertEquals(500, k.Change);
	}

	/** The bytes the driver's private packet class puts on the line. */
	private static byte[] frame(Object driver, String packet, int cmd) throws Exception {
		// The packet's constructor takes the driver and the command. getOutBuffer is declared on
		// the packet's superclass, and only the bytes up to the buffer's limit are copied.
		Class<?> c = Class.forName(driver.getClass().getName() + "$" + packet);
		Constructor<?> k = c.getDeclaredConstructor(driver.getClass(), int.class);
		k.setAccessible(true);
		Object p = k.newInstance(driver, cmd);
		Method m = c.getSuperclass().getDeclaredMethod("getOutBuffer");
		m.setAccessible(true);
		ByteBuffer b = (ByteBuffer) m.invoke(p);
		return Arrays.copyOf(b.array(), b.limit());
	}

	@Test
	public void frameChecksumsFollowTheDriversRules() throws Exception {
		// Kasbi: 00 FF 00 00 cmd len payload sum, sum = low byte of ~(sum of all bytes before it).
		Kasbifr k = new Kasbifr();
		// Set before the frame is built, because the packet reads these values from the driver.
		k.Password = 30;
		k.Quantity = 1000;
		k.Price = 123456;
		k.Section = 1;
		k.Caption = "Оплата хранения клади 2 ч.";
		byte[] f = frame(k, "RegistratePacket", 0x06);
		assertEquals(62 + 7, f.length);
		int sum = 0;
		// Every byte but the last is summed as unsigned. ~sum cast to byte keeps the low eight
		// bits, so a sum of 0x1234 gives 0xCB.
		for (int i = 0; i < f.length - 1; i++)
			sum += f[i] & 0xff;
		assertEquals((byte) ~sum, f[f.length - 1]);

		// Shtrih-M: STX len cmd password data crc, crc = XOR from the length byte through the last data byte.
		ShtrihMfr s = new ShtrihMfr();
		s.Quantity = 1000;
		s.Price = 123456;
		s.Section = 1;
		s.Caption = "Оплата хранения клади 2 ч.";
		f = frame(s, "RegistratePacket", 0x80);
		// The first byte is 2 (STX). The length byte leaves out STX, itself and the crc, hence
		// length − 3.
		assertEquals(2, f[0]);
		assertEquals(f.length - 3, f[1]);
		int x = 0;
		// The XOR runs from index 1 up to the byte before the crc.
		for (int i = 1; i < f.length - 1; i++)
			x ^= f[i] & 0xff;
		assertEquals((byte) x, f[f.length - 1]);
	}
}
