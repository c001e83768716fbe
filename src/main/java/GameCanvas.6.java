import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    boolean busy = false;
    public static boolean fastMode = false;
    public String[] labels2;
    public int cursor;
    boolean busy3;
    public static int alphaLevel = 133;
    public static int packedColor;
    static int[] codeTable;
    int delayTicks = 0;
    static Image[] images;
    static int[] offsetX;
    static int[] offsetY;
    int scrollX;
    int scrollY;
    static byte gameState;
    public static int frameDelay;
    /**
     * These are the default screen dimensions. Some layouts, such as state 20 and the scrolling
     * dialog, use 128 directly.
     */
    public static int screenWidth = 128;
    public static int screenHeight = 160;
    static final Font font;
    static int blendScale = 2;
    static Image numberImage;
    static Image adImage;
    static Image hintImage;
    Image backgroundImage;
    Image alertImage;
    Image splashImage;
    Image[] iconImages = new Image[4];
    Image[][] backgrounds = new Image[3][1];
    int animTick;
    static ResourceArchive audioLoader;
    static int errorColor;
    static int textColor;
    static int backgroundColor;
    static int yellowColor;
    byte lastMode;
    static Actor player;
    static Vector allActors;
    static Vector partyList;
    public static int cameraX;
    public static int cameraY;
    int tileWidth;
    int tileHeight;
    boolean levelWon;
    int frameCounter;
    /**
     * This is the starting coin count shown on the status screen.
     */
    int coinCount = 30;
    public int activeSlot = 0;
    int[] agility = new int[3];
    int[] unitLevel = new int[3];
    static int[] attack;
    static int[] maxHp;
    static int[] baseRates;
    static int[] maxMp;
    static int[] baseRanges;
    int[] baseAttack = new int[3];
    int[] baseDefense = new int[3];
    ItemListMenu popupWindow;
    ItemListMenu confirmDialog;
    ItemListMenu helpPanel;
    ItemListMenu itemPanel;
    ItemListMenu infoPanel;
    ItemListMenu reviveMenu;
    ItemListMenu fleeMenu;
    ItemListMenu aboutWindow;
    ItemListMenu dialogPanel;
    ItemListMenu moreWindow;
    ItemListMenu activeMenu;
    ItemListMenu partyWindow;
    ItemListMenu itemMenu;
    ItemListMenu itemDetailPanel;
    ItemListMenu infoWindow;
    ItemListMenu archiveList;
    ItemListMenu dialogLayer;
    ItemListMenu buyPanel;
    ItemListMenu buyConfirmPanel;
    static String[] helpLines;
    String selectedName;
    int animFrame;
    int timeout;
    int elapsed;
    int listOffset = 0;
    boolean clearBackground;
    static String[] dialogLines;
    String message;
    private static int lineIndex;
    private static Vector scriptLines;
    public static int gameState2;
    public int animFrames;
    public int animIndex;
    boolean animActive;
    public Vector effects = new Vector();
    public boolean animating = false;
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
    public int[] cellCol;
    public int[] cellRow;
    public int[] pathFrom;
    public int[] markX;
    public int[] markY;
    public int[] drawOrder;
    public int[] counts;
    public boolean[] slotActive;
    public int lastIndex2;
    public int listSize;
    public int activeCount;
    public Image[] iconImages2;
    public boolean animating2;
    public boolean showCompass;
    public int compassOffsetX;
    public int compassOffsetY;
    public int compassX;
    public int compassY;
    public Image compassImage;
    public int pieceCount;
    public int bonusCount;
    public Image background;
    public Image[] cursorImages;
    public int frameIndex;
    public boolean inTutorialZone;
    public String[] choiceLabels;
    public String[] choiceTexts;
    public boolean paused;
    
    /**
     * The four switch passes run in order, so each later pass draws over the earlier ones. The
     * first is the field scene and its overlays, the second is the help panel, the third is the
     * per-state windows, and the fourth is the splash, archive and info screens. Anchor 20 used
     * throughout is top-left.
     */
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
                // States 22 and 23 show the field scene only when they were entered from state 16.
                if ((GameCanvas.gameState == 23 || GameCanvas.gameState == 22) && this.lastMode != 16) {
                    break;
                }
                try {
                    // Tile sizes must be non-zero because the player tile, tutorial zone and
                    // compass all divide by them.
                    if (this.tileWidth != 0 && this.tileHeight != 0 && GameCanvas.gameState != 9) {
                        this.scrollMap();
                        this.drawMap(graphics);
                        // The first delayTicks entries of images, offsetX and offsetY are drawn,
                        // shifted by the scroll. delayTicks must stay within gridSize, the length
                        // of those arrays.
                        for (int i = 0; i < this.delayTicks; ++i) {
                            drawImageAt(graphics, GameCanvas.images[i], GameCanvas.offsetX[i] + this.scrollX, GameCanvas.offsetY[i] + this.scrollY);
                        }
                        if (this.hasArcs) {
                            // Arcs are filled from last to first, so arc 0 ends up on top. Start 0
                            // with sweep 180 fills only the upper half of each ellipse. The black
                            // extra arc is filled last and covers whatever lies under it.
                            for (int i = this.arcLeft.length - 1; i >= 0; --i) {
                                graphics.setColor(this.arcColors[i]);
                                graphics.fillArc(this.arcLeft[i] + GameCanvas.cameraX, this.arcTop[i] + GameCanvas.cameraY, this.arcWidth[i], this.arcHeight[i], 0, 180);
                            }
                            if (this.hasExtraArc) {
                                graphics.setColor(0);
                                graphics.fillArc(this.arcX + GameCanvas.cameraX, this.arcY + GameCanvas.cameraY, this.extraArcWidth, this.extraArcHeight, 0, 180);
                            }
                        }
                        // While animIndex is below animFrames, every odd animTick fills the screen
                        // with textColor. animIndex grows once per paint, so the flash lasts
                        // animFrames paints.
                        if (this.animActive && this.animIndex < this.animFrames) {
                            if (this.animTick % 2 == 1) {
                                graphics.setColor(GameCanvas.textColor);
                                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            }
                            ++this.animIndex;
                        }
                        if (this.animating2) {
                            for (int i = 0; i < this.markX.length; ++i) {
                                // The player's tile uses the horizontal centre and the bottom
                                // edge. For example, posX 40, frameWidth 16 and tileWidth 16 give
                                // column (40 + 8) / 16 = 3. Only the first matching mark is
                                // ringed, because of the break below. The ring reaches 5 px past
                                // the tile on every side, and its colour cycles every four
                                // animTicks.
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
                        // A marker is drawn on every mark, and marks are joined centre to centre.
                        // The last marker is drawn after the loop because the loop stops one
                        // short. markX must be non-empty and markY at least as long.
                        if (this.background != null) {
                            for (int i = 0; i < this.markX.length - 1; ++i) {
                                graphics.setColor(GameCanvas.textColor);
                                graphics.drawLine(this.markX[i] * this.tileWidth + GameCanvas.cameraX + this.tileWidth / 2, this.markY[i] * this.tileHeight + GameCanvas.cameraY + this.tileHeight / 2, this.markX[i + 1] * this.tileWidth + GameCanvas.cameraX + this.tileWidth / 2, this.markY[i + 1] * this.tileHeight + GameCanvas.cameraY + this.tileHeight / 2);
                                graphics.drawImage(this.background, this.markX[i] * this.tileWidth + GameCanvas.cameraX, this.markY[i] * this.tileHeight + GameCanvas.cameraY, 20);
                            }
                            graphics.drawImage(this.background, this.markX[this.markX.length - 1] * this.tileWidth + GameCanvas.cameraX, this.markY[this.markX.length - 1] * this.tileHeight + GameCanvas.cameraY, 20);
                        }
                        // Pieces that are not slotActive stay on their pathFrom cell. Active
                        // pieces are drawn on their counts cell. When lastIndex2 is on the last
                        // cell and not every piece is active, the last activeCount entries of
                        // drawOrder are used. Otherwise the first activeCount entries are used.
                        if (this.animating2) {
                            for (int i = 0; i < this.drawOrder.length; ++i) {
                                if (!this.slotActive[i]) {
                                    graphics.drawImage(this.iconImages2[i], this.cellCol[this.pathFrom[i]] * this.tileWidth + GameCanvas.cameraX, this.cellRow[this.pathFrom[i]] * this.tileHeight + GameCanvas.cameraY, 20);
                                }
                            }
                            if (this.lastIndex2 == this.cellCol.length - 1 && this.activeCount < this.listSize) {
                                for (int i = this.listSize - this.activeCount; i < this.listSize; ++i) {
                                    if (this.slotActive[this.drawOrder[i]]) {
                                        graphics.drawImage(this.iconImages2[this.drawOrder[i]], this.cellCol[this.counts[this.drawOrder[i]]] * this.tileWidth + GameCanvas.cameraX, this.cellRow[this.counts[this.drawOrder[i]]] * this.tileHeight + GameCanvas.cameraY, 20);
                                    }
                                }
                            }
                            else {
                                for (int i = 0; i < this.activeCount; ++i) {
                                    if (this.slotActive[this.drawOrder[i]]) {
                                        graphics.drawImage(this.iconImages2[this.drawOrder[i]], this.cellCol[this.counts[this.drawOrder[i]]] * this.tileWidth + GameCanvas.cameraX, this.cellRow[this.counts[this.drawOrder[i]]] * this.tileHeight + GameCanvas.cameraY, 20);
                                    }
                                }
                            }
                        }
                        if (this.cursorImages != null) {
                            // The tutorial tile is (16, 17). The row is measured 10 px below the
                            // player's bottom edge. Entering or leaving the tile bumps frameIndex
                            // once and sets paused, so frameIndex counts crossings. paused makes
                            // each crossing act only once in the checks below.
                            if (!this.inTutorialZone && (GameCanvas.player.posX + GameCanvas.player.frameWidth / 2) / this.tileWidth == 16 && (GameCanvas.player.posY + GameCanvas.player.frameHeight + 10) / this.tileHeight == 17) {
                                this.inTutorialZone = true;
                                ++this.frameIndex;
                                this.paused = true;
                            }
                            if (this.inTutorialZone && ((GameCanvas.player.posX + GameCanvas.player.frameWidth / 2) / this.tileWidth != 16 || (GameCanvas.player.posY + GameCanvas.player.frameHeight + 10) / this.tileHeight != 17)) {
                                this.inTutorialZone = false;
                                ++this.frameIndex;
                                this.paused = true;
                            }
                            // Crossings whose frameIndex % 6 is 1 or 3 open a dialog. A value of 3
                            // uses choiceLabels at width 80 with icons, and a value of 1 uses
                            // choiceTexts nearly screen-wide. lastMode keeps the state to go back
                            // to. timeout sets how long the dialog stays up.
                            if ((this.frameIndex % 6 == 1 || this.frameIndex % 6 == 3) && this.paused) {
                                this.paused = false;
                                this.lastMode = GameCanvas.gameState;
                                this.timeout = 12000;
                                String[] lines = this.choiceTexts;
                                int width = GameCanvas.screenWidth - 18;
                                if (this.frameIndex % 6 == 3) {
                                    lines = this.choiceLabels;
                                    width = 80;
                                }
                                // This centres the dialog vertically at 20 px per line. For
                                // example, with 3 lines on a 160 px screen it starts at (160 - 60)
                                // / 2 = 50.
                                this.dialogPanel = new ItemListMenu(null, lines, 2, (GameCanvas.screenHeight - lines.length * 20) / 2, lines.length, 1, width);
                                if (this.frameIndex % 6 == 3) {
                                    this.dialogPanel.icons = this.iconImages2;
                                }
                                this.dialogPanel.centerHorizontally();
                                this.dialogPanel.selected = -1;
                                this.dialogPanel.focusable = false;
                                GameCanvas.gameState = 14;
                            }
                            // The fifth crossing loads the ball marker into background, which
                            // turns on the path drawing above. It also restarts the script with
                            // the single line "m" at index 0.
                            if (this.frameIndex == 5 && this.paused) {
                                this.paused = false;
                                this.background = GameCanvas.audioLoader.loadImage("/ball.i");
                                GameCanvas.scriptLines.removeAllElements();
                                GameCanvas.scriptLines.addElement("m");
                                GameCanvas.lineIndex = 0;
                                GameCanvas.gameState2 = 3;
                            }
                            // The cursor image alternates with each crossing, from (frameIndex +
                            // 1) % 2.
                            graphics.drawImage(this.cursorImages[(this.frameIndex + 1) % 2], 16 * this.tileWidth + GameCanvas.cameraX, 17 * this.tileHeight + GameCanvas.cameraY, 20);
                        }
                        // Actors are painted in order of their bottom edge, sorted while drawing
                        final int size = GameCanvas.allActors.size();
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
                            if (!(actor = (Actor)GameCanvas.allActors.elementAt(order[current])).enabled) {
                                ++index;
                                continue;
                            }
                            if (overlapsView(actor)) {
                                actor.paintAtPosition(graphics, GameCanvas.cameraX, GameCanvas.cameraY);
                                // Only visible actors advance tickCounter. This applies to kinds 1
                                // and 2, and to kind 0 only while pieceCount is 2. Off-screen
                                // actors hold their animation.
                                if ((actor.kind == 0 && this.pieceCount == 2) || actor.kind == 1 || actor.kind == 2) {
                                    ++actor.tickCounter;
                                }
                            }
                            ++index;
                        }
                        // This blinks an outline on arc cycleIndex and the arc before it, or on
                        // the extra arc when the index is 0, on even animTicks. cycleIndex is
                        // limited to 0 to 6, so the arc arrays need at least seven entries.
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
                    // Effects paint even when no map is loaded, but still inside the guarded
                    // block.
                    for (int i = 0; i < this.effects.size(); ++i) {
                        ((ParticleEmitter)this.effects.elementAt(i)).paint(graphics);
                    }
                }
                catch (Exception ex) {}
                // This draws a 40 px band from 5 px above the item panel to 34 px below its top,
                // with a line on each edge. It also draws a hint image on the left and a
                // drawSprite copy at the right edge.
                if (this.itemPanel != null && GameCanvas.gameState == 16) {
                    fillColorRect(graphics, GameCanvas.packedColor, 0, this.itemPanel.originY - 5, GameCanvas.screenWidth, 40);
                    graphics.setColor(GameCanvas.errorColor);
                    graphics.drawLine(0, this.itemPanel.originY - 5, GameCanvas.screenWidth, this.itemPanel.originY - 5);
                    graphics.drawLine(0, this.itemPanel.originY + 34, GameCanvas.screenWidth, this.itemPanel.originY + 34);
                    this.itemPanel.paint(graphics);
                    graphics.drawImage(GameCanvas.hintImage, this.itemPanel.originX - 5, this.itemPanel.originY + 7, 20);
                    drawSprite(graphics, GameCanvas.hintImage, this.itemPanel.originX + this.itemPanel.getBlockWidth() - 1, this.itemPanel.originY + 7, GameCanvas.blendScale);
                }
                // compassX is screenWidth - 25, for example 103 on a 128 px screen, with the dial
                // at 88. The target point moves against the player's tile. For example,
                // compassOffsetX 20 and player column 5 give 108 + (103 - 88 - 5) = 118. The clip
                // keeps the line inside the dial and must be reset before the compass image is
                // drawn.
                if (this.showCompass) {
                    this.compassX = GameCanvas.screenWidth - 10 - 15;
                    this.compassY = 25;
                    final int dialX = GameCanvas.screenWidth - 10 - 30;
                    graphics.setColor(65280);
                    graphics.fillArc(dialX - 2, 8, 34, 34, 0, 360);
                    final int baseX = dialX + this.compassOffsetX;
                    final int baseY = 10 + this.compassOffsetY;
                    final int targetX = baseX + (this.compassX - dialX - GameCanvas.player.posX / this.tileWidth);
                    final int targetY = baseY + (this.compassY - 10 - GameCanvas.player.posY / this.tileHeight);
                    graphics.setClip(dialX + 2, 12, 26, 26);
                    graphics.setColor(GameCanvas.errorColor);
                    graphics.drawLine(targetX, targetY, this.compassX, this.compassY);
                    graphics.drawArc(targetX, targetY, 1, 1, 0, 360);
                    graphics.drawArc(targetX - 1, targetY - 1, 2, 2, 0, 360);
                    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    graphics.drawImage(this.compassImage, this.compassX - this.compassImage.getWidth() / 2, this.compassY - this.compassImage.getHeight() / 2, 20);
                }
                if (this.message != null) {
                    graphics.setColor(GameCanvas.yellowColor);
                    graphics.drawString(this.message, 2, 2, 20);
                }
                // The status screen is drawn last so it covers the scene and its overlays.
                if (this.itemMenu != null) {
                    this.drawStatusScreen(graphics);
                    break;
                }
                break;
            }
        }
        // helpPanel must be set before entering state 22.
        switch (GameCanvas.gameState) {
            case 22: {
                this.helpPanel.paint(graphics);
                break;
            }
        }
        switch (GameCanvas.gameState) {
            case 9: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (this.bonusCount <= 0) {
                    break;
                }
                graphics.setColor(16768000);
                int barWidth;
                // The loading bar fills lineIndex / bonusCount of 75 px, capped at 75. For
                // example, 10 of 20 gives 37. The bonusCount check above avoids dividing by zero.
                if ((barWidth = GameCanvas.lineIndex * 75 / this.bonusCount) > 75) {
                    barWidth = 75;
                }
                if (GameCanvas.scriptLines != null) {
                    graphics.fillRect(24, 24 + GameCanvas.screenHeight / 2, barWidth, 10);
                }
                drawFrame(graphics, 22, 24 + GameCanvas.screenHeight / 2, 80, 11, false);
                final int frame = this.frameCounter % 3;
                int markerX;
                if ((markerX = GameCanvas.lineIndex * 80 / this.bonusCount) > 80) {
                    markerX = 80;
                }
                if (GameCanvas.scriptLines != null) {
                    // This uses frameCounter % 3, so backgrounds[0] must hold three images by the
                    // time state 9 paints.
                    drawSprite(graphics, this.backgrounds[0][frame], 18 + markerX, 24 + GameCanvas.screenHeight / 2 - 30, GameCanvas.blendScale);
                    break;
                }
                break;
            }
            case 12: {
                final int pieceIndex = findPieceByName(this.selectedName);
                int frameWidth = 0;
                Actor piece = null;
                if (pieceIndex >= 0) {
                    piece = this.findObject(pieceIndex);
                    frameWidth = piece.frameWidth;
                }
                drawFrame(graphics, 2, GameCanvas.screenHeight - 42, GameCanvas.screenWidth - 4, 41, true);
                // The name box is the text width plus the portrait width plus 14 px of padding.
                // With no matching piece the portrait width is 0.
                drawFrame(graphics, 2, GameCanvas.screenHeight - 66, stringWidth(this.selectedName, GameCanvas.font) + frameWidth + 14, 25, true);
                if (pieceIndex >= 0) {
                    // The portrait is clipped to its frame width and 18 px height. The clip is
                    // reset to the full screen in both branches.
                    graphics.setClip(6, GameCanvas.screenHeight - 62, piece.frameWidth, 18);
                    int frame;
                    if ((frame = 0 * piece.attackType) >= piece.frames.length) {
                        frame = piece.frames.length - 1;
                    }
                    if (piece.kind == 0 && GameCanvas.fastMode) {
                        drawImageAt(graphics, piece.frames[frame], -8, GameCanvas.screenHeight - 62);
                        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    }
                    else {
                        graphics.drawImage(piece.frames[frame], 6, GameCanvas.screenHeight - 62, 20);
                        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    }
                }
                drawOutlinedString(graphics, this.selectedName, 8 + frameWidth + 3, GameCanvas.screenHeight - 61, GameCanvas.textColor, 0);
                int shown = 0;
                // At most two help lines are shown, starting at listOffset and spaced 16 px apart.
                int line = this.listOffset;
                while (line < GameCanvas.helpLines.length) {
                    drawOutlinedString(graphics, GameCanvas.helpLines[line], 9, GameCanvas.screenHeight - 36 + (line - this.listOffset) * 16, 0, GameCanvas.textColor);
                    if (++shown >= 2) {
                        break;
                    }
                    ++line;
                }
                graphics.drawImage(GameCanvas.adImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 12 + this.animFrame, 20);
                break;
            }
            case 14:
            case 37: {
                if (this.itemDetailPanel != null) {
                    this.itemDetailPanel.paint(graphics);
                    final int originX = this.itemDetailPanel.originX;
                    final int originY = this.itemDetailPanel.originY;
                    final String label = ((Actor)GameCanvas.partyList.elementAt(this.activeSlot)).label;
                    // The unit's label box sits 25 px above the panel. The party icons that follow
                    // are spaced by icon width plus 2 px, and the active slot is framed.
                    drawFrame(graphics, originX, originY - 25, GameCanvas.font.stringWidth(label) + 4, 24, true);
                    drawOutlinedString(graphics, label, originX + 2, originY - 22, GameCanvas.errorColor, GameCanvas.textColor);
                    for (int i = 0; i < this.backgrounds[1].length; ++i) {
                        if (i == this.activeSlot) {
                            drawFrame(graphics, this.itemDetailPanel.originX + i * (this.backgrounds[1][i].getWidth() + 2) + 3, this.itemDetailPanel.originY + 3, this.backgrounds[1][i].getWidth() + 4, this.backgrounds[1][i].getHeight() + 4, false);
                        }
                        graphics.drawImage(this.backgrounds[1][i], this.itemDetailPanel.originX + i * (this.backgrounds[1][i].getWidth() + 2) + 5, this.itemDetailPanel.originY + 5, 20);
                    }
                }
                if (this.dialogPanel != null) {
                    if (this.clearBackground) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    }
                    // The dialog is skipped when frameIndex is negative, or when frameIndex is 0
                    // and dialogLines is empty. It is painted when frameIndex is positive, or when
                    // frameIndex is 0 and dialogLines has lines. dialogLines must not be null
                    // here.
                    if (this.frameIndex != 0 || GameCanvas.dialogLines.length <= 0) {
                        if (this.frameIndex <= 0) { break; }
                    }
                    if (this.frameIndex % 6 == 3) {
                        // This scrolls the label dialog upward as elapsed grows. For example,
                        // elapsed 3000 gives originY 128 - 60 = 68.
                        this.dialogPanel.originY = 128 - this.elapsed * 2 / 100;
                    }
                    this.dialogPanel.paint(graphics);
                    // The continue marker shows only once timeout has run out, and it bobs with
                    // frameCounter % 3.
                    if (this.timeout <= 0) {
                        graphics.drawImage(GameCanvas.adImage, this.dialogPanel.originX + this.dialogPanel.getBlockWidth() - 10, this.dialogPanel.originY + this.dialogPanel.getBlockHeight() - 18 + this.frameCounter % 3, 20);
                    }
                    break;
                }
                break;
            }
            case 18: {
                if (this.infoPanel != null) {
                    this.infoPanel.paint(graphics);
                    break;
                }
                break;
            }
            case 19:
            case 23:
            case 32:
            case 38: {
                if (GameCanvas.gameState == 19 || GameCanvas.gameState == 32 || GameCanvas.gameState == 38 || (this.lastMode == 19 && (GameCanvas.gameState == 23 || GameCanvas.gameState == 22))) {
                    this.drawMap(graphics);
                    graphics.setColor(GameCanvas.errorColor);
                    this.paintScene(graphics);
                    if (this.animating && this.dialogLayer != null) {
                        this.dialogLayer.paint(graphics);
                    }
                    if (this.activeMenu != null) {
                        // Painting any active menu clears levelWon.
                        this.levelWon = false;
                        this.activeMenu.paint(graphics);
                    }
                    if (GameCanvas.gameState == 32) {
                        this.itemDetailPanel.paint(graphics);
                    }
                    if (this.itemMenu != null) {
                        this.drawStatusScreen(graphics);
                    }
                    if (this.dialogPanel != null) {
                        this.dialogPanel.paint(graphics);
                        // The dialog timer only advances while this branch paints it, by
                        // frameDelay per frame. Once elapsed reaches timeout, the dialog is
                        // dropped and focus goes back to the menu that lastMode says was active.
                        this.elapsed += GameCanvas.frameDelay;
                        if (this.elapsed >= this.timeout) {
                            this.elapsed = 0;
                            this.dialogPanel = null;
                            System.gc();
                            if (this.lastMode == 19 && this.activeMenu != null) {
                                this.activeMenu.focus();
                            }
                            if (this.lastMode == 32 && this.itemDetailPanel != null) {
                                this.itemDetailPanel.focus();
                            }
                        }
                    }
                    if (this.moreWindow != null) {
                        this.moreWindow.paint(graphics);
                        break;
                    }
                    break;
                }
                break;
            }
            case 20: {
                drawFrame(graphics, 0, 0, 128, 128, true);
                for (int i = 0; i < this.backgrounds[1].length; ++i) {
                    if (i == this.activeSlot) {
                        drawFrame(graphics, 7 + i * 18 - 2, 5, this.backgrounds[1][i].getWidth() + 4, this.backgrounds[1][i].getHeight() + 4, false);
                    }
                    graphics.drawImage(this.backgrounds[1][i], 7 + i * 18, 7, 20);
                }
                graphics.drawImage(this.iconImages[2], 7, 40, 20);
                drawOutlinedString(graphics, ((Actor)GameCanvas.partyList.elementAt(this.activeSlot)).label, 70, 5, GameCanvas.errorColor, GameCanvas.textColor);
                graphics.drawImage(this.iconImages[3], 57, 23, 20);
                this.partyWindow.paint(graphics);
                graphics.drawImage(this.iconImages[1], 7, 28, 20);
                drawNumberString(graphics, GameCanvas.numberImage, this.coinCount + "", 26, 28, 6, 0);
                final byte kind = ((Actor)GameCanvas.partyList.elementAt(this.activeSlot)).kind;
                // The stats array holds nine values, but the loop stops at seven. The first five
                // rows show single numbers. Rows 5 and 6 pair attack with maxHp and baseRates with
                // maxMp, as "x/y". kind indexes three-element arrays, so it must be 0 to 2.
                final int[] stats = { this.unitLevel[kind], this.agility[kind], this.baseAttack[kind], this.baseDefense[kind], GameCanvas.baseRanges[kind], GameCanvas.attack[kind], GameCanvas.baseRates[kind], GameCanvas.maxHp[kind], GameCanvas.maxMp[kind] };
                for (int i = 0; i < stats.length - 2; ++i) {
                    if (i < 5) {
                        drawNumberString(graphics, GameCanvas.numberImage, stats[i] + "", 29, 42 + 12 * i, 6, 0);
                    }
                    else {
                        drawNumberString(graphics, GameCanvas.numberImage, stats[i] + "/" + stats[i + 2], 29, 42 + 12 * i, 6, 0);
                    }
                }
                if (this.popupWindow != null) {
                    this.popupWindow.paint(graphics);
                }
                // The popup gets one last paint in this frame, then it is dropped and busy3 is
                // cleared.
                if (this.cursor == 25) {
                    if (this.popupWindow != null) {
                        this.popupWindow = null;
                        System.gc();
                    }
                    this.busy3 = false;
                    break;
                }
                break;
            }
            case 75: {
                this.confirmDialog.paint(graphics);
                break;
            }
            case 120: {
                if (this.aboutWindow != null) {
                    this.aboutWindow.paint(graphics);
                    break;
                }
                break;
            }
            case 121: {
                if (this.fleeMenu != null) {
                    this.fleeMenu.paint(graphics);
                    break;
                }
                break;
            }
            case 122: {
                if (this.reviveMenu != null) {
                    this.reviveMenu.paint(graphics);
                    break;
                }
                break;
            }
            case 124: {
                drawOutlinedString(graphics, "\u77ed\u4fe1\u8d2d\u4e70\u6bcf\u6b21" + SmsGateway.price, 0, GameCanvas.screenHeight - 25, 0, 16776960);
                if (this.buyPanel != null) {
                    this.buyPanel.paint(graphics);
                    break;
                }
                break;
            }
            case 125: {
                drawOutlinedString(graphics, "\u77ed\u4fe1\u8d2d\u4e70\u6bcf\u6b21" + SmsGateway.price, 0, GameCanvas.screenHeight - 25, 0, 16776960);
                if (this.buyConfirmPanel != null) {
                    this.buyConfirmPanel.paint(graphics);
                    break;
                }
                break;
            }
        }
        switch (GameCanvas.gameState) {
            case 100: {
                graphics.setColor(GameCanvas.textColor);
                // The splash background is textColor for the first 20 frames and black after that.
                // Anchor 3 centres the image on the screen.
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
                final String s;
                final int stringWidth = stringWidth(s = this.archiveList.items[this.archiveList.getSelectedIndex()], GameCanvas.font);
                final int textX = (GameCanvas.screenWidth - stringWidth) / 2;
                // The two arrows move in opposite directions with animTick % 3 so they appear to
                // pulse around the name. When the selection is ignoreKey, a fixed yellow notice
                // replaces the name.
                graphics.drawImage(this.alertImage, textX - 12 + this.animTick % 3, 135, 20);
                drawSprite(graphics, this.alertImage, textX + 5 - this.animTick % 3 + stringWidth, 135, GameCanvas.blendScale);
                if (this.archiveList.getSelectedIndex() == this.archiveList.ignoreKey) {
                    drawOutlinedString(graphics, "\u6ca1\u6709\u5b58\u6863", textX, 133, 0, GameCanvas.yellowColor);
                    break;
                }
                drawOutlinedString(graphics, s, textX, 133, 0, GameCanvas.textColor);
                break;
            }
            case 102: {
                graphics.setColor(GameCanvas.backgroundColor);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                this.infoWindow.paint(graphics);
                break;
            }
        }
    }
    
    static {
        // Packed alpha/red/green/blue value
        GameCanvas.packedColor = GameCanvas.alphaLevel * 16777216 + GameCanvas.redLevel * 65536 + GameCanvas.greenLevel * 256 + GameCanvas.blueLevel;
        GameCanvas.codeTable = new int[] { 76, 57, 38, 78, 62 };
        // These three arrays share length gridSize, which caps delayTicks.
        GameCanvas.images = new Image[GameCanvas.gridSize];
        GameCanvas.offsetX = new int[GameCanvas.gridSize];
        GameCanvas.offsetY = new int[GameCanvas.gridSize];
        // The font is the system face in bold and small size.
        font = Font.getFont(0, 1, 8);
        GameCanvas.errorColor = 16711680;
        GameCanvas.textColor = 16777215;
        GameCanvas.backgroundColor = 0;
        GameCanvas.yellowColor = 16776960;
        GameCanvas.allActors = new Vector();
        GameCanvas.partyList = new Vector();
        // The per-kind stat tables hold three entries, indexed by Actor.kind.
        GameCanvas.attack = new int[3];
        GameCanvas.maxHp = new int[3];
        GameCanvas.baseRates = new int[3];
        GameCanvas.maxMp = new int[3];
        GameCanvas.baseRanges = new int[3];
    }
}
