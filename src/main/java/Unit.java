/*
 * Models one unit on a staggered tile map: its level stats, its cell in the game's object grid,
 * its pixel position and its animation. update runs each game tick and moves the unit a few pixels
 * along a queued path or one free step, while draw renders it each frame and also advances frame
 * counters, so attack, damage, trap and defeat sequences change state from inside draw. While
 * standing on a cell the unit writes tileValue into objectGrid and keeps the old value in
 * savedTile to restore on leaving. load and save keep its stats in a record store named after
 * saveSlot.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A map unit with level stats, a grid position and a state machine that update advances and draw
 * renders. The states are 0 idle, 1 moving, 3 defeated, 4 recover, 5 pause and 6 drawn as nothing.
 * State 2 uses subState 2 for path, 4 for attack, 5 for damage and 6 for trapped.
 */
public final class Unit
{

  /**
   * Stats for levels 0 to 9; setLevel and the defaults in load read them at the unit's level, so a
   * level outside that range throws.
   */
  public static final int[] hpTable =
    { 35, 50, 80, 100, 130, 160, 200, 80, 90, 99 };

  public static final byte[] mpTable =
    { 2, 4, 8, 12, 16, 20, 24, 28, 32, 40 };

  public static final byte[] attackTable =
    { 3, 7, 10, 13, 17, 20, 23, 27, 30, 33 };

  public static final byte[] expTable =
    { 5, 15, 25, 50, 80, 120, 99, 120 };

  /**
   * expGainTable and powerTable give the numbers in the rising text shown when the unit is
   * defeated, read at its level.
   */
  public static final byte[] expGainTable =
    { 3, 5, 7, 10, 13, 17, 20, 22, 25, 30 };

  public static final byte[] powerTable =
    { 5, 9, 15, 22, 27, 35, 20, 25, 30, 45, 50, 60 };

  public Unit (GameCanvas game, byte id, byte slot)
  {
    hp = 0;
    mp = 0;
    attack = 0;
    level = 0;
    exp = 0;
    column = 5;
    row = 23;
    stateTick = 0;
    canMove = true;
    direction = 0;
    speed = 7;
    textOffset = 0;
    savedTile = -128;
    path = new byte[2];
    trapSlot = -1;
    pet = -1;

    this.game = game;
    tileValue = id;
    // slot also names the unit's record store in load and save and is copied into kind.
    saveSlot = slot;
    kind = slot;
    state = 0;
    removed = false;
  }

  /**
   * Only a vertical jump of more than one row gets a correction, added once by applyMoveOffset
   * when the step ends. For a target five rows below, moveStep is ((5 - 1) / 2) * tileHeight, two
   * tile heights, and moveDir is 1; a jump of two rows gives moveStep 0.
   */
  private void prepareMove (byte targetC, byte targetR)
  {
    int dr = Math.abs (targetR - row);
    moveDir = 0;
    if (dr > 1)
    {
      moveStep = ((dr - 1) / 2) * game.tileHeight;
      if (targetR > row)
      {
        moveDir = 1;
        return;
      }
      moveDir = 2;
    }
  }

  public final void pause ()
  {
    // drawPause then cycles stepCount 0 to 4 and drawRecover later returns to idleState;
    // resumeIdle does so at once.
    animTick = 0;
    idleState = state;
    state = 5;
    stepCount = 0;
  }

  public final void startDefeat () throws Exception
  {
    state = 3;
    ticks = 0;
    textOffset = 0;
  }

  public final void remove (boolean global)
  {
    removed = true;
    game.objectGrid[row * game.mapWidth + column] = -128;

    // Without global only the cell is cleared; with it the cell then gets savedTile back and the
    // unit leaves both lists.
    if (global)
    {
      setTile (savedTile);
      game.allyUnits.removeElement (this);
      game.units.removeElement (this);
    }
  }

  public final void draw (Graphics g, int dx, int dy, byte yOff)
  {
    int x = screenX + game.cameraX + dx;
    int y = screenY + game.cameraY + dy - yOff;
    if (removed)
      return;
    yOffset = yOff;
    if (state != 3)
    {
      GameCanvas.drawSprite (GameCanvas.directGraphics, 3, x - 8, y - 3, 0);
    }

    // Units with saveSlot -6 or lower shift 5 px right when facing direction 1 or 3.
    if (saveSlot <= -6 && (direction == 1 || direction == 3))
      x += 5;
    switch (state)
    {
      case 0:
        drawFrames (g, x, y, direction, true);
        break;
      case 1:
        drawMoving (g, x, y);
        break;
      case 2:
        switch (subState)
        {
          case 2:
            drawMoving (g, x, y);
            break;
          case 4:
            drawAttackFrames (g, x, y);
            break;
          case 5:
            drawDamage (g, x, y, true);
            break;
          case 6:
            drawTrapped (g, x, y);
            break;
        }
        break;
      case 3:
        // Defeated: for 8 ticks the unit is drawn every other frame. After that the text rises 2
        // px per frame, and textOffset 0, 2, ..., 14 gives 8 text frames before finished.
        toggle = !toggle;
        if (ticks >= 8)
        {
          // In dialog mode, or once the unit has left the unit list, the defeat ends without the
          // gain text.
          if (GameCanvas.dialogMode || !game.units.contains (this))
          {
            finished = true;
          }
          else
          { // rising experience and power gain text
            GameCanvas.drawText (g,
                "\u7ecf\u9a8c " + expGainTable[level],
                x - 7, y - 17 - textOffset, 0xffff00, true);
            GameCanvas.drawText (g,
                "\u6cd5\u529b " + powerTable[level],
                x - 7, y - textOffset, 0xffff00, true);
            textOffset += 2;
            if (textOffset >= 15)
              finished = true;
          }
        }
        else
        {
          if (toggle)
            drawFrames (g, x, y, direction, false);
        }
        ticks++;
        break;
      case 4:
        drawRecover (g, x, y);
        break;
      case 5:
        drawPause (g, x, y);
        break;
      case 6:
        break;
    }
  }

  private void drawAttackFrames (Graphics g, int x, int y)
  {
    sprite.flip = 1;
    // Directions 0 and 3 use animation 5, 1 and 2 use animation 4, and 1 and 3 are mirrored;
    // drawFrames and drawMoving pair the directions the same way.
    switch (direction)
    {
      case 0:
        sprite.setAnimation (5);
        sprite.draw (g, x, y);
        break;
      case 1:
        sprite.setAnimation (4);
        sprite.drawFlipped (g, x, y);
        break;
      case 2:
        sprite.setAnimation (4);
        sprite.draw (g, x, y);
        break;
      case 3:
        sprite.setAnimation (5);
        sprite.drawFlipped (g, x, y);
        break;
    }
    // the hit lands on frame 6
    if (frame == 6 && target != null)
    {
      target.takeDamage ((byte) power);
    }
    // frame runs 0 to 8, so the attack lasts nine draws and ends in state 1, which updateMoving
    // turns back to idle when canMove is set and stateTick is 0.
    if (frame >= 8)
    {
      attacking = false;
      state = 1;
    }
    else
      frame++;
  }

  private void drawPause (Graphics g, int x, int y)
  {
    drawFrames (g, x, y, direction, false);
    if (stepCount >= 4)
      stepCount = 0;
    else
      stepCount++;
  }

  private void drawDamage (Graphics g, int x, int y, boolean showItem)
  {
    toggle = !toggle;
    if (toggle)
    {
      drawFrames (g, x, y, direction, true);
    }
    // The damage number rises 1 px per draw while damageTimer runs 0 to 10, then is no longer
    // drawn.
    if (damageTimer <= 10)
      GameCanvas.drawText (g, Math.abs (damage) + "", x - 5,
          y - damageTimer - 30, 0xff0000, true);

    // timer is checked before it is incremented, so counting from takeDamage the saved state and
    // subState come back on the eleventh draw.
    if (showItem && timer >= 10)
    {
      subState = savedSubState;
      state = savedState;
      hurt = false;
    }
    timer++;
    damageTimer++;
  }

  private void drawTrapped (Graphics g, int x, int y)
  {
    // Trap 1 shows the damage flash without restoring state; drawDamage also increments timer, so
    // with trap 1 the count of 40 is reached after 20 draws instead of 40.
    if (trap == 1)
    {
      drawDamage (g, x, y, false);
    }
    else
    {
      drawFrames (g, x, y, direction, true);
    }
    drawShadow (g, x - 5, y, trap);
    timer++;
    if (timer >= 40)
    {
      // The trap sequence ends in idle state 0, not in a state saved by takeDamage.
      state = 0;
      trapSpringing = false;
    }
  }

  private void drawRecover (Graphics g, int x, int y)
  {
    // Even ticks draw through drawPause, which advances stepCount; odd ticks draw the plain
    // frames. The unit returns to idleState once animTick reaches stepCount.
    if (animTick % 2 == 0)
      drawPause (g, x, y);
    else
      drawFrames (g, x, y, direction, false);

    if (animTick >= stepCount)
      state = idleState;
    animTick++;
  }

  private void drawFrames (Graphics g, int x, int y, byte dir,
      boolean drawItem)
  {
    switch (dir)
    {
      case 0:
        sprite.setAnimation (1);
        sprite.draw (g, x, y);
        break;
      case 1:
        sprite.setAnimation (0);
        sprite.drawFlipped (g, x, y);
        break;
      case 2:
        sprite.setAnimation (0);
        sprite.draw (g, x, y);
        break;
      case 3:
        sprite.setAnimation (1);
        sprite.drawFlipped (g, x, y);
        break;
    }
    // blinkTick flips the shared toggle flag every third call; the defeat and damage flashes flip
    // the same flag.
    if (drawItem)
    {
      if (blinkTick >= 2)
      {
        blinkTick = 0;
        toggle = !toggle;
      }
      else
        blinkTick++;
    }
  }

  private void drawShadow (Graphics g, int x, int y, byte trap)
  {
    switch (trap)
    {
      case 1:
        game.trapOverlay.draw (g, x, y);
        break;
      default:
        game.trapOverlay.draw (g, x, y);
        break;
    }
  }

  private void drawMoving (Graphics g, int x, int y)
  {
    switch (direction)
    {
      case 0:
        sprite.setAnimation (3);
        sprite.draw (g, x, y);
        break;
      case 1:
        sprite.setAnimation (2);
        sprite.drawFlipped (g, x, y);
        break;
      case 2:
        sprite.setAnimation (2);
        sprite.draw (g, x, y);
        break;
      case 3:
        sprite.setAnimation (3);
        sprite.drawFlipped (g, x, y);
        break;
    }
  }

  public final void place (boolean draw)
  {
    placed = true;
    game.centerCameraOn ((byte) column, (byte) row);
    // Rows are half a tile high and odd rows shift half a tile right. With tileWidth 32 and
    // tileHeight 16, column 5 and row 23 give pixelY 23 * 8 + 8 = 192 and pixelX 5 * 32 + 16 + 16
    // = 192.
    pixelX = column * game.tileWidth + game.tileWidth / 2;
    pixelY = row * (game.tileHeight / 2) + game.tileHeight / 2;
    if (row % 2 != 0)
    {
      pixelX += game.tileWidth / 2;
    }
    if (draw)
    {
      // Unlike resetPosition this writes tileValue without saving what was in the cell first, and
      // screen coordinates change only when draw is true.
      game.objectGrid[row * game.mapWidth + column] = tileValue;
      screenY = pixelY;
      screenX = pixelX;
    }
  }

  public final void takeDamage (byte dmg)
  {
    hurt = true;
    // The current state and subState are saved so drawDamage can return to them; in dialog mode hp
    // is left unchanged.
    savedState = state;
    savedSubState = subState;
    damage = dmg;
    damageTimer = 0;
    state = 2;
    subState = 5;
    timer = 0;
    if (!GameCanvas.dialogMode)
      hp -= dmg;
  }

  public final void resetPosition ()
  {
    // Same grid-to-pixel mapping as place, but the camera is not moved.
    pixelX = column * game.tileWidth + game.tileWidth / 2;
    pixelY = row * (game.tileHeight / 2) + game.tileHeight / 2;
    if (row % 2 != 0)
    {
      pixelX += game.tileWidth / 2;
    }
    occupyTile (tileValue);
    screenY = pixelY;
    screenX = pixelX;
  }

  private void applyMoveOffset ()
  {
    switch (moveDir)
    {
      case 0:
        break;
      case 1:
        screenY += moveStep;
        break;
      case 2:
        screenY -= moveStep;
        break;
    }
    moveDir = 0;
  }

  // moves one step towards path; a placed unit drags the camera along
  private void stepMove (boolean setFinish, byte frm, byte to, byte mWidth,
      byte mHeight)
  {
    // Direction 0 moves up-left, 1 down-right, 2 down-left and 3 up-right in screen pixels; the
    // camera moves the opposite way, so a placed unit stays at the same spot on screen.
    switch (direction)
    {
      case 0:
        if (placed)
        {
          game.cameraY += mHeight;
          game.cameraX += mWidth;
        }
        screenX -= mWidth;
        screenY -= mHeight;
        // Directions 0 and 3 take the new cell on the last tick (frm == to), directions 1 and 2 on
        // the first tick (frm == 0); either way the old cell gets savedTile back before the new
        // one is occupied.
        if (frm == to)
        {
          if (setFinish)
          {
            setTile (savedTile);
            column = path[0];
            row = path[1];
            occupyTile (tileValue);
          }
          applyMoveOffset ();
        }
        break;
      case 1:
        if (placed)
        {
          game.cameraY -= mHeight;
          game.cameraX -= mWidth;
        }
        screenY += mHeight;
        screenX += mWidth;
        if (frm == 0)
        {
          if (setFinish)
          {
            setTile (savedTile);
            column = path[0];
            row = path[1];
            occupyTile (tileValue);
          }
          applyMoveOffset ();
        }
        break;
      case 2:
        if (placed)
        {
          game.cameraY -= mHeight;
          game.cameraX += mWidth;
        }
        screenY += mHeight;
        screenX -= mWidth;
        if (frm == 0)
        {
          if (setFinish)
          {
            setTile (savedTile);
            column = path[0];
            row = path[1];
            occupyTile (tileValue);
          }
          applyMoveOffset ();
        }
        break;
      case 3:
        if (placed)
        {
          game.cameraY += mHeight;
          game.cameraX -= mWidth;
        }
        screenY -= mHeight;
        screenX += mWidth;
        if (frm == to)
        {
          if (setFinish)
          {
            setTile (savedTile);
            column = path[0];
            row = path[1];
            occupyTile (tileValue);
          }
          applyMoveOffset ();
        }
        break;
    }
  }

  private void updateMoving ()
  {
    // A new step starts only at stateTick 0; there a set canMove stops the walk, and a blocked
    // cell stops it and sets canMove.
    if (canMove && stateTick == 0)
    {
      state = 0;
      return;
    }
    if (game.isBlockedAt (column, row, direction, true) && stateTick == 0)
    {
      state = 0;
      canMove = true;
      return;
    }
    if (stateTick == 0)
    {
      path = game.stepFrom ((byte) column, (byte) row, direction, true);
    }
    // With tileHeight 16, to is 3, so a step takes ticks 0 to 3 and moves four times by 4 px
    // across and 2 px vertically, 16 by 8 px in all.
    int to = game.tileHeight / 4 - 1;
    stepMove (true, (byte) stateTick, (byte) to, (byte) 4, (byte) 2);
    if (stateTick >= to)
      stateTick = 0;
    else
      stateTick++;
  }

  public final void setPath (Vector mms)
  {
    // Each queue element is a byte pair {column, row}; busy stays true until update empties the
    // queue.
    moveQueue = mms;
    state = 2;
    subState = 2;
    busy = true;
    stateTick = 0;
  }

  private int damageTimer;
  private Vector moveQueue;

  public final void resumeIdle ()
  {
    state = idleState;
  }

  public final void setTile (byte id)
  {
    game.objectGrid[row * game.mapWidth + column] = id;
  }

  public final void setLevel (byte level)
  {
    hp = hpTable[level];
    mp = mpTable[level];
    attack = attackTable[level];
    this.level = level;
  }

  public final void initLevel (byte lvl, boolean checkTrap)
  {
    trapEnabled = checkTrap;
    setLevel (lvl);
  }

  // remembers what was on the tile before occupying it
  public final void occupyTile (byte c)
  {
    savedTile = game.objectGrid[row * game.mapWidth + column];
    if (savedTile != -128)
    {
      // The cell held another unit's id, so that unit is looked up in unitRegistry by its id as
      // text and recorded with this cell and an offset of 5 or -5 by facing.
      game.effectUnit = (Unit) GameCanvas.unitRegistry.get ("" + savedTile);
      game.effectCol = (byte) column;
      game.effectRow = (byte) row;
      game.effectOffsetX = (direction == 0 || direction == 1) ? (byte) 5
          : -5;
      game.effectOffsetY = -3;
    }
    else
      game.effectUnit = null;
    game.objectGrid[row * game.mapWidth + column] = c;
  }

  public int pixelX;
  public int pixelY;

  public final void attackBy (Unit u, int power)
  {
    // u receives the hit, and power reaches it as a byte through takeDamage on frame 6 of
    // drawAttackFrames.
    target = u;
    this.power = power;
    attacking = true;
    subState = 4;
    state = 2;
    frame = 0;
  }

  public final void update ()
  {
    switch (state)
    {
      case 1:
        updateMoving ();
        break;
      case 2:
        switch (subState)
        {
          case 2:
            // An empty queue ends the path walk in state 1 and returns before the blink counter
            // below advances.
            if (moveQueue.size () <= 0)
            {
              state = 1;
              busy = false;
              return;
            }
            if (stateTick == 0)
            {
              byte path[] = (byte[]) moveQueue.elementAt (0);
              this.path = path;
              prepareMove (path[0], path[1]);
              direction = GameCanvas.attackFacing ((byte) column, (byte) row,
                  path[0], path[1]);
            }
            int to = 3;
            stepMove (true, (byte) stateTick, (byte) to, (byte) 4, (byte) 2);
            if (stateTick >= to)
            {
              // column and row already name the new cell here; a nonzero trapGrid value marks the
              // unit trapped and idle, and the step is still taken off the queue.
              if (trapEnabled)
              {
                byte t;
                if ((t = game.trapGrid[column][row]) != 0)
                {
                  trapped = true;
                  trap = t;
                  state = 0;
                }
              }
              moveQueue.removeElementAt (0);
              stateTick = 0;
            }
            else
              stateTick++;
            break;
        }
        break;
    }

    // Advances the same blink counter as drawFrames, so toggle flips every third tick.
    if (blinkTick >= 2)
    {
      blinkTick = 0;
      toggle = !toggle;
    }
    else
      blinkTick++;
  }

  public final void load ()
  {
    SaveData s = new SaveData ();
    try
    {
      // The store name is saveSlot as decimal text, the same name save writes to.
      s.open ("" + saveSlot);
      // level is read first because the other defaults index the tables by it; expTable ends at
      // level 7, so levels 8 and 9 take its last entry. An exception leaves the fields read so far.
      level = (byte) SaveData.getInt ("level", 1);
      hp = SaveData.getInt ("hp", hpTable[level]);
      mp = (byte) SaveData.getInt ("mp", mpTable[level]);
      attack = (byte) SaveData.getInt ("at", attackTable[level]);
      exp = (byte) SaveData.getInt ("exp", expTable[Math.min (level, expTable.length - 1)]);
      trapSlot = (byte) SaveData.getInt ("trap", -1);
      pet = (byte) SaveData.getInt ("pet", -1);
    }
    catch (Exception e)
    {
      e.printStackTrace ();
    }
    finally
    {
      try
      {
        s.close ();
      }
      catch (Exception e)
      {
        e.printStackTrace ();
      }
    }
  }

  public final void save ()
  {
    try
    {
      SaveData s = new SaveData ();
      s.open ("" + saveSlot);
      // Each value is written as decimal text that load parses back with getInt; keys already in
      // the store are rewritten in place.
      s.put ("hp", hp + "");
      s.put ("mp", mp + "");
      s.put ("at", attack + "");
      s.put ("exp", exp + "");
      s.put ("level", level + "");
      s.put ("trap", trapSlot + "");
      s.put ("pet", pet + "");
      s.close();
    }
    catch (Exception e)
    {
      e.printStackTrace ();
    }
  }

  private byte ticks;
  private byte timer;
  private byte textOffset;
  private boolean toggle;
  private int moveStep;

  public final void springTrap (byte dmg)
  {
    // Clearing the cell makes each trap fire once.
    game.trapGrid[column][row] = 0;
    hurt = true;
    damage = dmg;
    damageTimer = 0;
    state = 2;
    subState = 6;
    timer = 0;
    trapSpringing = true;
    trapped = false;
    // For trap 1, takeDamage saves state 2 with subState 6, shows the damage for 11 draws and then
    // returns to the trapped subState, which for trap 1 keeps flashing through drawDamage.
    if (trap == 1)
    {
      takeDamage (dmg);
    }
  }

  public SpriteSheet sprite;
  public byte kind;
  public byte nextDirection;
  public byte reserve;
  public byte variant;
  public byte tileValue;
  public byte level;
  public byte exp;
  public int column;
  public int row;
  public byte state;
  public byte stateTick;
  public byte direction;
  public byte attack;
  public boolean busy;
  public boolean hurt;
  public int hp;
  public boolean canMove;
  public byte speed;
  public byte mp;
  private GameCanvas game;
  public boolean finished;
  public byte frame;
  public boolean trapSpringing;
  public boolean trapped;
  public byte trap;
  public byte trapSlot;
  public byte pet;
  public byte saveSlot;
  public Unit target;
  public boolean attacking;
  public int screenX;
  public int screenY;
  public boolean removed;
  private byte damage;
  public boolean placed;
  /**
   * What the unit's cell held before it moved in; -128 means empty, the value remove writes.
   */
  public byte savedTile;
  private byte savedState;
  private byte savedSubState;
  public byte subState;
  public int power;
  public byte yOffset;
  private byte blinkTick;
  private byte moveDir;
  private boolean trapEnabled;
  /**
   * Target cell {column, row} of the current step, taken from stepFrom or the move queue.
   */
  public byte[] path;
  public boolean skipNextAction;
  private byte animTick;
  private byte idleState;
  private byte stepCount;

}
