/*
 * Moves one computer-controlled chain of cells across a shared int grid in which each cell packs
 * an exit direction in its low four bits, an entry direction in ENTRY_BITS, and flags. update() is
 * the per-tick entry point. While hunting, it runs planMove at intervals, which picks a nearby
 * unclaimed food cell, steers an L-shaped path toward it and turns aside when the next cell is
 * blocked. move() then advances the head and either grows the chain or drags the tail along the
 * exit bits. A collision calls die(), after which backtrack clears the chain one cell per tick;
 * drawing, scoring and food go through the BattleMode world.
 */
import java.util.Enumeration;
import java.util.Vector;

public class GridMover {
  /**
   * Only assigned true in the constructor, so move() always wraps the head around the grid edges.
   */
  private boolean wrapAround;
  private int[][] grid;
  public int headX;
  public int headY;
  private int tailX;
  private int tailY;
  /**
   * A targetX of -1 means there is no target; reconsiderTarget then leaves the direction alone.
   */
  private int targetX;
  private int targetY;
  private boolean eating;
  private int chainLength;
  private int growCount;
  /**
   * update compares tickCount with this using ==, so the head moves on every stepDelay-th call.
   */
  public int stepDelay;
  public int relaxInterval;
  private int tickCount;
  private int planCount;
  /**
   * Directions are single bits: 1 is x-1, 2 is x+1, 4 is y-1 and 8 is y+1, as neighbourTile and
   * move apply them.
   */
  private int direction;
  private int lastDirection;
  /**
   * lastVerticalDir and lastHorizontalDir remember the side last turned to, so planMove turns to
   * that same side when it must leave an axis.
   */
  private int lastVerticalDir;
  private int lastHorizontalDir;
  private int state;
  private BattleMode world;
  private Sprite sprite;
  /**
   * This is -1 until reconsiderTarget has set a course for the current target; findNearestTarget
   * resets it whenever the target changes.
   */
  private int pathDirection;
  private boolean killedByPlayer;
  /**
   * This is the shared buffer returned by neighbourTile, so each result must be read before the
   * next call overwrites it.
   */
  private int[] scratch;

  public GridMover(BattleMode world, int[][] grid, int startX, int startY, int length) {
    wrapAround = true;
    state = STATE_HUNT;
    scratch = new int[2];
    this.grid = grid;
    this.world = world;
    this.headX = startX;
    this.headY = startY;
    this.tailX = startX;
    this.tailY = startY;
    growCount = length;
    // chainLength counts the chain's cells, including the start cell. growCount counts the
    // cells still to grow.
    chainLength = 1;
    stepDelay = 3;
    sprite = new Sprite();
    tickCount = 0;
    relaxInterval = 5;
    planCount = 0;
    targetX = -1;
    targetY = -1;
    pathDirection = -1;
    killedByPlayer = false;
    // The start cell is marked before the first move so that move() writes its exit bit there,
    // which moveTail later follows.
    grid[startX][startY] |= FLAG_OCCUPIED;
    grid[startX][startY] |= FLAG_MOVER;
    // lastDirection is still 0 here, so chooseDirection can take any of its four picks. move()
    // then takes the first step at once: with length 0 the tail follows onto the new head and
    // chainLength stays 1.
    chooseDirection();
    move();
  }
  
  private final void chooseDirection() {
    // If the roll is the reverse of lastDirection, direction is left unchanged rather than
    // rerolled.
    switch (GameView.randomInt(4)) {
      case 0:
        if (lastDirection != 2) { direction = 1;
        }
        break;
      case 1:
        if (lastDirection != 1) { direction = 2;
        }
        break;
      case 2:
        if (lastDirection != 8) { direction = 4;
        }
        break;
      case 3:
        if (lastDirection != 4) { direction = 8;
        }
        break;
    }
  }
  
  public boolean update() {
    tickCount += 1;
    // Cleared on every call, so only a move made during this call can set it again.
    eating = false;
    switch (state) {
      case STATE_HUNT:
        // The head advances one cell every stepDelay calls, while backtracking clears one cell on
        // every call.
        if (tickCount == stepDelay) {
          tickCount = 0;
          planMove();
          move();
        }
        break;
      case STATE_BACKTRACK:
        backtrack(headX, headY);
        break;
      case STATE_DONE:
        // This is the only case that returns false. The call that sets STATE_DONE still returns
        // true, so callers see false one call later.
        return false;
    }
    return true;
  }
  
  private final void planMove() {
    int blockMask = 0;
    planCount += 1;
    // On every relaxInterval-th plan the target search is skipped. That mask drops FLAG_OCCUPIED
    // but keeps FLAG_MOVER, so cells that are occupied without FLAG_MOVER become enterable.
    if (planCount < relaxInterval) {
      blockMask = 8389888;
      // This is run before reconsiderTarget, so a new target's reset pathDirection makes
      // reconsiderTarget choose a fresh course in the same plan.
      findNearestTarget();
    } else {
      blockMask = 10486784;
      planCount = 0;
    }
    reconsiderTarget();
    // The target course may point into a blocked cell, in which case this block overrides it with
    // a turn.
    if (!isFree(blockMask)) {
      switch (direction) {
        case 1:
        case 2:
          if (lastVerticalDir == 4) {
            direction = 4;
          } else {
            direction = 8;
          }
          break;
        case 4:
        case 8:
          if (lastHorizontalDir == 1) {
            direction = 1;
          } else {
            direction = 2;
          }
          break;
      }
      // This tries the directions in the order 1, 2, 4, 8, wrapping around, from the perpendicular
      // pick. Example: starting at 4, it tries 4, then 8, then 1, and then stops on 2, which the
      // loop does not test.
      int startDir = direction;
      int nextDir = direction;
      nextDir <<= 1;
      if (nextDir > 8) nextDir = 1;
      while (nextDir != startDir && !isFree(blockMask)) {
        direction = nextDir;
        nextDir <<= 1;
        if (nextDir > 8) nextDir = 1;
      }
      // The side finally taken is recorded so the next forced turn off this axis prefers it.
      switch (direction) {
        case 1:
        case 2:
          lastHorizontalDir = direction;
          break;
        case 4:
        case 8:
          lastVerticalDir = direction;
          break;
      }
    }
  }
  
  private final void reconsiderTarget() {
    // Returning here when the head is on the target is needed: with both coordinates equal,
    // turnVertical and turnHorizontal would call each other without end.
    if (targetX == -1 || targetX == headX && targetY == headY) {
      return;
    }
    // A fresh target turns off the current axis. An existing course turns onto the other axis only
    // once the head lines up with the target, so the path has one corner.
    if (pathDirection == -1) {
      switch (direction) {
        case 1:
        case 2:
          turnVertical();
          break;
        case 4:
        case 8:
          turnHorizontal();
          break;
      }
    } else {
      switch (pathDirection) {
        case 1:
        case 2:
          if (targetX == headX) {
            turnVertical();
            break;
          }
          break;
        case 4:
        case 8:
          if (targetY == headY) {
            turnHorizontal();
            break;
          }
          break;
      }
    }
  }
  
  private final void turnVertical() {
    if (targetY > headY) {
      direction = 8;
      lastVerticalDir = direction;
    } else if (targetY < headY) {
      direction = 4;
      lastVerticalDir = direction;
    } else {
      turnHorizontal();
    }
    // Set after a possible turnHorizontal call, so pathDirection always equals the direction
    // finally chosen.
    pathDirection = direction;
  }
  
  private final void turnHorizontal() {
    if (targetX > headX) {
      direction = 2;
      lastHorizontalDir = direction;
    } else if (targetX < headX) {
      direction = 1;
      lastHorizontalDir = direction;
    } else {
      turnVertical();
    }
    pathDirection = direction;
  }
  
  private final boolean isFree(int blockMask) {
    int[] next = neighbourTile(direction, headX, headY);
    // The neighbour wraps at the grid edges, so a head on the last column tests column 0 when
    // moving with direction 2.
    if ((grid[next[0]][next[1]] & blockMask) > 0) {
      return false;
    }
    return true;
  }
  
  private final void findNearestTarget() {
    Vector spots = world.foodCells;
    int len = spots.size();
    int x = targetX;
    int y = targetY;
    if (len == 0) {
      targetX = -1;
      targetY = -1;
      return;
    }
    int min = Integer.MAX_VALUE;
    for (int i = 0; i < len; i++) {
      int[] point = (int[])spots.elementAt(i);
      // This is the Manhattan distance without wrap-around, so a cell just across an edge counts
      // as far away.
      int dist = Math.abs(headX - point[0]) + Math.abs(headY - point[1]);
      // The strict < keeps the earlier foodCells entry on ties. A cell needs at least three open
      // sides to qualify. If none qualifies, the previous target is kept.
      if (dist < min && !isTargetClaimed(point[0], point[1], dist) && countOpenSides(point[0], point[1]) > 2) {
        min = dist;
        targetX = point[0];
        targetY = point[1];
      }
    }
    if ((targetX != x || targetY != y) && targetX != -1) {
      pathDirection = -1;
    }
  }
  
  private final boolean isTargetClaimed(int x, int y, int dist) {
    int d = Math.abs(world.headX - x) + Math.abs(world.headY - y);
    // Another head claims the cell only if it is within 3 steps and strictly closer. Example: with
    // our dist 5, another head at 3 claims it, and one at 4 does not.
    if (d < 4 && d < dist) {
      return true;
    }
    for (Enumeration e = world.enemySnakes.elements(); e.hasMoreElements();) {
      GridMover mover = (GridMover)e.nextElement();
      if (mover != this) {
        d = Math.abs(mover.headX - x) + Math.abs(mover.headY - y);
        if (d < 4 && d < dist) {
          return true;
        }
      }
    }
    return false;
  }
  
  private final int countOpenSides(int x, int y) {
    int openSides = 4;
    int blockFlags = 8389888;
    int[] next = neighbourTile(1, x, y);
    // The neighbour holding this mover's own head is not counted as blocked, so approaching the
    // cell does not make it look enclosed.
    if ((headX != next[0] || headY != next[1]) && (grid[next[0]][next[1]] & blockFlags) > 0) {
      openSides--;
    }
    next = neighbourTile(2, x, y);
    if ((headX != next[0] || headY != next[1]) && (grid[next[0]][next[1]] & blockFlags) > 0) {
      openSides--;
    }
    next = neighbourTile(4, x, y);
    if ((headX != next[0] || headY != next[1]) && (grid[next[0]][next[1]] & blockFlags) > 0) {
      openSides--;
    }
    next = neighbourTile(8, x, y);
    if ((headX != next[0] || headY != next[1]) && (grid[next[0]][next[1]] & blockFlags) > 0) {
      openSides--;
    }
    return openSides;
  }
  
  private final int[] neighbourTile(int dir, int x, int y) {
    switch (dir) {
      case 1:
        x--;
        // Each axis wraps, so x 0 going left becomes cols-1. A dir other than 1, 2, 4 or 8 returns
        // the cell itself.
        if (x < 0) x = BattleMode.cols - 1;
        break;
      case 2:
        x++;
        if (x == BattleMode.cols) x = 0;
        break;
      case 4:
        y--;
        if (y < 0) y = BattleMode.rows - 1;
        break;
      case 8:
        y++;
        if (y == BattleMode.rows) y = 0;
        break;
    }
    scratch[0] = x;
    scratch[1] = y;
    return scratch;
  }
  
  private final void move() {
    // The exit bit is written before the step, so it stays in the old cell even if the new cell
    // proves fatal; moveTail and die rely on it.
    grid[headX][headY] |= direction;
    lastDirection = direction;
    int oldX = headX;
    int oldY = headY;
    switch (direction) {
      case 1:
        headX -= 1;
        if (headX < 0) {
          if (wrapAround) headX = BattleMode.cols - 1; else {
            headX = 0;
          }
        }
        // The check runs before the new cell is marked, so any occupied cell, including this
        // chain's own, kills the mover. die is given the cell the head just left.
        if (isHeadBlocked()) {
          die(oldX, oldY);
          return;
        }
        // Each step stores the opposite of its direction as an entry bit in the new cell: moving
        // with 1 stores 0x20, which backtrack reads as x+1.
        grid[headX][headY] |= 0x20;
        break;
      case 2:
        headX += 1;
        if (headX == BattleMode.cols) {
          if (wrapAround) headX = 0; else {
            headX = BattleMode.cols - 1;
          }
        }
        if (isHeadBlocked()) {
          die(oldX, oldY);
          return;
        }
        grid[headX][headY] |= 0x10;
        break;
      case 4:
        headY -= 1;
        if (headY < 0) {
          if (wrapAround) headY = BattleMode.rows - 1; else {
            headY = 0;
          }
        }
        if (isHeadBlocked()) {
          die(oldX, oldY);
          return;
        }
        grid[headX][headY] |= 0x80;
        break;
      case 8:
        headY += 1;
        if (headY == BattleMode.rows) {
          if (wrapAround) headY = 0; else {
            headY = BattleMode.rows - 1;
          }
        }
        if (isHeadBlocked()) {
          die(oldX, oldY);
          return;
        }
        grid[headX][headY] |= 0x40;
        break;
    }
    grid[headX][headY] |= FLAG_OCCUPIED;
    grid[headX][headY] |= FLAG_MOVER;
    // A 0x200 cell is eaten and marked 0x1000, so refreshSprite draws it with altFullBodySprites.
    if ((grid[headX][headY] & 0x200) > 0) {
      eatFood(headX, headY);
      grid[headX][headY] |= 0x1000;
    }
    // The old head cell is redrawn as body and the new one as head, because refreshSprite compares
    // with headX and headY, which have already moved.
    world.redrawCell(oldX, oldY);
    refreshSprite(oldX, oldY);
    world.redrawCell(headX, headY);
    refreshSprite(headX, headY);
    // With nothing left to grow, the tail follows; otherwise the chain grows by one cell.
    // relaxInterval drops by one at every multiple of 50 cells, down to 1. Example: 5 becomes 4 at
    // length 50.
    if (growCount == 0) {
      moveTail();
    } else {
      chainLength += 1;
      growCount -= 1;
      if (relaxInterval > 1 && chainLength % 50 == 0) {
        relaxInterval -= 1;
      }
    }
  }
  
  private final void moveTail() {
    // The exit bit must be read before the clear below removes it. 0x200100 equals FLAG_MOVER |
    // FLAG_OCCUPIED, so the cell is left unowned and empty.
    int exitDir = grid[tailX][tailY] & 0xf;
    grid[tailX][tailY] &= ~(0x200100 | 0xf | ENTRY_BITS | 0x1000);
    
    world.redrawCell(tailX, tailY);
    world.drawCell(tailX, tailY, false);
    int nextX = tailX;
    int nextY = tailY;
    // An exit of 0 leaves the tail in place; this only happens when the tail cell holds no exit
    // bit.
    switch (exitDir) {
      case 0:
        break;
      case 1:
        nextX -= 1;
        if (nextX < 0) nextX = BattleMode.cols - 1;
        break;
      case 2:
        nextX += 1;
        if (nextX == BattleMode.cols) nextX = 0;
        break;
      case 4:
        nextY -= 1;
        if (nextY < 0) nextY = BattleMode.rows - 1;
        break;
      case 8:
        nextY += 1;
        if (nextY == BattleMode.rows) nextY = 0;
    }
    tailX = nextX;
    tailY = nextY;
    world.redrawCell(tailX, tailY);
    // The new tail cell is redrawn after tailX and tailY change, so refreshSprite picks a tail
    // sprite for it.
    refreshSprite(tailX, tailY);
  }
  
  private final void eatFood(int x, int y) {
    world.removeFoodAt(x, y);
    // The extra grow step is spent in the same move() call that ate the food.
    growCount += 1;
    // This makes refreshSprite use altEatingHeadSprites for the head for this tick only, because update
    // clears the flag on every call.
    eating = true;
    world.reduceFoodValue();
    world.scheduleFood(0, 24);
  }
  
  private final void refreshSprite(int x, int y) {
    // Each cell is drawn as head, tail or body by comparing it with headX/headY and tailX/tailY.
    // One Sprite is reused for every draw.
    if (x < 0 || x >= BattleMode.cols || y < 0 || y >= BattleMode.rows) return;
    if (x == headX && y == headY) {
      // Head sprites are chosen by entry direction, tail sprites by exit direction, and body cells
      // by the frame index the world computes.
      int idx = world.getEntryDirIndex(x, y);
      if (!eating) {
        sprite.setModel(world.altHeadSprites[idx]);
      } else {
        sprite.setModel(world.altEatingHeadSprites[idx]);
      }
    } else if (x == tailX && y == tailY) {
      int index = world.getExitDirIndex(x, y);
      sprite.setModel(world.altTailSprites[index]);
    } else {
      int index = world.getBodyFrame(x, y);
      if ((grid[x][y] & 0x1000) > 0) {
        sprite.setModel(world.altFullBodySprites[index]);
      } else {
        sprite.setModel(world.altBodySprites[index]);
      }
    }
    world.drawSprite(sprite, x, y);
  }
  
  private final void backtrack(int x, int y) {
    // Clears one cell per call while walking back along the entry bits. The walk is finished when
    // chainLength reaches zero.
    if (chainLength == 0) {
      state = STATE_DONE;
      return;
    }
    // The head steps back to the previous cell before the current cell x, y is cleared, so the
    // next call starts from the cell behind. An entry value of 0 leaves the head in place.
    switch (grid[x][y] & ENTRY_BITS) {
      case 0:
        break;
      case 16:
        headX -= 1;
        if (headX < 0) headX = BattleMode.cols - 1;
        break;
      case 32:
        headX += 1;
        if (headX >= BattleMode.cols) headX = 0;
        break;
      case 64:
        headY -= 1;
        if (headY < 0) headY = BattleMode.rows - 1;
        break;
      case 128:
        headY += 1;
        if (headY >= BattleMode.rows) headY = 0;
    }
    grid[x][y] &= ~(0x200100 | 0xf | ENTRY_BITS | 0x1000);
    
    world.redrawCell(x, y);
    world.drawCell(x, y, false);
    world.spawnBurst(19, x, y);
    chainLength -= 1;
    // With killedByPlayer, each cleared cell adds 5, as the score popup in die expects.
    if (killedByPlayer) world.addToScore(5);
  }
  
  private boolean isHeadBlocked() {
    // Besides occupied cells, a cell with bit 0x400 also blocks the head.
    if ((grid[headX][headY] & FLAG_OCCUPIED) > 0 || (grid[headX][headY] & 0x400) > 0) return true;
    return false;
  }
  
  /**
   * Called with the cell the head held before the collision. killedByPlayer is set if any
   * neighbour is occupied without FLAG_MOVER.
   */
  public void die(int col, int row) {
    // headX and headY are moved back to the last valid cell, so backtrack starts from a cell that
    // belongs to the chain.
    state = STATE_BACKTRACK;
    headX = col;
    headY = row;
    world.deadEnemyCount += 1;
    // a neighbouring occupied cell that no mover owns
    int[] next = neighbourTile(1, headX, headY);
    if ((grid[next[0]][next[1]] & FLAG_OCCUPIED) > 0 && (grid[next[0]][next[1]] & FLAG_MOVER) == 0) {
      killedByPlayer = true;
    }
    next = neighbourTile(2, headX, headY);
    if ((grid[next[0]][next[1]] & FLAG_OCCUPIED) > 0 && (grid[next[0]][next[1]] & FLAG_MOVER) == 0) {
      killedByPlayer = true;
    }
    next = neighbourTile(4, headX, headY);
    if ((grid[next[0]][next[1]] & FLAG_OCCUPIED) > 0 && (grid[next[0]][next[1]] & FLAG_MOVER) == 0) {
      killedByPlayer = true;
    }
    next = neighbourTile(8, headX, headY);
    if ((grid[next[0]][next[1]] & FLAG_OCCUPIED) > 0 && (grid[next[0]][next[1]] & FLAG_MOVER) == 0) {
      killedByPlayer = true;
    }
    if (killedByPlayer) {
      world.addToScore(50);
      int[] origin = world.cellToScreen(col, row);
      Ring ring = new Ring();
      ring.color = BattleMode.ringColor;
      ring.shade = BattleMode.ringShade;
      ring.setCircleCount(4);
      // The ring sprite is centred on the cell by adding half a body tile to the cell's screen
      // origin.
      Sprite s = new Sprite(origin[0] + BattleMode.bodyTileW / 2, origin[1] + BattleMode.bodyTileH / 2, new Drawable(ring));
      
      world.addChild(s);
      // The label shows the total this chain earns: 50 now plus 5 for each cell that backtrack
      // clears. Example: chainLength 10 gives (50 + 50) * scoreMultiplier.
      world.showScorePopup(origin[0], origin[1], (50 + chainLength * 5) * world.scoreMultiplier);
    } else {
      // Without a player kill, the flat 50 goes to addScore with the cell position, and backtrack
      // adds nothing per cell.
      world.addScore(50, headX, headY);
    }
    // The first cell is cleared at once, so backtrack clears cells on chainLength calls in total.
    backtrack(headX, headY);
  }
  
  static final int STATE_HUNT = 1;
  static final int STATE_BACKTRACK = 2;
  static final int STATE_DONE = 3;
  /**
   * FLAG_MOVER and FLAG_OCCUPIED together are the 0x200100 mask cleared by moveTail and backtrack.
   */
  static final int FLAG_MOVER = 2097152;
  static final int FLAG_OCCUPIED = 256;
  /**
   * This is the four entry bits 16, 32, 64 and 128, which backtrack maps to x-1, x+1, y-1 and y+1.
   */
  static final int ENTRY_BITS = 240;
}
