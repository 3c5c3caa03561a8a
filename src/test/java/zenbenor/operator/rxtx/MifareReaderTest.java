package zenbenor.operator.rxtx;

import static org.junit.Assert.*;

import zenbenor.StandIns;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Reader 2: the Mifare command/reply frames. */
public class MifareReaderTest {
	static StandIns s;
	static RxtxClass rx;
	static LinkedBlockingQueue<String> cards = new LinkedBlockingQueue<String>();

	@BeforeClass
	public static void start() throws Exception {
		s = new StandIns(2, "kasbi", false);
		rx = new RxtxClass(s.cfg, cards::add, s.log);
		rx.Start();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (rx != null)
			rx.Stop();
		s.stop();
	}

	@Test
	public void cardUidIsDelivered() throws Exception {
		// FD, FE and FF come escaped in the reply
		s.present("FDFEFF01");
		assertEquals("FDFEFF01", cards.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void requestIsFramedWithCrcAndEscapes() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The empty input gives no reply; rx.new is needed because MifareReader is an inner class
		// of RxtxClass.
		RxtxClass.MifareReader r = rx.new MifareReader(new ByteArrayInputStream(new byte[0]), out);
		r.BlinkColor = 0xfd;
		r.BlinkCount = 0xfe;
		r.PostColor = 0xff;
		assertFalse(r.Led()); // no reply
		// 00, frame id 1, LED 07, FD FE FF, then CRC-16/X-25 0x31C1 low byte first; FD..FE around
		assertArrayEquals(bytes(0xfd, 0x00, 0x01, 0x07, 0xff, 0x02, 0xff, 0x01, 0xff, 0x00, 0xc1, 0x31, 0xfe),
				out.toByteArray());
	}

	@Test
	public void failedWriteAfterASuccessIsNoSuccess() throws Exception {
		RxtxClass.MifareReader r = rx.new MifareReader(new ByteArrayInputStream(new byte[0]), new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				throw new IOException("reader unplugged");
			}
		});
		r.ResultCode = 0; // left by the previous command
		// Led must return false when the write throws, even though ResultCode still reads 0 from
		// an earlier command.
		assertFalse(r.Led());
	}

	static byte[] bytes(int... v) {
		// Values above 0x7F wrap to negative bytes, as the stream writes them.
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			b[i] = (byte) v[i];
		return b;
	}
}
