/*
 * Plain id and name pair filled by ProtocolOperator; name is "" when absent.
 */
package zenbenor.protocol;

/**
 * One operator of the operators list.
 */
public class ProtocolOperatorItem {
	public int id;
	public String name;

	public ProtocolOperatorItem(int id, String name) {
		this.id = id;
		this.name = name;
	}
}
