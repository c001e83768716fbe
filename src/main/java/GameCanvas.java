/*
 * Runs a tile-map role-playing game on one canvas. A thread started by the constructor ticks every
 * frameDelay ms: it runs one script line, advances movement, panning, puzzle, particle and battle
 * timers, then repaints, while keyPressed, paint and onMenuAction branch on the same gameState.
 * Maps load from ResourceArchive files into mapData and are drawn through mapBuffer, which
 * scrollMap patches one tile row or column at a time, with allActors painted by bottom edge.
 * Battles fill charge counters into ready queues, sequenced by startBattleMode and
 * finishBattleMode. Progress goes to record store S1 through saveGame and loadGame, and settings
 * go to ST.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that runs its own frame loop on a thread. gameState from -1 to 99 runs in-game logic and
 * from 100 up runs the front-end screens.
 *
 * Loads maps and dispatches keys by gameState. scriptState is 4 while a map loads, 3 afterwards,
 * and 5 allows object interaction.
 *
 * 游戏画布类
 *
 * Canvas that plays a line-based script: runScriptStep feeds one stored line per call to
 * executeCommand, whose first character selects the command.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Set in keyPressed when the touched object's label is one of a fixed list. startBattle then
     * builds the enemy line from that object's kind, and finishBattleMode(57) runs the object's
     * winScript only while this is set, clearing it afterwards.
     */
    boolean scriptedBattle = false;
    /**
     * Index into QUEST_HINTS read by game menu action 3. Script command 'r' sets it, and it is
     * written to and read from the save record.
     */
    int questIndex = 100;
    /**
     * Set by summon menu choice 0 and cleared by dismount choice 0. While it is true, talk scripts
     * and random encounters are skipped and '#' does not open the summon menu. It is stored in the
     * save record, and loadGame reapplies the riding frames from it.
     */
    public static boolean riding = false;
    /**
     * Labels of the current party members, rebuilt each time an item is chosen in itemGrid and
     * shown in memberPicker.
     */
    public String[] memberNames;
    /**
     * Counts frames while popupShowing is set. Each equipment key resets it to 0, and paint drops
     * the equipment popup when it reaches 25, about 2.5 s at the default frameDelay of 100.
     */
    public int popupTicks;
    boolean popupShowing;
    /**
     * A single Sprite reused by drawTransformed so transformed drawing does not allocate a new one
     * each call. leaveScene sets it back to null.
     */
    public static Sprite transformSprite;
    /**
     * alphaLevel and the three colour levels are read only once, when packedColor is initialised,
     * so changing them later does not change packedColor.
     */
    public static int alphaLevel = 133;
    public static int redLevel = 0;
    public static int greenLevel = 0;
    public static int blueLevel = 0;
    /**
     * 133 * 16777216 is larger than the int range and wraps to a negative int, but its bits are
     * still 0x85000000: alpha 0x85 with black RGB. This is the value fillArgbRect passes to
     * setARGBColor for translucent panels.
     */
    public static int packedColor = alphaLevel * 16777216 + redLevel * 65536 + greenLevel * 256 + blueLevel;
    /**
     * Row of equipMenu whose item drives the equipment popup. Up and down keys copy the menu's
     * selected index here.
     */
    public int equipSlot = 0;
    /**
     * Screen positions of the five equipment slot icons passed to equipMenu.setCoordinates. The
     * constructor adds 24 to every entry, so slot 0 ends up at (100, 26).
     */
    static int[] slotX = {76, 57, 38, 78, 62};
    static int[] slotY = {2, 22, 49, 36, 68};
    /**
     * Length of spriteImages, spriteX and spriteY, which is the upper limit on loadSprite calls
     * per map.
     */
    static byte spriteCapacity = 20;
    /**
     * savedScrollX and savedScrollY hold the scroll values read from a save. Script command 'I'
     * copies them back after the map has been rebuilt.
     */
    int savedScrollX;
    int savedScrollY;
    /**
     * Number of entries in use in the sprite arrays. loadMap resets it to 0, and loadSprite
     * appends at this index.
     */
    int spriteCount = 0;
    /**
     * The length is taken from spriteCapacity at class initialization, so changing spriteCapacity later does
     * not resize this array.
     */
    static Image[] spriteImages = new Image[spriteCapacity];
    /**
     * spriteX and spriteY are map-space pixel positions; paint adds scrollX and scrollY to each
     * before drawing.
     */
    static int[] spriteX = new int[spriteCapacity];
    static int[] spriteY = new int[spriteCapacity];
    /**
     * scrollX and scrollY change by exactly the same amounts as cameraX and cameraY in tryScroll
     * and the pan state. They are used to shift script sprites with the map and are stored in the
     * save record.
     */
    int scrollX;
    int scrollY;
    /**
     * Equals monsterFields times fieldBytes, 18 * 2 bytes per monster record.
     */
    public static byte monsterRecordSize = 36;
    /**
     * monsterData, itemData and skillData are raw tables from sceneArchive. The first two bytes
     * are a big-endian record count, and fixed-size records of 16-bit fields follow.
     * readMonsterField, readItemField and readSkillField index into them.
     */
    static byte[] monsterData;
    static byte[] itemData;
    static byte[] skillData;
    /**
     * Number of 16-bit fields per monster record; readMonsterField uses it as the record stride.
     */
    static byte monsterFields = 18;
    /**
     * Every table field is two bytes, and the two-byte header is skipped by adding one fieldBytes.
     */
    static byte fieldBytes = 2;
    /**
     * itemFields and skillFields are the record strides for readItemField and readSkillField.
     */
    static byte itemFields = 10;
    static byte skillFields = 6;
    /**
     * Two entries, matching choices 0 and 1 handled in keyPressed state 124.
     */
    static final String[] reviveMenuLabels = {"\u5373\u65f6\u590d\u6d3b", "\u9000\u51fa\u6e38\u620f"};
    /**
     * Two entries, matching choices 0 and 1 handled in keyPressed state 125.
     */
    static final String[] shopMenuLabels = {"\u8d2d\u4e70\u5173\u5361", "\u9000\u51fa\u6e38\u620f"};
    /**
     * Entry 0 has SmsGateway.price appended by the constructor. Main menu entries 2 and 3 show
     * entries 0 and 1 wrapped in helpTextPanel.
     */
    static final String[] HELP_TEXTS = {"\n- \u6e38\u620f\u63cf\u8ff0 -\n\u5e74\u8f7b\u7684\u5973\u6559\u5e08\u51cc\u51b0\u884c\u4e3a\u6cfc\u8fa3\uff0c\u867d\u4e3a\u5b66\u6821\u8001\u5b66\u7a76\u6240\u8ba8\u538c\uff0c\u4f46\u56e0\u662f\u6821\u957f\u72ec\u751f\u5973\uff0c\u6240\u4ee5\u62ff\u5979\u5f88\u65e0\u5948\uff1b\u540c\u5b66\u4eec\u5bf9\u5979\u53c8\u7231\u53c8\u6015\uff0c\u751a\u81f3\u6697\u604b\u5979\uff0c\u4e00\u6b21\u6691\u5047\u90ca\u6e38\u65f6\uff0c\u6545\u4e8b\u5f00\u59cb\u4e86\u3002\n\n- \u6e38\u620f\u4f7f\u7528\u89c4\u5219 -\n\u9075\u5faaRPG\u6e38\u620f\u7684\u4e00\u822c\u89c4\u5219\uff0c\u7ec3\u529f-\u6218\u6597-\u5347\u7ea7\uff0c\u6e38\u620f\u4e2d\u9047\u654c\u91c7\u7528\u7684\u662f\u968f\u673a\u9047\u654c\u6a21\u5f0f\uff0c\u6218\u6597\u4e2d\u5982\u679c\u88ab\u654c\u4eba\u6253\u6b7b\uff0c\u6e38\u620f\u4f1a\u51fa\u73b0\u7ed3\u675f\u754c\u9762\u5e76\u8fd4\u56de\u5230\u6e38\u620f\u4e3b\u754c\u9762\uff0c\u6e38\u620f\u4e2d\u6709\u4fdd\u5b58\u8fdb\u5ea6\u7684\u529f\u80fd\uff0c\u4e0b\u6b21\u6e38\u620f\u53ef\u4ee5\u4ece\u8fdb\u5ea6\u4fdd\u5b58\u5904\u5f00\u59cb\u3002  \n\n- \u64cd\u4f5c\u65b9\u6cd5 -\n\u79fb\u52a8\uff1a\n    \u65b9\u5411\u952e \u6216 1,3,7,9\n\n\u7cfb\u7edf\u83dc\u5355\u53ca\u53d6\u6d88\uff1a\n    \u53f3\u529f\u80fd\u952e\n\n\u6e38\u620f\u83dc\u5355\u53ca\u786e\u5b9a\u53ca\u4eba\u7269\u5207\u6362\uff1a\n    \u5de6\u529f\u80fd\u952e\n\u6218\u6597\u4e2d\u5207\u6362\u654c\u4eba:\n\u5bfc\u822a\u952e\u4e0a/\u4e0b\n\u5bf9\u8bdd\u548c\u653b\u51fb\u654c\u4eba\uff1a\n    \u6570\u5b57\u952e 5\n\u8fd4\u56de\u952e\u6709\u53d6\u6d88\u529f\u80fd\n#\u952e\u5728\u5f97\u5230\u76f8\u5173\u9053\u5177\u540e\u53ef\u4ee5\u9a91\u4e58\n*\u952e\u653e\u5f03\u9a91\u4e58\n\u77ed\u4fe1\u8d2d\u4e70\u6bcf\u6b21:\n",
            "\n\u7248\u672c\u53f7\uff1a1.0\n\n\u793a\u4f8b\u5de5\u4f5c\u5ba4\nEXAMPLE\u7248\u6743\u6240\u6709\n\u516c\u53f8\u7f51\u5740:\nhttp://www.studio.example"};
    /**
     * Six entries; state 101 maps selected indexes 0 to 5 to new game, load, the two text pages,
     * the external link and shutdown.
     */
    static final String[] mainMenuLabels = {"\u5f00\u59cb\u6e38\u620f", "\u8bfb\u53d6\u5b58\u6863", "\u6e38\u620f\u5e2e\u52a9",
            "\u5173\u4e8e\u6e38\u620f", "\u66f4\u591a\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
    /**
     * Five labels drawn under the game menu icons; their order matches onMenuAction cases 0 to 4
     * for gameMenu.
     */
    static final String[] GAME_MENU_LABELS = {"\u5c5e\u6027", "\u7269\u54c1", "\u6280\u80fd", "\u4efb\u52a1", "\u7cfb\u7edf"};
    /**
     * Five entries matching onMenuAction cases 0 to 4 for systemMenu. openSystemMenu may swap
     * entry 2 in its own copy.
     */
    static final String[] systemMenuLabels = {"\u7ee7\u7eed\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u7ee7\u7eed\u4e0a\u6b21",
            "\u6e38\u620f\u8bbe\u7f6e", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
    /**
     * Indexed by questIndex in game menu action 3, so every value a script sets with 'r' must be a
     * valid index here.
     */
    static final String[] QUEST_HINTS = {"\u5148\u8d70\u7740\u5427", "\u5728\u6c99\u6f20\u4e2d\u627e\u6c34",
            "\u56de\u53bb\u627e\u5b66\u751f", "\u5f80\u4e1c\u8fb9\u53bb", "\u53bb\u5317\u8fb9\u5e10\u7bf7\u770b\u770b",
            "\u5bfb\u627e\u5c3c\u739b\u7ecf\u77f3\u677f", "\u56de\u53bb\u627e\u7cdf\u8001\u5934",
            "\u5e72\u6389\u6240\u6709\u602a\u7269", "\u53bb\u5b66\u6821\u627e\u91d1\u5cb3",
            "\u53bb\u627e\u8001\u6821\u957f\u51cc\u5929", "\u53bb\u5bfb\u627e\u817e\u9f99\u79d8\u6676",
            "\u5bfb\u627e\u91d1\u5cb3\u7ed3\u675f\u4e00\u5207"};
    /**
     * Single-entry array whose entry updateSoundLabel resets before building the sound menu line.
     */
    static final String[] soundLabel = {"\u97f3\u6548\uff1a"};
    /**
     * The heal, dismount and summon label pairs are copied into two-row menus. Choice 0 performs
     * the action in onMenuAction, and choice 1 only closes the menu.
     */
    static final String[] HEAL_CHOICES = {"\u597d\u7684\u6211\u638f\u94b1", "\u8fd8\u662f\u7b97\u4e86\u5427"};
    static final String[] DISMOUNT_CHOICES = {"\u597d\u5427\u6211\u4e0b\u6765", "\u6253\u6b7b\u4e5f\u4e0d\u4e0b"};
    static final String[] SUMMON_CHOICES = {"\u53ec\u5524\u5c0f\u9f99\u5427", "\u4e0d\u82b1\u51a4\u6789\u94b1"};
    /**
     * Labels for the five battleMenu icons; onMenuAction handles their indexes as target
     * selection, skill list, defend, items and the flee roll.
     */
    private static final String[] BATTLE_CMDS = {"\u653b\u51fb", "\u6280\u80fd", "\u9632\u5fa1", "\u7269\u54c1", "\u9003\u8dd1"};
    /**
     * Index 0 is shown while settings[0] is non-zero and index 1 when it is 0, as updateSoundLabel
     * chooses.
     */
    static final String[] onOffLabels = {"\u5f00", "\u5173"};
    /**
     * The byte that run, keyPressed and paint all switch on. It is static, so it is shared by
     * every instance.
     */
    static byte gameState;
    private Thread gameThread;
    /**
     * Milliseconds per frame, set to 100 by the constructor. run waits this long per tick, and
     * dialog timers add it to elapsed.
     */
    public static int frameDelay;
    /**
     * Thirteen names indexed by skillId and drawn at the top left while castingSkill is set;
     * loadSkillEffect handles the same ids 0 to 12.
     */
    static final String[] SKILL_NAMES = {"\u91ce\u86ee\u9006\u53cd", "\u50ac\u7720\u7597\u4f24", "\u7eb8\u56e2\u98ce\u66b4",
            "\u68d2\u7403\u5929\u88ad", "\u9ad8\u9891\u97f3\u7206", "\u677f\u64e6\u5f3a\u88ad",
            "\u56fe\u9489\u8fde\u5c04", "\u601d\u7ef4\u7206\u70b8", "\u9ad8\u97f3\u8f70\u9e23",
            "\u58a8\u6c34\u5929\u964d", "\u68a6\u5e7b\u7834\u788e", "\u5669\u68a6\u5e7b\u60f3",
            "\u98de\u76d8\u5f3a\u51fb"};
    /**
     * The logical screen size is fixed at 128 by 160 and is not read from the canvas, so all
     * layout arithmetic below assumes these values.
     */
    public static int screenWidth = 128;
    public static int screenHeight = 160;
    /**
     * Bold small system font, set on every paint and used by wrapText to measure characters.
     */
    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * transRot180, transMirror and transMirrorRot180 hold the values of Sprite.TRANS_ROT180,
     * TRANS_MIRROR and TRANS_MIRROR_ROT180 (3, 2 and 1) and are passed to drawTransformed.
     */
    static int transRot180 = 3;
    static int transMirror = 2;
    static int transMirrorRot180 = 1;
    /**
     * Nine 8x8 tiles cut from /r.i and used by drawFrame: 0, 2, 6 and 8 are corners, 1 and 7 the
     * top and bottom edges, 3 and 5 the side edges.
     */
    static Image[] frameImages;
    /**
     * Digit strip used by drawNumber, with '/' as the glyph after '9'. It is loaded for the status
     * and item screens and dropped when they close.
     */
    static Image numberImage;
    /**
     * Small marker image that bounces below speech and wait-for-key dialogs. loadAssets loads it
     * from sceneArchive and loadGame from commonArchive.
     */
    static Image adImage;
    /**
     * Loaded each time the game menu opens and drawn on both sides of it, the right copy mirrored.
     */
    static Image menuBackground;
    /**
     * Off-screen image one tile wider and taller than the view, holding the tiles around the
     * camera. drawMap blits it with a sub-tile offset, and scrollMap keeps it current.
     */
    static Image mapBuffer;
    /**
     * One tile-high strip through which scrollMap copies rows of mapBuffer when shifting them
     * right or down. Rows are copied from the bottom up, so each row is saved before a lower copy
     * overwrites it.
     */
    static Image rowBuffer;
    Image backgroundImage;
    Image arrowImage;
    Image splashImage;
    /**
     * While true, the next scrollMap redraws the whole buffer. showLoadingScreen sets it so a
     * freshly loaded map is drawn in full.
     */
    public boolean firstDraw = true;
    int mainMenuIndex;
    /**
     * Status screen images: [0] is the portrait sheet, and [1] to [3] are panels drawn at fixed
     * positions in state 20.
     */
    private Image[] statusImages = new Image[4];
    /**
     * Three reusable image slots. [0] holds portrait tiles or loading-screen frames, [1] holds
     * portraits in party order or item icons, and [2] holds equipment icons. Each screen reloads
     * what it needs and nulls the slots on exit.
     */
    Image[][] imageSets = new Image[3][1];
    /**
     * Counts in-game ticks and main menu ticks. Blinking and cycling effects take it modulo 2, 3
     * or 4.
     */
    int animTick;
    /**
     * sceneArchive holds the current scene's resources and is replaced by script command 'M'.
     * commonArchive holds shared resources and is opened once in loadAssets.
     */
    static ResourceArchive sceneArchive;
    static ResourceArchive commonArchive;
    /**
     * cacheCount, cacheKeys and cacheImages form a small cache of split images keyed by resource
     * name. Entries are appended up to cacheSize and emptied together by clearImageCache.
     */
    static byte cacheCount;
    static byte cacheSize = 12;
    static String[] cacheKeys = new String[cacheSize];
    static Image[][] cacheImages = new Image[cacheSize][1];
    /**
     * 16711680 is 0xFF0000 red, 16777215 is 0xFFFFFF white, 16776960 is 0xFFFF00 yellow, and 65280
     * is 0x00FF00 green.
     */
    static int redColor = 16711680;
    static int textColor = 16777215;
    static int backgroundColor = 0;
    static int yellowColor = 16776960;
    static int greenColor = 65280;
    /**
     * The state to return to after a dialog, menu or item screen closes. showMessage,
     * openItemScreen and the menu openers set it before changing gameState.
     */
    byte previousState;
    /**
     * Current battle animation mode, or -1 when none runs. updateBattle times modes 51 to 57 by
     * battleTick, and isMenuMode treats 52, 53, 54, 55 and 58 as busy.
     */
    static int battleMode;
    /**
     * partyAttacking, showingDamage, enemyAttacking and showingPartyDamage select which drawing
     * branch paintBattle takes. startBattleMode sets them for modes 52 to 55, and finishBattleMode
     * clears them.
     */
    boolean partyAttacking;
    boolean showingDamage;
    static boolean enemyAttacking;
    static boolean showingPartyDamage;
    /**
     * Set by mode 58 while a skill animation plays. It keeps finishBattleMode from resetting
     * battleTick and stops mode 52 from moving on to 53.
     */
    boolean castingSkill;
    /**
     * Set when a skill animation ends so that paintBattle's damage display marks targets per skill
     * id instead of only the single target.
     */
    boolean effectsDone;
    /**
     * attackPower, defenseRoll, enemyHitRoll and defensePower are intermediate rolls kept by
     * computeDamage. partyDamage is what an enemy deals, and damageAmount is what the party deals
     * or heals.
     */
    int attackPower;
    int defenseRoll;
    int enemyHitRoll;
    int defensePower;
    int partyDamage;
    int damageAmount;
    /**
     * Skill being cast: chosen in state 32, read by loadSkillEffect, paintBattle and updateBattle,
     * and compared against skill ids 0, 1, 3, 6, 7, 10, 11 and 12.
     */
    int skillId;
    /**
     * Tiles of the current tileset; map tile id n is drawn with tileImages[n - 1], and id 0 means
     * no tile.
     */
    Image[] tileImages;
    /**
     * The hero, created with id 0 by loadGame. loadMap puts it first in both actor lists, and
     * canMove's blocking rule relies on index 0 being this actor.
     */
    static Actor player;
    /**
     * Every actor on the map. Painting, collision and object lookup by id all iterate it, and
     * clearImageCache empties it on each map load.
     */
    static Vector allActors = new Vector();
    /**
     * The player followed by party members. Index order decides which trail entry each follower
     * copies and how startBattle fills fighters.
     */
    static Vector partyList = new Vector();
    /**
     * fighters and enemies exist only during a battle. startBattle builds them and clearBattle
     * sets them to null.
     */
    static Actor[] fighters;
    static Actor[] enemies;
    /**
     * loadMap loads the tileset again whenever this is null or names a different path.
     */
    String tilesetName = null;
    /**
     * Bytes per map cell, one per layer. loadMap skips mapWidth * mapHeight * bytesPerCell to
     * reach the trigger table, and canWalk checks each layer byte.
     */
    byte bytesPerCell = 2;
    /**
     * cameraX and cameraY are the map's pixel offset on screen, zero or negative; tryScroll keeps
     * them between 0 and the screen size minus the map size.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Copied from nextMapName on each map load; since loadScript sets nextMapName, it holds the
     * name of the script that loaded the map. saveGame stores it, and loadGame replays it through
     * a '6' line.
     */
    String currentMapPath;
    /**
     * triggerScripts and triggerCells are parallel: entry i fires the named script when the player
     * steps into cell triggerCells[i], counted as row * mapWidth + column. Command 'S' nulls a
     * script to disable it.
     */
    String[] triggerScripts;
    int[] triggerCells;
    byte[] mapData;
    /**
     * mapWidth and mapHeight are in cells and tileWidth and tileHeight in pixels, all read from
     * the map header; viewCols and viewRows are whole tiles that fit on screen.
     */
    int mapWidth;
    int mapHeight;
    int tileWidth;
    int tileHeight;
    int viewCols;
    int viewRows;
    /**
     * Held direction flags. Each direction key sets two of them, and keyReleased clears all four
     * at once.
     */
    static boolean upHeld;
    static boolean downHeld;
    static boolean leftHeld;
    static boolean rightHeld;
    /**
     * While set, keyPressed ignores every key. Battle steps and panning set it and clear it when
     * they finish.
     */
    static boolean inputLocked;
    /**
     * Ticks since the current battle mode started; each mode and each skill effect fires its steps
     * at fixed values of it.
     */
    int battleTick;
    /**
     * While true, run calls updateBattle each frame and does not call repaintNow itself. Painting
     * an open battleMenu clears it, so the battle pauses while the menu waits for input.
     */
    boolean battleTicking;
    /**
     * Id of the actor the player last bumped or talked to, -1 for none. canMove and stepHero
     * update it, and startBattle and finishBattleMode(57) read it.
     */
    int touchedId;
    /**
     * Set by isFreeCell when a map cell blocks movement; keyPressed will not start a conversation
     * while it is set.
     */
    boolean blockedByMap;
    /**
     * Effect frames for the skill being cast; loadSkillEffect fills it per skill, and
     * finishBattleMode(58) empties it.
     */
    static Image[] effectImages = new Image[3];
    /**
     * Loaded at battle start. Its height lifts heal and party damage numbers above the party
     * figures.
     */
    static Image hpBarImage;
    /**
     * Cell the player was last in; stepHero fires a trigger only when the current cell differs
     * from it.
     */
    int lastCell;
    /**
     * Read cursor into mapData used by readByte during loadMap's header and trigger table parsing.
     */
    int mapReadPos;
    /**
     * Name given by the last 'M' command; command '6' copies it into currentScene before switching
     * scripts.
     */
    String sceneName = null;
    /**
     * Counts ticks. In state 100 the value 20 triggers loadAssets, so the splash lasts about 2 s
     * at 100 ms per frame; other screens use it modulo 3 for marker animation.
     */
    int frameCounter;
    /**
     * Scene archive name stored in the save record; loadGame replays it as an 'M' line.
     */
    String currentScene;
    /**
     * Name of the archive now open as sceneArchive. Resetting it to " " makes the next 'M' command
     * reopen the archive unless the name is also " ".
     */
    String loadedScene = new String(" ");
    /**
     * Source of ids for createObject, reset to 0 per map. The pre-increment gives the first object
     * id 1, leaving 0 for the player.
     */
    int objectCounter;
    /**
     * Whether S1 holds a save. It enables main menu entry 1 and system menu entry 2, and system
     * menu action 2 passes it to loadGame.
     */
    boolean hasRecord;
    /**
     * True from loadGame with a save until script command 'I' applies the saved position. While it
     * is set, createObject moves new objects off the saved player spot.
     */
    boolean restoringSave;
    int savedCameraX;
    int savedCameraY;
    int savedPosX;
    int savedPosY;
    int savedScreenX;
    int savedScreenY;
    byte savedPose;
    /**
     * One shared generator for every roll. Callers take Math.abs of nextInt() modulo a bound to
     * get a range such as 0 to 59.
     */
    public static Random random = new Random();
    /**
     * cameraCol and cameraRow are the map cell shown at the top-left of mapBuffer. scrollMap
     * compares them with the current first visible cell to decide what to redraw.
     */
    int cameraCol;
    int cameraRow;
    /**
     * The six name and description arrays are filled by loadLabelPairs from text resources and
     * indexed by item, monster or skill id.
     */
    public static String[] itemNames;
    public static String[] itemDescriptions;
    public static String[] monsterNames;
    public static String[] monsterDescriptions;
    public static String[] skillTitles;
    public static String[] skillDescriptions;
    /**
     * While set, run drives movingId along moveDirection instead of reading keys, and keyPressed
     * ignores map keys.
     */
    boolean scriptedMove;
    /**
     * Money spent by the heal (30) and summon (50) menus and raised by addCoins; it is saved with
     * the game.
     */
    int coinCount = 30;
    /**
     * Party index shown on the status and skill screens. Key -6 advances it, wrapping to 0 past
     * the last member.
     */
    public int shownMember = 0;
    /**
     * Set from the item table header to size the name arrays, then fixed at 31 to size itemCounts
     * and cellItems.
     */
    static int itemCount = 31;
    /**
     * equipSlots[kind][slot] holds an item index, or -1 or itemCounts.length for an empty slot;
     * changeEquipment uses both empty values to wrap its search.
     */
    static byte[][] equipSlots = new byte[3][5];
    /**
     * The last 16 player positions, newest at index 0; column 0 is x, 1 is y and 2 is pose.
     * placeFollowers reads every fourth row.
     */
    int[][] trail = new int[16][3];
    /**
     * Maps item grid cells to item indexes, -1 for an empty cell; buildAvailableItemImages
     * rebuilds it.
     */
    static byte[] cellItems;
    //所有可用物品的ID索引
    static int[] itemCounts;
    //所有可用物品的数量
    byte category = 1;
    byte kindAttr = 2;
    /**
     * exp, nextExp, level and the stat arrays below are all indexed by member kind 0 to 2, not by
     * party position.
     */
    int[] exp = new int[3];
    int[] nextExp = new int[3];
    int[] level = new int[3];
    static int[] hp = new int[3];
    static int[] maxHp = new int[3];
    static int[] mp = new int[3];
    static int[] maxMp = new int[3];
    /**
     * chargeSpeed is added to a member's battle charge each tick until the charge reaches
     * chargeMax.
     */
    static int[] chargeSpeed = new int[3];
    static int[] chargeMax = new int[3];
    int[] baseAttack = new int[3];
    int[] baseDefense = new int[3];
    /**
     * Each menu field is non-null only while its screen is open; closing code sets it to null and
     * often calls System.gc right after.
     */
    ItemListMenu popupWindow;
    ItemListMenu soundMenu;
    ItemListMenu memberPicker;
    ItemListMenu gameMenu;
    ItemListMenu systemMenu;
    ItemListMenu healMenu;
    ItemListMenu dismountMenu;
    ItemListMenu summonMenu;
    ItemListMenu messagePanel;
    ItemListMenu resumeMenu;
    ItemListMenu battleMenu;
    ItemListMenu equipMenu;
    ItemListMenu itemGrid;
    ItemListMenu skillList;
    ItemListMenu helpTextPanel;
    ItemListMenu mainMenu;
    ItemListMenu resultPanel;
    ItemListMenu reviveMenu;
    ItemListMenu shopMenu;
    /**
     * Wrapped lines of the current speech bubble; state 12 shows two from listOffset.
     */
    static String[] speechLines;
    String speakerName;
    /**
     * Bounce offset of the speech marker. run advances it once per tick in state 12, giving values
     * 0 to 4 before it wraps.
     */
    int animFrame;
    /**
     * timeout is in ms, and 0 or below means the dialog waits for a key. elapsed counts ms while a
     * timed dialog is shown.
     */
    int timeout;
    int elapsed;
    /**
     * First speech line shown. Each select key press adds 2 until it reaches the end of
     * speechLines.
     */
    int listOffset = 0;
    /**
     * When set by command '4', the dialog is drawn over a black screen instead of the map.
     */
    boolean clearBackground;
    /**
     * moveDirection, moveTick and moveLength drive a scripted move, which takes moveLength + 1
     * steps.
     */
    int moveDirection;
    int moveTick;
    int moveLength;
    /**
     * Id of the actor moved by a scripted move: 0 means the player, -1 none.
     */
    int movingId;
    /**
     * Lines of the current message dialog, wrapped by showMessage.
     */
    static String[] dialogLines;
    /**
     * panX and panY are the remaining pixel pan distances and panStep the per-tick amount, set by
     * command '='.
     */
    int panX;
    int panY;
    int panStep;
    /**
     * Text drawn at the top left of map states. showLoadingScreen sets it, and leaveScene clears
     * it.
     */
    String message;
    /**
     * Index of the next script line. '6' and leaveScene set it to -1 so that the increment after
     * the current line leads to 0.
     */
    private static int lineIndex;
    /**
     * Non-empty trimmed lines of the current script, executed one per tick by runScriptStep.
     */
    private static Vector scriptLines;
    /**
     * Must equal the length of variableNames and variableValues, which are parallel: variableValues[i]
     * belongs to variableNames[i], 26 entries each.
     */
    public static int variableCount = 26;
    /**
     * Names match case-insensitively in the lookup helpers. startSession zeroes every value, runs
     * /var.s, and saveGame writes all variableCount values.
     */
    public static String[] variableNames = {"s", "gs", "del", "say", "good", "blue", "ss", "bao", "ctr", "sound", "smax", "emg1",
            "sok", "sp", "ping", "blow", "send", "give", "R1", "R2", "sx1", "sx2", "gq1", "gq2", "gq3", "long"};
    public static int[] variableValues = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Script runner state: runScriptStep executes only at 3, and commands that open dialogs or
     * moves set 4 to pause; 5 means idle, when talking and trigger tiles are allowed.
     */
    public static int scriptState;
    /**
     * Set by loadScript to the name of each script it loads; loadMap copies it into
     * currentMapPath.
     */
    public static String nextMapName;
    /**
     * flashFrames, flashIndex and flashing drive the screen flash started by command '{'.
     */
    public int flashFrames;
    public int flashIndex;
    boolean flashing;
    /**
     * partyReady and enemyReady are FIFO queues of fighter or enemy slots with full charge.
     * partyReadyCount and enemyReadyCount are the last used index, -1 when empty.
     */
    public int[] partyReady;
    public int[] enemyReady;
    /**
     * partyStanding and enemiesStanding hold the count of standing units at [0] and their slots
     * from [1]; startBattle fills them in slot order.
     */
    public int[] partyStanding;
    public int[] enemiesStanding;
    public int partyReadyCount = -1;
    public int enemyReadyCount = -1;
    /**
     * Enemy kinds set by command 'e'. Random battles pick from all entries, and scripted battles
     * use entry 0 for every enemy after the first.
     */
    public int[] enemyKinds;
    /**
     * Enemy or fighter slot currently targeted, -1 when nothing is selected.
     */
    public int targetSlot = -1;
    public int attackedMember = -1;
    /**
     * Battle charge per member kind; partyCharge is static because there are three fixed kinds,
     * while enemyCharge is indexed by enemy slot.
     */
    public static int[] partyCharge;
    public int[] enemyCharge;
    /**
     * Formation offsets for slots 0 to 2 relative to the party or enemy base position. Slot 0 sits
     * 24 px right and 12 px up, and slot 2 mirrors it.
     */
    public final int[] slotOffsetX = {24, 0, -24};
    public final int[] slotOffsetY = {-12, 0, 12};
    /**
     * The four base positions are copied from Actor's constants when the canvas is built.
     */
    public int enemyBaseX = Actor.enemyX;
    public int enemyBaseY = Actor.enemyY;
    public int partyBaseX = Actor.partyX;
    public int partyBaseY = Actor.partyY;
    /**
     * animStartX, animStartY, animDeltaX and animDeltaY hold the lunge start position and the
     * attacker-to-target offset set by startBattleMode.
     */
    public int animStartX;
    public int animStartY;
    public int animDeltaX;
    public int animDeltaY;
    /**
     * startCol, startRow and startDir hold the placement from script command '0'.
     */
    public int startCol;
    public int startRow;
    public int startDir;
    /**
     * Extra frames a held tick may repeat; spent by the hold logic in paintBattle and reset to 2
     * there.
     */
    public int holdFrames = 2;
    /**
     * Active ParticleEmitters. run updates them and removes finished ones each tick, and paint or
     * paintBattle draws them.
     */
    public Vector effects = new Vector();
    /**
     * effectXs and effectYs form a 12-point trail used by skill 6. loadSkillEffect resets them,
     * and paintBattle rotates them each frame.
     */
    int[] effectXs = new int[12];
    int[] effectYs = new int[12];
    /**
     * showingResults, resultTimer, battleWon, resultLines and levelUpLines drive the post-battle
     * panels run shows before finishBattleMode(57).
     */
    public boolean showingResults = false;
    public int resultTimer = 0;
    public boolean battleWon = true;
    public String[] resultLines;
    public String[] levelUpLines;
    /**
     * skillTable[kind][row] holds a learned skill id or -1, and skillCounts[kind] is the last used
     * row, -1 when none; command 'N' appends.
     */
    public byte[][] skillTable = new byte[3][5];
    public byte[] skillCounts = new byte[3];
    /**
     * Random encounters happen only while this is set; command 'f' sets it, and 'F' pauses it
     * during a scripted player move.
     */
    public boolean encountersOn = false;
    public String questHint = "";
    /**
     * Mark frame set by showActorMark and dropped by loadMap.
     */
    public static Image markImage;
    /**
     * The arc fields describe half-ellipses painted over the map while hasArcs is set. cycleIndex,
     * stepped by command 'k', selects which one gets an outline.
     */
    public int arcX;
    public int arcY;
    public int[] arcLeft;
    public int[] arcTop;
    public int[] arcWidth;
    public int[] arcHeight;
    public int[] arcColors;
    public int cycleIndex = -1;
    public boolean hasArcs;
    public boolean hasExtraArc;
    int extraArcWidth;
    int extraArcHeight;
    /**
     * Set by command 'k'; the actor at partyList.size() - 1 + selectedIndex gets pose 6.
     */
    public int selectedIndex;
    /**
     * Script loaded by run once every stone is placed; set by command 'u'.
     */
    public String puzzleEndScript;
    /**
     * pathCol and pathRow give the cells of the stone path. Each stone's stoneSteps value indexes
     * them, and stoneTargets holds the index where a stone may be placed.
     */
    public int[] pathCol;
    public int[] pathRow;
    public int[] stoneTargets;
    /**
     * markX and markY are highlight cells drawn while stones move; the ball path drawing joins
     * them in order.
     */
    public int[] markX;
    public int[] markY;
    /**
     * Order of stones along the path; placing a stone removes it by shifting later entries left.
     */
    public int[] stoneQueue;
    /**
     * Path index reached by each stone, -1 while it is off the path. Command 'm' resets all seven
     * entries.
     */
    public int[] stoneSteps;
    /**
     * False once a stone has been placed on its target; paint then draws it at its target cell.
     */
    public boolean[] stoneFree;
    /**
     * Path index of the lead stone, -1 while idle. When it reaches the last cell, the queue drains
     * one stone per step.
     */
    public int leadStep;
    /**
     * stonesLeft counts stones not yet placed; stonesOnPath counts those now on the path and never
     * exceeds stonesLeft.
     */
    public int stonesLeft;
    public int stonesOnPath;
    public Image[] stoneImages;
    public boolean stonesMoving;
    /**
     * Command 'D' clears it for a forced battle so fleeing always fails; finishBattleMode(57) sets
     * it again.
     */
    boolean canEscape;
    /**
     * showCompass and its offsets come from command 'o'; paint draws the dial at the top right
     * while showCompass is set.
     */
    public boolean showCompass;
    public int compassOffsetX;
    public int compassOffsetY;
    public int compassX;
    public int compassY;
    public Image compassImage;
    /**
     * Sub-steps that passed canMove in the last stepHero call. The player's animation only
     * advances while it is 2.
     */
    public int axesMoved;
    /**
     * Index of the first script line starting with '4' or 'I', or the line count if there is none.
     * The loading screen divides by it to size its bar.
     */
    public int codeStart;
    /**
     * Index 0 is 1 for sound on and 0 for off; the constructor writes index 1 as 1 on first run.
     */
    public static byte[] settings = new byte[2];
    /**
     * encounterSteps is the number of steps that must pass after a battle before another may
     * start, and encounterCount must be positive; both come from command 'f'.
     */
    public int encounterSteps;
    public int encounterCount;
    public int stepsSinceBattle;
    /**
     * Once loaded, paint draws the ball path through the mark cells.
     */
    public Image ballImage;
    public Image[] keyImages;
    /**
     * Counts entries into and exits from the tutorial tile; paint's dialog and ball rules key off
     * its value.
     */
    public int crossings;
    /**
     * The select-key stone check runs only while this is true and clears it. run sets it again
     * when the queue has fully drained.
     */
    public boolean finished;
    public boolean inTutorialZone;
    public String[] choiceLabels;
    public String[] choiceTexts;
    public boolean crossingPending;
    /**
     * Extra enemies added to a scripted battle on top of three; command 'z' sets it and loadMap
     * clears it.
     */
    public int extraEnemies;
    /**
     * True when a skill targets the party, so selection and damage work on fighters instead of
     * enemies.
     */
    public boolean targetingAllies;
    /**
     * Indexed by kind. Set to false while that member's battle menu is open, so updateBattle
     * builds the menu only once per turn.
     */
    public boolean[] canAct;
    /**
     * Fighter slot that chose defend, -1 otherwise; the next enemy hit on that slot gets extra
     * defense.
     */
    public int defendingMember;
    public boolean areaSkill;
    /**
     * Whether encounters were on before a scripted player move; run restores encountersOn from it
     * when the move ends.
     */
    public boolean encountersWereOn;
    public MusicPlayer bgm;
    public MusicPlayer battleMusic;
    /**
     * False until loadGame first runs, and again after leaveScene(0); loadGame starts bgm only
     * while it is false.
     */
    public boolean dataLoaded;
    /**
     * Tracks visibility; hideNotify clears it and showNotify sets it.
     */
    boolean shown;
    /**
     * startBattle sets it to -1 and clearBattle back to 0, so a negative value means a battle is
     * under way.
     */
    byte battleStatus;
    byte stateBeforePause;
    /**
     * 11 when hidden on the map and 19 when hidden in battle; showNotify restarts the matching
     * music.
     */
    public byte pausedState;

    public GameCanvas() {
        // Size of the extra half-ellipse drawn when hasExtraArc is set.
        extraArcWidth = 48;
        extraArcHeight = 64;
        puzzleEndScript = null;
        // pathCol and pathRow are parallel and must stay the same length, 26 each; entry i is
        // the cell (pathCol[i], pathRow[i]).
        pathCol = new int[]{21, 22, 22, 21, 21, 20, 19, 18, 17, 16, 16, 17, 18, 17, 16, 15, 14, 13, 14, 14, 13, 12, 12, 11,
                11, 12};
        pathRow = new int[]{21, 20, 19, 19, 18, 18, 19, 20, 20, 20, 19, 18, 17, 16, 16, 17, 18, 17, 16, 15, 15, 15, 16, 16,
                17, 18};
        // stoneTargets, markX, markY and stoneQueue are parallel and hold stonesLeft (7) entries; stonesLeft
        // must change with them.
        stoneTargets = new int[]{19, 11, 6, 3, 22, 25, 15};
        markX = new int[]{21, 19, 17, 15, 14, 12, 12};
        markY = new int[]{19, 19, 18, 17, 15, 16, 18};
        stoneQueue = new int[]{0, 1, 2, 3, 4, 5, 6};
        leadStep = -1;
        stonesLeft = 7;
        stonesOnPath = 0;
        canEscape = true;
        finished = true;
        extraEnemies = 0;
        defendingMember = -1;
        shown = true;
        // Full-screen mode lets the canvas use the whole display area.
        setFullScreenMode(true);
        // the settings record holds the sound switch and a second flag
        try {
            // Opening with create set to true makes the store on first run, when it holds no
            // records yet.
            RecordStore store = RecordStore.openRecordStore("ST", true);
            if (store.getNumRecords() > 0) {
                // The stored record replaces the whole settings array, so its length is whatever
                // was saved.
                settings = store.getRecord(1);
            } else {
                // First run defaults both flags to 1 and adds them as record 1, which saveSettings
                // later overwrites.
                settings[1] = 1;
                settings[0] = 1;
                store.addRecord(settings, 0, settings.length);
            }
            store.closeRecordStore();
        } catch (Exception ignored) {}
        // The static slot positions are moved 24 px right and down to place the equipment icons on
        // the status panel.
        for (int index = 0; index < slotX.length; index++) {
            slotX[index] += 24;
            slotY[index] += 24;
        }
        // load must run before SmsGateway.price is read on the next lines.
        SmsGateway.load();
        StringBuffer buffer = new StringBuffer();
        String[] texts = HELP_TEXTS;
        // texts refers to HELP_TEXTS itself, so the shared help text gets the price appended.
        texts[0] = buffer.append(texts[0]).append(SmsGateway.price).toString();
        frameDelay = 100;
        // The thread starts before loadResources. Until that sets gameState to 100 the loop sees
        // state 0, where runScriptStep does nothing because scriptState is still 0.
        gameThread = new Thread(this);
        gameThread.start();
        loadResources();
    }

    protected final void hideNotify() {
        shown = false;
        // On the map the state is remembered in both pausedState and previousState, held keys are
        // cleared and the field music stops.
        if (gameState == 11) {
            pausedState = previousState = gameState;
            suspendGame();
            bgm.stop();
            return;
        }
        // battleStatus starts at 0, so this runs only once something makes it negative. It remembers
        // the interrupted state, shows a one-item resume menu in state 38 and blocks input.
        if (battleStatus < 0) {
            stateBeforePause = gameState;
            pausedState = 19;
            String[] options = {"\u7ee7\u7eed\u6e38\u620f"};
            // One-entry menu; choosing it in onMenuAction puts back stateBeforePause and restarts
            // battle ticking.
            resumeMenu = new ItemListMenu(null, options, 20, 100, 1, 1, 70);
            resumeMenu.open();
            // Stops updateBattle while the game is hidden.
            battleTicking = false;
            gameState = 38;
            battleMusic.stop();
        }
    }

    /** Lets go of the held keys, whose release the hidden canvas does not see. */
    private void suspendGame() {
        keyReleased(0);
    }

    protected final void showNotify() {
        // Only states 11 to 99 resume music; state 100 and states up to 10 just mark the canvas
        // shown. bgm and battleMusic must exist whenever pausedState holds 11 or 19.
        if (gameState > 10 && gameState < 100) {
            if (pausedState == 11) {
                bgm.play(true);
            } else if (pausedState == 19) {
                battleMusic.play(true);
            }
            repaint();
        }
        shown = true;
    }

    /**
     * argb is 0xAARRGGBB like packedColor; the alpha takes effect because the colour is set through
     * the Nokia DirectGraphics of this same Graphics before fillRect.
     */
    private static void fillArgbRect(Graphics graphics, int argb, int x, int y, int width, int height) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        directGraphics.setARGBColor(argb);
        graphics.fillRect(x, y, width, height);
    }

    public static void drawNumber(Graphics graphics, Image digits, String text, int x, int y, int charWidth, int spacing) {
        // The caller's clip is saved because each glyph is drawn through its own clip and the clip
        // must be restored afterwards.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        for (int index = 0; index < text.length(); index++) {
            // The hash of a one-character string is that character's code, so '0' gives 48 and '9'
            // gives 57.
            int code = text.substring(index, index + 1).hashCode();
            int charX = index * (charWidth + spacing) + x;
            // '/' uses the glyph that follows '9'
            if (code == 47) {
                code = 58;
            }
            // Glyph index in the digit strip: '0' to '9' give 0 to 9, and '/' gives 10.
            int glyph = code - 48;
            // Clipping to one cell and drawing the strip shifted left by glyph * charWidth shows
            // only that glyph. For "12" at x 26 with charWidth 6, '2' is clipped at 32 and the
            // strip is drawn at 20.
            graphics.setClip(charX, y, charWidth, digits.getHeight());
            graphics.drawImage(digits, charX - glyph * charWidth, y, 20);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // cuts an image into tiles, turning white pixels transparent; with only >= 0 just that tile is returned
    private static Image[] splitImage(Image image, int tileWidth, int tileHeight, int only) {
        // offset falls by tileWidth per tile, so drawing the source at (offset % width, offset /
        // width * tileHeight) puts tile index at the origin. With a 32-px-wide source and 8-px
        // tiles, tile 1 draws at (-8, 0) and tile 4 at (0, -8).
        int offset = 0;
        int columns = image.getWidth() / tileWidth;
        int rows = image.getHeight() / tileHeight;
        // Tiles run left to right, then top to bottom; any partial tile at the right or bottom
        // edge is dropped by the integer division.
        Image[] tiles = new Image[columns * rows];
        int index = 0;
        while (index < columns * rows) {
            tiles[index] = Image.createImage(tileWidth, tileHeight);
            int drawX = offset % image.getWidth();
            int drawY = offset / image.getWidth() * tileHeight;
            // When only matches, that tile is returned alone in a one-element array and the tiles
            // built on the way are discarded; if only is past the last tile, the full array is
            // returned.
            if (only >= 0 && only == index) {
                Image[] single = new Image[1];
                single[0] = Image.createImage(tileWidth, tileHeight);
                single[0].getGraphics().drawImage(image, drawX, drawY, 20);
                int[] pixels = new int[tileWidth * tileHeight];
                single[0].getRGB(pixels, 0, tileWidth, 0, 0, tileWidth, tileHeight);
                for (int pixel = 0; pixel < pixels.length; pixel++) {
                    // -1 is opaque white 0xFFFFFFFF; it becomes 0, fully transparent, so white
                    // works as the colour key.
                    if (pixels[pixel] == -1) {
                        pixels[pixel] = 0;
                    }
                }
                // createRGBImage with processAlpha true keeps the zeroed pixels transparent.
                single[0] = Image.createRGBImage(pixels, tileWidth, tileHeight, true);
                return single;
            }
            tiles[index].getGraphics().drawImage(image, drawX, drawY, 20);
            int[] pixels = new int[tileWidth * tileHeight];
            tiles[index].getRGB(pixels, 0, tileWidth, 0, 0, tileWidth, tileHeight);
            for (int pixel = 0; pixel < pixels.length; pixel++) {
                if (pixels[pixel] == -1) {
                    pixels[pixel] = 0;
                }
            }
            tiles[index] = Image.createRGBImage(pixels, tileWidth, tileHeight, true);
            index++;
            offset -= tileWidth;
        }
        return tiles;
    }

    public static void drawTransformed(Graphics graphics, Image image, int x, int y, int transform) {
        // One Sprite is created on first use; later calls swap in the new image as a single
        // full-size frame.
        if (transformSprite == null) {
            transformSprite = new Sprite(image, image.getWidth(), image.getHeight());
        } else {
            transformSprite.setImage(image, image.getWidth(), image.getHeight());
        }
        transformSprite.setTransform(transform);
        // The position is set after the transform, so the top-left of the transformed image lands
        // at (x, y) whatever the transform.
        transformSprite.setPosition(x, y);
        transformSprite.paint(graphics);
    }

    private static Image loadMirrored(ResourceArchive archive, String name, Image image) {
        Image source;
        // A null name mirrors the given image instead of loading one from the archive.
        if (name != null) {
            source = archive.loadImage(name);
        } else {
            source = image;
        }
        // The blank mutable image is created white, so the mirrored result has no transparent
        // pixels.
        Image mirrored = Image.createImage(source.getWidth(), source.getHeight());
        drawTransformed(mirrored.getGraphics(), source, 0, 0, transMirror);
        System.gc();
        return mirrored;
    }

    private void setSound(boolean on) {
        if (on) {
            settings[0] = 1;
            // Turning sound on also starts the field music; turning it off stops it. The choice is
            // then saved.
            bgm.play(false);
        } else {
            settings[0] = 0;
            bgm.stop();
        }
        saveSettings();
    }

    private static void saveSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("ST", true);
            // Record 1 always exists after the constructor, which adds it on first run; errors are
            // ignored.
            store.setRecord(1, settings, 0, settings.length);
            store.closeRecordStore();
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    private void loadResources() {
        // Runs on the constructor's thread while the game thread is already ticking; the splash
        // image is loaded first so state 100 can show it.
        sceneArchive = new ResourceArchive("/ma.pak");
        splashImage = sceneArchive.loadImage("/m8.i");
        itemData = sceneArchive.loadBytes("/g.arm");
        // The first two bytes form a big-endian record count; bytes 0x00 and 0x1F give 31.
        itemCount = itemData[0] << 8 | itemData[1] & 0xff;
        itemNames = new String[itemCount];
        itemDescriptions = new String[itemCount];
        loadLabelPairs("/g.ars", itemNames, itemDescriptions);
        // The inventory arrays are fixed at 31 entries whatever the item header says.
        itemCount = 31;
        itemCounts = new int[itemCount];
        cellItems = new byte[itemCount];
        monsterData = sceneArchive.loadBytes("/g.spr");
        int monsterCount = monsterData[0] << 8 | monsterData[1] & 0xff;
        monsterNames = new String[monsterCount];
        monsterDescriptions = new String[monsterCount];
        loadLabelPairs("/g.sps", monsterNames, monsterDescriptions);
        skillData = sceneArchive.loadBytes("/g.ski");
        int skillCount = skillData[0] << 8 | skillData[1] & 0xff;
        skillTitles = new String[skillCount];
        skillDescriptions = new String[skillCount];
        loadLabelPairs("/g.sks", skillTitles, skillDescriptions);
        repaint();
        // State 100 shows the splash and makes run call loadAssets once frameCounter reaches 20.
        gameState = 100;
    }

    private void loadAssets() {
        // The splash is no longer needed once the front-end assets load.
        splashImage = null;
        System.gc();
        commonArchive = new ResourceArchive("/co.pak");
        // The field music player is made once and reused by later calls.
        if (bgm == null) {
            bgm = new MusicPlayer("/bg.o");
        }
        sceneArchive = new ResourceArchive("/ma.pak");
        backgroundImage = sceneArchive.loadImage("/ma.i");
        adImage = sceneArchive.loadImage("/ad.i");
        arrowImage = commonArchive.loadImage("/al.i");
        // The frame tiles drawFrame needs are cut into 8x8 pieces.
        frameImages = splitImage(commonArchive.loadImage("/r.i"), 8, 8, -1);
        mainMenu = new ItemListMenu(null, mainMenuLabels, 0, 0, 6, 1, 76);
        mainMenuIndex = 0;
        hasRecord = GameCanvas.hasSaveRecord();
        // disabledIndex is set only when S1 holds no records, so the menu reflects whether a save
        // existed when the assets loaded.
        if (!hasRecord) {
            mainMenu.disabledIndex = 1;
        }
        // State 101 is the main menu screen.
        gameState = 101;
    }

    private static boolean hasSaveRecord() {
        boolean found = false;
        try {
            RecordStore store;
            // Opening with create set to true leaves an empty S1 behind when none exists, which
            // saveGame's delete then finds. Any error counts as no save.
            if ((store = RecordStore.openRecordStore("S1", true)).getNumRecords() > 0) {
                found = true;
            } else {
                found = false;
            }
            store.closeRecordStore();
        }
        catch (Exception exception) {
        }
        return found;
    }

    private void resetGame(boolean loadExisting) {
        // State -1 keeps run in the in-game branch while the front-end images are released.
        gameState = -1;
        backgroundImage = null;
        adImage = null;
        mainMenu = null;
        System.gc();
        // true restores the save in S1; false runs the start script.
        this.loadGame(loadExisting);
    }

    @Override
    public final void run() {
        while (true) {
            // Start of the frame, used by the pacing loop at the end.
            long startTime = System.currentTimeMillis();
            if (gameState >= -1 && gameState < 100) {
                ++this.animTick;
                // At most one script line runs per frame, before the state logic.
                this.runScriptStep();
                ++this.frameCounter;
                // popupTicks only counts while the equipment popup is up.
                if (this.popupShowing) {
                    ++this.popupTicks;
                }
                switch (gameState) {
                    case 11: {
                        if (this.scriptedMove) {
                            // The post-increment gives moveLength + 1 steps. With moveLength 3, steps
                            // run while moveTick is 0, 1, 2 and 3, and the fifth tick ends the
                            // move.
                            if (this.moveTick++ <= this.moveLength) {
                                if (this.movingId == 0) {
                                    this.stepHero(this.moveDirection);
                                } else {
                                    Actor actor = this.findObject(this.movingId);
                                    actor.setPoseMirrored(this.moveDirection);
                                    // Each direction frame is tried in turn, and the piece moves
                                    // only where canMove allows. The pose is put back to
                                    // moveDirection afterwards.
                                    for (int index = 0; index < actor.stepDirections.length; ++index) {
                                        actor.setPoseMirrored(actor.stepDirections[index]);
                                        if (canMove(actor)) {
                                            actor.movable = true;
                                            movePiece(actor, actor.pose);
                                            actor.movable = false;
                                        }
                                    }
                                    actor.setPose(this.moveDirection);
                                }
                            } else {
                                this.encountersOn = this.encountersWereOn;
                                this.scriptedMove = false;
                                scriptState = 3;
                                this.movingId = -1;
                            }
                        } else {
                            // Only the diagonal key combinations move the player.
                            this.moveHeroByKeys();
                        }
                        // Every fourth tick, step the list animation forward
                        if (this.stonesMoving && this.animTick % 4 == 0) {
                            ++this.leadStep;
                            // Shrink phase: once the last cell is reached, stonesOnPath drops by
                            // one per step. The first stonesLeft - stonesOnPath entries in stoneQueue
                            // get -1 and the rest advance. With stonesLeft 3 and stonesOnPath going
                            // from 3 to 2, entry 0 is cleared and entries 1 and 2 are incremented.
                            if (this.leadStep >= this.pathCol.length) {
                                this.leadStep = this.pathCol.length - 1;
                                --this.stonesOnPath;
                                for (int index = 0; index < this.stonesLeft; ++index) {
                                    if (index < this.stonesLeft - this.stonesOnPath) {
                                        this.stoneSteps[this.stoneQueue[index]] = -1;
                                    } else {
                                        this.stoneSteps[this.stoneQueue[index]]++;
                                    }
                                }
                                if (this.stonesOnPath <= 0) {
                                    this.stonesOnPath = 0;
                                    this.leadStep = -1;
                                    this.finished = true;
                                }
                            } else {
                                // Grow phase: one more entry joins each step, capped at stonesLeft,
                                // and every joined entry's count advances.
                                ++this.stonesOnPath;
                                if (this.stonesOnPath > this.stonesLeft) {
                                    this.stonesOnPath = this.stonesLeft;
                                }
                                for (int index = 0; index < this.stonesOnPath; ++index) {
                                    this.stoneSteps[this.stoneQueue[index]]++;
                                }
                            }
                            // Only an empty list stops stonesMoving here. A non-empty list sets
                            // finished but keeps stonesMoving true.
                            if (this.stonesLeft <= 0) {
                                this.stonesMoving = false;
                                this.stoneImages = null;
                                this.loadSceneScript(this.puzzleEndScript);
                            }
                        }
                        break;
                    }
                    // Advances the speech marker bounce through 0 to 4.
                    case 12: {
                        if (this.animFrame++ <= 3) break;
                        this.animFrame = 0;
                        break;
                    }
                    // Only timed dialogs (timeout above 0) close here; untimed ones wait for
                    // keyPressed.
                    case 14: {
                        this.elapsed += frameDelay;
                        if (this.timeout <= 0 || this.elapsed < this.timeout) break;
                        this.clearBackground = false;
                        this.elapsed = 0;
                        this.messagePanel = null;
                        System.gc();
                        scriptState = 3;
                        gameState = 11;
                        // A dialog opened from the game menu returns there with focus; every other
                        // dialog returns to the map.
                        if (this.previousState != 16) break;
                        gameState = this.previousState;
                        this.gameMenu.focus();
                        break;
                    }
                    case 15: {
                        // Scroll the view one step toward the remaining offset
                        if (this.panX > 0) {
                            // Every axis moves by panStep per tick. panStep must be positive and
                            // divide panX and panY exactly, or the remainder is never cleared
                            // and this state does not end.
                            this.panX -= this.panStep;
                            this.scrollX -= this.panStep;
                            cameraX -= this.panStep;
                        }
                        if (this.panX < 0) {
                            this.panX += this.panStep;
                            this.scrollX += this.panStep;
                            cameraX += this.panStep;
                        }
                        if (this.panY > 0) {
                            this.panY -= this.panStep;
                            this.scrollY -= this.panStep;
                            cameraY -= this.panStep;
                        }
                        if (this.panY < 0) {
                            this.panY += this.panStep;
                            this.scrollY += this.panStep;
                            cameraY += this.panStep;
                        }
                        if (this.panX != 0 || this.panY != 0) break;
                        inputLocked = false;
                        scriptState = 3;
                        gameState = 11;
                    }
                }
                // Removing with index-- makes the loop look at the element that moved into this
                // position.
                for (int index = 0; index < this.effects.size(); ++index) {
                    if (((ParticleEmitter)this.effects.elementAt(index)).finished) {
                        this.effects.removeElementAt(index--);
                        continue;
                    }
                    ((ParticleEmitter)this.effects.elementAt(index)).update();
                }
                // updateBattle runs every frame while battleTicking is set, except in state 9.
                // Repainting is suspended for as long as battleTicking holds.
                if (this.battleTicking && gameState != 9) {
                    this.updateBattle();
                }
                if (!this.battleTicking) {
                    this.repaintNow();
                }
                // resultTimer counts down one per frame. With level-ups it starts at 20, showing
                // the results panel at 20, the level-up panel at 10 and ending at 0; otherwise it
                // starts at 10 and shows the results at 10.
                if (this.showingResults) {
                    // Battle menus are dropped every frame while results show, so no input menu
                    // reappears.
                    this.dropBattleMenus();
                    if (this.battleWon) {
                        if (this.levelUpLines != null) {
                            if (this.resultTimer == 20) {
                                this.resultPanel = this.createMenu(this.resultLines);
                            } else if (this.resultTimer == 10) {
                                this.resultPanel = this.createMenu(this.levelUpLines);
                            }
                        } else if (this.resultTimer == 10) {
                            this.resultPanel = this.createMenu(this.resultLines);
                        }
                    } else if (this.resultTimer == 10) {
                        String[] lines = {"\u6218\u6597\u5931\u8d25"};
                        this.resultPanel = this.createMenu(lines);
                    }
                    if (this.resultTimer == 0) {
                        // finishBattleMode(57) tears the battle down through clearBattle, which
                        // clears showingResults, so the countdown stops after this frame.
                        this.finishBattleMode(57);
                    }
                    --this.resultTimer;
                }
            } else {
                switch (gameState) {
                    case 100: {
                        ++this.frameCounter;
                        // frameCounter counts only in this state before assets load, so the splash
                        // shows for 20 frames.
                        if (this.frameCounter == 20) {
                            this.loadAssets();
                        }
                        this.repaint();
                        break;
                    }
                    case 101: {
                        ++this.animTick;
                        ++this.frameCounter;
                        this.repaint();
                        break;
                    }
                    case 102: {
                        // The help panel scrolls on the game thread as well as on key presses.
                        this.helpTextPanel.tickScroll();
                        this.repaint();
                        break;
                    }
                    default: {
                        this.repaint();
                    }
                }
            }
            // Yields until frameDelay ms have passed since startTime. A frame that already took
            // longer starts the next one at once.
            while (System.currentTimeMillis() - startTime < frameDelay) {
                Thread.yield();
            }
        }
    }

    public static int stringWidth(String string, Font font) {
        // Adds per-character widths instead of using Font.stringWidth; wrapText measures with the
        // same per-character sum.
        int width = 0;
        for (int index = 0; index < string.length(); ++index) {
            width += font.charWidth(string.charAt(index));
        }
        return width;
    }

    public static void drawOutlinedString(Graphics graphics, String string, int x, int y, int outlineColor, int fillColor) {
        // Four copies offset by one pixel in each direction form the outline, and the fill copy
        // goes on top. Anchor 20 is TOP | LEFT.
        graphics.setColor(outlineColor);
        graphics.drawString(string, x - 1, y, 20);
        graphics.drawString(string, x + 1, y, 20);
        graphics.drawString(string, x, y - 1, 20);
        graphics.drawString(string, x, y + 1, 20);
        graphics.setColor(fillColor);
        graphics.drawString(string, x, y, 20);
    }

    /**
     * A line breaks where the running width reaches maxWidth or at '\n'. The overflowing character
     * starts the next line and counts in its width; a newline character is dropped. With maxWidth
     * 20 and 6-pixel characters, "abcdef" gives "abc" and "def". An empty string gives an empty
     * array, and a trailing '\n' gives a final empty line.
     */
    public static String[] wrapText(String string, int maxWidth) {
        int start = 0;
        int lastBreak = 0;
        int lineWidth = 0;
        Vector<String> lines = new Vector<String>();
        for (int index = 0; index < string.length(); ++index) {
            // Characters are added while the running width stays under maxWidth and no newline is
            // met.
            if ((lineWidth += font.charWidth(string.charAt(index))) < maxWidth && string.charAt(index) != '\n') continue;
            lastBreak = index;
            lines.addElement(new String(string.substring(start, lastBreak)));
            start = index;
            if (string.charAt(index) == '\n') {
                ++start;
            }
            lineWidth = string.charAt(index) == '\n' ? 0 : font.charWidth(string.charAt(index));
        }
        // Emits the text after the last break; with no break at all, lastBreak is 0 and the whole
        // string becomes one line.
        if (lastBreak < string.length()) {
            if (string.charAt(lastBreak) == '\n') {
                ++lastBreak;
            }
            lines.addElement(new String(string.substring(lastBreak, string.length())));
        }
        String[] result = new String[lines.size()];
        for (int index = 0; index < lines.size(); ++index) {
            result[index] = lines.elementAt(index);
        }
        return result;
    }

    /**
     * Every unit is first reset to values from readMonsterField. When the flag is false, the start
     * script runs. When it is true, the fields are overwritten from record 1 of S1.
     */
    private void loadGame(boolean loadExisting) {
        // The battle music player is created once and reused.
        if (this.battleMusic == null) {
            this.battleMusic = new MusicPlayer("/ft.o");
        }
        this.restoringSave = loadExisting;
        // Field music starts only on the first load after the front end.
        if (!this.dataLoaded) {
            this.bgm.play(false);
        }
        this.dataLoaded = true;
        GameCanvas.riding = false;
        // A fresh player with id 0 replaces any earlier one.
        player = new Actor(0, 0);
        player.inParty = true;
        for (int index = 0; index < 3; ++index) {
            this.exp[index] = 0;
            this.nextExp[index] = 0;
            this.level[index] = 1;
            // Monster records 0 to 2 hold the base stats for member kinds 0 to 2: field 2 hp, 3
            // mp, 4 charge speed, 5 charge max, 7 attack and 8 defense.
            GameCanvas.hp[index] = GameCanvas.readMonsterField(index, 2);
            GameCanvas.maxHp[index] = GameCanvas.hp[index];
            GameCanvas.mp[index] = GameCanvas.readMonsterField(index, 3);
            GameCanvas.maxMp[index] = GameCanvas.mp[index];
            GameCanvas.chargeSpeed[index] = GameCanvas.readMonsterField(index, 4);
            GameCanvas.chargeMax[index] = GameCanvas.readMonsterField(index, 5);
            this.baseAttack[index] = GameCanvas.readMonsterField(index, 7);
            this.baseDefense[index] = GameCanvas.readMonsterField(index, 8);
        }
        // Unit 0 starts one level above the others, with fixed exp and nextExp.
        this.level[0] = 2;
        this.exp[0] = 700;
        this.nextExp[0] = 1333;
        for (int index = 0; index < 3; ++index) {
            for (int slot = 0; slot < 5; ++slot) {
                // -1 marks an empty skill row, and a skillCounts of -1 means no skills.
                this.skillTable[index][slot] = -1;
            }
            this.skillCounts[index] = -1;
        }
        // adImage was released by resetGame, so it is reloaded, here from commonArchive.
        adImage = commonArchive.loadImage("/ad.i");
        GameCanvas.cameraY = 0;
        GameCanvas.cameraX = 0;
        for (int index = 0; index < 3; ++index) {
            for (int slot = 0; slot < 5; ++slot) {
                GameCanvas.equipSlots[index][slot] = -1;
            }
        }
        for (int index = 0; index < GameCanvas.itemCounts.length; ++index) {
            GameCanvas.itemCounts[index] = 0;
            GameCanvas.cellItems[index] = -1;
        }
        // startSession resets variables and runs /var.s to completion before either path below.
        this.startSession();
        if (!this.restoringSave) {
            this.loadScript(commonArchive, "/start.s");
            return;
        }
        try {
            RecordStore store;
            // With no save record the call just leaves the runner idle at state 3.
            if ((store = RecordStore.openRecordStore("S1", true)).getNumRecords() <= 0) {
                scriptState = 3;
                store.closeRecordStore();
                return;
            }
            // State 5 keeps runScriptStep idle while the old lines are cleared and the record is
            // read.
            scriptState = 5;
            scriptLines.removeAllElements();
            this.codeStart = 0;
            System.gc();
            // A blank loadedScene makes the replayed 'M' line reopen the scene archive.
            this.loadedScene = " ";
            this.repaintNow();
            // The record is always record 1 because saveGame deletes the store and adds one
            // record.
            byte[] record = store.getRecord(1);
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream dataIn = new DataInputStream(bytes);
            // The field order and widths must match saveGame exactly. The first value is the
            // number of variable values that follow.
            short variableTotal = dataIn.readShort();
            for (int index = 0; index < variableTotal; ++index) {
                GameCanvas.variableValues[index] = dataIn.readInt();
            }
            GameCanvas.cameraX = dataIn.readShort();
            GameCanvas.cameraY = dataIn.readShort();
            player.posX = dataIn.readShort();
            player.posY = dataIn.readShort();
            player.screenX = dataIn.readShort();
            player.screenY = dataIn.readShort();
            player.pose = dataIn.readByte();
            this.questIndex = dataIn.readInt();
            this.savedCameraX = GameCanvas.cameraX;
            this.savedCameraY = GameCanvas.cameraY;
            // Strings were written as a length byte followed by their bytes, so the length byte
            // sizes the buffer.
            byte[] nameBytes = new byte[dataIn.readByte()];
            dataIn.read(nameBytes);
            this.currentScene = new String(nameBytes);
            byte[] pathBytes = new byte[dataIn.readByte()];
            dataIn.read(pathBytes);
            String scriptPath = new String(pathBytes);
            this.coinCount = dataIn.readInt();
            for (int index = 0; index < GameCanvas.itemCounts.length; ++index) {
                GameCanvas.itemCounts[index] = dataIn.readInt();
            }
            for (int index = 0; index < 3; ++index) {
                for (int slot = 0; slot < 5; ++slot) {
                    this.equipSlots[index][slot] = dataIn.readByte();
                }
                for (int slot = 0; slot < 5; ++slot) {
                    this.skillTable[index][slot] = dataIn.readByte();
                }
                this.skillCounts[index] = dataIn.readByte();
                this.exp[index] = dataIn.readInt();
                this.nextExp[index] = dataIn.readInt();
                this.level[index] = dataIn.readByte();
                GameCanvas.hp[index] = dataIn.readInt();
                GameCanvas.maxHp[index] = dataIn.readInt();
                GameCanvas.mp[index] = dataIn.readInt();
                GameCanvas.maxMp[index] = dataIn.readInt();
                GameCanvas.chargeSpeed[index] = dataIn.readInt();
                GameCanvas.chargeMax[index] = dataIn.readInt();
                this.baseAttack[index] = dataIn.readInt();
                this.baseDefense[index] = dataIn.readInt();
                for (int slot = 0; slot < 16; ++slot) {
                    // index runs 0 to 2, so during member index's pass these reads fill trail
                    // column index (x, y, then pose). All 48 trail values are spread across the
                    // three member blocks.
                    this.trail[slot][index] = dataIn.readShort();
                }
            }
            this.scrollX = dataIn.readInt();
            this.scrollY = dataIn.readInt();
            GameCanvas.riding = dataIn.readBoolean();
            // The saved fields copy the restored values so they
            // start out in step with them.
            this.savedPosX = player.posX;
            this.savedPosY = player.posY;
            this.savedScreenX = player.screenX;
            this.savedScreenY = player.screenY;
            this.savedPose = player.pose;
            this.savedScrollX = this.scrollX;
            this.savedScrollY = this.scrollY;
            // Riding swaps in the six rr frames and a movement step of 6. These are not stored
            // in the record.
            if (GameCanvas.riding) {
                player.frames = null;
                player.frames = new Image[6];
                for (int index = 0; index < 6; ++index) {
                    player.frames[index] = commonArchive.loadImage("/rr" + index + ".png");
                }
                player.moveStep = 6;
            }
            // The two synthetic lines run from the start: 'M' reopens the saved scene archive, and
            // '6' loads the saved script, which in turn loads the map.
            lineIndex = 0;
            scriptLines.addElement("M" + this.currentScene);
            scriptLines.addElement("6" + scriptPath);
            dataIn.close();
            store.closeRecordStore();
            System.gc();
            // State 3 lets run execute the two lines on the next ticks.
            scriptState = 3;
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    private void saveGame() {
        try {
            // Deleting the store first means the new data is always the only record, number 1.
            RecordStore.deleteRecordStore("S1");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(bytes);
            // The field order below must stay in step with loadGame.
            dataOut.writeShort(variableCount);
            for (int index = 0; index < variableCount; ++index) {
                dataOut.writeInt(variableValues[index]);
            }
            dataOut.writeShort(cameraX);
            dataOut.writeShort(cameraY);
            dataOut.writeShort(player.posX);
            dataOut.writeShort(player.posY);
            dataOut.writeShort(player.screenX);
            dataOut.writeShort(player.screenY);
            dataOut.writeByte(player.pose);
            dataOut.writeInt(this.questIndex);
            // Strings are written as a length byte followed by their bytes, which loadGame reads
            // back the same way.
            dataOut.writeByte(currentScene.length());
            dataOut.write(currentScene.getBytes());
            dataOut.writeByte(currentMapPath.length());
            dataOut.write(currentMapPath.getBytes());
            dataOut.writeInt(this.coinCount);
            for (int index = 0; index < GameCanvas.itemCounts.length; ++index) {
                dataOut.writeInt(GameCanvas.itemCounts[index]);
            }
            for (int index = 0; index < 3; ++index) {
                for (int slot = 0; slot < 5; ++slot) {
                    dataOut.writeByte(this.equipSlots[index][slot]);
                }
                for (int slot = 0; slot < 5; ++slot) {
                    dataOut.writeByte(this.skillTable[index][slot]);
                }
                dataOut.writeByte(this.skillCounts[index]);
                dataOut.writeInt(this.exp[index]);
                dataOut.writeInt(this.nextExp[index]);
                dataOut.writeByte(this.level[index]);
                dataOut.writeInt(GameCanvas.hp[index]);
                dataOut.writeInt(GameCanvas.maxHp[index]);
                dataOut.writeInt(GameCanvas.mp[index]);
                dataOut.writeInt(GameCanvas.maxMp[index]);
                dataOut.writeInt(GameCanvas.chargeSpeed[index]);
                dataOut.writeInt(GameCanvas.chargeMax[index]);
                dataOut.writeInt(this.baseAttack[index]);
                dataOut.writeInt(this.baseDefense[index]);
                for (int slot = 0; slot < 16; ++slot) {
                    // Same interleaving as loadGame: during member index's pass, trail column
                    // index is written.
                    dataOut.writeShort(this.trail[slot][index]);
                }
            }
            dataOut.writeInt(this.scrollX);
            dataOut.writeInt(this.scrollY);
            dataOut.writeBoolean(GameCanvas.riding);
            RecordStore store = RecordStore.openRecordStore("S1", true);
            byte[] data = bytes.toByteArray();
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            bytes.close();
            dataOut.close();
            // A successful save enables the load and continue entries, and a short message
            // confirms it.
            hasRecord = true;
            showMessage("\u6e38\u620f\u5df2\u4fdd\u5b58", 800);
        }
        catch (Exception exception) {
            exception.printStackTrace();
            // The old save may be gone already; the menu closes without the saved message.
            hasRecord = hasSaveRecord();
            gameState = 11;
        }
    }

    private static void clearImageCache() {
        // Clearing the actor lists here means every map load starts with empty lists, which
        // loadMap then refills.
        allActors.removeAllElements();
        partyList.removeAllElements();
        // Dropping the old arrays before gc lets their images be collected before new arrays are
        // allocated.
        cacheKeys = null;
        cacheImages = null;
        System.gc();
        cacheKeys = new String[cacheSize];
        cacheImages = new Image[cacheSize][1];
        cacheCount = 0;
    }

    public static Image[] getCachedImages(ResourceArchive archive, String name, int width, int height) {
        int index = -1;
        // Linear search by name over the used entries.
        for (int slot = 0; slot < cacheCount; ++slot) {
            if (name.compareTo(cacheKeys[slot]) != 0) continue;
            index = slot;
            break;
        }
        // A miss appends a new entry at cacheCount; width and height only matter on that first
        // load, so later requests get the cached tiles whatever size they ask.
        if (index == -1) {
            cacheKeys[cacheCount] = name;
            cacheImages[cacheCount] = splitImage(archive.loadImage(name), width, height, -1);
            ++cacheCount;
            return cacheImages[cacheCount - 1];
        }
        // An entry emptied by releaseImage keeps its name and is reloaded on the next request.
        if (cacheImages[index] == null) {
            cacheImages[index] = splitImage(archive.loadImage(name), width, height, -1);
        }
        return cacheImages[index];
    }

    private static void releaseImage(String name) {
        int index = -1;
        for (int slot = 0; slot < cacheCount; ++slot) {
            if (name.compareTo(cacheKeys[slot]) != 0) continue;
            index = slot;
            break;
        }
        // Only the images are dropped; the key stays so the slot is reused by name.
        if (index != -1 && cacheImages[index] != null) {
            cacheImages[index] = null;
            System.gc();
        }
    }

    /**
     * Returns the exp the unit needs for its next level. Levels 0 to 2 give fixed values. Higher levels
     * scale the current value with truncating division, so it compounds. At level 3 with 1000 the
     * result is 1000 * 200 / 105 = 1904. At level 7 with 1000 it is 1000 * 167 / 105 = 1590. From
     * level 30 up each step adds 2%.
     */
    private int getNextExp(int unit) {
        if (this.level[unit] == 0) {
            return 100;
        }
        if (this.level[unit] == 1) {
            return 400;
        }
        if (this.level[unit] == 2) {
            return 1000;
        }
        if (this.level[unit] > 2 && this.level[unit] < 7) {
            return this.nextExp[unit] * (200 - (this.level[unit] - 3) * 10) / 105;
        }
        if (this.level[unit] >= 7 && this.level[unit] <= 10) {
            return this.nextExp[unit] * (175 - (this.level[unit] - 6) * 8) / 105;
        }
        // This band divides by 102; level 11 with 5000 gives 5000 * 150 / 102 = 7352.
        if (this.level[unit] >= 11 && this.level[unit] < 20) {
            return this.nextExp[unit] * (155 - (this.level[unit] - 10) * 5) / 102;
        }
        // Level 20 with 5000 gives 5000 * 128 / 105 = 6095.
        if (this.level[unit] >= 20 && this.level[unit] < 30) {
            return this.nextExp[unit] * (130 - (this.level[unit] - 19) * 2) / 105;
        }
        return this.nextExp[unit] * 102 / 100;
    }

    private void levelUp(int unit) {
        // The new threshold is computed from the old level before the level is raised.
        this.nextExp[unit] = this.getNextExp(unit);
        this.level[unit]++;
        // The multipliers scale maxHp, maxMp, attack and defense in that order, each a percentage
        // over divisor.
        int[] multipliers = new int[4];
        switch (unit) {
            case 0: {
                multipliers[0] = 105;
                multipliers[1] = 102;
                multipliers[2] = 105;
                multipliers[3] = 104;
                break;
            }
            case 1: {
                multipliers[0] = 104;
                multipliers[1] = 102;
                multipliers[2] = 104;
                multipliers[3] = 103;
                break;
            }
            case 2: {
                multipliers[0] = 103;
                multipliers[1] = 104;
                multipliers[2] = 103;
                multipliers[3] = 102;
            }
        }
        // Remove equipment bonuses before scaling the base stats
        for (int slot = 0; slot < 4; ++slot) {
            this.applyEquipment(unit, this.equipSlots[unit][slot], slot, -1);
        }
        // Kind 0 with maxHp 200 at a low level gets 200 * 105 / 100 = 210. The bands below test
        // the raised level: 41 to 50 use 101, 51 to 59 use 108/105, 70 to 89 108/106, 90 to 119
        // 121/120, 120 up 201/200, and 60 to 69 keep the per-kind values.
        int divisor = 100;
        if (this.level[unit] > 40 && this.level[unit] <= 50) {
            multipliers[0] = 101;
            multipliers[1] = 101;
            multipliers[2] = 101;
            multipliers[3] = 101;
        } else if (this.level[unit] >= 50 && this.level[unit] < 60) {
            multipliers[0] = 108;
            multipliers[1] = 108;
            multipliers[2] = 108;
            multipliers[3] = 108;
            divisor = 105;
        } else if (this.level[unit] >= 70 && this.level[unit] < 90) {
            multipliers[0] = 108;
            multipliers[1] = 108;
            multipliers[2] = 108;
            multipliers[3] = 108;
            divisor = 106;
        } else if (this.level[unit] >= 90 && this.level[unit] < 120) {
            multipliers[0] = 121;
            multipliers[1] = 121;
            multipliers[2] = 121;
            multipliers[3] = 121;
            divisor = 120;
        } else if (this.level[unit] >= 120) {
            multipliers[0] = 201;
            multipliers[1] = 201;
            multipliers[2] = 201;
            multipliers[3] = 201;
            divisor = 200;
        }
        GameCanvas.maxHp[unit] = GameCanvas.maxHp[unit] * multipliers[0] / divisor;
        GameCanvas.maxMp[unit] = GameCanvas.maxMp[unit] * multipliers[1] / divisor;
        this.baseAttack[unit] = this.baseAttack[unit] * multipliers[2] / divisor;
        this.baseDefense[unit] = this.baseDefense[unit] * multipliers[3] / divisor;
        // Equipment bonuses are reapplied on top of the scaled base stats.
        for (int slot = 0; slot < 4; ++slot) {
            this.applyEquipment(unit, this.equipSlots[unit][slot], slot, 1);
        }
        // A level-up refills hp and mp to the new maxima.
        GameCanvas.hp[unit] = GameCanvas.maxHp[unit];
        GameCanvas.mp[unit] = GameCanvas.maxMp[unit];
    }

    private int firstVisibleCol() {
        if (this.tileWidth <= 0) {
            return 0;
        }
        // cameraX is 0 or negative, so its size over the tile width is the leftmost visible
        // column: -40 with 16-px tiles gives 2.
        return Math.abs(GameCanvas.cameraX) / this.tileWidth;
    }

    private int firstVisibleRow() {
        if (this.tileHeight <= 0) {
            return 0;
        }
        return Math.abs(GameCanvas.cameraY) / this.tileHeight;
    }

    private int visibleCols() {
        // When the map's right edge sits exactly on the screen edge no partial column shows, so no
        // extra column is needed.
        if (this.mapWidth * this.tileWidth + GameCanvas.cameraX == screenWidth) {
            return this.viewCols;
        }
        return this.viewCols + 1;
    }

    // Rows that need drawing: one extra unless the map ends exactly at the screen bottom.
    private int getVisibleRows() {
        if (mapHeight * tileHeight + cameraY == screenHeight) {
            return viewRows;
        }
        return viewRows + 1;
    }

    /**
     * Cell entries follow a 4-byte header at two bytes per cell, so layer is 0 or 1. Example:
     * mapWidth 10, tile (3,2), layer 1 reads index (10*2+3)*2+1+4 = 51. The 2 here must stay equal
     * to bytesPerCell.
     */
    private byte getTileByte(int tileX, int tileY, int layer) {
        return (byte) Math.abs(mapData[(mapWidth * tileY + tileX) * 2 + layer + 4]);
    }

    private byte readByte() {
        // Returns the byte at the cursor and advances it, for the sequential header and trigger
        // parsing.
        byte b = mapData[mapReadPos];
        mapReadPos++;
        return b;
    }

    private boolean loadMap(String mapPath, String tilesetPath) {
        // scriptState stays 4 while the map loads and becomes 3 once the buffers exist.
        scriptState = 4;
        cameraY = 0;
        cameraX = 0;
        scrollY = 0;
        // The map's sprites are forgotten; loadSprite refills them from 0.
        this.spriteCount = 0;
        scrollX = 0;
        // The old buffers are released before the new map's sizes are known.
        mapBuffer = null;
        rowBuffer = null;
        System.gc();
        canEscape = true;
        effects.removeAllElements();
        // Held keys are cleared so no movement carries into the new map.
        rightHeld = false;
        leftHeld = false;
        downHeld = false;
        upHeld = false;
        flashing = false;
        scriptedMove = false;
        encountersOn = false;
        cameraY = 0;
        cameraX = 0;
        extraEnemies = 0;
        markImage = null;
        ballImage = null;
        System.gc();
        // nextMapName holds the name of the script that is loading this map.
        currentMapPath = nextMapName;
        triggerScripts = null;
        // Also empties allActors and partyList, which are rebuilt just below.
        clearImageCache();
        spriteImages = new Image[spriteCapacity];
        System.gc();
        objectCounter = 0;
        resetLoadedData();
        // The player is re-added first, so it is index 0 in both lists.
        allActors.addElement(player);
        partyList.addElement(player);
        player.reset();
        mapReadPos = 0;
        // mapData holds the whole map file. mapReadPos is its read cursor and restarts at 0 for each
        // map.
        mapData = sceneArchive.loadBytes(mapPath);
        // Header: columns, rows, tile width, tile height
        mapWidth = readByte();
        mapHeight = readByte();
        tileWidth = readByte();
        tileHeight = readByte();
        // Skip the cell table
        mapReadPos += mapWidth * mapHeight * bytesPerCell;
        // The trigger table follows the cells: a count byte, then per entry a two-byte cell id, a
        // length byte and that many name bytes.
        byte labelCount = readByte();
        triggerScripts = new String[labelCount];
        triggerCells = new int[labelCount];
        int labelIndex = 0;
        for (int i = 0; i < labelCount; i++) {
            // Big-endian cell id, row * mapWidth + column, matched later by findTrigger.
            int id = readByte() << 8 | readByte() & 0xff;
            byte length = readByte();
            triggerCells[labelIndex] = id;
            String label = new String(mapData, mapReadPos, length);
            mapReadPos += length;
            triggerScripts[labelIndex] = label;
            labelIndex++;
        }
        if (tilesetName == null) {
            loadTileset(tilesetPath);
        } else if (tilesetName.compareTo(tilesetPath) != 0) {
            loadTileset(tilesetPath);
        }
        // Whole tiles on screen; with 16-px tiles that is 8 by 10, and the buffers below are one
        // tile larger, 144 by 176.
        viewCols = screenWidth / tileWidth;
        viewRows = screenHeight / tileHeight;
        mapBuffer = Image.createImage((viewCols + 1) * tileWidth, (viewRows + 1) * tileHeight);
        rowBuffer = Image.createImage((viewCols + 1) * tileWidth, tileHeight);
        cameraRow = 0;
        cameraCol = 0;
        scriptState = 3;
        // When variable R1 holds 2, an actor of kind 1 is recreated at the player's tile as a
        // movable party member; R2 does the same for kind 2.
        if (getVariableValue("R1") == 2) {
            createObject(1, 7, player.posX / tileWidth, player.posY / tileHeight, true, true, null, null);
        }
        if (getVariableValue("R2") == 2) {
            createObject(2, 7, player.posX / tileWidth, player.posY / tileHeight, true, true, null, null);
        }
        return true;
    }

    /**
     * Releases the old tiles before loading new ones. Looks in sceneArchive first and falls back to
     * commonArchive.
     */
    private void loadTileset(String path) {
        tileImages = null;
        System.gc();
        Image image;
        if ((image = sceneArchive.loadImage(path)) == null) {
            image = commonArchive.loadImage(path);
        }
        // tileWidth and tileHeight were just read from the new map header, so the tiles match the
        // map.
        tileImages = splitImage(image, tileWidth, tileHeight, -1);
        System.gc();
    }

    private int findTrigger(int id) {
        // Returns the first entry whose cell matches and whose script has not been nulled by
        // command 'S', or -1.
        for (int i = 0; i < triggerCells.length; i++) {
            if (id == triggerCells[i] && triggerScripts[i] != null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * -5 and -6 are device key codes that the states below also treat as select, besides
     * KEY_NUM5.
     */
    public static boolean isSelectKey(int keyCode) {
        if (keyCode != -6 && keyCode != KEY_NUM5 && keyCode != -5) {
            return false;
        }
        return true;
    }

    /**
     * Every key is ignored while inputLocked is set. Nothing follows the switch, so break dispatch and
     * return both end handling.
     */
    public final void keyPressed(int keyCode) {
        if (inputLocked) {
            return;
        }
        dispatch: switch (gameState) {
            case 11:
                // Map keys are ignored while a scripted move runs.
                if (scriptedMove) {
                    return;
                }
                switch (keyCode) {
                    case -7:
                        // previousState is set after openSystemMenu, so closing the system menu
                        // returns to the map.
                        openSystemMenu();
                        previousState = 11;
                        break dispatch;
                    case -6:
                        {
                            // The game menu and its images are rebuilt on every press, and closing
                            // it releases them.
                            menuBackground = commonArchive.loadImage("/la.i");
                            Image[] icons = splitImage(commonArchive.loadImage("/i.i"), 16, 16, -1);
                            gameMenu = new ItemListMenu(icons, 0, 45, 1, 5);
                            gameMenu.cellWidth = 24;
                            gameMenu.cellHeight = 24;
                            gameMenu.labels = GAME_MENU_LABELS;
                            gameMenu.wrapEnabled = false;
                            gameMenu.frameImages = splitImage(commonArchive.loadImage("/ib.i"), 32, 32, -1);
                            gameMenu.icons = icons;
                            gameMenu.focus();
                            gameMenu.layout();
                            gameState = 16;
                            break dispatch;
                        }
                    case -5:
                    case KEY_NUM5:
                        // Interaction needs scriptState 5, no open menu, and an object whose hp
                        // is positive.
                        if (scriptState == 5 && !blockedByMap && findObject(touchedId) != null && battleMenu == null && findObject(touchedId).hp > 0) {
                            if (findObject(touchedId).movable) {
                                findObject(touchedId).setPoseMirrored(player.pose);
                            }
                            // Scripts do not run while riding. The listed labels also set scriptedBattle
                            // before their script loads.
                            if (findObject(touchedId).talkScript != null && !riding) {
                                if (findObject(touchedId).label.equals("糟老头")) {
                                    this.scriptedBattle = true;
                                }
                                if (findObject(touchedId).label.equals("狼")) {
                                    this.scriptedBattle = true;
                                }
                                if (findObject(touchedId).label.equals("狼1")) {
                                    this.scriptedBattle = true;
                                }
                                if (findObject(touchedId).label.equals("狼2")) {
                                    this.scriptedBattle = true;
                                }
                                if (findObject(touchedId).label.equals("猫头鹰1")) {
                                    this.scriptedBattle = true;
                                }
                                if (findObject(touchedId).label.equals("猫头鹰2")) {
                                    this.scriptedBattle = true;
                                }
                                if (findObject(touchedId).label.equals("猫头鹰3")) {
                                    this.scriptedBattle = true;
                                }
                                if (findObject(touchedId).label.equals("猫头鹰4")) {
                                    this.scriptedBattle = true;
                                }
                                if (findObject(touchedId).label.equals("猫头鹰5")) {
                                    this.scriptedBattle = true;
                                }
                                if (findObject(touchedId).label.equals("守护者")) {
                                    this.scriptedBattle = true;
                                }
                                if (findObject(touchedId).label.equals("金岳")) {
                                    this.scriptedBattle = true;
                                }
                                loadScript(sceneArchive, findObject(touchedId).talkScript);
                            }
                            // scriptState returns to 3 whether or not a script was loaded.
                            scriptState = 3;
                        }
                        if (stonesMoving && finished) {
                            finished = false;
                            // The cell under the player's feet: horizontal centre and bottom edge.
                            int tileX = (player.posX + player.frameWidth / 2) / tileWidth;
                            int tileY = (player.posY + player.frameHeight) / tileHeight;
                            // On the last stage only the final stonesOnPath entries of stoneQueue are
                            // checked; otherwise the first stonesOnPath are. A match clears pending
                            // for that id, shifts later entries left, bumps each shifted entry's
                            // stoneSteps and shrinks both counts.
                            if (leadStep == pathCol.length - 1 && stonesOnPath < stonesLeft) {
                                for (int i = stonesLeft - stonesOnPath; i < stonesLeft; i++) {
                                    if (stoneSteps[stoneQueue[i]] == stoneTargets[stoneQueue[i]] && tileX == pathCol[stoneTargets[stoneQueue[i]]] && tileY == pathRow[stoneTargets[stoneQueue[i]]]) {
                                        stoneFree[stoneQueue[i]] = false;
                                        for (int j = i; j < stonesLeft - 1; j++) {
                                            stoneQueue[j] = stoneQueue[j + 1];
                                            stoneSteps[stoneQueue[j]]++;
                                        }
                                        stonesLeft--;
                                        stonesOnPath--;
                                    }
                                }
                                break dispatch;
                            }
                            // A stone counts as placed when it has reached its target path index
                            // and the player stands on that path cell.
                            for (int i = 0; i < stonesOnPath; i++) {
                                if (stoneSteps[stoneQueue[i]] == stoneTargets[stoneQueue[i]] && tileX == pathCol[stoneTargets[stoneQueue[i]]] && tileY == pathRow[stoneTargets[stoneQueue[i]]]) {
                                    stoneFree[stoneQueue[i]] = false;
                                    for (int j = i; j < stonesLeft - 1; j++) {
                                        stoneQueue[j] = stoneQueue[j + 1];
                                        stoneSteps[stoneQueue[j]]++;
                                    }
                                    stonesLeft--;
                                    stonesOnPath--;
                                }
                            }
                        }
                        break;
                    case -4:
                    case KEY_NUM9:
                        // Each of these keys sets two flags, giving the four diagonal moves;
                        // KEY_NUM9 sets down and right, which moveHeroByKeys turns into
                        // stepHero(8).
                        downHeld = true;
                        rightHeld = true;
                        break dispatch;
                    case -3:
                    case KEY_NUM1:
                        upHeld = true;
                        leftHeld = true;
                        break dispatch;
                    case -2:
                    case KEY_NUM7:
                        downHeld = true;
                        leftHeld = true;
                        break dispatch;
                    case -1:
                    case KEY_NUM3:
                        upHeld = true;
                        rightHeld = true;
                        break dispatch;
                    case KEY_POUND:
                        // The summon menu opens only when not riding and when
                        // variableValues[25] is 1.
                        if (!riding && variableValues[25] == 1) {
                            openSummonMenu();
                            break dispatch;
                        }
                        break;
                    case KEY_STAR:
                        // The dismount menu opens only while riding.
                        if (riding) {
                            openDismountMenu();
                            break dispatch;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 12:
                if (isSelectKey(keyCode)) {
                    // Two lines per page. After the last page the map resumes and scriptState 3
                    // lets the script continue.
                    listOffset += 2;
                    if (listOffset >= speechLines.length) {
                        previousState = 12;
                        scriptState = 3;
                        gameState = 11;
                        return;
                    }
                }
                break;
            case 14:
                // Any key closes the dialog and restores the state it came from. With neither
                // systemMenu nor gameMenu open, it falls back to state 11.
                if (skillList != null) {
                    skillList.focus();
                }
                if (previousState == 16 && gameMenu != null) {
                    gameMenu.focus();
                }
                messagePanel = null;
                elapsed = 0;
                scriptState = 3;
                System.gc();
                gameState = previousState;
                if (systemMenu == null && gameMenu == null) {
                    gameState = 11;
                    return;
                }
                break;
            case 16:
                gameMenu.handleKey(keyCode);
                // Keys -7 and -11 close the game menu and release its images after the menu has
                // seen the key.
                if (keyCode != -7 && keyCode != -11) {
                    break;
                }
                menuBackground = null;
                gameMenu = null;
                gameState = 11;
                return;
            case 18:
                systemMenu.handleKey(keyCode);
                if (keyCode != -7 && keyCode != -11) {
                    break;
                }
                systemMenu = null;
                System.gc();
                if (gameMenu != null) {
                    gameMenu.focus();
                }
                // Returns to the state that opened the system menu, 11 or 16.
                gameState = previousState;
                return;
            case 19:
                {
                    // Any key while results show sets resultTimer to 0, so the next frame ends the
                    // battle.
                    if (showingResults) {
                        resultTimer = 0;
                        return;
                    }
                    boolean handled = false;
                    // inputLocked blocks further keys while this one is handled. It is cleared at the
                    // end unless the select path returned first.
                    inputLocked = true;
                    // Only key codes -1 and -2 move the target; other codes leave it.
                    moveSelection(enemies, keyCode);
                    if (targetSlot != -1 && battleMenu != null) {
                        switch (keyCode) {
                            // Keys -11 and -7 cancel target selection, give focus back to the
                            // battle menu and resume ticking.
                            case -11:
                                clearSelection(targetingAllies);
                                battleMenu.focusable = true;
                                battleTicking = true;
                                break;
                            case -7:
                                clearSelection(targetingAllies);
                                battleMenu.focusable = true;
                                battleTicking = true;
                                break;
                            case -6:
                            case -5:
                            case KEY_NUM5:
                                // inputLocked is still set when this returns, so input stays blocked
                                // after entering mode 52 until something else clears it.
                                inputLocked = true;
                                handled = true;
                                enemies[targetSlot].showBubble = false;
                                battleMenu = null;
                                System.gc();
                                battleTicking = true;
                                startBattleMode(52);
                                break;
                            default:
                                break;
                        }
                    }
                    if (handled) {
                        return;
                    }
                    if (battleMenu != null && battleMenu.focusable) {
                        battleMenu.handleKey(keyCode);
                    }
                    inputLocked = false;
                    return;
                }
            case 20:
                equipMenu.handleKey(keyCode);
                // Up and down (-1/KEY_NUM2, -2/KEY_NUM8) take the window's selected index. Left and
                // right (-3/KEY_NUM4, -4/KEY_NUM6) change the equipment instead.
                if (keyCode == -1 || keyCode == KEY_NUM2 || keyCode == -2 || keyCode == KEY_NUM8 || keyCode == -3 || keyCode == KEY_NUM4 || keyCode == -4 || keyCode == KEY_NUM6) {
                    popupTicks = 0;
                    if (keyCode != -3 && keyCode != KEY_NUM4) {
                        if (keyCode != -4 && keyCode != KEY_NUM6) {
                            // Up and down only follow the menu selection; the popup for the newly
                            // selected slot is rebuilt below.
                            equipSlot = equipMenu.getSelectedIndex();
                        } else {
                            changeEquipment(1);
                        }
                    } else {
                        changeEquipment(-1);
                    }
                    // Equipment is stored per member kind, not per party position.
                    byte kind = getPartyMember(shownMember).kind;
                    byte itemIndex;
                    // A negative equipSlots entry, or one past itemCounts, shows no popup.
                    if ((itemIndex = equipSlots[kind][equipSlot]) >= 0 && itemIndex < itemCounts.length) {
                        if (popupWindow != null) {
                            popupWindow = null;
                        }
                        // readItemField(itemIndex, 4) is the level compared with the member's
                        // level below.
                        int levelCap = readItemField(itemIndex, 4);
                        String itemInfo = itemNames[itemIndex] + "：" + itemDescriptions[itemIndex] + "\n" + "等级要求：" + levelCap + "\n";
                        int skillMarker = 1;
                        String result;
                        if (level[kind] >= levelCap) {
                            // markerState is -1 when the member's level meets the item's
                            // requirement and 1 otherwise.
                            skillMarker = -1;
                            result = itemInfo + "装备使用成功";
                        } else {
                            result = itemInfo + "装备使用失败";
                        }
                        String[] wrapped = wrapText(result, 100);
                        popupWindow = new ItemListMenu(null, wrapped, 0, 0, wrapped.length, 1, 115);
                        popupWindow.focusable = false;
                        popupWindow.markerState = (byte) skillMarker;
                        equipMenu.focus();
                        equipMenu.centerVertically();
                        this.popupShowing = true;
                    } else {
                        popupWindow = null;
                    }
                    loadEquipIcons(shownMember);
                }
                // Key -6 moves to the next party member, wrapping to 0, and refreshes the slot
                // icons.
                if (keyCode == -6) {
                    popupWindow = null;
                    shownMember++;
                    if (shownMember >= partyList.size()) {
                        shownMember = 0;
                    }
                    loadEquipIcons(shownMember);
                    return;
                }
                if (keyCode != -7 && keyCode != -11) {
                    break;
                }
                // Leaving the status screen releases its images and returns to the game menu.
                for (int index = 0; index < imageSets.length; index++) {
                    imageSets[index] = null;
                }
                for (int index = 0; index < statusImages.length; index++) {
                    statusImages[index] = null;
                }
                numberImage = null;
                popupWindow = null;
                shownMember = 0;
                System.gc();
                gameState = 16;
                gameMenu.focus();
                return;
            case 22:
                memberPicker.handleKey(keyCode);
                if (keyCode == -7 || keyCode == -11) {
                    // Closing the member picker returns to the item grid.
                    itemGrid.focus();
                    if (memberPicker != null) {
                        memberPicker = null;
                    }
                    gameState = 23;
                }
                repaint();
                return;
            case 23:
                itemGrid.handleKey(keyCode);
                if (keyCode != -7 && keyCode != -11) {
                    if (keyCode == KEY_POUND) {
                        // KEY_POUND rebuilds the item icons from buildAvailableItemImages.
                        itemGrid.icons = buildAvailableItemImages();
                        return;
                    }
                    break;
                }
                if (itemGrid != null) {
                    itemGrid = null;
                }
                imageSets[1] = null;
                numberImage = null;
                System.gc();
                // Returns to the screen that opened the items, the battle (19) or the game menu
                // (16).
                gameState = previousState;
                if (gameState == 19) {
                    battleMenu.focus();
                    battleTicking = true;
                }
                if (gameState == 16) {
                    gameMenu.focus();
                }
                return;
            case 32:
                {
                    skillList.handleKey(keyCode);
                    Actor[] targets = enemies;
                    if (keyCode != -7 && keyCode != -11) {
                        // The first select picks a default target and returns. A later select,
                        // once targetSlot is set, reaches the cast further down.
                        if (isSelectKey(keyCode) && skillTable[fighters[partyReady[0]].kind][skillList.getSelectedIndex()] >= 0) {
                            skillId = skillTable[fighters[partyReady[0]].kind][skillList.getSelectedIndex()];
                            // readSkillField(skillId, 2) is compared with the caster's mp
                            // here and subtracted after loadSkillEffect.
                            if (mp[fighters[partyReady[0]].kind] < readSkillField(skillId, 2)) {
                                showMessage("法力不足，无法使用此武术！", 1000);
                                scriptState = 3;
                                skillList.focus();
                                gameState = 32;
                            } else {
                                inputLocked = true;
                                if (targetSlot == -1) {
                                    boolean searching = true;
                                    int target = 0;
                                    // Pick the first target still standing
                                    while (searching) {
                                        // Skills 0 and 1 set targetingAllies, which makes the selection
                                        // code below move over allies instead of enemies.
                                        if (skillId <= 1) {
                                            targets = fighters;
                                            targetingAllies = true;
                                            fighters[partyReady[0]].showBubble = false;
                                        }
                                        if (!targets[target].defeated) {
                                            // Skills 1, 3, 6, 7 and 10 mark every target.
                                            // areaSkill also stops moveSelection from moving a
                                            // single cursor.
                                            switch (skillId) {
                                                case 1:
                                                case 3:
                                                case 6:
                                                case 7:
                                                case 10:
                                                    areaSkill = true;
                                                    break;
                                                default:
                                                    areaSkill = false;
                                                    break;
                                            }
                                            if (areaSkill) {
                                                for (int i = 0; i < targets.length; i++) {
                                                    targets[i].showBubble = true;
                                                }
                                            } else {
                                                targets[target].showBubble = true;
                                            }
                                            targetSlot = target;
                                            searching = false;
                                            continue;
                                        }
                                        target++;
                                        if (target > targets.length - 1) {
                                            target = 0;
                                        }
                                    }
                                    skillList.focusable = false;
                                    repaintNow();
                                    inputLocked = false;
                                    return;
                                }
                            }
                        }
                    } else {
                        // With a target chosen, cancel returns to picking a skill; with none, it
                        // closes the skill list and returns to the battle menu.
                        if (targetSlot != -1) {
                            clearSelection(targetingAllies);
                            skillList.focusable = true;
                            areaSkill = false;
                            targetingAllies = false;
                            gameState = 32;
                        } else {
                            skillList = null;
                            battleMenu.focus();
                            battleTicking = true;
                            gameState = 19;
                        }
                        System.gc();
                    }
                    if (targetingAllies) {
                        targets = fighters;
                    }
                    if (!areaSkill) {
                        moveSelection(targets, keyCode);
                    }
                    if (targetSlot != -1 && isSelectKey(keyCode)) {
                        inputLocked = true;
                        for (int i = 0; i < targets.length; i++) {
                            targets[i].showBubble = false;
                        }
                        battleTicking = true;
                        gameState = 19;
                        startBattleMode(58);
                        loadSkillEffect(skillId, targetingAllies);
                        // mp is reduced only after loadSkillEffect, by the same amount checked above.
                        mp[fighters[partyReady[0]].kind] -= readSkillField(skillId, 2);
                        skillList = null;
                        battleMenu = null;
                        System.gc();
                        inputLocked = false;
                        return;
                    }
                    break;
                }
            case 37:
                skillList.handleKey(keyCode);
                // Key -6 shows the next member's skills, wrapping to the first.
                if (keyCode == -6) {
                    shownMember++;
                    if (shownMember >= partyList.size()) {
                        shownMember = 0;
                    }
                    openSkillList(shownMember, 0);
                    return;
                }
                if (keyCode != -7 && keyCode != -11) {
                    if (skillList.focusable && (keyCode == -5 || keyCode == KEY_NUM5) && skillTable[((Actor) partyList.elementAt(shownMember)).kind][skillList.getSelectedIndex()] >= 0) {
                        // Select shows the tip for the skill id that skillTable holds for this
                        // member's kind and row; an empty row (-1) shows none.
                        showMessage(skillDescriptions[skillTable[((Actor) partyList.elementAt(shownMember)).kind][skillList.getSelectedIndex()]], 0);
                        return;
                    }
                    break;
                }
                skillList = null;
                imageSets[0] = null;
                imageSets[1] = null;
                System.gc();
                gameMenu.focus();
                gameState = 16;
                return;
            case 38:
                resumeMenu.handleKey(keyCode);
                return;
            case 75:
                soundMenu.handleKey(keyCode);
                if (keyCode != -7 && keyCode != -11) {
                    break;
                }
                soundMenu = null;
                System.gc();
                systemMenu.focus();
                gameState = 18;
                return;
            case 101:
                // Codes -3 and -4 are treated as -1 and -2, so all four directions move the main
                // menu selection.
                if (keyCode == -3) {
                    keyCode = -1;
                }
                if (keyCode == -4) {
                    keyCode = -2;
                }
                mainMenu.handleKey(keyCode);
                mainMenuIndex = mainMenu.getSelectedIndex();
                switch (keyCode) {
                    case -7:
                        gameState = 101;
                        break dispatch;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        switch (mainMenuIndex) {
                            case 0:
                                resetGame(false);
                                break;
                            case 1:
                                // Loading is ignored when no save exists.
                                if (!hasRecord) {
                                    break;
                                }
                                resetGame(true);
                                break;
                            case 2:
                            case 3:
                                {
                                    // Entries 2 and 3 show HELP_TEXTS[0] and HELP_TEXTS[1], wrapped
                                    // 10 pixels narrower than the screen.
                                    String[] lines = wrapText(HELP_TEXTS[mainMenuIndex - 2], screenWidth - 10);
                                    helpTextPanel = new ItemListMenu(null, lines, 12, 8, 7, 1, screenWidth);
                                    helpTextPanel.focusable = false;
                                    helpTextPanel.wrapEnabled = false;
                                    helpTextPanel.adjustWidthByLabel = true;
                                    gameState = 102;
                                    break;
                                }
                            case 4:
                                {
                                    // Entry 4 opens a link built from the application parameter
                                    // after its first six characters.
                                    String deviceSuffix = GameMidlet.appParam.substring(6, GameMidlet.appParam.length());
                                    GameMidlet.instance.openUrl("http://games.example/go.asp?g=705&ua=" + deviceSuffix);
                                    break;
                                }
                            case 5:
                                // Entry 5 ends the application.
                                GameMidlet.shutdown();
                                break;
                            default:
                                break;
                        }
                        repaint();
                        serviceRepaints();
                        break;
                    default:
                        break;
                }
                return;
            case 102:
                helpTextPanel.handleKey(keyCode);
                if (keyCode == -7 || keyCode == -11) {
                    // The state changes first: the game thread scrolls the panel while it is 102.
                    gameState = 101;
                    helpTextPanel = null;
                    System.gc();
                }
                repaint();
                break;
            case 120:
                summonMenu.handleKey(keyCode);
                // Only -7 closes these confirmation menus directly; other keys reach the menu,
                // whose choices arrive through onMenuAction.
                if (keyCode == -7) {
                    summonMenu = null;
                    gameState = 11;
                    return;
                }
                break;
            case 121:
                dismountMenu.handleKey(keyCode);
                if (keyCode == -7) {
                    dismountMenu = null;
                    gameState = 11;
                    return;
                }
                break;
            case 122:
                healMenu.handleKey(keyCode);
                if (keyCode == -7) {
                    healMenu = null;
                    gameState = 11;
                    return;
                }
                break;
            case 124:
                reviveMenu.handleKey(keyCode);
                switch (keyCode) {
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        {
                            switch (reviveMenu.getSelectedIndex()) {
                                case 0:
                                    {
                                        reviveMenu = null;
                                        gameState = 11;
                                        // Choice 0 calls SmsGateway.sendPostfix(0). On true every
                                        // member's hp and mp are restored; on false the /end.s
                                        // script runs, as it does for choice 1.
                                        if (SmsGateway.sendPostfix(0)) {
                                            // Restore every party member's HP and MP
                                            for (int i = 0; i < partyList.size(); i++) {
                                                byte kind = ((Actor) partyList.elementAt(i)).kind;
                                                hp[kind] = maxHp[kind];
                                                mp[kind] = maxMp[kind];
                                            }
                                            break;
                                        }
                                        loadScript(commonArchive, "/end.s");
                                        break;
                                    }
                                case 1:
                                    {
                                        reviveMenu = null;
                                        gameState = 11;
                                        loadScript(commonArchive, "/end.s");
                                        return;
                                    }
                                default:
                                    return;
                            }
                            break dispatch;
                        }
                    default:
                        break;
                }
                return;
            case 125:
                shopMenu.handleKey(keyCode);
                switch (keyCode) {
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        {
                            switch (shopMenu.getSelectedIndex()) {
                                case 0:
                                    {
                                        // Choice 0 calls SmsGateway.sendPostfix(0). On true the
                                        // menu just closes; on false /end1.s runs, as it does for
                                        // choice 1.
                                        if (SmsGateway.sendPostfix(0)) {
                                            shopMenu = null;
                                            gameState = 11;
                                            break;
                                        }
                                        shopMenu = null;
                                        gameState = 11;
                                        loadScript(commonArchive, "/end1.s");
                                        break;
                                    }
                                case 1:
                                    {
                                        shopMenu = null;
                                        gameState = 11;
                                        loadScript(commonArchive, "/end1.s");
                                        return;
                                    }
                                default:
                                    return;
                            }
                            break dispatch;
                        }
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    public final void keyReleased(int keyCode) {
        // Any key release clears every direction, since each direction key set two flags.
        rightHeld = false;
        leftHeld = false;
        downHeld = false;
        upHeld = false;
    }

    private static Actor getPartyMember(int index) {
        return (Actor) partyList.elementAt(index);
    }

    /**
     * This fills the five slot icons of equipMenu from imageSets[2], one icon per equipped
     * item. An empty slot shows no icon.
     */
    private void loadEquipIcons(int memberIndex) {
        byte kind = getPartyMember(memberIndex).kind;

        for (int slot = 0; slot < 5; ++slot) {
            if (equipSlots[kind][slot] >= 0 && equipSlots[kind][slot] < itemCounts.length) {
                equipMenu.icons[slot] = imageSets[2][equipSlots[kind][slot]];
            } else {
                equipMenu.icons[slot] = null;
            }
        }

    }

    private boolean searchSlot(int column, int row, int from, int to, int step) {
        // from is clamped to -1 and to is clamped to itemCounts.length, so searches stay inside
        // the inventory.
        if (from < -1) {
            from = -1;
        }

        if (to > itemCounts.length) {
            to = itemCounts.length;
        }

        // search upwards unless the range runs backwards
        int dir = 1;
        // A range that runs downward searches in reverse; for example, from 30 to -1 tries 30 down
        // to 0.
        if (from > to) {
            dir = -1;
        }

        int item;
        if (dir > 0) {
            for(item = from; item < to; item += step) {
                if (tryPlaceItem(column, row, item)) {
                    return true;
                }
            }
        } else if (dir < 0) {
            for(item = from; item > to; item -= step) {
                if (tryPlaceItem(column, row, item)) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean tryPlaceItem(int column, int row, int item) {
        // An item fits when it is owned, its field 1 equals the slot, and its field 2 equals the
        // member kind or 9. The count loop then keeps copies in use below the owned count: owning
        // two of an item lets two members wear it in that slot, but not a third.
        if (itemCounts[item] > 0 && readItemField(item, this.category) == column && (readItemField(item, this.kindAttr) == row || readItemField(item, this.kindAttr) == 9)) {
            int count = 0;

            for(int r = 0; r < 3; ++r) {
                if (equipSlots[r][column] == item) {
                    ++count;
                }
            }

            if (count < itemCounts[item]) {
                equipSlots[row][column] = (byte)item;
                return true;
            }
        }

        return false;
    }

    private void changeEquipment(int direction) {
        int selected = equipMenu.getSelectedIndex();
        byte kind = getPartyMember(this.shownMember).kind;
        byte old = equipSlots[kind][selected];
        // The old item's bonuses come off before the slot changes and the new item's go on at the
        // end.
        applyEquipment(kind, old, selected, -1);
        if (direction > 0) {
            // The two empty values let the search wrap. Forward from itemCounts.length becomes -1,
            // so the search starts at 0; backward from -1 becomes itemCounts.length, so it starts
            // at 30.
            if (equipSlots[kind][selected] == itemCounts.length) {
                equipSlots[kind][selected] = -1;
            }

            searchSlot(selected, kind, equipSlots[kind][selected] + 1, itemCounts.length, 1);
        } else {
            if (equipSlots[kind][selected] == -1) {
                equipSlots[kind][selected] = (byte)itemCounts.length;
            }

            searchSlot(selected, kind, equipSlots[kind][selected] - 1, -1, 1);
        }

        // An unchanged slot means no item was found, so the slot empties: -1 going forward,
        // itemCounts.length going back. The next press then wraps the search around.
        if (old == equipSlots[kind][selected]) {
            if (direction > 0) {
                equipSlots[kind][selected] = -1;
            } else {
                equipSlots[kind][selected] = (byte)itemCounts.length;
            }
        }

        applyEquipment(kind, equipSlots[kind][selected], selected, 1);
    }

    private ItemListMenu buildItemGrid() {
        Image[] images = this.buildAvailableItemImages();
        ItemListMenu menu = new ItemListMenu(images, 0, 0, 2, 4);
        menu.cellWidth = 25;
        menu.cellHeight = 25;
        // values is the live itemCounts array, so counts shown in the grid follow inventory
        // changes.
        menu.values = itemCounts;
        menu.drawFrame = false;
        return menu;
    }

    public final void onMenuAction(Object menuObject, int action) {
        if (menuObject == healMenu) {
            switch (action) {
                case 0:
                    healMenu = null;
                    gameState = 11;
                    // Healing costs 30 coins; with fewer the menu closes with a message instead.
                    if (this.coinCount - 30 < 0) {
                        this.showMessage("\u771f\u9057\u61be\uff0c\u94b1\u4e0d\u591f\uff01", 2000);
                        return;
                    }

                    this.coinCount -= 30;

                    for(int member = 0; member < partyList.size(); ++member) {
                        byte kind = ((Actor)partyList.elementAt(member)).kind;
                        // hp[] is capped by maxHp[] here and in applyItemEffect. This raises
                        // every party member to that cap.
                        hp[kind] = maxHp[kind];
                        // The message call is inside the loop, so the same dialog is built once
                        // per member.
                        this.showMessage("\u5168\u5458\u751f\u547d\u503c\u52a0\u6ee1\uff01", 2000);
                    }

                    return;
                case 1:
                    healMenu = null;
                    gameState = 11;
                    break;
                default:
                    break;
            }
        } else if (menuObject == summonMenu) {
            switch (action) {
                case 0:
                    summonMenu = null;
                    gameState = 11;
                    // Summoning costs 50 coins, with the same refusal when short.
                    if (this.coinCount - 50 < 0) {
                        this.showMessage("\u54b1\u4eec\u8fd8\u771f\u82b1\u4e0d\u8d77\u8fd9\u94b1\uff01", 2000);
                        return;
                    }

                    this.coinCount -= 50;
                    // riding lets dismountMenu restore the normal 15x28 frames and a
                    // moveStep of 4. The transformation uses six loaded frames and a moveStep of
                    // 6.
                    riding = true;
                    player.frames = null;
                    player.frames = new Image[6];

                    for(int i = 0; i < 6; ++i) {
                        player.frames[i] = commonArchive.loadImage("/rr" + i + ".png");
                    }

                    player.moveStep = 6;
                    this.showMessage("50\u5757\u94b1\u6ca1\u4e86\uff01", 2000);
                    return;
                case 1:
                    summonMenu = null;
                    gameState = 11;
                    break;
                default:
                    break;
            }
        } else if (menuObject == dismountMenu) {
            switch (action) {
                case 0:
                    dismountMenu = null;
                    gameState = 11;
                    // Reverting happens only while riding is set. Otherwise choice 0 just
                    // closes the menu.
                    if (riding) {
                        // Normal frames are reloaded from /r0.i as 15x28 tiles.
                        player.frames = null;
                        if (player.frames == null) {
                            player.frames = splitImage(commonArchive.loadImage("/r0.i"), 15, 28, -1);
                        }

                        player.moveStep = 4;
                        riding = false;
                        return;
                    }
                    break;
                case 1:
                    dismountMenu = null;
                    gameState = 11;
                    break;
                default:
                    break;
            }
        } else {
            if (menuObject == this.resumeMenu) {
                if (action == 0) {
                    gameState = this.stateBeforePause;
                    this.battleTicking = true;
                    this.resumeMenu = null;
                    System.gc();
                    // Focus goes back to whichever panel was active when the game was hidden.
                    if (this.showingResults) {
                        if (this.resultPanel != null) {
                            this.resultPanel.focus();
                        }
                    } else if (gameState == 32 && this.targetSlot < 0) {
                        this.skillList.focus();
                    } else if (gameState == 22) {
                        this.memberPicker.focus();
                    } else if (gameState == 23) {
                        this.itemGrid.focus();
                    } else if (gameState == 19 && this.battleMenu != null && this.targetSlot < 0) {
                        this.battleMenu.focus();
                    }
                }
            } else {
                if (menuObject == gameMenu) {
                    switch (action) {
                        case 0:
                            // Status screen: portraits, equipment icons, panels and digits are
                            // loaded, and equipMenu gets the five slot positions.
                            statusImages[0] = commonArchive.loadImage("/role.i");
                            // Portraits are 16x15 cells indexed by member kind, and imageSets[1]
                            // re-orders them by party position.
                            imageSets[0] = splitImage(statusImages[0], 16, 15, -1);
                            imageSets[1] = new Image[partyList.size()];
                            imageSets[2] = splitImage(commonArchive.loadImage("/arm.i"), 16, 16, -1);

                            for(int i = 0; i < imageSets[1].length; ++i) {
                                imageSets[1][i] = imageSets[0][this.getPartyMember(i).kind];
                            }

                            statusImages[1] = commonArchive.loadImage("/mo.i");
                            statusImages[2] = commonArchive.loadImage("/st.i");
                            statusImages[3] = commonArchive.loadImage("/p.i");
                            numberImage = commonArchive.loadImage("/num.i");
                            Image[] images = new Image[5];
                            equipMenu = new ItemListMenu(images, 0, 0, 5, 1);
                            equipMenu.setCoordinates(slotX, slotY);
                            equipMenu.drawFrame = false;
                            equipMenu.iconSelect = true;
                            // equipMenu and imageSets[2] must both exist before this call,
                            // because loadEquipIcons reads both.
                            this.loadEquipIcons(0);
                            gameState = 20;
                            return;
                        case 1:
                            // Items only open when at least one usable item is owned.
                            if (!this.hasAvailableItem()) {
                                this.showMessage("\u6ca1\u6709\u4efb\u4f55\u7269\u54c1", 1500);
                                return;
                            }

                            if (this.imageSets[1] != null) {
                                this.imageSets[1] = null;
                                System.gc();
                            }

                            this.openItemScreen();
                            return;
                        case 2:
                            // Skill screen: portraits are rebuilt in party order before the list
                            // opens.
                            this.imageSets[0] = splitImage(commonArchive.loadImage("/role.i"), 16, 15, -1);
                            this.imageSets[1] = new Image[partyList.size()];

                            for(int i = 0; i < this.imageSets[1].length; ++i) {
                                this.imageSets[1][i] = this.imageSets[0][this.getPartyMember(i).kind];
                            }

                            this.openSkillList(0, 0);
                            return;
                        case 3:
                            // questIndex starts at 100, so QUEST_HINTS needs an entry at that
                            // index.
                            this.questHint = QUEST_HINTS[this.questIndex];
                            this.showMessage(this.questHint, 0);
                            return;
                        case 4:
                            this.previousState = 16;
                            this.openSystemMenu();
                            break;
                        default:
                            break;
                    }
                } else if (menuObject == systemMenu) {
                    switch (action) {
                        case 0:
                            // Continue closes the system menu and returns to the map.
                            systemMenu = null;
                            gameState = 11;
                            return;
                        case 1:
                            // Both menus are dropped after saving; saveGame's message dialog then
                            // falls back to state 11 when it closes, since neither menu remains.
                            saveGame();
                            systemMenu = null;
                            if (gameMenu != null) {
                                gameMenu = null;
                                return;
                            }
                            break;
                        case 2:
                            // Reload: leaveScene(1) clears the scene without the front end, then
                            // loadGame restores the save or, with none, starts a new game.
                            gameState = -1;
                            leaveScene(1);
                            loadGame(hasRecord);
                            return;
                        case 3:
                            // The sound line is built from soundLabel and the current setting.
                            soundMenu = new ItemListMenu(null, soundLabel, 0, 0, 1, 1, 70);
                            updateSoundLabel();
                            soundMenu.centerVertically();
                            gameState = 75;
                            return;
                        case 4:
                            // Return to main menu: leaveScene(0) reloads the front-end assets and
                            // sets state 101.
                            gameMenu = null;
                            System.gc();
                            this.leaveScene(0);
                            break;
                        default:
                            break;
                    }
                } else if (menuObject == soundMenu) {
                    switch (action) {
                        case 0:
                            // settings[0] toggles between 1 and another value, and the label is
                            // redrawn afterwards to show the new setting.
                            if (settings[0] == 1) {
                                setSound(false);
                            } else {
                                setSound(true);
                            }

                            updateSoundLabel();
                            break;
                        default:
                            break;
                    }
                } else if (menuObject == battleMenu) {
                    switch (action) {
                        case 0:
                            // Attack starts target selection; the hit itself begins when a target
                            // is confirmed in state 19.
                            this.selectFirstTarget();
                            return;
                        case 1:
                            this.openSkillList(this.partyReady[0], 1);
                            return;
                        case 2:
                            // Defend marks the front ready member for the defense bonus and ends
                            // its turn.
                            this.defendingMember = this.partyReady[0];
                            this.removeFrontUnit();
                            this.dropBattleMenus();
                            this.battleTicking = true;
                            return;
                        case 3:
                            if (!this.hasAvailableItem()) {
                                this.showMessage("\u6ca1\u6709\u4efb\u4f55\u7269\u54c1", 1500);
                                scriptState = 3;
                                gameState = 19;
                                return;
                            }

                            this.imageSets[1] = null;
                            System.gc();
                            this.openItemScreen();
                            return;
                        case 4:
                            // A roll of 0 to 84 fails, so fleeing succeeds about 15% of the time,
                            // and never while canEscape is false. A failure costs the member's
                            // turn.
                            int roll = Math.abs(random.nextInt() % 100);
                            if (roll >= 0 && roll < 85 || !this.canEscape) {
                                this.battleTicking = true;
                                this.showMessage("\u64a4\u9000\u5931\u8d25\uff01", 500);
                                scriptState = 3;
                                this.removeFrontUnit();
                                this.dropBattleMenus();
                                gameState = 19;
                                return;
                            }

                            // A successful escape ends the battle without results, reviving any
                            // fallen member with 1 hp.
                            this.clearBattle();
                            reviveParty();
                            this.effects.removeAllElements();
                            System.gc();
                            gameState = 11;
                            break;
                        default:
                            break;
                    }
                } else if (menuObject == itemGrid) {
                    // cellItems maps a menu cell to an item index, and -1 marks an empty cell. Items
                    // whose attribute 1 is 8 cannot be used from this menu.
                    if (cellItems[itemGrid.getSelectedIndex()] >= 0 && itemCounts[cellItems[itemGrid.getSelectedIndex()]] > 0) {
                        if (readItemField(cellItems[itemGrid.getSelectedIndex()], 1) == 8) {
                            return;
                        }

                        // Picking an item opens a list of party members to use it on.
                        this.memberNames = new String[partyList.size()];

                        for(int slot = 0; slot < partyList.size(); ++slot) {
                            Actor member = (Actor)partyList.elementAt(slot);
                            this.memberNames[slot] = member.label;
                        }

                        this.memberPicker = new ItemListMenu(null, this.memberNames, 54, 54, partyList.size(), 1, 63);
                        this.memberPicker.cellHeight = 20;
                        this.memberPicker.centerVertically();
                        gameState = 22;
                        return;
                    }
                } else if (menuObject == this.memberPicker) {
                    byte item = cellItems[this.itemGrid.getSelectedIndex()];
                    int member = this.memberPicker.getSelectedIndex();
                    // Attribute 1 selects the effect: 5 restores hp, 6 restores mp, and
                    // 7 restores both. Any other value consumes nothing.
                    if (item >= 0 && readItemField(item, 1) >= 5 && readItemField(item, 1) <= 7) {
                        if (readItemField(item, 1) == 5) {
                            applyItemEffect(member, item, 0);
                        } else if (readItemField(item, 1) == 6) {
                            applyItemEffect(member, item, 1);
                        } else if (readItemField(item, 1) == 7) {
                            applyItemEffect(member, item, 0);
                            applyItemEffect(member, item, 1);
                        }

                        // When the last copy is used, the cell empties and its icon is removed.
                        if (--itemCounts[item] <= 0) {
                            itemCounts[item] = 0;
                            cellItems[this.itemGrid.getSelectedIndex()] = -1;
                            itemGrid.icons[itemGrid.getSelectedIndex()] = null;
                            itemGrid.values = itemCounts;
                        }
                    }

                    if (this.memberPicker != null) {
                        this.memberPicker = null;
                        System.gc();
                    }

                    this.itemGrid.focus();
                    gameState = 23;
                }
            }
        }

    }

    private static void applyItemEffect(int memberIndex, int item, int mode) {
        byte kind = ((Actor)partyList.elementAt(memberIndex)).kind;
        // Mode 0 adds field 5 of the item to hp; any other mode adds field 6 to mp. Each is capped
        // at its maximum.
        if (mode == 0) {
            hp[kind] += readItemField(item, 5);
            if (hp[kind] > maxHp[kind]) {
                hp[kind] = maxHp[kind];
            }
        } else {
            mp[kind] += readItemField(item, 6);
            if (mp[kind] > maxMp[kind]) {
                mp[kind] = maxMp[kind];
            }
        }

    }

    private void computeDamage(int mode) {
        if (mode == 1) {
            // Mode 1 is an enemy attacking a party member; defense is 95 to 100 percent of
            // baseDefense.
            this.defenseRoll = this.baseDefense[fighters[this.attackedMember].kind] * (95 + Math.abs(random.nextInt()) % 6) / 100;
            if (this.attackedMember == this.defendingMember) {
                // This is a 25 percent bonus for the unit chosen with action 2 of battleMenu; 40
                // becomes 50. Because defendingMember is reset to -1 below, the bonus lasts for only
                // one enemy attack.
                this.defenseRoll = this.defenseRoll + this.defenseRoll / 4;
            }

            // The enemy hit is 100 or 101 percent of its attack.
            this.enemyHitRoll = enemies[this.enemyReady[0]].attack * (100 + Math.abs(random.nextInt()) % 2) / 100;
            this.partyDamage = this.enemyHitRoll - this.defenseRoll;
            // A hit that does not beat defense still deals 10 to 19.
            if (this.partyDamage <= 0) {
                this.partyDamage = Math.abs(random.nextInt() % 10) + 10;
            }

            this.defendingMember = -1;
        } else if (this.castingSkill) {
            // A skill's damage is its fixed field 3, with no rolls.
            this.damageAmount = readSkillField(this.skillId, 3);
        } else {
            // Attack is 100 to 105 percent of baseAttack and defense is 95 to 100 percent of the
            // target's defense. For example, 60 vs 20 gives 60..63 minus 19..20.
            this.attackPower = this.baseAttack[fighters[this.partyReady[0]].kind] * (100 + Math.abs(random.nextInt()) % 6) / 100;
            this.defensePower = enemies[this.targetSlot].defense * (95 + Math.abs(random.nextInt()) % 6) / 100;
            this.damageAmount = this.attackPower - this.defensePower;
            if (this.damageAmount <= 0) {
                this.damageAmount = Math.abs(random.nextInt() % 10) + 10;
            }
        }

    }

    /**
     * Damage comes from field 3 of the skill table when useDamage is set. Otherwise it is
     * computed from the attacker's and target's stats.
     */
    private void loadSkillEffect(int skill, boolean useDamage) {
        if (useDamage) {
            this.damageAmount = readSkillField(skill, 3);
        } else {
            this.computeDamage(0);
        }

        // The array is discarded first, so every case allocates it again and loads its frames
        // fresh.
        effectImages = null;
        switch (skill) {
            case 0:
                if (effectImages == null) {
                    effectImages = new Image[2];
                }

                if (effectImages[0] == null) {
                    effectImages[0] = commonArchive.loadImage("/mg01.i");
                }

                if (effectImages[1] == null) {
                    effectImages[1] = commonArchive.loadImage("/mg02.i");
                    return;
                }

                return;
            case 1:
                if (effectImages == null) {
                    effectImages = new Image[3];
                }

                if (effectImages[0] == null) {
                    effectImages[0] = commonArchive.loadImage("/mg00.i");
                }

                if (effectImages[1] == null) {
                    effectImages[1] = commonArchive.loadImage("/mg01.i");
                }

                if (effectImages[2] == null) {
                    effectImages[2] = commonArchive.loadImage("/mg02.i");
                    return;
                }
                break;
            case 2:
                if (effectImages == null) {
                    effectImages = new Image[1];
                }

                if (effectImages[0] == null) {
                    effectImages[0] = commonArchive.loadImage("/mg3.i");
                    return;
                }

                return;
            case 3:
                if (effectImages == null) {
                    effectImages = new Image[2];
                }

                if (effectImages[0] == null) {
                    effectImages[0] = commonArchive.loadImage("/mg41.i");
                }

                // Skill 3 loads its second frame plain on this first pass; the mirrored branch
                // runs only when an image is already present.
                if (this.castingSkill) {
                    Image raw;
                    Graphics g;
                    if (effectImages[1] == null) {
                        effectImages[1] = commonArchive.loadImage("/mg42.i");
                    } else {
                        raw = commonArchive.loadImage("/mg42.i");
                        if (effectImages[1] == null) {
                            effectImages[1] = DirectUtils.createImage(raw.getWidth(), raw.getHeight(), 0);
                        }

                        g = effectImages[1].getGraphics();
                        if (raw != null) {
                            drawTransformed(g, raw, 0, 0, transMirror);
                        }

                        System.gc();
                        return;
                    }
                }
                break;
            case 4:
                if (effectImages == null) {
                    effectImages = new Image[3];
                }

                if (effectImages[0] == null) {
                    effectImages[0] = commonArchive.loadImage("/mg01.i");
                }

                if (effectImages[1] == null) {
                    effectImages[1] = loadMirrored(commonArchive, "/mgh2.i", null);
                }

                if (effectImages[2] == null) {
                    effectImages[2] = commonArchive.loadImage("/mgh2.i");
                    return;
                }

                return;
            case 5:
                if (effectImages == null) {
                    effectImages = new Image[1];
                }

                if (effectImages[0] == null) {
                    effectImages[0] = commonArchive.loadImage("/mg6.i");
                    return;
                }

                return;
            case 6:
                if (effectImages == null) {
                    effectImages = new Image[2];
                }

                if (effectImages[0] == null) {
                    effectImages[0] = commonArchive.loadImage("/mg7.i");
                }

                if (effectImages[1] == null) {
                    effectImages[1] = commonArchive.loadImage("/mg71.i");
                }

                // Skill 6's trail starts 6 px apart horizontally, with the vertical values tracing
                // one wave of height 30.
                for(int i = 0; i < this.effectXs.length; ++i) {
                    this.effectXs[i] = i * 6;
                }

                this.effectYs = new int[]{0, 15, 26, 30, 26, 15, 0, -15, -26, -30, -26, -15};
                return;
            case 7:
                if (effectImages == null) {
                    effectImages = new Image[2];
                }

                if (effectImages[0] == null) {
                    effectImages[0] = loadMirrored(commonArchive, "/mgh2.i", null);
                }

                if (effectImages[1] == null) {
                    effectImages[1] = commonArchive.loadImage("/mgh2.i");
                    return;
                }

                return;
            case 8:
                if (effectImages == null) {
                    effectImages = new Image[2];
                }

                if (effectImages[0] == null) {
                    effectImages[0] = loadMirrored(commonArchive, "/mgh2.i", null);
                }

                if (effectImages[1] == null) {
                    effectImages[1] = commonArchive.loadImage("/mgh2.i");
                    return;
                }

                return;
            case 9:
                if (effectImages == null) {
                    effectImages = new Image[1];
                }

                if (effectImages[0] == null) {
                    effectImages[0] = commonArchive.loadImage("/mg9.i");
                    return;
                }

                return;
            case 10:
                if (effectImages == null) {
                    effectImages = new Image[2];
                }

                // In practice castingSkill is already set here, because the caller starts mode 58
                // before loading the effect.
                if (this.castingSkill) {
                    if (effectImages[0] == null) {
                        effectImages[0] = commonArchive.loadImage("/mg81.i");
                    }

                    if (effectImages[1] == null) {
                        effectImages[1] = commonArchive.loadImage("/mg82.i");
                        return;
                    }
                } else {
                    // When no skill is being cast, both images are drawn into new blank images with
                    // transMirror instead of being used directly.
                    Image raw = commonArchive.loadImage("/mg81.i");
                    if (effectImages[0] == null) {
                        effectImages[0] = DirectUtils.createImage(raw.getWidth(), raw.getHeight(), 0);
                    }

                    if (raw != null) {
                        drawTransformed(effectImages[0].getGraphics(), raw, 0, 0, transMirror);
                    }

                    Image raw1 = commonArchive.loadImage("/mg82.i");
                    if (effectImages[1] == null) {
                        effectImages[1] = DirectUtils.createImage(raw1.getWidth(), raw1.getHeight(), 0);
                    }

                    if (raw1 != null) {
                        drawTransformed(effectImages[1].getGraphics(), raw1, 0, 0, transMirror);
                    }
                }

                return;
            case 11:
                if (effectImages == null) {
                    effectImages = new Image[1];
                }

                if (effectImages[0] == null) {
                    effectImages[0] = commonArchive.loadImage("/mg11.i");
                    return;
                }

                return;
            case 12:
                if (effectImages == null) {
                    effectImages = new Image[1];
                }

                if (effectImages[0] == null) {
                    effectImages[0] = commonArchive.loadImage("/mg12.i");
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void startBattleMode(int mode) {
        // The current frame is flushed before the mode changes.
        repaintNow();
        battleMode = mode;
        // Every mode starts counting from tick 0 with ticking on; -1 from startBattle only does
        // this.
        this.battleTick = 0;
        this.battleTicking = true;
        switch (mode) {
            case 52:
                this.areaSkill = false;
                this.partyAttacking = true;
                this.computeDamage(0);
                this.animStartX = this.slotOffsetX[this.partyReady[0]];
                this.animStartY = this.slotOffsetY[this.partyReady[0]];
                // Lunge offset is attacker slot minus target slot: slot 0 (24, -12) attacking slot
                // 2 (-24, 12) gives (48, -24).
                this.animDeltaX = this.slotOffsetX[this.partyReady[0]] - this.slotOffsetX[this.targetSlot];
                this.animDeltaY = this.slotOffsetY[this.partyReady[0]] - this.slotOffsetY[this.targetSlot];
                return;
            case 53:
                this.showingDamage = true;
                return;
            case 54:
                this.showingDamage = false;
                this.partyAttacking = false;
                this.dropBattleMenus();

                for(int i = 0; i < fighters.length; ++i) {
                    fighters[i].showBubble = false;
                }

                gameState = 19;
                enemyAttacking = true;
                // partyStanding[0] holds a count and the entries follow from index 1, so this
                // picks one of entries 1..count at random. A count of 0 makes the modulo throw
                // ArithmeticException, so this mode must only be entered while the count is
                // positive.
                this.attackedMember = this.partyStanding[Math.abs(random.nextInt() % this.partyStanding[0]) + 1];
                this.computeDamage(1);
                this.animStartX = this.slotOffsetX[this.enemyReady[0]];
                this.animStartY = this.slotOffsetY[this.enemyReady[0]];
                this.animDeltaX = this.slotOffsetX[this.attackedMember] - this.slotOffsetX[this.enemyReady[0]];
                this.animDeltaY = this.slotOffsetY[this.attackedMember] - this.slotOffsetY[this.enemyReady[0]];
                return;
            case 55:
                // Modes 55 to 61 other than 58 only return here, and mode 55 also sets
                // showingPartyDamage.
                showingPartyDamage = true;
            case 56:
            case 57:
            case 59:
            case 60:
            case 61:
            default:
                return;
            case 58:
                this.castingSkill = true;
                // This is like mode 52, but it starts at the base position, raised by 5 pixels,
                // and marks a skill as being cast.
                this.animStartX = this.partyBaseX + this.slotOffsetX[this.partyReady[0]];
                this.animStartY = this.partyBaseY - 5 + this.slotOffsetY[this.partyReady[0]];
                this.animDeltaX = this.slotOffsetX[this.partyReady[0]] - this.slotOffsetX[this.targetSlot];
                this.animDeltaY = this.slotOffsetY[this.partyReady[0]] - this.slotOffsetY[this.targetSlot];
        }
    }

    private void repaintNow() {
        this.repaint();
        this.serviceRepaints();
    }

    private static boolean isMenuMode() {
        // True when no attack, damage or skill animation is running, so a charged member may get a
        // menu or an enemy may begin an attack.
        return battleMode != 53 && battleMode != 52 && battleMode != 58 && battleMode != 54 && battleMode != 55;
    }

    private void updateBattle() {
        int i;
        Actor actor;
        for (i = 0; i < fighters.length; i++) {

            actor = fighters[i];
            byte kind = actor.kind;
            // Defeated members stop charging. Charge is per kind, while partyReady stores the
            // fighter slot.
            if (!actor.defeated && partyCharge[kind] < chargeMax[kind]) {
                partyCharge[kind] += chargeSpeed[kind];
                if (partyCharge[kind] >= chargeMax[kind]) {

                    partyCharge[kind] = chargeMax[kind];
                    // partyReady is a FIFO of ready slots and partyReadyCount is its last used
                    // index, -1 when empty. A slot is queued once per fill because its charge
                    // stops growing at the cap.
                    partyReady[++partyReadyCount] = i;
                }
            }
        }

        // The front ready member gets its menu once; canAct stays false until its turn resolves.
        if (partyReady[0] >= 0 && canAct[fighters[partyReady[0]].kind] && isMenuMode()) {
            canAct[fighters[partyReady[0]].kind] = false;
            fighters[partyReady[0]].showBubble = true;
            initFightMenu();
        }
        for (i = 0; i < enemies.length; i++) {
            if (!(actor = enemies[i]).defeated && enemyCharge[i] < actor.chargeMax) {
                enemyCharge[i] += actor.chargeSpeed;
                if (enemyCharge[i] >= actor.chargeMax) {
                    enemyCharge[i] = actor.chargeMax;
                    enemyReady[++enemyReadyCount] = i;
                }
            }
        }
        // A queued enemy attacks as soon as no animation runs, cancelling any target the player
        // was choosing.
        if (enemyReadyCount >= 0 && isMenuMode()) {
            if (targetSlot != -1) {
                clearSelection(targetingAllies);
            }
            startBattleMode(54);
        }
        battleTick++;
        // battleTick counts ticks since the last finishBattleMode. Each mode fires its state on a fixed
        // tick; for example, mode 52 starts the effect at tick 5 and ends after tick 8.
        switch (battleMode) {
            case 52:
                if (battleTick == 5) {
                    fighters[partyReady[0]].setEffect(0, 600);
                }
                if (battleTick > 8) {
                    finishBattleMode(52);
                }
                break;
            case 51:
                finishBattleMode(51);
                break;
            case 53:
                if (battleTick == 3) {
                    finishBattleMode(53);
                }
                break;
            case 54:
                if (battleTick > 11) {
                    finishBattleMode(54);
                }
                break;
            case 55:
                if (battleTick == 3) {
                    finishBattleMode(55);
                }
                break;
            case 57:
                finishBattleMode(57);
                break;
        }
        // While castingSkill is set, finishBattleMode does not reset battleTick, so effect timing runs on from
        // the mode that started it.
        if (castingSkill) {
            switch (skillId) {

                case 10:
                    // Skill 10 adds a new emitter of falling particles every tick until tick 15.
                    if (battleTick > 15) {
                        finishBattleMode(58);
                        break;
                    }
                    if (effectImages == null) {
                        break;
                    }
                    ParticleEmitter emitter = new ParticleEmitter(effectImages, 10);
                    for (i = 0; i < 10; i++) {
                        emitter.spawn(i, Math.abs(random.nextInt() % screenWidth), -20, -15, 15, 15);
                    }
                    effects.addElement(emitter);
                    break;
                case 11:
                    // Skill 11 adds a small emitter over the target each tick until tick 15.
                    if (battleTick > 15) {
                        finishBattleMode(58);
                        break;
                    }
                    if (effectImages[0] == null) {
                        break;
                    }
                    emitter =
                            new ParticleEmitter(effectImages[0], 5);
                    for (i = 0; i < 5; i++) {
                        emitter.spawn(i, enemyBaseX + slotOffsetX[targetSlot]+Math.abs(random.nextInt() % 25) , enemyBaseY + slotOffsetY[targetSlot]+Math.abs(random.nextInt() % 20), 0, -10, 10);
                    }
                    effects.addElement(emitter);

                    break;
                case 12:
                    // Skill 12 spawns its one emitter at tick 1 and ends after tick 10.
                    if (battleTick == 1) {
                        if (effectImages[0] == null) {
                            break;
                        }
                        emitter = new ParticleEmitter(effectImages[0], 20);
                        for (i = 0; i < 20; i++) {
                            emitter.spawn(i, partyBaseX + slotOffsetX[partyReady[0]], partyBaseY + slotOffsetY[partyReady[0]], -1 * Math.abs(random.nextInt() % 10), random.nextInt() % 10, 20);
                        }
                        effects.addElement(emitter);

                    }
                    if (battleTick > 10) {
                        finishBattleMode(58);
                    }
                    break;
            }
        }
        repaintNow();
    }

    private void finishBattleMode(int state) {
        // Setting battleMode to -1 stops updateBattle from firing the same state again on the next
        // tick.
        battleMode = -1;
        if (!castingSkill) {
            battleTick = 0;
        }
        switch (state) {

            case 51:
                inputLocked = false;
                break;
            // A plain attack moves on to the damage display (53); a skill's own timing leads there
            // through 58 instead.
            case 52:
                partyAttacking = false;
                fighters[partyReady[0]].effectImage = null;
                fighters[partyReady[0]].effectActive = false;
                if (!castingSkill) {
                    startBattleMode(53);
                }
                break;
            case 53:
                showingDamage = false;
                effectsDone = false;
                if (castingSkill) {
                    castingSkill = false;
                }
                int i = 0;
                boolean fell = false;
                Actor[] targets = enemies;
                int target = targetSlot;
                // An ally-targeting skill heals by damageAmount.
                if (targetingAllies) {
                    targets = fighters;
                    for (i = 0; i < fighters.length; i++) {
                        if (fighters[i].defeated) {
                            continue;
                        }
                        // skillId 0 applies only to targetSlot; other types apply to every
                        // kind not defeated. The value is raised and capped at maxHp.
                        if (skillId == 0) {
                            i = targetSlot;
                        }
                        byte kind = fighters[i].kind;
                        hp[kind] += damageAmount;
                        if (hp[kind] > maxHp[kind]) {
                            hp[kind] = maxHp[kind];
                        }
                        if (skillId == 0) {
                            break;
                        }
                    }
                } else {
                    for (i = 0; i < enemies.length; i++) {
                        if (enemies[i].defeated) {
                            continue;
                        }
                        if (areaSkill) {
                            targetSlot = i;
                        }
                        // When hp drops to 0 or below, the target is defeated and removed from
                        // both enemy lists.
                        enemies[targetSlot].hp -= damageAmount;
                        if (enemies[targetSlot].hp <= 0) {
                            enemies[targetSlot].defeated = true;
                            // enemiesStanding[0] counts enemies not yet defeated, and entries
                            // 1..count+1 list their slots. When the count reaches 0 the battle
                            // ends at once through state 60, skipping the queue updates below.
                            enemiesStanding[0]--;
                            if (enemiesStanding[0] <= 0) {
                                spawnEffect(enemyBaseX + slotOffsetX[targetSlot] + enemies[targetSlot].frameWidth / 2, enemyBaseY + slotOffsetY[targetSlot] + enemies[targetSlot].frameHeight / 2, 40, 20, true);
                                finishBattleMode(60);
                                return;
                            }
                            int found = -1;
                            // The defeated enemy is dropped from the ready queue so it never takes
                            // a turn.
                            for (int j = 0; j <= enemyReadyCount; j++) {
                                if (enemyReady[j] == targetSlot) {
                                    found = j;
                                    break;
                                }
                            }
                            if (found >= 0) {
                                for (int j = found; j < enemyReadyCount; j++) {
                                    enemyReady[j] = enemyReady[j + 1];
                                }
                                enemyReady[enemyReadyCount] = -1;
                                enemyReadyCount--;
                            }
                            spawnEffect(enemyBaseX + slotOffsetX[targetSlot] + enemies[targetSlot].frameWidth / 2, enemyBaseY + slotOffsetY[targetSlot] + enemies[targetSlot].frameHeight / 2, 40, 20, true);
                            found = -1;
                            for (int j = 1; j <= enemiesStanding[0] + 1; j++) {
                                if (enemiesStanding[j] == targetSlot) {
                                    found = j;
                                    break;
                                }
                            }
                            if (found >= 0) {
                                for (int j = found; j < enemiesStanding[0] + 1; j++) {
                                    enemiesStanding[j] = enemiesStanding[j + 1];
                                }
                            }
                            enemiesStanding[enemiesStanding[0] + 1] = -1;
                            fell = true;
                        }
                        if (!areaSkill) {
                            break;
                        }
                    }
                }
                // The front member is popped unless the original target was already at 0 hp or
                // below before this action and none fell now; partyReadyCount drops either way.
                if ((targets[target].hp <= 0) && !fell) {

                } else {
                    // This pops the head of the ready queue and restarts its charge from 0.
                    fighters[partyReady[0]].showBubble = false;
                    partyCharge[fighters[partyReady[0]].kind] = 0;
                    for (i = 0; i < partyReadyCount; i++) {
                        partyReady[i] = partyReady[i + 1];
                    }
                    partyReady[partyReadyCount] = -1;
                }
                // partyReadyCount is decremented on both branches.
                partyReadyCount--;
                targetSlot = -1;
                // Every standing member may open a menu again.
                for (i = 0; i < fighters.length; i++) {
                    if (fighters[i].defeated) {
                        continue;
                    }
                    canAct[fighters[i].kind] = true;
                }
                targetingAllies = false;
                inputLocked = false;
                break;
            case 54:
                System.gc();
                // After the enemy lunge, mode 55 shows the damage number.
                enemyAttacking = false;
                startBattleMode(55);
                break;
            case 55:
                // An enemy's negative mp is raised to 0.
                if (enemies[enemyReady[0]].mp < 0) {
                    enemies[enemyReady[0]].mp = 0;
                }
                showingPartyDamage = false;
                byte attackedKind = fighters[attackedMember].kind;
                hp[attackedKind] -= partyDamage;
                fell = false;
                // Only a result below 0 marks the member defeated; hp landing exactly on 0 leaves
                // them standing.
                if (hp[attackedKind] < 0) {
                    hp[attackedKind] = 0;
                    fighters[attackedMember].defeated = true;
                    // partyStanding mirrors enemiesStanding: [0] is the count of standing units and
                    // the rest are their slots. When all are down the battle ends through state
                    // 60.
                    partyStanding[0]--;
                    inputLocked = true;

                    dropBattleMenus();

                    inputLocked = false;
                    if (partyStanding[0] <= 0) {
                        partyStanding[0] = 0;
                        finishBattleMode(60);
                        return;
                    }
                    int found = -1;
                    for (i = 0; i <= partyReadyCount; i++) {
                        if (partyReady[i] == attackedMember) {
                            found = i;
                            break;
                        }
                    }

                    if (found >= 0) {

                        for (i = found; i < partyReadyCount; i++) {

                            partyReady[i] = partyReady[i + 1];
                        }
                        partyReady[partyReadyCount] = -1;
                        partyReadyCount--;
                    }
                    found = -1;
                    for (i = 1; i <= partyStanding[0] + 1; i++) {
                        if (partyStanding[i] == attackedMember) {
                            found = i;
                            break;
                        }
                    }
                    if (found >= 0) {
                        for (i = found; i < partyStanding[0] + 1; i++) {
                            partyStanding[i] = partyStanding[i + 1];
                        }
                    }
                    partyStanding[partyStanding[0] + 1] = -1;

                    fell = true;
                }
                // This branch is taken on every path, since hp was clamped to 0 above. It pops
                // the acting enemy and resets its charge.
                if (hp[attackedKind] >= 0 || fell) {

                    enemies[enemyReady[0]].showBubble = false;
                    enemyCharge[enemyReady[0]] = 0;
                    for (i = 0; i < enemyReadyCount; i++) {
                        enemyReady[i] = enemyReady[i + 1];
                    }
                    enemyReady[enemyReadyCount] = -1;
                    enemyReadyCount--;
                }
                // Every standing member may act again after the enemy's turn.
                for (i = 0; i < fighters.length; i++) {
                    if (fighters[i].defeated) {
                        continue;
                    }
                    canAct[fighters[i].kind] = true;
                }
                attackedMember = -1;
                inputLocked = false;
                break;
            case 57:
                // Battle end: the touched object's winScript or removal decides what follows on
                // the map.
                battleWon = true;
                canEscape = true;
                effects.removeAllElements();
                // A partyStanding[0] above 0 means someone is still standing; otherwise
                // openReviveMenu runs after the battle state is torn down.
                if (partyStanding[0] > 0) {
                    // If the touched object has a winScript, it runs while scriptedBattle is set; without
                    // one the object is removed.
                    if (touchedId >= 0 && findObject(touchedId).winScript != null) {
                        if (scriptedBattle) {
                            loadScript(sceneArchive, findObject(touchedId).winScript);
                        }
                    } else {
                        removeObject(touchedId);
                    }
                    scriptedBattle = false;
                    gameState = 11;
                    reviveParty();
                    clearBattle();
                    stepsSinceBattle = 0;
                    inputLocked = false;
                    break;
                }
                reviveParty();
                clearBattle();
                stepsSinceBattle = 0;
                gameState = 11;
                inputLocked = false;
                openReviveMenu();
                break;
            case 58:
                // A skill animation has ended; its images are freed and mode 53 applies and shows
                // the damage.
                castingSkill = false;
                effectsDone = true;
                if (effectImages != null) {
                    for (int j = 0; j < effectImages.length; j++) {
                        effectImages[j] = null;
                    }
                }
                System.gc();
                startBattleMode(53);
                break;

            case 60:
                inputLocked = true;
                // Ticking stops and the results countdown in run takes over.
                battleTicking = false;
                showingResults = true;
                if (partyStanding[0] > 0) {
                    int totalXp = 0;
                    for (i = 0; i < enemies.length; i++) {
                        totalXp += enemies[i].attack;
                    }
                    // totalXp keeps 95 to 100 percent of the summed enemy attack and is then
                    // divided by 3. For example, a sum of 90 with a roll of 97 gives 90*97/100 =
                    // 87, then 87/3 = 29.
                    totalXp = totalXp * (95 + Math.abs(random.nextInt()) % 6) / 100;
                    totalXp /= 3;
                    // resultLines holds one drop line plus one XP line per fighter, so partyList
                    // must have at least as many entries as fighters.
                    resultLines = new String[partyList.size() + 1];
                    // About one battle in three gives 10 coins; otherwise an item drops.
                    if (Math.abs(random.nextInt()) % 3 == 1) {
                        int range = 0;
                        for (i = 0; i < fighters.length; i++) {
                            range = fighters[i].attack / 2;

                        }
                        // If range/6 were 0 the modulo below would throw ArithmeticException; setting
                        // range to 6 gives a divisor of 1.
                        if (range / 6 <= 0) {
                            range = 6;
                        }
                        i = Math.abs(random.nextInt() % (range / 6));
                        addCoins(10, false);
                        resultLines[0] = "得到金币：10";
                    } else {
                        // The base roll picks 0 to 28; in about two cases of three it is replaced
                        // by an item from 21 to 26.
                        int item = Math.abs(random.nextInt() % (itemCounts.length - 2));
                        if (Math.abs(random.nextInt() % 3) != 1) {
                            item = 21 + Math.abs(random.nextInt() % 6);
                        }
                        itemCounts[item]++;
                        resultLines[0] = new StringBuffer().append("得到：").append(itemNames[item]).toString();
                    }

                    // With one fighter the XP line omits the name.
                    if (fighters.length == 1) {
                        resultLines[1] = new StringBuffer().append("经验：+").append(totalXp).toString();
                    } else {
                        for (i = 0; i < fighters.length; i++) {
                            resultLines[i + 1] = new StringBuffer().append(fighters[i].label).append(" ").append("经验：").append("+").append(totalXp).toString();
                        }
                    }
                    Vector levelUps = new Vector();
                    for (i = 0; i < fighters.length; i++) {
                        byte kind = fighters[i].kind;
                        exp[kind] += totalXp;
                        // oldLevel holds the level before upgrade so that a rise can be reported.
                        int oldLevel = level[kind];
                        // At most one level per battle, even if the new exp passes several
                        // thresholds.
                        if (exp[kind] >= getNextExp(kind)) {
                            levelUp(kind);
                        }
                        String prefix = "";
                        if (oldLevel < level[kind]) {
                            if (fighters.length > 1) {
                                prefix = new StringBuffer().append(fighters[i].label).append(" ").toString();
                            }
                            levelUps.addElement(new StringBuffer().append(prefix).append("升级至：").append(level[kind]).toString());
                        }
                    }
                    // 10 frames of results, or 20 when there are level-up lines as well.
                    resultTimer = 10;
                    if (levelUps.size() > 0) {
                        levelUpLines = new String[levelUps.size()];
                        for (i = 0; i < levelUps.size(); i++) {
                            levelUpLines[i] = (String) levelUps.elementAt(i);
                        }
                        resultTimer = 20;
                    }
                } else {
                    // A loss shows one line for 10 frames; finishBattleMode(57) then opens the
                    // revive menu because no one stands.
                    battleWon = false;
                    resultTimer = 10;
                }
                inputLocked = false;
                break;
        }
        System.gc();
    }

    private static void reviveParty() {
        // Every party member is revived, and any hp of 0 or less is lifted to 1.
        for (int i = 0; i < partyList.size(); i++) {
            Actor member = getPartyMember(i);
            member.defeated = false;
            if (hp[member.kind] <= 0) {
                hp[member.kind] = 1;
            }
        }
    }

    private void playFieldMusic() {
        // This switches music by stopping battleMusic and starting bgm; playBattleMusic does the
        // reverse. Each needs the player it starts to be non-null.
        if (battleMusic != null) {
            battleMusic.stop();
        }
        bgm.play(false);

    }

    private void playBattleMusic() {
        if (bgm != null) {
            bgm.stop();
        }
        battleMusic.play(false);
    }

    private void dropBattleMenus() {

        // Dropping these stops any battle input panel from painting or taking keys.
        skillList = null;
        itemGrid = null;
        memberPicker = null;
        battleMenu = null;
        System.gc();
    }

    private void clearBattle() {
        int i = 0;
        // Enemy images are released before enemies is set to null below, so this order must be
        // kept.
        for (i = 0; i < enemies.length; i++) {
            // Enemy images are released by resource name, so the next battle reloads them.
            releaseImage(enemies[i].resourcePath);
        }
        showingResults = false;
        battleStatus = 0;
        resultPanel = null;
        battleMenu = null;
        skillList = null;
        hpBarImage = null;
        partyReady = null;
        enemyReady = null;
        partyStanding = null;
        enemiesStanding = null;
        canAct = null;
        levelUpLines = null;
        defendingMember = -1;
        partyReadyCount = -1;
        enemyReadyCount = -1;
        targetSlot = -1;
        attackedMember = -1;
        enemies = null;
        fighters = null;
        System.gc();
        playFieldMusic();
    }

    private void moveHeroByKeys() {
        // Only the four two-flag combinations move: up-left 5, up-right 6, down-left 7, down-right
        // 8, matching directionFromName.
        if (upHeld && leftHeld) {
            stepHero(5);
            return;
        }
        if (upHeld && rightHeld) {
            stepHero(6);
            return;
        }
        if (downHeld && leftHeld) {
            stepHero(7);
            return;
        }
        if (downHeld && rightHeld) {
            stepHero(8);
            return;
        }
    }

    private void drawMap(Graphics g) {
        // Adding the whole-tile part back leaves the sub-tile remainder: cameraY -37 with 16-px
        // tiles gives -5, so the buffer is drawn 5 px up.
        int offsetY =
                cameraY + Math.abs(cameraY / tileHeight * tileHeight);
        int x =
                cameraX + Math.abs(cameraX / tileWidth * tileWidth);

        drawImageAt(g, mapBuffer, x, offsetY);
    }

    private void redrawMapFull() {
        Graphics g;
        int i;

        g = mapBuffer.getGraphics();
        // The buffer is cleared first so cells outside the map stay background.
        g.setColor(backgroundColor);
        g.fillRect(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());
        int startCol = firstVisibleCol();
        int startRow = firstVisibleRow();

        int ncol = visibleCols();
        int nrow = getVisibleRows();

        for (i = startRow; i < startRow + nrow; i++)
        {
            for (int j = startCol; j < startCol + ncol; j++) {
                drawTile(g, j, i, startCol, startRow);
            }
        }

        // The buffer now shows this cell at its top-left, which scrollMap compares against.
        cameraCol = startCol;
        cameraRow = startRow;
    }

    private void scrollMap() {
        if (firstDraw) {
            redrawMapFull();
            firstDraw = false;
            return;
        }
        int startX = firstVisibleCol();
        int startY = firstVisibleRow();
        int ncol = visibleCols();
        int nrow = getVisibleRows();
        Graphics g;
        Graphics rowGraphics;
        int endX = 0, endY = 0;
        int i = startY;

        // The first visible cell is unchanged, so the buffer is still valid.
        if (cameraCol == startX && cameraRow == startY) {
            return;
        }
        endY = startY + nrow - 1;
        endX = startX + ncol - 1;
        g = mapBuffer.getGraphics();
        rowGraphics = rowBuffer.getGraphics();
        rowGraphics.setColor(backgroundColor);

        // scrolled along one axis only
        if (cameraCol == startX || cameraRow == startY) {
            endY = startY + nrow - 1;
            endX = startX + ncol - 1;
            // A smaller cameraCol means the view moved to higher columns: the buffer shifts one
            // tile left and the new rightmost column is drawn.
            if (cameraCol < startX) {
                drawImageAt(g, mapBuffer, -tileWidth, 0);
                for (i = startY; i < startY + nrow; i++) {
                    drawTile(g, endX, i, startX, startY);
                }

                cameraCol = startX;
                return;
            } else if (cameraCol > startX) {
                for (int j = viewRows; j >= 0; j--) {
                    rowGraphics.fillRect(0, 0, rowBuffer.getWidth(), rowBuffer.getHeight());
                    drawImageAt(rowGraphics, mapBuffer, 0, -j * tileHeight);
                    drawImageAt(g, rowBuffer, tileWidth, j * tileHeight);
                }
                for (i = startY; i < startY + nrow; i++)
                {
                    drawTile(g, startX, i, startX, startY);
                }

                cameraCol = startX;
                return;
            } else if (cameraRow < startY) {
                drawImageAt(g, mapBuffer, 0, -tileHeight);
                for (i = startX; i < startX + ncol; i++)
                {
                    drawTile(g, i, endY, startX, startY);
                }
                cameraRow = startY;
                return;
            } else if (cameraRow > startY) {
                for (int j = viewRows; j >= 0; j--) {
                    rowGraphics.fillRect(0, 0, rowBuffer.getWidth(), rowBuffer.getHeight());
                    drawImageAt(rowGraphics, mapBuffer, 0, -j * tileHeight);
                    drawImageAt(g, rowBuffer, 0, (j + 1) * tileHeight);
                }
                for (i = startX; i < startX + ncol; i++)
                {
                    drawTile(g, i, startY, startX, startY);
                }
                cameraRow = startY;
                return;
            }
        }
        // scrolled along both axes
        if (cameraCol > startX && cameraRow > startY) {
            for (int j = viewRows - 1; j >= 0; j--) {
                rowGraphics.fillRect(0, 0, rowBuffer.getWidth(), rowBuffer.getHeight());
                drawImageAt(rowGraphics, mapBuffer, 0, -j * tileHeight);
                drawImageAt(g, rowBuffer, tileWidth, (j + 1) * tileHeight);
            }
            for (i = startY; i < startY + nrow; i++)
            {
                drawTile(g, startX, i, startX, startY);
            }
            for (i = startX + 1; i < startX + ncol; i++)
            {
                drawTile(g, i, startY, startX, startY);
            }
        } else if (cameraCol < startX && cameraRow > startY) {
            for (int j = viewRows - 1; j >= 0; j--) {
                rowGraphics.fillRect(0, 0, rowBuffer.getWidth(), rowBuffer.getHeight());
                drawImageAt(rowGraphics, mapBuffer, -tileWidth, -j * tileHeight);
                drawImageAt(g, rowBuffer, 0, (j + 1) * tileHeight);
            }
            for (i = startY + 1; i < startY + nrow; i++)
            {
                drawTile(g, endX, i, startX, startY);
            }
            for (i = startX; i < startX + ncol; i++)
            {
                drawTile(g, i, startY, startX, startY);
            }
        } else if (cameraCol > startX && cameraRow < startY) {
            drawImageAt(g, mapBuffer, tileWidth, -tileHeight);
            for (i = startY; i < startY + nrow; i++)
            {
                drawTile(g, startX, i, startX, startY);
            }
            for (i = startX + 1; i < startX + ncol; i++)
            {
                drawTile(g, i, endY, startX, startY);
            }
        } else if (cameraCol < startX && cameraRow < startY) {
            drawImageAt(g, mapBuffer, -tileWidth, -tileHeight);
            for (i = startY; i < startY + nrow; i++)
            {
                drawTile(g, endX, i, startX, startY);
            }
            for (i = startX; i < startX + ncol - 1; i++)
            {
                drawTile(g, i, endY, startX, startY);
            }
        }
        cameraCol = startX;
        cameraRow = startY;
    }

    private void drawTile(Graphics g, int cameraCol, int cameraRow, int startX, int startY)
    {
        // Cells outside the map are left as they are in the buffer.
        if (cameraCol >= mapWidth || cameraRow >= mapHeight || cameraCol < 0 || cameraRow < 0) {
            return;
        }
        g.setColor(backgroundColor);
        // The cell is cleared before drawing, since tiles may have transparent parts.
        g.fillRect((cameraCol - startX) * tileWidth, (cameraRow - startY) * tileHeight, tileWidth, tileHeight);
        // layer 0 then layer 1; tile ids are 1-based
        if (getTileByte(cameraCol, cameraRow, 0) != 0) {
            drawImageAt(g, tileImages[getTileByte(cameraCol, cameraRow, 0) - 1], (cameraCol - startX) * tileWidth, (cameraRow - startY) * tileHeight);
        }
        if (getTileByte(cameraCol, cameraRow, 1) > 0) {
            drawImageAt(g, tileImages[getTileByte(cameraCol, cameraRow, 1) - 1], (cameraCol - startX) * tileWidth, (cameraRow - startY) * tileHeight);
        }
    }

    public static void drawImageAt(Graphics g, Image image, int x, int y) {
        if (image != null) {
            // Null images are skipped; anchor 0x14 is TOP | LEFT.
            g.drawImage(image, x, y, 0x14);
        }
    }
    
    public final void paint(final Graphics graphics) {
        graphics.setFont(GameCanvas.font);
        switch (GameCanvas.gameState) {
            case 11:
            case 12:
            case 14:
            case 15:
            case 16:
            case 18:
            case 20:
            case 22:
            case 23:
            case 37:
            case 75:
            case 120:
            case 121:
            case 122:
            case 124:
            case 125: {
                // Item and picker screens opened from battle skip the map layer; their battle
                // background is painted below.
                if ((GameCanvas.gameState == 23 || GameCanvas.gameState == 22) && this.previousState != 16) {
                    break;
                }
                try {
                    if (this.tileWidth != 0 && this.tileHeight != 0 && GameCanvas.gameState != 9) {
                        // The buffer is brought up to date before it is drawn.
                        this.scrollMap();
                        this.drawMap(graphics);
                        // The first spriteCount entries of spriteImages, spriteX and spriteY are drawn,
                        // shifted by the scroll. spriteCount must stay within spriteCapacity, the length
                        // of those arrays.
                        for (int i = 0; i < this.spriteCount; ++i) {
                            drawImageAt(graphics, GameCanvas.spriteImages[i], GameCanvas.spriteX[i] + this.scrollX, GameCanvas.spriteY[i] + this.scrollY);
                        }
                        if (this.hasArcs) {
                            // Arcs are drawn last to first, so entry 0 ends up on top.
                            for (int i = this.arcLeft.length - 1; i >= 0; --i) {
                                graphics.setColor(this.arcColors[i]);
                                graphics.fillArc(this.arcLeft[i] + GameCanvas.cameraX, this.arcTop[i] + GameCanvas.cameraY, this.arcWidth[i], this.arcHeight[i], 0, 180);
                            }
                            if (this.hasExtraArc) {
                                graphics.setColor(0);
                                graphics.fillArc(this.arcX + GameCanvas.cameraX, this.arcY + GameCanvas.cameraY, this.extraArcWidth, this.extraArcHeight, 0, 180);
                            }
                        }
                        // While flashIndex is below flashFrames, every odd animTick fills the screen
                        // with textColor. flashIndex grows once per paint, so the flash lasts
                        // flashFrames paints.
                        if (this.flashing && this.flashIndex < this.flashFrames) {
                            if (this.animTick % 2 == 1) {
                                graphics.setColor(GameCanvas.textColor);
                                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            }
                            ++this.flashIndex;
                        }
                        if (this.stonesMoving) {
                            // A mark cell under the player glows, cycling through four colours
                            // every tick.
                            for (int i = 0; i < this.markX.length; ++i) {
                                if ((GameCanvas.player.posX + GameCanvas.player.frameWidth / 2) / this.tileWidth == this.markX[i] && (GameCanvas.player.posY + GameCanvas.player.frameHeight) / this.tileHeight == this.markY[i]) {
                                    final int phase = this.animTick % 4;
                                    int color = 0;
                                    switch (phase) {
                                        case 0: {
                                            color = 15856652;
                                            break;
                                        }
                                        case 1: {
                                            color = 15060001;
                                            break;
                                        }
                                        case 2: {
                                            color = 15046945;
                                            break;
                                        }
                                        case 3: {
                                            color = 3540740;
                                            break;
                                        }
                                    }
                                    graphics.setColor(color);
                                    graphics.fillArc(this.markX[i] * this.tileWidth - 5 + GameCanvas.cameraX, this.markY[i] * this.tileHeight - 5 + GameCanvas.cameraY, this.tileWidth + 10, this.tileHeight + 10, 0, 360);
                                    break;
                                }
                            }
                        }
                        if (this.ballImage != null) {
                            // Lines join consecutive mark cells and a ball is drawn on each,
                            // including the last.
                            for (int i = 0; i < this.markX.length - 1; ++i) {
                                graphics.setColor(GameCanvas.textColor);
                                graphics.drawLine(this.markX[i] * this.tileWidth + GameCanvas.cameraX + this.tileWidth / 2, this.markY[i] * this.tileHeight + GameCanvas.cameraY + this.tileHeight / 2, this.markX[i + 1] * this.tileWidth + GameCanvas.cameraX + this.tileWidth / 2, this.markY[i + 1] * this.tileHeight + GameCanvas.cameraY + this.tileHeight / 2);
                                graphics.drawImage(this.ballImage, this.markX[i] * this.tileWidth + GameCanvas.cameraX, this.markY[i] * this.tileHeight + GameCanvas.cameraY, 20);
                            }
                            graphics.drawImage(this.ballImage, this.markX[this.markX.length - 1] * this.tileWidth + GameCanvas.cameraX, this.markY[this.markX.length - 1] * this.tileHeight + GameCanvas.cameraY, 20);
                        }
                        // Stones that are not stoneFree stay on their stoneTargets cell. Free
                        // stones are drawn on their stoneSteps cell. When leadStep is on the last
                        // cell and not every stone is on the path, the last stonesOnPath entries of
                        // stoneQueue are used. Otherwise the first stonesOnPath entries are used.
                        if (this.stonesMoving) {
                            for (int i = 0; i < this.stoneQueue.length; ++i) {
                                if (!this.stoneFree[i]) {
                                    graphics.drawImage(this.stoneImages[i], this.pathCol[this.stoneTargets[i]] * this.tileWidth + GameCanvas.cameraX, this.pathRow[this.stoneTargets[i]] * this.tileHeight + GameCanvas.cameraY, 20);
                                }
                            }
                            if (this.leadStep == this.pathCol.length - 1 && this.stonesOnPath < this.stonesLeft) {
                                for (int i = this.stonesLeft - this.stonesOnPath; i < this.stonesLeft; ++i) {
                                    if (this.stoneFree[this.stoneQueue[i]]) {
                                        graphics.drawImage(this.stoneImages[this.stoneQueue[i]], this.pathCol[this.stoneSteps[this.stoneQueue[i]]] * this.tileWidth + GameCanvas.cameraX, this.pathRow[this.stoneSteps[this.stoneQueue[i]]] * this.tileHeight + GameCanvas.cameraY, 20);
                                    }
                                }
                            }
                            else {
                                for (int i = 0; i < this.stonesOnPath; ++i) {
                                    if (this.stoneFree[this.stoneQueue[i]]) {
                                        graphics.drawImage(this.stoneImages[this.stoneQueue[i]], this.pathCol[this.stoneSteps[this.stoneQueue[i]]] * this.tileWidth + GameCanvas.cameraX, this.pathRow[this.stoneSteps[this.stoneQueue[i]]] * this.tileHeight + GameCanvas.cameraY, 20);
                                    }
                                }
                            }
                        }
                        if (this.keyImages != null) {
                            // The tutorial tile is (16, 17). The row is measured 10 px below the
                            // player's bottom edge. Entering or leaving the tile bumps crossings
                            // once and sets crossingPending, so it counts the crossings. crossingPending makes
                            // each crossing act only once in the checks below.
                            if (!this.inTutorialZone && (GameCanvas.player.posX + GameCanvas.player.frameWidth / 2) / this.tileWidth == 16 && (GameCanvas.player.posY + GameCanvas.player.frameHeight + 10) / this.tileHeight == 17) {
                                this.inTutorialZone = true;
                                ++this.crossings;
                                this.crossingPending = true;
                            }
                            if (this.inTutorialZone && ((GameCanvas.player.posX + GameCanvas.player.frameWidth / 2) / this.tileWidth != 16 || (GameCanvas.player.posY + GameCanvas.player.frameHeight + 10) / this.tileHeight != 17)) {
                                this.inTutorialZone = false;
                                ++this.crossings;
                                this.crossingPending = true;
                            }
                            // Crossings whose crossings % 6 is 1 or 3 open a dialog. A value of 3
                            // uses choiceLabels at width 80 with icons, and a value of 1 uses
                            // choiceTexts nearly screen-wide. previousState keeps the state to go back
                            // to. timeout sets how long the dialog stays up.
                            if ((this.crossings % 6 == 1 || this.crossings % 6 == 3) && this.crossingPending) {
                                this.crossingPending = false;
                                this.previousState = GameCanvas.gameState;
                                this.timeout = 12000;
                                String[] lines = this.choiceTexts;
                                int width = GameCanvas.screenWidth - 18;
                                if (this.crossings % 6 == 3) {
                                    lines = this.choiceLabels;
                                    width = 80;
                                }
                                this.messagePanel = new ItemListMenu(null, lines, 2, (GameCanvas.screenHeight - lines.length * 20) / 2, lines.length, 1, width);
                                if (this.crossings % 6 == 3) {
                                    this.messagePanel.icons = this.stoneImages;
                                }
                                this.messagePanel.centerHorizontally();
                                this.messagePanel.selected = -1;
                                this.messagePanel.focusable = false;
                                GameCanvas.gameState = 14;
                            }
                            // The fifth crossing loads the ball marker into ballImage, which
                            // turns on the path drawing above. It also restarts the script with
                            // the single line "m" at index 0.
                            if (this.crossings == 5 && this.crossingPending) {
                                this.crossingPending = false;
                                this.ballImage = GameCanvas.sceneArchive.loadImage("/ball.i");
                                GameCanvas.scriptLines.removeAllElements();
                                GameCanvas.scriptLines.addElement("m");
                                GameCanvas.lineIndex = 0;
                                GameCanvas.scriptState = 3;
                            }
                            // The key image alternates with each crossing, from (crossings +
                            // 1) % 2.
                            graphics.drawImage(this.keyImages[(this.crossings + 1) % 2], 16 * this.tileWidth + GameCanvas.cameraX, 17 * this.tileHeight + GameCanvas.cameraY, 20);
                        }
                        // Actors are painted in order of their bottom edge, sorted while drawing
                        final int size = GameCanvas.allActors.size();
                        // A selection sort runs while drawing: the first pass fills bottoms and
                        // order, and each step swaps the smallest remaining bottom into place.
                        // allActors must hold at least one actor.
                        final int[] bottoms = new int[size];
                        final int[] order = new int[size];
                        boolean firstPass = true;
                        final Actor first = (Actor)GameCanvas.allActors.elementAt(0);
                        bottoms[0] = first.posY + first.frameHeight;
                        order[0] = 0;
                        int index = 0;
                        while (true) {
                            int current = index;
                            if (current > size - 1) {
                                break;
                            }
                            if (current < size - 1) {
                                int minBottom = bottoms[current];
                                int minOrder = order[current];
                                int minPos = current;
                                for (int i = current + 1; i < size; ++i) {
                                    if (firstPass) {
                                        final Actor candidate = (Actor)GameCanvas.allActors.elementAt(i);
                                        bottoms[i] = candidate.posY + candidate.frameHeight;
                                        order[i] = i;
                                    }
                                    if (bottoms[i] < minBottom) {
                                        minBottom = bottoms[i];
                                        minOrder = order[i];
                                        minPos = i;
                                    }
                                }
                                firstPass = false;
                                bottoms[minPos] = bottoms[current];
                                bottoms[current] = minBottom;
                                order[minPos] = order[current];
                                order[current] = minOrder;
                            }
                            final Actor actor;
                            // Disabled actors are skipped without drawing.
                            if (!(actor = (Actor)GameCanvas.allActors.elementAt(order[current])).enabled) {
                                ++index;
                                continue;
                            }
                            // Off-screen actors are neither drawn nor animated.
                            if (overlapsView(actor)) {
                                actor.paintAtPosition(graphics, GameCanvas.cameraX, GameCanvas.cameraY);
                                // Only visible actors advance tickCounter. This applies to kinds 1
                                // and 2, and to kind 0 only while axesMoved is 2. Off-screen
                                // actors hold their animation.
                                if ((actor.kind == 0 && this.axesMoved == 2) || actor.kind == 1 || actor.kind == 2) {
                                    ++actor.tickCounter;
                                }
                            }
                            ++index;
                        }
                        // Every other tick the selected arc and its neighbour get white outlines;
                        // entry 0 pairs with the extra arc.
                        if (this.hasArcs && this.cycleIndex >= 0 && this.cycleIndex < 7 && this.animTick % 2 == 0 && !this.hasExtraArc) {
                            graphics.setColor(GameCanvas.textColor);
                            graphics.drawArc(this.arcLeft[this.cycleIndex] + GameCanvas.cameraX, this.arcTop[this.cycleIndex] + GameCanvas.cameraY, this.arcWidth[this.cycleIndex], this.arcHeight[this.cycleIndex], 0, 180);
                            if (this.cycleIndex == 0) {
                                graphics.drawArc(this.arcX + GameCanvas.cameraX, this.arcY + GameCanvas.cameraY, this.extraArcWidth, this.extraArcHeight, 0, 180);
                            }
                            else {
                                graphics.drawArc(this.arcLeft[this.cycleIndex - 1] + GameCanvas.cameraX, this.arcTop[this.cycleIndex - 1] + GameCanvas.cameraY, this.arcWidth[this.cycleIndex - 1], this.arcHeight[this.cycleIndex - 1], 0, 180);
                            }
                        }
                    }
                    for (int i = 0; i < this.effects.size(); ++i) {
                        ((ParticleEmitter)this.effects.elementAt(i)).paint(graphics);
                    }
                }
                catch (Exception ex) {}
                // This draws a 40 px band from 5 px above the item panel to 34 px below its top,
                // with a line on each edge. It also draws menuBackground on the left and a
                // mirrored copy at the right edge.
                if (this.gameMenu != null && GameCanvas.gameState == 16) {
                    // A translucent band behind the game menu, with red lines on both edges.
                    fillArgbRect(graphics, GameCanvas.packedColor, 0, this.gameMenu.originY - 5, GameCanvas.screenWidth, 40);
                    graphics.setColor(GameCanvas.redColor);
                    graphics.drawLine(0, this.gameMenu.originY - 5, GameCanvas.screenWidth, this.gameMenu.originY - 5);
                    graphics.drawLine(0, this.gameMenu.originY + 34, GameCanvas.screenWidth, this.gameMenu.originY + 34);
                    this.gameMenu.paint(graphics);
                    graphics.drawImage(GameCanvas.menuBackground, this.gameMenu.originX - 5, this.gameMenu.originY + 7, 20);
                    drawTransformed(graphics, GameCanvas.menuBackground, this.gameMenu.originX + this.gameMenu.getBlockWidth() - 1, this.gameMenu.originY + 7, GameCanvas.transMirror);
                }
                if (this.showCompass) {
                    // The compass dial is a green disc at the top right; the red line runs from
                    // the needle centre toward a point shifted by the player's tile position.
                    this.compassX = GameCanvas.screenWidth - 10 - 15;
                    this.compassY = 25;
                    final int dialX = GameCanvas.screenWidth - 10 - 30;
                    graphics.setColor(GameCanvas.greenColor);
                    graphics.fillArc(dialX - 2, 8, 34, 34, 0, 360);
                    final int baseX = dialX + this.compassOffsetX;
                    final int baseY = 10 + this.compassOffsetY;
                    final int targetX = baseX + (this.compassX - dialX - GameCanvas.player.posX / this.tileWidth);
                    final int targetY = baseY + (this.compassY - 10 - GameCanvas.player.posY / this.tileHeight);
                    // The needle is clipped to the dial's inner square, then the full clip is
                    // restored.
                    graphics.setClip(dialX + 2, 12, 26, 26);
                    graphics.setColor(GameCanvas.redColor);
                    graphics.drawLine(targetX, targetY, this.compassX, this.compassY);
                    graphics.drawArc(targetX, targetY, 1, 1, 0, 360);
                    graphics.drawArc(targetX - 1, targetY - 1, 2, 2, 0, 360);
                    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    graphics.drawImage(this.compassImage, this.compassX - this.compassImage.getWidth() / 2, this.compassY - this.compassImage.getHeight() / 2, 20);
                }
                if (this.message != null) {
                    // The message is drawn in yellow at the top-left.
                    graphics.setColor(GameCanvas.yellowColor);
                    graphics.drawString(this.message, 2, 2, 20);
                }
                if (this.itemGrid != null) {
                    // The item screen is painted over the map when opened from the game menu.
                    this.drawItemScreen(graphics);
                    break;
                }
                break;
            }
        }
        // memberPicker must be set before entering state 22.
        switch (GameCanvas.gameState) {
            case 22: {
                this.memberPicker.paint(graphics);
                break;
            }
        }
        switch (GameCanvas.gameState) {
            case 9: {
                // Loading screen: black with a progress bar and a marker moving over it.
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (this.codeStart <= 0) {
                    break;
                }
                graphics.setColor(16768000);
                int barWidth;
                // The loading bar fills lineIndex / codeStart of 75 px, capped at 75. For
                // example, 10 of 20 gives 37. The codeStart check above avoids dividing by zero.
                if ((barWidth = GameCanvas.lineIndex * 75 / this.codeStart) > 75) {
                    barWidth = 75;
                }
                if (GameCanvas.scriptLines != null) {
                    graphics.fillRect(24, 24 + GameCanvas.screenHeight / 2, barWidth, 10);
                }
                drawFrame(graphics, 22, 24 + GameCanvas.screenHeight / 2, 80, 11, false);
                final int frame = this.frameCounter % 3;
                int markerX;
                if ((markerX = GameCanvas.lineIndex * 80 / this.codeStart) > 80) {
                    markerX = 80;
                }
                if (GameCanvas.scriptLines != null) {
                    // This uses frameCounter % 3, so imageSets[0] must hold three images by the
                    // time state 9 paints.
                    drawTransformed(graphics, this.imageSets[0][frame], 18 + markerX, 24 + GameCanvas.screenHeight / 2 - 30, GameCanvas.transMirror);
                    break;
                }
                break;
            }
            case 12: {
                // The portrait comes from the actor whose label matches the speaker's name; with
                // none, the name box has no picture.
                final int pieceIndex = findPieceByName(this.speakerName);
                int frameWidth = 0;
                Actor piece = null;
                if (pieceIndex >= 0) {
                    piece = this.findObject(pieceIndex);
                    frameWidth = piece.frameWidth;
                }
                drawFrame(graphics, 2, GameCanvas.screenHeight - 42, GameCanvas.screenWidth - 4, 41, true);
                drawFrame(graphics, 2, GameCanvas.screenHeight - 66, stringWidth(this.speakerName, GameCanvas.font) + frameWidth + 14, 25, true);
                if (pieceIndex >= 0) {
                    graphics.setClip(6, GameCanvas.screenHeight - 62, piece.frameWidth, 18);
                    int frame;
                    // The product is always 0, so frame 0 is used.
                    if ((frame = 0 * piece.attackType) >= piece.frames.length) {
                        frame = piece.frames.length - 1;
                    }
                    // The riding frames are drawn 8 px further left inside the portrait clip.
                    if (piece.kind == 0 && GameCanvas.riding) {
                        drawImageAt(graphics, piece.frames[frame], -8, GameCanvas.screenHeight - 62);
                        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    }
                    else {
                        graphics.drawImage(piece.frames[frame], 6, GameCanvas.screenHeight - 62, 20);
                        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    }
                }
                drawOutlinedString(graphics, this.speakerName, 8 + frameWidth + 3, GameCanvas.screenHeight - 61, GameCanvas.textColor, 0);
                int shown = 0;
                // Two lines are shown, starting at listOffset.
                int line = this.listOffset;
                while (line < GameCanvas.speechLines.length) {
                    drawOutlinedString(graphics, GameCanvas.speechLines[line], 9, GameCanvas.screenHeight - 36 + (line - this.listOffset) * 16, 0, GameCanvas.textColor);
                    if (++shown >= 2) {
                        break;
                    }
                    ++line;
                }
                // The marker bobs with animFrame to show the dialog waits for a key.
                graphics.drawImage(GameCanvas.adImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 12 + this.animFrame, 20);
                break;
            }
            case 14:
            case 37: {
                if (this.skillList != null) {
                    this.skillList.paint(graphics);
                    final int originX = this.skillList.originX;
                    final int originY = this.skillList.originY;
                    final String label = ((Actor)GameCanvas.partyList.elementAt(this.shownMember)).label;
                    drawFrame(graphics, originX, originY - 25, GameCanvas.font.stringWidth(label) + 4, 24, true);
                    drawOutlinedString(graphics, label, originX + 2, originY - 22, GameCanvas.redColor, GameCanvas.textColor);
                    // The portrait row highlights the shown member.
                    for (int i = 0; i < this.imageSets[1].length; ++i) {
                        if (i == this.shownMember) {
                            drawFrame(graphics, this.skillList.originX + i * (this.imageSets[1][i].getWidth() + 2) + 3, this.skillList.originY + 3, this.imageSets[1][i].getWidth() + 4, this.imageSets[1][i].getHeight() + 4, false);
                        }
                        graphics.drawImage(this.imageSets[1][i], this.skillList.originX + i * (this.imageSets[1][i].getWidth() + 2) + 5, this.skillList.originY + 5, 20);
                    }
                }
                if (this.messagePanel != null) {
                    if (this.clearBackground) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    }
                    // The dialog is skipped when crossings is negative, or when crossings is 0
                    // and dialogLines is empty. It is painted when crossings is positive, or when
                    // crossings is 0 and dialogLines has lines. dialogLines must not be null
                    // here.
                    if (this.crossings != 0 || GameCanvas.dialogLines.length <= 0) {
                        if (this.crossings <= 0) { break; }
                    }
                    if (this.crossings % 6 == 3) {
                        // These dialogs scroll up 2 px per 100 ms: after 3000 ms originY is 68.
                        this.messagePanel.originY = 128 - this.elapsed * 2 / 100;
                    }
                    this.messagePanel.paint(graphics);
                    // Untimed dialogs show the bobbing marker.
                    if (this.timeout <= 0) {
                        graphics.drawImage(GameCanvas.adImage, this.messagePanel.originX + this.messagePanel.getBlockWidth() - 10, this.messagePanel.originY + this.messagePanel.getBlockHeight() - 18 + this.frameCounter % 3, 20);
                    }
                    break;
                }
                break;
            }
            case 18: {
                if (this.systemMenu != null) {
                    this.systemMenu.paint(graphics);
                    break;
                }
                break;
            }
            case 19:
            case 23:
            case 32:
            case 38: {
                // States 23 and 22 reach here only when opened from battle; the battle scene is
                // then drawn behind them.
                if (GameCanvas.gameState == 19 || GameCanvas.gameState == 32 || GameCanvas.gameState == 38 || (this.previousState == 19 && (GameCanvas.gameState == 23 || GameCanvas.gameState == 22))) {
                    this.drawMap(graphics);
                    graphics.setColor(GameCanvas.redColor);
                    this.paintBattle(graphics);
                    if (this.showingResults && this.resultPanel != null) {
                        this.resultPanel.paint(graphics);
                    }
                    if (this.battleMenu != null) {
                        // Painting any active menu clears battleTicking.
                        this.battleTicking = false;
                        this.battleMenu.paint(graphics);
                    }
                    if (GameCanvas.gameState == 32) {
                        this.skillList.paint(graphics);
                    }
                    if (this.itemGrid != null) {
                        this.drawItemScreen(graphics);
                    }
                    if (this.messagePanel != null) {
                        this.messagePanel.paint(graphics);
                        // The dialog timer only advances while this branch paints it, by
                        // frameDelay per frame. Once elapsed reaches timeout, the dialog is
                        // dropped and focus goes back to the menu that previousState says was active.
                        this.elapsed += GameCanvas.frameDelay;
                        if (this.elapsed >= this.timeout) {
                            this.elapsed = 0;
                            this.messagePanel = null;
                            System.gc();
                            if (this.previousState == 19 && this.battleMenu != null) {
                                this.battleMenu.focus();
                            }
                            if (this.previousState == 32 && this.skillList != null) {
                                this.skillList.focus();
                            }
                        }
                    }
                    if (this.resumeMenu != null) {
                        this.resumeMenu.paint(graphics);
                        break;
                    }
                    break;
                }
                break;
            }
            case 20: {
                // The status panel's frame is fixed at 128 by 128.
                drawFrame(graphics, 0, 0, 128, 128, true);
                for (int i = 0; i < this.imageSets[1].length; ++i) {
                    if (i == this.shownMember) {
                        drawFrame(graphics, 7 + i * 18 - 2, 5, this.imageSets[1][i].getWidth() + 4, this.imageSets[1][i].getHeight() + 4, false);
                    }
                    graphics.drawImage(this.imageSets[1][i], 7 + i * 18, 7, 20);
                }
                graphics.drawImage(this.statusImages[2], 7, 40, 20);
                drawOutlinedString(graphics, ((Actor)GameCanvas.partyList.elementAt(this.shownMember)).label, 70, 5, GameCanvas.redColor, GameCanvas.textColor);
                graphics.drawImage(this.statusImages[3], 57, 23, 20);
                this.equipMenu.paint(graphics);
                graphics.drawImage(this.statusImages[1], 7, 28, 20);
                // Coins are drawn in digit glyphs beside the money icon.
                drawNumber(graphics, GameCanvas.numberImage, this.coinCount + "", 26, 28, 6, 0);
                final byte kind = ((Actor)GameCanvas.partyList.elementAt(this.shownMember)).kind;
                // The stats array holds nine values, but the loop stops at seven. The first five
                // rows show single numbers. Rows 5 and 6 pair hp with maxHp and mp with
                // maxMp, as "x/y". kind indexes three-element arrays, so it must be 0 to 2.
                final int[] stats = { this.level[kind], this.exp[kind], this.baseAttack[kind], this.baseDefense[kind], GameCanvas.chargeSpeed[kind], GameCanvas.hp[kind], GameCanvas.mp[kind], GameCanvas.maxHp[kind], GameCanvas.maxMp[kind] };
                for (int i = 0; i < stats.length - 2; ++i) {
                    if (i < 5) {
                        drawNumber(graphics, GameCanvas.numberImage, stats[i] + "", 29, 42 + 12 * i, 6, 0);
                    }
                    else {
                        drawNumber(graphics, GameCanvas.numberImage, stats[i] + "/" + stats[i + 2], 29, 42 + 12 * i, 6, 0);
                    }
                }
                if (this.popupWindow != null) {
                    this.popupWindow.paint(graphics);
                }
                // The popup gets one last paint in this frame, then it is dropped and popupShowing is
                // cleared.
                if (this.popupTicks == 25) {
                    if (this.popupWindow != null) {
                        this.popupWindow = null;
                        System.gc();
                    }
                    this.popupShowing = false;
                    break;
                }
                break;
            }
            case 75: {
                this.soundMenu.paint(graphics);
                break;
            }
            case 120: {
                if (this.summonMenu != null) {
                    this.summonMenu.paint(graphics);
                    break;
                }
                break;
            }
            case 121: {
                if (this.dismountMenu != null) {
                    this.dismountMenu.paint(graphics);
                    break;
                }
                break;
            }
            case 122: {
                if (this.healMenu != null) {
                    this.healMenu.paint(graphics);
                    break;
                }
                break;
            }
            case 124: {
                // The price line is drawn above both purchase menus.
                drawOutlinedString(graphics, "\u77ed\u4fe1\u8d2d\u4e70\u6bcf\u6b21" + SmsGateway.price, 0, GameCanvas.screenHeight - 25, 0, GameCanvas.yellowColor);
                if (this.reviveMenu != null) {
                    this.reviveMenu.paint(graphics);
                    break;
                }
                break;
            }
            case 125: {
                drawOutlinedString(graphics, "\u77ed\u4fe1\u8d2d\u4e70\u6bcf\u6b21" + SmsGateway.price, 0, GameCanvas.screenHeight - 25, 0, GameCanvas.yellowColor);
                if (this.shopMenu != null) {
                    this.shopMenu.paint(graphics);
                    break;
                }
                break;
            }
        }
        switch (GameCanvas.gameState) {
            case 100: {
                // The splash background is white before frame 20 and black from then on; anchor 3
                // centres the image.
                graphics.setColor(GameCanvas.textColor);
                if (this.frameCounter >= 20) {
                    graphics.setColor(0);
                }
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (this.splashImage != null) {
                    graphics.drawImage(this.splashImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3);
                    break;
                }
                break;
            }
            case 101: {
                graphics.drawImage(this.backgroundImage, 0, 0, 20);
                final String label = this.mainMenu.items[this.mainMenu.getSelectedIndex()];
                final int stringWidth = stringWidth(label, GameCanvas.font);
                // The selected label is centred, with an arrow on each side.
                final int textX = (GameCanvas.screenWidth - stringWidth) / 2;
                // The two arrows move in opposite directions with animTick % 3 so they appear to
                // pulse around the name. When the selection is disabledIndex, a fixed yellow notice
                // replaces the name.
                graphics.drawImage(this.arrowImage, textX - 12 + this.animTick % 3, 135, 20);
                drawTransformed(graphics, this.arrowImage, textX + 5 - this.animTick % 3 + stringWidth, 135, GameCanvas.transMirror);
                if (this.mainMenu.getSelectedIndex() == this.mainMenu.disabledIndex) {
                    drawOutlinedString(graphics, "\u6ca1\u6709\u5b58\u6863", textX, 133, 0, GameCanvas.yellowColor);
                    break;
                }
                drawOutlinedString(graphics, label, textX, 133, 0, GameCanvas.textColor);
                break;
            }
            case 102: {
                graphics.setColor(GameCanvas.backgroundColor);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                this.helpTextPanel.paint(graphics);
                break;
            }
        }
    }

	/**
	 * Paints one battle frame: the enemies at enemyBaseX/enemyBaseY, then the party (fighters at
	 * partyBaseX/partyBaseY), then the named effect while castingSkill, then every particle emitter. Painting
	 * also changes state: it starts bounces, holds battleTick, resets holdFrames, adds emitters and
	 * calls finishBattleMode(58) when an effect runs out.
	 */
	private void paintBattle(Graphics graphics)
	{
		if(showingDamage)
		{
			// The number shows as "-n" for damage and "+n" for healing.
			String hitLabel = (new StringBuffer()).append("-").append(damageAmount).toString();
			Actor[] targets = enemies;
			int baseX = enemyBaseX;
			int baseY = enemyBaseY;
			if(targetingAllies)
			{
				hitLabel = (new StringBuffer()).append("+").append(damageAmount).toString();
				targets = fighters;
				baseX = partyBaseX;
				baseY = partyBaseY - hpBarImage.getHeight() - 10;
			} else
			{
				// The target is drawn here only when the skill does not target allies; the loop
				// below skips it in that case, so it is drawn exactly once either way.
				enemies[targetSlot].render(graphics, slotOffsetX[targetSlot], slotOffsetY[targetSlot]);
			}
			if(effectsDone)
			{
				// The default case marks one target; cases 1, 3, 6, 7 and 10 mark every target
				// that is not defeated.
				switch(skillId)
				{
				default:
					if(battleTick == 1 && !targetingAllies)
					{
						targets[targetSlot].startBounce(3);
					}
					// The number rises 2 px per tick: at tick 3 it sits 11 px above baseY plus the
					// slot offset.
					drawOutlinedString(graphics, hitLabel, (baseX + slotOffsetX[targetSlot]) + 5, (baseY + slotOffsetY[targetSlot]) - 5 - battleTick * 2, 0, textColor);
					break;

				case 1:
				case 3:
				case 6:
				case 7:
				case 10:
					for(int slot = 0; slot < targets.length; slot++)
					{
						if(targets[slot].defeated)
						{
							continue;
						}
						if(battleTick == 1 && !targetingAllies)
						{
							targets[slot].startBounce(3);
						}
						drawOutlinedString(graphics, hitLabel, (baseX + slotOffsetX[slot]) + 5, (baseY + slotOffsetY[slot]) - 5 - battleTick * 2, 0, textColor);
					}

					break;
				}
			} else
			{
				if(battleTick == 1)
				{
					enemies[targetSlot].startBounce(3);
				}
				drawOutlinedString(graphics, (new StringBuffer()).append("-").append(damageAmount).toString(), (enemyBaseX + slotOffsetX[targetSlot]) + 5, (enemyBaseY + slotOffsetY[targetSlot]) - 5 - battleTick * 2, 0, textColor);
			}
			for(int slot = 0; slot < enemies.length; slot++)
			{
				if((targetingAllies || slot != targetSlot) && enemies[slot].hp > 0)
				{
					enemies[slot].render(graphics, slotOffsetX[slot], slotOffsetY[slot]);
				}
			}

		} else
		if(enemyAttacking && battleTick >= 6)
		{
			for(int slot = 0; slot < enemies.length; slot++)
			{
				// The figure drawn is always enemies[enemyReady[0]], both for that slot and
				// for any member whose hp is not above 0.
				if(slot == enemyReady[0] || enemies[slot].hp <= 0)
				{
					// Tick 6 is held: while holdFrames is above 0 battleTick is stepped back and a
					// hit spent, so with holdFrames at 2 the frame repeats up to twice more. The
					// decrement stays, because it runs before the tick is saved into savedTick.
					if(battleTick == 6)
					{
						if(holdFrames > 0)
						{
							battleTick--;
							holdFrames--;
						}
					}
					int savedTick = battleTick;
					if(battleTick >= 7)
					{
						battleTick = 7;
					}
					// Lunge arc: the tick is capped at 7. At 5 the lift is -26 and x = animStartX,
					// at 6 the lift is -19 and x adds 18 + delta / 3, and at 7 the lift is 0 and x
					// adds 36 + 2 * delta / 3.
					int lift = (battleTick - 4) * (battleTick - 4) * (battleTick - 4) - 27;
					int x = animStartX + (battleTick - 5) * 18 + ((battleTick - 5) * animDeltaX) / 3;
					int y = animStartY + (battleTick - 5) * 18 + ((battleTick - 5) * animDeltaY) / 3 + lift;
					enemies[enemyReady[0]].sinkOffset = lift;
					enemies[enemyReady[0]].render(graphics, x, y);
					battleTick = savedTick;
					if(battleTick == 9)
					{
						holdFrames = 2;
					}
				} else
				{
					enemies[slot].render(graphics, slotOffsetX[slot], slotOffsetY[slot]);
				}
			}

		} else
		{
			for(int i = 0; i < enemies.length; i++)
			{
				if(enemies[i].hp > 0)
				{
					enemies[i].render(graphics, slotOffsetX[i], slotOffsetY[i]);
				}
			}

		}
		if(partyAttacking)
		{
			for(int slot = 0; slot < fighters.length; slot++)
			{
				if(slot == partyReady[0])
				{
					// Same hold as the enemyAttacking branch, but at tick 4; holdFrames is reset to 2 once
					// battleTick reaches 8.
					if(battleTick == 4)
					{
						if(holdFrames > 0)
						{
							battleTick--;
							holdFrames--;
						}
					}
					int savedTick = battleTick;
					if(battleTick >= 5)
					{
						battleTick = 5;
					}
					// Party lunge: the tick is capped at 5. The lift is 211 at tick 0, 0 at tick
					// 1, -32 at tick 3 and 0 again at tick 5, while x and y move 9 px per tick
					// plus a fifth of the target offset.
					int lift = Math.abs((battleTick - 3) * (battleTick - 3) * (battleTick - 3) * (battleTick - 3) * (battleTick - 3)) - 32;
					int x = (animStartX - battleTick * 9) - (battleTick * animDeltaX) / 5;
					int y = (animStartY - battleTick * 9) - (battleTick * animDeltaY) / 5 + lift;
					fighters[partyReady[0]].sinkOffset = lift;
					fighters[partyReady[0]].render(graphics, x, y);
					battleTick = savedTick;
					if(battleTick == 8)
					{
						holdFrames = 2;
					}
				} else
				if(!fighters[slot].defeated)
				{
					fighters[slot].render(graphics, slotOffsetX[slot], slotOffsetY[slot]);
				}
			}

		} else
		if(showingPartyDamage)
		{
			if(battleTick == 1)
			{
				fighters[attackedMember].startBounce(3);
			}
			// The damage number rises 2 px per tick above the hp bar height.
			drawOutlinedString(graphics, (new StringBuffer()).append("-").append(partyDamage).toString(), partyBaseX + slotOffsetX[attackedMember], (partyBaseY + slotOffsetY[attackedMember]) - hpBarImage.getHeight() - 10 - battleTick * 2, 0, textColor);
			for(int slot = 0; slot < fighters.length; slot++)
			{
				if(!fighters[slot].defeated)
				{
					fighters[slot].render(graphics, slotOffsetX[slot], slotOffsetY[slot]);
				}
			}

		} else
		{
			for(int slot = 0; slot < fighters.length; slot++)
			{
				if(!fighters[slot].defeated)
				{
					fighters[slot].render(graphics, slotOffsetX[slot], slotOffsetY[slot]);
				}
			}

		}
		if(castingSkill)
		{
			drawOutlinedString(graphics, SKILL_NAMES[skillId], 5, 5, backgroundColor, redColor);
			switch(skillId)
			{
			case 0:
				if(battleTick == 1)
				{
					if(effectImages == null)
					{
						break;
					}
					int count = 30;
					ParticleEmitter emitter = new ParticleEmitter(effectImages, count);
					for(int i = 0; i < count; i++)
					{
						int x = Math.abs(random.nextInt() % screenWidth);
						int y = Math.abs(random.nextInt() % screenHeight);
						// Each particle flies a tenth of the way from a random screen point to the
						// target slot per step.
						int vx = ((partyBaseX + slotOffsetX[targetSlot]) - x) / 10;
						int vy = ((partyBaseY + slotOffsetY[targetSlot]) - y) / 10;
						emitter.spawn(i, x, y, vx, vy, 15);
					}

					effects.addElement(emitter);
				}
				if(battleTick > 16)
				{
					finishBattleMode(58);
				}
				break;

			case 2:
			{
				Image image = effectImages[0];
				if(image == null)
				{
					break;
				}
				int count = 4;
				ParticleEmitter emitter = new ParticleEmitter(image, count);
				for(int i = 0; i < count; i++)
				{
					// Four drops fall from the top around the target each frame until tick 9.
					int x = Actor.enemyX + slotOffsetX[targetSlot] + random.nextInt() % 30;
					int vy = random.nextInt() % 20;
					emitter.spawn(i, x, 0, 0, vy, 10);
				}

				effects.addElement(emitter);
				if(battleTick > 9)
				{
					finishBattleMode(58);
				}
				break;
			}

			case 9:
			{
				Image image = effectImages[0];
				if(image != null)
				{
					// The image falls 5 px per tick; at tick 4 a burst of 40 particles replaces it
					// and the skill ends.
					graphics.drawImage(image, enemyBaseX + slotOffsetX[targetSlot], battleTick * 5 + slotOffsetY[targetSlot], 20);
				}
				if(battleTick != 4)
				{
					if(battleTick > 4)
					{
						finishBattleMode(58);
					}
					break;
				}
				Image[] frames = new Image[2];
				frames[0] = commonArchive.loadImage("/mg01.i");
				frames[1] = commonArchive.loadImage("/mg02.i");
				int count = 40;
				ParticleEmitter emitter = new ParticleEmitter(frames, count);
				for(int i = 0; i < count; i++)
				{
					int x = enemyBaseX + slotOffsetX[targetSlot];
					int y = enemyBaseY + slotOffsetY[targetSlot];
					int vx = random.nextInt() % 10;
					int vy = random.nextInt() % 10;
					emitter.spawn(i, x, y, vx, vy, 20);
				}

				effects.addElement(emitter);
				if(battleTick > 4)
				{
					finishBattleMode(58);
				}
				break;
			}

			case 8:
			{
				// Three phases: up to tick 5 images move with the lunge, at ticks 6 and 7 they sit
				// on every enemy, and after that four copies spread outward 16 px across and 8 px
				// down per tick.
				if(battleTick <= 5)
				{
					int[] offsetsX = {0, 16, -16};
					int[] offsetsY = {0, -8, 8};
					int frame = battleTick % 2;
					for(int i = 0; i < offsetsX.length; i++)
					{
						if(effectImages[frame] == null)
						{
							continue;
						}
						graphics.drawImage(effectImages[frame], ((animStartX - battleTick * 16) - (battleTick * animDeltaX) / 5) + offsetsX[i], ((animStartY - 5 - battleTick * 4) - (battleTick * animDeltaY) / 5) + offsetsY[i], 20);
					}

				} else
				if(battleTick <= 7)
				{
					for(int slot = enemies.length - 1; slot >= 0; slot--)
					{
						int[] offsetsX = {0, 16};
						int[] offsetsY = {0, 8};
						int frame = 1;
						if(battleTick % 2 == 0)
						{
							frame = 0;
						}
						for(int i = 0; i < offsetsX.length; i++)
						{
							if(effectImages[frame] == null)
							{
								continue;
							}
							int x = (enemyBaseX + slotOffsetX[slot]) + offsetsX[i];
							int y = (enemyBaseY + slotOffsetY[slot]) + offsetsY[i];
							graphics.drawImage(effectImages[frame], x, y, 20);
						}

					}

				} else
				{
					int frame = 1;
					if(battleTick % 2 == 0)
					{
						frame = 0;
					}
					int[] offsetsX = {32, 32, -32, -32};
					int[] offsetsY = {16, -16, 16, -16};
					for(int i = 0; i < offsetsX.length; i++)
					{
						if(i / 2 == 0)
						{
							offsetsX[i] += (battleTick - 7) * 16;
						} else
						{
							offsetsX[i] -= (battleTick - 7) * 16;
						}
						if(i % 2 == 0)
						{
							offsetsY[i] += (battleTick - 7) * 8;
						} else
						{
							offsetsY[i] -= (battleTick - 7) * 8;
						}
						if(effectImages[frame] == null)
						{
							continue;
						}
						int x = enemyBaseX + offsetsX[i];
						int y = enemyBaseY + offsetsY[i];
						graphics.drawImage(effectImages[frame], x, y, 20);
					}

				}
				if(battleTick > 16)
				{
					finishBattleMode(58);
				}
				break;
			}

			case 1:
			{
				// Heal sparkles rise 8 px per tick on a four-tick cycle over each standing member.
				int rise = (battleTick - 1) % 4;
				for(int n = 0; n < 6; n++)
				{
					Image image = effectImages[Math.abs(random.nextInt() % 3)];
					for(int slot = 0; slot < fighters.length; slot++)
					{
						if(fighters[slot].defeated || image == null)
						{
							continue;
						}
						int offset = Math.abs(random.nextInt() % (fighters[slot].frameWidth - image.getWidth()));
						int x = (partyBaseX + slotOffsetX[slot]) + offset;
						int y = (((partyBaseY + slotOffsetY[slot]) + fighters[slot].frameHeight) - image.getHeight()) - rise * 8;
						graphics.drawImage(image, x, y, 20);
					}

				}

				if(battleTick > 20)
				{
					finishBattleMode(58);
				}
				break;
			}

			case 3:
			{
				int caster = partyReady[0];
				int lift = 0;
				// The effect rises 55 px at tick 2 and bursts into 15 particles at tick 4.
				if(battleTick < 4)
				{
					if(battleTick >= 2)
					{
						lift = -55;
					}
					Image image = effectImages[0];
					if(image != null)
					{
						graphics.drawImage(image, partyBaseX + slotOffsetX[caster], (partyBaseY + lift + slotOffsetY[caster]) - 30, 20);
					}
				} else
				if(battleTick == 4)
				{
					Image image = effectImages[1];
					if(image == null)
					{
						break;
					}
					int count = 15;
					ParticleEmitter emitter = new ParticleEmitter(image, count);
					for(int i = 0; i < count; i++)
					{
						int y = partyBaseY + slotOffsetY[caster] - 85;
						int vx = -1 * (Math.abs(random.nextInt() % 10) + 10);
						int vy = Math.abs(random.nextInt() % 10) + 5;
						emitter.spawn(i, partyBaseX + slotOffsetX[caster], y, vx, vy, 10);
					}

					effects.addElement(emitter);
				}
				if(battleTick > 13)
				{
					finishBattleMode(58);
				}
				break;
			}

			case 4:
			{
				// Twenty copies at random screen positions every frame; at ticks 7 and 8 the hit
				// frames appear on the target.
				for(int n = 0; n < 20; n++)
				{
					Image image = effectImages[0];
					if(image == null)
					{
						continue;
					}
					int x = Math.abs(random.nextInt() % (screenWidth - image.getWidth()));
					int y = Math.abs(random.nextInt() % (screenHeight - image.getHeight()));
					graphics.drawImage(image, x, y, 20);
				}

				if(battleTick == 7 || battleTick == 8)
				{
					int[] offsetsX = {0, 16, 0, 16};
					int[] offsetsY = {0, 0, -8, -8};
					int frame = 1;
					if(battleTick == 8)
					{
						frame = 2;
					}
					for(int i = 0; i < offsetsX.length; i++)
					{
						if(effectImages[frame] == null)
						{
							continue;
						}
						int x = (enemyBaseX + slotOffsetX[targetSlot]) + offsetsX[i];
						int y = (enemyBaseY + slotOffsetY[targetSlot]) + offsetsY[i];
						graphics.drawImage(effectImages[frame], x, y, 20);
					}

				}
				if(battleTick > 8)
				{
					finishBattleMode(58);
				}
				break;
			}

			case 5:
			{
				// Every third animTick the whole screen flashes white.
				if(animTick % 3 == 1)
				{
					graphics.setColor(textColor);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
				}
				int caster = partyReady[0];
				int transform = 0;
				// Odd ticks pass transMirror to drawTransformed, even ticks pass 0.
				if(battleTick % 2 == 0)
				{
					transform = 0;
				} else
				{
					transform = transMirror;
				}
				if (battleTick <= 4)
				{
					Image image = effectImages[0];
					if(image != null)
					{
						drawTransformed(graphics, image, partyBaseX + slotOffsetX[caster], (partyBaseY + slotOffsetY[caster]) - 10, transform);
					}
				} else
				{
					Image image = effectImages[0];
					if(image != null)
					{
						drawTransformed(graphics, image, (animStartX - (battleTick - 4) * 11) - ((battleTick - 4) * animDeltaX) / 5, ((animStartY - 10) - (battleTick - 4) * 11) - ((battleTick - 4) * animDeltaY) / 5, transform);
					}
				}
				if(battleTick > 9)
				{
					finishBattleMode(58);
				}
				break;
			}

			case 7:
				// Four images are drawn diagonally on each enemy, with frame 0 on every third
				// tick.
				for(int slot = enemies.length - 1; slot >= 0; slot--)
				{
					int[] offsetsX = {-16, 0, 16, 32};
					int[] offsetsY = {-8, 0, 8, 16};
					int frame = 1;
					if((battleTick - 1) % 3 == 0)
					{
						frame = 0;
					}
					for(int i = 0; i < offsetsX.length; i++)
					{
						if(effectImages[frame] == null)
						{
							continue;
						}
						int x = (enemyBaseX + slotOffsetX[slot]) + offsetsX[i];
						int y = (enemyBaseY + slotOffsetY[slot]) + offsetsY[i];
						graphics.drawImage(effectImages[frame], x, y, 20);
					}

				}

				if(battleTick > 12)
				{
					finishBattleMode(58);
				}
				break;

			case 6:
				if(castingSkill)
				{
					// The trail shifts one place each frame; the head moves 6 px left and takes
					// the old tail's y, so the wave travels along the trail.
					int lastY = effectYs[effectYs.length - 1];
					for(int i = effectXs.length - 1; i > 0; i--)
					{
						effectXs[i] = effectXs[i - 1];
						effectYs[i] = effectYs[i - 1];
					}

					effectXs[0] = effectXs[0] - 6;
					effectYs[0] = lastY;
					for(int i = 0; i < effectXs.length; i++)
					{
						int frame = 1;
						int shiftX = 0;
						if(i == 0)
						{
							frame = 0;
							shiftX = -25;
						}
						Image image = effectImages[frame];
						if(image != null)
						{
							int x = (animStartX + effectXs[i]) + shiftX;
							int y = animStartY + effectYs[i];
							graphics.drawImage(image, x, y, 20);
						}
					}

				}
				if(battleTick > 20)
				{
					finishBattleMode(58);
				}
				break;

			default:
				break;
			}
		}
		for(int i = 0; i < effects.size(); i++)
		{
			((ParticleEmitter)effects.elementAt(i)).paint(graphics);
		}

	}

	/**
	 * Moves only movable, enabled pieces. Vertical steps use half of moveStep, rounded down: a step
	 * of 5 moves 2 vertically.
	 */
	private static void movePiece(Actor piece, byte dir)
	{
		if(piece.movable && piece.enabled)
		{
			// Directions 1 to 4 are down, left, up and right as the signs show; any other
			// direction still advances tickCounter.
			switch(dir)
			{
			case 1:
				piece.posY += piece.moveStep / 2;
				break;

			case 2:
				piece.posX -= piece.moveStep;
				break;

			case 3:
				piece.posY -= piece.moveStep / 2;
				break;

			case 4:
				piece.posX += piece.moveStep;
				break;

			default:
				break;
			}
			piece.tickCounter++;
		}
	}

	/**
	 * listFlag 0 searches partyList, anything else allActors. Returns the first index whose id
	 * matches in that list, or -1.
	 */
	private static int findPieceIndex(int id, int listFlag)
	{
		Vector list = allActors;
		if(listFlag == 0)
		{
			list = partyList;
		}
		for(int i = 0; i < list.size(); i++)
		{
			if(id == ((Actor)list.elementAt(i)).id)
			{
				return i;
			}
		}

		return -1;
	}

	private static int findPieceByName(String name)
	{
		// Returns the actor's id, not its index, or -1 when no label matches.
		for(int i = 0; i < allActors.size(); i++)
		{
			if(name.compareTo(((Actor)allActors.elementAt(i)).label) == 0)
			{
				return ((Actor)allActors.elementAt(i)).id;
			}
		}

		return -1;
	}

	/**
	 * Trigger tiles fire only on entering a new cell while scriptState is 5; lastCell is updated
	 * every call so standing still does not fire again.
	 */
	private void stepHero(int direction)
	{
		player.setPoseMirrored(direction);
		// The cell under the centre of the player's hitbox.
		int cell = tileIndex(player.posX + player.hitOffsetX + player.hitWidth / 2, player.posY + player.hitOffsetY + player.hitHeight / 2);
		int tileIdx;
		if((tileIdx = findTrigger(cell)) != -1 && lastCell != cell && scriptState == 5)
		{
			String scriptPath = (new StringBuffer()).append("/").append(triggerScripts[tileIdx]).toString();
			loadScript(sceneArchive, scriptPath);
			scriptState = 3;
		}
		lastCell = cell;
		// heading keeps the requested direction while the sub-steps change the pose.
		player.heading = direction;
		int nextHero = -1;
		axesMoved = 0;
		// Each direction frame is tried in turn; axesMoved counts the moves that passed canMove.
		for(int j = 0; j < player.stepDirections.length; j++)
		{
			player.setPoseMirrored(player.stepDirections[j]);
			if(canMove(player))
			{
				moveHero(player.stepDirections[j]);
				axesMoved++;
			} else
			if(touchedId != 0)
			{
				nextHero = touchedId;
			}
		}

		// touchedId keeps the last nonzero id left by a failed try, or -1 when none was.
		touchedId = nextHero;
		// The pose is restored to the requested direction after the sub-steps.
		player.setPose(player.heading);
		// History is recorded before followers are placed, so they copy the updated trail.
		recordPlayerHistory();
		placeFollowers();
		stepsSinceBattle++;
		// An encounter needs the player off a trigger tile and encountersOn, encounterSteps and
		// encounterCount to allow it; then it has a 1 in 60 chance per call, since the remainder's
		// absolute value spans 0 to 59.
		if(!riding && tileIdx == -1 && encountersOn && stepsSinceBattle > encounterSteps && encounterCount > 0 && Math.abs(random.nextInt() % 60) == 0)
		{
			startBattle();
		}
	}

	private boolean canMove(Actor piece)
	{
		blockedByMap = false;
		int candidateX = piece.posX + piece.hitOffsetX;
		int candidateY = piece.posY + piece.hitOffsetY;
		int frameX = piece.posX;
		int frameY = piece.posY;
		// Poses 1 to 4 test one step along an axis; any other pose tests the current position.
		switch(piece.pose)
		{
		case 1:
			candidateY += piece.moveStep;
			frameY += piece.moveStep;
			break;

		case 2:
			candidateX -= piece.moveStep;
			frameX -= piece.moveStep;
			break;

		case 3:
			candidateY -= piece.moveStep;
			frameY -= piece.moveStep;
			break;

		case 4:
			candidateX += piece.moveStep;
			frameX += piece.moveStep;
			break;

		default:
			break;
		}
		// The whole frame must stay inside the map's pixel area; touching the right or bottom edge
		// counts as outside. With 20 tiles of 16 px, frameX + frameWidth must stay below 320.
		if(frameX < 0 || frameY < 0 || frameX + piece.frameWidth >= mapWidth * tileWidth || frameY + piece.frameHeight >= mapHeight * tileHeight)
		{
			if(piece.id == 0)
			{
				touchedId = -1;
			}
			return false;
		}
		// Nine hitbox points, the corners, edge midpoints and centre, must all be walkable;
		// blockedByMap is set by the first that fails.
		if(!isFreeCell(piece, candidateX + piece.hitWidth / 2, candidateY))
		{
			return false;
		}
		if(!isFreeCell(piece, candidateX + piece.hitWidth / 2, candidateY + piece.hitHeight))
		{
			return false;
		}
		if(!isFreeCell(piece, candidateX, candidateY + piece.hitHeight / 2))
		{
			return false;
		}
		if(!isFreeCell(piece, candidateX + piece.hitWidth, candidateY + piece.hitHeight / 2))
		{
			return false;
		}
		if(!isFreeCell(piece, candidateX, candidateY))
		{
			return false;
		}
		if(!isFreeCell(piece, candidateX + piece.hitWidth, candidateY))
		{
			return false;
		}
		if(!isFreeCell(piece, candidateX + piece.hitWidth, candidateY + piece.hitHeight))
		{
			return false;
		}
		if(!isFreeCell(piece, candidateX, candidateY + piece.hitHeight))
		{
			return false;
		}
		if(!isFreeCell(piece, candidateX + piece.hitWidth / 2, candidateY + piece.hitHeight / 2))
		{
			return false;
		}
		boolean canPass = true;
		for(int k = 0; k < allActors.size(); k++)
		{
			Actor other;
			// Only actor 0 or actors that are not in the party can block, never the piece itself; since k
			// is never negative, k <= 0 means k == 0.
			if((!(other = (Actor)allActors.elementAt(k)).inParty || k <= 0) && !other.equals(piece) && overlapsView((Actor)allActors.elementAt(k)))
			{
				if(other.containsPoint(candidateX, candidateY))
				{
					canPass = false;
				} else
				if(other.containsPoint(candidateX + piece.hitWidth, candidateY))
				{
					canPass = false;
				} else
				if(other.containsPoint(candidateX, candidateY + piece.hitHeight))
				{
					canPass = false;
				} else
				if(other.containsPoint(candidateX + piece.hitWidth, candidateY + piece.hitHeight))
				{
					canPass = false;
				} else
				if(other.containsPoint(candidateX + piece.hitWidth / 2, candidateY + piece.hitHeight / 2))
				{
					canPass = false;
				}
				// Only the first collision is handled. The script loads only while player.hp is
				// above 0, but scriptState is set to 3 either way.
				if(!canPass)
				{
					// A non-player piece bumping the player starts its own talk script while the
					// map is idle.
					if(!piece.equals(player) && k == 0 && piece.selected && piece.hp > 0 && scriptState == 5 && battleMenu == null)
					{
						touchedId = piece.id;
						if(player.hp > 0)
						{
							String scriptPath = piece.talkScript;
							loadScript(sceneArchive, scriptPath);
						}
						scriptState = 3;
					}
					// The player bumping an actor records its id and, if the actor is movable,
					// turns it to face the player and starts its talk script.
					if(piece.equals(player))
					{
						touchedId = other.id;
						Actor found;
						if((found = findObject(touchedId)) != null && scriptState == 5 && battleMenu == null && found.movable)
						{
							found.setPoseMirrored(player.pose);
							if(player.hp > 0)
							{
								String scriptPath = found.talkScript;
								loadScript(sceneArchive, scriptPath);
							}
							scriptState = 3;
						}
					}
					break;
				}
			}
		}

		return canPass;
	}

	/**
	 * Sets blockedByMap on failure but never clears it; canMove clears it first.
	 */
	private boolean isFreeCell(Actor piece, int x, int y)
	{
		if(!canWalk(tileIndex(x, y)))
		{
			blockedByMap = true;
			return false;
		}
		return true;
	}

	private void updateSoundLabel()
	{
		String label = onOffLabels[0];
		// settings[0] of 0 selects onOffLabels[1], any other value onOffLabels[0]. soundMenu
		// must exist and its first item is replaced.
		if(settings[0] == 0)
		{
			label = onOffLabels[1];
		}
		// The prefix is rebuilt each time, so the on or off text is never appended twice.
		soundLabel[0] = (new StringBuffer()).append("\u97f3\u6548\uff1a").toString();
		soundMenu.items[0] = (new StringBuffer()).append(soundLabel[0]).append(label).toString();
	}
 
 private boolean canWalk(int cell)
 {
  try {
  	
   // A layer-0 byte of 0 means no ground tile, and a negative byte in any layer marks a wall. An
   // index outside mapData throws and counts as walkable.
   if (mapData[cell * 2 + 4] == 0) {
    return false;
   } 
   else {
    for (int layer = 0; layer < bytesPerCell; layer++) {
     if (mapData[cell * 2 + layer + 4] < 0) {
      return false;
     } 
    } 
    return true;
   }
  } 
  catch (Exception e) {
   return true;
  } 
 }
 


 private int tileIndex(int x, int y) {
 		// Row-major cell index: (40, 37) with 16-px tiles and mapWidth 20 gives row 2, column 2,
 		// cell 42.
 		return (y / tileHeight) * mapWidth + x / tileWidth;
 }
 private static boolean overlapsView(Actor actor)
 {
  // Compares the actor's map rectangle with the screen window at (-cameraX, -cameraY).
  if (((actor.posX + actor.frameWidth) > Math.abs(cameraX)) && ((actor.posY + actor.frameHeight) > Math.abs(cameraY)) &&
(actor.posX < (Math.abs(cameraX) + screenWidth)) &&
      (actor.posY < (Math.abs(cameraY) + screenHeight))) {
   return true;
  } 
  return false;
 }

 

 
 private static boolean isOnSide ( int dir) 
 {
  // Uses the player's screen position, not the map position.
  int x = (player.screenX  + player.frameWidth  / 2);
  int y = (player.screenY  + player.frameHeight / 2);
  int midX = (screenWidth / 2) ;                
  int midY = (screenHeight / 2) ;
  // Direction 2 scrolls only when the centre is at or right of the middle, direction 4 at or left
  // of it, 3 at or below it and 1 at or above it; any other direction always passes.
  if (dir == 2) {
   if (x < midX) {
    return false;
   } else {
    return true;
   }
  } else if (dir == 4) {
   if (x > midX) {
    return false;
   } else {
    return true;
   }
  } else if (dir == 3) {
   if (y < midY) {
    return false;
   } else {
    return true;
   }
  } else if (dir == 1) {
   if (y > midY) {
    return false;
   } else {
    return true;
   }
  } else {
   return true;
  }
 }
 
 private Actor findObject(int id) 
 {
  // Null when no actor has the id, or when the lookup throws.
  try {
   int index;
   if ((index = indexOfObject(id)) < 0) {
    return null;
   } else {
    return (Actor)GameCanvas.allActors.elementAt(index);
   }
  } 
  catch (Exception e) {
   return null;
  }
 }
 
	private static int indexOfObject(int id) {
		// Returns the list index of the first actor with the id, or -1.
		for (int i = 0; i < GameCanvas.allActors.size(); i++) {
			if (((Actor) GameCanvas.allActors.elementAt(i)).id == id)
				return i;
		} return -1;
	}
	// scrolls the map one step in the given direction; vertical moves use half the step
	private boolean tryScroll(int dir, int step) {
		switch (dir) {
		case 1:
			// Vertical scrolls use half the step and stop at the top edge, where cameraY is 0.
			if ((cameraY + step / 2) <= 0) {
				cameraY += step / 2;
				scrollY += step / 2;
				return true;
			} 
			return false;
		case 2:
			// Same as requiring cameraX above screenWidth minus the map's pixel width. For
			// example, 128 - 20 * 16 gives a limit of -192.
			if ((cameraX - step) > (screenWidth - (mapWidth * tileWidth) - step)) {
				cameraX -= step;
				scrollX -= step;
				return true;
			} 
			return false;
		case 3:
			// The lower limit keeps the map's bottom edge on or below the screen bottom.
			if ((cameraY - step / 2) > (screenHeight - (mapHeight * tileHeight) - step / 2)) {
				cameraY -= step / 2;
				scrollY -= step / 2;
				return true;
			} 
			return false;
		case 4:
			// cameraX may rise only as far as 0, the map's left edge.
			if ((cameraX + step) <= 0) {
				cameraX += step;
				scrollX += step;
				return true;
			} 
			return false;
		default:
			return true;
		}
	}

 private void moveHero(int dir)
 {    
  // When the player's centre is on the scrolling side and tryScroll moves the camera, stepMove is
  // called with it; otherwise moveWithin moves the player inside the screen rectangle.
  if (isOnSide(dir)) {
    if (tryScroll(dir, player.moveStep)) {
     this.player.stepMove(dir);
    } 	
   else {
    this.player.moveWithin(dir, 0, 0, screenWidth, screenHeight);
   } 
  } 
  else {
   this.player.moveWithin(dir, 0, 0, screenWidth, screenHeight);
  } 
 }
 
 
 private void showMessage(String text, int timeout)
 {
  this.previousState = GameCanvas.gameState;
  this.timeout = timeout;
  // 0x28 is 40, so lines wrap at 88 px, and each line takes 0x11 (17) px: three lines give a box
  // at y (160 - 51) / 2 = 54, 102 px wide.
  GameCanvas.dialogLines = wrapText(text, (screenWidth - 0x28));
  this.messagePanel =
      new ItemListMenu(null, dialogLines, 8, (GameCanvas.screenHeight -
      (GameCanvas.dialogLines.length * 0x11)) / 2,
      GameCanvas.dialogLines.length, 1, GameCanvas.screenWidth - 26);
  this.messagePanel.focusable = false;
  GameCanvas.gameState = 14;
  // scriptState 4 pauses the script until the dialog closes.
  GameCanvas.scriptState = 4;
 }
 
 
 private void beginScriptedMove(int direction, int tiles)
 {
  this.moveDirection = direction;      
  this.moveTick = 0;
  // The mover's moveStep decides how many steps make up the distance.
  int moveStep = this.findObject(this.movingId).moveStep;
  if (this.movingId != 0) {
   this.findObject(this.movingId).pose = (byte)direction;
  } 
  // With 2 tiles, 16-px tiles and moveStep 4 this is 7, so run takes 8 steps of 4 px, 32 px
  // across.
  this.moveLength = tiles * (this.tileWidth / moveStep) - 1;
  this.scriptedMove = true;
  GameCanvas.scriptState = 4;
 }
 
 
 private void openHealMenu()
 {
  // The label constants are copied into a new array for the menu.
  String[] labels = new String[HEAL_CHOICES.length];
  for (int i = 0; i < HEAL_CHOICES.length; i++) {
   labels[i] = HEAL_CHOICES[i];
  } 
  this.healMenu = new ItemListMenu(null, labels, 0, 40, 2, 1, 75);
  GameCanvas.gameState = 122;
 }
 
 
 private void openDismountMenu()
 {
  String[] labels = new String[DISMOUNT_CHOICES.length];
  for (int i = 0; i < DISMOUNT_CHOICES.length; i++) {
   labels[i] = DISMOUNT_CHOICES[i];
  } 
  this.dismountMenu = new ItemListMenu(null, labels, 0, 40, 2, 1, 75);
  GameCanvas.gameState = 121;
 }
 
 
 private void openSummonMenu()
 {
  String[] labels = new String[SUMMON_CHOICES.length];
  for (int i = 0; i < SUMMON_CHOICES.length; i++) {
   labels[i] = SUMMON_CHOICES[i];
  } 
  this.summonMenu = new ItemListMenu(null, labels, 0, 40, 2, 1, 75);
  GameCanvas.gameState = 120;
 }
 
 
 
 private void leaveScene(int action)
 {
  // Any action other than 0 and 1 ends a conversation: followers are placed, the touched movable
  // actor takes the player's pose, and the map resumes with scriptState 5.
  if ((action != 0) && (action != 1)) {
   this.placeFollowers();
   if (this.findObject(this.touchedId).movable) {
    this.findObject(this.touchedId).setPose(this.player.pose);
   } 
   GameCanvas.scriptState = 5;
   GameCanvas.gameState = 11;
   return;
  } 
  // Actions 0 and 1 clear the scene and stop the script; 0 then returns to the front end.
  this.loadedScene = " ";
  this.tileImages = null;
  this.triggerScripts = null;
  this.systemMenu = null;   
  this.healMenu = null;   
  this.dismountMenu = null;
  this.summonMenu = null;
  this.message = null;
  GameCanvas.transformSprite = null; 
  GameCanvas.clearImageCache();
  this.mapData = null;
  GameCanvas.scriptLines.removeAllElements();
  GameCanvas.lineIndex = -1; 
  System.gc();
  if (action == 0) {
   if (this.bgm != null) {
    this.bgm.stop();
   }
   this.dataLoaded = false;
   this.loadAssets();      
  } 
  else {
   // Action 1 keeps dataLoaded set, so the loadGame that follows does not restart the music.
   this.dataLoaded = true;
  } 
 }
 
 private void addCoins(int coins, boolean isDisplay)
 {
  // Coins are added first; a message shows only on request.
  this.coinCount += coins;
  if (isDisplay) {
   this.showMessage("得到：" + String.valueOf(coins) + "金币",
       800);
  } 
 }
 
 
 private void spawnOffset(int kind, int pose, int x, int y, int dx, int dy, String talkScript)
 {
  // Decorations are non-party and immobile, nudged by a pixel offset from their tile and held in a
  // fixed pose.
  Actor actor = this.createObject(kind, pose, x, y, false, false, talkScript, null);
  actor.posX += dx;
  actor.posY += dy;
  actor.frozenPose = true;
 }
 
 
 
 private Actor createObject(int kind, int pose,
     int x, int y, boolean inParty, boolean movable, String talkScript, String winScript)
 {
  // Each new object gets the next id; scriptState 4 marks creation and 3 resumes afterwards.
  this.objectCounter++;
  GameCanvas.scriptState = 4;
  Actor actor = new Actor(kind, this.objectCounter);
  actor.setPose(pose);
  actor.enabled = true;
  actor.inParty = inParty;
  actor.movable = movable;
  actor.talkScript= talkScript;
  actor.winScript = winScript;
  actor.posX = x * this.tileWidth;
  actor.posY = y * this.tileHeight;
  // keep new objects from being placed on top of the hero
  if (this.restoringSave && (actor.containsPoint(this.savedPosX + this.player.hitOffsetX, this.savedPosY + this.player.hitOffsetY)
   || actor.containsPoint(this.savedPosX + this.player.hitOffsetX,
      this.savedPosY + this.player.hitOffsetY + this.player.hitHeight) ||actor.containsPoint(
      (this.savedPosX + this.player.hitOffsetX + this.player.hitWidth),
      (this.savedPosY + this.player.hitOffsetY + this.player.hitHeight))
   || actor.containsPoint(this.savedPosX + this.player.hitOffsetX + this.player.hitWidth,
       this.savedPosY + this.player.hitOffsetY))) {
   // The object first moves one tile down; if canMove then fails, it moves two tiles up instead.
   actor.posY += this.tileHeight;
   if (!canMove(actor)) {
    actor.posY -= this.tileHeight * 2;
   } 
   else if (!canMove(actor)) {
    actor.posX += this.tileWidth;
   } 
   else if (!canMove(actor)) {
    actor.posX -= this.tileWidth * 2;
   } 
  } 
  // Only the first party member of kind 1 or 2 sets its flag. Later ones leave the counter unchanged.
  if (inParty) { 
  if (kind == 1) {
        if (this.getVariableValue("R1") == 0) {
         this.setVariable("R1", 1);
        } 
       } 
       else if (kind == 2) {
        if (this.getVariableValue("R2") == 0) {
         this.setVariable("R2", 1);
        }
       }
  } 
  // The pose is set again after the nudge, since canMove changes the pose it tests with.
  actor.setPose(pose);
  GameCanvas.allActors.addElement(actor);  
  // Party members also join partyList, which startBattle uses as the party.
  if (actor.inParty) {
   GameCanvas.partyList.addElement(actor);
  } 
  GameCanvas.scriptState = 3;
  return actor;
 }
 
 
 
 
 private void startBattle()
 {
  // A battle abandons any running script.
  GameCanvas.gameState = 19;
  GameCanvas.scriptState = 5;
  GameCanvas.scriptLines.removeAllElements();
  this.effects.removeAllElements();
  try {
   if (GameCanvas.hpBarImage == null) {
    GameCanvas.hpBarImage = GameCanvas.commonArchive.loadImage("/hp.i");
   }
  } 
  catch (Exception e) {
  } 
  this.battleStatus = -1;
  Actor touched;
  int slot = 0;
  if (((touched = this.findObject(this.touchedId)) != null) && this.scriptedBattle ){
   // A scripted battle has extraEnemies + 3 enemies. The first copies the touched object's kind and the
   // rest use enemyKinds[0].
   int lastId = -1 * (this.extraEnemies + 3);      
   GameCanvas.enemies = new Actor[-1 * lastId];
   for (int id = -1; id >= lastId; id--) {
    if (id == -1) {      
     GameCanvas.enemies[slot] = new Actor(touched.kind, id);
     slot++;
    } else {        
     GameCanvas.enemies[slot] = new Actor(this.enemyKinds[0], id);
     slot++;
    } 
   } 
  } else {        
   int lastId;
   // A random battle rolls 1 to 3 and turns a 1 into 3, so it has 2 enemies about one time in
   // three and 3 otherwise.
   if ((lastId = -1 * (Math.abs(GameCanvas.random.nextInt() % 3) + 1)) == -1) {
    lastId = -3;
   } 
   GameCanvas.enemies = new Actor[-1 * lastId];
   for (int id = -1; id >= lastId; id--) {
    int kindIndex = Math.abs(GameCanvas.random.nextInt() % this.enemyKinds.length);
    GameCanvas.enemies[slot] = new Actor(this.enemyKinds[kindIndex], id);
    slot++;
   } 
  } 
   int size = GameCanvas.partyList.size();
   this.partyReady = new int[size];
   GameCanvas.fighters = new Actor[size];
   this.enemyReady = new int[GameCanvas.enemies.length];

   GameCanvas.partyCharge = new int[3];
   this.canAct = new boolean[3];
   
   for (int i = 0; i < 3; i++) {
	    // Battles start at two thirds of a full charge, for example 100 gives 66.
	    GameCanvas.partyCharge[i] = (GameCanvas.chargeMax[i] * 2 / 3);    
	    this.canAct[i] = true;
   }
   
   // fighters[i] is the party member whose kind is i, or partyList entry i when none is. With a
   // party of kind 0 and kind 2, fighters becomes [kind 0, kind 2].
   for (int i = 0; i < size; i++) {
    int member = i;
    for (int j = 0; j < size ; j++) {
     if (i == ((Actor)GameCanvas.partyList.elementAt(j)).kind) {
      member = j;
      break;
     } 
    } 
    GameCanvas.fighters[i] = (Actor)GameCanvas.partyList.elementAt(member);
    this.partyReady[i] = -1;
    GameCanvas.fighters[i].showBubble = false;
   } 
   this.enemyCharge = new int[GameCanvas.enemies.length];
   for (int i = 0; i < GameCanvas.enemies.length; i++) {
    this.enemyReady[i] = -1;
    this.enemyCharge[i] = 0;
    GameCanvas.enemies[i].showBubble = false;
   } 
   // turn order lists: first entry holds the count, the rest the indexes
   this.partyStanding = new int[(size + 1)]; 
   for (int i = 0; i < this.partyStanding.length; i++) {
    if (i == 0) {
     this.partyStanding[i] = size;
    } 
    else {
     this.partyStanding[i] = (i - 1);
    } 
   } 
   this.enemiesStanding = new int[(GameCanvas.enemies.length + 1)];
   for (int i = 0; i < this.enemiesStanding.length; i++) {
    if (i == 0) {
     this.enemiesStanding[i] = GameCanvas.enemies.length;
    } 
    else {
     this.enemiesStanding[i] = (i - 1);
    } 
   } 
   this.playBattleMusic();
   // Mode -1 only resets battleTick and turns ticking on; the charge loop in updateBattle drives
   // the rest.
   this.startBattleMode(-1);
 }
 
 
 private void initFightMenu()
 {
  // Five 16x15 icons from /fight.i form the command bar near the bottom of the screen.
  this.battleMenu = new ItemListMenu(splitImage(GameCanvas.commonArchive.loadImage("/fight.i"), 16, 15, -1),
      20, GameCanvas.screenHeight - 34, 1, 5);
  this.battleMenu.labels = BATTLE_CMDS;
  this.battleMenu.cellWidth = 20;  
  this.battleMenu.cellHeight = 20;    
  this.battleMenu.iconSelect = true;
  this.battleMenu.centerHorizontally();
  this.battleMenu.focusable = true;
 }
 
 
 private void removeObject(int index)
 {
  // touchedId is cleared even when no object with this index exists.
  this.touchedId = -1;
  int position;
  if ((position = indexOfObject(index)) < 0) {
   return;
  } 
  GameCanvas.allActors.removeElementAt(position);
 }
 
 private void addItem(int index, boolean isShow)
 {
  // Out-of-range item indexes are ignored.
  if ((index < 0) || (index >= GameCanvas.itemCounts.length)) {
   return;
  }
  GameCanvas.itemCounts[index]++;  
  if (isShow) {
   this.showMessage("得到：" + GameCanvas.itemNames[index] , 1000);
  } 
 }
 
 private void applyEquipment(int index, int type, int calculation, int amount)
 {
  // Empty slot values, -1 or itemCounts.length, apply nothing.
  if ((type < 0) || (type >= GameCanvas.itemCounts.length)) {
   return;
  }  
  // Effects need the level given by readItemField(type, 4). Lower levels are ignored.
  if (this.level[index] < readItemField(type, 4)) {
   return;
  } 
  // Slots 0 and 3 add field 8 to defense, slot 1 field 5 to maxHp, slot 2 field 7 to attack and
  // field 6 to maxMp, and slot 4 field 9 to charge speed. levelUp only removes and reapplies slots
  // 0 to 3.
  switch (calculation) {
  case 0:    
  case 3:    
   this.baseDefense[index] += (amount * readItemField(type, 8));    
   break;
  case 1:    
   GameCanvas.maxHp[index] += (amount * readItemField(type, 5));    
   break;
  case 2:    
   this.baseAttack[index] += (amount * readItemField(type, 7));  
   GameCanvas.maxMp[index] += (amount * readItemField(type, 6));  
   break;
  case 4:    
   GameCanvas.chargeSpeed[index] += (amount * readItemField(type, 9));    
   break;
  } 
 }
 
 
 private void showLoadingScreen(String text)
 {
  // State 9 shows the loading screen until the script sets another state.
  GameCanvas.gameState = 9;
  GameCanvas.inputLocked = false;
  if (this.player != null) {
   this.player.pose = 7;
  } 
  this.message = text;
  this.frameCounter = 0;
  // One of three sheets, /r0.i to /r2.i, is split into six equal frames for the loading marker.
  int variant = Math.abs(random.nextInt() % 3);
  Image backImage = GameCanvas.commonArchive.loadImage("/r" + variant + ".i");    
  this.imageSets[0] = splitImage(backImage, (backImage.getWidth() / 6),
      backImage.getHeight(), -1);
  this.hasArcs = false;  
  this.hasExtraArc = false;      
  // The next map is drawn in full.
  this.firstDraw = true;
 }
 
 
 private void startSession()
 {
  GameCanvas.scriptLines = new Vector();
  for (int i = 0; i < GameCanvas.variableValues.length; i++) {
   GameCanvas.variableValues[i] = 0;
  } 
  this.loadScript(GameCanvas.commonArchive, "/var.s");
  GameCanvas.scriptState = 3;
  // Runs the script synchronously. It never returns unless the script sets scriptState to 5.
  while (GameCanvas.scriptState != 5) {
   this.runScriptStep();
  } 
 }
 
 
 private boolean loadScript(ResourceArchive archive, String name)
 {
  this.codeStart = 0;
  // A name missing from the given archive is looked up in commonArchive.
  if (archive.indexOf(name) < 0) {
   archive = GameCanvas.commonArchive;
  } 
  GameCanvas.scriptState = 4;  
  if (name == null) {
   return false;
  } 
  if (name.trim().length() <= 0) {
   return false;
  } 
  // The name is kept in nextMapName for loadMap to record.
  GameCanvas.nextMapName = name; 
  // A '\r' is appended so the last line is emitted. Lines split on '\r' only, and trim removes the
  // '\r' and '\n' around them.
  String scriptContent = archive.loadString(name) + '\r';    
  int lineStart = 0;
  GameCanvas.lineIndex = 0;
  GameCanvas.scriptLines.removeAllElements();
  for (int i = 0; i < scriptContent.length(); i++) {        
   if (scriptContent.charAt(i) == '\r') { 
    String rawLine = new String(scriptContent.substring(lineStart, i).trim());
    // The next line starts at this '\r', which its trim removes.
    lineStart = i;  
   
    if (rawLine.trim().length() > 0) { 
     // the first line starting with '4' or 'I' marks where the code begins
     if (((rawLine.charAt(0) == '4') ||
          (rawLine.charAt(0) == 'I')) &&
         (this.codeStart == 0)) {      
      this.codeStart = GameCanvas.scriptLines.size();
     } 
     GameCanvas.scriptLines.addElement(rawLine);
    } 
   } 
  } 
  // With no line starting with '4' or 'I', codeStart is the line count.
  if (this.codeStart == 0) {
   this.codeStart = GameCanvas.scriptLines.size();
  } 
  GameCanvas.scriptState = 3;
  return true;  
 }
 
 
 
 private void setVariable(String label, int value)
 {
  // An unknown label gives index -1, so callers must pass a name from variableNames.
  GameCanvas.variableValues[findVariableIndex(label)] = value;
 }

    private void executeCommand(String line) {

        // lines ending in ':' are labels
        if (line.charAt(line.length() - 1) == ':') {

            return;
        }

        // The first character selects the command, and arguments follow as a comma-separated list.
        switch (line.charAt(0)) {
            case '0': {

                int col = getIntArgument(line, 1);
                int row = getIntArgument(line, 2);
                startCol = col;
                startRow = row;
                startDir = player.pose;
                int startX = startCol * tileWidth;
                int startY = startRow * tileHeight;
                // Every row of trail gets the start x, y and direction, so no entry left from the
                // previous position survives the move.
                for (int i = 0; i < 16; i++) {
                    // The trail is filled with the start position so followers start on the
                    // player.
                    trail[i][0] = startX;
                    trail[i][1] = startY;
                    trail[i][2] = startDir;
                }
                player.posX = startX;
                player.posY = startY;
                repaint();
                cameraX = cameraY = 0;
                player.reset();
                for (int x = player.posX; x < col * tileWidth; x += player.moveStep) {

                    moveHero(2);
                    recordPlayerHistory();
                }
                for (int y = player.posY; y < row * tileHeight; y += player.moveStep / 2) {

                    moveHero(3);
                    recordPlayerHistory();
                }
                break;

            }
            case '1': {

                // Speech: speaker, then text; state 12 shows it and scriptState 4 pauses the
                // script until the last page.
                listOffset = 0;
                speakerName = getArgument(line, 1);
                speechLines = wrapText(getArgument(line, 2), screenWidth - 20);
                gameState = 12;
                scriptState = 4;
                break;
            }
            case '2': {

                // leaveScene with the argument: 0 goes to the front end, 1 clears the scene, and
                // others end a conversation.
                leaveScene(getIntArgument(line, 1));
                break;

            }
            case '3': {

                // Map path, then tileset path.
                loadMap(getArgument(line, 1), getArgument(line, 2));
                break;

            }
            case '4': {

                // Arguments are text, delay in ms and whether to clear the background.
                int delay = getIntArgument(line, 2);
                clearBackground = getBooleanArgument(line, 3);
                showMessage(getArgument(line, 1), delay);
                break;
            }
            case '5': {

                openShopMenu();
                break;

            }
            case '6': {

                currentScene = sceneName;
                scriptState = 5;
                loadScript(sceneArchive, getArgument(line, 1));
                lineIndex = -1;
                break;
            }
            case '7': {

                // Commands '7', 'P', 'W', '[', '\\', '`', 'b', 'i', 'l', 'n', 'p', 'q', 's', 'x'
                // and 'y' do nothing.
                break;
            }
            case '8': {

                // assignment: name=value or name=a op b
                String[] ops = {"+", "-", "*", "/", "%"};
                // Assignment: "8gs=gs+1" sets gs to gs + 1. The first operator in the order + - *
                // / % is used, so "x=-1" reads as 0 - 1.
                String expr = line.substring(1, line.length());
                // The name left of '=' has to be one of variableNames for target to index the
                // table.
                int target = findVariableIndex(extractArgument(expr, 1, "=").trim());
                int eqPos = expr.indexOf('=');
                int opPos = 0;
                int op = -1;
                for (int i = 0; i < ops.length; i++) {
                    if ((opPos = expr.indexOf(ops[i])) >= 0) {
                        op = i;
                        break;
                    }
                }
                if (op >= 0) {
                    String left = expr.substring(eqPos + 1, opPos).trim();
                    String right = expr.substring(opPos + 1, expr.length()).trim();
                    int lhs;
                    // An operand that names a variable holding 0, or no variable, is parsed as a
                    // number instead; a name then parses as 0 too.
                    if ((lhs = getVariableValue(left)) == 0) {
                        lhs = parseIntSafe(left);
                    }
                    int rhs;
                    if ((rhs = getVariableValue(right)) == 0) {
                        rhs = parseIntSafe(right);
                    }
                    int result = 0;
                    switch (op) {
                        case 0:
                            result = lhs + rhs;
                            break;
                        case 1:
                            result = lhs - rhs;
                            break;
                        case 2:
                            result = lhs * rhs;
                            break;
                        case 3:
                            // Division or remainder by zero prints a message and stores 0.
                            if (rhs != 0) {
                                result = lhs / rhs;
                                break;
                            }
                            System.out.println("cmd error!");
                            break;
                        case 4:
                            if (rhs != 0) {
                                result = lhs % rhs;
                                break;
                            }
                            System.out.println("cmd error!");
                            break;
                        default:
                            break;
                    }
                    setVariable(variableNames[target], result);
                    break;
                }
                // Without an operator the value is copied from a variable or parsed as a number.
                String value = expr.substring(eqPos + 1, expr.length()).trim();
                if (findVariableIndex(value) >= 0) {
                    setVariable(variableNames[target], getVariableValue(value));
                    break;
                }
                setVariable(variableNames[target], parseIntSafe(value));
                break;
            }
            case '9': {

                // With a true condition, execution jumps to the label given as the second
                // argument.
                if (evaluateCompound(getArgument(line, 1))) {
                    seekLabel(getArgument(line, 2));
                    break;
                }
                // A false condition with a label just moves to the next line. With no label, lines
                // are skipped up to the next line that is exactly "a", and runScriptStep's
                // increment then resumes after it.
                if (getArgument(line, 2).length() > 0) {
                    break;
                }
                // skip forward up to the next "a" line
                for (int i = lineIndex; i < scriptLines.size(); i++) {
                    if (((String) scriptLines.elementAt(i)).compareTo("a") == 0) {
                        break;
                    }
                    lineIndex++;
                }
                break;
            }
            case ':': {

                // Unconditional jump to a label.
                seekLabel(getArgument(line, 1));
                break;
            }
            case ';': {

                // Ends the script: the runner becomes idle and lineIndex moves past the last line.
                scriptState = 5;
                lineIndex = scriptLines.size();
                break;
            }
            case '<': {

                // Arguments are kind, direction name, column, row, inParty, movable, talk script
                // and win script.
                createObject(getIntArgument(line, 1), directionFromName(getArgument(line, 2).toLowerCase()), getIntArgument(line, 3), getIntArgument(line, 4), getBooleanArgument(line, 5), getBooleanArgument(line, 6), getArgument(line, 7), getArgument(line, 8));
                break;
            }
            case '=': {

                // Input is locked while the view pans by the given x and y distances in steps of
                // panStep.
                inputLocked = true;
                panX = getIntArgument(line, 1);
                panY = getIntArgument(line, 2);
                panStep = getIntArgument(line, 3);
                gameState = 15;
                scriptState = 4;
                break;
            }
            case '>': {

                player.setPose(directionFromName(getArgument(line, 1).toLowerCase()));
                break;
            }
            case '?': {

                // Arguments are layer, column, row and new byte; the whole buffer is redrawn after
                // the change.
                int layer = getIntArgument(line, 1);
                // mapData has 4 leading bytes and 2 bytes per cell, one per layer. Example:
                // mapWidth 20, column 3, row 2, layer 1 gives cell 43 and byte 43*2+1+4 = 91.
                int cell = getIntArgument(line, 3) * mapWidth + getIntArgument(line, 2);
                mapData[cell * 2 + layer + 4] = (byte) getIntArgument(line, 4);
                redrawMapFull();
                break;
            }
            case '@': {

                // When the second argument is false, the id is offset by partyList.size() - 1;
                // with two party members, 3 becomes 4.
                int idx = getIntArgument(line, 1);
                boolean relative = getBooleanArgument(line, 2);
                if (!relative) {
                    idx = partyList.size() - 1 + idx;
                }
                removeObject(idx);
                break;
            }

            case 'A': {

                // Sets an object's pose, with the same id offset rule.
                int idx = getIntArgument(line, 1);
                boolean relative = getBooleanArgument(line, 3);
                if (!relative) {
                    idx = partyList.size() - 1 + idx;
                }

                findObject(idx).pose = (byte) directionFromName(getArgument(line, 2).toLowerCase());
                break;
            }
            case 'B': {

                // Moves an object by tiles, with the same id offset rule.
                movingId = getIntArgument(line, 1);
                boolean relative = getBooleanArgument(line, 4);
                if (!relative) {
                    movingId = partyList.size() - 1 + movingId;
                }
                beginScriptedMove(directionFromName(getArgument(line, 2).toLowerCase()), getIntArgument(line, 3));
                break;
            }
            case 'C': {

                // Sets whether an object can move, with the same id offset rule.
                int idx = getIntArgument(line, 1);
                boolean relative = getBooleanArgument(line, 3);
                if (!relative) {
                    idx = partyList.size() - 1 + idx;
                }
                findObject(idx).movable = getBooleanArgument(line, 2);
                break;
            }
            case 'D': {

                // A forced battle: fleeing always fails.
                canEscape = false;
                startBattle();
                break;
            }
            case 'E': {

                // Removes the last touched object.
                removeObject(touchedId);
                break;
            }
            case 'F': {
                // encountersOn is captured in encountersWereOn before it is cleared, so the entry can tell it
                // ended an auto run.
                encountersWereOn = encountersOn;
                if (encountersWereOn) {
                    encountersOn = false;
                }
                movingId = 0;
                beginScriptedMove(directionFromName(getArgument(line, 1).toLowerCase()), getIntArgument(line, 2));
                break;
            }
            case 'H': {
                // Shows the loading screen with the given message.
                showLoadingScreen(getArgument(line, 1));
                break;
            }
            case 'I': {
                // Marks the end of a load: a save's positions are applied once, and followers are
                // placed.
                if (restoringSave) {
                    restoringSave = false;
                    cameraX = savedCameraX;
                    cameraY = savedCameraY;
                    player.posX = savedPosX;
                    player.posY = savedPosY;
                    player.screenX = savedScreenX;
                    player.screenY = savedScreenY;
                    player.pose = savedPose;
                    scrollX = savedScrollX;
                    scrollY = savedScrollY;
                }
                // Value 1 in R1 or R2 becomes 2, which loadMap reads to recreate that companion on
                // later maps.
                if (getVariableValue("R1") == 1) {

                    setVariable("R1", 2);
                }
                if (getVariableValue("R2") == 1) {

                    setVariable("R2", 2);
                }
                placeFollowers();
                gameState = 11;
                break;
            }
            case 'K': {

                // Sets an object's win script, with the same id offset rule.
                int idx = getIntArgument(line, 1);
                boolean relative = getBooleanArgument(line, 3);
                if (!relative) {
                    idx = partyList.size() - 1 + idx;
                }

                findObject(idx).winScript = getArgument(line, 2);
                break;
            }
            case 'L': {

                // Sets an object's talk script, with the same id offset rule.
                int idx = getIntArgument(line, 1);
                boolean relative = getBooleanArgument(line, 3);
                if (!relative) {
                    idx = partyList.size() - 1 + idx;
                }
                findObject(idx).talkScript = getArgument(line, 2).trim();
                break;
            }
            case 'M': {

                String name = getArgument(line, 1);

                sceneName = name;

                // A different name closes the old scene archive, empties the cache, and opens the
                // new one.
                if (loadedScene.compareTo(name) != 0) {
                    if (sceneArchive != null) {
                        this.tileImages = null;
                        clearImageCache();
                        sceneArchive = null;
                        System.gc();
                    }

                    loadedScene = name;
                    sceneArchive = new ResourceArchive(name);
                    // scriptState 3 is the state in which runScriptStep executes lines.
                    scriptState = 3;
                }
                break;
            }
            case 'N': {

                int idx = getIntArgument(line, 1);
                byte value = (byte) getIntArgument(line, 2);
                // Appends skill value to kind idx's table while a row is free, up to five rows;
                // with skillCounts -1 it goes into row 0.
                int next = skillCounts[idx];
                next++;
                if (next < skillTable[idx].length) {
                    skillTable[idx][next] = value;
                    skillCounts[idx]++;
                }

                if (getBooleanArgument(line, 3)) {

                    showMessage("\u638c\u63e1\uff1a" + skillTitles[value], 1000);
                }
                break;
            }
            case 'O': {
                // Adds one of the item; the second argument decides whether a message shows.
                addItem((byte) getIntArgument(line, 1), getBooleanArgument(line, 2));
                break;

            }
            case 'P': {

                break;
            }

            case 'S': {
                int idx = getIntArgument(line, 1);
                int mapY = getIntArgument(line, 2);
                // Disables the trigger at the given column and row.
                if ((idx = findTrigger(mapY * mapWidth + idx)) >= 0) {
                    triggerScripts[idx] = null;
                }
                break;
            }
            case 'T': {

                // The old player is closed before a new one is made from sceneArchive.
                if (bgm != null) {
                    bgm.close();
                    bgm = null;
                    System.gc();

                }
                bgm = new MusicPlayer(sceneArchive, getArgument(line, 1), "audio/midi");
                getBooleanArgument(line, 2);
                bgm.play(false);
                break;
            }
            case 'V': {
                // Refills every party member's hp.
                for (int i = 0; i < partyList.size(); i++) {
                    int kind = ((Actor) partyList.elementAt(i)).kind;
                    // kind indexes hp and maxHp, so it must lie in 0..2.
                    hp[kind] = maxHp[kind];
                }
                break;
            }
            case 'W': {

                break;
            }
            case 'X': {

                // Removes the object whose label matches the argument.
                removeObject(findPieceByName(getArgument(line, 1)));
                break;

            }

            case 'Y': {

                // Moves the object whose label matches, looked up by name.
                movingId = findPieceByName(getArgument(line, 1));

                beginScriptedMove(directionFromName(getArgument(line, 2).toLowerCase()), getIntArgument(line, 3));
                break;
            }
            case '[': {

                break;
            }
            case '\\': {

                break;
            }
            case '^': {

                int actorId = getIntArgument(line, 1);
                String fileName = getArgument(line, 2);
                int markWidth = getIntArgument(line, 3);
                int markHeight = getIntArgument(line, 4);
                int frame = getIntArgument(line, 5);
                int ticks = getIntArgument(line, 6);
                int listFlag = getIntArgument(line, 7);


                // Shows a mark over an actor unless the file is /face.i.
                if (fileName.compareTo("/face.i") != 0) {

                    showActorMark(actorId, fileName, markWidth, markHeight, frame, ticks, listFlag);
                }

                break;
            }
            case '_': {

                // Stops the field music.
                bgm.stop();
                break;
            }
            case '`': {

                break;
            }
            case 'b': {
                break;
            }
            case 'c': {

                // Sets an object's moveStep, with the same id offset rule.
                int idx = getIntArgument(line, 1);
                boolean relative = getBooleanArgument(line, 3);
                if (!relative) {
                    idx = partyList.size() - 1 + idx;
                }
                findObject(idx).moveStep = getIntArgument(line, 2);
                break;
            }
            case 'd': {
                int idx, actorId = getIntArgument(line, 1);
                boolean relative = getBooleanArgument(line, 2);

                // true adds the actor to the party. It goes before the last member when that
                // member has a higher kind, so a party of kinds 0 and 2 joined by kind 1 becomes
                // 0, 1, 2.
                if (relative) {
                    int size;
                    if ((idx = findPieceIndex(actorId, 1)) < 0) {
                        break;
                    }
                    Actor member = (Actor) allActors.elementAt(idx);
                    member.inParty = true;

                    if ((size = partyList.size()) > 1) {
                        if (((Actor) partyList.elementAt(size - 1)).kind > member.kind) {
                            Actor last = (Actor) partyList.elementAt(size - 1);
                            partyList.removeElementAt(size - 1);
                            partyList.addElement(member);
                            partyList.addElement(last);
                        } else {
                            partyList.addElement(member);
                        }
                    } else {
                        partyList.addElement(member);
                    }

                    if (actorId == 1) {
                        setVariable("R1", 2);
                    } else if (actorId == 2) {
                        setVariable("R2", 2);
                    }

                } else {

                    // false removes the actor from the party; it stays on the map but can no
                    // longer move.
                    if ((idx = findPieceIndex(actorId, 0)) < 0) {
                        break;
                    }
                    partyList.removeElementAt(idx);
                    int actorIndex = findPieceIndex(actorId, 1);
                    ((Actor) allActors.elementAt(actorIndex)).inParty = false;
                    ((Actor) allActors.elementAt(actorIndex)).movable = false;
                    if (actorId == 1) {

                        setVariable("R1", 0);
                    } else if (actorId == 2) {
                        setVariable("R2", 0);
                    }
                }
                break;
            }
            case 'e': {

                // A count followed by that many enemy kinds.
                int count = getIntArgument(line, 1);
                enemyKinds = new int[count];
                for (int i = 0; i < count; i++) {
                    enemyKinds[i] = getIntArgument(line, i + 2);
                }
                break;
            }
            case 'f': {

                // Arguments are on/off, then encounterSteps, then encounterCount.
                encounterSteps = getIntArgument(line, 2);
                encounterCount = getIntArgument(line, 3);
                if (getBooleanArgument(line, 1)) {
                    encountersOn = true;
                } else {
                    encountersOn = false;
                }
                break;
            }
            case 'g': {

                // Decoration: kind, direction, column, row, x and y pixel offsets and talk script.
                spawnOffset(getIntArgument(line, 1), directionFromName(getArgument(line, 2).toLowerCase()), getIntArgument(line, 3), getIntArgument(line, 4), getIntArgument(line, 5), getIntArgument(line, 6), getArgument(line, 7));
                break;
            }
            case 'i': {

                break;
            }
            case 'j': {

                // A spark emitter at x, y with the given count and life range.
                spawnEffect(getIntArgument(line, 1), getIntArgument(line, 2), getIntArgument(line, 3), getIntArgument(line, 4), false);
                break;
            }
            case 'k': {

                // cycleIndex steps down and wraps from -1 to 6.
                cycleIndex--;
                if (cycleIndex < 0) {
                    cycleIndex = 6;
                }
                selectedIndex = getIntArgument(line, 1);
                findObject(partyList.size() - 1 + selectedIndex).pose = 6;
                break;
            }
            case 'l': {

                break;
            }
            case 'm': {

                // Starts the stone puzzle with every stone off the path and free.
                stonesMoving = true;
                stoneSteps = new int[7];
                stoneFree = new boolean[7];
                for (int i = 0; i < 7; i++) {
                    stoneSteps[i] = -1;
                    stoneFree[i] = true;
                }
                break;
            }
            case 'n': {
                break;
            }
            case 'o': {

                // Compass offsets, visibility, and the needle image.
                compassOffsetX = getIntArgument(line, 1);
                compassOffsetY = getIntArgument(line, 2);
                showCompass = getBooleanArgument(line, 3);
                compassImage = commonArchive.loadImage("/q.i");
                break;

            }
            case 'p': {

                break;
            }
            case 'q': {

                break;
            }
            case 'r': {

                // Sets the quest hint index.
                questIndex = getIntArgument(line, 1);
                break;
            }
            case 's': {

                break;
            }
            case 'u': {

                // Loads the puzzle images and the script to run when all stones are placed.
                keyImages = splitImage(sceneArchive.loadImage("/key.i"), 26, 14, -1);
                stoneImages = splitImage(sceneArchive.loadImage("/x.i"), 16, 16, -1);
                puzzleEndScript = getArgument(line, 1);
                break;

            }
            case 'v': {

                // A count followed by that many labels.
                choiceLabels = new String[getIntArgument(line, 1)];
                for (int i = 0; i < choiceLabels.length; i++) {
                    choiceLabels[i] = getArgument(line, i + 2);


                }
                break;
            }

            case 'w': {

                choiceTexts = new String[getIntArgument(line, 1)];
                for (int i = 0; i < choiceTexts.length; i++) {
                    choiceTexts[i] = getArgument(line, i + 2);


                }
                break;
            }
            case 'x': {

                break;
            }
            case 'y': {

                break;
            }
            case 'z': {

                // Extra enemies for the next scripted battle.
                extraEnemies = getIntArgument(line, 1);
                break;
            }
            case '{': {

                // Flash for the given number of paints.
                flashFrames = getIntArgument(line, 1);
                flashIndex = 0;
                flashing = true;
                break;
            }
            case '|': {

                openHealMenu();
                break;
            }
            case '}': {

                // Sprite file plus x and y.
                loadSprite(getArgument(line, 1), getIntArgument(line, 2), getIntArgument(line, 3));
                break;
            }
        }
    }

    private void loadSprite(String fileName, int x, int y) {

        // spriteCount is never reset here and the arrays hold spriteCapacity (20) entries, so at most 20
        // sprites can be loaded.
        spriteImages[this.spriteCount] = sceneArchive.loadImage(fileName);
        spriteX[this.spriteCount] = x;
        spriteY[this.spriteCount] = y;
        this.spriteCount++;
    }

    private static int directionFromName(String name) {
        // u_l is 5, u_r 6, d_l 7 and d_r 8; any other name gives 7.
        int direction = 7;

        if (name.compareTo("u_l") == 0) {

            direction = 5;
        } else if (name.compareTo("u_r") == 0) {

            direction = 6;
        } else if (name.compareTo("d_l") == 0) {

            direction = 7;
        } else if (name.compareTo("d_r") == 0) {

            direction = 8;
        }
        return direction;
    }

    private boolean evaluateCondition(String condition) {
        // Operators are tried in this order and the first found wins: < = > ! and ] for >=, [ for
        // <=. "gs]3" with gs 4 is true. Not-equal is written with '!' alone, as in gs!2, because
        // '=' is matched before '!'.
        String[] operators = {
            "<", "=", ">", "!", "]", "["
        };
        String right = null;
        int op = 0;
        int opPos = 0;
        int rhs;

        for (int i = 0; i < operators.length; i++) {
            if ((opPos = condition.indexOf(operators[i])) >= 0) {
                op = i;
                break;
            }
        }

        // A condition with no operator is false.
        if (opPos < 0) {

            return false;
        }

        int lhs = getVariableValue(condition.substring(0, opPos));


        right = condition.substring(opPos + 1, condition.length());


        // The right side is a variable's value, or a number when that value is 0.
        if ((rhs = getVariableValue(right)) == 0) {

            rhs = parseIntSafe(condition.substring(opPos + 1, condition.length()));
        }

        switch (op) {
            case 0: {


                return lhs < rhs;
            }
            case 1: {
                return lhs == rhs;
            }
            case 2: {

                return lhs > rhs;
            }
            case 3: {

                return lhs != rhs;
            }
            case 4: {
                return lhs >= rhs;
            }
            case 5: {

                return lhs <= rhs;
            }
        }
        return true;
    }

    private boolean evaluateCompound(String condition) {
        String left = "";
        String right = "";
        int andPos = condition.indexOf("&&"),
                orPos = condition.indexOf("||");
        // Only one && or || is handled. The character just before it is dropped, so "gs=1 &&
        // del=2" splits cleanly while "gs=1&&del=2" loses the 1.
        if (andPos > 0 || orPos > 0) {
            int split = andPos > 0 ? andPos : orPos;
            left = condition.substring(0, split - 1).trim();
            right = condition.substring(split + 2, condition.length()).trim();
        }
        if (andPos > 0) {

            return evaluateCondition(left) && evaluateCondition(right);
        }
        if (orPos > 0) {

            return evaluateCondition(left) || evaluateCondition(right);
        }

        return evaluateCondition(condition);
    }

    private static void seekLabel(String label) {
        for (int i = 0; i < scriptLines.size(); i++) {
            String line = (String) scriptLines.elementAt(i);
            // Labels match case-insensitively as "name:". When none matches, lineIndex is left
            // unchanged.
            if (line.toLowerCase().compareTo(label.toLowerCase() + ":") == 0) {
                lineIndex = i;
                return;

            }
        }
    }

    /**
     * Case-insensitive lookup in variableNames; -1 when not found.
     */
    private int findVariableIndex(String name) {


        for (int i = 0; i < variableCount; i++) {

            if (variableNames[i].toLowerCase().compareTo(name.toLowerCase()) == 0) {
                return i;
            }
        }
        return -1;
    }

    private int getVariableValue(String name) {
        for (int i = 0; i < variableCount; i++) {
            if (variableNames[i].toLowerCase().compareTo(name.toLowerCase()) == 0) {
                return variableValues[i];
            }
        }
        // Unknown names give 0, the same as a variable holding 0.
        return 0;
    }

    private static String getArgument(String line, int idx) {
        try {
            // Arguments are the text after the command character, split on ','. They are numbered
            // from 1: "<1,d_r,3,4" gives "3" for 3. An empty text gives null.
            String text = new String(line.substring(1, line.length()).trim());
            if (text.length() <= 0) {
                return null;
            }

            return extractArgument(text + ",", idx, ",");
        } catch (Exception e) {
            return null;
        }

    }

    private boolean getBooleanArgument(String line, int idx) {
        try {
            String argument = getArgument(line, idx);
            // Only "true", in any case, counts as true; a missing argument gives false.
            if (argument.toLowerCase().compareTo("true") == 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }

    }

    private int getIntArgument(String line, int idx) {
        try {
            String argument = getArgument(line, idx).trim();

            // A variable name gives its value; anything else is parsed, with 0 on failure.
            if (findVariableIndex(argument) >= 0) {

                return getVariableValue(argument);
            }


            return parseIntSafe(getArgument(line, idx));
        } catch (Exception e) {
            return 0;
        }

    }

    /**
     * Executes one line per call, only while scriptState is 3; a command that changes scriptState
     * pauses the script. Running past the last line sets state 5 and clears the lines and
     * codeStart.
     */
    private void runScriptStep() {

        if (scriptState == 3) {
            if (lineIndex < scriptLines.size()) {
                executeCommand((String) scriptLines.elementAt(lineIndex));
                ++lineIndex;
            } else {
                scriptState = 5;
                scriptLines.removeAllElements();
                codeStart = 0;
                System.gc();
            }
        }
    }

    private static String extractArgument(String input, int idx, String delimiter) {
        // Returns the text between the delimiters around argument idx.
        int start = findArgumentStart(input, idx, delimiter);
        int end = findArgumentEnd(input, idx, delimiter);
        return new String(input.substring(start, end));
    }

    private static int findArgumentStart(String input, int idx, String delimiter) {

        // Argument 1 starts at 0. Later ones start after the (idx - 1)-th delimiter, or at -1 when
        // there are fewer.
        if (idx == 1) {

            return 0;
        }
        int start = 0,
                found = 0;

        int count = 1;


        do {


            if ((found = input.indexOf(delimiter, start)) == -1) {
                break;
            }
            count++;

            start = found + delimiter.length();
        } while (count != idx);
        if (found == -1) {
            return -1;
        }

        return start;
    }

     private static int findArgumentEnd(String input, int targetIndex, String delimiter)
     {
       int start = 0;
       int current = 0;
       while (true)
       {
         // Returns the position of the idx-th delimiter, or the length when there are fewer.
         start = input.indexOf(delimiter, start);

         current++;
         if (start == -1) {
           return input.length();
         }
         if (current == targetIndex) {
           return start;
         }
         start += delimiter.length();
       }
     }

     private static int parseIntSafe(String input)
     {
       try
       {
         // Any parse failure, including null, gives 0.
         return Integer.valueOf(input).intValue();
       }
       catch (Exception ex) {
       }
       return 0;
     }

     public static void drawFrame(Graphics g, int left, int top, int width, int height, boolean fill)
     {
       if (fill) {
         // Filled frames are at least 8 by 16, and the fill is inset 3 px with the translucent
         // packedColor.
         if (width < 8) {
           width = 8;
         }
         if (height < 16) {
           height = 16;
         }

         fillArgbRect(g, packedColor, left + 3, top + 3, width - 6, height - 6);
       }

       // The top and bottom edge tiles repeat across the width inside a clip.
       g.setClip(left - 3, top, width - 4, height);
       for (int i = 0; i < width / frameImages[1].getWidth() + 1; i++) {
         g.drawImage(frameImages[1], left + frameImages[1].getWidth() * i + 4, top, 20);

         g.drawImage(frameImages[7], left + frameImages[1].getWidth() * i + 4, top + height - frameImages[7].getHeight(), 20);
       } if ((width <= 8) || (height <= 8)) {
         return;
       }
       // The side edge tiles repeat down the height.
       g.setClip(left, top + 3, width, height - 6);
       for (int i = 0; i < height / frameImages[3].getHeight() + 1; i++) {
         g.drawImage(frameImages[3], left, top + frameImages[3].getHeight() * i, 20);

         g.drawImage(frameImages[5], left + width - frameImages[5].getWidth(), top + frameImages[5].getHeight() * i, 20);
       }

       if ((width <= 8) || (height <= 8)) {
         return;
       }
       g.setClip(0, 0, screenWidth, screenHeight);
       // Corners are drawn last, over the edges, without a clip.
       g.drawImage(frameImages[0], left, top, 20);

       g.drawImage(frameImages[2], left + width - frameImages[2].getWidth(), top, 20);

       g.drawImage(frameImages[6], left, top + height - frameImages[6].getHeight(), 20);

       g.drawImage(frameImages[8], left + width - frameImages[8].getWidth(), top + height - frameImages[8].getHeight(), 20);
     }

     // Splits a '|'-separated text resource into alternating first/second labels
     private static void loadLabelPairs(String fileName, String[] firstLabels, String[] secondLabels)
     {
       // A text in sceneArchive takes precedence. commonArchive must supply it otherwise, since
       // data is used without a null check.
       String data = null;
       if (sceneArchive != null) {
         data = sceneArchive.loadString(fileName);
       }
       if (data == null) {
         data = commonArchive.loadString(fileName);
       }

       int labelIndex = 0;
       int start = 0;
       // Text after the final '|' is ignored. "a|b|c|d|" gives first labels a and c and second
       // labels b and d.
       for (int i = 0; i < data.length(); i++) {
         if (data.charAt(i) == '|') {
           if (labelIndex % 2 == 0)
             firstLabels[(labelIndex / 2)] = new String(data.substring(start, i));
           else {
             secondLabels[(labelIndex / 2)] = new String(data.substring(start, i));
           }
           labelIndex++;
           start = i + 1;
         }
       }
     }

     // Reads a big-endian 16-bit field of an item record; the records follow a 2-byte header
     private static int readItemField(int id, int field)
     {
       // Item id 3, field 4 reads bytes 70 and 71: 3 * 10 * 2 + 4 * 2 + 2. The high byte is
       // signed, so values from 0x8000 come out negative.
       int index = id * itemFields * fieldBytes + field * fieldBytes + fieldBytes;
       return itemData[index] << 8 | itemData[(index + 1)] & 0xFF;
     }

     /**
      * Same layout as readItemField, with records of skillFields fields.
      */
     private static int readSkillField(int id, int field) {
       int index = id * skillFields * fieldBytes + field * fieldBytes + fieldBytes;
       return skillData[index] << 8 | skillData[(index + 1)] & 0xFF;
     }

     /**
      * Same layout as readItemField, with records of monsterFields fields.
      */
     private static int readMonsterField(int id, int field) {
       int index = id * monsterFields * fieldBytes + field * fieldBytes + fieldBytes;
       return monsterData[index] << 8 | monsterData[(index + 1)] & 0xFF;
     }

     private void clearSelection(boolean clearAll) {
       if (clearAll) {
         // With the area heal (skill 1) selected, every fighter's marker is cleared; otherwise
         // only the target's is.
         if (skillTable[fighters[partyReady[0]].kind][skillList.getSelectedIndex()] == 1) {
           for (int i = 0; i < fighters.length; i++)
             fighters[i].showBubble = false;
         }
         else {
           fighters[targetSlot].showBubble = false;
         }
       } else if (areaSkill) {
         for (int i = 0; i < enemies.length; i++)
           enemies[i].showBubble = false;
       }
       else {
         enemies[targetSlot].showBubble = false;
       }
       // -1 means no selection; selectFirstTarget only picks a new unit in that case.
       targetSlot = -1;
     }

     /**
      * Only acts when nothing is selected. At least one of the enemies must be standing, or
      * the search never ends.
      */
     private void selectFirstTarget() {
       inputLocked = true;
       if (targetSlot == -1) {
         int index = 0; int searching = 1;
         while (searching != 0) {
           if (!enemies[index].defeated) {
             enemies[index].showBubble = true;
             targetSlot = index;

             searching = 0;
           } else {
             index++; if (index > enemies.length - 1) {
               index = 0;
             }
           }
         }

         battleMenu.focusable = false;

         inputLocked = false;
       }
     }

     /**
      * delta -1 steps back and -2 steps forward, wrapping at both ends and skipping defeated
      * actors. Any other value does nothing. As in selectFirstTarget, one actor not defeated must
      * exist.
      */
     private void moveSelection(Actor[] actors, int delta) {
       if (targetSlot >= 0)
         switch (delta) {
         case -1: {
           actors[targetSlot].showBubble = false;

           int searching = 1;
           while (searching != 0)
           {
             targetSlot -= 1;

             if (targetSlot < 0) {
               targetSlot = actors.length - 1;
             }

             if (!actors[targetSlot].defeated) {
               actors[targetSlot].showBubble = true;

               searching = 0;
             }
           }
           break;
         }
         case -2: {
           actors[targetSlot].showBubble = false;

           int searching = 1;
           while (searching != 0)
           {
             targetSlot += 1;

             if (targetSlot > actors.length - 1) {
               targetSlot = 0;
             }

             if (!actors[targetSlot].defeated) {
               actors[targetSlot].showBubble = true;

               searching = 0;
             }
           }
         }
         }
     }

     private void spawnEffect(int centerX, int centerY, int count, int power, boolean burst)
     {
       ParticleEmitter emitter;
       if (burst) {
         // A burst uses 4x4 frames from /h1.i with acceleration on both axes; a spark uses one
         // random 7x7 tile from /b1.i.
         Image[] frames = splitImage(commonArchive.loadImage("/h1.i"), 4, 4, -1);

         emitter = new ParticleEmitter(frames, count);
         emitter.accelX = 2;
         emitter.accelY = 2;
       } else {
         int variant = Math.abs(random.nextInt() % 3);
         Image img = splitImage(commonArchive.loadImage("/b1.i"), 7, 7, variant)[0];

         emitter = new ParticleEmitter(img, count);
         emitter.accelY = 4;
       }

       for (int i = 0; i < count; i++) {
         int vy;
         // Sparks only start upward (0 to -19) and the accelY of 4 pulls them back down. Burst
         // particles start anywhere from -19 to 19.
         if (!burst)
           vy = -1 * Math.abs(random.nextInt() % 20);
         else {
           vy = random.nextInt() % 20;
         }

         // Each particle gets a horizontal speed of -19 to 19 and a life of 0 to power - 1.
         emitter.spawn(i, centerX, centerY, random.nextInt() % 20, vy, Math.abs(random.nextInt() % power));
       }

       effects.addElement(emitter);
     }

     /**
      * Requires partyReady to hold at least partyReadyCount + 1 entries. With partyReadyCount 2 and [4,
      * 7, 9] the result is [7, 9, -1] with partyReadyCount 1. The front unit's kind is re-enabled
      * before the shift drops it.
      */
     private void removeFrontUnit() {
    	  fighters[partyReady[0]].showBubble = false;
        canAct[fighters[partyReady[0]].kind] = true;
        partyCharge[fighters[partyReady[0]].kind] = 0;

        for (int i = 0; i < partyReadyCount; i++) {
          partyReady[i] = partyReady[(i + 1)];
        }
        partyReady[partyReadyCount] = -1;
       partyReadyCount -= 1;
     }

     private String[] buildSkillLabels(int partyIndex, int inBattle)
     {
       int kind;
       // inBattle 0 indexes partyList; any other value indexes fighters.
       if (inBattle == 0) {
         kind = ((Actor)partyList.elementAt(partyIndex)).kind;
       }
       else {
         kind = fighters[partyIndex].kind;

       }
       // skillCounts holds the last valid index, so lastIndex + 1 labels are built. A negative count
       // yields null.
       int lastIndex = skillCounts[kind];
       String[] labels = null;
       if (lastIndex >= 0) {
         labels = new String[lastIndex + 1];

         for (int i = 0; i < lastIndex + 1; i++) {
           labels[i] = skillTitles[skillTable[kind][i]];
         }
       }
       return labels;
     }

     private void openSkillList(int slotIndex, int inBattle)
     {
       String[] labels = buildSkillLabels(slotIndex, inBattle);

       // The list is built for the battle state 32; outside battle it gets a title area, is
       // centred and uses state 37.
       skillList = new ItemListMenu(null, labels, 20, screenHeight - 90, 4, 1, 74);

       skillList.focusable = true;

       gameState = 32;

       if (inBattle == 0) {
         skillList.titleHeight = 24;
         skillList.centerVertically();
         shownMember = slotIndex;
         gameState = 37;
       }
     }

     private void openItemScreen() {
       numberImage = commonArchive.loadImage("/num.i");

       itemGrid = buildItemGrid();

       itemGrid.originY = 0;

       itemGrid.titleLines = wrapText(" ", screenWidth - 40);

       itemGrid.wrapEnabled = true;

       itemGrid.centerHorizontally();

       // The state that opened the items is remembered so closing returns there.
       previousState = gameState;

       gameState = 23;
     }

     private void drawItemScreen(Graphics g) {
       drawFrame(g, 0, 0, 128, 128, true);

       itemGrid.paint(g);

       // The selected item's name and wrapped description are drawn above and below the grid.
       if (cellItems[itemGrid.getSelectedIndex()] >= 0) {
         g.drawString(itemNames[cellItems[itemGrid.getSelectedIndex()]], 5, 5, 20);

         String desc = itemDescriptions[cellItems[itemGrid.getSelectedIndex()]];

         String[] lines = wrapText(desc, 100);

         for (int i = 0; i < lines.length; i++)
           g.drawString(lines[i], 10, 5 + 75 + i * 20, 20);
       }
     }

     private void openSystemMenu()
     {
       // Works on a copy, so replacing entry 2 never touches the shared systemMenuLabels array.
       String[] items = new String[systemMenuLabels.length];
       for (int i = 0; i < systemMenuLabels.length; i++)
         items[i] = systemMenuLabels[i];
       String label = items[2];

       systemMenu = new ItemListMenu(null, items, 0, 0, 5, 1, 70);

       if (!hasRecord) {
         systemMenu.items[2] = "没有记录";
         systemMenu.disabledIndex = 2;
       }
       else {
         systemMenu.items[2] = label;
       }
       systemMenu.centerVertically();

       gameState = 18;
     }

     private void resetLoadedData() {
       // Clears the tutorial and puzzle leftovers of the previous map.
       ballImage = null;
       keyImages = null;
       choiceLabels = null;
       choiceTexts = null;
       crossings = 0;
       
       finished = true;
       inTutorialZone = false;
       crossingPending = false;

       System.gc();
     }

     private static ItemListMenu createMenu(String[] items)
     {
       // A centred, non-focusable panel used for battle results.
       ItemListMenu menu = new ItemListMenu(null, items, 20, 20, items.length, 1, 110);

       menu.centerVertically();
       menu.centerHorizontally();
       menu.focusable = false;

       return menu;
     }

     private Image[] buildAvailableItemImages()
     {
       int count = 0;

       // Compacts matches into the front of cellItems. Entry i is cleared only when count is at most
       // i, so earlier compacted IDs are never overwritten. cellItems must be at least as long as
       // itemCounts.
       for (int i = 0; i < itemCounts.length; i++) {
         cellItems[i] = -1;

         if ((readItemField(i, category) >= 5) && (itemCounts[i] > 0)) {
           cellItems[count] = (byte)i;
           count++;
         }
       }

       Image[] images = null;

       if (count > 0) {
         images = new Image[count];

         if (imageSets[1] == null)
         {
           imageSets[1] = splitImage(commonArchive.loadImage("/arm.i"), 16, 16, -1);
         }
         int imageIndex = 0;
         // Icons are taken in the same order as the compacted cellItems, starting from the first
         // usable item: with items 5 and 9 owned, the icons are 5 and 9.
         for (int i = cellItems[0]; i < itemCounts.length; i++) {
           if ((readItemField(i, category) >= 5) && (itemCounts[i] > 0)) {
            images[imageIndex] = imageSets[1][i];
             imageIndex++;
          }
         }
      }

       return images;
     }

   
     private void recordPlayerHistory()
     {
    	    // Shifts every entry one place older and writes the current position at index 0.
    	    for (int i = trail.length - 1; i > 0; i--) {
    	      trail[i][0] = trail[(i - 1)][0];
    	      trail[i][1] = trail[(i - 1)][1];
    	      trail[i][2] = trail[(i - 1)][2];
    	    }

    	    trail[0][0] = player.posX;
    	    trail[0][1] = player.posY;
    	    trail[0][2] = player.pose;
     }

     /**
      * Follower i copies history entry i * 4, so followers trail 4, 8 and 12 steps behind; a party
      * larger than 4 would index past the 16 entries of trail.
      */
     private void placeFollowers() {
    	    for (int i = 1; i < partyList.size(); i++) {
    	      Actor follower = getPartyMember(i);

    	      int moveDiv = 4;
    	      follower.posX = trail[(i * moveDiv)][0];
    	      follower.posY = trail[(i * moveDiv)][1];
    	      follower.pose = (byte)trail[(i * moveDiv)][2];
    	    }
     }

     private boolean hasAvailableItem()
     {
       boolean flag = false;
       // True when any owned item has field 1 of 5 or more.
       for (int i = 0; i < itemCounts.length; i++) {
         if ((readItemField(i, category) >= 5) && (itemCounts[i] > 0)) {
           flag = true;
         }
       }

       return flag;
     }

     private void loadSceneScript(String path)
     {
       // A null path loads nothing.
       if (path != null) {
    	   loadScript(sceneArchive, path);
       }
       System.gc();
     }

     private void showActorMark(int actorId, String path, int frameWidth, int frameHeight, int frame, int ticks, int listFlag) {
       Image img;
       // Looks in commonArchive first, the reverse of loadLabelPairs.
       if ((img = commonArchive.loadImage(path)) == null)
         img = sceneArchive.loadImage(path);
       // frame is 1-based: frame 1 picks tile 0 of the sheet.
       markImage = splitImage(img, frameWidth, frameHeight, frame - 1)[0];

       ((Actor)allActors.elementAt(findPieceIndex(actorId, listFlag))).markTicks = (byte)ticks;
     }

     public static void logException(Exception e)
     {
    	  e.printStackTrace();
     }

    
     private void openReviveMenu()
     {
       // The revive labels are copied into the menu, and state 124 handles its keys.
       String[] items = new String[reviveMenuLabels.length];
       for (int i = 0; i < reviveMenuLabels.length; i++)
         items[i] = reviveMenuLabels[i];
       reviveMenu = new ItemListMenu(null, items, 0, 40, 2, 1, 88);

       gameState = 124;
     }

     private void openShopMenu()
     {
       // The shop labels are copied into the menu, and state 125 handles its keys.
       String[] items = new String[shopMenuLabels.length];
       for (int i = 0; i < shopMenuLabels.length; i++)
         items[i] = shopMenuLabels[i];
       shopMenu = new ItemListMenu(null, items, 0, 40, 2, 1, 88);
       gameState = 125;
     }
}
