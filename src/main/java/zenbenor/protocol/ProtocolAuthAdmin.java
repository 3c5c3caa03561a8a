package zenbenor.protocol;

/**
 * Answer to the admin start session: success or an error.
 */
public class ProtocolAuthAdmin extends ProtocolAnswer {
}
