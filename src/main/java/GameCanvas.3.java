import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Loads maps and dispatches keys by gameState. gameState2 is 4 while a map loads, 3 afterwards,
 * and 5 allows object interaction.
 */
public final class GameCanvas extends Canvas implements Runnable {
    boolean busy = false;
    public static boolean fastMode = false;
    public String[] labels2;
    public int detailOffset;
    boolean hasRecord;
    public static Sprite sprite;
    public static int barY = 133;
    public static int frameTick = 0;
    public static int animTick = 0;
    public static int textTick = 0;
    public int actionCount = 0;
    static int[] codeTable = {76, 57, 38, 78, 62};
    static byte gridSize = 20;
    int viewOffset = 0;
    static Image[] images = new Image[gridSize];
    int waitTicks;
    int animFrame;
    static byte[] saveBytes;
    static byte[] loadBytes;
    static final String[] MAIN_MENU_LABELS = {"开始游戏", "读取存档", "游戏帮助", "关于游戏", "更多游戏", "退出游戏"};
    static final String[] GAME_MENU_LABELS = {"属性", "物品", "技能", "任务", "系统"};
    static byte gameState;
    public static int screenWidth = 128;
    public static int screenHeight = 160;
    static Image numberImage;
    static Image menuBackground;
    static Image mapBuffer;
    static Image rowBuffer;
    int mainMenuIndex;
    Image[] iconImages = new Image[4];
    Image[][] backgrounds = new Image[3][1];
    static ResourceLoader audioLoader;
    static ResourceLoader baseResources;
    byte lastMode;
    int selectedSkill;
    Image[] tileImages;
    static Actor player;
    static Vector objects = new Vector();
    static Vector partyList = new Vector();
    static Actor[] allies;
    static Actor[] enemies;
    String tilesetName = null;
    /**
     * Bytes per cell in the map's cell table. getTileByte uses the same 2 directly.
     */
    byte cellBytes = 2;
    public static int mapOffsetX;
    public static int mapOffsetY;
    String mapName;
    String[] mapLabels;
    int[] labelIds;
    byte[] Floor;
    int mapCols;
    int mapRows;
    int tileWidth;
    int tileHeight;
    int viewCols;
    int viewRows;
    static boolean leftHeld;
    static boolean downPressed;
    static boolean leftPressed;
    static boolean downHeld;
    static boolean busy2;
    boolean needsRedraw;
    int heroId;
    boolean blockedFlag;
    int getPos;
    int loadStep;
    boolean hasSave;
    int bufferCol;
    int bufferRow;
    public static String[] itemNames;
    public static String[] itemDescriptions;
    public static String[] tipTexts;
    boolean attacking;
    public int activeSlot = 0;
    /**
     * Indexed by Actor kind, then slot. Negative entries are empty slots.
     */
    static byte[][] actionTable = new byte[3][5];
    static int[] itemCounts;
    int[] unitLevel = new int[3];
    /**
     * Per-kind stats indexed by Actor.kind, one entry for each of three kinds.
     */
    static int[] hp = new int[3];
    static int[] maxHp = new int[3];
    static int[] mp = new int[3];
    static int[] maxMp = new int[3];
    ItemListMenu popupWindow;
    ItemListMenu confirmDialog;
    ItemListMenu helpPanel;
    ItemListMenu itemPanel;
    ItemListMenu infoPanel;
    ItemListMenu revivePanel;
    ItemListMenu summonPanel;
    ItemListMenu fleePanel;
    ItemListMenu dialogPanel;
    ItemListMenu infoWindow;
    ItemListMenu activeMenu;
    ItemListMenu partyWindow;
    ItemListMenu itemMenu;
    ItemListMenu itemDetailPanel;
    ItemListMenu helpTextPanel;
    ItemListMenu mainMenu;
    ItemListMenu buyMenu;
    ItemListMenu buyConfirmMenu;
    static String[] helpLines;
    int dialogLine;
    int listOffset = 0;
    /**
     * Index 25 gates the summon menu on the pound key.
     */
    public static int[] commandValues = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int gameState2;
    public static String nextMapName;
    boolean mapChanged;
    public int[] activeIndexes;
    /**
     * -1 means no battle target is selected.
     */
    public int activeMember = -1;
    public Vector pendingEvents = new Vector();
    public boolean animating = false;
    public int messageTimer = 0;
    public byte[][] skillTable = new byte[3][5];
    public boolean eventFlag = false;
    public static Image effectImage;
    public int[] pointX;
    public int[] pointY;
    public int[] targetPoint;
    public int[] queue;
    public int[] stepIndex;
    public boolean[] pending;
    public int stage;
    public int queueSize;
    public int queueCount;
    public boolean collecting;
    boolean firstFrame;
    public Image overlayImage;
    public boolean finished;
    public int overlayFrame;
    public boolean enemyTurn;
    public boolean targetAll;

    // Rows that need drawing: one extra unless the map ends exactly at the screen bottom.
    private int getVisibleRows() {
        if (mapRows * tileHeight + mapOffsetY == screenHeight) {
            return viewRows;
        }
        return viewRows + 1;
    }

    /**
     * Cell entries follow a 4-byte header at two bytes per cell, so layer is 0 or 1. Example:
     * mapCols 10, tile (3,2), layer 1 reads index (10*2+3)*2+1+4 = 51. The 2 here must stay equal
     * to cellBytes.
     */
    private byte getTileByte(int tileX, int tileY, int layer) {
        return (byte) Math.abs(Floor[(mapCols * tileY + tileX) * 2 + layer + 4]);
    }

    private byte readByte() {
        byte b = Floor[getPos];
        getPos++;
        return b;
    }

    private boolean loadMap(String mapPath, String tilesetPath) {
        // gameState2 stays 4 while the map loads and becomes 3 once the buffers exist.
        gameState2 = 4;
        mapOffsetY = 0;
        mapOffsetX = 0;
        animFrame = 0;
        this.viewOffset = 0;
        waitTicks = 0;
        // Old buffers and images are dropped and collected before new ones are allocated, so both
        // sets need not be held at once.
        mapBuffer = null;
        rowBuffer = null;
        System.gc();
        firstFrame = true;
        pendingEvents.removeAllElements();
        downHeld = false;
        leftPressed = false;
        downPressed = false;
        leftHeld = false;
        mapChanged = false;
        attacking = false;
        eventFlag = false;
        mapOffsetY = 0;
        mapOffsetX = 0;
        overlayFrame = 0;
        effectImage = null;
        overlayImage = null;
        System.gc();
        mapName = nextMapName;
        mapLabels = null;
        clearImageCache();
        images = new Image[gridSize];
        System.gc();
        loadStep = 0;
        resetLoadedData();
        // The player is added back after resetLoadedData, so it is in both lists for the new map.
        objects.addElement(player);
        partyList.addElement(player);
        player.reset();
        getPos = 0;
        // Floor holds the whole map file. getPos is its read cursor and restarts at 0 for each
        // map.
        Floor = audioLoader.readBytes(mapPath);
        // Header: columns, rows, tile width, tile height
        mapCols = readByte();
        mapRows = readByte();
        tileWidth = readByte();
        tileHeight = readByte();
        // Skip the cell table
        getPos += mapCols * mapRows * cellBytes;
        // The label section follows the cell table. It holds one count byte, then for each label a
        // two-byte id, a length byte and that many text bytes. Count and lengths are signed bytes,
        // so each is at most 127; a negative value throws when used as an array size or string
        // length.
        byte labelCount = readByte();
        mapLabels = new String[labelCount];
        labelIds = new int[labelCount];
        int labelIndex = 0;
        for (int i = 0; i < labelCount; i++) {
            // Big-endian id. Java evaluates the left readByte first, so it supplies the high byte.
            // Only the low byte is masked, so a high byte of 0x80 or more gives a negative id.
            // Example: bytes 0x01, 0x2C give 256+44 = 300.
            int id = readByte() << 8 | readByte() & 0xff;
            byte length = readByte();
            labelIds[labelIndex] = id;
            // Decodes with the platform default charset.
            String label = new String(Floor, getPos, length);
            getPos += length;
            mapLabels[labelIndex] = label;
            labelIndex++;
        }
        if (tilesetName == null) {
            // loadTileset splits by tileWidth and tileHeight, so it must run after the header is
            // read.
            loadTileset(tilesetPath);
        } else if (tilesetName.compareTo(tilesetPath) != 0) {
            loadTileset(tilesetPath);
        }
        // Integer division drops any remainder; the extra column and row in the buffers cover it.
        viewCols = screenWidth / tileWidth;
        viewRows = screenHeight / tileHeight;
        // Buffers are one tile wider and taller than the view, so a partly scrolled column and row
        // still fit. Example: a 128x160 screen with 16x16 tiles gives viewCols 8, viewRows 10 and
        // a 144x176 map buffer.
        mapBuffer = Image.createImage((viewCols + 1) * tileWidth, (viewRows + 1) * tileHeight);
        rowBuffer = Image.createImage((viewCols + 1) * tileWidth, tileHeight);
        bufferRow = 0;
        bufferCol = 0;
        gameState2 = 3;
        if (getVariableValue("R1") == 2) {
            // The pixel position is converted to tile coordinates, which needs this map's tile
            // size from the header.
            createObject(1, 7, player.posX / tileWidth, player.posY / tileHeight, true, true, null, null);
        }
        if (getVariableValue("R2") == 2) {
            createObject(2, 7, player.posX / tileWidth, player.posY / tileHeight, true, true, null, null);
        }
        return true;
    }

    /**
     * Releases the old tiles before loading new ones. Looks in audioLoader first and falls back to
     * baseResources.
     */
    private void loadTileset(String path) {
        tileImages = null;
        System.gc();
        Image image;
        if ((image = audioLoader.loadImage(path)) == null) {
            image = baseResources.loadImage(path);
        }
        tileImages = splitImage(image, tileWidth, tileHeight, -1);
        System.gc();
    }

    /**
     * Returns the first index whose id matches and whose label is set, or -1 when none does. With
     * duplicate ids the earliest wins.
     */
    private int findLabelIndex(int id) {
        for (int i = 0; i < labelIds.length; i++) {
            if (id == labelIds[i] && mapLabels[i] != null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 53 is Canvas.KEY_NUM5. -5 and -6 are device key codes that the states below also treat as
     * select.
     */
    public static boolean isSelectKey(int keyCode) {
        if (keyCode != -6 && keyCode != 53 && keyCode != -5) {
            return false;
        }
        return true;
    }

    /**
     * Every key is ignored while busy2 is set. Nothing follows the switch, so break dispatch and
     * return both end handling.
     */
    public final void keyPressed(int keyCode) {
        if (busy2) {
            return;
        }
        dispatch: switch (gameState) {
            case 11:
                if (attacking) {
                    return;
                }
                switch (keyCode) {
                    case -7:
                        openRecordMenu();
                        lastMode = 11;
                        break dispatch;
                    case -6:
                        {
                            menuBackground = baseResources.loadImage("/la.i");
                            Image[] icons = splitImage(baseResources.loadImage("/i.i"), 16, 16, -1);
                            itemPanel = new ItemListMenu(icons, 0, 45, 1, 5);
                            itemPanel.cellWidth = 24;
                            itemPanel.cellHeight = 24;
                            itemPanel.labels = GAME_MENU_LABELS;
                            itemPanel.wrapEnabled = false;
                            itemPanel.frameImages = splitImage(baseResources.loadImage("/ib.i"), 32, 32, -1);
                            itemPanel.icons = icons;
                            itemPanel.focus();
                            itemPanel.layout();
                            gameState = 16;
                            break dispatch;
                        }
                    case -5:
                    case 53:
                        // Interaction needs gameState2 5, no open menu, and an object whose boxX
                        // is positive.
                        if (gameState2 == 5 && !blockedFlag && findObject(heroId) != null && activeMenu == null && findObject(heroId).boxX > 0) {
                            if (findObject(heroId).active) {
                                findObject(heroId).setPoseMirrored(player.pose);
                            }
                            // Scripts do not run in fastMode. The listed labels also set busy
                            // before their script loads.
                            if (findObject(heroId).altPath != null && !fastMode) {
                                if (findObject(heroId).label.equals("糟老头")) {
                                    this.busy = true;
                                }
                                if (findObject(heroId).label.equals("狼")) {
                                    this.busy = true;
                                }
                                if (findObject(heroId).label.equals("狼1")) {
                                    this.busy = true;
                                }
                                if (findObject(heroId).label.equals("狼2")) {
                                    this.busy = true;
                                }
                                if (findObject(heroId).label.equals("猫头鹰1")) {
                                    this.busy = true;
                                }
                                if (findObject(heroId).label.equals("猫头鹰2")) {
                                    this.busy = true;
                                }
                                if (findObject(heroId).label.equals("猫头鹰3")) {
                                    this.busy = true;
                                }
                                if (findObject(heroId).label.equals("猫头鹰4")) {
                                    this.busy = true;
                                }
                                if (findObject(heroId).label.equals("猫头鹰5")) {
                                    this.busy = true;
                                }
                                if (findObject(heroId).label.equals("守护者")) {
                                    this.busy = true;
                                }
                                if (findObject(heroId).label.equals("金岳")) {
                                    this.busy = true;
                                }
                                loadScript(audioLoader, findObject(heroId).altPath);
                            }
                            // gameState2 returns to 3 whether or not a script was loaded.
                            gameState2 = 3;
                        }
                        if (collecting && finished) {
                            finished = false;
                            // The player's tile is taken from the sprite's bottom centre. Example:
                            // posX 40, frameWidth 16, tileWidth 16 gives tileX (40+8)/16 = 3.
                            int tileX = (player.posX + player.frameWidth / 2) / tileWidth;
                            int tileY = (player.posY + player.frameHeight) / tileHeight;
                            // On the last stage only the final queueCount entries of queue are
                            // checked; otherwise the first queueCount are. A match clears pending
                            // for that id, shifts later entries left, bumps each shifted entry's
                            // stepIndex and shrinks both counts.
                            if (stage == pointX.length - 1 && queueCount < queueSize) {
                                for (int i = queueSize - queueCount; i < queueSize; i++) {
                                    if (stepIndex[queue[i]] == targetPoint[queue[i]] && tileX == pointX[targetPoint[queue[i]]] && tileY == pointY[targetPoint[queue[i]]]) {
                                        pending[queue[i]] = false;
                                        for (int j = i; j < queueSize - 1; j++) {
                                            queue[j] = queue[j + 1];
                                            stepIndex[queue[j]]++;
                                        }
                                        queueSize--;
                                        queueCount--;
                                    }
                                }
                                break dispatch;
                            }
                            for (int i = 0; i < queueCount; i++) {
                                if (stepIndex[queue[i]] == targetPoint[queue[i]] && tileX == pointX[targetPoint[queue[i]]] && tileY == pointY[targetPoint[queue[i]]]) {
                                    pending[queue[i]] = false;
                                    for (int j = i; j < queueCount - 1; j++) {
                                        queue[j] = queue[j + 1];
                                        stepIndex[queue[j]]++;
                                    }
                                    queueSize--;
                                    queueCount--;
                                }
                            }
                        }
                        break;
                    case -4:
                    case 57:
                        // Each direction key sets its own pair of the four movement flags. Arrows
                        // share pairs with corner keys: -4 with 9, -3 with 1, -2 with 7, -1 with
                        // 3. keyReleased clears all four.
                        downPressed = true;
                        downHeld = true;
                        break dispatch;
                    case -3:
                    case 49:
                        leftHeld = true;
                        leftPressed = true;
                        break dispatch;
                    case -2:
                    case 55:
                        downPressed = true;
                        leftPressed = true;
                        break dispatch;
                    case -1:
                    case 51:
                        leftHeld = true;
                        downHeld = true;
                        break dispatch;
                    case 35:
                        // 35 is KEY_POUND. The summon menu opens only outside fastMode and when
                        // commandValues[25] is 1.
                        if (!fastMode && commandValues[25] == 1) {
                            openSummonMenu();
                            break dispatch;
                        }
                        break;
                    case 42:
                        // 42 is KEY_STAR. The flee menu opens only in fastMode.
                        if (fastMode) {
                            openFleeMenu();
                            break dispatch;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 12:
                if (isSelectKey(keyCode)) {
                    // Help text advances two lines per press, and running past the end returns to
                    // state 11. Example: five lines show from offsets 0, 2 and 4; the next press
                    // reaches 6 and exits.
                    listOffset += 2;
                    if (listOffset >= helpLines.length) {
                        lastMode = 12;
                        gameState2 = 3;
                        gameState = 11;
                        return;
                    }
                }
                break;
            case 14:
                // Any key closes the dialog and restores the state it came from. With neither
                // infoPanel nor itemPanel open, it falls back to state 11.
                if (itemDetailPanel != null) {
                    itemDetailPanel.focus();
                }
                if (lastMode == 16 && itemPanel != null) {
                    itemPanel.focus();
                }
                dialogPanel = null;
                dialogLine = 0;
                gameState2 = 3;
                System.gc();
                gameState = lastMode;
                if (infoPanel == null && itemPanel == null) {
                    gameState = 11;
                    return;
                }
                break;
            case 16:
                itemPanel.handleKey(keyCode);
                // -7 and -11 both close this panel, as they do in most states below.
                if (keyCode != -7 && keyCode != -11) {
                    break;
                }
                menuBackground = null;
                itemPanel = null;
                gameState = 11;
                return;
            case 18:
                infoPanel.handleKey(keyCode);
                if (keyCode != -7 && keyCode != -11) {
                    break;
                }
                infoPanel = null;
                System.gc();
                if (itemPanel != null) {
                    itemPanel.focus();
                }
                gameState = lastMode;
                return;
            case 19:
                {
                    // While an animation runs, a key only ends the current message early.
                    if (animating) {
                        messageTimer = 0;
                        return;
                    }
                    boolean handled = false;
                    // busy2 blocks further keys while this one is handled. It is cleared at the
                    // end unless the select path returned first.
                    busy2 = true;
                    // This runs for every key, before the target checks below.
                    moveSelection(enemies, keyCode);
                    if (activeMember != -1 && activeMenu != null) {
                        switch (keyCode) {
                            case -11:
                                clearSelection(enemyTurn);
                                activeMenu.focusable = true;
                                needsRedraw = true;
                                break;
                            case -7:
                                clearSelection(enemyTurn);
                                activeMenu.focusable = true;
                                needsRedraw = true;
                                break;
                            case -6:
                            case -5:
                            case 53:
                                // busy2 is still set when this returns, so input stays blocked
                                // after entering mode 52 until something else clears it.
                                busy2 = true;
                                handled = true;
                                enemies[activeMember].showBubble = false;
                                activeMenu = null;
                                System.gc();
                                needsRedraw = true;
                                enterMode(52);
                                break;
                            default:
                                break;
                        }
                    }
                    if (handled) {
                        return;
                    }
                    if (activeMenu != null && activeMenu.focusable) {
                        activeMenu.handleKey(keyCode);
                    }
                    busy2 = false;
                    return;
                }
            case 20:
                partyWindow.handleKey(keyCode);
                // Up and down (-1/50, -2/56) take the window's selected index. Left and right
                // (-3/52, -4/54) step the cursor instead.
                if (keyCode == -1 || keyCode == 50 || keyCode == -2 || keyCode == 56 || keyCode == -3 || keyCode == 52 || keyCode == -4 || keyCode == 54) {
                    detailOffset = 0;
                    if (keyCode != -3 && keyCode != 52) {
                        if (keyCode != -4 && keyCode != 54) {
                            actionCount = partyWindow.getSelectedIndex();
                        } else {
                            moveCursor(1);
                        }
                    } else {
                        moveCursor(-1);
                    }
                    byte kind = getPartyMember(activeSlot).kind;
                    byte itemIndex;
                    // A negative actionTable entry, or one past itemCounts, shows no popup.
                    if ((itemIndex = actionTable[kind][actionCount]) >= 0 && itemIndex < itemCounts.length) {
                        if (popupWindow != null) {
                            popupWindow = null;
                        }
                        // readFloorTile(itemIndex, 4) is the level compared with the member's
                        // unitLevel below.
                        int levelCap = readFloorTile(itemIndex, 4);
                        String itemInfo = itemNames[itemIndex] + "：" + itemDescriptions[itemIndex] + "\n" + "等级要求：" + levelCap + "\n";
                        int skillMarker = 1;
                        String result;
                        if (unitLevel[kind] >= levelCap) {
                            // markerState is -1 when the level is met and 1 when it is not.
                            skillMarker = -1;
                            result = itemInfo + "装备使用成功";
                        } else {
                            result = itemInfo + "装备使用失败";
                        }
                        String[] wrapped = wrapText(result, 100);
                        popupWindow = new ItemListMenu(null, wrapped, 0, 0, wrapped.length, 1, 115);
                        popupWindow.focusable = false;
                        popupWindow.markerState = (byte) skillMarker;
                        partyWindow.focus();
                        partyWindow.centerVertically();
                        this.hasRecord = true;
                    } else {
                        popupWindow = null;
                    }
                    loadSlotImages(activeSlot);
                }
                if (keyCode == -6) {
                    popupWindow = null;
                    // -6 cycles through party members, wrapping back to the first.
                    activeSlot++;
                    if (activeSlot >= partyList.size()) {
                        activeSlot = 0;
                    }
                    loadSlotImages(activeSlot);
                    return;
                }
                if (keyCode != -7 && keyCode != -11) {
                    break;
                }
                // Closing drops the slot images so they can be collected before returning to the
                // game menu.
                for (int index = 0; index < backgrounds.length; index++) {
                    backgrounds[index] = null;
                }
                for (int index = 0; index < iconImages.length; index++) {
                    iconImages[index] = null;
                }
                numberImage = null;
                popupWindow = null;
                activeSlot = 0;
                System.gc();
                gameState = 16;
                itemPanel.focus();
                return;
            case 22:
                helpPanel.handleKey(keyCode);
                if (keyCode == -7 || keyCode == -11) {
                    itemMenu.focus();
                    if (helpPanel != null) {
                        helpPanel = null;
                    }
                    gameState = 23;
                }
                repaint();
                return;
            case 23:
                itemMenu.handleKey(keyCode);
                if (keyCode != -7 && keyCode != -11) {
                    if (keyCode == 35) {
                        // 35 rebuilds the item icons from buildAvailableItemImages.
                        itemMenu.icons = buildAvailableItemImages();
                        return;
                    }
                    break;
                }
                if (itemMenu != null) {
                    itemMenu = null;
                }
                backgrounds[1] = null;
                numberImage = null;
                System.gc();
                gameState = lastMode;
                // Only states 19 and 16 have a menu to refocus on return.
                if (gameState == 19) {
                    activeMenu.focus();
                    needsRedraw = true;
                }
                if (gameState == 16) {
                    itemPanel.focus();
                }
                return;
            case 32:
                {
                    itemDetailPanel.handleKey(keyCode);
                    Actor[] targets = enemies;
                    if (keyCode != -7 && keyCode != -11) {
                        // The first select picks a default target and returns. A later select,
                        // once activeMember is set, reaches the cast further down.
                        if (isSelectKey(keyCode) && skillTable[allies[activeIndexes[0]].kind][itemDetailPanel.getSelectedIndex()] >= 0) {
                            selectedSkill = skillTable[allies[activeIndexes[0]].kind][itemDetailPanel.getSelectedIndex()];
                            // readObjectTile(selectedSkill, 2) is compared with the caster's mp
                            // here and subtracted after castSkill.
                            if (mp[allies[activeIndexes[0]].kind] < readObjectTile(selectedSkill, 2)) {
                                showMessage("法力不足，无法使用此武术！", 1000);
                                gameState2 = 3;
                                itemDetailPanel.focus();
                                gameState = 32;
                            } else {
                                busy2 = true;
                                if (activeMember == -1) {
                                    boolean searching = true;
                                    int target = 0;
                                    // Pick the first target still standing
                                    while (searching) {
                                        // Skills 0 and 1 set enemyTurn, which makes the selection
                                        // code below move over allies instead of enemies.
                                        if (selectedSkill <= 1) {
                                            targets = allies;
                                            enemyTurn = true;
                                            allies[activeIndexes[0]].showBubble = false;
                                        }
                                        if (!targets[target].defeated) {
                                            // Skills 1, 3, 6, 7 and 10 mark every target.
                                            // targetAll also stops moveSelection from moving a
                                            // single cursor.
                                            switch (selectedSkill) {
                                                case 1:
                                                case 3:
                                                case 6:
                                                case 7:
                                                case 10:
                                                    targetAll = true;
                                                    break;
                                                default:
                                                    targetAll = false;
                                                    break;
                                            }
                                            if (targetAll) {
                                                for (int i = 0; i < targets.length; i++) {
                                                    targets[i].showBubble = true;
                                                }
                                            } else {
                                                targets[target].showBubble = true;
                                            }
                                            activeMember = target;
                                            searching = false;
                                            continue;
                                        }
                                        target++;
                                        if (target > targets.length - 1) {
                                            target = 0;
                                        }
                                    }
                                    itemDetailPanel.focusable = false;
                                    repaintNow();
                                    busy2 = false;
                                    return;
                                }
                            }
                        }
                    } else {
                        // Back first cancels a chosen target and stays in state 32. With none
                        // chosen, it closes the list and returns to state 19.
                        if (activeMember != -1) {
                            clearSelection(enemyTurn);
                            itemDetailPanel.focusable = true;
                            targetAll = false;
                            enemyTurn = false;
                            gameState = 32;
                        } else {
                            itemDetailPanel = null;
                            activeMenu.focus();
                            needsRedraw = true;
                            gameState = 19;
                        }
                        System.gc();
                    }
                    if (enemyTurn) {
                        targets = allies;
                    }
                    if (!targetAll) {
                        moveSelection(targets, keyCode);
                    }
                    if (activeMember != -1 && isSelectKey(keyCode)) {
                        busy2 = true;
                        for (int i = 0; i < targets.length; i++) {
                            targets[i].showBubble = false;
                        }
                        needsRedraw = true;
                        gameState = 19;
                        enterMode(58);
                        castSkill(selectedSkill, enemyTurn);
                        // mp is reduced only after castSkill, by the same amount checked above.
                        mp[allies[activeIndexes[0]].kind] -= readObjectTile(selectedSkill, 2);
                        itemDetailPanel = null;
                        activeMenu = null;
                        System.gc();
                        busy2 = false;
                        return;
                    }
                    break;
                }
            case 37:
                itemDetailPanel.handleKey(keyCode);
                // -6 reopens the list for the next party member, wrapping to the first.
                if (keyCode == -6) {
                    activeSlot++;
                    if (activeSlot >= partyList.size()) {
                        activeSlot = 0;
                    }
                    openSlotMenu(activeSlot, 0);
                    return;
                }
                if (keyCode != -7 && keyCode != -11) {
                    if (itemDetailPanel.focusable && (keyCode == -5 || keyCode == 53)) {
                        // Select shows the tip for the skill id that skillTable holds for this
                        // member's kind and row.
                        showMessage(tipTexts[skillTable[((Actor) partyList.elementAt(activeSlot)).kind][itemDetailPanel.getSelectedIndex()]], 0);
                        return;
                    }
                    break;
                }
                itemDetailPanel = null;
                backgrounds[0] = null;
                backgrounds[1] = null;
                System.gc();
                itemPanel.focus();
                gameState = 16;
                return;
            case 38:
                infoWindow.handleKey(keyCode);
                return;
            case 75:
                confirmDialog.handleKey(keyCode);
                if (keyCode != -7 && keyCode != -11) {
                    break;
                }
                confirmDialog = null;
                System.gc();
                infoPanel.focus();
                gameState = 18;
                return;
            case 101:
                // Left and right act as up and down in the main menu.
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
                    case 53:
                        switch (mainMenuIndex) {
                            case 0:
                                startGame(false);
                                break;
                            case 1:
                                // Loading does nothing when no save exists.
                                if (!hasSave) {
                                    break;
                                }
                                startGame(true);
                                break;
                            case 2:
                            case 3:
                                {
                                    // Entries 2 and 3 show infoLines[0] and infoLines[1], wrapped
                                    // 10 pixels narrower than the screen.
                                    String[] lines = wrapText(infoLines[mainMenuIndex - 2], screenWidth - 10);
                                    helpTextPanel = new ItemListMenu(null, lines, 12, 8, 7, 1, screenWidth);
                                    helpTextPanel.focusable = false;
                                    helpTextPanel.wrapEnabled = false;
                                    helpTextPanel.adjustWidthByLabel = true;
                                    gameState = 102;
                                    break;
                                }
                            case 4:
                                {
                                    String deviceSuffix = GameMidlet.deviceInfo.substring(6, GameMidlet.deviceInfo.length());
                                    GameMidlet.instance.openUrl("http://games.example/go.asp?g=705&ua=" + deviceSuffix);
                                    break;
                                }
                            case 5:
                                GameMidlet.quit();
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
                    helpTextPanel = null;
                    System.gc();
                    gameState = 101;
                }
                repaint();
                break;
            case 120:
                fleePanel.handleKey(keyCode);
                if (keyCode == -7) {
                    fleePanel = null;
                    gameState = 11;
                    return;
                }
                break;
            case 121:
                summonPanel.handleKey(keyCode);
                if (keyCode == -7) {
                    summonPanel = null;
                    gameState = 11;
                    return;
                }
                break;
            case 122:
                revivePanel.handleKey(keyCode);
                if (keyCode == -7) {
                    revivePanel = null;
                    gameState = 11;
                    return;
                }
                break;
            case 124:
                buyMenu.handleKey(keyCode);
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 53:
                        {
                            switch (buyMenu.getSelectedIndex()) {
                                case 0:
                                    {
                                        buyMenu = null;
                                        gameState = 11;
                                        // When sendPostfix(0) returns false, the same end script
                                        // as declining runs.
                                        if (SmsGateway.sendPostfix(0)) {
                                            // Restore every party member's HP and MP
                                            for (int i = 0; i < partyList.size(); i++) {
                                                byte kind = ((Actor) partyList.elementAt(i)).kind;
                                                hp[kind] = maxHp[kind];
                                                mp[kind] = maxMp[kind];
                                            }
                                            break;
                                        }
                                        loadScript(baseResources, "/end.s");
                                        break;
                                    }
                                case 1:
                                    {
                                        buyMenu = null;
                                        gameState = 11;
                                        loadScript(baseResources, "/end.s");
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
                buyConfirmMenu.handleKey(keyCode);
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 53:
                        {
                            switch (buyConfirmMenu.getSelectedIndex()) {
                                case 0:
                                    {
                                        // When sendPostfix(0) returns true the menu just closes.
                                        // Otherwise /end1.s runs, as when declining.
                                        if (SmsGateway.sendPostfix(0)) {
                                            buyConfirmMenu = null;
                                            gameState = 11;
                                            break;
                                        }
                                        buyConfirmMenu = null;
                                        gameState = 11;
                                        loadScript(baseResources, "/end1.s");
                                        break;
                                    }
                                case 1:
                                    {
                                        buyConfirmMenu = null;
                                        gameState = 11;
                                        loadScript(baseResources, "/end1.s");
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

    /**
     * Any release clears all four movement flags, so letting go of one key stops movement even if
     * another is still down.
     */
    public final void keyReleased(int keyCode) {
        downHeld = false;
        leftPressed = false;
        downPressed = false;
        leftHeld = false;
    }

    /**
     * index must be below partyList.size().
     */
    private static Actor getPartyMember(int index) {
        return (Actor) partyList.elementAt(index);
    }
}
