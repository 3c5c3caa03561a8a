/*
 * The operator's main screen: the constructor registers control items from the operator control
 * manager as buttons and labels on this panel, and button presses come back to activateManagerItem
 * with the string tag given at registration. Each tag either ends the session and closes the
 * parent frame or opens a full sub-frame. The lockInterface flag is shared between those branches
 * and the window listeners: it is set when a branch starts and cleared by the opened frame's
 * windowClosed or by an error, so one sub-frame is opened at a time. SystemStateCompleted feeds
 * the clock labels, the user label's visibility, the free-cell count later passed to the sale
 * frame and the state text drawn by paintComponent.
 */
package zenbenor.operator.frames;

import zenbenor.general.General;
import zenbenor.log.Logger;
import zenbenor.manager.ManagerEvents;
import zenbenor.manager.ManagerObject;
import zenbenor.manager.control.ManagerControlOOper;
import zenbenor.manager.image.ManagerImage;
import zenbenor.operator.configuration.Configuration;
import zenbenor.operator.tcp.SSAction;
import zenbenor.operator.tcp.SSActionData;
import zenbenor.operator.tcp.Session;
import zenbenor.operator.tcp.TCPClient;
import zenbenor.protocol.ProtocolRateTable;
import zenbenor.protocol.XMLProtocol;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Acts both as the ManagerEvents target of its own buttons and as an SSAction that receives state
 * data from the shared actions list.
 */
public class OperPanel extends JPanel implements ManagerEvents, SSAction {
	private static final long serialVersionUID = 1L;
	private ManagerImage mI = null;
	private ManagerControlOOper mC = null;
	private JLabel labelTime, labelDate;
	private JFrame parentFrame;
	private General gen = new General();
	private int screenWidth = 0;
	private int screenHeight = 0;
	private Configuration cfg;
	private Session session;
	/**
	 * True from the start of a branch until the sub-frame it opened reports windowClosed; while
	 * true, every branch of activateManagerItem does nothing.
	 */
	private boolean lockInterface = false;
	/**
	 * Shared list of SSAction handlers; close removes this panel from it, and the same list is
	 * handed on to every sub-frame.
	 */
	private List<SSAction> actions;
	/**
	 * Empty means no state message: the user label is shown. Any other text hides that label and
	 * is drawn over the screen.
	 */
	private String systemState = "";
	private JLabel lbUser;
	private ManagerFrames mF;
	private Logger log;
	/**
	 * Last free-cell count from SystemStateCompleted; stays zero until the first update and is
	 * passed unchanged to SaleFrame.
	 */
	private int freeCells = 0;

	/**
	 * Takes the image and control managers from mf, then registers each control; the string tags
	 * given to the buttons are exactly the values activateManagerItem switches on. An exception
	 * stops registration at that point and is only logged, so later controls are then missing.
	 */
	public OperPanel(ManagerFrames mf, int screenwidth, int screenheight, Configuration config, JFrame parent,
			Session sess, List<SSAction> act, Logger log) {
		this.log = log;
		log.log(new Throwable(), "creating...");
		try {
			mF = mf;
			mI = mF.miOper;
			mC = mF.mcOper;
			screenWidth = screenwidth;
			screenHeight = screenheight;
			cfg = config;
			parentFrame = parent;
			session = sess;
			actions = act;

			// No layout manager, so each control keeps the bounds it is given when added.
			setLayout(null);

			ManagerObject mo_sale = new ManagerObject();
			mo_sale.addManagerControlButton(mC.mciSale, this, this, "sale");

			ManagerObject mo_return = new ManagerObject();
			mo_return.addManagerControlButton(mC.mciReturn, this, this, "return");

			ManagerObject mo_map = new ManagerObject();
			mo_map.addManagerControlButton(mC.mciMap, this, this, "map");

			ManagerObject mo_main = new ManagerObject();
			mo_main.addManagerControlButton(mC.mciMainMenu, this, this, "mainmenu");

			ManagerObject mo_kassa = new ManagerObject();
			mo_kassa.addManagerControlButton(mC.mciKassa, this, this, "kassa");

			ManagerObject mo_wc = new ManagerObject();
			mo_wc.addManagerControlButton(mC.mciWC, this, this, "wc");

			ManagerObject mo_douche = new ManagerObject();
			mo_douche.addManagerControlButton(mC.mciDouche, this, this, "douche");

			ManagerObject mo_mobile = new ManagerObject();
			mo_mobile.addManagerControlButton(mC.mciMobile, this, this, "mobile");

			ManagerObject mo_user = new ManagerObject();
			// Starts with the session name; after that only its visibility changes, following
			// systemState.
			lbUser = mo_user.addManagerControlLabel(mC.mciUser, this, session.getName());

			ManagerObject mo_time = new ManagerObject();
			// Time and date start from the local clock and are overwritten on each state update
			// with the time carried in the data.
			labelTime = mo_time.addManagerControlLabel(mC.mciTime, this, gen.getFormatCurrentTime());

			ManagerObject mo_date = new ManagerObject();
			labelDate = mo_date.addManagerControlLabel(mC.mciDate, this, gen.getFormatCurrentDate());
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
	}

	/**
	 * Clears the full screen area first, then draws the manager images, then the state text last
	 * so it lies over the images.
	 */
	@Override
	public void paintComponent(Graphics g) {
		try {
			Graphics2D g2 = (Graphics2D) g;

			// подчистим
			g2.clearRect(0, 0, screenWidth, screenHeight);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			// отрисуем менеджеры
			gen.drawManagers(mI, g2, this);

			// отрисуем состояние системы
			gen.drawSystemState(mI, g2, systemState, screenWidth);

			g2.finalize();
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
	}

	/**
	 * A protocol builder and TCP client are made on every call, even for tags that never send
	 * anything; a tag not listed matches no case and nothing happens.
	 */
	@Override
	public void activateManagerItem(String param) {
		try {
			XMLProtocol xml = new XMLProtocol();
			TCPClient tcp = new TCPClient(cfg, log);
			switch (param) {
			case "mainmenu":
				if (!lockInterface) {
					lockInterface = true;
					try {
						// A failed end-session request is only logged; the panel still closes.
						tcp.Send(xml.getXMLUserEndSession(cfg.getKioskId(), session.getId()));
					} catch (Exception e) {
						log.log(new Throwable(), e);
					}
					close();
					// Cleared at once because no child frame will report back on this path.
					lockInterface = false;
				}
				break;
			case "sale":
				if (!lockInterface) {
					lockInterface = true;
					try {
						// Asks the server for the rate table; the sale frame is only built once
						// the reply parses.
						String answer = tcp.Send(xml.getXMLRateTable(cfg.getKioskId()));
						ProtocolRateTable pRate = new ProtocolRateTable();
						// Starts non-empty so a Parse that throws counts as a failure; only an
						// empty result from Parse opens the sale frame.
						String error = "error";
						try {
							error = pRate.Parse(answer);
						} catch (Exception e) {
							log.log(new Throwable(), e);
						}
						// On failure the lock is released and the error logged, and no frame
						// opens.
						if (error != "") {
							lockInterface = false;
							log.log(new Throwable(), error, true);
						}
						if (error == "") {
							try {
								SaleFrame f_sale = new SaleFrame(mF, cfg, session, pRate, freeCells, actions, log);
								f_sale.setVisible(true);
								f_sale.toFront();
								// Attached after the frame is shown; from here on its windowClosed
								// is the only way the lock is cleared for this branch.
								f_sale.addWindowListener(new WindowListener() {
									@Override
									public void windowOpened(WindowEvent e) {
									}

									@Override
									public void windowIconified(WindowEvent e) {
									}

									@Override
									public void windowDeiconified(WindowEvent e) {
									}

									@Override
									public void windowDeactivated(WindowEvent e) {
									}

									@Override
									public void windowClosing(WindowEvent e) {
									}

									@Override
									public void windowClosed(WindowEvent e) {
										log.log(new Throwable(), "windowClosed");
										lockInterface = false;
									}

									@Override
									public void windowActivated(WindowEvent e) {
									}
								});

							} catch (Exception e) {
								lockInterface = false;
								log.log(new Throwable(), e);
							}
						}
					} catch (Exception e) {
						lockInterface = false;
						log.log(new Throwable(), e);
					}
				}

				break;
			case "mobile":
				if (!lockInterface) {
					lockInterface = true;
					// Mobile, douche and wc all open WCFrame and differ only in the mode argument:
					// 2 here, 1 for douche, 0 for wc. These three branches attach the listener
					// before showing the frame.
					WCFrame f_wc_mobile = new WCFrame(mF, cfg, session, 0, 0, 0, 0, actions, 2, log);
					f_wc_mobile.addWindowListener(new WindowListener() {
						@Override
						public void windowOpened(WindowEvent e) {
						}

						@Override
						public void windowIconified(WindowEvent e) {
						}

						@Override
						public void windowDeiconified(WindowEvent e) {
						}

						@Override
						public void windowDeactivated(WindowEvent e) {
						}

						@Override
						public void windowClosing(WindowEvent e) {
						}

						@Override
						public void windowClosed(WindowEvent e) {
							log.log(new Throwable(), "windowClosed");
							lockInterface = false;
						}

						@Override
						public void windowActivated(WindowEvent e) {
						}
					});
					f_wc_mobile.setVisible(true);
					f_wc_mobile.toFront();
				}
				break;
			case "douche":
				if (!lockInterface) {
					lockInterface = true;
					WCFrame f_wc_douche = new WCFrame(mF, cfg, session, 0, 0, 0, 0, actions, 1, log);
					f_wc_douche.addWindowListener(new WindowListener() {
						@Override
						public void windowOpened(WindowEvent e) {
						}

						@Override
						public void windowIconified(WindowEvent e) {
						}

						@Override
						public void windowDeiconified(WindowEvent e) {
						}

						@Override
						public void windowDeactivated(WindowEvent e) {
						}

						@Override
						public void windowClosing(WindowEvent e) {
						}

						@Override
						public void windowClosed(WindowEvent e) {
							log.log(new Throwable(), "windowClosed");
							lockInterface = false;
						}

						@Override
						public void windowActivated(WindowEvent e) {
						}
					});
					f_wc_douche.setVisible(true);
					f_wc_douche.toFront();
				}
				break;
			case "wc":
				if (!lockInterface) {
					lockInterface = true;
					WCFrame f_wc = new WCFrame(mF, cfg, session, 0, 0, 0, 0, actions, 0, log);
					f_wc.addWindowListener(new WindowListener() {
						@Override
						public void windowOpened(WindowEvent e) {
						}

						@Override
						public void windowIconified(WindowEvent e) {
						}

						@Override
						public void windowDeiconified(WindowEvent e) {
						}

						@Override
						public void windowDeactivated(WindowEvent e) {
						}

						@Override
						public void windowClosing(WindowEvent e) {
						}

						@Override
						public void windowClosed(WindowEvent e) {
							log.log(new Throwable(), "windowClosed");
							lockInterface = false;
						}

						@Override
						public void windowActivated(WindowEvent e) {
						}
					});
					f_wc.setVisible(true);
					f_wc.toFront();
				}
				break;
			case "kassa":
				if (!lockInterface) {
					lockInterface = true;
					// No server request precedes this frame; an exception here has no inner
					// handler and reaches the outer catch, which clears the lock.
					KassaFrame f = new KassaFrame(mF, cfg, session, actions, log);
					f.setVisible(true);
					f.toFront();
					f.addWindowListener(new WindowListener() {
						@Override
						public void windowOpened(WindowEvent e) {
						}

						@Override
						public void windowIconified(WindowEvent e) {
						}

						@Override
						public void windowDeiconified(WindowEvent e) {
						}

						@Override
						public void windowDeactivated(WindowEvent e) {
						}

						@Override
						public void windowClosing(WindowEvent e) {
						}

						@Override
						public void windowClosed(WindowEvent e) {
							log.log(new Throwable(), "windowClosed");
							lockInterface = false;
						}

						@Override
						public void windowActivated(WindowEvent e) {
						}
					});
				}
				break;
			case "return":
				if (!lockInterface) {
					lockInterface = true;
					// The four zero arguments fill ReturnFrame's btime, sum, kkmses and kkmcheck,
					// which it passes on to ReturnPanel.
					ReturnFrame fReturn = new ReturnFrame(mF, cfg, session, 0, 0, 0, 0, actions, log);
					fReturn.setVisible(true);
					fReturn.toFront();
					fReturn.addWindowListener(new WindowListener() {
						@Override
						public void windowOpened(WindowEvent e) {
						}

						@Override
						public void windowIconified(WindowEvent e) {
						}

						@Override
						public void windowDeiconified(WindowEvent e) {
						}

						@Override
						public void windowDeactivated(WindowEvent e) {
						}

						@Override
						public void windowClosing(WindowEvent e) {
						}

						@Override
						public void windowClosed(WindowEvent e) {
							log.log(new Throwable(), "windowClosed");
							lockInterface = false;
						}

						@Override
						public void windowActivated(WindowEvent e) {
						}
					});
				}
				break;
			case "map":
				// Unlike the other branches, the lock is set only after the frame is shown and
				// loadData has run, so if construction or loadData throws, the catch leaves the
				// lock cleared.
				if (!lockInterface) {
					try {
						FreeCellFrame f_fc = new FreeCellFrame(mF, cfg, actions, log);
						f_fc.panel.setMode(2);
						f_fc.addWindowListener(new WindowListener() {
							@Override
							public void windowOpened(WindowEvent e) {
							}

							@Override
							public void windowIconified(WindowEvent e) {
							}

							@Override
							public void windowDeiconified(WindowEvent e) {
							}

							@Override
							public void windowDeactivated(WindowEvent e) {
							}

							@Override
							public void windowClosing(WindowEvent e) {
							}

							@Override
							public void windowClosed(WindowEvent e) {
								log.log(new Throwable(), "windowClosed");
								lockInterface = false;
							}

							@Override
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
			}
		} catch (Exception e) {
			// Covers exceptions from building the protocol or TCP objects and from branches with
			// no try of their own, and always unlocks.
			lockInterface = false;
			log.log(new Throwable(), e);
		}
	}

	/**
	 * Stores the state text for painting, shows the user label only when that text is empty,
	 * refreshes time and date from data.time, keeps the free-cell count, then refreshes the panel
	 * so the new state is shown.
	 */
	@Override
	public void SystemStateCompleted(SSActionData data) {
		try {
			systemState = data.state;
			if (systemState == "") {
				lbUser.setVisible(true);
			} else {
				lbUser.setVisible(false);
			}
			labelTime.setText(gen.getFormatCurrentTime(data.time.getTime()));
			labelDate.setText(gen.getFormatCurrentDate(data.time));
			freeCells = data.free_cells;
			updateUI();

		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
	}

	/**
	 * Removes this panel from the shared handler list before disposing the parent frame; an
	 * exception from either step is only logged.
	 */
	private void close() {
		try {
			actions.remove(this);
			parentFrame.dispose();
		} catch (Exception e) {
			log.log(new Throwable(), e);
		}
	}
}
