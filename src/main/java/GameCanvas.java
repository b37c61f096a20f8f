/*
 * Runs a turn-based tactics game on a staggered tile map, where odd rows sit half a tile to the
 * right and rows are half a tile apart. run() loops on its own thread: each pass it requests a
 * repaint, sleeps frameDelay milliseconds, and while mode is 0 does the loading work chosen by
 * startupState. paint draws the screen picked by mode, and in battle drawStateOverlay advances the
 * byte state machine once per frame. keyPressed reads the same mode, screenMode and state fields
 * to route input, so drawing and input share all game state and stay in step only through these
 * fields. Movement and enemy moves build a diamond of cells (reachable) and a bordered grid
 * (pathGrid) around a unit and walk greedily through them, and cutscenes run from a Vector of
 * command strings consumed by processScript.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas is also the Runnable for the game loop, but run only repaints, sleeps and loads; the
 * per-frame game rules live in paint and the methods it calls.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
	/**
	 * Order matters: keyPressed in mode 3 maps menuSelection 0 to 5 onto new campaign, continue
	 * (only when hasSave), menu pages 1, 2 and 3, and the exit prompt, and drawMainMenu greys
	 * entry 1 when there is no save.
	 */
	private static final String[] menuItemsMain;
	/**
	 * handleOptionKey maps index 0 to resume, 1 and 2 to menu pages 1 and 2, and 3 to the battle
	 * exit prompt.
	 */
	private static final String[] menuItemsPause;

	//    图标
	public SpriteSheet petEffect;
	//    覆盖
	public SpriteSheet trapOverlay;
	//    游戏场景
	public byte state;

	//    信息显示
	private byte messageTimer;
	/**
	 * Written only by showMessage, which also restarts messageTimer and messageTick, so a new
	 * message replaces one still on screen.
	 */
	private String message;
	/**
	 * Counts banner frames. The box opens while messageTimer goes 10, 6, 2, the text appears from
	 * the fourth frame, and bannerVisible turns off on the frame drawn with messageTick 8, nine
	 * frames in all.
	 */
	private byte messageTick;

	//    页面颜色
	public static boolean fadeIn;
	/**
	 * Colour for the fade polygon. Only the alpha byte changes, in steps of 0x22 between 0x00 and
	 * 0xEE, so the overlay stays black; as an int 0xEE000000 is negative, which the masks in
	 * fillFade handle.
	 */
	public static int fadeAlpha;
	/**
	 * Set by setFade; fadeDone turns true on the frame fillFade reports the fade complete.
	 */
	public static boolean fadeActive;
	/**
	 * Four cell lists from buildPathFan, one for each direction 0 to 3, searched in that order by
	 * findEnemyInRange.
	 */
	public byte[][][] attackReach;

	/**
	 * Frame counter for states 19 and 20 and for cutscene steps; setState, defeatUnit and
	 * processScript reset it to 0.
	 */
	private byte stateTimer;
	/**
	 * Decides where the right soft key goes from menu pages and the exit prompt: back to mode 2
	 * when they were opened in battle, to mode 3 from the main menu.
	 */
	private boolean inBattle;
	private byte sheetRows;
	/**
	 * Tile images, one array of tileWidth * tileHeight 4444 ARGB shorts per tileset frame, picked
	 * through tileObjectMap.
	 */
	public short[][] spriteFrames;
	private byte sheetCols;
	//    阻挡块
	public boolean[] blocked;
	/**
	 * Per object type, read by readObjectDef: pixels, draw offsets, the blocking mask and the
	 * mask's width and height in cells.
	 */
	private short[][] objectPixels;
	private byte[] objectOffsetX;
	private byte[] objectOffsetY;
	private byte[][] objectMasks;
	/**
	 * Object type per cell, indexed row * mapWidth + col, or -128 for none; drawMap draws that
	 * object and raises anything else on the cell by objectAnchorY.
	 */
	public byte[] objectIds;

	private int[] objectHeights;
	/**
	 * Pixels by which units, highlights, traps and the pointer are raised when drawn on a cell
	 * holding this object type.
	 */
	public byte[] objectAnchorY;
	/**
	 * Number of down-right (pushY) and down-left (pushX) steps from the placed cell to the corner
	 * where the blocking mask starts.
	 */
	private byte[] objectPushX;
	private byte[] objectPushY;
	private byte[] objectTileHeight;
	private byte[] objectTileWidth;
	private int[] objectWidths;
	/**
	 * viewHeight sets how many rows drawMap covers and viewWidth the horizontal centre used by
	 * centerCameraOn; setViewport writes both.
	 */
	public int viewHeight;
	public int viewWidth;
	/**
	 * Pixel offset added to every cell position; negative values scroll the map left or up, and
	 * drawMap derives its first visible column and row from them.
	 */
	public int cameraX;
	public int cameraY;
	/**
	 * True once the current fade has finished; keyPressed checks it with keyLatched to ignore keys
	 * during a fade.
	 */
	private static boolean fadeDone;

	/**
	 * Selects the screen drawn by paint and the key branch in keyPressed; the values are listed
	 * above keyPressed.
	 */
	public  static byte mode;
	/**
	 * Cursor cell. moveCursor moves it and centres the camera on it, and drawPointer draws it on
	 * frames where showCursor is set.
	 */
	public int cursorCol;
	public int cursorRow;
	/**
	 * range * range cells from buildRange in row-major order, null where the ring steps could not
	 * reach. Each index maps onto pathGrid after a one-cell shift, as computePath describes.
	 */
	public byte[][] reachable;
	/**
	 * Indexed [col][row]; 1 marks a cell drawn with the range sprite on frames where
	 * showAttackRange is set. buildAttackRange and buildAttackReach clear and refill it.
	 */
	public byte[][] highlight;
	private Image background;
	public static boolean directionalControl;
	/**
	 * Last command run by processScript; updateCutscene waits on it before the next command runs.
	 */
	private byte lastCommand;
	/**
	 * Enemy whose action is being played during the enemy phase.
	 */
	public Unit selectedUnit;
	/**
	 * Ally taking its turn in the player phase, or the speaker or actor in scripts. selectNextAlly
	 * reads it, so it must be set before that runs.
	 */
	public Unit currentUnit;
	/**
	 * Unit whose stats drawHud shows; null hides the panel, and most states clear it every frame.
	 */
	public Unit focusUnit;
	/**
	 * Frames each splash image stays up; 70 frames at a 30 ms sleep is a little over two seconds,
	 * unless a key skips ahead.
	 */
	private int[] splashFrames;
	public static DirectGraphics directGraphics;
	boolean textDone;
	boolean hasSpeaker;
	/**
	 * Index into scriptPages of the page being shown; pageCount holds the page total.
	 */
	private byte pageIndex;
	private boolean dialogActive;
	private byte pageCount;
	/**
	 * Characters per dialog chunk; drawDialogText wraps each chunk at half this, so 18 gives two
	 * lines of 9.
	 */
	byte charsPerPage;
	/**
	 * Kind of the speaking unit, parsed from the text before ':' and passed to unitName.
	 */
	byte speakerId;
	String currentText;
	/**
	 * Pending script commands and their arguments, taken from the front by processScript and ended
	 * by the -111 that buildScript appends.
	 */
	private Vector script;
	/**
	 * Array built for a chapter by loadScriptChapter and copied into script by buildScript.
	 */
	private Object[] scriptEntries;
	private String[] scriptPages;
	/**
	 * Enemy units in spawn order; turnIndex walks this list during the enemy phase.
	 */
	public Vector units;
	/**
	 * Set by findPathToCell so the first findPathStep records its chosen grid cell in blockedCol
	 * and blockedRow. If that attempt fails, pathRetry makes the second attempt give that cell the
	 * worst cost once, so the walk starts another way.
	 */
	private boolean pathRecording;
	private byte blockedCol;
	private byte blockedRow;
	/**
	 * While true, drawScreen shows the pause menu and keys go to handleOptionKey; hideNotify sets
	 * it in mode 2 and run clears it in mode 0.
	 */
	public static boolean paused;
	/**
	 * Runs 0 to 4; advanceChapter goes to the epilogue after chapter 4.
	 */
	public byte chapter; //章节
	/**
	 * Sub-screen while mode is 2: 3 dialog text, 4 battle map, 6 level-up count, 14 fade before
	 * the opening dialog.
	 */
	public static byte screenMode;
	/**
	 * Per tile type from the tileset: tileBlockTable marks types that block, tileObjectMap picks
	 * the spriteFrames image, and tileTypeCount is the number of frames, the valid range for
	 * terrain values.
	 */
	private boolean[] tileBlockTable;
	private byte[] tileObjectMap;
	private byte tileTypeCount;
	/**
	 * First of the seven lines shown on the help or about page; handleMenuKey keeps it at most
	 * creditsLines - 7.
	 */
	private byte creditsScroll;
	private byte creditsLines;
	/**
	 * While true, drawScreen skips its own map draw, because states 14 and 15 draw the map
	 * themselves after the fade.
	 */
	public boolean attackRender;
	private Image[] sheetImages;
	/**
	 * One-shot flag: startCapture and startDamageEffect set it, and state 15 springs the trap once
	 * when it sees it.
	 */
	public boolean pendingEffect;
	/**
	 * Keeps drawMessageBanner drawing until the banner's nine frames are over.
	 */
	private boolean bannerVisible;
	/**
	 * Set when runAttackSequence finds a path to a cell beside an ally; state 12 then attacks
	 * enemyTarget once the walk ends.
	 */
	private boolean attackAfterMove;
	/**
	 * While true, the battle screen runs updateCutscene instead of the state overlay and
	 * handleNavKey drops keys; exitScene clears it.
	 */
	public static boolean dialogMode;
	public boolean fogOn;
	/**
	 * When true, the next updateCamera jumps to the camera saved by centerCameraOn and clears the
	 * flag instead of updating units; state 14 and command -109 wait while it is set.
	 */
	public boolean cameraSnap;
	/**
	 * Leaves out the ground tiles and object images in drawMap, so units and effects show on black
	 * while states 14 and 15 play.
	 */
	public boolean dimScreen;
	/**
	 * Set by drawLetterbox; drawMap leaves out the rows under the bars and clears it after each
	 * draw.
	 */
	public boolean letterboxed;
	/**
	 * True when the save store holds record "0"; it enables the continue entry and the overwrite
	 * prompt before a new game.
	 */
	private boolean hasSave;
	/**
	 * Set when a trap kills an enemy during the enemy phase, so continueTurn goes on with the next
	 * enemy rather than the next ally.
	 */
	private boolean awaitingNext;
	/**
	 * Stored inverted: key "close" in store "vibra" holds "1" when vibration is off. run reads it
	 * at startup and handleMenuKey writes it.
	 */
	public static boolean vibrationOn;
	/**
	 * Per tile type; 1 marks a cell that stepFrom hops over through findSafeStep.
	 */
	private byte[] tileSlope;
	public static int loadingBarWidth;
	/**
	 * Work for run while mode is 0: 0 or 6 startup loading, 2 load a new chapter, 4 load the saved
	 * chapter, 5 return to the menu. advanceStartup then picks the next mode.
	 */
	private static byte startupState;

	//    地图
	public boolean mapLoaded = false;

	/**
	 * Set to null after the last splash so the images can be collected.
	 */
	private Image[] splashImages;
	private byte splashIndex;
	private byte splashTick;
	/**
	 * Tile type per cell, indexed row * mapWidth + col; values below 0 or at least tileTypeCount
	 * mean there is no ground.
	 */
	public byte[] terrain;
	public byte mapHeight;
	public byte mapWidth;

	/**
	 * 1 help, 2 settings, 3 about; set by openMenuPage.
	 */
	private byte menuPage;
	private byte menuSelection;
	/**
	 * setPendingState sets it to 24, so drawUnitMenu draws the four buttons 24 pixels toward the
	 * unit for one frame before resetting it, a small slide-in.
	 */
	private static byte shakeOffset;
	private byte optionSelection;
	/**
	 * Camera target stored by centerCameraOn and applied when cameraSnap is set.
	 */
	private int savedCameraX;
	private int savedCameraY;
	/**
	 * pressBlink flips every 8 frames to flash the title prompt.
	 */
	private boolean pressBlink;
	private byte blinkTick;
	/**
	 * Static, so it outlives one map. Keyed by the unit's spawn index as a string, the same byte
	 * held in objectGrid; updateCamera updates every unit registered here each frame.
	 */
	public static Hashtable unitRegistry = new Hashtable();
	/**
	 * Allies kept by keepAllies across a map change, keyed by kind as a string ("-2" or "-6").
	 */
	private Hashtable unitsByKind;

	/**
	 * Route found by findPathToCell: map cells as byte[2], first step first, handed to
	 * Unit.setPath.
	 */
	public Vector path;
	/**
	 * (range + 2) squared cells from buildRange, used as the search grid by computePath.
	 */
	public byte[][] pathGrid;
	/**
	 * True while the pet effect flies in; cleared on the frame its damage is dealt.
	 */
	public boolean damageFloating;
	public int damageBaseX;
	public byte effectType;
	public int effectX;
	public int effectY;
	/**
	 * Bob offset 0 to 4 for the pointer arrow, one step per drawn frame.
	 */
	private byte pointerFrame;
	/**
	 * State (0 or 1) that the action menu's return goes back to.
	 */
	public byte previousState;
	/**
	 * State saved by openRangeSelection; the right soft key in range selection returns to it.
	 */
	public byte savedState;
	/**
	 * Position before the last move, restored when the player picks return in state 1.
	 */
	public int moveOriginX;
	public int moveOriginY;
	public byte moveOriginCol;
	public byte moveOriginRow;
	private byte savedFacing;
	/**
	 * Stops a key from starting the same fade or action twice; openStory clears it.
	 */
	private boolean keyLatched;
	/**
	 * How drawPointer draws the cell marker: 0 and 3 the cursor tile sprite, 1 a trap sprite
	 * preview.
	 */
	public byte pointerMode;
	/**
	 * Range used by the last openRangeSelection, taken from unit.speed.
	 */
	public byte attackRange;
	/**
	 * Interface sprites loaded by loadSprites from "/i.pxl" for i 0 to 8 except 2, which stays
	 * null. drawSprite uses 0 and 5 for the soft keys, 1 for the cursor tile, 4 for highlighted
	 * cells, 6 behind menu labels, 7 for traps and 8 for the pointer arrow.
	 */
	public static short[][] sheetPixels;
	public static short[] sheetHeights;
	public static short[] sheetWidths;
	/**
	 * Spawn index of the unit drawn on each cell, indexed row * mapWidth + col, or -128 when
	 * empty; drawMap draws that unit and cellBlocked counts the cell as occupied.
	 */
	public byte[] objectGrid;
	/**
	 * Ally that an enemy is attacking or walking toward; also the target of script command 8.
	 */
	private Unit enemyTarget;
	/**
	 * Next position in allyUnits during the player phase or in units during the enemy phase;
	 * setState and startTurnSequence reset it to 0.
	 */
	private byte turnIndex;
	/**
	 * Unit drawn on cell (effectCol, effectRow) with the given pixel offsets during drawMap, when
	 * set.
	 */
	public Unit effectUnit;
	public byte effectOffsetX;
	public byte effectOffsetY;
	public byte effectCol;
	public byte effectRow;
	/**
	 * Target of the current ally's attack; defeatUnit also sets it to the falling unit.
	 */
	private Unit enemyUnit;
	/**
	 * Player units in spawn order; spawnUnit puts the units of sheet indexes 2 and 11 here.
	 */
	public Vector allyUnits;
	private boolean running;
	/**
	 * Fixed at 128 by the constructor; the layouts here are sized for that.
	 */
	public static int screenHeight;
	public static int screenWidth;
	private boolean pathRetry;
	/**
	 * One-frame flags: drawStateOverlay sets them and drawMap clears them after drawing.
	 */
	public boolean showAttackRange;
	public boolean showCursor;
	/**
	 * Milliseconds run sleeps between repaints.
	 */
	private byte frameDelay;
	public byte tileHeight;
	public byte tileWidth;
	/**
	 * Frames the state-13 label has been shown; the enemy turn moves on at 15.
	 */
	private byte effectTicks;
	/**
	 * Box animation for drawAttackBanner and the defeat and victory boxes; setState starts it at
	 * 20, and shakeCount counts the frames the label stays.
	 */
	private int shakeTimer;
	private byte shakeCount;
	/**
	 * Keeps processScript from being entered again while a command is being set up.
	 */
	private boolean scriptBusy;
	/**
	 * Trap type copied from the caught unit by startCapture; trapSprung decides what it does.
	 */
	public byte triggerKind;
	/**
	 * Trap marks indexed [col][row]. placeTrap stores the ally's trapSlot, and tryMoveUnit refuses
	 * cells holding one.
	 */
	public byte[][] trapGrid;
	/**
	 * Lines shown at once on the help and about pages.
	 */
	private static byte creditsVisibleLines;

	static
	{
		// Both control settings start on; during startup run overwrites them with the stored
		// settings.
		menuItemsMain = new String[]{"  新游戏", "继续游戏", "    帮助", "    设置", "    关于", "退出游戏"};
		menuItemsPause = new String[]{"继续游戏", "    帮助", "    设置", "结束任务"};
		vibrationOn = true;
		directionalControl = true;
		creditsVisibleLines = 7;
		loadingBarWidth = 100;
	}

	/**
	 * The splash images load here, before run starts its loop. If loading throws, mode stays 0, so
	 * run skips the splash and does the startup loading at once.
	 */
	public GameCanvas()
	{
		awaitingNext = false;
		scriptPages = null;
		charsPerPage = 18;
		speakerId = 0;
		running = true;
		frameDelay = 30;
		splashIndex = 0;
		splashTick = 0;
		// The layout uses a fixed 128 by 128 screen; only the splash screen asks the canvas for
		// its size.
		screenWidth = 128;
		screenHeight = 128;

		try
		{
			splashImages = new Image[]{Image.createImage("/l0p"), Image.createImage("/l2p")};
			splashFrames = new int[]{70, 70};
			mode = 1;
		}
		catch (Exception e)
		{
		}
	}

	private Unit createUnit(SpriteSheet sheet, byte groupId, byte team, int level, boolean finished, int col, int row)
	{
		// Places a new unit on (col, row) with its sprite and starting level; resetPosition comes
		// last so the pixel position follows the given cell.
		Unit unit = new Unit(this, groupId, team);
		unit.sprite = sheet;
		unit.initLevel((byte) level, finished);
		unit.column = col;
		unit.row = row;
		unit.resetPosition();
		return unit;
	}

	private void restoreFocus()
	{
		// Used by script commands: back to the battle screen with the HUD on the acting unit.
		screenMode = 4;
		focusUnit = currentUnit;
	}

	private void setState(byte nextState)
	{
		// Enters a new battle state. The turn index goes back to 0 so the next phase starts at its
		// first unit, and the banner animation restarts for states 17 and 18.
		turnIndex = 0;
		screenMode = 4;
		shakeTimer = 20;
		shakeCount = 0;
		state = nextState;
		stateTimer = 0;
		setViewport(0, 0, screenWidth, screenHeight);
		focusUnit = null;
	}

	private void showMessage(String text)
	{
		// Restarts the banner from its first frame; drawMessageBanner animates it.
		bannerVisible = true;
		messageTick = 0;
		message = text;
		messageTimer = 10;
	}

	private void setFade(boolean in)
	{
		// true darkens to black over seven frames (alpha 0x00 to 0xCC drawn, then solid black from
		// 0xEE); false lightens from alpha 0xEE to 0x44 over six frames, after which fillFade
		// draws nothing and reports done.
		fadeIn = in;
		fadeAlpha = in ? 0 : 0xEE000000;
		fadeActive = true;
		fadeDone = false;
	}

	private void attackTarget(boolean melee)
	{
		// Confirms an attack in state 7 on whatever unit stands under the cursor: an enemy or,
		// with pet 2, another ally (see findUnitAt). findEnemyInRange placed the cursor on a unit
		// in reach.
		enemyUnit = findUnitAt((byte) cursorCol, (byte) cursorRow);
		if (enemyUnit != null)
		{
			beginMeleeAttack();
			return;
		}
		showMessage("不能攻击!");
	}

	/**
	 * ★ 攻击光标所在位置的角色
	 */
	private void attackUnderCursor()
	{
		// Pet attack from state -3: the cursor must be inside reachable and on a unit. State 14
		// then fades, flies the effect in and deals the damage, and startDamageEffect spends the
		// mana.
		if (indexOfCell(reachable, (byte) cursorCol, (byte) cursorRow) >= 0)
		{
			enemyUnit = findUnitAt((byte) cursorCol, (byte) cursorRow);
			if (enemyUnit != null)
			{
				state = 14;
				setViewport(0, 0, screenWidth, screenHeight);
				enemyUnit.place(false);
				startDamageEffect(currentUnit.pet);
				currentUnit.pause();
			}
			else
			{
				showMessage("不能攻击!");
			}
			return;
		}
		showMessage("不能攻击!");
	}

	/**
	 * ★ 遍历所有攻击范围查找是否有敌人没有找到则返回
	 */
	private void findEnemyInRange()
	{
		// Refills attackReach and highlight from the unit's reserve; a reserve of 0 reaches only
		// the next cell in each direction.
		buildAttackReach(currentUnit);

		Unit pTarget = null;
		boolean found = false;
		
		// The labelled break leaves both loops at the first enemy found, so direction 0 wins over
		// 1 to 3 and earlier entries of units win within a direction.
		search:
		for (int i = 0; i < 4; i++)
		{
	        for (int j = 0; j < units.size(); j++)
	        {
	            pTarget = (Unit)units.elementAt(j);
	            if (indexOfCell(attackReach[i], (byte)pTarget.column, (byte)pTarget.row) >= 0)
                {
	                found = true;
                    break search;
                }             
	        }
		}
		
		// On a hit the cursor and HUD jump to that enemy and state 7 waits for the 5 key;
		// otherwise the message shows and the state stays 4.
		if(found)
        {
        	state = 7;
        	cursorCol = pTarget.column;
        	cursorRow = pTarget.row;
            focusUnit = pTarget;
        }
        else
        {	        
	        showMessage("没有敌人在攻击区域!");
        }	
	}

	private void startCapture(Unit unit)
	{
		// State 15 darkens the screen and then springs the trap held by this unit.
		state = 15;
		triggerKind = unit.trap;
		pendingEffect = true;
		setFade(true);
	}

	private void buildAttackReach(Unit unit)
	{
		// With reserve 0 each direction gives only the adjacent cell; otherwise each gives the
		// cells two and three steps out (see buildPathFan).
		byte col = (byte) unit.column;
		byte row = (byte) unit.row;
		byte steps = unit.reserve;
		
		for (int i = 0; i < this.mapWidth; i++)
		{
			for (int j = 0; j < this.mapHeight; j++)
			{
				highlight[i][j] = 0;
			}
		}	    

		// A new array each time, so earlier references to attackReach keep the old lists.
		attackReach = new byte[4][][];
		attackReach[0] = buildPathFan(col, row, (byte)0, steps);    
		attackReach[1] = buildPathFan(col, row, (byte)1, steps);  
		attackReach[2] = buildPathFan(col, row, (byte)2, steps);    
		attackReach[3] = buildPathFan(col, row, (byte)3, steps); 
	}

	/**
	 * Fills reachable with the diamond for range and marks its cells that are neither blocked nor
	 * occupied in highlight; the unit's own cell is always marked. pathGrid is built two
	 * wider so computePath has a one-cell border around the diamond. Also moves the cursor onto
	 * the unit.
	 */
	private void buildAttackRange(Unit unit, byte range)
	{
		for (int i = 0; i < mapWidth; i++)
		{
			for (int j = 0; j < mapHeight; j++)
			{
				highlight[i][j] = 0;
			}
		}
	
		cursorCol = unit.column;
		cursorRow = unit.row;
	
		reachable = null;
    
	    reachable = buildRange(unit, range);

		// k covers every slot of reachable; cells with a unit on them (checkUnit true) are left
		// unmarked.
		int k = range * range;	
		for (int i = 0; i < k; i++)
		{
			byte[] index = this.reachable[i];
	        if(index != null)
	        {  
	            if (!cellBlocked(index[0], index[1], true, false))
                {		
                    highlight[index[0]][index[1]] = 1;
                }
	        }
		}
		
	    // The unit's own cell is occupied, so the loop never marks it; it is marked here so the
	    // unit can stay where it is.
	    if (this.highlight[unit.column][unit.row] != 1)
	    {
	        this.highlight[unit.column][unit.row] = 1;
	    }

	    pathGrid = null;
	    pathGrid = buildRange(unit, (byte)(range + 2));
	}

	/**
	 * Used by the enemy move after no adjacent attack was found. For each ally it scans the half
	 * of reachable facing that ally and returns true at the first free cell with a path; that path
	 * stays in the path field for state 9 to walk.
	 */
	private boolean canAttackAny(Unit unit, Vector targets)
	{
		for (int i = 0; i < targets.size(); i++)
		{
			Unit target = (Unit) targets.elementAt(i);
			byte dir = attackFacing((byte) unit.column, (byte) unit.row, (byte) target.column, (byte) target.row);
			// Half the slots plus one; for range 7, reachable holds 49 slots, so init is 25.
			int init = (reachable.length / 2) + 1;
			int k = init;

			// Direction 0 scans the first rows, 1 the last rows backward, 2 each column upward
			// starting from column 0, and 3 each column upward starting from the last column; 2
			// and 3 move to the next column when the index falls into the first row.
			switch (dir)
			{
			case 0:
				for (int j = 0; j < init; j++)
				{
					if (isTargetable(reachable[j]))
					{
						return true;
					}
				}
				break;
			case 1:
				for (int j = (reachable.length - 1); j > k; j--)
				{
					if (isTargetable(reachable[j]))
					{
						return true;
					}
				}
				break;
			case 2:
				int spacing = unit.speed;
				int base = 0;
				int cur = (spacing * (spacing - 1) + base);
				for (int j = 0; j < init; j++)
				{
					if (isTargetable(reachable[cur]))
					{
						return true;
					}
					cur -= spacing;
					if (cur < spacing)
					{
						base++;
						cur = (spacing * (spacing - 1) + base);
					}
				}
				break;
			case 3:
				spacing = unit.speed;
				base = 0;
				cur = (spacing * spacing - 1 - base);
				for (int j = 0; j < init; j++)
				{
					if (isTargetable(reachable[cur]))
					{
						return true;
					}
					cur -= spacing;
					if (cur < spacing)
					{
						base++;
						cur = (spacing * spacing - 1 - base);
					}
				}
				break;
			default:
				break;
			}
		}
		return false;
	}

	/**
	 * Checks the four cells next to target, which must itself lie in reachable: behind it
	 * (opposite its facing), its two sides, then in front. Returns 1 when attacker already stands
	 * on one, 2 when tryAttackFrom finds a path to a free one (left in path), else -1.
	 */
	private byte attackDirection(Unit attacker, Unit target)
	{
	    byte step = -1;
	    byte[] index;
	    if (indexOfCell(reachable, (byte)target.column, (byte)target.row) > -1)
        {
            step = oppositeFacing(target.direction);
            index = stepFrom(target.column, target.row, step, true);
            if ((index != null) && (index[0] == attacker.column) && (index[1] == attacker.row))
            {
                return 1;
            }
            if ((index != null) && !cellBlocked(index[0], index[1], true, false))
            {
                if (tryAttackFrom(index, attacker, target))
                {
                    return 2;
                }
            }
            // Behind comes first because an attacker there faces the same way as target, which
            // attackDamage rewards with full damage; the sides give half and the front a third.
            step = facingPair(target.direction)[0];
            index = stepFrom(target.column, target.row, step, true);
            if ((index != null) && (index[0] == attacker.column) && (index[1] == attacker.row))
            {
                return 1;
            }
            if ((index != null) && !cellBlocked(index[0], index[1], true, false))
            {
                if (tryAttackFrom(index, attacker, target))
                {
                    return 2;
                }
            }
            step = facingPair(target.direction)[1];
            index = stepFrom(target.column, target.row, step, true);
            if ((index != null) && (index[0] == attacker.column) && (index[1] == attacker.row))
            {
                return 1;
            }
            if ((index != null) && !cellBlocked(index[0], index[1], true, false))
            {
                if (tryAttackFrom(index, attacker, target))
                {
                    return 2;
                }
            }
            step = target.direction;
            index = stepFrom(target.column, target.row, step, true);
            if ((index != null) && (index[0] == attacker.column) && (index[1] == attacker.row))
            {
                return 1;
            }
            if ((index != null) && !cellBlocked(index[0], index[1], true, false))
            {
                if (tryAttackFrom(index, attacker, target))
                {
                    return 2;
                }
            }
        }
        return -1;
	}

	/**
	 * True for a free cell inside reachable that has a path, which is left in the path field;
	 * null, blocked or out-of-range cells give false.
	 */
	private boolean isTargetable(byte[] tile)
	{
		if (tile != null)
		{
			if (cellBlocked(tile[0], tile[1], true, false))
			{
				return false;
			}
		
			int index = -1;
			if ((index = indexOfCell(reachable, tile[0], tile[1])) > -1)
			{
				path = findPathToCell(index, (byte) 7);
				if (path != null)
				{
					return true;
				}
			}
		}
		return false;
	}

	private void keepAllies()
	{
		// Must run before the next map spawns units: spawnUnit reads unitsByKind to copy stats
		// onto the new allies, and the registry is emptied for the new map.
		unitsByKind = new Hashtable();
		Enumeration keys = unitRegistry.keys();
		while (keys.hasMoreElements())
		{
			Unit unit;
			Object key = keys.nextElement();
			unit = (Unit) unitRegistry.get(key);
			if ((unit.kind == -2) || (unit.kind == -6))
			{
				unitsByKind.put(unit.kind + "", unit);
			}
		}
		unitRegistry.clear();
	}

	private void confirmExit(boolean inBattle)
	{
		// Mode 7 draws the prompt; inBattle makes confirm return to the main menu rather than
		// quit.
		this.inBattle = inBattle;
		mode = 7;
	}

	/**
	 * Linear search; null slots are skipped and -1 means not found, as does a null array.
	 */
	private static int indexOfCell(byte[][] tiles, byte col, byte row)
	{
		if (tiles == null)
		{
			return -1;
		}
		int i = 0;
		int j = tiles.length;
		do
		{
			byte[] tile = tiles[i];
			if ((tile != null) && (tile[0] == col) && (tile[1] == row))
			{
				return i;
			}
		} while (++i < j);
		return -1;
	}

	/**
	 * Manhattan distance in the search grid from the candidate (x1,y1) to the target (x2,y2), plus
	 * 1 when the previous cell shares a column or row with the target and the candidate steps away
	 * from it along that line. Example: previous (2,5), target (2,3): up (2,4) costs 1, left (1,5)
	 * and right (3,5) cost 3, down (2,6) costs 3 + 1 = 4, so down no longer ties with the sides.
	 */
	private static int distanceWithFacing(byte x1, byte y1, byte x2, byte y2, byte prevX, byte prevY)
	{
		int dist = Math.abs(x2 - x1) + Math.abs(y2 - y1);
		if (prevX == x2)
		{
			if ((prevY > y2) && (y1 > prevY))
			{
				dist++;
			}
			else if ((prevY < y2) && (y1 < prevY))
			{
				dist++;
			}
		}
		else if (prevY == y2)
		{
			if ((prevX > x2) && (x1 > prevX))
			{
				dist++;
			}
			else if ((prevX < x2) && (x1 < prevX))
			{
				dist++;
			}
		}
		return dist;
	}

	/**
	 * Pages take the form "kind:text". The kind before the colon becomes speakerId, and that unit
	 * becomes currentUnit and is placed. The text is shown in chunks of charsPerPage; the rest
	 * stays in scriptPages for the next key. Example: 25 characters show 18 with textDone false,
	 * then the last 7 with textDone true.
	 */
	private void loadScriptLine() throws Exception
	{
		if (scriptPages[pageIndex].indexOf(":") != -1)
		{
			hasSpeaker = true;
		}
		else
		{
			hasSpeaker = false;
		}
		if (hasSpeaker)
		{
			hasSpeaker = false;
			String line = scriptPages[pageIndex];
			// Throws NumberFormatException when the text before the colon is not a number;
			// keyPressed prints it and drops the key.
			speakerId = Byte.parseByte(line.substring(0, line.indexOf(":")));
			
			if(currentUnit != null) {
				currentUnit.placed = false;
			}
			
			currentUnit = findUnitByKind(speakerId);
			currentUnit.place(false);
			scriptPages[pageIndex] = scriptPages[pageIndex].substring(scriptPages[pageIndex].indexOf(":") + 1);
			String text = scriptPages[pageIndex];
			// The page is cut down to the unshown remainder, so the next call for this page
			// continues where the chunk ended.
			if (text.length() > charsPerPage)
			{
				textDone = false;
				currentText = text.substring(0, charsPerPage);
				scriptPages[pageIndex] = scriptPages[pageIndex].substring(charsPerPage);
			}
			else
			{
				currentText = text;
				textDone = true;
			}
	
			return;
		}
		else
		{
			String text = scriptPages[pageIndex];
			if (text.length() > charsPerPage)
			{
				textDone = false;
				currentText = text.substring(0, charsPerPage);
				scriptPages[pageIndex] = scriptPages[pageIndex].substring(charsPerPage);
			}
			else
			{
				currentText = text;
				textDone = true;
			}
	
			return;
		}
	}

	private void clearScene()
	{
		highlight = null;
		trapGrid = null;
		sheetImages = null;
		
		if (sheetImages != null)
		{
		    for (int j = 0; j < sheetImages.length; j++)
		    {
		        sheetImages[j] = null;
		    }
		}
		
		Unit battleUnit;
		Object key;
		for (Enumeration keys = unitRegistry.keys(); keys.hasMoreElements();)
		{
			key = keys.nextElement();
			battleUnit = (Unit) unitRegistry.get(key);
			// Units of kind -2 and -6 stay registered when the scene is cleared, for
			// keepAllies to carry over; all others are removed and their sprites released.
			if ((battleUnit.kind != -2) && (battleUnit.kind != -6))
			{
				unitRegistry.remove(key);
				battleUnit.sprite.release();
			}
		}
		// Empties the unit lists and selections so nothing from the old map can be drawn or picked
		// before the next load.
		if (allyUnits != null)
		{
			allyUnits.removeAllElements();
		}
		if (units != null)
		{
			units.removeAllElements();
		}
		selectedUnit = null;
		currentUnit = null;
		focusUnit = null;
		System.gc();
	}

	/**
	 * ★ 画地图：先画地面，再画物件、范围、陷阱、光标和角色
	 */
	private void drawMap(Graphics g,DirectGraphics dg) throws Exception
	{
		// Draws in two passes over staggered rows: ground tiles first, then objects, range marks,
		// traps, cursor, effect unit and units row by row, so cells lower on screen are drawn over
		// higher ones.
		g.setColor(0);
	    g.fillRect(0, 0, screenWidth, screenHeight);
		if (dimScreen && fogOn) 
		{
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}

		// Rows overlap by half a tile, so the count is the view height over half a tile plus 2;
		// with 16-pixel-high tiles and a 128-pixel view, that is 18 rows.
		int rows = viewHeight / (tileHeight / 2) + 2;
		int startCol = (cameraX < 0) ? (Math.abs(cameraX) / tileWidth) : 0;
		int startRow = (cameraY < 0) ? (Math.abs(cameraY) / (tileHeight / 2)) : 0;
		boolean evenRow = (startRow % 2) == 0;
		boolean skipFirst = false;
		int startX = startCol * tileWidth + cameraX;
		int startY = startRow * (tileHeight / 2) + cameraY;

		// When the first row begins lower than half a tile above the top edge, one more row above
		// is drawn so its lower half fills the gap.
		if (startY > -(tileHeight / 2))
		{
			startRow--;
			rows++;
			startY = startRow * (tileHeight / 2) + cameraY;
		}

		// One extra column on the left covers the half-tile gap; skipFirst then skips that column
		// in even rows, which have no shift.
		if (evenRow && startX > -(tileWidth / 2))
		{
			startCol--;
			startX = startCol * tileWidth + cameraX;
			skipFirst = true;
		}
		else if (!evenRow && startX + tileWidth / 2 > 0)
		{
			startCol--;
			startX = startCol * tileWidth + cameraX;
			skipFirst = true;
		}
        
		g.setClip(0, 0, screenWidth, screenHeight);

		int y = startY;
		if(dimScreen == false)
        {
            for (int i = startRow; i < startRow + rows; i++)
            {
                // Odd rows are shifted right by half a tile; each pass draws at most six columns
                // of ground.
                int offx = (i % 2 == 0) ? startX : startX + tileWidth / 2;
                for (int j = startCol; j < startCol + 6; j++)
                {
                    if (i >= 0 && j >= 0 && i < this.mapHeight && j < this.mapWidth && offx < screenWidth)
                    {
                        if (skipFirst && i % 2 == 0 && j == startCol) 
                        {
                            offx += tileWidth;
                        }
                        else if (this.letterboxed && (i <= startRow + 1 || i >= startRow + rows - 1)) 
                        {
                            offx += tileWidth;
                        }
                        else
                        {
                            byte tile;
                            byte type;
                            if ((tile = this.terrain[i * this.mapWidth + j]) >= 0 && tile < this.tileTypeCount
                                && ((type = this.tileObjectMap[tile]) >= 0 || type < this.tileTypeCount))
                            {
                                // The scan length equals the tile width.
                                dg.drawPixels(this.spriteFrames[type], true, 0, tileWidth, offx, y, tileWidth, tileHeight, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                            }
                            offx += tileWidth;
                        }
                    }
                    else
                    {
                        offx += tileWidth;
                    }
                }
                y += (tileHeight / 2);
            }
        }
    
		// The second pass starts two columns and one row earlier and covers eight columns, so
		// large objects anchored off screen still reach into view.
		int objY = startY;
		startCol -= 2;
		rows += 2;
		startRow--;
		startX -= 64;
		objY -= 8;
	
		for (int j = startRow; j < startRow + rows; j++)
		{
		    int offx = (j % 2 == 0) ? startX : startX + tileWidth / 2;
		    
			for (int i = startCol; i < startCol + 8; i++)
			{
				if (j >= 0 && i >= 0 && j < mapHeight && i < mapWidth)
				{
					// Cells in the two extra left columns only draw objects that span more than
					// one cell, which can reach into view.
					byte objectId = this.objectIds[j * this.mapWidth + i];
		            //dimScreen为false画对象
	                if (!dimScreen && objectId >= 0 && (i >= startCol + 2 || this.objectTileWidth[objectId] > 1 || this.objectTileHeight[objectId] > 1))
	                    dg.drawPixels(this.objectPixels[objectId], true, 0, this.objectWidths[objectId], offx - this.objectOffsetX[objectId], objY - this.objectOffsetY[objectId], this.objectWidths[objectId], this.objectHeights[objectId], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

		            // Units and effects on an object's cell are raised by that object's anchor
		            // height.
		            byte offy;
		            if (objectId >= 0)
		                offy = this.objectAnchorY[objectId];
		            else
		                offy = 0;
		            
		            // Cells more than 32 pixels off the left edge draw nothing here but still
		            // advance x.
		            if (offx < -32)
		            {
		                offx += tileWidth;
		            }
		            else
		            {
						//画 移动范围
		                if (this.showAttackRange && this.highlight[i][j] != 0)
		                    drawSprite(dg, 4, offx, objectId >= 0 ? objY - this.objectAnchorY[objectId] : objY, 0);
	                    if (trapGrid[i][j] != 0)
	                        drawSprite(dg, 7, offx + 9, objY + 3 - (objectId >= 0 ? this.objectAnchorY[objectId] : (byte) 0), 0);
	            
						if (showCursor && i == cursorCol && j == cursorRow)
						{
							drawPointer();
						}
						
			            if(effectUnit != null && this.effectCol == i && this.effectRow == j)
			            {
			                effectUnit.draw(g, this.effectOffsetX, this.effectOffsetY, offy);
			            }
			            
			            //画角色,位置对应 objectGrid
			            byte objectIndex = this.objectGrid[j * this.mapWidth + i];
			            if (objectIndex != -128)
		                {
		                    drawObjectAt(g, objectIndex, offy);
		                }
			            offx += tileWidth;
		            }
				}
				else
				{
					offx += tileWidth;
				}
			}
			objY += (tileHeight / 2);
		}

		// These flags last one frame; drawStateOverlay sets them again on each frame they should
		// show.
		showAttackRange = false;
		showCursor = false;
		letterboxed = false;

		g.setClip(0, 0, screenWidth, screenHeight);
		setViewport(0, 0, screenWidth, screenHeight);
	}

	private void drawStateOverlay(Graphics g, Unit unit) throws Exception
	{       
		// Runs once per frame in battle. Menu states 0, 1 and 4 draw buttons whose top, left,
		// right and bottom slots match the UP, LEFT, RIGHT and DOWN keys in handleNavKey; the
		// other states play animations and advance the turn when they end.
		switch (state)
		{
		// First menu for the ally: act, rest (next ally), end the player phase, and move (state
		// 6).
		case 0:
		{
            String[] items = new String[]{"行", "休", "停", "移" };

			drawUnitMenu(g, currentUnit,items);
			return;
		}
		// After a move: the same menu, but the bottom button returns the unit to where it stood.
		case 1:
		{
            String[] items = new String[]{"行", "休", "停", "返" };

			drawUnitMenu(g, currentUnit, items);
			return;
		}
		case 4:
		{
            // trapSlot and pet of -1 mean none, and a null label hides that menu button.
            String[] items = new String[]{"攻", 
                                          unit.trapSlot > -1 ? "陷" : null,
                                          unit.pet > -1 ? "宠" : null,
                                          "返" };

			drawUnitMenu(g, currentUnit, items);
			return;
		}
		// Walking: once currentUnit is no longer busy, the after-move menu (state 1) opens.
		case 2:
        	focusUnit = null;
            if(!currentUnit.busy)
            {	             
                currentUnit.place(false);
                previousState = state;
                setPendingState((byte)1);
                return;
            }
           	showCursor = true;
        	return;
            
		case -2:
		    showRangeAndCursor();
		    pointerMode = 1;
		    return;
		case -3:
			showRangeAndCursor();
            pointerMode = 3;
            return;
		// Trap sequence: darken, spring the trap once, draw the map on black, and wait for
		// trapSprung. A kill goes to defeatUnit with awaitingNext set so the enemy phase goes on
		// afterwards.
		case 15: 
        {       
            dimScreen = true;
            attackRender = true;
            if (fillFade(g, 0, 0, screenWidth, screenHeight))
            {
                // pendingEffect lets springTrap run once per capture, with 5 * (chapter + 1), for
                // example 15 in chapter 2.
                if (pendingEffect)
                {
                    pendingEffect = false;
                    selectedUnit.springTrap((byte) (5 * (chapter + 1)));
                }        
                attackRender = true;
            	drawMap(g, directGraphics);
                
                if(trapSprung(selectedUnit))
                {
                    if (selectedUnit.hp <= 0)
                    {
                        awaitingNext = true;           
                        defeatUnit(selectedUnit);
                    }
                    else
                    {
                        selectNextEnemy();
                    }
                    dimScreen = false;
                    attackRender = false; 
                }
            }
            else
            {
            	drawMap(g, directGraphics);
                dimScreen = false;
            }   
            focusUnit = null;
            return;
        }
		// Pet attack: waits for a camera snap, darkens, then plays animateDamage until it returns
		// true. A kill goes to defeatUnit, otherwise the next ally acts.
		case 14:
        {            
            if(cameraSnap)
            {
                return;
            }
            dimScreen = true;
            attackRender = true;
            
            if (fillFade(g, 0, 0, screenWidth, screenHeight))
            {
            	drawMap(g, directGraphics);
                if (animateDamage(g, enemyUnit))
                {
                    dimScreen = false;
                    attackRender = false;
                    currentUnit.resumeIdle();
                    
                    if (enemyUnit.hp <= 0)
                    {
    					defeatUnit(enemyUnit);
                    }
                    else
                    {
    					selectNextAlly();
                    }
                }
            }
            else
            {
            	drawMap(g, directGraphics);
                dimScreen = false;
            }   
            focusUnit = null;
            return;
        }
		// Range selection states: 6 move, 7 attack target, -2 trap, -3 pet; only the pointer style
		// differs.
		case 6:
		{			
			showRangeAndCursor();
			pointerMode = 0;
			return;
		}
		case 7:
		{
			showAttackRange = true;
			showCursor = true;
			pointerMode = 0;
			return;
		}
		// Enemy walking: stepping onto a trap starts the capture, and arriving with
		// attackAfterMove attacks enemyTarget; otherwise the next enemy acts.
		case 12:
			focusUnit = null;

			if (selectedUnit.trapped)
			{
				startCapture(selectedUnit);
				return;
		    }
			
            if(selectedUnit.busy == false && attackAfterMove)
            {  
                startAttackMove(selectedUnit, enemyTarget);
                return;
            }  
            
            if(!selectedUnit.busy)
            {
            	selectNextEnemy();
            	return;
            }
			break;
		// Decides the enemy move once: -1 nothing to do (state 13), 1 attack from here, 2 or 3
		// walk the found path and continue in state 12.
		case 9:
		{
			byte attackDir = runAttackSequence(selectedUnit, allyUnits);
			switch (attackDir)
			{
			case -1:
				enemyTarget = null;
				state = 13;
				effectTicks = 0;
				break;
			case 1:
				startAttackMove(selectedUnit, enemyTarget);
				break;
			case 2:
			case 3:
				selectedUnit.place(false);
				selectedUnit.setPath(path);
				state = 12;
				break;
			default:
				break;
			}
			return;
		}
		// Enemy attack: waits until the attacker and the target's damage display are done.
		case 10:
			if ((!selectedUnit.attacking) && (!enemyTarget.hurt))
			{
				if (enemyTarget.hp <= 0)
				{
					defeatUnit(enemyTarget);
				}
				else
				{
					selectNextEnemy();
				}
			}
			focusUnit = null;
			return;
		// Ally attack: the same wait, then a defeat or the next ally.
		case 8:
			if ((!currentUnit.attacking) && (!enemyUnit.hurt))
			{
				if (enemyUnit.hp <= 0)
				{
					defeatUnit(enemyUnit);
				}
				else
				{
					selectNextAlly();
				}
			}
			focusUnit = null;
			return;
		// Shows a label over the enemy for 15 frames, then the next enemy acts.
		case 13:
		{
			drawLabelButton(g, 
								selectedUnit.screenX + cameraX - 5, 
				                        selectedUnit.screenY + cameraY - 26, "晕");
			effectTicks++;
			if (effectTicks >= 15)
			{
				selectNextEnemy();
				return;
			}
			break;
		}
		// Banners start each phase: 17 the player phase, 18 the enemy phase.
		case 17:
			if (drawAttackBanner(g, (byte)17))
			{
				selectNextAlly();
				return;
			}
			break;
		case 18:
		{
			if (drawAttackBanner(g, (byte)18))
			{
				selectNextEnemy();
			}
			break;
		}
		case 19:
			// The falling ally is still in allyUnits, so a size of 1 or less means it was the last
			// one; at frame 10 the defeat screen begins.
			if (stateTimer == 10 && allyUnits.size() <= 1)
			{
				startDefeatScreen();
			}
			// After 18 frames, and once the unit's defeat animation is finished, it is removed and
			// the enemy phase goes on.
			if (stateTimer >= 18)	
			{
				if (enemyTarget.finished)		
				{
					enemyTarget.remove(true);
					selectNextEnemy();
				}
			}
			else	
			{
				stateTimer++;
			}
			focusUnit = null;
	
			return;
		case 20:
			if (stateTimer >= 18)	
			{
				if (enemyUnit.finished)		
				{
					
	                // Gains come from tables indexed by the beaten unit's level. Reaching
	                // Unit.expTable[level - 1] opens the level-up screen, which continues the turn
	                // itself. The last level, 9, has no entry there and rises no further.
	                currentUnit.exp += Unit.expGainTable[enemyUnit.level];
	                currentUnit.mp += Unit.powerTable[enemyUnit.level];
	                enemyUnit.remove(true);
	                
					if ((currentUnit.level <= Unit.expTable.length)
							&& (currentUnit.exp >= Unit.expTable[currentUnit.level - 1]))
					{
					    levelUpUnit(currentUnit);                      
					}
					else if (units.size() > 0)
					{
						continueTurn();
	                }
	                else
	                {
	                    startVictoryScreen();
	                }
				}
			}
			else	
			{
				stateTimer++;
			}
			focusUnit = null;	
			return;
		default:
			break;
		}
	}

	/**
	 * ★ 攻击时屏幕效果
	 * 
	 * @param g
	 * @param flag 17 为我方攻击，其它为敌方攻击
	 * @return
	 */
	private boolean drawAttackBanner(Graphics g, byte flag)
	{
		// Box centred horizontally at three sevenths of the way down. shakeTimer starts at 20 and
		// drops 8 per frame, so the box grows for three frames before the label shows; then
		// shakeCount counts frames and the call returns true once it has reached 7.
		int w = 100;
		int h = 25;
		int x = (screenWidth - w) / 2;
		int y = (screenHeight - h) / 7 * 3;
		g.setColor(0);
		drawBox(g, x, y + shakeTimer, w, h - shakeTimer * 2);
		if (shakeTimer > 0)
		{
			shakeTimer -= 8;
			return false;
		}
		drawText(g, (flag == 17) ? "我方攻击" : "敌方攻击", 
						x + 25, y + 6, 0xFFFFFF, true);
		if (shakeCount >= 7)
		{
			return true;
		}
		shakeCount++;
		shakeTimer = 0;
		return false;
	}

	/**
	 * Box in the top-left corner; the text shows once messageTimer has run down.
	 */
	private void drawMessageBanner(Graphics g)
	{
		int w;
		if (bannerVisible)
		{
			w = screenWidth - 10;
			g.setColor(0);
			g.fillRect(2, 4 + messageTimer, w, 20 - messageTimer * 2);
			drawBox(g, 0, 2 + messageTimer, w, 20 - messageTimer * 2);
			if (messageTick >= 8)
			{
				bannerVisible = false;
			}
			messageTick++;
			if (messageTimer > 0)
			{
				messageTimer -= 4;
				return;
			}
	
			drawText(g, message, 3, 5, 0xFFFFFF, true);
			messageTimer = 0;
		}
	}

	/**
	 * Each call draws one step of the fade over the given rectangle and returns true once it has
	 * finished, on every later call too, until setFade starts another.
	 */
	private static boolean fillFade(Graphics g, int x, int y, int w, int h)
	{
		if (fadeActive)
		{
			if (fadeIn)
			{
				if ((fadeAlpha & 0xFF000000) == 0xEE000000)
				{
					g.setColor(0);
	    			g.fillRect(x, y, w, h);
					fadeDone = true;
					return true;
				}
				
				directGraphics.fillPolygon(new int[] { x, x + w, x + w, x }, 0, 
							   					new int[] { y, y, y + h, y + h }, 0, 4, fadeAlpha);
		    
				fadeAlpha += 0x22000000;
			}
			else
			{
				if ((fadeAlpha & 0xFF000000) == 0x22000000)
				{
					fadeDone = true;
					return true;
				}
				directGraphics.fillPolygon(new int[] { x, x + w, x + w, x } , 0, 
							   					new int[] { y, y, y + h, y + h }, 0, 4, fadeAlpha);
				
				fadeAlpha -= 0x22000000;
			}
		}
		return false;
	}

	/**
	 * Waits for the last script command to finish before running the next. Command 2 waits until
	 * currentUnit is no longer busy walking. -109 waits until the camera snap is done and then
	 * applies the stored facing. 8 waits until currentUnit.attacking and enemyTarget.hurt (its
	 * damage display) are both false.
	 */
	private void updateCutscene(Graphics g) throws Exception
	{
		// Runs each battle frame while dialogMode is set, with letterbox bars over the map.
		drawLetterbox(g, 40);
		switch (lastCommand)
		{
		case 2:
			if (false == currentUnit.busy)
			{
				processScript();
			}
			break;
		case -109:
			if (!cameraSnap)
			{
				currentUnit.direction = currentUnit.nextDirection;
				processScript();
			}
			break;
		case 8:
			if ((!currentUnit.attacking) && (!enemyTarget.hurt))
			{
				processScript();
			}
			break;
		// An enemy attack still playing when a script step ran returns to the enemy turn order.
		case 10:
			if ((!selectedUnit.attacking) && (!enemyTarget.hurt))
			{
				selectNextEnemy();
			}
			break;
		default:
			break;
		}
		stateTimer++;
		focusUnit = null;
	}

	/**
	 * Outlined text: the string is drawn at the eight one-pixel offsets in outlineColor, then once
	 * in color on top.
	 */
	private static void drawText(Graphics g, String text, 
										int x, int y, int color, int outlineColor)
	{
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y - 1, 0);
		g.drawString(text, x, y - 1, 0);
		g.drawString(text, x + 1, y - 1, 0);
		g.drawString(text, x - 1, y, 0);
		g.drawString(text, x + 1, y, 0);
		g.drawString(text, x - 1, y + 1, 0);
		g.drawString(text, x, y + 1, 0);
		g.drawString(text, x + 1, y + 1, 0);
		g.setColor(color);
		g.drawString(text, x, y, 0);
	}
	
	/**
	 * ★ 显示攻击和指示光标
	 */
	private void showRangeAndCursor()
	{
		// Both flags last one frame; drawMap clears them.
		showAttackRange = true;
		showCursor = true;
	}

	/**
	 * ★ 画鼠标指示符,pointerMode:是光标不同状态
	 */
	private void drawPointer()
	{
		// Same cell-to-pixel rule as drawMap; with 32 by 16 tiles, cell (2,3) lands at x 64 + 16 +
		// cameraX and y 24 + cameraY, then 3 pixels up.
		int x = cursorCol * tileWidth + cameraX;
		int y = cursorRow * tileHeight / 2 + cameraY;

		if (cursorRow % 2 != 0) //判断单双数
		{
			x += tileWidth / 2;
		}

		y -= 3;
		byte offset = 0;
		
		// offset keeps the arrow above any object the cursor cell holds.
		switch (pointerMode)
		{
		case 0:
		case 3:
		{
			byte objectId = objectIds[cursorRow * mapWidth + cursorCol];
			if (objectId >= 0)
			{
				drawSprite(directGraphics, 
								     1, x, objectId >= 0 ? y - objectAnchorY[objectId] : y, 0);
			}
			else
			{
				drawSprite(directGraphics, 1, x, y, 0);
			}
			offset = objectId >= 0 ? objectAnchorY[objectId] : (byte) 0;
			
		    break;
		}
		// Trap placement preview, shifted to sit inside the cell.
		case 1:
		{
			x += 5;
			y += 7;
			byte objectId = this.objectIds[this.cursorRow * this.mapWidth + this.cursorCol];
			if (!cellBlocked(cursorCol, cursorRow, false, false)) {
			    drawSprite(directGraphics, 7, x + 2, objectId >= 0 ? y - this.objectAnchorY[objectId] : y, 0);
			} else {
			    drawSprite(directGraphics, 7, x + 2, y, 0);
			}
			offset = (byte)(objectId >= 0 ? this.objectAnchorY[objectId] : 0);
			x -= 5;
			break;
		}
		default:
			break;
		}

		y -= 2;
		// The arrow floats above the cell and bobs through pointerFrame 0 to 4.
		drawSprite(directGraphics, 8, x + 12, y - 25 - offset + pointerFrame, 0);
		pointerFrame++;
		if (pointerFrame >= 5)
		{
			pointerFrame = 0;
		}
	}

	/**
	 * ★ 游戏菜单
	 * @param g
	 * @throws Exception
	 */
	private void drawMenuPages(Graphics g) throws Exception
	{		
		
		// Full-screen frame, then the page chosen by menuPage.
		drawFrame(g, directGraphics, 0, 0, screenWidth, screenHeight, true);
		
		switch (menuPage)
		{
		// Settings page: two toggles with the highlighted one behind a bar; confirm keys flip it
		// in handleMenuKey.
		case 2:
		{
		    int h = 90;
		    int y = 25;
		    int x = (screenWidth - h) / 2;
	
		    for (byte j = 0; j < 2; j++)
		    {
				if (j == optionSelection)
				{
					g.setColor(0xFFCC66);
					g.fillRect(x, y, h, 13);
				}

				switch (j)
				{
				case 0:
					drawText(g, "振        动: " + (vibrationOn ? "开" : "关"), 
									x + 5, y, 0xFFFFFF, true);
					break;
				case 1:
					drawText(g, "方向控制: " + (directionalControl ? "方案1" : "方案2"),
									x + 5, y, 0xFFFFFF, true);
					break;
				default:
					break;
				}
				y += 18;
		    }
	
		    // With the control row selected, shows which keys move the cursor diagonally under the
		    // current scheme, matching the remap in handleNavKey.
		    if (optionSelection == 1)
		    {
				drawText(g, "左上:" + (directionalControl ? "2" : "4"), x + 10, y + 4, 0xFFFFFF, true);
				drawText(g, "右上:" + (directionalControl ? "6" : "2"), x + 50, y + 4, 0xFFFFFF, true);
				drawText(g, "左下:" + (directionalControl ? "4" : "8"), x + 10, y + 17, 0xFFFFFF, true);
				drawText(g, "右下:" + (directionalControl ? "8" : "6"), x + 50, y + 17, 0xFFFFFF, true);
		    }
		    drawText(g, "确认键更改方案", x + 5, screenHeight - 30, 0xFF0000, true);
		    drawSoftKeys(g, "", "");
		    break;
		}
		case 1:
		case 3:
		{
			int w = 110;
			int h = 110;
			int x = (screenWidth - w) / 2;
			int y = (screenHeight - h) / 2;
			String[] text = null;
			if (menuPage == 1)
			{
				text = new String[]
						{ 
						"       故 事 简 介", 
						"", 
						"        爱丝哥蒙国大", 
						"将军修罗阴谋判乱，",
						"用计挑唆幽冥城城",
						"主幻灭，天空城城",
						"主光明为了维护爱",
						"丝哥蒙国和平，毅",
						"然闯入幽冥地域，",
						"并终于发现事情真",
						"相。", 
						"", 
						"       操 作 帮 助", 
						"", 
						"一.方向键和数字",
						"    键盘2,4,6,8,", 
						"    选择主角周围",
						"    图标,进行相应",
						"    操作。",
						"二.确认:左软键,", 
						"    数字键5。",
						"三.返回:右软键。" };
			}
			else
			{
				text = new String[]
						{ 
						"        示例工作室", 
						" www.studio.example ", 
						"        客服电话", 
						"    000-00000000 ", 
						"        客服邮箱", 
						" support@studio.example", 
						"", 
						"     DemoGame（中国）",
						"        倾情奉献", 
						"", 
						"       DemoGame（中国）",
						"自中国，美国，日", 
						"本三方的游戏制作", 
						"人共同发起，致力",
						"于国际化，高品质", 
						"移动游戏的开发和",
						"发行。", 
						"", 
						"        公司网站", 
						" www.publisher.example", 
						"        客服邮箱", 
						"service@publisher.example", 
						"", 
						"         制 作 组",
						"", 
						"     监制: A.B.C", 
						"     策划: Alex", 
						"     剧本: Blake", 
						"     美术: Casey",
						"     音乐: Drew", 
						"     程序: Evan", 
						"               Finn", 
						"               G.H", 
						"     发行: Ivy", 
						"     测试: J.K",
						"", 
						"       版本: 1.0" };
			}
			// Set from the page shown; handleMenuKey limits scrolling with it. The help page has
			// 22 lines, so creditsScroll runs 0 to 15.
			creditsLines = (byte) text.length;
			if (creditsScroll > 0)
			{
				drawArrow(g, x + w / 2 - 5, y + h - 8, (byte) 0);
			}
			if (creditsScroll + creditsVisibleLines < creditsLines)
			{
				drawArrow(g, x + w / 2 - 5, y + h, (byte) 1);
			}
			y += 7;
			// Draws lines creditsScroll to creditsScroll + 6; the limit in handleMenuKey keeps
			// these inside text.
			for (int k = 0; k < creditsVisibleLines; k++)
			{
				drawText(g, text[(k + creditsScroll)], x + 6, y, 0xFFFFFF, true);
				y += 13;
			}
			drawSoftKeys(g, null, "");
			
			return;
		}
		default:
			return;
		}
	}

	/**
	 * ★ 选中角色四周显示状态菜单
	 * @param g
	 * @param unit
	 * @param keywords
	 */
	private void drawUnitMenu(Graphics g, Unit unit, String[] keywords)
	{
		// Buttons are laid out around the unit's screen position, raised by its yOffset; a null
		// label leaves that slot empty.
		int offsetX = unit.screenX + cameraX - 20;
		int offsetY = unit.screenY + cameraY - 30 - unit.yOffset;
		//按键图标
		if (keywords[0] != null)
		{
			drawLabelButton(g, offsetX + 10, offsetY - 15 + shakeOffset, keywords[0]);
		}

		if (keywords[1] != null)
		{
			drawLabelButton(g, offsetX - 17 + shakeOffset, offsetY + 10, keywords[1]);
		}

		if (keywords[2] != null)
		{
			drawLabelButton(g, offsetX + 36 - shakeOffset, offsetY + 10, keywords[2]);
		}

		if (keywords[3] != null)
		{
			drawLabelButton(g, offsetX + 10, offsetY + 35 - shakeOffset, keywords[3]);
		}

		// The slide-in offset lasts one frame.
		shakeOffset = 0;
	}

	private void drawDialogText(Graphics g)
	{
		int y = screenHeight - 40;
		drawText(g, unitName(speakerId) + ":", 5, y - 5, 0xFFFF00, true);
		y += 7;
		// Halving charsPerPage gives lines of 9 characters, so an 18-character chunk fills two
		// lines.
		drawWrappedText(g, currentText, 5, y + 5, (byte) (charsPerPage / 2), 0xFFFFFF);
		drawArrow(g, screenWidth - 15, screenHeight - 10, (byte) 1);
	}

	private void drawScreen(Graphics g) throws Exception
	{
		// The pause menu replaces the whole game screen until it is closed.
		if (paused)
		{
			drawPauseMenu(g);
			return;
		}

		switch (screenMode)
	    {
		case 3:
		{
			drawMap(g, directGraphics);
			drawLetterbox(g, 40);
			drawDialogText(g);
			updateCamera();
			break;
		}
		// Intro fade between the letterbox bars (y 30 to screenHeight - 30). Chapter 4 then goes
		// straight into battle and the others start the opening dialog.
		case 14:
		{
			drawMap(g, directGraphics);
			drawLetterbox(g, 40);
			
			if (fillFade(g, 0, 30, screenWidth, screenHeight - 60))
			{
				if (chapter == 4)
				{
					startTurnSequence();
					break;
				}
				startDialog();
			}
			break;
		}
		// Battle view: the map, then the cutscene step or the state overlay, HUD and soft keys,
		// then unit updates.
		case 4:
			if (false == attackRender)
			{
				drawMap(g, directGraphics);
			}
            
			if (dialogMode)
			{
				updateCutscene(g);
			}
			else
			{
				drawStateOverlay(g, currentUnit);
	            
				drawHud(g, directGraphics, true);
				
				switch (state)
				{
				case 14:
				case 6:
				case 7:
				case -2:
					drawSoftKeys(g, null, "");
					break;
				default:
					break;
				}
			}
			updateCamera();
	        break;
		// Level-up count: hp and attack each rise by 1 per frame toward the tables for the new
		// level, so hp 40 with a table value of 50 takes 10 frames. When both are reached the turn
		// continues, or the victory screen starts if no enemy remains.
		case 6:
		{
			drawMap(g, directGraphics);
		    
		    int w = 100;
		    int h = 30;
		    int x = (screenWidth - w) / 2;
		    int y = (screenHeight - h) / 2;
		    drawBox(g, x, y, w, h);
		    drawText(g, "等级上升!", x + 10, y + 10, 0xFFFFFF, true);
		    drawLetterbox(g, 40);
			
		    focusUnit = currentUnit;
			drawHud(g, directGraphics, false);
	    
			boolean hpReached = false;
			boolean attackReached = false;
			if (currentUnit.hp >= Unit.hpTable[currentUnit.level])
			{
					hpReached = true;
			}
			else
			{
				currentUnit.hp += 1;
			}
			if (currentUnit.attack >= Unit.attackTable[currentUnit.level])
			{
				attackReached=true;
			}
			else
			{
				currentUnit.attack += 1;
			}
			if ((hpReached) && (attackReached))
			{
				screenMode = 4;
				if (units.size() > 0)
				{
					continueTurn();
					break;
				}
				startVictoryScreen();
				break;
			}
			break;
		}
		default:
			break;
		}
		drawMessageBanner(g);
	}

	/**
	 * Only null hides a key; the strings are not drawn, the sprites are.
	 */
	private static void drawSoftKeys(Graphics g, String left, String right)
	{
		int y = screenHeight - 15;
		
		if (left != null)
		{
			drawSprite(directGraphics, 0, 7, y, 0);
		}
		if (right != null)
		{
			drawSprite(directGraphics, 5, screenWidth - 24, y, 0);
		}
		
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	private static boolean drawFrame(Graphics g, DirectGraphics dg, int x, int y, int w, int h, boolean filled)
	{
		// Three rings of rectangles, then either a solid black fill or, when not filled, a
		// translucent black fill with an inner border. Always returns false.
		int x0 = x - 1;
		int y0 = y - 1;
		int w2 = w + 2;
		int h2 = h + 2;
	
		g.setColor(0x2C9101);
		g.drawRect(x0 + 1, y0 + 1, w2 - 3, h2 - 3);
		
		g.setColor(0xEFFF65);
		g.drawRect(x0 + 2, y0 + 2, w2 - 5, h2 - 5);
		
		g.setColor(0xBAD733);
		g.drawRect(x0 + 3, y0 + 3, w2 - 7, h2 - 7);
		g.drawRect(x0 + 4, y0 + 4, w2 - 9, h2 - 9);
		if (filled)
		{
			g.setColor(0);
			g.fillRect(x0 + 5, y0 + 5, w2 - 10, h2 - 10);
		}
		else
		{
			dg.fillPolygon(new int[] { x0 + 5, x0 + 5 + (w2 - 11), x0 + 5 + (w2 - 11), x0 + 5 }, 0, 
					new int[] { y0 + 5, y0 + 5, y0 + 5 + (h2 - 11), y0 + 5 + (h2 - 11) }, 0, 4, 0xAA000000);

			g.setColor(0x96A93A);
			g.drawRect(x0 + 5, y0 + 5, w2 - 11, h2 - 11);
		}
		return false;
	}

	/**
	 * Five rows of white lines: type 0 grows from 1 to 9 pixels (point on top), other types shrink
	 * from 9 to 1 (point at the bottom).
	 */
	private static void drawArrow(Graphics g, int x, int y, byte type)
	{
		g.setColor(0xFFFFFF);
		int pX = type == 0 ? x + 4 : x;
		int pY = y;
		int width = type == 0 ? 1 : 9;
		for (int i = 0; i < 5; i++)
		{
			g.drawLine(pX, pY, pX + width, pY);
			if (type == 0)
			{
				pX--;
			}
			else
			{
				pX++;
			}
			pY++;
			if (type == 0)
			{
				width += 2;
			}
			else
			{
				width -= 2;
			}
		}
	}


	private void drawSplash(Graphics g) throws Exception
	{
		g.setColor(0x85DBFF);
		g.fillRect(0, 0, screenWidth, screenHeight);
		
		// Loaded on first use; loadChapter sets it to null so the image can be collected during
		// battle.
		if (background == null)
		{
			background = Image.createImage("/0p");
		}
		g.drawImage(background, 
					(screenWidth - background.getWidth()) / 2, 
					(screenHeight - background.getHeight()) / 2, 0);
	}

	private void drawMainMenu(Graphics g) throws Exception
	{
		drawSplash(g);
		int h = 70;
		int x = (screenWidth - h) / 2;
		int y = 38;

		for (int i = 0; i < menuItemsMain.length; i++)
		{
			if (i == menuSelection)
			{
				drawBox(g, x, y + 2, h, 13);
			}

			// Continue is greyed out when there is no save.
			drawText(g, menuItemsMain[i], 
					x + 11, y + 3, (i != 1) || (hasSave) ? 0xFFFFFF : 0xCCCCCC, true);
			y += 13;
		}
		drawSoftKeys(g, "", null);
	}

	/**
	 * Label sprite with the text 2 pixels in, used for the unit menus and the state-13 label.
	 */
	private void drawLabelButton(Graphics g, int x, int y, String text)
	{
		drawSprite(directGraphics, 6, x, y, 0);
		drawText(g, text, x + 2, y + 2, 0xFFFFFF, false);
	}

	/**
	 * ★ 暂停菜单
	 * @param g
	 * @throws Exception
	 */
	private void drawPauseMenu(Graphics g) throws Exception
	{
	    
		// Full-screen frame with the pause entries; menuSelection is shared with the main menu and
		// reset to 0 when pause opens.
		drawFrame(g, directGraphics, 0, 0, screenWidth, screenHeight, true);
		
		int width = 70;
		int x = (screenWidth - width) / 2;
		int y = 35;

		for (int i = 0; i < menuItemsPause.length; i++)
		{
			if (i == menuSelection)
			{
				drawBox(g, x, y + 2, width, 13);
			}
			drawText(g, menuItemsPause[i], x + 11, y + 3, 0xFFFFFF, true);
			y += 13;
		}
		drawSoftKeys(g, "", "");
		return;
	}

	private boolean animateDamage(Graphics g, Unit unit) throws Exception
	{
		// Type 0 moves the effect 12 left and 6 down per frame until effectX is within 10 of
		// damageBaseX. It then deals currentUnit.level * 5 once and vibrates, and drifts off to
		// the left. On a 128-pixel screen it starts at x 120 with base 64 and hits on the fifth
		// frame (120, 108, 96, 84, 72). Returns true once it has left the screen and the target is
		// no longer hurt (its damage display has ended).
		switch (this.effectType)
		{
		case 0:
			if (this.damageFloating)
			{
				if (this.effectX <= this.damageBaseX + 10)
				{
					this.petEffect.setAnimation(1);
					this.petEffect.draw(g, this.effectX, this.effectY + 15);
	
					unit.takeDamage((byte) (this.currentUnit.level * 5));
	
					if (vibrationOn)
					{
						try
						{
							DeviceControl.startVibra(100, 1000L);
						}
						catch (Exception e)
						{
						}
					}
					this.damageFloating = false;
				}
				else
				{
					this.petEffect.setAnimation(0);
					this.petEffect.draw(g, this.effectX, this.effectY + 15);
					this.effectX -= 12;
					this.effectY += 6;
				}
			}
			else
			{
				// After the hit the effect drifts 4 left and 2 up per frame until it leaves the
				// screen.
				this.petEffect.setAnimation(0);
				this.petEffect.draw(g, this.effectX, this.effectY + 15);
				this.effectX -= 4;
				this.effectY -= 2;
			}
	
			if ((this.effectX <= 0) && (!unit.hurt))
			{
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

    // 画  四方块，翻转
    public static void drawSprite(DirectGraphics dg, int index, int x, int y, int transform)
    {
        // Draws interface sprite index from the pixel sheets loaded by loadSprites; slot 2 was
        // never loaded.
        dg.drawPixels(sheetPixels[index], true, 0, sheetWidths[index], x, y, sheetWidths[index], sheetHeights[index], transform, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

	// objectGrid 对应关系
	private void drawObjectAt(Graphics g, byte objectId, byte offsetY) throws Exception
	{
		// objectGrid holds the spawn index, the registry key as a string.
		Unit unit = (Unit) unitRegistry.get("" + objectId);
		if (unit != null)
		{
	        unit.draw(g, 0, 0, offsetY);
		}
	}

    /**
     * Stats panel for focusUnit at the bottom 33 pixels; with bg set the viewport height shrinks
     * by the same amount.
     */
    private void drawHud(Graphics g, DirectGraphics dg, boolean bg)
    {
        if(focusUnit == null)
        {
            return;
        }
        int offsetY = screenHeight - 33;

		if (bg)
		{
			setViewport(0, 0, screenWidth, screenHeight - 33);

			drawFrame(g, dg, 0, offsetY, screenWidth, 33, false);
		}

	    g.setColor(0xFFFFFF);
	    offsetY++;
	    // Negative hp is shown as 0.
	    if (this.focusUnit.hp < 0)
	    {
			drawText(g, 
					"体力:" + 0, 
					10, offsetY + 4, 0xFFFFFF, true);
	    }
	    else
	    {
	    	drawText(g, 
	    				 "体力:" + this.focusUnit.hp, 
	    				 10, offsetY + 4, 0xFFFFFF, true);
	    }
	    drawText(g, "攻击:" + this.focusUnit.attack, 70, offsetY + 4, 0xFFFFFF, true);
	    offsetY += 12;
	    drawText(g, "法力:" + this.focusUnit.mp, 10, offsetY + 4, 0xFFFFFF, true);
	    
	    drawText(g, "等级:" + this.focusUnit.level, 70, offsetY + 4, 0xFFFFFF, true);
	    drawText(g, unitName(this.focusUnit.kind) + ":", 3, 4, 0xFFFFFF, 0);
	} 	
	
	/**
	 * Splits text into maxLen-character pieces drawn 12 pixels apart; an empty string draws
	 * nothing.
	 */
	private static void drawWrappedText(Graphics g, String text, int x, int y, byte maxLen, int color)
	{
		g.setColor(color);
		String remaining = text;
		while (remaining.length() > maxLen)
		{
			drawText(g, remaining.substring(0, maxLen), x, y, 0xFFFFFF, false);
			remaining = remaining.substring(maxLen);
			y += 12;
		}
		if (remaining.length() > 0)
		{
			drawText(g, remaining, x, y, 0xFFFFFF, false);
		}
	}

	/**
	 * Outline here is a single black shadow one pixel down and right.
	 */
	public static final void drawText(Graphics g, String text, int x, int y, int color, boolean outline)
	{
		if (outline)
		{
			g.setColor(0);
			g.drawString(text, x + 1, y + 1, 0);
		}

		g.setColor(color);
		g.drawString(text, x, y, 0);
	}

	private boolean trapSprung(Unit unit)
	{
		// For triggerKind 1 or 2, returns true once the trap has finished springing. triggerKind 2
		// also sets unit.skipNextAction, which makes selectNextEnemy skip that unit's next action.
		switch (triggerKind)
		{
		case 1:
			if (!unit.trapSpringing)
			{
				return true;
			}
			break;
		case 2:
			if (!unit.trapSpringing)
			{
				unit.skipNextAction = true;
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * The script is done: chapter 4 goes to the epilogue, every other chapter starts the player
	 * phase; the script is dropped after.
	 */
	private void exitScene()
	{
		dialogMode = false;
		switch (chapter)
		{
		case 4:
			startEpilogue();
			break;
		default:
			startTurnSequence();
			break;
		}
		scriptEntries = null;
		script = null;
	}

	/**
	 * Enemy attack: the attacker turns toward the target, and the damage depends on the two
	 * facings.
	 */
	private void startAttackMove(Unit attacker, Unit target)
	{
		attacker.direction = attackFacing((byte) attacker.column, 
	                    				  (byte) attacker.row, 
	                    				  (byte) target.column, 
	                    				  (byte) target.row);
		
	    attacker.attackBy(target, (byte) attackDamage(attacker, target));
	    state = 10;
	}

	/**
	 * ★ 攻击移动
	 * @param cell
	 * @param attacker
	 * @param target
	 * @return
	 */
	private boolean tryAttackFrom(byte[] cell, Unit attacker, Unit target)
	{
		// Returns true and starts the attack when cell is the attacker's own cell; otherwise it
		// returns true when a path to cell exists, leaving it in path. Cells outside reachable
		// give false.
		if (cell == null)
		{
			return false;
		}
	
		int index = -1;
		if ((index = indexOfCell(reachable, cell[0], cell[1])) > -1)
		{
			if ((cell[0] == attacker.column) && (cell[1] == attacker.row))
			{
		    	attacker.place(false);
		        startAttackMove(attacker, target);
		        return true;
			}
			path = findPathToCell(index, (byte) 7);
			if (path != null)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends run back to startupState 5, which shows the main menu after clearing the scene.
	 */
	private void resetToMainMenu()
	{
		this.menuSelection = 0;
		setStartupState((byte) 5);
		clearScene();
	}

	/**
	 * Translucent frame with an inner border, used for highlights and message boxes.
	 */
	private static void drawBox(Graphics g, int x, int y, int w, int h)
	{
		drawFrame(g, directGraphics, x, y, w, h, false);
	}

	/**
	 * ★ 镜头对准指定格子
	 * @param col
	 * @param row
	 */
	public final void centerCameraOn(byte col, byte row)
	{
		// Puts the cell's centre at the middle of the view. With 32 by 16 tiles, a 128 view, cell
		// (2,3): x 96, so cameraX -32; y 32, so cameraY 32. The same values are saved for
		// cameraSnap.
		int x = col * tileWidth + tileWidth / 2;
		if (row % 2 != 0)
		{
			x += tileWidth / 2;
		}
		this.cameraX = (-x + viewWidth / 2);
		
		int y = row * (tileHeight / 2) + tileHeight / 2;
		this.cameraY = (-y + screenHeight / 2);
	
		this.savedCameraX = (-x + this.viewWidth / 2);
		this.savedCameraY = (-y + screenHeight / 2);
	}

	/**
	 * Mode 12 fades to black and then shows the closing text.
	 */
	private void startEpilogue()
	{
		mode = 12;
		setFade(true);
	}

	private void advanceChapter()
	{
		// After chapter 4 the epilogue starts; otherwise run loads and saves the next chapter.
		chapter++;
		if (chapter >= 5)
		{
			startEpilogue();
			return;
		}
		setStartupState((byte) 2);
	}

	/**
	 * Mode 5 fades to black, then offers a retry from the save.
	 */
	private void startDefeatScreen()
	{
		mode = 5;
		setFade(true);
	}

	/**
	 * Mode 6 shows the victory box; a confirm key then moves to the next chapter.
	 */
	private void startVictoryScreen()
	{
		mode = 6;
		setFade(true);
	}

	/**
	 * ★ 查找单位一步行走位置
	 * @param col
	 * @param row
	 * @param dir
	 * @param range
	 * @return 下一步位置
	 */
	private byte[][] buildPathFan(byte col, byte row, byte dir, byte range)
	{
		// Collects cells along one straight direction for findEnemyInRange. With range 0 it
		// returns a one-slot array holding the next cell, the melee reach. Otherwise the start
		// moves one step first, then slots 1 and 2 get the cells two and three steps out, and
		// slot 0 stays null. It stops at the first null or blocked cell and marks each kept cell
		// in highlight.
		byte[] tile1 = new byte[2];
		// i is the first slot to fill: 0 for the single melee slot, 1 for ranged reach.
		int i = 0;
		int j = 0;
		
		// Slots are null where the walk stopped early, and callers skip them.
		byte[][] tile = new byte[(range == 0) ? 1:3][];

		i = (range == 0) ? 0:1;

		if (range != 0)
		{
			tile1 = stepFrom(col, row, dir, false);
			if (tile1 == null)
			{
				return tile;
			}
			col = tile1[0];
			row = tile1[1];
		}

		// Each step starts from the previous kept cell, so the cells form a straight line.
		for (j = i; j < tile.length; j++)
		{		    		    
		    byte col2 = 0;
		    byte row2 = 0;

		    if (j == i)
		    {
		        col2 = col;
		        row2 = row;	        
		    }
		    else
		    {
		        col2 = tile[j - 1][0];
		        row2 = tile[j - 1][1];
		    }
		    
		    tile1 = stepFrom(col2, row2, dir, false);
            if (tile1 != null)
            {
                if (cellBlocked(tile1[0], tile1[1], false, false))
                {
                    return tile;
                }
            }
            else
            {
                return tile;
            }
            
	        tile[j] = tile1;
	        highlight[tile[j][0]][tile[j][1]] = 1;
		}		
		return tile;
	}

	/**
	 * ★ 在四个方向中选择代价最小的下一步
	 * @param x1 当前列
	 * @param y1 当前行
	 * @param x2 目标列
	 * @param y2 目标行
	 * @param span 网格边长
	 * @param visited 已经走过的格子
	 * @return 下一步位置
	 */
	private byte[] findPathStep(byte x1, byte y1, byte x2, byte y2, byte span, Vector visited)
	{
		// Looks at the four grid neighbours and returns {mapCol, mapRow, gridCol, gridRow} for the
		// cheapest, or null when none is usable. Ties go to the lowest direction, in the order up,
		// down, left, right.
		int[] costs = new int[4];
		byte[][] steps = new byte[4][];
		byte[][] candidates = new byte[4][];
		
		for (int i = 0; i < 4; i++)
		{
			steps[i] = neighborCell(x1, y1, (byte)i, span);
		    
			if(steps[i] != null)
            {
                byte col = steps[i][0];
                byte row = steps[i][1];
           	
                // A visited, blocked or off-grid neighbour costs 2 * span. The largest real cost
                // is 2 * (span - 1) + 1 = 2 * span - 1, so any usable cell beats it.
                if (pathRetry && col == blockedCol && row == blockedRow) 
                {
                    pathRetry = false;
                    costs[i] = span + span;
	            }
	            else if (visited.contains(col + "" + row))  
	            {
	                costs[i] = span + span;
	            }
	            else
	            {
	                byte[] cell = null;
	                try{
	                    // An index outside pathGrid ends the whole search with null instead
	                    // of counting the cell as blocked.
	                    cell = pathGrid[row * span + col];
	                }catch(Exception e){
	                    return null;
	                }
	                
	                // pathGrid slots are null for cells the rings could not reach, and these count
	                // as blocked.
	                if(cell != null && !cellBlocked(cell[0], cell[1], false, false))
	                { 
	                    candidates[i] = new byte[4];
	                    candidates[i][0] = cell[0];
	                    candidates[i][1] = cell[1];
	                    candidates[i][2] = col;
	                    candidates[i][3] = row;
	                    costs[i] = distanceWithFacing(col, row, x2, y2, x1, y1);
	                }
	                else
	                {
	                    costs[i] = span + span;
	                }         
	            }            
			}
			else
			{
				costs[i] = span + span;
			}
		}
		
	    // If all four cost 2 * span, index 0 is kept and its null candidate ends the search.
	    int dist = costs[0];
	    int index = 0;
	    for (int i = 0; i < 4; i++)
	    {
	        if (costs[i] < dist)
	        {
	        	index = i;
	            dist = costs[i];
	        }
	    }

	    // Only the first step of the first attempt is recorded; see pathRecording.
	    if(pathRecording)
	    {
	        blockedCol = steps[index][0];
	        blockedRow = steps[index][1];
	        pathRecording = false;
	    }
	    	    
	    return candidates[index];
	}

	/**
	 * 0 for the same facing, 2 for opposite facings, 1 for perpendicular ones.
	 */
	private static byte relativeFacing(byte from, byte to)
	{
		if (from == to)
		{
			return 0;
		}
	
		if (from == oppositeFacing(to))
		{
			return 2;
		}
		return 1;
	}

	/**
	 * The two directions at right angles to direction; other values give {0, 0}.
	 */
	private static byte[] facingPair(byte direction)
	{
		byte[] pair = new byte[2];
	
		switch (direction)
		{
		case 0:
		case 1:
			pair[0] = 2;
			pair[1] = 3;
			break;
		case 2:
		case 3:
			pair[0] = 0;
			pair[1] = 1;
			break;
		default:
			break;
		}
		return pair;
	}

	/**
	 * ★ 返回该位置的地形值
	 * @param col
	 * @param row
	 * @return
	 */
	private byte slopeAt(int col, int row)
	{
        // Indexes past the end of terrain read as 0. The value returned comes from tileSlope,
        // and stepFrom treats 1 as a cell to hop over.
        if (row * mapWidth + col >= terrain.length) 
        {
            return 0;
        }
        
        // Negative tile values and values past the tileset also read as 0.
        byte tile = terrain[row * mapWidth + col];
		if ((tile < tileTypeCount) && (tile >= 0))
	    {
	        return tileSlope[tile];
	    }
        
		return 0;
	}

	/**
	 * ★ 攻击力计算，根据角度
	 * @param attacker
	 * @param target
	 * @return
	 */
	private static int attackDamage(Unit attacker, Unit target)
	{
		// Example with attack 31: same facing 31, perpendicular 15, opposite 10, by integer
		// division.
		byte relation = relativeFacing(attacker.direction, 
	                    							target.direction);
	
		switch (relation)
		{
		case 0:
			return attacker.attack;
		case 1:
			return attacker.attack / 2;
		case 2:
			return attacker.attack / 3;
		default:
			return 0;
		}
	}

	/**
	 * ★ 角色名字
	 * @param kind
	 * @return
	 */
	private static String unitName(int kind)
	{
		// Name shown in dialog and the HUD; unknown kinds show asterisks.
		switch (kind)
		{
		case -2:
			return "光明";
		case -6:
			return "情怡";
		case -3:
			return "奴傀";
		case -5:
			return "幻灭";
		case -8:
			return "骷髅";
		case -12:
			return "大夜叉";
		default:
			return "***";
		}
	}

	/**
	 * ★ 查找下一格位置
	 * @param x1
	 * @param y1
	 * @param dir
	 * @return
	 */
	private static byte[] stepCell(int x1, int y1, byte dir)
	{
		// Same neighbour rule as stepFrom but with no bounds or slope checks; loadLevel uses it to
		// shift object anchors. Example: (3,4) direction 1 gives (3,5), and (3,5) direction 1
		// gives (4,6).
		byte[] tile = new byte[2];
		boolean evenRow = y1 % 2 == 0;
	
		switch (dir)
		{
		case 0:
		    tile[0] = (byte) (evenRow ? (x1 - 1) : x1);
		    tile[1] = (byte) (y1 - 1);
		    break;
		case 1:
		    tile[0] = (byte) (evenRow ? x1 : (x1 + 1));
		    tile[1] = (byte) (y1 + 1);
		    break;
		case 2:
		    tile[0] = (byte) (evenRow ? (x1 - 1) : x1);
		    tile[1] = (byte) (y1 + 1);
		    break;
		case 3:
		    tile[0] = (byte) (evenRow ? x1 : (x1 + 1));
		    tile[1] = (byte) (y1 - 1);
		    break;
		default:
			break;
		}
		return tile;
	}

	/**
	 * ★ 正方形网格中的相邻格子
	 * @param x
	 * @param y
	 * @param direction
	 * @param sz
	 * @return
	 */
	private static byte[] neighborCell(byte x, byte y, byte direction, byte sz)
	{
		// Neighbours in the square pathGrid: 0 up, 1 down, 2 left, 3 right; null past an
		// edge.
		switch (direction)
		{
		case 0:
			if (y > 0)
			{
				return new byte[] { x, (byte) (y - 1) };
			}
			break;
		case 1:
			if (y < sz - 1)
			{
				return new byte[] { x, (byte) (y + 1) };
			}
			break;
		case 2:
			if (x % sz > 0)
			{
				return new byte[] { (byte) (x - 1), y };
			}
			break;
		case 3:
			if (x % sz < sz - 1)
			{
				return new byte[] { (byte) (x + 1), y };
			}
			break;
		default:
			break;
		}
		return null;
	}

	/**
	 * Neighbour cell in the staggered grid, where odd rows sit half a tile to the right.
	 * Directions are 0 up-left, 1 down-right, 2 down-left and 3 up-right. Returns {col,row,hops},
	 * or null at the map edge. When the neighbour's slopeAt value is 1, the step goes to
	 * findSafeStep, which moves along the column two rows at a time.
	 */
	public final byte[] stepFrom(int x1, int y1, byte direction, boolean freeOnSlope)
	{
		// tile[2] counts the rows hopped; 0 for a plain step.
		byte[] tile = new byte[3];
		tile[2] = 0;

		boolean evenRow = y1 % 2 == 0;

		switch (direction)
		{
		case 0:
	        if (evenRow)
	        {
	            if ((x1 - 1 < 0) || (y1 - 1 < 0)) 
	            {
	                return null;
	            }
	        }
	        else if (y1 - 1 < 0) 
	        {
	            return null;
	        }
		    tile[0] = (byte) (evenRow ? (x1 - 1) : x1);
		    tile[1] = (byte) (y1 - 1);
		    break;
		case 1:
            if (!evenRow) 
            {
                if ((x1 + 1 >= this.mapWidth) || (y1 + 1 >= this.mapHeight)) 
                {
                    return null;
                } 
            } 
            else if (y1 + 1 >= this.mapHeight) {
                return null;
            }
		    tile[0] = (byte) (evenRow ? x1: (x1 + 1));
		    tile[1] = (byte) (y1 + 1);
		    break;
		case 2:
            if (evenRow) 
            {
                if ((x1 - 1 < 0) || (y1 + 1 >= this.mapHeight)) 
                {
                    return null;
                } 
            } 
            else if (y1 + 1 >= this.mapHeight) 
            {
                return null;
            }
		    tile[0] = (byte) (evenRow ? (x1 - 1) : x1);
		    tile[1] = (byte) (y1 + 1);
		    break;
		case 3:
            if (!evenRow) 
            {
                if ((x1 + 1 >= this.mapWidth) || (y1 - 1 < 0)) 
                {
                    return null;
                } 
            } 
            else if (y1 - 1 < 0) 
            {
                return null;
            }
		    tile[0] = (byte) (evenRow ? x1 : (x1 + 1));
		    tile[1] = (byte) (y1 - 1);
		    break;
		default:
			break;
		}
		
        // Example on an even row: from (3,4), direction 0 is (2,3); on an odd row, from (3,5), it
        // is (3,4).
        if (slopeAt(tile[0], tile[1]) == 1) {
            return findSafeStep(tile[0], tile[1], direction, freeOnSlope);
        }

		return tile;
	}

	/**
	 * ★ 查找下一步方向，和location
	 * @param col
	 * @param row
	 * @param direction
	 * @param freeOnSlope
	 * @return
	 */
	private byte[] findSafeStep(int col, int row, byte direction, boolean freeOnSlope)
	{
		// Two rows up or down in the same column keeps the same screen x. Directions 0 and 3 climb
		// and 1 and 2 descend; [2] counts the jumps. With freeOnSlope only one jump is tried.
		// Otherwise it keeps jumping until it finds a cell with slopeAt 0 that is not blocked, or
		// until it passes the first or last row. Example climbing from row 10: rows 8, 6, 4 and 2
		// are tried, then null.
		int step = row;
		// offset counts the jumps and becomes the third element of the result.
		byte offset = 0;
		switch (direction)
		{
		case 3:
		case 0:
	        do 
	        {
	            step -= 2;
	            offset++;
	            // Reaching row 0 ends the climb, so row 0 is never returned.
	            if (step <= 0) 
	            {
	                return null;
	            }
	            if ((slopeAt(col, step) == 0) && (!cellBlocked(col, step, false, true)))
	            {
	                return new byte[] { (byte)col, (byte)step, offset };
	            }
	        } while (!freeOnSlope);
	        return null;
		case 1:
		case 2:
	        do
	        {
	            step += 2;
	            offset++;
	            // The last row is never returned when descending either.
	            if (step >= this.mapHeight - 1) 
	            {
	                return null;
	            }
	            if ((slopeAt(col, step) == 0) && (!cellBlocked(col, step, false, true)))
	            {
	                return new byte[] { (byte)col, (byte)step, offset };
	            }
	        } while (!freeOnSlope);
	        return null;
		default:
			return null;
		}
	}

	/**
	 * ★ 寻找当前unit到指定格子的路径
	 * @param unit
	 * @param col
	 * @param row
	 * @return
	 */
	private Vector getPathTo(Unit unit, byte col, byte row)
	{
		// Builds the range-9 diamond and pathGrid around the unit and then paths to (col, row);
		// this also resets highlight and moves the cursor onto the unit.
		buildAttackRange(unit, (byte) 9);
		return findPathToCell(indexOfCell(reachable, col, row), (byte) 9);
	}

	/**
	 * Line of span cells centred on (col, row): higher indexes step up-right (diagonal) or
	 * down-right, lower indexes down-left or up-left. Each side stops at the map edge or at a
	 * slope needing two or more hops, leaving nulls. Example, span 3: ring[1] is the centre and
	 * ring[0] and ring[2] its two neighbours.
	 */
	private byte[][] buildRing(byte col, byte row, int span, boolean diagonal)
	{
		byte[][] ring = new byte[span][];
		byte half = (byte) (span / 2);
		byte highIndex = (byte) (span / 2);
		byte lowIndex = (byte) (span / 2);

		ring[(span / 2)] = new byte[] { col, row };
		byte[] highEnd = { col, row };
		byte[] lowEnd = { col, row };
		for (int i = 0; i < half; i++)
		{
			highIndex++;
			lowIndex--;
			if (highEnd != null)
			{
				byte[] step = stepFrom(highEnd[0], highEnd[1], diagonal ? (byte) 3 : (byte) 1, false);
				if ((step != null) && (step[2] < 2))
				{
					ring[highIndex] = new byte[2];
					ring[highIndex][0] = step[0];
					ring[highIndex][1] = step[1];
					highEnd[0] = step[0];
					highEnd[1] = step[1];
				}
				else
				{
					highEnd = null;
				}
			}
			if (lowEnd != null)
			{
				byte[] step = stepFrom(lowEnd[0], lowEnd[1], diagonal ? (byte) 2 : 
																(byte) 0, false);
				if ((step != null) && (step[2] < 2))
				{
					ring[lowIndex] = new byte[2];
					ring[lowIndex][0] = step[0];
					ring[lowIndex][1] = step[1];
					lowEnd[0] = step[0];
					lowEnd[1] = step[1];
				}
				else
				{
					lowEnd = null;
				}
			}
		}
		return ring;
	}

	/**
	 * Builds a diamond in an r by r array. The middle row holds the diagonal ring, and each column
	 * i holds a perpendicular ring of cr cells centred there. cr runs 3, 5, ... up to r at the
	 * middle column and back down. For r 7, column heights are 1, 3, 5, 7, 5, 3, 1, which is 25
	 * cells.
	 */
	private byte[][] buildRange(Unit unit, byte r)
	{
		int cr = 3;
		byte[][] range = new byte[r * r][];
		byte[][] ring = buildRing((byte) unit.column, (byte) unit.row, r, true);
		for (int i = 0; i < r; i++)
		{
			int k = r / 2 * r + i;
			if (ring[i] != null)
			{
				range[k] = new byte[2];
				range[k][0] = ring[i][0];
				range[k][1] = ring[i][1];
			}
		}
		// Columns 0 and r-1 keep only their middle-row cell.
		for (int i = 1; i < (r - 1); i++)
		{
			int k = r / 2 - cr / 2;
			int j = r / 2 * r + i;
			if (range[j] != null)
			{
				byte[][] outer = buildRing(range[j][0], range[j][1], cr, false);
				for (int m = k; m < k + cr; m++)
				{
					int n = m * r + i;
					if (outer[(m - k)] != null)
					{
						range[n] = new byte[2];
						range[n][0] = outer[(m - k)][0];
						range[n][1] = outer[(m - k)][1];
					}
				}
			}
			// cr grows until the middle column and shrinks after it.
			if (i >= r / 2)
			{
				cr -= 2;
			}
			else
			{
				cr += 2;
			}
		}
		return range;
	}

	/**
	 * Opens the named record store, reads key and closes the store.
	 */
	private static String readRecordValue(String store, String key) throws Exception
	{
		SaveData rmsIO = new SaveData();
		rmsIO.open(store);
		String value = SaveData.getValue(key);
		rmsIO.close();
		return value;
	}

	/**
	 * Returns the first unit with that kind in Hashtable enumeration order, which is not defined,
	 * so with several units of one kind any of them may come back; null when none matches.
	 */
	private Unit findUnitByKind(byte kind)
	{
		Object key;
		Unit unit;
		for (Enumeration keys = unitRegistry.keys(); keys.hasMoreElements();)
		{
			key = keys.nextElement();
			unit = (Unit) unitRegistry.get(key);
			if (unit.kind == kind)
			{
				return unit;
			}
		}
		return null;
	}

	/**
	 * ★ 返回相反的方向
	 * 
	 * @param direction
	 * @return
	 */
	private static byte oppositeFacing(byte direction)
	{
		// 0 up-left and 1 down-right are opposites, as are 2 down-left and 3 up-right.
		switch (direction)
		{
		case 0:
			return 1;
		case 1:
			return 0;
		case 2:
			return 3;
		case 3:
			return 2;
		default:
			return 0;
		}
	}

	/**
	 * ★ 查找location
	 * @param x1
	 * @param y1
	 * @return
	 */
	private Unit findUnitAt(byte x1, byte y1)
	{
		// Enemies are checked first.
		Unit unit;
		for (int i = 0; i < this.units.size(); i++)
		{
			unit = (Unit) this.units.elementAt(i);
			if ((x1 == unit.column) && (y1 == unit.row))
			{
				return unit;
			}
		}
		// With pet 2, allies other than the current unit also count as targets, matching
		// openRangeSelection.
		if (currentUnit.pet == 2)
		{
			for (int i = 0; i < this.allyUnits.size(); i++)
			{
				unit = (Unit) this.allyUnits.elementAt(i);
				if ((x1 == unit.column) && (y1 == unit.row)
					&& (x1 != currentUnit.column || y1 != currentUnit.row))
				{
					return unit;
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * ★ 根据地图坐标判断方向
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 * @return
	 */
	public static byte attackFacing(byte x1, byte y1, byte x2, byte y2)
	{
		// Direction from (x1,y1) toward (x2,y2) on the staggered grid. Examples: from (3,4) to
		// (3,5) gives 1 and to (2,5) gives 2, matching stepCell; from (3,5) to (3,6) gives 2.
		if (y2 > y1)
		{
			if ((y2 - y1 <= 1) && (y2 % 2 != 0))
			{
				if (x2 != x1)
				{
					return 2;
				}
				return 1;
			}
			return y2 % 2 == 0 ? 
								(x2 > x1) ? (byte) 1 : (byte) 2 : (x2 == x1) ? (byte) 1 : (byte) 2;
		}
	    if ((y1 - y2 <= 1) && (y2 % 2 != 0))
	    {
	        if (x1 != x2)
	        {
	            return 0;
	        }	        
	        return 3;            
	    }	    
	    return y2 % 2 == 0 ? (x2 > x1) ? (byte) 3 : (byte) 0 : (x2 >= x1) ? (byte) 3 : (byte) 0;	
	}

	/**
	 * Called when the canvas is hidden; only the battle (mode 2) pauses.
	 */
	public final void hideNotify()
	{
		if (mode == 2)
		{
			paused = true;
		}
	}

	/**
	 * Switches to the dialog screen and shows the first chunk; handleScriptKey advances it.
	 */
	private void startScript(String[] pages) throws Exception
	{
		focusUnit = null;
		screenMode = 3;
		pageIndex = 0;
		scriptPages = pages;
		textDone = false;
		pageCount = (byte) scriptPages.length;
		dialogActive = true;
		hasSpeaker = true;
		loadScriptLine();
	}

	/**
	 * Command lists per chapter. "-108" takes the next entry as dialog pages; "-109" takes a kind
	 * and a facing; "2" takes a count, then that many kind and {col, row, makeCurrent} pairs; "8"
	 * takes attacker and target kinds.
	 */
	private void loadScriptChapter(int scriptIndex)
	{
		switch (scriptIndex) 
		{
	    // Example: "-109", "-8", "1" turns the first unit of kind -8 to face direction 1 before
	    // the next dialog.
	    case 0:
	        this.scriptEntries = new Object[]{"-108", new String[] { "-2:幽冥城怎么成这样了？", 
							                    						  "-6:我哥哥也不知道现在怎样了。", 
							                    						  "-6:不过我觉得这个事情有点蹊跷，我哥哥怎么能突然就叛变呢。" },
							                "-109", 
							                "-8", 
							                "1", 
							                "-108", 
							                new String[] { "-8:好像有人出现....", 
										                    "-2:我们去前面看看。" } };
			return;
	    case 1:
	        this.scriptEntries = new Object[]{"2", 
	            					 		  "1", 
	            							  "-8",
	            new byte[] { 7, 17, 1}, 
	            "2", 
	            "1", 
	            "-2", 
	            new byte[] { 10, 24, 1}, 
	            "-108", 
	            new String[] { "-2:不要跑，给我站住。", "-8:（喘气）呼，呼。。" }, "-109", "-8", "1", 
	            "-108",
	            new String[] { "-8:你追了我三天三夜，我看你是老人才不打你。",
	           					 "-8:别以为我怕了你.....", 
	           					 "-2:不要怕，我只想问你几件事情。", 
	           					 "-8:打死我也不说。", 
	           					 "-2:小样嘴真硬。" } };
			return;
	    case 2:
	        this.scriptEntries = new Object[]{"-109", 
	            							  "-6", 
	            							  "1", 
	            							  "-108", 
	            new String[] { "-6:幽冥城怎么到处都是吃人的骷髅。",
           						"-6:好恐怖。我哥哥不会也变成骷髅了吧。", 
           						"-2:唉，我们继续找吧..." }, 
	            "-109", 
	            "-6", 
	            "2", 
	            "-109", 
	            "-2", 
	            "2" };
	        return;
	    case 3:
	        this.scriptEntries = new Object[]{"2", 
	            							  "1", 
	            							  "-2",
	            new byte[] { 10, 18, 1}, 
	            "2", 
	            "1", 
	            "-2",
	            new byte[] { 8, 21, 1}, 
	            "2", 
	            "1", 
	            "-2",
	            new byte[] { 7, 16, 1}, 
	            "2", 
	            "1", 
	            "-2",
	            new byte[] { 8, 10, 1}, 
	            "2", 
	            "1", 
	            "-2", 
	            new byte[] { 7, 7, 1},
					"-109", 
					"-2", 
					"0", 
					"-108",
					new String[]{"-2:你是........", 
							     "-2:你是幻灭？？？？？", 
							     "-2:你怎么成这样子了？", 
							     "-5:有人来了，哈哈哈！", 
							     "-5:午饭又有了。。哈哈。"
							    }, 
					"-109",
							"-5", 
							"1", 
							"-108",
							new String[]{"-2:哥们，我是光明啊。", "-5:哈哈哈！"}
	        };
			return;
	    case 4:
	        this.scriptEntries = new Object[] { "-109" };
			break;
	    default:
	    	break;
		}
	}

	/**
	 * ★ 生成单位
	 * @param kind 单位编号
	 * @param sheetIndex 角色类型
	 * @param col
	 * @param row
	 * @param fromSave 是否读取存档
	 * @throws Exception
	 */
	private void spawnUnit(byte kind, int sheetIndex, int col, int row, boolean fromSave)
	throws Exception 
	{
        // unit collects enemies, unit2 allies, and unit3 the same ally from the previous map; kind
        // here is the spawn index, used as the registry key.
        Unit unit = null;
	    Unit unit2 = null;
	    Unit unit3 = null;
	    // Sheet images are cached in sheetImages slots 0 to 3, so several units of one type share
	    // one image.
	    switch(sheetIndex) {
	        case 2:
	            if(sheetImages[1] == null) {
	                sheetImages[1] = Image.createImage("/gjp");
	            }
	            
	            if(unitsByKind.get("-2") != null) {
	                unit3 = (Unit)unitsByKind.get("-2");
	            }
	            
	            unit2 = createUnit(new SpriteSheet("/gj", sheetImages[1]), kind, (byte) -2, 2, false, col, row);
	            
	            if(fromSave) {
	               unit2.load();
	               break;
	            }
	            unit2.trapSlot = 1;
	            unit2.pet = 0;
	            unit2.mp = 20;
	            break;
	        case 4:
	            if(sheetImages[2] == null) {
	                sheetImages[2] = Image.createImage("/klp");
	            }
	            
	            unit = createUnit(new SpriteSheet("/kl", sheetImages[2]), kind, (byte) -8, 1, true, col, row);
	            unit.setLevel((byte)2);
	            break;
	        case 5:
	            if(sheetImages[3] == null) {
	                sheetImages[3] = Image.createImage("/hmp");
	            }
	            
	            unit = createUnit(new SpriteSheet("/hm", sheetImages[3]), kind, (byte) -5, 4, true, col, row);
	            break;
	        case 11:
	            if(sheetImages[0] == null) {
	                sheetImages[0] = Image.createImage("/hrp");
	            }
	            
	            if(unitsByKind.get("-6") != null){
	                unit3 = (Unit)unitsByKind.get("-6");
	            }
	            
	            unit2 = createUnit(new SpriteSheet("/hr", sheetImages[0]), kind, (byte) -6, 1, false, col, row);
	            
	            if(fromSave) {
	                unit2.load();
	                break;
	            }
	            unit2.setLevel((byte)1);
	            break;
	        default:
	            break;
	    }
	    
	    // Enemies go into the registry and units.
	    if(unit != null) {
	        unitRegistry.put("" + kind, unit);
	        units.addElement(unit);
	    }
	    
	    // Allies copy level, exp, mp, trap and pet from the previous map, except in chapter 0 or
	    // when loading a save.
	    if(unit2 != null) {
	        if(unit3 != null && fromSave == false && this.chapter > 0) {
	            unit2.level = unit3.level;
	            unit2.setLevel(unit2.level);
	            unit2.exp = unit3.exp;
	            unit2.mp = unit3.mp;
	            unit2.trapSlot = unit3.trapSlot;
	            unit2.pet = unit3.pet;
	        }
	    
	        unitRegistry.put("" + kind, unit2);
	        allyUnits.addElement(unit2);
	    }
	}

	/**
	 * Looks one step from (x1,y1) in direction, hopping slopes, and reports whether that cell is
	 * off the map, blocked or, with checkUnit, occupied.
	 */
	public final boolean isBlockedAt(int x1, int y1, byte direction, boolean checkUnit)
	{
		byte[] tile = stepFrom(x1, y1, direction, true);
		if (tile == null)
		{
			return true;
		}
	    //阻挡块数组，地图固定位置标志为阻挡
		if (blocked[tile[1] * this.mapWidth + tile[0]])
		{
			return true;
		}
		//检查有单位区域
		if ((checkUnit) && (objectGrid[(tile[1] * this.mapWidth + tile[0])] != -128))
		{
			return true;
		}
		return false;
	}

	/**
	 * With softBlocking, the blocked table is not consulted, so only cells with no ground and no
	 * object stop the cursor or a slope hop; otherwise blocked cells also count. checkUnit adds
	 * occupied cells.
	 */
	private boolean cellBlocked(int col, int row, boolean checkUnit, boolean softBlocking)
	{
		int index = row * mapWidth + col;
		if (softBlocking) 
		{
            if( terrain[index] < 0 && 
                terrain[index] >= tileTypeCount && 
                objectIds[index] == -128
            ) {
                return true;
            }
		} 
	    else if (blocked[index]) 
	    {
            return true;
	    }
        // A cell with no valid tile still counts as free when an object stands on it.
        byte tile = terrain[index];
	    if (((tile < 0) || (tile >= tileTypeCount)) && (this.objectIds[index] == -128)) {
	        return true;
	    }
	 
	    // objectGrid holds -128 on empty cells.
	    if (checkUnit && objectGrid[index] != -128) {
	        return true;
	    }
		return false;
	}

	//keyPressed的action，不同model下不同處理
	private void handleNavKey(int keyCode, int action) throws Exception
	{
	    // In range selection, the 5 key confirms, arrows move the cursor, the right soft key
	    // cancels, and the HUD follows any unit under the cursor.
	    if (dialogMode)
	    {
	        return;
	    }

		switch (this.state)
		{
		case 6:
		case 7:
		case -2:
		case -3:
			// Second control scheme: UP acts as RIGHT, LEFT as UP, RIGHT as DOWN and DOWN as LEFT.
			if (directionalControl == false)
			{
				switch (action)
				{
				case UP:
					action = RIGHT;
					break;
				case LEFT:
					action = UP;
					break;
				case RIGHT:
					action = DOWN;
					break;
				case DOWN:
					action = LEFT;
					break;
				default:
					break;
				}
			}
			
			// The 5 key confirms the selection for the current state.
			if(keyCode == KEY_NUM5)
			{
				switch (this.state)
				{
				case 6:
					tryMoveUnit();
					break;
				case 7:
					attackTarget(true);
					break;
				case -2:
					placeTrap();
					break;
				case -3:
		            attackUnderCursor();
		            break;
				default:
					break;
				}
			}
			else
			{
				switch (action)
				{
				case DOWN:
					moveCursor((byte) 1);
					break;
				case RIGHT:
					moveCursor((byte) 3);
					break;
				case UP:
					moveCursor((byte) 0);
					break;
				case LEFT:
					moveCursor((byte) 2);
					break;
				default:
					break;
				}
			}
			
			//右软件
			if (keyCode == -7)
			{
				// The right soft key cancels and returns to the state saved by openRangeSelection.
				currentUnit.place(false);
				setPendingState(savedState);
				return;
			}
			
			// After any non-fire key, the HUD shows the unit under the cursor or hides.
			if (action != FIRE)
			{                
				byte objectId = objectGrid[cursorRow * mapWidth + cursorCol];
				if (objectId != -128)
				{
				    focusUnit = (Unit)unitRegistry.get("" + objectId);
				    return;
				}
			    setViewport(0, 0, screenWidth, screenHeight);
			    focusUnit = null;
			}	        	    
			break;
		// UP opens the action menu, LEFT passes to the next ally, RIGHT ends the player phase, and
		// DOWN opens movement range.
		case 0:
			switch (action)
			{
			case LEFT:
			    selectNextAlly();
				break;
			case UP:
			    previousState = state;                
				setPendingState((byte) 4);
				break;
			case RIGHT:
				setState((byte) 18);
				break;
			case DOWN:
		        // Saved so return in state 1 can restore the facing.
		        savedFacing = currentUnit.direction;
		        openRangeSelection(currentUnit, (byte) 6);
				focusUnit = currentUnit;
				break;
			default:
				break;
			}
			return;
		case 1:
			switch (action)
			{
			case UP:
				previousState = state;
				setPendingState((byte) 4);
				break;
			case LEFT:
				selectNextAlly();
				break;
			// Undoes the move: tile, cell, pixel position and facing go back to the stored origin.
			case DOWN:
				currentUnit.setTile(currentUnit.savedTile);
				currentUnit.column = (moveOriginCol);
				currentUnit.row = (moveOriginRow);
				currentUnit.screenX = (moveOriginX);
				currentUnit.screenY = (moveOriginY);
				currentUnit.occupyTile(currentUnit.tileValue);
				currentUnit.place(false);
				currentUnit.direction = (savedFacing);				
		        setPendingState((byte) 0);	     
		        break;
			case RIGHT:
				setState((byte) 18);
				break;
			default:
				break;
			}
			return;
			//4   先移动后才可以使用的菜单
		case 4:
			switch (action)
			{
			case UP:	//攻击		        
			    findEnemyInRange();
				break;
			case LEFT:	//陷阱
				if (currentUnit.trapSlot > -1) 
				{
				    // A trap costs 10 mana, which placeTrap takes.
				    if (currentUnit.mp >= 10) 
				    {
				        openRangeSelection(currentUnit, (byte)-2);
				        break;
				    }
					showMessage("您的法力不够!");
				}
				break;
			case RIGHT:	//宠物
				if (currentUnit.pet > -1) 
				{
					// A pet attack needs 10 mana, though startDamageEffect takes 7.
					if (currentUnit.mp >= 10) 
					{
                        openRangeSelection(currentUnit, (byte)-3);
                        break;
					} 
					showMessage("您的法力不够!");
				}
				break;
			case DOWN:	//返回
				// Back to the menu the action menu was opened from, with the slide-in.
				state = previousState;
				setPendingState(state);
				break;
			default:
				break;
			}
			return;
		default:
			break;
		}
	}

	/**
	 * Right soft key leaves the page. Help and about pages scroll with UP and DOWN, and the
	 * settings page moves between its two rows or flips one with the 5 key or left soft key.
	 */
	private void handleMenuKey(int keyCode, int action) throws Exception
	{
		if (keyCode == -7)
		{
			mode = inBattle ? (byte) 2 : (byte) 3;
			return;
		}
		
		switch (menuPage)
		{
		case 1:
		case 3:
			if (action == UP)
			{
				if (creditsScroll > 0)
				{
					creditsScroll--;
				}
				return;
			}
			if (action == DOWN)
			{
				if (creditsScroll + creditsVisibleLines < creditsLines)
				{
					creditsScroll++;
				}
				return;
			}
		    break;
		// Settings are written at once in the inverted form run reads at startup: "0" means on.
		case 2:	
			if ((keyCode != KEY_NUM5) && (keyCode != -6))
			{
				if (action == UP)
				{
					if (optionSelection > 0)
					{
						optionSelection--;
					}
					return;
				}
				if (action == DOWN && optionSelection < 1)
				{
					optionSelection++;
				}
				break;
			}
	        
	        switch (optionSelection)
	        {
	        case 0:
	            vibrationOn = !vibrationOn;
	            writeSetting("vibra", "close", vibrationOn ? "0" : "1");
	            break;
	        case 1:	
	            directionalControl = !directionalControl;
	            writeSetting("ctrl", "value", directionalControl ? "0" : "1");
	            break;
	        default:
	        	break;
	        }
	        return;
			
		default:
			break;
		}
	}

	/**
	 * Confirm keys only; other keys are ignored while dialog is up.
	 */
	private void handleScriptKey(int keyCode) throws Exception
	{
		// Both the 5 key and the right soft key (-7) advance the dialog. Unfinished text
		// shows its next chunk. After the last page, the script resumes in dialogMode; otherwise
		// the turn sequence begins.
		if ((keyCode == KEY_NUM5) || (keyCode == -7))
		{
			if (textDone)
			{
				if (pageIndex < pageCount - 1)
				{
					pageIndex++;
					loadScriptLine();
				}
				else
				{
					dialogActive = false;
					if (dialogMode)
					{
						processScript();
					}
					else
					{
						startTurnSequence();
					}
				}
				return;
			}
			loadScriptLine();
		}
	}

	/**
	 * Right soft key resumes; the 5 key or left soft key picks the entry; UP and DOWN move within
	 * bounds.
	 */
	private void handleOptionKey(int keyCode, int action)
	{
		if (keyCode == -7)
		{
			paused = false;
			return;
		}
	
		if ((keyCode == KEY_NUM5) || (keyCode == -6))
		{
			switch (menuSelection)
			{
			case 0:
				paused = false;
				break;
			case 1:	
				openMenuPage(true, (byte) 1);
				break;
			case 2:	
				openMenuPage(true, (byte) 2);
				break;
			case 3:	
				confirmExit(true);
				break;
			default:
				break;
			}
			return;
		}
	
		switch (action)
		{
		case UP:	
			if (menuSelection > 0)
			{
				menuSelection--;
				return;
			}
			break;
		case DOWN:	
			if (menuSelection < menuItemsPause.length - 1)
			{
				menuSelection++;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * mode selects the screen: 0 loading, 1 splash, 2 game, 3 main menu, 4 story, 5 defeat, 6
	 * victory, 7 exit confirm, 8 help and settings pages, 9 overwrite-save confirm, 12 epilogue,
	 * 13 title. Key codes -6 and -7 are the left and right soft keys. An exception
	 * is printed and the key is dropped.
	 */
	protected final void keyPressed(int keyCode)
	{
		// getGameAction maps number keys and arrows to actions, so both move the menus.
		int action = getGameAction(keyCode);
		try
		{
			switch (mode)
			{
			// Any key skips to the next splash image.
			case 1:
			    splashIndex++;
			    splashTick = 0;
				return;
			// Left soft key opens the pause menu; battle keys go to dialog or map handling by
			// screenMode.
			case 2:
				if ((paused == false) && (keyCode == -6))
				{
					menuSelection = 0;
					paused = true;
					return;
				}
				if (paused)
				{
					handleOptionKey(keyCode, action);
					return;
				}
				
				switch (screenMode)
				{
				case 3:
					if (dialogActive)
					{
						handleScriptKey(keyCode);
					}
					return;
				case 4:
					handleNavKey(keyCode, action);
					return;
				default:
					return;
				}
			// Non-confirm keys only move the selection.
			case 3:
				if ((keyCode != KEY_NUM5) && (keyCode != -6))
				{
					switch (action)
					{
					case UP:
						if (menuSelection > 0)
						{
							menuSelection--;
						}
						return;
					case DOWN:
						if (menuSelection < menuItemsMain.length - 1)
						{
							menuSelection++;
						}
						return;
					default:
						return;
					}
				}
				// New game with a save asks first (mode 9); continue does nothing without a save.
				switch (menuSelection)
				{
				case 0:	
					if (hasSave)
					{
						mode = 9;
						return;
					}
					startNewCampaign();
					return;
				case 1:
				    if (hasSave)
				    {
			            setStartupState((byte) 4); 
				    }
					return;
				case 2:	
					openMenuPage(false, (byte)1);
					return;
				case 3:	
		            openMenuPage(false, (byte)2);
		            return;
				case 4:	
		            openMenuPage(false, (byte)3);
					return;
				case 5:	
					confirmExit(false);
					return;
				default:
					return;
				}
			// Story text: a confirm key after the text has faded in starts darkening; paint then
			// starts the intro once the fade finishes.
			case 4:
				if (((keyCode == -6) || (keyCode == KEY_NUM5)) && 
					(fadeDone == true) && (keyLatched == false))
				{
					keyLatched = true;
					setFade(true);
				}
				return;
			// Keys are dropped while a fade started by an earlier key is running. Confirm retries
			// from the saved chapter, and the right soft key goes to the main menu.
			case 5:
				if ((fadeDone != true) && (keyLatched))
				{
					break;
				}
				keyLatched = true;
				if ((keyCode == -6) || (keyCode == KEY_NUM5))
				{
			        setStartupState((byte) 4);		        
			        return;
				}
				if (keyCode == -7)
				{
					resetToMainMenu();
				}
				return;
			// Confirm loads the next chapter, or the epilogue after chapter 4.
			case 6:
				if ((keyCode == -6) || (keyCode == KEY_NUM5))
				{
					advanceChapter();
				}
				return;
			// Right soft key cancels; confirm leaves the battle or closes the application.
			case 7:
			    if(keyCode == -7)
                {
                    mode = inBattle ? (byte)2:(byte)3;
                    return;
                }
                if((keyCode != -6) && (keyCode != KEY_NUM5)) {
                    return;
                }
                if(inBattle) {
                    resetToMainMenu();
                    return;
                }
                Main.instance.destroyApp(true);
                return;
			case 8:		  
		        handleMenuKey(keyCode, action);
				return;
			// Confirm starts over from chapter 0, which overwrites the save when the chapter
			// loads.
			case 9:
				if (keyCode == -7)
				{
					mode = 3;
					return;
				}
				if ((keyCode == -6) || (keyCode == KEY_NUM5)) 
				{
					startNewCampaign();
				}
				return;
			// After the closing text, confirm returns to the main menu.
			case 12:
				if ((fadeDone != true) && (keyLatched))
				{
					return;
				}
				
				keyLatched = true;
				
				if ((keyCode == -6) || (keyCode == KEY_NUM5))
				{
					resetToMainMenu();
		        }
				return;
			// Any key leaves the title screen.
			case 13:
				mode = 3;
				return;
            default:
				return;
			}
	    } catch (Exception ex) {
	        ex.printStackTrace();
	        return;
	    }
	}

	private void buildScript(byte chapterIndex)
	{
		// The chapter's list is copied into a reused Vector, and -111 is appended so the script
		// ends in exitScene.
		this.scriptEntries = null;
		if (this.script == null)
		{
			this.script = new Vector();
		}
		else
		{
			this.script.removeAllElements();
		}
		loadScriptChapter(chapterIndex);
		int length = this.scriptEntries.length;
		for (int i = 0; i < length; i++)
		{
			this.script.addElement(this.scriptEntries[i]);
		}
		this.script.addElement("-111");
	}

	private void advanceStartup()
	{
		// Chosen after run's loading: 0 and 5 show the main menu, 2 and 4 the story screen, 6 the
		// title screen.
		switch (startupState)
	    {
	    case 0:		
	    case 5:
	        mode = 3;
	        break;
	    case 2:
	    	openStory();
	    	return;
	    case 3:
	        return;
	    case 4:
			openStory();
			return;
	    case 6:
	        mode = 13;
	        return;
	    default:
	    	break;
		}
	}

	private void loadChapter(boolean fromSave) throws Exception
	{
		// Releases images from the last map before the new level loads.
		background = null;
		
		if (sheetImages != null)
		{
		    for (int j = 0; j < sheetImages.length; j++)
		    {
		        sheetImages[j] = null;
		    }
		}
		scriptBusy = false;
		// The tileset loads only once, because later loads only need their level.
		if (!mapLoaded)
		{
			mapLoaded = true;
		    loadTileset("/0.mpd");
		}
		
		loadLevel("/0.bin", this.chapter, fromSave);
	    setViewport(0, 0, screenWidth, screenHeight);
	    this.attackRender = false;
	    this.dimScreen = false;
	    this.letterboxed = false;
	    buildScript(this.chapter);
	}

    
	private void loadSaved() throws Exception
	{
		// The chapter to resume is stored under "plan"; it defaults to 0.
		SaveData rmsIO = new SaveData();
		rmsIO.open("rms");
		this.chapter = (byte) SaveData.getInt("plan", 0);
		rmsIO.close();
	}

	private void loadSprites() throws Exception
	{

		// Trap and pet effect sheets, then the eight interface pixel sheets (slot 2 is left out).
		this.trapOverlay = new SpriteSheet("/2.d", "/2p");
		this.petEffect = new SpriteSheet("/1.d", "/1p");
	    this.petEffect.setAnimation(0);
		
	    sheetPixels = new short[9][];
	    sheetWidths = new short[9];
	    sheetHeights = new short[9];
		
		//2 号不加载
	    for (int i = 0; i < 9; i++) 
	    {	
	        if (i != 2)
	        {	        
	            short[][] data = loadPixelSheet("/" + i + ".pxl");
				sheetWidths[i] = data[0][0];
				sheetHeights[i] = data[0][1];
				sheetPixels[i] = data[1];
			}
		}	
	}

	private void moveCursor(byte direction)
	{
		// The cursor can move onto any cell with ground or an object, even a blocked one, and the
		// camera follows it.
		byte[] coords = stepFrom(cursorCol, cursorRow, direction, false);
		if ((coords != null) && (!cellBlocked(coords[0], coords[1], false, true)))
		{
			cursorCol = (coords[0]);
			cursorRow = (coords[1]);
			centerCameraOn((byte) cursorCol, (byte) cursorRow);
		}
	}

	private boolean tryMoveUnit()
	{
		int index = -1;
		// The cell must be in the movement diamond, free, without a trap, and reachable by a path.
		if ((index = indexOfCell(reachable, (byte) cursorCol, (byte) cursorRow)) < 0)
		{
			showMessage("不能移动!");
			return false;
		}
		
		if (!cellBlocked(cursorCol, cursorRow, true, false) && trapGrid[cursorCol][cursorRow] == 0)
		{
			path = findPathToCell(index, (byte) 7);
			if (path != null) 
			{
				// The origin is saved so state 1 can undo the move.
				moveOriginCol = (byte) currentUnit.column;
				moveOriginRow = (byte) currentUnit.row;
				moveOriginX = currentUnit.screenX;
				moveOriginY = currentUnit.screenY;

				currentUnit.place(false);
				currentUnit.setPath(path);
				state = 2;
				return true;
			}
			showMessage("不能移动!");
			return false;
		}
		showMessage("不能移动!");
		return false;
	}

	private void startNewCampaign()
	{
		// Starts from chapter 0; run loads it and writes the save.
		chapter = 0;
		setStartupState((byte) 2);
	}

	//★ 游戏入口。根据模式画画
	public final void paint(Graphics g)
	{
		// DirectGraphics is fetched once from the first Graphics and kept in a static.
		if (directGraphics == null)
		{
	    	directGraphics = DirectUtils.getDirectGraphics(g);
		}
	
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		try
		{
			switch (mode)
			{
			// Loading screen while run works in mode 0.
			case 0:
			{
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				int w = loadingBarWidth;
				int h = 10;
				int x = (screenWidth - w) / 2 + 25;
				int y = (screenHeight - h) / 2 + 15 - 15;
				
				drawText(g, "加载中......", x, y, 0xFFFFFF, 0x333333);
				return;
			}
			case 1:
			{
				// After the last image, run loads settings and sprites and then shows the title
				// (startupState 6).
				if (splashIndex >= splashImages.length)
				{
					splashImages = null;
					setStartupState((byte) 6);
					return;
				}
				g.setColor(splashIndex == 0 ? 0xFFFFFF : 0);
				g.fillRect(0, 0, getWidth(), getHeight());
				int x = (getWidth() - splashImages[splashIndex].getWidth()) / 2;
				int y = (getHeight() - splashImages[splashIndex].getHeight()) / 2;
				
				if (splashIndex == 1)
				{
					drawText(g, "精品游戏 精品发行", 15, screenHeight - 50, 0xFFFFFF, false);
					drawText(g, "www.publisher.example", 18, screenHeight - 35, 0xFFFFFF, false);
					y -= 20;
				}	            
	           
				g.drawImage(splashImages[splashIndex], x, y, 0);
	            
				if (splashTick >= splashFrames[splashIndex])
				{
					splashIndex++;
					splashTick = 0;
					return;
				}
				splashTick++;
				return;
			}	
			case 2:
				drawScreen(g);
				return;
			case 3:
				drawMainMenu(g);
				return;
			case 4:
			{	 
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				String[] story = null;
				int y = 18;
				// Only chapter 0 has story text; other chapters start the intro at once.
				switch (chapter)
				{
				case 0:
					story = new String[]
					{ 
								"    无极经过长年征",
								"战，终于统一爱丝",
								"哥蒙国，但一些原",
								"本战败国的将领把",
								"握时机开始扩张，",
								"形成反叛势力。整",
								"个国家一片混乱....."
					};
					break;
				default:
					keyLatched = true;
					startIntro();
					return;
				}
				
				for (int j = 0; j < story.length; j++)
				{
					drawText(g, story[j], 17, y, 0xFFFFFF, false);
					y += 14;
				}
				// The text fades in, and after a confirm key darkens it; once the dark fade is
				// done the intro starts.
				if ((fillFade(g, 0, 0, screenWidth, screenHeight)) && 
						(keyLatched))
				{
					startIntro();
				}
				drawSoftKeys(g, "", null);
				return;
			}
			// Darkens, then shows the defeat box and the retry prompt.
			case 5:
			{
				drawLetterbox(g, 20);
				if (fillFade(g, 0, 0, screenWidth, screenHeight))
				{
					int w = 100;
					int h = 20;
					int x = (screenWidth - w) / 2;
					int y = (screenHeight - h) / 3;
					drawBox(g, x, y + shakeTimer, w, h - shakeTimer * 2);
					
					drawText(g, "战斗失败!", 40, y + 4, 0xFFFFFF, true);
					drawText(g, "是否要重新开始战斗?", 7, screenHeight - 40, 
						0xFFFFFF, true);
					drawSoftKeys(g, "", "");
				}
				return;
			}
			// Victory box over the map; a confirm key goes on to the next chapter.
			case 6:
			{				
				drawMap(g, directGraphics);
				drawLetterbox(g, 40);
		        
				int w = 100;
		        int h = 20;
		        int x = (screenWidth - w) / 2;
		        int y = (screenHeight - h) / 2;
		        drawBox(g, x, y + shakeTimer, w, h - shakeTimer * 2);
		        drawText(g, "恭喜,战斗胜利!", x + 10, y + 4, 0xFFFFFF, true);
		        drawSoftKeys(g, "确定", null);
				return;
			}
			// In battle the pause menu stays visible behind the prompt.
			case 7:
			{
				if (inBattle)
				{
					drawPauseMenu(g);
				}
				drawBox(g, 0, screenHeight - 40, screenWidth, 40);
				drawText(g, "确定要" + (inBattle ? "退出战斗?" : "退出游戏?"), 19,
						screenHeight - 40 + 7, 0xFFFFFF, true);
				drawSoftKeys(g, "", "");
				return;
			}
			case 8:
				drawMenuPages(g);
				return;
			// Drawn over the splash image loaded by the main menu.
			case 9:
		    {
		        g.drawImage(background, 0, 0, 0);
		        drawBox(g, 0, 0, screenWidth, screenHeight);
		        drawText(g, "游戏记录会被删除，", 15, screenHeight - 100 + 10, 0xFFFFFF, true);
		        drawText(g, "是否继续？", 15, screenHeight - 100 + 24, 0xFFFFFF, true);
		        drawSoftKeys(g, "", "");
		        return;
		    }
			// Closing text appears after the fade to black.
			case 12:
				if (fillFade(g, 0, 0, screenWidth, screenHeight))
				{
					String[] ending = { "", "   欲知后事如何", " 请期待神雕系列", "", "   更多精彩游戏", "www.publisher.example" };
					int left = 20;
					int y = 20;
					for (int j = 0; j < ending.length; j++)
					{
						drawText(g, ending[j], left, y, 0xFFFFFF, true);
						y += 13;
					}
					drawSoftKeys(g, "", null);
				}
				return;
			case 13:
			{
				drawSplash(g);
				
				int y = screenHeight - 20;
				if (!pressBlink)
				{
					drawText(g, "按任意键开始游戏！", 12, y, 0xFFFFFF, 0x333333);
				}

				// The title prompt shows and hides every 8 frames.
				if (blinkTick >= 8)
				{
					blinkTick = 0;
					pressBlink = !pressBlink;
				}
				blinkTick++;
				return;
			}
			default:
				return;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void startDamageEffect(byte type)
	{
		switch (type)
		{
		// Type 0 on a 128 screen starts the effect at x 120, y 1 with damageBaseX 64, and costs 7
		// mana.
		case 0:
			this.effectX = (screenWidth / 2 + 56);
			this.effectY = (screenHeight / 2 - 35 - 28);
			this.damageBaseX = (screenWidth / 2);
			this.currentUnit.mp -= 7;
			break;
		default:
			break;
		}
		this.damageFloating = true;
		this.pendingEffect = true;
		this.effectType = type;
		setFade(true);
	}

	/**
	 * Reads width, height, pixel count and pixels, then seven bytes (pushX, pushY, offsetX,
	 * offsetY, mask width, mask height, anchor) and the width * height mask.
	 */
	private void readObjectDef(DataInputStream stream, int i) throws Exception
	{
		objectWidths[i] = stream.readInt();
		objectHeights[i] = stream.readInt();
		objectPixels[i] = new short[stream.readInt()];
		int length = objectPixels[i].length;
		for (int k = 0; k < length; k++)
		{
			objectPixels[i][k] = stream.readShort();
		}
		
		objectPushX[i] = stream.readByte();
		objectPushY[i] = stream.readByte();
		objectOffsetX[i] = stream.readByte();
		objectOffsetY[i] = stream.readByte();
		objectTileWidth[i] = stream.readByte();
		objectTileHeight[i] = stream.readByte();
		objectAnchorY[i] = stream.readByte();
		objectMasks[i] = readBytes(stream, objectTileWidth[i] * objectTileHeight[i]);
	}

	public static final byte[] readBytes(DataInputStream stream, int length) throws Exception
	{
		// Reads exactly length bytes one at a time; a short stream throws EOFException.
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++)
		{
			bytes[i] = stream.readByte();
		}
		return bytes;
	}

	private void loadLevel(String path, int levelIndex, boolean fromSave) throws Exception
	{
		byte[] types = null;
		byte[] cols = null;
		byte[] rows = null;
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
		
		// File layout: a byte map count, then per map a byte width, a byte height, width * height
		// terrain bytes, an int object count with three byte arrays (types, columns, rows), and an
		// int unit count with the same three arrays. Maps before levelIndex are skipped.
		byte mapCount = stream.readByte();
		for (int n = 0; n < mapCount; n++)
		{
			mapWidth = stream.readByte();
			mapHeight = stream.readByte();
			// mapWidth and mapHeight are overwritten while skipping maps but end with the chosen
			// map's size, since the loop stops there.
			if (n == levelIndex)
			{              
	            terrain = null;
	            highlight = null;
	            trapGrid = null;
	            trapGrid = new byte[mapWidth][];
	            for (int col = 0; col < mapWidth; col++)
	            {
	                trapGrid[col] = new byte[mapHeight];
	            }
	            highlight = new byte[mapWidth][];	            
	            for (int col = 0; col < mapWidth; col++)
	            {
	                highlight[col] = new byte[mapHeight];
	            }
	            terrain = readBytes(stream, mapWidth * mapHeight);
				objectIds = null;
				objectIds = new byte[mapWidth * mapHeight];
				
				// Object types index the tileset arrays, so the tileset must be loaded first.
				int objectCount = stream.readInt();
				blocked = null;
				blocked = new boolean[mapWidth * mapHeight];
				if (objectCount > 0)
				{
					types = readBytes(stream, objectCount);
					cols = readBytes(stream, objectCount);
					rows = readBytes(stream, objectCount);
					for (int k = 0; k < objectIds.length; k++) 
					{
					    objectIds[k] = -128;
					}
					// Each object marks its mask as blocked: from the corner, each mask row runs
					// up-right and the next row starts one cell up-left. Example: a 2 by 2 mask
					// from (4,6) covers (4,6), (4,5), (3,5) and (4,4).
					for (int k = 0; k < objectCount; k++)
					{
					    objectIds[rows[k] * mapWidth + cols[k]] = types[k];
						byte anchorRow = rows[k];
						byte anchorCol = cols[k];
						// pushY steps down-right and pushX steps down-left from the placed cell to
						// the mask corner.
						for (int o = 0; o < objectPushY[types[k]]; o++)
						{
							byte[] target;
						    if ((target = stepCell(anchorCol, anchorRow, (byte) 1)) != null)
							{
								anchorCol = target[0];
								anchorRow = target[1];
							}
						}
						for (int o = 0; o < objectPushX[types[k]]; o++)
						{
							byte[] target = stepCell(anchorCol, anchorRow, (byte) 2);
							anchorCol = target[0];
							anchorRow = target[1];
						}
						byte maskWidth = objectTileWidth[types[k]];
						byte maskHeight = objectTileHeight[types[k]];
						int rowStartCol = anchorCol;
						for (int y = 0; y < maskHeight; y++)
						{
							int maskRow = anchorRow - y;
							int maskCol = rowStartCol;
							// Cells outside the map are left out.
							for (int x = 0; x < maskWidth; x++)
							{
							    if (this.objectMasks[types[k]][(y * maskWidth + x)] == 1
							    		&& maskCol >= 0 && maskCol < this.mapWidth && maskRow >= 0 && maskRow < this.mapHeight)
								{
						            this.blocked[(maskRow * this.mapWidth + maskCol)] = true;
								}
								if (maskRow % 2 != 0)
								{
									maskCol++;
								}
								maskRow--;
							}
							if ((anchorRow - y) % 2 == 0)
							{
								rowStartCol--;
							}
						}
					}
				}

				// Must run before spawnUnit. Units of kind -2 and -6 from the previous map are
				// kept in unitsByKind so their level, exp, mp, trapSlot and pet can carry over, and
				// unitRegistry is then emptied.
				keepAllies();
				allyUnits = new Vector();
				units = new Vector();
				
				// objectGrid is reset before spawning; units are spawned with their index k, which
				// becomes their registry key.
				int unitCount = stream.readInt();
				objectGrid = null;
				objectGrid = new byte[mapWidth * mapHeight];
				for (int k = 0; k < objectGrid.length; k++)
				{
				    objectGrid[k] = -128;
				}
				if (unitCount > 0)
				{
					types = readBytes(stream, unitCount);
					cols = readBytes(stream, unitCount);
					rows = readBytes(stream, unitCount);
					
					if (sheetImages == null)
					{
						sheetImages = new Image[4];
					}
					for (int k = 0; k < unitCount; k++)
					{
						spawnUnit((byte)k, types[k], cols[k], rows[k], fromSave);
					}
				}
				
				// Cells with no ground and no object become blocked; other cells take the
				// tileset's block flag unless an object mask already blocked them.
				for (int k = 0; k < this.mapWidth * this.mapHeight; k++)
				{
					byte tile;
					if (((tile = this.terrain[k]) < 0) && (this.blocked[k] == false) && 
                                                        this.objectIds[k] == -128)
					{
						this.blocked[k] = true;
					}
					else if ((tile >= 0) && (tile < tileBlockTable.length) && (
										 this.blocked[k] == false))
					{
						this.blocked[k] = tileBlockTable[tile];
					}
				}
				break;
			}
		    // Skips a map not chosen: its terrain and three bytes for each object and unit.
		    stream.skip(mapWidth * mapHeight);
            int s;
            if ((s = stream.readInt()) > 0)
                stream.skip(s * 3);
            if((s = stream.readInt()) > 0)
                stream.skip(s * 3);
		}
		stream.close();
	}

	/**
	 * Layout: short width, short height, then width * height pixel shorts; the result is {{width,
	 * height}, pixels}.
	 */
	private short[][] loadPixelSheet(String path) throws Exception
	{
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
		short w = stream.readShort();
		short h = stream.readShort();
		short[][] pixels = new short[2][];
		pixels[0] = new short[2];
		pixels[0][0] = w;
		pixels[0][1] = h;
		pixels[1] = new short[w * h];
		for (int k = 0; k < w * h; k++)
		{
			pixels[1][k] = stream.readShort();
		}
		stream.close();
		return pixels;
	}

	/**
	 * Tileset file: bytes tileWidth, tileHeight, sheetCols and sheetRows, then sheetCols *
	 * sheetRows frames of tileWidth * tileHeight shorts. Next is a byte count sp, followed by sp
	 * bytes each for tileObjectMap, block flags (1 blocks), tileSlope and one skipped set. Then
	 * come a byte object count with that many definitions and two trailing bytes. tileTypeCount is
	 * a byte, so sheetCols * sheetRows must stay below 128.
	 */
	private void loadTileset(String path) throws Exception
	{
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
		tileWidth = stream.readByte();
		tileHeight = stream.readByte();
		sheetCols= stream.readByte();
		sheetRows= stream.readByte();
		spriteFrames = new short[sheetCols * sheetRows][];
		tileTypeCount = (byte) (sheetCols * sheetRows);
		
		for (int n = 0; n < sheetCols * sheetRows; n++)
		{
			spriteFrames[n] = new short[tileWidth * tileHeight];
			for (int m = 0; m < tileWidth * tileHeight; m++)
			{
				spriteFrames[n][m] = stream.readShort();
			}
		}
		
		// sp counts the tile types that have table entries, separate from the number of frames.
		byte sp = stream.readByte();
		tileBlockTable = new boolean[sp];
		tileObjectMap = readBytes(stream, sp);
		
		for (int k = 0; k < sp; k++)
		{
			byte tile = stream.readByte();
			tileBlockTable[k] = (tile == 1);
		}
		
		tileSlope = readBytes(stream, sp);
		
		stream.skip(sp);
		
		byte objectSp = stream.readByte();
		objectPixels = new short[objectSp][];
		objectWidths = new int[objectSp];
		objectHeights = new int[objectSp];
		objectPushX = new byte[objectSp];
		objectPushY = new byte[objectSp];
		objectOffsetX = new byte[objectSp];
		objectOffsetY = new byte[objectSp];
		objectMasks = new byte[objectSp][];
		objectTileWidth = new byte[objectSp];
		objectTileHeight = new byte[objectSp];
		objectAnchorY = new byte[objectSp];
			
		for (int i = 0; i < objectSp; i++)
		{
			readObjectDef(stream, i);
		}
		
		// Two trailing bytes are read and not used.
		stream.readByte();
		stream.readByte();
		stream.close();
	}

	/**
	 * ★ 近战攻击
	 */
	private void beginMeleeAttack()
	{
		// Ally attack: the unit turns toward the enemy, and damage follows the two facings.
		currentUnit.direction = attackFacing((byte) currentUnit.column, 
                				 (byte) currentUnit.row, 
                				 (byte) enemyUnit.column, 
                				 (byte) enemyUnit.row);
		
	    currentUnit.attackBy(enemyUnit, (byte) attackDamage(currentUnit, enemyUnit));
	    state = 8;
	}

	private void defeatUnit(Unit unit) throws Exception
	{
		// Plays the defeat animation; state 19 is used for allies and 20 for enemies.
		unit.place(false);
	    unit.startDefeat();
		state = allyUnits.contains(unit) ? (byte) 19 : (byte) 20;             
		enemyUnit = unit;
		stateTimer = 0;
	}

	private void levelUpUnit(Unit unit)
	{
		// The level-up screen raises hp and attack and then continues the turn.
		screenMode = 6;
		unit.level += 1;
	}

	//★ 搜索附近可攻击目标，执行攻击动作
	private byte runAttackSequence(Unit searchUnit, Vector allies)
	{
		// Returns 1 when an ally can be hit from where the unit stands, and 2 when a path to a
		// cell next to one was found (attackAfterMove true). Returns 3 when canAttackAny finds a
		// reachable cell toward any ally, and -1 otherwise or on any exception.
		centerCameraOn((byte) searchUnit.column, (byte) searchUnit.row);
		// Any exception while searching counts as no move.
		try
		{
		  buildAttackRange(searchUnit, searchUnit.speed);

		  Unit nearUnit = null;
		  byte direction = -1;

		  // Tries each ally in order and stops at the first that can be hit now or after a walk;
		  // enemyTarget is left on the last ally tried.
		  for (int j = 0; j < allies.size(); j++)
		  {
		    nearUnit = (Unit) allies.elementAt(j);
		    if (nearUnit == searchUnit)
		    {
		      continue;
		    }
		    
		    direction = attackDirection(searchUnit, nearUnit);
		    enemyTarget = nearUnit;
		    switch (direction)
		    {
		    case 1:
		      return 1;
		    case 2:    
		      attackAfterMove = true;
		      return 2;
		    default:
		      break;
		    }
		  }
		  // No adjacent attack found, so the move will only walk toward an ally.
		  attackAfterMove = false;

		  if (canAttackAny(searchUnit, allies))
		  {
		    return 3;
		  }
		  return -1;
		}
		catch (Exception e)
		{
		  return -1;
		}
	}

	private boolean drawLetterbox(Graphics g, int h)
	{
		// The bars are a fixed 30 pixels at top and bottom. letterboxed tells the next drawMap to
		// leave out the rows under them.
		letterboxed = true;
		int w = screenWidth;
		int y = screenHeight - 30;

		g.setColor(0);
		g.fillRect(0, 0, w, 30);
		g.fillRect(0, y, w, 30);
		return false;
	}

	/**
	 * ★ 主循环：重绘并处理加载
	 */
	public final void run()
	{
		// Each pass repaints, runs any loading for mode 0 and sleeps frameDelay; exceptions are
		// printed and the loop goes on.
		while (this.running)
		{
			repaint(0, 0, screenWidth, screenHeight);
			
			try
			{
				switch (mode)
				{
				case 0:	
				    paused = false;
				    
					switch (startupState)
					{
					case 0:
					case 6:
					{
						clearScene();
				        // Under 40 KB free, loading waits: mode stays 0, so the next pass clears
				        // the scene and tries again.
				        if (Runtime.getRuntime().freeMemory() / 1024L < 40L)
				        {
				            break;
				        }
				        // Settings are stored inverted: record "0" means a save exists, "1" turns
				        // vibration or the first control scheme off.
				        String record = readRecordValue("rms", "record");
						this.hasSave = ((record != null) && (record.equals("0") == true));
						String vibra = readRecordValue("vibra", "close");
						vibrationOn = !((vibra != null) && (vibra.equals("1") == true));
						String ctrl = readRecordValue("ctrl", "value");
						directionalControl = !((ctrl != null) && (ctrl.equals("1") == true));
	                    
						loadSprites();
	                    advanceStartup();
						break;
					}
					// New chapter: load it fresh and save right away, so continue resumes at this
					// chapter.
					case 2:
						clearScene();
						System.gc();
						loadChapter(false);
						saveGame();
						advanceStartup();
						break;
					// Continue or retry: the chapter and allies come from the save.
					case 4:
						clearScene();
						System.gc();
						loadSaved();
						loadChapter(true);
						advanceStartup();
						break;
					case 5:
						clearScene();
						advanceStartup();
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
			    Thread.sleep(this.frameDelay);				
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private void updateCamera()
	{
		// Advances every registered unit once per frame; only the dialog and battle screens call
		// this.
		if (cameraSnap) 
		{
			cameraX = this.savedCameraX;
			cameraY = this.savedCameraY;
			cameraSnap = false;
			return;
		} 
	          
		Unit battleUnit;
		Object key;
		for (Enumeration keys = unitRegistry.keys(); keys.hasMoreElements();)
		{
			key = keys.nextElement();
			battleUnit = (Unit) unitRegistry.get(key);
			battleUnit.update();
		}
	}

	private void saveGame() throws Exception
	{
		// "record" marks that a save exists and "plan" stores the chapter; each ally then saves
		// its own stats.
		SaveData rmsIO = new SaveData();
		rmsIO.open("rms");
		rmsIO.put("record", "0");
		this.hasSave = true;
		rmsIO.put("plan", "" + this.chapter);
		rmsIO.close();
		//saveUnit
		Unit unit;
		for (int i = 0; i < allyUnits.size(); i++)
		{
			unit = (Unit) allyUnits.elementAt(i);
			unit.save();
		}
	}

	private static void writeSetting(String store, String key, String value) throws Exception
	{
		// Writes one key into the named record store.
		SaveData rmsIO = new SaveData();
		rmsIO.open(store);
		rmsIO.put(key, value);
		rmsIO.close();
	}

	/**
	 * Walks greedily from the centre of pathGrid to the grid cell that matches
	 * reachable[targetIndex]. It expects reachable to have been built with that range and
	 * pathGrid with range + 2, so each reachable index moves one column and one row into
	 * the bordered grid. Example with range 7: span is 9, the unit sits at grid cell (4,4), and
	 * reachable index 10 (column 3, row 1) becomes grid cell (4,2). The result is a list of map
	 * cells as byte[2], first step first, or null when a step has nowhere to go.
	 */
	private Vector computePath(int targetIndex, byte range)
	{
		Vector visited = new Vector();
		Vector stepData = new Vector();
		// The unit sits at the centre of the bordered grid, and the target index shifts one cell
		// right and down into it.
		byte startCol = (byte) (range / 2 + 1);
		byte startRow = (byte) (range / 2 + 1);
		byte endCol = (byte) (targetIndex % range + 1);
		byte endRow = (byte) (targetIndex / range + 1);
		byte span = (byte) (range + 2);
	
		stepData.addElement(pathGrid[startRow * span + startCol]);
		visited.addElement(startCol + "" + startRow);
		byte currentCol = startCol;
		byte currentRow = startRow;
	
		byte[] targetCell = pathGrid[endRow * span + endCol];
	
		byte[] nextStep = null;
		// Steps until the map cell of a step equals the target's map cell; a dead end returns
		// null.
		do
		{
			nextStep = findPathStep(currentCol, currentRow, 
					          endCol, endRow, span, visited);
			if (nextStep == null)
			{
				return null;
			}
			stepData.addElement(new byte[]
						{ nextStep[0], nextStep[1] });
			
			visited.addElement(nextStep[2] + "" + nextStep[3]);
	
			currentCol = nextStep[2];
			currentRow = nextStep[3];
		} while ((nextStep[0] != targetCell[0]) ||
		         (nextStep[1] != targetCell[1]));
	
		// The first entry is the unit's own cell, so it is dropped from the route.
		stepData.removeElementAt(0);
		return stepData;
	}

	private Vector findPathToCell(int targetIndex, byte range)
	{
		Vector path = null;
        // Up to two attempts; the second avoids the first step of the first one.
        pathRecording = true;

        if ((path = computePath(targetIndex, range)) == null)
        {
            pathRetry = true;
            path = computePath(targetIndex, range);

        }
        return path;
    
	}
	
	/**
	 * ★ 设置视角范围
	 * 
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 */
	private void setViewport(int x, int y, int w, int h)
	{
		// Only the size is kept; x and y are not stored.
		viewWidth = w;
		viewHeight = h;
	}

	/*
	 * ★ 地图范围内，当前地图格设置陷阱
	 * 
	 * @return
	 */
	private boolean placeTrap()
	{
		// The cell must be in range, free and without a trap; placing ends the ally's action and
		// costs 10 mana.
		int index = -1;
		if ((index = indexOfCell(reachable, (byte) cursorCol, (byte) cursorRow)) < 0)
		{
			return false;
		}
		
		if (!cellBlocked(cursorCol, cursorRow, true, false))
		{
			if (trapGrid[(cursorCol)][(cursorRow)] == 0)
			{            
	            trapGrid[(cursorCol)][(cursorRow)] = currentUnit.trapSlot;
				showMessage("陷阱设置成功!");
				currentUnit.mp -= 10;
				selectNextAlly();
				return true;
			}
			showMessage("不能设置!");
			return false;
		}
		showMessage("不能设置!");
		return false;
	}

	/**
	 * ★ 菜单
	 * 
	 * @param fromBattle
	 * @param page
	 */
	private void openMenuPage(boolean fromBattle, byte page)
	{
		// Remembers whether the page came from battle, and starts it at its first option and line.
		this.menuPage = page;
		mode = 8;
	    this.inBattle = fromBattle;
	    this.optionSelection = 0;
	    this.creditsScroll = 0;
	}

	private void setPendingState(byte nextState)
	{
		// Switches state with the button slide-in and hides the HUD.
		shakeOffset = 24;
		state = nextState;
		focusUnit = null;
	}

	/**
	 * ★ 一轮开始，初始选定设置位置0
	 */
	private void startTurnSequence()
	{
		// currentUnit is set first because selectNextAlly reads it; banner 17 then starts the
		// player phase from ally 0.
		currentUnit = (Unit) allyUnits.elementAt(0);
		screenMode = 4;
		focusUnit = null;
		turnIndex = 0;
		setState((byte)17);
	}

	private void startDialog() throws Exception
	{
		// Enters battle in script mode and runs the first command.
		mode = 2;
		screenMode = 4;
		dialogMode = true;
		processScript();
	}

	private void openStory()
	{
		// Lightens the story text into view and clears keyLatched so a key can start the intro.
		keyLatched = false;
		mode = 4;
		setFade(false);
	}

	/***
	 * ★ 显示行动范围并进入选择状态
	 * @param unit
	 * @param nextState
	 */
	private void openRangeSelection(Unit unit, byte nextState)
	{
	    // Builds the diamond from the unit's speed; for pet attacks the cursor must land on a
	    // target in range, or the state stays.
	    this.attackRange = unit.speed;
	    buildAttackRange(unit, attackRange);
	    if(nextState == -3) 
	    {
            boolean foundEnemy = false;
            Unit candidate = null;            		
			for (int i = 0; i < this.units.size(); i++)
            {
            	candidate = (Unit) this.units.elementAt(i);
                if (indexOfCell(reachable, (byte) candidate.column, (byte) candidate.row) >= 0)
                {
                    foundEnemy = true;
                    this.cursorCol = candidate.column;
                    this.cursorRow = candidate.row;
                    this.focusUnit = candidate;
                    break;
                }
            }
           
            // With pet 2, an ally in range takes the cursor even when an enemy was found.
            if(currentUnit.pet == 2) 
            {
            	for (int i = 0; i < allyUnits.size(); i++)
                {
                	candidate = (Unit)allyUnits.elementAt(i);
                    if(candidate != currentUnit && 
                        indexOfCell(reachable, (byte)candidate.column, (byte)candidate.row) >= 0)
                    {
                        this.cursorCol = candidate.column;
                        this.cursorRow = candidate.row;
                        this.focusUnit = candidate;
                        foundEnemy = true;
                        break;
                    }
                }
            }
            
            if(!foundEnemy) 
            {
                showMessage("没有敌人在攻击区域!");
                return;
            }
        }
        
        // The current state is saved so the right soft key can return to it.
        this.savedState = state;
        this.state = nextState;
	}

	//★ 进入开场剧情
	private void startIntro()
	{
	    // Battle mode with the intro fade; drawScreen then starts the dialog or, for chapter 4,
	    // the battle.
	    mode = 2;
	    screenMode = 14;
	    setFade(false);
	}

	private void setStartupState(byte value)
	{
		// Mode 0 hands the work to run on its next pass.
		mode = 0;
		startupState = value;
		repaint();
	}

	private void selectNextEnemy()
	{
		// Advances through the enemies; each call takes the next one by turnIndex.
		if (selectedUnit != null)
		{
			selectedUnit.placed = false;
		}
		// turnIndex walks through units, and past the end the player phase begins again with
		// banner 17. A unit whose skipNextAction is set (by trapSprung with triggerKind 2) skips
		// this action once, and the flag is cleared.
		if (turnIndex >= units.size())
		{
			setState((byte) 17);
			return;
		}
		selectedUnit = ((Unit) units.elementAt(turnIndex));
		selectedUnit.place(false);
		focusUnit = null;
	    if (selectedUnit.skipNextAction)
	    {
	        enemyTarget = null;
			selectedUnit.skipNextAction = false;
	    }
	    else
	    {
	    	state = 9;
	    }
	    
		turnIndex += 1;
	}

	/**
	 * Goes on after a kill that left enemies standing: with the next enemy when a trap made the
	 * kill in the enemy phase (awaitingNext), else with the next ally.
	 */
	private void continueTurn()
	{
		// awaitingNext is cleared either way, so it only affects one call.
		if (awaitingNext)
		{
			selectNextEnemy();
		}
		else
		{
			selectNextAlly();
		}
		awaitingNext = false;
	}

	private void selectNextAlly()
	{
		currentUnit.placed = false;
		// Past the last ally, the enemy phase starts with banner 18.
		if (turnIndex >= allyUnits.size())
		{
			setState((byte) 18);
			return;
		}
		currentUnit = (Unit) allyUnits.elementAt(turnIndex);
		focusUnit = null;
		currentUnit.place(false);
		setPendingState((byte) 0);
		turnIndex += 1;
	}

	/**
	 * ★ 执行剧情脚本
	 * @throws Exception
	 */
	private void processScript() throws Exception
	{
		// Runs one command per call; wait commands resume from updateCutscene and dialog from
		// handleScriptKey.
		if (script.size() <= 0)
		{
			return;
		}
		
		if (scriptBusy)
		{
			return;
		}
		scriptBusy = true;

		screenMode = 4;
		// Each command and argument is its own entry and is removed as it is read, so the front of
		// script is always the next unread item.
		byte cmd = Byte.parseByte((String) script.elementAt(0));
		lastCommand = cmd;
		script.removeElementAt(0);
		switch (cmd)
		{
		case -111:
			exitScene();
			scriptBusy = false;
			return;
		// Turns a unit: the facing is stored and applied by updateCutscene once no camera snap is
		// pending.
		case -109:
		{
			byte kind = Byte.parseByte((String) script.elementAt(0));
			script.removeElementAt(0);
			
			if(currentUnit != null) {
				currentUnit.placed = false;
			}
			currentUnit = findUnitByKind(kind);
			currentUnit.place(false);
			byte direction = Byte.parseByte((String) script.elementAt(0));
			currentUnit.nextDirection = direction;
			script.removeElementAt(0);
			restoreFocus();
			break;
		}
		// Shows dialog pages; handleScriptKey calls back here after the last page.
		case -108:
		{
			String[] pages = (String[]) script.elementAt(0);
			script.removeElementAt(0);
			startScript(pages);
			break;
		}
		// Walks units along paths to the given cells; the one flagged with 1, or else the last
		// one, becomes currentUnit, which updateCutscene waits on.
		case 2:
		{
			Unit unit = null;
			byte count = Byte.parseByte((String)script.elementAt(0));
			script.removeElementAt(0);
		    boolean madeCurrent = false;
			for (int i = 0; i < count; i++)
			{
				byte pendingKind = Byte.parseByte((String) script.elementAt(0));
				script.removeElementAt(0);
				byte[] position = (byte[]) script.elementAt(0);
				unit = findUnitByKind(pendingKind);
				
				restoreFocus();
				if (position[2] == 1)
				{
					madeCurrent = true;
					currentUnit = unit;
					unit.place(false);
				}
				
				unit.setPath(getPathTo(unit, position[0], position[1]));
				script.removeElementAt(0);
			}
			if (!madeCurrent)
			{
				currentUnit = unit;
			}
			
			focusUnit = null;		
			break;
		}
		// Scripted attack of a fixed 20 damage; updateCutscene waits for it to end.
		case 8:
		{
			byte kind = Byte.parseByte((String) script.elementAt(0));
			script.removeElementAt(0);
			currentUnit.placed = false;
			currentUnit = findUnitByKind(kind);
			currentUnit.place(false);
			restoreFocus();
			enemyTarget = findUnitByKind(Byte.parseByte(
			             (String) script.elementAt(0)));
			currentUnit.attackBy(enemyTarget, 20);
			
            currentUnit.direction = attackFacing((byte)currentUnit.column, 
                                          (byte)currentUnit.row, 
                                          (byte)enemyTarget.column, 
                                          (byte)enemyTarget.row);
			script.removeElementAt(0);
			break;
		}
		default:
			break;
		}
		// stateTimer restarts so cutscene waits count from this command.
		scriptBusy = false;	
		lastCommand = cmd;
		stateTimer = 0;
	}
}
