import java.util.Enumeration;
import java.util.Vector;

/**
 * Moves one chain of cells across a wrapping grid. Directions are bits: 1 is x-1, 2 is x+1, 4 is
 * y-1 and 8 is y+1. A cell's low nibble records the direction it was left in, and bits 0x10 to
 * 0x80 record the side it was entered from, which backtrack follows.
 */
public class GridMover {
  private boolean wrapAround;
  private int[][] grid;
  public int tileX;
  public int tileY;
  private int startX;
  private int startY;
  private int targetX;
  private int targetY;
  private boolean hasMoved;
  private int stepsLeft;
  private int pendingSteps;
  public int speedTicks;
  public int moveInterval;
  private int tickCount;
  private int counter;
  private int direction;
  private int lastDirection;
  private int lastHorizontal;
  private int lastVertical;
  private int state;
  private BattleMode world;
  private Sprite sprite;
  private int pathDirection;
  private boolean hasTarget;
  private int[] scratch;

  public GridMover(BattleMode world, int[][] grid, int startX, int startY, int length) {
    wrapAround = true;
    state = STATE_HUNT;
    scratch = new int[2];
    this.grid = grid;
    this.world = world;
    this.tileX = startX;
    this.tileY = startY;
    this.startX = startX;
    this.startY = startY;
    pendingSteps = length;
    // stepsLeft is the chain length in cells, counting the start cell. pendingSteps counts the
    // cells still to grow.
    stepsLeft = 1;
    speedTicks = 3;
    sprite = new Sprite();
    tickCount = 0;
    moveInterval = 5;
    counter = 0;
    targetX = -1;
    targetY = -1;
    pathDirection = -1;
    hasTarget = false;
    // The start cell is marked before the first move so that move() writes its exit bit there,
    // which clearTile later follows.
    grid[startX][startY] |= FLAG_OCCUPIED;
    grid[startX][startY] |= FLAG_ACTIVE;
    chooseDirection();
    move();
  }
  
  private final void chooseDirection() {
    // Never picks the reverse of the last move. When the roll is a reverse, direction stays as it
    // was.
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
    hasMoved = false;
    switch (state) {
      case STATE_HUNT:
        // The head advances one cell every speedTicks calls, while backtracking clears one cell on
        // every call.
        if (tickCount == speedTicks) {
          tickCount = 0;
          planMove();
          move();
        }
        break;
      case STATE_BACKTRACK:
        backtrack(tileX, tileY);
        break;
      case STATE_DONE:
        return false;
    }
    return true;
  }
  
  private final void planMove() {
    int interference = 0;
    counter += 1;
    // On every moveInterval-th plan the target search is skipped. That mask drops FLAG_OCCUPIED
    // but keeps FLAG_ACTIVE, so cells that are occupied without FLAG_ACTIVE become enterable.
    if (counter < moveInterval) {
      interference = 8389888;
      findNearestTarget();
    } else {
      interference = 10486784;
      counter = 0;
    }
    reconsiderTarget();
    if (!isFree(interference)) {
      // When blocked, first try the other axis on the side used last time, then step round 1, 2,
      // 4, 8 until a direction is free or the loop is back at the start.
      switch (direction) {
        case 1:
        case 2:
          if (lastHorizontal == 4) {
            direction = 4;
          } else {
            direction = 8;
          }
          break;
        case 4:
        case 8:
          if (lastVertical == 1) {
            direction = 1;
          } else {
            direction = 2;
          }
          break;
      }
      int startDir = direction;
      int nextDir = direction;
      nextDir <<= 1;
      if (nextDir > 8) nextDir = 1;
      while (nextDir != startDir && !isFree(interference)) {
        direction = nextDir;
        nextDir <<= 1;
        if (nextDir > 8) nextDir = 1;
      }
      switch (direction) {
        case 1:
        case 2:
          lastVertical = direction;
          break;
        case 4:
        case 8:
          lastHorizontal = direction;
          break;
      }
    }
  }
  
  private final void reconsiderTarget() {
    // With no target, or when standing on it, the current direction is kept.
    if (targetX == -1 || targetX == tileX && targetY == tileY) {
      return;
    }
    // pathDirection -1 marks a fresh target, so the mover turns onto the other axis toward it.
    // Otherwise it keeps going until one coordinate lines up.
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
          if (targetX == tileX) {
            turnVertical();
            break;
          }
          break;
        case 4:
        case 8:
          if (targetY == tileY) {
            turnHorizontal();
            break;
          }
          break;
      }
    }
  }
  
  private final void turnVertical() {
    // The recursion with turnHorizontal ends because reconsiderTarget has already returned when
    // both coordinates match.
    if (targetY > tileY) {
      direction = 8;
      lastHorizontal = direction;
    } else if (targetY < tileY) {
      direction = 4;
      lastHorizontal = direction;
    } else {
      turnHorizontal();
    }
    pathDirection = direction;
  }
  
  private final void turnHorizontal() {
    if (targetX > tileX) {
      direction = 2;
      lastVertical = direction;
    } else if (targetX < tileX) {
      direction = 1;
      lastVertical = direction;
    } else {
      turnVertical();
    }
    pathDirection = direction;
  }
  
  private final boolean isFree(int flag) {
    int[] next = neighbourTile(direction, tileX, tileY);
    if ((grid[next[0]][next[1]] & flag) > 0) {
      return false;
    }
    return true;
  }
  
  /**
   * Picks the closest free spot by Manhattan distance, ignoring wrap, that no nearer mover claims
   * and that has more than two open sides. If no spot qualifies the old target is kept; an empty
   * list clears it.
   */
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
      int dist = Math.abs(tileX - point[0]) + Math.abs(tileY - point[1]);
      if (dist < min && !isTargetClaimed(point[0], point[1], dist) && countOpenSides(point[0], point[1]) > 2) {
        min = dist;
        targetX = point[0];
        targetY = point[1];
      }
    }
    // A new target resets the path so that reconsiderTarget turns afresh.
    if ((targetX != x || targetY != y) && targetX != -1) {
      pathDirection = -1;
    }
  }
  
  private final boolean isTargetClaimed(int x, int y, int dist) {
    int d = Math.abs(world.headX - x) + Math.abs(world.headY - y);
    // A spot counts as claimed when the head or another mover is within 3 cells of it and nearer
    // than this mover.
    if (d < 4 && d < dist) {
      return true;
    }
    for (Enumeration e = world.poisonSpots.elements(); e.hasMoreElements();) {
      GridMover mover = (GridMover)e.nextElement();
      if (mover != this) {
        d = Math.abs(mover.tileX - x) + Math.abs(mover.tileY - y);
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
    // This mover's own tile is not counted as blocking.
    if ((tileX != next[0] || tileY != next[1]) && (grid[next[0]][next[1]] & blockFlags) > 0) {
      openSides--;
    }
    next = neighbourTile(2, x, y);
    if ((tileX != next[0] || tileY != next[1]) && (grid[next[0]][next[1]] & blockFlags) > 0) {
      openSides--;
    }
    next = neighbourTile(4, x, y);
    if ((tileX != next[0] || tileY != next[1]) && (grid[next[0]][next[1]] & blockFlags) > 0) {
      openSides--;
    }
    next = neighbourTile(8, x, y);
    if ((tileX != next[0] || tileY != next[1]) && (grid[next[0]][next[1]] & blockFlags) > 0) {
      openSides--;
    }
    return openSides;
  }
  
  /**
   * Returns the shared scratch array, which the next call overwrites, so read both values before
   * calling again.
   */
  private final int[] neighbourTile(int dir, int x, int y) {
    switch (dir) {
      case 1:
        x--;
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
    // The exit bit goes on the cell being left. The entry bit set on the new cell points back the
    // way the chain came.
    grid[tileX][tileY] |= direction;
    lastDirection = direction;
    int oldX = tileX;
    int oldY = tileY;
    boolean crossedEdge = false;
    switch (direction) {
      case 1:
        tileX -= 1;
        if (tileX < 0) {
          if (wrapAround) tileX = BattleMode.cols - 1; else {
            tileX = 0;crossedEdge = true;
          }
        }
        // On a collision the head returns to the old cell and backtracking starts. No entry bit is
        // written.
        if (hasContent()) {
          enterTile(oldX, oldY);
          return;
        }
        grid[tileX][tileY] |= 0x20;
        break;
      case 2:
        tileX += 1;
        if (tileX == BattleMode.cols) {
          if (wrapAround) tileX = 0; else {
            tileX = BattleMode.cols - 1;crossedEdge = true;
          }
        }
        if (hasContent()) {
          enterTile(oldX, oldY);
          return;
        }
        grid[tileX][tileY] |= 0x10;
        break;
      case 4:
        tileY -= 1;
        if (tileY < 0) {
          if (wrapAround) tileY = BattleMode.rows - 1; else {
            tileY = 0;crossedEdge = true;
          }
        }
        if (hasContent()) {
          enterTile(oldX, oldY);
          return;
        }
        grid[tileX][tileY] |= 0x80;
        break;
      case 8:
        tileY += 1;
        if (tileY == BattleMode.rows) {
          if (wrapAround) tileY = 0; else {
            tileY = BattleMode.rows - 1;crossedEdge = true;
          }
        }
        if (hasContent()) {
          enterTile(oldX, oldY);
          return;
        }
        grid[tileX][tileY] |= 0x40;
        break;
    }
    grid[tileX][tileY] |= FLAG_OCCUPIED;
    grid[tileX][tileY] |= FLAG_ACTIVE;
    // A 0x200 cell is eaten and marked 0x1000, so refreshSprite draws it with altFullBodySprites.
    if ((grid[tileX][tileY] & 0x200) > 0) {
      eatPellet(tileX, tileY);
      grid[tileX][tileY] |= 0x1000;
    }
    world.redrawCell(oldX, oldY);
    refreshSprite(oldX, oldY);
    world.redrawCell(tileX, tileY);
    refreshSprite(tileX, tileY);
    // With nothing left to grow, the tail follows; otherwise the chain grows by one cell.
    // moveInterval drops by one at every multiple of 50 cells, down to 1. Example: 5 becomes 4 at
    // length 50.
    if (pendingSteps == 0) {
      clearTile();
    } else {
      stepsLeft += 1;
      pendingSteps -= 1;
      if (moveInterval > 1 && stepsLeft % 50 == 0) {
        moveInterval -= 1;
      }
    }
  }
  
  private final void clearTile() {
    // The tail's exit bits point at the next cell, which becomes the new tail. With no exit bits
    // (0) the tail stays put.
    int oldDir = grid[startX][startY] & 0xf;
    grid[startX][startY] &= ~(0x200100 | 0xf | 0xf0 | 0x1000);
    
    world.redrawCell(startX, startY);
    world.drawCell(startX, startY, false);
    int oldX = startX;
    int oldY = startY;
    switch (oldDir) {
      case 0:
        break;
      case 1:
        oldX -= 1;
        if (oldX < 0) oldX = BattleMode.cols - 1;
        break;
      case 2:
        oldX += 1;
        if (oldX == BattleMode.cols) oldX = 0;
        break;
      case 4:
        oldY -= 1;
        if (oldY < 0) oldY = BattleMode.rows - 1;
        break;
      case 8:
        oldY += 1;
        if (oldY == BattleMode.rows) oldY = 0;
    }
    startX = oldX;
    startY = oldY;
    world.redrawCell(startX, startY);
    refreshSprite(startX, startY);
  }
  
  private final void eatPellet(int x, int y) {
    world.removeFoodAt(x, y);
    pendingSteps += 1;
    // This makes refreshSprite use altEatingHeadSprites for the head for this tick only, because update
    // clears the flag on every call.
    hasMoved = true;
    world.reduceFoodValue();
    world.scheduleFood(0, 24);
  }
  
  private final void refreshSprite(int x, int y) {
    // Each cell is drawn as head, tail or body by comparing it with tileX/tileY and startX/startY.
    // One Sprite is reused for every draw.
    if (x < 0 || x >= BattleMode.cols || y < 0 || y >= BattleMode.rows) return;
    if (x == tileX && y == tileY) {
      int idx = world.getEntryDirIndex(x, y);
      if (!hasMoved) {
        sprite.setModel(world.altHeadSprites[idx]);
      } else {
        sprite.setModel(world.altEatingHeadSprites[idx]);
      }
    } else if (x == startX && y == startY) {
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
    // stepsLeft reaches zero.
    if (stepsLeft == 0) {
      state = STATE_DONE;
      return;
    }
    // Only a single entry bit moves the walk; a value of 0 leaves the position unchanged.
    switch (grid[x][y] & EXIT_ANY) {
      case 0:
        break;
      case 16:
        tileX -= 1;
        if (tileX < 0) tileX = BattleMode.cols - 1;
        break;
      case 32:
        tileX += 1;
        if (tileX >= BattleMode.cols) tileX = 0;
        break;
      case 64:
        tileY -= 1;
        if (tileY < 0) tileY = BattleMode.rows - 1;
        break;
      case 128:
        tileY += 1;
        if (tileY >= BattleMode.rows) tileY = 0;
    }
    grid[x][y] &= ~(0x200100 | 0xf | 0xf0 | 0x1000);
    
    world.redrawCell(x, y);
    world.drawCell(x, y, false);
    world.spawnBurst(19, x, y);
    stepsLeft -= 1;
    if (hasTarget) world.addToScore(5);
  }
  
  private boolean hasContent() {
    // An occupied cell or a 0x400 cell ends the move.
    if ((grid[tileX][tileY] & FLAG_OCCUPIED) > 0 || (grid[tileX][tileY] & 0x400) > 0) return true;
    return false;
  }
  
  /**
   * Called with the cell the head held before the collision. hasTarget is set if any neighbour is
   * occupied without FLAG_ACTIVE.
   */
  public void enterTile(int col, int row) {
    state = STATE_BACKTRACK;
    tileX = col;
    tileY = row;
    world.restoreCount += 1;
    // a neighbouring occupied cell that no mover owns
    int[] next = neighbourTile(1, tileX, tileY);
    if ((grid[next[0]][next[1]] & FLAG_OCCUPIED) > 0 && (grid[next[0]][next[1]] & FLAG_ACTIVE) == 0) {
      hasTarget = true;
    }
    next = neighbourTile(2, tileX, tileY);
    if ((grid[next[0]][next[1]] & FLAG_OCCUPIED) > 0 && (grid[next[0]][next[1]] & FLAG_ACTIVE) == 0) {
      hasTarget = true;
    }
    next = neighbourTile(4, tileX, tileY);
    if ((grid[next[0]][next[1]] & FLAG_OCCUPIED) > 0 && (grid[next[0]][next[1]] & FLAG_ACTIVE) == 0) {
      hasTarget = true;
    }
    next = neighbourTile(8, tileX, tileY);
    if ((grid[next[0]][next[1]] & FLAG_OCCUPIED) > 0 && (grid[next[0]][next[1]] & FLAG_ACTIVE) == 0) {
      hasTarget = true;
    }
    if (hasTarget) {
      world.addToScore(50);
      int[] p = world.cellToScreen(col, row);
      Ring c = new Ring();
      c.colors = BattleMode.snakeColor;
      c.shades = BattleMode.snakeShade;
      c.setSegments(4);
      Sprite s = new Sprite(p[0] + BattleMode.bodyTileW / 2, p[1] + BattleMode.bodyTileH / 2, new Drawable(c));
      
      world.addChild(s);
      // The label shows the total this chain earns: 50 now plus 5 for each cell that backtrack
      // clears. Example: stepsLeft 10 gives (50 + 50) * scoreMultiplier.
      world.showScorePopup(p[0], p[1], (50 + stepsLeft * 5) * world.scoreMultiplier);
    } else {
      world.addScore(50, tileX, tileY);
    }
    // The first cell is cleared at once, so backtrack clears cells on stepsLeft calls in total.
    backtrack(tileX, tileY);
  }
  
  static final int STATE_HUNT = 1;
  static final int STATE_BACKTRACK = 2;
  static final int STATE_DONE = 3;
  static final int FLAG_ACTIVE = 2097152;
  static final int FLAG_OCCUPIED = 256;
  static final int EXIT_ANY = 240;
}
