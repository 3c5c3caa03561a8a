package zenbenor.protocol;

/**
 * Answer to the change of a cell's root access.
 */
public class ProtocolAdminRootAccess extends ProtocolAnswer {
}
