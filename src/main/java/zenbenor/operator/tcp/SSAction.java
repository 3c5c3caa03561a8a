/*
 * Callback through which SystemState hands each polled state to a screen.
 */
package zenbenor.operator.tcp;

/**
 * A screen that shows the system state; called on the Swing event thread with each new state.
 */
public interface SSAction {
	public void SystemStateCompleted(SSActionData data);
}
