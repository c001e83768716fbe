/**
 * Test code only: the SMS billing service answering paid. PaidIT hands it to the phone ahead of
 * the game's own stand-in (stubs/SmsGateway.java), which always answers unpaid.
 */
public final class SmsGateway {
    public static String price;

    public static void load() {
        price = "2\u5143";
    }

    public static boolean sendPostfix(int postfix) {
        return true;
    }
}
