/*
 * Drives the title screen of a phone started once for the whole class, through Phone's reflective
 * get, set, invoke and press helpers. The tests run in name order and share that phone, so each
 * starts where the last left off. j1 and j2 return to state 101, and j4 ends the MIDlet, so it
 * must sort last. choose and assertShownWhole are shared steps built on the same helpers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title screen, from the phone's start, on the README's 128x160 phone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleIT {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start("--resizableDevice", "128", "160");
    }

    private static Object menu() throws Exception {
        return Phone.get("mainMenu");
    }

    private static void choose(int index) throws Exception {
        // Relies on repeated DOWN presses eventually bringing the selection to index; there is no
        // bound on the loop.
        while ((Integer) Phone.get(menu(), "selected") != index) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SELECT);
    }

    @Test
    public void j1TitleShowsSixEntriesWithLoadDisabled() throws Exception {
        assertArrayEquals(new String[]{"开始游戏", "读取存档", "游戏帮助", "关于游戏", "更多游戏", "退出游戏"},
                (String[]) Phone.get(menu(), "items"));
        assertEquals(1, Phone.get(menu(), "disabledIndex"));
        // Choosing the disabled entry 1 must leave the screen in state 101, the same state the
        // help and about panels return to on SOFT_RIGHT.
        choose(1);
        assertEquals(101, Phone.state());
    }

    @Test
    public void j2HelpAndAboutScrollAndClose() throws Exception {
        choose(2);
        assertEquals(102, Phone.state());
        Object panel = Phone.get("helpTextPanel");
        String[] lines = (String[]) Phone.get(panel, "items");
        // The help ends with the price text that SmsGateway.load sets.
        assertTrue(lines[lines.length - 1].endsWith("2元"));
        Phone.press(Phone.DOWN, Phone.DOWN);
        // Assumes the panel opens with top 0, so two presses give 2.
        assertEquals(2, Phone.get(panel, "top"));
        assertShownWhole(panel);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(101, Phone.state());
        choose(3);
        assertTrue(String.join("", (String[]) Phone.get(Phone.get("helpTextPanel"), "items")).contains("1.0"));
        assertShownWhole(Phone.get("helpTextPanel"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(101, Phone.state());
    }

    /**
     * Scrolls a text panel to its end. Its frame must stand on the screen, and each line shown
     * must have as many lit pixels inside the frame's border (3 pixels), the panel drawn without
     * its frame, as drawn alone.
     */
    private static void assertShownWhole(Object panel) throws Exception {
        // top starts null, so the first check always fails. The loop ends once a press leaves top
        // equal to the value read before it.
        for (Object top = null; !Phone.get(panel, "top").equals(top); Phone.press(Phone.DOWN)) {
            top = Phone.get(panel, "top");
        }
        int top = (Integer) Phone.get(panel, "top"), lineHeight = (Integer) Phone.get(panel, "cellHeight");
        // Waits for the scroll animation: with top 5 and cellHeight 12, it waits until
        // scrollPixels reaches 60.
        Phone.await("the text scrolls", () -> Phone.get(panel, "scrollPixels").equals(top * lineHeight));
        int left = (Integer) Phone.get(panel, "originX"), width = (Integer) Phone.invoke(panel, "getBlockWidth");
        assertTrue(left >= 0 && left + width <= (Integer) Phone.get("screenWidth"));
        Object screen = blackImage(128, 160), font = Phone.get(panel, "FONT");
        Phone.set(panel, "drawFrame", false);
        Phone.invoke(panel, "paint", Phone.invoke(screen, "getGraphics"));
        Phone.set(panel, "drawFrame", true);
        String[] lines = (String[]) Phone.get(panel, "items");
        // Checks only the lines the panel can show from top; the min stops at the last line when
        // fewer than rows remain.
        for (int line = top; line < Math.min(lines.length, top + (Integer) Phone.get(panel, "rows")); line++) {
            // The strip is 400 pixels wide, so each line drawn alone is not clipped, and its lit
            // count is the full count.
            Object alone = blackImage(400, lineHeight), graphics = Phone.invoke(alone, "getGraphics");
            Phone.invoke(graphics, "setFont", font);
            // Centres the text vertically in a cell, as the panel is expected to.
            int y = (lineHeight - (Integer) Phone.invoke(font, "getHeight")) / 2;
            Phone.call("drawOutlinedString", graphics, lines[line], 10, y, 0, Phone.get("textColor"));
            // Line rows begin 2 pixels below the panel's originY.
            int shownAt = (Integer) Phone.get(panel, "originY") + 2 + (line - top) * lineHeight;
            // Equal counts mean the frame border cut off none of the line. The line's text is the
            // failure message.
            assertEquals(lines[line], litPixels(alone, 0, 0, 400, lineHeight), litPixels(screen, left + 3, shownAt, width - 6, lineHeight));
        }
    }

    private static Object blackImage(int width, int height) throws Exception {
        Object image = Phone.loader.loadClass("javax.microedition.lcdui.Image")
                .getMethod("createImage", int.class, int.class).invoke(null, width, height);
        Object graphics = Phone.invoke(image, "getGraphics");
        Phone.invoke(graphics, "setColor", 0);
        Phone.invoke(graphics, "fillRect", 0, 0, width, height);
        return image;
    }

    private static int litPixels(Object image, int x, int y, int width, int height) throws Exception {
        int[] pixels = new int[width * height];
        Phone.invoke(image, "getRGB", pixels, 0, width, x, y, width, height);
        int lit = 0;
        for (int pixel : pixels) {
            // The alpha byte is masked off, so any non-black colour counts as lit.
            lit += (pixel & 0xFFFFFF) != 0 ? 1 : 0;
        }
        return lit;
    }

    @Test
    public void j3MoreGamesHandsTheUrlToThePlatform() throws Exception {
        choose(4);
        assertEquals("http://games.example/go.asp?g=705&ua=, GameMidlet", Phone.requestedUrl);
    }

    @Test
    public void j4ExitStopsTheMusicAndEndsTheMidlet() throws Exception {
        // Fetched before exit, since the check after the MIDlet ends needs this same object.
        Object bgm = Phone.get("bgm");
        choose(5);
        Phone.await("the MIDlet ends", () -> !"GameMidlet".equals(Phone.midletName()));
        // A null player shows that exit released the music.
        assertNull(Phone.get(bgm, "player"));
    }

}
