import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameCanvas extends Canvas implements Runnable
 {
 boolean busy = false;
 public static boolean fastMode = false;

 public String[] strings;
 public int status;
 public static Sprite sprite;
 public static int maskAlpha = 0x85;
 public static int maskRed = 0x00;
 public static int maskGreen = 0x00;
 public static int maskBlue = 0x00;
 // overlay colour packed as ARGB
 public static int maskColor = maskAlpha * 0x1000000 + maskRed * 0x10000 + maskGreen * 0x100 + maskBlue;
public int txDelay = 0;
 static int[] GAMESTATE_DELAY = {76, 57, 38, 78, 62};
 static int[] GAMESTATE_SONG = {2, 22, 49, 36, 68};
 static byte MAX_COMMAND_COUNT = (byte) 20;
 int selectedIndex;
 static Image[] images = new Image[MAX_COMMAND_COUNT];
 int viewX, viewY;
 public static byte textOffset = 36;
 static byte[] mapLayer1;
 static byte[] mapLayer2;
 static byte[] mapLayer3;
 static byte MAP_BYTES_PER_ROW = (byte) 18;
 static byte MAP_BYTES_PER_CELL = (byte) 2;
 static byte MAP_HEIGHT = (byte) 10;
 static final String[] CAPTION_LAYOFF = {"好的我掏钱", "还是算了吧"};
 static final String[] CAPTION_CONFIRM = {"好吧我下来", "打死也不下"};
 static final String[] CAPTION_CALL = {"召唤小龙吧", "不花冤枉钱"};
 static final String[] BATTLE_CMDS = {"攻击", "技能", "防御", "物品", "逃跑"};

 static byte gameState;
 public static int screenWidth = 0x80;
 public static int screenHeight = 0xa0;
 public boolean needsRedraw = true;
 Image[][] backLayers = new Image[3][1];
 static ResourceLoader baseResources;
 byte lastMode;
 Image[] tileImages;
 static GameObject player;
 static Vector gameObjectList = new Vector();
 static Vector gameObjectList2 = new Vector();
 static GameObject[] activePlayers;
 static GameObject[] activeEnemys;
 byte bytesPerCell = 2;
 public static int gameMapMoveX;
 public static int gameMapMoveY;
 String[] messageLines;
 byte[] mapData;
 int mapWidth;
 int mapHeight;
 int tileWidth;
 int tileHeight;
 static boolean inputEnabled;
 int heroId;
 static Image hpImage;
 int frameCounter;
 String blank = new String(" ");
 int objectCounter;
 boolean heroOnMap;
 int playerX;
 int playerY;
 public static Random random = new Random();
 public static String[] itemNames;
 boolean scriptMoving;
 int coinCount = 0x1e;
 static int[] itemCounts;
 int[] levels = new int[3];
 static int[] attackPower = new int[3];
 static int[] defensePower = new int[3];
 static int[] magicPower = new int[3];
 static int[] maxHp = new int[3];
 int[] agility = new int[3];
 int[] hitPoints = new int[3];
 Menu infoPanel;
 Menu payMenu;
 Menu descendMenu;
 Menu summonMenu;
 Menu dialogPanel;
 Menu activeMenu;
 int messageTimeout;
 int currentLane;
 int stepCounter;
 int stepTotal;
 int activeIndex;
 static String[] dialogLines;
 String message;
 private static int labelIndex;
 private static Vector scriptLines;
 public static int[] counters = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
 public static int gameState2;
 public static String scriptName;
 public int[] activeIndexes;
 public int[] enemyTargets;
 public int[] playerOrder;
 public int[] enemyOrder;
 public int[] enemyKinds;
 public static int[] battleHp;
 public int[] enemyCharge;
 public Vector effects = new Vector();
 public boolean fadeIn;
 public boolean fadeOut;
 public int codeStart;
 public int enemyBonus;
 public boolean[] canAct;
 public SoundPlayer bgm;
 public boolean dataLoaded;
 byte battleCursor;
 
 private boolean canWalk(int loc)
 {
  try {
  	
   // The map data has a 4-byte header, then two bytes per cell. A first byte of zero, or any
   // negative byte in the cell, blocks the cell.
   if (mapData[loc * 2 + 4] == 0) {
    return false;
   } 
   else {
    for (int loc2 = 0; loc2 < bytesPerCell; loc2++) {
     if (mapData[loc * 2 + loc2 + 4] < 0) {
      return false;
     } 
    } 
    return true;
   }
  } 
  catch (Exception ee) {
   // Any exception, such as an index past the end of the map data, counts the cell as walkable.
   return true;
  } 
 } 


 private int tileIndex(int x, int y) {
 		// Row-major tile index. For example, with 16-pixel tiles and a mapWidth of 10, the point
 		// (40, 35) gives 2 * 10 + 2 = 22.
 		return (y / tileHeight) * mapWidth + x / tileWidth;
 }
 private static boolean overlapsView(GameObject o)
 {
  // The map offsets are zero or negative, so abs gives the view's top-left corner. Objects that
  // only touch the edge do not count.
  if (((o.posX + o.frameWidth) > Math.abs(gameMapMoveX)) && ((o.posY + o.frameHeight) > Math.abs(gameMapMoveY)) &&
(o.posX < (Math.abs(gameMapMoveX) + screenWidth)) &&
      (o.posY < (Math.abs(gameMapMoveY) + screenHeight))) {
   return true;
  } 
  return false;
 }

 

 
 /**
  * Direction codes: 1 up, 2 right, 3 down, 4 left. Returns true when the hero's centre is at or
  * past the screen middle on that side, and true for any other code.
  */
 private static boolean isOnSide ( int i) 
 {
  int x = (player.moveX  + player.frameWidth  / 2);
  int y = (player.moveY  + player.frameHeight / 2);
  int x2 = (screenWidth / 2) ;                
  int y2 = (screenHeight / 2) ;
  if (i == 2) {
   if (x < x2) {
    return false;
   } else {
    return true;
   }
  } else if (i == 4) {
   if (x > x2) {
    return false;
   } else {
    return true;
   }
  } else if (i == 3) {
   if (y < y2) {
    return false;
   } else {
    return true;
   }
  } else if (i == 1) {
   if (y > y2) {
    return false;
   } else {
    return true;
   }
  } else {
   return true;
  }
 }
 
 private GameObject findObject(int loc) 
 {
  try {
   int loc2;
   if ((loc2 = indexOfObject(loc)) < 0) {
    return null;
   } else {
    return (GameObject)GameCanvas.gameObjectList.elementAt(loc2);
   }
  } 
  catch (Exception ee) {
   return null;
  }
 } 
	private static int indexOfObject(int loc) {
		for (int i = 0; i < GameCanvas.gameObjectList.size(); i++) {
			if (((GameObject) GameCanvas.gameObjectList.elementAt(i)).group == loc)
				return i;
		} return -1;
	}
	// scrolls the map one step in the given direction; vertical moves use half the step
	private boolean tryScroll(int dir, int step) {
		int step2 = step;
		switch (dir) {
		case 1:
			// Vertical scrolling moves by half the step with integer division, so a step of 3
			// shifts by 1.
			if ((gameMapMoveY + step2 / 2) <= 0) {
				gameMapMoveY += step2 / 2;
				viewY += step2 / 2;
				return true;
			} 
			return false;
		case 2:
			// Same as requiring gameMapMoveX above screenWidth minus the map's pixel width. For
			// example, 128 - 20 * 16 gives a limit of -192.
			if ((gameMapMoveX - step) > (screenWidth - (mapWidth * tileWidth) - step)) {
				gameMapMoveX -= step;
				viewX -= step;
				return true;
			} 
			return false;
		case 3:
			if ((gameMapMoveY - step2 / 2) > (screenHeight - (mapHeight * tileHeight) - step2 / 2)) {
				gameMapMoveY -= step2 / 2;
				viewY -= step2 / 2;
				return true;
			} 
			return false;
		case 4:
			if ((gameMapMoveX + step) <= 0) {
				gameMapMoveX += step;
				viewX += step;
				return true;
			} 
			return false;
		default:
			// Unknown directions report success without moving anything.
			return true;
		}
	}

 private void moveHero(int dir)
 {    
  // The map only scrolls once the hero reaches the middle. Otherwise, or at the map edge, the hero
  // moves within the screen instead.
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
 
 private void showMessage(String s, int timeout)
 {
  // Remembered so the game can return to this state after the message.
  this.lastMode = GameCanvas.gameState;
  this.messageTimeout = timeout;
  // Text is wrapped to 40 pixels less than the screen width.
  GameCanvas.dialogLines = splitText(s, (screenWidth - 0x28));
  // Centred vertically at 17 pixels per line. For example, 3 lines on a 160-pixel screen gives y =
  // 54.
  this.dialogPanel =
      new Menu(null, dialogLines, 8, (GameCanvas.screenHeight -
      (GameCanvas.dialogLines.length * 0x11)) / 2,
      GameCanvas.dialogLines.length, 1, GameCanvas.screenWidth - 26);
  this.dialogPanel.active = false;
  GameCanvas.gameState = 14;
  GameCanvas.gameState2 = 4;
 } 
 
 private void beginEntry(int lane, int step)
 {
  this.currentLane = lane;      
  this.stepCounter = 0;
  int loc = this.findObject(this.activeIndex).moveStep;
  // The object with index 0 keeps its pose.
  if (this.activeIndex != 0) {
   this.findObject(this.activeIndex).pose = (byte)lane;
  } 
  // Number of frames for the move, counted from 0. For example, 2 tiles with a tileWidth of 16 and
  // a moveStep of 4 gives 2 * 4 - 1 = 7. A moveStep of 0 throws ArithmeticException.
  this.stepTotal = step * (this.tileWidth / loc) - 1;
  this.scriptMoving = true;
  GameCanvas.gameState2 = 4;
 } 
 
 private void openTradeMenu()
 {
  // Menus get a fresh array so the static captions are not shared with them.
  String[] s = new String[CAPTION_LAYOFF.length];
  for (int i = 0; i < CAPTION_LAYOFF.length; i++) {
   s[i] = CAPTION_LAYOFF[i];
  } 
  this.payMenu = new Menu(null, s, 0, 40, 2, 1, 75);
  GameCanvas.gameState = 122;
 } 
 
 private void openFleeMenu()
 {
  String[] s = new String[CAPTION_CONFIRM.length];
  for (int i = 0; i < CAPTION_CONFIRM.length; i++) {
   s[i] = CAPTION_CONFIRM[i];
  } 
  this.descendMenu = new Menu(null, s, 0, 40, 2, 1, 75);
  GameCanvas.gameState = 121;
 } 
 
 private void openSummonMenu()
 {
  String[] s = new String[CAPTION_CALL.length];
  for (int i = 0; i < CAPTION_CALL.length; i++) {
   s[i] = CAPTION_CALL[i];
  } 
  this.summonMenu = new Menu(null, s, 0, 40, 2, 1, 75);
  GameCanvas.gameState = 120;
 } 
 
 
 private void leaveScene(int cmd)
 {
  // Only 0 and 1 release scene resources. Any other value restores the scene and resumes state 11.
  if ((cmd != 0) && (cmd != 1)) {
   this.restoreScene();
   if (this.findObject(this.heroId).active) {
    this.findObject(this.heroId).setPose(this.player.pose);
   } 
   GameCanvas.gameState2 = 5;
   GameCanvas.gameState = 11;
   return;
  } 
  this.blank = " ";
  this.tileImages = null;
  this.messageLines = null;
  this.infoPanel = null;   
  this.payMenu = null;   
  this.descendMenu = null;
  this.summonMenu = null;
  this.message = null;
  GameCanvas.sprite = null; 
  GameCanvas.clearImageCache();
  this.mapData = null;
  GameCanvas.scriptLines.removeAllElements();
  GameCanvas.labelIndex = -1; 
  System.gc();
  // 0 also stops the music and goes back to the title. 1 keeps dataLoaded true.
  if (cmd == 0) {
   if (this.bgm != null) {
    this.bgm.stop();
   }
   this.dataLoaded = false;
   this.returnToTitle();      
  } 
  else {
   this.dataLoaded = true;
  } 
 } 
 private void addCoins(int coins, boolean isDisplay)
 {
  this.coinCount += coins;
  if (isDisplay) {
   this.showMessage("得到：" + String.valueOf(coins) + "金币",
       800);
  } 
 } 
 
 private void spawnOffset(int index, int pose, int x, int y, int dx, int dy, String path)
 {
  GameObject o;
  (o = this.createObject(index, pose, x, y, false, false, path, null)).posX = o.posX + dx;
  o.posY += dy;
  o.freeMove = true;
 } 
 
 
 private GameObject createObject(int index, int pose,
     int x, int y, boolean isNPC, boolean canMove, String path, String pathSrc)
 {
  // Incremented before construction, so the first object gets id 1.
  this.objectCounter++;
  GameCanvas.gameState2 = 4;
  GameObject o;
  (o = new GameObject(index, this.objectCounter)).setPose(pose);
  o.enabled = true;
  o.awake = isNPC;
  o.active = canMove;
  o.altPath= path;
  o.tag = pathSrc;
  o.posX = x * this.tileWidth;
  o.posY = y * this.tileHeight;
  // keep new objects from being placed on top of the hero
  if (this.heroOnMap && (o.containsPoint(this.playerX + this.player.hitOffsetX, this.playerY + this.player.hitOffsetY)
   || o.containsPoint(this.playerX + this.player.hitOffsetX,
      this.playerY + this.player.hitOffsetY + this.player.hitHeight) ||o.containsPoint(
      (this.playerX + this.player.hitOffsetX + this.player.hitWidth),
      (this.playerY + this.player.hitOffsetY + this.player.hitHeight))
   || o.containsPoint(this.playerX + this.player.hitOffsetX + this.player.hitWidth,
       this.playerY + this.player.hitOffsetY))) {
   // The object is first pushed one tile down. If that spot is not placeable, it goes to one tile
   // above its original row.
   o.posY += this.tileHeight;
   if (!isPlaceable(o)) {
    o.posY -= this.tileHeight * 2;
   } 
   else if (!isPlaceable(o)) {
    o.posX += this.tileWidth;
   } 
   else if (!isPlaceable(o)) {
    o.posX -= this.tileWidth * 2;
   } 
  } 
  // Only the first NPC of index 1 or 2 sets its flag. Later ones leave the counter unchanged.
  if (isNPC) { 
  if (index == 1) {
        if (this.getCounter("R1") == 0) {
         this.setCounter("R1", 1);
        } 
       } 
       else if (index == 2) {
        if (this.getCounter("R2") == 0) {
         this.setCounter("R2", 1);
        }
       }
  } 
  o.setPose(pose);
  GameCanvas.gameObjectList.addElement(o);  
  // Awake objects also join gameObjectList2, which startBattle uses as the party.
  if (o.awake) {
   GameCanvas.gameObjectList2.addElement(o);
  } 
  GameCanvas.gameState2 = 3;
  return o;
 } 
 
 
 
 private void startBattle()
 {
  GameCanvas.gameState = 19;
  GameCanvas.gameState2 = 5;
  GameCanvas.scriptLines.removeAllElements();
  this.effects.removeAllElements();
  try {
   if (GameCanvas.hpImage == null) {
    GameCanvas.hpImage = GameCanvas.baseResources.loadImage("/hp.i");
   }
  } 
  catch (Exception ee) {
  } 
  this.battleCursor = -1;
  GameObject o;
  int loc = 0;
  if (((o = this.findObject(this.heroId)) != null) && this.busy ){
   // A scripted battle has enemyBonus + 3 enemies. The first copies the hero object's kind and the
   // rest use enemyKinds[0].
   int last = -1 * (this.enemyBonus + 3);      
   GameCanvas.activeEnemys = new GameObject[-1 * last];
   // Enemy ids run -1, -2 and so on, which keeps them apart from positive object ids.
   for (int loc2 = -1; loc2 >= last; loc2--) {
    if (loc2 == -1) {      
     GameCanvas.activeEnemys[loc] = new GameObject(o.kind, loc2);
     loc++;
    } else {        
     GameCanvas.activeEnemys[loc] = new GameObject(this.enemyKinds[0], loc2);
     loc++;
    } 
   } 
  } else {        
   int last;
   // The remainder is -2 to 2, so abs gives 0 to 2. A count of 1 is raised to 3, so random battles
   // always have 2 or 3 enemies.
   if ((last = -1 * (Math.abs(GameCanvas.random.nextInt() % 3) + 1)) == -1) {
    last = -3;
   } 
   GameCanvas.activeEnemys = new GameObject[-1 * last];
   for (int loc2 = -1; loc2 >= last; loc2--) {
    int loc3 = Math.abs(GameCanvas.random.nextInt() % this.enemyKinds.length);
    GameCanvas.activeEnemys[loc] = new GameObject(this.enemyKinds[loc3], loc2);
    loc++;
   } 
  } 
   int size = GameCanvas.gameObjectList2.size();
   this.activeIndexes = new int[size];
   GameCanvas.activePlayers = new GameObject[size];
   this.enemyTargets = new int[GameCanvas.activeEnemys.length];

   GameCanvas.battleHp = new int[3];
   this.canAct = new boolean[3];
   
   for (int loc2 = 0; loc2 < 3; loc2++) {
	    // Battles start at two thirds of max HP, for example 100 gives 66.
	    GameCanvas.battleHp[loc2] = (GameCanvas.maxHp[loc2] * 2 / 3);    
	    this.canAct[loc2] = true;
   }
   
   // Slot i gets the party member whose kind equals i. If there is none, it falls back to list
   // position i.
   for (int loc2 = 0; loc2 < size; loc2++) {
    int loc3 = loc2;
    for (int loc4 = 0; loc4 < size ; loc4++) {
     if (loc2 == ((GameObject)GameCanvas.gameObjectList2.elementAt(loc4)).kind) {
      loc3 = loc4;
      break;
     } 
    } 
    GameCanvas.activePlayers[loc2] = (GameObject)GameCanvas.gameObjectList2.elementAt(loc3);
    this.activeIndexes[loc2] = -1;
    GameCanvas.activePlayers[loc2].bubbleVisible = false;
   } 
   this.enemyCharge = new int[GameCanvas.activeEnemys.length];
   for (int loc2 = 0; loc2 < GameCanvas.activeEnemys.length; loc2++) {
    this.enemyTargets[loc2] = -1;
    this.enemyCharge[loc2] = 0;
    GameCanvas.activeEnemys[loc2].bubbleVisible = false;
   } 
   // turn order lists: first entry holds the count, the rest the indexes
   this.playerOrder = new int[(size + 1)]; 
   for (int loc2 = 0; loc2 < this.playerOrder.length; loc2++) {
    if (loc2 == 0) {
     this.playerOrder[loc2] = size;
    } 
    else {
     this.playerOrder[loc2] = (loc2 - 1);
    } 
   } 
   this.enemyOrder = new int[(GameCanvas.activeEnemys.length + 1)];
   for (int loc2 = 0; loc2 < this.enemyOrder.length; loc2++) {
    if (loc2 == 0) {
     this.enemyOrder[loc2] = GameCanvas.activeEnemys.length;
    } 
    else {
     this.enemyOrder[loc2] = (loc2 - 1);
    } 
   } 
   this.resetBattleState();
   this.enterMode(-1);
 } 
 
 private void initFightMenu()
 {
  this.activeMenu = new Menu(splitImage(GameCanvas.baseResources.loadImage("/fight.i"), 16, 15, -1),
      20, GameCanvas.screenHeight - 34, 1, 5);
  this.activeMenu.descriptions = BATTLE_CMDS;
  this.activeMenu.cellWidth = 20;  
  this.activeMenu.cellHeight = 20;    
  this.activeMenu.cellSelectedVisible = true;
  this.activeMenu.centerHorizontally();
  this.activeMenu.active = true;
 } 
 
 private void removeObject(int index)
 {
  // heroId is cleared even when no object with this index exists.
  this.heroId = -1;
  int loc;
  if ((loc = indexOfObject(index)) < 0) {
   return;
  } 
  GameCanvas.gameObjectList.removeElementAt(loc);
 } 
 private void addItem(int index, boolean isShow)
 {
  // Out-of-range indexes are ignored with no message.
  if ((index < 0) || (index >= GameCanvas.itemCounts.length)) {
   return;
  }
  GameCanvas.itemCounts[index]++;  
  if (isShow) {
   this.showMessage("得到：" + GameCanvas.itemNames[index] , 1000);
  } 
 } 
 private void applyEffect(int index, int type, int calculation, int amount)
 {
  if ((type < 0) || (type >= GameCanvas.itemCounts.length)) {
   return;
  }  
  // Effects need the level given by getCachedLevel(type, 4). Lower levels are ignored.
  if (this.levels[index] < getCachedLevel(type, 4)) {
   return;
  } 
  switch (calculation) {
  // Calculations 0 and 3 both add to hit points. Unknown values change nothing.
  case 0:    
  case 3:    
   this.hitPoints[index] += (amount * getCachedLevel(type, 8));    
   break;
  case 1:    
   GameCanvas.attackPower[index] += (amount * getCachedLevel(type, 5));    
   break;
  case 2:    
   this.agility[index] += (amount * getCachedLevel(type, 7));  
   GameCanvas.defensePower[index] += (amount * getCachedLevel(type, 6));  
   break;
  case 4:    
   GameCanvas.magicPower[index] += (amount * getCachedLevel(type, 9));    
   break;
  } 
 } 
 
 private void loadScene(String text)
 {
  GameCanvas.gameState = 9;
  GameCanvas.inputEnabled = false;
  if (this.player != null) {
   this.player.action = 7;
  } 
  this.message = text;
  this.frameCounter = 0;
  int loc = Math.abs(random.nextInt() % 3);
  // Picks one of /r0.i, /r1.i or /r2.i. The image is cut into six equal-width frames.
  Image backImage = GameCanvas.baseResources.loadImage("/r" + loc + ".i");    
  this.backLayers[0] = splitImage(backImage, (backImage.getWidth() / 6),
      backImage.getHeight(), -1);
  this.fadeIn = false;  
  this.fadeOut = false;      
  this.needsRedraw = true;
 } 
 
 private void startSession()
 {
  GameCanvas.scriptLines = new Vector();
  // Counters are zeroed before the script runs so a new session starts clean.
  for (int loc = 0; loc < GameCanvas.counters.length; loc++) {
   GameCanvas.counters[loc] = 0;
  } 
  this.loadScript(GameCanvas.baseResources, "/var.s");
  GameCanvas.gameState2 = 3;
  // Runs the script synchronously. It never returns unless the script sets gameState2 to 5.
  while (GameCanvas.gameState2 != 5) {
   this.runScriptStep();
  } 
 } 
 
 private boolean loadScript(ResourceLoader cResource, String name)
 {
  this.codeStart = 0;
  if (cResource.indexOf(name) < 0) {
   cResource = GameCanvas.baseResources;
  } 
  GameCanvas.gameState2 = 4;  
  if (name == null) {
   return false;
  } 
  if (name.trim().length() <= 0) {
   return false;
  } 
  GameCanvas.scriptName = name; 
  // The extra '\r' makes sure the last line is also split off.
  String scriptContent = cResource.loadString(name) + '\r';    
  int lineNumber = 0;
  GameCanvas.labelIndex = 0;
  GameCanvas.scriptLines.removeAllElements();
  for (int loc3 = 0; loc3 < scriptContent.length(); loc3++) {        
   if (scriptContent.charAt(loc3) == '\r') { 
    String rawLine = new String(scriptContent.substring(lineNumber, loc3).trim());
    // The next substring starts at this '\r'. trim removes it and any '\n' from CRLF text.
    lineNumber = loc3;  
   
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
  // With no code line found, codeStart points past the last line.
  if (this.codeStart == 0) {
   this.codeStart = GameCanvas.scriptLines.size();
  } 
  GameCanvas.gameState2 = 3;
  return true;  
 } 
 
 
 private void setCounter(String label, int value)
 {
  GameCanvas.counters[indexOfCounter(label)] = value;
 } 
 
 }
