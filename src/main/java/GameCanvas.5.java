import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 游戏画布类
 */
public final class GameCanvas extends Canvas implements Runnable {
    boolean busy = false;
    public static boolean fastMode = false;
    public String[] labels2;
    public static Sprite cursorSprite;
    public static int alphaLevel = 133;
    public static int redLevel = 0, expGained = 0, blueLevel = 0;
    public int actionCount = 0;
    static int[] codeTable = {76, 57, 38, 78, 62}, costTable = {2, 22, 49, 36, 68};
    static byte gridSize = 20;
    int pendingAction, delayTicks = 0;
    static Image[] images = new Image[gridSize];
    static int[] offsetX = new int[gridSize], offsetY = new int[gridSize];
    int scrollX;
    static byte mapRowC = 18;
    static final String[] confirmLabels = {"好的我掏钱", "还是算了吧"};
    static byte gameState;
    public static int screenWidth = 128;
    static Image mapBuffer;
    static Image rowBuffer;
    public boolean firstDraw = true;
    static ResourceArchive audioLoader;
    static int backgroundColor = 0, currentMode;
    boolean attackPending, inMoveAnim;
    static boolean isSaving, battleActive;
    boolean aiTurn, effectsDone;
    int costAmount, damageAmount, effectType;
    Image[] tileImages;
    static Vector partyList = new Vector();
    static Actor[] activeSolids, activeTeam;
    public static int cameraX, cameraY;
    int mapWidth, mapHeight, tileWidth, tileHeight, scrollSteps;
    static boolean leftHeld, downPressed, leftPressed, downHeld, busy2;
    int battleTick;
    boolean levelWon;
    int heroId;
    static Image[] effectImages = new Image[3];
    static Image cursorImage;
    public static Random random = new Random();
    int cameraCol, cameraRow;
    public static String[] itemNames;
    static int[] itemCounts;
    int[] agility = new int[3], unitLevel = new int[3];
    static int[] attack = new int[3], maxHp = new int[3];
    static int[] baseRanges = new int[3], rangeLimits = new int[3];
    ItemListMenu helpPanel, activeMenu, itemMenu, itemDetailPanel, dialogLayer;

    public int[] activeIndexes, enemyIndices, playerDeadList, enemyDeadList;
    /**
     * -1 marks an empty queue or no selection.
     */
    public int partyCount = -1, enemyReadyCount = -1, activeMember = -1, attackerSlot = -1;
    public static int[] cooldowns;
    public int[] enemyCharge;
    /**
     * These are screen offsets per enemy slot, added to baseX/baseY: slot 0 is at (+24, -12), slot
     * 1 at (0, 0), slot 2 at (-24, +12).
     */
    public final int[] enemyOffsetX = {24, 0, -24}, enemyOffsetY = {-12, 0, 12};
    public int baseX = Actor.defaultX, baseY = Actor.defaultY, baseX2 = Actor.altX, baseY2 = Actor.altY;
    public Vector effects = new Vector();
    public boolean animating = false;
    public int messageTimer = 0;
    public boolean messageWon = true;
    public String[] resultLines, levelUpLines;
    boolean canEscape;
    public int menuCursor;
    public boolean enemyTurn;
    public boolean[] canAct;
    public int lastSelected;
    public boolean areaSkill;
    public MusicPlayer bgm;
    public MusicPlayer fontData;
    byte battleCursor;

    private void updateState() {
        int i;
        Actor ally;
        for (i = 0; i < activeSolids.length; i++) {

            byte enemyIndex = (ally = activeSolids[i]).kind;
            if (!ally.flipped && cooldowns[enemyIndex] < rangeLimits[enemyIndex]) {
                cooldowns[enemyIndex] += baseRanges[enemyIndex];
                if (cooldowns[enemyIndex] >= rangeLimits[enemyIndex]) {

                    cooldowns[enemyIndex] = rangeLimits[enemyIndex];
                    // activeIndexes is a FIFO of ready slots and partyCount is its last used
                    // index, -1 when empty. A slot is queued once per fill because its cooldown
                    // stops growing at the cap.
                    activeIndexes[++partyCount] = i;
                }
            }
        }

        // Only the head of the queue gets the fight menu. Clearing canAct keeps the menu from
        // reopening every tick until state 53 or 55 sets it again.
        if (activeIndexes[0] >= 0 && canAct[activeSolids[activeIndexes[0]].kind] && isMenuMode()) {
            canAct[activeSolids[activeIndexes[0]].kind] = false;
            activeSolids[activeIndexes[0]].showBubble = true;
            initFightMenu();
        }
        for (i = 0; i < activeTeam.length; i++) {
            if (!(ally = activeTeam[i]).flipped && enemyCharge[i] < ally.boxHeight) {
                enemyCharge[i] += ally.boxWidth;
                if (enemyCharge[i] >= ally.boxHeight) {
                    enemyCharge[i] = ally.boxHeight;
                    enemyIndices[++enemyReadyCount] = i;
                }
            }
        }
        // An enemy becoming ready takes over from any pending player selection.
        if (enemyReadyCount >= 0 && isMenuMode()) {
            if (activeMember != -1) {
                clearSelection(enemyTurn);
            }
            enterMode(54);
        }
        battleTick++;
        // battleTick counts ticks since the last enterState. Each mode fires its state on a fixed
        // tick; for example, mode 52 starts the effect at tick 5 and ends after tick 8.
        switch (currentMode) {
            case 52:
                if (battleTick == 5) {
                    activeSolids[activeIndexes[0]].setEffect(0, 600);
                }
                if (battleTick > 8) {
                    enterState(52);
                }
                break;
            case 51:
                enterState(51);
                break;
            case 53:
                if (battleTick == 3) {
                    enterState(53);
                }
                break;
            case 54:
                if (battleTick > 11) {
                    enterState(54);
                }
                break;
            case 55:
                if (battleTick == 3) {
                    enterState(55);
                }
                break;
            case 57:
                enterState(57);
                break;
        }
        // While aiTurn is set, enterState does not reset battleTick, so effect timing runs on from
        // the mode that started it.
        if (aiTurn) {
            switch (effectType) {

                case 10:
                    if (battleTick > 15) {
                        enterState(58);
                        break;
                    }
                    if (effectImages == null) {
                        break;
                    }
                    // This adds a new emitter of 10 particles every tick until tick 15, each at an
                    // x of 0..screenWidth-1 above the top edge.
                    ParticleEmitter emitter = new ParticleEmitter(effectImages, 10);
                    for (i = 0; i < 10; i++) {
                        emitter.spawn(i, Math.abs(random.nextInt() % screenWidth), -20, -15, 15, 15);
                    }
                    effects.addElement(emitter);
                    break;
                case 11:
                    if (battleTick > 15) {
                        enterState(58);
                        break;
                    }
                    i = 0;
                    int tx = baseX;
                    int ei = activeMember;
                    if (effectImages[0] == null) {
                        break;
                    }
                    emitter =
                            new ParticleEmitter(effectImages[0], 5);
                    for (int i2 = 0; i2 < 5; i2++) {
                        emitter.spawn(i2, tx + enemyOffsetX[ei]+Math.abs(random.nextInt() % 25) , tx + enemyOffsetY[ei]+Math.abs(random.nextInt() % 20), 0, -10, 10);
                    }
                    effects.addElement(emitter);

                    break;
                case 12:
                    if (battleTick == 1) {
                        i = 0;
                        if (effectImages[0] == null) {
                            break;
                        }
                        emitter = new ParticleEmitter(effectImages[0], 20);
                        int sx = baseX2;
                        int sy = baseY2;
                        int ai = activeIndexes[0];
                        for (i = 0; i < 20; i++) {
                            emitter.spawn(i, sx + enemyOffsetX[ai], sy + enemyOffsetY[ai], -1 * Math.abs(random.nextInt() % 10), random.nextInt() % 10, 20);
                        }
                        effects.addElement(emitter);

                    }
                    if (battleTick > 10) {
                        enterState(58);
                    }
                    break;
            }
        }
        repaintNow();
    }

    private void enterState(int state) {
        // Setting currentMode to -1 stops updateState from firing the same state again on the next
        // tick.
        currentMode = -1;
        if (!aiTurn) {
            battleTick = 0;
        }
        switch (state) {

            case 51:
                busy2 = false;
                break;
            case 52:
                attackPending = false;
                activeSolids[activeIndexes[0]].effectImage = null;
                activeSolids[activeIndexes[0]].effectActive = false;
                if (!aiTurn) {
                    enterMode(53);
                }
                break;
            case 53:
                inMoveAnim = false;
                effectsDone = false;
                if (aiTurn) {
                    aiTurn = false;
                }
                int i = 0;
                boolean b2 = false;
                Actor[] temp = activeTeam;
                int index = activeMember;
                if (enemyTurn) {
                    temp = activeSolids;
                    for (i = 0; i < activeSolids.length; i++) {
                        if (activeSolids[i].flipped) {
                            continue;
                        }
                        // effectType 0 applies only to activeMember; other types apply to every
                        // kind not flipped. The value is raised and capped at maxHp.
                        if (effectType == 0) {
                            i = activeMember;
                        }
                        byte hi = activeSolids[i].kind;
                        attack[hi] += damageAmount;
                        if (attack[hi] > maxHp[hi]) {
                            attack[hi] = maxHp[hi];
                        }
                        if (effectType == 0) {
                            break;
                        }
                    }
                } else {
                    for (i = 0; i < activeTeam.length; i++) {
                        if (activeTeam[i].flipped) {
                            continue;
                        }
                        if (areaSkill) {
                            activeMember = i;
                        }
                        // When boxX drops to 0 or below, the target is flipped and removed from
                        // both enemy lists.
                        activeTeam[activeMember].boxX -= damageAmount;
                        if (activeTeam[activeMember].boxX <= 0) {
                            activeTeam[activeMember].flipped = true;
                            // enemyDeadList[0] counts enemies not yet flipped, and entries
                            // 1..count+1 list their slots. When the count reaches 0 the battle
                            // ends at once through state 60, skipping the queue updates below.
                            enemyDeadList[0]--;
                            if (enemyDeadList[0] <= 0) {
                                spawnEffect(baseX + enemyOffsetX[activeMember] + activeTeam[activeMember].frameWidth / 2, baseY + enemyOffsetY[activeMember] + activeTeam[activeMember].frameHeight / 2, 40, 20, true);
                                enterState(60);
                                return;
                            }
                            int i2 = -1;
                            // The flipped enemy is dropped from the ready queue so it never takes
                            // a turn.
                            for (int i3 = 0; i3 <= enemyReadyCount; i3++) {
                                if (enemyIndices[i3] == activeMember) {
                                    i2 = i3;
                                    break;
                                }
                            }
                            if (i2 >= 0) {
                                for (int i4 = i2; i4 < enemyReadyCount; i4++) {
                                    enemyIndices[i4] = enemyIndices[i4 + 1];
                                }
                                enemyIndices[enemyReadyCount] = -1;
                                enemyReadyCount--;
                            }
                            spawnEffect(baseX + enemyOffsetX[activeMember] + activeTeam[activeMember].frameWidth / 2, baseY + enemyOffsetY[activeMember] + activeTeam[activeMember].frameHeight / 2, 40, 20, true);
                            i2 = -1;
                            // The gap left by the removed slot is closed, and the freed tail entry
                            // is marked -1.
                            for (int i3 = 1; i3 <= enemyDeadList[0] + 1; i3++) {
                                if (enemyDeadList[i3] == activeMember) {
                                    i2 = i3;
                                    break;
                                }
                            }
                            if (i2 >= 0) {
                                for (int i4 = i2; i4 < enemyDeadList[0] + 1; i4++) {
                                    enemyDeadList[i4] = enemyDeadList[i4 + 1];
                                }
                            }
                            enemyDeadList[enemyDeadList[0] + 1] = -1;
                            b2 = true;
                        }
                        if (!areaSkill) {
                            break;
                        }
                    }
                }
                if ((temp[index].boxX <= 0) && !b2) {

                } else {
                    // This pops the head of the ready queue and restarts its cooldown from 0.
                    activeSolids[activeIndexes[0]].showBubble = false;
                    cooldowns[activeSolids[activeIndexes[0]].kind] = 0;
                    for (i = 0; i < partyCount; i++) {
                        activeIndexes[i] = activeIndexes[i + 1];
                    }
                    activeIndexes[partyCount] = -1;
                }
                // partyCount is decremented on both branches.
                partyCount--;
                activeMember = -1;
                // Every kind still standing may open the menu again.
                for (i = 0; i < activeSolids.length; i++) {
                    if (activeSolids[i].flipped) {
                        continue;
                    }
                    canAct[activeSolids[i].kind] = true;
                }
                enemyTurn = false;
                busy2 = false;
                break;
            case 54:
                System.gc();
                isSaving = false;
                enterMode(55);
                break;
            case 55:
                if (activeTeam[enemyIndices[0]].boxY < 0) {
                    activeTeam[enemyIndices[0]].boxY = 0;
                }
                battleActive = false;
                byte ai = activeSolids[attackerSlot].kind;
                // Only a value below 0 flips the unit; exactly 0 leaves it standing.
                attack[ai] -= costAmount;
                b2 = false;
                if (attack[ai] < 0) {
                    attack[ai] = 0;
                    activeSolids[attackerSlot].flipped = true;
                    // playerDeadList mirrors enemyDeadList: [0] is the count of standing units and
                    // the rest are their slots. When all are down the battle ends through state
                    // 60.
                    playerDeadList[0]--;
                    busy2 = true;

                    clearLayers();

                    busy2 = false;
                    if (playerDeadList[0] <= 0) {
                        playerDeadList[0] = 0;
                        enterState(60);
                        return;
                    }
                    int i2 = -1;
                    // The fallen attacker is removed from the player ready queue so its queued
                    // turn is never taken.
                    for (i = 0; i <= partyCount; i++) {
                        if (activeIndexes[i] == attackerSlot) {
                            i2 = i;
                            break;
                        }
                    }

                    if (i2 >= 0) {

                        for (i = i2; i < partyCount; i++) {

                            activeIndexes[i] = activeIndexes[i + 1];
                        }
                        activeIndexes[partyCount] = -1;
                        partyCount--;
                    }
                    i2 = -1;
                    for (i = 1; i <= playerDeadList[0] + 1; i++) {
                        if (playerDeadList[i] == attackerSlot) {
                            i2 = i;
                            break;
                        }
                    }
                    if (i2 >= 0) {
                        for (i = i2; i < playerDeadList[0] + 1; i++) {
                            playerDeadList[i] = playerDeadList[i + 1];
                        }
                    }
                    playerDeadList[playerDeadList[0] + 1] = -1;

                    b2 = true;
                }
                // This branch is taken on every path, since attack was clamped to 0 above. It pops
                // the acting enemy and resets its charge.
                if (attack[ai] >= 0 || b2) {

                    activeTeam[enemyIndices[0]].showBubble = false;
                    enemyCharge[enemyIndices[0]] = 0;
                    for (i = 0; i < enemyReadyCount; i++) {
                        enemyIndices[i] = enemyIndices[i + 1];
                    }
                    enemyIndices[enemyReadyCount] = -1;
                    enemyReadyCount--;
                }
                for (i = 0; i < activeSolids.length; i++) {
                    if (activeSolids[i].flipped) {
                        continue;
                    }
                    canAct[activeSolids[i].kind] = true;
                }
                attackerSlot = -1;
                busy2 = false;
                break;
            case 57:
                messageWon = true;
                canEscape = true;
                effects.removeAllElements();
                // A playerDeadList[0] above 0 means someone is still standing; otherwise
                // handleDefeat runs after the battle state is torn down.
                if (playerDeadList[0] > 0) {
                    // If the hero object has a tag, its script runs while busy is set; without a
                    // tag the object is removed.
                    if (heroId >= 0 && findObject(heroId).tag != null) {
                        if (busy) {
                            loadScript(audioLoader, findObject(heroId).tag);
                        }
                    } else {
                        removeObject(heroId);
                    }
                    busy = false;
                    gameState = 11;
                    resetUnits();
                    resetBattle();
                    menuCursor = 0;
                    busy2 = false;
                    break;
                }
                resetUnits();
                resetBattle();
                menuCursor = 0;
                gameState = 11;
                busy2 = false;
                handleDefeat();
                break;
            case 58:
                // Effect images are freed and mode 53 is entered, so damage is applied only after
                // the animation.
                aiTurn = false;
                effectsDone = true;
                if (effectImages != null) {
                    for (int j = 0; j < effectImages.length; j++) {
                        effectImages[j] = null;
                    }
                }
                System.gc();
                enterMode(53);
                break;

            case 60:
                busy2 = true;
                levelWon = false;
                animating = true;
                if (playerDeadList[0] > 0) {
                    int totalXp = 0;
                    for (i = 0; i < activeTeam.length; i++) {
                        totalXp += activeTeam[i].anchorX;
                    }
                    // totalXp keeps 95 to 100 percent of the summed enemy anchorX and is then
                    // divided by 3. For example, a sum of 90 with a roll of 97 gives 90*97/100 =
                    // 87, then 87/3 = 29.
                    totalXp = totalXp * (95 + Math.abs(random.nextInt()) % 6) / 100;
                    totalXp /= 3;
                    // resultLines holds one drop line plus one XP line per fighter, so partyList
                    // must have at least as many entries as activeSolids.
                    resultLines = new String[partyList.size() + 1];
                    if (Math.abs(random.nextInt()) % 3 == 1) {
                        int k = 0;
                        for (i = 0; i < activeSolids.length; i++) {
                            k = activeSolids[i].anchorX / 2;

                        }
                        // If k/6 were 0 the modulo below would throw ArithmeticException; setting
                        // k to 6 gives a divisor of 1.
                        if (k / 6 <= 0) {
                            k = 6;
                        }
                        i = Math.abs(random.nextInt() % (k / 6));
                        addCoins(10, false);
                        resultLines[0] = "得到金币：10";
                    } else {
                        int j = Math.abs(random.nextInt() % (itemCounts.length - 2));
                        if (Math.abs(random.nextInt() % 3) != 1) {
                            // Two times out of three the random index is replaced by one in
                            // 21..26, so itemCounts and itemNames need at least 27 entries.
                            j = 21 + Math.abs(random.nextInt() % 6);
                        }
                        itemCounts[j]++;
                        resultLines[0] = new StringBuffer().append("得到：").append(itemNames[j]).toString();
                    }

                    // Each fighter gets the full totalXp; it is not split between them.
                    if (activeSolids.length == 1) {
                        resultLines[1] = new StringBuffer().append("经验：+").append(totalXp).toString();
                    } else {
                        for (i = 0; i < activeSolids.length; i++) {
                            resultLines[i + 1] = new StringBuffer().append(activeSolids[i].label).append(" ").append("经验：").append("+").append(totalXp).toString();
                        }
                    }
                    Vector v2 = new Vector();
                    for (i = 0; i < activeSolids.length; i++) {
                        byte k = activeSolids[i].kind;
                        agility[k] += totalXp;
                        // kk holds the level before upgrade so that a rise can be reported.
                        int kk = unitLevel[k];
                        if (agility[k] >= getUpgradeCost(k)) {
                            upgrade(k);
                        }
                        String s = "";
                        if (kk < unitLevel[k]) {
                            if (activeSolids.length > 1) {
                                s = new StringBuffer().append(activeSolids[i].label).append(" ").toString();
                            }
                            v2.addElement(new StringBuffer().append(s).append("升级至：").append(unitLevel[k]).toString());
                        }
                    }
                    // The message stays up for 20 instead of 10 when there are level-up lines.
                    messageTimer = 10;
                    if (v2.size() > 0) {
                        levelUpLines = new String[v2.size()];
                        for (i = 0; i < v2.size(); i++) {
                            levelUpLines[i] = (String) v2.elementAt(i);
                        }
                        messageTimer = 20;
                    }
                } else {
                    messageWon = false;
                    messageTimer = 10;
                }
                busy2 = false;
                break;
        }
        System.gc();
    }

    private static void resetUnits() {
        int i, j;
        byte b;
        // Every party member is revived, and any value of 0 or less is lifted to 1.
        for (i = 0, j = 0; i < partyList.size(); i++) {
            ((Actor) partyList.elementAt(i)).flipped = false;
            if (attack[b = ((Actor) partyList.elementAt(i)).kind] <= 0) {
                attack[b] = 1;
            }
        }
    }

    private void closeMenus() {
        // This switches music by stopping fontData and starting bgm; hideSubMenus does the
        // reverse. Each needs the player it starts to be non-null.
        if (fontData != null) {
            fontData.stop();
        }
        bgm.play(false);

    }

    private void hideSubMenus() {
        if (bgm != null) {
            bgm.stop();
        }
        fontData.play(false);
    }

    private void clearLayers() {

        // Dropping these menu references lets System.gc reclaim them.
        itemDetailPanel = null;
        itemMenu = null;
        helpPanel = null;
        activeMenu = null;
        System.gc();
    }

    private void resetBattle() {
        int i = 0;
        // Enemy images are released before activeTeam is set to null below, so this order must be
        // kept.
        for (i = 0; i < activeTeam.length; i++) {
            releaseImage(activeTeam[i].resourcePath);
        }
        animating = false;
        battleCursor = 0;
        dialogLayer = null;
        activeMenu = null;
        itemDetailPanel = null;
        cursorImage = null;
        activeIndexes = null;
        enemyIndices = null;
        playerDeadList = null;
        enemyDeadList = null;
        canAct = null;
        levelUpLines = null;
        lastSelected = -1;
        partyCount = -1;
        enemyReadyCount = -1;
        activeMember = -1;
        attackerSlot = -1;
        activeTeam = null;
        activeSolids = null;
        System.gc();
        closeMenus();
    }

    private void handleChoice() {
        if (leftHeld && leftPressed) {
            updateHover(5);
            return;
        }
        if (leftHeld && downHeld) {
            updateHover(6);
            return;
        }
        if (downPressed && leftPressed) {
            updateHover(7);
            return;
        }
        if (downPressed && downHeld) {
            updateHover(8);
            return;
        }
    }

    private void drawMap(Graphics g) {
        // With cameraY at or below 0 this keeps only the part of the scroll inside the current
        // tile. For example, cameraY -45 and tileHeight 16 give -45 + 32 = -13, so the buffer is
        // drawn 13 pixels up. cameraX works the same way below.
        int offsetY =
                cameraY + Math.abs(cameraY / tileHeight * tileHeight);
        int x =
                cameraX + Math.abs(cameraX / tileWidth * tileWidth);

        drawImageAt(g, mapBuffer, x, offsetY);
    }

    private void redrawMapFull() {
        Graphics g;
        int i;

        // The full redraw records cameraCol and cameraRow so scrollMap can tell how far the view
        // has moved.
        g = mapBuffer.getGraphics();
        g.setColor(backgroundColor);
        g.fillRect(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());
        int startCol = getProgressX();
        int startRow = getProgressY();

        int ncol = getNextIndex();
        int nrow = getRowCount();

        for (i = startRow; i < startRow + nrow; i++)
        {
            for (int j = startCol; j < startCol + ncol; j++) {
                drawTile(g, j, i, startCol, startRow);
            }
        }

        cameraCol = startCol;
        cameraRow = startRow;
    }

    private void scrollMap() {
        if (firstDraw) {
            redrawMapFull();
            firstDraw = false;
            return;
        }
        int startX = getProgressX();
        int startY = getProgressY();
        int ncol = getNextIndex();
        int nrow = getRowCount();
        Graphics g;
        Graphics _g;
        int endX = 0, endY = 0;
        int i = startY;

        // Each axis handles a move of one tile since the last call. The buffer shifts by one tile
        // and only the uncovered edge is drawn.
        if (cameraCol == startX && cameraRow == startY) {
            return;
        }
        endY = startY + nrow - 1;
        endX = startX + ncol - 1;
        g = mapBuffer.getGraphics();
        _g = rowBuffer.getGraphics();
        _g.setColor(backgroundColor);

        // scrolled along one axis only
        if (cameraCol == startX || cameraRow == startY) {
            endY = startY + nrow - 1;
            endX = startX + ncol - 1;
            if (cameraCol < startX) {
                // When the camera moves right, the buffer shifts left by one tile and the new
                // rightmost column is drawn.
                drawImageAt(g, mapBuffer, -tileWidth, 0);
                for (i = startY; i < startY + nrow; i++) {
                    drawTile(g, endX, i, startX, startY);
                }

                cameraCol = startX;
                return;
            } else if (cameraCol > startX) {
                // The right shift goes through rowBuffer one strip at a time, so each source strip
                // is held apart from the region it is drawn over.
                for (int j = scrollSteps; j >= 0; j--) {
                    _g.fillRect(0, 0, rowBuffer.getWidth(), rowBuffer.getHeight());
                    drawImageAt(_g, mapBuffer, 0, -j * tileHeight);
                    drawImageAt(g, rowBuffer, tileWidth, j * tileHeight);
                }
                for (i = startY; i < startY + nrow; i++)
                {
                    drawTile(g, startX, i, startX, startY);
                }

                cameraCol = startX;
                return;
            } else if (cameraRow < startY) {
                // When the camera moves down, the buffer shifts up by one tile and the new bottom
                // row is drawn.
                drawImageAt(g, mapBuffer, 0, -tileHeight);
                for (i = startX; i < startX + ncol; i++)
                {
                    drawTile(g, i, endY, startX, startY);
                }
                cameraRow = startY;
                return;
            } else if (cameraRow > startY) {
                // Strips are moved from the bottom up so each row is copied one tile down before
                // the strip above it overwrites it. Going top-down would copy the first row over
                // the whole buffer.
                for (int j = scrollSteps; j >= 0; j--) {
                    _g.fillRect(0, 0, rowBuffer.getWidth(), rowBuffer.getHeight());
                    drawImageAt(_g, mapBuffer, 0, -j * tileHeight);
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
            for (int j = scrollSteps - 1; j >= 0; j--) {
                _g.fillRect(0, 0, rowBuffer.getWidth(), rowBuffer.getHeight());
                drawImageAt(_g, mapBuffer, 0, -j * tileHeight);
                drawImageAt(g, rowBuffer, tileWidth, (j + 1) * tileHeight);
            }
            for (i = startY; i < startY + nrow; i++)
            {
                drawTile(g, startX, i, startX, startY);
            }
            // The column loop already drew the corner tile, so the row loop starts at startX + 1.
            for (i = startX + 1; i < startX + ncol; i++)
            {
                drawTile(g, i, startY, startX, startY);
            }
        } else if (cameraCol < startX && cameraRow > startY) {
            for (int j = scrollSteps - 1; j >= 0; j--) {
                _g.fillRect(0, 0, rowBuffer.getWidth(), rowBuffer.getHeight());
                drawImageAt(_g, mapBuffer, -tileWidth, -j * tileHeight);
                drawImageAt(g, rowBuffer, 0, (j + 1) * tileHeight);
            }
            // The column loop starts at startY + 1 because the row loop below draws the top-right
            // corner.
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
            // The row loop stops before endX because the column loop drew that corner.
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
        // These parameters shadow the cameraCol and cameraRow fields and hold tile coordinates.
        // Cells off the map are left untouched.
        if (cameraCol >= mapWidth || cameraRow >= mapHeight || cameraCol < 0 || cameraRow < 0) {
            return;
        }
        // The cell is cleared first so a tile with transparency does not show the buffer's old
        // contents.
        g.setColor(backgroundColor);
        g.fillRect((cameraCol - startX) * tileWidth, (cameraRow - startY) * tileHeight, tileWidth, tileHeight);
        // layer 0 then layer 1; tile ids are 1-based
        if (getTileByte(cameraCol, cameraRow, 0) != 0) {
            drawImageAt(g, tileImages[getTileByte(cameraCol, cameraRow, 0) - 1], (cameraCol - startX) * tileWidth, (cameraRow - startY) * tileHeight);
        }
        // Layer 1 is drawn over layer 0 and only for values above 0.
        if (getTileByte(cameraCol, cameraRow, 1) > 0) {
            drawImageAt(g, tileImages[getTileByte(cameraCol, cameraRow, 1) - 1], (cameraCol - startX) * tileWidth, (cameraRow - startY) * tileHeight);
        }
    }

    public static void drawImageAt(Graphics g, Image image, int x, int y) {
        if (image != null) {
            // 0x14 is Graphics.TOP | Graphics.LEFT, so x and y give the top-left corner. A null
            // image draws nothing.
            g.drawImage(image, x, y, 0x14);
        }
    }
}
