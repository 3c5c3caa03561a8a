/*
 * Holds the screen's controls as public fields, each null until assigned: buttons, the cell value
 * and title, clock labels and the mciFigures keypad.
 */
package zenbenor.manager.control;

/**
 * Controls of the surcharge-by-cell-number screen.
 */
public class ManagerControlAddpaycell {
	public ManagerControlItem mciClear;
	public ManagerControlItem mciOk;
	public ManagerControlItem mciBack;
	public ManagerControlItem mciUser;
	public ManagerControlItem mciCell;
	public ManagerControlItem mciCellTitle;
	public ManagerControlItem mciTime;
	public ManagerControlItem mciDate;
	public ManagerControlKeypad mciFigures;
}
