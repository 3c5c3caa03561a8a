/*
 * Holds the sale screen's controls as public fields, each null until assigned. They are the action
 * buttons, the time and date labels, and value labels, each paired with a Title item for its
 * caption box: storage time, total, cash, odd money and cell number. Also held are mciFreeCells,
 * mciNotactive and the digit keypad mciFigures.
 */
package zenbenor.manager.control;

/**
 * Controls of the sale screen; mciTariffTitle only gives the height of the highlighted row.
 */
public class ManagerControlOSale {
	public ManagerControlItem mciOk;
	public ManagerControlItem mciOperMenu;
	public ManagerControlItem mciClear;
	public ManagerControlItem mciEnter;
	public ManagerControlItem mciAddpaycell;
	public ManagerControlItem mciClock;
	public ManagerControlItem mciNL;
	public ManagerControlItem mciTime;
	public ManagerControlItem mciDate;
	public ManagerControlItem mciStorageTime;
	public ManagerControlItem mciStorageTimeTitle;
	public ManagerControlItem mciIntotal;
	public ManagerControlItem mciIntotalTitle;
	public ManagerControlItem mciCash;
	public ManagerControlItem mciCashTitle;
	public ManagerControlItem mciOddmoney;
	public ManagerControlItem mciOddmoneyTitle;
	public ManagerControlItem mciFreeCells;
	public ManagerControlItem mciNotactive;
	public ManagerControlItem mciCellnum;
	public ManagerControlItem mciCellnumTitle;
	public ManagerControlItem mciTariffTitle;
	public ManagerControlKeypad mciFigures;
}
