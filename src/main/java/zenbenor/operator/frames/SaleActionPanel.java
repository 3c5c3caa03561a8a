/*
 * Runs the kiosk screen that finishes either a storage sale or a surcharge. When pay_time is 0 it
 * starts the card reader and a 30-second auto-close timer. ReadCompleted then registers the card
 * with the server, prints a receipt and reports the sale with the printer's session and check
 * numbers. Otherwise a one-shot timer runs addPay on a worker thread, which prints the surcharge
 * receipt and reports it. The fields error, ajaxLoader and succeed carry state to paintComponent,
 * and close stops the timer and reader and disposes the parent frame.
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
import zenbenor.operator.rxtx.RxtxClass;
import zenbenor.operator.rxtx.RxtxEvents;
import zenbenor.operator.tcp.Session;
import zenbenor.operator.tcp.TCPClient;
import zenbenor.protocol.ProtocolBSKRegistration;
import zenbenor.protocol.ProtocolBSKSale;
import zenbenor.protocol.ProtocolBSKSurcharge;
import zenbenor.protocol.ProtocolFreeCellItem;
import zenbenor.protocol.ProtocolRateTable;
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
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;

public class SaleActionPanel extends JPanel implements ManagerEvents, RxtxEvents {
	private static final long serialVersionUID = 1L;
	/**
	 * Both come from ManagerFrames: mI holds the images drawn in paintComponent, including the
	 * "saleaction_title" item, and mC supplies the button items.
	 */
	private ManagerImage mI = null;
	private ManagerControlOSaleAction mC = null;
	private General gen = new General();
	private int screenWidth = 0;
	private int screenHeight = 0;
	private Configuration cfg;
	private javax.swing.Timer timerClose;
	private JFrame parentFrame;
	private RxtxClass rxtx;

	private Image ajaxLoader = null;
	/**
	 * _btime is divided by 60 to print whole hours, _cash goes to printDoc and _intotal is sent
	 * with the sale report.
	 */
	private int _btime, _cash, _intotal;
	/**
	 * An empty string means no error; any other text is drawn in red at the centre and blocks the
	 * continue-print prompt after a server reply.
	 */
	private String error = "";

	/**
	 * Set only after the server accepts a report with close=true; it makes paintComponent draw
	 * succeedString.
	 */
	private Boolean succeed = false;
	private javax.swing.JLabel btCancel;
	private javax.swing.JLabel btOk;
	
	private Fr kasbiFR = null;
	private SurchageClass sClass;

	/**
	 * Registration text by default; sendAddPayCard swaps in the extension text before setting
	 * succeed.
	 */
	private String succeedString = "Карта зарегистрирована";
	
	private ManagerFrames mF;

	private ProtocolRateTable pRate;
	private ProtocolFreeCellItem pCellForSale;

	private Logger log;
	
	public SaleActionPanel(ManagerFrames mf, int screenwidth, int screenheight, Configuration config, JFrame frame, Session ses, int btime, int cash,
			int intotal, int kkmses, int kkmcheck, ProtocolRateTable pRate, SurchageClass sclass, ProtocolFreeCellItem pCellForSale, Logger log) {
		this.log = log;
		log.log(new Throwable(), "creating...");
		try {
			mF = mf;
			mI = mF.miSaleAction;
			mC = mF.mcSaleAction;
			screenWidth = screenwidth;
			screenHeight = screenheight;
			cfg = config;
			parentFrame = frame;
			_btime = btime;
			_cash = cash;
			_intotal = intotal;
			this.pRate = pRate;
			sClass = sclass;
			this.pCellForSale = pCellForSale;

			setLayout(null);
			mI.setVisible("saleaction_title", true);
			
			
			ManagerObject mo = new ManagerObject();
			btCancel = mo.addManagerControlButton(mC.mciCancel, this, this, "close");
			mo = new ManagerObject();
			btOk = mo.addManagerControlButton(mC.mciOk, this, this, "ok");
			// Hidden until the printer asks to continue printing.
			btOk.setVisible(false);
			

			//если обычная оплата - ждем карту
			if(sClass.pay_time == 0) {
				// Closes the screen if no card arrives within 30 seconds; ReadCompleted stops it
				// once a card is read.
				timerClose = new javax.swing.Timer(30000, new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						log.log(new Throwable(), "SaleActionPanel timerClose cose");
						timerClose.stop();
						close();
					}
				});
				timerClose.start();
				RxtxStart();
				
			}
			//если доплата (pay_time !=0)- то сразу
			else {
				// In surcharge mode no card is awaited, so Cancel and the title are hidden and
				// only the loader shows.
				btCancel.setVisible(false);
				mI.setVisible("saleaction_title", false);
				ajaxLoader = Toolkit.getDefaultToolkit().getImage("img/ajax-loader.gif");
				error = "";
				javax.swing.Timer tmrPay = new javax.swing.Timer(750, new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						log.log(new Throwable(), "SaleActionPanel timer tmrPay actionPerfomed");
						
						Timer tmr = ((Timer)e.getSource());
						// Stopping at the first tick makes addPay run only once. It runs on its own
						// thread, so the event thread paints the loader and the success text.
						tmr.stop();
						new Thread(new Runnable() {
							public void run() {
								addPay();
							}
						}).start();
					}
				});
				tmrPay.start();
			}
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
	}

	
	/**
	 * Prints and reports a surcharge. For example, pay_time 150 gives hp = 2 and 150 - 120 = 30,
	 * so the text reads "2ч 30мин".
	 */
	private void addPay() {
		try {
			int frerror = -1;
			// Kept in kasbiFR so sendAddPayCard and the "ok" handler use the same printer object.
			kasbiFR = new Fr(cfg.FrAddress, cfg.FrType, cfg.FrPassword);
			
			int hp = sClass.pay_time / 60;
			String sbtime = hp+"ч "+(sClass.pay_time-(hp*60))+"мин";
			ArrayList<String> slipList = new ArrayList<String>();
			slipList.add("Доплаченное время хранения: " + sbtime);
			slipList.add("Номер зала: N" + cfg.Hall);
			slipList.add("Ячейка: " + pCellForSale.cell_num);

			//печать чека
			frerror = kasbiFR.printDoc(
					slipList,
					"Доплата за время хранения " + sbtime,
					sClass.pay_sum,
					1000,
					_cash, false, cfg.Hall);
			System.out.println("FR ERROR: " + frerror);
			log.log(new Throwable(), "FR ERROR: " + frerror);

			// ERR_OK reports to the server and closes. Continue-print reports at once but keeps
			// the frame open until paper is refilled and "ok" is pressed, unless the server refused
			// the report. Any other code shows the error, returns Cancel and stops the reader.
			if (frerror == kasbiFR.ERR_OK() && frerror != kasbiFR.ERR_NEED_COUNTINUEPRINT()) {
				//отправляем инфу на сервер
				sendAddPayCard(true);
			} else if (frerror == kasbiFR.ERR_NEED_COUNTINUEPRINT()) {
				sendAddPayCard(false);
				// The paper prompt is shown only when the server accepted the report; otherwise
				// its error stays on screen with Cancel.
				if (error == "")
					actionCountinuePrint();
			} else {
				error = "Ошибка оборудования " + frerror;
				log.log(new Throwable(), error, true);
				ajaxLoader = null;
				updateUI();
				btCancel.setVisible(true);
				RxtxStop();
			}
		} catch (Exception e) {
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
			gen.drawAjaxLoader(screenWidth, screenHeight, g2, ajaxLoader, this);

			if (error != "") {
				Font f = new Font("Arial", Font.PLAIN, 24);
				FontMetrics fm = g2.getFontMetrics(f);
				g2.setFont(f);
				g2.setColor(java.awt.Color.red);
				g2.drawString(error, (screenWidth-fm.stringWidth(error))/2, screenHeight/2);
			}
			if (succeed) {
				Font f = new Font("Dialog", Font.PLAIN, 24);
				FontMetrics fm = g2.getFontMetrics(f);
				g2.setFont(f);
				
				float[] hsb = new float[3];
				// Dark green, passed through HSB because getHSBColor takes that form.
				Color.RGBtoHSB(0x1d,0x57,0x1d,hsb);		
				g2.setColor(Color.getHSBColor(hsb[0], hsb[1], hsb[2]));
				g2.drawString(succeedString, (screenWidth-fm.stringWidth(succeedString))/2, screenHeight/2);
			}
			g2.finalize();

		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
	}


	@Override
	public void activateManagerItem(String param) {
		try {
			switch (param) {
			case "close":
				close();
				break;
			case "ok":
				// The report was already sent before this prompt appeared, so success here only
				// retries printing. A false result shows the prompt again and true closes the
				// screen.
				btOk.setVisible(false);
				ajaxLoader = Toolkit.getDefaultToolkit().getImage("img/ajax-loader.gif");
				error = "";
				updateUI();
				try {
					Boolean b = kasbiFR.ContinuePrint();
					System.out.println("FR COUNTINUE PRINT: " + b);
					if (!b) {
						actionCountinuePrint();
					} else {
						close();
					}
				} catch (InterruptedException e) {
					log.log(new Throwable(), e);
				}
				break;
			}
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
	}

		
	@Override
	public void ReadCompleted(String cardId) {
		try {
			ajaxLoader = Toolkit.getDefaultToolkit().getImage("img/ajax-loader.gif");
			mI.setVisible("saleaction_title", false);
			updateUI();

			// timerClose is non-null here because the reader is started only in card-wait mode.
			timerClose.stop();
			btCancel.setVisible(false);
			
			//Регистрируем в БД
			XMLProtocol xml = new XMLProtocol();
			TCPClient tcp = new TCPClient(cfg, log);
			String answer = tcp.Send(xml.getXMLBSKRegistration(cfg.getKioskId(), cardId, pCellForSale.sec_num, pCellForSale.cell_index));
			ProtocolBSKRegistration p = new ProtocolBSKRegistration();
			// Parse returns an empty string on success. "error" is replaced by a user message, and
			// any other text is shown as returned.
			error = p.Parse(answer);
			if (error != "") {
				if (error == "error") {
					error = "Используйте другую карту";
					log.log(new Throwable(), error, true);
				}
				ajaxLoader = null;
				updateUI();
				btCancel.setVisible(true);
				// Stopping the reader prevents a second card read while the error is on screen.
				RxtxStop();
			} else {
				// Начинаем печатать чек
				int frerror = -1;
				kasbiFR = new Fr(cfg.FrAddress, cfg.FrType, cfg.FrPassword);

				ArrayList<String> slipList = new ArrayList<String>();
				// Integer division: _btime 150 prints as 2 ч.
				slipList.add("Время хранения: " + _btime / 60 + " ч.");
				slipList.add("Номер зала: N" + cfg.Hall);
				slipList.add("Ячейка: " + pCellForSale.cell_num);

				try {
					frerror = kasbiFR.printDoc(
							slipList,
							"Оплата хранения клади " + _btime / 60 + " ч.",
							pRate.getSum(_btime / 60, pCellForSale.cell_size),
							1000,
							_cash, false, cfg.Hall);
					System.out.println("FR ERROR: " + frerror);
					log.log(new Throwable(), "FR ERROR: " + frerror);

					if (frerror == kasbiFR.ERR_OK() && frerror != kasbiFR.ERR_NEED_COUNTINUEPRINT()) {
						sendBuyCard(cardId, tcp, true);
					} else if (frerror == kasbiFR.ERR_NEED_COUNTINUEPRINT()) {
						sendBuyCard(cardId, tcp, false);
						if (error == "")
							actionCountinuePrint();
					} else {
						error = "Ошибка оборудования " + frerror;
						log.log(new Throwable(), error, true);
						ajaxLoader = null;
						updateUI();
						btCancel.setVisible(true);
						RxtxStop();
					}
				} catch (Exception e1) {
					log.log(new Throwable(), e1);
				}
			}
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
	}

	private void actionCountinuePrint() {
		try {
			btCancel.setVisible(false);
			btOk.setVisible(true);
			error = "Заправьте бумагу";
			log.log(new Throwable(), error, true);
			ajaxLoader = null;
			updateUI();
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
	}

	/**
	 * Reports the sale with the printer's session and check number. With close false the screen
	 * stays open for the paper prompt. On success with close true, the text stays up for about a
	 * second before closing.
	 */
	private void sendBuyCard(String cardId, TCPClient tcp, Boolean close) {
		try {
			
			// Without a printer object there are no session or check numbers, so nothing is
			// reported.
			if (kasbiFR == null)
				return;

			XMLProtocol xml2 = new XMLProtocol();
			String answer2 = tcp.Send(xml2.getXMLBSKSale(cfg.getKioskId(), cardId, _btime, _intotal, kasbiFR.Session(), kasbiFR.CheckNumber(), pCellForSale.sec_num, pCellForSale.cell_index));
			ProtocolBSKSale p2 = new ProtocolBSKSale();
			error = p2.Parse(answer2);
			if (error != "") {
				if (error == "error") {
					error = "Операция завершилась неудачно";
					log.log(new Throwable(), error, true);
				}
				ajaxLoader = null;
				updateUI();
				btCancel.setVisible(true);
				RxtxStop();
			} else {
				if (close) {
					succeed = true;
					ajaxLoader = null;
					updateUI();
					btCancel.setVisible(false);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						log.log(new Throwable(), e);
					}
					close();
				}
			}
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
	}

	/**
	 * Same flow as sendBuyCard for a surcharge, but it opens its own TCPClient and sends the card,
	 * time and sum held in sClass.
	 */
	private void sendAddPayCard(Boolean close) throws UnknownHostException, IOException {
		try {
			
			if (kasbiFR == null)
				return;

			XMLProtocol xml2 = new XMLProtocol();
			TCPClient tcp = new TCPClient(cfg, log);
			String answer2 = tcp.Send(xml2.getXMLBSKSurcharge(cfg.getKioskId(), sClass.cardId, sClass.pay_time, sClass.pay_sum, kasbiFR.Session(), kasbiFR.CheckNumber()));
			ProtocolBSKSurcharge p2 = new ProtocolBSKSurcharge();
			error = p2.Parse(answer2);
			if (error != "") {
				if (error == "error") {
					error = "Операция завершилась неудачно";
					log.log(new Throwable(), error, true);
				}
				ajaxLoader = null;
				updateUI();
				btCancel.setVisible(true);
				RxtxStop();
			} else {
				if (close) {
					succeedString = "Карта продлена";
					log.log(new Throwable(), succeedString);
					succeed = true;
					ajaxLoader = null;
					updateUI();
					btCancel.setVisible(false);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						log.log(new Throwable(), e);
					}
					close();
				}
			}
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
	}

	/**
	 * timerClose is null in surcharge mode, hence the check. RxtxStop runs again in finally even
	 * if dispose throws; repeat calls do nothing because rxtx is cleared.
	 */
	private void close() {
		try {
			if (timerClose != null)
				timerClose.stop();
			RxtxStop();
			parentFrame.dispose();
		} catch (Exception e) {
			log.log(new Throwable(), e);
		} finally {
			RxtxStop();
		}
	}

	/**
	 * Passing this as the listener routes card reads to ReadCompleted.
	 */
	private void RxtxStart() {
		try {
			rxtx = new RxtxClass(cfg, this, log);
			rxtx.Start();
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
	}

	/**
	 * Clearing the field makes later calls no-ops.
	 */
	private void RxtxStop() {
		try {
			if (rxtx != null)
				rxtx.Stop();
			rxtx = null;
		} catch (Exception e) {
			log.log(new Throwable(), e);
		} finally {
			if (rxtx != null)
				rxtx.Stop();
			rxtx = null;
		}
	}

}
