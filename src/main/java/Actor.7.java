/**
 * Moves actors over a grid of 24 by 12 pixel cells and settles what happens when two actors meet,
 * with most shared state held in static fields such as actorGrid, indexed by layer, group and
 * slot. updateMovement is the step routine: it takes the actor's heading from behavior, starts or
 * ends a timed wait, turns the actor when the cell ahead is blocked and calls tryPushActor to
 * detect collisions. tryPushActor uses getMoveBounds to predict where both actors are heading, and
 * may reverse both of them. startMoveTask and clearMoveTask switch between waiting and walking
 * animations and keep the active flag in step with them. computePath builds a greedy list of step
 * directions in cachedBytes, and spawnDeathEffect removes an actor and leaves an effect in its
 * place.
 */
public class Actor implements GameConstants, StartupCheck
{
	/**
	 * Step directions written by computePath, one byte per step (0 up, 1 down, 2 left, 3 right),
	 * grown by one entry for each step added.
	 */
	public byte cachedBytes[];

	/**
	 * Write index into cachedBytes while computePath runs; it is reset to 0 when computePath
	 * starts.
	 */
	private short health2 = 0;

	private byte qpFlag = 0;

	public static Actor current;
	/**
	 * Indexed as [layer][group][slot]; tryPushActor scans groups of GameScreen.mapLayer, and
	 * updateMovement reads the fixed slots [0][1][13] and [0][1][10].
	 */
	public static Actor actorGrid[][][];
	public static byte phase3;
	public static byte[] animTable;
	public static short[] levelTable;

	public byte kind2 = -1;
	public byte level = 0;
	private byte phase = 0;
	public static byte cursorX2;
	public static byte cursorY;
	public static byte idleFlag;
	public static byte dropFlag;
	public static int tick;
	public static byte delay;
	/**
	 * kind2 of the last actor this one intersected in tryPushActor; updateMovement will not start
	 * a wait for a kind2 -1 actor while this holds 5.
	 */
	private static int savedCount;
	public static boolean paused2;
	public static Unit cursorUnit;
	public static Unit hoverActor;
	private static int attackPoints;
	public static byte layer;
	int actionCount = 0;
	public static byte kind;
	public static Unit focusUnit;
	boolean canMove;
	/**
	 * True while a waiting animation (4 to 7) plays; startMoveTask sets it and clearMoveTask
	 * clears it.
	 */
	boolean active;
	/**
	 * -1 is the idle value that updateMovement and tryPushActor require before they turn an actor;
	 * tryPushActor also accepts 41 in one branch.
	 */
	byte stepY;
	/**
	 * Remaining wait time, counted down by BaseCanvas.frameDelta; -1 means no wait is running.
	 */
	long lastTick;
	Unit owner;
	private static int phase2;
	int targetY = -1;
	byte facing;
	int flip = -1;
	int lastMode = -1;
	byte category;
	int posX;
	int posY;
	Sprite2 sprite;
	Sprite frame;
	byte lastCmd = 0;
	/**
	 * Passed to BaseCanvas.intersects to test overlap with another actor's bounds.
	 */
	int[] bounds = new int[4];
	/**
	 * Heading from 1 to 4; it selects probe and walk directions, predicted offsets and the waiting
	 * animation.
	 */
	int behavior;

	/**
	 * Builds a list of step directions (0 up, 1 down, 2 left, 3 right) from this
	 * actor's cell towards the cell under the given screen position.
	 */
	private void computePath(int x, int y)
	{
		health2 = 0;
		int goalCol = screenToCol(x, y);
		int goalRow = screenToRow(x, y);
		int startCol = screenToCol(posX, posY);
		int startRow = screenToRow(posX, posY);
		int col = startCol;
		int row = startRow;
		int dir = -1;
		// Ring buffer of the last 12 cells visited; slot wraps to 0 when it reaches the end, so
		// older cells are forgotten on long paths.
		short visited[][] = new short[12][2];
		byte slot = 0;
		int colStep = 0;
		int rowStep = 0;
		// colStep and rowStep hold the sign of the remaining distance to the goal; they are used
		// below to penalise stepping back when the way ahead is walled.
		if (startCol < goalCol)
			colStep = 1;
		if (startCol > goalCol)
			colStep = -1;
		if (startRow < goalRow)
			rowStep = 1;
		if (startRow > goalRow)
			rowStep = -1;
		String s[] = {
			"Up", "Down", "Left", "Right"
		};
		// Each pass appends exactly one direction and moves the cursor cell one step, until the
		// cursor reaches the goal cell.
		while (col != goalCol || row != goalRow)
		{
			int best = 1000;
			if (slot >= visited.length)
				slot = 0;
			visited[slot][0] = (short) col;
			visited[slot][1] = (short) row;

			//Cost of stepping up
			int upCol = col;
			int upRow = row - 1;
			byte upDx = (byte) Math.abs(goalCol - upCol);
			byte upDy = (byte) Math.abs(goalRow - upRow);
			// Cost is the Manhattan distance from the candidate cell to the goal, plus 500 when
			// the side is walled and the next tile is not open, or plus 10 when the cell was
			// visited recently. Example: from (0,5) towards (3,0), up gives 3+4=7, minus 1 because
			// dx<dy, so 6; right gives 2+5=7; down gives 8; left gives 9; up wins.
			int upCost = upDx + upDy;
			// A result of zero or more from directionBlock counts as a wall on that side; the
			// codes are 3 up, 4 down, 1 left and 2 right.
			int upWall = directionBlock(3, tileAt(col, row));
			boolean upSeen = wasVisited(upCol, upRow, visited);
			if (upWall >= 0 && !isOpenTile(tileAt(upCol, upRow)))
				upCost += 500;
			else if (upSeen)
				upCost += 10;
			// The one-point discount favours vertical steps when more rows than columns remain;
			// the left and right blocks below favour horizontal steps when more columns remain.
			if (upDx != 0 && upDy != 0 && upDx < upDy)
				upCost--;

			//Cost of stepping down
			int downCol = col;
			int downRow = row + 1;
			byte downDx = (byte) Math.abs(goalCol - downCol);
			byte downDy = (byte) Math.abs(goalRow - downRow);
			int downCost = downDx + downDy;
			int downWall = directionBlock(4, tileAt(col, row));
			boolean downSeen = wasVisited(downCol, downRow, visited);
			if (downWall >= 0 && !isOpenTile(tileAt(downCol, downRow)))
				downCost += 500;
			else if (downSeen)
				downCost += 10;
			if (downDx != 0 && downDy != 0 && downDx < downDy)
				downCost--;

			//Cost of stepping left
			int leftCol = col - 1;
			int leftRow = row;
			byte leftDx = (byte) Math.abs(goalCol - leftCol);
			byte leftDy = (byte) Math.abs(goalRow - leftRow);
			int leftCost = leftDx + leftDy;
			int leftWall = directionBlock(1, tileAt(col, row));
			boolean leftSeen = wasVisited(leftCol, leftRow, visited);
			if (leftWall >= 0 && !isOpenTile(tileAt(leftCol, leftRow)))
				leftCost += 500;
			else if (leftSeen)
				leftCost += 10;
			if (leftDx != 0 && leftDy != 0 && leftDx > leftDy)
				leftCost--;

			//Cost of stepping right
			int rightCol = col + 1;
			int rightRow = row;
			byte rightDx = (byte) Math.abs(goalCol - rightCol);
			byte rightDy = (byte) Math.abs(goalRow - rightRow);
			int rightCost = rightDx + rightDy;
			int rightWall = directionBlock(2, tileAt(col, row));
			boolean rightSeen = wasVisited(rightCol, rightRow, visited);
			if (rightWall >= 0 && !isOpenTile(tileAt(rightCol, rightRow)))
				rightCost += 500;
			else if (rightSeen)
				rightCost += 10;
			if (rightDx != 0 && rightDy != 0 && rightDx > rightDy)
				rightCost--;

			// When the side facing the goal is walled, the opposite step costs 10 more, which
			// keeps the path from backing away.
			if (rowStep == 1 && downWall >= 0)
				upCost += 10;
			if (rowStep == -1 && upWall >= 0)
				downCost += 10;
			if (colStep == 1 && rightWall >= 0)
				leftCost += 10;
			if (colStep == -1 && leftWall >= 0)
				rightCost += 10;

			// Candidates are compared in the order up, down, left, right with a strict less-than,
			// so a tie goes to the earlier direction.
			if (upCost < 1000)
			{
				best = upCost;
				dir = 0;
			}
			if (downCost < best)
			{
				best = downCost;
				dir = 1;
			}
			if (leftCost < best)
			{
				best = leftCost;
				dir = 2;
			}
			if (rightCost < best)
			{
				dir = 3;
			}

			//Grow the step list by one entry
			if (cachedBytes == null)
			{
				cachedBytes = new byte[1];
			}
			else
			{
				byte[] copy = new byte[cachedBytes.length];
				System.arraycopy(cachedBytes, 0, copy, 0, cachedBytes.length);
				cachedBytes = null;
				cachedBytes = new byte[copy.length + 1];
				System.arraycopy(copy, 0, cachedBytes, 0, copy.length);
			}
			cachedBytes[health2++] = (byte) dir;

			// Moves the cursor cell the chosen way; the next pass scores moves from there.
			switch (dir)
			{
				case 0:
					row--;
					break;
				case 1:
					row++;
					break;
				case 2:
					col--;
					break;
				case 3:
					col++;
					break;
				default:
					break;
			}
			slot++;
		}
		qpFlag = 0;
	}

	/**
	 * Update the movement of this actor.
	 */
	private void updateMovement()
	{
		//If this actor is not taking an action but still shows a waiting animation
		if (!active && (sprite.currentAnim == 7 || sprite.currentAnim == 6
		|| sprite.currentAnim == 4 || sprite.currentAnim == 5))
		{
			clearMoveTask();
		}

		int probeDir;
		int walkDir;
		if (behavior == 1)
		{
			probeDir = 3;
			walkDir = 0;
		}
		else if (behavior == 2)
		{
			probeDir = 1;
			walkDir = 2;
		}
		else if (behavior == 4)
		{
			probeDir = 4;
			walkDir = 1;
		}
		else
		{
			probeDir = 2;
			walkDir = 3;
			// This default branch covers behavior 3 and any other value; a kind2 0 actor on screen
			// 6 in phase 0 is put into state 4.
			if (kind2 == 0 && GameScreen.activeScreen == 6 && phase == 0)
			{
				setState(4);
			}
		}

		// While the screen is busy and the actor's position maps to no cell (negative index), it
		// is snapped to a cell found from the last two event offsets of the unit in slot 13, then
		// the routine returns.
		if (GameScreen.isBusy() && cellIndex(posX, posY) < 0)
		{
			Unit unit = (Unit) actorGrid[0][1][13];
			int eventTable[] = unit.frame.getEvents(unit.targetY);

			int index = cellIndex(
				unit.posX + eventTable[eventTable.length - 2],
				unit.posY + eventTable[eventTable.length - 1]);

			// The added 24 shifts the position one cell width to the right.
			int x = indexToScreenX(index) + 24;
			int y = indexToScreenY(index);

			if (owner != (Unit) actorGrid[0][1][10])
			{
				this.setPosition(x, y);
				setState(4);
			}

			return;
		}

		// Aligned on either axis counts, because the two tests are joined with "or".
		boolean onGrid = (posX % 24) == 0 || (posY % 12) == 0;
		if (onGrid && stepY == -1)
		{
			// tryPushActor(5) runs only when tryPushActor(0) returns false, and both calls may
			// turn actors. The wait is skipped for a kind2 -1 actor whose last collision was with
			// kind2 5.
			if ((!active)
			&& (tryPushActor(0) || tryPushActor(5)) && !active && (kind2 != -1 || savedCount != 5))
			{
				active = true;
				// A random value taken modulo 3 gives a wait of 0, 1000 or 2000.
				lastTick = BaseCanvas.randomInt(0, 100) % 3 * 1000;
				startMoveTask();
			}

			// Screen state 38 cancels any running wait at once.
			if (lastTick > -1 && GameScreen.isActive(38))
			{
				clearMoveTask();
			}
		}

		if (stepY == -1 && GameScreen.fadeStep == 0 && GameScreen.isBusy() && active)
		{
			// Example: a wait of 1000 with a frameDelta of 50 runs out after 20 calls.
			lastTick -= (long) BaseCanvas.frameDelta;
			if (lastTick <= 0)
			{
				lastTick = -1;
				active = false;

				if (GameScreen.isBusy())
				{
					// Once the wait ends, behaviors 1 and 4 try state 3 and then state 2, and the
					// others try state 4 and then state 1. Direction bits 4, 5 or 6 count as
					// blocked throughout this method.
					boolean turned;
					if (behavior != 1 && behavior != 4)
					{
						int bits = getDirectionBits(4, posX, posY);
						if (bits != 4 && bits != 6 && bits != 5 && isWalkable(this, 1))
						{
							setState(4);
							turned = true;
						}
						else
						{
							int bits2 = getDirectionBits(3, posX, posY);
							if (bits2 != 4 && bits2 != 6 && bits2 != 5 && isWalkable(this, 0))
							{
								setState(1);
								turned = true;
							}
							else
							{
								turned = false;
							}
						}
					}
					else
					{
						int bits = getDirectionBits(2, posX, posY);
						if (bits != 4 && bits != 6 && bits != 5 && isWalkable(this, 3))
						{
							setState(3);
							turned = true;
						}
						else
						{
							int bits2 = getDirectionBits(1, posX, posY);
							if (bits2 != 4 && bits2 != 6 && bits2 != 5 && isWalkable(this, 2))
							{
								setState(2);
								turned = true;
							}
							else
							{
								turned = false;
							}
						}
					}

					if (turned)
					{
						return;
					}

					// If neither turn is possible, the walking animation comes back.
					clearMoveTask();
				}
			}
		}

		// Tile in the next cell along walkDir: its low byte is the tile type, and the upper 16
		// bits are compared with 252 below.
		int tile = tileAtIndex(neighborIndex(cellIndex(posX, posY), walkDir));
		int tileType = tile & 0xFF;
		int bits = getDirectionBits(probeDir, posX, posY);
		// Direction bits 7 halt any actor whose kind2 is not 5; a kind2 5 actor halts only on a
		// type 1 tile whose upper half is 252.
		boolean invalidTile = bits == 7 && kind2 != 5
			|| bits == 7 && kind2 == 5 && tileType == 1 && ((tile >> 16) & 0xFFFF) == 252;

		if (invalidTile)
		{
			return;
		}

		// When the way ahead is blocked, the actor is aligned and it is not waiting, all four
		// headings are tried from a random start, and the first one that passes is taken.
		if ((bits == 4 || bits == 6 || bits == 5 || !isWalkable(this, walkDir))
		&& onGrid && !active)
		{
			//Pick a direction at random.
			int start = BaseCanvas.randomInt(0, 4);

			for (int i = 0; i < 4; i++)
			{
				// Gives 1 to 4 in rotation; for example, a start of 2 tries 3, 4, 1 and then 2.
				int dirCur = (i + start) % 4 + 1;

				int dir1 = 0;
				int dir2 = 0;

				switch (dirCur)
				{
					case 1:
						dir1 = 3;
						dir2 = 0;
						break;
					case 2:
						dir1 = 1;
						dir2 = 2;
						break;
					case 3:
						dir1 = 2;
						dir2 = 3;
						break;
					case 4:
						dir1 = 4;
						dir2 = 1;
						break;
					default:
						break;
				}

				int dirBits = getDirectionBits(dir1, posX, posY);
				// When the screen is not busy, only kind2 -1 actors may turn here.
				if (dirBits != 4 && dirBits != 6 && dirBits != 5 && isWalkable(this, dir2)
				&& (GameScreen.isBusy() || (!GameScreen.isBusy() && kind2 == -1)))
				{
					setState(dirCur);
					return;
				}
			}
		}
	}

	/**
	 * Switch the sprite to the waiting animation for the current behavior.
	 */
	final void startMoveTask()
	{
		// Behaviors 1 to 4 map to waiting animations 7, 6, 4 and 5; any other behavior leaves the
		// sprite and active unchanged.
		switch (behavior)
		{
			case 1:
				sprite.setAnimation(7, -1);
				active = true;
				return;
			case 2:
				sprite.setAnimation(6, -1);
				active = true;
				return;
			case 3:
				sprite.setAnimation(4, -1);
				active = true;
				return;
			case 4:
				sprite.setAnimation(5, -1);
				active = true;
				break;
			default:
				break;
		}
	}

	private void clearMoveTask()
	{
		// Reverses startMoveTask: behaviors 1 to 4 go back to animations 3, 2, 0 and 1 and active
		// is cleared; any other behavior changes nothing.
		switch (behavior)
		{
			case 1:
				sprite.setAnimation(3, -1);
				active = false;
				return;
			case 2:
				sprite.setAnimation(2, -1);
				active = false;
				return;
			case 3:
				sprite.setAnimation(0, -1);
				active = false;
				return;
			case 4:
				sprite.setAnimation(1, -1);
				active = false;
				break;
			default:
				break;
		}
	}

	private boolean isBusyState()
	{
		// True exactly for the four waiting animations that startMoveTask sets.
		if (sprite.currentAnim != 7 && sprite.currentAnim != 4
		&& sprite.currentAnim != 6 && sprite.currentAnim != 5)
		{
			return false;
		}
		return true;
	}

	/**
	 * Returns the next small step and the next cell position for the actor's behavior.
	 */
	private static int[] getMoveBounds(Actor e)
	{
		// Returns {x after one sub-step (2 px per unit), y after one sub-step, x one cell ahead, y
		// one cell ahead}. Example: behavior 1 at (48,36) gives {50,35,72,24}.
		int mx = 0;
		int my = 0;

		if (e.behavior == 1)
		{
			mx = 1;
			my = -1;
		}
		else if (e.behavior == 4)
		{
			mx = -1;
			my = 1;
		}
		else if (e.behavior == 2)
		{
			mx = -1;
			my = -1;
		}
		else if (e.behavior == 3)
		{
			mx = 1;
			my = 1;
		}

		// A waiting actor on a busy screen is predicted to stay where it is.
		if (e.active && GameScreen.isBusy())
		{
			mx = 0;
			my = 0;
		}
		return new int[]{
			e.posX + (mx << 1),
			e.posY + my,
			e.posX + mx * 24,
			e.posY + my * 12
		};
	}

	/**
	* Try to push units of the specified actor group.
	*/
	private boolean tryPushActor(int group)
	{
		// Predicted position of this actor, compared against each neighbour's in the checks below.
		int[] moveB = getMoveBounds(this);

		// A kind2 5 actor tests the cell in front of it against each actor's cell; other actors
		// test their own cell against kind2 5 actors' edge points, or against other actors' cells.
		if (kind2 == 5)
		{
			sprite.state.frameWidth(sprite.currentFrame());
			sprite.state.frameHeight(sprite.currentFrame());

			int[] xy = new int[2];
			xy[0] = posX;
			xy[1] = posY;

			//Cell in front of the actor for its current animation
			switch (sprite.currentAnim)
			{
				case 0:
				case 4:
				case 9:
					xy[0] = posX + 24;
					xy[1] = posY + 12;
					break;
				case 1:
				case 5:
				case 10:
					xy[0] = posX - 24;
					xy[1] = posY + 12;
					break;
				case 2:
				case 6:
				case 11:
					xy[0] = posX - 24;
					xy[1] = posY - 12;
					break;
				case 3:
				case 7:
				case 12:
					xy[0] = posX + 24;
					xy[1] = posY - 12;
					break;
				case 8:
					xy[0] = posX;
					xy[1] = posY + 12;
					break;
				default:
					break;
			}

			int mapLoc = cellIndex(xy[0], xy[1]);

			// The loop returns at the first actor that passes the closeness test, so later actors
			// in the group are not examined in that call.
			for (int i3 = 0; i3 < actorGrid[GameScreen.mapLayer][group].length; i3++)
			{
				Actor other = actorGrid[GameScreen.mapLayer][group][i3];
				if (other != null && other != this && GameScreen.isBusy())
				{
					int loc = cellIndex(other.posX, other.posY);

					// adj means both cells share a row of cellCols cells, and adjRow means they
					// sit one row apart in the same column. Example: with 10 columns, 23 and 27
					// share a row, and 23 and 33 are vertically adjacent.
					boolean adj = (mapLoc / GameScreen.cellCols == loc / GameScreen.cellCols);
					boolean adjRow = Math.abs(mapLoc - loc) == GameScreen.cellCols;
					boolean isOnPreviousLocation = (loc == mapLoc);
					boolean isMovingSameLocation = false;

					if ((adj || adjRow) && !isOnPreviousLocation)
					{
						int[] moveBOther = getMoveBounds(other);
						int xC = moveB[0];
						int yC = moveB[1];

						int xO = moveBOther[0];
						int yO = moveBOther[1];

						//The two actors are getting closer
						if (Math.abs(posX - other.posX) + Math.abs(posY - other.posY) > (
						Math.abs(xC - xO) + Math.abs(yC - yO)))
						{
							isOnPreviousLocation = true;
						}

						//Both actors head for the same cell
						isMovingSameLocation = (cellIndex(moveB[2], moveB[3]) == cellIndex(moveBOther[2], moveBOther[3]));
						isOnPreviousLocation |= isMovingSameLocation;
					}

					if (!isOnPreviousLocation)
					{
						continue;
					}

					boolean isIntersecting = BaseCanvas.intersects(bounds, other.bounds);

					if (isIntersecting || isMovingSameLocation)
					{
						//Turn both actors around
						Actor actorPush[] = {this, other};

						for (int i = 0; i < actorPush.length; ++i)
						{
							int dir = -1;
							if (actorPush[i].behavior == 1)
							{
								dir = 4;
							}
							else if (actorPush[i].behavior == 4)
							{
								dir = 1;
							}
							else if (actorPush[i].behavior == 2)
							{
								dir = 3;
							}
							else if (actorPush[i].behavior == 3)
							{
								dir = 2;
							}

							if (dir >= 0 && !actorPush[i].active && actorPush[i].stepY == -1)
							{
								actorPush[i].setState(dir);
							}
						}
					}

					if (isIntersecting)
					{
						// Kept so that updateMovement can tell which kind2 was last struck.
						savedCount = other.kind2;
					}
					return isIntersecting;
				}
			}
		} else {
			int mapLoc = cellIndex(posX, posY);

			for (int i3 = 0; i3 < actorGrid[GameScreen.mapLayer][group].length; i3++)
			{
				Actor other = actorGrid[GameScreen.mapLayer][group][i3];
				if (other != null && other != this && GameScreen.isBusy() && other.kind2 == 5)
				{
					int[][] adjArray = new int[3][2];

					// All three points start at the other actor's position; the first two are then
					// moved to either side of its bounds, and the third stays at the centre.
					adjArray[0][0] = adjArray[1][0] = adjArray[2][0] = other.posX;
					adjArray[0][1] = adjArray[1][1] = adjArray[2][1] = other.posY;

					//Cells on both sides of the other actor's bounds
					switch (sprite.currentAnim)
					{
						case 0:
						case 2:
						case 4:
						case 6:
						case 9:
						case 11:
							adjArray[0][0] = other.posX - (other.bounds[0] + other.bounds[2]);
							adjArray[0][1] = other.posY - (other.bounds[1] + other.bounds[3]);
							adjArray[1][0] = other.posX + (other.bounds[0] + other.bounds[2]);
							adjArray[1][1] = other.posY + (other.bounds[1] + other.bounds[3]);
							break;
						case 1:
						case 3:
						case 5:
						case 7:
						case 10:
						case 12:
							adjArray[0][0] = other.posX - (other.bounds[0] + other.bounds[2]);
							adjArray[0][1] = other.posY - (other.bounds[1] + other.bounds[3]);
							adjArray[1][0] = other.posX + (other.bounds[0] + other.bounds[2]);
							adjArray[1][1] = other.posY + (other.bounds[1] + other.bounds[3]);
							break;
						case 8:
							adjArray[0][0] = other.posX - (other.bounds[0] + other.bounds[2]);
							adjArray[0][1] = other.posY - (other.bounds[1] + other.bounds[3]);
							adjArray[1][0] = other.posX + (other.bounds[0] + other.bounds[2]);
							adjArray[1][1] = other.posY + (other.bounds[1] + other.bounds[3]);
							break;
						default:
							break;
					}

					// As in the outer loop, the first point that passes the test decides the
					// result and returns.
					for (int point = 0; point < adjArray.length; point++)
					{
						if (other != null && other != this && GameScreen.isBusy())
						{
							int loc = cellIndex(adjArray[point][0], adjArray[point][1]);

							boolean adj = (mapLoc / GameScreen.cellCols == loc / GameScreen.cellCols);
							boolean adjRow = Math.abs(mapLoc - loc) == GameScreen.cellCols;
							boolean isOnPreviousLocation = (loc == mapLoc);
							boolean isMovingSameLocation = false;

							if ((adj || adjRow) && !isOnPreviousLocation)
							{
								int[] moveBOther = getMoveBounds(other);
								int xC = moveB[0];
								int yC = moveB[1];

								int xO = moveBOther[0];
								int yO = moveBOther[1];

								if (Math.abs(posX - other.posX) + Math.abs(posY - other.posY) > (
								Math.abs(xC - xO) + Math.abs(yC - yO)))
								{
									isOnPreviousLocation = true;
								}

								isMovingSameLocation = (cellIndex(moveB[2], moveB[3]) == cellIndex(moveBOther[2], moveBOther[3]));
								isOnPreviousLocation |= isMovingSameLocation;
							}

							if (!isOnPreviousLocation)
							{
								continue;
							}

							boolean isIntersecting = BaseCanvas.intersects(bounds, other.bounds);

							if (isIntersecting || isMovingSameLocation)
							{
								Actor actorPush[] = {this, other};

								for (int i = 0; i < actorPush.length; ++i)
								{
									int dir = -1;
									if (actorPush[i].behavior == 1)
									{
										dir = 4;
									}
									else if (actorPush[i].behavior == 4)
									{
										dir = 1;
									}
									else if (actorPush[i].behavior == 2)
									{
										dir = 3;
									}
									else if (actorPush[i].behavior == 3)
									{
										dir = 2;
									}

									// Here the turn depends on the other actor's stepY (-1 or 41)
									// for both entries; during animation 8 each actor is put into
									// state 5 and a wait is started.
									if (other.stepY == -1 || other.stepY == 41)
									{
										if (sprite.currentAnim == 8)
										{
											actorPush[i].setState(5);
											actorPush[i].startMoveTask();
										} else {
											actorPush[i].setState(dir);
										}
									}
								}
							}

							if (isIntersecting)
							{
								savedCount = other.kind2;
							}
							return isIntersecting;
						}
					}
				}
				else if (other != null && other != this && GameScreen.isBusy())
				{
					int loc = cellIndex(other.posX, other.posY);

					boolean adj = (mapLoc / GameScreen.cellCols == loc / GameScreen.cellCols);
					boolean adjRow = Math.abs(mapLoc - loc) == GameScreen.cellCols;
					// Sharing a cell counts as meeting only when neither actor is waiting.
					boolean isOnPreviousLocation = (loc == mapLoc && !active && !other.active);
					boolean isMovingSameLocation = false;

					if ((adj || adjRow) && !isOnPreviousLocation)
					{
						int[] moveBOther = getMoveBounds(other);
						int xC = moveB[0];
						int yC = moveB[1];

						int xO = moveBOther[0];
						int yO = moveBOther[1];

						if (Math.abs(posX - other.posX) + Math.abs(posY - other.posY) > (
						Math.abs(xC - xO) + Math.abs(yC - yO)))
						{
							isOnPreviousLocation = true;
						}

						isMovingSameLocation = (cellIndex(moveB[2], moveB[3]) == cellIndex(moveBOther[2], moveBOther[3]));
						isOnPreviousLocation |= isMovingSameLocation;
					}

					if (!isOnPreviousLocation)
					{
						continue;
					}

					boolean isIntersecting = BaseCanvas.intersects(bounds, other.bounds);

					int dirC = behavior;

					if (isIntersecting || isMovingSameLocation)
					{
						Actor actorPush[] = {this, other};

						for (int i = 0; i < actorPush.length; ++i)
						{
							//The other actor is only turned when it faces another way
							if (i != 1 || dirC != actorPush[i].behavior)
							{
								int dir = -1;
								if (actorPush[i].behavior == 1)
								{
									dir = 4;
								}
								else if (actorPush[i].behavior == 4)
								{
									dir = 1;
								}
								else if (actorPush[i].behavior == 2)
								{
									dir = 3;
								}
								else if (actorPush[i].behavior == 3)
								{
									dir = 2;
								}

								if (dir >= 0 && !actorPush[i].active && actorPush[i].stepY == -1)
								{
									actorPush[i].setState(dir);
								}
							}
						}
					}

					if (isIntersecting)
					{
						savedCount = other.kind2;
					}
					return isIntersecting;
				}
			}
		}
		// Reached when no actor in the group passed the closeness test.
		return false;
	}

	/**
	 * Removes an actor as a non-leader.
	 */
	static void killActor(Actor e)
	{
		spawnDeathEffect(e, false);
	}

	static void spawnDeathEffect(Actor e, boolean isLeader)
	{
		// A null actor returns with no effect and no count change.
		if (e == null)
		{
			return;
		}

		int xP = e.posX;
		int yP = e.posY;

		// Creates effect 40 at the actor's position; a leader's effect is raised 15 px and passes
		// 0 as the last argument instead of 1.
		if (isLeader)
		{
			create(xP, yP - 15, 40, 0);
		} else {
			create(xP, yP, 40, 1);
		}

		// Removes the actor from the current map layer and lowers GameScreen.itemCountB by one.
		unregisterEntity(e, GameScreen.mapLayer);
		GameScreen.itemCountB--;

		if (!GameScreen.isBusy() && GameScreen.activeScreen == 11)
		{
			attachActor(findUnit(16, 51));
		}
	}

	void tickSprite()
	{
		// Only category 18 actors are animated here; advanceSprite advances regardless of
		// category.
		if (category == 18)
		{
			sprite.advance();
		}
	}

	final void advanceSprite()
	{
		sprite.advance();
	}

}
