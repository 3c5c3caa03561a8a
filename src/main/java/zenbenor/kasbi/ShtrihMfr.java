/*
 * Drives a receipt-printing cash register over a serial port through the gnu.io library, one
 * framed command per call. Public fields act as a shared mailbox: callers set inputs such as
 * Caption, Sum1 or Quantity, then call a command method whose packet constructor copies them into
 * a little-endian frame, so inputs must be set first. ExecCommand sends the frame, runs the
 * NAK/ACK handshake, checks the reply and lets the packet's parse write ResultCode and state
 * fields back. XReport, ZReport and printDoc chain these commands, polling the short state between
 * steps.
 */
package zenbenor.kasbi;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class ShtrihMfr {
    
    /**
     * Carries a driver error code out of a parse method; ExecCommand catches it and copies Code
     * into ResultCode, so it never reaches the public command methods.
     */
    public	class ShtrihMException extends Exception {
		private static final long serialVersionUID = 1L;

		public ShtrihMException(int _Code) {
            Code=_Code;
        }
        
        public int Code;
    }
    
    public static final int ERR_OK=0;
    
    // Собственные коды ошибок драйвера
    
    public static final int ERR_PORT_BUSY=210;		// Занят порт
    public static final int ERR_NO_RESPONSE=211;	// Принтер не отвечает
    public static final int ERR_UNKNOWN=212;		// Неизвестная ошибка
    public static final int ERR_PORT_NOT_EXISTS=213;// Порт не существует
    public static final int ERR_PARSE=214;			// Ошибка разбора ответа
    public static final int ERR_NEED_COUNTINUEPRINT=215;	// Необходимо распечатать остановленную ранее печать
    public static final int ERR_CRC=216;			// Сбой контрольной суммы
     
    public static final int ERR_PAPERABSENT=107;    // Нет бумаги
    
    public String PortName;
    public int Session;
    public int DocNumber;
    public int ResultCode;
    public String ResultDescription;
    /**
     * Sent as the 4-byte little-endian password in every frame, and read when each packet is
     * built.
     */
    public int Password=30;
    /**
     * Set only by a state reply whose result code is zero; after a failed read, this field and
     * CRMSubMode keep their earlier values.
     */
    public int CRMMode;
    public int CRMSubMode;
    public String Caption;
    public int LineFeed;
    public int Operator;
    public int CheckNumber;
    public int Sum1;
    public int Sum2;
    public int Sum3;
    public int Sum4;
    public int Change;
    public int ChargeDiscount;
    public int ChargeDiscountPercent;
    public int ChargeDiscountSum;
    public int Quantity;
    public int Price;
    public int GoodsGroup;
    public int Section;
    public int Tax1;
    public int Tax2;
    public int Tax3;
    public int Tax4;
    
    /**
     * Milliseconds ExecCommand waits for the reply after the ACK: 5000 for the three listed
     * commands, 2000 for every other one.
     */
    private int GetCmdDelay(int cmd) {
    	switch(cmd) {
    	case 0x41: return 5000;		// Отчет с гашением
    	case 0x13: return 5000;		// Гудок
    	case 0x85: return 5000;		// Закрыть чек
    	}
    	return 2000;
    }
    
    /**
     * Polls every 10 ms until count bytes are buffered or the timeout runs out, then returns how
     * many are available, which may be fewer than count; a timeout of 1000 allows about 100 polls,
     * 20 only two.
     */
    private int WaitBytes(InputStream stream,int timeout,int count) throws IOException, InterruptedException {
    	while(timeout>0 && stream.available()<count) {
    		Thread.sleep(10);
    		timeout-=10;
    	}
		return stream.available();
    }
    
    /**
     * One outgoing frame: STX, length byte, command byte, password, parameters and an XOR
     * checksum; subclasses append parameters in the constructor, call putCRC last, and read the
     * reply in parse.
     */
    private abstract class BasePacket { 
        protected ByteBuffer _outBuffer;
        public  ByteBuffer getOutBuffer() { return _outBuffer;}
        protected byte _cmd;
 
        protected abstract void parse(byte[] buffer,int from,int len)  throws ShtrihMException;
        
        /**
         * size counts the command byte, the 4 password bytes and the parameters, so the buffer
         * adds 3 for STX, length and checksum; with size 5 the frame is 8 bytes, with the password
         * at positions 3 to 6.
         */
        public BasePacket(int cmd,int size,int pass) {
        	_outBuffer=ByteBuffer.allocate(3+size);
        	_outBuffer.order(ByteOrder.LITTLE_ENDIAN);
            _outBuffer.position(0);
            _outBuffer.put((byte)2);
            _outBuffer.put((byte) size);
            _cmd=(byte)(cmd & 0xff);
            _outBuffer.put(_cmd);
            _outBuffer.putInt(pass);
    	}
        
        protected int CalcCRC(byte[] buffer,int from,int till) {
           int crc=0;
           for(int i=from;i!=till;++i) {
        	   crc=(crc ^ buffer[i]);
           }   
           return crc;
        }
        
        protected int getCmd() {
        	return _cmd & 0xff;
        }
        
        /**
         * Must run after every parameter is written: it XORs the length byte through the last
         * parameter and stores the result in the final byte. The short state frame with password
         * 30 gives 0x05 ^ 0x10 ^ 0x1E = 0x0B.
         */
        protected void putCRC() {
            _outBuffer.put((byte)CalcCRC(_outBuffer.array(),1,_outBuffer.limit()-1));
        }
    };
    
    
    private class ShortStatePacket extends BasePacket {
    	
    	public ShortStatePacket() {
        	super(0x10,5,Password);
            super.putCRC();
        }
         
        /**
         * The reply array holds the length byte at index 0 and the body after it, so index 2 is
         * read as the result code; a length of 1 or less leaves no such byte and raises ERR_PARSE.
         */
        protected void parse(byte[] buffer,int shift,int l) throws ShtrihMException {
            if(buffer[shift]>1) {
            	// Gives the unsigned value of the byte: -100 becomes 0x100 - 100 = 156, and 5
            	// becomes 0x105 masked to 5.
            	ResultCode=0xff & (0x100+buffer[shift+2]);
            	if(ResultCode==ERR_OK) {
            		CRMMode=buffer[shift+6] & 0xf;
            		CRMSubMode=buffer[shift+7];
            	}
            	return;
            }
            throw new ShtrihMException(ERR_PARSE);
        };
        
    }
    
    private class FullStatePacket extends BasePacket {
    	
    	public FullStatePacket() {
        	super(0x11,5,Password);
            super.putCRC();
        }
         
        protected void parse(byte[] buffer,int shift,int l) throws ShtrihMException {
            if(buffer[shift]>1) {
            	ResultCode=0xff & (0x100+buffer[shift+2]);
            	if(ResultCode==ERR_OK) {
            		// Little-endian 16-bit number from indexes 12 and 13: bytes 0x34 and 0x12 give
            		// 0x1234 = 4660, which is also copied into DocNumber.
            		CheckNumber=0xff & (0x100+buffer[shift+13]);
            		CheckNumber=CheckNumber <<8;
            		CheckNumber+=(0xff & (0x100+buffer[shift+12]));
            		DocNumber=CheckNumber;
            		CRMMode=buffer[shift+16] & 0xf;
            		CRMSubMode=buffer[shift+17];
            		// Session comes from indexes 37 and 38 in the same way; a shorter reply throws
            		// an index exception that ExecCommand absorbs, leaving ResultCode as set
            		// above.
            		Session=0xff & (0x100 + buffer[shift+38]);
            		Session=Session<<8;
            		Session+=(0xff & (0x100+buffer[shift+37]));
            	}
            	return;
            }
            throw new ShtrihMException(ERR_PARSE);
        };
        
    }
    
    private class BeepPacket extends BasePacket {
    	
    	public BeepPacket() {
        	super(0x13,5,Password);
            super.putCRC();
        }
         
        protected void parse(byte[] buffer,int shift,int l)  throws ShtrihMException {
            if(buffer[shift]>1) {
            	ResultCode=0xff & (0x100+buffer[shift+2]);
            	return;
            }
            throw new ShtrihMException(ERR_PARSE);
        };
        
    }
    
    private class PrintStringPacket extends BasePacket {
    	
        
        /**
         * Frame size 46: command, password, a flag byte of 2 and 40 text bytes. Caption is read
         * here, outside ExecCommand's try, so a null Caption throws to the caller of PrintString.
         */
        public PrintStringPacket() {
        	super(0x17,5+40+1,Password);
            _outBuffer.put((byte)2);
            // Cut to 40 characters and padded with spaces, so "AB" becomes AB plus 38 spaces;
            // windows-1251 uses one byte per character, which fills the 40 bytes reserved.
            String cap=Caption.substring(0,(Caption.length()>40)?40:Caption.length());
            while(cap.length()<40) {
            	cap+=" ";
            }
            Charset cp1251=Charset.forName("windows-1251");
            _outBuffer.put(cp1251.encode(cap).array());
            super.putCRC();
        }
         
        protected void parse(byte[] buffer,int shift,int l)  throws ShtrihMException {
            if(buffer[shift]>1) {
            	ResultCode=0xff & (0x100+buffer[shift+2]);
            	return;
            }
            throw new ShtrihMException(ERR_PARSE);
        };
        
    }
    
    
    
    private class ContinuePrintPacket extends BasePacket {
    	
    	public ContinuePrintPacket() {
        	super(0xB0,5,Password);
            super.putCRC();
    	}
         
        public void parse(byte[] buffer,int shift,int l)  throws ShtrihMException{
            if(buffer[shift]>1) {
            	ResultCode=0xff & (0x100+buffer[shift+2]);
            	return;
            }
            throw new ShtrihMException(ERR_PARSE);
        };
        
    }
    
    
    private class CancelCheckPacket extends BasePacket {
    	
    	public CancelCheckPacket() {
        	super(0x88,5,Password);
            super.putCRC();
    	}
         
        public void parse(byte[] buffer,int shift,int l)  throws ShtrihMException{
            if(buffer[shift]>1) {
            	ResultCode=0xff & (0x100+buffer[shift+2]);
            	return;
            }
            throw new ShtrihMException(ERR_PARSE);
        };
        
    }
    
    
    private class PrintReportWithCleaningPacket extends BasePacket {
    	
    	public PrintReportWithCleaningPacket() {
        	super(0x41,5,Password);
            super.putCRC();
        }
         
        public void parse(byte[] buffer,int shift,int l) throws ShtrihMException {
        	if(buffer[shift]>1) {
            	ResultCode=0xff & (0x100+buffer[shift+2]);
            	return;
            }
            throw new ShtrihMException(ERR_PARSE);
        };
        
    }
    
    private class PrintReportWithoutCleaningPacket extends BasePacket {
    	
    	public PrintReportWithoutCleaningPacket() {
        	super(0x40,5,Password);
            super.putCRC();
        }
         
        public void parse(byte[] buffer,int shift,int l) throws ShtrihMException {
        	if(buffer[shift]>1) {
            	ResultCode=0xff & (0x100+buffer[shift+2]);
            	return;
            }
            throw new ShtrihMException(ERR_PARSE);
        };
        
    }
    
    private class PrintHeaderPacket extends BasePacket {
    	
    	public PrintHeaderPacket() {
        	super(0x52,5,Password);
            super.putCRC();
        }
         
        public void parse(byte[] buffer,int shift,int l) throws ShtrihMException {
            if(buffer[shift]>1) {
            	ResultCode=0xff & (0x100+buffer[shift+2]);
            	return;
            }
            throw new ShtrihMException(ERR_PARSE);
        };
        
    }
    
    private class FeedPacket extends BasePacket {
    	
    	public FeedPacket() {
        	// Frame size 7: command, password, a flag byte of 2 and LineFeed as a one-byte line
        	// count.
        	super(0x29,5+1+1,Password);
            _outBuffer.put((byte)2);
            _outBuffer.put((byte)LineFeed);
            super.putCRC();
        }
         
        public void parse(byte[] buffer,int shift,int l)  throws ShtrihMException{
            if(buffer[shift]>1) {
            	ResultCode=0xff & (0x100+buffer[shift+2]);
            	return;
            }
            throw new ShtrihMException(ERR_PARSE);
        };
        
    }
    
    private class OpenCheckPacket extends BasePacket {
    	
    	public OpenCheckPacket() {
        	super(0x8D,5+1,Password);
            _outBuffer.put((byte)CheckType);
            super.putCRC();
        }
         
        public void parse(byte[] buffer,int shift,int l)  throws ShtrihMException{
            if(buffer[shift]>1) {
            	ResultCode=0xff & (0x100+buffer[shift+2]);
            	return;
            }
            throw new ShtrihMException(ERR_PARSE);
        };
        
    }
    
    private class CloseCheckPacket extends BasePacket {
    	
    	public CloseCheckPacket() {
        	// Size 71: command and password (5), four 5-byte sums, a 2-byte discount, four tax
        	// bytes and 40 spaces of message text.
        	super(0x85,5+5+5+5+5+2+4+40,Password);
            // Each sum is a 4-byte little-endian int plus a zero high byte; a Sum1 of 20000 goes
            // out as 20 4E 00 00 00.
            _outBuffer.putInt(Sum1);
            _outBuffer.put((byte)0);
            _outBuffer.putInt(Sum2);
            _outBuffer.put((byte)0);
            _outBuffer.putInt(Sum3);
            _outBuffer.put((byte)0);
            _outBuffer.putInt(Sum4);
            _outBuffer.put((byte)0);
            _outBuffer.putShort((short)ChargeDiscountPercent); // 100-1.00%
            _outBuffer.put((byte)Tax1);
            _outBuffer.put((byte)Tax2);
            _outBuffer.put((byte)Tax3);
            _outBuffer.put((byte)Tax4);
            for(int i=0;i<40;++i) {
            	_outBuffer.put((byte)32); // Пустая строка сообщения
            }
            super.putCRC();
        }
         
        public void parse(byte[] buffer,int shift,int l)  throws ShtrihMException{
            if(buffer[shift]>1) {
            	ResultCode=0xff & (0x100+buffer[shift+2]);
            	return;
            }
            throw new ShtrihMException(ERR_PARSE);
        };
        
    }
    
    
    private class RegistratePacket extends BasePacket {
    	
    	public RegistratePacket(int cmd) {
        	// Shared by Sale, Buy, ReturnSale and ReturnBuy, which differ only in the command
        	// byte. Size 60 holds Quantity and Price as 5-byte amounts built like the sums in
        	// CloseCheckPacket, then Section, four tax bytes and Caption padded to 40 as in
        	// PrintStringPacket.
        	super(cmd,5+5+5+1+4+40,Password);
        	_outBuffer.putInt(Quantity);
        	_outBuffer.put((byte)0);
        	_outBuffer.putInt(Price);
        	_outBuffer.put((byte)0);
            _outBuffer.put((byte)Section);
            _outBuffer.put((byte)Tax1);
            _outBuffer.put((byte)Tax2);
            _outBuffer.put((byte)Tax3);
            _outBuffer.put((byte)Tax4);
            String cap=Caption.substring(0,(Caption.length()>40)?40:Caption.length());
            while(cap.length()<40) {
            	cap+=" ";
            }
            Charset cp1251=Charset.forName("windows-1251");
            _outBuffer.put(cp1251.encode(cap).array());
            super.putCRC();
        }
         
        public void parse(byte[] buffer,int shift,int l)  throws ShtrihMException{
            if(buffer[shift]>1) {
            	ResultCode=0xff & (0x100+buffer[shift+2]);
            	return;
            }
            throw new ShtrihMException(ERR_PARSE);
        };
        
    }
    
    

    
    /**
     * Runs one command and returns true only when ResultCode ends at ERR_OK. ResultCode starts at
     * ERR_UNKNOWN, so paths that set nothing else, such as no ACK, a reply not opening with STX,
     * or a body cut short, report ERR_UNKNOWN.
     */
    private boolean ExecCommand(BasePacket _packet) {
    	
    	try {
    	    ResultCode=ERR_UNKNOWN;
    		CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(PortName);
        	// A port held by another owner is not waited for; the command fails at once with
        	// ERR_PORT_BUSY.
        	if(!portIdentifier.isCurrentlyOwned()) {
            	CommPort port=portIdentifier.open(this.getClass().getName(),2000);
            	try {
            	SerialPort serialPort=(SerialPort)port;
            	serialPort.setSerialPortParams(115200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            	serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
            	OutputStream out=serialPort.getOutputStream();
                InputStream in=serialPort.getInputStream();
                
                out.write(_packet.getOutBuffer().array(),0,_packet.getOutBuffer().limit());
                // The first answer is one byte; if none arrives within 1000 ms, the command ends
                // with ERR_NO_RESPONSE without reading a reply.
                if(WaitBytes(in, 1000, 1)>0) {
                	int code=in.read();
                    if(code==0x15) {
                    	// Если NAK - то ждем некоторое время и сьедаем все что есть на входе делаем повторную попытку
                    	Thread.sleep(500);
                    	in.skip(in.available()); 
                    	out.write(_packet.getOutBuffer().array(),0,_packet.getOutBuffer().limit());
                    	// The answer to the resend is awaited for only 20 ms; if nothing comes,
                    	// code stays 0x15 and the command ends with ERR_UNKNOWN.
                    	if(WaitBytes(in, 20, 1)>0) {
                    		code=in.read();
                    	}
                    }
                    if(code==0x06) {
                    	// Если ACK - ждем ответ
                    	if(WaitBytes(in, GetCmdDelay(_packet.getCmd()), 1)>0) {
                        	// Reached only if a byte arrived within GetCmdDelay for this command;
                        	// silence for that long leaves ERR_UNKNOWN.
                        	code=in.read();
                        	if(code==2) {
                        		int len=in.read();
                        		// Mirrors the wire after STX: index 0 is the length, 1 to len the
                        		// body, and len+1 the checksum; len 5 gives 8 bytes, one of them
                        		// spare.
                        		byte[] packet=new byte[len+3];
                        		packet[0]=(byte) len;
                        		if(len>0) {
                        			// Allows 20 ms per body byte for the body plus checksum, so a
                        			// 5-byte body gets 100 ms to buffer 6 bytes; fewer bytes leave
                        			// ResultCode at ERR_UNKNOWN.
                        			if(WaitBytes(in, len*20, len+1)>=len+1) {
                                    	// 	Чтение всего пакета:
                            			in.read(packet, 1, len+1); // Читаем + чек-сумма
                            			ResultCode=packet[1];
                            			out.write(0x06);
                            			// The checksum covers indexes 0 to len, the length byte
                            			// and body, and must equal the byte after them before
                            			// parse may replace ResultCode, which until then holds the
                            			// first body byte.
                            			if(_packet.CalcCRC(packet,0, len+1)==packet[len+1]) {
                                			_packet.parse(packet,0,len);
                                		} else {
                                			// Сбой в контрольной сумме - не исправишь
                                			ResultCode=ERR_CRC;
                                		}
                                	} else {
                                		// Прерванный пакет не исправишь
                                	}
                        		} else {
                        			// Нет тела пакета - не исправишь
                        			ResultCode=ERR_NO_RESPONSE;
                        		}
                        	}
                        }
                    }
                } else {
                	// Нет ответа от ККМ - выходим с ошибкой без разбора
                	ResultCode=ERR_NO_RESPONSE;
                }
            	} finally {
                // The port is opened and closed for every command, so each call pays the open cost
                // of up to 2000 ms. It is closed even when a read, a write or the parse throws.
                port.close();
            	}
            } else {
            	ResultCode=ERR_PORT_BUSY;
            }
    	} catch(ShtrihMException ex) {
    		ResultCode=ex.Code;
        } catch(Exception ex) {
        	// Only a missing port gets its own code; any other exception from the port or streams
        	// leaves ResultCode at its last value, usually ERR_UNKNOWN.
        	if(ex instanceof NoSuchPortException) {
        		ResultCode=ERR_PORT_NOT_EXISTS;
        	}
        }
    	if(ResultCode!=ERR_OK) {
    		return false;
    	}
    	return true;
    }
    
	public boolean GetShortState() {
		return ExecCommand(new ShortStatePacket());
	}    

	public boolean GetFullState() {
		return ExecCommand(new FullStatePacket());
	}    
	
	public boolean Beep() {
		return ExecCommand(new BeepPacket());
	}
	
	public boolean PrintString() {
		return ExecCommand(new PrintStringPacket());
	}
	
	public boolean CancelCheck() {
		return ExecCommand(new CancelCheckPacket());
	}
	
	// Код резулт - в случае не исправимой ошибки
	public boolean ContinuePrint() throws InterruptedException {
		// Resumes an interrupted print, then polls the short state every 500 ms until the sub-mode
		// is 0, 1 or 2. A failed state read ends the loop with a non-zero ResultCode, so the
		// method returns false; it returns true only when sub-mode 0 is reached with ResultCode at
		// ERR_OK.
		if(!ExecCommand(new ContinuePrintPacket())) return false;
		while(GetShortState()) {
			if(ResultCode!=ERR_OK) return false;
			if(CRMSubMode ==0 || CRMSubMode==1 || CRMSubMode==2) break; 
			Thread.sleep(500);
		}
		// Sub-mode 1 or 2 (no paper) is reported as ERR_PAPERABSENT.
		if(CRMSubMode==1 || CRMSubMode==2) {
			ResultCode=ERR_PAPERABSENT;
			return false;
		}
		if(ResultCode==ERR_OK) {
			return true;
		}
		return false;
	}
	
	public boolean PrintHeader() {
		return ExecCommand(new PrintHeaderPacket());
	}
	
	public boolean PrintReportWithCleaning() {
		return ExecCommand(new PrintReportWithCleaningPacket());
	}
	
	public boolean PrintReportWithoutCleaning() {
		return ExecCommand(new PrintReportWithoutCleaningPacket());
	}
	
	public boolean Feed() {
		return ExecCommand(new FeedPacket());
	}
	
	public boolean OpenCheck() {
		return ExecCommand(new OpenCheckPacket());
	}
	
	public boolean CloseCheck() {
		return ExecCommand(new CloseCheckPacket());
	}
	
	
	public boolean Sale() {
		return ExecCommand(new RegistratePacket(0x80));
	}
	
	public boolean Buy() {
		return ExecCommand(new RegistratePacket(0x81));
	}
	
	public boolean ReturnSale() {
		return ExecCommand(new RegistratePacket(0x82));
	}
	
	public boolean ReturnBuy() {
		return ExecCommand(new RegistratePacket(0x83));
	}
	
		
	/**
	 * Prints the report sent by the without-cleaning command and returns ResultCode, not a
	 * boolean: ERR_PAPERABSENT for sub-mode 1 or 2 beforehand, ERR_NEED_COUNTINUEPRINT for
	 * sub-mode 2 afterwards, and otherwise the last command's code. A print stopped in sub-mode 3
	 * is resumed first.
	 */
	public int XReport() throws InterruptedException {
		
		if(!GetShortState()) return ResultCode;
		
		System.out.printf("CRMMode=%d\n",CRMMode);
		System.out.printf("CRMAdvancedMode=%d\n",CRMSubMode);
		if(CRMSubMode==1 || CRMSubMode==2) {
			ResultCode=ERR_PAPERABSENT;
		}		
		// ContinuePrint's own result is not used; the polling loop after it leaves the code of its
		// last state read in ResultCode.
		if(CRMSubMode==3) {
			// После  обрыва
			ContinuePrint();
			Thread.sleep(1000);
			while(GetShortState()) {
				if(CRMSubMode==0 || CRMSubMode==1 || CRMSubMode==2) break;
				Thread.sleep(500);
			}
		}
		
		if(ResultCode!=ERR_OK) return ResultCode;
		
		if(!PrintReportWithoutCleaning()) return ResultCode;
		
		// Gives the printer 4 s before polling every 500 ms for sub-mode 0, 1 or 2.
		Thread.sleep(4000);
		
		while(GetShortState()) {
			if(ResultCode!=ERR_OK) return ResultCode;
			if(CRMSubMode ==0 || CRMSubMode==1 || CRMSubMode==2) break; 
			Thread.sleep(500);
		}
		if(CRMSubMode==2) {
			ResultCode=ERR_NEED_COUNTINUEPRINT;
		}
		return ResultCode;				
	}

	/**
	 * Same steps and return codes as XReport, but sends the with-cleaning report command, which
	 * GetCmdDelay gives 5000 ms to answer.
	 */
	public int ZReport() throws InterruptedException {
	
		if(!GetShortState()) return ResultCode;
		
		System.out.printf("CRMMode=%d\n",CRMMode);
		System.out.printf("CRMAdvancedMode=%d\n",CRMSubMode);
		if(CRMSubMode==1 || CRMSubMode==2) {
			ResultCode=ERR_PAPERABSENT;
		}
		if(CRMSubMode==3) {
			// После  обрыва
			ContinuePrint();
			Thread.sleep(1000);
			while(GetShortState()) {
				if(CRMSubMode==0 || CRMSubMode==1 || CRMSubMode==2) break;
				Thread.sleep(500);
			}
		}
		
		if(ResultCode!=ERR_OK) return ResultCode;		
		
		if(!PrintReportWithCleaning()) return ResultCode;
		
		Thread.sleep(4000);
		
		while(GetShortState()) {
			if(ResultCode!=ERR_OK) return ResultCode;
			if(CRMSubMode ==0 || CRMSubMode==1 || CRMSubMode==2) break; 
			Thread.sleep(500);
		}
	
		if(CRMSubMode==2) {
			ResultCode=ERR_NEED_COUNTINUEPRINT;
		}
		return ResultCode;
	}
	
	
	
	
	// Возврат ResultCode
	// 107 - нет бумаги
	public int CheckType;
	
	/**
	 * Prints one receipt for a single item and returns ResultCode. It first settles the register:
	 * it checks paper, resumes a print stopped in sub-mode 3 and cancels a document left open in
	 * mode 8. It then prints the slip lines unless saleReturn is set, opens a receipt of type 0 or
	 * 2, registers text at price with mul as quantity in the given section, and closes the receipt
	 * with cash as Sum1. Failures of OpenCheck, Sale and ReturnSale are only logged. Its sleeps
	 * can throw InterruptedException.
	 */
	public int printDoc(ArrayList<String> slipText,String text,int price,int mul,int cash,boolean saleReturn,int section) throws Exception {		
		ResultCode=ERR_OK;
		
		if(!GetShortState()) return ResultCode;
		
		System.out.printf("CRMMode=%d\n",CRMMode);
		System.out.printf("CRMAdvancedMode=%d\n",CRMSubMode);
		if(CRMSubMode==1 || CRMSubMode==2) {
			ResultCode=ERR_PAPERABSENT;
		}
		if(CRMSubMode==3) {
			// После  обрыва
			ContinuePrint();
			Thread.sleep(1000);
			while(GetShortState()) {
				if(CRMSubMode==0 || CRMSubMode==1 || CRMSubMode==2) break;
				Thread.sleep(500);
			}
		}
		
		if(ResultCode!=ERR_OK) return ResultCode;
		
		// --------------------------------------------------------
		
		if(!GetShortState()) return ResultCode;
		
		// A fresh state read, so the mode reflects any resume above before an open document is
		// cancelled.
		if(CRMMode==8) {
			// Открыт документ - отменяем его
			if(!CancelCheck()) return ResultCode;
			if(!GetShortState()) return ResultCode;
		}
		
		// Печатаем шапку (данные о сеансе хранения)
		
		if(!saleReturn) {
			// Each slip line is printed through PrintString; the first failure ends the method
			// with its code, and one line is fed after the last. An empty list prints nothing.
			if(slipText.size()>0) {
				for(String s:slipText) {
					Caption=s;
					PrintString();
					if(ResultCode!=ERR_OK) {
						System.out.printf("Error: PrintString(%s)=%d\n",Caption,ResultCode);
						return ResultCode;
					}
				}
				LineFeed=1;
				Feed();
			}
		}
		
		// ---------------------------------------------------------------------------
		
		if(saleReturn) {
			CheckType=2; // Возврат продажи товаров
		} else {
			CheckType=0; // Продажа товаров
		}
		// Only codes 114 and 115 trigger the recovery below; any other refusal is logged and the
		// method carries on to registration.
		if(!OpenCheck()) {
			
			if(ResultCode==114 || ResultCode==115) {
				
				if(!GetShortState()) return ResultCode;
				// In mode 3 the with-cleaning report is printed and waited for as in ZReport, and
				// sub-mode 1 or 2 afterwards stops the method with ERR_PAPERABSENT before the slip
				// lines are printed again.
				if(CRMMode==3) {
					PrintReportWithCleaning();
					Thread.sleep(4000);
					while(GetShortState()) {
						if(ResultCode!=ERR_OK) return ResultCode;
						if(CRMSubMode ==0 || CRMSubMode==1 || CRMSubMode==2) break; 
						Thread.sleep(500);
					}
				}
				
				if(CRMSubMode==1 || CRMSubMode==2) {
					ResultCode=ERR_PAPERABSENT;
					return ResultCode;
				}
				
				if(!saleReturn) {
					if(slipText.size()>0) {
						for(String s:slipText) {
							Caption=s;
							PrintString();
							if(ResultCode!=ERR_OK) {
								System.out.printf("Error: PrintString(%s)=%d\n",Caption,ResultCode);
								return ResultCode;
							}
						}
						LineFeed=1;
						Feed();
					}
				}
				
				// Only one retry is made; a second refusal is logged and the method goes on.
				if(!OpenCheck()) {
					System.out.printf("Error: OpenCheck()=%d\n",ResultCode);
				}
			} else {
				System.out.printf("Error: OpenCheck()=%d\n",ResultCode);
			}
		}

		// --------------------------------------------------------------------------------
		Quantity=mul;
		Price=price;
		Section=1; // По-умолчанию - не привязан не к отделу
		// Sections 1 to 16 pass through and anything else becomes 1, so 5 stays 5 while 0 or 20
		// become 1.
		if(section>0 && section<17) {
			Section=section; 
		}
		Caption=text;
		GoodsGroup=1;
		Tax1=0; // Не облагается
		Tax2=0; // Не облагается
		Tax3=0; // Не облагается
		Tax4=0; // Не облагается
		if(saleReturn) {
			if(!ReturnSale()) {
				System.out.printf("Error: ReturnSale=%d\n",ResultCode);
			}
		} else {
			if(!Sale()) {
				System.out.printf("Error: Sale=%d\n",ResultCode);
			}
		}		
		
		// ----------------------------------------------------------------------------------
		
		Sum1=cash;
		// Only Sum1 carries payment; the other three sums go out as zero.
		Sum2=0;
		Sum3=0;
		Sum4=0;
		// The returned code depends on this call. After it succeeds, GetFullState refreshes
		// CheckNumber, DocNumber and Session for the caller, and the loop waits for the print to
		// settle.
		if(CloseCheck()) {
			Thread.sleep(1000);
			GetFullState();
			while(GetShortState()) {
				if(CRMSubMode==0 || CRMSubMode==1 || CRMSubMode==2) break; 
				Thread.sleep(500);
			}
			// OK once the close succeeds, even if the state reads after it failed, unless the
			// register has stopped for paper (sub-mode 2).
			ResultCode=ERR_OK;
			if(CRMSubMode==2) {
				ResultCode=ERR_NEED_COUNTINUEPRINT;
			}
		} else {
			System.out.printf("Error: CloseCheck=%d\n",ResultCode);
		}
		
		return ResultCode;
	}
		
	/**
	 * Manual check: prints the byte-to-unsigned conversion that parse uses, (256 + -100) & 0xff =
	 * 156, then reads the state of the register on /dev/ttyS0 and prints one receipt with three
	 * slip lines.
	 */
	public static void main(String[] args) {
		
		byte bb=-100;
		int ii=(256+bb) & 0xff;
		
		System.out.printf("byte=%d\n",bb);
		System.out.printf("int=%d\n",ii);
		
		ShtrihMfr _fr=new ShtrihMfr();
		_fr.PortName="/dev/ttyS0";
		
		try {
			if(_fr.GetShortState()) {
				System.out.printf("CRMMode=%d\n",_fr.CRMMode);
				System.out.printf("CRMSubMode=%d\n",_fr.CRMSubMode);
			} else {
				System.out.printf("Error=%d\n",_fr.ResultCode);
			}
		
			ArrayList<String> tmp=new ArrayList<String>();
			tmp.add("Время хранения: 17:34 - 18:34");
			tmp.add("Номер зала: N2");
			tmp.add("Ячейка: ");

			int code=_fr.printDoc(tmp,"Оплата хранения клади 2 часа",12000,1000,20000,false,1);
			if(code==ERR_OK) {
				System.out.printf("Session=%d\n",_fr.Session);
				System.out.printf("DocNumber=%d\n",_fr.DocNumber);
				System.out.printf("CheckNumber=%d\n",_fr.CheckNumber);
				System.out.printf("CRMMode=%d\n",_fr.CRMMode);
				System.out.printf("CRMSubMode=%d\n",_fr.CRMSubMode);
				System.out.printf("Doc OK");
			} else {
				System.out.printf("ResultCode=%d\n",_fr.ResultCode);			
			}
			System.out.println();
			
		} catch(Exception ex) {
			System.out.println(ex);
		}	
	}

}
