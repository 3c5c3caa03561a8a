/*
 * Plain holder that SystemState fills from a ping answer, or with an error text, before giving it
 * to the screens.
 */
package zenbenor.operator.tcp;

import java.util.Date;

/**
 * One system state: state is the literal "" when all is well, otherwise a message for the screen.
 */
public class SSActionData {
	public String state = "";
	public Date time = new Date();
	public int free_cells = 0;
	public int free_cards = 0;
	public boolean isAntiterror = false;
}
