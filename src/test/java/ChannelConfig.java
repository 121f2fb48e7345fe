/**
 * The billing stand-in as the tests see it. It shadows stubs/ChannelConfig.java on the test class
 * path and answers the status a test sets: unpaid (-1) unless a test sets paid (0).
 */
public class ChannelConfig {
    public static String channelId;

    static byte answer = -1;

    public byte requestPayment(String number, String code) {
        return answer;
    }
}
