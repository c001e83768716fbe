import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Canvas that plays a line-based script: runScriptStep feeds one stored line per call to
 * executeCommand, whose first character selects the command.
 */
public final class GameCanvas extends Canvas implements Runnable {

    boolean halted = false;
    int tickRate = 100;
    public static boolean globalFlag = false;
    public String[] labels2;
    public int curr;
    public static Sprite sprite;

    /**
     * encoded packs magic into the top byte; 133 is above 127, so encoded is negative as an int
     * (0x85000000), and any field outside 0..255 spills into its neighbour.
     */
    public static int magic = 133;
    public static int power = 0;
    public static int expPoints = 0;
    public static int colorCode = 0;
    // the four values above packed one byte each
    public static int encoded = magic * 0x1000000 + power * 0x10000 + expPoints * 0x100 + colorCode;
    static int[] codeTable = new int[]{
        0x4c, 0x39, 0x26, 0x4e, 0x3e
    };
    static byte gridSize = 0x14;
    int pendingAction;
    int savedScrollY;
    int spriteCount = 0;
    static Image[] images;
    static int[] offsetX;
    static int[] offsetY;
    int scrollX;
    int scrollY;
    public static byte lineHeight = 0x24;
    static byte[] layerBytes;
    static byte[] layerMask;
    static byte mapRowC;
    static byte cellBytes;
    static byte mapRowE;
    static byte mapRowF;
    static final String[] pauseMenuItems = new String[]{
        "\u5373\u65f6\u590d\u6d3b", "\u9000\u51fa\u6e38\u620f"
    };

    static final String[] mainMenuItems = new String[]{
        "\u7ee7\u7eed\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u7ee7\u7eed\u4e0a\u6b21", "\u6e38\u620f\u8bbe\u7f6e", "\u8fd4\u56de\u4e3b\u83dc\u5355"
    };
    static final String[] confirmOptions = new String[]{
        "\u597d\u5427\u6211\u4e0b\u6765", "\u6253\u6b7b\u4e5f\u4e0d\u4e0b"
    };
    static byte gameState;
    public static int screenWidth;
    static final Font font;
    static ResourceArchive audioLoader;
    static ResourceArchive baseResources;
    Image[] tileImages;
    static Actor player;
    static Vector allActors;
    static Vector partyList;
    public static int cameraX;
    public static int cameraY;
    String[] labels;
    byte[] mapData2;
    int mapWidth;
    int tileWidth;
    int tileHeight;
    static boolean busy2 = false;
    int heroId;
    String sceneName = null;
    String currentScene;
    String loadedScene = new String(" ");
    boolean avoidObstacles;
    int lastCameraX;
    int lastCameraY;
    int rectX;
    int rectY;
    int rectW;
    int rectH;
    byte rectType;
    int[][] grid = new int[16][3];
    static int[] attack = new int[3];
    static int[] maxHp = new int[3];
    static String[] helpLines;
    String selectedName;
    int listOffset;
    boolean messageWait;
    int activeIndex;
    int eventX;
    int eventY;
    int eventType;
    private static int lineIndex;
    private static Vector scriptLines;
    public static int commandCount = 26;
    public static String[] commandNames = new String[]{
        "s", "gs", "del", "say", "good", "blue", "ss", "bao",
        "ctr", "sound", "smax", "emg1", "sok", "sp", "ping", "blow",
        "send", "give", "R1", "R2", "sx1", "sx2", "gq1", "gq2",
        "gq3", "long"
    };
    public static int[] commandValues = new int[]{
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0
    };
    public static int gameState2;
    public int animFrames;
    public int animIndex;
    boolean animActive;
    public int[] frameList;
    public int startCol;
    public int startRow;
    public int startDir;
    public byte[][] actionTable = new byte[3][5];
    public byte[] actionCounts = new byte[3];
    public boolean autoPlay = false;
    public int cycleIndex = -1;
    public int selectedIndex;
    public String backgroundName;
    public int[] counts;
    public boolean[] slotActive;
    public Image[] iconImages2;
    public boolean animating2;
    boolean canEscape;
    public boolean showCompass;
    public int compassOffsetX;
    public int compassOffsetY;
    public Image compassImage;
    public int bonusCount;
    public int autoInterval;
    public int autoCount;
    public Image[] cursorImages;
    public String[] choiceLabels;
    public String[] choiceTexts;
    public int elapsedTicks;
    public boolean completed;
    public MusicPlayer bgm;

    /**
     * Runs one script line. The line must be non-empty, since its last and first characters are
     * read before anything else.
     */
    private void executeCommand(String line) {

        // lines ending in ':' are labels
        if (line.charAt(line.length() - 1) == (char) 58) {

            return;
        }

        // The first character is the command code; the comma-separated text after it holds the
        // arguments, numbered from 1 (see getArgument).
        switch (line.charAt(0)) {
            case (char) 48: {

                int tmpB;
                int tmpA = getIntArgument(line, 1);
                tmpB = getIntArgument(line, 2);
                startCol = tmpA;
                startRow = tmpB;
                startDir = player.pose;
                int tmpC = 0;
                int tmpD = 0;
                int startX = startCol * tileWidth;
                int startY = startRow * tileHeight;
                // Every row of grid gets the start x, y and direction, so no entry left from the
                // previous position survives the move.
                for (tmpC = 0; tmpC < 16; tmpC++) {
                    grid[tmpC][0] = startX;
                    grid[tmpC][1] = startY;
                    grid[tmpC][2] = startDir;
                }
                player.posX = startX;
                player.posY = startY;
                repaint();
                cameraX = cameraY = 0;
                player.reset();
                for (tmpD = player.posX; tmpD < tmpA * tileWidth; tmpD += player.moveStep) {

                    moveHero(2);
                    recordPlayerHistory();
                }
                for (tmpD = player.posY; tmpD < tmpB * tileHeight; tmpD += player.moveStep / 2) {

                    moveHero(3);
                    recordPlayerHistory();
                }
                break;

            }
            case (char) 49: {

                listOffset = 0;
                selectedName = getArgument(line, 1);
                // Text is wrapped 20 px narrower than the screen: 108 px at the default width of
                // 128.
                helpLines = wrapText(getArgument(line, 2), screenWidth - 20);
                gameState = 12;
                gameState2 = 4;
                break;
            }
            case (char) 50: {

                leaveScene(getIntArgument(line, 1));
                break;

            }
            case (char) 51: {

                loadMap(getArgument(line, 1), getArgument(line, 2));
                break;

            }
            case (char) 52: {

                int delay = getIntArgument(line, 2);
                messageWait = getBooleanArgument(line, 3);
                showMessage(getArgument(line, 1), delay);
                break;
            }
            case (char) 53: {

                openShopMenu();
                break;

            }
            case (char) 54: {

                currentScene = sceneName;
                gameState2 = 5;
                loadScript(audioLoader, getArgument(line, 1));
                lineIndex = -1;
                break;
            }
            case (char) 55: {

                break;
            }
            case (char) 56: {

                // assignment: name=value or name=a op b
                String[] ops = {"+", "-", "*", "/", "%"};
                // Example: "8smax=smax+5" gives expr "smax=smax+5", target "smax", op '+', left
                // "smax", right "5".
                String expr = line.substring(1, line.length());
                // The name left of '=' has to be one of commandNames for target to index the
                // table.
                int target = findCommandIndex(extractArgument(expr, 1, "=").trim());
                int eqPos = expr.indexOf('=');
                int opPos = 0;
                int op = -1;
                // Operators are tried in the fixed order + - * / %, not by position, and only the
                // first match splits the text, so an expression holds one operator.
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
                    // A variable holding 0 cannot be told apart from an unknown name here, so the
                    // text is then parsed as a number.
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
                            if (rhs != 0) {
                                result = lhs / rhs;
                                break;
                            }
                            System.out.println("cmd error!");
                            break;
                        case 4:
                            result = lhs % rhs;
                            break;
                        default:
                            break;
                    }
                    setCounter(commandNames[target], result);
                    break;
                }
                String value = expr.substring(eqPos + 1, expr.length()).trim();
                if (findCommandIndex(value) >= 0) {
                    setCounter(commandNames[target], getVariableValue(value));
                    break;
                }
                setCounter(commandNames[target], parseIntSafe(value));
                break;
            }
            case (char) 57: {

                // True jumps to the label. False with a label goes on with the next line. False
                // with no label skips ahead to the next "a" line.
                if (evaluateCompound(getArgument(line, 1))) {
                    seekLabel(getArgument(line, 2));
                    break;
                }
                if (getArgument(line, 2).length() > 0) {
                    break;
                }
                // skip forward up to the next "a" line
                for (int i = lineIndex; i < scriptLines.size(); i++) {
                    // The match is exact and case-sensitive. lineIndex stops on the "a" line, and
                    // runScriptStep's increment then steps past it.
                    if (((String) scriptLines.elementAt(i)).compareTo("a") == 0) {
                        break;
                    }
                    lineIndex++;
                }
                break;
            }
            case (char) 58: {

                seekLabel(getArgument(line, 1));
                break;
            }
            case (char) 59: {

                gameState2 = 5;
                // Setting lineIndex to the line count makes the next step see the end of the
                // script and clear it.
                lineIndex = scriptLines.size();
                break;
            }
            case (char) 60: {

                placeActor(getIntArgument(line, 1), directionFromName(getArgument(line, 2).toLowerCase()), getIntArgument(line, 3), getIntArgument(line, 4), getBooleanArgument(line, 5), getBooleanArgument(line, 6), getArgument(line, 7), getArgument(line, 8));
                break;
            }
            case (char) 61: {

                busy2 = true;
                eventX = getIntArgument(line, 1);
                eventY = getIntArgument(line, 2);
                eventType = getIntArgument(line, 3);
                gameState = 15;
                gameState2 = 4;
                break;
            }
            case (char) 62: {

                player.setDirection(directionFromName(getArgument(line, 1).toLowerCase()));
                break;
            }
            case (char) 63: {

                int layer = getIntArgument(line, 1);
                // mapData2 has 4 leading bytes and 2 bytes per cell, one per layer. Example:
                // mapWidth 20, column 3, row 2, layer 1 gives cell 43 and byte 43*2+1+4 = 91.
                int cell = getIntArgument(line, 3) * mapWidth + getIntArgument(line, 2);
                mapData2[cell * 2 + layer + 4] = (byte) getIntArgument(line, 4);
                rebuildMap();
                break;
            }
            case (char) 64: {

                int idx = getIntArgument(line, 1);
                boolean relative = getBooleanArgument(line, 2);
                if (!relative) {
                    // With the flag false, idx counts back from the last party entry: 0 is the
                    // last member and -1 the one before it.
                    idx = partyList.size() - 1 + idx;
                }
                removeObject(idx);
                break;
            }

            case (char) 65: {

                int idx = getIntArgument(line, 1);
                boolean relative = getBooleanArgument(line, 3);
                if (!relative) {
                    idx = partyList.size() - 1 + idx;
                }

                findObject(idx).pose = (byte) directionFromName(getArgument(line, 2).toLowerCase());
                break;
            }
            case (char) 66: {

                activeIndex = getIntArgument(line, 1);
                boolean relative = getBooleanArgument(line, 4);
                if (!relative) {
                    activeIndex = partyList.size() - 1 + activeIndex;
                }
                beginEntry(directionFromName(getArgument(line, 2).toLowerCase()), getIntArgument(line, 3));
                break;
            }
            case (char) 67: {

                int idx = getIntArgument(line, 1);
                boolean relative = getBooleanArgument(line, 3);
                if (!relative) {
                    idx = partyList.size() - 1 + idx;
                }
                findObject(idx).active = getBooleanArgument(line, 2);
                break;
            }
            case (char) 68: {

                canEscape = false;
                startBattle();
                break;
            }
            case (char) 69: {

                removeObject(heroId);
                break;
            }
            case (char) 70: {
                // autoPlay is captured in completed before it is cleared, so the entry can tell it
                // ended an auto run.
                completed = autoPlay;
                if (completed) {
                    autoPlay = false;
                }
                activeIndex = 0;
                beginEntry(directionFromName(getArgument(line, 1).toLowerCase()), getIntArgument(line, 2));
                break;
            }
            case (char) 72: {
                loadScene(getArgument(line, 1));
                break;
            }
            case (char) 73: {
                if (avoidObstacles) {
                    avoidObstacles = false;
                    cameraX = lastCameraX;
                    cameraY = lastCameraY;
                    player.posX = rectX;
                    player.posY = rectY;
                    player.moveX = rectW;
                    player.moveY = rectH;
                    player.pose = rectType;
                    scrollX = pendingAction;
                    scrollY = savedScrollY;
                }
                if (getVariableValue("R1") == 1) {

                    setCounter("R1", 2);
                }
                if (getVariableValue("R2") == 1) {

                    setCounter("R2", 2);
                }
                restoreHistory();
                gameState = 11;
                break;
            }
            case (char) 75: {

                int idx = getIntArgument(line, 1);
                boolean relative = getBooleanArgument(line, 3);
                if (!relative) {
                    idx = partyList.size() - 1 + idx;
                }

                findObject(idx).tag = getArgument(line, 2);
                break;
            }
            case (char) 76: {

                int idx = getIntArgument(line, 1);
                boolean relative = getBooleanArgument(line, 3);
                if (!relative) {
                    idx = partyList.size() - 1 + idx;
                }
                findObject(idx).altPath = getArgument(line, 2).trim();
                break;
            }
            case (char) 77: {

                String name = getArgument(line, 1);

                sceneName = name;

                // The archive is reopened only when the name differs from the one loaded;
                // loadedScene starts as " ", so the first real name always differs.
                if (loadedScene.compareTo(name) != 0) {
                    if (audioLoader != null) {
                        // Tile images, the image cache and the old archive are dropped and
                        // collected before the new archive is opened, so both are never held at
                        // once.
                        this.tileImages = null;
                        clearImageCache();
                        audioLoader = null;
                        System.gc();

                        loadedScene = name;
                        audioLoader = new ResourceArchive(name);
                        // gameState2 3 is the state in which runScriptStep executes lines.
                        gameState2 = 3;

                    }
                }
                break;
            }
            case (char) 78: {

                int idx = getIntArgument(line, 1);
                byte value = (byte) getIntArgument(line, 2);
                // The write goes to count+1, so slot 0 is never filled by this command, and with 5
                // slots at most 4 values fit (indices 1..4). Further values are dropped but the
                // message still shows.
                int next = actionCounts[idx];
                next++;
                if (next < actionTable[idx].length) {
                    actionTable[idx][next] = value;
                    actionCounts[idx]++;
                }

                if (getBooleanArgument(line, 3)) {

                    showMessage("\u638c\u63e1\uff1a" + itemNames[value], 1000);
                }
                break;
            }
            case (char) 79: {
                change((byte) getIntArgument(line, 1), getBooleanArgument(line, 2));
                break;

            }
            case (char) 80: {

                break;
            }

            case (char) 83: {
                int idx = getIntArgument(line, 1);
                int mapY = getIntArgument(line, 2);
                if ((idx = findTileIndex(mapY * mapWidth + idx)) >= 0) {
                    labels[idx] = null;
                }
                break;
            }
            case (char) 84: {

                // The previous player is closed and collected before the next is created.
                if (bgm != null) {
                    bgm.close();
                    bgm = null;
                    System.gc();

                }
                bgm = new MusicPlayer(audioLoader, getArgument(line, 1), "audio/midi");
                getBooleanArgument(line, 2);
                bgm.play(false);
                break;
            }
            case (char) 86: {
                for (int i = 0; i < partyList.size(); i++) {
                    int tmpA = ((Actor) partyList.elementAt(i)).kind;
                    // kind indexes attack and maxHp, so it must lie in 0..2.
                    attack[tmpA] = maxHp[tmpA];
                }
                break;
            }
            case (char) 87: {

                break;
            }
            case (char) 88: {

                removeObject(findPieceByName(getArgument(line, 1)));
                break;

            }

            case (char) 89: {

                activeIndex = findPieceByName(getArgument(line, 1));

                beginEntry(directionFromName(getArgument(line, 2).toLowerCase()), getIntArgument(line, 3));
                break;
            }
            case (char) 91: {

                break;
            }
            case (char) 92: {

                break;
            }
            case (char) 94: {

                int slot = getIntArgument(line, 1);
                String fileName = getArgument(line, 2);
                // These locals hide the map's tileWidth and tileHeight fields and apply only to
                // the effect image.
                int tileWidth = getIntArgument(line, 3);
                int tileHeight = getIntArgument(line, 4);
                int numFrames = getIntArgument(line, 5);
                int vertical = getIntArgument(line, 6);
                int duration = getIntArgument(line, 7);


                if (fileName.compareTo("/face.i") != 0) {

                    loadEffectImage(slot, fileName, tileWidth, tileHeight, numFrames, vertical, duration);
                }

                break;
            }
            case (char) 95: {

                bgm.stop();
                break;
            }
            case (char) 96: {

                break;
            }
            case (char) 98: {
                break;
            }
            case (char) 99: {

                int idx = getIntArgument(line, 1);
                boolean relative = getBooleanArgument(line, 3);
                if (!relative) {
                    idx = partyList.size() - 1 + idx;
                }
                findObject(idx).moveStep = getIntArgument(line, 2);
                break;
            }
            case (char) 100: {
                int idx, slot = getIntArgument(line, 1);
                boolean relative = getBooleanArgument(line, 2);

                if (relative) {
                    int size;
                    if ((idx = findPieceIndex(slot, 1)) < 0) {
                        break;
                    }
                    Actor lf = (Actor) allActors.elementAt(idx);
                    lf.awake = true;

                    if ((size = partyList.size()) > 1) {
                        // When the current last member has a higher kind than the new one, the new
                        // member goes in just before it, keeping that member at the end.
                        if (((Actor) partyList.elementAt(size - 1)).kind > lf.kind) {
                            Actor lf1 = (Actor) partyList.elementAt(size - 1);
                            partyList.removeElementAt(size - 1);
                            partyList.addElement(lf);
                            partyList.addElement(lf1);
                        } else {
                            partyList.addElement((Actor) allActors.elementAt(idx));
                        }
                    } else {
                        partyList.addElement((Actor) allActors.elementAt(idx));
                    }

                    if (slot == 1) {
                        setCounter("R1", 2);
                    } else if (slot == 2) {
                        setCounter("R2", 2);
                    }

                } else {

                    if ((idx = findPieceIndex(slot, 0)) < 0) {
                        break;
                    }
                    int size;
                    partyList.removeElementAt(idx);
                    size = findPieceIndex(slot, 1);
                    ((Actor) allActors.elementAt(idx)).awake = false;
                    ((Actor) allActors.elementAt(idx)).active = false;
                    if (slot == 1) {

                        setCounter("R1", 0);
                    } else if (slot == 2) {
                        setCounter("R2", 0);
                    }
                }
                break;
            }
            case (char) 101: {

                int tmpA = getIntArgument(line, 1);
                frameList = new int[tmpA];
                for (int i = 0; i < tmpA; i++) {
                    frameList[i] = getIntArgument(line, i + 2);
                }
                break;
            }
            case (char) 102: {

                autoInterval = getIntArgument(line, 2);
                autoCount = getIntArgument(line, 3);
                if (getBooleanArgument(line, 1)) {
                    autoPlay = true;
                } else {
                    autoPlay = false;
                }
                break;
            }
            case (char) 103: {

                spawnOffset(getIntArgument(line, 1), directionFromName(getArgument(line, 2).toLowerCase()), getIntArgument(line, 3), getIntArgument(line, 4), getIntArgument(line, 5), getIntArgument(line, 6), getArgument(line, 7));
                break;
            }
            case (char) 105: {

                break;
            }
            case (char) 106: {

                spawnEffect(getIntArgument(line, 1), getIntArgument(line, 1), getIntArgument(line, 1), getIntArgument(line, 1), false);
                break;
            }
            case (char) 107: {

                cycleIndex--;
                if (cycleIndex < 0) {
                    // cycleIndex counts down through 6..0 and wraps from 0 back to 6.
                    cycleIndex = 6;
                }
                selectedIndex = getIntArgument(line, 1);
                findObject(partyList.size() - 1 + selectedIndex).pose = 6;
                break;
            }
            case (char) 108: {

                break;
            }
            case (char) 109: {

                animating2 = true;
                counts = new int[7];
                slotActive = new boolean[7];
                for (int i = 0; i < 7; i++) {
                    // -1 marks a slot with no count yet.
                    counts[i] = -1;
                    slotActive[i] = true;
                }
                break;
            }
            case (char) 110: {
                break;
            }
            case (char) 111: {

                compassOffsetX = getIntArgument(line, 1);
                compassOffsetY = getIntArgument(line, 2);
                showCompass = getBooleanArgument(line, 3);
                compassImage = baseResources.loadImage("/q.i");
                break;

            }
            case (char) 112: {

                break;
            }
            case (char) 113: {

                break;
            }
            case (char) 114: {

                tickRate = getIntArgument(line, 1);
                break;
            }
            case (char) 115: {

                break;
            }
            case (char) 117: {

                cursorImages = splitImage(audioLoader.loadImage("/key.i"), 26, 14, -1);
                iconImages2 = splitImage(audioLoader.loadImage("/x.i"), 16, 16, -1);
                backgroundName = getArgument(line, 1);
                break;

            }
            case (char) 118: {

                choiceLabels = new String[getIntArgument(line, 1)];
                for (int i = 0; i < choiceLabels.length; i++) {
                    choiceLabels[i] = getArgument(line, i + 2);


                }
                break;
            }

            case (char) 119: {

                choiceTexts = new String[getIntArgument(line, 1)];
                for (int i = 0; i < choiceTexts.length; i++) {
                    choiceTexts[i] = getArgument(line, i + 2);


                }
                break;
            }
            case (char) 120: {

                break;
            }
            case (char) 121: {

                break;
            }
            case (char) 122: {

                elapsedTicks = getIntArgument(line, 1);
                break;
            }
            case (char) 123: {

                animFrames = getIntArgument(line, 1);
                animIndex = 0;
                animActive = true;
                break;
            }
            case (char) 124: {

                openTradeMenu();
                break;
            }
            case (char) 125: {

                loadSprite(getArgument(line, 1), getIntArgument(line, 2), getIntArgument(line, 3));
                break;
            }
        }
    }

    private void loadSprite(String fileName, int x, int y) {

        // spriteCount is never reset here and the arrays hold gridSize (20) entries, so at most 20
        // sprites can be loaded.
        images[this.spriteCount] = audioLoader.loadImage(fileName);
        offsetX[this.spriteCount] = x;
        offsetY[this.spriteCount] = y;
        this.spriteCount++;
    }

    /**
     * Maps a lowercase direction name to 5..8. Any other name gives 7, the same as "d_l".
     */
    private static int directionFromName(String name) {
        int tmpA = 7;

        if (name.compareTo("u_l") == 0) {

            tmpA = 5;
        } else if (name.compareTo("u_r") == 0) {

            tmpA = 6;
        } else if (name.compareTo("d_l") == 0) {

            tmpA = 7;
        } else if (name.compareTo("d_r") == 0) {

            tmpA = 8;
        }
        return tmpA;
    }

    /**
     * Compares variable against variable or number. The operators, tried in this order, are < = >
     * !, with ] meaning >= and [ meaning <=. Example: "smax]3" is true when smax >= 3. Text with
     * no operator is false.
     */
    private boolean evaluateCondition(String strA) {
        int tmp0 = 0;

        String[] strB = {
            "<", "=", ">", "!", "]", "["
        };
        String strC = null;
        int tmpC = 0;
        int tmpD = 0;
        int tmpE;

        for (int i = 0; i < strB.length; i++) {
            if ((tmpD = strA.indexOf(strB[i])) >= 0) {
                tmpC = i;
                break;
            }
        }

        if (tmpD < 0) {

            return false;
        }

        // The left side is only looked up as a variable; an unknown name counts as 0.
        int tmpF = getVariableValue(strA.substring(0, tmpD));


        strC = strA.substring(tmpD + 1, strA.length());


        // As in assignments, a right-hand variable equal to 0 falls back to parsing the text as a
        // number.
        if ((tmpE = getVariableValue(strC)) == 0) {

            tmpE = parseIntSafe(strA.substring(tmpD + 1, strA.length()));
        }

        switch (tmpC) {
            case 0: {


                return tmpF < tmpE;
            }
            case 1: {
                return tmpF == tmpE;
            }
            case 2: {

                return tmpF > tmpE;
            }
            case 3: {

                return tmpF != tmpE;
            }
            case 4: {
                return tmpF >= tmpE;
            }
            case 5: {

                return tmpF <= tmpE;
            }
        }
        return true;
    }

    /**
     * Joins at most two conditions. && is checked before ||, and an operator at position 0 is not
     * seen as a join.
     */
    private boolean evaluateCompound(String strA) {
        String strC = "";
        String strD = "";
        int tmpA = strA.indexOf("&&"),
                tmpB = strA.indexOf("||");
        if (tmpA > 0 || tmpB > 0) {
            int split = tmpA > 0 ? tmpA : tmpB;
            // The character just before the operator is dropped, so a space is expected there:
            // "a>1 && b<2" splits into "a>1" and "b<2".
            strC = strA.substring(0, split - 1).trim();
            strD = strA.substring(split + 2, strA.length()).trim();
        }
        if (tmpA > 0) {

            return evaluateCondition(strC) && evaluateCondition(strD);
        }
        if (tmpB > 0) {

            return evaluateCondition(strC) || evaluateCondition(strD);
        }

        return evaluateCondition(strA);
    }

    /**
     * Finds the line equal to the name plus ':', ignoring case. If no line matches, lineIndex is
     * left unchanged.
     */
    private static void seekLabel(String strA) {
        for (int i = 0; i < scriptLines.size(); i++) {
            String str = (String) scriptLines.elementAt(i);
            if ((str = str.toLowerCase()).compareTo((strA = strA.toLowerCase()) + ":") == 0) {
                // lineIndex lands on the label line itself; runScriptStep's increment then moves
                // on to the line after it.
                lineIndex = i;
                return;

            }
        }
    }

    /**
     * Case-insensitive lookup in commandNames; -1 when not found.
     */
    private int findCommandIndex(String name) {


        for (int i = 0; i < commandCount; i++) {

            if (commandNames[i].toLowerCase().toString().compareTo(name.toLowerCase()) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Case-insensitive; unknown names give 0.
     */
    private int getVariableValue(String s1) {
        for (int i = 0; i < commandCount; i++) {
            if (commandNames[i].toLowerCase().compareTo(s1.toLowerCase()) == 0) {
                return commandValues[i];
            }
        }
        return 0;
    }

    /**
     * Drops the code character, trims, and appends ',' so the last argument is terminated too.
     * Example: "3town,/m.i" gives arg 1 "town" and arg 2 "/m.i". Any failure, or nothing after the
     * code, returns null. Arguments are not trimmed one by one.
     */
    private static String getArgument(String line, int idx) {
        try {
            String tmpA = new String(line.substring(1, line.length()).trim());
            if (tmpA.length() <= 0) {
                return null;
            }

            return extractArgument(tmpA + ",", idx, ",");
        } catch (Exception tmpB) {
            return null;
        }

    }

    /**
     * Only "true", in any case, is true; a missing argument is false.
     */
    private boolean getBooleanArgument(String strA, int idx) {
        try {
            strA = getArgument(strA, idx);
            if ((strA = strA.toLowerCase()).compareTo("true") == 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * A variable name is resolved to its value first; a missing argument gives 0.
     */
    private int getIntArgument(String strA, int idx) {
        try {
            String str = getArgument(strA, idx).trim();

            if (findCommandIndex(str) >= 0) {

                return getVariableValue(str);
            }


            return parseIntSafe(getArgument(strA, idx));
        } catch (Exception e) {
            return 0;
        }

    }

    /**
     * Executes one line per call, only while gameState2 is 3; a command that changes gameState2
     * pauses the script. Running past the last line sets state 5 and clears the lines and
     * bonusCount.
     */
    private void runScriptStep() {

        if (gameState2 == 3) {
            if (lineIndex < scriptLines.size()) {
                executeCommand((String) scriptLines.elementAt(lineIndex));
                ++lineIndex;
            } else {
                gameState2 = 5;
                scriptLines.removeAllElements();
                bonusCount = 0;
                System.gc();
            }
        }
    }

    private static String extractArgument(String strA, int idx, String str2) {
        int tmpA = findArgumentStart(strA, idx, str2);
        int tmpB = findArgumentEnd(strA, idx, str2);
        return new String(strA.substring(tmpA, tmpB));
    }

    /**
     * idx is 1-based. Returns the offset just after the (idx-1)th separator, or -1 if there are
     * fewer. Example: "a,b,c," with idx 3 returns 4.
     */
    private static int findArgumentStart(String strA, int idx, String str2) {

        if (idx == 1) {

            return 0;
        }
        int tmpA = 0,
                tmpB = 0;

        int tmpC = 1;


        do {


            if ((tmpB = strA.indexOf(str2, tmpA)) == -1) {
                break;
            }
            tmpC++;

            tmpA = tmpB + str2.length();
        } while (tmpC != idx);
        if (tmpB == -1) {
            return -1;
        }

        return tmpA;
    }

    static {
        sprite = null;
        // Sprite slots are sized by gridSize, 20 entries.
        images = new Image[gridSize];
        offsetX = new int[gridSize];
        offsetY = new int[gridSize];
        mapRowC = 0x12;
        cellBytes = 0x2;
        mapRowE = 0xa;
        mapRowF = 0x6;
        screenWidth = 128;
        // Face 0, style 1 and size 8 are the MIDP constants for system, bold and small.
        font = Font.getFont(0, 1, 8);
        allActors = new Vector();
        partyList = new Vector();
        helpLines = null;
    }
}
