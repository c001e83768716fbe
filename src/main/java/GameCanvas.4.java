import com.nokia.mid.ui.DirectUtils;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameCanvas extends Canvas implements Runnable {

    boolean ready = false;
    int questIndex = 100;
    public static boolean transformed = false;
    public String[] memberNames;
    public int cursor;
    public static Sprite cursorSprite;
    /**
     * 133 becomes the top byte of packedColor. packedColor is computed once when the class
     * initializes, so later changes to alphaLevel or redLevel do not update it.
     */
    public static int alphaLevel = 133;
    public static int redLevel = 0;
    // ARGB colour packed from its four components
    public static int packedColor = GameCanvas.alphaLevel * 16777216 + GameCanvas.redLevel * 65536 + GameCanvas.greenLevel * 256 + GameCanvas.blueLevel;
    public int actionCount = 0;
    /**
     * Both tables have five entries, one for each column of partyWindow, and they are passed
     * together to setCoordinates.
     */
    static int[] codeTable = {76, 57, 38, 78, 62};
    static int[] costTable = {2, 22, 49, 36, 68};
    static byte gridSize = 20;
    int pendingAction;
    int tick = 0;
    /**
     * The length is taken from gridSize at class initialization, so changing gridSize later does
     * not resize this array.
     */
    static Image[] images = new Image[gridSize];
    int scrollY;
    static byte mapRowF = 6;
    static final String[] reviveOptions = {"\u5373\u65f6\u590d\u6d3b", "\u9000\u51fa\u6e38\u620f"};
    static final String[] shopMenuLabels = {"\u8d2d\u4e70\u5173\u5361", "\u9000\u51fa\u6e38\u620f"};
    static final String[] menuCategories = {"\u5c5e\u6027", "\u7269\u54c1", "\u6280\u80fd", "\u4efb\u52a1", "\u7cfb\u7edf"};
    static final String[] soundLabel = {"\u97f3\u6548\uff1a"};
    static byte gameState;
    static int partySlots = 3;
    static int blendScale = 2;
    static Image numberImage;
    Image[] iconImages = new Image[4];
    Image[][] backgrounds = new Image[3][1];
    static ResourceLoader baseResources;
    byte lastMode;
    static int currentMode;
    boolean attackPending;
    boolean inMoveAnim;
    static boolean isSaving;
    static boolean battleActive;
    boolean aiTurn;
    int attackPower;
    int attackRoll;
    int enemyHitRoll;
    int defensePower;
    int costAmount;
    int damageAmount;
    int effectType;
    static Actor player;
    static Vector partyList = new Vector();
    static Actor[] activeSolids;
    static Actor[] activeTeam;
    int battleTick;
    boolean levelWon;
    static Image[] effectImages = new Image[3];
    boolean hasRecord;
    public static Random random = new Random();
    int coinCount = 30;
    public int activeSlot = 0;
    /**
     * equipSlots is indexed by member kind (0..2) and equipment slot (0..4), and holds item
     * indexes. Any value outside 0..itemCounts.length-1 means empty.
     */
    static byte[][] equipSlots = new byte[3][5];
    static byte[] flags;
    static int[] itemCounts;
    byte category = 1;
    byte kindAttr = 2;
    static int[] attack = new int[3];
    static int[] maxHp = new int[3];
    static int[] baseRates = new int[3];
    static int[] maxMp = new int[3];
    int[] baseAttack = new int[3];
    int[] baseDefense = new int[3];
    ItemListMenu confirmDialog;
    ItemListMenu helpPanel;
    ItemListMenu itemPanel;
    ItemListMenu infoPanel;
    ItemListMenu reviveMenu;
    ItemListMenu fleeMenu;
    ItemListMenu aboutWindow;
    ItemListMenu moreWindow;
    ItemListMenu activeMenu;
    ItemListMenu partyWindow;
    ItemListMenu itemMenu;
    ItemListMenu itemDetailPanel;
    ItemListMenu dialogLayer;
    public static int gameState2;
    public int[] activeIndexes;
    public int[] enemyIndices;
    public int[] playerDeadList;
    /**
     * -1 means no member is selected. Several branches test for a negative value to decide where
     * focus returns.
     */
    public int activeMember = -1;
    public int attackerSlot = -1;
    /**
     * These are screen offsets for battle slots 0..2, used as animation start points and deltas.
     */
    public final int[] enemyOffsetX = {24, 0, -24};
    public final int[] enemyOffsetY = {-12, 0, 12};
    public int baseX2 = Actor.originX;
    public int baseY2 = Actor.originY;
    public int animStartX;
    public int animStartY;
    public int animDeltaX;
    public int animDeltaY;
    public Vector effects = new Vector();
    int[] effectXs = new int[12];
    int[] effectYs = new int[12];
    public boolean animating = false;
    public String message2 = "";
    boolean canEscape;
    public static byte[] saveData = new byte[2];
    public int lastSelected;
    public boolean areaSkill;
    byte returnToState;

    /**
     * This fills the five slot icons of partyWindow from backgrounds[2], one icon per equipped
     * item. An empty slot shows no icon.
     */
    private void loadSlotImages(int memberIndex) {
        byte kind = getPartyMember(memberIndex).kind;

        for (int slot = 0; slot < 5; ++slot) {
            if (equipSlots[kind][slot] >= 0 && equipSlots[kind][slot] < itemCounts.length) {
                partyWindow.icons[slot] = backgrounds[2][equipSlots[kind][slot]];
            } else {
                partyWindow.icons[slot] = null;
            }
        }

    }

    /**
     * This places the first fitting item found between from and to (to exclusive) into
     * equipSlots[row][column]. It returns false and leaves the slot unchanged if nothing fits.
     */
    private boolean searchSlot(int column, int row, int from, int to, int step) {
        if (from < -1) {
            from = -1;
        }

        // The upper end is exclusive. For a backward scan the lower end is -1, so index 0 is the
        // last one tried.
        if (to > itemCounts.length) {
            to = itemCounts.length;
        }

        // search upwards unless the range runs backwards
        int dir = 1;
        // The direction comes from the order of from and to, so step must be positive. When from
        // equals to, nothing is searched.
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
        // An item fits when the party owns at least one, its category attribute equals the column,
        // and its kind attribute equals the row. A kind attribute of 9 is accepted for any row.
        if (itemCounts[item] > 0 && readFloorTile(item, this.category) == column && (readFloorTile(item, this.kindAttr) == row || readFloorTile(item, this.kindAttr) == 9)) {
            int count = 0;

            for(int r = 0; r < 3; ++r) {
                if (equipSlots[r][column] == item) {
                    ++count;
                }
            }

            // The same item may appear in one column across rows only as many times as copies are
            // owned.
            if (count < itemCounts[item]) {
                equipSlots[row][column] = (byte)item;
                return true;
            }
        }

        return false;
    }

    private void moveCursor(int direction) {
        int selected = partyWindow.getSelectedIndex();
        byte kind = getPartyMember(this.activeSlot).kind;
        byte old = equipSlots[kind][selected];
        // The old item's effect is removed before the search and the new one is added after it, so
        // stats never count two items in the same slot.
        applyEffect(kind, old, selected, -1);
        if (direction > 0) {
            // Two sentinels mean an empty slot. Forward stepping uses -1 and backward stepping
            // uses itemCounts.length, so either direction can restart from one end. Both fit a
            // byte only while itemCounts.length is at most 127.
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

        // If the search placed nothing, the slot still holds the old value. Stepping past the last
        // item that fits therefore empties the slot, and the next press wraps around to the other
        // end.
        if (old == equipSlots[kind][selected]) {
            if (direction > 0) {
                equipSlots[kind][selected] = -1;
            } else {
                equipSlots[kind][selected] = (byte)itemCounts.length;
            }
        }

        applyEffect(kind, equipSlots[kind][selected], selected, 1);
    }

    private ItemListMenu buildItemMenu() {
        Image[] images = this.buildAvailableItemImages();
        // The menu is a 2x4 grid of 25-pixel cells. values refers to the itemCounts array itself,
        // so the counts shown follow later changes to it.
        ItemListMenu menu = new ItemListMenu(images, 0, 0, 2, 4);
        menu.cellWidth = 25;
        menu.cellHeight = 25;
        menu.values = itemCounts;
        menu.drawFrame = false;
        return menu;
    }

    public final void onMenuAction(Object menuObject, int action) {
        if ((ItemListMenu)menuObject == reviveMenu) {
            switch (action) {
                case 0:
                    reviveMenu = null;
                    gameState = 11;
                    // This costs 30 coins. With too few coins the menu still closes, but nothing
                    // is changed.
                    if (this.coinCount - 30 < 0) {
                        this.showMessage("\u771f\u9057\u61be\uff0c\u94b1\u4e0d\u591f\uff01", 2000);
                        return;
                    }

                    // coinCount starts at 30, which is exactly enough for one purchase here.
                    this.coinCount -= 30;
                    int slot = 0;

                    for(int member = 0; member < partyList.size(); ++member) {
                        byte kind = ((Actor)partyList.elementAt(member)).kind;
                        // attack[] is capped by maxHp[] here and in applyItemEffect. This raises
                        // every party member to that cap.
                        attack[kind] = maxHp[kind];
                        this.showMessage("\u5168\u5458\u751f\u547d\u503c\u52a0\u6ee1\uff01", 2000);
                    }

                    return;
                case 1:
                    reviveMenu = null;
                    gameState = 11;
                    break;
                default:
                    break;
            }
        } else if ((ItemListMenu)menuObject == aboutWindow) {
            switch (action) {
                case 0:
                    aboutWindow = null;
                    gameState = 11;
                    if (this.coinCount - 50 < 0) {
                        this.showMessage("\u54b1\u4eec\u8fd8\u771f\u82b1\u4e0d\u8d77\u8fd9\u94b1\uff01", 2000);
                        return;
                    }

                    this.coinCount -= 50;
                    // The transformed flag lets fleeMenu restore the normal 15x28 frames and a
                    // moveStep of 4. The transformation uses six loaded frames and a moveStep of
                    // 6.
                    transformed = true;
                    player.frames = null;
                    player.frames = new Image[6];

                    for(int i = 0; i < 6; ++i) {
                        player.frames[i] = baseResources.loadImage("/rr" + i + ".png");
                    }

                    player.moveStep = 6;
                    this.showMessage("50\u5757\u94b1\u6ca1\u4e86\uff01", 2000);
                    return;
                case 1:
                    aboutWindow = null;
                    gameState = 11;
                    break;
                default:
                    break;
            }
        } else if ((ItemListMenu)menuObject == fleeMenu) {
            switch (action) {
                case 0:
                    fleeMenu = null;
                    gameState = 11;
                    // Reverting happens only while transformed is set. Otherwise choice 0 just
                    // closes the menu.
                    if (transformed) {
                        player.frames = null;
                        if (player.frames == null) {
                            player.frames = splitImage(baseResources.loadImage("/r0.i"), 15, 28, -1);
                        }

                        player.moveStep = 4;
                        transformed = false;
                        return;
                    }
                    break;
                case 1:
                    fleeMenu = null;
                    gameState = 11;
                    break;
                default:
                    break;
            }
        } else {
            int z;
            if ((ItemListMenu)menuObject == this.moreWindow) {
                if (action == 0) {
                    // gameState must be restored first, because the branches below choose which
                    // menu gets focus by testing it.
                    gameState = this.returnToState;
                    this.levelWon = true;
                    this.moreWindow = null;
                    System.gc();
                    if (this.animating) {
                        if (this.dialogLayer != null) {
                            this.dialogLayer.focus();
                        }
                    } else if (gameState == 32 && this.activeMember < 0) {
                        this.itemDetailPanel.focus();
                    } else if (gameState == 22) {
                        this.helpPanel.focus();
                    } else if (gameState == 23) {
                        this.itemMenu.focus();
                    } else if (gameState == 19 && this.activeMenu != null && this.activeMember < 0) {
                        this.activeMenu.focus();
                    }
                }
            } else {
                byte flag;
                if ((ItemListMenu)menuObject == itemPanel) {
                    switch (action) {
                        case 0:
                            iconImages[0] = baseResources.loadImage("/role.i");
                            // Portraits are 16x15 cells indexed by member kind, and backgrounds[1]
                            // re-orders them by party position.
                            backgrounds[0] = splitImage(iconImages[0], 16, 15, -1);
                            backgrounds[1] = new Image[partyList.size()];
                            backgrounds[2] = splitImage(baseResources.loadImage("/arm.i"), 16, 16, -1);

                            for(z = 0; z < backgrounds[1].length; ++z) {
                                backgrounds[1][z] = backgrounds[0][this.getPartyMember(z).kind];
                            }

                            iconImages[1] = baseResources.loadImage("/mo.i");
                            iconImages[2] = baseResources.loadImage("/st.i");
                            iconImages[3] = baseResources.loadImage("/p.i");
                            numberImage = baseResources.loadImage("/num.i");
                            Image[] images = new Image[5];
                            partyWindow = new ItemListMenu(images, 0, 0, 5, 1);
                            partyWindow.setCoordinates(codeTable, costTable);
                            partyWindow.drawFrame = false;
                            partyWindow.iconSelect = true;
                            // partyWindow and backgrounds[2] must both exist before this call,
                            // because loadSlotImages reads both.
                            this.loadSlotImages(0);
                            gameState = 20;
                            return;
                        case 1:
                            boolean hasItems;
                            if (!(hasItems = this.hasAvailableItem())) {
                                this.showMessage("\u6ca1\u6709\u4efb\u4f55\u7269\u54c1", 1500);
                                return;
                            }

                            // Portraits are dropped before the status screen opens so their memory
                            // can be reclaimed.
                            if (this.backgrounds[1] != null) {
                                this.backgrounds[1] = null;
                                System.gc();
                            }

                            this.openStatusScreen();
                            return;
                        case 2:
                            this.backgrounds[0] = splitImage(baseResources.loadImage("/role.i"), 16, 15, -1);
                            this.backgrounds[1] = new Image[partyList.size()];

                            for(z = 0; z < this.backgrounds[1].length; ++z) {
                                this.backgrounds[1][z] = this.backgrounds[0][this.getPartyMember(z).kind];
                            }

                            this.openSlotMenu(0, 0);
                            return;
                        case 3:
                            // questIndex starts at 100, so questTexts needs an entry at that
                            // index.
                            this.message2 = questTexts[this.questIndex];
                            this.showMessage(this.message2, 0);
                            return;
                        case 4:
                            this.lastMode = 16;
                            this.openRecordMenu();
                            break;
                        default:
                            break;
                    }
                } else if ((ItemListMenu)menuObject == infoPanel) {
                    switch (action) {
                        case 0:
                            infoPanel = null;
                            gameState = 11;
                            return;
                        case 1:
                            focus();
                            infoPanel = null;
                            if (itemPanel != null) {
                                itemPanel = null;
                                return;
                            }
                            break;
                        case 2:
                            // The state is set to -1 before leaving the scene and loading, so the
                            // old state's handling does not run in between.
                            gameState = -1;
                            leaveScene(1);
                            loadGame(hasRecord);
                            return;
                        case 3:
                            confirmDialog = new ItemListMenu(null, soundLabel, 0, 0, 1, 1, 70);
                            updateSoundLabel();
                            confirmDialog.centerVertically();
                            gameState = 75;
                            return;
                        case 4:
                            itemPanel = null;
                            System.gc();
                            this.leaveScene(0);
                            break;
                        default:
                            break;
                    }
                } else if ((ItemListMenu)menuObject == confirmDialog) {
                    switch (action) {
                        case 0:
                            // saveData[0] toggles between 1 and another value, and the label is
                            // redrawn afterwards to show the new setting.
                            if (saveData[0] == 1) {
                                setOptionFlag(false);
                            } else {
                                setOptionFlag(true);
                            }

                            updateSoundLabel();
                            break;
                        default:
                            break;
                    }
                } else if ((ItemListMenu)menuObject == activeMenu) {
                    switch (action) {
                        case 0:
                            this.selectNextFreeUnit();
                            return;
                        case 1:
                            this.openSlotMenu(this.activeIndexes[0], 1);
                            return;
                        case 2:
                            this.lastSelected = this.activeIndexes[0];
                            this.removeFrontUnit();
                            this.clearLayers();
                            this.levelWon = true;
                            return;
                        case 3:
                            boolean hasItems;
                            if (!(hasItems = this.hasAvailableItem())) {
                                this.showMessage("\u6ca1\u6709\u4efb\u4f55\u7269\u54c1", 1500);
                                gameState2 = 3;
                                gameState = 19;
                                return;
                            }

                            this.backgrounds[1] = null;
                            System.gc();
                            this.openStatusScreen();
                            return;
                        case 4:
                            int rand;
                            // The roll is 0..99. Escape succeeds only when canEscape is set and
                            // the roll is 85 or more, which is 15 of 100 outcomes. Otherwise the
                            // turn is lost.
                            if ((rand = Math.abs(random.nextInt() % 100)) >= 0 && rand < 85 || !this.canEscape) {
                                this.levelWon = true;
                                this.showMessage("\u64a4\u9000\u5931\u8d25\uff01", 500);
                                gameState2 = 3;
                                this.removeFrontUnit();
                                this.clearLayers();
                                gameState = 19;
                                return;
                            }

                            this.resetBattle();
                            resetUnits();
                            this.effects.removeAllElements();
                            System.gc();
                            gameState = 11;
                            break;
                        default:
                            break;
                    }
                } else if ((ItemListMenu)menuObject == itemMenu) {
                    // flags maps a menu cell to an item index, and -1 marks an empty cell. Items
                    // whose attribute 1 is 8 cannot be used from this menu.
                    if (flags[itemMenu.getSelectedIndex()] >= 0 && itemCounts[flags[itemMenu.getSelectedIndex()]] > 0) {
                        if (readFloorTile(flags[itemMenu.getSelectedIndex()], 1) == 8) {
                            return;
                        }

                        this.memberNames = new String[partyList.size()];

                        for(int slot = 0; slot < partyList.size(); ++slot) {
                            Actor member = (Actor)partyList.elementAt(slot);
                            this.memberNames[slot] = member.label;
                        }

                        this.helpPanel = new ItemListMenu((Image[])null, this.memberNames, 54, 54, partyList.size(), 1, 63);
                        this.helpPanel.cellHeight = 20;
                        this.helpPanel.centerVertically();
                        gameState = 22;
                        return;
                    }
                } else if ((ItemListMenu)menuObject == this.helpPanel) {
                    flag = flags[this.itemMenu.getSelectedIndex()];
                    int sel = this.helpPanel.getSelectedIndex();
                    // Attribute 1 selects the effect: 5 restores attack, 6 restores baseRates, and
                    // 7 restores both. Any other value consumes nothing.
                    if (flag >= 0 && readFloorTile(flag, 1) >= 5 && readFloorTile(flag, 1) <= 7) {
                        if (readFloorTile(flag, 1) == 5) {
                            applyItemEffect(sel, flag, 0);
                        } else if (readFloorTile(flag, 1) == 6) {
                            applyItemEffect(sel, flag, 1);
                        } else if (readFloorTile(flag, 1) == 7) {
                            applyItemEffect(sel, flag, 0);
                            applyItemEffect(sel, flag, 1);
                        }

                        // When the last copy is used, the cell's mapping and icon are cleared so
                        // it cannot be chosen again.
                        if (--itemCounts[flag] <= 0) {
                            itemCounts[flag] = 0;
                            flags[this.itemMenu.getSelectedIndex()] = -1;
                            itemMenu.icons[itemMenu.getSelectedIndex()] = null;
                            itemMenu.values = itemCounts;
                        }
                    }

                    if (this.helpPanel != null) {
                        this.helpPanel = null;
                        System.gc();
                    }

                    this.itemMenu.focus();
                    gameState = 23;
                }
            }
        }

    }

    /**
     * memberIndex is a position in partyList and is converted to the member's kind. Mode 0 adds
     * attribute 5 capped at maxHp, and any other mode adds attribute 6 capped at maxMp.
     */
    private static void applyItemEffect(int memberIndex, int item, int mode) {
        byte kind = ((Actor)partyList.elementAt(memberIndex)).kind;
        if (mode == 0) {
            attack[kind] += readFloorTile(item, 5);
            if (attack[kind] > maxHp[kind]) {
                attack[kind] = maxHp[kind];
            }
        } else {
            baseRates[kind] += readFloorTile(item, 6);
            if (baseRates[kind] > maxMp[kind]) {
                baseRates[kind] = maxMp[kind];
            }
        }

    }

    private void computeDamage(int mode) {
        if (mode == 1) {
            // The enemy's attack roll is 95 to 100 percent of the target's defense. For example, a
            // baseDefense of 40 gives 38 to 40.
            this.attackRoll = this.baseDefense[activeSolids[this.attackerSlot].kind] * (95 + Math.abs(random.nextInt()) % 6) / 100;
            if (this.attackerSlot == this.lastSelected) {
                // This is a 25 percent bonus for the unit chosen with action 2 of activeMenu; 40
                // becomes 50. Because lastSelected is reset to -1 below, the bonus lasts for only
                // one enemy attack.
                this.attackRoll = this.attackRoll + this.attackRoll / 4;
            }

            this.enemyHitRoll = activeTeam[this.enemyIndices[0]].anchorX * (100 + Math.abs(random.nextInt()) % 2) / 100;
            this.costAmount = this.enemyHitRoll - this.attackRoll;
            if (this.costAmount <= 0) {
                // When the difference is zero or negative, damage is set to a random 10 to 19, so
                // a hit is never zero. For example, 30 - 38 = -8 becomes 10..19.
                this.costAmount = Math.abs(random.nextInt() % 10) + 10;
            }

            this.lastSelected = -1;
        } else if (this.aiTurn) {
            this.damageAmount = readObjectTile(this.effectType, 3);
        } else {
            // Attack is 100 to 105 percent of baseAttack and defense is 95 to 100 percent of the
            // target's anchorY. For example, 60 vs 20 gives 60..63 minus 19..20.
            this.attackPower = this.baseAttack[activeSolids[this.activeIndexes[0]].kind] * (100 + Math.abs(random.nextInt()) % 6) / 100;
            this.defensePower = activeTeam[this.activeMember].anchorY * (95 + Math.abs(random.nextInt()) % 6) / 100;
            this.damageAmount = this.attackPower - this.defensePower;
            if (this.damageAmount <= 0) {
                this.damageAmount = Math.abs(random.nextInt() % 10) + 10;
            }
        }

    }

    /**
     * Damage comes from column 3 of the object table when useDamage is set. Otherwise it is
     * computed from the attacker's and target's stats.
     */
    private void loadBattleImages(int battleKind, boolean useDamage) {
        if (useDamage) {
            this.damageAmount = readObjectTile(battleKind, 3);
        } else {
            this.computeDamage(0);
        }

        // This is cleared first so every battle kind allocates an array of its own size and
        // reloads its images.
        effectImages = null;
        switch (battleKind) {
            case 0:
                if (effectImages == null) {
                    effectImages = new Image[2];
                }

                if (effectImages[0] == null) {
                    effectImages[0] = baseResources.loadImage("/mg01.i");
                }

                if (effectImages[1] == null) {
                    effectImages[1] = baseResources.loadImage("/mg02.i");
                    return;
                }

                return;
            case 1:
                if (effectImages == null) {
                    effectImages = new Image[3];
                }

                if (effectImages[0] == null) {
                    effectImages[0] = baseResources.loadImage("/mg00.i");
                }

                if (effectImages[1] == null) {
                    effectImages[1] = baseResources.loadImage("/mg01.i");
                }

                if (effectImages[2] == null) {
                    effectImages[2] = baseResources.loadImage("/mg02.i");
                    return;
                }
                break;
            case 2:
                if (effectImages == null) {
                    effectImages = new Image[1];
                }

                if (effectImages[0] == null) {
                    effectImages[0] = baseResources.loadImage("/mg3.i");
                    return;
                }

                return;
            case 3:
                if (effectImages == null) {
                    effectImages = new Image[2];
                }

                if (effectImages[0] == null) {
                    effectImages[0] = baseResources.loadImage("/mg41.i");
                }

                if (this.aiTurn) {
                    Image raw;
                    Graphics g;
                    if (effectImages[1] == null) {
                        effectImages[1] = baseResources.loadImage("/mg42.i");
                    } else {
                        raw = baseResources.loadImage("/mg42.i");
                        if (effectImages[1] == null) {
                            effectImages[1] = DirectUtils.createImage(raw.getWidth(), raw.getHeight(), 0);
                        }

                        g = effectImages[1].getGraphics();
                        if (raw != null) {
                            drawSprite(g, raw, 0, 0, 2);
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
                    effectImages[0] = baseResources.loadImage("/mg01.i");
                }

                if (effectImages[1] == null) {
                    effectImages[1] = loadImage(baseResources, "/mgh2.i", null);
                }

                if (effectImages[2] == null) {
                    effectImages[2] = baseResources.loadImage("/mgh2.i");
                    return;
                }

                return;
            case 5:
                if (effectImages == null) {
                    effectImages = new Image[1];
                }

                if (effectImages[0] == null) {
                    effectImages[0] = baseResources.loadImage("/mg6.i");
                    return;
                }

                return;
            case 6:
                if (effectImages == null) {
                    effectImages = new Image[2];
                }

                if (effectImages[0] == null) {
                    effectImages[0] = baseResources.loadImage("/mg7.i");
                }

                if (effectImages[1] == null) {
                    effectImages[1] = baseResources.loadImage("/mg71.i");
                }

                for(int i = 0; i < this.effectXs.length; ++i) {
                    // The x values step by 6, from 0 to 66, and pair with the 12 y values below,
                    // which rise to 30 and fall to -30.
                    this.effectXs[i] = i * 6;
                }

                this.effectYs = new int[]{0, 15, 26, 30, 26, 15, 0, -15, -26, -30, -26, -15};
                return;
            case 7:
                if (effectImages == null) {
                    effectImages = new Image[2];
                }

                if (effectImages[0] == null) {
                    effectImages[0] = loadImage(baseResources, "/mgh2.i", null);
                }

                if (effectImages[1] == null) {
                    effectImages[1] = baseResources.loadImage("/mgh2.i");
                    return;
                }

                return;
            case 8:
                if (effectImages == null) {
                    effectImages = new Image[2];
                }

                if (effectImages[0] == null) {
                    effectImages[0] = loadImage(baseResources, "/mgh2.i", null);
                }

                if (effectImages[1] == null) {
                    effectImages[1] = baseResources.loadImage("/mgh2.i");
                    return;
                }

                return;
            case 9:
                if (effectImages == null) {
                    effectImages = new Image[1];
                }

                if (effectImages[0] == null) {
                    effectImages[0] = baseResources.loadImage("/mg9.i");
                    return;
                }

                return;
            case 10:
                if (effectImages == null) {
                    effectImages = new Image[2];
                }

                if (this.aiTurn) {
                    if (effectImages[0] == null) {
                        effectImages[0] = baseResources.loadImage("/mg81.i");
                    }

                    if (effectImages[1] == null) {
                        effectImages[1] = baseResources.loadImage("/mg82.i");
                        return;
                    }
                } else {
                    // Outside the AI turn, both images are drawn into new blank images with
                    // blendScale instead of being used directly.
                    Image raw = baseResources.loadImage("/mg81.i");
                    if (effectImages[0] == null) {
                        effectImages[0] = DirectUtils.createImage(raw.getWidth(), raw.getHeight(), 0);
                    }

                    if (raw != null) {
                        drawSprite(effectImages[0].getGraphics(), raw, 0, 0, blendScale);
                    }

                    Image raw1 = baseResources.loadImage("/mg82.i");
                    if (effectImages[1] == null) {
                        effectImages[1] = DirectUtils.createImage(raw1.getWidth(), raw1.getHeight(), 0);
                    }

                    if (raw1 != null) {
                        drawSprite(effectImages[1].getGraphics(), raw1, 0, 0, blendScale);
                    }
                }

                return;
            case 11:
                if (effectImages == null) {
                    effectImages = new Image[1];
                }

                if (effectImages[0] == null) {
                    effectImages[0] = baseResources.loadImage("/mg11.i");
                    return;
                }

                return;
            case 12:
                if (effectImages == null) {
                    effectImages = new Image[1];
                }

                if (effectImages[0] == null) {
                    effectImages[0] = baseResources.loadImage("/mg12.i");
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * This sets up one battle animation mode. The offset tables have three entries, so every slot
     * index used here must be 0..2.
     */
    private void enterMode(int mode) {
        // The pending paint runs to completion before fields change, so the previous mode's last
        // frame is drawn with its own values.
        repaintNow();
        currentMode = mode;
        this.battleTick = 0;
        this.levelWon = true;
        switch (mode) {
            case 52:
                this.areaSkill = false;
                this.attackPending = true;
                this.computeDamage(0);
                this.animStartX = this.enemyOffsetX[this.activeIndexes[0]];
                this.animStartY = this.enemyOffsetY[this.activeIndexes[0]];
                // The movement runs from the acting slot toward the target slot. For example, slot
                // 0 to slot 2 gives dx = 24 - (-24) = 48 and dy = -12 - 12 = -24.
                this.animDeltaX = this.enemyOffsetX[this.activeIndexes[0]] - this.enemyOffsetX[this.activeMember];
                this.animDeltaY = this.enemyOffsetY[this.activeIndexes[0]] - this.enemyOffsetY[this.activeMember];
                return;
            case 53:
                this.inMoveAnim = true;
                return;
            case 54:
                this.inMoveAnim = false;
                this.attackPending = false;
                this.clearLayers();

                for(int i = 0; i < activeSolids.length; ++i) {
                    activeSolids[i].showBubble = false;
                }

                gameState = 19;
                isSaving = true;
                // playerDeadList[0] holds a count and the entries follow from index 1, so this
                // picks one of entries 1..count at random. A count of 0 makes the modulo throw
                // ArithmeticException, so this mode must only be entered while the count is
                // positive.
                this.attackerSlot = this.playerDeadList[Math.abs(random.nextInt() % this.playerDeadList[0]) + 1];
                this.computeDamage(1);
                this.animStartX = this.enemyOffsetX[this.enemyIndices[0]];
                this.animStartY = this.enemyOffsetY[this.enemyIndices[0]];
                this.animDeltaX = this.enemyOffsetX[this.attackerSlot] - this.enemyOffsetX[this.enemyIndices[0]];
                this.animDeltaY = this.enemyOffsetY[this.attackerSlot] - this.enemyOffsetY[this.enemyIndices[0]];
                return;
            case 55:
                // Modes 55 to 61 other than 58 only return here, and mode 55 also sets
                // battleActive.
                battleActive = true;
            case 56:
            case 57:
            case 59:
            case 60:
            case 61:
            default:
                return;
            case 58:
                this.aiTurn = true;
                // This is like mode 52, but it starts at the base position, raised by 5 pixels,
                // and marks the turn as the AI's.
                this.animStartX = this.baseX2 + this.enemyOffsetX[this.activeIndexes[0]];
                this.animStartY = this.baseY2 - 5 + this.enemyOffsetY[this.activeIndexes[0]];
                this.animDeltaX = this.enemyOffsetX[this.activeIndexes[0]] - this.enemyOffsetX[this.activeMember];
                this.animDeltaY = this.enemyOffsetY[this.activeIndexes[0]] - this.enemyOffsetY[this.activeMember];
        }
    }

    /**
     * serviceRepaints blocks until the requested paint has finished.
     */
    private void repaintNow() {
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * This is false while one of the attack or move animation modes (52 to 55, 58) is running.
     */
    private static boolean isMenuMode() {
        return currentMode != 53 && currentMode != 52 && currentMode != 58 && currentMode != 54 && currentMode != 55;
    }
}
