/*
 * Builds the main launcher screen: a null-layout panel holding four named buttons ("operator",
 * "admin", "techn", "map") and two labels showing time and date, all placed through the control
 * descriptors from the frame manager. Button names reach activateManagerItem, which opens the
 * login, admin or free-cell window, while the lockInterface flag keeps a second window from
 * opening until the first is closed. System-state updates arrive through SystemStateCompleted,
 * which stores the state text for painting and refreshes the clock labels.
 */
package zenbenor.operator.frames;

import zenbenor.general.General;
import zenbenor.log.Logger;
import zenbenor.manager.ManagerEvents;
import zenbenor.manager.ManagerObject;
import zenbenor.manager.control.ManagerControlOMain;
import zenbenor.manager.image.ManagerImage;
import zenbenor.operator.configuration.Configuration;
import zenbenor.operator.tcp.SSAction;
import zenbenor.operator.tcp.SSActionData;
import zenbenor.operator.tcp.Session;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class MainPanel extends JPanel implements ManagerEvents, SSAction {
	private static final long serialVersionUID = 1L;
	/**
	 * Image and control descriptors are both taken from the shared ManagerFrames, so layout and
	 * artwork follow that object's main-screen entries.
	 */
	private ManagerImage     managerImage   = null;
	private ManagerControlOMain  managerControl = null;
	private JLabel labelTime = null,  labelDate = null;
	private General gen = new General();
	private int screenWidth  = 0;
	private int screenHeight = 0;
	private Configuration cfg = null;
	private Session session = null;
	/**
	 * State text drawn by paintComponent; it starts empty and is replaced on each
	 * SystemStateCompleted call.
	 */
	private String systemState = "";
	/**
	 * Shared listener list that is handed on to each child frame, which can register its own
	 * panels in it.
	 */
	private List<SSAction> actions;
	private ManagerFrames managerFrames;
	/**
	 * True while a child window opened from this panel is showing; it is cleared in that window's
	 * windowClosed handler or when opening fails.
	 */
	private boolean lockInterface = false;
	private Logger log;
	
	public MainPanel(ManagerFrames managerFrames, int width, int height, Configuration cfg, List<SSAction> actions, Logger log) {
		this.log = log;
		this.log.log(new Throwable(), "creating...");
		try {
			this.managerFrames = managerFrames;
			this.managerImage = this.managerFrames.miMain;
			this.managerControl = this.managerFrames.mcMain;
			this.screenWidth = width;
			this.screenHeight = height;
			this.cfg = cfg;
			this.actions = actions;
			// Absolute positioning is required because every control is placed from its
			// descriptor's own coordinates rather than by a layout manager.
			setLayout(null);

			ManagerObject managerObjectOper = new ManagerObject();
			// This panel is passed both as the container and as the event target, and the final
			// string is the item name that activateManagerItem switches on.
			managerObjectOper.addManagerControlButton(this.managerControl.mciOperator, this, this, "operator");

			ManagerObject managerObjectAdmin = new ManagerObject();
			managerObjectAdmin.addManagerControlButton(this.managerControl.mciAdmin, this, this, "admin");

			ManagerObject managerObjectTechn = new ManagerObject();
			managerObjectTechn.addManagerControlButton(this.managerControl.mciTechn, this, this, "techn");

			ManagerObject managerObjectMap = new ManagerObject();
			managerObjectMap.addManagerControlButton(this.managerControl.mciMap, this, this, "map");

			ManagerObject managerObjectTime = new ManagerObject();
			// Both labels are kept in fields so SystemStateCompleted can replace their text with
			// the time carried by each update.
			this.labelTime = managerObjectTime.addManagerControlLabel(this.managerControl.mciTime, this, this.gen.getFormatCurrentTime());

			ManagerObject managerObjectDate = new ManagerObject();
			this.labelDate = managerObjectDate.addManagerControlLabel(this.managerControl.mciDate, this, this.gen.getFormatCurrentDate());

		} catch (Exception ex) {
			this.log.log(new Throwable(), ex);
		}
		this.log.log(new Throwable(), "created");
	}

	@Override
	public void paintComponent(Graphics g) {
		try {
			Graphics2D g2 = (Graphics2D) g;
			// The whole configured screen area is cleared first, so every repaint draws images,
			// state text and version onto an empty surface.
			g2.clearRect(0, 0, this.screenWidth, this.screenHeight);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			this.gen.drawManagers(this.managerImage, g2, this);
			this.gen.drawSystemState(this.managerImage, g2, this.systemState, this.screenWidth);
			this.gen.drawVersion(this.screenWidth, this.screenHeight, g2, "v1.5.3");
			g2.finalize();
		} catch (Exception ex) {
			this.log.log(new Throwable(), ex);
		}
	}
	
	@Override
	public void activateManagerItem(String itemName) {
		switch(itemName) {
			case "operator":
				try {
					if(!this.lockInterface) {
						this.lockInterface = true;
						// A new session is created for every login attempt, and the login frame
						// receives it so it can set the id.
						this.session = new Session();
						System.out.println("SESSION=" + this.session.getId());
						LoginFrame loginFrame = new LoginFrame(this.managerFrames, this.cfg, this.session, this, this.log);
						loginFrame.addWindowListener(new WindowListener() {
							@Override public void windowOpened(WindowEvent e) { }
							@Override public void windowIconified(WindowEvent e) { }
							@Override public void windowDeiconified(WindowEvent e) { }
							@Override public void windowDeactivated(WindowEvent e) { }
							@Override public void windowClosing(WindowEvent e) { }
							@Override public void windowClosed(WindowEvent e) {
								// The lock is tested again here so this handler acts only once per
								// login attempt and then releases the interface.
								if(MainPanel.this.lockInterface) {
									MainPanel.this.lockInterface = false;
									System.out.println("SESSION = " + MainPanel.this.session.getId());
									// The operator frame opens only when the login frame has left
									// a non-empty id in the session.
									if(!"".equals(MainPanel.this.session.getId())) {
										OperFrame operFrame = new OperFrame(MainPanel.this.managerFrames, MainPanel.this.cfg, MainPanel.this.session, MainPanel.this.actions, MainPanel.this.log);
										operFrame.setVisible(true);
										operFrame.toFront();
										
										MainPanel.this.panelVisible(true);
									}
								}
								MainPanel.this.log.log(new Throwable(), "windowClosed");
							}
							@Override public void windowActivated(WindowEvent e) { }
						});
						loginFrame.setVisible(true);
						loginFrame.toFront();
					}
				} catch(Exception ex) {
					// Reopening the interface on failure keeps a failed frame from blocking every
					// later button press.
					this.lockInterface = false;
					this.log.log(new Throwable(), ex);
				}
				break;
			
			case "admin":
				try {
					if(!this.lockInterface) {
						this.lockInterface = true;
						// Reuses the session from the most recent operator login, which is null if
						// no login has been started yet.
						AdminFrame adminFrame = new AdminFrame(this.managerFrames, this.cfg, this.session, actions, log);
						adminFrame.setVisible(true);
						adminFrame.toFront();
						adminFrame.addWindowListener(new WindowListener() {
							@Override public void windowOpened(WindowEvent e) { }
							@Override public void windowIconified(WindowEvent e) { }
							@Override public void windowDeiconified(WindowEvent e) { }
							@Override public void windowDeactivated(WindowEvent e) { }
							@Override public void windowClosing(WindowEvent e) { }
							@Override public void windowClosed(WindowEvent e) {
								// Closing the admin window always unlocks, whatever happened
								// inside it.
								MainPanel.this.lockInterface = false;
								MainPanel.this.log.log(new Throwable(), "windowClosed");
							}
							@Override public void windowActivated(WindowEvent e) { }
						});
					}
				} catch(Exception ex) {
					this.lockInterface = false;
					this.log.log(new Throwable(), ex);
				}
				break;
			
			case "techn":
				
				break;
			
			case "map":
				// Unlike the other cases, the lock is set only after the frame is shown and its
				// data loaded, so an exception in any of those steps leaves the interface
				// unlocked.
				if(!this.lockInterface) {
					try {
						FreeCellFrame freeCellFrame = new FreeCellFrame(this.managerFrames, this.cfg, this.actions, this.log);
						freeCellFrame.addWindowListener(new WindowListener() {
							@Override public void windowOpened(WindowEvent e) { }
							@Override public void windowIconified(WindowEvent e) { }
							@Override public void windowDeiconified(WindowEvent e) { }
							@Override public void windowDeactivated(WindowEvent e) { }
							@Override public void windowClosing(WindowEvent e) { }
							@Override public void windowClosed(WindowEvent e) {
								MainPanel.this.lockInterface = false;
								MainPanel.this.log.log(new Throwable(), "windowClosed");
							}
							@Override public void windowActivated(WindowEvent e) { }
						});
						freeCellFrame.setVisible(true);
						freeCellFrame.toFront();
						freeCellFrame.loadData();
						this.lockInterface = true;
					} catch(Exception ex) {
						this.lockInterface = false;
						this.log.log(new Throwable(), ex);
					}
				}
				break;
		}
	}

	/**
	 * Exposes visibility control so the operator flow can show this panel again once the operator
	 * frame is open.
	 */
	public void panelVisible(boolean visible) {
		try {
			this.setVisible(visible);
		} catch(Exception ex) {
			this.log.log(new Throwable(), ex);
		}
	}

	@Override
	public void SystemStateCompleted(SSActionData data) {
		try {
			this.systemState = data.state;
			this.labelTime.setText(this.gen.getFormatCurrentTime(data.time.getTime()));
			this.labelDate.setText(this.gen.getFormatCurrentDate(data.time));
			this.updateUI();
		} catch (Exception ex) {
			this.log.log(new Throwable(), ex);
		}
	}
}
