import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    boolean started = false;
    int progressLimit = 100;
    public static boolean resetRequested = false;
    public String[] lines;
    public int lineCount;
    boolean textReady;
    public static Sprite transformSprite;
    public static int fadeAlpha = 133;
    public static int fadeRed = 0;
    public static int fadeGreen = 0;
    public static int fadeBlue = 0;
    /**
     * Packs the channels as 0xAARRGGBB. With alpha 133 (0x85) the product 2231369728 passes the
     * int range and wraps, but the bits still come out as 0x85000000. It is computed once at class
     * load, so later changes to the fade fields do not update it.
     */
    public static int fadeColor = fadeAlpha * 16777216 + fadeRed * 65536 + fadeGreen * 256 + fadeBlue;
    public int frameCounter = 0;
    /**
     * Pairs with slotY by index. The constructor adds 24 to every entry of both, and because the
     * arrays are static each construction adds another 24; after one, 76 reads 100.
     */
    static int[] slotX = {76, 57, 38, 78, 62};
    static int[] slotY = {2, 22, 49, 36, 68};
    /**
     * Sizes the three slot arrays when the class loads; changing it later does not resize them.
     */
    static byte imageSlotCount = 20;
    int cursorX;
    int cursorY;
    int scrollY = 0;
    static Image[] slotImages = new Image[imageSlotCount];
    static int[] slotImageX = new int[imageSlotCount];
    static int[] slotImageY = new int[imageSlotCount];
    int viewX;
    int viewY;
    public static byte tileSize = 36;
    static byte[] monsterData;
    static byte[] itemData;
    static byte[] skillData;
    static byte panelHeight = 18;
    static byte panelPadding = 2;
    static byte panelMargin = 10;
    static byte panelGap = 6;
    static final String[] REVIVE_OPTIONS = {"\u5373\u65f6\u590d\u6d3b", "\u9000\u51fa\u6e38\u620f"};
    static final String[] BUY_LEVEL_OPTIONS = {"\u8d2d\u4e70\u5173\u5361", "\u9000\u51fa\u6e38\u620f"};
    static final String[] HELP_TEXTS = {"\n- \u6e38\u620f\u63cf\u8ff0 -\n\u5e74\u8f7b\u7684\u5973\u6559\u5e08\u51cc\u51b0\u884c\u4e3a\u6cfc\u8fa3\uff0c\u867d\u4e3a\u5b66\u6821\u8001\u5b66\u7a76\u6240\u8ba8\u538c\uff0c\u4f46\u56e0\u662f\u6821\u957f\u72ec\u751f\u5973\uff0c\u6240\u4ee5\u62ff\u5979\u5f88\u65e0\u5948\uff1b\u540c\u5b66\u4eec\u5bf9\u5979\u53c8\u7231\u53c8\u6015\uff0c\u751a\u81f3\u6697\u604b\u5979\uff0c\u4e00\u6b21\u6691\u5047\u90ca\u6e38\u65f6\uff0c\u6545\u4e8b\u5f00\u59cb\u4e86\u3002\n\n- \u6e38\u620f\u4f7f\u7528\u89c4\u5219 -\n\u9075\u5faaRPG\u6e38\u620f\u7684\u4e00\u822c\u89c4\u5219\uff0c\u7ec3\u529f-\u6218\u6597-\u5347\u7ea7\uff0c\u6e38\u620f\u4e2d\u9047\u654c\u91c7\u7528\u7684\u662f\u968f\u673a\u9047\u654c\u6a21\u5f0f\uff0c\u6218\u6597\u4e2d\u5982\u679c\u88ab\u654c\u4eba\u6253\u6b7b\uff0c\u6e38\u620f\u4f1a\u51fa\u73b0\u7ed3\u675f\u754c\u9762\u5e76\u8fd4\u56de\u5230\u6e38\u620f\u4e3b\u754c\u9762\uff0c\u6e38\u620f\u4e2d\u6709\u4fdd\u5b58\u8fdb\u5ea6\u7684\u529f\u80fd\uff0c\u4e0b\u6b21\u6e38\u620f\u53ef\u4ee5\u4ece\u8fdb\u5ea6\u4fdd\u5b58\u5904\u5f00\u59cb\u3002  \n\n- \u64cd\u4f5c\u65b9\u6cd5 -\n\u79fb\u52a8\uff1a\n    \u65b9\u5411\u952e \u6216 1,3,7,9\n\n\u7cfb\u7edf\u83dc\u5355\u53ca\u53d6\u6d88\uff1a\n    \u53f3\u529f\u80fd\u952e\n\n\u6e38\u620f\u83dc\u5355\u53ca\u786e\u5b9a\u53ca\u4eba\u7269\u5207\u6362\uff1a\n    \u5de6\u529f\u80fd\u952e\n\u6218\u6597\u4e2d\u5207\u6362\u654c\u4eba:\n\u5bfc\u822a\u952e\u4e0a/\u4e0b\n\u5bf9\u8bdd\u548c\u653b\u51fb\u654c\u4eba\uff1a\n    \u6570\u5b57\u952e 5\n\u8fd4\u56de\u952e\u6709\u53d6\u6d88\u529f\u80fd\n#\u952e\u5728\u5f97\u5230\u76f8\u5173\u9053\u5177\u540e\u53ef\u4ee5\u9a91\u4e58\n*\u952e\u653e\u5f03\u9a91\u4e58\n\u77ed\u4fe1\u8d2d\u4e70\u6bcf\u6b21:\n",
            "\n\u7248\u672c\u53f7\uff1a1.0\n\n\u793a\u4f8b\u5de5\u4f5c\u5ba4\nEXAMPLE\u7248\u6743\u6240\u6709\n\u516c\u53f8\u7f51\u5740:\nhttp://www.studio.example"};
    static final String[] MAIN_MENU = {"\u5f00\u59cb\u6e38\u620f", "\u8bfb\u53d6\u5b58\u6863", "\u6e38\u620f\u5e2e\u52a9",
            "\u5173\u4e8e\u6e38\u620f", "\u66f4\u591a\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
    static final String[] GAME_MENU = {"\u5c5e\u6027", "\u7269\u54c1", "\u6280\u80fd", "\u4efb\u52a1", "\u7cfb\u7edf"};
    static final String[] SYSTEM_MENU = {"\u7ee7\u7eed\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u7ee7\u7eed\u4e0a\u6b21",
            "\u6e38\u620f\u8bbe\u7f6e", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
    static final String[] QUEST_HINTS = {"\u5148\u8d70\u7740\u5427", "\u5728\u6c99\u6f20\u4e2d\u627e\u6c34",
            "\u56de\u53bb\u627e\u5b66\u751f", "\u5f80\u4e1c\u8fb9\u53bb", "\u53bb\u5317\u8fb9\u5e10\u7bf7\u770b\u770b",
            "\u5bfb\u627e\u5c3c\u739b\u7ecf\u77f3\u677f", "\u56de\u53bb\u627e\u7cdf\u8001\u5934",
            "\u5e72\u6389\u6240\u6709\u602a\u7269", "\u53bb\u5b66\u6821\u627e\u91d1\u5cb3",
            "\u53bb\u627e\u8001\u6821\u957f\u51cc\u5929", "\u53bb\u5bfb\u627e\u817e\u9f99\u79d8\u6676",
            "\u5bfb\u627e\u91d1\u5cb3\u7ed3\u675f\u4e00\u5207"};
    static final String[] SETTING_LABELS = {"\u97f3\u6548\uff1a"};
    static final String[] PAY_OPTIONS = {"\u597d\u7684\u6211\u638f\u94b1", "\u8fd8\u662f\u7b97\u4e86\u5427"};
    static final String[] DISMOUNT_OPTIONS = {"\u597d\u5427\u6211\u4e0b\u6765", "\u6253\u6b7b\u4e5f\u4e0d\u4e0b"};
    static final String[] SUMMON_OPTIONS = {"\u53ec\u5524\u5c0f\u9f99\u5427", "\u4e0d\u82b1\u51a4\u6789\u94b1"};
    private static final String[] BATTLE_COMMANDS = {"\u653b\u51fb", "\u6280\u80fd", "\u9632\u5fa1", "\u7269\u54c1", "\u9003\u8dd1"};
    static final String[] ON_OFF = {"\u5f00", "\u5173"};
    static byte state;
    private Thread gameThread;
    public static int progress;
    static final String[] SKILL_NAMES = {"\u91ce\u86ee\u9006\u53cd", "\u50ac\u7720\u7597\u4f24", "\u7eb8\u56e2\u98ce\u66b4",
            "\u68d2\u7403\u5929\u88ad", "\u9ad8\u9891\u97f3\u7206", "\u677f\u64e6\u5f3a\u88ad",
            "\u56fe\u9489\u8fde\u5c04", "\u601d\u7ef4\u7206\u70b8", "\u9ad8\u97f3\u8f70\u9e23",
            "\u58a8\u6c34\u5929\u964d", "\u68a6\u5e7b\u7834\u788e", "\u5669\u68a6\u5e7b\u60f3",
            "\u98de\u76d8\u5f3a\u51fb"};
    public static int screenWidth = 128;
    public static int screenHeight = 160;
    /**
     * Face 0, style 1 and size 8 are the MIDP system face, bold style and small size.
     */
    private static final Font SMALL_FONT = Font.getFont(0, 1, 8);
    /**
     * These equal the MIDP Sprite codes: 3 is TRANS_ROT180, 2 TRANS_MIRROR, 1 TRANS_MIRROR_ROT180.
     */
    static int transRot180 = 3;
    static int transMirror = 2;
    static int transMirrorRot180 = 1;
    static Image[] tileImages;
    static Image frameImage;
    static Image cursorImage;
    static Image arrowImage;
    static Image panelImage;
    static Image iconImage;
    Image backgroundImage;
    Image titleImage;
    Image loadingImage;
    public boolean needsRepaint = true;
    int animFrame;
    private Image[] stateImages = new Image[4];
    Image[][] portraitImages = new Image[3][1];
    int portraitIndex;
    static ResourceArchive resources;
    static ResourceArchive secondaryResources;
    static byte loadStep;
    /**
     * Both scene arrays take their length from this at class load.
     */
    static byte sceneCount = 12;
    static String[] sceneNames = new String[sceneCount];
    static Image[][] sceneImages = new Image[sceneCount][1];
    /**
     * Plain 0xRRGGBB values with no alpha: 16711680 is 0xFF0000 and 16776960 is 0xFFFF00.
     */
    static int colorRed = 16711680;
    static int colorWhite = 16777215;
    static int colorBlack = 0;
    static int colorYellow = 16776960;
    static int colorGreen = 65280;
    byte previousState;
    static int tickCount;
    boolean dialogOpen;
    boolean menuOpen;
    static boolean battleActive;
    static boolean mapLoaded;
    boolean keyPressed;
    boolean keyHeld;
    int keyCode;
    int lastKey;
    int holdTime;
    int menuIndex;
    int menuTop;
    int menuCount;
    int menuPage;
    Image[] menuIcons;
    static Actor player;
    static Vector actors = new Vector();
    static Vector enemies = new Vector();
    static Actor[] party;
    static Actor[] enemyGroup;
    String message = null;
    byte messageSpeed = 2;
    public static int mapX;
    public static int mapY;
    String dialogText;
    String[] dialogLines;
    int[] dialogColors;
    byte[] dialogFlags;
    int dialogLine;
    int dialogPage;
    int dialogX;
    int dialogY;
    int dialogWidth;
    int dialogHeight;
    static boolean upPressed;
    static boolean downPressed;
    static boolean leftPressed;
    static boolean rightPressed;
    static boolean firePressed;
    int walkStep;
    boolean inputEnabled;
    int walkDirection;
    boolean walking;
    static Image[] numberImages = new Image[3];
    static Image shadowImage;
    int popupX;
    int popupY;
    String popupText = null;
    int popupTimer;
    String speakerName;
    String inputText = new String(" ");
    int textOffset;
    boolean textScrolling;
    boolean textDone;
    int battleTurn;
    int battleTarget;
    int battleCommand;
    int battleSkill;
    int battleItem;
    int battleDamage;
    byte battlePhase;
    public static Random random = new Random();
    int encounterSteps;
    int encounterLimit;
    public static String[] itemNames;
    public static String[] itemDescriptions;
    public static String[] monsterNames;
    public static String[] monsterDescriptions;
    public static String[] skillTitles;
    public static String[] skillDescriptions;
    boolean shopOpen;
    int coinCount = 30;
    public int gold = 0;
    static int itemCount = 31;
    static byte[][] partySkills = new byte[3][5];
    int[][] effectParams = new int[16][3];
    static byte[] itemFlags;
    static int[] itemCounts;
    byte memberCount = 1;
    byte maxMembers = 2;
    int[] memberHp = new int[3];
    int[] memberMp = new int[3];
    int[] memberExp = new int[3];
    static int[] memberMaxHp = new int[3];
    static int[] memberMaxMp = new int[3];
    static int[] memberAttack = new int[3];
    static int[] memberDefense = new int[3];
    static int[] memberSpeed = new int[3];
    static int[] memberLevel = new int[3];
    int[] memberX = new int[3];
    int[] memberY = new int[3];
    ItemListMenu mainMenu;
    ItemListMenu gameMenu;
    ItemListMenu systemMenu;
    ItemListMenu itemMenu;
    ItemListMenu skillMenu;
    ItemListMenu questMenu;
    ItemListMenu statusMenu;
    ItemListMenu settingMenu;
    ItemListMenu confirmMenu;
    ItemListMenu resumeMenu;
    ItemListMenu battleMenu;
    ItemListMenu targetMenu;
    ItemListMenu shopMenu;
    ItemListMenu sellMenu;
    ItemListMenu saveMenu;
    ItemListMenu loadMenu;
    ItemListMenu reviveMenu;
    ItemListMenu purchaseMenu;
    ItemListMenu rideMenu;
    static String[] questTexts;
    String currentQuest;
    int questIndex;
    int questStep;
    int questTimer;
    int eventIndex = 0;
    boolean eventRunning;
    int eventId;
    int eventX;
    int eventY;
    int eventTimer;
    static String[] eventScripts;
    int scriptLine;
    int scriptPos;
    int scriptWait;
    String scriptText;
    private static int scriptCommandCount;
    private static Vector scriptStack;
    /**
     * Must equal the length of commandNames and commandArgs, which are parallel: commandArgs[i]
     * belongs to commandNames[i], 26 entries each.
     */
    public static int commandCount = 26;
    public static String[] commandNames = {"s", "gs", "del", "say", "good", "blue", "ss", "bao", "ctr", "sound", "smax", "emg1",
            "sok", "sp", "ping", "blow", "send", "give", "R1", "R2", "sx1", "sx2", "gq1", "gq2", "gq3", "long"};
    public static int[] commandArgs = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int commandIndex;
    public static String commandLine;
    public int targetX;
    public int targetY;
    boolean targetReached;
    public int[] pathX;
    public int[] pathY;
    public int[] pathCost;
    public int[] pathParent;
    public int pathStart = -1;
    public int pathEnd = -1;
    public int[] pathNodes;
    public int selectedRow = -1;
    public int selectedColumn = -1;
    public static int[] tileFlags;
    public int[] tileMap;
    public final int[] rowOffsetX = {24, 0, -24};
    public final int[] rowOffsetY = {-12, 0, 12};
    public int boundLeft = Actor.areaLeft;
    public int boundBottom = Actor.areaBottom;
    public int boundTop = Actor.areaTop;
    public int boundRight = Actor.areaRight;
    public int cameraX;
    public int cameraY;
    public int cameraTargetX;
    public int cameraTargetY;
    public int shakeX;
    public int shakeY;
    public int shakeTimer;
    public int scrollSpeed = 2;
    public Vector effects = new Vector();
    int[] effectX = new int[12];
    int[] effectY = new int[12];
    public boolean effectActive = false;
    public int effectFrame = 0;
    public boolean showHud = true;
    public String[] saveNames;
    public String[] saveInfo;
    public byte[][] equipment = new byte[3][5];
    public byte[] equipSlots = new byte[3];
    public boolean saving = false;
    public String saveMessage = "";
    public static Image saveIcon;
    public int rideX;
    public int rideY;
    public int[] enemyHp;
    public int[] enemyMaxHp;
    public int[] enemyAttack;
    public int[] enemyDefense;
    public int[] enemyType;
    public int selectedEnemy = -1;
    public boolean enemyTurn;
    public boolean playerTurn;
    int panelX;
    int panelY;
    public int shopIndex;
    public String shopMessage;
    public int[] mapPathX;
    public int[] mapPathY;
    public int[] npcIds;
    public int[] npcX;
    public int[] npcY;
    public int[] npcOrder;
    public int[] npcState;
    public boolean[] npcVisible;
    public int talkingNpc;
    public int npcCount;
    public int npcFrame;
    public Image[] npcImages;
    public boolean npcMoving;
    boolean npcEnabled;
    public boolean cutscene;
    public int cutsceneX;
    public int cutsceneY;
    public int cutsceneStep;
    public int cutsceneTimer;
    public Image cutsceneImage;
    public int mountX;
    public int mountY;
    public static byte[] settings = new byte[2];
    public int mountFrame;
    public int mountDirection;
    public int mountTimer;
    public Image mountImage;
    public Image[] mountFrames;
    public int mountType;
    public boolean mountAvailable;
    public boolean mounted;
    public String[] smsTitles;
    public String[] smsTexts;
    public boolean smsPending;
    public int smsCount;
    public boolean smsSent;
    public boolean[] levelUnlocked;
    public int purchaseLevel;
    public boolean purchaseDone;
    public boolean purchaseFailed;
    public MusicPlayer bgm;
    public MusicPlayer menuMusic;
    public boolean musicLoaded;
    boolean shown;
    byte pauseGuard;
    byte stateBeforePause;
    public byte pausedState;

    public GameCanvas() {
        panelX = 48;
        panelY = 64;
        shopMessage = null;
        // mapPathX and mapPathY are parallel and must stay the same length, 26 each; entry i is
        // the cell (mapPathX[i], mapPathY[i]).
        mapPathX = new int[]{21, 22, 22, 21, 21, 20, 19, 18, 17, 16, 16, 17, 18, 17, 16, 15, 14, 13, 14, 14, 13, 12, 12, 11,
                11, 12};
        mapPathY = new int[]{21, 20, 19, 19, 18, 18, 19, 20, 20, 20, 19, 18, 17, 16, 16, 17, 18, 17, 16, 15, 15, 15, 16, 16,
                17, 18};
        // npcIds, npcX, npcY and npcOrder are parallel and hold npcCount (7) entries; npcCount
        // must change with them.
        npcIds = new int[]{19, 11, 6, 3, 22, 25, 15};
        npcX = new int[]{21, 19, 17, 15, 14, 12, 12};
        npcY = new int[]{19, 19, 18, 17, 15, 16, 18};
        npcOrder = new int[]{0, 1, 2, 3, 4, 5, 6};
        talkingNpc = -1;
        npcCount = 7;
        npcFrame = 0;
        npcEnabled = true;
        mountAvailable = true;
        smsCount = 0;
        purchaseLevel = -1;
        shown = true;
        setFullScreenMode(true);
        // the settings record holds the sound switch and a second flag
        try {
            // On a new store the first addRecord gets record ID 1, the ID that getRecord and
            // saveSettings use. If any step throws, the exception is swallowed and settings keeps
            // what it already held.
            RecordStore store = RecordStore.openRecordStore("ST", true);
            if (store.getNumRecords() > 0) {
                // The stored record replaces the default array outright, so its length is whatever
                // was stored.
                settings = store.getRecord(1);
            } else {
                // On first run both flags start at 1 (setSound treats settings[0] == 1 as sound
                // on) and are stored as the first record.
                settings[1] = 1;
                settings[0] = 1;
                store.addRecord(settings, 0, settings.length);
            }
            store.closeRecordStore();
        } catch (Exception ignored) {}
        for (int index = 0; index < slotX.length; index++) {
            slotX[index] += 24;
            slotY[index] += 24;
        }
        // Must run before the price text is appended below.
        SmsInfo.load();
        StringBuffer buffer = new StringBuffer();
        // texts is the static HELP_TEXTS array itself, so the price text is appended to the shared
        // entry, and a second construction appends it again.
        String[] texts = HELP_TEXTS;
        texts[0] = buffer.append(texts[0]).append(SmsInfo.priceText).toString();
        progress = 100;
        // The thread starts before loadResources, so it runs while the tables load; state becomes
        // 100 only when loading ends.
        gameThread = new Thread(this);
        gameThread.start();
        loadResources();
    }

    protected final void hideNotify() {
        shown = false;
        // In state 11 only the game is suspended and bgm stopped; the early return skips the
        // resume menu, and showNotify restarts bgm because pausedState is 11.
        if (state == 11) {
            pausedState = previousState = state;
            suspendGame();
            bgm.stop();
            return;
        }
        // pauseGuard starts at 0, so this runs only once something makes it negative. It remembers
        // the interrupted state, shows a one-item resume menu in state 38 and blocks input.
        if (pauseGuard < 0) {
            stateBeforePause = state;
            pausedState = 19;
            String[] options = {"\u7ee7\u7eed\u6e38\u620f"};
            resumeMenu = new ItemListMenu(null, options, 20, 100, 1, 1, 70);
            resumeMenu.open();
            inputEnabled = false;
            state = 38;
            menuMusic.stop();
        }
    }

    protected final void showNotify() {
        // Only states 11 to 99 resume music; state 100 and states up to 10 just mark the canvas
        // shown. bgm and menuMusic must exist whenever pausedState holds 11 or 19.
        if (state > 10 && state < 100) {
            if (pausedState == 11) {
                bgm.play(true);
            } else if (pausedState == 19) {
                menuMusic.play(true);
            }
            repaint();
        }
        shown = true;
    }

    /**
     * argb is 0xAARRGGBB like fadeColor; the alpha takes effect because the colour is set through
     * the Nokia DirectGraphics of this same Graphics before fillRect.
     */
    private static void fillArgbRect(Graphics graphics, int argb, int x, int y, int width, int height) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        directGraphics.setARGBColor(argb);
        graphics.fillRect(x, y, width, height);
    }

    /**
     * digits must be one horizontal strip of cells charWidth wide, ordered 0 to 9 then '/'. Any
     * other character gives an offset outside the strip. The caller's clip is restored at the end.
     */
    public static void drawNumber(Graphics graphics, Image digits, String text, int x, int y, int charWidth, int spacing) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        for (int index = 0; index < text.length(); index++) {
            // A one-character string's hashCode equals its char code, so '0' gives 48 and glyph 0.
            int code = text.substring(index, index + 1).hashCode();
            int charX = index * (charWidth + spacing) + x;
            // '/' uses the glyph that follows '9'
            if (code == 47) {
                code = 58;
            }
            int glyph = code - 48;
            // For "12" at x 10 with charWidth 6 and spacing 1, '2' sits at charX 17; the strip is
            // drawn from 17 - 2*6 = 5, and the clip shows only its third cell. Anchor 20 is
            // Graphics.TOP | LEFT.
            graphics.setClip(charX, y, charWidth, digits.getHeight());
            graphics.drawImage(digits, charX - glyph * charWidth, y, 20);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // cuts an image into tiles, turning white pixels transparent; with only >= 0 just that tile is returned
    private static Image[] splitImage(Image image, int tileWidth, int tileHeight, int only) {
        int offset = 0;
        // Tiles are numbered row by row, and the offset arithmetic wraps rows at the full image
        // width, so it matches the columns only when the width is a multiple of tileWidth.
        int columns = image.getWidth() / tileWidth;
        int rows = image.getHeight() / tileHeight;
        Image[] tiles = new Image[columns * rows];
        int index = 0;
        while (index < columns * rows) {
            // createImage returns a mutable image filled with white, so any part the source does
            // not cover also becomes transparent below.
            tiles[index] = Image.createImage(tileWidth, tileHeight);
            // offset is minus index * tileWidth, and Java's % and / keep that sign, so drawX and
            // drawY are the negated tile position; drawing there shifts the tile to (0, 0). With a
            // 64-wide image and 16x16 tiles, index 5 gives offset -80, drawX -16 and drawY -16,
            // which is column 1, row 1.
            int drawX = offset % image.getWidth();
            int drawY = offset / image.getWidth() * tileHeight;
            if (only >= 0 && only == index) {
                Image[] single = new Image[1];
                single[0] = Image.createImage(tileWidth, tileHeight);
                single[0].getGraphics().drawImage(image, drawX, drawY, 20);
                int[] pixels = new int[tileWidth * tileHeight];
                single[0].getRGB(pixels, 0, tileWidth, 0, 0, tileWidth, tileHeight);
                for (int pixel = 0; pixel < pixels.length; pixel++) {
                    // Only an exact 0xFFFFFFFF matches; near-white pixels stay opaque.
                    if (pixels[pixel] == -1) {
                        pixels[pixel] = 0;
                    }
                }
                // processAlpha true keeps the zeroed pixels transparent, which a mutable image
                // could not hold.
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
        // One static Sprite serves every call; each call replaces its image, transform and
        // position.
        if (transformSprite == null) {
            transformSprite = new Sprite(image, image.getWidth(), image.getHeight());
        } else {
            transformSprite.setImage(image, image.getWidth(), image.getHeight());
        }
        transformSprite.setTransform(transform);
        // Set after the transform, so the transformed image's top-left lands on (x, y) whatever
        // the transform.
        transformSprite.setPosition(x, y);
        transformSprite.paint(graphics);
    }

    private static Image loadMirrored(ResourceArchive archive, String name, Image image) {
        Image source;
        if (name != null) {
            source = archive.loadImage(name);
        } else {
            source = image;
        }
        // Mutable images are opaque, so transparent source pixels come out white in the mirrored
        // copy.
        Image mirrored = Image.createImage(source.getWidth(), source.getHeight());
        drawTransformed(mirrored.getGraphics(), source, 0, 0, transMirror);
        System.gc();
        return mirrored;
    }

    /**
     * settings[0] is the sound flag, and every change is written straight back to the record.
     */
    private void setSound(boolean on) {
        if (on) {
            settings[0] = 1;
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
            // Overwrites record 1, created by the constructor on first run; a failure is ignored
            // and only the in-memory value changes.
            store.setRecord(1, settings, 0, settings.length);
            store.closeRecordStore();
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    private void loadResources() {
        resources = new ResourceArchive("/ma.pak");
        loadingImage = resources.loadImage("/m8.i");
        itemData = resources.loadBytes("/g.arm");
        // Big-endian 16-bit count in the first two bytes: 0x01, 0x2C gives 300. It sizes the name
        // and description arrays.
        itemCount = itemData[0] << 8 | itemData[1] & 0xff;
        itemNames = new String[itemCount];
        itemDescriptions = new String[itemCount];
        loadStringPairs("/g.ars", itemNames, itemDescriptions);
        // Inventory arrays get a fixed 31 slots whatever the table holds, and itemCount stays 31
        // from here on.
        itemCount = 31;
        itemCounts = new int[itemCount];
        itemFlags = new byte[itemCount];
        monsterData = resources.loadBytes("/g.spr");
        int monsterCount = monsterData[0] << 8 | monsterData[1] & 0xff;
        monsterNames = new String[monsterCount];
        monsterDescriptions = new String[monsterCount];
        loadStringPairs("/g.sps", monsterNames, monsterDescriptions);
        skillData = resources.loadBytes("/g.ski");
        int skillCount = skillData[0] << 8 | skillData[1] & 0xff;
        skillTitles = new String[skillCount];
        skillDescriptions = new String[skillCount];
        loadStringPairs("/g.sks", skillTitles, skillDescriptions);
        repaint();
        // state 100 marks loading as finished; showNotify ignores states of 100 and above.
        state = 100;
    }
}
