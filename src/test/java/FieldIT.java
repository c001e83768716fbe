/*
 * Field tests on one new game, started once before the class; JUnit's name ordering runs the j05
 * to j18 journeys first, each continuing from the hero's position and quest state left by the
 * previous one, and then the rule tests that call the script, map and trail code directly. The
 * tests walk by holding keys, talk by pressing select next to an actor found by name, and read or
 * set game state by name through Phone. Several tests overwrite variables, script lines and
 * positions, so an added test may need its own setup instead of relying on the state it finds.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game, walking, talking and events, and the rules they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldIT {
    @BeforeClass
    public static void newGame() throws Exception {
        Phone.start();
        Phone.newGame(false);
    }

    private static Object hero() throws Exception {
        return Phone.get("player");
    }

    private static int[] variables() throws Exception {
        return (int[]) Phone.get("variableValues");
    }

    private static int variable(String name) throws Exception {
        return (Integer) Phone.call("getVariableValue", name);
    }

    private static int items(int id) throws Exception {
        return ((int[]) Phone.get("itemCounts"))[id];
    }

    @Test
    public void j05NewGameReachesTheFieldWithTheStartingParty() throws Exception {
        // The hero starts at cell (11, 9) of the 16-pixel map grid.
        assertEquals(11 * 16, Phone.number(hero(), "posX"));
        assertEquals(9 * 16, Phone.number(hero(), "posY"));
        assertEquals(0, Phone.get("questIndex"));
        // The hero's starting skill row holds skills 0 and 2, and the remaining slots are -1.
        assertArrayEquals(new byte[]{0, 2, -1, -1, -1}, ((byte[][]) Phone.get("skillTable"))[0]);
        assertEquals(2, items(21));
        Player music = (Player) Phone.get(Phone.get("bgm"), "player");
        Phone.await("the field music", () -> music.getState() == Player.STARTED);
    }

    @Test
    public void j06WalkingMovesTheHeroAndScrollsTheMapUntilAWall() throws Exception {
        int x = Phone.number(hero(), "posX"), y = Phone.number(hero(), "posY");
        int cameraX = (Integer) Phone.get("cameraX");
        // UP moves the hero up and to the right, and the camera's x falls as the map scrolls.
        Phone.hold(Phone.UP, 400);
        Thread.sleep(200);
        assertTrue(Phone.number(hero(), "posX") > x);
        assertTrue(Phone.number(hero(), "posY") < y);
        assertTrue((Integer) Phone.get("cameraX") < cameraX);
        // Row 0 is wall: walking up-left from just below it leaves the hit box (from posY + 22) out of it.
        Phone.set(hero(), "posY", -5);
        Phone.hold(Phone.LEFT, 600);
        Thread.sleep(200);
        assertTrue(Phone.number(hero(), "posY") + 22 >= 16);
    }

    @Test
    public void j07TalkingGivesOnceThenTheConditionBranches() throws Exception {
        int gift = items(22);
        Phone.walkInto(Phone.actor("老人"));
        Phone.press(Phone.SELECT);
        // State 12 holds while talking; finishScript runs the dialogue through to the end.
        assertEquals(12, Phone.state());
        Phone.finishScript();
        assertEquals(gift + 1, items(22));
        assertEquals(1, variable("give"));
        // Besides one of item 22, the talk sets give to 1, gives the hero skill 3 in slot 2 and
        // moves the quest index to 3.
        assertEquals(3, ((byte[][]) Phone.get("skillTable"))[0][2]);
        assertEquals(3, Phone.get("questIndex"));
        Phone.walkInto(Phone.actor("老人"));
        Phone.press(Phone.SELECT);
        Phone.finishScript();
        // With give already set, the second talk takes the other branch and hands out nothing.
        assertEquals(gift + 1, items(22));
    }

    @Test
    public void j07CompanionJoinsAndFollowsTheTrail() throws Exception {
        Object companion = Phone.actor("阿青");
        Phone.walkInto(companion);
        Phone.press(Phone.SELECT);
        Phone.finishScript();
        assertTrue(((java.util.Vector<?>) Phone.get("partyList")).contains(companion));
        assertEquals(2, variable("R1"));
        // Selecting her again runs nothing: her script checks R1 first.
        Phone.press(Phone.SELECT);
        Phone.finishScript();
        assertEquals(2, ((java.util.Vector<?>) Phone.get("partyList")).size());
        Phone.hold(Phone.RIGHT, 800);
        Thread.sleep(200);
        int[][] trail = (int[][]) Phone.get("trail");
        // The follower stands on trail entry 4, four recorded steps behind the hero, and so not
        // where the hero stands.
        assertEquals(trail[4][0], Phone.number(companion, "posX"));
        assertEquals(trail[4][1], Phone.number(companion, "posY"));
        assertNotEquals(Phone.number(hero(), "posX"), Phone.number(companion, "posX"));
        // A third member joins and leaves: the one who leaves is the one put away.
        Object child = Phone.actor("仙童");
        // The d command adds an actor to the party with true and removes it with false; removing
        // the third member must leave the second's inParty flag untouched.
        Phone.call("executeCommand", "d" + Phone.number(child, "id") + ",true");
        Phone.call("executeCommand", "d" + Phone.number(child, "id") + ",false");
        assertFalse(((java.util.Vector<?>) Phone.get("partyList")).contains(child));
        assertFalse((Boolean) Phone.get(child, "inParty"));
        assertTrue((Boolean) Phone.get(companion, "inParty"));
    }

    @Test
    public void j07TriggerCellRunsItsScriptOnce() throws Exception {
        int gift = items(23);
        Object hero = hero();
        // The hit box centre (posX + 7, posY + 25) starts in cell (12, 12) and walks up-right into (13, 12).
        Phone.set(hero, "posX", 193);
        Phone.set(hero, "posY", 181);
        Phone.hold(Phone.UP, 500);
        // State 14 is the event-script state, entered when the hit box centre crosses into the
        // trigger cell.
        Phone.await("the trigger script", () -> Phone.state() == 14);
        Phone.finishScript();
        assertEquals(gift + 1, items(23));
        // One of item 23 and gq1 set to 1 mark that the trigger's script ran.
        assertEquals(1, variable("gq1"));
    }

    @Test
    public void j18SceneEffectsShow() throws Exception {
        assertTrue((Integer) Phone.get("spriteCount") > 0);
        assertNotNull(Phone.get("choiceLabels"));
        assertNotNull(Phone.get("choiceTexts"));
        assertNotNull(Phone.get("stoneImages"));
        Phone.walkInto(Phone.actor("巫师"));
        Phone.press(Phone.SELECT);
        Phone.finishScript();
        assertTrue((Boolean) Phone.get("showCompass"));
        assertTrue((Boolean) Phone.get("stonesMoving"));
        // The wizard's script turns on the compass and the moving stones and sets the cycle index
        // to 6.
        assertEquals(6, Phone.get("cycleIndex"));
        assertNotNull(Phone.get("compassImage"));
        // The hero stands on the first of two running stones when it reaches its target cell:
        // select catches it, and the five stones not yet running move up behind the second.
        Object hero = hero();
        // Centres the hero's feet on cell (14, 15): x puts the middle of the frame at 232, and y
        // puts its bottom edge at 248.
        Phone.set(hero, "posX", 14 * 16 + 8 - Phone.number(hero, "frameWidth") / 2);
        Phone.set(hero, "posY", 15 * 16 + 8 - Phone.number(hero, "frameHeight"));
        Phone.set("stoneQueue", new int[]{0, 1, 2, 3, 4, 5, 6});
        Phone.set("stonesLeft", 7);
        Phone.set("stonesOnPath", 2);
        ((int[]) Phone.get("stoneSteps"))[0] = 19;
        Phone.set("finished", true);
        Phone.set("touchedId", -1);
        Phone.set("animTick", 1);
        Phone.call("keyPressed", Phone.SELECT);
        Phone.call("keyReleased", Phone.SELECT);
        assertEquals(6, Phone.get("stonesLeft"));
        // The caught stone 0 leaves the queue and the other six move up one place, with the count
        // falling from 7 to 6.
        assertArrayEquals(new int[]{1, 2, 3, 4, 5, 6}, java.util.Arrays.copyOf((int[]) Phone.get("stoneQueue"), 6));
    }

    @Test
    public void ruleScriptConditionsCompareEachOperatorAndJoinTwo() throws Exception {
        // With sp at 5 the cases agree with ] as at least and [ as at most; ! is not equal, and &&
        // and || join two comparisons.
        variables()[findVariable("sp")] = 5;
        String[] truths = {"sp<6", "sp=5", "sp>4", "sp!4", "sp]5", "sp[5", "sp>1 && sp<9", "sp>9 || sp=5"};
        String[] lies = {"sp<5", "sp=4", "sp>5", "sp!5", "sp]6", "sp[4", "sp>1 && sp>9", "sp>9 || sp=4"};
        for (String condition : truths) {
            assertTrue(condition, (Boolean) Phone.call("evaluateCompound", condition));
        }
        for (String condition : lies) {
            assertFalse(condition, (Boolean) Phone.call("evaluateCompound", condition));
        }
        // A condition on a variable that is not known counts as true.
        assertTrue((Boolean) Phone.call("evaluateCompound", "unknown=0"));
    }

    @Test
    public void ruleScriptAssignmentsApplyEachOperator() throws Exception {
        // Commands starting with 8 assign: the part after = may name a variable, and ping becomes
        // 7 + 3 = 10.
        Phone.call("executeCommand", "8sp=7");
        Phone.call("executeCommand", "8ping=sp+3");
        assertEquals(10, variable("ping"));
        // With sp at 7: 7 / 2 gives 3 by integer division, 7 % 4 gives 3, and a modulo by 0 gives
        // 0 instead of throwing.
        String[][] cases = {{"sp-2", "5"}, {"sp*3", "21"}, {"sp/2", "3"}, {"sp%4", "3"}, {"sp%0", "0"}, {"ping", "10"}};
        for (String[] assignment : cases) {
            Phone.call("executeCommand", "8blow=" + assignment[0]);
            assertEquals(assignment[0], Integer.parseInt(assignment[1]), variable("blow"));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void ruleScriptJumpsToLabelsOrSkipsToA() throws Exception {
        variables()[findVariable("sp")] = 5;
        java.util.Vector<String> lines = (java.util.Vector<String>) Phone.get("scriptLines");
        lines.addAll(java.util.Arrays.asList("x", "y", "B:", "z", "a", "w"));
        Phone.set("lineIndex", 0);
        Phone.call("executeCommand", "9sp=5,b");
        assertEquals("true jumps, any case", 2, Phone.get("lineIndex"));
        Phone.call("executeCommand", "9sp=4,b");
        assertEquals("false with a label goes on", 2, Phone.get("lineIndex"));
        Phone.call("executeCommand", "9sp=4,");
        assertEquals("false without one skips to a", 4, Phone.get("lineIndex"));
        Phone.call("executeCommand", ":b");
        assertEquals(2, Phone.get("lineIndex"));
        // Emptied so that no later test runs the lines added here.
        lines.clear();
    }

    @Test
    public void ruleScriptArgumentsSplitAtCommasAndResolveVariables() throws Exception {
        variables()[findVariable("sx1")] = 42;
        // The first character is the command, so argument 1 is a and argument 2 is b; asking for
        // an argument that is not there gives null.
        assertEquals("b", Phone.call("getArgument", "xa,b,c", 2));
        assertEquals(null, Phone.call("getArgument", "x", 1));
        // An argument that names a variable in any case, such as SX1 for sx1, resolves to its
        // value, 42; a word that is neither a number nor a known variable gives 0.
        assertEquals(42, Phone.call("getIntArgument", "xSX1,2", 1));
        assertEquals(0, Phone.call("getIntArgument", "xword", 1));
        assertTrue((Boolean) Phone.call("getBooleanArgument", "xTRUE", 1));
        // Only true, in any case, counts as true.
        assertFalse((Boolean) Phone.call("getBooleanArgument", "xyes", 1));
    }

    private static int findVariable(String name) throws Exception {
        return (Integer) Phone.call("findVariableIndex", name);
    }

    @Test
    public void ruleMapBlocksEmptyAndNegativeCellsAndLetsThePastEndPass() throws Exception {
        int width = (Integer) Phone.get("mapWidth");
        // canWalk takes a cell index, row times the map width plus column; cell 0 lies in the wall
        // row and cell (4, 3) is blocked, while an index past the end of the map is walkable.
        assertTrue((Boolean) Phone.call("canWalk", 5 * width + 5));
        assertFalse((Boolean) Phone.call("canWalk", 0));
        assertFalse((Boolean) Phone.call("canWalk", 3 * width + 4));
        assertTrue((Boolean) Phone.call("canWalk", 1000000));
    }

    @Test
    public void ruleFollowersTakeTheTrailFourStepsApart() throws Exception {
        Object hero = hero();
        for (int step = 0; step < 5; step++) {
            Phone.set(hero, "posX", 100 + step);
            Phone.call("recordPlayerHistory");
        }
        int[][] trail = (int[][]) Phone.get("trail");
        // Entry 0 holds the newest position and entry 4 the one recorded four calls earlier, which
        // is where the follower stands.
        assertEquals(104, trail[0][0]);
        assertEquals(100, trail[4][0]);
    }
}
