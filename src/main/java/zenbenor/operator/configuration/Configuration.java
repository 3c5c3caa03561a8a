/*
 * Loads every setting once, in the constructor. After that the values are read through public
 * fields or getters and are not reloaded.
 */
package zenbenor.operator.configuration;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The kiosk settings, read from one properties file (operator.properties on a kiosk).
 */
public class Configuration {
	private String kioskId;
	private int screenWidth;
	private int screenHeight;
	private String cardReaderAddress;

	public String ServerHost;
	public int ServerPort;
	public int Hall;
	/** Card reader: 1 = serial reader sending STX id ETX, 2 = Mifare reader. */
	public int Reader;
	/** Fiscal register driver: 1 = Kasbi, 2 = Shtrih-M. */
	public int FrType;
	public String FrAddress;
	public int FrPassword;
	public String LogFile;

	/**
	 * A missing or unreadable file throws IOException before any field is set.
	 */
	public Configuration(String fileName) throws IOException {
		Properties p = new Properties();
		// Reading through a UTF-8 reader lets the file hold non-Latin text; Properties.load on a
		// bare stream would decode it as ISO-8859-1.
		try (InputStreamReader in = new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8)) {
			p.load(in);
		}
		kioskId = p.getProperty("KioskId");
		ServerHost = p.getProperty("ServerHost");
		// Every numeric key is required: if one is missing, getProperty returns null, parseInt
		// throws NumberFormatException and construction fails. A missing string key just leaves
		// null.
		ServerPort = Integer.parseInt(p.getProperty("ServerPort"));
		Hall = Integer.parseInt(p.getProperty("Hall"));
		screenWidth = Integer.parseInt(p.getProperty("ScreenWidth"));
		screenHeight = Integer.parseInt(p.getProperty("ScreenHeight"));
		Reader = Integer.parseInt(p.getProperty("Reader"));
		cardReaderAddress = p.getProperty("CardReaderAddress");
		FrType = Integer.parseInt(p.getProperty("FrType"));
		FrAddress = p.getProperty("FrAddress");
		FrPassword = Integer.parseInt(p.getProperty("FrPassword"));
		LogFile = p.getProperty("LogFile");
	}

	public String getKioskId() {
		return kioskId;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public String getCardReaderAddress() {
		return cardReaderAddress;
	}
}
