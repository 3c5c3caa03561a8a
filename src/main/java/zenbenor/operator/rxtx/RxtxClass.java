/*
 * Opens the serial port named by the configuration at 9600 baud, 8 data bits, 1 stop bit and no
 * parity, then starts one background thread that reads card identifiers and hands each to the
 * RxtxEvents callback. cfg.Reader chooses the thread: a passive reader that collects bytes framed
 * by STX and ETX, or a polled reader that sends framed, CRC-checked command packets and parses the
 * replies. Both loops run while the shared work flag is true. Start resets the debounce time mark,
 * sets work and connects. Stop clears work, waits for the loop to notice, then closes the port.
 */
package zenbenor.operator.rxtx;

import zenbenor.log.Logger;
import zenbenor.operator.configuration.Configuration;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class RxtxClass {
    private CommPort commPort = null;
    /**
     * Time in milliseconds of the last card SerialReader delivered; a frame ending within
     * timeOutRead ms of it is dropped.
     */
    private long timeLabel = 0;
    public long timeOutRead = 1000;
    private Configuration cfg = null;
    private RxtxEvents action = null;
    /**
     * Polled by both reader loops after each sleep; Stop clears it to end the thread.
     */
    private Boolean work = true;
    private Thread threadWork;

    /**
     * Framing state for SerialReader, kept in fields so that a frame split across two read calls
     * is still joined into one identifier.
     */
    boolean begin = false;
    boolean end = false;
    private List<Byte> cardBuffer = new ArrayList<Byte>();

    private Logger log = null;

    public RxtxClass(Configuration config, RxtxEvents e, Logger log){
        this.log = log;
        this.cfg = config;
        this.action = e;
    }

    /**
     * Does not start a reader thread if the port is owned by someone else or is not a serial port.
     * Every exception is logged here and not passed to the caller.
     */
    void connect(String portName) throws Exception {
        try {
            CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(portName);
            if (portIdentifier.isCurrentlyOwned()) {
                String msg = "Error: Port is currently in use";
                System.out.println(msg);
                log.log(new Throwable(),msg);
            } else {
                // Waits up to 2000 ms for the port to become free, using this class's name as the
                // owner.
                commPort = portIdentifier.open(this.getClass().getName(), 2000);

                if (commPort instanceof SerialPort) {
                    SerialPort serialPort = (SerialPort) commPort;
                    // setup connection parameters
                    serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);

                    // get input & output streams
                    InputStream in = serialPort.getInputStream();
                    OutputStream out = serialPort.getOutputStream();

                    // A Reader value of 1 selects the STX/ETX reader; a value of 2 selects the
                    // command/response reader.
                    if(cfg.Reader == 1)
                        threadWork = new Thread(new SerialReader(in));

                    if(cfg.Reader == 2)
                        threadWork = new Thread(new MifareReader(in, out));

                    threadWork.start();

                } else {
                    String msg = "Error: Only serial ports are handled by this example.";
                    System.out.println(msg);
                    log.log(new Throwable(),msg);
                }
            }
        } catch (Exception e){
            log.log(new Throwable(),e);
        }
    }

    public class SerialReader implements Runnable
    {
        InputStream in;

        public SerialReader (InputStream in) {
            this.in = in;
        }

        public void run () {
            byte[] buffer = new byte[1024];
            int len = -1;
            try {
                while ( work ) {
                    // The 500 ms sleep lets bytes accumulate between reads; Stop waits 510 ms so
                    // that this loop can see work cleared.
                    Thread.sleep( 500 );
                    if(!work)
                        return;

                    // Checking available first means read never blocks while nothing has arrived.
                    if (in.available() > 0) {
                        len = in.read( buffer );
                        for(int i = 0; i < len; i++)
                        {
                            // card id is framed by STX (2) ... ETX (3)
                            if( !begin && !end &&  (buffer[i] == 2) )
                            {
                                begin = true;
                                cardBuffer.clear();
                            }

                            if( begin )
                            {
                                if(buffer[i] == 3)
                                {
                                    begin = false;
                                    end = true;
                                }
                                else if( buffer[i] != 2 )
                                    cardBuffer.add( buffer[i] );
                            }

                            // This runs on the same byte as the ETX, so a finished frame is
                            // handled before the next byte.
                            if( end )
                            {
                                long time = System.currentTimeMillis();
                                long dTime = time - timeLabel;
                                System.out.println("dTime=" + dTime + ", timeoutRead=" +timeOutRead);
                                // Debounce example with timeOutRead 1000 and the last card at
                                // t=5000: an ETX at 5800 gives dTime 800 and the frame is dropped,
                                // while an ETX at 6200 gives 1200 and the frame is delivered.
                                if (dTime > timeOutRead) {
                                    byte[] cbuf = new byte[cardBuffer.size()];
                                    for(int j = 0; j < cbuf.length; j++) {
                                        cbuf[j] = cardBuffer.get(j);
                                    }

                                    // The bytes are decoded with the platform default charset.
                                    String cardId = new String(cbuf, 0, cbuf.length);
                                    // Identifiers of zero or one character are discarded and do
                                    // not move timeLabel.
                                    if (cardId.length() > 1) {

                                        timeLabel = System.currentTimeMillis();

                                        System.out.println(cardId);

                                        // ReadCompleted runs on this reader thread, not on the
                                        // caller of Start.
                                        if (action != null)
                                            action.ReadCompleted(cardId);

                                    }
                                }

                                // The buffer is cleared whether the frame was delivered or
                                // dropped.
                                cardBuffer.clear();
                                end = false;
                            }
                        }
                    }
                }
            } catch ( Exception e ) {
                log.log(new Throwable(),e);
            }
        }
    }

    /**
     * Polls the reader with request packets and delivers the UID of each card it activates.
     */
    public class MifareReader implements Runnable {
        private InputStream inputStream;
        private OutputStream outputStream;
        private int frameID;

        /**
         * Count, BlinkColor, BlinkCount, PostColor and TimePeriod are read by the packet
         * constructors. ResultCode is set by ExecCommand, and the remaining fields are written by
         * the parse methods of the replies.
         */
        public int ResultCode, ReaderOn, Efield, ModeICODE, Mode14443B, CurrentMode, ReceptionRate, TransferRate, TimePeriod, Count, BlinkColor, BlinkCount, PostColor, ATQ, SAK;
        public String UID;

        public MifareReader(InputStream in, OutputStream out) {
            inputStream = in;
            outputStream = out;
        }

        public void run () {
            try {
                Count = 1;
                BlinkColor = 0;
                BlinkCount = 0;
                TimePeriod = 10;
                PostColor = 2;

                // Sends the starting LED state, with PostColor 2, before polling begins.
                Led();

                while ( work ) {
                    Thread.sleep( 30 );
                    if(!work)
                        return;

                    // Refreshes ReaderOn. When ReaderOn is 0, the reader is switched on and given
                    // 15 ms to settle before activation is tried.
                    GetState();

                    if(ReaderOn == 0) {
                        MfrcOn();
                        Thread.sleep(15);
                    }

                    // Returns true only for a reply with a matching frame id and result code 0, so
                    // UID has just been refilled.
                    if(ActivateIdleA())
                    {
                        System.out.printf("(%d) ATQ=%d SAK=%d UID=%s\n", ResultCode, ATQ, SAK, UID);

                        // Halts the card, then signals with PostColor 0 and a sound for 200 ms
                        // before restoring PostColor 2.
                        HaltAPacket();

                        PostColor = 0;
                        Led();
                        Sound();
                        Thread.sleep(200);
                        PostColor = 2;
                        Led();

                        if (action != null)
                            action.ReadCompleted(UID);
                    }
                }
            } catch ( Exception e ) {
                log.log(new Throwable(),e);
            }
        }

        /**
         * Frame ids run 1, 2, …, 255, 0, 1 and so on; the first id sent is 1. ExecCommand compares
         * each reply against the id most recently issued here.
         */
        public byte GetNextFrameID() {
            frameID++;
            if(frameID == 256)
                frameID = 0;
            return (byte) frameID;
        }

        /**
         * Packet layout, size+5 bytes in all: 0x00, frame id, command, size payload bytes, then a
         * 2-byte little-endian CRC. A subclass constructor must put exactly size payload bytes
         * before putCRC. For example, LedPacket with 3 payload bytes is 8 bytes long.
         */
        private abstract class BasePacket {
            protected ByteBuffer _outBuffer;
            public ByteBuffer getOutBuffer() { return _outBuffer; }

            public BasePacket(int cmd, int size) {
                _outBuffer = ByteBuffer.allocate(size+5);
                _outBuffer.order(ByteOrder.LITTLE_ENDIAN);
                _outBuffer.position(0);
                _outBuffer.put((byte) 0x00);
                _outBuffer.put(GetNextFrameID());
                _outBuffer.put((byte) cmd);
            }

            /** Inverted CRC-16 with reflected polynomial 0x8408. */
            protected int CalcCRC( byte[] buffer, int start, int end ) {
                long crc = 0xffff;
                long w;
                long b;
                int cc,i;
                for ( cc = start; cc < end; cc++ ) {
                    b = buffer[cc];
                    // The byte is sign-extended to long, but the & 0xff keeps only its low 8 bits
                    // after the XOR, so negative bytes give the same result as unsigned ones.
                    w = (b ^ crc) & 0xff;
                    i = 8;
                    do {
                        if ((w & 1) > 0) {
                            w >>= 1;
                            w ^= 0x8408;
                        } else {
                            w >>= 1;
                        }
                    } while (--i > 0);

                    // The reduced low byte is folded into the remaining high byte of the running
                    // CRC.
                    crc = (w ^ (crc >>> 8)) & 0xffff;
                }
                crc = (~crc) & 0xffff;
                return (int) crc;
            }

            protected abstract void parse(byte[] buffer, int shift, int length);

            protected void putCRC() {
                // Covers every byte before the last two, then writes the CRC into those two bytes
                // in little-endian order. Payload bytes must fill the buffer up to that point
                // first.
                _outBuffer.putShort((short)CalcCRC(_outBuffer.array(), 0, _outBuffer.limit() - 2));
            }
        }

        private class StatePacket  extends BasePacket {
            public StatePacket() {
                super(0x0e, 0);
                super.putCRC();
            }

            protected void parse(byte[] buffer, int shift, int length) {
                // The high four bits of payload byte 1 are flags; for example, 0x80 gives ReaderOn
                // 1 and the other three flags 0.
                ReaderOn = (buffer[shift+1] & 0x80) >> 7;
                Efield = (buffer[shift+1] & 0x40) >> 6;
                ModeICODE = (buffer[shift+1] & 0x20) >> 5;
                Mode14443B = (buffer[shift+1] & 0x10) >> 4;

                // Example with payload byte 0 equal to 0x5D: CurrentMode = 0x50>>4 = 5,
                // ReceptionRate = 0x0C>>2 = 3, and TransferRate = 1.
                CurrentMode = (buffer[shift+0] & 0x70) >> 4;
                ReceptionRate = (buffer[shift+0] & 0x0C) >> 2;
                TransferRate = (buffer[shift+0] & 0x03);
            }
        }

        private class MfrcOnPacket  extends BasePacket {
            public MfrcOnPacket() {
                super(0x10, 0);
                super.putCRC();
            }
            protected void parse(byte[] buffer, int shift, int length) { }
        }

        private class MfrcRfOffOnPacket extends BasePacket {
            public MfrcRfOffOnPacket() {
                super(0x20, 2);
                // TimePeriod is sent as two little-endian bytes; the starting value 10 goes out as
                // 0x0A 0x00.
                _outBuffer.putShort((short)TimePeriod);
                super.putCRC();
            }
            protected void parse(byte[] buffer, int shift, int length) { }
        }

        private class SoundPacket extends BasePacket {
            public SoundPacket() {
                super(0x05, 1);
                _outBuffer.put((byte)Count);
                super.putCRC();
            }
            protected void parse(byte[] buffer, int shift, int length) { }
        }

        private class LedPacket extends BasePacket {
            public LedPacket() {
                super(0x07, 3);
                _outBuffer.put((byte)BlinkColor);
                _outBuffer.put((byte)BlinkCount);
                _outBuffer.put((byte)PostColor);
                super.putCRC();
            }
            protected void parse(byte[] buffer, int shift, int length) { }
        }

        private class MfrcSetRfModePacket  extends BasePacket {
            public MfrcSetRfModePacket() {
                super(0x51, 1);
                _outBuffer.put((byte)0);
                super.putCRC();
            }
            protected void parse(byte[] buffer, int shift, int length) { }
        }

        private class ActivateIdleAPacket extends BasePacket {
            public ActivateIdleAPacket() {
                super(0x43, 0);
                super.putCRC();
            }

            protected void parse(byte[] buffer, int shift, int length) {
                // Reply fields are parsed only on success, so ATQ, SAK and UID keep their previous
                // values after a failed activation.
                if(ResultCode != 0 )
                    return;

                // (b + 256) & 0xFF equals the unsigned value of b. ATQ is little-endian, so bytes
                // 0x04, 0x00 give 4.
                ATQ = ((buffer[shift+1] + 256) & 0xFF) << 8;
                ATQ += (buffer[shift+0] + 256) & 0xFF;
                SAK = (buffer[shift+2] + 256) & 0xFF;

                UID = "";
                int i;
                // length is the reply size minus two, so the last two bytes are skipped. The UID
                // bytes are read in reverse: stored bytes 11 22 33 44 give "44332211".
                for(i = length-1; i >= shift+4; i--)
                    UID += String.format("%02X", buffer[i]);
            }
        }

        private class HaltAPacket  extends BasePacket {
            public HaltAPacket() {
                super(0x1D, 0);
                super.putCRC();
            }
            protected void parse(byte[] buffer, int shift, int length) { }
        }

        /** Sends a packet framed by 0xFD ... 0xFE, escaping 0xFD/0xFE/0xFF as 0xFF + 2/1/0, and reads the reply. */
        private boolean ExecCommand(BasePacket cmd) {
            try {
                outputStream.write(0xfd);
                byte[] bytes = cmd.getOutBuffer().array();

                // The whole backing array is sent, including the leading 0x00, the frame id and
                // the CRC, and any of these may equal a framing byte. For example, a CRC byte of
                // 0xFE goes out as 0xFF 0x01.
                for (byte b : bytes) {
                    if (b == (byte) 0xfd) {
                        outputStream.write(0xff);
                        outputStream.write(0x02);
                    } else if (b == (byte) 0xfe) {
                        outputStream.write(0xff);
                        outputStream.write(0x01);
                    } else if (b == (byte) 0xff) {
                        outputStream.write(0xff);
                        outputStream.write(0x00);
                    } else {
                        outputStream.write(b);
                    }
                }
                outputStream.write(0xfe);

                // Ждем ответ не более 500 мсек
                ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
                // dcount is a budget in milliseconds. Each outer pass sleeps 10 ms and subtracts
                // 10, and each byte read inside a frame subtracts another 1.
                int dcount = 500;
                while (dcount > 0) {
                    int b = inputStream.read();
                    // A reply is accepted only when 0xFD is followed by 0x00. That 0x00 is
                    // consumed here, so the stored reply starts with the frame id.
                    if (b == 0xfd && inputStream.read() == 0) {
                        while (dcount > 0) {
                            b = inputStream.read();
                            dcount--;
                            if (b == 0xfe)
                                break;
                            if (b == 0xff) {
                                int bb = inputStream.read();
                                if (bb == 0) responseStream.write(0xff);
                                if (bb == 1) responseStream.write(0xfe);
                                if (bb == 2) responseStream.write(0xfd);
                            } else {
                                responseStream.write(b);
                            }
                        }
                        // Ends the outer loop after one reply frame has been read.
                        dcount = 0;
                    }
                    Thread.sleep(10);
                    dcount -= 10;
                }
                bytes = responseStream.toByteArray();
                if (bytes.length > 0) {
                    // (b + 256) & 0xff turns a byte of -128 into 128 so that it can be compared
                    // with frameID.
                    int fr = ((bytes[0] + 256) & 0xff);
                    if (fr == frameID) {
                        ResultCode = ((bytes[2] + 256) & 0xff);
                        // Parsing starts after the frame id, one further byte and the result code,
                        // and length is reduced by the two trailing CRC bytes.
                        cmd.parse(bytes, 3, bytes.length - 2);
                    } else {
                        ResultCode = 0xd8; // Invalid reply
                    }
                } else {
                    ResultCode = 0xd3; // No reply
                }
            } catch (Exception e) {
                ResultCode = 0xd3; // No reply
            }
            // Only result code 0 counts as success. 0xd8 and 0xd3 are set here for an id mismatch
            // and for no reply or a failed read or write.
            if( ResultCode == 0x00 )
                return true;
            else
                return false;
        }

        public boolean GetState() {
            // Each wrapper builds a new packet, which uses up the next frame id, and reports
            // whether ExecCommand got result code 0.
            return ExecCommand(new StatePacket());
        }

        public boolean MfrcOn() {
            return ExecCommand(new MfrcOnPacket());
        }

        public boolean MfrcRfOffOn() {
            return ExecCommand(new MfrcRfOffOnPacket());
        }

        public boolean Sound() {
            return ExecCommand(new SoundPacket());
        }

        public boolean Led() {
            return ExecCommand(new LedPacket());
        }

        public boolean MfrcSetRfMode() {
            return ExecCommand(new MfrcSetRfModePacket());
        }

        public boolean ActivateIdleA() {
            return ExecCommand(new ActivateIdleAPacket());
        }

        public boolean HaltAPacket() {
            return ExecCommand(new HaltAPacket());
        }

    }

    /**
     * Must be called after any earlier Stop; this opens the port again and starts a new reader
     * thread.
     */
    public void Start() {
        log.log(new Throwable(),"rxtx start on " + cfg.getCardReaderAddress());
        try {
            // Sets the start point for SerialReader's debounce window; a Stop before has cleared work.
            timeLabel = System.currentTimeMillis();
            work = true;
            System.out.println("rxtx start on " + cfg.getCardReaderAddress());
            // Failures are logged inside connect and do not reach the catch below.
            connect(cfg.getCardReaderAddress());
        } catch (Exception e) {
            log.log(new Throwable(),e);
        }
    }

    public void Stop() {
        log.log(new Throwable(),"rxtx stop");
        System.out.println("rxtx stop");
        try {
            // Clearing work and then waiting 510 ms, which is more than SerialReader's 500 ms
            // sleep, lets the loop exit before the port closes.
            work = false;
            Thread.sleep(510);
            if (commPort != null)
                commPort.close();
        } catch (Exception e) {
            log.log(new Throwable(),e);
        }
    }
}
