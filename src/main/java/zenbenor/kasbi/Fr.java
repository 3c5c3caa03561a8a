/*
 * Wraps two fiscal register drivers behind one interface. The constructor creates exactly one
 * driver from the type and gives it the port and password. Every method then forwards to whichever
 * field is non-null. Only one field is ever set, so shtrih != null is the test used throughout to
 * choose.
 */
package zenbenor.kasbi;

import java.util.ArrayList;

/**
 * The fiscal register the screens use. Type 1 is a Kasbi register (Kasbifr), type 2 a Shtrih-M
 * register (ShtrihMfr); any other type is treated as Kasbi. Every call goes to the chosen driver.
 */
public class Fr {
	private Kasbifr kasbi = null;
	private ShtrihMfr shtrih = null;

	public Fr(String address, int type, int password) {
		if (type == 2) {
			shtrih = new ShtrihMfr();
			shtrih.PortName = address;
			shtrih.Password = password;
		} else {
			kasbi = new Kasbifr();
			kasbi.PortName = address;
			kasbi.Password = password;
		}
	}

	public int printDoc(ArrayList<String> slipText, String text, int price, int mul, int cash, boolean saleReturn, int section) throws Exception {
		if (shtrih != null) return shtrih.printDoc(slipText, text, price, mul, cash, saleReturn, section);
		return kasbi.printDoc(slipText, text, price, mul, cash, saleReturn, section);
	}

	public int XReport() throws Exception {
		if (shtrih != null) return shtrih.XReport();
		return kasbi.XReport();
	}

	public int ZReport() throws Exception {
		if (shtrih != null) return shtrih.ZReport();
		return kasbi.ZReport();
	}

	public boolean ContinuePrint() throws InterruptedException {
		if (shtrih != null) return shtrih.ContinuePrint();
		return kasbi.ContinuePrint();
	}

	/**
	 * Each driver class has its own success and continue codes, and they may differ. Callers
	 * compare results with these methods, not with a fixed number.
	 */
	public int ERR_OK() {
		return (shtrih != null) ? ShtrihMfr.ERR_OK : Kasbifr.ERR_OK;
	}

	public int ERR_NEED_COUNTINUEPRINT() {
		return (shtrih != null) ? ShtrihMfr.ERR_NEED_COUNTINUEPRINT : Kasbifr.ERR_NEED_COUNTINUEPRINT;
	}

	public int Session() {
		return (shtrih != null) ? shtrih.Session : kasbi.Session;
	}

	public int CheckNumber() {
		return (shtrih != null) ? shtrih.CheckNumber : kasbi.CheckNumber;
	}
}
