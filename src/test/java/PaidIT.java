import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The paid branches of the SMS purchases (revival, buy level), with a paying billing service. */
public class PaidIT {
    @BeforeClass
    public static void newGame() throws Exception {
        // the test folder's SmsGateway comes before the JAR's
        Phone.start("--appclasspath", "target/test-classes");
        Phone.newGame(false);
    }

    @Test
    public void paidRevivalRestoresTheParty() throws Exception {
        int[] hp = (int[]) Phone.get("hp");
        hp[0] = 0;
        Phone.call("openReviveMenu");
        Phone.press(Phone.SELECT);
        assertEquals(11, Phone.state());
        assertEquals(((int[]) Phone.get("maxHp"))[0], hp[0]);
    }

    @Test
    public void paidLevelOfferGoesOnWithTheScript() throws Exception {
        Phone.talkUntil("仙童", 125);
        Phone.press(Phone.SELECT);
        Phone.await("the next line", () -> Phone.state() == 14);
        assertEquals("下一关已开启", String.join("", (String[]) Phone.get("dialogLines")));
        Phone.finishScript();
        assertEquals(11, Phone.state());
    }
}
