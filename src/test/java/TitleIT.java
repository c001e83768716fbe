import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J1-J4: the title screen, from the phone's start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleIT {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    private static Object menu() throws Exception {
        return Phone.get("archiveList");
    }

    private static void choose(int index) throws Exception {
        while ((Integer) Phone.get(menu(), "selected") != index) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SELECT);
    }

    @Test
    public void j1TitleShowsSixEntriesWithLoadDisabled() throws Exception {
        assertArrayEquals(new String[]{"开始游戏", "读取存档", "游戏帮助", "关于游戏", "更多游戏", "退出游戏"},
                (String[]) Phone.get(menu(), "items"));
        assertEquals(1, Phone.get(menu(), "ignoreKey"));
        choose(1);
        assertEquals(101, Phone.state());
    }

    @Test
    public void j2HelpAndAboutScrollAndClose() throws Exception {
        choose(2);
        assertEquals(102, Phone.state());
        Object panel = Phone.get("helpTextPanel");
        String[] lines = (String[]) Phone.get(panel, "items");
        assertTrue(lines[lines.length - 1].endsWith("2元"));
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(2, Phone.get(panel, "top"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(101, Phone.state());
        choose(3);
        assertTrue(String.join("", (String[]) Phone.get(Phone.get("helpTextPanel"), "items")).contains("1.0"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(101, Phone.state());
    }

    @Test
    public void j3MoreGamesHandsTheUrlToThePlatform() throws Exception {
        choose(4);
        assertEquals("http://games.example/go.asp?g=705&ua=, GameMidlet", Phone.requestedUrl);
    }

    @Test
    public void j4ExitStopsTheMusicAndEndsTheMidlet() throws Exception {
        Object bgm = Phone.get("bgm");
        choose(5);
        Phone.await("the MIDlet ends", () -> !"GameMidlet".equals(Phone.midletName()));
        assertNull(Phone.get(bgm, "player"));
    }

}
