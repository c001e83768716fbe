import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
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
 */
public final class GameCanvas extends Canvas implements Runnable {
    boolean stateFlag = false;
    int coins = 100;
    public static boolean fastMode = false;
    public String[] labels2;
    public int cursor;
    boolean busy3;
    public static Sprite cursorSprite;
    public static int alphaLevel = 0x85;
    public static int redLevel = 0;
    public static int expGained = 0;
    public static int blueLevel = 0;
    public int actionCount = 0;
    static int[] codeTable = new int[]{76, 57, 38, 78, 62};
    static int[] costTable = new int[]{2, 22, 49, 36, 68};
    int pendingAction;
    int savedScrollY;
    int counter = 0;
    static int[] offsetX = new int[((GameCanvas) null).gridSize];
    int scrollX;
    int scrollY;
    static byte cellBytes = 2;
    static byte mapRowE = 0xa;
    static final String[] mainMenuLabels = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u8bfb\u53d6\u5b58\u6863", "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e\u6e38\u620f", "\u66f4\u591a\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
    static byte gameState;
    public static int frameDelay;
    public static int screenWidth = 128;
    static final Font font = Font.getFont(0, 1, 8);
    static Image[] frameImages;
    static Image adImage;
    Image backgroundImage;
    Image alertImage;
    Image splashImage;
    int focusIndex;
    int animTick;
    static ResourceArchive audioLoader;
    static ResourceArchive baseResources;
    static byte cacheCount;
    static byte cacheSize = 0xc;
    static String[] cacheKeys = new String[((GameCanvas) null).cacheSize];
    static Image[][] cacheImages = new Image[((GameCanvas) null).cacheSize][1];
    byte lastMode;
    static Actor player;
    static Vector allActors = new Vector<>();
    static Vector partyList = new Vector<>();
    public static int cameraX;
    public static int cameraY;
    String currentMapPath;
    int mapWidth;
    int tileWidth;
    int tileHeight;
    int lastIndex;
    static boolean busy2;
    boolean levelWon;
    boolean blockedFlag;
    int frameCounter;
    String currentScene;
    String loadedScene = new String(" ");
    boolean hasRecord;
    boolean avoidObstacles;
    int lastCameraX;
    int lastCameraY;
    int rectX;
    int rectY;
    int rectW;
    int rectH;
    byte rectType;
    boolean attacking;
    int coinCount = 30;
    static byte[][] equipSlots = new byte[3][5];
    int[][] grid = new int[16][3];
    static byte[] flags;
    static int[] itemCounts;
    int[] agility = new int[3];
    int[] levelValues = new int[3];
    int[] unitLevel = new int[3];
    static int[] attack = new int[3];
    static int[] maxHp = new int[3];
    static int[] baseRates = new int[3];
    static int[] maxMp = new int[3];
    static int[] baseRanges = new int[3];
    static int[] rangeLimits = new int[3];
    int[] baseAttack = new int[3];
    int[] baseDefense = new int[3];
    ItemListMenu itemPanel;
    ItemListMenu dialogPanel;
    ItemListMenu infoWindow;
    ItemListMenu archiveList;
    ItemListMenu dialogLayer;
    int animFrame;
    int timeout;
    int elapsed;
    boolean clearBackground;
    int currentLane;
    int elapsed2;
    int duration;
    int activeIndex;
    int fadeR;
    int fadeG;
    int fadeB;
    private static int lineIndex;
    private static Vector scriptLines;
    public static int commandCount = 26;
    public static int[] commandValues = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int gameState2;
    public Vector effects = new Vector<>();
    public boolean animating = false;
    public int messageTimer = 0;
    public boolean messageWon = true;
    public String[] resultLines;
    public String[] levelUpLines;
    public byte[][] actionTable = new byte[3][5];
    public byte[] actionCounts = new byte[3];
    public boolean autoPlay = false;
    public String backgroundName;
    public int[] cellCol;
    public int[] drawOrder;
    public int[] counts;
    public int lastIndex2;
    public int listSize;
    public int activeCount;
    public Image[] iconImages2;
    public boolean animating2;
    public int bonusCount;
    public boolean finished;
    public boolean completed;
    public MusicPlayer bgm;
    public MusicPlayer fontData;
    public boolean dataLoaded;

    /**
     * Builds the main menu. The splash image is dropped and collected first so its memory is free
     * before the menu images load. Ends in state 101.
     */
    private void loadAssets() {
        splashImage = null;
        System.gc();
        baseResources = new ResourceArchive("/co.pak");
        if (bgm == null) {
            bgm = new MusicPlayer("/bg.o");
        }
        audioLoader = new ResourceArchive("/ma.pak");
        backgroundImage = audioLoader.loadImage("/ma.i");
        adImage = audioLoader.loadImage("/ad.i");
        alertImage = baseResources.loadImage("/al.i");
        frameImages = splitImage(baseResources.loadImage("/r.i"), 8, 8, -1);
        archiveList = new ItemListMenu(null, mainMenuLabels, 0, 0, 6, 1, 76);
        focusIndex = 0;
        hasRecord = GameCanvas.hasSaveRecord();
        // ignoreKey is set only when S1 holds no records, so the menu reflects whether a save
        // existed when the assets loaded.
        if (!hasRecord) {
            archiveList.ignoreKey = 1;
        }
        gameState = 101;
    }

    /**
     * Opens S1 with create set to true, so this check also creates an empty store when none
     * exists. Any exception counts as no record.
     */
    private static boolean hasSaveRecord() {
        boolean found = false;
        try {
            RecordStore store;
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

    /**
     * Setting -1 first puts the run loop in its in-game branch, since the range check starts at
     * -1. The menu images are released before loadGame allocates new ones.
     */
    private void resetGame(boolean loadExisting) {
        gameState = -1;
        backgroundImage = null;
        adImage = null;
        archiveList = null;
        System.gc();
        this.loadGame(loadExisting);
    }

    /**
     * Each frame does one step of logic or repaint, then yields until frameDelay ms have passed
     * since the frame began. A frame that runs longer than frameDelay is not made up later.
     */
    @Override
    public final void run() {
        while (true) {
            long startTime = System.currentTimeMillis();
            if (gameState >= -1 && gameState < 100) {
                ++this.animTick;
                this.runScriptStep();
                ++this.frameCounter;
                if (this.busy3) {
                    ++this.cursor;
                }
                switch (gameState) {
                    case 11: {
                        if (this.attacking) {
                            // The post-increment gives duration + 1 steps. With duration 3, steps
                            // run while elapsed2 is 0, 1, 2 and 3, and the fifth tick ends the
                            // move.
                            if (this.elapsed2++ <= this.duration) {
                                if (this.activeIndex == 0) {
                                    this.updateHover(this.currentLane);
                                } else {
                                    Actor actor = this.findObject(this.activeIndex);
                                    actor.setPoseMirrored(this.currentLane);
                                    // Each direction frame is tried in turn, and the piece moves
                                    // only where canMove allows. The pose is put back to
                                    // currentLane afterwards.
                                    for (int index = 0; index < actor.directionFrames.length; ++index) {
                                        actor.setPoseMirrored(actor.directionFrames[index]);
                                        if (canMove(actor)) {
                                            actor.active = true;
                                            movePiece(actor, actor.pose);
                                            actor.active = false;
                                        }
                                    }
                                    actor.setPose(this.currentLane);
                                }
                            } else {
                                this.autoPlay = this.completed;
                                this.attacking = false;
                                gameState2 = 3;
                                this.activeIndex = -1;
                            }
                        } else {
                            this.handleChoice();
                        }
                        // Every fourth tick, step the list animation forward
                        if (this.animating2 && this.animTick % 4 == 0) {
                            ++this.lastIndex2;
                            // Shrink phase: once the last cell is reached, activeCount drops by
                            // one per step. The first listSize - activeCount entries in drawOrder
                            // get -1 and the rest advance. With listSize 3 and activeCount going
                            // from 3 to 2, entry 0 is cleared and entries 1 and 2 are incremented.
                            if (this.lastIndex2 >= this.cellCol.length) {
                                this.lastIndex2 = this.cellCol.length - 1;
                                --this.activeCount;
                                for (int index = 0; index < this.listSize; ++index) {
                                    if (index < this.listSize - this.activeCount) {
                                        this.counts[this.drawOrder[index]] = -1;
                                    } else {
                                        this.counts[this.drawOrder[index]]++;
                                    }
                                }
                                if (this.activeCount <= 0) {
                                    this.activeCount = 0;
                                    this.lastIndex2 = -1;
                                    this.finished = true;
                                }
                            } else {
                                // Grow phase: one more entry joins each step, capped at listSize,
                                // and every joined entry's count advances.
                                ++this.activeCount;
                                if (this.activeCount > this.listSize) {
                                    this.activeCount = this.listSize;
                                }
                                for (int index = 0; index < this.activeCount; ++index) {
                                    this.counts[this.drawOrder[index]]++;
                                }
                            }
                            // Only an empty list stops animating2 here. A non-empty list sets
                            // finished but keeps animating2 true.
                            if (this.listSize <= 0) {
                                this.animating2 = false;
                                this.iconImages2 = null;
                                this.finishListAnimation(this.backgroundName);
                            }
                        }
                        break;
                    }
                    case 12: {
                        // The post-increment makes animFrame cycle through 0 to 4, so it wraps
                        // every fifth tick.
                        if (this.animFrame++ <= 3) break;
                        this.animFrame = 0;
                        break;
                    }
                    case 14: {
                        this.elapsed += frameDelay;
                        // A timeout of 0 or less never expires here. elapsed adds the nominal
                        // frameDelay, not the real time that passed.
                        if (this.timeout <= 0 || this.elapsed < this.timeout) break;
                        this.clearBackground = false;
                        this.elapsed = 0;
                        this.dialogPanel = null;
                        System.gc();
                        gameState2 = 3;
                        gameState = 11;
                        // Focus goes back to the item panel only when the previous mode was 16.
                        // Otherwise the state stays at 11.
                        if (this.lastMode != 16) break;
                        gameState = this.lastMode;
                        this.itemPanel.focus();
                        break;
                    }
                    case 15: {
                        // Scroll the view one step toward the remaining offset
                        if (this.fadeR > 0) {
                            // Every axis moves by fadeB per tick. fadeB must be positive and
                            // divide fadeR and fadeG exactly, or the remainder is never cleared
                            // and this state does not end.
                            this.fadeR -= this.fadeB;
                            this.scrollX -= this.fadeB;
                            cameraX -= this.fadeB;
                        }
                        if (this.fadeR < 0) {
                            this.fadeR += this.fadeB;
                            this.scrollX += this.fadeB;
                            cameraX += this.fadeB;
                        }
                        if (this.fadeG > 0) {
                            this.fadeG -= this.fadeB;
                            this.scrollY -= this.fadeB;
                            cameraY -= this.fadeB;
                        }
                        if (this.fadeG < 0) {
                            this.fadeG += this.fadeB;
                            this.scrollY += this.fadeB;
                            cameraY += this.fadeB;
                        }
                        if (this.fadeR != 0 || this.fadeG != 0) break;
                        busy2 = false;
                        gameState2 = 3;
                        gameState = 11;
                    }
                }
                for (int index = 0; index < this.effects.size(); ++index) {
                    if (((ParticleEmitter)this.effects.elementAt(index)).finished) {
                        this.effects.removeElementAt(index);
                        continue;
                    }
                    ((ParticleEmitter)this.effects.elementAt(index)).update();
                }
                // updateState runs every frame while levelWon is set, except in state 9.
                // Repainting is suspended for as long as levelWon holds.
                if (this.levelWon && gameState != 9) {
                    this.updateState();
                }
                if (!this.levelWon) {
                    this.repaintNow();
                }
                // The result countdown: at 20 the results show, then at 10 the level-up lines if
                // there are any, otherwise the results. With no level-up lines, only tick 10 shows
                // anything. At 0 the state moves on to 57.
                if (this.animating) {
                    this.clearLayers();
                    if (this.messageWon) {
                        if (this.levelUpLines != null) {
                            if (this.messageTimer == 20) {
                                this.dialogLayer = this.createMenu(this.resultLines);
                            } else if (this.messageTimer == 10) {
                                this.dialogLayer = this.createMenu(this.levelUpLines);
                            }
                        } else if (this.messageTimer == 10) {
                            this.dialogLayer = this.createMenu(this.resultLines);
                        }
                    } else if (this.messageTimer == 10) {
                        String[] lines;
                        (lines = new String[1])[0] = "\u6218\u6597\u5931\u8d25";
                        this.dialogLayer = this.createMenu(lines);
                    }
                    if (this.messageTimer == 0) {
                        this.enterState(57);
                    }
                    --this.messageTimer;
                }
            } else {
                switch (gameState) {
                    case 100: {
                        ++this.frameCounter;
                        // Assets load once, on the twentieth frame of state 100. loadAssets itself
                        // switches to 101, so this runs only once.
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
                        this.infoWindow.tickScroll();
                        this.repaint();
                        break;
                    }
                    default: {
                        this.repaint();
                    }
                }
            }
            while (System.currentTimeMillis() - startTime < (long)frameDelay) {
                Thread.yield();
            }
        }
    }

    /**
     * Sum of charWidth over the characters. An empty string gives 0.
     */
    public static int stringWidth(String string, Font font) {
        int width = 0;
        for (int index = 0; index < string.length(); ++index) {
            width += font.charWidth(string.charAt(index));
        }
        return width;
    }

    /**
     * The outline is the text drawn one pixel left, right, up and down, with the fill drawn over
     * it. Anchor 20 is TOP | LEFT.
     */
    public static void drawOutlinedString(Graphics graphics, String string, int x, int y, int outlineColor, int fillColor) {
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
     * starts the next line and a newline character is dropped. With maxWidth 20 and 6-pixel
     * characters, "abcdef" gives "abc" and "def". An empty string gives an empty array, and a
     * trailing '\n' gives a final empty line.
     */
    public static String[] wrapText(String string, int maxWidth) {
        int start = 0;
        int lastBreak = 0;
        int lineWidth = 0;
        Vector<String> lines = new Vector<String>();
        for (int index = 0; index < string.length(); ++index) {
            if ((lineWidth += font.charWidth(string.charAt(index))) < maxWidth && string.charAt(index) != '\n') continue;
            lastBreak = index;
            lines.addElement(new String(string.substring(start, lastBreak)));
            start = index;
            if (string.charAt(index) == '\n') {
                ++start;
            }
            lineWidth = 0;
        }
        if (lastBreak < string.length()) {
            if (string.charAt(lastBreak) == '\n') {
                ++lastBreak;
            }
            lines.addElement(new String(string.substring(lastBreak, string.length())));
        }
        String[] result = new String[lines.size()];
        for (int index = 0; index < lines.size(); ++index) {
            result[index] = (String)lines.elementAt(index);
        }
        return result;
    }

    /**
     * Every unit is first reset to values from readMapTile. When the flag is false, the start
     * script runs. When it is true, the fields are overwritten from record 1 of S1.
     */
    private void loadGame(boolean avoidObstacles) {
        if (this.fontData == null) {
            this.fontData = new MusicPlayer("/ft.o");
        }
        this.avoidObstacles = avoidObstacles;
        // Music starts only on the first call, because dataLoaded stays true afterwards.
        if (!this.dataLoaded) {
            this.bgm.play(false);
        }
        this.dataLoaded = true;
        GameCanvas.fastMode = false;
        player = new Actor(0, 0);
        player.awake = true;
        for (int index = 0; index < 3; ++index) {
            this.agility[index] = 0;
            this.levelValues[index] = 0;
            this.unitLevel[index] = 1;
            GameCanvas.attack[index] = GameCanvas.readMapTile(index, 2);
            GameCanvas.maxHp[index] = GameCanvas.attack[index];
            GameCanvas.baseRates[index] = GameCanvas.readMapTile(index, 3);
            GameCanvas.maxMp[index] = GameCanvas.baseRates[index];
            GameCanvas.baseRanges[index] = GameCanvas.readMapTile(index, 4);
            GameCanvas.rangeLimits[index] = GameCanvas.readMapTile(index, 5);
            this.baseAttack[index] = GameCanvas.readMapTile(index, 7);
            this.baseDefense[index] = GameCanvas.readMapTile(index, 8);
        }
        // Unit 0 starts one level above the others, with fixed agility and levelValues.
        this.unitLevel[0] = 2;
        this.agility[0] = 700;
        this.levelValues[0] = 1333;
        for (int index = 0; index < 3; ++index) {
            for (int slot = 0; slot < 5; ++slot) {
                this.actionTable[index][slot] = -1;
            }
            this.actionCounts[index] = -1;
        }
        adImage = baseResources.loadImage("/ad.i");
        GameCanvas.cameraY = 0;
        GameCanvas.cameraX = 0;
        for (int index = 0; index < 3; ++index) {
            for (int slot = 0; slot < 5; ++slot) {
                GameCanvas.equipSlots[index][slot] = -1;
            }
        }
        for (int index = 0; index < GameCanvas.itemCounts.length; ++index) {
            GameCanvas.itemCounts[index] = 0;
            GameCanvas.flags[index] = -1;
        }
        this.startSession();
        if (!this.avoidObstacles) {
            this.loadScript(baseResources, "/start.s");
            return;
        }
        try {
            RecordStore store;
            // When the store is empty, the defaults above stay and the start script is not queued.
            if ((store = RecordStore.openRecordStore("S1", true)).getNumRecords() <= 0) {
                gameState2 = 3;
                store.closeRecordStore();
                return;
            }
            gameState2 = 5;
            // The script queue is cleared here and refilled at the end with two lines, an "M" line
            // for the saved scene and a "6" line for the second saved string. The script runner
            // restores the scene from those lines.
            scriptLines.removeAllElements();
            this.bonusCount = 0;
            System.gc();
            this.loadedScene = " ";
            this.repaintNow();
            byte[] record = store.getRecord(1);
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream dataIn;
            // The field order and widths must match saveGame exactly. The first value is the
            // number of command values that follow.
            short commandTotal = (dataIn = new DataInputStream(bytes)).readShort();
            for (int index = 0; index < commandTotal; ++index) {
                GameCanvas.commandValues[index] = dataIn.readInt();
            }
            GameCanvas.cameraX = dataIn.readShort();
            GameCanvas.cameraY = dataIn.readShort();
            player.posX = dataIn.readShort();
            player.posY = dataIn.readShort();
            player.moveX = dataIn.readShort();
            player.moveY = dataIn.readShort();
            player.pose = dataIn.readByte();
            this.coins = dataIn.readInt();
            this.lastCameraX = GameCanvas.cameraX;
            this.lastCameraY = GameCanvas.cameraY;
            byte nameLen;
            // Each string length is one signed byte taken from String.length() when written. The
            // layout holds only while a string's default-encoding byte count equals its character
            // count and stays below 128.
            byte[] nameBytes = new byte[nameLen = dataIn.readByte()];
            dataIn.read(nameBytes);
            this.currentScene = new String(nameBytes);
            byte textLen;
            byte[] textBytes = new byte[textLen = dataIn.readByte()];
            dataIn.read(textBytes);
            String string = new String(textBytes);
            this.coinCount = dataIn.readInt();
            for (int index = 0; index < GameCanvas.itemCounts.length; ++index) {
                GameCanvas.itemCounts[index] = dataIn.readInt();
            }
            for (int index = 0; index < 3; ++index) {
                for (int slot = 0; slot < 5; ++slot) {
                    this.equipSlots[index][slot] = dataIn.readByte();
                }
                for (int slot = 0; slot < 5; ++slot) {
                    this.actionTable[index][slot] = dataIn.readByte();
                }
                this.actionCounts[index] = dataIn.readByte();
                this.agility[index] = dataIn.readInt();
                this.levelValues[index] = dataIn.readInt();
                this.unitLevel[index] = dataIn.readByte();
                GameCanvas.attack[index] = dataIn.readInt();
                GameCanvas.maxHp[index] = dataIn.readInt();
                GameCanvas.baseRates[index] = dataIn.readInt();
                GameCanvas.maxMp[index] = dataIn.readInt();
                GameCanvas.baseRanges[index] = dataIn.readInt();
                GameCanvas.rangeLimits[index] = dataIn.readInt();
                this.baseAttack[index] = dataIn.readInt();
                this.baseDefense[index] = dataIn.readInt();
                for (int slot = 0; slot < 16; ++slot) {
                    this.grid[slot][index] = dataIn.readShort();
                }
            }
            this.scrollX = dataIn.readInt();
            this.scrollY = dataIn.readInt();
            GameCanvas.fastMode = dataIn.readBoolean();
            // The rect fields, pendingAction and savedScrollY copy the restored values so they
            // start out in step with them.
            this.rectX = player.posX;
            this.rectY = player.posY;
            this.rectW = player.moveX;
            this.rectH = player.moveY;
            this.rectType = player.pose;
            this.pendingAction = this.scrollX;
            this.savedScrollY = this.scrollY;
            // fastMode swaps in the six rr frames and a movement step of 6. These are not stored
            // in the record.
            if (GameCanvas.fastMode) {
                player.frames = null;
                player.frames = new Image[6];
                for (int index = 0; index < 6; ++index) {
                    player.frames[index] = baseResources.loadImage("/rr" + index + ".png");
                }
                player.moveStep = 6;
            }
            lineIndex = 0;
            scriptLines.addElement("M" + this.currentScene);
            scriptLines.addElement("6" + string);
            dataIn.close();
            store.closeRecordStore();
            System.gc();
            gameState2 = 3;
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Rewrites S1 from scratch as a single record. A freshly created store gives its first record
     * ID 1, which is the ID loadGame reads.
     */
    private void saveGame() {
        try {
            RecordStore.deleteRecordStore("S1");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream dataOut;
            (dataOut = new DataOutputStream(bytes)).writeShort(commandCount);
            for (int index = 0; index < commandCount; ++index) {
                dataOut.writeInt(commandValues[index]);
            }
            // Coordinates are written as shorts, so values outside -32768 to 32767 lose their high
            // bits.
            dataOut.writeShort(cameraX);
            dataOut.writeShort(cameraY);
            dataOut.writeShort(player.posX);
            dataOut.writeShort(player.posY);
            dataOut.writeShort(player.moveX);
            dataOut.writeShort(player.moveY);
            dataOut.writeByte(player.pose);
            dataOut.writeInt(this.coins);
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
                    dataOut.writeByte(this.actionTable[index][slot]);
                }
                dataOut.writeByte(this.actionCounts[index]);
                dataOut.writeInt(this.agility[index]);
                dataOut.writeInt(this.levelValues[index]);
                dataOut.writeByte(this.unitLevel[index]);
                dataOut.writeInt(GameCanvas.attack[index]);
                dataOut.writeInt(GameCanvas.maxHp[index]);
                dataOut.writeInt(GameCanvas.baseRates[index]);
                dataOut.writeInt(GameCanvas.maxMp[index]);
                dataOut.writeInt(GameCanvas.baseRanges[index]);
                dataOut.writeInt(GameCanvas.rangeLimits[index]);
                dataOut.writeInt(this.baseAttack[index]);
                dataOut.writeInt(this.baseDefense[index]);
                for (int slot = 0; slot < 16; ++slot) {
                    dataOut.writeShort(this.grid[slot][index]);
                }
            }
            dataOut.writeInt(this.scrollX);
            dataOut.writeInt(this.scrollY);
            dataOut.writeBoolean(GameCanvas.fastMode);
            RecordStore store = RecordStore.openRecordStore("S1", true);
            byte[] data = bytes.toByteArray();
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            bytes.close();
            dataOut.close();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        hasRecord = true;
        showMessage("\u6e38\u620f\u5df2\u4fdd\u5b58", 800);
    }

    /**
     * The old arrays are nulled before gc so their images can be reclaimed before the new arrays
     * are allocated. The actor lists are emptied along with them.
     */
    private static void clearImageCache() {
        allActors.removeAllElements();
        partyList.removeAllElements();
        cacheKeys = null;
        cacheImages = null;
        System.gc();
        cacheKeys = new String[cacheSize];
        cacheImages = new Image[cacheSize][1];
        cacheCount = 0;
    }

    /**
     * Lookup by exact name. width and height matter only when an entry loads, so a cached entry
     * keeps its first split. The cache holds at most cacheSize (12) distinct names between clears.
     * A released entry reloads into the same slot.
     */
    public static Image[] getCachedImages(ResourceArchive archive, String name, int width, int height) {
        int index = -1;
        for (int slot = 0; slot < cacheCount; ++slot) {
            if (name.compareTo(cacheKeys[slot]) != 0) continue;
            index = slot;
            break;
        }
        if (index == -1) {
            cacheKeys[cacheCount] = name;
            cacheImages[cacheCount] = splitImage(archive.loadImage(name), width, height, -1);
            ++cacheCount;
            return cacheImages[cacheCount - 1];
        }
        if (cacheImages[index] == null) {
            cacheImages[index] = splitImage(archive.loadImage(name), width, height, -1);
        }
        return cacheImages[index];
    }

    /**
     * The key stays in place, so a later request for the same name reloads into this slot.
     */
    private static void releaseImage(String name) {
        int index = -1;
        for (int slot = 0; slot < cacheCount; ++slot) {
            if (name.compareTo(cacheKeys[slot]) != 0) continue;
            index = slot;
            break;
        }
        if (index != -1 && cacheImages[index] != null) {
            cacheImages[index] = null;
            System.gc();
        }
    }

    /**
     * Returns the next levelValues for the unit. Levels 0 to 2 give fixed values. Higher levels
     * scale the current value with truncating division, so it compounds. At level 3 with 1000 the
     * result is 1000 * 200 / 105 = 1904. At level 7 with 1000 it is 1000 * 167 / 105 = 1590. From
     * level 30 up each step adds 2%.
     */
    private int getUpgradeCost(int unit) {
        if (this.unitLevel[unit] == 0) {
            return 100;
        }
        if (this.unitLevel[unit] == 1) {
            return 400;
        }
        if (this.unitLevel[unit] == 2) {
            return 1000;
        }
        if (this.unitLevel[unit] > 2 && this.unitLevel[unit] < 7) {
            return this.levelValues[unit] * (200 - (this.unitLevel[unit] - 3) * 10) / 105;
        }
        if (this.unitLevel[unit] >= 7 && this.unitLevel[unit] <= 10) {
            return this.levelValues[unit] * (175 - (this.unitLevel[unit] - 6) * 8) / 105;
        }
        if (this.unitLevel[unit] >= 11 && this.unitLevel[unit] < 20) {
            return this.levelValues[unit] * (155 - (this.unitLevel[unit] - 10) * 5) / 102;
        }
        if (this.unitLevel[unit] >= 20 && this.unitLevel[unit] < 30) {
            return this.levelValues[unit] * (130 - (this.unitLevel[unit] - 19) * 2) / 105;
        }
        return this.levelValues[unit] * 102 / 100;
    }

    private void upgrade(int unit) {
        // The cost is taken from the level before the increment.
        this.levelValues[unit] = this.getUpgradeCost(unit);
        this.unitLevel[unit]++;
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
            this.applyEffect(unit, this.equipSlots[unit][slot], slot, -1);
        }
        // Bands are checked against the new level. Levels up to 40 and from 60 to 69 keep the
        // unit's own multipliers over 100. Level 50 falls in the 101 band because that test comes
        // first.
        int divisor = 100;
        if (this.unitLevel[unit] > 40 && this.unitLevel[unit] <= 50) {
            multipliers[0] = 101;
            multipliers[1] = 101;
            multipliers[2] = 101;
            multipliers[3] = 101;
        } else if (this.unitLevel[unit] >= 50 && this.unitLevel[unit] < 60) {
            multipliers[0] = 108;
            multipliers[1] = 108;
            multipliers[2] = 108;
            multipliers[3] = 108;
            divisor = 105;
        } else if (this.unitLevel[unit] >= 70 && this.unitLevel[unit] < 90) {
            multipliers[0] = 108;
            multipliers[1] = 108;
            multipliers[2] = 108;
            multipliers[3] = 108;
            divisor = 106;
        } else if (this.unitLevel[unit] >= 90 && this.unitLevel[unit] < 120) {
            multipliers[0] = 121;
            multipliers[1] = 121;
            multipliers[2] = 121;
            multipliers[3] = 121;
            divisor = 120;
        } else if (this.unitLevel[unit] >= 120) {
            multipliers[0] = 201;
            multipliers[1] = 201;
            multipliers[2] = 201;
            multipliers[3] = 201;
            divisor = 200;
        }
        // With the unit 0 multiplier at level 10, a max HP of 500 becomes 500 * 105 / 100 = 525.
        // The division truncates.
        GameCanvas.maxHp[unit] = GameCanvas.maxHp[unit] * multipliers[0] / divisor;
        GameCanvas.maxMp[unit] = GameCanvas.maxMp[unit] * multipliers[1] / divisor;
        this.baseAttack[unit] = this.baseAttack[unit] * multipliers[2] / divisor;
        this.baseDefense[unit] = this.baseDefense[unit] * multipliers[3] / divisor;
        // Equipment bonuses are added back after scaling, so they are never multiplied. Only slots
        // 0 to 3 take part.
        for (int slot = 0; slot < 4; ++slot) {
            this.applyEffect(unit, this.equipSlots[unit][slot], slot, 1);
        }
        // The current values are refilled to the new maximums.
        GameCanvas.attack[unit] = GameCanvas.maxHp[unit];
        GameCanvas.baseRates[unit] = GameCanvas.maxMp[unit];
    }

    /**
     * Whole tiles scrolled, or 0 while the tile size is unset.
     */
    private int getProgressX() {
        if (this.tileWidth <= 0) {
            return 0;
        }
        return Math.abs(GameCanvas.cameraX) / this.tileWidth;
    }

    private int getProgressY() {
        if (this.tileHeight <= 0) {
            return 0;
        }
        return Math.abs(GameCanvas.cameraY) / this.tileHeight;
    }

    private int getNextIndex() {
        // When the map's right edge lines up with the screen edge, the index stays the same. With
        // 20 tiles of 16 pixels and cameraX at -192, 320 - 192 = 128 equals screenWidth.
        if (this.mapWidth * this.tileWidth + GameCanvas.cameraX == screenWidth) {
            return this.lastIndex;
        }
        return this.lastIndex + 1;
    }
}
