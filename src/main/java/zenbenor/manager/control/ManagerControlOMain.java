/*
 * Holds the main screen's four buttons and its time and date labels, each null until assigned.
 */
package zenbenor.manager.control;

/**
 * Controls of the main screen.
 */
public class ManagerControlOMain {
	public ManagerControlItem mciOperator;
	public ManagerControlItem mciAdmin;
	public ManagerControlItem mciTechn;
	public ManagerControlItem mciMap;
	public ManagerControlItem mciTime;
	public ManagerControlItem mciDate;
}
