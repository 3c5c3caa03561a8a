/*
 * Drives a serial-attached fiscal cash register. Each public operation builds one command packet
 * from the public fields, sends it over a freshly opened serial port, and parses the reply back
 * into those same fields. BasePacket lays out the frame: a six-byte header, a payload and a
 * trailing checksum. Each inner packet subclass fills its payload from outer-class fields when it
 * is constructed and decodes its reply in parse. Every command goes through ExecCommand, which
 * stores a status in ResultCode, so callers set inputs such as Password, Caption or Sum1 first and
 * read outputs such as Session or CRMAdvancedMode afterward.
 */
package zenbenor.kasbi;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.SerialPort;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Every command reads its inputs from, and writes its results into, the same public fields and
 * ResultCode, so two commands running at once on one instance would overwrite each other's values.
 */
public class Kasbifr {

	/**
	 * Frame layout: bytes 0 to 3 are the fixed prefix 0x00 0xFF 0x00 0x00, byte 4 is the command
	 * and byte 5 the payload length, followed by len payload bytes and one checksum byte.
	 * Subclasses must write exactly len payload bytes and then call putCRC, so that the checksum
	 * lands in the last slot.
	 */
	private abstract class BasePacket {

		protected byte _cmd;
		protected ByteBuffer _outBuffer;


		public BasePacket(int cmd, int len) {
			// Capacity is header plus payload plus checksum. For ShortStatePacket, len 3 gives a
			// 10-byte frame: 6 header bytes, 3 password bytes and 1 checksum byte.
			_outBuffer = ByteBuffer.allocate(len + 7);
			_outBuffer.order(ByteOrder.BIG_ENDIAN);

			_outBuffer.position(0);
			_outBuffer.put((byte)0);
			_outBuffer.put((byte)0xff);
			_outBuffer.put((byte)0);
			_outBuffer.put((byte)0);
			_cmd = (byte)(cmd & 0xff);
			_outBuffer.put(_cmd);
			// The cast keeps only the low 8 bits, so a payload must stay at or below 255 bytes;
			// the largest here is 62.
			_outBuffer.put((byte)len);
		}

		/**
		 * Adds the bytes from index from up to but excluding to, masking to 8 bits after each step
		 * so that sign-extended bytes still wrap modulo 256. The low byte of the complement is the
		 * checksum. Example: prefix 0x00 0xFF 0x00 0x00, command 0x01, length 0x03 and password
		 * 0x00 0x00 0x30 sum to 0x33, giving checksum 0xCC. The loop uses != as its test, so from
		 * must not exceed to.
		 */
		protected int CalcCRC(byte[] data, int from, int to) {
			int crc = 0;
			for(int i=from; i!=to; i++) {
				crc += data[i];
				crc &= 0xff;
			}
			return ~crc;
		}

		public ByteBuffer getOutBuffer() {
			return _outBuffer;
		}

		protected int getCmd() {
			return _cmd;
		}

		/**
		 * Receives the reply payload as len bytes starting at from; ExecCommand always passes from
		 * as 0 and len as the length the device announced. A KasbiException thrown here reaches
		 * ResultCode through ExecCommand.
		 */
		protected abstract void parse(byte[] inBuf, int from, int len) throws KasbiException;

		// Writes the six-digit password as three packed BCD bytes
		protected void putPassword(int password) {
			byte[] bpass = new byte[3];
			int x,y;
			// Each digit is isolated by dividing by its power of ten and taking the remainder mod
			// 10, so digits above the sixth are dropped. Example: 123456 gives 0x12 0x34 0x56, and
			// 30 gives 0x00 0x00 0x30.
			x = password/100000; x%=10;
			y = password/10000; y%=10;
			bpass[0] = (byte)((x<<4) + y);
			x = password/1000; x%=10;
			y = password/100; y%=10;
			bpass[1] = (byte)((x<<4) + y);
			x = password/10; x%=10;
			y = password; y%=10;
			bpass[2] = (byte)((x<<4) + y);
			_outBuffer.put(bpass[0]);
			_outBuffer.put(bpass[1]);
			_outBuffer.put(bpass[2]);
		}

		/**
		 * Must be the last write. The limit is still the full capacity, so the sum also covers the
		 * unwritten final slot, which is zero and does not change the result.
		 */
		protected void putCRC() {
			_outBuffer.put((byte)CalcCRC(_outBuffer.array(), 0, _outBuffer.limit()));
		}

	}

	/**
	 * Carries one of the ERR_ codes; ExecCommand copies Code into ResultCode.
	 */
	public class KasbiException extends Exception {
		private static final long serialVersionUID = 1L;

		public int Code;

		public KasbiException(int code) {
			Code = code;
		}

	}

	/**
	 * Command 0x01 with only the password as payload. Its reply fills the three state fields that
	 * the polling loops in this class inspect.
	 */
	private class ShortStatePacket extends BasePacket {

		public ShortStatePacket() {
			super(0x01, 3);
			super.putPassword(Password);
			super.putCRC();
		}

		@Override
		protected void parse(byte[] inBuf, int from, int len) throws KasbiException {
			// Reads the first three payload bytes at absolute indexes, which works because
			// ExecCommand passes from as 0. The bytes are stored without masking, so values above
			// 0x7F become negative ints.
			CRMMode = inBuf[0];
			CRMAdvancedMode = inBuf[1];
			OpticalSensor = inBuf[2];
		}

	}

	private class OpenCheckPacket extends BasePacket {

		/**
		 * The payload is the password, a zero byte and CheckType. printDoc sets CheckType to 2 for
		 * a return and to 0 otherwise.
		 */
		public OpenCheckPacket() {
			super(0x0b, 5);
			super.putPassword(Password);
			_outBuffer.put((byte)0);
			_outBuffer.put((byte)CheckType);
			super.putCRC();
		}

		public void parse(byte[] inBuf, int from, int len) throws KasbiException {
			if (len<7) throw new KasbiException(Kasbifr.ERR_PARSE);
			// Session, DocNumber and CheckNumber are each two bytes, high byte first, masked to
			// unsigned; for example, 0x01 0x2C gives 300.
			Session = inBuf[from + 0] & 0xff; Session<<=8; Session+= inBuf[from + 1] & 0xff;
			Operator = inBuf[from + 2];
			DocNumber = inBuf[from + 3] & 0xff; DocNumber<<=8; DocNumber+= inBuf[from + 4] & 0xff;
			CheckNumber = inBuf[from + 5] & 0xff; CheckNumber<<=8; CheckNumber+= inBuf[from + 6] & 0xff;
		}

	}

	private class CloseCheckPacket extends BasePacket {

		/**
		 * The 27-byte payload is the password, a zero byte, four 4-byte big-endian sums, a
		 * ChargeDiscount byte, a 2-byte percent and a 4-byte discount sum. The discount fields
		 * keep whatever values earlier callers left in them.
		 */
		public CloseCheckPacket() {
			super(0x0c, 27);
			super.putPassword(Password);
			_outBuffer.put((byte)0);
			_outBuffer.putInt(Sum1);
			_outBuffer.putInt(Sum2);
			_outBuffer.putInt(Sum3);
			_outBuffer.putInt(Sum4);
			_outBuffer.put((byte)ChargeDiscount);
			_outBuffer.putShort((short)ChargeDiscountPercent);
			_outBuffer.putInt(ChargeDiscountSum);
			super.putCRC();
		}

		public void parse(byte[] inBuf, int from, int len) throws KasbiException {
			if (len<11) throw new KasbiException(Kasbifr.ERR_PARSE);
			Session = inBuf[from + 0] & 0xff; Session<<=8; Session+= inBuf[from + 1] & 0xff;
			Operator = inBuf[from + 2];
			DocNumber = inBuf[from + 3] & 0xff; DocNumber<<=8; DocNumber+= inBuf[from + 4] & 0xff;
			CheckNumber = inBuf[from + 5] & 0xff; CheckNumber<<=8; CheckNumber+= inBuf[from + 6] & 0xff;
			// Change is four bytes, high byte first; for example, 0x00 0x00 0x1F 0x40 gives 8000.
			// Bytes 0 to 6 decode as in OpenCheckPacket.
			Change = inBuf[from + 7] & 0xff; Change<<=8; Change+= inBuf[from + 8] & 0xff; Change<<=8; Change+= inBuf[from + 9] & 0xff; Change<<=8; Change+= inBuf[from + 10] & 0xff;
		}

	}

	/**
	 * Sale, Buy, ReturnSale and ReturnBuy share this packet and differ only in cmd, 0x06 to 0x09.
	 * The payload is 25 fixed bytes followed by a 37-character caption, 62 in all.
	 */
	private class RegistratePacket extends BasePacket {

		public RegistratePacket(int cmd) {
			super(cmd, 62);
			super.putPassword(Password);
			_outBuffer.put((byte)0);
			_outBuffer.putInt(Quantity);
			_outBuffer.putInt(Price);
			_outBuffer.put((byte)GoodsGroup);
			_outBuffer.put((byte)Section);
			_outBuffer.put((byte)ChargeDiscount);
			_outBuffer.putShort((short)ChargeDiscountPercent);
			_outBuffer.putInt(ChargeDiscountSum);
			_outBuffer.put((byte)Tax1);
			_outBuffer.put((byte)Tax2);
			_outBuffer.put((byte)Tax3);
			_outBuffer.put((byte)Tax4);
			// Caption is cut to 37 characters and padded with spaces to fill the fixed slot. The
			// constructor runs before ExecCommand, so a null Caption throws to the caller instead
			// of becoming a ResultCode.
			String caption = Caption.substring(0, (Caption.length()>37)?37:Caption.length());
			while(caption.length()<37) caption += " ";
			Charset cs = Charset.forName("866");
			_outBuffer.put(cs.encode(caption).array());
			super.putCRC();
		}

		public void parse(byte[] inBuf, int from, int len) throws KasbiException {
			if (len<8) throw new KasbiException(Kasbifr.ERR_PARSE);
			Session = inBuf[from + 0] & 0xff; Session<<=8; Session+= inBuf[from + 1] & 0xff;
			Operator = inBuf[from + 2];
			DocNumber = inBuf[from + 3] & 0xff; DocNumber<<=8; DocNumber+= inBuf[from + 4] & 0xff;
			CheckNumber = inBuf[from + 5] & 0xff; CheckNumber<<=8; CheckNumber+= inBuf[from + 6] & 0xff;
			SlotNumber = inBuf[from + 7]; 
		}

	}

	private class CancelCheckPacket extends BasePacket {

		public CancelCheckPacket() {
			super(0x0d, 4);
			super.putPassword(Password);
			_outBuffer.put((byte)0);
			super.putCRC();
		}

		public void parse(byte[] inBuf, int from, int len) throws KasbiException {
			if (len<7) throw new KasbiException(Kasbifr.ERR_PARSE);
			Session = inBuf[from + 0] & 0xff; Session<<=8; Session+= inBuf[from + 1] & 0xff;
			Operator = inBuf[from + 2];
			DocNumber = inBuf[from + 3] & 0xff; DocNumber<<=8; DocNumber+= inBuf[from + 4] & 0xff;
			CheckNumber = inBuf[from + 5] & 0xff; CheckNumber<<=8; CheckNumber+= inBuf[from + 6] & 0xff;
		}

	}

	private class PrintStringPacket extends BasePacket {

		/**
		 * The payload is the password, the BoldFont byte and Caption cut or padded to 40
		 * characters; any reply payload is ignored.
		 */
		public PrintStringPacket() {
			super(0x11, 44);
			super.putPassword(Password);
			_outBuffer.put((byte)BoldFont);
			String caption = Caption.substring(0, (Caption.length()>40)?40:Caption.length());
			while(caption.length()<40) caption += " ";
			Charset cs = Charset.forName("866");
			_outBuffer.put(cs.encode(caption).array());
			super.putCRC();
		}

		public void parse(byte[] inBuf, int from, int len) throws KasbiException {
		}

	}

	/**
	 * This packet and the ones after it send only the password under their own command codes and
	 * discard any reply payload, so only the status byte matters.
	 */
	private class PrintServiceDocPacket extends BasePacket {

		public PrintServiceDocPacket() {
			super(0x15, 3);
			super.putPassword(Password);
			super.putCRC();
		}

		public void parse(byte[] inBuf, int from, int len) throws KasbiException {
		}

	}

	private class PrintReportWithoutCleaningPacket extends BasePacket {

		public PrintReportWithoutCleaningPacket() {
			super(0x1A, 3);
			super.putPassword(Password);
			super.putCRC();
		}

		public void parse(byte[] inBuf, int from, int len) throws KasbiException {
		}

	}

	private class PrintReportWithCleaningPacket extends BasePacket {

		public PrintReportWithCleaningPacket() {
			super(0x1B, 3);
			super.putPassword(Password);
			super.putCRC();
		}

		public void parse(byte[] inBuf, int from, int len) throws KasbiException {
		}

	}

	private class ContinuePrintPacket extends BasePacket {

		public ContinuePrintPacket() {
			super(0x13, 3);
			super.putPassword(Password);
			super.putCRC();
		}

		public void parse(byte[] inBuf, int from, int len) throws KasbiException {
		}

	}

	/**
	 * OpenCheck sends this packet when an open attempt is answered with status 0x5c.
	 */
	private class PrintActivizationEKLZPacket extends BasePacket {

		public PrintActivizationEKLZPacket() {
			super(0x36, 3);
			super.putPassword(Password);
			super.putCRC();
		}

		public void parse(byte[] inBuf, int from, int len) throws KasbiException {
		}

	}

	private class CutCheckPacket extends BasePacket {

		public CutCheckPacket() {
			super(0x14, 3);
			super.putPassword(Password);
			super.putCRC();
		}

		public void parse(byte[] inBuf, int from, int len) throws KasbiException {
		}

	}

	/**
	 * XReport sends this packet as its printing step.
	 */
	private class PrintDepartmentReportPacket extends BasePacket {

		public PrintDepartmentReportPacket() {
			super(0x18, 3);
			super.putPassword(Password);
			super.putCRC();
		}

		public void parse(byte[] inBuf, int from, int len) throws KasbiException {
		}

	}

	/**
	 * ERR_ID and the codes from 0xd2 up are set by this class itself. Other values come from the
	 * device's status byte, although ERR_OK and ERR_PAPERABSENT are also set locally.
	 */
	public static final int ERR_OK				= 0x0000;
	public static final int ERR_PORT_BUSY		= 0xd2;
	public static final int ERR_NO_RESPONSE		= 0xd3;
	public static final int ERR_UNKNOWN			= 0xd4;
	public static final int ERR_PORT_NOT_EXISTS = 0xd5;
	public static final int ERR_ID  = 0x000f;
	public static final int ERR_PARSE = 0xd6;
	public static final int ERR_NEED_COUNTINUEPRINT = 0xd7;

	public static final int ERR_SERIALABSENT = 0x0001;
	public static final int ERR_FMCRC = 0x0002;
	public static final int ERR_WRITETIMER = 0x0003;
	public static final int ERR_WRITEFM = 0x0004;
	public static final int ERR_TIMECRC = 0x0005;
	public static final int ERR_EEPROPCRC = 0x0008;
	public static final int ERR_BUSY = 0x000a;
	public static final int ERR_ACCESPASSWORD = 0x000b;
	public static final int ERR_NUMCOMMAND = 0x000c;
	public static final int ERR_SIZEDATA = 0x000d;
	public static final int ERR_CRC = 0x000e;
	public static final int ERR_CRCID = 0x0010;
	public static final int ERR_DATA = 0x0011;
	public static final int ERR_PAPERABSENT = 0x0012;
	public static final int ERR_INVALIDADVANCEDMODE = 0x0013;
	public static final int ERR_CHECKPAPERABSENT = 0x0014;
	public static final int ERR_SESSIONCOUNTOVERFLOW = 0x0015;
	public static final int ERR_OPERATORPASSWORD = 0x0016;
	public static final int ERR_POWEROFF = 0x0017;
	public static final int ERR_NOTFISCAL = 0x0018;
	public static final int ERR_DATE = 0x0019;
	public static final int ERR_INVALIDMODE = 0x001a;
	public static final int ERR_TIME = 0x001b;
	public static final int ERR_24HOURLIMIT = 0x001c;
	public static final int ERR_SALERANGE = 0x001d;
	public static final int ERR_BUYRANGE = 0x001e;
	public static final int ERR_RETURNSALERANGE = 0x001f;
	public static final int ERR_RETURNBUYRANGE = 0x0020;
	public static final int ERR_NOTENOUGHCASH = 0x0021;
	public static final int ERR_QUANTITYRANGE = 0x0022;
	public static final int ERR_PRICERANGE = 0x0023;
	public static final int ERR_GROUPRANGE = 0x0024;
	public static final int ERR_SECTIONRANGE = 0x0025;
	public static final int ERR_DISCOUNTRANGE = 0x0026;
	public static final int ERR_TAXRANGE = 0x0027;
	public static final int ERR_SALESUM = 0x0028;
	public static final int ERR_SUBTOTALRANGE = 0x0029;
	public static final int ERR_TOTALTAXRANGE = 0x002a;
	public static final int ERR_LARGEDISCOUNT = 0x002b;
	public static final int ERR_TOTALRANGE = 0x002c;
	public static final int ERR_TOMANYSALESINCHECK = 0x002d;

	/**
	 * Looked up again on every command, so it must be set before the first call.
	 */
	public String PortName;

	/**
	 * Written by every ExecCommand and by the higher-level routines, so read it straight after the
	 * call of interest.
	 */
	public int ResultCode ;
	public String ResultDescription;

	public int Password;
	/**
	 * GetShortState fills these fields. The polling loops treat a CRMAdvancedMode of 0, 1 or 2 as
	 * settled, and printDoc acts on CRMMode values 7, 3 and 4.
	 */
	public int CRMMode;
	public int CRMAdvancedMode;
	public int OpticalSensor;

	/**
	 * The parse methods fill these fields only after a successful reply with a payload, so a
	 * failed call leaves the previous values in place.
	 */
	public int Session;
	public int DocNumber;
	public int CheckNumber;
	public int SlotNumber;
	public int CheckType;
	public int Operator;
	/**
	 * CloseCheckPacket reads these fields when it is constructed and sends each one as a signed
	 * 32-bit big-endian value.
	 */
	public int Sum1;
	public int Sum2;
	public int Sum3;
	public int Sum4;
	public int Change;
	public int ChargeDiscount;
	public int ChargeDiscountPercent;
	public int ChargeDiscountSum;
	/**
	 * RegistratePacket reads these fields. GoodsGroup, Section and Tax1 to Tax4 go out as one byte
	 * each, so only their low 8 bits reach the device.
	 */
	public int Quantity;
	public int Price;
	public int GoodsGroup;
	public int Section;
	public int Tax1;
	public int Tax2;
	public int Tax3;
	public int Tax4;
	/**
	 * Shared by RegistratePacket, which uses 37 characters, and PrintStringPacket, which uses 40;
	 * printDoc overwrites it with each slip line and then with the item text.
	 */
	public String Caption;
	public int BoldFont;

	public int AccessPassword;

	// Response timeout in milliseconds for the given command
	private int GetCmdDelay(int cmd) {
		// The bounds are exclusive: 0x06 to 0x0c get 2500 ms, while 0x0d, the cancel command,
		// falls through to the 1000 ms default, as do report commands such as 0x1B.
		if (cmd>(0x05) && cmd<(0x0d)) return 2500;
		if (cmd==(0x21)) return 5000;
		if (cmd==0x0f || cmd==0x10) return 2500;
		if (cmd==0x2b) return 3000;
		return 1000;
	}

	/**
	 * The port is opened and closed on every command. A port held by another owner gives
	 * ERR_PORT_BUSY at once. An unknown port name gives ERR_PORT_NOT_EXISTS, and any other
	 * exception gives ERR_UNKNOWN.
	 */
	private boolean ExecCommand(BasePacket packet) {
		// Preset so that a path that neither receives a status byte nor throws a mapped exception
		// ends as ERR_UNKNOWN. This includes a budget that runs out before five bytes arrive.
		ResultCode = ERR_UNKNOWN;
		try {
			CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(PortName);
			if ( portIdentifier.isCurrentlyOwned() ) ResultCode = ERR_PORT_BUSY;
			else
			{
				// Waits up to 2000 ms to acquire the port, registering this class's name as the
				// owner.
				CommPort commPort = portIdentifier.open(this.getClass().getName(),2000);
				try
				{
					SerialPort serialPort = (SerialPort) commPort;
					// The port is reopened for every command, so these settings are applied each
					// time.
					serialPort.setSerialPortParams(115200,SerialPort.DATABITS_8,SerialPort.STOPBITS_1,SerialPort.PARITY_NONE);
					serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
					OutputStream out = serialPort.getOutputStream();
					// The limit equals the capacity because the buffer is never flipped, so
					// header, payload and checksum go out in one write.
					out.write(packet.getOutBuffer().array(), 0, packet.getOutBuffer().limit());
					InputStream in = serialPort.getInputStream();
					// The budget is in milliseconds and is spent at 10 ms per poll; the 1000 ms
					// default allows about 100 checks.
					int rcvTimeout = GetCmdDelay(packet.getCmd());
					while(rcvTimeout>0)
					{
						// Waits until at least five bytes are buffered, then reads four of them:
						// an id byte, its complement, the status byte and the payload length.
						// Example: id 0x05 must be followed by 0xFA, because ~0xFA masked to 8
						// bits is 0x05.
						if (in.available() >= 5) {
							int rcvid = in.read();
							int rcvcrc = ~in.read();
							rcvcrc &= 0xff;
							if (rcvid!=rcvcrc) {
								ResultCode = ERR_ID;
								break;
							}
							else
							{
								// A nonzero status becomes ResultCode directly and ends the wait
								// without reading a payload.
								ResultCode = in.read();
								if (ResultCode==ERR_OK)
								{
									// A length of 0 means success with nothing to parse.
									int len = in.read();
									if (len>0) {
										// The payload wait shares rcvTimeout with the header wait,
										// so both together fit within one GetCmdDelay budget. A
										// payload that does not arrive in time gives ERR_NO_RESPONSE.
										ResultCode = ERR_NO_RESPONSE;
										while(rcvTimeout>0) {
											if (in.available() >= len) {
												byte[] inPacket = new byte[len];
												in.read(inPacket, 0, len);
												// A KasbiException thrown by parse is caught below,
												// and its Code becomes the result.
												packet.parse(inPacket, 0, len);
												ResultCode = ERR_OK;
												rcvTimeout = 0;
												break;
											}
											Thread.sleep(10);
											rcvTimeout-=10;
										}
									} else rcvTimeout=0;
								} else {
									rcvTimeout=0;
									break;
								}
							}
						}
						// After a successful parse, rcvTimeout is 0, so this last sleep drives it
						// negative and the outer loop ends.
						Thread.sleep(10);
						rcvTimeout-=10;
					}
				}
				finally
				{
					// Closing in finally releases the port even when a write, read or parse
					// throws, so the next command can open it.
					commPort.close();
				}
			}
		} catch(KasbiException exc) { ResultCode = exc.Code;
		} catch(Exception exc) {
			// An InterruptedException from the polling sleeps also lands here and becomes
			// ERR_UNKNOWN.
			ResultCode = (exc instanceof NoSuchPortException) ? ERR_PORT_NOT_EXISTS : ERR_UNKNOWN;
		}
		return (ResultCode==ERR_OK);
	}

	/**
	 * Refreshes CRMMode, CRMAdvancedMode and OpticalSensor; the polling loops in this class call
	 * it repeatedly.
	 */
	public boolean GetShortState() {
		return ExecCommand(new ShortStatePacket());
	}

	/**
	 * On status 0x5c, prints the activation document, waits 3 s, cuts, then retries the open once
	 * and returns the retry's result. The cut's status is overwritten by that retry.
	 */
	public boolean OpenCheck() throws InterruptedException {
		OpenCheckPacket packet = new OpenCheckPacket();
		ExecCommand(packet);
		if (ResultCode==0x5c) {
			PrintActivizationEKLZ();
			Thread.sleep(3000);
			CutCheckPacket cutPacket = new CutCheckPacket();
			ExecCommand(cutPacket);
			packet = new OpenCheckPacket();
			return ExecCommand(packet);
		}
		return (ResultCode==ERR_OK);
	}

	public boolean CloseCheck() {
		return ExecCommand(new CloseCheckPacket());
	}

	/**
	 * Each registration reads Quantity, Price, GoodsGroup, Section, the discount and tax fields
	 * and Caption when its packet is built; a successful reply also updates SlotNumber.
	 */
	public boolean Sale() {
		return ExecCommand(new RegistratePacket(0x06));
	}
	public boolean Buy() {
		return ExecCommand(new RegistratePacket(0x07));
	}

	public boolean ReturnSale() {
		return ExecCommand(new RegistratePacket(0x08));
	}

	public boolean ReturnBuy() {
		return ExecCommand(new RegistratePacket(0x09));
	}

	public boolean CancelCheck() {
		return ExecCommand(new CancelCheckPacket());
	}

	public boolean PrintString() {
		return ExecCommand(new PrintStringPacket());
	}

	public boolean PrintServiceDoc() {
		return ExecCommand(new PrintServiceDocPacket());
	}

	public boolean PrintReportWithoutCleaning() {
		return ExecCommand(new PrintReportWithoutCleaningPacket());
	}

	public boolean PrintReportWithCleaning() {
		return ExecCommand(new PrintReportWithCleaningPacket());
	}

	public boolean PrintDepartmentReport() {
		return ExecCommand(new PrintDepartmentReportPacket());
	}

	/**
	 * After the resume command succeeds, polls the short state every 500 ms, with no upper bound,
	 * until CRMAdvancedMode is 0, 1 or 2 or a state query fails. Only mode 0 gives true.
	 */
	public boolean ContinuePrint() throws InterruptedException {
		ContinuePrintPacket packet = new ContinuePrintPacket();
		if (!ExecCommand(packet)) return false;
		while(GetShortState()) {
			if (ResultCode!=ERR_OK) return false;
			if (CRMAdvancedMode==0 || CRMAdvancedMode==1 || CRMAdvancedMode==2) break;
			Thread.sleep(500);
		}
		// If the last query failed, CRMAdvancedMode still holds the previous reading, so a 1 or 2
		// from before is still reported as ERR_PAPERABSENT; otherwise the failed query's code is
		// returned.
		if (CRMAdvancedMode==1 || CRMAdvancedMode==2) {
			ResultCode = ERR_PAPERABSENT;
			return false;
		}
		return (ResultCode==ERR_OK);
	}

	public boolean PrintActivizationEKLZ() {
		return ExecCommand(new PrintActivizationEKLZPacket());
	}

	/**
	 * Returns a status code rather than a boolean. It refuses to print when CRMAdvancedMode is 1
	 * and resumes printing first when it is 2. It then sends the department report command 0x18,
	 * waits 4 s and polls until the mode settles.
	 */
	public int XReport() throws InterruptedException {
		if (!GetShortState()) return ResultCode;
		System.out.printf("CRMMode=%d\n", CRMMode);
		System.out.printf("CRMAdvancedMode=%d\n", CRMAdvancedMode);
		if (CRMAdvancedMode==1) ResultCode = ERR_PAPERABSENT;
		if (CRMAdvancedMode==2) {
			if (!ContinuePrint()) return ResultCode;
			Thread.sleep(1000);
			while(GetShortState()) {
				if (!(CRMAdvancedMode==0 || CRMAdvancedMode==1 || CRMAdvancedMode==2)) {
					Thread.sleep(500);
				} else break;
			}
		}
		// Catches both the paper error set above and a failed state query in the resume branch.
		if (ResultCode!=ERR_OK) return ResultCode;
		if (!PrintDepartmentReport()) return ResultCode;
		Thread.sleep(4000);
		while(GetShortState()) {
			if (ResultCode!=ERR_OK) return ResultCode;
			if (CRMAdvancedMode==0 || CRMAdvancedMode==1 || CRMAdvancedMode==2) break;
			Thread.sleep(500);
		}
		// Mode 2 after the report means printing stopped part way; the caller gets
		// ERR_NEED_COUNTINUEPRINT and can resume with ContinuePrint.
		if (CRMAdvancedMode==2) ResultCode = ERR_NEED_COUNTINUEPRINT;
		return ResultCode;
	}

	/**
	 * Follows the same sequence as XReport, but the printing step is PrintReportWithCleaning,
	 * command 0x1B.
	 */
	public int ZReport() throws InterruptedException {
		if (!GetShortState()) return ResultCode;
		System.out.printf("CRMMode=%d\n", CRMMode);
		System.out.printf("CRMAdvancedMode=%d\n", CRMAdvancedMode);
		if (CRMAdvancedMode==1) ResultCode = ERR_PAPERABSENT;
		if (CRMAdvancedMode==2) {
			if (!ContinuePrint()) return ResultCode;
			Thread.sleep(1000);
			while(GetShortState()) {
				if (!(CRMAdvancedMode==0 || CRMAdvancedMode==1 || CRMAdvancedMode==2)) {
					Thread.sleep(500);
				} else break;
			}
		}
		if (ResultCode!=ERR_OK) return ResultCode;
		if (!PrintReportWithCleaning()) return ResultCode;
		Thread.sleep(4000);
		while(GetShortState()) {
			if (ResultCode!=ERR_OK) return ResultCode;
			if (CRMAdvancedMode==0 || CRMAdvancedMode==1 || CRMAdvancedMode==2) break;
			Thread.sleep(500);
		}
		if (CRMAdvancedMode==2) ResultCode = ERR_NEED_COUNTINUEPRINT;
		return ResultCode;
	}

	/**
	 * Prints one receipt and returns a status code. It first settles the printer state, clears any
	 * leftover check and clears the shift when needed. For sales, it then prints slipText as a
	 * service document. Finally it opens a check, registers one item and closes it with cash.
	 * Several of these steps only log a failure and carry on.
	 */
	public int printDoc(ArrayList<String> slipText, String text, int price, int mul, int cash, boolean saleReturn, int section) throws Exception {
		ResultCode=ERR_OK;
		if (!GetShortState()) return ResultCode;
		System.out.printf("CRMMode=%d\n", CRMMode);
		System.out.printf("CRMAdvancedMode=%d\n", CRMAdvancedMode);

		// Если не готов или нет бумаги
		if (CRMAdvancedMode==1) ResultCode = ERR_PAPERABSENT;
		
		// Если требуется прорисовать ленту
		if (CRMAdvancedMode==2) {
			// The result of ContinuePrint is not used; the polling below overwrites ResultCode
			// with the latest state query.
			ContinuePrint();
			Thread.sleep(1000);
			while(GetShortState()) {
				if (!(CRMAdvancedMode==0 || CRMAdvancedMode==1 || CRMAdvancedMode==2)) {
					Thread.sleep(500);
				} else break;
			}
		}
		if (ResultCode!=ERR_OK) return ResultCode;
		
		if (!GetShortState()) return ResultCode;
		
		// Если открытый чек отменем
		if (CRMMode==7) {
			if (!CancelCheck()) return ResultCode;
			if (!GetShortState()) return ResultCode;
		}
		
		// Отмена чека
		OpenCheck();
		// Both results are ignored; the state query that follows decides whether to continue.
		CancelCheck();
		if (!GetShortState()) return ResultCode;
	
		// Смена 24 часа - снимаем Z отчет
		if (CRMMode==3) {
			PrintReportWithCleaning();
			Thread.sleep(4000);
			while(GetShortState()) {
				if (ResultCode!=ERR_OK) return ResultCode;
				if (CRMAdvancedMode==0 || CRMAdvancedMode==1 || CRMAdvancedMode==2) break;
				Thread.sleep(500);
			}
		}
		// Applies after every path above and uses the latest state reading.
		if (CRMAdvancedMode==1 || CRMAdvancedMode==2) {
			ResultCode = ERR_PAPERABSENT;
			return ResultCode;
		}
		
		if (CRMMode==4) {
			if (!OpenCheck()) return ResultCode;
			CancelCheck();
		}
		
		if (!saleReturn && slipText.size()>0) {
			// В начале пробиваем служебный чек
			for(String s : slipText) {
				Caption = s;
				// BoldFont keeps its current value for every slip line.
				PrintString();
				if (ResultCode!=ERR_OK) {
					System.out.printf("Error: PrintString(%s)=%d\n", Caption, ResultCode);
					return ResultCode;
				}
			}
		
			// Its status is overwritten when OpenCheck runs below.
			PrintServiceDoc();
		}
		
		if (saleReturn) CheckType = 2; else CheckType = 0;
		// A failed open is only logged; the item and close commands are still sent, and their
		// status codes decide the outcome.
		if (!OpenCheck()) {
			System.out.printf("Error: OpenCheck()=%d\n", ResultCode);
		}
		
		Quantity = mul;
		Price = price;
		Section = 1;
		// A section outside 1 to 16 falls back to 1; for example, 0 or 17 both give 1.
		if (section>0 && section<17) Section = section;
		Caption = text;
		GoodsGroup = 1;
		Tax1 = 0;
		Tax2 = 0;
		Tax3 = 0;
		Tax4 = 0;
		if (saleReturn) {
			if (!ReturnSale()) {
				System.out.printf("Error: ReturnSale=%d\n", ResultCode);
			}
		} else {
			if (!Sale()) {
				System.out.printf("Error: Sale=%d\n", ResultCode);
			}
		}
		
		// Only Sum1 carries the payment; the discount fields are not reset here.
		Sum1 = cash;
		Sum2 = 0;
		Sum3 = 0;
		Sum4 = 0;
		if (CloseCheck()) {
			Thread.sleep(1000);
			while(GetShortState()) {
				if (!(CRMAdvancedMode==0 || CRMAdvancedMode==1 || CRMAdvancedMode==2)) {
					Thread.sleep(500);
				} else break;
			}
			// Forced to ERR_OK so that a failed state query during the wait does not count against
			// a receipt that closed.
			ResultCode = ERR_OK;
		} else System.out.printf("Error: CloseCheck=%d\n", ResultCode);
		
		
		// Uses the last state reading, which may be older than a failed query.
		if (CRMAdvancedMode==2) ResultCode = ERR_NEED_COUNTINUEPRINT;
		return ResultCode;
		
	}

	
	
	/**
	 * Queries the state on a fixed port, then prints one sale receipt with three slip lines and
	 * shows the resulting counters or the error code.
	 */
	public static void main(String[] args) {
		
		Kasbifr fr = new Kasbifr();
		fr.PortName = "/dev/ttyS0";
		try {
			if (fr.GetShortState()) {
				System.out.printf("CRMMode=%d\n", fr.CRMMode);
				System.out.printf("CRMAdvancedMode=%d\n", fr.CRMAdvancedMode);
				System.out.printf("OpticalSensor=%d\n", fr.OpticalSensor);
			}
			else System.out.printf("Error=%d\n", fr.ResultCode);
			ArrayList<String> txt = new ArrayList<String>();
			txt.add("Время хранения: 17:34 - 18:34");
			txt.add("Номер зала: N2");
			txt.add("Ячейка: ");
			if (fr.printDoc(txt, "Оплата хранения клади 2 часа", 12000, 1000, 20000, false, 1)==ERR_OK) {
				System.out.printf("Session=%d\n", fr.Session);
				System.out.printf("DocNumber=%d\n", fr.DocNumber);
				System.out.printf("CheckNumber=%d\n", fr.CheckNumber);
			} else System.out.printf("ResultCode=%d\n", fr.ResultCode);
		} catch(Exception exc) { System.out.println(exc); }
		
	}

}
