import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game menu, saving and loading, and the rules they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuIT {
    /**
     * user.home is set before Phone.start so the phone's file record stores go under the fresh
     * temp folder; zRestart starts the phone again in the same JVM and so finds the same folder.
     */
    @BeforeClass
    public static void newGame() throws Exception {
        // record stores in files, kept across a restart of the phone
        System.setProperty("user.home", java.nio.file.Files.createTempDirectory("phone").toString());
        Phone.start("--rms", "file");
        Phone.newGame(false);
    }

    /**
     * The game's own array of counts per item id, so writes through it change the game directly.
     */
    private static int[] items() throws Exception {
        return (int[]) Phone.get("itemCounts");
    }

    /**
     * The game's own slot table; ruleItemsFit writes -1 into cells before it asks for a placement.
     */
    private static byte[][] equipment() throws Exception {
        return (byte[][]) Phone.get("equipSlots");
    }

    /**
     * Element 0 of the named stat array, the value of the first party member.
     */
    private static int stat(String name) throws Exception {
        return ((int[]) Phone.get(name))[0];
    }

    /** Opens the game menu from the field and chooses an icon. */
    private static void gameMenu(int entry) throws Exception {
        // Soft-left from the field must land in state 16 before the icons are walked; RIGHT is
        // pressed entry times, so entry 0 selects the first icon and entry 4 the fifth.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(16, Phone.state());
        for (int i = 0; i < entry; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.SELECT);
    }

    private static void backToField() throws Exception {
        // At most five soft-right presses, stopping as soon as state 11 is reached, so a test left
        // one or several screens deep still gets back; the assert fails here rather than letting
        // the next test start elsewhere.
        for (int i = 0; i < 5 && Phone.state() != 11; i++) {
            Phone.press(Phone.SOFT_RIGHT);
        }
        assertEquals(11, Phone.state());
    }

    @Test
    public void j11StatusChangesEquipmentAndItsStats() throws Exception {
        gameMenu(0);
        assertEquals(20, Phone.state());
        // Defence is read first so each step is checked as a difference: one RIGHT puts item 0 in
        // the first slot and adds 3, and the next brings defence back to the start value.
        int defence = stat("baseDefense");
        Phone.press(Phone.RIGHT);
        assertEquals(0, equipment()[0][0]);
        assertEquals(defence + 3, stat("baseDefense"));
        assertEquals(-1, ((Number) Phone.get(Phone.get("popupWindow"), "markerState")).intValue());
        Phone.press(Phone.RIGHT);
        assertEquals(defence, stat("baseDefense"));
        // After a third RIGHT the slot holds item 0 again.
        Phone.press(Phone.RIGHT);
        assertEquals(0, equipment()[0][0]);
        backToField();
    }

    @Test
    public void j12ItemsRestoreAMemberAndRunOut() throws Exception {
        int[] hp = (int[]) Phone.get("hp");
        // Ten HP leaves room for the gain the select gives: 10 becomes 40 below.
        hp[0] = 10;
        int herbs = items()[21];
        // Item 22 of an equipment category stays out of the grid.
        byte[] table = (byte[]) Phone.get("itemData");
        // itemData rows are 20 bytes, so byte 5 of item 22 is at 22*20+5 = 445; with 0 there the
        // grid shows a single icon, and 6 is written there before the select.
        table[22 * 20 + 5] = 0;
        gameMenu(1);
        assertEquals(23, Phone.state());
        assertEquals(1, ((Object[]) Phone.get(Phone.get("itemGrid"), "icons")).length);
        table[22 * 20 + 5] = 6;
        // The first select leads to state 22 and the second back to 23, using one of item 21: HP
        // goes from 10 to 40 and the count drops by one.
        Phone.press(Phone.SELECT);
        assertEquals(22, Phone.state());
        Phone.press(Phone.SELECT);
        assertEquals(23, Phone.state());
        assertEquals(40, hp[0]);
        assertEquals(herbs - 1, items()[21]);
        backToField();
        // Every count from id 21 up is zeroed, so opening the items gives a state 14 message
        // instead of the grid state 23.
        for (int id = 21; id < items().length; id++) {
            items()[id] = 0;
        }
        gameMenu(1);
        assertEquals(14, Phone.state());
        assertEquals("没有任何物品", ((String[]) Phone.get("dialogLines"))[0]);
        Phone.press(Phone.SELECT);
        backToField();
    }

    @Test
    public void j13SkillsShowTheirTipsAndTheQuestItsHint() throws Exception {
        gameMenu(2);
        assertEquals(37, Phone.state());
        Object list = Phone.get("skillList");
        String[] skills = (String[]) Phone.get("skillTitles");
        assertEquals(skills[0], ((String[]) Phone.get(list, "items"))[0]);
        // Only the first three characters of skillDescriptions[2] are compared, against the dialog
        // lines joined together.
        Phone.press(Phone.DOWN, Phone.SELECT);
        assertEquals(14, Phone.state());
        assertTrue(String.join("", (String[]) Phone.get("dialogLines")).startsWith(((String[]) Phone.get("skillDescriptions"))[2].substring(0, 3)));
        Phone.press(Phone.SELECT);
        assertEquals(37, Phone.state());
        // Soft-right leaves the skill list, RIGHT moves to the next icon, and select there sets
        // questHint to the string checked.
        Phone.press(Phone.SOFT_RIGHT, Phone.RIGHT, Phone.SELECT);
        assertEquals("先走着吧", Phone.get("questHint"));
        Phone.press(Phone.SELECT);
        backToField();
        // A member with no skills yet: select shows no tip. A throw there ends the phone's event
        // thread, and the way back to the field below then fails.
        byte[] learned = ((byte[][]) Phone.get("skillTable"))[0], kept = learned.clone();
        byte[] counts = (byte[]) Phone.get("skillCounts");
        byte count = counts[0];
        // A count of -1 and every entry -1 stand for a member with no skill learned.
        counts[0] = -1;
        java.util.Arrays.fill(learned, (byte) -1);
        gameMenu(2);
        Phone.press(Phone.SELECT);
        // Still state 37 after select: no tip opened and the event thread is still running.
        assertEquals(37, Phone.state());
        System.arraycopy(kept, 0, learned, 0, kept.length);
        counts[0] = count;
        backToField();
    }

    @Test
    public void j14SystemMenuSavesReloadsAndSwitchesTheSound() throws Exception {
        Object hero = Phone.get("player");
        // x is the position saved; holding UP for 400 ms moves the hero, so the load can be seen
        // to undo the move.
        int x = Phone.number(hero, "posX");
        gameMenu(4);
        assertEquals(18, Phone.state());
        // In this menu DOWN then SELECT saves; finishScript closes the message and brings back the
        // field before hasSaveRecord is asked.
        Phone.press(Phone.DOWN, Phone.SELECT);
        assertEquals("游戏已保存", ((String[]) Phone.get("dialogLines"))[0]);
        Phone.finishScript();
        assertTrue((Boolean) Phone.call("hasSaveRecord"));
        Phone.hold(Phone.UP, 400);
        assertNotEquals(x, Phone.number(hero, "posX"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(18, Phone.state());
        // Two DOWNs reach the load entry; the wait ends when the field is back with scriptState 5,
        // and player is then read again for the check.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        Phone.await("the saved game", () -> Phone.state() == 11 && Phone.scriptState() == 5);
        assertEquals(x, Phone.number(Phone.get("player"), "posX"));
        // Encounters are switched off again after the load, as newGame does for a new game.
        Phone.set("encountersOn", false);

        Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals(75, Phone.state());
        // The first select turns the sound off: settings[0] becomes 0, byte 0 of record 1 in store
        // ST is 0 as well, and the music is not playing; the second select sets 1 and the music
        // starts again.
        Phone.press(Phone.SELECT);
        assertEquals(0, ((byte[]) Phone.get("settings"))[0]);
        assertEquals(0, RecordStore.openRecordStore("ST", false).getRecord(1)[0]);
        Player music = (Player) Phone.get(Phone.get("bgm"), "player");
        assertNotEquals(Player.STARTED, music.getState());
        Phone.press(Phone.SELECT);
        assertEquals(1, ((byte[]) Phone.get("settings"))[0]);
        Phone.await("the music again", () -> music.getState() == Player.STARTED);
        // These presses end at the title, state 101, which j15 starts from.
        Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.SELECT);
        Phone.await("the title", () -> Phone.state() == 101);
    }

    @Test
    public void j15LoadFromTheTitleRestoresTheSavedGameFieldForField() throws Exception {
        // From the title j14 left, DOWN then SELECT loads the game j14 saved.
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.await("the saved game", () -> Phone.state() == 11 && Phone.scriptState() == 5);
        Phone.set("encountersOn", false);
        // Each pair is a GameCanvas field and the value written before the save; the same list
        // zeroes the fields afterwards and checks them after the load.
        Object[][] saved = {{"coinCount", 77}, {"questIndex", 5}, {"scrollX", 12}};
        for (Object[] field : saved) {
            Phone.set((String) field[0], field[1]);
        }
        int[] hp = (int[]) Phone.get("hp");
        hp[0] = 33;
        items()[23] = 4;
        ((int[]) Phone.get("variableValues"))[20] = 9;
        ((byte[][]) Phone.get("skillTable"))[0][4] = 7;
        Object hero = Phone.get("player");
        int x = Phone.number(hero, "posX"), y = Phone.number(hero, "posY");
        // Saves with DOWN, SELECT, then opens the menu again and goes to the title with UP,
        // SELECT.
        gameMenu(4);
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.finishScript();
        gameMenu(4);
        Phone.press(Phone.UP, Phone.SELECT);
        Phone.await("the title", () -> Phone.state() == 101);
        // Every saved value is overwritten here, so the checks below can pass only through the
        // record.
        for (Object[] field : saved) {
            Phone.set((String) field[0], 0);
        }
        hp[0] = 1;
        items()[23] = 0;
        ((int[]) Phone.get("variableValues"))[20] = 0;
        ((byte[][]) Phone.get("skillTable"))[0][4] = -1;
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.await("the saved game", () -> Phone.state() == 11 && Phone.scriptState() == 5);
        for (Object[] field : saved) {
            assertEquals(field[0].toString(), field[1], Phone.get((String) field[0]));
        }
        // hp is the array fetched before the save, so this passes only if loading writes into that
        // same array.
        assertEquals(33, hp[0]);
        assertEquals(4, items()[23]);
        assertEquals(9, ((int[]) Phone.get("variableValues"))[20]);
        assertEquals(7, ((byte[][]) Phone.get("skillTable"))[0][4]);
        // The x and y read before the save must come back on the player read after the load.
        assertEquals(x, Phone.number(Phone.get("player"), "posX"));
        assertEquals(y, Phone.number(Phone.get("player"), "posY"));
    }

    @Test
    public void ruleItemsFitTheirSlotTheirKindAndTheCopiesOwned() throws Exception {
        byte[][] slots = equipment();
        // Both cells are set to -1 first, so what earlier tests left there has no effect on the
        // placements.
        slots[1][0] = slots[2][0] = -1;
        // With no copy of item 3, tryPlaceItem(0, 1, 3) fails; with one copy it still fails, (3,
        // 1, 3) succeeds, and (3, 2, 3) then fails because the single copy is already worn.
        items()[3] = 0;
        assertFalse((Boolean) Phone.call("tryPlaceItem", 0, 1, 3));
        items()[3] = 1;
        assertFalse("wrong slot", (Boolean) Phone.call("tryPlaceItem", 0, 1, 3));
        assertTrue((Boolean) Phone.call("tryPlaceItem", 3, 1, 3));
        assertFalse("one copy, already worn", (Boolean) Phone.call("tryPlaceItem", 3, 2, 3));
        byte[] table = (byte[]) Phone.get("itemData");
        // Byte 5 after the offset 2 in item 3's row is at 2 + 3*20 + 5 = 67; with 0 there, second
        // argument 1 fails and 0 succeeds, and 9 is written there after.
        table[2 + 3 * 20 + 5] = 0;
        slots[1][3] = -1;
        assertFalse("kind 0 only", (Boolean) Phone.call("tryPlaceItem", 3, 1, 3));
        assertTrue((Boolean) Phone.call("tryPlaceItem", 3, 0, 3));
        table[2 + 3 * 20 + 5] = 9;
        items()[4] = 1;
        slots[2][4] = -1;
        // searchSlot(4, 2, 30, -1, 1) succeeds and writes 4 into slots[2][4]; with 5, 5 in place
        // of 30, -1 it fails.
        assertTrue((Boolean) Phone.call("searchSlot", 4, 2, 30, -1, 1));
        assertEquals(4, slots[2][4]);
        assertFalse((Boolean) Phone.call("searchSlot", 4, 2, 5, 5, 1));
    }

    @Test
    public void ruleEquipmentBonusesFollowTheSlotAndTheLevel() throws Exception {
        int maxHp = stat("maxHp"), attack = stat("baseAttack"), speed = stat("chargeSpeed");
        // (0, 1, 1, 1) adds 20 max HP, (0, 2, 2, 1) adds 5 attack and (0, 4, 4, 1) adds 1 charge
        // speed; a last argument of -1 takes the 5 attack off again, and (0, 7, 2, 1) adds
        // nothing.
        Phone.call("applyEquipment", 0, 1, 1, 1);
        Phone.call("applyEquipment", 0, 2, 2, 1);
        Phone.call("applyEquipment", 0, 4, 4, 1);
        assertEquals(maxHp + 20, stat("maxHp"));
        assertEquals(attack + 5, stat("baseAttack"));
        assertEquals(speed + 1, stat("chargeSpeed"));
        Phone.call("applyEquipment", 0, 2, 2, -1);
        assertEquals(attack, stat("baseAttack"));
        Phone.call("applyEquipment", 0, 7, 2, 1);
        assertEquals("level 3 needed", attack, stat("baseAttack"));
    }

    @Test
    public void ruleItemEffectsStopAtTheMaximum() throws Exception {
        int[] hp = (int[]) Phone.get("hp"), mp = (int[]) Phone.get("mp");
        // HP starts 5 below the maximum: item 21, which gave 30 in j12, stops at maxHp, so with a
        // maximum of 100, 95 becomes 100 and not 125; from MP 0, item 22 gives 20 or maxMp if that
        // is lower.
        hp[0] = stat("maxHp") - 5;
        mp[0] = 0;
        Phone.call("applyItemEffect", 0, 21, 0);
        Phone.call("applyItemEffect", 0, 22, 1);
        assertEquals(stat("maxHp"), hp[0]);
        assertEquals(Math.min(20, stat("maxMp")), mp[0]);
    }

    @Test
    public void zRestartRemembersTheSoundSetting() throws Exception {
        Phone.set("encountersOn", false);
        gameMenu(4);
        // Three DOWNs and a select reach the sound entry, and the second select toggles it; j14
        // left settings[0] at 1, so it becomes 0.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.SELECT);
        assertEquals(0, ((byte[]) Phone.get("settings"))[0]);
        // Starting the phone again with file record stores must read settings[0] back as 0 from
        // storage.
        Phone.start("--rms", "file");
        assertEquals(0, ((byte[]) Phone.get("settings"))[0]);
    }
}
