/*
 * Sells one use of a service after asking the server for its tariff. Construction picks the
 * service code from the mode and loads the price; OK stays hidden unless a positive price came
 * back. Pressing OK prints a receipt on the fiscal register from a short timer and then reports
 * the sale to the server, with the register's session and check number, through sendSale. If the
 * printer runs out of paper, the sale is reported without closing, and the next OK continues the
 * print through the same Fr instance kept in kasbiFR.
 */
package zenbenor.operator.frames;

import zenbenor.general.General;
import zenbenor.kasbi.Fr;
import zenbenor.log.Logger;
import zenbenor.manager.ManagerEvents;
import zenbenor.manager.ManagerObject;
import zenbenor.manager.control.ManagerControlOSaleAction;
import zenbenor.manager.image.ManagerImage;
import zenbenor.operator.configuration.Configuration;
import zenbenor.operator.tcp.SSAction;
import zenbenor.operator.tcp.SSActionData;
import zenbenor.operator.tcp.Session;
import zenbenor.operator.tcp.TCPClient;
import zenbenor.protocol.ProtocolServiceSale;
import zenbenor.protocol.ProtocolTariffWC;
import zenbenor.protocol.XMLProtocol;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Sale of one use of a service: mode 0 toilet ("wc"), 1 shower ("dhc"), 2 phone charging ("bat").
 * The price is the service tariff read from the server. OK prints the receipt and then reports the
 * sale with the register's session and check number.
 */
public class WCPanel extends JPanel implements ManagerEvents, SSAction {
	private static final long serialVersionUID = 1L;
	private ManagerImage mI = null;
	private ManagerControlOSaleAction mC = null;
	private General gen = new General();
	private int screenWidth = 0, screenHeight = 0;
	private Configuration cfg;
	private JFrame parentFrame;
	/**
	 * The operator session whose id goes into the sale report.
	 */
	private Session session;
	private List<SSAction> actions;
	private String systemState = "";

	private JLabel btCancel, btOk;
	/**
	 * The loader picture while the register and server work, and null on every path that hands
	 * control back to the operator.
	 */
	private Image ajaxLoader = null;
	private String error = "";
	/**
	 * True only after a sale reported with close true; paintComponent then shows the
	 * payment-accepted line.
	 */
	private Boolean succeed = false;

	/**
	 * Any mode other than 1 or 2 keeps the toilet values.
	 */
	private String service = "wc";
	private String serviceName = "Пользование санузлом";
	// Price of one use in hundredths; -1 until the tariff is read.
	private int price = -1;
	// Set by the first print; from then on OK means "continue printing".
	private Fr kasbiFR = null;

	// FREEZE BUTTONS
	private boolean lockInterface = false;
	private Logger log;

	public WCPanel(ManagerFrames mf, int screenwidth, int screenheight, Configuration config, JFrame frame, Session sess,
			int btime, int sum, int kkmses, int kkmcheck, List<SSAction> act, int mode, Logger log) {
		this.log = log;
		log.log(new Throwable(), "creating...");
		try {
			mI = mf.miWC;
			mC = mf.mcWC;
			screenWidth = screenwidth;
			screenHeight = screenheight;
			cfg = config;
			parentFrame = frame;
			session = sess;
			actions = act;

			if (mode == 1) {
				service = "dhc";
				serviceName = "Душ";
			}
			if (mode == 2) {
				service = "bat";
				serviceName = "Зарядка телефона";
			}

			setLayout(null);

			ManagerObject mo_cancel = new ManagerObject();
			btCancel = mo_cancel.addManagerControlButton(mC.mciCancel, this, this, "close");
			ManagerObject mo_ok = new ManagerObject();
			btOk = mo_ok.addManagerControlButton(mC.mciOk, this, this, "ok");
			// Hidden until loadTariff finds a usable price, so a sale can never start at price -1.
			btOk.setVisible(false);

			// The tariff is read inside the constructor, so the panel is not ready until the
			// server has answered or failed.
			loadTariff();
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
		log.log(new Throwable(), "created");
	}

	/**
	 * Reads the service tariff as AdminPanel does. OK is offered only when a price was read.
	 */
	private void loadTariff() {
		try {
			TCPClient tcp = new TCPClient(cfg, log);
			XMLProtocol xml = new XMLProtocol();
			String s = tcp.Send(xml.getXMLTariffWC(cfg.getKioskId(), service));
			ProtocolTariffWC p = new ProtocolTariffWC();
			String er = p.Parse(s);
			// A zero or negative rate counts as no tariff, like a parse error: price stays -1, so
			// the price line is never drawn.
			if (er == "" && p.rate_sum > 0) {
				price = p.rate_sum;
				btOk.setVisible(true);
			} else {
				error = "Тариф не установлен";
				log.log(new Throwable(), error + ": " + er, true);
			}
		} catch (Exception e) {
			// A send failure leaves OK hidden as well, so only cancel is possible.
			error = "Нет связи с сервером";
			log.log(new Throwable(), e);
		}
	}

	@Override
	public void paintComponent(Graphics g) {
		try {
			Graphics2D g2 = (Graphics2D) g;
			g2.clearRect(0, 0, screenWidth, screenHeight);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			gen.drawManagers(mI, g2, this);
			// Drawn right after the background, so the service text and messages are painted over
			// it.
			gen.drawAjaxLoader(screenWidth, screenHeight, g2, ajaxLoader, this);

			// Service and price above the centre, the messages at the centre.
			Font f = new Font("Dialog", Font.BOLD, 28);
			FontMetrics fm = g2.getFontMetrics(f);
			g2.setFont(f);
			float[] hsb = new float[3];
			Color.RGBtoHSB(0, 71, 114, hsb);
			g2.setColor(Color.getHSBColor(hsb[0], hsb[1], hsb[2]));
			g2.drawString(serviceName, (screenWidth - fm.stringWidth(serviceName)) / 2, screenHeight / 2 - 100);
			if (price >= 0) {
				// 2550 is shown as "25.50 руб."
				String sp = "Стоимость: " + (price / 100) + "." + String.format("%02d", price % 100) + " руб.";
				g2.drawString(sp, (screenWidth - fm.stringWidth(sp)) / 2, screenHeight / 2 - 50);
			}

			// The error, the success line and the system state are drawn in that order, so the
			// system state is always on top.
			if (error != "")
				gen.drawError(screenWidth, screenHeight, g2, error);
			if (succeed) {
				String s = "Оплата принята";
				f = new Font("Dialog", Font.PLAIN, 24);
				fm = g2.getFontMetrics(f);
				g2.setFont(f);
				Color.RGBtoHSB(29, 87, 29, hsb);
				g2.setColor(Color.getHSBColor(hsb[0], hsb[1], hsb[2]));
				g2.drawString(s, (screenWidth - fm.stringWidth(s)) / 2, screenHeight / 2 + 20);
			}

			gen.drawSystemState(mI, g2, systemState, screenWidth);
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
	}

	@Override
	public void activateManagerItem(String param) {
		try {
			switch (param) {
			case "close":
				if (lockInterface)
					break;
				lockInterface = true;
				close();
				lockInterface = false;
				break;
			// The first OK prints; after a paper-out it continues the print. The work runs from a
			// one-shot timer so the loader is on screen before the register blocks.
			case "ok":
				if (lockInterface)
					break;
				lockInterface = true;
				// Both buttons disappear before the work starts. The flag is cleared inside the
				// timer callback rather than at the end of this case, so presses during the delay
				// and the printing are ignored.
				btOk.setVisible(false);
				btCancel.setVisible(false);
				ajaxLoader = Toolkit.getDefaultToolkit().getImage("img/ajax-loader.gif");
				error = "";
				updateUI();
				Timer tmrPay = new Timer(300, new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						((Timer) e.getSource()).stop();
						if (kasbiFR == null)
							printSale();
						else
							continuePrint();
						lockInterface = false;
					}
				});
				tmrPay.start();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			lockInterface = false;
			log.log(new Throwable(), e);
		}
	}

	private void printSale() {
		try {
			// Assigned before printing, so even after a failure the next OK would take the
			// continue path; but on failure only cancel is shown again.
			kasbiFR = new Fr(cfg.FrAddress, cfg.FrType, cfg.FrPassword);
			ArrayList<String> slipList = new ArrayList<String>();
			slipList.add("Услуга: " + serviceName);
			// The slip lines name the service and the hall the receipt belongs to.
			slipList.add("Номер зала: N" + cfg.Hall);

			int frerror = kasbiFR.printDoc(slipList, "Оплата услуги: " + serviceName, price, 1000, price, false, cfg.Hall);
			System.out.println("FR ERROR: " + frerror);
			log.log(new Throwable(), "FR ERROR: " + frerror);

			if (frerror == kasbiFR.ERR_OK() && frerror != kasbiFR.ERR_NEED_COUNTINUEPRINT()) {
				// A fully printed receipt is reported with close true, which shows success and
				// closes the panel.
				sendSale(true);
			} else if (frerror == kasbiFR.ERR_NEED_COUNTINUEPRINT()) {
				// When paper ran out, the sale is still reported first, and the paper prompt
				// follows only if that report succeeded.
				sendSale(false);
				if (error == "")
					actionCountinuePrint();
			} else {
				// Any other register code is shown with its number; only cancel returns, so the
				// sale cannot be retried from this panel.
				error = "Ошибка оборудования " + frerror;
				log.log(new Throwable(), error, true);
				ajaxLoader = null;
				btCancel.setVisible(true);
				updateUI();
			}
		} catch (Exception e) {
			log.log(new Throwable(), e);
			error = "Ошибка оборудования";
			ajaxLoader = null;
			btCancel.setVisible(true);
			updateUI();
		}
	}

	/**
	 * A false from ContinuePrint means paper is still needed, so the prompt returns.
	 */
	private void continuePrint() {
		try {
			Boolean b = kasbiFR.ContinuePrint();
			System.out.println("FR COUNTINUE PRINT: " + b);
			// On success the panel closes straight away without the payment-accepted text; the
			// sale was already reported from printSale.
			if (!b)
				actionCountinuePrint();
			else
				close();
		} catch (InterruptedException e) {
			log.log(new Throwable(), e);
		}
	}

	/**
	 * Paper-out state: only OK is offered, so the receipt cannot be left unfinished.
	 */
	private void actionCountinuePrint() {
		try {
			btCancel.setVisible(false);
			btOk.setVisible(true);
			error = "Заправьте бумагу";
			log.log(new Throwable(), error, true);
			// The loader is cleared so the paper prompt is visible on its own.
			ajaxLoader = null;
			updateUI();
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
	}

	/**
	 * Reports the printed sale. With close false the sale is recorded but the panel stays open for
	 * the continue-print step.
	 */
	private void sendSale(Boolean close) {
		try {
			XMLProtocol xml = new XMLProtocol();
			TCPClient tcp = new TCPClient(cfg, log);
			// The register's current session and check number are read after printing, so the
			// report refers to the receipt just printed.
			String answer = tcp.Send(xml.getXMLServiceSale(cfg.getKioskId(), session.getId(), service, price,
					kasbiFR.Session(), kasbiFR.CheckNumber()));
			ProtocolServiceSale p = new ProtocolServiceSale();
			error = p.Parse(answer);
			if (error != "") {
				// The generic "error" answer becomes a readable failure text; other parser
				// messages are shown as they are.
				if (error == "error")
					error = "Операция завершилась неудачно";
				log.log(new Throwable(), error, true);
				ajaxLoader = null;
				// Cancel returns on a failed report, but OK stays hidden, so a failed report after
				// a printed receipt is not resent from here.
				btCancel.setVisible(true);
				updateUI();
			} else if (close) {
				succeed = true;
				log.log(new Throwable(), "service " + service + " sold: " + price);
				ajaxLoader = null;
				updateUI();
				// Leaves the success text on screen for a second, then closes.
				Timer tmrClose = new Timer(1000, new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						((Timer) e.getSource()).stop();
						close();
					}
				});
				tmrClose.start();
			}
		} catch (Exception e) {
			log.log(new Throwable(), e);
			// Any exception while reporting gets the general failure text and brings cancel back.
			error = "Операция завершилась неудачно";
			ajaxLoader = null;
			btCancel.setVisible(true);
			updateUI();
		}
	}

	@Override
	public void SystemStateCompleted(SSActionData data) {
		try {
			// Keeps the state text and repaints so it shows immediately.
			systemState = data.state;
			updateUI();
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
	}

	private void close() {
		try {
			// The panel leaves the shared actions list before its frame is disposed; both the
			// cancel press and the close timer end here.
			actions.remove(this);
			parentFrame.dispose();
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
	}
}
