/*
 * Holds the return screen's buttons mciCancel, mciCancel2, mciOk and mciReturn, each null until
 * assigned.
 */
package zenbenor.manager.control;

/**
 * Controls of the card return screen.
 */
public class ManagerControlOReturn {
	public ManagerControlItem mciCancel;
	public ManagerControlItem mciOk;
	public ManagerControlItem mciCancel2;
	public ManagerControlItem mciReturn;
}
