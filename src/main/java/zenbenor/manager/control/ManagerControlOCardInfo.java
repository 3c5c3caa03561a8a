/*
 * Holds the card information screen's OK and cancel buttons, its time and date labels and three
 * colour-only items, each null until assigned.
 */
package zenbenor.manager.control;

/**
 * Controls of the card information screen; mciHead, mciLFH and mciLF only give text colours.
 */
public class ManagerControlOCardInfo {
	public ManagerControlItem mciCancel;
	public ManagerControlItem mciOk;
	public ManagerControlItem mciTime;
	public ManagerControlItem mciDate;
	public ManagerControlItem mciHead;
	public ManagerControlItem mciLFH;
	public ManagerControlItem mciLF;
}
