/*
 * Simulates one racer made of two linked `Player` parts and draws it with the platform `Sprite`
 * class and `Graphics`. `back` leads and carries the speed. In most states `front` is placed at
 * `back` plus the (x, y) offset pair that `phase` selects in `cycleTable`, so rotating the body
 * means changing `phase`. `state` picks the step `updateState` runs each tick: 0 riding, 1
 * following a recorded path, 2 crashed, 3 launched and spinning, 4 rider thrown after a bad
 * landing, 5 finished. States 2, 3 and 4 end in `respawn` at the last safe spot. `update` adds
 * steering (speed and jump requests) in state 0 before delegating to `updateState`. `loadTables`
 * must fill the shared tables and `setSprites` must run before `paint`; `start` must run before
 * `update`.
 */
import com.siemens.mp.color_game.Sprite;

import javax.microedition.lcdui.Graphics;

public class Runner {

    /**
     * Shared by every instance; while false, `paint` draws nothing and the bonus countdown in
     * `paint` stops too.
     */
    public static boolean paintEnabled;
    public String name;
    /**
     * Positioned from `back` through `followPart` in most states; it moves on its own only in the
     * crash and spin states.
     */
    public Player front;
    public Player back;
    /**
     * Temporary cap set by the slowing ground types in state 0; the next `accelerate` restores it
     * to 1024.
     */
    private int speedLimit;
    /**
     * Horizontal speed in 1/256 pixel per tick, added to `back.posX` each tick, so 1024 moves 4
     * pixels.
     */
    public int speed;
    public int verticalSpeed;
    private int speedStep;
    /**
     * Half the vertical movement of the last tick; `applyGravity` uses it as the starting fall
     * speed when the runner leaves the ground.
     */
    private int lastDeltaY;
    /**
     * Ticks spent in the air; above 16 the landing sets `bounced`, and `update` pushes its ground
     * probe further ahead after 5 and 10.
     */
    private int airTicks;
    private int jumpStartX;
    private boolean bounced;
    private boolean onGround;
    private int lastY;
    /**
     * Pixel height written by `findGroundRow`; 300 marks that nothing was found.
     */
    private int groundY;
    private int groundType;
    /**
     * Lets the front rotate back only every other tick while airborne in `stepToGround`.
     */
    private int stepCounter;
    public Sprite rider;
    /**
     * One rider frame per offset pair, read with `phase >> 1`.
     */
    private static byte[] frameTable;
    /**
     * Rider offsets per phase, (x, y) pairs; y is subtracted from the body position.
     */
    private static byte[] offsetTable;
    /**
     * While true the rider is drawn from `phase`; once false it uses its own position and speed
     * from `throwRider`.
     */
    private boolean riderSeated;
    private int riderX;
    private int riderY;
    private int riderSpeedX;
    private int riderSpeedY;
    /**
     * Set by `launch` and `crash`; blocks `advancePhase` and `retreatPhase` until `resetState`
     * clears it.
     */
    private boolean locked;
    /**
     * Phase change per tick in state 3, set by `launch`.
     */
    private int spin;
    /**
     * Tick countdown for states 2, 3 and 4, each started at 50.
     */
    private short stateTimer;
    /**
     * Last safe spot (`back` position and row) that `respawn` searches from.
     */
    private int savedX;
    private int savedY;
    private int savedGround;
    /**
     * Seven point tables indexed like `cycleTable`; `paint` joins them with lines.
     */
    private static byte[][] limbOffsets;
    /**
     * Offset pairs from `back` to `front`, read at `phase` and `phase + 1`.
     */
    private static byte[] cycleTable;
    /**
     * Even byte index into `cycleTable`; every step it takes is a multiple of 2, so it always
     * selects an (x, y) pair.
     */
    private int phase;
    public boolean jumpRequested;
    public boolean crouchRequested;
    /**
     * Recorded (x, y) byte pairs walked in state 1; null outside it.
     */
    private byte[] pathPoints;
    /**
     * One phase per point pair, or null for a path with no phase check.
     */
    private byte[] pathPhases;
    private int pathIndex;
    private boolean pathForward;
    /**
     * True only for `loopPath`; then the path is played forward and back, and the phase checks
     * apply.
     */
    private boolean pathPlaying;
    private int pathX;
    private int pathY;
    /**
     * Once-only flags for `followPath`, each marking a point past which speed was changed;
     * `clearHits` resets them before a path starts.
     */
    public boolean firstQuarterHit;
    public boolean secondHalfHit;
    public boolean backSecondHalfHit;
    public boolean backFirstHalfHit;
    public int segmentLength;
    public int targetY;
    public int score;
    /**
     * Bonus earned in the current jump or rotation; credited to `score` on landing and dropped by
     * `launch`, `crash` and bad landings.
     */
    private int pendingBonus;
    /**
     * Amount being shown by the popup; `paint` counts it down in steps of 1000.
     */
    private int lastBonus;
    /**
     * Popup lifetime in painted frames, from 15 down to 0.
     */
    private int bonusTimer;
    /**
     * Net phase turned since the last landing; each 80 in either direction earns 1000.
     */
    private int bonusAccum;
    private static Sprite bonusSprite500;
    private static Sprite bonusSprite1000;
    public int place;
    public int pointsDue;
    public int points;
    /**
     * Shared by all runners: `start` writes it for everyone.
     */
    private static int lapCount;
    public int lap;
    private int brakeTimer;
    private int cooldown;
    /**
     * Cleared by `paint` when the runner is far off screen; `update` then moves it along the track
     * in a simplified way.
     */
    private boolean active;
    /**
     * Target for the steering in `update`; `cooldown` is the number of forced jump ticks after a
     * high rotation in the air.
     */
    public int speedTarget;
    public boolean remote;
    /**
     * 0 riding, 1 path, 2 crash, 3 spin, 4 thrown rider, 5 finished.
     */
    private int state;

    /**
     * Only `speedStep` gets a value here; `start` must still run before the first update.
     */
    public Runner(String name) {
        this.name = name;
        front = new Player(this);
        back = new Player(this);
        speedStep = 32;
    }

    /**
     * The reads must stay in this order, since each call takes the next block of the shared data
     * stream.
     */
    public static void loadTables() {
        cycleTable = GameLoop.readData(112);
        limbOffsets = new byte[7][112];
        limbOffsets[0] = GameLoop.readData(112);
        limbOffsets[1] = GameLoop.readData(112);
        limbOffsets[2] = GameLoop.readData(112);
        limbOffsets[3] = GameLoop.readData(112);
        limbOffsets[4] = GameLoop.readData(112);
        limbOffsets[5] = GameLoop.readData(112);
        limbOffsets[6] = GameLoop.readData(112);
        frameTable = GameLoop.readData(56);
        offsetTable = GameLoop.readData(112);
    }

    /**
     * Each runner gets its own copies of the part and rider sprites so frames and positions do not
     * clash. The bonus sprites are shared, and the first non-null pair passed in is kept.
     */
    public void setSprites(Sprite riderSprite, Sprite wheelSprite, Sprite bonus500, Sprite bonus1000) {
        front.sprite = new Sprite(wheelSprite);
        back.sprite = new Sprite(wheelSprite);
        rider = new Sprite(riderSprite);
        if (bonusSprite500 == null) bonusSprite500 = bonus500;
        if (bonusSprite1000 == null) bonusSprite1000 = bonus1000;
    }

    /**
     * Positions are in 1/256 pixel, hence the shifts; `front` starts 10 pixels ahead. `targetY` is
     * the fixed-point height that state 5 settles to. `lapCount` is static, so the last call sets
     * the lap count for every runner.
     */
    public void start(int x, int y, int groundRow, int segment, int targetRow, int laps) {
        front.setPosition((x + 10) << 8, y << 8, groundRow);
        back.setPosition(x << 8, y << 8, groundRow);
        segmentLength = segment;
        targetY = Player.getLandingY(11, targetRow, 0) << 8;
        score = 0;
        lapCount = laps;
        lap = 0;
        active = true;
        resetState();
    }

    /**
     * Also used by `respawn`, so it must not touch the saved spot, `lap` or `score`.
     */
    public void resetState() {
        state = 0;
        verticalSpeed = 0;
        speed = 0;
        // 1024 is 4 pixels per tick, the highest speed `accelerate` reaches.
        speedLimit = 1024;
        phase = 0;
        crouchRequested = false;
        jumpRequested = false;
        locked = false;
        riderSeated = true;
        spin = 0;
        airTicks = 0;
        // Starting at 1 makes the first airborne backward rotation in `stepToGround` wait one
        // tick.
        stepCounter = 1;
        jumpStartX = 0;
        pendingBonus = 0;
        lastBonus = 0;
        bonusTimer = 0;
        bonusAccum = 0;
        pathPoints = null;
        pathForward = true;
        bounced = false;
        brakeTimer = 0;
        front.reset();
        back.reset();
    }

    /**
     * Marks the runner as remote, which also changes its colour, silences its sounds and places it
     * on screen by distance.
     */
    public void setSpeedTarget(int target, int cool) {
        remote = true;
        speedTarget = target;
        cooldown = cool;
    }

    public void clearHits() {
        backFirstHalfHit = false;
        backSecondHalfHit = false;
        secondHalfHit = false;
        firstQuarterHit = false;
    }

    /**
     * Steering runs only in state 0. It may set `speed`, `jumpRequested` and `brakeTimer` before
     * `updateState` applies them. `limit` is a distance in the same units as `getDistance`.
     */
    public void update(byte[][] rows, LineWalker[] walkers, int limit) {
        if (state == 0) {
            // The simplified move re-arms `active`, so it runs once for each time `paint` found
            // the runner off screen.
            if (!active) {
                active = true;
                onGround = true;
                if (back.posX < segmentLength) {
                    int dist = getDistance();
                    // Behind `limit` it speeds up. It brakes only when more than 256 pixels ahead
                    // and faster than half its target.
                    if (dist < limit) {
                        if (speed < speedTarget) accelerate();
                    } else if ((dist - limit) >> 8 > 256 && speed > speedTarget >> 1) {
                        brake();
                    }
                    back.posX += speed;
                    if (back.posX >= segmentLength) {
                        if (lap < lapCount - 1) {
                            lap++;
                            back.posX -= segmentLength;
                        } else {
                            // The final lap ends here even without a paint, so off-screen runners
                            // still finish and get a place.
                            advanceLap();
                        }
                    }
                    front.standingOn = back.standingOn = null;
                    back.layerIndex = findGroundRow(back.posX, back.posY, rows);
                    // Snaps to the chosen row's height and records it as the safe spot; -1 leaves
                    // the height unchanged.
                    if (back.layerIndex != -1) {
                        back.posY = groundY << 8;
                        savedX = back.posX;
                        savedY = back.posY;
                        savedGround = back.layerIndex;
                    }
                    // Phase 10 is the fixed pose used while the runner is off screen.
                    phase = 10;
                    followPart(front, back);
                } else {
                    // Already past the end: held at the finish height with speed 0.
                    speed = 0;
                    phase = 0;
                    back.posX = segmentLength;
                    back.posY = targetY;
                    followPart(front, back);
                }
                return;
            }
            if (front.standingOn == null) {
                // Looks ahead 8 ticks of travel, at least 4 pixels. Example: speed 512 gives 4096,
                // so it checks 16 pixels ahead.
                int probe = speed << 3;
                if (probe < 1024) probe = 1024;
                int probex = front.posX + probe;
                // Rows hold two bytes per 8-pixel tile, so pixel x >> 2 with the low bit cleared
                // is the tile's type byte. Example: pixel 100 gives byte 24.
                int tileCol = (probex >> 10) & 0xFFFE;
                boolean clear = true;
                // The steering treats a type-12 byte in any row at that column as a gap.
                for (int i = rows.length; i-- != 0;) {
                    if (tileCol < rows[i].length && rows[i][tileCol] == 12) {
                        clear = false;
                        break;
                    }
                }
                if (clear) {
                    if (speed < speedTarget) accelerate();
                } else if (onGround && phase < 90 && phase > 28) {
                    if (speed < 512) accelerate();
                } else {
                    boolean hit = false;
                    int tileX = probex >> 8;
                    int tileY = front.posY >> 8;
                    // Only active walkers that are paused count as a surface across the
                    // gap. The runner accepts one within 8 pixels of its height.
                    for (int i = walkers.length; i-- != 0;) {
                        if (walkers[i].active) {
                            int walkerX = walkers[i].getLeft();
                            int walkerEnd = walkerX + walkers[i].travel;
                            if (tileX >= walkerX && tileX <= walkerEnd
                                    && Math.abs(walkers[i].currentY - tileY) < 8
                                    && walkers[i].isPaused()) {
                                hit = true;
                            }
                        }
                    }
                    if (hit) accelerate();
                    else brake();
                }
            } else if (back.standingOn != null) {
                // With both parts on walkers, it brakes when the front is within 8 pixels of the
                // walker's right end while that walker is still moving.
                int limitX = front.standingOn.getLeft() + front.standingOn.travel;
                if (!front.standingOn.isPaused() && front.posX >= (limitX - 8) << 8) {
                    brake();
                } else if (speed < 512) {
                    accelerate();
                }
            } else if (speed < speedTarget) {
                accelerate();
            } else {
                brake();
            }
            // Probes two ticks ahead, plus 4 more pixels after 5 air ticks and 8 more after 10.
            // Resetting `groundY` to 300 first lets 300 mean no ground ahead.
            int probex = front.posX + (speed << 1);
            if (airTicks > 10) probex += 2048;
            if (airTicks > 5) probex += 1024;
            groundY = 300;
            findGroundRow(probex, front.posY, rows);
            int foundY = groundY;
            // A high rotation in the air forces jump requests for the next `cooldown` ticks
            // through `brakeTimer`.
            if (!onGround && phase > 90) {
                brakeTimer = cooldown;
            } else if (foundY != 300) {
                // Jumps are requested only with phase at most 24 or at least 70. `groundType`
                // holds the type from the last row `findGroundRow` examined, not always the chosen
                // row.
                if (groundType == 13 && (phase <= 24 || phase >= 70)) {
                    jumpRequested = true;
                } else if ((foundY << 8) < front.posY && (phase <= 24 || phase >= 70)) {
                    jumpRequested = true;
                }
            }
            if (--brakeTimer >= 0 && !jumpRequested && (phase <= 24 || phase >= 70)) {
                jumpRequested = true;
            }
        }
        updateState(rows, walkers);
    }

    public void updateState(byte[][] rows, LineWalker[] walkers) {
        switch (state) {
            case 0:
                // `applyGravity` compares against this to work out `lastDeltaY`.
                lastY = back.posY;
                back.posX += speed;
                // Game state 17 wraps the track without ever finishing. Subtracting `originX` too
                // moves the runner back to the track start.
                if (back.posX >= segmentLength && (GameLoop.state == 17 || lap < lapCount - 1)) {
                    lap++;
                    back.posX -= segmentLength + Player.originX;
                    savedX = Player.originX;
                    savedY = back.posY;
                    savedGround = back.layerIndex;
                    if (!remote) GameInput.playMelody(5, 1);
                }
                back.updateLayer(rows, walkers);
                // Within 3 pixels of a walker, `back` is carried by its step and snapped to its
                // height.
                if (back.standingOn != null && Math.abs(back.standingOn.currentY - (back.posY >> 8)) < 3) {
                    back.posX += back.standingOn.stepX << 8;
                    back.posY = back.standingOn.currentY << 8;
                }
                // The floor is the back part's ground row in fixed point; `onGround` stays false
                // when that floor is the 300-pixel mark.
                onGround = applyGravity(back.groundY << 8);
                if (onGround) {
                    if (back.standingOn == null) {
                        savedX = back.posX;
                        savedY = back.posY;
                        savedGround = back.layerIndex;
                    }
                    // Landing with phase 29 to 69 counts as a bad landing. The rider is thrown,
                    // the bonus lost, and state 4 runs for 50 ticks.
                    if (phase > 28 && phase < 70) {
                        riderSeated = false;
                        throwRider(speed);
                        if (pendingBonus != 0) {
                            pendingBonus = 0;
                        }
                        state = 4;
                        back.sprite.setFrame(0);
                        back.speedX = speed;
                        back.speedY = 0;
                        stateTimer = 50;
                        if (!remote) {
                            GameInput.playMelody(1, 1);
                            GameInput.vibrate(50, 500);
                        }
                        return;
                    }
                    // The bonus is credited only when no popup is showing; otherwise it stays
                    // pending until a later landing.
                    if (pendingBonus > 0 && bonusTimer == 0) {
                        bonusTimer = 15;
                        score += pendingBonus;
                        lastBonus = pendingBonus;
                        pendingBonus = 0;
                    }
                    if (crouchRequested) {
                        crouchRequested = false;
                    }
                }
                if (jumpRequested || crouchRequested) {
                    // Rotation is twice as fast in the air: 4 per tick against 2 on the ground.
                    int strength = onGround ? 2 : 4;
                    if (jumpRequested) advancePhase(strength);
                    else if (crouchRequested) retreatPhase(strength);
                }
                followPart(front, back);
                // Reaching the end on the last lap finishes the race through `advanceLap`. The
                // front wraps the same way `back` did so the pair stays together.
                if (front.posX >= segmentLength) {
                    if (GameLoop.state != 17 && lap == lapCount - 1) {
                        advanceLap();
                        GameScreen.needsRepaint = true;
                    }
                    front.posX -= segmentLength + Player.originX;
                }
                front.updateLayer(rows, walkers);
                // Rotates the front around `back` until it rests on its ground; with `settle` this
                // may call `launch`.
                stepToGround(front.groundY, true, rows, walkers);
                // Types 3 to 5 cap speed at 768, 512 or 256 and slow by 8, 16 or 32 per tick.
                // Types 6 to 8 add 64, 32 or 16 while below 960, 992 or 1008, so speed tops out at
                // 1023. Example: 950 under type 6 becomes 1014.
                switch (back.hitType) {
                    case 3:
                        if (onGround && speed > 768) {
                            speedLimit = 768;
                            speed -= 8;
                        }
                        break;
                    case 4:
                        if (onGround && speed > 512) {
                            speedLimit = 512;
                            speed -= 16;
                        }
                        break;
                    case 5:
                        if (onGround && speed > 256) {
                            speedLimit = 256;
                            speed -= 32;
                        }
                        break;
                    case 6:
                        if (onGround && speed > 0 && speed < 960) {
                            speed += 64;
                        }
                        break;
                    case 7:
                        if (onGround && speed > 0 && speed < 992) {
                            speed += 32;
                        }
                        break;
                    case 8:
                        if (onGround && speed > 0 && speed < 1008) {
                            speed += 16;
                        }
                        break;
                    case 13:
                        // The front counts as grounded when its ground is at or above its own
                        // pixel y.
                        if (onGround) {
                            boolean frontGrounded = front.groundY <= front.posY >> 8;
                            if (speed > 768 && frontGrounded) {
                                launch();
                            }
                            if (speed > 128) {
                                if (speed > 512 && frontGrounded) {
                                    speed -= 16;
                                }
                                back.updateFrame();
                            } else {
                                back.sprite.setFrame(3);
                            }
                        } else if (back.sprite.getFrame() != 0) {
                            back.sprite.setFrame(0);
                        }
                        break;
                    case 24:
                        // Starts the recorded path at the back part's tile column and ground row;
                        // `followPath` adds the point bytes to these.
                        if (onGround) {
                            clearHits();
                            pathPoints = GameLevel.loopPath;
                            pathPhases = GameLevel.loopPhases;
                            pathIndex = 0;
                            pathX = back.getTileColumn();
                            pathY = back.groundY;
                            pathPlaying = true;
                            state = 1;
                            if (!remote) GameInput.playMelody(2, 1);
                        }
                        break;
                }
                if (back.hitType != 13) {
                    // After a bounce, frame 4 shows for one tick, then frame 5 for one tick, then
                    // frame 0.
                    if (bounced) {
                        back.sprite.setFrame(4);
                    } else if (back.sprite.getFrame() == 4) {
                        back.sprite.setFrame(5);
                    } else if (back.sprite.getFrame() != 0) {
                        back.sprite.setFrame(0);
                    }
                }
                switch (front.hitType) {
                    case 13:
                        if (front.groundY <= front.posY >> 8) {
                            if (speed > 128) {
                                front.updateFrame();
                                speed -= 16;
                            } else {
                                front.sprite.setFrame(3);
                            }
                        } else if (front.sprite.getFrame() != 0) {
                            front.sprite.setFrame(0);
                        }
                        break;
                    default:
                        if (front.sprite.getFrame() != 0) front.sprite.setFrame(0);
                        break;
                }
                // 76800 is pixel 300, the no-ground height, so falling that far restarts at the
                // safe spot.
                if (back.posY >= 76800) respawn(rows, walkers);
                break;
            case 1:
                // Path step is speed / 128 rounded down to even, so it stays on pair boundaries.
                // Example: speed 1024 gives 8, four points per tick; below 256 it is 0.
                int pathStep = (speed >> 7) & 0xFE;
                if (pathStep != 0) {
                    if (jumpRequested) {
                        advancePhase(2);
                        jumpRequested = false;
                    } else if (crouchRequested) {
                        crouchRequested = false;
                    }
                }
                if (!followPath(pathPoints, pathPhases, pathX, pathY, pathStep)) {
                    // After `loopPath` ends, the runner continues once along `loopExitPath`
                    // without a phase table. State 0 returns when that one ends as well.
                    if (pathPoints == GameLevel.loopPath) {
                        pathPoints = GameLevel.loopExitPath;
                        pathPhases = null;
                        pathIndex = pathStep;
                        phase = 0;
                        pathPlaying = false;
                        followPath(pathPoints, pathPhases, pathX, pathY, pathStep);
                    } else {
                        state = 0;
                        pathPoints = null;
                    }
                }
                followPart(front, back);
                break;
            case 2:
                // Crash: while `back` still tumbles it turns the body and `front` follows it.
                // After `back` stops, each part moves alone until the timer respawns the runner.
                if (--stateTimer <= 0) {
                    respawn(rows, walkers);
                    return;
                }
                back.updateLayer(rows, walkers);
                if (back.active) {
                    phase += 2;
                    if (phase >= cycleTable.length) phase = 0;
                    if (back.updateMotion()) back.active = false;
                    back.restX = back.posX;
                    back.restY = back.posY;
                } else {
                    back.updateMotion();
                }
                front.updateLayer(rows, walkers);
                if (front.active) {
                    if (back.active) {
                        front.posX = back.restX + (cycleTable[phase] << 8);
                        front.posY = back.restY + (cycleTable[phase + 1] << 8);
                    } else if (front.updateMotion()) {
                        front.active = false;
                    }
                } else {
                    front.updateMotion();
                }
                // `pathY` is the ground row where the path started, used here as the rider's
                // floor.
                moveRider(pathY << 8);
                break;
            case 3:
                // Also ends early when either part falls below pixel 300.
                if (--stateTimer > 0 && back.posY <= 76800 && front.posY <= 76800) {
                    int savedPosX = front.posX;
                    // Positions past the segment end are wrapped only for the layer lookup, then
                    // restored so the flight path is not cut.
                    if (front.posX > segmentLength) front.posX -= segmentLength + Player.originX;
                    front.updateLayer(rows, walkers);
                    front.posX = savedPosX;
                    if (back.active || front.active) {
                        // The spin direction and rate come from `spin`, which `launch`
                        // sets. Wrapping keeps `phase` even and in range.
                        phase += spin;
                        if (phase >= cycleTable.length) phase = 0;
                        else if (phase < 0) phase = cycleTable.length - 2;
                    }
                    if (front.active) {
                        if (front.updateMotion()) front.active = false;
                        front.restX = front.posX;
                        front.restY = front.posY;
                    } else {
                        front.updateMotion();
                    }
                    if (back.active) {
                        if (front.active) {
                            // Inverse of `followPart`: in the spin, `front` leads and `back`
                            // trails by the table offset.
                            back.posX = front.restX - (cycleTable[phase] << 8);
                            back.posY = front.restY - (cycleTable[phase + 1] << 8);
                        }
                        savedPosX = back.posX;
                        if (back.posX > segmentLength) back.posX -= segmentLength + Player.originX;
                        back.updateLayer(rows, walkers);
                        back.posX = savedPosX;
                        if (back.updateMotion()) back.active = false;
                        back.restX = back.posX;
                        back.restY = back.posY;
                    } else {
                        savedPosX = back.posX;
                        if (back.posX > segmentLength) back.posX -= segmentLength + Player.originX;
                        back.updateLayer(rows, walkers);
                        back.posX = savedPosX;
                        back.updateMotion();
                    }
                    // The rider's floor comes from the ground 2 pixels ahead of it.
                    findGroundRow(riderX + 512, riderY, rows);
                    moveRider(groundY << 8);
                } else {
                    respawn(rows, walkers);
                    return;
                }
                break;
            case 4:
                // Thrown rider: `back` falls under its own gravity while the front tips forward 4
                // per tick until it reaches its ground.
                if (--stateTimer > 0) {
                    back.updateLayer(rows, walkers);
                    back.applyGravity(back.groundY << 8);
                    front.updateLayer(rows, walkers);
                    if (front.posY < front.groundY << 8) {
                        advancePhase(4);
                        followPart(front, back);
                    }
                    findGroundRow(riderX + 512, riderY, rows);
                    moveRider(groundY << 8);
                } else {
                    respawn(rows, walkers);
                    return;
                }
                break;
            case 5:
                // Speed halves each tick while `back` falls with gravity 100 per tick and stops at
                // the finish height.
                speed >>= 1;
                if (back.posY < targetY) {
                    back.posY += verticalSpeed;
                    verticalSpeed += 100;
                }
                if (back.posY > targetY) {
                    phase = 0;
                    back.posY = targetY;
                }
                followPart(front, back);
                break;
        }
    }

    /**
     * Increments the shared `GameLevel.finishedCount`, which gives the place. `pointsDue` is 5 per
     * place below 4, so the first finisher gets 15.
     */
    public void advanceLap() {
        // Fourth place gets 0 and any later finisher a negative amount.
        state = 5;
        GameLevel.finishedCount++;
        place = GameLevel.finishedCount;
        pointsDue = (4 - GameLevel.finishedCount) * 5;
        back.sprite.setFrame(0);
        front.sprite.setFrame(0);
    }

    public boolean isFinished() {
        return state == 5;
    }

    /**
     * Positions `part` at `lead` plus the (x, y) pair at `phase`, scaled from pixels to fixed
     * point.
     */
    private void followPart(Player part, Player lead) {
        part.posX = lead.posX + (cycleTable[phase] << 8);
        part.posY = lead.posY + (cycleTable[phase + 1] << 8);
    }

    /**
     * Total travel over finished laps, in 1/256 pixel.
     */
    public int getDistance() {
        return back.posX + segmentLength * lap;
    }

    private int headOffsetX() {
        // Pixel offset; the subtraction binds before the shift.
        return front.posX - back.posX >> 8;
    }

    private int headOffsetY() {
        return front.posY - back.posY >> 8;
    }

    /**
     * Does nothing in the air or once finished. If the step overshoots the cap by less than 32 it
     * lands on the cap; a larger overshoot leaves speed unchanged. Example: 1000 + 32 = 1032, 8
     * over 1024, gives 1024. The cap and step then return to 1024 and 32.
     */
    public void accelerate() {
        if (!onGround || state == 5) return;
        int next = speed + speedStep;
        if (next <= speedLimit) {
            speed = next;
        } else if (next - speedLimit < 32) {
            speed = speedLimit;
        }
        if (speedLimit != 1024) {
            speedLimit = 1024;
        }
        speedStep = 32;
    }

    /**
     * Takes 128 per tick, floored at 0, and only on the ground.
     */
    public void brake() {
        if (!onGround || state == 5) return;
        speed -= 128;
        if (speed < 0) speed = 0;
    }

    /**
     * Also counts rotation toward the 1000 bonus. Does nothing while `locked` or in path state 1.
     */
    private void advancePhase(int step) {
        if (locked || state == 1) return;
        phase += step;
        bonusAccum += step;
        if (bonusAccum > 80) {
            bonusAccum = 0;
            pendingBonus += 1000;
        }
        // Wraps the index past the end of the table back to its start.
        if (phase >= cycleTable.length) {
            phase = step - (cycleTable.length - phase);
        }
    }

    /**
     * Mirror of `advancePhase`, with the bonus counted in the other direction.
     */
    private void retreatPhase(int step) {
        if (locked || state == 1) return;
        phase -= step;
        bonusAccum -= step;
        if (bonusAccum < -80) {
            bonusAccum = 0;
            pendingBonus += 1000;
        }
        // A negative index wraps to the end of the table.
        if (phase < 0) {
            int overshoot = step - phase;
            phase = cycleTable.length - overshoot;
        }
    }

    public void paint(Graphics graphics, int camX, int camY) {
        if (!paintEnabled) return;
        // The local runner is fixed at x 10 and `centerY`. A remote one is placed by its distance
        // and height relative to the camera.
        int sx = remote ? (getDistance() >> 8) - camX + 10 : 10;
        int sy = remote ? (back.posY >> 8) - camY + GameScreen.centerY : GameScreen.centerY;
        // Culling applies only while both parts are active. Far off horizontally clears `active`
        // for the simplified move in `update`; off vertically only skips drawing.
        if (front.active && back.active) {
            if (sx < -12 - GameScreen.centerY || sx > 101 + GameScreen.centerY) {
                active = false;
                return;
            }
            if (sy < 0 || sy > 80) return;
        }
        // Below pixel 257, the screen y is pushed down by the pixel y modulo 256.
        if (back.posY > 65792) {
            sy += (back.posY >> 8) & 0xFF;
        }
        // An active front is drawn from the table offset for `phase`; otherwise from its real
        // offset from `back`.
        int frontX = sx + (front.active ? cycleTable[phase] : headOffsetX());
        int frontY = sy + headOffsetY();
        // Drawing within 32 pixels of the top asks for a full repaint.
        if (sy < 32 || frontY < 32) GameScreen.needsRepaint = true;
        back.sprite.setPosition(sx, sy);
        back.sprite.paint(graphics);
        front.sprite.setPosition(frontX, frontY);
        front.sprite.paint(graphics);
        if (riderSeated) {
            // An attached rider follows the body pose through `phase`. A detached one is drawn at
            // its own swinging anchor.
            rider.setFrame(frameTable[phase >> 1]);
            rider.setPosition(sx + offsetTable[phase], sy - offsetTable[phase + 1]);
            rider.paint(graphics);
        } else {
            rider.setPosition(sx + (riderX - back.posX >> 8), sy + (riderY - back.posY >> 8));
            rider.paint(graphics);
        }
        // The popup ticks only while painted. Each run shows up to 1000; then 1000 is taken off
        // and it reruns. Example: 2500 shows 1000, 1000, then the 500 sprite.
        if (!remote && bonusTimer > 0) {
            if (lastBonus == 500) {
                // Frame 1 for timer 15 to 8 and frame 0 for 7 to 1; the popup rises from 15 to 29
                // pixels above the runner.
                bonusSprite500.setFrame(bonusTimer >> 3);
                bonusSprite500.setPosition(sx, sy - 30 + bonusTimer);
                bonusSprite500.paint(graphics);
            } else {
                bonusSprite1000.setFrame(bonusTimer >> 3);
                bonusSprite1000.setPosition(sx, sy - 30 + bonusTimer);
                bonusSprite1000.paint(graphics);
            }
            if (--bonusTimer == 0) {
                if (GameLoop.state == 0) {
                    GameInput.playMelody(3, 1);
                }
                if (lastBonus >= 1000) lastBonus -= 1000;
                else lastBonus = 0;
                if (lastBonus > 0) bonusTimer = 15;
            }
        }
        // Resets the clip for the 101 by 80 drawing area before the lines.
        graphics.setClip(0, 0, 101, 80);
        // Once `back` has landed, the lines are drawn from where it landed.
        if (!back.active) {
            sx += back.restX - back.posX >> 8;
            sy += back.restY - back.posY >> 8;
        }
        // Points are offset 2 pixels from the sprite origin.
        sx += 2;
        sy += 2;
        int x0 = limbOffsets[0][phase] + sx, y0 = limbOffsets[0][phase + 1] + sy;
        int x1 = limbOffsets[1][phase] + sx, y1 = limbOffsets[1][phase + 1] + sy;
        int x2 = limbOffsets[2][phase] + sx, y2 = limbOffsets[2][phase + 1] + sy;
        int x3 = limbOffsets[3][phase] + sx, y3 = limbOffsets[3][phase + 1] + sy;
        int x4 = limbOffsets[4][phase] + sx, y4 = limbOffsets[4][phase + 1] + sy;
        int x5 = limbOffsets[5][phase] + sx, y5 = limbOffsets[5][phase + 1] + sy;
        int x6 = limbOffsets[6][phase] + sx, y6 = limbOffsets[6][phase + 1] + sy;
        // Remote runners are drawn in red, the local one in black; points 0 to 4 form a chain and
        // 5 to 6 a separate segment.
        graphics.setColor(remote ? 0xFF1800 : 0x000000);
        graphics.drawLine(x0, y0, x1, y1);
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x2, y2, x3, y3);
        graphics.drawLine(x3, y3, x4, y4);
        graphics.drawLine(x5, y5, x6, y6);
    }

    // Moves the back part along a recorded path; returns false once the path is used up.
    public boolean followPath(byte[] points, byte[] phases, int originX, int originY, int step) {
        // The loop path reverses at its end and plays back mirrored; reaching the start again
        // earns 500 and ends it. A non-playing path ends at its last point.
        if (pathPlaying) {
            if (pathForward && pathIndex >= points.length - step) {
                pathForward = false;
                pathIndex = points.length - step;
            } else if (!pathForward && pathIndex - step < 0) {
                pendingBonus += 500;
                pathForward = true;
                pathIndex = 0;
                return false;
            }
        } else if (pathIndex >= points.length - step) {
            return false;
        }
        if (pathForward) {
            // `+` binds before `<<`, so this is `(originX + point) << 8`: the tile origin plus a
            // pixel offset.
            back.posX = originX + points[pathIndex] << 8;
            back.posY = originY + points[pathIndex + 1] << 8;
            pathIndex += step;
            if (phases != null) {
                // It holds one phase per (x, y) pair. A phase that lags far behind the
                // table after the first quarter crashes the runner.
                byte tableValue = phases[pathIndex >> 1];
                // A step of 0 takes the table phase as is. Otherwise the phase only moves forward
                // to the table value, never back.
                if (step <= 0) {
                    phase = tableValue;
                } else if (tableValue > phase) {
                    phase = tableValue;
                } else if (firstQuarterHit && phase - tableValue > 3) {
                    if (tableValue != 0) crash(pathForward);
                    return true;
                }
                // Both halves are measured against `loopPath` even while another path is followed.
                // Passing a quarter of it costs 64 speed once; at step 0 the runner slides back
                // one point.
                if (pathIndex < GameLevel.loopPath.length >> 1) {
                    if (!firstQuarterHit && pathIndex > GameLevel.loopPath.length >> 2) {
                        this.speed -= 64;
                        firstQuarterHit = true;
                    }
                    if (step == 0) {
                        pathIndex -= 2;
                        if (pathIndex < 0) pathIndex = 0;
                    }
                } else if (pathIndex >= GameLevel.loopPath.length >> 1) {
                    // In the second half, 64 more is lost once, and any speed under 640 crashes
                    // the runner.
                    if (!secondHalfHit) {
                        this.speed -= 64;
                        secondHalfHit = true;
                    }
                    if (this.speed < 640) {
                        crash(pathForward);
                    }
                }
            }
        } else {
            // The backward pass mirrors x within 7 pixels of the origin.
            back.posX = (originX + 7) - points[pathIndex] << 8;
            back.posY = originY + points[pathIndex + 1] << 8;
            pathIndex -= step;
            if (phases != null) {
                // The backward pass reads the phase table reversed: 118 minus the table value,
                // reset to 0 when past the table end.
                int tableLevel = 60 + (58 - phases[pathIndex >> 1]);
                if (tableLevel >= cycleTable.length) tableLevel = 0;
                if (tableLevel > phase) {
                    phase = tableLevel;
                } else if (!backFirstHalfHit && phase - tableLevel > 3) {
                    if (tableLevel != 0) crash(pathForward);
                    return true;
                }
                // On the backward pass each half gives back 64 speed once, capped at 1024; below
                // 640 in the second half it still crashes.
                if (pathIndex >= GameLevel.loopPath.length >> 1) {
                    if (!backSecondHalfHit) {
                        speed += 64;
                        if (speed > 1024) speed = 1024;
                        backSecondHalfHit = true;
                    }
                    if (speed < 640) {
                        crash(pathForward);
                    }
                } else if (pathIndex < GameLevel.loopPath.length >> 1) {
                    if (step == 0) {
                        pathIndex -= 2;
                        if (pathIndex < 0) pathIndex = 0;
                    }
                    if (!backFirstHalfHit) {
                        speed += 64;
                        if (speed > 1024) speed = 1024;
                        backFirstHalfHit = true;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns true only when `back` rests exactly on the floor and the floor is not the 300-pixel
     * mark. It also updates `lastDeltaY` for the next takeoff.
     */
    private boolean applyGravity(int floorY) {
        // The tick after a hard landing, half the fall speed is reversed as a hop. Example: 1536
        // gives -768, plus 100 is -668.
        if (bounced) {
            bounced = false;
            verticalSpeed >>= 1;
            verticalSpeed = -verticalSpeed;
            verticalSpeed += 100;
            back.posY += verticalSpeed;
        } else if (back.posY < floorY) {
            // The first air tick takes `lastDeltaY` as its speed, so running off a slope keeps its
            // momentum.
            if (airTicks == 0) {
                verticalSpeed = lastDeltaY;
                jumpStartX = back.posX;
            }
            back.posY += verticalSpeed;
            verticalSpeed += 100;
            // Gravity is 100 per tick with the fall speed capped at 1536 (6 pixels per tick).
            if (verticalSpeed > 1536) verticalSpeed = 1536;
            airTicks++;
            // More than 80 pixels of air travel earns 500. For a positive position, the new start
            // is larger than the position, so the bonus is not granted again in this jump.
            if (back.posX - jumpStartX > 20480) {
                jumpStartX = back.posX << 2;
                pendingBonus += 500;
            }
        }
        if (back.posY > floorY) back.posY = floorY;
        if (back.posY == floorY) {
            if (airTicks > 16) {
                bounced = true;
            }
            airTicks = 0;
            bonusAccum = 0;
        }
        lastDeltaY = back.posY - lastY >> 1;
        return back.posY == floorY && floorY != 76800;
    }

    // Turns the front part around the back one until it rests against the given row.
    private void stepToGround(int row, boolean settle, byte[][] rows, LineWalker[] walkers) {
        // Compares the front part's fixed-point y against the given ground row (y grows downward).
        int rowY = row << 8;
        // Front below its ground: each pass turns the phase forward by 2 and stops once the front
        // clears the ground. A requested jump or crouch holds the phase for one pass and clears
        // the request.
        if (front.posY > rowY) {
            int iterations = 1;
            int contacts = 0;
            while (iterations-- != 0) {
                int nextPhase = phase;
                if (!jumpRequested && !crouchRequested) {
                    nextPhase += 2;
                } else {
                    crouchRequested = false;
                    jumpRequested = false;
                }
                if (nextPhase >= cycleTable.length) nextPhase = 0;
                int footX = back.posX + (cycleTable[nextPhase] << 8);
                int footY = back.posY + (cycleTable[nextPhase + 1] << 8);
                int support = front.findSupport(footX, footY, rows, walkers);
                if (footY >= front.groundY << 8) {
                    contacts++;
                    // Needing more than 3 turns in one tick off a walker, or more than 5 on one,
                    // launches the runner when `settle` is set. On a walker, the pair first moves
                    // with the walker.
                    if (front.standingOn == null && contacts > 3 && settle) {
                        phase = nextPhase;
                        front.posX = footX;
                        front.posY = footY;
                        front.layerIndex = support;
                        iterations = 0;
                        launch();
                        continue;
                    }
                    if (front.standingOn != null && contacts > 5 && settle) {
                        back.posX += front.standingOn.stepX << 8;
                        int oldY = front.posY;
                        front.posY = front.standingOn.currentY << 8;
                        back.posY += front.posY - oldY;
                        iterations = 0;
                        launch();
                        continue;
                    }
                    phase = nextPhase;
                    front.posX = footX;
                    front.posY = footY;
                    front.layerIndex = support;
                    iterations = 1;
                } else {
                    iterations = 0;
                }
            }
        } else if (front.posY < rowY) {
            // Front above its ground: the phase turns back by 2 toward contact. In the air this
            // happens only every other tick; on the ground, mid-rotation it also gains 64 speed
            // below 512.
            if (onGround && phase < 90 && phase > 28 && speed < 512) {
                speed += 64;
            }
            int iterations = 1;
            while (iterations != 0) {
                int nextPhase = phase;
                if (!jumpRequested && !crouchRequested) {
                    if (--stepCounter < 0 || onGround) {
                        nextPhase -= 2;
                        stepCounter = 1;
                    }
                } else {
                    jumpRequested = false;
                    crouchRequested = false;
                }
                if (nextPhase < 0) nextPhase = cycleTable.length - 2;
                int footX = back.posX + (cycleTable[nextPhase] << 8);
                int footY = back.posY + (cycleTable[nextPhase + 1] << 8);
                int support = front.findSupport(footX, footY, rows, walkers);
                if (footY <= front.groundY << 8) {
                    phase = nextPhase;
                    front.posX = footX;
                    front.posY = footY;
                    front.layerIndex = support;
                } else {
                    iterations = 0;
                }
                // With `settle`, at most one backward step is taken per call.
                if (settle) {
                    iterations = 0;
                }
            }
        }
    }

    // Searches around the last safe spot for ground to put the runner back on.
    private void respawn(byte[][] rows, LineWalker[] walkers) {
        int nudge = -4;
        boolean found = false;
        boolean foundEmpty = false;
        int lastBlockCol = -1;
        resetState();
        // Works in pixels from here on. Rows hold two bytes per 8-pixel tile, as in
        // `findGroundRow`.
        savedX >>= 8;
        int prevSavedX = savedX;
        while (!found) {
            // A spot outside the track is clamped to its start or 32 pixels before its end, and
            // the saved row is dropped.
            if (savedX <= Player.originX >> 8) {
                prevSavedX = -100;
                savedX = Player.originX >> 40;
                savedGround = -1;
            }
            if (savedX > segmentLength >> 8) {
                prevSavedX = -100;
                savedX = (segmentLength >> 8) - 32;
                savedGround = -1;
            }
            int col = (savedX >> 2) & 0xFFFE;
            int bit = savedX & 7;
            for (int row = rows.length; row-- != 0;) {
                // The respawn pose is phase 10, the same pose the simplified move uses.
                phase = 10;
                // While a saved row is known, only that row is checked.
                if (savedGround != -1 && row != savedGround) continue;
                if (col + 1 >= rows[row].length) {
                    continue;
                }
                byte tile = rows[row][col];
                // A type-12 tile resets the search to step backward and records its column; a
                // type-0 tile is only remembered.
                if (tile == 12) {
                    nudge = -4;
                    lastBlockCol = col;
                } else if (tile == 0 || tile == 12) {
                    if (tile == 0) {
                        foundEmpty = true;
                    }
                } else {
                    int tileData = rows[row][col + 1] & 0xFF;
                    back.posX = savedX << 8;
                    int landingY = Player.getLandingY(tile, tileData, bit) << 8;
                    // A candidate more than 16 pixels from the saved height is skipped until the
                    // search is more than 24 pixels from where it began. Since `savedY` becomes -1
                    // after the first step, most later candidates wait for that distance.
                    boolean forward = Math.abs(prevSavedX - savedX) > 24;
                    if (Math.abs(landingY - savedY) >> 8 >= 16 && !forward) {
                        continue;
                    }
                    back.posY = landingY;
                    savedY = landingY;
                    boolean wasRedirected = false;
                    if (savedGround != -1) {
                        wasRedirected = true;
                        savedGround = -1;
                    }
                    back.layerIndex = row;
                    followPart(front, back);
                    int savedPosX = back.posX;
                    // Near the segment end both parts are wrapped so the front's ground lookup
                    // uses the track start; `back` is restored after.
                    if (back.posX + 2560 > segmentLength) {
                        front.posX -= segmentLength;
                        back.posX -= segmentLength;
                    }
                    front.layerIndex = findGroundRow(front.posX, front.posY, rows);
                    stepToGround(groundY, false, rows, walkers);
                    back.posX = savedPosX;
                    // The spot is accepted only if the front rests on a tile that is neither type
                    // 0 nor type 12 while `back` is near its ground.
                    int landed = Math.abs(groundY - (back.posY >> 8)) <= cycleTable[0] + 1 ? front.getTileAt(rows) : 0;
                    if (landed != 0 && landed != 12) {
                        // The first good spot, found while stepping backward with no type-12 tile
                        // seen and no saved row dropped, only turns the search forward.
                        if (nudge == -4 && lastBlockCol == -1 && !wasRedirected) {
                            nudge = 4;
                            break;
                        }
                        if (lastBlockCol != -1 && col < lastBlockCol || lastBlockCol == -1) {
                            state = 0;
                            found = true;
                            // When an empty tile was seen, the next `accelerate` adds 64 instead
                            // of 32.
                            if (foundEmpty) speedStep = 64;
                            return;
                        }
                    }
                }
            }
            savedX += nudge;
            savedY = -1;
        }
    }

    /**
     * Enters the 50-tick spin state. The spin is minus speed / 128 rounded to even. Example: speed
     * 1024 spins by -8 per tick.
     */
    public void launch() {
        state = 3;
        locked = true;
        stateTimer = 50;
        spin = -(speed >> 7 & 0xFFFE);
        // The front flies at a quarter of the speed and the back at half. Each vertical speed gets
        // a random share of up to an eighth added.
        front.speedX = speed >> 2;
        back.speedX = speed >> 1;
        back.speedY = verticalSpeed + GameLoop.randomModulo(verticalSpeed >> 3);
        front.speedY = verticalSpeed + GameLoop.randomModulo(verticalSpeed >> 3);
        throwRider(speed);
        if (pendingBonus != 0) {
            pendingBonus = 0;
        }
        if (!remote) {
            GameInput.playMelody(1, 1);
            GameInput.vibrate(50, 500);
        }
    }

    /**
     * `reversed` true throws the rider and `back` backward. `front` takes half speed in a random
     * direction.
     */
    private void crash(boolean reversed) {
        state = 2;
        locked = true;
        stateTimer = 50;
        if (reversed) {
            throwRider(-speed);
            back.speedX = -speed;
        } else {
            throwRider(speed);
            back.speedX = speed;
        }
        if ((GameLoop.random.nextInt() & 1) != 0) {
            front.speedX = -(speed >> 1);
        } else {
            front.speedX = speed >> 1;
        }
        back.speedY = 900;
        front.speedY = 1000;
        // Clearing the path makes the next path start set it fresh.
        pathPoints = null;
        if (pendingBonus != 0) pendingBonus = 0;
    }

    /**
     * Detaches the rider at its drawn offset, with half the runner's vertical speed.
     */
    private void throwRider(int velX) {
        riderSeated = false;
        riderSpeedX = velX;
        riderSpeedY = verticalSpeed >> 1;
        // Converts the rider's drawn table offset into an absolute fixed-point position.
        riderX = back.posX + (offsetTable[phase] << 8);
        riderY = back.posY - (offsetTable[phase + 1] << 8);
    }

    /**
     * Moves the thrown rider with gravity 100 per tick. On passing `limitY` it is placed on it,
     * horizontal speed is halved, and it bounces back with 400 less speed. Example: landing at
     * 1000 rebounds at -600.
     */
    private void moveRider(int limitY) {
        riderY += riderSpeedY;
        riderX += riderSpeedX;
        riderSpeedY += 100;
        if (riderY > limitY) {
            if (riderSpeedX > 0) {
                riderSpeedX >>= 1;
                if (riderSpeedX < 0) riderSpeedX = 0;
            } else if (riderSpeedX < 0) {
                riderSpeedX >>= 1;
                if (riderSpeedX > 0) riderSpeedX = 0;
            }
            riderY = limitY;
            riderSpeedY -= 400;
            riderSpeedY = -riderSpeedY;
            rider.setFrame(3);
        } else {
            int frame = rider.getFrame();
            // In flight the rider cycles through frames 0 to 11. Frame 3 shows the impact.
            if (frame < 11) frame++;
            else frame = 0;
            rider.setFrame(frame);
        }
    }

    /**
     * Picks the row whose landing height at this point is nearest the given y, skipping type 0 and
     * 12 tiles. Heights 300 or more pixels away from y never win. It returns the row or -1 and
     * writes `groundY` only on a match.
     */
    private int findGroundRow(int x, int y, byte[][] rows) {
        int tileX = x >> 8;
        int tileY = y >> 8;
        // Pixel x >> 2 with the low bit cleared is the tile's type byte; x & 7 is the pixel inside
        // the 8-pixel tile. Example: x 100 gives byte 24 and pixel 4.
        int col = (tileX >> 2) & 0xFFFE;
        int bit = tileX & 7;
        int savedItem = -1;
        int bestDist = 300 - tileY;
        for (int row = rows.length; row-- != 0;) {
            if (col < rows[row].length) {
                groundType = rows[row][col];
                int tileData = rows[row][col + 1] & 0xFF;
                if (groundType != 12 && groundType != 0) {
                    int height = Player.getLandingY(groundType, tileData, bit);
                    int diff = Math.abs(height - tileY);
                    if (diff < bestDist) {
                        bestDist = diff;
                        savedItem = row;
                        groundY = height;
                    }
                }
            }
        }
        return savedItem;
    }
}
