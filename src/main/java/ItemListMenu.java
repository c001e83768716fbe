import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every menu, list, icon grid and text panel of the game. A text list shows rows of items (with
 * an icon before each where icons has one); an icon grid shows icons in rows x cols cells, with
 * the caption of the selected cell under it. Select calls GameCanvas.onMenuAction(this, index);
 * the callers handle the back keys themselves.
 */
public final class ItemListMenu {
    /** The menu that shows its selection: the newest one, or the last that focus() was called on. */
    static ItemListMenu focused;
    private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    public String[] items;
    /** Captions of the icon cells. */
    public String[] labels;
    public Image[] icons;
    /** Cells of the ring drawn around the selected icon, one a frame. */
    public Image[] frameImages;
    /** Item counts by item id (the game's itemCounts): a cell shows the count of GameCanvas.cellItems[cell]. */
    public int[] values;
    public int cellWidth;
    public int cellHeight = 17;
    public int originX;
    public int originY;
    /** -1 = none. */
    public int selected;
    /** The index of a disabled entry, -1 = none. */
    public int disabledIndex = -1;
    /** A menu that is not focusable shows no selection and scrolls its text instead. */
    public boolean focusable = true;
    public boolean wrapEnabled = true;
    public boolean drawFrame = true;
    /** Frames the selected icon cell. */
    public boolean iconSelect;
    /** The width follows the widest item. */
    public boolean adjustWidthByLabel;
    /** 1 shows the text in the warning colour, -1 in the normal one. */
    public byte markerState;
    /** Room above the first row, where the caller draws. */
    public int titleHeight;
    public String[] titleLines;

    private final int rows;
    private final int cols;
    private final int width;
    private int[] xs;
    private int[] ys;
    private boolean coordinatesSet;
    private int top;
    private int scrollPixels;
    private int tick;

    public ItemListMenu(Image[] icons, String[] items, int x, int y, int rows, int cols, int width) {
        this.icons = icons;
        this.items = items;
        this.originX = x;
        this.originY = y;
        this.rows = rows;
        this.cols = cols;
        this.width = width;
        this.cellWidth = width / cols;
        focus();
        layout();
    }

    public ItemListMenu(Image[] icons, int x, int y, int rows, int cols) {
        this(icons, null, x, y, rows, cols, cols * 20);
        cellHeight = 20;
    }

    public void focus() {
        focused = this;
    }

    public void open() {
        selected = 0;
        top = 0;
        scrollPixels = 0;
        focus();
    }

    /** Places the cells on the grid of the current cell size, unless setCoordinates placed them. */
    public void layout() {
        if (coordinatesSet) {
            return;
        }
        xs = new int[rows * cols];
        ys = new int[rows * cols];
        for (int cell = 0; cell < xs.length; cell++) {
            xs[cell] = cell % cols * cellWidth;
            ys[cell] = titleLineHeight() + titleHeight + cell / cols * cellHeight;
        }
    }

    /** Cell positions relative to the origin, one a cell. */
    public void setCoordinates(int[] xs, int[] ys) {
        this.xs = xs;
        this.ys = ys;
        coordinatesSet = true;
    }

    public int getSelectedIndex() {
        return selected;
    }

    private int count() {
        return items != null ? items.length : icons != null ? icons.length : rows * cols;
    }

    public void handleKey(int keyCode) {
        if (GameCanvas.isSelectKey(keyCode)) {
            if (focusable && selected >= 0 && selected < count() && selected != disabledIndex) {
                GameMidlet.game.onMenuAction(this, selected);
            }
            return;
        }
        int step = 0;
        if (keyCode == -1 || keyCode == Canvas.KEY_NUM2) {
            step = -cols;
        } else if (keyCode == -2 || keyCode == Canvas.KEY_NUM8) {
            step = cols;
        } else if (cols > 1 && (keyCode == -3 || keyCode == Canvas.KEY_NUM4)) {
            step = -1;
        } else if (cols > 1 && (keyCode == -4 || keyCode == Canvas.KEY_NUM6)) {
            step = 1;
        }
        if (step == 0) {
            return;
        }
        if (!focusable) {
            top = Math.max(0, Math.min(top + step / cols, (count() + cols - 1) / cols - rows));
            return;
        }
        int next = selected + step;
        if (next < 0 || next >= count()) {
            if (!wrapEnabled) {
                return;
            }
            next = next < 0 ? count() - 1 : 0;
        }
        selected = next;
        if (selected / cols < top) {
            top = selected / cols;
        } else if (selected / cols >= top + rows) {
            top = selected / cols - rows + 1;
        }
        scrollPixels = top * cellHeight;
    }

    /** Once a frame: eases the scrolled text towards its top row. */
    public void tickScroll() {
        int target = top * cellHeight;
        scrollPixels += Math.max(-4, Math.min(4, target - scrollPixels));
    }

    public void centerVertically() {
        originY = (GameCanvas.screenHeight - getBlockHeight()) / 2;
    }

    public void centerHorizontally() {
        originX = (GameCanvas.screenWidth - getBlockWidth()) / 2;
    }

    private int titleLineHeight() {
        return titleLines == null ? 0 : titleLines.length * cellHeight;
    }

    public int getBlockWidth() {
        if (items == null) {
            return cols * cellWidth;
        }
        if (!adjustWidthByLabel) {
            return width;
        }
        return Math.min(widestItem() + 12, GameCanvas.screenWidth);
    }

    private int widestItem() {
        int widest = 0;
        for (int index = 0; index < items.length; index++) {
            widest = Math.max(widest, FONT.stringWidth(items[index]));
        }
        return widest;
    }

    /** The text stands 6 pixels inside the frame, less where the widest item needs the room. */
    private int textInset() {
        return adjustWidthByLabel ? (getBlockWidth() - widestItem()) / 2 : 6;
    }

    public int getBlockHeight() {
        return titleLineHeight() + titleHeight + Math.min(rows, (count() + cols - 1) / cols) * cellHeight + (items == null ? 0 : 4);
    }

    public void paint(Graphics graphics) {
        tick++;
        boolean showSelection = focusable && focused == this && selected >= 0;
        if (adjustWidthByLabel) {
            // A block whose width follows its items moves left as far as it needs to stand on the screen.
            originX = Math.min(originX, GameCanvas.screenWidth - getBlockWidth());
        }
        if (drawFrame) {
            GameCanvas.drawFrame(graphics, originX, originY, getBlockWidth(), getBlockHeight(), true);
        }
        for (int line = 0; titleLines != null && line < titleLines.length; line++) {
            graphics.setColor(GameCanvas.textColor);
            graphics.drawString(titleLines[line], originX + 6, originY + 2 + line * cellHeight, Graphics.TOP | Graphics.LEFT);
        }
        layout();
        if (items != null) {
            paintText(graphics, showSelection);
        } else {
            paintIcons(graphics, showSelection);
        }
    }

    private void paintText(Graphics graphics, boolean showSelection) {
        int textTop = originY + 2 + titleLineHeight() + titleHeight;
        graphics.setFont(FONT);
        graphics.setClip(originX, textTop, getBlockWidth(), Math.min(rows, items.length) * cellHeight);
        int inset = textInset();
        for (int index = 0; index < items.length; index++) {
            int x = originX + inset + index % cols * cellWidth;
            int y = textTop + index / cols * cellHeight - scrollPixels;
            if (y + cellHeight <= textTop || items[index] == null) {
                continue;
            }
            if (showSelection && index == selected) {
                graphics.setColor(GameCanvas.redColor);
                graphics.fillRect(x - 3, y, cellWidth - 6, cellHeight);
            }
            if (icons != null && index < icons.length && icons[index] != null) {
                graphics.drawImage(icons[index], x, y + cellHeight / 2, Graphics.VCENTER | Graphics.LEFT);
                x += icons[index].getWidth() + 2;
            }
            int color = index == disabledIndex ? 0x808080 : markerState > 0 ? GameCanvas.yellowColor : GameCanvas.textColor;
            GameCanvas.drawOutlinedString(graphics, items[index], x, y + (cellHeight - FONT.getHeight()) / 2, 0, color);
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    private void paintIcons(Graphics graphics, boolean showSelection) {
        for (int cell = 0; cell < count() && cell < xs.length; cell++) {
            int x = originX + xs[cell];
            int y = originY + ys[cell];
            int centerX = x + cellWidth / 2;
            int centerY = y + cellHeight / 2;
            boolean isSelected = showSelection && cell == selected;
            if (isSelected && iconSelect) {
                GameCanvas.drawFrame(graphics, x - 2, y - 2, cellWidth + 4, cellHeight + 4, false);
            } else if (isSelected && frameImages == null) {
                graphics.setColor(GameCanvas.redColor);
                graphics.drawRect(x, y, cellWidth - 1, cellHeight - 1);
            }
            if (isSelected && frameImages != null && frameImages.length > 0) {
                graphics.drawImage(frameImages[tick / 2 % frameImages.length], centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (icons != null && icons[cell] != null) {
                graphics.drawImage(icons[cell], centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (values != null && GameCanvas.numberImage != null && GameCanvas.cellItems[cell] >= 0) {
                GameCanvas.drawNumber(graphics, GameCanvas.numberImage, String.valueOf(values[GameCanvas.cellItems[cell]]), x + cellWidth - 12, y + cellHeight - 8, 6, 0);
            }
            if (isSelected && labels != null && cell < labels.length) {
                graphics.setFont(FONT);
                GameCanvas.drawOutlinedString(graphics, labels[cell], originX + (getBlockWidth() - FONT.stringWidth(labels[cell])) / 2, originY + getBlockHeight() + 2, 0, GameCanvas.textColor);
            }
        }
    }
}
