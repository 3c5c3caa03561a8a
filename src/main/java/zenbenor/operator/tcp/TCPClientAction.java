/*
 * Callback for TCPClientLoadData, called on the loader's own thread.
 */
package zenbenor.operator.tcp;

/**
 * Receives the answer of a background request; error is the literal "" when the request went
 * through.
 */
public interface TCPClientAction {
	public void ConnectionCompleted(String answer, String error);
}
