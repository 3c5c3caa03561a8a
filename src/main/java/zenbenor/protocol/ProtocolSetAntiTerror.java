package zenbenor.protocol;

/**
 * Answer to switching the antiterror mode on.
 */
public class ProtocolSetAntiTerror extends ProtocolAnswer {
}
