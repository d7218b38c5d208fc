public class Entity implements Renderable, Updatable {
    private byte[] frameData;
    private short pathLength = 0;
    private byte flagState = 0;
    public static Entity[] units;
    public static Entity[][][] grid = new Entity[5][6][];
    public static byte gridWidth = 25;
    public static byte cellHeight = 2;
    public static byte[] tileData = new byte[Entity.gridWidth * Entity.gridHeight];
    public static byte loadMode = 1;
    static byte activeFlag = 1;
    public byte kind = -1;
    private byte cursorState = 0;
    public static byte defaultCode = 1;
    byte flagType;
    public static byte[] frameData2;
    public static boolean paused = false;
    public static Unit selected;
    public static Unit hovered;
    public static Unit focused;
    public static boolean blockedFlag;
    int duration = 0;
    boolean moving;
    byte command;
    long lastTime;
    int currentRoute = -1;
    int spriteIndex = -1;
    int cycle2 = -1;
    int screenY;
    byte type;
    int posX;
    int posY;
    Animation anim;
    Animation secondaryAnim;
    private Animation cargo;
    private Animation moveAnim;
    Sprite frameSet;
    long startTime;
    int duration2;
    byte actionCode3;
    boolean done;
    private static byte finished = 0;
    private byte holdTicks = 0;
    int[] bounds = new int[4];
    int action;

    // Greedy walk toward the target, storing one direction per step (0 up, 1 down, 2 left, 3 right).
    private void findPath(int targetX, int targetY) {
        this.pathLength = 0;
        int goalX = columnAt(targetX, targetY);
        int goalY = rowAt(targetX, targetY);
        int startX = columnAt(this.posX, this.posY);
        int startY = rowAt(this.posX, this.posY);
        int curX = startX;
        int curY = startY;
        int choice = -1;
        // The visited cells form a ring of 12 entries that wraps at the check below, so a cell
        // left more than 12 steps ago stops drawing the revisit cost.
        short[][] visited = new short[12][2];
        byte visitedIndex = 0;
        int stepX = 0;
        int stepY = 0;
        if (startX < goalX) {
            stepX = 1;
        }

        if (startX > goalX) {
            stepX = -1;
        }

        if (startY < goalY) {
            stepY = 1;
        }

        if (startY > goalY) {
            stepY = -1;
        }

        String[] directionNames = new String[]{"Up", "Down", "Left", "Right"};

        while (curX != goalX || curY != goalY) {
            int best = 1000;
            if (visitedIndex >= visited.length) {
                visitedIndex = (byte) 0;
            }

            visited[visitedIndex][0] = (short) curX;
            visited[visitedIndex][1] = (short) curY;

            // Each candidate costs its distance to the goal, +500 through a wall, +10 when revisited.
            int upX = curX;
            int upY = curY - 1;
            byte upDx = (byte) Math.abs(goalX - upX);
            byte upDy = (byte) Math.abs(goalY - upY);
            int upCost = upDx + upDy;
            // Wall fields by side: 3 up, 4 down, 1 left, 2 right. These match the tileDir values
            // used in think().
            int upWall = extractField(3, cellIndex(curX, curY));
            boolean upVisited = containsPair(upX, upY, visited);
            if (upWall > -1 && !isPassable(cellIndex(upX, upY))) {
                upCost += 500;
            } else if (upVisited) {
                upCost += 10;
            }

            // A vertical move gets 1 off when the remaining x distance is smaller than the y
            // distance, and a horizontal move gets 1 off in the opposite case. With the goal 2
            // right and 5 up, up costs 2 + 4 - 1 = 5 and right costs 1 + 5 = 6, so the longer axis
            // is walked first.
            if (upDx != 0 && upDy != 0 && upDx < upDy) {
                --upCost;
            }

            int downX = curX;
            int downY = curY + 1;
            byte downDx = (byte) Math.abs(goalX - downX);
            byte downDy = (byte) Math.abs(goalY - downY);
            int downCost = downDx + downDy;
            int downWall = extractField(4, cellIndex(curX, curY));
            boolean downVisited = containsPair(downX, downY, visited);
            if (downWall > -1 && !isPassable(cellIndex(downX, downY))) {
                downCost += 500;
            } else if (downVisited) {
                downCost += 10;
            }

            if (downDx != 0 && downDy != 0 && downDx < downDy) {
                --downCost;
            }

            int leftX = curX - 1;
            int leftY = curY;
            byte leftDx = (byte) Math.abs(goalX - leftX);
            byte leftDy = (byte) Math.abs(goalY - leftY);
            int leftCost = leftDx + leftDy;
            int leftWall = extractField(1, cellIndex(curX, curY));
            boolean leftVisited = containsPair(leftX, leftY, visited);
            if (leftWall > -1 && !isPassable(cellIndex(leftX, leftY))) {
                leftCost += 500;
            } else if (leftVisited) {
                leftCost += 10;
            }

            if (leftDx != 0 && leftDy != 0 && leftDx > leftDy) {
                --leftCost;
            }

            int rightX = curX + 1;
            int rightY = curY;
            byte rightDx = (byte) Math.abs(goalX - rightX);
            byte rightDy = (byte) Math.abs(goalY - rightY);
            int rightCost = rightDx + rightDy;
            int rightWall = extractField(2, cellIndex(curX, curY));
            boolean rightVisited = containsPair(rightX, rightY, visited);
            if (rightWall > -1 && !isPassable(cellIndex(rightX, rightY))) {
                rightCost += 500;
            } else if (rightVisited) {
                rightCost += 10;
            }

            if (rightDx != 0 && rightDy != 0 && rightDx > rightDy) {
                --rightCost;
            }

            // stepX and stepY are fixed from the start cell for the whole walk. A step back
            // against that heading costs 10 more when the forward side has a wall field.
            if (stepY == 1 && downWall > -1) {
                upCost += 10;
            }

            if (stepY == -1 && upWall > -1) {
                downCost += 10;
            }

            if (stepX == 1 && rightWall > -1) {
                leftCost += 10;
            }

            if (stepX == -1 && leftWall > -1) {
                rightCost += 10;
            }

            // Every candidate costs well under 1000, so up is always taken first and each pass
            // moves exactly one cell. Later directions win only with a strictly lower cost, so
            // ties go to up, down, left, right in that order.
            if (upCost < 1000) {
                best = upCost;
                choice = 0;
            }

            if (downCost < best) {
                best = downCost;
                choice = 1;
            }

            if (leftCost < best) {
                best = leftCost;
                choice = 2;
            }

            if (rightCost < best) {
                choice = 3;
            }

            // The route grows by one byte per step. frameData is not cleared at the start, so
            // after an earlier route only the first pathLength entries belong to the current one.
            if (this.frameData == null) {
                this.frameData = new byte[1];
            } else {
                byte[] previous = new byte[this.frameData.length];
                System.arraycopy(this.frameData, 0, previous, 0, this.frameData.length);
                this.frameData = null;
                this.frameData = new byte[previous.length + 1];
                System.arraycopy(previous, 0, this.frameData, 0, previous.length);
            }

            this.frameData[this.pathLength++] = (byte) choice;
            switch (choice) {
                case 0:
                    --curY;
                    break;
                case 1:
                    ++curY;
                    break;
                case 2:
                    --curX;
                    break;
                case 3:
                    ++curX;
                    break;
                default:
                    break;
            }

            ++visitedIndex;
        }

        // flagState is cleared only after the goal cell is reached.
        this.flagState = 0;
    }

    private void think() {
        // Animations 4 to 7 are the holding set. An entity that is no longer holding is returned
        // to its walking animation.
        if (!this.moving && (this.anim.animType == 7 || this.anim.animType == 6 || this.anim.animType == 4 || this.anim.animType == 5)) {
            this.resumeAnimation();
        }

        int tileDir;
        int stepDir;
        // Maps the action to a wall field and a findPath direction code. Action 1 is up, 2 is
        // left, 4 is down, and anything else is treated as right. The reversals in tryStep (1 and
        // 4, 2 and 3) rely on the same pairing.
        if (this.action == 1) {
            tileDir = 3;
            stepDir = 0;
        } else if (this.action == 2) {
            tileDir = 1;
            stepDir = 2;
        } else if (this.action == 4) {
            tileDir = 4;
            stepDir = 1;
        } else {
            tileDir = 2;
            stepDir = 3;
            if (this.kind == 0 && GameState.currentScene == 6 && this.cursorState == 0) {
                this.setAction(4);
            }
        }

        // Outside the map: move beside the unit held in grid[0][1][11].
        if (GameState.isConnected() && cellAt(this.posX, this.posY) < 0) {
            // The cast requires that slot to hold a Unit. The last two offsets of its current
            // sprite give the point whose tile is used.
            Entity leader = (Unit) grid[0][1][11];
            int[] offsets = leader.frameSet.getFrameData(leader.spriteIndex);
            int tile = cellAt(leader.posX + offsets[offsets.length - 2], leader.posY + offsets[offsets.length - 1]);
            // Placed 24 pixels to the right, one tile width beside that tile.
            this.setPosition(cellX(tile) + 24, cellY(tile));
            this.setAction(4);
            return;
        }

        // This is true when either coordinate sits on the 24 by 12 tile grid, not only when both
        // do.
        boolean aligned = this.posX % 24 == 0 || this.posY % 12 == 0;
        if (aligned && this.action != 0 && GameState.isConnected()) {
            // Checks collisions against grid[0][0] and grid[0][5].
            this.tryStep(0);
            this.tryStep(4 + 1);
        }

        // lastTime counts down by the frame time while the entity holds. At zero it tries to turn
        // at right angles: down, then up for horizontal actions, and right, then left for actions
        // 1 and 4.
        if (this.command == -1 && GameState.pauseState == 0 && GameState.isConnected() && this.moving) {
            this.lastTime -= Display2.frameDelta;
            if (this.lastTime <= 0L) {
                this.lastTime = -1L;
                this.moving = false;
                if (GameState.isConnected()) {
                    boolean turned = false;
                    int field;
                    if (this.action != 1 && this.action != 4) {
                        field = extractTileField(4, this.posX, this.posY);
                        // Field values 4, 5 and 6 block a direction here and in the probe loop
                        // below.
                        if (field != 4 && field != 6 && field != 5 && canReach(this, 1)) {
                            this.setAction(4);
                            turned = true;
                        } else {
                            field = extractTileField(3, this.posX, this.posY);
                            if (field != 4 && field != 6 && field != 5 && canReach(this, 0)) {
                                this.setAction(1);
                                turned = true;
                            }
                        }
                    } else {
                        field = extractTileField(2, this.posX, this.posY);
                        if (field != 4 && field != 6 && field != 5 && canReach(this, 3)) {
                            this.setAction(3);
                            turned = true;
                        } else {
                            field = extractTileField(1, this.posX, this.posY);
                            if (field != 4 && field != 6 && field != 5 && canReach(this, 2)) {
                                this.setAction(2);
                                turned = true;
                            }
                        }
                    }

                    if (turned) {
                        return;
                    }

                    this.resumeAnimation();
                }
            }
        }

        int neighborTile = cellValue(neighbor(cellAt(this.posX, this.posY), stepDir));
        int neighborKind = neighborTile & 0xff;
        int field = extractTileField(tileDir, this.posX, this.posY);
        // Field 7 stops every kind except 6. Kind 6 stops only when the neighbor ahead has kind 1
        // in its low byte and 252 in its upper 16 bits.
        if (field == 7 && this.kind != 6 || field == 7 && this.kind == 6 && neighborKind == 1 && (neighborTile >> 16 & 0xffff) == 252) {
            return;
        }

        // Blocked ahead: try the four directions starting from a random one.
        if ((field == 4 || field == 6 || field == 5 || !canReach(this, stepDir)) && aligned && !this.moving) {
            // The search runs only when the entity is aligned and not holding, so a turn always
            // starts from a grid line.
            int start = Display2.random(0, 4);

            for (int i = 0; i < 4; ++i) {
                // dir always falls in 1 to 4 and visits each direction once, starting at the
                // random offset.
                int dir = (i + start) % 4 + 1;
                int probeDir = 0;
                int probeStep = 0;
                switch (dir) {
                    case 1:
                        probeDir = 3;
                        probeStep = 0;
                        break;
                    case 2:
                        probeDir = 1;
                        probeStep = 2;
                        break;
                    case 3:
                        probeDir = 2;
                        probeStep = 3;
                        break;
                    case 4:
                        probeDir = 4;
                        probeStep = 1;
                        break;
                    default:
                        break;
                }

                int probeField = extractTileField(probeDir, this.posX, this.posY);
                // Outside the intro only entities with kind -1 may turn.
                if (probeField != 4 && probeField != 6 && probeField != 5 && canReach(this, probeStep) && (GameState.isConnected() || !GameState.isConnected() && this.kind == -1)) {
                    this.setAction(dir);
                    return;
                }
            }
        }
    }

    /**
     * Holding animation for each action: 1 uses 7, 2 uses 6, 3 uses 4 and 4 uses 5. Other actions
     * leave the animation and the flag unchanged.
     */
    final void pauseAnimation() {
        switch (this.action) {
            case 1:
                this.anim.setAnimation(7, -1);
                this.moving = true;
                break;
            case 2:
                this.anim.setAnimation(6, -1);
                this.moving = true;
                break;
            case 3:
                this.anim.setAnimation(4, -1);
                this.moving = true;
                break;
            case 4:
                this.anim.setAnimation(5, -1);
                this.moving = true;
        }

    }

    /**
     * Walking animation for each action: 1 uses 3, 2 uses 2, 3 uses 0 and 4 uses 1. It is always
     * the holding animation minus 4.
     */
    private void resumeAnimation() {
        switch (this.action) {
            case 1:
                this.anim.setAnimation(3, -1);
                this.moving = false;
                break;
            case 2:
                this.anim.setAnimation(2, -1);
                this.moving = false;
                break;
            case 3:
                this.anim.setAnimation(0, -1);
                this.moving = false;
                break;
            case 4:
                this.anim.setAnimation(1, -1);
                this.moving = false;
        }

    }

    /**
     * True only for the holding animations 4 to 7.
     */
    private boolean isAnimating() {
        return (this.anim.animType == 7 || this.anim.animType == 4 || this.anim.animType == 6 || this.anim.animType == 5 ? 1 : 0) != 0;
    }

    // Returns the point just ahead of the entity and the point one tile ahead.
    private static int[] getProbePoints(Entity entity) {
        byte dx = 0;
        byte dy = 0;
        if (entity.action == 1) {
            dx = 1;
            dy = -1;
        } else if (entity.action == 4) {
            dx = -1;
            dy = 1;
        } else if (entity.action == 2) {
            dx = -1;
            dy = -1;
        } else if (entity.action == 3) {
            dx = 1;
            dy = 1;
        }

        // A holding entity in the intro probes its own position.
        if (entity.moving && GameState.isConnected()) {
            dx = 0;
            dy = 0;
        }

        // Returns {near x, near y, far x, far y}: 2 px and 1 px ahead, then one 24 by 12 tile
        // ahead. At 48,36 with action 3 this gives {50, 37, 72, 48}.
        return new int[]{entity.posX + (dx << 1), entity.posY + dy, entity.posX + dx * 24, entity.posY + dy * 12};
    }

    // Checks for collisions with the entities in grid[0][slot] and turns the colliding ones around.
    private boolean tryStep(int slot) {
        int[] probe = getProbePoints(this);
        if (this.kind == 6) {
            // Kind 6 tests the tile diagonally ahead, chosen by its animation. Animation 8 looks
            // straight down one row.
            int[] front = new int[]{this.posX, this.posY};
            switch (this.anim.animType) {
                case 0:
                case 4:
                case 9:
                    front[0] = this.posX + 24;
                    front[1] = this.posY + 12;
                    break;
                case 1:
                case 5:
                case 10:
                    front[0] = this.posX - 24;
                    front[1] = this.posY + 12;
                    break;
                case 2:
                case 6:
                case 11:
                    front[0] = this.posX - 24;
                    front[1] = this.posY - 12;
                    break;
                case 3:
                case 7:
                case 12:
                    front[0] = this.posX + 24;
                    front[1] = this.posY - 12;
                    break;
                case 8:
                    front[0] = this.posX;
                    front[1] = this.posY + 12;
                    break;
                default:
                    break;
            }

            int tile = cellAt(front[0], front[1]);
            for (int index = 0; index < grid[0][slot].length; ++index) {
                Entity other;
                if ((other = grid[0][slot][index]) != null && other != this && GameState.isConnected()) {
                    int otherTile = cellAt(other.posX, other.posY);
                    boolean sameRow = tile / GameState.gridWidth == otherTile / GameState.gridWidth;
                    // A column neighbor is exactly one rowStride away in tile index.
                    boolean sameColumn = Math.abs(tile - otherTile) == GameState.gridWidth;
                    boolean blocked = otherTile == tile;
                    boolean headOn = false;
                    if ((sameRow || sameColumn) && !blocked) {
                        int[] otherProbe = getProbePoints(other);
                        // Blocked when the probe points are closer together than the positions,
                        // which means the two are closing in on each other.
                        if (Math.abs(this.posX - other.posX) + Math.abs(this.posY - other.posY)
                                > Math.abs(probe[0] - otherProbe[0]) + Math.abs(probe[1] - otherProbe[1])) {
                            blocked = true;
                        }
                        headOn = cellAt(probe[2], probe[3]) == cellAt(otherProbe[2], otherProbe[3]);
                        blocked |= headOn;
                    }

                    if (blocked) {
                        boolean overlap;
                        if ((overlap = Display2.intersects(this.bounds, other.bounds)) || headOn) {
                            Entity[] pair = new Entity[]{this, other};
                            for (int member = 0; member < pair.length; ++member) {
                                int reverse = -1;
                                if (pair[member].action == 1) {
                                    reverse = 4;
                                } else if (pair[member].action == 4) {
                                    reverse = 1;
                                } else if (pair[member].action == 2) {
                                    reverse = 3;
                                } else if (pair[member].action == 3) {
                                    reverse = 2;
                                }

                                // Only idle entities with no command are reversed. Holding ones
                                // keep their action.
                                if (reverse > -1 && !pair[member].moving && pair[member].command == -1) {
                                    pair[member].setAction(reverse);
                                }
                            }
                        }

                        return overlap;
                    }
                }
            }
        } else {
            int tile = cellAt(this.posX, this.posY);
            for (int index = 0; index < grid[0][slot].length; ++index) {
                Entity other;
                if ((other = grid[0][slot][index]) != null && other != this && GameState.isConnected() && other.kind == 6) {
                    // corners[2] stays at the other entity's position. Every animation group sets
                    // the first two corners to that position offset by minus and plus (bounds[0] +
                    // bounds[2], bounds[1] + bounds[3]).
                    int[][] corners = new int[3][2];
                    corners[0][0] = corners[1][0] = corners[2][0] = other.posX;
                    corners[0][1] = corners[1][1] = corners[2][1] = other.posY;
                    switch (this.anim.animType) {
                        case 0:
                        case 2:
                        case 4:
                        case 6:
                        case 9:
                        case 11:
                            corners[0][0] = other.posX - (other.bounds[0] + other.bounds[2]);
                            corners[0][1] = other.posY - (other.bounds[1] + other.bounds[3]);
                            corners[1][0] = other.posX + (other.bounds[0] + other.bounds[2]);
                            corners[1][1] = other.posY + (other.bounds[1] + other.bounds[3]);
                            break;
                        case 1:
                        case 3:
                        case 5:
                        case 7:
                        case 10:
                        case 12:
                            corners[0][0] = other.posX - (other.bounds[0] + other.bounds[2]);
                            corners[0][1] = other.posY - (other.bounds[1] + other.bounds[3]);
                            corners[1][0] = other.posX + (other.bounds[0] + other.bounds[2]);
                            corners[1][1] = other.posY + (other.bounds[1] + other.bounds[3]);
                            break;
                        case 8:
                            corners[0][0] = other.posX - (other.bounds[0] + other.bounds[2]);
                            corners[0][1] = other.posY - (other.bounds[1] + other.bounds[3]);
                            corners[1][0] = other.posX + (other.bounds[0] + other.bounds[2]);
                            corners[1][1] = other.posY + (other.bounds[1] + other.bounds[3]);
                            break;
                        default:
                            break;
                    }

                    for (int corner = 0; corner < corners.length; ++corner) {
                        if (other != null && other != this && GameState.isConnected()) {
                            int cornerTile = cellAt(corners[corner][0], corners[corner][1]);
                            boolean sameRow = tile / GameState.gridWidth == cornerTile / GameState.gridWidth;
                            boolean sameColumn = Math.abs(tile - cornerTile) == GameState.gridWidth;
                            boolean blocked = cornerTile == tile;
                            boolean headOn = false;
                            if ((sameRow || sameColumn) && !blocked) {
                                int[] otherProbe = getProbePoints(other);
                                if (Math.abs(this.posX - other.posX) + Math.abs(this.posY - other.posY)
                                        > Math.abs(probe[0] - otherProbe[0]) + Math.abs(probe[1] - otherProbe[1])) {
                                    blocked = true;
                                }
                                headOn = cellAt(probe[2], probe[3]) == cellAt(otherProbe[2], otherProbe[3]);
                                blocked |= headOn;
                            }

                            if (blocked) {
                                boolean overlap;
                                if ((overlap = Display2.intersects(this.bounds, other.bounds)) || headOn) {
                                    Entity[] pair = new Entity[]{this, other};
                                    for (int member = 0; member < pair.length; ++member) {
                                        int reverse = -1;
                                        if (pair[member].action == 1) {
                                            reverse = 4;
                                        } else if (pair[member].action == 4) {
                                            reverse = 1;
                                        } else if (pair[member].action == 2) {
                                            reverse = 3;
                                        } else if (pair[member].action == 3) {
                                            reverse = 2;
                                        }

                                        // The command test uses the other entity for both members
                                        // of the pair. Under animation 8 both are set to action 5
                                        // and put into their holding animation.
                                        if (other.command == -1 || other.command == 41) {
                                            if (this.anim.animType == 8) {
                                                pair[member].setAction(5);
                                                pair[member].pauseAnimation();
                                            } else {
                                                pair[member].setAction(reverse);
                                            }
                                        }
                                    }
                                }

                                return overlap;
                            }
                        }
                    }
                } else if (other != null && other != this && GameState.isConnected()) {
                    int otherTile = cellAt(other.posX, other.posY);
                    boolean sameRow = tile / GameState.gridWidth == otherTile / GameState.gridWidth;
                    boolean sameColumn = Math.abs(tile - otherTile) == GameState.gridWidth;
                    // Sharing a tile counts as blocked only when neither entity is holding.
                    boolean blocked = otherTile == tile && !this.moving && !other.moving;
                    boolean headOn = false;
                    if ((sameRow || sameColumn) && !blocked) {
                        int[] otherProbe = getProbePoints(other);
                        if (Math.abs(this.posX - other.posX) + Math.abs(this.posY - other.posY)
                                > Math.abs(probe[0] - otherProbe[0]) + Math.abs(probe[1] - otherProbe[1])) {
                            blocked = true;
                        }
                        headOn = cellAt(probe[2], probe[3]) == cellAt(otherProbe[2], otherProbe[3]);
                        blocked |= headOn;
                    }

                    if (blocked) {
                        boolean overlap = Display2.intersects(this.bounds, other.bounds);
                        // Captured before the loop because reversing this entity can change its
                        // action; the other entity is then left alone only if it already had this
                        // entity's original action.
                        int ownAction = this.action;
                        if (overlap || headOn) {
                            Entity[] pair = new Entity[]{this, other};
                            for (int member = 0; member < pair.length; ++member) {
                                if (member != 1 || ownAction != pair[member].action) {
                                    int reverse = -1;
                                    if (pair[member].action == 1) {
                                        reverse = 4;
                                    } else if (pair[member].action == 4) {
                                        reverse = 1;
                                    } else if (pair[member].action == 2) {
                                        reverse = 3;
                                    } else if (pair[member].action == 3) {
                                        reverse = 2;
                                    }

                                    if (reverse > -1 && !pair[member].moving && pair[member].command == -1) {
                                        pair[member].setAction(reverse);
                                    }
                                }
                            }
                        }

                        return overlap;
                    }
                }
            }
        }

        return false;
    }

    private static void removeActor(Entity actor) {
        // A null actor is ignored. Otherwise effect 36 is spawned at its position before it is
        // unregistered and the enemy count drops.
        if (actor == null) {
            return;
        } else {
            spawn(actor.posX, actor.posY, 36, 1, true);
            unregisterEntity(actor);
            --GameState.enemiesSpawned;
            if (!GameState.isConnected() && GameState.currentScene == 12) {
                panToSprite(findByTypeAndState(16, 45));
            }

        }
    }

    void onTick() {
        if (this.type == 18) {
            this.anim.update();
        }
    }

    final void updateIdle() {
        // Off-screen entities advance none of their animations.
        if (isOffScreen()) {
            return;
        }

        if (this.type == 11) {
            this.anim.update();
        }

        if (this.type == 13) {
            if (this.kind == -1 || this.action != 0) {
                this.anim.sprite.setPalette(this.cycle2);
                this.anim.update();
            }

            if (GameState.isConnected()) {
                if (this.command == -1 || this.secondaryAnim.animType == 21) {
                    this.secondaryAnim.update();
                }
            } else {
                this.secondaryAnim.update();
            }

            this.cargo.update();
        }
    }

    final void updateIdleLate() {
        if (isOffScreen()) {
            return;
        }

        if (this.type == 13 && (this.kind == -1 || this.action != 0)) {
            this.anim.sprite.setPalette(this.cycle2);
            // Route 63 keeps the cycle but skips the movement animation.
            if (this.currentRoute != 63) {
                this.moveAnim.update();
            }
        }
    }

    void drawCountdown() {
        switch (this.type) {
            case 12:
                this.tick();
                break;
            case 13:
                if (GameState.isConnected()) {
                    if (this.flagType == 1 && this.action == 5) {
                        // holdTicks 1 means the last bar ran out, so the timer restarts from the
                        // current game time.
                        if (this.holdTicks == 1) {
                            this.startTime = GameState.accumulatedTimeMs;
                            this.holdTicks = 0;
                        }

                        this.done = true;
                        // Bounds are read as x1, y1, x2, y2. The bar is centred and raised by a
                        // quarter of the height, so {10, 40, 58, 88} gives 34, 28.
                        int barX = this.bounds[0] + (this.bounds[2] - this.bounds[0] >> 1);
                        int barY = this.bounds[1] - (this.bounds[3] - this.bounds[1] >> 2);
                        int remaining;
                        if (!GameState.isConnected()) {
                            remaining = this.duration;
                        } else {
                            remaining = this.duration - (int) (GameState.accumulatedTimeMs - this.startTime);
                        }

                        // Computed in long so the multiplication by 100 cannot overflow int.
                        // duration2 must be nonzero. With duration2 4000 and 1000 remaining this
                        // gives 75.
                        int percent = (int) ((this.duration2 - remaining) * 100L / this.duration2);
                        Sprite gauge = GameState.sprites[1][14];
                        int fullWidth = gauge.getFrameWidth(6);
                        int height = gauge.getFrameHeight(5);
                        int[] frameBounds = new int[4];
                        gauge.getFrameBounds(frameBounds, 6, barX, barY);
                        int fillX = barX + gauge.getOffsetX(6);
                        // Fill width is that share of frame 6's width, so 75 percent of 80 gives
                        // 60.
                        int fillWidth = percent * fullWidth / 100;
                        gauge.drawFrame(Display2.graphics, 5, barX, barY, 0);
                        int fillY = frameBounds[1];
                        // The filled frame is clipped to the elapsed share of the bar.
                        Display2.setClip(Display2.graphics, fillX, fillY, fillWidth, height);
                        gauge.drawFrame(Display2.graphics, 6, barX, barY, 0);
                        // Restores the full 400 by 240 clip for later drawing.
                        Display2.setClip(Display2.graphics, 0, 0, 400, 240);
                        // Marks completion and arms a timer restart for the next draw.
                        if (remaining <= 0) {
                            finished = 1;
                            this.holdTicks = 1;
                        }
                    }

                    return;
                }
                break;
            default:
                break;
        }
    }
}
