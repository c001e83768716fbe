/*
 * Buys healing and a mount with coins, meets the SMS level offer, and hides and shows the game's
 * screen by putting another Form on the display, checking coins, HP, riding and the music each
 * time. Phone.start gets no --appclasspath here, unlike PaidIT, so the test folder's SmsGateway is
 * not put first and the level offer ends the trial. One game from newGame is shared and the tests
 * run by name: j16a, j16b, j16c, j17a, j17b. So j17a starts a new game from the title that j16c
 * leaves, and j17b goes on from the field j17a leaves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Purchases, and pause and resume, with the branches they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopIT {
    @BeforeClass
    public static void newGame() throws Exception {
        Phone.start();
        Phone.newGame(false);
    }

    private static int coins() throws Exception {
        return (Integer) Phone.get("coinCount");
    }

    /**
     * Waits for state 14 and joins the dialog lines, so a message split over several lines
     * compares as one string.
     */
    private static String shown() throws Exception {
        Phone.await("a message", () -> Phone.state() == 14);
        return String.join("", (String[]) Phone.get("dialogLines"));
    }

    @Test
    public void j16aCoinHealCostsThirtyAndFillsEveryHp() throws Exception {
        int[] hp = (int[]) Phone.get("hp");
        // 10 HP and exactly 30 coins: the heal leaves 0 coins and HP at maxHp; the second visit,
        // with 0 coins, is refused and HP stays at 10.
        hp[0] = 10;
        Phone.set("coinCount", 30);
        Phone.talkUntil("商人", 122);
        Phone.press(Phone.SELECT);
        assertEquals("全员生命值加满！", shown());
        assertEquals(0, coins());
        assertEquals(((int[]) Phone.get("maxHp"))[0], hp[0]);
        Phone.finishScript();
        hp[0] = 10;
        Phone.talkUntil("商人", 122);
        Phone.press(Phone.SELECT);
        assertEquals("真遗憾，钱不够！", shown());
        assertEquals(10, hp[0]);
        Phone.finishScript();
    }

    @Test
    public void j16bMountCostsFiftyAndDismountingRestoresTheHero() throws Exception {
        Object hero = Phone.get("player");
        Phone.set("coinCount", 40);
        // With 40 coins, below the price of 50, key 35 and select show a refusal and riding stays
        // false; with 50, key 35 reaches state 120 and select mounts, giving moveStep 6 and 0
        // coins.
        Phone.press(35, Phone.SELECT);
        assertEquals("咱们还真花不起这钱！", shown());
        assertFalse((Boolean) Phone.get("riding"));
        Phone.finishScript();
        Phone.set("coinCount", 50);
        Phone.press(35);
        assertEquals(120, Phone.state());
        Phone.press(Phone.SELECT);
        assertTrue((Boolean) Phone.get("riding"));
        assertEquals(6, Phone.number(hero, "moveStep"));
        assertEquals(0, coins());
        Phone.finishScript();
        // Key 42 reaches state 121; select dismounts, moveStep goes back to 4 and the hero's
        // frames array holds 6 entries.
        Phone.press(42);
        assertEquals(121, Phone.state());
        Phone.press(Phone.SELECT);
        assertFalse((Boolean) Phone.get("riding"));
        assertEquals(4, Phone.number(hero, "moveStep"));
        assertEquals(6, ((Object[]) Phone.get(hero, "frames")).length);
    }

    @Test
    public void j17aHidingStopsTheMusicAndShowingResumesIt() throws Exception {
        // j16c ran before this and left the game at the title, so a new game is started here.
        Phone.newGame(false);
        Player music = (Player) Phone.get(Phone.get("bgm"), "player");
        Phone.await("the field music", () -> music.getState() == Player.STARTED);
        Phone.hold(Phone.UP, 0);
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        Displayable game = display.getCurrent();
        // A Form as the current displayable hides the game: the music must stop while the state
        // stays 11, and setting the game's displayable back starts the music again.
        display.setCurrent(new Form("call"));
        Phone.await("the music stops", () -> music.getState() != Player.STARTED);
        assertEquals(11, Phone.state());
        display.setCurrent(game);
        Phone.await("the music again", () -> music.getState() == Player.STARTED);
        // A tune that cannot be played: hiding stops nothing, and showing ends its retries.
        Object bgm = Phone.get("bgm");
        // A MusicPlayer built on a resource it cannot play takes bgm's place; after a hide and
        // show its thread must end within the wait, and the real player is put back afterwards for
        // the tests that follow.
        Object silent = Phone.loader.loadClass("MusicPlayer").getConstructor(String.class).newInstance("/none.o");
        Phone.set("bgm", silent);
        display.setCurrent(new Form("call"));
        display.setCurrent(game);
        Phone.await("the retries end", () -> !((Thread) Phone.get(silent, "thread")).isAlive());
        Phone.set("bgm", bgm);
    }

    @Test
    public void j17bHidingABattleShowsTheResumeMenu() throws Exception {
        Phone.talkUntil("狼", 19);
        Player music = (Player) Phone.get(Phone.get("battleMusic"), "player");
        Phone.await("the battle music", () -> music.getState() == Player.STARTED);
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        Displayable game = display.getCurrent();
        // Hidden during the battle, the game goes to state 38 and the battle music stops; shown
        // again, the music restarts, and select returns to state 19.
        display.setCurrent(new Form("call"));
        Phone.await("the resume menu", () -> Phone.state() == 38);
        Phone.await("the music stops", () -> music.getState() != Player.STARTED);
        display.setCurrent(game);
        Phone.await("the battle music again", () -> music.getState() == Player.STARTED);
        Phone.press(Phone.SELECT);
        assertEquals(19, Phone.state());
    }

    @Test
    public void j16cSmsLevelOfferGoesUnpaidAndEndsTheTrial() throws Exception {
        // The offer at state 125 is not paid here: select shows the message, and a second select
        // goes to the title.
        Phone.talkUntil("仙童", 125);
        Phone.press(Phone.SELECT);
        assertEquals("试玩到此结束", shown());
        Phone.press(Phone.SELECT);
        Phone.await("the title", () -> Phone.state() == 101);
    }
}
