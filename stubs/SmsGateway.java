/**
 * Stand-in for the SMS billing service, which cannot be had here: only the members the game
 * calls. It shows a price but never charges, so every purchase answers unpaid.
 */
public final class SmsGateway {
    /** The price text shown in the help and the purchase menus. */
    public static String price;

    public static void load() {
        price = "2\u5143";
    }

    /** Sends the purchase message; this stand-in never gets it paid. */
    public static boolean sendPostfix(int postfix) {
        return false;
    }
}
