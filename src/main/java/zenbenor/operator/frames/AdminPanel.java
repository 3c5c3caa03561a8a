/*
 * A Swing panel that runs the administrator screen of a kiosk. It waits for a smartcard read and
 * opens an admin session on the server. It then shows a menu for editing the tariffs of three
 * services, re-binding operator cards, opening the free-cell and anti-terror frames, or ending the
 * session. Each screen state is made by toggling groups of controls and by setting the error,
 * succeedString, cardString and ajaxLoader fields that paintComponent draws. Every server exchange
 * sends an XMLProtocol request through a fresh TCPClient and parses the reply with a Protocol
 * class, where an empty error string means success. The rxtxMode field decides what ReadCompleted
 * does with a card id, and lockInterface keeps a second action from starting while one is running.
 */
package zenbenor.operator.frames;

import zenbenor.general.General;
import zenbenor.log.Logger;
import zenbenor.manager.ManagerEvents;
import zenbenor.manager.ManagerObject;
import zenbenor.manager.control.ManagerControlAdmin;
import zenbenor.manager.image.ManagerImage;
import zenbenor.operator.configuration.Configuration;
import zenbenor.operator.rxtx.RxtxClass;
import zenbenor.operator.rxtx.RxtxEvents;
import zenbenor.operator.tcp.SSAction;
import zenbenor.operator.tcp.SSActionData;
import zenbenor.operator.tcp.Session;
import zenbenor.operator.tcp.TCPClient;
import zenbenor.protocol.ProtocolAuthAdmin;
import zenbenor.protocol.ProtocolOperator;
import zenbenor.protocol.ProtocolOperatorChangePwd;
import zenbenor.protocol.ProtocolOperatorItem;
import zenbenor.protocol.ProtocolPing;
import zenbenor.protocol.ProtocolTariffNew;
import zenbenor.protocol.ProtocolTariffWC;
import zenbenor.protocol.XMLProtocol;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ra.RLabel;

/**
 * Receives button clicks as string ids through activateManagerItem, card ids through ReadCompleted
 * and periodic kiosk state through SystemStateCompleted. close takes the panel out of the shared
 * actions list so state callbacks stop after it is gone.
 */
public class AdminPanel extends JPanel implements ManagerEvents, RxtxEvents, SSAction {
	
	/**
	 * Panel manager and control class for administrator
	 * States
	 * - user authorization by personal card
	 * - authorized administrator menu
	 * - changing of tariff
	 * - operators administration
	 * Timers
	 * - the first for auto close
	 * - the second to show some messages, then return to the previous state
	 * Has rxtx class for reading data of smartcard 
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Background image set taken from ManagerFrames and drawn on every repaint; its "login-title"
	 * item is visible only while waiting for the admin card.
	 */
	private ManagerImage mI = null;
	/**
	 * Supplies the icon, font, colour and geometry for every button and label built here.
	 */
	private ManagerControlAdmin mC = null;
	/**
	 * Used for two timeouts in turn: the constructor's 5 s auto-close, then the 10 s card prompt
	 * of setModeOpersPwdStart, which replaces the reference. ReadCompleted stops whichever one is
	 * current.
	 */
	private javax.swing.Timer timerClose;
	/**
	 * One-shot 3 s timer that clears a result message and restores the previous screen; each new
	 * message creates a new timer and overwrites this reference.
	 */
	private javax.swing.Timer timerGen;
	private JLabel labelTime;
	private JLabel labelDate;
	private JFrame parentFrame;
	private General gen = new General();
	private int screenWidth = 0;
	private int screenHeight = 0;
	private Configuration cfg;
	private Session session;
	private JLabel btCells;
	private JLabel btOpers;
	private JLabel btMainMenu;
	private JLabel btCancel;
	private JLabel lbTariff;
	private JLabel lbTariffTitle;
	private JLabel btClear;
	private JLabel btTOk;
	private JLabel btTCancel;
	private JLabel btOPCancel;
	private JLabel btAnti;
	private JLabel btAntidis;
	private JLabel btTariff;
	private JLabel btRateDouche;
	private JLabel btRateMobile;
	private Image ajaxLoader = null;
	private RxtxClass rxtx = null;
	/**
	 * Shared by all keypad and operator buttons: mouseExited sets it and mouseEntered clears it,
	 * so a release counts as a press only if the pointer is still over a button.
	 */
	private Boolean isExited = false;
	/**
	 * Index 0 holds the integer part of the tariff being typed and index 1 the fraction digits
	 * behind a leading "1", so fraction digits such as "05" keep their zero through parseInt.
	 */
	private int[] cash = new int[2];
	private int cashIndex = 0;
	private List<RLabel> btFigures;
	private String error = "";
	private String succeedString = "";
	/**
	 * Operator list from the last successful getListOpers; it is null while a fetch is running or
	 * after a failed one, and addOpersPwdButtons reads it.
	 */
	private ProtocolOperator pOperator = null;
	/**
	 * Operator chosen by actionOpersPwd, read by ReadCompleted in mode 1 and reset to null
	 * afterwards.
	 */
	private ProtocolOperatorItem selectedOperator = null;
	private List<JLabel> lbOpers;
	private List<RLabel> btOpersPwd;
	/**
	 * Keeps its value between calls, so the colour of the first row depends on how many rows were
	 * built before.
	 */
	private Color rowColor = Color.GRAY;
	private int rxtxMode = 0; //0 = auth, 1 = operator card change
	/**
	 * Card prompt, painted 50 px above the centre line used by error and succeedString.
	 */
	private String cardString = "";
	/**
	 * Set around each menu action. For the cells and anti cases it stays set until the child frame
	 * closes, so other menu buttons do nothing while that frame is open.
	 */
	private boolean lockInterface = false;
	private List<SSAction> actions;
	/**
	 * Kiosk state text from the last SystemStateCompleted, drawn by gen.drawSystemState.
	 */
	private String systemState = "";
	private boolean antiterrorShow = true; //antiterror buttons shown
	private boolean isAntiterror = false; //kiosk is locked by antiterror
	private ManagerFrames mF;
	/**
	 * 0 selects service "wc"; the same mapping is used for the request code in setModeTariffEnable
	 * and sendTariffNew and for the heading in paintComponent.
	 */
	private int rateMode = 0; //douche = 1, battery = 2
	
	private Logger log; 
	
	/**
	 * Builds every control up front and then enters the card-wait state: menu hidden, 5 s
	 * auto-close running, anti-terror state loaded and the reader started in mode 0. Any exception
	 * is logged and the panel is left as far as it got.
	 */
	public AdminPanel(ManagerFrames mf, int screenwidth, int screenheight, Configuration config, JFrame parent, Session sess, List<SSAction> act, Logger log) {
		
		// The lists are created before the try block, so later loops over them find empty lists
		// rather than null if building fails.
		btFigures = new ArrayList<>();
		lbOpers = new ArrayList<>();
		btOpersPwd = new ArrayList<>();
		
		this.log = log;
		
		log.log(new Throwable(), "creating...");
		
		try {
			
			mF = mf;
			mI = mF.miAdmin;
			mC = mF.mcAdmin;
			
			screenWidth = screenwidth;
			screenHeight = screenheight;
			cfg = config;
			parentFrame = parent;
			session = sess;
			session = new Session();
			actions = act;
						
			// With no layout manager, each control is placed by the absolute bounds taken from its
			// mC item.
			setLayout(null);
			
			//create all background items
			mI.setVisible("login-title", true);
			
			//create all control items for authorized state
			
			//"cells"
			ManagerObject mo_cells = new ManagerObject();
			// The string passed last is the id that activateManagerItem switches on; the panel is
			// given as both the parent container and the event receiver.
			btCells = mo_cells.addManagerControlButton(mC.mciCells, this, this, "cells");
			
			//"opers"
			ManagerObject mo_opers = new ManagerObject();
			btOpers = mo_opers.addManagerControlButton(mC.mciOperators, this, this, "opers");
			
			//"tariff"
			ManagerObject mo_tariff = new ManagerObject();
			btTariff = mo_tariff.addManagerControlButton(mC.mciTariff, this, this, "tariff");
			
			//"douche"
			ManagerObject mo_dch = new ManagerObject();
			btRateDouche = mo_dch.addManagerControlButton(mC.mciRateDouche, this, this, "douche");
			
			//"mobile"
			ManagerObject mo_mbl = new ManagerObject();
			btRateMobile = mo_mbl.addManagerControlButton(mC.mciRateMobile, this, this, "mobile");
						
			//"main menu"
			ManagerObject mo_main = new ManagerObject();
			btMainMenu = mo_main.addManagerControlButton(mC.mciMainMenu, this, this, "mainmenu");
			
			//"cancel"
			ManagerObject mo_cancel = new ManagerObject();
			btCancel = mo_cancel.addManagerControlButton(mC.mciCancel, this, this, "cancel");	
			
			//"tariff clear"
			ManagerObject mo_clear = new ManagerObject();
			btClear = mo_clear.addManagerControlButton(mC.mciClear, this, this, "clear");
			
			//"tariff ok"
			ManagerObject mo_tok = new ManagerObject();
			btTOk = mo_tok.addManagerControlButton(mC.mciTariffOk, this, this, "tok");
			
			//"tariff cancel"
			ManagerObject mo_tcancel = new ManagerObject();
			btTCancel = mo_tcancel.addManagerControlButton(mC.mciTariffCancel, this, this, "tcancel");	
			
			//"o/p cancel"
			ManagerObject mo_opcancel = new ManagerObject();
			btOPCancel = mo_opcancel.addManagerControlButton(mC.mciOpersPwdCancel, this, this, "opcancel");	
			
			//"anti" 
			ManagerObject mo_anti = new ManagerObject();
			btAnti = mo_anti.addManagerControlButton(mC.mciAnti, this, this, "anti");	
			// Both anti-terror buttons start hidden; antiterrorUpdate alone decides which one
			// shows.
			btAnti.setVisible(false);
			
			//"antidis" 
			ManagerObject mo_antidis = new ManagerObject();
			btAntidis = mo_antidis.addManagerControlButton(mC.mciAntidis, this, this, "antidis");	
			btAntidis.setVisible(false);
			
			//"user name"
			ManagerObject mo_user = new ManagerObject();
			mo_user.addManagerControlLabel(mC.mciUser, this, session.getName());						
			
			//"tariff value"
			ManagerObject mo_tv = new ManagerObject();
			// Placeholder text, replaced by the server rate when a tariff editor opens.
			lbTariff = mo_tv.addManagerControlLabel(mC.mciTariffValue, this, "-1");
			
			//"tariff value title"
			ManagerObject mo_tvt = new ManagerObject();
			lbTariffTitle = mo_tvt.addManagerControlLabel(mC.mciTariffValueTitle, this, "ТАРИФ руб:");
			
			//"time"
			ManagerObject mo_time = new ManagerObject();
			labelTime = mo_time.addManagerControlLabel(mC.mciTime, this, gen.getFormatCurrentTime());
			
			//"date"
			ManagerObject mo_date = new ManagerObject();
			labelDate = mo_date.addManagerControlLabel(mC.mciDate, this, gen.getFormatCurrentDate());
			
			addFiguresButtons();
			
			// Swing timers repeat by default, so the listener stops the timer before closing.
			// ReadCompleted stops it once a card arrives.
			timerClose = new javax.swing.Timer(5000, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					System.out.println("AdminPanel timer close");
					log.log(new Throwable(), "AdminPanel timer close");
					timerClose.stop();
					close();
				}
			});
			
			timerClose.start();
			
			// setModeAuth clears antiterrorShow through setBtMainVisible(false), so
			// antiterrorUpdate just below keeps both anti buttons hidden until the main menu
			// appears.
			setModeAuth();
			
			antiterrorLoad();
			antiterrorUpdate();
			
			// Started last, with rxtxMode still 0, so the first card read is treated as admin
			// authorization.
			rxtxStart();
		
		}
		catch (Exception e) {
			log.log(new Throwable(), e);
		}
		
		log.log(new Throwable(), "created");
		
	}
	
	/**
	 * Draws the image layer and the loader, then any message text. Each message is centred as
	 * (screenWidth - textWidth) / 2; for example, a 300 px string on a 1024 px screen starts at x
	 * = 362.
	 */
	public void paintComponent (Graphics g) {
				
		try {			
			
			Graphics2D g2 = (Graphics2D)g;
			g2.clearRect(0, 0, screenWidth, screenHeight);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			
			gen.drawManagers(mI, g2, this);		
			
			gen.drawAjaxLoader(screenWidth, screenHeight, g2, ajaxLoader, this);
						
			// error and succeedString share the centre line; the code paths that set one also
			// clear the other.
			if (error != "") {
				Font f = new Font("Arial", Font.PLAIN, 24);
				FontMetrics fm = g2.getFontMetrics(f);
				g2.setFont (f);
				g2.setColor(Color.red);
				g2.drawString(error, (screenWidth - fm.stringWidth(error)) / 2, screenHeight / 2);			
			}
			
			if (succeedString != "") {
				Font f = new Font("Dialog", Font.PLAIN, 24);
				FontMetrics fm = g2.getFontMetrics(f);
				g2.setFont (f);
				float[] hsb = new float[3];
				Color.RGBtoHSB(29, 87, 29, hsb);
				g2.setColor(Color.getHSBColor(hsb[0], hsb[1], hsb[2]));
				g2.drawString(succeedString, (screenWidth - fm.stringWidth(succeedString)) / 2, screenHeight / 2);						
			}
			
			if (cardString != "") {
				Font f = new Font("Dialog", Font.PLAIN, 24);
				FontMetrics fm = g2.getFontMetrics(f);
				g2.setFont (f);
				float[] hsb = new float[3];
				Color.RGBtoHSB(29, 87, 29, hsb);
				g2.setColor(Color.getHSBColor(hsb[0], hsb[1], hsb[2]));
				g2.drawString(cardString, (screenWidth - fm.stringWidth(cardString)) / 2, screenHeight / 2 - 50);						
			}		
			
			// The tariff editor is known to be open when its OK button is visible, and a heading
			// for the service chosen by rateMode is then drawn at y = 150.
			if (btTOk.isVisible()) {
				String service = "?";
				if (rateMode == 0) {
					service = "Установка тарифа на пользование санузлом";
				}
				if (rateMode == 1) {
					service = "Установка тарифа на утерю БСК";
				}
				if (rateMode == 2) {
					//bat
					service = "Установка тарифа на зарядку телефона";
				}
				Font f = new Font("Dialog", Font.BOLD, 28);
				FontMetrics fm = g2.getFontMetrics(f);
				g2.setFont (f);
				float[] hsb = new float[3];
				Color.RGBtoHSB(0, 71, 114, hsb);
				g2.setColor(Color.getHSBColor(hsb[0], hsb[1], hsb[2]));
				g2.drawString(service, (screenWidth - fm.stringWidth(service)) / 2, 150);
			}
			gen.drawSystemState(mI, g2, systemState, screenWidth);
			g2.finalize();
			
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
		
	}
	
	/**
	 * Runs the action for a clicked button id. Most cases wrap a synchronous call in
	 * lockInterface; any exception clears the lock and is logged.
	 */
	public void activateManagerItem(String param)  {
	
		try {
			
			XMLProtocol xml = new XMLProtocol();
			TCPClient tcp = new TCPClient(cfg, log);
			
			switch (param) {
			
				// Resets the label and both input slots; Process then disables OK, because 0 is
				// not greater than 0.
				case "clear":
					lbTariff.setText("0");
					cashIndex = 0;
					cash[0] = 0;
					cash[1] = 0;
					Process();
					break;
				
				case "douche":
					if (!lockInterface) {
						lockInterface = true;
						rateMode = 1;
						setModeTariffEnable();
						lockInterface = false;
					}
					break;
				
				case "mobile":
					if (!lockInterface) {
						lockInterface = true;
						rateMode = 2;
						setModeTariffEnable();
						lockInterface = false;
					}
					break;
				
				case "tariff":
					if (!lockInterface) {
						lockInterface = true;
						rateMode = 0;
						setModeTariffEnable();
						lockInterface = false;
					} 
					break;				
				
				case "tok":
					// OK acts only while Process has enabled it, that is, while the label parses
					// to a positive number.
					if (btTOk.isEnabled()) {
						if (!lockInterface) {
							lockInterface = true;
							setModeTariffStart();
							sendTariffNew();
							lockInterface = false;
						}
					}
					break;		
					
				case "tcancel":
					if (!lockInterface) {
						lockInterface = true;
						setModeTariffDisable();
						lockInterface = false;
					}
					break;
					
				case "opcancel":
					if (!lockInterface) {
						lockInterface = true;
						setModeOpersDisable();
						lockInterface = false;
					}
					break;
					
				// The lock is released only by windowClosed, which also reloads the anti-terror
				// flag from the server, since the frame may have changed it.
				case "anti":
					if (!lockInterface) {
						lockInterface = true;
						
						AntiFrame f = new AntiFrame(mF, cfg, session, actions, log);
						f.addWindowListener(new WindowListener() {
							
							public void windowOpened(WindowEvent e) {
								
							}
							
							
							public void windowIconified(WindowEvent e) {
								
							}
							
							
							public void windowDeiconified(WindowEvent e) {
								
							}
							
							
							public void windowDeactivated(WindowEvent e) {
								
							}
							
							
							public void windowClosing(WindowEvent e) {
								
							}
							
							
							public void windowClosed(WindowEvent e) {
								log.log(new Throwable(), "windowClosed");
								lockInterface = false;
								antiterrorLoad();
								antiterrorUpdate();																						
							}
							
							
							public void windowActivated(WindowEvent e) {
								
							}
						});
						f.setVisible(true);
						f.toFront();								
					}
					break;
			
				case "antidis":
					if (!lockInterface) {
						lockInterface = true;
						antiterrorReset();
						lockInterface = false;
					}
					break;		
			
				case "cancel":
					if (!lockInterface) {
						lockInterface = true;
						close();
						lockInterface = false;
					}					
					break;
					
				// Ends the user session on the server; if that send fails, the error is logged and
				// the panel still closes.
				case "mainmenu":
					if (!lockInterface) {
						lockInterface = true;
						try {
							tcp.Send(xml.getXMLUserEndSession(cfg.getKioskId(), session.getId()));
						} catch (Exception e) {
							log.log(new Throwable(), e);
						}
						close();
						lockInterface = false;
					}
					break;
					
				// The lock is taken only after the frame is shown and loadData has returned; an
				// exception on the way releases it, and otherwise windowClosed does.
				case "cells":
					if (!lockInterface) {
						try {
							FreeCellFrame f_fc = new FreeCellFrame(mF, cfg, actions, log);
							f_fc.panel.setMode(1);
							f_fc.addWindowListener(new WindowListener() {
								
								public void windowOpened(WindowEvent e) {
									
								}
								
								
								public void windowIconified(WindowEvent e) {
									
								}
								
								
								public void windowDeiconified(WindowEvent e) {
									
								}
								
								
								public void windowDeactivated(WindowEvent e) {
									
								}
								
								
								public void windowClosing(WindowEvent e) {
									
								}
								
								
								public void windowClosed(WindowEvent e) {
									lockInterface = false;
									log.log(new Throwable(), "windowClosed");
								}
								
								
								public void windowActivated(WindowEvent e) {
									
								}
							});
							f_fc.setVisible(true);
							f_fc.toFront();
							f_fc.loadData();																				
							lockInterface = true;
						} catch (Exception e) {
							lockInterface = false;
							log.log(new Throwable(), e);
						}
					}
					break;
					
				// The loader is shown first, then the list is fetched and the rows are built
				// synchronously before the lock is released.
				case "opers":
					if (!lockInterface) {
						lockInterface = true;
						setModeOpersEnable();
						getListOpers();
						lockInterface = false;
					}
					break;
					
				default:
					break;
					
			}
			
		} catch (Exception e) {
			lockInterface = false;
			log.log(new Throwable(), e);
		}
		
	}
	
	/**
	 * Toggles the menu buttons and also drives the anti-terror buttons, because antiterrorShow
	 * follows the menu's visibility.
	 */
	private void setBtMainVisible(boolean b) {
		
		try {
			
			btCells.setVisible(b);
			btOpers.setVisible(b);
			btTariff.setVisible(b);
			btRateDouche.setVisible(b);
			btRateMobile.setVisible(b);
			btMainMenu.setVisible(b);
			antiterrorShow = b;
			antiterrorUpdate();
			
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
		
	}
	
	/**
	 * Covers the amount label, its title, all twelve keypad keys and the clear, OK and cancel
	 * buttons.
	 */
	private void setTariffVisible(boolean b) {
		
		try {
		
			lbTariff.setVisible(b);
			lbTariffTitle.setVisible(b);
			for (int i = 0; i < btFigures.size(); i++) {
				btFigures.get(i).setVisible(b);
			}
			btClear.setVisible(b);
			btTOk.setVisible(b);
			btTCancel.setVisible(b);
			
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
		
	}
	
	/**
	 * Rows are built when shown and removed when hidden, since they depend on the current
	 * pOperator list.
	 */
	private void setOpersVisible(boolean b) {
		
		try {
		
			if (b) {
				addOpersPwdButtons();
			} else {
				removeOpersPwdButtons();
			}
			btOPCancel.setVisible(b);
			
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
		
	}
	
	/**
	 * Entered after successful authorization: the loader is cleared, the cancel button is hidden
	 * and the menu appears.
	 */
	private void setModeMain() {
		
		try {
			ajaxLoader = null;				
			updateUI();		
			btCancel.setVisible(false);
			setBtMainVisible(true);		
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
		
	}
	
	/**
	 * Fetches the current rate for the chosen service and shows it in rubles; for example,
	 * rate_sum 1250 becomes "12.5". If parsing fails, the label keeps its previous text.
	 */
	private void setModeTariffEnable() {
		
		try {
		
			TCPClient tcp = new TCPClient(cfg, log);
			XMLProtocol xml = new XMLProtocol();
			
			String service = "wc";
			if (rateMode == 1) {
				service = "dhc";
			}
			if (rateMode == 2) {
				service = "bat";
			}
			String s = tcp.Send(xml.getXMLTariffWC(cfg.getKioskId(), service));			
			
	    	ProtocolTariffWC p = new ProtocolTariffWC();
	    	String er = p.Parse(s);			
			if (er == "") {
				float f = (float)p.rate_sum / 100;
				lbTariff.setText(Float.toString(f));			
			}
			
			// Starts input in the integer slot; OK stays disabled until a key press or clear runs
			// Process.
			cashIndex = 0;
			setBtMainVisible(false);
			setTariffVisible(true);
			btTOk.setEnabled(false);
		    
		    updateUI();
		    
		} catch (Exception e) {
			
			log.log(new Throwable(), e);
			
		}
		
	}
	
	private void setModeTariffDisable() {
		
		try {
			setTariffVisible(false);
			setBtMainVisible(true);	
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
		
	}
	
	/**
	 * Hides all three control groups; the panel then shows only the background while waiting for a
	 * card.
	 */
	private void setModeAuth() {
		
		try {
					
			setBtMainVisible(false);
			setTariffVisible(false);
			setOpersVisible(false);
			
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
				
	}
	
	/**
	 * Stops the auto-close so the panel is not closed during the server round trip, and swaps the
	 * login title for the loader.
	 */
	private void setModeAuthStart() {
		
		try {
			timerClose.stop();
			btCancel.setVisible(false);
			ajaxLoader = Toolkit.getDefaultToolkit().getImage("img/ajax-loader.gif");
			mI.setVisible("login-title", false);					
			updateUI();	
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
		
	}
	
	private void setModeOpersEnable() {
		
		try {
			setBtMainVisible(false);
			ajaxLoader = Toolkit.getDefaultToolkit().getImage("img/ajax-loader.gif");
			updateUI();
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
		
	}
	
	/**
	 * Clears the loader and messages before rebuilding the menu, so nothing from the operator
	 * screen stays painted.
	 */
	private void setModeOpersDisable() {
		
		try {
					
			ajaxLoader = null;
			error = "";
			succeedString = "";
			updateUI();
			setOpersVisible(false);
			setBtMainVisible(true);	

		} catch (Exception e) {
			log.log(new Throwable(), e);
		}	
		
	}
	
	/**
	 * Hiding the editor also hides btTOk, which stops paintComponent from drawing the service
	 * heading while the request runs.
	 */
	private void setModeTariffStart() {
		
		try {
					
			setTariffVisible(false);
			ajaxLoader = Toolkit.getDefaultToolkit().getImage("img/ajax-loader.gif");
			updateUI();
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
		
	}
	
	/**
	 * After 3 s, "tcancel" closes the editor and shows the menu again. It fires after the tok case
	 * has released lockInterface, so the lock check passes.
	 */
	private void setModeTariffEnd() {
		
		try {	
			
			ajaxLoader = null;
			updateUI();
			timerGen = new javax.swing.Timer(3000, new ActionListener() {
		         public void actionPerformed(ActionEvent e) {
		        	 log.log(new Throwable(), "AdminPanel.setModeTariggEnd timerGen close");
		        	 timerGen.stop();
		        	 activateManagerItem("tcancel");
		        	 error = "";
		        	 succeedString = "";
		        	 thisUpdateUI();
		         }
		     });
		    timerGen.start();			
		
		} catch (Exception e) {
			
			log.log(new Throwable(), e);
			
		}
		
	}
	
	/**
	 * Hides the list and starts a new reader in mode 1. A 10 s timeout stops the reader and
	 * rebuilds the list if no card is presented.
	 */
	private void setModeOpersPwdStart() {
		
		try {
			setOpersVisible(false);
			ajaxLoader = Toolkit.getDefaultToolkit().getImage("img/ajax-loader.gif");
			cardString = "Поднесите карту к считывателю";
			updateUI();
			rxtxMode = 1;
			rxtxStart();
			timerClose = new javax.swing.Timer(10000, new ActionListener() {
		         public void actionPerformed(ActionEvent e) {
		        	 log.log(new Throwable(), "AdminPanel.setModeopersPwdStart timerClose close");
		        	 try {
		        		 timerClose.stop();
			        	 rxtxStop();
			        	 setOpersVisible(true);
			        	 
			        	 cardString = "";
			        	 
			        	 thisUpdateUI();
		        	 } catch (Exception er) {
		        		 log.log(new Throwable(), er);
		        	 } finally {		        		 
		        		 rxtxStop();
		        		 thisUpdateUI();
		        	 }
		         }
		     });
		    timerClose.start();	
			
		} catch (Exception e) {
			
			log.log(new Throwable(), e);
			
		}
			
	}
	
	/**
	 * A new RxtxClass is created on every start, with this panel as the receiver of its reads.
	 */
	private void rxtxStart() {
		
		try {
		
			rxtx = new RxtxClass(cfg, this, log);		
			rxtx.Start();
			
		} catch (Exception e) {
			
			log.log(new Throwable(), e);
			
		}
		
	}
	
	/**
	 * Stops the reader and drops the reference; the finally block repeats this so the reference is
	 * cleared even when Stop throws once.
	 */
	private void rxtxStop() {
	
		try {
		
			if (rxtx != null) {
				rxtx.Stop();
				rxtx = null;
			}
		
		} catch (Exception e) {
		
			log.log(new Throwable(), e);
			
		} finally {
			
			if (rxtx != null) {
				rxtx.Stop();
				rxtx = null;
			}
			
		}
		
	}
	
	/**
	 * Called with a card id. Mode 0 opens the admin session: success shows the menu and any parse
	 * error closes the panel. Mode 1 binds the card to selectedOperator and shows the outcome for
	 * 3 s before rebuilding the list. In both modes the reader is stopped before the server call,
	 * and again in finally.
	 */
	public void ReadCompleted(String cardId) {
		
		try {
			
			// Stops whichever timeout is current, the 5 s auto-close or the 10 s card prompt, so
			// it cannot fire while the read is handled.
			timerClose.stop();
			
			if (rxtxMode == 0) {
				
				setModeAuthStart();			
				
				rxtxStop();
				
				TCPClient tcp = new TCPClient(cfg, log);
				XMLProtocol xml = new XMLProtocol();		
				
				String s = tcp.Send(xml.getXMLAdminStartSession(cfg.getKioskId(), cardId));			
				
				ProtocolAuthAdmin p = new ProtocolAuthAdmin();
				String er = p.Parse(s);
				if (er == "") {
					//success, go to other interface
					setModeMain();
				} else {
					close();					
				}					
				
			}
			
			if (rxtxMode == 1) {
				
				rxtxStop();
				
				TCPClient tcp = new TCPClient(cfg, log);
				XMLProtocol xml = new XMLProtocol();		
				
				// Sends the selected operator's id and name with the new card id; the request
				// fails with an exception if no operator was selected.
				String s = tcp.Send(xml.getXMLOperatorChangePwd(cfg.getKioskId(), selectedOperator.id, cardId, selectedOperator.name, 0, 0));			
				
				ProtocolOperatorChangePwd p = new ProtocolOperatorChangePwd();
				String er = p.Parse(s);
				if (er != "") {
					error = "Не удалось сменить пароль";
					log.log(new Throwable(), error, true);
					succeedString = "";
					cardString = "";
					ajaxLoader = null;
					updateUI();
					timerGen = new javax.swing.Timer(3000, new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							log.log(new Throwable(), "AdminPanel.ReadCompleted timerGen close rxtxMode=1#1");
							timerGen.stop();
							error = "";
							succeedString = "";
							cardString = "";
							thisUpdateUI();
							setOpersVisible(true);
						}
					});
					timerGen.start();
				} else {
					error = "";
					succeedString = "Новая карта оператора инициализирована";
					log.log(new Throwable(), succeedString);
					cardString = "";
					ajaxLoader = null;
					updateUI();
					timerGen = new javax.swing.Timer(3000, new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							log.log(new Throwable(), "AdminPanel.ReadCompleted timerGen close rxtxMode=1#2");
							timerGen.stop();
							error = "";
							succeedString = "";
							cardString = "";
							thisUpdateUI();
							setOpersVisible(true);
						}
					});
					timerGen.start();
				}
				
				// Cleared so that a later read cannot reuse this operator without a new choice.
				selectedOperator = null;
				
			}
			
		} catch (Exception e) {
			
			log.log(new Throwable(), e);
			
		} finally {
			
			rxtxStop();
			
		}

	}
	
	/**
	 * Builds a 3 by 4 keypad. number = k * 3 + i + 1 gives 1 to 9 in the first three rows, and the
	 * last row's 10, 11 and 12 become "0", "." and "00".
	 */
	private void addFiguresButtons() {
		
		try {
			
			int xcount = 3;
			int ycount = 4;	
			
			for (int k = 0; k < ycount; ++k) {
			
				for (int i = 0; i < xcount; ++i) {
					
					RLabel lbl = new RLabel(mC.mciFigures.getIcon1());
					lbl.setFontString(mC.mciFigures.font);
					lbl.setColorString(mC.mciFigures.color);
					
					int number = k * xcount + i + 1;
					
					if ((number >= 1) && (number <= 9)) {
						lbl.setText("" + number);
					} else {				
						switch (number) {
							case 10:
								lbl.setText("0");
								break;
							case 11:
								lbl.setText(".");
								break;
							case 12:
								lbl.setText("00");
								break;
							default:
								break;
						}
					}
					
					// Each key is offset by its column and row times size plus gap; for example,
					// column 2 starts at xBegin + 2 * (calc_width + Between).
					lbl.setBounds(mC.mciFigures.xBegin + (mC.mciFigures.calc_width + mC.mciFigures.Between) * i,
							mC.mciFigures.yBegin + (mC.mciFigures.calc_height + mC.mciFigures.Between) * k,
							mC.mciFigures.calc_width, mC.mciFigures.calc_height);		
					lbl.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );				
					// Icon 1 is the normal look, icon 2 hover and icon 3 pressed; the key acts on
					// release, and only if the pointer has not left it.
					lbl.addMouseListener(new java.awt.event.MouseListener() {
								  
						public void mouseReleased(java.awt.event.MouseEvent evt)
						{
							RLabel rl = (RLabel)evt.getSource();
							rl.setIcon(mC.mciFigures.getIcon1());
							
							if (!isExited) {
								actionFigure(rl);
							} 
						}
						  
						public void mousePressed(java.awt.event.MouseEvent evt) {
							RLabel rl = (RLabel)evt.getSource();
							rl.setIcon(mC.mciFigures.getIcon3());
							
						}
						  
						public void mouseExited(java.awt.event.MouseEvent evt)
						{
							isExited = true;
							RLabel rl = (RLabel)evt.getSource();
							rl.setIcon(mC.mciFigures.getIcon1());
						}
						  
						public void mouseEntered(java.awt.event.MouseEvent evt)
						{
							isExited = false;
							RLabel rl = (RLabel)evt.getSource();
							rl.setIcon(mC.mciFigures.getIcon2());
						}
						  
						public void mouseClicked(java.awt.event.MouseEvent evt) {
							
						}
						  
					});
					
					btFigures.add(lbl);
					
				}
				
			}
			
			for (int i = 0; i < btFigures.size(); ++i) {
				add(btFigures.get(i));
			}
			
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
		
	}
	
	/**
	 * Appends the key's text to the label, splits the result at "." and accepts it only if the
	 * integer part is at most 9999 and the fraction has at most two digits; otherwise the previous
	 * text is restored. For example, "12" then "5" gives 125, and "125" then "." then "5" gives
	 * "125.5". Adding "00" then makes the fraction "500" and is rejected.
	 */
	private void actionFigure(RLabel lbl) {
		
		try {
		
			// "." switches input to the fraction for good. "clear" and a new tariff mode set
			// cashIndex back to 0.
			if (lbl.getText() == ".") {
				cashIndex = 1;
			}
				
			String s = lbTariff.getText() + lbl.getText();
			String s_old = lbTariff.getText();
			
			// split drops trailing empty strings, so "125." yields a single element and is padded
			// to an empty fraction below.
			String[] ss = s.split("\\.");
			
			if (ss.length == 1) {
				String t = ss[0];
				ss = new String[2];
				ss[0] = t;
				ss[1] = "";				
			}
			
			if (ss.length == 2) {
			
				ss[1] = "1" + ss[1];
			
			}
								
			// A failed parse below is ignored, leaving 0 in the current slot.
			cash[cashIndex] = 0;
			
			try {
				// The integer part always comes from the label, which may hold a server value.
				cash[0] = Integer.parseInt(ss[0]);
				cash[cashIndex] = Integer.parseInt(ss[cashIndex]);
			} catch (Exception e) {
			}				
			if (cashIndex == 0) {
				if (cash[cashIndex] <= 9999) {
					lbTariff.setText(Integer.toString(cash[0]));
				} else {
					lbTariff.setText(s_old);
				}
			} else {
				if (cash[0] > 9999) {
					lbTariff.setText(s_old);
				} else {
					String n = Integer.toString(cash[1]);
					// Strips the leading "1"; for example, cash[1] = 15 gives "5", and right after
					// "." is pressed, cash[1] = 1 gives "" and the label reads "125.".
					n = n.substring(1, n.length());
					if (n.length() <= 2) { //no more than 2 signs after decimal divider
						lbTariff.setText(Integer.toString(cash[0]) + "." + n);
					} else {
						lbTariff.setText(s_old);
					}
				}
			}
			
			Process();
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
		
	}
	
	/**
	 * Enables OK only for a positive number. Unparseable text is logged and leaves OK as it was.
	 */
	private void Process() {
		
		try {
			//validate tariff and include/exclude TOk button
			
			float f = Float.parseFloat(lbTariff.getText());		
			
			if (f > 0) {
				btTOk.setEnabled(true);
			} else {
				btTOk.setEnabled(false);	
			}				
			
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
		
	}
	
	private void sendTariffNew() {
		
		try {			
			
			TCPClient tcp = new TCPClient(cfg, log);
			XMLProtocol xml = new XMLProtocol();
			
			float f = Float.parseFloat(lbTariff.getText());
			
			// Converts to hundredths, for example 12.5 becomes 1250, rounded to the nearest
			// kopeck.
			int fi = Math.round(f*100);
						
			String service = "wc";
			if (rateMode == 1) {
				service = "dhc";
			}
			if (rateMode == 2) {
				service = "bat";
			}
			
			// Sends the amount in hundredths together with the service code.
			String s = tcp.Send(xml.getTariffWCNew(cfg.getKioskId(), fi, 60, service));				
			
	    	ProtocolTariffNew p = new ProtocolTariffNew();
	    	String er = p.Parse(s);			
			
			// Both outcomes go through setModeTariffEnd, which shows the message for 3 s and then
			// returns to the menu.
			if (er != "") {
				error = "Операция завершилась неудачно";
				log.log(new Throwable(), error, true);
				succeedString = "";
				setModeTariffEnd();
			} else {
				error = "";
				succeedString = "Тариф изменен";
				log.log(new Throwable(), succeedString);
				setModeTariffEnd();
			}
			
		} catch (Exception e) {
			
			log.log(new Throwable(), e);
			
		}
		
	}
	
	/**
	 * Update user interface, logging any error
	 */
	private void thisUpdateUI() {
		
		try {
			updateUI();
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
		
	}
	
	/**
	 * Fetches the operator list. On success it is stored and the rows are built; on failure the
	 * error shows for 3 s and setModeOpersDisable then returns to the menu and clears the message.
	 */
	private void getListOpers() {
		
		try {
			
			TCPClient tcp = new TCPClient(cfg, log);
			XMLProtocol xml = new XMLProtocol();
						
			String s = tcp.Send(xml.getXMLOperators(cfg.getKioskId()));		
			
			//read list of operators
	    	ProtocolOperator p = new ProtocolOperator();
	    	// Cleared before parsing, so a failed fetch leaves no stale list behind.
	    	pOperator = null;
	    	String er = p.Parse(s);
	    	
	    	if (er != "") {
	    		error = "Не удалось получить список операторов";
	    		log.log(new Throwable(), error, true);
				ajaxLoader = null;
				timerGen = new javax.swing.Timer(3000, new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						log.log(new Throwable(), "AdminPanel.getListOpers timerGen close");
						timerGen.stop();
						setModeOpersDisable();
					}
				});
				timerGen.start();
			} else {
				error = "";
				succeedString = "";
				ajaxLoader = null;
				pOperator = p;
				setOpersVisible(true);
			}		    	
			updateUI();
		} catch (Exception e) {
			log.log(new Throwable(), e);
			updateUI();
		}
		
	}
	
	/**
	 * For each operator, adds a numbered name label (x = 150, width 600) and a button carrying the
	 * operator's id on the same row, at y = ybegin + (calc_height + Between) * k. A null pOperator
	 * throws, and the exception is logged.
	 */
	private void addOpersPwdButtons() {
		
		try {
			
			int ybegin = mC.mciOpersPwd.yBegin;
			int xbegin = mC.mciOpersPwd.xBegin;
			
			for (int k = 0; k < pOperator.getOperators().size(); ++k) {
					
				JLabel lb = new JLabel(Integer.toString(k+1) + ".     " + pOperator.getOperators().get(k).name);
				lb.setFont(mC.mciOpersPwd.font);  
				// Toggles before each row, so consecutive rows alternate between gray and light
				// gray.
				if (rowColor == Color.LIGHT_GRAY) {
					rowColor = Color.GRAY;
				} else {
					rowColor = Color.LIGHT_GRAY;					
				}
				lb.setForeground(mC.mciOpersPwd.color);
				lb.setOpaque(true);
				lb.setBackground(rowColor);
				lb.setBounds(150, ybegin + (mC.mciOpersPwd.calc_height + mC.mciOpersPwd.Between) * k, 600, mC.mciOpersPwd.calc_height);
				
				lbOpers.add(lb);
				
				RLabel lbl = new RLabel(mC.mciOpersPwd.getIcon1());
				lbl.setId(pOperator.getOperators().get(k).id);
				lbl.setFontString(mC.mciOpersPwd.font);
				lbl.setColorString(mC.mciOpersPwd.color);
				lbl.setBounds(xbegin,
						ybegin + (mC.mciOpersPwd.calc_height + mC.mciOpersPwd.Between) * k,
						mC.mciOpersPwd.calc_width, mC.mciOpersPwd.calc_height);		
				lbl.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );				
				lbl.addMouseListener(new java.awt.event.MouseListener() {
							  
					public void mouseReleased(java.awt.event.MouseEvent evt)
					{
						RLabel rl = (RLabel)evt.getSource();
						rl.setIcon(mC.mciOpersPwd.getIcon1());
						
						if (!isExited) {
							actionOpersPwd(rl);
						} 
					}
					  
					public void mousePressed(java.awt.event.MouseEvent evt) {
						RLabel rl = (RLabel)evt.getSource();
						rl.setIcon(mC.mciOpersPwd.getIcon3());
						
					}
					  
					public void mouseExited(java.awt.event.MouseEvent evt)
					{
						isExited = true;
						RLabel rl = (RLabel)evt.getSource();
						rl.setIcon(mC.mciOpersPwd.getIcon1());
					}
					  
					public void mouseEntered(java.awt.event.MouseEvent evt)
					{
						isExited = false;
						RLabel rl = (RLabel)evt.getSource();
						rl.setIcon(mC.mciOpersPwd.getIcon2());
					}
					  
					public void mouseClicked(java.awt.event.MouseEvent evt) {
						
					}
					  
				});
				
				btOpersPwd.add(lbl);
				
			}
			
			for (int i = 0; i < btOpersPwd.size(); ++i) {
				add(btOpersPwd.get(i));
			}
			
			for (int i = 0; i < lbOpers.size(); ++i) {
				add(lbOpers.get(i));
			}
			
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
		
	}
	
	/**
	 * Finds the operator whose id matches the pressed button, stops at the first match and then
	 * prompts for the new card.
	 */
	private void actionOpersPwd(RLabel rl) {
		
		try {
			
			for (int i = 0; i < pOperator.getOperators().size(); ++i) {
				if (pOperator.getOperators().get(i).id == rl.getId()) {
					selectedOperator = pOperator.getOperators().get(i);
					break;
				}
			}
			
			setModeOpersPwdStart();
			
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
		
	}
	
	/**
	 * Takes every row off the panel and empties both lists, so the next build starts from zero.
	 */
	private void removeOpersPwdButtons() {
	
		try {
		
			for (int i = 0; i < btOpersPwd.size(); ++i) {
				remove(btOpersPwd.get(i));
			}
			
			for (int i = 0; i < lbOpers.size(); ++i) {
				remove(lbOpers.get(i));
			}
			
			btOpersPwd.clear();
			lbOpers.clear();
			
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
		
	}
	
	/**
	 * Takes the state text, the anti-terror flag and the clock from the periodic report; time and
	 * date come from the reported time, not from the local clock.
	 */
	public void SystemStateCompleted(SSActionData data) {
		
		try {
			systemState = data.state;
			isAntiterror = data.isAntiterror;
			antiterrorUpdate();
			labelTime.setText(gen.getFormatCurrentTime(data.time.getTime()));
			labelDate.setText(gen.getFormatCurrentDate(data.time));		
			updateUI();	
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
	}	
	
	/**
	 * Both anti buttons are hidden while the menu is hidden. Otherwise the disable button shows
	 * when the kiosk is locked and the lock button when it is not.
	 */
	private void antiterrorUpdate() {
		
		try {			
			if (!antiterrorShow) {
				btAnti.setVisible(false);
				btAntidis.setVisible(false);
			} else {
				if (isAntiterror) {
					btAnti.setVisible(false);
					btAntidis.setVisible(true);
				} else {
					btAnti.setVisible(true);
					btAntidis.setVisible(false);
				}
			}
			updateUI();
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
		
	}
	
	/**
	 * The anti-terror flag is read from a ping reply; the parse result is not checked, and an
	 * exception leaves the previous flag in place.
	 */
	private void antiterrorLoad() {
		
		try {
			//call server to get antiterror state
			TCPClient tcp = new TCPClient(cfg, log);
			XMLProtocol xml = new XMLProtocol();		
			String s = tcp.Send(xml.getXMLPing(cfg.getKioskId()));		
			//read antiterror status
			ProtocolPing p = new ProtocolPing();
			p.Parse(s);
			isAntiterror = p.isAntiterror;
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
		
	}
	
	/**
	 * The reset reply is not read; the local flag is cleared as soon as the send returns without
	 * throwing.
	 */
	private void antiterrorReset() {
		
		try {
			
			TCPClient tcp = new TCPClient(cfg, log);
			XMLProtocol xml = new XMLProtocol();		
			
			tcp.Send(xml.getXMLResetAntiTerror(cfg.getKioskId()));		
		
			isAntiterror = false;
			antiterrorUpdate();
			
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
		
	}
	
	/**
	 * Stops both timers and the reader, leaves the actions list so no further state callbacks
	 * arrive, then disposes the parent frame. The finally block stops the reader again in case an
	 * earlier step threw.
	 */
	private void close() {
		
		try {
			if (timerClose != null) {
				timerClose.stop();
			}
			if (timerGen != null) {
				timerGen.stop();
			}		
			rxtxStop();
			actions.remove(this);
			parentFrame.dispose();
		} catch (Exception e) {
			log.log(new Throwable(), e);
		} finally {
			rxtxStop();
		}
		
	}

}
