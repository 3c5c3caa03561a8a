/*
 * Mutable holder for the session key and the operator's name; the setters store any value as
 * given, including null.
 */
package zenbenor.operator.tcp;

/**
 * The operator's server session: its key and the operator's name, both empty until a login.
 */
public class Session {
	private String id = "";
	private String name = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
