import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameCanvas extends Canvas implements Runnable {
    boolean busy = false;
    public static boolean fastMode = false;
    public String[] labels2;
    public int cursor;
    
    public static Sprite cursorSprite;
    /**
     * Alpha byte of packedColor. 0x85 * 16777216 is 0x85000000, which wraps to a negative int but
     * keeps the bit pattern. packedColor is computed once at class load, so later changes to these
     * fields do not alter it.
     */
    public static int alphaLevel = 0x85;
    public static int redLevel = 0;
    // ARGB colour assembled from the four components
    public static int packedColor = alphaLevel * 16777216 +
				redLevel * 65536 +
				expGained * 256 +
				blueLevel;
    
    public int actionCount=0;
    
     static byte gridSize = 20;
     int delayTicks = 0;
     static byte[] mapBytes;
     static byte[] mapData;
     static byte[] mapObjects;
     static byte mapRowC = 18;
     static byte cellBytes = 2;
    
     static byte mapRowE = 10;
     static byte mapRowF = 6;

    
    static final String[] pauseMenuItems = {"即时复活","退出游戏"};
    static final String[] shopMenuLabels = {"购买关卡","退出游戏"};
    static final String[] mainMenuLabels = {"开始游戏", "读取存档", "游戏帮助", "关于游戏", "更多游戏", "退出游戏"};
    static final String[] menuCategories = {"属性", "物品", "技能", "任务", "系统"};
    static final String[] mainMenuItems = {"继续游戏", "保存游戏", "继续上次", "游戏设置", "返回主菜单"};
    static final String[] soundLabel = {"音效："};
    static final String[] confirmLabels = {"好的我掏钱", "还是算了吧"};
    static final String[] confirmOptions = {"好吧我下来", "打死也不下"};
    static byte gameState;
    
    public static int screenWidth = 128, screenHeight= 160;
    static Image[] frameImages;
    static Image numberImage;
    Image[][] backgrounds = new Image[3][1];
    static ResourceArchive audioLoader;
    static ResourceArchive baseResources;
    byte lastMode;
    static Actor player;
    
    static Vector allActors = new Vector();
    static Vector partyList = new Vector();
    static Actor[] activeSolids;
    static Actor[] activeTeam;
    static boolean busy2;
    boolean hasRecord;
    public static Random random = new Random();
    public static String[] itemNames;
    public static String[] itemDescriptions;
    
    public int activeSlot = 0;
    /**
     * Player trail of 16 entries holding x, y and pose, with the newest at index 0.
     */
    int[][] grid = new int[16][3];
    static byte[] flags; //所有可用物品的ID索引
    static int[] itemCounts; //所有可用物品的数量
    byte category = 1;
    ItemListMenu infoPanel;
    ItemListMenu activeMenu;
    ItemListMenu itemMenu;
    ItemListMenu itemDetailPanel;
    ItemListMenu buyPanel;
    ItemListMenu buyConfirmPanel;
    public int[] activeIndexes;
    /**
     * -1 means no active units; otherwise it is the index of the last used entry of activeIndexes.
     */
    public int partyCount = -1;
    public int activeMember = -1;
    public static int[] cooldowns;
    public Vector effects = new Vector();
    public byte[][] actionTable = new byte[3][5];
    public byte[] actionCounts = new byte[3];
    
    public static Image backgroundImage2;
    public Image background;
    public Image[] cursorImages;
    public int frameIndex;
    public boolean finished;
    public boolean inTutorialZone;
    public String[] choiceLabels;
    public String[] choiceTexts;
    public boolean paused;
    public boolean[] canAct;
    public boolean areaSkill;

     /**
      * Returns the position of the targetIndex-th delimiter (counting from 1), or input.length()
      * when there are fewer. For "a,b,c" with "," and 2 it returns 3. A targetIndex of 0 or less
      * always gives the length.
      */
     private static int findArgumentEnd(String input, int targetIndex, String delimiter)
     {
       int start = 0;
       int current = 0;
       while (true)
       {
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

     /**
      * Any text that does not parse, null included, gives 0, the same as a real "0".
      */
     private static int parseIntSafe(String input)
     {
       try
       {
         return Integer.valueOf(input).intValue();
       }
       catch (Exception ex) {
       }
       return 0;
     }

     public static void drawFrame(Graphics g, int left, int top, int width, int height, boolean fill)
     {
       // The minimum size applies only when filling, and the enlarged width and height are also
       // used for the border below.
       if (fill) {
         if (width < 8) {
           width = 8;
         }
         if (height < 16) {
           height = 16;
         }

         fillColorRect(g, packedColor, left + 3, top + 3, width - 6, height - 6);
       }

       g.setClip(left - 3, top, width - 4, height);
       for (int i = 0; i < width / frameImages[1].getWidth() + 1; i++) {
         g.drawImage(frameImages[1], left + frameImages[1].getWidth() * i + 4, top, 20);

         g.drawImage(frameImages[7], left + frameImages[1].getWidth() * i + 4, top + height - frameImages[7].getHeight(), 20);
       } if ((width <= 8) || (height <= 8)) {
         return;
       }
       // Each edge loop draws one tile more than fits, and the clip trims the overshoot.
       g.setClip(left, top + 3, width, height - 6);
       for (int i = 0; i < height / frameImages[3].getHeight() + 1; i++) {
         g.drawImage(frameImages[3], left, top + frameImages[3].getHeight() * i, 20);

         g.drawImage(frameImages[5], left + width - frameImages[5].getWidth(), top + frameImages[5].getHeight() * i, 20);
       }

       if ((width <= 8) || (height <= 8)) {
         return;
       }
       // The corners go last, on a full-screen clip, so they cover the ends of the edge strips.
       g.setClip(0, 0, screenWidth, screenHeight);
       g.drawImage(frameImages[0], left, top, 20);

       g.drawImage(frameImages[2], left + width - frameImages[2].getWidth(), top, 20);

       g.drawImage(frameImages[6], left, top + height - frameImages[6].getHeight(), 20);

       g.drawImage(frameImages[8], left + width - frameImages[8].getWidth(), top + height - frameImages[8].getHeight(), 20);
     }

     // Splits a '|'-separated text resource into alternating first/second labels
     private static void loadLabelPairs(String fileName, String[] firstLabels, String[] secondLabels)
     {
       // A text in audioLoader takes precedence. baseResources must supply it otherwise, since
       // data is used without a null check.
       String data = null;
       if (audioLoader != null) {
         data = audioLoader.loadString(fileName);
       }
       if (data == null) {
         data = baseResources.loadString(fileName);
       }

       // Text after the last '|' is dropped, so every label needs a trailing '|'. Even pieces go
       // to firstLabels and odd ones to secondLabels, at index labelIndex / 2.
       int labelIndex = 0;
       int start = 0;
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

     // Reads a big-endian 16-bit cell value from the table
     private static int readFloorTile(int x, int y)
     {
       int index = x * mapRowE * cellBytes + y * cellBytes + 1 * cellBytes;
       return mapData[index] << 8 | mapData[(index + 1)] & 0xFF;
     }

     /**
      * Same layout as readFloorTile, with rows of mapRowF cells.
      */
     private static int readObjectTile(int x, int y) {
       int index = x * mapRowF * cellBytes + y * cellBytes + 1 * cellBytes;
       return mapObjects[index] << 8 | mapObjects[(index + 1)] & 0xFF;
     }

     /**
      * Same layout as readFloorTile, with rows of mapRowC cells.
      */
     private static int readMapTile(int x, int y) {
       int index = x * mapRowC * cellBytes + y * cellBytes + 1 * cellBytes;
       return mapBytes[index] << 8 | mapBytes[(index + 1)] & 0xFF;
     }

     private void clearSelection(boolean clearAll) {
       if (clearAll) {
         if (actionTable[activeSolids[activeIndexes[0]].kind][itemDetailPanel.getSelectedIndex()] == 1) {
           for (int i = 0; i < activeSolids.length; i++)
             activeSolids[i].showBubble = false;
         }
         else {
           activeSolids[activeMember].showBubble = false;
         }
       } else if (areaSkill) {
         for (int i = 0; i < activeTeam.length; i++)
           activeTeam[i].showBubble = false;
       }
       else {
         activeTeam[activeMember].showBubble = false;
       }
       // -1 means no selection; selectNextFreeUnit only picks a new unit in that case.
       activeMember = -1;
     }

     /**
      * Only acts when nothing is selected. At least one member of activeTeam must be unflipped, or
      * the search never ends.
      */
     private void selectNextFreeUnit() {
       busy2 = true;
       if (activeMember == -1) {
         int index = 0; int selectedIndex = 1;
         while (selectedIndex != 0) {
           if (!activeTeam[index].flipped) {
             activeTeam[index].showBubble = true;
             activeMember = index;

             selectedIndex = 0;
           } else {
             index++; if (index > activeTeam.length - 1) {
               index = 0;
             }
           }
         }

         activeMenu.focusable = false;

         busy2 = false;
       }
     }

     /**
      * delta -1 steps back and -2 steps forward, wrapping at both ends and skipping flipped
      * actors. Any other value does nothing. As in selectNextFreeUnit, one unflipped actor must
      * exist.
      */
     private void moveSelection(Actor[] actors, int delta) {
       if (activeMember >= 0)
         switch (delta) {
         case -1: {
           actors[activeMember].showBubble = false;

           int index = 1;
           while (index != 0)
           {
             activeMember -= 1;

             if (activeMember < 0) {
               activeMember = actors.length - 1;
             }

             if (!actors[activeMember].flipped) {
               actors[activeMember].showBubble = true;

               index = 0;
             }
           }
           break;
         }
         case -2: {
           actors[activeMember].showBubble = false;

           int index = 1;
           while (index != 0)
           {
             activeMember += 1;

             if (activeMember > actors.length - 1) {
               activeMember = 0;
             }

             if (!actors[activeMember].flipped) {
               actors[activeMember].showBubble = true;

               index = 0;
             }
           }
         }
         }
     }

     private void spawnEffect(int centerX, int centerY, int count, int power, boolean flag)
     {
       ParticleEmitter emitter;
       if (flag) {
         Image[] frames = splitImage(baseResources.loadImage("/h1.i"), 4, 4, -1);

         emitter = new ParticleEmitter(frames, count);
         emitter.accelX = 2;
         emitter.accelY = 2;
       } else {
         String sprite = "/b1.i";
         // Taking % before Math.abs keeps the result in 0..2. Math.abs of nextInt() alone stays
         // negative for Integer.MIN_VALUE.
         int variant = Math.abs(random.nextInt() % 3);
         Image img = splitImage(baseResources.loadImage(sprite), 7, 7, variant)[0];

         emitter = new ParticleEmitter(img, count);
         emitter.accelY = 4;
       }

       for (int i = 0; i < count; i++) {
         int accelY;
         // Non-flag particles only start upward (0 to -19) and the accelY of 4 pulls them back
         // down. Flag particles start anywhere from -19 to 19.
         if (!flag)
           accelY = -1 * Math.abs(random.nextInt() % 20);
         else {
           accelY = random.nextInt() % 20;
         }

         // power must be non-zero, or % throws ArithmeticException.
         emitter.spawn(i, centerX, centerY, random.nextInt() % 20, accelY, Math.abs(random.nextInt() % power));
       }

       effects.addElement(emitter);
     }

     /**
      * Requires activeIndexes to hold at least partyCount + 1 entries. With partyCount 2 and [4,
      * 7, 9] the result is [7, 9, -1] with partyCount 1. The front unit's kind is re-enabled
      * before the shift drops it.
      */
     private void removeFrontUnit() {
    	  activeSolids[activeIndexes[0]].showBubble = false;
        canAct[activeSolids[activeIndexes[0]].kind] = true;
        cooldowns[activeSolids[activeIndexes[0]].kind] = 0;

        for (int i = 0; i < partyCount; i++) {
          activeIndexes[i] = activeIndexes[(i + 1)];
        }
        activeIndexes[partyCount] = -1;
       partyCount -= 1;
     }

     private String[] buildActionLabels(int partyIndex, int fromTeam)
     {
       int kind;
       if (fromTeam == 0) {
         kind = ((Actor)partyList.elementAt(partyIndex)).kind;
       }
       else {
         kind = activeSolids[partyIndex].kind;

       }
       // actionCounts holds the last valid index, so z + 1 labels are built. A negative count
       // yields null.
       int z = actionCounts[kind];
       String[] strs = null;
       if (z >= 0) {
         strs = new String[z + 1];

         for (int i = 0; i < z + 1; i++) {
           strs[i] = actionNames[actionTable[kind][i]];
         }
       }
       return strs;
     }

     private void openSlotMenu(int slotIndex, int fromTeam)
     {
       String[] labels = buildActionLabels(slotIndex, fromTeam);

       itemDetailPanel = new ItemListMenu(null, labels, 20, screenHeight - 90, 4, 1, 74);

       itemDetailPanel.focusable = true;

       gameState = 32;

       if (fromTeam == 0) {
         itemDetailPanel.titleHeight = 24;
         itemDetailPanel.centerVertically();
         activeSlot = slotIndex;
         gameState = 37;
       }
     }

     private void openStatusScreen() {
       numberImage = baseResources.loadImage("/num.i");

       itemMenu = buildItemMenu();

       itemMenu.originY = 0;

       itemMenu.titleLines = wrapText(" ", screenWidth - 40);

       itemMenu.wrapAround = true;

       itemMenu.centerHorizontally();

       lastMode = gameState;

       gameState = 23;
     }

     private void drawStatusScreen(Graphics g) {
       drawFrame(g, 0, 0, 128, 128, true);

       itemMenu.paint(g);

       // Entries of -1 mark unused slots, so nothing is drawn for them.
       if (flags[itemMenu.getSelectedIndex()] >= 0) {
         g.drawString(itemNames[flags[itemMenu.getSelectedIndex()]], 5, 5, 20);

         String desc = itemDescriptions[flags[itemMenu.getSelectedIndex()]];

         String[] lines = wrapText(desc, 100);

         for (int i = 0; i < lines.length; i++)
           g.drawString(lines[i], 10, 5 + 75 + i * 20, 20);
       }
     }

     private void openRecordMenu()
     {
       // Works on a copy, so replacing entry 2 never touches the shared mainMenuItems array.
       String[] items = new String[mainMenuItems.length];
       for (int i = 0; i < mainMenuItems.length; i++)
         items[i] = mainMenuItems[i];
       String label = items[2];

       infoPanel = new ItemListMenu(null, items, 0, 0, 5, 1, 70);

       if (!hasRecord) {
         infoPanel.items[2] = "没有记录";
         infoPanel.ignoreKey = 2;
       }
       else {
         infoPanel.items[2] = label;
       }
       infoPanel.centerVertically();

       gameState = 18;
     }

     private void resetLoadedData() {
       background = null;
       cursorImages = null;
       choiceLabels = null;
       choiceTexts = null;
       frameIndex = 0;
       
       finished = true;
       inTutorialZone = false;
       paused = false;

       // References are cleared first so the garbage collector can reclaim the images they held.
       System.gc();
     }

     private static ItemListMenu createMenu(String[] items)
     {
       ItemListMenu menu = new ItemListMenu(null, items, 20, 20, items.length, 1, 110);

       menu.centerVertically();
       menu.centerHorizontally();
       menu.focusable = false;

       return menu;
     }

     private Image[] buildAvailableItemImages()
     {
       int count = 0;

       // Compacts matches into the front of flags. Entry i is cleared only when count is at most
       // i, so earlier compacted IDs are never overwritten. flags must be at least as long as
       // itemCounts.
       for (int i = 0; i < itemCounts.length; i++) {
         flags[i] = -1;

         if ((readFloorTile(i, category) >= 5) && (itemCounts[i] > 0)) {
           flags[count] = (byte)i;
           count++;
         }
       }

       Image[] images = null;

       if (count > 0) {
         images = new Image[count];

         if (backgrounds[1] == null)
         {
           backgrounds[1] = splitImage(baseResources.loadImage("/arm.i"), 16, 16, -1);
         }
         int imageIndex = 0;
         for (int i = flags[0]; i < itemCounts.length; i++) {
           if (itemCounts[i] > 0) {
            images[imageIndex] = backgrounds[1][i];
             imageIndex++;
          }
         }
      }

       return images;
     }

   
     private void recordPlayerHistory()
     {
    	    for (int i = grid.length - 1; i > 0; i--) {
    	      grid[i][0] = grid[(i - 1)][0];
    	      grid[i][1] = grid[(i - 1)][1];
    	      grid[i][2] = grid[(i - 1)][2];
    	    }

    	    grid[0][0] = player.posX;
    	    grid[0][1] = player.posY;
    	    grid[0][2] = player.pose;
     }

     /**
      * Follower i copies history entry i * 4, so followers trail 4, 8 and 12 steps behind; a party
      * larger than 4 would index past the 16 entries of grid.
      */
     private void restoreHistory() {
    	    for (int i = 1; i < partyList.size(); i++) {
    	      Actor p = getPartyMember(i);

    	      int moveDiv = 4;
    	      p.posX = grid[(i * moveDiv)][0];
    	      p.posY = grid[(i * moveDiv)][1];
    	      p.pose = (byte)grid[(i * moveDiv)][2];
    	    }
     }

     private boolean hasAvailableItem()
     {
       boolean flag = false;
       for (int i = 0; i < itemCounts.length; i++) {
         if ((readFloorTile(i, category) >= 5) && (itemCounts[i] > 0)) {
           flag = true;
         }
       }

       return flag;
     }

     private void reloadFromArchive(String path)
     {
       if (path != null) {
    	   loadScript(audioLoader, path);
       }
       System.gc();
     }

     private void loadEffectImage(int returnState, String path, int centerCol, int centerRow, int filterMask, int stunValue, int cellX) {
       Image img;
       // Looks in baseResources first, the reverse of loadLabelPairs.
       if ((img = baseResources.loadImage(path)) == null)
         img = audioLoader.loadImage(path);
       backgroundImage2 = splitImage(img, centerCol, centerRow, filterMask - 1)[0];

       ((Actor)allActors.elementAt(findActorIndex(returnState, cellX))).stunTicks = (byte)stunValue;
     }

     public static void logException(Exception e)
     {
    	  e.printStackTrace();
     }

    
     private void openResumeMenu()
     {
       String[] items = new String[pauseMenuItems.length];
       for (int i = 0; i < pauseMenuItems.length; i++)
         items[i] = pauseMenuItems[i];
       buyPanel = new ItemListMenu(null, items, 0, 40, 2, 1, 88);

       gameState = 124;
     }

     private void openShopMenu()
     {
       String[] items = new String[shopMenuLabels.length];
       for (int i = 0; i < shopMenuLabels.length; i++)
         items[i] = shopMenuLabels[i];
       buyConfirmPanel = new ItemListMenu(null, items, 0, 40, 2, 1, 88);
       gameState = 125;
     }

}
