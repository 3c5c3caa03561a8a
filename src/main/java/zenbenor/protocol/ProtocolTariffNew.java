package zenbenor.protocol;

/**
 * Answer to setting a service tariff.
 */
public class ProtocolTariffNew extends ProtocolAnswer {
}
