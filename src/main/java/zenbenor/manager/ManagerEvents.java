/*
 * Callback for ManagerObject buttons; name is the string given when the button was made.
 */
package zenbenor.manager;

/**
 * A screen whose buttons report their item name when pressed.
 */
public interface ManagerEvents {
	public void activateManagerItem(String name);
}
