/**
 * Billing stand-in. The game asks a carrier's billing service to charge for a revive or the next
 * world; that service is not part of this game and can't be had here, so every request answers
 * unpaid (status -1, which keeps the pay dialog open).
 */
public class ChannelConfig {
    public static String channelId;

    public byte requestPayment(String number, String code)
    {
        return -1;
    }
}
