package zenbenor.protocol;

/**
 * Answer to the surcharge for overdue storage time.
 */
public class ProtocolBSKSurcharge extends ProtocolAnswer {
}
