/*
 * Runs a timed three-lane driving game inside a 132 by 176 pixel area: the player's car moves
 * forward along a scrolling track, dodges traffic in its lane and picks up collectibles from the
 * two outer lanes until a goal count or the timer is reached. All state is held in static fields.
 * load builds tiles and geometry and enters the intro, tick advances physics and state, paint
 * draws the current frame, keyPressed and released handle input, and unload drops the data. Two
 * state machines drive the flow: states[0] for intro, briefing, pre-animation, driving, result and
 * exit, and states[1] for the intro's two pages. Positions are track coordinates that grow
 * forward, and each draw turns them into screen y as bottomY minus the track y.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RoadGame implements GameConstants {
    /**
     * Index into setDifficulty's table; load maps type 100 to 4.
     */
    private static int difficulty;
    /**
     * Needle length in pixels for drawSpeedometer, one less than the height of interface frame 31.
     */
    private static int needleLength;
    /**
     * Speed bounds and acceleration, all derived in load from the car height with Anim.percentOf,
     * so they scale with the sprite size. Speeds are in track pixels per second and acceleration
     * in pixels per second squared, as the formulas in tick divide milliseconds by 1000.
     */
    private static int speedUpperLimit;
    private static int speedLowerLimit;
    private static int speedAccelMax;
    /**
     * Current forward acceleration; set by startMove and zeroed in tick once the speed reaches a
     * limit in the direction of acceleration.
     */
    private static int accel;
    /**
     * Centre of the traffic lane speeds chosen in initTrack.
     */
    private static int speedMidRange;
    /**
     * Time of the last rebase in resetCar; both forward scrolling and sideways movement are
     * computed from the time elapsed since it.
     */
    private static long startTime;
    /**
     * Sideways velocity in pixels per second, negative for a move to the left lane.
     */
    private static int velocity;
    private static int speed;
    /**
     * Speed at the last rebase; the current speed is baseSpeed plus accel times the elapsed time.
     */
    private static int baseSpeed;
    /**
     * Round length in milliseconds once setDifficulty has multiplied its seconds by 1000.
     */
    private static int duration;
    /**
     * Number of pickups to reach to complete the round; also divides duration in resetState's time
     * bonus.
     */
    private static int collectGoal;
    /**
     * Lane-change speed, recomputed in resetCar as 75 percent of the current forward speed via
     * Anim.percentOf.
     */
    private static int sideSpeed;
    /**
     * Track length in track pixels; set to 176 in load and replaced by initTrack when a round is
     * set up.
     */
    private static int trackLength;
    /**
     * Track y of the player's car centre; the screen is drawn so that the car sits at
     * Layout.carScreenY.
     */
    private static int scrollY;
    /**
     * states[0] is the main flow (1 intro, 2 briefing, 3 pre-animation, 4 driving, 5 result, 6
     * exit) and states[1] the intro page; the array is null after unload, which turns setState
     * into a no-op.
     */
    private static int[] states;
    /**
     * Time each state machine entered its current state, or -1 once resetState has left it.
     */
    private static long[] stateTimes;
    /**
     * Set when the pickup goal is reached; decides between the score dialog and the retry dialog
     * in state 5.
     */
    private static boolean completed;
    private static int score;
    /**
     * Crash count during driving; resetState triples it and caps it at 50 before scaling the
     * score.
     */
    private static int penalty;
    /**
     * Set by paint when the pre-animation or intro animation reports it has ended; tick reads it
     * in state 3.
     */
    private static boolean preAnimDone;
    private static GameCanvas host;
    private static Image[] tiles;
    private static SpriteSheet sheet;
    /**
     * Last key pressed, cleared by released; tick uses it to tell whether a side key is still held
     * at the end of a lane change.
     */
    private static int lastKeyCode;
    private static int roadWidth;
    private static int tilePeriodV;
    /**
     * Current movement: 0 idle, 1 accelerating, 2 braking, 3 moving left, 4 moving right, 5 to 7
     * crash recovery (5 from a front collision, 6 and 7 from hitting a car while moving left or
     * right).
     */
    private static int moveType;
    private static int carWidth;
    private static int carHeight;
    private static int carWidthHalf;
    private static int carHeightHalf;
    /**
     * Horizontal centre of the player's car in screen pixels; currentLane and startMove derive the
     * lane index from it.
     */
    private static int carX;
    /**
     * Despite the name, targetX is the car x at the last rebase, from which tick projects the
     * sideways position.
     */
    private static int targetX;
    /**
     * Track y at the last rebase, the start point of the scroll formula in tick.
     */
    private static int targetY;
    /**
     * Extra sideways step, a quarter of the car width, applied at the start of a lane change.
     */
    private static int sideNudge;
    /**
     * Time the current movement type began; drives crash blinking, tilt frames and the one-second
     * crash recovery.
     */
    private static long moveStart;
    /**
     * Per-pickup start times for the pickup animations of the left and right lanes; set to now in
     * initTrack and to the collection time in tryCollect.
     */
    private static long[] hitTimesA;
    private static long[] hitTimesB;
    /**
     * Screen x where the right verge tile begins.
     */
    private static int rightEdgeX;
    /**
     * Screen x of the left edge of the three-lane road, which is centred in the 132-pixel width.
     */
    private static int laneX0;
    /**
     * True while a driving round is running; cleared when time runs out or the goal is reached,
     * after which tick moves to state 5.
     */
    private static boolean active;
    /**
     * False until the first driving tick, which then restarts stateStart so the timer counts from
     * that tick.
     */
    private static boolean tracking;
    /**
     * True while the collection feedback animations run; cleared in paint once both heartPlaying
     * and vizPlaying are false.
     */
    private static boolean scorePending;
    private static boolean heartPlaying;
    private static boolean vizPlaying;
    private static int collected;
    // 4 ints per car, grouped by lane: type, base y, current y, half height
    private static int[] traffic;
    /**
     * Per lane, two row indices into traffic set in tick: [lane*2] is the highest row whose rear
     * is not ahead of the car's front, and [lane*2+1] is the lowest row wholly ahead;
     * checkCollision scans the rows between them.
     */
    private static int[] laneBounds;
    /**
     * Forward speed of the traffic in each of the three lanes, in pixels per second.
     */
    private static int[] laneSpeed;
    // 3 ints per pickup: y, collected flag, label variant
    private static int[] obstaclesA;
    /**
     * Same three-int layout as obstaclesA, for pickups at the right road edge collected from lane
     * 2; obstaclesA serves lane 0.
     */
    private static int[] obstaclesB;
    /**
     * Roadside decorations as pairs of decoration type (1 to 6) and track y of its top, left side
     * in gridA and right side in gridB, in slot order with rising y.
     */
    private static int[] gridA;
    private static int[] gridB;
    /**
     * Highest roadside slot already scrolled fully below the screen on each side, so drawRoadside
     * can skip it; -1 after resetLayout.
     */
    private static int laneBoundA;
    private static int laneBoundB;
    /**
     * Road rectangle; drawObstacle uses its left and right edges as the pickup x positions.
     */
    private static Frame roadArea;
    private static int laneWidth;
    /**
     * Height of one lane-line frame; tilePeriodH is the largest multiple of it that fits in 176.
     */
    private static int rowHeight;
    private static int tilePeriodH;
    /**
     * Start of the driving timer that tick compares with duration.
     */
    private static long stateStart;
    /**
     * Time of the current tick, shared by every method that starts or draws animations.
     */
    private static long now;
    /**
     * Player hit box in track coordinates, rebuilt by updateRect; during a lane change it covers
     * both lanes.
     */
    private static Frame carBounds;
    /**
     * Lane the car is in and lane it is heading to; both are recomputed from carX in startMove and
     * differ only during a lane change.
     */
    private static int currentIndex = -1;
    private static int targetIndex = -1;
    /**
     * Pickup animation ids, two per variant: index variant*2 before collection and variant*2+1
     * after; A is used for the left side, B for the right.
     */
    private static String[] cornerLabelsA;
    private static String[] cornerLabelsB;
    private static int[] effectIds;

    /**
     * Leaves the current state of a state machine; for machine 0 it closes the dialog for states
     * 1, 2 and 5, and for state 4 it settles the final score. Every path marks the machine's start
     * time as -1.
     */
    private static void resetState(int machine) {
        switch (machine) {
            case 0:
                switch (states[0]) {
                    case 1:
                    case 2:
                    case 5:
                        GameCanvas.closeDialog();
                        resetLayout();
                        stateTimes[machine] = -1L;
                        return;
                    case 4: {
                        int finalScore;
                        if (completed) {
                            // Time bonus: one point per two full goal intervals since driving
                            // began. Example: duration 40000 and goal 4 give an interval of 10000;
                            // leaving after 30000 ms gives 3 >> 1 = 1 point.
                            int interval = duration / collectGoal;
                            score += (int) ((now - stateTimes[0]) / interval >> 1);
                            // Each crash costs three percent, capped at 50: 5 crashes give 15, 20
                            // crashes give 60, which is cut to 50, so the score is scaled with at
                            // least 50.
                            penalty *= 3;
                            if (penalty > 50) {
                                penalty = 50;
                            }
                            finalScore = Anim.percentOf(score, 100 - penalty);
                        } else {
                            // A round that ended without reaching the goal scores nothing,
                            // whatever was gained or lost during it.
                            finalScore = 0;
                        }
                        score = finalScore;
                        stateTimes[machine] = -1L;
                        return;
                    }
                    default:
                        stateTimes[machine] = -1L;
                        return;
                }
            default:
                break;
        }
        stateTimes[machine] = -1L;
    }

    /**
     * Runs resetState for the old state before setting up the new one, then records the new state
     * and now as its start time; callers change state only through here.
     */
    private static void setState(int machine, int newState) {
        if (states == null) {
            return;
        }

        resetState(machine);
        switch (machine) {
            case 0:
                switch (newState) {
                    case 1:
                        // Places the car at the centre of the middle lane, lane index 1, and stops
                        // all movement before the intro dialog is shown.
                        carX = targetX = laneX0 + laneWidth + laneWidth / 2;
                        targetY = scrollY;
                        targetIndex = currentIndex = (carX - laneX0) / laneWidth;
                        startMove(0);
                        states[1] = 1;
                        GameCanvas.showDialog(0, dialogHeight(), Anim.text(29), Anim.text(GameCanvas.hintTextId()), now, true, true, 0, 0);
                        resetLayout();
                        break;

                    case 2:
                        // Re-centres the car on every briefing, including a retry, then draws up a
                        // fresh track for the difficulty and extends the roadside to the new track
                        // length.
                        carX = targetX = laneX0 + laneWidth + laneWidth / 2;
                        targetIndex = currentIndex = (carX - laneX0) / laneWidth;
                        startMove(0);
                        GameCanvas.setSoftKeys(2, 0);
                        setDifficulty(difficulty);
                        buildRoadside(trackLength);
                        GameCanvas.showDialog(0, dialogHeight(), Anim.text(26), Anim.text(GameCanvas.textId()), now, false, true, 0, 0);
                        break;

                    case 3:
                        preAnimDone = false;
                        Anim.startAnimation("10", "pre.anm2", now);
                        break;

                    case 4:
                        // Driving starts at the speed of the car's own traffic lane with score,
                        // penalty and pickup count reset; stateStart is restarted again on the
                        // first tick.
                        speed = laneSpeed[currentLane()];
                        penalty = 0;
                        score = 0;
                        active = true;
                        tracking = false;
                        collected = 0;
                        completed = false;
                        startMove(0);
                        scorePending = false;
                        stateStart = now;
                        break;

                    case 5:
                        // A completed round shows the score dialog; otherwise a retry or quit
                        // choice with soft keys 3 and 4, which keyPressed reads through
                        // GameCanvas.retrySelected.
                        if (completed) {
                            GameCanvas.setSoftKeys(2, 0);
                            GameCanvas.showDialog(0, 0, "", host.scoreText(score), now, false, true, 0, 0);
                        } else {
                            GameCanvas.setSoftKeys(3, 4);
                            GameCanvas.showDialog(0, 0, "", Anim.text(35), now, false, true, 3, 4);
                        }
                        break;

                    case 6:
                        GameCanvas.beginExit();
                        break;

                    default:
                        break;
                }
                break;
            case 1:
                // The second intro page plays the large animation; its dialog height is a text
                // line plus two bordered interface frames plus one pickup interface frame and 4
                // pixels of padding.
                if (newState == 2) {
                    preAnimDone = false;
                    Anim.startAnimation("viz_big", "anim_interface.anm2", now);

                    int panelHeight = Anim.fontHeights[0]
                            + 2 * (2 + GameCanvas.uiFrames[26].height)
                            + (GameCanvas.uiFrames[80].height + 2 * (2 + GameCanvas.uiFrames[26].height))
                            + Anim.getSheet("gfx_picup.obj", "interface_detali.png").frames[19].height + 4;
                    GameCanvas.showDialog(panelHeight, panelHeight, Anim.text(29), "", now, true, false, 0, 0);
                }
                break;

            default:
                break;
        }
        states[machine] = newState;
        stateTimes[machine] = now;
    }

    /**
     * Sets scrollY so that track y 176 is the top screen edge, and clears the roadside skip rows
     * and the lane row bounds for a new layout.
     */
    private static void resetLayout() {
        scrollY = 176 - Layout.carScreenY;
        laneBoundB = -1;
        laneBoundA = -1;
        laneBounds = new int[6];
    }

    /**
     * Fills the left and right roadside slot tables for a track of the given length, keeping any
     * slots already filled, so an earlier layout stays in place and only new slots are placed. Two
     * slots per 176 pixels are made: 176 gives 2 slots per side. k starts at half the average
     * spacing, here 176 / 2 >> 1 = 44.
     */
    private static void buildRoadside(int trackSize) {
        int count = trackSize / 176 * 2;
        int[] grid = new int[count * 2];
        if (gridA != null) {
            System.arraycopy(gridA, 0, grid, 0, Math.min(grid.length, gridA.length));
        }
        gridA = grid;

        int k = trackSize / count >> 1;
        int i = Anim.random(88);
        int laneIndex = 0;
        for (int t = 0; t < gridA.length; t += 2, laneIndex++) {
            int next;
            if (gridA[t] == 0) {
                gridA[t] = 1 + Anim.random(6);
                Frame frame = sheet.frames[roadsideFrame(gridA[t], true)];
                gridA[t + 1] = i + k;
                // A new decoration keeps the planned y if its bottom (y minus frame height) clears
                // the previous position; otherwise it is moved up to sit at least one frame height
                // past it.
                if (t == 0 || gridA[t + 1] - frame.height > i) {
                    next = i + (k + Anim.random(k));
                } else {
                    gridA[t + 1] = i + frame.height + Anim.random(k);
                    next = gridA[t + 1];
                }
            } else {
                next = gridA[t + 1];
            }
            i = next;
            // Spacing for the next slot is the remaining length split over the remaining slots;
            // laneIndex is still the current slot here, so the divisor is at least 1 on the last
            // slot.
            k = (trackSize - i) / (count - laneIndex);
        }

        grid = new int[count * 2];
        if (gridB != null) {
            System.arraycopy(gridB, 0, grid, 0, Math.min(grid.length, gridB.length));
        }
        gridB = grid;

        // Same placement run for the right side, using the right-hand decoration frames.
        k = trackSize / count >> 1;
        i = Anim.random(88);
        laneIndex = 0;
        for (int t = 0; t < gridB.length; t += 2, laneIndex++) {
            int next;
            if (gridB[t] == 0) {
                gridB[t] = 1 + Anim.random(6);
                Frame frame = sheet.frames[roadsideFrame(gridB[t], false)];
                gridB[t + 1] = i + k;
                if (t == 0 || gridB[t + 1] - frame.height > i) {
                    next = i + (k + Anim.random(k));
                } else {
                    gridB[t + 1] = i + frame.height + Anim.random(k);
                    next = gridB[t + 1];
                }
            } else {
                next = gridB[t + 1];
            }
            i = next;
            k = (trackSize - i) / (count - laneIndex);
        }
    }

    /**
     * Dialog height: the 176-pixel height minus two heights of interface frame 33.
     */
    private static int dialogHeight() {
        return 176 - 2 * GameCanvas.uiFrames[33].height;
    }

    /**
     * Sets the round's duration, pickup goal, pickups per side and cars per lane for levels 0 to
     * 4, converts the duration to milliseconds and builds the track; another index keeps the
     * previous duration and goal and uses 10 cars and 4 pickups.
     */
    private static void setDifficulty(int idx) {
        int carsPerLane = 10;
        int pickups = 4;
        switch (idx) {
            case 0:
                duration = 40;
                carsPerLane = 14;
                pickups = 6;
                collectGoal = 4;
                break;

            case 1:
                duration = 60;
                carsPerLane = 19;
                pickups = 5;
                collectGoal = 6;
                break;

            case 2:
                duration = 80;
                carsPerLane = 25;
                pickups = 6;
                collectGoal = 8;
                break;

            case 3:
                collectGoal = 12;
                carsPerLane = 32;
                pickups = 11;
                duration = 105;
                break;

            case 4:
                collectGoal = 15;
                carsPerLane = 36;
                pickups = 13;
                duration = 120;
                break;

            default:
                break;
        }
        duration *= 1000;
        initTrack(duration, pickups, carsPerLane);
    }

    public RoadGame(GameCanvas g) {
        host = g;
    }

    /**
     * Loads the graphics archive and animations while reporting progress, derives all sizes from
     * sprite frames, builds the four background tiles, then places the intro roadside and enters
     * state 1. now is set before setState so the intro's start times use the given time.
     */
    static void load(long time, int type) {
        difficulty = type == 100 ? 4 : type;
        states = new int[3];
        stateTimes = new long[states.length];

        Anim.openArchive("gfx_picup.obj");
        host.setProgress(10);
        Anim.addSheet("gfx_picup.obj", "doroga.png", Anim.loadImage("/doroga.png"));
        Anim.addSheet("gfx_picup.obj", "interface_detali.png", Anim.loadImage("/interface_detali.png"));
        host.setProgress(30);
        Anim.addSheet("gfx_picup.obj", "bliki.png", Anim.loadImage("/bliki.png"));
        Anim.addSheet("gfx_picup.obj", "girl.png", Anim.loadImage("/girl.png"));
        host.setProgress(50);
        sheet = Anim.getSheet("gfx_picup.obj", "doroga.png");
        Anim.loadAnimations("anim_girl2.anm2");
        host.setProgress(60);
        Anim.loadAnimations("anim_car2.anm2");
        host.setProgress(70);
        Anim.loadAnimations("anim_interface.anm2");
        host.setProgress(80);
        Frame[] frames = sheet.frames;

        trackLength = 176;
        laneSpeed = new int[3];

        rowHeight = frames[13].height;
        laneWidth = frames[12].width;
        carWidth = frames[1].width;
        carHeight = frames[1].height;
        carWidthHalf = carWidth >> 1;
        carHeightHalf = carHeight >> 1;
        // Speed limits are percentages of the car height; for a 20-pixel car they would be 18 to
        // 76 pixels per second with a midpoint of 42, if Anim.percentOf returns the given percent
        // of its first argument.
        sideNudge = Anim.percentOf(carWidth, 25);
        speedUpperLimit = Anim.percentOf(carHeight, 380);
        speedLowerLimit = Anim.percentOf(carHeight, 90);
        speedMidRange = Anim.percentOf(carHeight, 210);
        speedAccelMax = Anim.percentOf(carHeight, 500);
        needleLength = Anim.getSheet("gfx_picup.obj", "interface_detali.png").frames[31].height - 1;

        tiles = new Image[4];
        int roadTileHeight = frames[12].height;
        roadWidth = frames[12].width * 3;
        // Road tile height is the 176-pixel height rounded up to whole road tiles, so the tile is
        // never shorter than the screen; with a 50-pixel frame 3 tiles plus the remainder give
        // 200.
        tilePeriodV = (176 / roadTileHeight + (176 % roadTileHeight != 0 ? 1 : 0)) * roadTileHeight;
        tilePeriodH = 176 / rowHeight * rowHeight;

        Image img0 = Anim.createImage(roadWidth, tilePeriodV);
        tiles[0] = img0;
        Graphics gra0 = img0.getGraphics();
        for (int i = 0; i < roadWidth; i += laneWidth) {
            for (int j = 0; j < tilePeriodV; j += roadTileHeight) {
                Anim.drawFrameClipped(gra0, sheet, 12, i, j, 0, 0, img0.getWidth(), img0.getHeight());
            }
        }

        int leftTileHeight = frames[14].height;
        // The left verge takes half of the width left beside the road, computed as (132 -
        // roadWidth) >> 1 since subtraction binds first; the right verge takes whatever width
        // remains, so an odd pixel goes to the right.
        Image img1 = Anim.createImage(132 - roadWidth >> 1, 176 / leftTileHeight * leftTileHeight);
        tiles[1] = img1;
        Graphics gra1 = img1.getGraphics();
        for (int j = 0; j < img1.getHeight(); j += leftTileHeight) {
            // The left verge frame is drawn right-aligned so it meets the road edge.
            Anim.drawFrameClipped(gra1, sheet, 14, img1.getWidth() - frames[14].width, j, 0, 0, img1.getWidth(), img1.getHeight());
        }

        int rightTileHeight = frames[16].height;
        Image img2 = Anim.createImage(132 - roadWidth - tiles[1].getWidth(), 176 / rightTileHeight * rightTileHeight);
        tiles[2] = img2;
        Graphics gra2 = img2.getGraphics();
        for (int j = 0; j < img2.getHeight(); j += rightTileHeight) {
            Anim.drawFrameClipped(gra2, sheet, 16, 0, j, 0, 0, img2.getWidth(), img2.getHeight());
        }
        rightEdgeX = 132 - tiles[2].getWidth();

        // Lane-line strip with a height rounded down to whole lane-line frames; drawBackground
        // draws it on the two inner lane borders.
        Image img3 = Anim.createImage(frames[13].width, tilePeriodH);
        tiles[3] = img3;
        drawLaneLine(img3.getGraphics(), 0, 0, img3.getWidth(), img3.getHeight());

        laneX0 = 132 - roadWidth >> 1;

        cornerLabelsA = new String[6];
        cornerLabelsB = new String[6];
        // Animation ids in anim_girl2.anm2, read by drawObstacle as pairs of before and after
        // collection for variants 0 to 2.
        cornerLabelsA[0] = "3";
        cornerLabelsA[1] = "3.2";
        cornerLabelsA[2] = "4";
        cornerLabelsA[3] = "4.2";
        cornerLabelsA[4] = "5";
        cornerLabelsA[5] = "5.2";
        cornerLabelsB[0] = "1";
        cornerLabelsB[1] = "1.2";
        cornerLabelsB[2] = "2";
        cornerLabelsB[3] = "2.2";
        cornerLabelsB[4] = "6";
        cornerLabelsB[5] = "6.2";

        // Road rectangle spanning the three lanes, its height stopping above interface frame 17.
        roadArea = new Frame(laneX0, 0, laneWidth * 3, 176 - GameCanvas.ui.frames[17].height);
        effectIds = new int[]{
                18, 19, 20
        };
        buildRoadside(176);
        now = time;
        setState(0, 1);
        host.setProgress(100);
    }

    /**
     * Fills a rectangle with lane-line frames stacked every rowHeight pixels, clipped to the
     * rectangle.
     */
    private static void drawLaneLine(Graphics g, int x, int y, int w, int h) {
        for (int top = y; top < y + h; top += rowHeight) {
            Anim.drawFrameClipped(g, sheet, 13, x, top, x, y, w, h);
        }
    }

    /**
     * Advances the game to the given time and returns true once the exit has been handed back to
     * the host and the data unloaded. In driving it applies the movement type, updates scroll and
     * speed, moves and recycles traffic, resolves collisions and checks the timer; once active is
     * false, the next tick moves to the result state.
     */
    final boolean tick(long time) {
        now = time;
        boolean gameOver = false;
        switch (states[0]) {
            case 3:
                if (preAnimDone) {
                    setState(0, 4);
                }
                break;
            case 4:
                if (active) {
                    if (!tracking) {
                        stateStart = now;
                        tracking = true;
                    }
                    // traffic holds 3 lanes of 4 ints per car, so length / 12 is the cars per
                    // lane.
                    int numObstacles = traffic.length / 12;
                    boolean crashed = false;
                    int nextMove = -1;
                    switch (moveType) {
                        case 3:
                        case 4: {
                            boolean movingLeft = moveType == 3;
                            // A lane change is checked against the cars in the target lane first;
                            // on a hit the car is sent back towards its own lane's centre with a
                            // sideways crash, and crashed is cleared so the crash penalty is not
                            // taken a second time below.
                            if (crashed = checkCollision(traffic, laneBounds, numObstacles)) {
                                targetX = laneX0 + currentIndex * laneWidth + laneWidth / 2;
                                startMove(movingLeft ? 6 : 7);
                                crashed = false;
                                score -= 22;
                                break;
                            }
                            // Sideways position is the position at the last rebase plus velocity
                            // times seconds elapsed.
                            carX = (int) (targetX + (now - startTime) * velocity / 1000L);
                            // Clamps to the centres of the two outer lanes, ending the move there.
                            if (carX < laneX0 + laneWidth / 2) {
                                carX = laneX0 + laneWidth / 2;
                                nextMove = 0;
                            } else if (carX > laneX0 + 3 * laneWidth - laneWidth / 2) {
                                carX = laneX0 + 3 * laneWidth - laneWidth / 2;
                                nextMove = 0;
                            }
                            int targetCenter = laneX0 + targetIndex * laneWidth + laneWidth / 2;
                            // Still short of the target lane centre in the direction of travel, so
                            // the move continues on the next tick.
                            if (Math.abs(targetCenter - carX) >= 1 && (!movingLeft || carX >= targetCenter)
                                    && (movingLeft || carX <= targetCenter)) {
                                break;
                            }
                            // holding the side key keeps the car moving into the next lane
                            if (lastKeyCode != Canvas.KEY_NUM4 && lastKeyCode != Canvas.KEY_NUM6) {
                                // Side key released: snap exactly to the lane centre and go idle.
                                carX = targetCenter;
                                nextMove = 0;
                                break;
                            }
                            // Side key still held: the change carries on into the next lane if one
                            // exists, else the car stops at the outer lane.
                            if (!movingLeft) {
                                if (targetIndex != 2) {
                                    currentIndex++;
                                    targetIndex++;
                                    nextMove = 4;
                                } else {
                                    carX = targetCenter;
                                    nextMove = 0;
                                }
                            } else if (targetIndex > 0) {
                                currentIndex--;
                                targetIndex--;
                                nextMove = 3;
                            } else {
                                carX = targetCenter;
                                nextMove = 0;
                            }
                            // moveType is 3 or 4 here, so this checks only whether the move goes
                            // on into another lane, testing the new target lane for traffic before
                            // continuing.
                            if (moveType != 0 && nextMove != 0) {
                                if (crashed = checkCollision(traffic, laneBounds, numObstacles)) {
                                    targetX = laneX0 + currentIndex * laneWidth + laneWidth / 2;
                                    nextMove = movingLeft ? 6 : 7;
                                    score -= 22;
                                    crashed = false;
                                }
                            }
                            break;
                        }
                        case 5:
                        case 6:
                        case 7:
                            // Crash recovery ends after one second; after 350 ms a car still at
                            // its rebase x is put back on its lane centre.
                            if (now - moveStart > 1000L) {
                                startMove(0);
                            }
                            if (now - moveStart > 350L && carX == targetX) {
                                carX = laneX0 + currentIndex * laneWidth + laneWidth / 2;
                            }
                            break;
                        default:
                            break;
                    }
                    int elapsed = (int) (now - startTime);
                    // Scroll distance since the last rebase is v*t + a*t*t/2 with t in
                    // milliseconds. Example: base speed 100 and accel 0 give 50 pixels after 500
                    // ms; with accel 200 as well, another 200*500/2*500/1000000 = 25.
                    scrollY = targetY + baseSpeed * elapsed / 1000 + accel * elapsed / 2 * elapsed / 1000000;
                    speed = baseSpeed + accel * elapsed / 1000;
                    // Reaching the top speed while accelerating, or the bottom speed while
                    // braking, stops acceleration and rebases so later ticks continue at constant
                    // speed from the current point.
                    if (speed >= speedUpperLimit && accel > 0 || speed <= speedLowerLimit && accel < 0) {
                        accel = 0;
                        resetCar();
                    }
                    // The next movement is started only after the scroll update, so it rebases
                    // from the new position.
                    if (nextMove != -1) {
                        startMove(nextMove);
                    }
                    updateRect(scrollY);
                    // Track y at the top screen edge.
                    int maxY = scrollY + Layout.carScreenY;
                    // Lanes the car touches: one lane normally, both lanes during a lane change.
                    int leftmost = currentIndex == targetIndex ? currentIndex : Math.min(currentIndex, targetIndex);
                    int rightmost = currentIndex == targetIndex ? currentIndex : Math.max(currentIndex, targetIndex);
                    for (int lane = 0; lane < 3; lane++) {
                        boolean firstFound = false;
                        // Walks each lane's rows from the last, furthest ahead, back to row 0, the
                        // car furthest back; initTrack stores rows with rising y.
                        int row = numObstacles - 1;
                        int i = (lane + 1) * numObstacles * 4 - 4;
                        while (row >= 0) {
                            // Each car's current y is its base y plus its lane speed times seconds
                            // since driving began.
                            traffic[i + 2] = (int) (traffic[i + 1] + (now - stateTimes[0]) * laneSpeed[lane] / 1000L);
                            // Rows whose rear is ahead of the player's front keep lowering the
                            // ahead bound; the first row reached that is not wholly ahead sets the
                            // lower bound.
                            if (traffic[i + 2] - traffic[i + 3] > scrollY + carHeightHalf) {
                                laneBounds[lane * 2 + 1] = row;
                            } else if (!firstFound) {
                                laneBounds[lane * 2] = row;
                                firstFound = true;
                            }
                            int diam = traffic[i + 3] + traffic[i + 3];
                            // Only cars within the last screen length of the track are candidates
                            // for recycling; the others are checked for contact with the player.
                            if (traffic[i + 2] > trackLength - 176) {
                                // Half the gap to the car in the previous row is used as the
                                // recycling spacing.
                                int border = traffic[i + 2] - traffic[i - 4 + 2] >> 1;
                                if (traffic[i + 2] - diam > trackLength) {
                                    // car left the track: recycle it behind the others in this lane
                                    int type = traffic[i + 0];
                                    int yref = traffic[i + 3];
                                    int p = lane * numObstacles * 4;
                                    // Shifts the lane's rows up one slot, which drops the last
                                    // row, and frees row 0. row and i are stepped up so the
                                    // decrement below revisits this index, which now holds the
                                    // shifted previous car, and the lane bounds move with the
                                    // rows.
                                    System.arraycopy(traffic, p, traffic, p + 4, 4 * (numObstacles - 1));
                                    row++;
                                    i += 4;
                                    laneBounds[lane * 2]++;
                                    laneBounds[lane * 2 + 1]++;
                                    traffic[p + 0] = type;
                                    traffic[p + 3] = yref;
                                    // The recycled car keeps its type and half height and is
                                    // placed behind the new row 1 by that car's half height plus
                                    // one to two times border.
                                    traffic[p + 1] = traffic[p + 4 + 2] - yref;
                                    traffic[p + 1] -= traffic[p + 4 + 3] + border + Anim.random(border);
                                    // If that spot would reach into the screen, the car is moved
                                    // to just below the bottom screen edge.
                                    if (traffic[p + 1] + diam > maxY - 176) {
                                        traffic[p + 1] = maxY - 176 - diam;
                                    }
                                    // Converts the spawn y back to a base y by removing the
                                    // distance the lane has travelled since driving began, so the
                                    // formula above puts it at the spawn y next tick.
                                    traffic[p + 1] = (int) (traffic[p + 1] - (now - stateTimes[0]) * laneSpeed[lane] / 1000L);
                                    traffic[p + 2] = traffic[p + 1];
                                }
                            } else if (lane >= leftmost && lane <= rightmost) {
                                // Traffic hit box: the lane widened by one pixel on each side and
                                // the car's full height, from its rear edge.
                                Frame frame0 = new Frame(laneX0 + lane * laneWidth - 1, traffic[i + 2] - traffic[i + 3], laneWidth + 2, diam);
                                if (Anim.intersects(carBounds, frame0)) {
                                    // A car whose rear is at or behind the player's rear has run
                                    // into the player from behind: it and every car behind it
                                    // still below scrollY are pushed back by the overlap, and the
                                    // lane's scan ends. Example: car y 100, height 20, player rear
                                    // 110 gives overlap 11.
                                    if (frame0.y <= carBounds.y) {
                                        int overlap = frame0.y + frame0.height - carBounds.y + 1;
                                        int step = (lane * numObstacles + row) * 4;
                                        for (int j0 = row; j0 >= 0 && traffic[step + 2] < scrollY; j0--, step -= 4) {
                                            traffic[step + 1] -= overlap;
                                            traffic[step + 2] -= overlap;
                                        }
                                        break;
                                    }
                                    // Running into a car ahead counts as a crash only when not
                                    // changing lanes, and pushes the player back just behind that
                                    // car; startMove(5) below rebases at the pushed-back scrollY.
                                    if (leftmost == rightmost) {
                                        crashed = true;
                                        scrollY -= carBounds.y + carBounds.height - frame0.y + 1;
                                    }
                                }
                            }
                            row--;
                            i -= 4;
                        }
                    }
                    if (crashed) {
                        startMove(5);
                        score -= 22;
                    }
                    // Ends the round when the driving time exceeds the duration; the state changes
                    // on the next tick.
                    if (now - stateStart > duration) {
                        active = false;
                    }
                    break;
                }
                setState(0, 5);
                break;
            case 6:
                // Waits for the host's exit handling before reporting the score and unloading.
                if (GameCanvas.exitReady) {
                    GameCanvas.finishGame(score);
                    gameOver = true;
                }
                break;
            default:
                break;
        }
        if (gameOver) {
            unload();
        }
        return gameOver;
    }

    /**
     * Tests the player hit box against the cars between the two row bounds of the target lane, by
     * y only, since the lane fixes x. Boxes overlap when the span covering both is shorter than
     * their summed heights: 100 to 120 and 115 to 135 span 35 < 40, a hit; 100 to 120 and 120 to
     * 140 span 40, not a hit.
     */
    private static boolean checkCollision(int[] cars, int[] bounds, int carsPerLane) {
        if (targetIndex >= 0 && targetIndex < 3) {
            boolean hit = false;
            for (int row = bounds[targetIndex * 2]; row <= bounds[targetIndex * 2 + 1]; ++row) {
                int k = (targetIndex * carsPerLane + row) * 4;
                Frame frame = new Frame(laneX0 + targetIndex * laneWidth - 1, cars[k + 2] - cars[k + 3], laneWidth + 2, cars[k + 3] + cars[k + 3]);
                if (Math.max(carBounds.y + carBounds.height, frame.y + frame.height) - Math.min(carBounds.y, frame.y) < frame.height + carBounds.height) {
                    hit = true;
                }
            }
            return hit;
        }
        return false;
    }

    /**
     * Starts a movement type: recomputes both lane indices from carX, sets velocity and
     * acceleration for the type, then rebases position and time and rebuilds the hit box, so every
     * change of motion continues smoothly from the current point.
     */
    private static void startMove(int type) {
        currentIndex = targetIndex = (carX - laneX0) / laneWidth;
        switch (type) {
            case 0:
                velocity = 0;
                accel = 0;
                break;
            case 1:
                accel = speedAccelMax;
                velocity = 0;
                break;
            case 2:
                // Braking only decelerates while above the lowest speed.
                accel = speed > speedLowerLimit ? -speedAccelMax : 0;
                velocity = 0;
                break;
            case 3:
                // A lane change sets the target to the neighbouring lane and shifts carX by
                // sideNudge at once, after the lane index is taken.
                velocity = -sideSpeed;
                targetIndex = currentIndex - 1;
                carX -= sideNudge;
                accel = 0;
                break;
            case 4:
                velocity = sideSpeed;
                targetIndex = currentIndex + 1;
                carX += sideNudge;
                accel = 0;
                break;
            case 5:
            case 6:
            case 7:
                // A crash drops the speed to the lane's traffic speed, brakes, counts one penalty
                // and plays feedback.
                speed = laneSpeed[currentLane()];
                velocity = 0;
                accel = -speedAccelMax;
                ++penalty;
                Haptics.play(4);
                SummerHot.vibrate(150);
                break;
            default:
                break;
        }
        if (accel < 0) {
            Anim.startAnimation("6", "anim_car2.anm2", now);
        }
        resetCar();
        moveType = type;
        moveStart = now;
        updateRect(scrollY);
    }

    /**
     * Rebases the motion formulas at the current time and position: speed is raised to the lower
     * limit if below it, and the lane-change speed follows from the new speed.
     */
    private static void resetCar() {
        if (speed < speedLowerLimit) {
            speed = speedLowerLimit;
        }
        targetX = carX;
        targetY = scrollY;
        baseSpeed = speed;
        startTime = now;
        sideSpeed = Anim.percentOf(speed, 75);
    }

    /**
     * Rebuilds the hit box around track y: the car size centred on carX, or during a lane change
     * the two lanes from the lower lane index; unknown types keep the old box.
     */
    private static void updateRect(int y) {
        Frame rect;
        switch (moveType) {
            case 0:
            case 1:
            case 2:
            case 5:
            case 6:
            case 7:
                rect = new Frame(carX - carWidthHalf, y - carHeightHalf, carWidth, carHeight);
                break;
            case 3:
                rect = new Frame(laneX0 + targetIndex * laneWidth, y - carHeightHalf, laneWidth * 2, carHeight);
                break;
            case 4:
                rect = new Frame(laneX0 + currentIndex * laneWidth, y - carHeightHalf, laneWidth * 2, carHeight);
                break;
            default:
                return;
        }
        carBounds = rect;
    }

    /**
     * Drops track data, graphics and animations; states becomes null, which makes later setState
     * calls return at once.
     */
    static void unload() {
        clearTrack();

        laneSpeed = null;
        states = null;
        stateTimes = null;
        Anim.closeArchive("gfx_picup.obj");
        Anim.unloadAnimations("anim_girl2.anm2");
        Anim.unloadAnimations("anim_car2.anm2");
        Anim.unloadAnimations("anim_interface.anm2");
        tiles = null;
        carBounds = null;
        cornerLabelsB = null;
        cornerLabelsA = null;
        obstaclesB = null;
        obstaclesA = null;
        effectIds = null;
        laneBounds = null;
        roadArea = null;
        sheet = null;
    }

    /**
     * Draws one frame: road, roadside and player first, then traffic and pickups over them while
     * driving, then the speedometer, timer, HUD animation and state dialogs. It also reports the
     * end of the pre-animation and of the large intro animation through preAnimDone, treating a
     * false drawAnimation result as finished. Always returns false.
     */
    final boolean paint(Graphics g) {
        int botY = scrollY + Layout.carScreenY;
        drawBackground(g, botY);
        drawRoadside(g, botY);
        drawCar(g, botY);
        switch (states[0]) {
            case 3:
                preAnimDone = !Anim.drawAnimation(g, "10", "pre.anm2", 66, 88, now, -1L, false);
                break;
            case 4:
                if (active) {
                    drawTraffic(g, botY);
                    drawObstacles(g, botY);
                }
                break;
            default:
                break;
        }
        drawSpeedometer(g);

        drawStateOverlay(g, states[0], stateTimes[0], duration);

        Anim.drawAnimation(g, "viz0", "anim_interface.anm2", 0, 168, now, now, true);

        switch (states[0]) {
            case 1:
                GameCanvas.drawDialog(g, 66, 88, now);
                if (states[1] == 2) {
                    preAnimDone = !Anim.drawAnimation(g, "viz_big", "anim_interface.anm2", 66,
                            88 - GameCanvas.dialogHeight / 2 + GameCanvas.dialogTextTop + (GameCanvas.dialogTextBottom - GameCanvas.dialogTextTop) / 2,
                            now, -1L, false);
                }
                break;
            case 2:
            case 5:
                GameCanvas.drawDialog(g, 66, 88, now);
                break;
            case 4:
                // Remaining pickups before the goal, drawn at the bottom left above y 168.
                Anim.drawText(g, 0, 168 - Anim.fontHeights[1], "" + (collectGoal - collected), 1);

                if (scorePending) {
                    // The heart animation is picked by the car's lane, left for lane 0 and right
                    // otherwise.
                    if (heartPlaying) {
                        String icon = currentLane() == 0 ? "hart_left" : "hart_right";
                        heartPlaying = Anim.drawAnimation(g, icon, "anim_interface.anm2", carX, botY - scrollY, now, -1L, false);
                    }
                    if (vizPlaying) {
                        vizPlaying = Anim.drawAnimation(g, "viz", "anim_interface.anm2", 0, 168, now, -1L, false);
                    }
                    scorePending = heartPlaying || vizPlaying;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Draws the gauge and, while driving, a needle from the pivot at 132,159 whose angle runs from
     * 0 to 90 degrees as the speed goes from the lower to the upper limit.
     */
    private static void drawSpeedometer(Graphics g) {
        Anim.drawAnimation(g, "speed", "anim_interface.anm2", 132, 159, now, stateTimes[0], false);

        if (states[0] == 4) {
            // Example: limits 18 and 76 and speed 47 give (47 - 18) of 58, about 50 percent, so 45
            // degrees, if Anim.toPercent and percentOf work as their arguments suggest.
            int ratio = Anim.toPercent(speed - speedLowerLimit, speedUpperLimit - speedLowerLimit);
            if (ratio < 0) {
                ratio = 0;
            }
            if (ratio > 100) {
                ratio = 100;
            }
            int angle = Anim.percentOf(90, ratio);
            // The value of Anim.curve is taken as a cosine times 1000, and the sine is derived
            // from it as the square root of 1000000 minus its square; the clamp keeps the root's
            // argument from going negative.
            int cosine = Anim.curve(angle);
            if (cosine > 1000) {
                cosine = 1000;
            }
            int offY = cosine * needleLength / 1000;
            // Zero offsets are raised to small minimums so the needle never collapses onto the
            // pivot's row or column.
            if (offY == 0) {
                offY = 2;
            }
            int sine = Anim.root(1000000 - cosine * cosine);
            int offX = sine * needleLength / 1000;
            if (offX == 0) {
                offX = 1;
            }
            int tipX = 132 - offX;
            int tipY = 159 - offY;
            // Four parallel lines form the needle: navy outer lines at x 131 and 128 around white
            // ones at 130 and 129.
            g.setColor(128);
            g.drawLine(131, 159, tipX, tipY);
            g.setColor(0xFFFFFF);
            g.drawLine(130, 159, tipX, tipY);
            g.drawLine(129, 159, tipX, tipY);
            g.setColor(128);
            g.drawLine(128, 159, tipX, tipY);
        }
    }

    /**
     * Draws pickups from the upper screen edge down to 264 pixels below it, and shows the znak2
     * warning at the top of the side for a pickup ahead that the car would reach within 2.5
     * seconds. Example: 200 pixels ahead at speed 100 is 2000 ms, so the warning shows.
     */
    private static void drawObstacles(Graphics g, int bottomY) {
        for (int i = 0; i < obstaclesA.length; i += 3) {
            if (obstaclesA[i + 0] < bottomY && obstaclesA[i + 0] > bottomY - 176 - (176 >> 1)) {
                drawObstacle(g, obstaclesA, i, bottomY);
            } else if (obstaclesA[i + 0] > bottomY && ((((obstaclesA[i + 0] - bottomY) * 1000) / speed) < 2500)) {
                Anim.drawAnimation(g, "znak2", "anim_interface.anm2", (sheet.frames[14].width >> 1), 0, now, stateTimes[0], true);
            }
        }
        for (int i = 0; i < obstaclesB.length; i += 3) {
            if (obstaclesB[i + 0] < bottomY && obstaclesB[i + 0] > bottomY - 176 - (176 >> 1)) {
                drawObstacle(g, obstaclesB, i, bottomY);
            } else if (obstaclesB[i + 0] > bottomY && ((((obstaclesB[i + 0] - bottomY) * 1000) / speed) < 2500)) {
                Anim.drawAnimation(g, "znak2", "anim_interface.anm2", rightEdgeX + (sheet.frames[14].width >> 1), 0, now, stateTimes[0], true);
            }
        }
    }

    /**
     * Draws each lane's traffic centred in the lane at screen y bottomY minus the car's y,
     * skipping cars fully above or below the screen.
     */
    private static void drawTraffic(Graphics g, int bottomY) {
        int numObstacles = traffic.length / 12;
        for (int i = 0; i < 3; ++i) {
            int x = laneX0 + i * laneWidth + laneWidth / 2;
            for (int j = numObstacles - 1, i0 = (i + 1) * numObstacles * 4 - 4; j >= 0; --j, i0 -= 4) {
                int gfxId = carFrame(traffic[i0 + 0]);
                Frame frame = sheet.frames[gfxId];
                int offY = traffic[i0 + 2] - traffic[i0 + 3];
                if (traffic[i0 + 2] - traffic[i0 + 3] < bottomY && traffic[i0 + 2] + traffic[i0 + 3] / 2 > bottomY - 176) {
                    Anim.drawFrame(g, sheet, gfxId, x - frame.width / 2, bottomY - traffic[i0 + 2] - frame.height / 2);
                }
                // warning marker for a slower car ahead in this lane
                if (speed > laneSpeed[i] && offY > bottomY && (offY - bottomY) * 1000 / (speed - laneSpeed[i]) < 2000) {
                    Anim.drawAnimation(g, "7", "anim_interface.anm2", x, 0, now, stateTimes[0], true);
                }
            }
        }
    }

    /**
     * Tiles road, lane lines and verges so they scroll with the track: the first copy of each tile
     * starts bottomY modulo its height minus a full height, then copies follow down to 176.
     * Example: tile 200 and bottomY 450 give copies at -150 and 50.
     */
    private static void drawBackground(Graphics g, int bottomY) {
        int roadTileHeight = tiles[0].getHeight();
        int sideTileHeight = tiles[1].getHeight();
        int top = bottomY % roadTileHeight;
        int drawY = top > 0 ? top - roadTileHeight : 0;
        while (drawY < 176) {
            g.drawImage(tiles[0], laneX0, drawY, Graphics.LEFT | Graphics.TOP);
            drawY += roadTileHeight;
        }
        top = bottomY % tilePeriodH;
        drawY = top > 0 ? top - tilePeriodH : 0;
        while (drawY < 176) {
            g.drawImage(tiles[3], laneX0 + laneWidth, drawY, Graphics.LEFT | Graphics.TOP);
            g.drawImage(tiles[3], laneX0 + (laneWidth * 2), drawY, Graphics.LEFT | Graphics.TOP);
            drawY += tilePeriodH;
        }
        top = bottomY % sideTileHeight;
        drawY = top > 0 ? top - sideTileHeight : 0;
        while (drawY < 176) {
            g.drawImage(tiles[1], 0, drawY, Graphics.LEFT | Graphics.TOP);
            g.drawImage(tiles[2], rightEdgeX, drawY, Graphics.LEFT | Graphics.TOP);
            drawY += sideTileHeight;
        }
    }

    /**
     * Draws both roadside columns, left at x 0 and right aligned to x 132, skipping slots already
     * marked as passed. A side stops counting as visible at its first slot wholly above the
     * screen, since later slots lie further ahead, and the loop ends when neither side is visible.
     */
    private static void drawRoadside(Graphics g, int bottomY) {
        boolean anyVisibleA = true;
        boolean anyVisibleB = true;
        int i = 0;
        for (int row = 0; i < gridA.length && (anyVisibleA || anyVisibleB); ++row) {
            if (gridA[i] != 0 && row > laneBoundA) {
                int gen = roadsideFrame(gridA[i], true);
                Frame clip = sheet.frames[gen];
                // A slot whose top is below the bottom screen edge has passed and is not looked at
                // again until resetLayout.
                if (gridA[i + 1] < bottomY - 176) {
                    laneBoundA = row;
                } else if (gridA[i + 1] - clip.height > bottomY) {
                    anyVisibleA = false;
                } else {
                    Anim.drawFrame(g, sheet, gen, 0, bottomY - gridA[i + 1]);
                }
            }
            if (gridB[i] != 0 && row > laneBoundB) {
                int gen = roadsideFrame(gridB[i], false);
                Frame clip = sheet.frames[gen];
                if (gridB[i + 1] < bottomY - 176) {
                    laneBoundB = row;
                } else if (gridB[i + 1] - clip.height > bottomY) {
                    anyVisibleB = false;
                } else {
                    Anim.drawFrame(g, sheet, gen, 132 - clip.width, bottomY - gridB[i + 1]);
                }
            }
            i += 2;
        }
    }

    /**
     * Picks the car frame (1 straight, 2 left tilt, 3 right tilt, tilt shown for the first 350 ms
     * of a sideways crash) and draws it. While driving idle or with speed keys the car animation
     * is used instead, with the brake animation on top when braking.
     */
    private static void drawCar(Graphics g, int bottomY) {
        int carRotationIndex = 1;
        switch (moveType) {
            case 3:
                carRotationIndex = 2;
                break;
            case 4:
                carRotationIndex = 3;
                break;
            case 6:
                if (now - moveStart < 350L) {
                    carRotationIndex = 2;
                }
                break;
            case 7:
                if (now - moveStart < 350L) {
                    carRotationIndex = 3;
                }
                break;
            default:
                break;
        }
        switch (moveType) {
            case 0:
            case 1:
            case 2:
                if (states[0] == 4) {
                    if (moveType == 2 && accel < 0) {
                        Anim.drawAnimation(g, "6", "anim_car2.anm2", carX, bottomY - scrollY, now, -1L, false);
                    }
                    Anim.drawAnimation(g, "1", "anim_car2.anm2", carX, bottomY - scrollY, now, stateStart, true);
                    return;
                }
                Anim.drawFrame(g, sheet, carRotationIndex, carX - carWidthHalf, Layout.carScreenY - carHeightHalf);
                return;
            case 5:
            case 6:
            case 7: {
                // blink after a crash
                int phase = (int) ((now - moveStart) % 500L);
                if (moveType == 5 && phase > 250 || moveType != 5 && phase < 250) {
                    break;
                }
                return;
            }
            default:
                break;
        }
        Anim.drawFrame(g, sheet, carRotationIndex, carX - carWidthHalf, bottomY - scrollY - carHeightHalf);
    }

    private static void drawStateOverlay(Graphics g, int state, long time, long duration) {
        GameCanvas.drawTimer(g, time, duration, state == 4);
    }

    /**
     * Draws one pickup at the road's left or right edge with the animation chosen by its variant
     * and collected flag, started at its hit time so a collection animation begins when it was
     * picked up. While the pickup is still ahead of the car, a blinking label appears just outside
     * the road edge.
     */
    private static void drawObstacle(Graphics g, int[] arr, int i, int bottomY) {
        String id = null;
        boolean side;
        String[] effects;
        long tValue;
        int x;
        if (side = arr == obstaclesA) {
            effects = cornerLabelsA;
            tValue = hitTimesA[i / 3];
            x = roadArea.x;
        } else {
            effects = cornerLabelsB;
            tValue = hitTimesB[i / 3];
            x = roadArea.x + roadArea.width;
        }
        switch (arr[i + 1]) {
            case 0:
                id = effects[arr[i + 2] * 2];
                break;
            case 1:
                id = effects[arr[i + 2] * 2 + 1];
                break;
            default:
                break;
        }
        Anim.drawAnimation(g, id, "anim_girl2.anm2", x, bottomY - arr[i + 0], now, tValue, true);

        if (arr[i + 0] > scrollY && now % 500L < 250L) {
            String text = "5";
            int width = Anim.textWidth("5", 1);
            Anim.drawText(g, x + (side ? -width : width), bottomY - arr[i + 0] - Anim.fontHeights[1], text, 1);
        }
    }

    /**
     * Routes a key by main state: intro and briefing pages advance or scroll their dialog, state 3
     * can skip the pre-animation, driving maps keys to menu, collect, rebase, speed and lane
     * changes, and the result dialog chooses retry or exit. Code -202 acts like KEY_NUM5
     * everywhere, and in driving code 8 does as well.
     */
    static void keyPressed(int code) {
        int delta;
        // Stored before dispatch so tick can see a held side key at the end of a lane change.
        lastKeyCode = code;
        switch (states[0]) {
            case 1: {
                switch (states[1]) {
                    case 1:
                        switch (code) {
                            case -202:
                            case Canvas.KEY_NUM5:
                                setState(1, 2);
                                return;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        switch (code) {
                            case -202:
                            case Canvas.KEY_NUM5:
                                setState(0, 2);
                                return;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                switch (code) {
                    case Canvas.KEY_NUM2:
                        delta = -1;
                        break;
                    case Canvas.KEY_NUM8:
                        delta = 1;
                        break;
                    default:
                        return;
                }
                GameCanvas.scrollDialog(delta);
                return;
            }
            case 2: {
                switch (code) {
                    case -202:
                    case Canvas.KEY_NUM5:
                        // Confirming is ignored until the dialog reports ready.
                        if (!GameCanvas.dialogReady) {
                            return;
                        }
                        setState(0, 3);
                        return;
                    case Canvas.KEY_NUM2:
                        delta = -1;
                        break;
                    case Canvas.KEY_NUM8:
                        delta = 1;
                        break;
                    default:
                        return;
                }
                GameCanvas.scrollDialog(delta);
                return;
            }
            case 3:
                switch (code) {
                    case -202:
                    case Canvas.KEY_NUM5:
                        setState(0, 4);
                        break;
                    default:
                        break;
                }
                return;
            case 4:
                if (active) {
                    switch (code) {
                        case -202:
                            host.menu = new Menu(host);
                            host.menu.open((byte) 7);
                            break;
                        case 8:
                        case Canvas.KEY_NUM5:
                            switch (moveType) {
                                case 0:
                                case 1:
                                case 2:
                                    // Collecting works only when not changing lanes or recovering
                                    // from a crash.
                                    tryCollect();
                                    break;
                                default:
                                    break;
                            }
                            return;
                        case Canvas.KEY_NUM1:
                            // Rebases the motion at the current point; it does not change the
                            // movement type.
                            resetCar();
                            return;
                        case Canvas.KEY_NUM2:
                            switch (moveType) {
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                    return;
                                default:
                                    startMove(1);
                                    return;
                            }
                        case Canvas.KEY_NUM4:
                            // A lane change starts only from idle and only if a lane exists on
                            // that side.
                            if (moveType == 0 && currentLane() > 0) {
                                startMove(3);
                                return;
                            }
                            break;
                        case Canvas.KEY_NUM6:
                            if (moveType == 0 && currentLane() < 2) {
                                startMove(4);
                                return;
                            }
                            break;
                        case Canvas.KEY_NUM8:
                            switch (moveType) {
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                    return;
                                default:
                                    startMove(2);
                                    return;
                            }
                        default:
                            break;
                    }
                }
                break;
            case 5:
                switch (code) {
                    case -202:
                    case Canvas.KEY_NUM5:
                        if (!GameCanvas.dialogReady) {
                            return;
                        }
                        if (!completed) {
                            // A failed round may retry from the briefing, which draws up a new
                            // track at the same difficulty; a completed round always exits.
                            if (GameCanvas.retrySelected) {
                                setState(0, 2);
                            } else {
                                setState(0, 6);
                            }
                        } else {
                            setState(0, 6);
                        }
                        break;
                    case Canvas.KEY_NUM2:
                    case Canvas.KEY_NUM8:
                        GameCanvas.retrySelected = !GameCanvas.retrySelected;
                        return;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Collects at most one pickup in an outer lane: lane 0 uses the left list and lane 2 the
     * right, while lane 1 has none. The list is scanned in rising y; the first uncollected pickup
     * within half a car height of scrollY is taken, worth 45 points, and the scan stops at the
     * first pickup beyond that window.
     */
    private static void tryCollect() {
        int laneIdx = currentLane();
        int[] effects = null;
        long[] dest = null;
        if (laneIdx == 0) {
            effects = obstaclesA;
            dest = hitTimesA;
        } else if (laneIdx == 2) {
            effects = obstaclesB;
            dest = hitTimesB;
        }
        if (effects != null) {
            for (int i = 0; i < effects.length; i += 3) {
                if (effects[i + 0] <= scrollY + carHeightHalf && effects[i + 0] >= scrollY - carHeightHalf && effects[i + 1] != 1) {
                    effects[i + 1] = 1;
                    dest[i / 3] = now;
                    score += 45;
                    setHudFlags();
                    // Reaching the goal ends the round as completed; tick moves to the result
                    // state next.
                    if (++collected == collectGoal) {
                        completed = true;
                        active = false;
                    }
                    Haptics.play(5);
                    return;
                }
                if (effects[i + 0] > scrollY + carHeightHalf) {
                    return;
                }
            }
        }
    }

    /**
     * Starts the score, HUD and both heart animations together; paint plays them until each
     * reports that it has ended.
     */
    private static void setHudFlags() {
        scorePending = true;
        heartPlaying = true;
        vizPlaying = true;
        Anim.startAnimation("viz", "anim_interface.anm2", now);
        Anim.startAnimation("viz0", "anim_interface.anm2", now);
        Anim.startAnimation("hart_left", "anim_interface.anm2", now);
        Anim.startAnimation("hart_right", "anim_interface.anm2", now);
    }

    /**
     * Lane index by integer division of the car's offset from the road edge, 0 to 2 within the
     * road.
     */
    private static int currentLane() {
        return (carX - laneX0) / laneWidth;
    }

    /**
     * Clears the held key in every state, so a lane change stops at the next lane centre; while
     * driving, releasing during acceleration or braking also returns to idle, keeping the speed
     * reached.
     */
    static void released() {
        switch (states[0]) {
            case 4:
                switch (moveType) {
                    case 1:
                    case 2:
                        startMove(0);
                        lastKeyCode = 0;
                        return;
                    default:
                        lastKeyCode = 0;
                        return;
                }
            default:
                break;
        }
        lastKeyCode = 0;
    }

    /**
     * Maps a roadside decoration type 1 to 6 to its frame for the given side; other types give -1.
     */
    private static int roadsideFrame(int type, boolean left) {
        int carIdx = -1;
        switch (type) {
            case 1:
                carIdx = left ? 11 : 10;
                break;
            case 2:
                carIdx = left ? 9 : 8;
                break;
            case 3:
                carIdx = left ? 17 : 15;
                break;
            case 4:
                carIdx = left ? 22 : 21;
                break;
            case 5:
                carIdx = left ? 24 : 23;
                break;
            case 6:
                carIdx = left ? 26 : 25;
                break;
            default:
                break;
        }
        return carIdx;
    }

    /**
     * Maps a traffic car type 1 to 4 to frames 4 to 7; other types give -1.
     */
    private static int carFrame(int type) {
        int carIdx = -1;
        switch (type) {
            case 1:
                carIdx = 4;
                break;
            case 2:
                carIdx = 5;
                break;
            case 3:
                carIdx = 6;
                break;
            case 4:
                carIdx = 7;
                break;
            default:
                break;
        }
        return carIdx;
    }

    /**
     * Sizes the track to the distance covered at top speed over the given time plus one 176-pixel
     * screen, then places each lane's cars and both sides' pickups. Example: 40000 ms at a top
     * speed of 76 gives 3040 + 176 = 3216.
     */
    private static void initTrack(int time, int pickups, int carsPerLane) {
        trackLength = time * speedUpperLimit / 1000 + 176;
        traffic = new int[3 * carsPerLane * 4];
        // Neighbouring lanes must differ by at least a quarter of the middle speed; a lane is
        // re-rolled, with Anim.jitter's third argument at 1 or -1 by which side of the middle the
        // previous lane sits on, until that holds.
        int minDiff = Anim.percentOf(speedMidRange, 25);
        for (int i = 0; i < 3; ++i) {
            laneSpeed[i] = Anim.jitter(speedMidRange, 25, 0);
            if (i != 0) {
                // keep neighbouring lanes at clearly different speeds
                while (Math.abs(laneSpeed[i] - laneSpeed[i - 1]) < minDiff) {
                    if (laneSpeed[i - 1] < speedMidRange) {
                        laneSpeed[i] = Anim.jitter(speedMidRange, 25, 1);
                        continue;
                    }
                    laneSpeed[i] = Anim.jitter(speedMidRange, 25, -1);
                }
            }
            // Cars are placed from the last row backward starting one screen before the track end.
            // Each gap is half the remaining distance over the remaining count, and a car sits one
            // to two gaps behind the previous one: y 3040 with 15 left gives 3040 / 15 = 202, 202
            // >> 1 = 101.
            int y = trackLength - 176;
            int obstaclesToSpawn = carsPerLane + 1;
            int start = i * carsPerLane * 4;
            for (int j = carsPerLane - 1; j >= 0; --j) {
                int index = start + j * 4;
                int gap = y / obstaclesToSpawn-- >> 1;
                traffic[index + 0] = 1 + Anim.random(4);
                Frame frame = sheet.frames[carFrame(traffic[index + 0])];
                // Stores half the car frame's height; collision and drawing measure from the
                // centre with it.
                traffic[index + 3] = frame.height >> 1;
                int top = y - gap - Anim.random(gap);
                traffic[index + 1] = top;
                y = top;
                traffic[index + 2] = traffic[index + 1];
            }
        }
        obstaclesA = new int[pickups * 3];
        obstaclesB = new int[pickups * 3];
        hitTimesA = new long[pickups];
        hitTimesB = new long[pickups];
        int remaining = pickups;
        // Left pickups start two screens before the track end with as many shares as pickups;
        // right pickups start at the track end with one share more, so the two sides are laid out
        // differently.
        int y = trackLength - 352;
        for (int j = pickups - 1; j >= 0; --j) {
            int k = j * 3;
            int gap = y / remaining-- >> 1;
            obstaclesA[k + 2] = Anim.random(3);
            obstaclesA[k + 0] = y - gap - Anim.random(gap);
            obstaclesA[k + 1] = 0;
            y = obstaclesA[k + 0];
            hitTimesA[j] = now;
        }
        remaining = pickups + 1;
        y = trackLength;
        for (int j = pickups - 1; j >= 0; --j) {
            int k = j * 3;
            int gap = y / remaining-- >> 1;
            obstaclesB[k + 2] = Anim.random(3);
            obstaclesB[k + 0] = y - gap - Anim.random(gap);
            obstaclesB[k + 1] = 0;
            y = obstaclesB[k + 0];
            hitTimesB[j] = now;
        }
    }

    /**
     * Drops per-track arrays; buildRoadside starts over from empty slot tables after this.
     */
    private static void clearTrack() {
        traffic = null;
        obstaclesA = null;
        obstaclesB = null;
        hitTimesB = null;
        hitTimesA = null;
        gridB = null;
        gridA = null;
    }
}
