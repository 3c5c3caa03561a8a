package zenbenor.operator.rxtx;

import static org.junit.Assert.*;

import zenbenor.StandIns;

import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Reader 1: STX id ETX frames from the stand-in reader, and the debounce of repeated frames. */
public class StxEtxReaderTest {
	static StandIns s;
	static RxtxClass rx;
	static LinkedBlockingQueue<String> cards = new LinkedBlockingQueue<String>();

	@BeforeClass
	public static void start() throws Exception {
		s = new StandIns(1, "kasbi", false);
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
	public void cardIsDelivered() throws Exception {
		// The queue is shared by all tests, so ids left over from earlier tests are removed first.
		cards.clear();
		s.present("A1B2C3D4");
		assertEquals("A1B2C3D4", cards.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void readerStartedAgainAfterStopDeliversCards() throws Exception {
		// Stop and then Start on the same instance must deliver cards again.
		rx.Stop();
		rx.Start();
		cards.clear();
		s.present("A1B2C3D5");
		assertEquals("A1B2C3D5", cards.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void repeatWithinWindowAndShortIdsAreDropped() throws Exception {
		cards.clear();
		s.present("C0C0C001");
		assertEquals("C0C0C001", cards.poll(5, TimeUnit.SECONDS));
		long accepted = System.currentTimeMillis();
		feed("C0C0C002"); // within timeOutRead of the first: dropped
		// Sleeps until 300 ms after the window that started when the first card was accepted.
		Thread.sleep(accepted + rx.timeOutRead + 300 - System.currentTimeMillis());
		feed("Z"); // one character: dropped, and the window is not restarted
		feed("C0C0C003"); // after the window: passes
		// Only C0C0C003 arrives, so C0C0C002 and "Z" were never queued.
		assertEquals("C0C0C003", cards.poll(3, TimeUnit.SECONDS));
	}

	/** Hands one more id to the stand-in reader once it has taken the previous one. */
	static void feed(String id) throws Exception {
		// Waits until the previous id has been taken so it is not overwritten, and waits again
		// afterwards so the reader has the new id before the test goes on timing.
		StandIns.waitFor(() -> !s.card.exists(), 3000);
		Files.writeString(s.card.toPath(), id + "\n");
		StandIns.waitFor(() -> !s.card.exists(), 3000);
	}
}
