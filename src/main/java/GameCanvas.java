/*
 * Runs a complete side-scrolling platform game and its menus on one MIDP Canvas. A background
 * thread repaints in a loop, and each paint either advances and draws one game frame or draws the
 * current splash, menu, help, score or name-entry screen. A level is a byte grid of tile codes
 * read from a resource. Its visible part is pre-rendered into an off-screen buffer two tiles wider
 * than the screen, which is shifted one tile and given a fresh column as the camera scrolls; map
 * changes force a full redraw. Key callbacks only set shared fields such as inputDir, scrollDir
 * and heroState, which the next frame's update methods read. Hero, enemies, nuts, shots, lifts and
 * the boss live in fixed-size parallel arrays where -1 marks a free slot, and settings, the
 * high-score table and a mid-run save are kept in three record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends javax.microedition.lcdui.Canvas implements Runnable {

    /**
     * Edge of one map tile in pixels. World coordinates are pixels, so a map column is x >>
     * tileShift and its left edge is col << tileShift. Several probes elsewhere add a fixed 8 px
     * as half a tile.
     */
    private static int tileSize = 16;
    /**
     * Must stay log2(tileSize).
     */
    private static int tileShift = 4; // 0 2^1 = 2 2^2 = 4 2^3 = 8 2^4 = 16 2^5 = 32 2^6 = 64

    /**
     * Raw key codes that keyPressed and handleNameKey compare with keyCode directly, alongside the
     * standard KEY_NUM constants. They are plain numbers, not values obtained through
     * getGameAction.
     */
    public static int keyUp = -1;
    public static int keyDown = -2;
    public static int keyLeft = -3;
    public static int keyRight = -4;
    public static int keyFire = -5;
    public static int keySoftLeft = -6;
    public static int keySoftRight = -7;
    public static int keyClear = -8;

    /**
     * Hero collision box in pixels. heroHeight also serves as the height used when enemies and
     * nuts are snapped to the ground, and as the cap on fallSpeed in updateVertical.
     */
    private static int heroWidth = 15;
    private static int heroHeight = 13;
    /**
     * Screen size the layout is fixed to. All HUD and menu positions are computed from these
     * constants rather than from the canvas size.
     */
    public static int screenWidth = 240;
    /**
     * Width of the off-screen level buffer: 240 + 32 = 272, one screen plus two spare tile
     * columns. These give scrollOffset room to run from 0 to 32 before the buffer must be shifted.
     */
    public static int levelWidth = screenWidth + tileSize * 2;
    public static int screenHeight = 320;
    /**
     * Height of the playfield: 13 rows of 16 px = 208, matching levelHeightTiles. The 112 px
     * between this and screenHeight enter the cameraY offsets.
     */
    public static int playHeight = 208;
    public static int halfScreenWidth = screenWidth / 2;
    /**
     * 15 whole tile columns fit on screen. endColumn starts at 15 + 2 = 17, so the buffer holds
     * every column it has room for.
     */
    private static int visibleColumns = screenWidth / tileSize;
    /**
     * The tile sheet is 8 tiles wide (1 << 3); getTileRect splits a tile code into sheet row and
     * column with this shift.
     */
    private static int sheetColsShift = 3;
    private static int visibleRows = playHeight / tileSize;
    /**
     * Top y of a hero standing on the bottom map row: 208 - 16 - 13 = 179. Constructor and
     * startLevel place the hero there.
     */
    private static int groundY = playHeight - tileSize - heroHeight;

    /**
     * System font set on the Graphics before HUD and help text. The visible text itself is drawn
     * through the BitmapFont helpers.
     */
    private static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Advance width of each glyph, handed unchanged to both bitmap fonts below. drawScoreTable
     * relies on the resulting stringWidth values to size the dotted leaders.
     */
    public static int[] charWidths = new int[]{9, 9, 7, 9, 8, 8, 9, 10, 6, 6, 10, 6, 14, 10,
        8, 9, 9, 8, 7, 7, 10, 10, 12, 9, 9, 7, 4, 4,
        4, 4, 2, 8, 8, 8, 8, 8, 8, 8, 7, 8, 8, 12, 10, 10, 11, 10, 10, 11, 12, 6, 9, 12, 10, 14, 11, 11, 10, 
        11, 12, 8, 10, 11, 12, 16, 12, 12, 10, 9, 8, 9, 7, 9, 8, 12, 7, 10, 10, 9, 10, 12, 10, 8, 
        10, 9, 7, 8, 9, 10, 9, 10, 10, 14, 14, 10, 13, 9, 7, 12, 10, 12, 10, 10, 10, 11, 10, 16, 8, 12, 
        12, 12, 12, 14, 12, 11, 12, 10, 10, 10, 12, 12, 12, 12, 12, 16, 16, 12, 14, 10, 10, 17, 12, 6, 6, 
        7, 6, 7, 8, 9, 8, 5};
    /**
     * Two fonts built from separate glyph images with the same width table. whiteFont carries
     * overlay messages on the playfield, blackFont the menus and HUD counters.
     */
    public static final BitmapFont whiteFont = new BitmapFont("/GASwh12.png", charWidths, (byte) 0);
    public static final BitmapFont blackFont = new BitmapFont("/GASbl12.png", charWidths, (byte) 0);
    /**
     * Off-screen buffer holding background and tiles for map columns firstColumn up to endColumn -
     * 1. renderGame blits it at x = -scrollOffset, so scrolling between tile steps costs a single
     * draw. extendLevelRight and drawLeftColumn shift its content a whole tile at a time.
     */
    public Image levelImage = Image.createImage(screenWidth + tileSize + tileSize, playHeight);
    public Graphics levelGraphics = levelImage.getGraphics();
    /**
     * One-column scratch image. drawLeftColumn copies each buffer column through it when shifting
     * the buffer right.
     */
    public Image columnImage = Image.createImage(tileSize, playHeight);
    public Graphics columnGraphics = columnImage.getGraphics();
    /**
     * Five-tile strips painted by prepareBarImages, so each lift or drop is a single drawImage.
     * They are 80 px wide, and the cull tests in drawLifts and drawDrops use that width.
     */
    public Image liftImage = Image.createImage(tileSize * 5, tileSize);
    public Graphics liftGraphics = liftImage.getGraphics();
    public Image dropImage = Image.createImage(tileSize * 5, tileSize);
    public Graphics dropGraphics = dropImage.getGraphics();
    /**
     * Level and menu images start null and are loaded and released per screen by loadLevelImages,
     * loadMenuImages and the unload methods. drawSprite and drawImage skip null images, so a
     * released sheet simply stops drawing.
     */
    private static Image tilesImage = null;
    private static Image objectsImage = null;
    private static Image houseImage = null;
    private static Image backgroundImage = null;
    /**
     * Images kept for the whole run. The fragment is drawn by drawExplosions. The projectile
     * serves both hero and boss shots, and its size defines the shot hit boxes.
     */
    private static final Image tilePieceImage = loadImage("/tile_piece.png");
    private static final Image projectileImage = loadImage("/pirojek.png");
    private static Image listImage = null;
    private static Image heroImage = null;
    private static Image lifeIcon = null;
    private static Image heroPoweredImage = null;
    private static Image heroLeftImage = null;
    private static Image heroPoweredLeftImage = null;
    private static Image catImage = null;
    private static Image catLeftImage = null;
    private static Image chervyakImage = null;
    private static Image chervyakLeftImage = null;
    private static Image egImage = null;
    private static Image egLeftImage = null;
    private static Image bossImage = null;
    private static Image bambukImage = null;
    private static Image nisPanelImage = null;
    private static Image arrowsImage = null;
    private static final Image clockImage = loadImage("/clock.png");
    /**
     * Coins collected toward the next extra life. Every path that adds a coin converts 40 of them
     * into one life and resets this to 0.
     */
    private static int coinCount = 0;
    /**
     * Seconds left in the level, counted down by updateTimer and added to score when the level is
     * finished. startLevel resets it to 200.
     */
    private static int timeLeft = 300;
    private static int lives = 3;
    private static int level = 1;
    /**
     * While true, keyPressed ignores everything after its name-entry handling. Game start, level
     * end and the timer running out set it; renderGame and drawMenu clear it.
     */
    private static boolean inputLocked = true;
    private static int score = 0;
    private static int screenState = 0; // 0 - splash, 1 - game, 2 - menu, 3 - settings, 4 - help, 5 - about, 6 - scores, 7 - name entry, 8 - victory
    /**
     * Selected menu entry, 1-based, wrapping between 1 and menuCount. A menuCount of 7 adds the
     * continue entry, used when a saved game exists or a game was interrupted.
     */
    private static int menuIndex = 1;
    private static int menuCount = 6;
    /**
     * Power level of the hero: 0 normal, 1 after collecting a nut. Level 1 switches to the powered
     * sprites and allows throwShot. A hit takes one away, and going below 0 costs a life.
     */
    private int health = 0;
    /**
     * Frame rectangles in this and the other frame tables are {x, y, width, height} inside a
     * sprite sheet, as consumed by drawSprite. Cloud i always uses frame i.
     */
    private static int[][] cloudFrames = new int[][]{
        {0, 0, 56, 15},
        {0, 17, 59, 15},
        {0, 34, 64, 14}};
    private static int[][] heroFrames = new int[][]{
        {0, 0, 16, 13},
        {16, 0, 15, 13},
        {31, 0, 16, 13},
        {47, 0, 16, 13},
        {63, 0, 16, 13}
    };
    private static int[][] catFrames = new int[][]{
        {0, 0, 15, 13},
        {15, 0, 16, 13},
        {31, 0, 15, 13},
        {46, 0, 14, 13},
        {60, 0, 16, 13}
    };
    private static int[][] chervyakFrames = new int[][]{
        {0, 0, 14, 9},
        {14, 0, 13, 9},
        {27, 0, 8, 9},
        {35, 0, 14, 9}
    };
    private static int[][] egFrames = new int[][]{
        {0, 0, 15, 9},
        {15, 0, 15, 9},
        {30, 0, 15, 9},
        {45, 0, 15, 9}
    };
    private static int[][] bossFrames = new int[][]{
        {0, 0, 41, 16},
        {41, 0, 36, 16},
        {77, 0, 41, 16},
        {118, 0, 36, 16},
        {154, 0, 40, 16}
    };
    /**
     * Tile codes indexed [row][col], 13 x 64. 0 is empty. 29, 32, 33, 36 and 39 block movement and
     * shots. 34 is a coin. 35, 37 and 38 mark enemy spawns, 40 and 103 lift and drop platforms.
     * 41-44 and 48-55 come from the objects sheet, 56-102 from the house sheet. The map is edited
     * in place as coins and blocks are used up.
     */
    private static byte[][] levelMap;
    /**
     * Pixel positions of coin tiles, filled by collectCoinTiles. A collected coin is set to {-1,
     * -1}, so collectCoinAt cannot match it again.
     */
    private int[][] coinPositions;
    /**
     * Copy of the map as loaded, taken by swapLevelBackup(false). A retry copies it back so broken
     * blocks and collected coins return.
     */
    private byte[][] levelBackup;
    /**
     * Parallel arrays over hittable blocks (codes 33, 36, 39): pixel position, tile code, and hits
     * left for coin blocks. A broken block gets type -1 and position -1.
     */
    private int[][] itemPositions;
    private int[] itemTypes;
    private int[] itemHits;
    private int itemCount = 0;
    /**
     * Pixel position of the current rising nut or coin. drawRisingNut moves it up, and spawnNut
     * then takes it as the walking nut's start point.
     */
    private static int effectX = -1;
    private static int effectY = -1;
    /**
     * Five nut slots with parallel type, fall speed and direction. Type -1 marks a free slot, and
     * nutCount counts the used ones.
     */
    private static int[][] nutPositions = new int[5][2];
    private static int[] nutTypes = new int[]{-1, -1, -1, -1, -1};
    private static int[] nutFallSpeeds = new int[]{0, 0, 0, 0, 0};
    private static int[] nutDirs = new int[5];
    /**
     * Parallel arrays over all enemies, sized by loadEnemies. enemyTypes: 10, 11 and 15 walk; 13
     * is a stopped shell and 14 a kicked one; 12, 16, 17 and 18 are drawn in fixed poses and no
     * longer move or collide; -1 is gone. enemyDirs: 0 dormant, 3 left, 4 right, negative for a
     * stopped shell.
     */
    private int[][] enemyPositions;
    private int[] enemyTypes;
    private int[] enemyFallSpeeds;
    private int[] enemyDirs;
    private int[] enemyFrames;
    /**
     * Enemies playing the death bounce, by enemy index, each with a frame timer; -1 is a free
     * slot. See updateBounces.
     */
    private int[] bounceSlots = new int[]{-1, -1, -1, -1, -1};
    private int[] bounceTimers = new int[]{0, 0, 0, 0, 0};
    private int bounceCount = 0;
    /**
     * Set by loadItems when the map has any lift or drop, so the per-frame lift and drop methods
     * can otherwise return at once.
     */
    private boolean hasLifts = false;
    private boolean hasDrops = false;
    /**
     * Two explosion slots. The slot value is the spread distance in pixels, doubled each drawn
     * frame, and -1 marks a free slot.
     */
    private int[] explosionSlots = new int[]{-1, -1};
    private int explosionCount = 0;
    private int[][] explosionPositions = new int[][]{{-1, -1}, {-1, -1}};
    /**
     * Pixel positions of lift and drop platforms. dropStates: -1 waiting for the hero, 0 falling,
     * 1 gone.
     */
    private int[][] liftPositions;
    private int[][] dropPositions;
    private int[] dropStates;
    /**
     * True while the hero rides a lift or drop. updateLifts and updateDrops then carry heroY
     * along, and updateVertical skips gravity while on a lift.
     */
    private boolean onLift;
    private boolean onDrop;
    /**
     * Block bump animation. bumpType is 1 for a nut block, 2 for a coin block and 0 when idle;
     * bumpIndex is the item index and bumpTimer counts its four frames.
     */
    private static int bumpType = 0;
    private static int bumpIndex = -1;
    private static int bumpTimer = 0;
    /**
     * Value copied into nutTypes by spawnNut; -1 when no rising effect is pending.
     */
    private int effectType;
    private int nutCount;
    /**
     * Boss state in screen coordinates, unlike the world coordinates of enemies: it is compared
     * with heroScreenX directly. bossDir 3/4 is left/right; bossVertDir 0 walking, 1 rising, 2
     * descending.
     */
    private int bossWidth;
    private int bossHeight;
    private int bossX;
    private int bossY;
    private int bossDir;
    private int bossVertDir;
    private int bossPause;
    /**
     * Counted hits left; a qualifying hit at 0 defeats the boss. bossHitCooldown is how many more
     * shots are absorbed before one counts. bossCooldown is the number of frames of
     * invulnerability and blinking after a counted hit.
     */
    private int bossLives;
    private int bossHitCooldown;
    private int bossCooldown;
    /**
     * The single boss projectile; shotX -100 means none is in flight.
     */
    private int shotX;
    private int shotY;
    private int shotDir;
    private boolean bossDefeated;
    private boolean bossActive;
    /**
     * Highest point of the boss hop: 320 >> 1 = 160.
     */
    private int bossLimitY;
    private static Image bossLifeImage = loadImage("/bossLife.png");
    private int bossBlinkCounter;
    private int bossWalkCounter;
    private static boolean gameOver = false;
    /**
     * Enemy indices of kicked shells (see addShellSlot), and of stunned enemies with their timers;
     * -1 marks a free slot.
     */
    private int[] shellSlots;
    private int shellSlotCount;
    private int[] stunSlots;
    private int[] stunTimers;
    private boolean stunned;
    /**
     * scrollSpeed is pixels per frame for hero and camera. scrollOffset is the buffer's x offset,
     * from 0 to 32. firstColumn and endColumn bound the map columns currently in the buffer.
     */
    private int scrollSpeed;
    private int scrollOffset;
    private int firstColumn;
    private int endColumn;
    /**
     * Camera scroll direction from the last key press, 3 left or 4 right, cleared on any key
     * release.
     */
    private int scrollDir;
    /**
     * Tile code ranges drawn from the objects sheet (two ranges) and the house sheet instead of
     * the tile sheet; the render methods subtract a range start to get the sheet index. Code 96
     * also counts as ground in hasGroundBelow and shotCanFall.
     */
    private static int tileAnimAStart = 41;
    private static int tileAnimAEnd = 44;
    private static int tileAnimBStart = 48;
    private static int tileAnimBEnd = 55;
    private static int tileHouseStart = 56;
    private static int tileHouseEnd = 102;
    private static int tileSolidOther = 96;
    /**
     * X positions inside the buffer of two background image copies. scrollBackground moves them a
     * tile at a time so the background scrolls with the tiles.
     */
    private int bgOffsetA;
    private int bgOffsetB;
    /**
     * Height of the background band, measured up from the bottom of the playfield. Levels above 6
     * use 85 instead of 120.
     */
    private static int bgHeight = 120;
    /**
     * Frames left for the rising nut and coin animations; -1 means idle.
     */
    private static int nutRiseTimer = -1;
    private static int coinRiseTimer = -1;
    /**
     * Map size in tiles; levelPixelWidth = 16 * 64 = 1024 px.
     */
    public static int levelLengthTiles = 64;
    public static int levelHeightTiles = 13;
    /**
     * Seeded from the clock, so stripe patterns, cloud heights and boss behaviour differ between
     * runs.
     */
    private static final Random random = new Random(System.currentTimeMillis());
    /**
     * Last direction key: 0 none, 1 up, 2 down, 3 left, 4 right. Movement, shell kicks and menu
     * navigation all read it.
     */
    private int inputDir;
    /**
     * Direction the hero faces, 3 left or 4 right. It picks the mirrored sprite sheets and the
     * direction of thrown shots.
     */
    private int heroFacing;
    /**
     * Two hero shot slots in world coordinates; x -1 marks a free slot. shotStates 2 means falling
     * or rolling and 1 bouncing up; shotTimers count the bounce.
     */
    private int[][] shotPositions;
    private int[] shotDirs;
    private int[] shotStates;
    private int[] shotFrames;
    private int[] shotTimers;
    private int shotCount;
    /**
     * startLevel modes: a new level (or the next one while finishing), a retry after losing a
     * life, and resuming the saved game.
     */
    private static int MODE_NEW = 0;
    private static int MODE_RETRY = 1;
    private static int MODE_LOAD = 2;
    /**
     * True until a game has been started in this session. While it is true, the continue entry
     * loads from the record store instead of resuming the game in memory.
     */
    private boolean firstLoad;
    /**
     * Menu slide state. While transitioning, drawMenuTransition moves the label by transitionDir
     * pixels, doubling transitionStep each frame.
     */
    private static boolean transitioning = false;
    private static int transitionStep = 2;
    private static int transitionDir = 1;
    /**
     * True from the moment the hero reaches the level end until the next startLevel finishes. It
     * forces walking right, disables contact damage, and makes startLevel keep the run's score and
     * lives.
     */
    private static boolean finishing = false;
    /**
     * Hero position. heroScreenX is relative to the screen's left edge, heroWorldX = cameraX +
     * heroScreenX (refreshed by checkHeadBump), and heroY is in playfield pixels. cameraX is the
     * world x of the screen's left edge.
     */
    private int heroScreenX;
    private int heroY;
    private int heroWorldX;
    private int cameraX;
    private static int levelPixelWidth = tileSize * levelLengthTiles;
    /**
     * Set once the hero reaches the right end of level 10. From then on the boss is active and the
     * hero walks left without the usual scrolling rules.
     */
    private boolean bossSpawned;
    /**
     * Set on a jump from the up key, so drawHero shows the take-off frame for two frames.
     */
    private static boolean showJumpFrame = false;
    /**
     * Walk-cycle counter shared by drawHero and the take-off frame. invulnTimer and invulnFrame
     * drive the hurt blink.
     */
    private int animCounter;
    private int invulnTimer;
    private int invulnFrame;
    /**
     * 0 playing, 2 paused after the canvas was hidden, 3 game over. Any value but 0 stops the
     * update methods.
     */
    public static int gameState = 0;
    /**
     * Gravity counter: each frame the hero falls fallSpeed >> 1 px. It is reset to 2 on landing.
     */
    private int fallSpeed;
    private static int heroState = 0; // 0 - normal, 1 - jumping, 2 - falling
    private boolean dead;
    /**
     * Jump progress: jumpCounter counts up to 20 frames, and jumpStep is the rise per frame.
     */
    private int jumpCounter;
    private int jumpStep;
    /**
     * Death animation counter: heroY rises while it is above 0, then falls. startLevel sets 10.
     */
    private int fallTimer;
    /**
     * Time of the last timer tick in milliseconds, so timeLeft drops once per real second however
     * fast frames run.
     */
    private long secondTick;
    /**
     * Frames since the last input unlock; see renderGame.
     */
    private int frameCounter;
    /**
     * Screen x, movement counter and y of the three clouds.
     */
    private int[] cloudX;
    private int[] cloudTicks;
    private int[] cloudY;
    /**
     * showTitle displays the level number; titleTimer counts frames until it is hidden.
     */
    private boolean showTitle;
    private int titleTimer;
    /**
     * Frames the game-over text stays up; updateGameOver restores 40 when leaving.
     */
    private static int gameOverTimer = 40;
    /**
     * Frames the victory text stays up before the score screen.
     */
    private int victoryTimer;
    /**
     * Three bamboo segment frames. stripePattern holds one random frame index per 16 px column.
     */
    private static int[][] stripeFrames = new int[][]{
        {0, 0, 16, 6},
        {0, 6, 16, 11},
        {0, 17, 16, 12}};
    private int[] stripePattern;
    /**
     * Walking cat on menu screens: frame delay, x, direction 3/4, and position in the 0, 1, 2, 1
     * frame pattern.
     */
    private int menuCatTimer;
    private int menuCatX;
    private int menuCatDir;
    private int[] menuCatPattern;
    private int menuCatIndex;
    /**
     * Default high-score table, replaced by loadScores when a saved table exists. Names and scores
     * stay aligned by index, and both have 8 entries.
     */
    private static String[] highScoreNames = {"Tom", "Ann", "Eve", "Sam", "Eve", "Kim", "Lee", "Max"};
    private static int[] highScores = {5000, 4000, 3000, 2500, 2000, 1800, 1700, 500};
    /**
     * scrollHint is 1 or 2 after up or down on the help screen. menuScroll is the first help line
     * shown.
     */
    private int scrollHint;
    private int menuScroll;
    /**
     * Help lines that fit between the header and the footer at 13 px each.
     */
    private final int visibleItems = 18;
    /**
     * Lines read from the text resource and shown by the help screen. It is set to null when the
     * game starts, to free memory, and reloaded on return to the menu.
     */
    private String[] texts;
    /**
     * Up and down arrow frames for the help screen.
     */
    private static int[][] scrollArrowFrames = new int[][]{
        {0, 0, 11, 6},
        {0, 6, 11, 6}};
    /**
     * Vertical offsets added to playfield y when drawing: cameraY for the buffer and world
     * objects, cameraYAlt for hero and boss. Both start at -80 - (208 - 320) = 32, placing the
     * playfield 32 px below the top of the screen; cameraBase starts at -112.
     */
    private int cameraY;
    private int cameraYAlt;
    public int cameraBase;

    /**
     * Builds coinPositions from every coin tile (34). The first pass counts so the array is exact,
     * and the second stores pixel positions column by column. It must run after the map is loaded
     * or restored, since collectCoinAt matches against these positions.
     */
    private void collectCoinTiles() {
        int tileCount = 0;
        int x = 0;
        for (int j = 0; j < levelMap.length; j++) {
            for (int i = 0; i < levelMap[0].length; i++) {
                if (levelMap[j][i] == 34) {
                    tileCount++;
                }
            }
        }
        coinPositions = new int[tileCount][2];
        for (int i = 0; i < levelMap[0].length; i++) {
            for (int j = 0; j < levelMap.length; j++) {
                if (levelMap[j][i] == 34) {
                    coinPositions[x][0] = (i << tileShift);
                    coinPositions[x++][1] = (j << tileShift);
                }
            }
        }
    }

    /**
     * With false, snapshots the freshly loaded map into a new levelBackup. With true, copies that
     * snapshot back into levelMap in place, so a retry starts from the untouched layout. Restoring
     * needs an earlier snapshot of the same size.
     */
    private void swapLevelBackup(boolean load) {
        int i, j;
        if (!load) {
            levelBackup = new byte[levelHeightTiles][levelLengthTiles];
            for (j = 0; j < levelHeightTiles; j++) {
                for (i = 0; i < levelLengthTiles; i++) {
                    levelBackup[j][i] = levelMap[j][i];
                }
            }
            return;
        }
        for (j = 0; j < levelMap.length; j++) {
            for (i = 0; i < levelMap[0].length; i++) {
                levelMap[j][i] = levelBackup[j][i];
            }
        }
    }

    /**
     * Turns spawn tiles into enemies: 35 becomes type 10, 37 type 11 and 38 type 15, each dormant
     * (direction 0) at the tile's pixel position. The counting pass sizes all five arrays alike,
     * keeping them parallel.
     */
    private void loadEnemies() {
        int enemyCount = 0;
        int j = 0;
        for (int row = 0; row < levelMap.length; row++) {
            for (int col = 0; col < levelMap[0].length; col++) {
                if ((levelMap[row][col] == 37) || (levelMap[row][col] == 35) || (levelMap[row][col] == 38)) {
                    enemyCount++;
                }
            }
        }
        enemyPositions = new int[enemyCount][2];
        enemyTypes = new int[enemyCount];
        enemyFallSpeeds = new int[enemyCount];
        enemyDirs = new int[enemyCount];
        enemyFrames = new int[enemyCount];
        // Columns in the outer loop store enemies left to right. updateEnemies relies on that
        // order to stop at the first dormant enemy beyond the screen.
        for (int col = 0; col < levelMap[0].length; col++) {
            for (int row = 0; row < levelMap.length; row++) {
                if ((levelMap[row][col] == 37) || (levelMap[row][col] == 35) || (levelMap[row][col] == 38)) {
                    if (levelMap[row][col] == 35) {
                        enemyTypes[j] = 10;
                    }
                    if (levelMap[row][col] == 37) {
                        enemyTypes[j] = 11;
                    }
                    if (levelMap[row][col] == 38) {
                        enemyTypes[j] = 15;
                    }
                    enemyFallSpeeds[j] = 0;
                    enemyDirs[j] = 0;
                    enemyPositions[j][0] = (col << tileShift);
                    enemyPositions[j][1] = (row << tileShift);
                    enemyFrames[j++] = 0;
                }
            }
        }
    }

    /**
     * Draws every live enemy whose x lies between 16 px left of the screen and its right edge. The
     * frame comes from the enemy's type and frame counter, and the mirrored sheet is used when it
     * walks left.
     */
    private void drawEnemies(Graphics g) {
        if (stunned) {
            updateStuns(-1);
        }
        int leftShift;
        g.setClip(0, 0, screenWidth, playHeight);
        for (int i = 0; i < enemyPositions.length; i++) {
            if ((enemyPositions[i][0] <= cameraX + screenWidth) && (enemyTypes[i] != -1) && (enemyPositions[i][0] > cameraX - 16)) {
                // Cat walk cycle over the counter: 0-6 frame 0, 7-12 frame 1, 13-18 frame 2, then
                // frame 1 again, and back to 0 once it passes 19. The 16 px wide frame 1 moves 1
                // px left unless the cat faces left.
                if (enemyTypes[i] == 10) {
                    leftShift = enemyDirs[i] == 3 ? 0 : -1;
                    if (enemyFrames[i] <= 6) {
                        drawSprite(g, enemyDirs[i] == 3 ? catLeftImage : catImage, catFrames[0], enemyPositions[i][0] - cameraX, enemyPositions[i][1] + cameraY, 0);
                    }
                    if ((enemyFrames[i] > 6) && (enemyFrames[i] <= 12)) {
                        drawSprite(g, enemyDirs[i] == 3 ? catLeftImage : catImage, catFrames[1], enemyPositions[i][0] - cameraX + leftShift, enemyPositions[i][1] + cameraY, 0);
                    }
                    if ((enemyFrames[i] > 12) && (enemyFrames[i] <= 18)) {
                        drawSprite(g, enemyDirs[i] == 3 ? catLeftImage : catImage, catFrames[2], enemyPositions[i][0] - cameraX, enemyPositions[i][1] + cameraY, 0);
                    }
                    if (enemyFrames[i] > 18) {
                        drawSprite(g, enemyDirs[i] == 3 ? catLeftImage : catImage, catFrames[1], enemyPositions[i][0] - cameraX + leftShift, enemyPositions[i][1] + cameraY, 0);
                    }
                    if (enemyFrames[i] > 19) {
                        enemyFrames[i] = 0;
                    }
                }
                // The worm cycle is faster: 0-2 frame 0, 3-4 frame 1, reset above 4. Its 9 px tall
                // frames are drawn 4 px below the stored position.
                if (enemyTypes[i] == 11) {
                    if (enemyFrames[i] <= 2) {
                        drawSprite(g, enemyDirs[i] == 3 ? chervyakLeftImage : chervyakImage, chervyakFrames[0], enemyPositions[i][0] - cameraX, enemyPositions[i][1] + 4 + cameraY, 0);
                    }
                    if (enemyFrames[i] > 2) {
                        drawSprite(g, enemyDirs[i] == 3 ? chervyakLeftImage : chervyakImage, chervyakFrames[1], enemyPositions[i][0] - cameraX, enemyPositions[i][1] + 4 + cameraY, 0);
                    }
                    if (enemyFrames[i] > 4) {
                        enemyFrames[i] = 0;
                    }
                }
                // Same bucket timing as the cat, with frames 0, 1, 2, 1.
                if (enemyTypes[i] == 15) {
                    if (enemyFrames[i] <= 6) {
                        drawSprite(g, enemyDirs[i] == 3 ? egLeftImage : egImage, egFrames[0], enemyPositions[i][0] - cameraX, enemyPositions[i][1] + 4 + cameraY, 0);
                    }
                    if ((enemyFrames[i] > 6) && (enemyFrames[i] <= 12)) {
                        drawSprite(g, enemyDirs[i] == 3 ? egLeftImage : egImage, egFrames[1], enemyPositions[i][0] - cameraX, enemyPositions[i][1] + 4 + cameraY, 0);
                    }
                    if ((enemyFrames[i] > 12) && (enemyFrames[i] <= 18)) {
                        drawSprite(g, enemyDirs[i] == 3 ? egLeftImage : egImage, egFrames[2], enemyPositions[i][0] - cameraX, enemyPositions[i][1] + 4 + cameraY, 0);
                    }
                    if (enemyFrames[i] > 18) {
                        drawSprite(g, enemyDirs[i] == 3 ? egLeftImage : egImage, egFrames[1], enemyPositions[i][0] - cameraX, enemyPositions[i][1] + 4 + cameraY, 0);
                    }
                    if (enemyFrames[i] > 19) {
                        enemyFrames[i] = 0;
                    }
                }
                // Fixed poses: 12 and 16 use cat frames 3 and 4, shells 13 and 14 worm frame 2, 17
                // worm frame 3, and 18 frame 3 of its own sheet.
                if (enemyTypes[i] == 12) {
                    drawSprite(g, enemyDirs[i] == 3 ? catLeftImage : catImage, catFrames[3], enemyPositions[i][0] - cameraX, enemyPositions[i][1] + 2 + cameraY, 0);
                }
                if (enemyTypes[i] == 16) {
                    drawSprite(g, enemyDirs[i] == 3 ? catLeftImage : catImage, catFrames[4], enemyPositions[i][0] - cameraX, enemyPositions[i][1] + 2 + cameraY, 0);
                }
                if ((enemyTypes[i] == 13) || (enemyTypes[i] == 14)) {
                    drawSprite(g, enemyDirs[i] == 3 ? chervyakLeftImage : chervyakImage, chervyakFrames[2], enemyPositions[i][0] - cameraX, enemyPositions[i][1] + 4 + cameraY, 0);
                }
                if (enemyTypes[i] == 17) {
                    drawSprite(g, enemyDirs[i] == 3 ? chervyakLeftImage : chervyakImage, chervyakFrames[3], enemyPositions[i][0] - cameraX, enemyPositions[i][1] + 4 + cameraY, 0);
                }
                if (enemyTypes[i] == 18) {
                    drawSprite(g, enemyDirs[i] == 3 ? egLeftImage : egImage, egFrames[3], enemyPositions[i][0] - cameraX, enemyPositions[i][1] + 4 + cameraY, 0);
                }
            }
        }
    }

    /**
     * Enemy logic and drawing both pause when gameState is not 0. Updates run before drawing, so
     * each enemy appears where it ended this frame.
     */
    private void updateAndDrawEnemies(Graphics g) {
        if (gameState != 0) {
            return;
        }
        updateEnemies();
        updateBounces();
        drawEnemies(g);
    }

    /**
     * Starts a death bounce in the first free of the five slots, with a timer of 3. When all slots
     * are busy the enemy keeps its defeated type without bouncing.
     */
    private void addBounce(int slot) {
        for (int i = 0; i < bounceSlots.length; i++) {
            if (bounceSlots[i] == -1) {
                bounceSlots[i] = slot;
                bounceTimers[i] = 3;
                bounceCount++;
                return;
            }
        }
    }

    /**
     * Moves each bouncing enemy up 2 px while its timer is above 0, then down 3 px per frame. With
     * timer 3 it rises for three frames (6 px) and then drops until its y passes 208. At that
     * point the enemy is removed (type -1) and the slot freed.
     */
    private void updateBounces() {
        if (bounceCount <= 0) {
            return;
        }
        for (int i = 0; i < bounceSlots.length; i++) {
            if (bounceSlots[i] != -1) {
                if (bounceTimers[i] > 0) {
                    enemyPositions[bounceSlots[i]][1] = enemyPositions[bounceSlots[i]][1] - 2;
                } else {
                    enemyPositions[bounceSlots[i]][1] = enemyPositions[bounceSlots[i]][1] + 3;
                    if (enemyPositions[bounceSlots[i]][1] > playHeight) {
                        enemyTypes[bounceSlots[i]] = -1;
                        bounceSlots[i] = -1;
                        bounceCount--;
                    }
                }
                bounceTimers[i]--;
            }
        }
    }

    /**
     * Counts and records cells with 40 (lift platforms), 103 (drop platforms) and 33/36/39
     * (hittable blocks). Cell value 39 starts with 5 hits.
     */
    private void loadItems() {
        int itemCount = 0;
        int liftCount = 0;
        int dropCount = 0;
        for (int row = 0; row < levelMap.length; row++) {
            for (int col = 0; col < levelMap[0].length; col++) {
                if (levelMap[row][col] == 40) {
                    liftCount++;
                    hasLifts = true;
                }
                if (levelMap[row][col] == 103) {
                    dropCount++;
                    hasDrops = true;
                }
                if ((levelMap[row][col] == 33) || (levelMap[row][col] == 36) || (levelMap[row][col] == 39)) {
                    itemCount++;
                }
            }
        }
        itemPositions = new int[itemCount][2];
        itemTypes = new int[itemCount];
        itemHits = new int[itemCount];
        liftPositions = new int[liftCount][2];
        dropPositions = new int[dropCount][2];
        dropStates = new int[dropCount];
        // j and d index lifts and drops. Items use the this.itemCount field, which startLevel
        // must reset to 0 before this runs, or it writes past the array.
        int j = 0;
        int d = 0;
        for (int col = 0; col < levelMap[0].length; col++) {
            for (int row = 0; row < levelMap.length; row++) {
                if (levelMap[row][col] == 40) {
                    liftPositions[j][0] = (col << tileShift);
                    liftPositions[j++][1] = (row << tileShift);
                }
                if (levelMap[row][col] == 103) {
                    dropPositions[d][0] = (col << tileShift);
                    dropPositions[d][1] = (row << tileShift);
                    dropStates[d++] = -1;
                }
                if ((levelMap[row][col] == 33) || (levelMap[row][col] == 36) || (levelMap[row][col] == 39)) {
                    itemTypes[this.itemCount] = levelMap[row][col];
                    // Only coin blocks track hits. 33 and 36 leave itemHits at 0, because
                    // hitBlockAt handles them without it.
                    if (levelMap[row][col] == 39) {
                        itemHits[this.itemCount] = 5;
                    }
                    itemPositions[this.itemCount][0] = (col << tileShift);
                    itemPositions[this.itemCount++][1] = (row << tileShift);
                }
            }
        }
    }

    /**
     * Puts an explosion in the first free of the two slots at the tile's pixel position, starting
     * with spread 1, and plays track 7. With both slots busy the block still breaks but no
     * fragments show.
     */
    private void spawnExplosion(int col, int row) {
        for (int i = 0; i < explosionSlots.length; i++) {
            if (explosionSlots[i] == -1) {
                musicTracks[7].play();
                explosionSlots[i] = 1;
                explosionPositions[i][0] = (col << tileShift);
                explosionPositions[i][1] = (row << tileShift);
                explosionCount++;
                return;
            }
        }
    }

    /**
     * Every lift moves down 1 px per frame and wraps to y -16 after passing the playfield bottom,
     * so lifts cycle endlessly. While the hero rides, heroY moves with them.
     */
    private void updateLifts() {
        if (!hasLifts) {
            return;
        }
        for (int i = 0; i < liftPositions.length; i++) {
            liftPositions[i][1]++;
            if (onLift) {
                heroY++;
                // With the constants, the threshold is 80 + 112 = 192 while cameraY starts at 32.
                // From that start the else branch runs and sets both offsets to -80 + 112 = 32.
                if (cameraY - 1 > 80 - (playHeight - screenHeight)) {
                    cameraY--;
                    cameraYAlt--;
                } else {
                    cameraY = -80 - (playHeight - screenHeight);
                    cameraYAlt = -80 - (playHeight - screenHeight);
                }
            }
            if (liftPositions[i][1] > playHeight) {
                liftPositions[i][1] = -tileSize;
            }
        }
    }

    /**
     * Only a falling drop (state 0) moves, 2 px per frame, carrying the hero when riding. Once
     * below the playfield it is parked at -16 and marked gone (1), which checkDropHit skips.
     */
    private void updateDrops() {
        if (!hasDrops) {
            return;
        }
        for (int i = 0; i < dropPositions.length; i++) {
            if ((dropStates[i] == -1) || (dropStates[i] == 1)) {
                continue;
            }
            dropPositions[i][1] += 2;
            if (onDrop) {
                heroY += 2;
                if (cameraY - 2 > 80 - (playHeight - screenHeight)) {
                    cameraY -= 2;
                    cameraYAlt -= 2;
                } else {
                    cameraY = -80 - (playHeight - screenHeight);
                    cameraYAlt = -80 - (playHeight - screenHeight);
                }
            }
            if (dropPositions[i][1] > playHeight) {
                dropPositions[i][1] = -tileSize;
                dropStates[i] = 1;
            }
        }
    }

    /**
     * Paints five copies of tile 29 into the lift strip and of tile 33 into the drop strip. It
     * needs tilesImage, so loadLevelImages calls it after loading the sheet.
     */
    private void prepareBarImages() {
        for (int i = 0; i < 5; i++) {
            drawSprite(liftGraphics, tilesImage, getTileRect(29), i << tileShift, 0, 0);
            drawSprite(dropGraphics, tilesImage, getTileRect(33), i << tileShift, 0, 0);
        }
    }

    /**
     * Draws each lift whose 80 px strip overlaps the screen, converting world x to screen x with
     * cameraX.
     */
    private void drawLifts(Graphics g) {
        if (!hasLifts) {
            return;
        }
        for (int i = 0; i < liftPositions.length; i++) {
            if ((liftPositions[i][0] + liftImage.getWidth() >= cameraX) && (liftPositions[i][0] <= cameraX + screenWidth)) {
                drawImage(g, liftImage, liftPositions[i][0] - cameraX, liftPositions[i][1] + cameraY, 0);
            }
        }
    }

    private void drawDrops(Graphics g) {
        if (!hasDrops) {
            return;
        }
        for (int i = 0; i < dropPositions.length; i++) {
            if ((dropPositions[i][0] + dropImage.getWidth() >= cameraX) && (dropPositions[i][0] <= cameraX + screenWidth)) {
                drawImage(g, dropImage, dropPositions[i][0] - cameraX, dropPositions[i][1] + cameraY, 0);
            }
        }
    }

    /**
     * A lift counts as landed on when the hero's lowest 3 px (heroY + 10 to heroY + 13) overlap
     * the lift's top 2 px. The hero then stands (state 0) with its feet on the lift: heroY = lift
     * y - 13.
     */
    private void checkLiftHit() {
        if (!hasLifts) {
            return;
        }
        for (int i = 0; i < liftPositions.length; i++) {
            if (rectsOverlap(liftPositions[i][0], liftPositions[i][1], liftPositions[i][0] + liftImage.getWidth(), liftPositions[i][1] + 2, heroScreenX + cameraX, heroY + 10, heroScreenX + cameraX + heroWidth, heroY + heroHeight)) {
                heroState = 0;
                onLift = true;
                fallSpeed = 2;
                heroY = liftPositions[i][1] - heroHeight;
                return;
            }
            // Runs for every lift that misses. The flag stays true only if a later lift in
            // the list hits, because the hit returns early.
            heroState = 2;
            onLift = false;
        }
    }

    private void checkDropHit() {
        if (!hasDrops) {
            return;
        }
        for (int i = 0; i < dropPositions.length; i++) {
            if (dropStates[i] == 1) {
                continue;
            }
            // Same top-band test as checkLiftHit. Touching a waiting drop (state -1) starts it
            // falling (state 0).
            if (rectsOverlap(dropPositions[i][0], dropPositions[i][1], dropPositions[i][0] + dropImage.getWidth(), dropPositions[i][1] + 2, heroScreenX + cameraX, heroY + 10, heroScreenX + cameraX + heroWidth, heroY + heroHeight)) {
                dropStates[i] = 0;
                heroState = 0;
                onDrop = true;
                fallSpeed = 2;
                heroY = dropPositions[i][1] - heroHeight;
                return;
            }
            heroState = 2;
            onDrop = false;
        }
    }

    /**
     * Skipped while a block bump is running. The return inside the loop means only the first
     * active explosion advances per frame.
     */
    private void drawExplosions(Graphics g) {
        if (bumpType > 0) {
            return;
        }
        if (explosionCount < 1) {
            return;
        }
        for (int i = 0; i < explosionSlots.length; i++) {
            if (explosionSlots[i] != -1) {
                int offset = explosionSlots[i];
                g.setClip(0, 0, screenWidth, playHeight);
                // The four fragments fly diagonally out from the block's quarter corners by the
                // slot's spread, which doubles each drawn frame. Spreads 1, 2, 4 and 8 are drawn;
                // at 16 the slot is freed, so an explosion is visible for four frames.
                if (explosionSlots[i] < 10) {
                    drawImage(g, tilePieceImage, explosionPositions[i][0] - offset - cameraX, explosionPositions[i][1] - offset + cameraY, 0);
                    drawImage(g, tilePieceImage, explosionPositions[i][0] + 8 + offset - cameraX, explosionPositions[i][1] - offset + cameraY, 0);
                    drawImage(g, tilePieceImage, explosionPositions[i][0] - offset - cameraX, explosionPositions[i][1] + 8 + offset + cameraY, 0);
                    drawImage(g, tilePieceImage, explosionPositions[i][0] + 8 + offset - cameraX, explosionPositions[i][1] + 8 + offset + cameraY, 0);
                    explosionSlots[i] = (explosionSlots[i] << 1);
                } else {
                    explosionSlots[i] = -1;
                    explosionCount--;
                }
                return;
            }
        }
    }

    /**
     * Animates the bumped block by moving its stored y: 2 px up on timer 0 and 1, then 2 px down
     * on 2 and 3. After four frames it is back where it started. It draws over whatever tile the
     * buffer holds at that spot.
     */
    private void drawBlockBump(Graphics g) {
        if (bumpType == 0) {
            return;
        }
        if (bumpTimer < 2) {
            drawSprite(g, tilesImage, getTileRect(bumpType == 1 ? 33 : 39), itemPositions[bumpIndex][0] - cameraX, (itemPositions[bumpIndex][1] = (itemPositions[bumpIndex][1] - 2)) + cameraY, 0);
        } else {
            drawSprite(g, tilesImage, getTileRect(bumpType == 1 ? 33 : 39), itemPositions[bumpIndex][0] - cameraX, (itemPositions[bumpIndex][1] = (itemPositions[bumpIndex][1] + 2)) + cameraY, 0);
        }
        if (bumpTimer > 2) {
            bumpType = 0;
            bumpTimer = 0;
            return;
        }
        bumpTimer++;
    }

    /**
     * Draws the nut climbing out of its block. With nutRiseTimer 8 it rises 2 px a frame for 8
     * frames, 16 px or exactly one tile. spawnNut then turns it into a walking nut at that spot,
     * and the effect ends.
     */
    private void drawRisingNut(Graphics g) {
        if (nutRiseTimer == -1) {
            return;
        }
        drawSprite(g, tilesImage, getTileRect(35), effectX - cameraX, effectY + cameraY, 0);
        if (nutRiseTimer > 0) {
            effectY -= 2;
            nutRiseTimer--;
            return;
        }
        spawnNut();
        nutRiseTimer = -1;
        effectType = -1;
    }

    /**
     * Coin pop from a coin block: 4 frames rising 4 px each, 16 px in all, then it disappears. The
     * coin was already counted in hitBlockAt, so this is display only.
     */
    private void drawRisingCoin(Graphics g) {
        if (coinRiseTimer == -1) {
            return;
        }
        drawSprite(g, tilesImage, getTileRect(34), effectX - cameraX, effectY + cameraY, 0);
        if (coinRiseTimer > 0) {
            effectY -= 4;
            coinRiseTimer--;
            return;
        }
        coinRiseTimer = -1;
        effectType = -1;
    }

    /**
     * Nuts are drawn 2 px above their stored y.
     */
    private void drawNuts(Graphics g) {
        if (nutCount <= 0) {
            return;
        }
        for (int i = 0; i < nutTypes.length; i++) {
            if (nutTypes[i] != -1) {
                drawSprite(g, tilesImage, getTileRect(35), nutPositions[i][0] - cameraX, nutPositions[i][1] + cameraY - 2, 0);
            }
        }
    }

    /**
     * Claims the first free nut slot at the effect position, moving right with no fall speed. With
     * all five slots used, the nut is lost.
     */
    private void spawnNut() {
        for (int i = 0; i < nutTypes.length; i++) {
            if (nutTypes[i] == -1) {
                nutTypes[i] = effectType;
                nutPositions[i][0] = effectX;
                nutPositions[i][1] = effectY;
                nutDirs[i] = 4;
                nutFallSpeeds[i] = 0;
                nutCount++;
                return;
            }
        }
    }

    /**
     * Moves live nuts. They walk 1 px per frame, turn at walls and fall with updateNutFall. A nut
     * is picked up when its 16 px box overlaps the hero's 15 x 15 box in world coordinates. A nut
     * of type 2 does not walk.
     */
    private void updateNuts() {
        if (gameState != 0) {
            return;
        }
        if (nutCount <= 0) {
            return;
        }
        int width = tileSize;
        for (int i = 0; i < nutTypes.length; i++) {
            if (nutTypes[i] != -1) {
                switch (nutDirs[i]) {
                    case 3:
                        if (nutTypes[i] == 2) {
                            break;
                        }
                        if (isBlockedLeft(nutPositions[i][0] - cameraX, nutPositions[i][1], false)) {
                            nutDirs[i] = 4;
                        } else {
                            nutPositions[i][0]--;
                        }
                        break;
                    case 4:
                        if (nutTypes[i] == 2) {
                            break;
                        }
                        if (isBlockedRight(nutPositions[i][0] - cameraX, nutPositions[i][1], false)) {
                            nutDirs[i] = 3;
                        } else {
                            nutPositions[i][0]++;
                        }
                        break;
                }
                updateNutFall(i, false);
                if ((!dead)
                        && (rectsOverlap(nutPositions[i][0], nutPositions[i][1], nutPositions[i][0] + width, nutPositions[i][1] + width, heroScreenX + cameraX, heroY, heroScreenX + cameraX + 15, heroY + 15))) {
                    nutPositions[i][0] = -1;
                    nutPositions[i][1] = -1;
                    nutTypes[i] = -1;
                    // A pickup powers the hero only from health 0, adding a short invulnerability;
                    // it scores 100 either way.
                    if (health < 1) {
                        health++;
                        musicTracks[1].play();
                        invulnTimer = 40;
                    }
                    nutRiseTimer = -1;
                    nutCount--;
                    score += 100;
                }
                // Level edges turn the nut around. Falling below 208 - 16 = 192 frees its slot.
                if (nutPositions[i][0] < 0) {
                    nutDirs[i] = 4;
                }
                if (nutPositions[i][0] >= levelPixelWidth - width) {
                    nutDirs[i] = 3;
                }
                if (nutPositions[i][1] > playHeight - width) {
                    nutPositions[i][0] = -1;
                    nutPositions[i][1] = -1;
                    nutTypes[i] = -1;
                    nutRiseTimer = -1;
                    nutCount--;
                }
            }
        }
    }

    /**
     * Restores the boss to its start: full lives and no shot, walking left from the screen's right
     * edge at y = 208 - 16 - 16 = 176, on top of the bottom row.
     */
    private void resetBoss() {
        bossDir = 3;
        bossVertDir = 0;
        bossLives = 5;
        bossHitCooldown = 5;
        bossCooldown = 0;
        shotX = -100;
        shotY = -100;
        shotDir = 3;
        bossDefeated = false;
        bossActive = false;
        bossX = screenWidth;
        bossY = playHeight - bossHeight - tileSize;
    }

    /**
     * Runs only after the boss spawns. Movement and shot updates come before drawing, so both
     * appear at this frame's position.
     */
    private void updateAndDrawBoss(Graphics g) {
        if (!bossActive) {
            return;
        }
        sinkBoss();
        updateBossMovement();
        updateBossShot();
        drawBoss(g);
        drawBossShot(g);
    }

    /**
     * After defeat the boss first waits while bossCooldown drops by 2 a frame (70 gives 35
     * frames), then sinks 2 px a frame. Once it is below the playfield, screenState 8 shows the
     * victory screen.
     */
    private void sinkBoss() {
        if (!bossDefeated) {
            return;
        }
        if (screenState != 8) {
            if (bossCooldown > 0) {
                bossCooldown -= 2;
                return;
            }
            bossY += 2;
            if (bossY > playHeight) {
                screenState = 8;
            }
        }
    }

    /**
     * Per-frame boss logic while undefeated: tick the cooldown, maybe fire, resolve contact with
     * the hero, then patrol. Contact counts only when bossCooldown is 0, so consecutive frames
     * cannot hit twice.
     */
    private void updateBossMovement() {
        if (bossDefeated) {
            return;
        }
        if (bossCooldown > 0) {
            bossCooldown--;
        }
        bossTryShoot();
        if (rectsOverlap(bossX, bossY, bossX + bossWidth, bossY + bossHeight, heroScreenX, heroY, heroScreenX + heroWidth, heroY + heroHeight)
                && (!dead) && (bossCooldown == 0)) {
            // A falling hero stomps: it bounces up (state 1) and the boss loses a life, or is
            // defeated at 0 lives. The 70-frame cooldown makes the boss blink and ignore further
            // hits.
            if (heroState == 2) {
                heroState = 1;
                if (bossLives > 0) {
                    bossLives--;
                    bossHitCooldown = 5;
                    bossCooldown = 70;
                } else {
                    bossDefeated = true;
                    bossCooldown = 70;
                }
            } else if ((invulnTimer <= 0) && (!dead)) {
                health--;
                musicTracks[5].play();
                if (health < 0) {
                    if (lives > 0) {
                        lives--;
                    } else {
                        gameOver = true;
                    }
                    dead = true;
                    musicTracks[4].play();
                    health = 0;
                    return;
                }
                invulnTimer = 40;
            }
        }
        // bossPause freezes movement for 10 frames before a hop.
        if (bossPause > 0) {
            bossPause--;
            return;
        }
        // Patrols between x 5 and 240 - 40 = 200, turning at each end.
        switch (bossDir) {
            case 3:
                bossX--;
                if (bossX < 5) {
                    bossDir = 4;
                }
                break;
            case 4:
                bossX++;
                if (bossX >= screenWidth - bossWidth) {
                    bossDir = 3;
                }
                break;
        }
        // While grounded, a 1 in 71 chance per frame (randomInt is inclusive) starts a hop. The
        // boss pauses 10 frames, rises to bossLimitY 160, then descends back to 176.
        if ((bossVertDir == 0) && (randomInt(0, 70) == 28)) {
            bossVertDir = 1;
            bossPause = 10;
        }
        switch (bossVertDir) {
            case 1:
                bossY--;
                if (bossY <= bossLimitY) {
                    bossVertDir = 2;
                }
                break;
            case 2:
                bossY++;
                if (bossY >= playHeight - bossHeight - tileSize) {
                    bossVertDir = 0;
                }
                break;
        }
    }

    private void drawBoss(Graphics g) {
        // Blinks during cooldown: drawn for 2 of every 5 frames.
        if (bossCooldown > 0) {
            if (bossBlinkCounter < 2) {
                drawBossSprite(g);
            }
            bossBlinkCounter++;
            if (bossBlinkCounter > 4) {
                bossBlinkCounter = 0;
            }
        } else {
            drawBossSprite(g);
        }
        // The rest draws the boss HUD, hidden after defeat. Its icon (the top-left 16 x 16 of the
        // sheet) goes at the right edge, with one pip per life 6 px apart, leftward from x 215.
        if (bossDefeated) {
            return;
        }
        g.setClip(screenWidth - 20, 60, 16, 16);
        drawImage(g, bossImage, screenWidth - 20, 60, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < bossLives; i++) {
            drawImage(g, bossLifeImage, screenWidth - 25 - i * 6, 60, 0);
        }
    }

    /**
     * Picks the frame from the boss's state: frame 3 during the pause before a hop, the walk cycle
     * on the ground, frame 4 while rising or descending.
     */
    private void drawBossSprite(Graphics g) {
        if (bossPause != 0) {
            drawSprite(g, bossImage, bossFrames[3], bossX, bossY + cameraYAlt, 0);
            return;
        }
        if (((bossDir == 3) || (bossDir == 4)) && (bossVertDir == 0)) {
            // Walk frames 1,0,1,2 in buckets of 4, wrapping after 18.
            if (bossWalkCounter <= 4) {
                drawSprite(g, bossImage, bossFrames[1], bossX, bossY + cameraYAlt, 0);
            }
            if ((bossWalkCounter > 4) && (bossWalkCounter <= 8)) {
                drawSprite(g, bossImage, bossFrames[0], bossX, bossY + cameraYAlt, 0);
            }
            if ((bossWalkCounter > 8) && (bossWalkCounter <= 12)) {
                drawSprite(g, bossImage, bossFrames[1], bossX, bossY + cameraYAlt, 0);
            }
            if (bossWalkCounter > 12) {
                drawSprite(g, bossImage, bossFrames[2], bossX, bossY + cameraYAlt, 0);
            }
            if (bossWalkCounter > 18) {
                bossWalkCounter = 0;
            }
            bossWalkCounter++;
        } else if ((bossVertDir == 1) || (bossVertDir == 2)) {
            drawSprite(g, bossImage, bossFrames[4], bossX, bossY + cameraYAlt, 0);
        }
    }

    /**
     * A hero shot is in world coordinates and the boss in screen coordinates, so the shot's x is
     * converted before the test. Any hit outside the cooldown uses up the shot, but only every
     * sixth counts: bossHitCooldown absorbs five, then a life is taken and it resets to 5.
     */
    private void checkShotHitsBoss(int[] shot, int slot) {
        if (!bossActive) {
            return;
        }
        if (rectsOverlap(bossX, bossY, bossX + bossWidth, bossY + bossHeight, shot[0] - cameraX, shot[1], shot[0] - cameraX + projectileImage.getWidth(), shot[1] + projectileImage.getHeight())
                && (bossCooldown == 0)) {
            removeShot(slot);
            if (bossHitCooldown > 0) {
                bossHitCooldown--;
                return;
            }
            if (bossLives > 0) {
                bossLives--;
                bossHitCooldown = 5;
                bossCooldown = 70;
                return;
            }
            // A hit at 0 lives defeats the boss without setting bossCooldown, so sinkBoss starts
            // sinking at once.
            bossDefeated = true;
        }
    }

    /**
     * Only one boss shot can exist. When none is flying and the boss is not cooling down, a 2 in
     * 101 chance per frame fires from the boss's corner toward the hero; if their x positions are
     * equal, the previous direction stays.
     */
    private void bossTryShoot() {
        if (shotX != -100) {
            return;
        }
        if ((randomInt(0, 100) < 2) && (bossCooldown == 0)) {
            musicTracks[6].play();
            shotX = bossX;
            shotY = bossY;
            if (heroScreenX < bossX) {
                shotDir = 3;
            }
            if (heroScreenX > bossX) {
                shotDir = 4;
            }
        }
    }

    /**
     * The boss shot moves 2 px a frame and vanishes outside 0 to 240.
     */
    private void updateBossShot() {
        if (shotX == -100) {
            return;
        }
        if (shotDir == 3) {
            shotX -= 2;
        }
        if (shotDir == 4) {
            shotX += 2;
        }
        if ((shotX < 0) || (shotX > screenWidth)) {
            shotX = -100;
        }
        checkBossShotHit();
    }

    private void drawBossShot(Graphics g) {
        if (shotX == -100) {
            return;
        }
        drawImage(g, projectileImage, shotX, shotY + cameraY, 0);
    }

    /**
     * Same damage rule as boss contact; the shot is left flying.
     */
    private void checkBossShotHit() {
        if ((rectsOverlap(shotX, shotY, shotX + projectileImage.getWidth(), shotY + projectileImage.getHeight(), heroScreenX, heroY, heroScreenX + heroWidth, heroY + heroHeight))
                && (!dead) && (invulnTimer <= 0)) {
            health--;
            musicTracks[5].play();
            if (health < 0) {
                if (lives > 0) {
                    lives--;
                } else {
                    gameOver = true;
                }
                dead = true;
                musicTracks[4].play();
                health = 0;
                return;
            }
            invulnTimer = 40;
        }
    }

    /**
     * Steps each enemy in turn: wakes dormant ones as they come on screen, moves walkers and
     * kicked shells, applies gravity, then resolves shell hits, hero contact, shots and level
     * edges. An enemy wakes walking left.
     */
    private void updateEnemies() {
        int visibleRight = cameraX + screenWidth;
        for (int i = 0; i < enemyTypes.length; i++) {
            // loadEnemies stored enemies left to right, so the loop stops at the first dormant
            // enemy still beyond the right screen edge. Later ones, stored further right, are
            // skipped as well.
            if (enemyDirs[i] == 0) {
                if (enemyPositions[i][0] >= visibleRight) {
                    return;
                }
                enemyDirs[i] = 3;
            }
            if ((enemyTypes[i] == -1) || (enemyTypes[i] == 12) || (enemyTypes[i] == 16) || (enemyTypes[i] == 17) || (enemyTypes[i] == 18)) {
                continue;
            }
            // A stopped shell with a positive direction flips to the negative value. No case below
            // handles that, so it stays put until a kick sets a direction again.
            if ((enemyTypes[i] == 13) && (enemyDirs[i] > 0)) {
                enemyDirs[i] = -enemyDirs[i];
            }
            switch (enemyDirs[i]) {
                case 3:
                    if (isBlockedLeft(enemyPositions[i][0] - cameraX, enemyPositions[i][1], false)) {
                        enemyDirs[i] = 4;
                        break;
                    }
                    // Kicked shells slide 2 px per frame without animating; walkers move 1 px and
                    // advance their frame counter.
                    if (enemyTypes[i] == 14) {
                        enemyPositions[i][0] -= 2;
                    } else {
                        enemyPositions[i][0]--;
                        enemyFrames[i]++;
                    }
                    break;
                case 4:
                    if (isBlockedRight(enemyPositions[i][0] - cameraX, enemyPositions[i][1], false)) {
                        enemyDirs[i] = 3;
                    } else {
                        if (enemyTypes[i] == 14) {
                            enemyPositions[i][0] += 2;
                        } else {
                            enemyPositions[i][0]++;
                            enemyFrames[i]++;
                        }
                    }
                    break;
            }
            updateEnemyFall(i, false);
            checkEnemyHitShell(i);
            // The contact box is 15 x 15 from the enemy's position, covering only the lower half
            // for a stopped shell. A falling hero stomps; a type with no case below (15) only
            // plays the sound.
            if ((rectsOverlap(enemyPositions[i][0], enemyPositions[i][1] + (enemyTypes[i] == 13 ? 8 : 0), enemyPositions[i][0] + 15, enemyPositions[i][1] + 15, heroScreenX + cameraX, heroY, heroScreenX + cameraX + heroWidth, heroY + heroHeight))
                    && (!dead)) {
                if (heroState == 2) {
                    musicTracks[2].play();
                    switch (enemyTypes[i]) {
                        // Stomp outcomes: a cat is defeated (+10, bounce), and a worm becomes a
                        // stopped shell. A stopped shell turns back into a walking worm with its
                        // stored direction reversed, the hero bouncing only when there is
                        // headroom. A kicked shell stops and leaves the shell list.
                        case 10:
                            enemyTypes[i] = 16;
                            heroState = 1;
                            score += 10;
                            addBounce(i);
                            break;
                        case 11:
                            heroState = 1;
                            enemyTypes[i] = 13;
                            break;
                        case 13:
                            if (hasHeadroom()) {
                                heroState = 1;
                                heroY = enemyPositions[i][1] - 16;
                            }
                            enemyDirs[i] = -enemyDirs[i];
                            enemyTypes[i] = 11;
                            break;
                        case 14:
                            heroState = 1;
                            enemyTypes[i] = 13;
                            removeShellSlot(i);
                            break;
                    }
                } else if (enemyTypes[i] == 13) {
                    enemyTypes[i] = 14;
                    enemyDirs[i] = inputDir;
                    if (inputDir == 4) {
                        enemyPositions[i][0] += 3;
                    }
                    if (inputDir == 3) {
                        enemyPositions[i][0] -= 3;
                    }
                    addShellSlot(i);
                } else if ((!finishing) && (invulnTimer <= 0) && (!dead)) {
                    health--;
                    musicTracks[5].play();
                    if (health < 0) {
                        if (lives > 0) {
                            lives--;
                        } else {
                            gameOver = true;
                        }
                        dead = true;
                        musicTracks[4].play();
                        health = 0;
                        return;
                    }
                    invulnTimer = 40;
                }
            }
            checkShotsHitEnemy(i);
            // Level edges send enemies back: below x 0 they turn right, at 1024 - 16 = 1008 or
            // beyond they turn left.
            if (enemyPositions[i][0] < 0) {
                enemyDirs[i] = 4;
            }
            if (enemyPositions[i][0] >= levelPixelWidth - 16) {
                enemyDirs[i] = 3;
            }
        }
    }

    /**
     * Tests one enemy against both hero shots with a 16 x 16 box (lower half for a stopped shell).
     * A hit turns the enemy into its defeated pose, starts its bounce, uses up the shot and scores
     * 10.
     */
    private void checkShotsHitEnemy(int slot) {
        if (shotCount <= 0) {
            return;
        }
        for (int i = 0; i < shotPositions.length; i++) {
            if ((shotPositions[i][0] != -1) && (rectsOverlap(enemyPositions[slot][0], enemyPositions[slot][1] + (enemyTypes[slot] == 13 ? 8 : 0), enemyPositions[slot][0] + 16, enemyPositions[slot][1] + 16, shotPositions[i][0], shotPositions[i][1], shotPositions[i][0] + projectileImage.getWidth(), shotPositions[i][1] + projectileImage.getHeight()))) {
                musicTracks[2].play();
                switch (enemyTypes[slot]) {
                    case 10:
                        enemyTypes[slot] = 16;
                        break;
                    case 11:
                        enemyTypes[slot] = 17;
                        break;
                    case 13:
                        enemyTypes[slot] = 17;
                        break;
                    case 14:
                        enemyTypes[slot] = 17;
                        break;
                    case 15:
                        enemyTypes[slot] = 18;
                        break;
                }
                addBounce(slot);
                removeShot(i);
                score += 10;
            }
        }
    }

    /**
     * Enemy indices of kicked shells, up to 5. checkEnemyHitShell tests every enemy against these.
     */
    private void addShellSlot(int slot) {
        for (int i = 0; i < shellSlots.length; i++) {
            if (shellSlots[i] == -1) {
                shellSlots[i] = slot;
                shellSlotCount++;
                return;
            }
        }
    }

    /**
     * Called when a kicked shell is stomped to a stop.
     */
    private void removeShellSlot(int slot) {
        for (int i = 0; i < shellSlots.length; i++) {
            if (shellSlots[i] == slot) {
                shellSlots[i] = -1;
                shellSlotCount--;
                return;
            }
        }
    }

    /**
     * Lets kicked shells knock out other enemies. Kicked shells (14) and type 12 are not tested,
     * so a shell never hits itself. The shell's box is its lower band, y + 8 to y + 16.
     */
    private void checkEnemyHitShell(int slot) {
        if ((shellSlotCount == 0) || (enemyTypes[slot] == 12) || (enemyTypes[slot] == 14)) {
            return;
        }
        for (int i = 0; i < shellSlots.length; i++) {
            if ((shellSlots[i] == -1) || (!rectsOverlap(enemyPositions[slot][0], enemyPositions[slot][1] + (enemyTypes[slot] == 13 ? 8 : 0), enemyPositions[slot][0] + 16, enemyPositions[slot][1] + 16, enemyPositions[shellSlots[i]][0], enemyPositions[shellSlots[i]][1] + 8, enemyPositions[shellSlots[i]][0] + 16, enemyPositions[shellSlots[i]][1] + 16))) {
                continue;
            }
            switch (enemyTypes[slot]) {
                case 10:
                    enemyTypes[slot] = 16;
                    score += 10;
                    break;
                case 11:
                    enemyTypes[slot] = 17;
                    score += 10;
                    break;
                case 13:
                    enemyTypes[slot] = 17;
                    score += 10;
                    break;
                case 14:
                    enemyTypes[slot] = 17;
                    score += 10;
                    break;
                case 15:
                    enemyTypes[slot] = 18;
                    score += 10;
                    break;
            }
            addBounce(slot);
        }
    }

    /**
     * With -1, counts each stun timer down once per drawn frame and keeps stunned set while any
     * timer is still running.
     */
    private void updateStuns(int slot) {
        if (slot == -1) {
            stunned = false;
            for (int i = 0; i < stunSlots.length; i++) {
                if (stunTimers[i] > 0) {
                    stunTimers[i]--;
                    stunned = true;
                } else {
                    enemyTypes[stunSlots[i]] = -1;
                    stunSlots[i] = -1;
                }
            }
        } else {
            stunned = true;
            for (int i = 0; i < stunSlots.length; i++) {
                if (stunSlots[i] == -1) {
                    stunSlots[i] = slot;
                    stunTimers[i] = 20;
                }
            }
        }
    }

    /**
     * Knocks out enemies touching a bumped block. The enemy box is 16 px tall and inclusive, so an
     * enemy standing on the block, with y = block y - 13, reaches 3 px into the block's box and is
     * hit.
     */
    private void hitEnemiesAt(int x, int y) {
        for (int i = 0; i < enemyTypes.length; i++) {
            if ((enemyTypes[i] == -1) || (!rectsOverlap(enemyPositions[i][0], enemyPositions[i][1] + (enemyTypes[i] == 13 ? 8 : 0), enemyPositions[i][0] + 16, enemyPositions[i][1] + 16, x, y, x + 16, y + 16))) {
                continue;
            }
            switch (enemyTypes[i]) {
                case 10:
                    enemyTypes[i] = 16;
                    break;
                case 11:
                    enemyTypes[i] = 17;
                    break;
                case 13:
                    enemyTypes[i] = 17;
                    break;
                case 14:
                    enemyTypes[i] = 17;
                    break;
                case 15:
                    enemyTypes[i] = 18;
                    break;
            }
            addBounce(i);
            score += 10;
        }
    }

    /**
     * Finds the hit block by its stored position. 33 gives a nut, 39 a coin per hit, and anything
     * else (36) breaks. Each path also knocks out enemies standing on the block.
     */
    private void hitBlockAt(int col, int row) {
        for (int i = 0; i < itemPositions.length; i++) {
            if ((itemPositions[i][0] == (col << tileShift)) && (itemPositions[i][1] == (row << tileShift))) {
                // Block 33 becomes the used block 29 on the first bump and releases a rising nut.
                if (itemTypes[i] == 33) {
                    levelMap[row][col] = 29;
                    bumpIndex = i;
                    bumpType = 1;
                    hitEnemiesAt(itemPositions[i][0], itemPositions[i][1]);
                    if (itemTypes[i] == 33) {
                        nutRiseTimer = 8;
                        effectX = (col << tileShift);
                        effectY = (row << tileShift);
                        effectType = 1;
                        drawVisibleTiles();
                    }
                    return;
                }
                // A coin block gives a coin on each of its 5 hits and becomes the used tile 29 on
                // the last. The buffer is redrawn only then, when its look changes.
                if (itemTypes[i] == 39) {
                    itemHits[i]--;
                    if (itemHits[i] < 1) {
                        levelMap[row][col] = 29;
                        drawVisibleTiles();
                    }
                    bumpIndex = i;
                    bumpType = 2;
                    hitEnemiesAt(itemPositions[i][0], itemPositions[i][1]);
                    coinRiseTimer = 4;
                    effectX = (col << tileShift);
                    effectY = (row << tileShift);
                    effectType = 1;
                    coinCount++;
                    musicTracks[1].play();
                    score += 10;
                    if (coinCount >= 40) {
                        lives++;
                        coinCount = 0;
                    }
                    return;
                }
                // Breakable block: cleared from the map and the item list, then the buffer is
                // redrawn and fragments spawned.
                levelMap[row][col] = 0;
                hitEnemiesAt(itemPositions[i][0], itemPositions[i][1]);
                itemPositions[i][0] = -1;
                itemPositions[i][1] = -1;
                itemTypes[i] = -1;
                drawVisibleTiles();
                spawnExplosion(col, row);
                return;
            }
        }
    }

    /**
     * Fills the whole buffer at level start: the sky colour, two background copies at x 0 and 176,
     * and map columns 0 to endColumn - 1 at buffer x = col * 16. Spawn tiles 35 and 38 are left
     * empty, since enemies draw themselves.
     */
    private void drawStartColumns() {
        if (level > 6) {
            bgHeight = 85;
        } else {
            bgHeight = 120;
        }
        levelGraphics.setColor(0x349DE1);
        levelGraphics.fillRect(0, 0, levelWidth, playHeight);
        drawImage(levelGraphics, backgroundImage, 0, playHeight - bgHeight, 0);
        drawImage(levelGraphics, backgroundImage, 176, playHeight - bgHeight, 0);
        for (int col = 0; col < endColumn; col++) {
            for (int row = 0; row < visibleRows; row++) {
                if (levelMap[row][col] == 0) {
                    continue;
                }
                if ((levelMap[row][col] == 35) || (levelMap[row][col] == 38)) {
                    continue;
                }
                // Objects-sheet codes: 41-44 map to sheet tiles 0-3, and 48-55 to tiles 4-11 in a
                // 4-wide grid, so code 48 lands at {0, 16}.
                if ((levelMap[row][col] >= tileAnimAStart) && (levelMap[row][col] <= tileAnimAEnd)) {
                    drawSprite(levelGraphics, objectsImage, getTileRect(levelMap[row][col] - tileAnimAStart), col << tileShift, row << tileShift, 0);
                } else if ((levelMap[row][col] >= tileAnimBStart) && (levelMap[row][col] <= tileAnimBEnd)) {
                    drawSprite(levelGraphics, objectsImage, getAltTileRect(levelMap[row][col] - tileAnimAEnd), col << tileShift, row << tileShift, 0);
                } else {
                    drawSprite(levelGraphics, tilesImage, getTileRect(levelMap[row][col]), col << tileShift, row << tileShift, 0);
                }
            }
        }
    }

    /**
     * Moves both background copies one tile after the buffer has shifted. With sec true (buffer
     * moved left) it clears the new right column, slides both copies left and wraps them, then
     * redraws copy B clipped to that column. With sec false it does the mirror on the left column
     * with copy A.
     */
    private void scrollBackground(boolean sec) {
        if (level > 6) {
            bgHeight = 85;
        } else {
            bgHeight = 120;
        }
        levelGraphics.setColor(0x349DE1);
        if (sec) {
            levelGraphics.setClip(levelWidth - tileSize, 0, tileSize, playHeight);
            levelGraphics.fillRect(levelWidth - tileSize, 0, tileSize, playHeight);
            bgOffsetB -= tileSize;
            if (bgOffsetB < levelWidth - 176) {
                bgOffsetB = levelWidth - tileSize;
            }
            bgOffsetA -= tileSize;
            if (bgOffsetA < -176) {
                bgOffsetA = -tileSize;
            }
            drawImage(levelGraphics, backgroundImage, bgOffsetB, playHeight - bgHeight, 0);
        } else {
            levelGraphics.setClip(0, 0, tileSize, playHeight);
            levelGraphics.fillRect(0, 0, tileSize, playHeight);
            bgOffsetA += tileSize;
            if (bgOffsetA > 0) {
                bgOffsetA = -160;
            }
            bgOffsetB += tileSize;
            if (bgOffsetB > levelWidth) {
                bgOffsetB = levelWidth - 176 + tileSize;
            }
            drawImage(levelGraphics, backgroundImage, bgOffsetA, playHeight - bgHeight, 0);
        }
        levelGraphics.setClip(0, 0, levelWidth, playHeight);
    }

    /**
     * Rebuilds the whole buffer from firstColumn after the map changes under it: a coin taken, a
     * block used or broken. Three background copies starting at bgOffsetA cover the width. The
     * local copy leaves the field itself untouched.
     */
    private void drawVisibleTiles() {
        int bgOffsetA = this.bgOffsetA;
        levelGraphics.setColor(0x349DE1);
        levelGraphics.fillRect(0, 0, levelWidth, playHeight);
        levelGraphics.drawImage(backgroundImage, bgOffsetA, playHeight - bgHeight, 0);
        bgOffsetA += backgroundImage.getWidth();
        levelGraphics.drawImage(backgroundImage, bgOffsetA, playHeight - bgHeight, 0);
        bgOffsetA += backgroundImage.getWidth();
        levelGraphics.drawImage(backgroundImage, bgOffsetA, playHeight - bgHeight, 0);
        for (int col = firstColumn; col < endColumn; col++) {
            for (int row = 0; row < visibleRows; row++) {
                if (levelMap[row][col] == 0) {
                    continue;
                }
                if ((levelMap[row][col] == 35) || (levelMap[row][col] == 38)) {
                    continue;
                }
                if ((levelMap[row][col] >= tileAnimAStart) && (levelMap[row][col] <= tileAnimAEnd)) {
                    drawSprite(levelGraphics, objectsImage, getTileRect(levelMap[row][col] - tileAnimAStart), col - firstColumn << tileShift, row << tileShift, 0);
                } else if ((levelMap[row][col] >= tileAnimBStart) && (levelMap[row][col] <= tileAnimBEnd)) {
                    drawSprite(levelGraphics, objectsImage, getAltTileRect(levelMap[row][col] - tileAnimAEnd), col - firstColumn << tileShift, row << tileShift, 0);
                } else if ((levelMap[row][col] >= tileHouseStart) && (levelMap[row][col] <= tileHouseEnd)) {
                    drawSprite(levelGraphics, houseImage, getTileRect(levelMap[row][col] - tileHouseStart), col - firstColumn << tileShift, row << tileShift, 0);
                } else {
                    drawSprite(levelGraphics, tilesImage, getTileRect(levelMap[row][col]), col - firstColumn << tileShift, row << tileShift, 0);
                }
            }
        }
    }

    /**
     * Scrolls by moving scrollOffset within the buffer, up to 32 going right or down to 0 going
     * left, with cameraX and the clouds moved by the same amount. At a limit, extendLevelRight or
     * extendLevelLeft shifts the buffer a tile and sets the offset back to 16. Example: from
     * offset 0 it takes 16 frames to reach 32, then a new column enters every 8 frames.
     */
    private void scrollCamera() {
        if (scrollDir == 4) {
            if (scrollOffset < 32) {
                scrollOffset += scrollSpeed;
                cameraX += scrollSpeed;
                for (int i = 0; i < 3; i++) {
                    cloudX[i] -= scrollSpeed;
                }
            }
            extendLevelRight();
        }
        if (scrollDir == 3) {
            if (scrollOffset > 0) {
                scrollOffset -= scrollSpeed;
                cameraX -= scrollSpeed;
                for (int i = 0; i < 3; i++) {
                    cloudX[i] += scrollSpeed;
                }
            }
            extendLevelLeft();
        }
    }

    /**
     * Shifts the buffer 16 px left by drawing it onto itself, then scrolls the background. Map
     * column endColumn is drawn into the freed last column at x = (15 + 1) * 16 = 256, and both
     * column bounds advance. At the map's end (endColumn 64, firstColumn 47) it stops; the offset
     * stays 32 and the camera rests at 47 * 16 + 32 = 784 = 1024 - 240.
     */
    private void extendLevelRight() {
        if ((scrollOffset < 32) || (endColumn >= levelMap[0].length)) {
            return;
        }
        drawImage(levelGraphics, levelImage, -tileSize, 0, 0);
        scrollBackground(true);
        for (int row = 0; row < visibleRows; row++) {
            if ((levelMap[row][endColumn] == 0) || (levelMap[row][endColumn] == 35) || (levelMap[row][endColumn] == 38)) {
                continue;
            }
            if ((levelMap[row][endColumn] >= tileAnimAStart) && (levelMap[row][endColumn] <= tileAnimAEnd)) {
                drawSprite(levelGraphics, objectsImage, getTileRect(levelMap[row][endColumn] - tileAnimAStart), visibleColumns + 1 << tileShift, row << tileShift, 0);
            } else if ((levelMap[row][endColumn] >= tileAnimBStart) && (levelMap[row][endColumn] <= tileAnimBEnd)) {
                drawSprite(levelGraphics, objectsImage, getAltTileRect(levelMap[row][endColumn] - tileAnimAEnd), visibleColumns + 1 << tileShift, row << tileShift, 0);
            } else if ((levelMap[row][endColumn] >= tileHouseStart) && (levelMap[row][endColumn] <= tileHouseEnd)) {
                drawSprite(levelGraphics, houseImage, getTileRect(levelMap[row][endColumn] - tileHouseStart), visibleColumns + 1 << tileShift, row << tileShift, 0);
            } else {
                drawSprite(levelGraphics, tilesImage, getTileRect(levelMap[row][endColumn]), visibleColumns + 1 << tileShift, row << tileShift, 0);
            }
        }
        firstColumn++;
        endColumn++;
        scrollOffset = tileSize;
    }

    /**
     * Mirror of extendLevelRight. When the offset reaches 0 and columns remain to the left, the
     * buffer moves one tile right and the offset returns to 16.
     */
    private void extendLevelLeft() {
        if ((scrollOffset > 0) || (firstColumn <= 0)) {
            return;
        }
        drawLeftColumn();
        firstColumn--;
        endColumn--;
        scrollOffset = tileSize;
    }

    /**
     * Shifts the buffer 16 px right through columnImage, copying buffer column x to x + 16 from
     * the rightmost (240) down to 0, so each column is read before it is overwritten. The
     * background is then updated, and map column firstColumn - 1 is drawn at x 0, bottom row
     * first.
     */
    private void drawLeftColumn() {
        for (int xColumn = -screenWidth; xColumn <= 0; xColumn += tileSize) {
            drawImage(columnGraphics, levelImage, xColumn, 0, 0);
            drawImage(levelGraphics, columnImage, -xColumn + tileSize, 0, 0);
        }
        scrollBackground(false);
        for (int row = visibleRows - 1; row >= 0; row--) {
            if ((levelMap[row][firstColumn - 1] == 0) || (levelMap[row][firstColumn - 1] == 35) || (levelMap[row][firstColumn - 1] == 38)) {
                continue;
            }
            if ((levelMap[row][firstColumn - 1] >= tileAnimAStart) && (levelMap[row][firstColumn - 1] <= tileAnimAEnd)) {
                drawSprite(levelGraphics, objectsImage, getTileRect(levelMap[row][firstColumn - 1] - tileAnimAStart), 0, row << tileShift, 0);
            } else if ((levelMap[row][firstColumn - 1] >= tileAnimBStart) && (levelMap[row][firstColumn - 1] <= tileAnimBEnd)) {
                drawSprite(levelGraphics, objectsImage, getAltTileRect(levelMap[row][firstColumn - 1] - tileAnimAEnd), 0, row << tileShift, 0);
            } else if ((levelMap[row][firstColumn - 1] >= tileHouseStart) && (levelMap[row][firstColumn - 1] <= tileHouseEnd)) {
                drawSprite(levelGraphics, houseImage, getTileRect(levelMap[row][firstColumn - 1] - tileHouseStart), 0, row << tileShift, 0);
            } else {
                drawSprite(levelGraphics, tilesImage, getTileRect(levelMap[row][firstColumn - 1]), 0, row << tileShift, 0);
            }
        }
    }

    /**
     * Source rectangle of a tile in an 8-wide grid of 16 px tiles: the low 3 bits give the column
     * and the rest the row. Tile 34: row 34 >> 3 = 4, column 2, giving {32, 64, 16, 16}.
     */
    private static int[] getTileRect(int tileIndex) {
        return new int[]{tileIndex - (tileIndex >> sheetColsShift << sheetColsShift) << tileShift, tileIndex >> sheetColsShift << tileShift, tileSize, tileSize};
    }

    /**
     * Same lookup for a sheet 4 tiles wide.
     */
    private static int[] getAltTileRect(int tileIndex) {
        return new int[]{tileIndex - (tileIndex >> 2 << 2) << tileShift, tileIndex >> 2 << tileShift, tileSize, tileSize};
    }

    /**
     * Reads /lev<lvl>.map into a new map as 13 rows of 64 bytes, row by row, one byte per tile
     * code.
     */
    private void loadLevel(int lvl) {
        InputStream inputStream = getClass().getResourceAsStream("/lev" + lvl + ".map");
        levelMap = new byte[levelHeightTiles][levelLengthTiles];
        try {
            for (int j = 0; j < levelMap.length; j++) {
                inputStream.read(levelMap[j], 0, levelLengthTiles);
            }
            inputStream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets up all per-instance state. It then loads the persisted settings and scores, the splash
     * and menu images and the sounds, and only then starts the render thread, because the first
     * frames run the splash, which plays track 0. A saved game adds the continue entry to the
     * menu.
     */
    public GameCanvas() {
        onLift = false;
        onDrop = false;
        effectType = -1;
        nutCount = 0;
        bossWidth = 40;
        bossHeight = 16;
        bossX = screenWidth;
        bossY = playHeight - bossHeight - tileSize;
        bossDir = 3;
        bossVertDir = 0;
        bossPause = 0;
        bossLives = 5;
        bossHitCooldown = 5;
        bossCooldown = 0;
        shotX = -100;
        shotY = -100;
        shotDir = 3;
        bossDefeated = false;
        bossActive = false;
        bossLimitY = screenHeight >> 1;
        bossBlinkCounter = 0;
        bossWalkCounter = 0;
        shellSlots = new int[]{-1, -1, -1, -1, -1};
        shellSlotCount = 0;
        stunSlots = new int[]{-1, -1, -1, -1, -1};
        stunTimers = new int[]{0, 0, 0, 0, 0};
        stunned = false;
        scrollSpeed = 2;
        scrollOffset = 0;
        firstColumn = 0;
        endColumn = visibleColumns + 2;
        scrollDir = 0;
        bgOffsetA = 0;
        bgOffsetB = 176;
        inputDir = 0;
        heroFacing = 4;
        shotPositions = new int[][]{{-1, -1}, {-1, -1}};
        shotDirs = new int[]{0, 0};
        shotStates = new int[]{2, 2};
        shotFrames = new int[]{2, 2};
        shotTimers = new int[]{0, 0};
        shotCount = 0;
        firstLoad = true;
        heroScreenX = 0;
        heroY = groundY;
        heroWorldX = 0;
        cameraX = 0;
        bossSpawned = false;
        animCounter = 0;
        invulnTimer = 0;
        invulnFrame = 0;
        fallSpeed = 0;
        dead = false;
        jumpCounter = 0;
        jumpStep = 4;
        fallTimer = 2;
        secondTick = 0;
        frameCounter = 0;
        cloudX = new int[3];
        cloudTicks = new int[3];
        cloudY = new int[3];
        showTitle = false;
        titleTimer = 30;
        victoryTimer = 30;
        menuCatTimer = 4;
        menuCatX = 0;
        menuCatDir = 4;
        menuCatPattern = new int[]{0, 1, 2, 1};
        menuCatIndex = 0;
        scrollHint = 0;
        menuScroll = 0;
        cameraY = -80 - (playHeight - screenHeight);
        cameraYAlt = -80 - (playHeight - screenHeight);
        cameraBase = playHeight - screenHeight;
        messageText = "";
        nameBuffer = new StringBuffer("");
        charGroup = -1;
        charStep = -1;
        lastKeyTime = Long.MIN_VALUE;
        nameDisplay = new StringBuffer();
        firstNameFrame = true;
        nameDirty = false;
        highScoreRank = -1;
        splashLogo = null;
        gameLogo = null;
        splashImage = null;
        setFullScreenMode(true);
        loadTexts();
        loadSettings();
        loadScores();
        loadLogos();
        loadMenuImages();
        initStripes();
        loadSounds();
        new Thread(this).start();
        if (recordExists("Game")) {
            menuCount = 7;
        }
    }

    /**
     * Render loop: one repaint, waited for with serviceRepaints, then a 5 ms sleep. The game
     * advances one step per paint, so its speed depends on how long each frame takes.
     */
    public final void run() {
        while (!Midlet.destroyed) {
            repaint();
            serviceRepaints();
            try {
                Thread.yield();
                Thread.sleep(5);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    protected final void showNotify() {
        super.showNotify();
    }

    /**
     * Leaving the screen during play swaps in the menu images, marks the game paused (gameState 2)
     * and selects continue, so selectMenuItem can resume the game in memory. Music stops in every
     * state.
     */
    protected final void hideNotify() {
        super.hideNotify();
        if (screenState == 1) {
            unloadImages();
            loadMenuImages();
            gameState = 2;
            screenState = 2;
            menuCount = 7;
            menuIndex = 7;
            loadTexts();
        }
        MusicPlayer.stopCurrent();
    }

    /**
     * Key handling only sets state for the next frame. Name entry takes every key first, then
     * nothing passes while input is locked. Up and the jump keys start a jump only when the hero
     * stands in the game; fire throws in the game and activates menu items elsewhere.
     */
    protected final void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        if (handleNameKey(keyCode)) {
            return;
        }
        if (inputLocked) {
            return;
        }
        if ((keyCode == KEY_NUM2) || (keyCode == keyUp)) {
            if (screenState == 4) {
                if (menuScroll > 0) {
                    menuScroll--;
                }
                scrollHint = 1;
            }
            
            // inputDir is set outside the game as well, since processPendingKey reads it for menu
            // navigation.
            inputDir = 1;
            if(heroState == 0 && screenState == 1){
                if (dead) {
                    return;
                }
                // Jumping leaves any lift or drop, so normal gravity handling resumes.
                onLift = false;
                onDrop = false;
                heroState = 1;
                showJumpFrame = true;
            }
        } else if ((keyCode == KEY_NUM8) || (keyCode == keyDown)) {
            if (screenState == 4) {
                if (menuScroll + visibleItems < texts.length) {
                    menuScroll++;
                }
                scrollHint = 2;
            }
            inputDir = 2;
        } else if ((keyCode == KEY_NUM4) || (keyCode == keyLeft)) {
            inputDir = 3;
            if (dead) {
                return;
            }
            scrollDir = 3;
            heroFacing = 3;
        } else if (keyCode == KEY_NUM1) {
            inputDir = 3;
            if (dead) {
                return;
            }
            if (heroState == 0) {
                onLift = false;
                onDrop = false;
                heroState = 1;
            }
            heroFacing = 3;
            scrollDir = 3;
        } else if (keyCode == KEY_NUM3) {
            inputDir = 4;
            if (dead) {
                return;
            }
            if (heroState == 0) {
                onLift = false;
                onDrop = false;
                heroState = 1;
            }
            heroFacing = 4;
            scrollDir = 4;
        } else if ((keyCode == KEY_NUM6) || (keyCode == keyRight)) {
            inputDir = 4;
            if (dead) {
                return;
            }
            scrollDir = 4;
            heroFacing = 4;
        } else if ((keyCode == KEY_NUM5) || (keyCode == keyFire)) {
            if (screenState == 1) {
                if (dead) {
                    return;
                }
                throwShot();
            }            
            selectMenuItem();
        } else if (keyCode == keySoftRight) {
            handleBackKey();
        } else if (keyCode == keySoftLeft) {
            if (screenState == 3) {
                MusicPlayer.toggle();
            }
            if (screenState == 2) {
                selectMenuItem();
            }
        }
        // Menu navigation applies only outside the game and name entry.
        if (screenState == 1) {
            return;
        }
        if (screenState == 7) {
            return;
        }
        processPendingKey();
    }

    /**
     * Only a powered hero (health 1) throws. The shot takes the first free of two slots at the
     * hero's world position and flies the way the hero faces.
     */
    private void throwShot() {
        if (health != 1) {
            return;
        }
        int slot = 0;
        while (slot < shotPositions.length) {
            if (shotPositions[slot][0] == -1) {
                musicTracks[6].play();
                shotPositions[slot][0] = heroScreenX + cameraX;
                shotPositions[slot][1] = heroY;
                shotDirs[slot] = heroFacing;
                shotCount++;
                return;
            }
            slot++;
        }
    }

    /**
     * Each shot falls or bounces, then moves 3 px a frame. It is removed when blocked, when a
     * right-moving one nears the screen edge, or when it hits the boss.
     */
    private void updateShots() {
        if (gameState != 0) {
            return;
        }
        if (shotCount < 1) {
            return;
        }
        for (int i = 0; i < shotPositions.length; i++) {
            if (shotPositions[i][0] != -1) {
                updateShotFall(i);
                updateShotTimer(i);
                if (shotDirs[i] == 4) {
                    // A shot ends on tiles 32/33/29/36 or at the screen edge.
                    if (shotCanMoveRight(shotPositions[i][0], shotPositions[i][1])) {
                        shotPositions[i][0] += 3;
                        if (shotPositions[i][0] >= cameraX + screenWidth - projectileImage.getWidth()) {
                            removeShot(i);
                        }
                    } else {
                        removeShot(i);
                    }
                }
                if (shotDirs[i] == 3) {
                    if (shotCanMoveLeft(shotPositions[i][0], shotPositions[i][1])) {
                        shotPositions[i][0] -= 3;
                    } else {
                        removeShot(i);
                    }
                }
                checkShotHitsBoss(shotPositions[i], i);
            }
        }
    }

    /**
     * Frees a shot slot and resets its state, so the next throw starts out falling.
     */
    private void removeShot(int slot) {
        shotPositions[slot][0] = -1;
        shotPositions[slot][1] = -1;
        shotDirs[slot] = -1;
        shotStates[slot] = 2;
        shotCount--;
    }

    /**
     * True if the shot may move left. It probes the tile under the shot's left edge at its top row
     * and 8 px lower. Above the top or below the map counts as open, and the left screen edge
     * stops the shot.
     */
    private boolean shotCanMoveLeft(int x, int y) {
        int col = x / tileSize;
        int row = y / tileSize;
        if (y <= 0) {
            return true;
        }
        if (x < cameraX + 1) {
            return false;
        }
        if (row >= levelHeightTiles) {
            return true;
        }
        if ((levelMap[row][col] == 32) || (levelMap[row][col] == 33) || (levelMap[row][col] == 29) || (levelMap[row][col] == 36)) {
            return false;
        }
        if (y < screenHeight - projectileImage.getHeight() - 2) {
            row = (y + 8) / tileSize;
            if (row >= levelHeightTiles) {
                return true;
            }
            if ((levelMap[row][col] == 32) || (levelMap[row][col] == 33) || (levelMap[row][col] == 29) || (levelMap[row][col] == 36)) {
                return false;
            }
        } else {
            return true;
        }
        return true;
    }

    /**
     * Right-hand version, probing x + 8. An index outside the map counts as open.
     */
    private boolean shotCanMoveRight(int x, int y) {
        int col = (x + 8) / tileSize;
        int row = y / tileSize;
        if (y <= 0) {
            return true;
        }
        if (x > cameraX + screenWidth - 10) {
            return false;
        }
        if (row >= levelHeightTiles) {
            return true;
        }
        try {
            if ((levelMap[row][col] == 32) || (levelMap[row][col] == 33) || (levelMap[row][col] == 29) || (levelMap[row][col] == 36)) {
                return false;
            }
            if (y < screenHeight - projectileImage.getHeight() - 2) {
                row = (y + 8) / tileSize;
                if (row >= levelHeightTiles) {
                    return true;
                }
                if ((levelMap[row][col] == 32) || (levelMap[row][col] == 33) || (levelMap[row][col] == 29) || (levelMap[row][col] == 36)) {
                    return false;
                }
                return true;
            }
            return true;
        } catch (Exception ex) {
            return true;
        }
    }

    /**
     * True if nothing solid lies 10 px below the shot's top at its left edge and at x + 8. Unlike
     * the wall probes, this set includes 39 and 96. Near the playfield bottom it is always free,
     * so the shot drops out.
     */
    private boolean shotCanFall(int x, int y) {
        int col = x / tileSize;
        int row = (y + 10) / tileSize;
        if (y <= 0) {
            return true;
        }
        if (y >= playHeight - projectileImage.getHeight() - 3) {
            return true;
        }
        if (x > cameraX + screenWidth - 10) {
            return false;
        }
        if ((levelMap[row][col] == 32) || (levelMap[row][col] == 33)
                || (levelMap[row][col] == 29) || (levelMap[row][col] == 36)
                || (levelMap[row][col] == 39) || (levelMap[row][col] == tileSolidOther)) {
            return false;
        }
        col = (x + 8) / tileSize;
        row = (y + 10) / tileSize;
        if (row >= levelHeightTiles) {
            return true;
        }
        if ((levelMap[row][col] == 32) || (levelMap[row][col] == 33)
                || (levelMap[row][col] == 29) || (levelMap[row][col] == 36)
                || (levelMap[row][col] == 39) || (levelMap[row][col] == tileSolidOther)) {
            return false;
        }
        return true;
    }

    /**
     * Landing turns the shot into a bounce (state 1). Otherwise it falls 2 px a frame and is
     * removed below the playfield.
     */
    private void updateShotFall(int slot) {
        if (shotStates[slot] == 1) {
            return;
        }
        if (!shotCanFall(shotPositions[slot][0], shotPositions[slot][1])) {
            shotFrames[slot] = 2;
            shotStates[slot] = 1;
        } else {
            shotStates[slot] = 2;
            shotPositions[slot][1] += 2;
            if (shotPositions[slot][1] >= playHeight) {
                removeShot(slot);
            }
        }
    }

    /**
     * Bounce: three frames rising 2 px each (6 px), then the timer resets and the shot falls
     * again, so shots hop along the ground.
     */
    private void updateShotTimer(int slot) {
        if (shotStates[slot] != 1) {
            return;
        }
        if (shotTimers[slot] < 3) {
            shotTimers[slot]++;
        } else {
            shotTimers[slot] = 0;
            shotStates[slot] = 2;
        }
        if (shotStates[slot] == 1) {
            shotPositions[slot][1] -= 2;
        }
    }

    /**
     * Converts each shot from world x to screen x.
     */
    private void drawShots(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (shotCount < 1) {
            return;
        }
        for (int i = 0; i < shotPositions.length; i++) {
            if (shotPositions[i][0] == -1) {
                continue;
            }
            drawImage(g, projectileImage, shotPositions[i][0] - cameraX, shotPositions[i][1] + cameraY, 0);
        }
    }

    /**
     * Back key. In the game it locks input, stops music and swaps to menu images. At game over it
     * ends the countdown at once; in a running game it returns to the menu with continue selected.
     * Settings are saved before falling through to the shared return to the menu.
     */
    private void handleBackKey() {
        inputDir = 0;
        switch (screenState) {
            case 1:
                inputLocked = true;
                MusicPlayer.stopCurrent();
                unloadImages();
                loadMenuImages();
                if (gameState == 3) {
                    gameOverTimer = 0;
                    updateGameOver();
                    return;
                }
                if (gameState == 2) {
                    gameState = 0;
                    return;
                }
                loadTexts();
                screenState = 2;
                menuCount = 7;
                menuIndex = 7;
                return;
            case 3:
                saveSettings();
            case 6:
                screenState = 2;
                break;
            case 4:
                screenState = 2;
                return;
            case 5:
                screenState = 2;
                return;
        }
    }

    /**
     * Acts on the selected entry outside the game. New game starts level 1 and exit destroys the
     * MIDlet. Continue either loads the saved game (when nothing has been played yet this session)
     * or resumes the game in memory by reloading its images.
     */
    private void selectMenuItem() {
        if (screenState == 7) {
            return;
        }
        if (screenState == 1) {
            return;
        }
        switch (menuIndex) {
            case 1:
                MusicPlayer.stopCurrent();                
                startLevel(MODE_NEW);                
                inputLocked = true;     
                screenState = 1;
                texts = null;
                System.gc();
                if(gameState == 2){
                    gameState = 0;
                    return;
                }
                break;
            case 2:
                screenState = 3;
                return;
            case 3:
                screenState = 6;
                return;
            case 4:
                screenState = 4;
                return;
            case 5:
                screenState = 5;
                return;
            case 6:
                MusicPlayer.stopCurrent();      
                Midlet.instance.destroyApp(true);
                return;
            case 7:
                texts = null;
                System.gc();
                if (firstLoad) {                    
                    startLevel(MODE_LOAD);
                    inputLocked = true;                
                } else {
                    inputLocked = true;
                    unloadMenuImages();
                    loadLevelImages();
                    showTitle = true;                
                }  
                screenState = 1;
                if(gameState == 2){
                    gameState = 0;
                }
                break;
        }
    }

    /**
     * Resets per-level state and loads the map for the mode. MODE_NEW starts a fresh run unless
     * finishing; then level has already advanced and score, lives and coins carry over. MODE_RETRY
     * restores the backed-up map, and MODE_LOAD reads the saved run and its level. The scans that
     * build items, enemies and coins must follow the map load or restore.
     */
    private void startLevel(int mode) {
        unloadMenuImages();
        resetBoss();
        heroFacing = 4;
        victoryTimer = 30;
        invulnTimer = 0;
        bossSpawned = false;
        hasLifts = false;
        jumpCounter = 0;
        jumpStep = 4;
        inputDir = 0;
        heroState = 0;
        highScoreRank = -1;
        gameState = 0;
        inputLocked = false;
        heroScreenX = 0;
        heroY = groundY;
        scrollOffset = 0;
        firstColumn = 0;
        endColumn = visibleColumns + 2;
        itemCount = 0;
        scrollDir = 0;
        cameraX = 0;
        fallTimer = 10;
        bgOffsetA = 0;
        bgOffsetB = 176;
        clearSlots();        
        if (mode == MODE_NEW) {
            if (!finishing) {
                score = 0;
                coinCount = 0;
                lives = 10;
                health = 0;
                level = 1;
                deleteGameRecord();
                unloadImages();
                loadLevelImages();
                firstLoad = false;
            }
            // Levels 4, 7 and 10 start a new background range in loadLevelImages, and level 10
            // adds the house sheet, so images are reloaded there.
            if ((level == 10) || (level == 4) || (level == 7)) {
                unloadImages();
                loadLevelImages();
            }
            loadLevel(level);
            swapLevelBackup(false);
            musicTracks[3].play();
        } else if (mode == MODE_RETRY) {
            swapLevelBackup(true);
            loadLevelImages();
            musicTracks[3].play();
        } else if (mode == MODE_LOAD) {
            loadGame();
            unloadImages();
            loadLevelImages();
            loadLevel(level);
            swapLevelBackup(false);
            firstLoad = false;
        }
        drawStartColumns();
        loadItems();
        loadEnemies();
        collectCoinTiles();
        // clearSlots emptied the nut slots above, so the count restarts with them.
        nutCount = 0;
        dead = false;
        stunned = false;
        timeLeft =  200;
        finishing = false;
        showTitle = true;
        // Clouds start off screen to the left at random heights, so drawClouds brings them in
        // later.
        for (int i = 0; i < 3; i++) {
            cloudX[i] = -100;
            cloudTicks[i] = 0;
            cloudY[i] = randomInt(0, 100);
        }
    }
    
    private void clearSlots(){
        for (int i = 0; i < nutTypes.length; i++) {
            nutTypes[i] = -1;
        }
        for (int i = 0; i < shellSlots.length; i++) {
            shellSlots[i] = -1;
        }
        shellSlotCount = 0;
    }

    /**
     * Menu side of key handling. Up or down on the main menu starts the slide and locks input
     * until it ends; left or right on settings toggles sound.
     */
    private void processPendingKey() {
        if ((screenState == 1) || transitioning) {
            return;
        }
        switch (inputDir) {
            case 1:
                if (screenState == 2) {
                    transitioning = true;
                    inputLocked = true;
                }
                return;
            case 2:
                if (screenState == 2) {
                    transitioning = true;
                    inputLocked = true;
                }
                return;
            case 3:
            case 4:
                if (screenState == 3) {
                    MusicPlayer.toggle();
                    inputDir = 0;
                }
                return;
        }
    }

    /**
     * Slides the current label out: transitionStep doubles each frame up to 256, and the label
     * moves that far down for up and up for down. Once the step passes 240 the selection changes
     * with wraparound and input unlocks; drawMenu shows the new label from the next frame.
     */
    private void drawMenuTransition(int idx, Graphics g) {
        if (!transitioning) {
            return;
        }
        g.setColor(0x4EFB04);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (transitionStep > screenWidth) {
            inputLocked = false;
            transitionStep = 1;
            switch (inputDir) {
                case 1:
                    if (menuIndex > 1) {
                        menuIndex--;
                    } else {
                        menuIndex = menuCount;
                    }
                    break;
                case 2:
                    if (menuIndex < menuCount) {
                        menuIndex++;
                    } else {
                        menuIndex = 1;
                    }
                    break;
            }
            inputDir = 0;
            transitioning = false;
        }
        if (inputDir == 1) {
            transitionStep <<= 1;
            transitionDir = transitionStep;
        } else if (inputDir == 2) {
            transitionStep <<= 1;
            transitionDir = -transitionStep;
        }
        switch (idx) {
            case 1:
                drawText("НОВАЯ ИГРА", blackFont, g, halfScreenWidth, ((screenHeight) / 2) + transitionDir, 17);
                break;
            case 2:
                drawText("НАСТРОЙКИ", blackFont, g, halfScreenWidth, ((screenHeight) / 2) + transitionDir, 17);
                break;
            case 3:
                drawText("РЕКОРДЫ", blackFont, g, halfScreenWidth, ((screenHeight) / 2) + transitionDir, 17);
                break;
            case 4:
                drawText("ПОМОЩЬ", blackFont, g, halfScreenWidth, ((screenHeight) / 2) + transitionDir, 17);
                break;
            case 5:
                drawText("ОБ ИГРЕ", blackFont, g, halfScreenWidth, ((screenHeight) / 2) + transitionDir, 17);
                break;
            case 6:
                drawText("ВЫХОД", blackFont, g, halfScreenWidth, ((screenHeight) / 2) + transitionDir, 17);
                break;
            case 7:
                drawText("ПРОДОЛЖИТЬ", blackFont, g, halfScreenWidth, ((screenHeight) / 2) + transitionDir, 17);
                break;
        }
        drawBackgroundStripes(g);
        drawMenuCat(g);
        drawText("Ок", blackFont, g, 0, screenHeight - 35, 0);
    }

    /**
     * Releasing any key stops scrolling. In the game inputDir is cleared unless it holds up, and
     * on the help screen the scroll hint ends.
     */
    protected final void keyReleased(int keyCode) {
        super.keyReleased(keyCode);
        scrollDir = 0;
        if ((screenState == 1) && (inputDir != 1)) {
            inputDir = 0;
        }        
        if (screenState == 4) {
            scrollHint = 0;
        }
    }

    protected final void keyRepeated(int keyCode) {
        super.keyRepeated(keyCode);
    }

    protected final void paint(Graphics g) {
        renderGame(g);
    }

    /**
     * Level end: once the hero's world x passes 1024 - 120 = 904 while standing, input locks and
     * the hero walks right. After it leaves the screen the level advances, the seconds left are
     * added to score, the run is saved and the next level starts. Level 10 ends through the boss
     * instead.
     */
    private void checkLevelEnd() {
        if (level == 10) {
            return;
        }
        if ((heroScreenX + cameraX + halfScreenWidth > levelPixelWidth) && (heroState == 0)) {
            inputLocked = true;
            finishing = true;
            inputDir = 4;
            if (heroScreenX > screenWidth) {
                level++;
                score += timeLeft;
                saveGame();
                startLevel(MODE_NEW);
            }
        }
    }

    /**
     * True if a blocking tile lies 1 px past the hero's right edge, at its top row or its foot row
     * (y + 12). With standing true it also collects any coin it touches there.
     */
    private boolean isBlockedRight(int screenX, int y, boolean standing) {
        int footCol, footRow;
        int worldX = cameraX + screenX;
        int col = (worldX + heroWidth + 1) / tileSize;
        int row = y / tileSize;
        // The bottom edge of the play area and the right end of the level count as open.
        if (y + heroHeight + 1 >= playHeight) {
            return false;
        }
        if (worldX >= levelPixelWidth - (heroWidth + 1)) {
            return false;
        }
        if ((heroY < 0) && (standing)) {
            return false;
        }
        if ((levelMap[row][col] == 32) || (levelMap[row][col] == 33)
                || (levelMap[row][col] == 29) || (levelMap[row][col] == 36)
                || (levelMap[row][col] == 39)) {
            return true;
        }
        if (standing) {
            collectCoinAt(col, row);
        }
        footRow = (y + heroHeight - 1) / tileSize;
        footCol = (worldX + heroWidth + 1) / tileSize;
        if ((levelMap[footRow][footCol] == 32) || (levelMap[footRow][footCol] == 33)
                || (levelMap[footRow][footCol] == 29) || (levelMap[footRow][footCol] == 36)
                || (levelMap[footRow][footCol] == 39)) {
            return true;
        }
        if (standing) {
            collectCoinAt(footCol, footRow);
        }
        return false;
    }

    /**
     * Mirror of isBlockedRight, checking 2 px left of the hero.
     */
    private boolean isBlockedLeft(int screenX, int y, boolean standing) {
        int footCol, footRow;
        int worldX = cameraX + screenX;
        int col = (worldX - 2) / tileSize;
        int row = y / tileSize;
        if (y + heroHeight + 1 >= playHeight) {
            return false;
        }
        if (worldX < 0) {
            return false;
        }
        if ((heroY < 0) && (standing)) {
            return false;
        }
        if ((levelMap[row][col] == 32) || (levelMap[row][col] == 33)
                || (levelMap[row][col] == 29) || (levelMap[row][col] == 36)
                || (levelMap[row][col] == 39)) {
            return true;
        }
        if (standing) {
            collectCoinAt(col, row);
        }
        footRow = (y + heroHeight - 1) / tileSize;
        footCol = (worldX - 2) / tileSize;
        if ((levelMap[footRow][footCol] == 32) || (levelMap[footRow][footCol] == 33)
                || (levelMap[footRow][footCol] == 29) || (levelMap[footRow][footCol] == 36)
                || (levelMap[footRow][footCol] == 39)) {
            return true;
        }
        if (standing) {
            collectCoinAt(footCol, footRow);
        }
        return false;
    }

    /**
     * Collects the coin at a tile: clears it from map and list, scores 10, counts toward a life at
     * 40, and redraws the buffer.
     */
    private void collectCoinAt(int col, int row) {
        if (levelMap[row][col] == 34) {
            for (int i = 0; i < coinPositions.length; i++) {
                if ((coinPositions[i][0] == (col << tileShift)) && (coinPositions[i][1] == (row << tileShift))) {
                    levelMap[row][col] = 0;
                    coinPositions[i][0] = -1;
                    coinPositions[i][1] = -1;
                    coinCount++;
                    musicTracks[1].play();
                    score += 10;
                    if (coinCount >= 40) {
                        lives++;
                        coinCount = 0;
                    }
                    drawVisibleTiles();
                }
            }
        }
    }

    /**
     * True if the tiles 2 px above the hero at both edges are open; a shell stomp bounces the hero
     * only then.
     */
    private boolean hasHeadroom() {
        int row = (heroY - 2) / tileSize;
        int col = (heroWorldX + heroWidth - 1) / tileSize;
        if ((levelMap[row][col] == 32) || (levelMap[row][col] == 33)
                || (levelMap[row][col] == 29) || (levelMap[row][col] == 36)
                || (levelMap[row][col] == 39)) {
            return false;
        }
        row = (heroY - 2) / tileSize;
        col = heroWorldX / tileSize;
        if ((levelMap[row][col] == 32) || (levelMap[row][col] == 33)
                || (levelMap[row][col] == 29) || (levelMap[row][col] == 36)
                || (levelMap[row][col] == 39)) {
            return false;
        }
        return true;
    }

    // Checks the tiles above the hero's head; a solid one ends the jump and gets hit.
    private boolean checkHeadBump() {
        heroWorldX = cameraX + heroScreenX;
        int row = (heroY - 2) / tileSize;
        int col = (heroWorldX + heroWidth - 1) / tileSize;
        // Above the playfield there is no tile to hit.
        if (heroY < 0) {
            return false;
        }
        if ((levelMap[row][col] == 32) || (levelMap[row][col] == 33)
                || (levelMap[row][col] == 29) || (levelMap[row][col] == 36)
                || (levelMap[row][col] == 39)) {
            heroState = 2;
            jumpCounter = 0;
            jumpStep = 4;
            // Only bonus and breakable blocks react to the hit; 29 and 32 just end the jump. The
            // right edge is tested before the left.
            if ((levelMap[row][col] == 33) || (levelMap[row][col] == 36) || (levelMap[row][col] == 39)) {
                hitBlockAt(col, row);
            }
            return true;
        }
        collectCoinAt(col, row);
        int leftRow = (heroY - 2) / tileSize;
        int leftCol = heroWorldX / tileSize;
        if ((levelMap[leftRow][leftCol] == 32) || (levelMap[leftRow][leftCol] == 33)
                || (levelMap[leftRow][leftCol] == 29) || (levelMap[leftRow][leftCol] == 36)
                || (levelMap[leftRow][leftCol] == 39)) {
            heroState = 2;
            jumpCounter = 0;
            jumpStep = 4;
            if ((levelMap[leftRow][leftCol] == 33) || (levelMap[leftRow][leftCol] == 36) || (levelMap[leftRow][leftCol] == 39)) {
                hitBlockAt(leftCol, leftRow);
            }
            return true;
        }
        collectCoinAt(leftCol, leftRow);
        return false;
    }

    /**
     * True if ground lies under a box with its top at y. It probes the row at y + 13 under the
     * left and right edges. Tile 96 counts here, so the hero can stand on it. With standing true,
     * coins met on the way are collected.
     */
    private boolean hasGroundBelow(int screenX, int y, boolean standing) {
        if (standing) {
            // During the walk-off the hero keeps ground once past x 224, so it can leave the
            // screen.
            if ((finishing) && (heroScreenX > screenWidth - 16)) {
                return true;
            }
        }
        if (screenX >= levelPixelWidth - (heroWidth + 1)) {
            return false;
        }
        int worldX = cameraX + screenX;
        int nextY = (y + heroHeight) / tileSize;
        int col = (worldX + heroWidth - 1) / tileSize;
        if (y + heroHeight >= playHeight) {
            return false;
        }
        // Left of the level, only the column under the right edge is tested.
        if (worldX < 0) {
            if ((levelMap[nextY][col] == 32) || (levelMap[nextY][col] == 33)
                    || (levelMap[nextY][col] == 29) || (levelMap[nextY][col] == 36)
                    || (levelMap[nextY][col] == 39) || (levelMap[nextY][col] == tileSolidOther)) {
                return true;
            } else {
                return false;
            }
        } else {
            col = worldX / tileSize;
        }
        // At the right end of the level, only the column under the left edge is tested.
        if (worldX >= levelPixelWidth - (heroWidth + 1)) {
            if ((levelMap[nextY][col] == 32) || (levelMap[nextY][col] == 33)
                    || (levelMap[nextY][col] == 29) || (levelMap[nextY][col] == 36)
                    || (levelMap[nextY][col] == 39) || (levelMap[nextY][col] == tileSolidOther)) {
                return true;
            } else {
                return false;
            }
        }
        if ((heroY < 0) && (standing)) {
            return false;
        }
        if ((levelMap[nextY][col] == 32) || (levelMap[nextY][col] == 33)
                || (levelMap[nextY][col] == 29) || (levelMap[nextY][col] == 36)
                || (levelMap[nextY][col] == 39) || (levelMap[nextY][col] == tileSolidOther)) {
            return true;
        }
        if (standing) {
            collectCoinAt(col, nextY);
        }
        nextY = (y + heroHeight) / tileSize;
        col = (worldX + heroWidth - 1) / tileSize;
        if ((levelMap[nextY][col] == 32) || (levelMap[nextY][col] == 33)
                || (levelMap[nextY][col] == 29) || (levelMap[nextY][col] == 36)
                || (levelMap[nextY][col] == 39) || (levelMap[nextY][col] == tileSolidOther)) {
            return true;
        }
        if (standing) {
            collectCoinAt(col, nextY);
        }
        return false;
    }

    /**
     * Moves the hero for the held direction. Right: walk until mid-screen, then scroll until the
     * camera reaches 784, then walk to the right edge; that last stage spawns the boss on level
     * 10. Left mirrors this, except that with the boss present the hero walks on screen.
     */
    private void updateHorizontal() {
        if (dead) {
            return;
        }
        switch (inputDir) {
            case 3:
                if (((heroScreenX > screenWidth / 2) && (!isBlockedLeft(heroScreenX, heroY, true))) || bossSpawned) {
                    if (heroScreenX > 0) {
                        heroScreenX -= scrollSpeed;
                    }
                    animCounter++;
                    return;
                }
                if ((cameraX > 0) && (!isBlockedLeft(heroScreenX, heroY, true))) {
                    scrollCamera();
                    animCounter++;
                    return;
                }
                if ((heroScreenX >= 2) && (!isBlockedLeft(heroScreenX, heroY, true))) {
                    heroScreenX -= scrollSpeed;
                    animCounter++;
                }
                break;
            case 4:
                if ((heroScreenX < screenWidth / 2) && (!isBlockedRight(heroScreenX, heroY, true))) {
                    heroScreenX += scrollSpeed;
                    animCounter++;
                } else if ((cameraX < levelPixelWidth - screenWidth) && (!isBlockedRight(heroScreenX, heroY, true))) {
                    scrollCamera();
                    animCounter++;
                } else if ((heroScreenX <= screenWidth - 2 - heroWidth) && (!isBlockedRight(heroScreenX, heroY, true))) {
                    heroScreenX += scrollSpeed;
                    animCounter++;
                    if ((level == 10) && (!bossSpawned)) {
                        bossSpawned = true;
                        bossActive = true;
                        // The boss level frees the enemy and cloud sheets before loading the boss
                        // sheet.
                        unloadBossImages();
                        bossImage = loadImage("/boss.png");
                    }
                }
                // During the walk-off an extra 1 px per frame keeps the hero moving past the
                // screen edge.
                if (finishing) {
                    animCounter++;
                    heroScreenX++;
                    return;
                }
                break;
        }
    }

    /**
     * Death animation: with fallTimer 10 the hero rises 2 px for 10 frames, then drops 3 px a
     * frame. Past y 340 the game ends, or the level restarts from the backup.
     */
    private void updateDeathFall() {
        if (fallTimer > 0) {
            heroY -= 2;
        } else {
            heroY += 3;
            if (heroY > screenHeight + 20) {
                if (gameOver) {                    
                    gameState = 3;
                } else {
                    startLevel(MODE_RETRY);
                    inputLocked = false;
                }
            }
        }
        fallTimer--;
    }

    /**
     * Walk cycle while moving on the ground: counter 0-2 frame 2, 3-4 frame 1, 5-6 frame 0, then
     * reset. Health picks the powered sheet and heroFacing the mirrored one. The take-off frame
     * shows for two frames 3 px lower; jumping or falling uses frame 3.
     */
    private void drawHero(Graphics g) {
        if ((invulnTimer > 0) && (tickInvulnerable())) {
            return;
        }
        if (((inputDir == 3) || (inputDir == 4)) && (heroState == 0)) {
            if (animCounter <=  2) {
                drawSprite(g, heroFacing == 4 ? (health == 0 ? heroImage : heroPoweredImage) : (health == 0 ? heroLeftImage : heroPoweredLeftImage), heroFrames[2], heroScreenX, heroY + cameraYAlt, 0);
            }
            if ((animCounter > 2) && (animCounter <= 4)) {
                drawSprite(g, heroFacing == 4 ? (health == 0 ? heroImage : heroPoweredImage) : (health == 0 ? heroLeftImage : heroPoweredLeftImage), heroFrames[1], heroScreenX, heroY + cameraYAlt, 0);
            }
            if (animCounter > 4) {
                drawSprite(g, heroFacing == 4 ? (health == 0 ? heroImage : heroPoweredImage) : (health == 0 ? heroLeftImage : heroPoweredLeftImage), heroFrames[0], heroScreenX, heroY + cameraYAlt, 0);
            }
            if (animCounter > 5) {
                animCounter = 0;
                return;
            }
        } else if (showJumpFrame) {
            if(animCounter < 2){
                drawSprite(g, heroFacing == 4 ? (health == 0 ? heroImage : heroPoweredImage) : (health == 0 ? heroLeftImage : heroPoweredLeftImage), heroFrames[4], heroScreenX, heroY + 3 +cameraYAlt, 0);
                animCounter++;
            }else{
                showJumpFrame = false;
                animCounter = 0;
            }
            
        } else if (heroState == 0) {
            drawSprite(g, heroFacing == 4 ? (health == 0 ? heroImage : heroPoweredImage) : (health == 0 ? heroLeftImage : heroPoweredLeftImage), heroFrames[1], heroScreenX, heroY + cameraYAlt, 0);
        } else {
            drawSprite(g, heroFacing == 4 ? (health == 0 ? heroImage : heroPoweredImage) : (health == 0 ? heroLeftImage : heroPoweredLeftImage), heroFrames[3], heroScreenX, heroY + cameraYAlt, 0);
        }
    }

    /**
     * Hurt blink: returns true (hide) on the first two of every five frames. invulnTimer drops
     * only on shown frames, so a value of 40 lasts about 67 frames.
     */
    private boolean tickInvulnerable() {
        if (dead) {
            return false;
        }
        if (invulnTimer <= 0) {
            return false;
        }
        if (invulnFrame < 2) {
            invulnFrame++;
            return true;
        }
        invulnFrame++;
        if (invulnFrame > 4) {
            invulnFrame = 0;
        }
        invulnTimer--;
        return false;        
    }

    /**
     * Order matters: horizontal move, then gravity, then jump, then drawing at the final position.
     */
    private void updateAndDrawHero(Graphics g) {
        if (gameState != 0) {
            return;
        }        
        updateHorizontal();
        updateVertical();
        updateJump();
        drawHero(g);
    }

    /**
     * Gravity: the fall speed is fallSpeed / 2 px, with fallSpeed capped at 13, so at most 6
     * px per tick.
     */
    private void updateVertical() {
        if (dead) {
            return;
        }
        if ((heroState == 1) || (heroY > playHeight + heroHeight + 1)) {
            return;
        }
        if (onLift) {
            checkLiftHit();
            return;
        }
        if (onDrop) {
            checkDropHit();
        }
        // Landing snaps the feet to the tile top. From heroY 170 with dy 6: 170 + 6 + 13 = 189,
        // rounded down to 176, minus 13 gives 163.
        int dy = fallSpeed >> 1;
        if (hasGroundBelow(heroScreenX, heroY + dy, true)) {
            fallSpeed = 2;
            if (heroState != 0) {
                heroY = heroY + dy + heroHeight;
                heroY = heroY - (heroY % tileSize);
                heroY = heroY - heroHeight;
            }
            heroState = 0;
            // Camera adjust, only while cameraY is above 32 and the hero is below cameraBase +
            // 160.
            if ((cameraY > -80 - (playHeight - screenHeight)) && (cameraBase + (screenHeight >> 1) < heroY)) {
                cameraY--;
                cameraYAlt--;
                cameraBase++;
            }
        } else {
            heroState = 2;
            heroY += dy;
            if (fallSpeed < heroHeight) {
                fallSpeed++;
            }
            checkLiftHit();
            checkDropHit();
        }
        // Feet below 208 - 13 - 1 = 194 mean a fall into a pit: a life is lost (or the game ends
        // at 0) and the hero dies.
        if (heroY > playHeight - heroHeight - 1) {
            inputDir = 0;
            if (lives > 0) {
                lives--;
            } else {
                gameOver = true;
            }
            dead = true;
            musicTracks[4].play();
            health = 0;
        }
    }

    /**
     * Enemy gravity: the same snapping as the hero, with heroHeight as the enemy height and no
     * speed cap. An enemy falling past 208 is removed.
     */
    private void updateEnemyFall(int slot, boolean changeState) {
        int dy = enemyFallSpeeds[slot] >> 1;
        if (hasGroundBelow(enemyPositions[slot][0] - cameraX, enemyPositions[slot][1] + dy, changeState)) {
            enemyFallSpeeds[slot] = 2;
            enemyPositions[slot][1] = enemyPositions[slot][1] + dy + heroHeight;
            enemyPositions[slot][1] = enemyPositions[slot][1] - (enemyPositions[slot][1] % tileSize);
            enemyPositions[slot][1] = enemyPositions[slot][1] - heroHeight;
        } else {
            enemyPositions[slot][1] += dy;
            enemyFallSpeeds[slot]++;
            if (enemyPositions[slot][1] >= playHeight) {
                enemyTypes[slot] = -1;
            }
        }
    }

    /**
     * Nut gravity. The ground probe uses the current y, and the snap runs only when the nut is not
     * already on a tile boundary.
     */
    private void updateNutFall(int slot, boolean changeState) {
        int dy = nutFallSpeeds[slot] >> 1;
        if (hasGroundBelow(nutPositions[slot][0] - cameraX, nutPositions[slot][1], changeState)) {
            nutFallSpeeds[slot] = 2;
            if (nutPositions[slot][1] % tileSize > 0) {
                nutPositions[slot][1] = nutPositions[slot][1] + dy + heroHeight;
                nutPositions[slot][1] = nutPositions[slot][1] - (nutPositions[slot][1] % tileSize);
                nutPositions[slot][1] = nutPositions[slot][1] - heroHeight;
            }
        } else {
            nutPositions[slot][1] += dy;
            nutFallSpeeds[slot]++;
        }
    }

    /**
     * Jump: 20 frames rising 4 px for frames 1-10, 2 px for 11-15 and 1 px for 16-20, 40 + 10 + 5
     * = 55 px, then falling. A head bump ends it early.
     */
    private void updateJump() {
        if (dead) {
            return;
        }
        if (heroState != 1) {
            return;
        }
        if (checkHeadBump()) {
            return;
        }
        if (jumpCounter < 20) {
            jumpCounter++;
            updateJumpSpeed();
        } else {
            jumpCounter = 0;
            jumpStep = 4;
            heroState = 2;
        }
        if (heroState == 1) {
            heroY -= jumpStep;
        }
    }

    /**
     * Steps the rise per frame down after 10 and after 15 frames.
     */
    private void updateJumpSpeed() {
        if (jumpCounter > 10) {
            jumpStep = 2;
        }
        if (jumpCounter > 15) {
            jumpStep = 1;
        }
    }

    /**
     * The death animation runs only while the game is neither paused nor over.
     */
    private void updateDeath() {
        if (gameState != 0) {
            return;
        }
        updateDeathFall();
    }

    /**
     * One game frame. It updates the timer and death, draws the buffer, then updates and draws
     * lifts, drops, hero, nuts, block effects, enemies, shots, clouds and boss in that order,
     * which is also the back-to-front draw order. Level end, game-over text, panel and HUD come
     * last so they sit on top. Other screens go through the menu transition and drawScreenByState.
     */
    private void renderGame(Graphics g) {
        if ((screenState == 1) || (screenState == 8)) {
            if (gameState == 2) {
                return;
            }
            if (drawVictoryScreen(g)) {
                return;
            }
            updateTimer();
            if (dead) {
                if (!finishing) {
                    updateDeath();
                }
            }
            g.setColor(0x349DE1);
            g.fillRect(0, 0, screenWidth, screenHeight);            
            drawImage(g, levelImage, -scrollOffset, 0 + cameraY, 0);
            updateLifts();
            drawLifts(g);
            updateDrops();
            drawDrops(g);
            updateAndDrawHero(g);
            updateNuts();
            drawRisingNut(g);
            drawRisingCoin(g);
            drawNuts(g);
            drawExplosions(g);
            drawBlockBump(g);
            updateAndDrawEnemies(g);
            updateShots();
            drawShots(g);
            drawClouds(g);
            updateAndDrawBoss(g);
            checkLevelEnd();
            drawGameEnded(g);
            drawNisPanel(g);
            g.setColor(0xFFFFFF);
            g.setFont(smallFont);
            drawImage(g, lifeIcon, 0, 0, 0);
            drawText("" + lives, blackFont, g, 26, 22, 36);
            drawText("" + coinCount, blackFont, g, 70, 22, 36);
            drawImage(g, clockImage, screenWidth, 0, 24);
            drawText("" + timeLeft, blackFont, g, screenWidth - 5, 22, 40);
            // Input unlocks after six frames while the hero is alive and not walking off. This
            // ends the lock set when a game is started from the menu.
            frameCounter++;
            if ((frameCounter > 6) && (!dead) && (!finishing)) {
                frameCounter = 0;
                inputLocked = false;
            }
            drawTitle(g);
            return;
        }
        drawMenuTransition(menuIndex, g);
        drawScreenByState(g);
    }

    /**
     * Anchor 36 is Graphics.BOTTOM | LEFT, so the panel's bottom sits on the screen's bottom.
     */
    private static void drawNisPanel(Graphics g) {
        g.drawImage(nisPanelImage, 0, screenHeight, 36);
    }

    /**
     * Each cloud drifts 1 px left every 6 frames. Once fully off the left edge, it has a 1 in 301
     * chance per frame to reappear at the right at a random height from 0 to 100.
     */
    private final void drawClouds(Graphics g) {
        for (int i = 0; i < 3; i++) {
            if (cloudTicks[i] < 5) {
                cloudTicks[i]++;
            } else {
                cloudTicks[i] = 0;
                cloudX[i]--;
            }
            if ((cloudX[i] + cloudFrames[i][2] < 0) && (randomInt(0, 300) == 3)) {
                cloudX[i] = screenWidth;
                cloudY[i] = randomInt(0, 100);
            }
            drawSprite(g, objectsImage, cloudFrames[i], cloudX[i], cloudY[i], 0);
        }
    }

    /**
     * Shows the level title while showTitle is set. The timer runs every frame; when it goes below
     * 0 it hides the title and reloads 20.
     */
    private void drawTitle(Graphics g) {
        if (showTitle) {
            g.setColor(0);
            drawText("Уровень " + level, whiteFont, g, halfScreenWidth, (screenHeight >> 1), 17);
        }
        if (titleTimer < 0) {
            titleTimer = 20;
            showTitle = false;
        }
        titleTimer--;
    }

    /**
     * Ticks once per real second. At 0 the hero dies. A life is taken only if input was unlocked,
     * and input is then locked, so the ticks during the death animation take no more.
     */
    private void updateTimer() {
        if (gameState != 0) {
            return;
        }
        if (System.currentTimeMillis() - secondTick >= 1000) {
            secondTick = System.currentTimeMillis();
            if (timeLeft <= 0) {
                if (lives > 0) {
                    if (!inputLocked) {
                        lives--;
                    }
                } else {
                    gameOver = true;
                }
                inputLocked = true;
                dead = true;
                musicTracks[4].play();
                health = 0;
                return;
            }
            timeLeft--;
        }
    }

    /**
     * Shows the game-over text for gameOverTimer frames.
     */
    private void drawGameEnded(Graphics g) {
        if (gameState != 3) {
            return;
        }
        g.setColor(0);
        drawText("ИГРА ОКОНЧЕНА", whiteFont, g, halfScreenWidth, ((screenWidth) / 2), 17);
        gameOverTimer--;
        updateGameOver();
    }

    /**
     * When the countdown ends, menu images come back and the score is inserted; the player goes to
     * name entry if it ranked, else to the main menu. The saved run is deleted and the continue
     * entry removed.
     */
    private void updateGameOver() {
        if (gameOverTimer < 1) {
            loadMenuImages();
            insertHighScore();
            if (highScoreRank >= 0) {
                screenState = 7;
                menuIndex = 3;
            } else {
                screenState = 2;
                menuIndex = 1;
            }
            gameState = 0;
            inputLocked = false;
            gameOverTimer = 40;
            gameOver = false;
            deleteGameRecord();
            menuCount = 6;
            loadTexts();
        }
    }

    /**
     * While screenState is 8, shows the victory text for victoryTimer frames and returns true so
     * no game frame runs. It then goes to name entry or the menu, as game over does.
     */
    private boolean drawVictoryScreen(Graphics g) {
        if (screenState != 8) {
            return false;
        }
        g.setColor(0);
        drawText("ПОБЕДА", whiteFont, g, halfScreenWidth, ((screenHeight) / 2), 17);
        if (victoryTimer > 0) {
            victoryTimer--;
        } else {
            unloadImages();
            loadMenuImages();
            insertHighScore();
            if (highScoreRank >= 0) {
                screenState = 7;
            } else {
                screenState = 2;
            }
            menuIndex = 1;
            menuCount = 6;
            loadTexts();
        }
        return true;
    }

    private void drawScreenByState(Graphics g) {
        if (screenState == 0) {
            updateSplash();
            drawSplash(g);
            return;
        }
        if (screenState == 2) {
            drawMenu(menuIndex, g);
            return;
        }
        if (screenState == 3) {
            drawSettings(g);
            return;
        }
        if (screenState == 4) {
            drawHelp(g);
            return;
        }
        if (screenState == 5) {
            drawAbout(g);
            return;
        }
        if (screenState == 6) {
            drawScoreTable(g);
            return;
        }
        if (screenState == 7) {
            drawNameEntry(g);
        }
    }

    /**
     * One random stripe frame per 16 px column: 240 / 16 = 15, plus one for any remainder.
     */
    private void initStripes() {
        int numStripes = screenWidth / 16;
        if (screenWidth % 16 != 0) {
            numStripes++;
        }
        stripePattern = new int[numStripes];
        for (int i = 0; i < numStripes; i++) {
            stripePattern[i] = randomInt(0, 2);
        }
    }

    /**
     * Bamboo along the top and bottom of menu screens; frame 1 sits 1 px higher.
     */
    private void drawBackgroundStripes(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int dy = 0;
        for (int i = 0; i < stripePattern.length; i++) {            
            dy = stripePattern[i] == 1 ? -1 : 0;
            drawSprite(g, bambukImage, stripeFrames[stripePattern[i]], i * 16, dy, 0);
            drawSprite(g, bambukImage, stripeFrames[stripePattern[i]], i * 16, screenHeight - 12 + dy, 0);
        }
        g.setColor(0x2B00);
    }

    /**
     * Every 5 frames the cat steps 2 px and advances through frames 0, 1, 2, 1. It turns around
     * outside x 0 to 227.
     */
    private void drawMenuCat(Graphics g) {
        if (menuCatTimer < 0) {
            menuCatTimer = 4;
            menuCatX += menuCatDir == 4 ? 2 : -2;
            if ((menuCatX > screenWidth - 13) || (menuCatX < 0)) {
                menuCatDir = menuCatDir == 3 ? 4 : 3;
            }
            menuCatIndex++;
            if (menuCatIndex > 3) {
                menuCatIndex = 0;
            }
        }
        drawSprite(g, menuCatDir == 3 ? catLeftImage : catImage, catFrames[menuCatPattern[menuCatIndex]], menuCatX, screenHeight - 12 - 13, 0);
        menuCatTimer--;
    }

    /**
     * Draws the selected label. It is skipped during the slide, which draws the label itself.
     * Reaching here unlocks input.
     */
    private void drawMenu(int idx, Graphics g) {
        if (transitioning) {
            return;
        }
        g.setColor(0x4EFB04);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawBackgroundStripes(g);
        drawMenuCat(g);
        switch (idx) {
            case 1:
                drawText("НОВАЯ ИГРА", blackFont, g, halfScreenWidth, (screenHeight / 2), 17);
                break;
            case 2:
                drawText("НАСТРОЙКИ", blackFont, g, halfScreenWidth, (screenHeight / 2), 17);
                break;
            case 3:
                drawText("РЕКОРДЫ", blackFont, g, halfScreenWidth, (screenHeight / 2), 17);
                break;
            case 4:
                drawText("ПОМОЩЬ", blackFont, g, halfScreenWidth, (screenHeight / 2), 17);
                break;
            case 5:
                drawText("ОБ ИГРЕ", blackFont, g, halfScreenWidth, (screenHeight / 2), 17);
                break;
            case 6:
                drawText("ВЫХОД", blackFont, g, halfScreenWidth, (screenHeight / 2), 17);
                break;
            case 7:
                drawText("ПРОДОЛЖИТЬ", blackFont, g, halfScreenWidth, (screenHeight / 2), 17);
                break;
        }
        drawText("Ок", blackFont, g, 0, screenHeight - 35, 0);
        inputLocked = false;
    }

    /**
     * Eight rows 30 px apart from y 42: name on the left, score on the right, dots between.
     */
    private void drawScoreTable(Graphics g) {
        String scoreLine = null;
        g.setColor(0x4EFB04);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawBackgroundStripes(g);
        g.setFont(smallFont);
        drawText("РЕКОРДЫ", blackFont, g, halfScreenWidth, 10, 17);
        for (int i = 0; i < highScoreNames.length; i++) {
            drawText("" + highScoreNames[i], blackFont, g, 10, 30 * i + 42, 20);
            scoreLine = String.valueOf(highScores[i]);
            int spaceWidth = screenWidth - blackFont.stringWidth(highScoreNames[i]) - blackFont.stringWidth(scoreLine);
            drawDots(blackFont.stringWidth(highScoreNames[i])+5, 30 * i + 43, spaceWidth-15, g);
            drawText("" + highScores[i], blackFont, g, screenWidth - 10, 30 * i + 42, 24);
        }
        drawBottomRight("Назад", g);
    }

    /**
     * One dot every 7 px across [x, x + w - 2). The counter starts at 7 and drops each pixel, so
     * with x 40 dots fall at 47, 54, 61 and so on.
     */
    private static void drawDots(int x, int y, int w, Graphics g) {
        int count = 7;        
        for (int i = x; i < x+w-2; i++) {
            if (count <= 0) {
                drawText(".", blackFont, g, i, y, 0);
                count = 7;
            }
            count--;
        }
    }

    private void drawSettings(Graphics g) {
        g.setColor(0x4EFB04);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawBackgroundStripes(g);
        drawText("НАСТРОЙКИ", blackFont, g, halfScreenWidth, 10, 17);
        drawText("ЗВУК", blackFont, g, halfScreenWidth - 20, screenHeight / 2, 17);
        if (MusicPlayer.isEnabled()) {
            drawText("ВКЛ.", blackFont, g, halfScreenWidth + 40, screenHeight / 2, 17);
        } else {
            drawText("ВЫКЛ.", blackFont, g, halfScreenWidth + 40, screenHeight / 2, 17);
        }
        drawText("Изменить", blackFont, g, 0, screenHeight - 30, 0);
        drawBottomRight("Назад", g);
    }

    /**
     * Reads the text resource: an unsigned short count, then that many strings in DataInput's
     * modified UTF-8 format.
     */
    private void loadTexts() {
        InputStream inputStream = getClass().getResourceAsStream("/texts.str");
        DataInputStream is = new DataInputStream(inputStream);
        int len;
        try {
            len = is.readUnsignedShort();
            texts = new String[len];
            for (int s = 0; s < len; s++) {
                texts[s] = is.readUTF();
            }
            is.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A pending scroll hint moves the window one more line within bounds and is then cleared.
     * Lines are 13 px apart from y 40. The arrows show when more lines lie above or below; anchor
     * 65 centres them horizontally in drawSprite.
     */
    private void drawHelp(Graphics g) {           
        if ((scrollHint == 1) && (menuScroll > 0)) {
            menuScroll--;
            scrollHint = 0;
        } else if ((scrollHint == 2) && (menuScroll + visibleItems < texts.length)) {
            menuScroll++;
            scrollHint = 0;
        }
        g.setColor(0x4EFB04);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawBackgroundStripes(g);
        g.setFont(smallFont);
        int index = 0;
        for (int i = menuScroll; (i < menuScroll + visibleItems) && (i < texts.length); i++) {
            drawText(texts[i], blackFont, g, halfScreenWidth - 5, 40 + (13 * index), 17);
            index++;
        }
        if (menuScroll > 0) {
            drawSprite(g, arrowsImage, scrollArrowFrames[0], halfScreenWidth, 10, 65);
        }
        if (menuScroll + visibleItems < texts.length) {
            drawSprite(g, arrowsImage, scrollArrowFrames[1], halfScreenWidth, screenHeight - 20, 65);
        }
        drawText("ПОМОЩЬ", blackFont, g, halfScreenWidth, 20, 17);
        drawBottomRight("Назад", g);
    }

    /**
     * Static credits screen with a back label.
     */
    private void drawAbout(Graphics g) {
        g.setColor(0x4EFB04);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawBackgroundStripes(g);
        drawText("ОБ ИГРЕ", blackFont, g, halfScreenWidth, 10, 17);
        drawText("Разработчик:", blackFont, g, halfScreenWidth, screenHeight / 2 - 60, 33);
        drawText("Example Works", blackFont, g, halfScreenWidth, screenHeight / 2 - 20, 33);
        drawText("www.exampleworks.example", blackFont, g, halfScreenWidth, screenHeight / 2 + 20, 33);
        drawText("(c) ООО \"Экзампл Воркс\"", blackFont, g, halfScreenWidth, screenHeight / 2 + 60, 33);
        drawText("2007", blackFont, g, halfScreenWidth, screenHeight / 2 + 80, 33);
        drawBottomRight("Назад", g);
    }

    /**
     * Softkey labels 30 px above the bottom; anchors 20 and 24 are TOP | LEFT and TOP | RIGHT.
     */
    private static void drawBottomLeft(String text, Graphics g) {
        drawText(text, blackFont, g, 0, screenHeight - 30, 20);
    }

    private static void drawBottomRight(String text, Graphics g) {
        drawText(text, blackFont, g, screenWidth - 5, screenHeight - 30, 24);
    }

    /**
     * Overload that always uses blackFont.
     */
    private static void drawText(String text, Graphics g, int x, int y, int alignment) {
        blackFont.drawString(g, text, x, y, alignment);
    }

    private static void drawText(String text, BitmapFont font, Graphics g, int x, int y, int alignment) {
        font.drawString(g, text, x, y, alignment);
    }
    /**
     * Name entry uses multi-tap. nameBuffer holds committed letters (at most 8), charGroup the key
     * whose letters are cycling (-1 for none), charStep the letter within it, and lastKeyTime the
     * last press.
     */
    private final StringBuffer nameBuffer;
    private static final String[] charGroups;
    private int charGroup;
    private int charStep;
    private long lastKeyTime;

    /**
     * Consumes every key while a name is entered. Done saves the name at highScoreRank and shows
     * the table; clear deletes the last letter. Keys 2-9 cycle through their letters: the same key
     * again advances and wraps, while another key commits the pending letter first. Pressing 2
     * twice leaves B pending until it is committed.
     */
    private boolean handleNameKey(int keyCode) {
        if (screenState == 7) {            
            if (keyCode == keySoftLeft || keyCode == keyFire) {
                highScoreNames[highScoreRank] = nameBuffer.toString();
                nameBuffer.setLength(0);
                saveScores();
                screenState = 6;
                inputDir = 0;
            } else if (keyCode == keySoftRight || keyCode == keyClear) {
                if (nameBuffer.length() > 0) {
                    nameBuffer.deleteCharAt(nameBuffer.length() - 1);
                }
            }
            if (nameBuffer.length() < 8) {
                if (keyCode >= KEY_NUM2 && keyCode <= KEY_NUM9) {
                    int group = 0;
                    int nChars = 0;
                    if (charGroup == -1) {
                        group = keyCode - KEY_NUM0;
                        nChars = charGroups[group].length();
                        if (nChars > 0) {
                            charGroup = group;
                            charStep = 0;
                            if (nChars == 1) {
                                commitNameChar();
                            }
                        } else {
                            commitNameChar();
                        }
                    } else {
                        group = keyCode - KEY_NUM0;
                        nChars = charGroups[group].length();
                        if (charGroup == (keyCode - KEY_NUM0)) {
                            if (nChars > 0) {
                                if (charStep == nChars - 1) {
                                    charStep = 0;
                                } else {
                                    charStep++;
                                }
                            }
                        } else {
                            commitNameChar();
                            charGroup = group;
                            charStep = 0;
                        }
                    }
                    lastKeyTime = System.currentTimeMillis();
                }
            }
            return true;
        }
        return false;
    }
    /**
     * Committed name plus the pending letter, rebuilt each frame.
     */
    final StringBuffer nameDisplay;
    /**
     * The first frame of name entry only fills the screen black and builds the display.
     */
    private boolean firstNameFrame;

    /**
     * Name field box, centred horizontally with its top at y 75; anchor 17 is HCENTER | TOP.
     */
    private void drawNameField(Graphics g) {
        drawImage(g, listImage, halfScreenWidth, 75, 17);
    }
    private boolean nameDirty;

    /**
     * A pending letter is committed after 500 ms without a press, so cycling through a key's
     * letters must be quick.
     */
    private void drawNameEntry(Graphics g) {
        try {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (firstNameFrame) {
                try {
                    if ((charGroup != -1) && (System.currentTimeMillis() - lastKeyTime > 1000)) {
                        commitNameChar();
                    }
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
                nameDisplay.setLength(0);
                nameDisplay.append((Object) nameBuffer);
                try {
                    if (charGroup != -1) {
                        nameDisplay.append(charGroups[charGroup].charAt(charStep));
                    }
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
                firstNameFrame = false;
                return;
            }
            g.setColor(0x4EFB04);
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawBackgroundStripes(g);
            drawBottomLeft("Готово", g);
            drawBottomRight("Удалить", g);
            if (messageText != null) {
                g.setFont(smallFont);
                drawText(messageText, g, screenWidth/2, 34, 65);
            }
            if (nameDirty) {
                nameDirty = false;
            }
            g.setFont(smallFont);
            drawText("Вы набрали:", g, screenWidth/2, 25, 17);
            drawText("" + score, g, screenWidth/2, 40, 17);
            drawText("Введите ваше имя:", g, screenWidth/2, 55, 17);
            drawNameField(g);
            g.setFont(smallFont);
            try {
                if ((charGroup != -1) && (System.currentTimeMillis() - lastKeyTime > 500)) {
                    commitNameChar();
                }
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
            nameDisplay.setLength(0);
            nameDisplay.append((Object) nameBuffer);
            try {
                if (charGroup != -1) {
                    nameDisplay.append(charGroups[charGroup].charAt(charStep));
                }
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
            drawText(nameDisplay.toString(), g, halfScreenWidth, 82, 17);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Optional line drawn above the prompt; empty by default.
     */
    private String messageText;

    /**
     * Appends the pending letter if there is room and clears the pending state.
     */
    private void commitNameChar() {
        if (charGroup != -1) {
            if (nameBuffer.length() < 8) {
                nameBuffer.append(charGroups[charGroup].charAt(charStep));
            }
            charGroup = -1;
        }
    }
    /**
     * Table slot the last score took, or -1.
     */
    private int highScoreRank;

    /**
     * Inserts the score before the first lower entry, shifting the rest down and dropping the
     * last. With the default table, 2200 goes in at index 4 and 500 falls off. The name at that
     * slot keeps its old value until entry finishes.
     */
    private void insertHighScore() {
        for (int i = 0; i < highScores.length; i++) {
            if (score > highScores[i]) {
                for (int j = highScores.length - 1; j > i; j--) {
                    highScores[j] = highScores[j - 1];
                    highScoreNames[j] = highScoreNames[j - 1];
                }
                highScores[i] = score;
                highScoreRank = i;
                break;                
            }
        }
    }

    /**
     * Deletes and recreates the store, so the single record is record 1, the ID the loader reads.
     */
    private static void saveSettings() {
        RecordStore store = null;
        try {
            try {
                if (recordExists("Sound")) {
                    RecordStore.deleteRecordStore("Sound");
                }
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
            store = RecordStore.openRecordStore("Sound", true);
            ByteArrayOutputStream out = new ByteArrayOutputStream(20);
            DataOutputStream dos = new DataOutputStream(out);
            dos.writeBoolean(MusicPlayer.isEnabled());
            store.addRecord(out.toByteArray(), 0, out.size());
            store.closeRecordStore();
        } catch (Exception ex) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException ignored) {
            }
            ex.printStackTrace();
        }
    }

    /**
     * Same scheme for the table: 8 pairs of UTF name and int score.
     */
    private static void saveScores() {
        RecordStore store = null;
        try {
            try {
                if (recordExists("Score")) {
                    RecordStore.deleteRecordStore("Score");
                }
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
            store = RecordStore.openRecordStore("Score", true);
            ByteArrayOutputStream out = new ByteArrayOutputStream(20);
            DataOutputStream dos = new DataOutputStream(out);
            for (int i = 0; i < highScores.length; i++) {
                dos.writeUTF(highScoreNames[i]);
                dos.writeInt(highScores[i]);
            }
            store.addRecord(out.toByteArray(), 0, out.size());
            store.closeRecordStore();
        } catch (Exception ex) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException ignored) {
            }
            ex.printStackTrace();
        }
    }

    /**
     * Level 1 is never saved. Writes level, lives, coins, health and score as ints, in the order
     * loadGame reads them back.
     */
    private void saveGame() {
        if (level == 1) {
            return;
        }
        RecordStore store = null;
        try {
            deleteGameRecord();
            store = RecordStore.openRecordStore("Game", true);
            ByteArrayOutputStream out = new ByteArrayOutputStream(20);
            DataOutputStream dos = new DataOutputStream(out);
            dos.writeInt(level);
            dos.writeInt(lives);
            dos.writeInt(coinCount);
            dos.writeInt(health);
            dos.writeInt(score);
            store.addRecord(out.toByteArray(), 0, out.size());
            store.closeRecordStore();
        } catch (Exception ex) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException ignored) {
            }
            ex.printStackTrace();
        }
    }

    /**
     * Removes the saved run; called when a new game starts and after game over.
     */
    private static void deleteGameRecord() {
        try {
            if (recordExists("Game")) {
                RecordStore.deleteRecordStore("Game");
            }
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the saved run back into the counters; a missing store leaves them unchanged.
     */
    private void loadGame() {
        RecordStore store = null;
        try {
            if (recordExists("Game")) {
                store = RecordStore.openRecordStore("Game", false);
                ByteArrayInputStream in = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream dis = new DataInputStream(in);
                level = dis.readInt();
                lives = dis.readInt();
                coinCount = dis.readInt();
                health = dis.readInt();
                score = dis.readInt();
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException ignored) {
            }
            ex.printStackTrace();
        }
    }

    /**
     * Reads the table written by saveScores, keeping the defaults when there is none.
     */
    private static void loadScores() {
        RecordStore store = null;
        try {
            if (recordExists("Score")) {
                store = RecordStore.openRecordStore("Score", false);
                ByteArrayInputStream in = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream dis = new DataInputStream(in);
                for (int i = 0; i < highScores.length; i++) {
                    highScoreNames[i] = dis.readUTF();
                    highScores[i] = dis.readInt();
                }
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException ignored) {
            }
            ex.printStackTrace();
        }
    }

    /**
     * Restores the sound switch saved by saveSettings.
     */
    private static void loadSettings() {
        RecordStore store = null;
        try {
            if (recordExists("Sound")) {
                store = RecordStore.openRecordStore("Sound", false);
                ByteArrayInputStream in = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream dis = new DataInputStream(in);
                MusicPlayer.setEnabled(dis.readBoolean());
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException ignored) {
            }
            ex.printStackTrace();
        }
    }

    /**
     * Opens without creating, so any failure means the store is absent.
     */
    private static boolean recordExists(String title) {
        try {
            RecordStore store = RecordStore.openRecordStore(title, false);
            store.closeRecordStore();
            return true;
        } catch (Exception ex) {
        }
        return false;
    }
    /**
     * Sound tracks, indexed by their callers: 0 splash, 1 coin and nut pickup, 2 enemy hit, 3
     * level start, 4 death, 5 hero hurt, 6 throws, 7 block break.
     */
    MusicPlayer[] musicTracks;

    private void loadSounds() {
        musicTracks = new MusicPlayer[8];
        musicTracks[0] = new MusicPlayer("/logo.mid");
        musicTracks[1] = new MusicPlayer("/Bonus.mid");
        musicTracks[5] = new MusicPlayer("/Hero hurt.mid");
        musicTracks[2] = new MusicPlayer("/Enemy hurt.mid");
        musicTracks[3] = new MusicPlayer("/Level Start.mid");
        musicTracks[6] = new MusicPlayer("/Nut Throw.mid");
        musicTracks[4] = new MusicPlayer("/Hero dead.mid");
        musicTracks[7] = new MusicPlayer("Jump.mid");
    }
    private Image splashLogo;
    private Image gameLogo;
    private Image splashImage;
    /**
     * Splash state: logo position, backdrop colour, step 0-3, and the time that step began.
     */
    private static int logoX = screenWidth;
    private static int logoY = 0;
    private static int bgColor = 0x3B3B3B;
    private static int splashState = 0;
    private static long splashTime = 0;

    /**
     * The splash shows the first logo, then switches to the game logo.
     */
    private void loadLogos() {
        splashLogo = loadImage("/logo.png");
        gameLogo = loadImage("/game_logo.png");
        splashImage = splashLogo;
    }

    /**
     * Drops the level image references and asks for garbage collection. It also clears the cat
     * images the menu uses, so callers reload the menu images afterwards.
     */
    private static void unloadImages() {
        tilesImage = null;
        objectsImage = null;
        houseImage = null;
        backgroundImage = null;
        heroImage = null;
        heroPoweredImage = null;
        heroLeftImage = null;
        heroPoweredLeftImage = null;
        catImage = null;
        catLeftImage = null;
        chervyakImage = null;
        chervyakLeftImage = null;
        egImage = null;
        egLeftImage = null;
        bossImage = null;
        System.gc();
    }

    /**
     * Boss level only: frees the cloud and enemy sheets, which then stop drawing because
     * drawSprite skips null images.
     */
    private static void unloadBossImages() {
        objectsImage = null;
        catImage = null;
        catLeftImage = null;
        chervyakImage = null;
        chervyakLeftImage = null;
        egImage = null;
        egLeftImage = null;
        System.gc();
    }

    /**
     * Loads the sheets for the current level: a background by range (1-3, 4-6, 7 and above) and
     * the house on level 10. With the boss active it stops after loading the boss, skipping the
     * enemy sheets, the panel and the lift strips.
     */
    private void loadLevelImages() {
        tilesImage = loadImage("/tiles3.png");
        objectsImage = loadImage("/clouds.png");
        if (level == 10) {
            houseImage = loadImage("/house.png");
        }
        if (level <= 3) {
            backgroundImage = loadImage("/background.png");
        }
        if (level > 3 && level <= 6) {
            backgroundImage = loadImage("/background_1.png");
        }
        if (level > 6) {
            backgroundImage = loadImage("/background_2.png");
        }
        heroImage = loadImage("/hero.png");
        lifeIcon = loadImage("/life_icon_game.png");
        heroPoweredImage = loadImage("/heroApgr.png");
        heroLeftImage = loadImage("/heroL.png");
        heroPoweredLeftImage = loadImage("/heroApgrL.png");
        if (bossActive) {
            bossImage = loadImage("/boss.png");
            return;
        }
        catImage = loadImage("/enemyCat.png");
        catLeftImage = loadImage("/enemyCatL.png");
        chervyakImage = loadImage("/enemyChervyak.png");
        chervyakLeftImage = loadImage("/enemyChervyakL.png");
        egImage = loadImage("/enemyEg.png");
        egLeftImage = loadImage("/enemyEgL.png");
        nisPanelImage = loadImage("/nis_panel.png");
        prepareBarImages();
        System.gc();
        System.out.println("heap left " + Runtime.getRuntime().freeMemory()/1024);
    }

    /**
     * Menu sheets: stripes, arrows, the cat and the name field.
     */
    private static void loadMenuImages() {
        bambukImage = loadImage("/bambuk.png");
        arrowsImage = loadImage("/arrows.png");
        catImage = loadImage("/enemyCat.png");
        catLeftImage = loadImage("/enemyCatL.png");
        listImage = loadImage("/list.png");
    }

    private static void unloadMenuImages() {
        bambukImage = null;
        arrowsImage = null;
        listImage = null;
        System.gc();
    }

    /**
     * Splash steps. 0 centres the logo vertically and starts a timer; 1 switches to the game logo
     * after 30 ms and plays the jingle; 2 restarts the timer; 3 opens the menu after 30 ms and
     * frees the logos.
     */
    private void updateSplash() {
        switch (splashState) {
            case 0:
                logoX = 0;
                logoY = (screenHeight >> 1) - (splashImage.getHeight() >> 1);
                splashState = 1;
                splashTime = System.currentTimeMillis();
                return;
            case 1:
                if (System.currentTimeMillis() - splashTime > 30) {
                    splashImage = gameLogo;
                    splashState = 2;
                    logoY = 0;
                    musicTracks[0].play();
                    return;
                }
                break;
            case 2:
                splashState = 3;
                splashTime = System.currentTimeMillis();
                return;
            case 3:
                if (System.currentTimeMillis() - splashTime > 30) {
                    screenState = 2;                    
                    splashImage = null;
                    splashLogo = null;
                    gameLogo = null;
                    System.gc();
                }
        }
    }

    private void drawSplash(Graphics g) {
        if (splashImage == null) {
            return;
        }
        g.setColor(bgColor);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(splashImage, logoX, logoY, 0);
    }

    /**
     * Integer in [min, max] inclusive. Masking the sign bit keeps the value non-negative before
     * the modulo, so randomInt(0, 2) gives 0, 1 or 2.
     */
    private static int randomInt(int min, int max) {
        return min + (random.nextInt() & Integer.MAX_VALUE) % (max - min + 1);
    }

    /**
     * Draws one frame of a sheet: it clips to the frame's destination rectangle, after anchor
     * adjustment, and draws the whole sheet offset so that frame lands there. The clip is reset to
     * 272 x 320 before and after, so a caller's own clip does not survive the call. Nothing is
     * drawn for a null image or an empty clip.
     */
    private static void drawSprite(Graphics g, Image image, int[] clipArray, int x, int y, int anchor) {
        if (image == null) {
            return;
        }
        g.setClip(0, 0, levelWidth, screenHeight);
        x += alignX(clipArray[2], anchor);
        y += alignY(clipArray[3], anchor);
        g.clipRect(x, y, clipArray[2], clipArray[3]);
        if ((g.getClipWidth() | g.getClipHeight()) > 0) {
            g.drawImage(image, x - clipArray[0], y - clipArray[1], 0);
        }
        g.setClip(0, 0, levelWidth, screenHeight);
    }

    /**
     * Anchor offsets for drawSprite: HCENTER shifts left by half the width and RIGHT by all of it;
     * VCENTER and BOTTOM do the same vertically.
     */
    private static int alignX(int clipWidth, int anchor) {
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            return -(clipWidth >>> 1);
        }
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            return -clipWidth;
        }
        return 0;
    }

    private static int alignY(int clipHeight, int anchor) {
        if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            return -(clipHeight >>> 1);
        }
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            return -clipHeight;
        }
        return 0;
    }

    /**
     * Overlap of two rectangles given as corners (x1, y1)-(x2, y2) and (x3, y3)-(x4, y4). Edges
     * are inclusive, so touching counts: spans 0-10 and 10-20 overlap.
     */
    private static boolean rectsOverlap(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        if (x2 < x3) {
            return false;
        }
        if (y2 < y3) {
            return false;
        }
        if (x4 < x1) {
            return false;
        }
        if (y4 < y1) {
            return false;
        }
        return true;
    }

    /**
     * Skips null images, so released sheets draw nothing.
     */
    private static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        if (image == null) {
            return;
        }
        g.drawImage(image, x, y, anchor);
    }

    /**
     * Returns null on failure instead of throwing, which the draw helpers tolerate.
     */
    private static Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return image;
    }

    static {                
        // Letters per key for name entry, indexed by digit. handleNameKey takes only keys 2-9, so
        // the entries for 0 and 1 are never used.
        loadImage("/life_icon_game.png");
        charGroups = new String[]{" ", "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};
    }

}
