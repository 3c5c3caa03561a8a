/*
 * Two button slots, each null until assigned, shared by every screen that uses this type.
 */
package zenbenor.manager.control;

/**
 * OK and cancel of a screen that waits for a card or a device (sale action and the screens built like it).
 */
public class ManagerControlOSaleAction {
	public ManagerControlItem mciCancel;
	public ManagerControlItem mciOk;
}
