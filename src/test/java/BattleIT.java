/*
 * End-to-end battle tests that share one game started once before the class, so JUnit's name
 * ordering matters: the j08a to j10 journeys run first, each from where the previous one left the
 * hero, and the rule tests run last because they replace the fighters, enemies and ready queues
 * outright. The helpers drive the game through Phone by pressing keys, waiting on a condition and
 * reading or overwriting game state by name. Forced dice come from rolls(), and each test puts the
 * game's own random source back once the roll it needs has been used.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.Random;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Battles, skills and items in them, defeat; and the rules they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleIT {
    /**
     * Positions of the commands in the fight menu, as command() counts them by the menu's selected
     * index.
     */
    private static final int ATTACK = 0, SKILL = 1, DEFEND = 2, ITEM = 3, FLEE = 4;
    /** The game's own random source, put back after each forced roll. */
    private static Object random;

    @BeforeClass
    public static void newGame() throws Exception {
        Phone.start();
        Phone.newGame(true);
        // Kept so that every forced roll can be undone; a test that leaves a rolls() source
        // installed would make every later draw the same number.
        random = Phone.get("random");
    }

    private static int[] ints(String name) throws Exception {
        return (int[]) Phone.get(name);
    }

    private static Object[] enemies() throws Exception {
        return (Object[]) Phone.get("enemies");
    }

    private static int enemyHp(int slot) throws Exception {
        return Phone.number(enemies()[slot], "hp");
    }

    private static boolean playing(String music) throws Exception {
        return ((Player) Phone.get(Phone.get(music), "player")).getState() == Player.STARTED;
    }

    private static String message() throws Exception {
        return String.join("", (String[]) Phone.get("dialogLines"));
    }

    /** The first line of the results panel, or null. */
    private static String result() throws Exception {
        Object panel = Phone.get("resultPanel");
        return panel == null ? null : ((String[]) Phone.get(panel, "items"))[0];
    }

    /** A random source whose every roll is the value given. */
    private static Random rolls(int value) {
        // Only nextInt() is overridden, so any other Random method the game calls still draws real
        // random values.
        return new Random() {
            @Override
            public int nextInt() {
                return value;
            }
        };
    }

    /** Walks with every roll 0: three wolves at the next step. */
    private static void encounter() throws Exception {
        // A roll of 0 together with a high step count makes the next step start a battle; state 19
        // is the battle state these tests wait on throughout.
        Phone.set("random", rolls(0));
        Phone.set("stepsSinceBattle", 100);
        Phone.hold(Phone.RIGHT, 300);
        Phone.await("a random encounter", () -> Phone.state() == 19);
        Phone.set("random", random);
    }

    /** The fight menu is painted; it holds the battle until the member acts. */
    private static boolean menuUp() throws Exception {
        // All four checks are needed: state 19 alone also holds while gauges are still filling or
        // an enemy is still queued to act.
        return Phone.state() == 19 && Phone.get("battleMenu") != null && !(Boolean) Phone.get("battleTicking")
                && (Integer) Phone.get("enemyReadyCount") < 0;
    }

    /** Waits for the next member's turn and chooses the command of the fight menu. */
    private static void command(int index) throws Exception {
        Phone.await("the fight menu", BattleIT::menuUp);
        // Moves right until the index matches, which relies on the menu wrapping when the wanted
        // command lies to the left of the current one.
        while (Phone.number(Phone.get("battleMenu"), "selected") != index) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.SELECT);
    }

    /** Attacks the first enemy standing each turn until the results show. */
    private static void winByAttacking() throws Exception {
        while (!(Boolean) Phone.get("showingResults")) {
            Phone.await("a turn or the results", () -> menuUp() || (Boolean) Phone.get("showingResults"));
            if (menuUp()) {
                command(ATTACK);
                // The second SELECT confirms the target, which is the first enemy still standing.
                Phone.press(Phone.SELECT);
            }
        }
    }

    @Test
    public void j08aRandomEncounterFillsTheGaugesAndTheChosenTargetTakesTheBlow() throws Exception {
        int experience = ints("exp")[0];
        encounter();
        Phone.await("the battle music", () -> playing("battleMusic") && !playing("bgm"));
        command(ATTACK);
        // Once the hero acts, the hero's gauge shows full and the third wolf's gauge has started
        // filling.
        assertEquals(ints("chargeMax")[0], ints("partyCharge")[0]);
        assertTrue(ints("enemyCharge")[2] > 0);
        // DOWN moves the target from the first wolf to the second, so only that wolf should lose
        // HP; the other two keep their starting 25.
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.await("the second wolf falls", () -> enemyHp(1) <= 0);
        assertEquals(25, enemyHp(0));
        assertEquals(25, enemyHp(2));
        winByAttacking();
        Phone.await("the field", () -> Phone.state() == 11);
        assertTrue("the wolves hit back", ints("hp")[0] < ints("maxHp")[0]);
        String[] results = (String[]) Phone.get("resultLines");
        assertTrue(results[0].startsWith("得到"));
        // The second results line reports exactly the experience gained, measured against the
        // value read before the encounter.
        assertEquals("经验：+" + (ints("exp")[0] - experience), results[1]);
        Phone.await("the field music", () -> playing("bgm"));
        assertFalse(playing("battleMusic"));
    }

    @Test
    public void j08bWolfBattleEndsInALevelUpAndTheAfterBattleScript() throws Exception {
        // One point short of the next level, so this scripted fight's experience must produce
        // exactly one level up, from 2 to 3.
        ints("exp")[0] = (Integer) Phone.call("getNextExp", 0) - 1;
        Phone.walkInto(Phone.actor("狼"));
        Phone.press(Phone.SELECT, Phone.SELECT);
        Phone.await("the scripted battle and its music", () -> Phone.state() == 19 && playing("battleMusic"));
        assertEquals(2, enemies().length);
        // A scripted battle cannot be fled, whatever the roll.
        Phone.set("random", rolls(99));
        // Roll 99 is above the 85 that wins a flee in j09, so the failure here comes from the
        // scripted battle itself and not from the dice.
        command(FLEE);
        Phone.set("random", random);
        assertEquals("撤退失败！", message());
        winByAttacking();
        Phone.await("the level-up line", () -> "升级至：3".equals(result()));
        Phone.await("the after-battle script", () -> Phone.state() == 14);
        assertEquals("狼逃进了山里", message());
        Phone.finishScript();
        // The after-battle script sets gq2 and removes the wolf piece from the map.
        assertEquals(1, Phone.call("getVariableValue", "gq2"));
        assertEquals(-1, Phone.call("findPieceByName", "狼"));
        assertTrue(playing("bgm"));
    }

    @Test
    public void j09SkillsCheckTheMpAndHitOneOrAllThenAnItemAndTheEscapeRoll() throws Exception {
        ((byte[][]) Phone.get("skillTable"))[0][2] = 3;
        ((byte[]) Phone.get("skillCounts"))[0] = 2;
        encounter();
        // The wolves' gauges stand still.
        for (Object enemy : enemies()) {
            Phone.set(enemy, "chargeSpeed", 0);
        }
        int[] hp = ints("hp"), mp = ints("mp");
        // Skill 0 costs 5 MP: at 4 it is refused with a message, at 5 it heals 50 HP up to 100 and
        // leaves 0 MP.
        command(SKILL);
        assertArrayEquals(new String[]{"回春", "火球", "落雷"}, (String[]) Phone.get(Phone.get("skillList"), "items"));
        mp[0] = 4;
        Phone.press(Phone.SELECT);
        assertEquals("法力不足，无法使用此武术！", message());
        mp[0] = 5;
        hp[0] = 50;
        Phone.press(Phone.SELECT, Phone.SELECT);
        Phone.await("the healing", () -> hp[0] == 100);
        assertEquals(0, mp[0]);

        mp[0] = 40;
        command(SKILL);
        // Second skill on the second wolf: 45 damage takes its 25 HP to -20, and MP drops from 40
        // to 34, a cost of 6.
        Phone.press(Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.SELECT);
        Phone.await("the fireball", () -> enemyHp(1) == 25 - 45);
        assertEquals(25, enemyHp(0));
        assertEquals(34, mp[0]);

        Phone.set(enemies()[0], "hp", 100);
        Phone.set(enemies()[2], "hp", 100);
        command(SKILL);
        // Third skill on all enemies: 35 damage takes each 100 HP wolf to 65, and MP drops from 34
        // to 22, a cost of 12.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.SELECT);
        Phone.await("the thunder on all", () -> enemyHp(0) == 65 && enemyHp(2) == 65);
        assertEquals(22, mp[0]);

        command(DEFEND);
        assertEquals(0, Phone.get("defendingMember"));

        hp[0] = 50;
        int herbs = ints("itemCounts")[21];
        command(ITEM);
        // Item 21 restores 30 HP, from 50 to 80, and uses up one of the stock; SOFT_RIGHT then
        // leaves the item panel.
        Phone.press(Phone.SELECT, Phone.SELECT);
        assertEquals(80, hp[0]);
        assertEquals(herbs - 1, ints("itemCounts")[21]);
        Phone.press(Phone.SOFT_RIGHT);

        // 84 fails the escape and 85 succeeds, so the flee threshold lies between those two rolls;
        // success returns straight to the field, state 11.
        Phone.set("random", rolls(84));
        command(FLEE);
        assertEquals("撤退失败！", message());
        Phone.set("random", rolls(85));
        command(FLEE);
        Phone.set("random", random);
        assertEquals(11, Phone.state());
        Phone.await("the field music", () -> playing("bgm"));
    }

    @Test
    public void j10DefeatOffersRevivalThenTheEndScriptReturnsToTheTitle() throws Exception {
        // The hero's gauge stands still, so the wolves strike first.
        int[] speed = ints("chargeSpeed");
        int heroSpeed = speed[0];
        // With the hero's gauge at 0 only the wolves act, and 1 HP makes their first bite a
        // defeat.
        speed[0] = 0;
        encounter();
        ints("hp")[0] = 1;
        Phone.await("the defeat line", () -> "战斗失败".equals(result()));
        Phone.await("the revival offer", () -> Phone.state() == 124);
        // Restored before the end script so later tests are not left with a frozen hero.
        speed[0] = heroSpeed;
        // 即时复活: the billing answers unpaid.
        Phone.press(Phone.SELECT);
        Phone.await("the end script", () -> Phone.state() == 14);
        assertEquals("全队倒下了……", message());
        // Declining revival leaves the hero at the 1 HP set above.
        assertEquals(1, ints("hp")[0]);
        Phone.press(Phone.SELECT);
        Phone.await("the title", () -> Phone.state() == 101);
    }

    /** New fighters of the kinds given, for the battle arrays of the rules below. */
    private static Object[] team(int... kinds) throws Exception {
        // Fighters are built through the game's class loader so they match the arrays the game
        // expects; each gets a distinct negative second argument, -1, -2 and so on.
        Class<?> actor = Phone.loader.loadClass("Actor");
        Object[] team = (Object[]) Array.newInstance(actor, kinds.length);
        for (int i = 0; i < kinds.length; i++) {
            team[i] = actor.getConstructor(int.class, int.class).newInstance(kinds[i], -1 - i);
        }
        return team;
    }

    @Test
    public void ruleDamageIsTheRolledDifferenceOrElse10To19() throws Exception {
        Phone.set("fighters", team(0));
        Phone.set("enemies", team(4));
        Object wolf = enemies()[0];
        Phone.set("partyReady", new int[]{0});
        Phone.set("enemyReady", new int[]{0});
        Phone.set("targetSlot", 0);
        Phone.set("attackedMember", 0);
        ints("baseAttack")[0] = 60;
        ints("baseDefense")[0] = 40;
        // A blow: 100 to 105 % of the attack less 95 to 100 % of the wolf's defence, or 10 to 19
        // when that is not above 0.
        int[][] blows = {{20, 0, 60 - 19}, {20, 5, 63 - 20}, {100, 0, 10}, {100, 9, 19}};
        for (int[] blow : blows) {
            Phone.set(wolf, "defense", blow[0]);
            Phone.set("random", rolls(blow[1]));
            Phone.call("computeDamage", 0);
            assertEquals(blow[2], Phone.get("damageAmount"));
        }
        // A bite: 100 to 101 % of its attack less 95 to 100 % of the defence, which counts a quarter
        // more once after 防御.
        Phone.set("random", rolls(0));
        // Hero defence 40 at 95% is 38, so a bite of 80 deals 42; while defending, 40 becomes 50
        // and 95% of that is 47, giving 33; a bite of 30 falls to the floor of 10. The defence
        // bonus is cleared after every bite.
        int[][] bites = {{80, -1, 80 - 38}, {80, 0, 80 - 47}, {30, -1, 10}};
        for (int[] bite : bites) {
            Phone.set(wolf, "attack", bite[0]);
            Phone.set("defendingMember", bite[1]);
            Phone.call("computeDamage", 1);
            assertEquals(bite[2], Phone.get("partyDamage"));
            assertEquals(-1, Phone.get("defendingMember"));
        }
        Phone.set("random", random);
    }

    @Test
    public void ruleLevelsNeedCompoundingExperienceAndScaleTheStatsWithoutTheEquipment() throws Exception {
        int[] level = ints("level"), maxHp = ints("maxHp"), maxMp = ints("maxMp"), attack = ints("baseAttack"), defence = ints("baseDefense");
        ints("nextExp")[0] = 1000;
        // Pairs of level and the experience getNextExp must return for member 0 when the stored
        // next value is 1000.
        int[][] needs = {{0, 100}, {1, 400}, {2, 1000}, {3, 1904}, {6, 1619}, {7, 1590}, {11, 1470}, {20, 1219}, {30, 1020}};
        for (int[] need : needs) {
            level[0] = need[0];
            assertEquals("level " + need[0], need[1], Phone.call("getNextExp", 0));
        }
        byte[] equipment = ((byte[][]) Phone.get("equipSlots"))[0];
        java.util.Arrays.fill(equipment, (byte) -1);
        // The amulet (item 1) adds 20 to the maximum HP.
        equipment[1] = 1;
        level[0] = 2;
        maxHp[0] = 220;
        maxMp[0] = 40;
        attack[0] = 30;
        defence[0] = 90;
        Phone.call("levelUp", 0);
        assertEquals(3, level[0]);
        assertEquals(1000, ints("nextExp")[0]);
        // The amulet's 20 is taken out before growth and added back: 200 grown by 5% is 210, plus
        // 20 gives 230; MP 40 by 2% stays 40, attack 30 by 5% is 31, defence 90 by 4% is 93.
        assertArrayEquals(new int[]{200 * 105 / 100 + 20, 40 * 102 / 100, 30 * 105 / 100, 90 * 104 / 100},
                new int[]{maxHp[0], maxMp[0], attack[0], defence[0]});
        assertEquals(maxHp[0], ints("hp")[0]);
        assertEquals(maxMp[0], ints("mp")[0]);
        // From level 41 to 50 every member grows by 1 %.
        level[1] = 44;
        maxHp[1] = 1000;
        Phone.call("levelUp", 1);
        assertEquals(1010, maxHp[1]);
    }

    @Test
    public void ruleReadyQueueTakesMembersAsTheirGaugesFillAndDropsTheFront() throws Exception {
        Phone.set("fighters", team(0, 1));
        Phone.set("enemies", team(4));
        Phone.set("partyReady", new int[]{-1, -1});
        Phone.set("canAct", new boolean[]{true, true, true});
        Phone.set("enemyCharge", new int[]{0});
        int[] gauges = ints("partyCharge"), speeds = ints("chargeSpeed");
        gauges[0] = 80;
        gauges[1] = 99;
        speeds[0] = 8;
        speeds[1] = 6;
        // Member 1 at 99 with speed 6 fills on the first tick; member 0 at 80 with speed 8 reaches
        // 104 only on the third, so the queue holds 1 then 0. The wolf's gauge goes from 0 to 9
        // over the same three ticks.
        for (int tick = 0; tick < 3; tick++) {
            Phone.call("updateBattle");
        }
        assertArrayEquals(new int[]{1, 0}, ints("partyReady"));
        assertEquals(1, Phone.get("partyReadyCount"));
        assertEquals(9, ints("enemyCharge")[0]);
        // Removing the front shifts member 0 to the head, fills the freed slot with -1 and empties
        // the gauge of the member removed.
        Phone.call("removeFrontUnit");
        assertArrayEquals(new int[]{0, -1}, ints("partyReady"));
        assertEquals(0, Phone.get("partyReadyCount"));
        assertEquals(0, gauges[1]);
    }
}
