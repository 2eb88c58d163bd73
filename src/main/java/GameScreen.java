/*
 * Runs a MIDP tile-based block-pushing game on one Canvas. A background thread, started by the
 * constructor, ticks every 50 ms: it advances whichever screen state is current and then repaints,
 * while paint and keyPressed route drawing and input through the same screenState switch on the
 * platform's event thread. Level layout, the player, enemies, sliding blocks, tools, bombs, flames
 * and effects live in static parallel arrays with separate counts, and removals copy the last slot
 * into the freed one, so array order changes. Loading a level spreads image, map and sound setup
 * over ten ticks behind a progress bar, and the first load of a run shows a scrolling story before
 * play. Killing a level's whole enemy quota or losing all health leads to a score tally, and high
 * scores with the level reached are kept in the "Hiscore" record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Acts as both renderer and game clock: the Runnable side owns the tick loop in run, while the
 * Canvas callbacks paint, keyPressed, keyReleased and hideNotify arrive on the platform thread and
 * read or change the same static fields the loop uses.
 */
public class GameScreen extends Canvas implements Runnable
{
    /**
     * Owning MIDlet; quitGame hands control back to it through quit().
     */
    private GameMIDlet midlet;

    /**
     * Raw key codes of the soft keys, compared with the key code itself rather than through
     * getGameAction. Across the menus the left soft key confirms or opens options and the right
     * one goes back; mainMenuKeyPressed treats the left one as FIRE.
     */
    private static final int KEY_SOFT_LEFT = -6;
    private static final int KEY_SOFT_RIGHT = -7;

    /**
     * Drawing code also uses the half sizes 88 and 110 as literals, so these constants alone do not
     * set the layout size.
     */
    private static final int SCREEN_WIDTH = 176;
    private static final int SCREEN_HEIGHT = 220;

    /**
     * Demo mode limits play: level select stops at 2, clearing level 3 shows STATE_DEMO_OVER, the
     * About row of the in-game options does nothing, and drawGame stamps DEMO in the corner.
     */
    private boolean demo = false;
    /**
     * Three players: slot 0 holds the floor music created by loadLevelResources, slot 1 the
     * level-clear jingle and slot 2 the game-over jingle, both created at load step 8. The array
     * itself is created in the constructor, so the sound helpers can index it before any player
     * exists.
     */
    private static SoundPlayer[] sounds;

    /**
     * Text metrics: fontHeight and charWidth are measured once from gameFont in the constructor,
     * and charWidth seeds the per-line character estimate in drawWrappedLine and setTextBox.
     */
    static int spareX;
    static int spareY;
    static int fontHeight;
    static int charWidth;
    static int charsPerLine;
    static int linesPerBox;

    /**
     * Start index for drawTextBox, and the index where drawEnding's text stopped; endKeyPressed
     * copies nextTextPos into textPos to page on, and a negative value means the text is finished.
     */
    static int textPos = 0;
    static int nextTextPos = 0;
    /**
     * Text box rectangle set by setTextBox for drawTextBox; drawResult also reuses boxX and boxY
     * to place the result dialog.
     */
    static int boxX;
    static int boxY;
    static int boxWidth;
    static int boxHeight;

    private static final int COLOR_RED = 0xff0000;
    private static final int COLOR_WHITE = 0xffffff;
    private static final int COLOR_BLACK = 0x000000;
    private static final int COLOR_YELLOW = 0xffff00;
    private static final int COLOR_GREEN = 0x00ff00;
    private static final int COLOR_BLUE = 0x0000ff;
    private static final int COLOR_MAGENTA = 0xff00ff;
    private static final int COLOR_CYAN = 0x00ffff;
    private static final int COLOR_BRONZE = 0xcd7f32;
    private static final int COLOR_DARK_TAN = 0x8c7853;
    private static final int COLOR_COPPER = 0xb87333;
    private static final int COLOR_BROWN = 0xa52a2a;

    /**
     * Shared generator behind randomInt, used for hole choice, enemy turns and reward types.
     */
    private static Random random = new Random();

    private static Image bufferImage;
    private static Graphics bufferGraphics = null;
    private static Font gameFont = null;

    /**
     * Non-null once the loop is running; startThread checks it, so repeated calls or a second
     * GameScreen do not start another tick loop.
     */
    private static Thread gameThread = null;

    private static boolean threadStopped = false;
    /**
     * When false, playSound returns without playing; settings and the options menu flip it and
     * call stopSounds, so turning sound back on stays silent until the next playSound call.
     */
    private static boolean soundOn = true;
    /**
     * Last sound started by playSound and its loop argument. On resuming from STATE_PAUSED,
     * keyPressed restarts it only when the loop value is -1, which is what the music call sites
     * pass, so a one-shot jingle is not replayed.
     */
    private static int lastSoundId = -1;
    private static int lastSoundLoop = -1;

    private static boolean extraOption = true;
    private static boolean extraFlag = false;

    /**
     * Shared offset of the moving checker pattern; drawCheckerBackground lowers it by one per draw
     * and wraps it at -32, one pattern period, so the squares slide up and left without a jump.
     */
    private static int bgScroll = 0;

    /**
     * Current screen. run, keyPressed and paint each switch on it, so a state missing from one of
     * those switches simply gets no updates, no input or no drawing.
     */
    private static byte screenState = 0;
    /**
     * State to return to from STATE_PAUSED. hideNotify saves it only when not already paused, so
     * hiding twice does not overwrite the real state with the pause state.
     */
    private static byte screenBeforePause = 0;
    /**
     * Screen that opened help, about, settings, the scoreboard or level select. Their back keys
     * restore it, which lets the same help screen return either to the main menu or to the in-game
     * options.
     */
    private static byte previousState = -1;
    private static final byte STATE_LOGO = 0;
    private static final byte STATE_LOADING = 1;
    private static final byte STATE_MAIN_MENU = 2;
    private static final byte STATE_PLAYING = 3;
    private static final byte STATE_HELP = 4;
    private static final byte STATE_SETTINGS = 5;
    private static final byte STATE_ABOUT = 6;
    private static final byte STATE_OPTIONS = 7;
    private static final byte STATE_SCOREBOARD = 8;
    private static final byte STATE_EXIT = 9;
    private static final byte STATE_RESERVED_10 = 10;
    private static final byte STATE_STORY = 11;
    private static final byte STATE_ENDING = 12;
    private static final byte STATE_LEVEL_END = 13;
    private static final byte STATE_LEVEL_SELECT = 14;
    private static final byte STATE_RESERVED_15 = 15;
    private static final byte STATE_DEMO_OVER = 16;
    /**
     * Set by hideNotify; the '*' key leaves it, back to screenBeforePause.
     */
    private static final byte STATE_PAUSED = 20;

    /**
     * True once loadCover succeeded. The logo tick retries loadCover while it is false, and
     * logoKeyPressed ignores keys until it is true.
     */
    private static boolean coverLoaded = false;

    private static final int LOAD_PHASES = 3;
    /**
     * Current load phase. run passes it to loadGameStep and then increments it, so loadGameStep
     * sees 0 to 10 and does work for 1 to 9; when it reaches 11, run leaves STATE_LOADING and
     * resets it to 0. drawLoading reads it between ticks for the bar width.
     */
    private static int loadStep = 0;

    /**
     * Bar denominator: with loadStep at 5, drawLoading fills 52 * 5 / 10 = 26 of the 52 inner
     * pixels, and the bar is full at 10.
     */
    private static final int LOAD_STEPS = 10;
    /**
     * Cleared by the first completed load, so the story screen appears once per run and later
     * loads go straight to play with music.
     */
    private static boolean firstRun = true;

    private static Image logoImage = null;
    private static Image introImage = null;
    private static Image titleImage = null;
    private static Image coverImage = null;
    private static int introX;
    private static int introY;
    private static Image loadingImage = null;

    private static boolean endingActive = true;
    /**
     * Logo tick counter: run raises logoFrame by one per tick until logoFrameMax (10 in the
     * constructor), drawLogo swaps the logo for the welcome image at that point, and
     * logoKeyPressed waits for the two to be equal. Cover resources start loading at tick 2.
     */
    private static byte logoFrame = 0;
    private static byte logoFrameMax = 0;

    private boolean canvasFlag;

    private static Image welcomeImage = null;
    /**
     * Three menu backgrounds, cycled one per tick by run through bgSequence to give a three-frame
     * animated backdrop.
     */
    private static Image[] bgImages;

    private static byte bgIndex = 0;
    private static byte[] bgSequence = {0, 1, 2};

    private static final int MENU_MARGIN = 10;
    private static int menuOffset = 0;

    /**
     * Top margin of the main menu: the upper hand hint sits at MENU_TOP + 5, the first button at
     * MENU_TOP + 20, and the lower hint mirrors this from the bottom.
     */
    private static final int MENU_TOP = 20;
    private static Image menuImage = null;

    private static final int TITLE_WIDTH = 48;
    private static final int TITLE_HEIGHT = 33;

    private static int titleX = 128;
    private static int titleY = 143;

    /**
     * Soft key label image made of two equal halves side by side: drawSoftKeys clips its left half
     * at the left key, and shifts the image by one half width to show its right half at the right
     * key.
     */
    private static Image backImage = null;

    static final int PANEL_BOTTOM = 189;
    static final int PANEL_MARGIN = 15;
    static final int PANEL_WIDTH = 150;

    /**
     * Page arrow strip read through 6 by 11 clips. At the right edge, drawing at x 164 shows image
     * columns 6 to 11 and the flashed form at 152 shows 18 to 23; at the left edge, x 0 shows
     * columns 0 to 5 and x -12 shows 12 to 17.
     */
    private static Image prenextImage = null;

    private static int backHalfW = 0;
    private static int backH = 0;

    /**
     * Arrow image with two frames side by side; arrowHalfW is one frame, and each draw picks a
     * frame by shifting the image left by one frame width or not.
     */
    private static Image arrowImage = null;
    /**
     * Button image of two stacked halves: drawMainMenu shows the upper half for normal rows, and
     * lifts the image by buttonHalfH to show the lower half for the selected row.
     */
    private static Image buttonImage = null;

    private static byte buttonW;
    private static byte buttonHalfH;

    private static Image optionsImage = null;
    private static Image optionsBgImage = null;

    /**
     * Rows of the in-game options menu. The label sheets cmdfront and cmdback hold eight rows:
     * these seven plus row 7, which drawOptions uses in place of row 2 when sound is off.
     */
    private static final byte OPTION_COUNT = 7;
    private static final byte OPTION_CONTINUE = 0;
    private static final byte OPTION_HELP = 1;
    private static final byte OPTION_SOUND = 2;
    private static final byte OPTION_RANKING = 3;
    private static final byte OPTION_ABOUT = 4;
    private static final byte OPTION_MAIN_MENU = 5;
    private static final byte OPTION_EXIT = 6;

    /**
     * Size of one label in menu.png, which stacks the seven main menu labels; loadCover divides
     * the image height by 7.
     */
    private static byte menuW = 0;
    private static byte menuItemH = 0;
    private static byte arrowHalfW = 0;
    private static byte arrowH = 0;

    private static Image handImage;

    private static byte handHalfW;
    private static byte handH;

    /**
     * Window setting for drawMainMenu's scroll rule, used together with its four visible rows.
     */
    private static final int MENU_VISIBLE_ABOVE = 2;
    /**
     * Selected main menu item, 0 to 6; mainMenuKeyPressed clamps it rather than wrapping, and
     * several back actions reset it to 0.
     */
    private static byte menuIndex = 0;

    /**
     * Five high score entries held as three parallel arrays in descending score order, loaded from
     * and written to records 1 to 5 of the "Hiscore" store.
     */
    private static final int HISCORE_COUNT = 5;
    private static String[] hiscoreNames;
    private static int[] hiscoreScores;
    private static int[] hiscoreLevels;

    private final int inputLimit;
    /**
     * Three-letter name being entered. drawNameEntry writes nameLetter into the letter at
     * nameCursor on every paint, so the character under the cursor follows left and right presses.
     */
    private char nameChar0;
    private char nameChar1;
    private char nameChar2;
    private int nameCursor;
    /**
     * Letter code in the ASCII range 65 to 90, 'A' to 'Z'; endKeyPressed wraps it at both ends.
     */
    private int nameLetter;
    /**
     * Flipped on every drawNameEntry call, which makes the current letter blink at half the
     * repaint rate.
     */
    private boolean blinkOn;

    /**
     * Set by gameOver, or by the final nextLevel, when the score qualifies; it routes the end
     * screens to name entry before returning to the menu.
     */
    private static boolean nameEntryActive;

    /**
     * Becomes true when the result tally reaches its target. gameKeyPressed waits for it before
     * advancing past a cleared level, and endKeyPressed clears it so that drawLevelEnd switches to
     * name entry.
     */
    private static boolean progressDone;
    private String playerName;

    /**
     * Help paging state: helpPageEnds[k] keeps the text index where page k + 1 starts and is
     * filled in as drawHelp renders each text page, while helpPageCount grows from helpPageBase
     * when text overflows a page. The last two pages are the key page and the credits page.
     */
    private static int helpPage = 1;
    private static int[] helpPageEnds;
    private static int helpPageCount = 3;
    private static int helpPageBase = 3;

    /**
     * One-paint highlight request for the page arrows; key handlers set it and drawHelp clears it
     * after drawing the highlighted frame.
     */
    private static int flashRight = 0;
    private static int flashLeft = 0;

    private static int settingsRow = 0;
    private static int optionsRow = 0;

    /**
     * About page number, kept between 1 and ABOUT_PAGES by aboutKeyPressed.
     */
    private static int aboutPage = 1;
    private static final int ABOUT_PAGES = 3;
    /**
     * Toggled once per tick by the running update, so animations gated on it advance at half the
     * tick rate, and the stunned player and lit bomb blocks flicker.
     */
    private static boolean animFlag;

    /**
     * Story scroll in pixels, raised by 2 per tick while storyRunning is set. drawStory clears
     * storyRunning once the text has scrolled fully into view, and storyKeyPressed resets both for
     * the next showing.
     */
    private static short storyScroll = 0;

    private static boolean storyRunning = true;

    private static short elapsedTicks = 0;
    private static boolean showHints = true;

    /**
     * Label texts read by drawSettings: index 2 is shown when sound is on and index 7 when it is
     * off, matching the row order of the command sheets.
     */
    private static String[] menuLabels = {"\u7ee7  \u7eed", "\u5e2e  \u52a9", "\u58f0\u97f3\uff5e\u5f00", "\u6392\u884c\u699c",
            "\u5173  \u4e8e", "\u56de\u4e3b\u83dc\u5355", "\u9000\u51fa\u6e38\u620f", "\u58f0\u97f3\uff5e\u5173"};
    private static Image labelImage = null;
    private static byte labelW;
    private static byte labelH;

    /**
     * Options menu label sheets with eight rows each. cmdFrontW and cmdFrontItemH are measured
     * from cmdfront in loadCover but from cmdback at load step 3, so both sheets are drawn with
     * one set of dimensions.
     */
    private static Image cmdFrontImage;
    private static byte cmdFrontItemH;
    private static byte cmdFrontW;
    private static Image cmdBackImage;
    private static Image frameImage = null;
    private static byte frameW;
    private static byte frameH;

    /**
     * Dialog nine-patch, read in 12 pixel cells by drawDialog.
     */
    private static Image diaBgImage;
    private static Image titleBgImage;
    /**
     * Result banner with two stacked halves: drawResult shows the lower half after a cleared level
     * and the upper half otherwise.
     */
    private static Image passOverImage;

    private static byte passOverW;
    private static byte passOverHalfH;
    /**
     * Result tally: progress climbs from progressStart toward progressTarget by progressStep each
     * tick once pauseTimer has run out. With start 0 and target 100 it shows 18, 36, 54, 72 and
     * 90, then 108 clamped to 100, and sets progressDone on that sixth step.
     */
    private static int progressStart = 0;
    private static int progressTarget = 0;
    private static int progress = 0;
    private static int progressStep = 18;

    private static Image levelImage;

    private static byte levelHalfW;
    private static byte levelH;
    /**
     * Paints left for the level number banner; drawLevelBanner decrements it per paint rather than
     * per tick and hides the banner at zero.
     */
    private static byte bannerFrames = 20;
    /**
     * Ticks before the result dialog appears and the tally starts: 10 after a clear, 20 after game
     * over. drawResult draws nothing over the game while it is above zero.
     */
    private static byte pauseTimer = 20;
    /**
     * Four digit fonts, each a strip of ten digit cells; numW and numH hold the size of one cell
     * for drawNumber.
     */
    private static Image[] numImages;
    private static byte[] numW;
    private static byte[] numH;
    /**
     * Score split into decimal digits, least significant first; five of the six slots are written.
     */
    private static byte[] scoreDigits;

    private static Image overlayImage = null;
    private static byte overlayW;
    private static byte overlayH;
    private static Image infoImage = null;
    /**
     * transitionActive routes STATE_PLAYING ticks to updateLevelEnd; levelCleared routes them to
     * updateLevelClear and routes paint to drawResult; bannerShown keeps the level number on
     * screen after a level starts.
     */
    private static boolean transitionActive = false;
    private static boolean levelCleared = false;
    private static boolean bannerShown = false;
    private static int score = 0;
    private static int timeLeft = 0;
    /**
     * Highest level reached according to the saved scores; level select cannot go past it.
     */
    private static int unlockedLevels = 1;
    private static byte selectedLevel = 1;
    private static byte currentLevel = 1;
    /**
     * Lives. resetPlayerData starts them at 5, damage subtracts 1 or 2, and every fifth scoring
     * pickup or a heal item adds 1.
     */
    private static byte health = 3;
    /**
     * Active effects; each row holds type, x, y and current frame, in that order, and the first
     * effectCount rows are live.
     */
    private static int[][] effects;

    private static final byte MAX_EFFECTS = 10;
    private static byte effectCount;
    /**
     * Frame sequences per effect type. A row's length also sets the effect's lifetime in ticks;
     * types 2 to 5 use these lengths only as timers, because their frames come from sheet rows.
     */
    private static byte[][] effectFrames = {{0, 0, 1, 2, 3, 4}, {0, 0, 1, 1, 2, 2}, {0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}};

    private static final byte EFFECT_IMAGE_COUNT = 10;
    private static Image[] effectImages;
    private static byte[] effectW;
    private static byte[] effectH;

    /**
     * Half sizes of the 16 by 16 collision box shared by the player, enemies, blocks and tools.
     * overlaps adds two half sizes, so two bodies touch when their centres are within 16 pixels on
     * both axes.
     */
    private static final byte HIT_HALF_WIDTH = 8;
    private static final byte BLAST_WIDTH = 24;
    /**
     * Bomb reach: measured against an enemy's 8 pixel half box, the blast hits anything whose
     * centre lies within 8 + 24 = 32 pixels of the bomb on both axes.
     */
    private static final byte BLAST_HEIGHT = 24;
    private static final byte HIT_HALF_HEIGHT = 8;

    private static Image signImage;
    private static byte signW;
    private static byte signH;

    private static Image roleImage;
    private static byte roleW;
    private static byte roleH;
    private static byte roleOffY;
    private static Image roleExtraImage;
    private static byte roleExtraW;
    private static byte roleExtraH;
    private static byte roleExtraOffY;
    private static Image role1Image;
    private static byte role1W;
    private static byte role1H;
    private static byte role1OffY;
    private static Image role2Image;
    private static byte role2W;
    private static byte role2H;
    private static byte role2OffY;
    private static Image sign0Image;
    private static byte sign0W;
    private static byte sign0H;
    private static Image sign1Image;
    private static byte sign1W;
    private static byte sign1H;
    private static Image sign2Image;
    private static byte sign2W;
    private static byte sign2H;

    /**
     * Camera offset, copied from TileMap's scroll in each drawGame; world positions minus these
     * values give screen positions.
     */
    private static int camX;
    private static int camY;
    private static int playerX;
    private static int playerY;
    private static int spawnX;
    private static int spawnY;
    private static byte stunTimer = 0;
    private static byte animFrame;
    private static byte playerState;
    /**
     * Input and motion: dirPressed is the direction of the last key press or -1, moveDir the
     * direction held for walking or -1, facing the last direction moved or faced, and queuedDir a
     * turn waiting for the next tile centre or -1.
     */
    private static int dirPressed = -1;
    private static int moveDir = 0;
    private static int facing = 0;
    private static int queuedDir = 0;
    /**
     * Pixels per walking tick, set from playerSpeed. With 4, a 16 pixel tile takes four ticks, and
     * steps from a centre at offset 8 pass 12, 0 and 4 before landing on 8 again.
     */
    private static byte moveStep;

    /**
     * Cursors of the depth merge in drawGame over the player (one entry), the y-sorted enemies and
     * the y-sorted blocks.
     */
    private static byte playerDrawIndex = 0;
    private static byte blockDrawIndex = 0;
    private static byte enemyDrawIndex = 0;

    /**
     * Frame columns per player state: rows 0 to 2 (walking, pushing, stunned) use role.png with
     * the sheet row picked by facing, 3 and 4 use role1.png, and 5 and 6 use role2.png; gameOver
     * picks 4, 5 or 6 from the damage cause.
     */
    private static byte[][] playerAnims = {{0, 1, 2}, {3, 3, 4, 4}, {0, 1, 2}, {3, 3, 4, 4}, {0, 0, 1, 1, 2, 2},
            {0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5}};
    private static boolean stageFlag = false;

    private static final byte FIRE_TYPES = 2;
    private static Image[] fireImages;
    private static byte[] fireW;
    private static byte[] fireH;
    private static byte[] fireReach;
    private static byte[] fireHitH;
    private static byte fireCount;
    private static final byte MAX_FIRES = 10;
    private static int[] fireX;
    private static int[] fireY;
    private static byte[] fireType;
    private static byte[] fireFrameX;
    private static byte[] fireFrameY;
    /**
     * Flame frames over an enemy's attack. State 3 steps through one entry per tick, so the attack
     * lasts as many ticks as the row is long, 20 here, and each value chooses the frame column.
     */
    private static byte[][] fireSequence = {{0, 0, 1, 1, 2, 2, 3, 3, 2, 2, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5},
            {0, 0, 1, 1, 2, 2, 3, 3, 2, 2, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5}};

    private static final byte ENEMY_TYPES = 6;
    private static Image[] enemyImages;
    private static Image[] deathImages;
    private static byte[] deathW;
    private static byte[] deathH;
    private static Image[] attackImages;
    private static byte[] attackW;
    private static byte[] attackH;
    /**
     * Walking speed in pixels per tick by enemy type. spawnEnemy copies it into each enemy, so a
     * block that captures the enemy can later overwrite it.
     */
    private static byte[] enemySpeeds = {2, 2, 2, 2, 2, 2};
    /**
     * Frame columns indexed by enemy type, then by enemy state 0 to 5 (emerging, walking, attack
     * wind-up, attacking, carried, stunned), then by frame. State 0 ends once its row has been
     * played through.
     */
    private static byte[][][] enemyAnims = {{{0, 1, 0, 1, 0, 1}, {0, 1, 2, 3, 4, 5}, {0}, {0}, {0, 1}, {3, 2, 4, 2}},
            {{0, 1, 0, 1, 0, 1}, {0, 1, 2, 3, 4, 5}, {0}, {0}, {0, 1}, {3, 2, 4, 2}},
            {{0, 1, 0, 1, 0, 1}, {0, 1, 2, 3, 4, 5}, {0}, {0}, {0, 1}, {3, 2, 4, 2}},
            {{0, 1, 0, 1, 0, 1}, {0, 1, 2, 3, 4, 5}, {0}, {0}, {0, 1}, {3, 2, 4, 2}},
            {{0, 1, 2, 0, 1, 2}, {0, 1, 2}, {0, 1, 2, 0, 1, 2}, {3}, {0, 1}, {4, 0}},
            {{0, 1, 2, 0, 1, 2}, {0, 1, 2}, {0, 1, 2, 0, 1, 2}, {3}, {0, 1}, {4, 0}}};
    /**
     * Vertical sprite offsets by enemy state 0 or 1 and frame: state 0 lifts an emerging enemy by
     * 4 to 16 pixels before it settles, and state 1 adds nothing.
     */
    private static byte[][] enemyBounce = {{-4, -8, -12, -16, -8, 0}, {0, 0, 0, 0, 0, 0, 0, 0}};
    /**
     * Points per enemy type, added by killEnemy.
     */
    private static int[] enemyScores = {20, 20, 20, 20, 50, 50};
    private static byte[] enemyW;
    private static byte[] enemyH;
    private static byte[] enemyOffY;
    private static byte[] attackOffY;

    private static final byte MAX_HOLES = 4;
    private static byte[] holeCounts;
    private static final byte HOLE_TYPES = 6;
    private static int[][] holeX;
    private static int[][] holeY;
    private static byte[][] holeFrame;
    private static byte[][] holeQueue;
    /**
     * Hole animation columns indexed by hole frame. A hole frame of 0 means idle, updateHoles
     * spawns the hole's enemy when the frame reaches 16, and the hole returns to idle after frame
     * 18.
     */
    private static byte[] holeAnim = {0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 2, 2, 2, 2, 2, 2, 2};

    private static byte enemyCount;
    private static byte[] spawned;
    /**
     * Ticks between attacks for enemy types 4 and 5; turnDelay is the number of ticks a walking
     * enemy keeps one direction before it may turn at a tile centre.
     */
    private static int attackDelay = 20;
    private static byte turnDelay = 50;
    private static final byte MAX_ENEMIES = 20;
    private static int[] enemyX;
    private static int[] enemyY;
    private static int[] enemyAttackTimer;
    private static byte[] enemyType;
    private static byte[] enemyFrame;
    private static byte[] enemyState;
    private static byte[] enemyWay;
    private static byte[] enemyTimer;
    private static byte[] enemyDir;
    private static byte[] enemyNextWay;
    private static byte[] enemySpeed;
    private static byte[] enemyCarrier;

    private static byte playerSpeed = 4;
    /**
     * Direction codes: the opposite of d is 3 - d, and opposite pairs sum to 3, which the
     * movement, reversal and turning code relies on.
     */
    public static final byte DIR_UP = 3;
    public static final byte DIR_DOWN = 0;
    public static final byte DIR_LEFT = 1;
    public static final byte DIR_RIGHT = 2;
    /**
     * The game action of each direction code, indexed by the code.
     */
    private static final int[] DIR_ACTIONS = {Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.UP};

    private static Image floorImage;
    private static int floorW;
    private static int floorH;
    private static Image borderImage;
    /**
     * Floor edge slicing in pixels: drawFloor reads the border image as a nine-patch with 32 pixel
     * edges and a 48 pixel middle, 112 pixels on a side.
     */
    private static int borderSize = 32;
    private static int borderTile = 48;

    private static Image toolImage;
    private static byte toolW;
    private static byte toolH;
    private static Image holeImage;
    private static byte holeW;
    private static byte holeH;

    /**
     * Tool types, which double as frame columns in tool.png. collectTools scores types 2 and 3 at
     * 10 points and 4 and 5 at 20, heals on 6, and takes 0 and 1 without reward.
     */
    public static final byte TOOL_BLANK = 0;
    public static final byte TOOL_GOLD_CARD = 4;
    public static final byte TOOL_MARKER = 1;
    public static final byte TOOL_COIN = 2;
    public static final byte TOOL_GEM = 3;
    public static final byte TOOL_PORTAL = 5;

    /**
     * Scoring pickups since the last extra life; the fifth one resets the count and adds one
     * health.
     */
    private static int pickupCombo = 0;
    private static int[] toolX;
    private static int[] toolY;
    private static byte[] toolType;
    private static byte[] toolState;
    private static byte[] toolTimer;

    private static int[] blockX;
    private static int[] blockY;
    /**
     * Block state by type: 25 to 28 slide, 29 is a lit bomb counting down blockTimer before it
     * explodes, and 31 is a breaking block removed with a smoke effect once its timer runs out.
     */
    private static byte[] blockType;
    private static byte[] blockTimer;
    private static byte[] blockSpeed;
    private static byte[] blockDir;
    private static final byte MAX_BLOCKS = 30;
    private static byte blockCount = 0;

    private static int[] markX;
    private static int[] markY;
    private static byte[] markType;
    private static byte hitCount = 0;
    private static byte killStreak = 0;
    private static final byte MAX_MARKS = 32;
    private static byte markCount = 0;

    private static int toolCount;
    private static int maxTools = 100;

    /**
     * Map object created once at load step 1 and reused; loadLevel refills it for each level.
     */
    private static TileMap levelMap;

    private static int minimapOffX = 0;
    private static int minimapOffY = 0;
    /**
     * Minimap window: minimapSize world pixels on a side (18 tile widths), centred on the player
     * and clamped by minimapMaxX and minimapMaxY; drawMinimapDot scales positions down by 8.
     */
    private static int minimapSize;
    private static int minimapHalfH;
    private static int minimapMaxX;
    private static int minimapHalfW;
    private static int minimapMaxY;
    private static final int MINIMAP_CELLS = 36;

    private static boolean bonusActive;
    private static boolean timeWarning;

    private static Image bombImage;
    private static byte bombW;
    private static byte bombH;
    private static byte maxBombs = 5;
    private static byte bombCount = 0;

    private static int[] bombX;
    private static int[] bombY;
    private static byte[] bombFrame;
    /**
     * Bomb frames over its lifetime: a bomb lasts one tick per entry, 10 ticks, and can stun
     * enemies for as long as it exists.
     */
    private static byte[] bombAnim = {0, 0, 2, 2, 1, 1, 2, 2, 3, 3};

    /**
     * Enemies of the level still to be killed, starting at the sum of its spawnCounts row;
     * killEnemy lowers it, and reaching zero completes the level.
     */
    private static byte enemiesRemaining;

    /**
     * Floor set per level, at index level - 1; it chooses the map set, the floor and border images
     * and the music file.
     */
    private static final byte[] floorIds =
    {
        1, 1, 2, 2, 3, 3, 1, 1, 2, 3,
        3, 2, 2, 1, 2
    };

    /**
     * Enemies per type for each level, row level - 1 and column enemy type. Level 1's row gives 3
     * + 2 + 1 = 6 enemies; a row's total is the kill target, and each column caps how many of that
     * type spawn.
     */
    private static final byte[][] spawnCounts =
    {
        {
            3, 0, 2, 0, 1, 0
        },
        {
            3, 3, 2, 0, 2, 0
        },
        {
            4, 3, 0, 2, 0, 3
        },
        {
            0, 5, 5, 0, 0, 4
        },
        {
            0, 5, 5, 5, 0, 4
        },
        {
            0, 5, 5, 5, 0, 4
        },
        {
            8, 0, 6, 4, 0, 6
        },
        {
            8, 5, 5, 0, 8, 0
        },
        {
            0, 8, 6, 6, 0, 8
        },
        {
            0, 8, 10, 6, 0, 8
        },
        {
            0, 8, 10, 8, 0, 10
        },
        {
            8, 8, 8, 8, 0, 10
        },
        {
            0, 12, 10, 12, 0, 10
        },
        {
            12, 10, 10, 0, 10, 0
        },
        {
            0, 12, 12, 12, 0, 12
        }
    };

    /**
     * Time limit per level, at index level - 1; resetLevel and nextLevel copy it into timeLeft.
     */
    private static final int[] levelTimeLimits =
    {
        500, 500, 600, 600, 650, 650, 700, 700, 750, 750,
        800, 800, 850, 850, 900, 900
    };

    public GameScreen(GameMIDlet midlet)
    {
        this.inputLimit = 6;
        this.canvasFlag = false;
        // The high score arrays must exist before loadHiscores below fills them.
        hiscoreNames = new String[HISCORE_COUNT];
        hiscoreScores = new int[HISCORE_COUNT];
        hiscoreLevels = new int[HISCORE_COUNT];
        nameEntryActive = false;
        this.playerName = "";

        this.midlet = midlet;
        bgImages = new Image[3];
        bombX = new int[maxBombs];
        bombY = new int[maxBombs];
        bombFrame = new byte[maxBombs];
        // Four digit fonts and their cell sizes, filled in at load step 2.
        numImages = new Image[4];
        numW = new byte[4];
        numH = new byte[4];
        scoreDigits = new byte[6];
        storyScroll = 0;
        gameFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Width of a single sample character gives the per-character estimate used by the text
        // wrappers.
        charWidth = gameFont.stringWidth("\u554a");
        fontHeight = gameFont.getHeight();
        unlockedLevels = 1;

        effects = new int[MAX_EFFECTS][4];
        effectImages = new Image[EFFECT_IMAGE_COUNT];
        effectW = new byte[EFFECT_IMAGE_COUNT];
        effectH = new byte[EFFECT_IMAGE_COUNT];

        // Up to five help page start indexes; page 1 begins at index 0.
        helpPageEnds = new int[5];
        helpPageEnds[0] = 0;

        logoFrameMax = 10;

        coverLoaded = false;

        // The logo and welcome images load now, so the first paint in STATE_LOGO has them.
        loadLogo();

        screenState = STATE_LOGO;
        loadStep = 0;

        // Loading the scores here also raises unlockedLevels to the best saved level.
        loadHiscores();

        fireImages = new Image[FIRE_TYPES];
        fireW = new byte[FIRE_TYPES];
        fireH = new byte[FIRE_TYPES];
        fireReach = new byte[FIRE_TYPES];
        fireHitH = new byte[FIRE_TYPES];
        fireX = new int[MAX_FIRES];
        fireY = new int[MAX_FIRES];
        fireFrameX = new byte[MAX_FIRES];
        fireFrameY = new byte[MAX_FIRES];
        fireType = new byte[MAX_FIRES];
        enemyImages = new Image[ENEMY_TYPES];
        enemyW = new byte[ENEMY_TYPES];
        enemyH = new byte[ENEMY_TYPES];
        enemyOffY = new byte[ENEMY_TYPES];
        attackOffY = new byte[ENEMY_TYPES];
        holeX = new int[HOLE_TYPES][MAX_HOLES];
        holeY = new int[HOLE_TYPES][MAX_HOLES];
        holeFrame = new byte[HOLE_TYPES][MAX_HOLES];
        holeQueue = new byte[HOLE_TYPES][MAX_HOLES];
        holeCounts = new byte[HOLE_TYPES];
        deathImages = new Image[3];
        deathW = new byte[3];
        deathH = new byte[3];
        attackImages = new Image[3];
        attackW = new byte[3];
        attackH = new byte[3];
        spawned = new byte[ENEMY_TYPES];
        enemyX = new int[MAX_ENEMIES];
        enemyY = new int[MAX_ENEMIES];
        enemyType = new byte[MAX_ENEMIES];
        enemyTimer = new byte[MAX_ENEMIES];
        enemyFrame = new byte[MAX_ENEMIES];
        enemyState = new byte[MAX_ENEMIES];
        enemyWay = new byte[MAX_ENEMIES];
        enemyAttackTimer = new int[MAX_ENEMIES];
        enemyDir = new byte[MAX_ENEMIES];
        enemyNextWay = new byte[MAX_ENEMIES];
        enemySpeed = new byte[MAX_ENEMIES];
        enemyCarrier = new byte[MAX_ENEMIES];
        toolX = new int[maxTools];
        toolY = new int[maxTools];
        toolType = new byte[maxTools];
        toolState = new byte[maxTools];
        toolTimer = new byte[maxTools];
        blockX = new int[MAX_BLOCKS];
        blockY = new int[MAX_BLOCKS];
        blockType = new byte[MAX_BLOCKS];
        blockTimer = new byte[MAX_BLOCKS];
        blockSpeed = new byte[MAX_BLOCKS];
        blockDir = new byte[MAX_BLOCKS];
        markX = new int[MAX_MARKS];
        markY = new int[MAX_MARKS];
        markType = new byte[MAX_MARKS];
        try
        {
            // Only the array is created here; the players themselves are created during level
            // loading.
            sounds = new SoundPlayer[3];
        }
        catch (Exception e)
        {
            System.out.println("create sound error " + e);
        }

        // The tick loop starts last, after every array it touches exists.
        startThread();
    }

    public void startThread()
    {
        if (gameThread == null)
        {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    private void drawLoading(Graphics graphics)
    {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(24172);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(4759487);
        graphics.fillRect(58, 106, 60, 8);
        graphics.setColor(5271719);
        graphics.fillRect(60, 107, 56, 6);
        graphics.setColor(13098991);
        graphics.fillRect(62, 109, 52 * loadStep / LOAD_STEPS, 2);
    }

    private void loadLogo()
    {
        try
        {
            logoImage = Image.createImage("/logo.png");
            welcomeImage = Image.createImage("/wel.png");
        }
        catch (Exception e)
        {
            System.out.println("loadlogoRes Error " + e);
        }
    }

    private void releaseLogo()
    {
        logoImage = null;
        titleImage = null;
        introImage = null;
        coverImage = null;
        welcomeImage = null;
    }

    private void drawLogo(Graphics graphics)
    {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(COLOR_WHITE);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // The logo shows for the first logoFrameMax ticks and the welcome image after that; anchor
        // 3 (HCENTER | VCENTER) centres both on 88, 110, the middle of the screen.
        if (logoFrame < logoFrameMax)
        {
            graphics.drawImage(logoImage, 88, 110, 3);
        }
        else
        {
            graphics.drawImage(welcomeImage, 88, 110, 3);
        }
    }

    private void logoKeyPressed(int key)
    {
        // Leaving the logo needs both the menu resources and the finished logo count; the logo
        // images are then dropped.
        if (coverLoaded && logoFrame == logoFrameMax)
        {
            screenState = STATE_MAIN_MENU;
            releaseLogo();
        }
    }

    private void loadCover()
    {
        try
        {
            // Backgrounds, arrow and hand are reloaded on every call, while the other images are
            // kept if a previous load or the game already holds them. Any exception leaves
            // coverLoaded false, and the logo tick retries.
            bgImages[0] = Image.createImage("/bk0.png");
            bgImages[1] = Image.createImage("/bk1.png");
            bgImages[2] = Image.createImage("/bk2.png");
            if (prenextImage == null)
            {
                prenextImage = Image.createImage("/prenext.png");
            }
            if (backImage == null)
            {
                backImage = Image.createImage("/back.png");
            }
            backHalfW = backImage.getWidth() / 2;
            backH = backImage.getHeight();
            if (menuImage == null)
            {
                menuImage = Image.createImage("/menu.png");
            }
            menuW = (byte) menuImage.getWidth();
            // menu.png stacks seven labels and cmdfront.png eight, so the row heights come from
            // dividing the image heights.
            menuItemH = (byte) (menuImage.getHeight() / 7);
            if (buttonImage == null)
            {
                buttonImage = Image.createImage("/button.png");
            }
            buttonW = (byte) buttonImage.getWidth();
            buttonHalfH = (byte) (buttonImage.getHeight() / 2);
            if (cmdFrontImage == null)
            {
                cmdFrontImage = Image.createImage("/cmdfront.png");
            }
            cmdFrontW = (byte) cmdFrontImage.getWidth();
            cmdFrontItemH = (byte) (cmdFrontImage.getHeight() / 8);
            if (diaBgImage == null)
            {
                diaBgImage = Image.createImage("/diabg.png");
            }
            arrowImage = Image.createImage("/arrow.png");
            arrowHalfW = (byte) (arrowImage.getWidth() / 2);
            arrowH = (byte) arrowImage.getHeight();
            handImage = Image.createImage("/hand.png");
            handHalfW = (byte) (handImage.getWidth() / 2);
            handH = (byte) handImage.getHeight();
            coverLoaded = true;
        }
        catch (Exception e)
        {
            System.out.println("loadCoverRes " + e);
            coverLoaded = false;
        }
    }

    private void releaseCover()
    {
        // Drops the menu-only images before a level loads; the soft key, arrow, dialog and label
        // images stay because in-game dialogs reuse them.
        welcomeImage = null;
        menuImage = null;
        buttonImage = null;
        handImage = null;
        for (int i = 0; i < bgImages.length; i++)
        {
            bgImages[i] = null;
        }
    }

    private void drawMainMenu(Graphics graphics)
    {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // The current background frame is tiled down the screen at its own height.
        for (int y = 0; y < SCREEN_HEIGHT; y += bgImages[bgSequence[bgIndex]].getHeight())
        {
            graphics.drawImage(bgImages[bgSequence[bgIndex]], 0, y, 20);
        }
        int handX = (SCREEN_WIDTH - handHalfW) / 2;
        int buttonX = (SCREEN_WIDTH - buttonW) / 2;
        int listY = MENU_TOP + 20;
        int labelX = (SCREEN_WIDTH - menuW) / 2;
        int labelY = listY + 8;
        int rowH = buttonHalfH + 2;
        // Hand hints: the upper one appears when there are items above the selection, the lower
        // one when there are items below it.
        if (menuIndex != 0)
        {
            graphics.setClip(handX, MENU_TOP + 5, handHalfW, handH);
            graphics.drawImage(handImage, handX, MENU_TOP + 5, 20);
        }
        if (menuIndex != 6)
        {
            graphics.setClip(handX, SCREEN_HEIGHT - MENU_TOP - handH - 5, handHalfW, handH);
            graphics.drawImage(handImage, handX - handHalfW, SCREEN_HEIGHT - MENU_TOP - handH - 5, 20);
        }
        // A window of four out of seven items. A selection below 2 shows items 0 to 3, a selection
        // of 5 or more shows 3 to 6, and otherwise the window starts one item above the selection;
        // selecting 3, for example, shows items 2 to 5 with the selection in the second row.
        int visible = 4;
        int first;
        if (menuIndex < MENU_VISIBLE_ABOVE)
        {
            first = 0;
        }
        else if (menuIndex >= 7 - visible + MENU_VISIBLE_ABOVE)
        {
            first = 7 - visible;
        }
        else
        {
            first = menuIndex - MENU_VISIBLE_ABOVE + 1;
        }
        for (int item = first; item < first + visible; item++)
        {
            int buttonY = listY + (item - first) * rowH;
            int textY = labelY + (item - first) * rowH;
            graphics.setClip(buttonX, buttonY, buttonW, buttonHalfH);
            // The selected row shows the button's lower half and adds an arrow frame on each side.
            if (item == menuIndex)
            {
                graphics.drawImage(buttonImage, buttonX, buttonY - buttonHalfH, 20);
                graphics.setClip(buttonX - 5 - arrowHalfW, textY, arrowHalfW, arrowH);
                graphics.drawImage(arrowImage, buttonX - 5 - arrowHalfW, textY, 20);
                graphics.setClip(buttonX + buttonW + 5, textY, arrowHalfW, arrowH);
                graphics.drawImage(arrowImage, buttonX + 5 + buttonW - arrowHalfW, textY, 20);
            }
            else
            {
                graphics.drawImage(buttonImage, buttonX, buttonY, 20);
            }
            graphics.setClip(labelX, textY, menuW, menuItemH);
            // Shifting menu.png up by item rows brings that item's label into the clip.
            graphics.drawImage(menuImage, labelX, textY - item * menuItemH, 20);
        }
    }

    private void mainMenuKeyPressed(int key)
    {
        // The left soft key acts as FIRE here.
        int action;
        if (key == KEY_SOFT_LEFT)
        {
            action = Canvas.FIRE;
        }
        else
        {
            action = getGameAction(key);
        }
        // Up or left moves toward item 0, and down or right toward item 6, clamping at both ends.
        if ((action == Canvas.LEFT || action == Canvas.UP) && --menuIndex < 0)
        {
            menuIndex = 0;
        }
        if ((action == Canvas.RIGHT || action == Canvas.DOWN) && ++menuIndex > 6)
        {
            menuIndex = 6;
        }
        if (action == Canvas.FIRE)
        {
            // Item order: 0 starts level 1, 1 opens level select, 2 help, 3 about, 4 settings and
            // 5 the scoreboard, while 6 quits. Each sub-screen records the menu in previousState,
            // so its back key returns here.
            switch (menuIndex)
            {
                case 0:
                    startGame(1);
                    break;
                case 1:
                    previousState = screenState;
                    screenState = STATE_LEVEL_SELECT;
                    break;
                case 2:
                    previousState = screenState;
                    screenState = STATE_HELP;
                    break;
                case 3:
                    previousState = screenState;
                    screenState = STATE_ABOUT;
                    break;
                case 4:
                    previousState = screenState;
                    screenState = STATE_SETTINGS;
                    break;
                case 5:
                    previousState = screenState;
                    screenState = STATE_SCOREBOARD;
                    break;
                case 6:
                    quitGame();
                    break;
                default:
                    break;
            }
        }
    }

    private void returnToMainMenu()
    {
        // Called from the options menu, the demo end and the end screens: drops game images,
        // reloads menu images and silences sound before showing the menu at item 0.
        freeResources();
        releaseGameImages();
        loadCover();
        stopSounds();
        screenState = STATE_MAIN_MENU;
        menuIndex = 0;
        System.gc();
    }

    private void drawHelp(Graphics graphics)
    {
        int textTop = 55;
        drawCheckerBackground(graphics);
        int marginX = 20;
        int marginY = 10;
        int indent = 10;
        drawDialog(graphics, marginX, marginY, SCREEN_WIDTH - 2 * marginX, SCREEN_HEIGHT - 2 * marginY);
        drawSoftKeys(graphics, false, true);
        String text = "\u6e38\u620f\u91c7\u7528\u5173\u5361\u5236\uff0c\u6d88\u706d\u6240\u6709\u654c\u4eba\u5373\u53ef\u8fc7\u5173\u3002";
        graphics.setColor(COLOR_WHITE);
        graphics.setFont(gameFont);
        int lineH = fontHeight + 3;
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // Page 1 wraps the help text from index 0 below a heading, stopping when the text ends
        // (drawWrappedLine returns -1) or when the next line would pass y 210. With a 15 pixel
        // line step, line k fits while 55 + 15 (k + 1) < 210, which allows ten lines. Leftover
        // text adds a page, and its start is saved for page 2.
        if (helpPage == 1)
        {
            drawOutlinedString(graphics, "\u6e38\u620f\u7b80\u4ecb", 13953408, 1595909, 88, 25, 17);
            int line = 0;
            int pos = helpPageEnds[0];
            while (pos >= 0 && textTop + (line + 1) * lineH < SCREEN_HEIGHT - marginY)
            {
                pos = drawWrappedLine(graphics, text, pos, marginX + indent, textTop + line * lineH, 13953408, 1595909);
                line++;
            }
            if (pos > 0)
            {
                helpPageCount = helpPageBase + 1;
            }
            helpPageEnds[1] = pos;
        }
        else if (helpPage == helpPageCount - 1)
        {
            // The key page is tested before pages 2 to 5, so it takes the number helpPageCount - 1
            // wherever that falls, and the credits page is the last page.
            drawOutlinedString(graphics, "\u6309\u952e\u8bbe\u7f6e", 13953408, 1595909, 88, 25, 17);
            drawOutlinedString(graphics, "\u65b9\u5411\u952e\u63a7\u5236\u79fb\u52a8", 13953408, 1595909, 88, textTop, 17);
            drawOutlinedString(graphics, "5\u952e\u63a8\u52a8\u65b9\u5757", 13953408, 1595909, 88, textTop + 1 * lineH, 17);
            drawOutlinedString(graphics, "", 13953408, 1595909, 88, textTop + 3 * lineH, 17);
            drawOutlinedString(graphics, "", 13953408, 1595909, 88, textTop + 4 * lineH, 17);
        }
        else if (helpPage == helpPageCount)
        {
            drawOutlinedString(graphics, "", 13953408, 1595909, 30, 55, 20);
            drawOutlinedString(graphics, "\u793a\u4f8b\u5de5\u4f5c\u5ba4", 13953408, 1595909, 30, 85, 20);
            drawOutlinedString(graphics, "", 13953408, 1595909, 30, 100, 20);
        }
        else if (helpPage == 2)
        {
            // Later text pages start higher, at y 15, and continue from the index the previous
            // page stored.
            int line = 0;
            int pos = helpPageEnds[1];
            while (pos >= 0 && 20 + (line + 1) * lineH < SCREEN_HEIGHT - marginY)
            {
                pos = drawWrappedLine(graphics, text, pos, marginX + indent, marginY + 5 + line * lineH, 13953408, 1595909);
                line++;
            }
            if (pos > 0)
            {
                helpPageCount = helpPageBase + 2;
            }
            helpPageEnds[2] = pos;
        }
        else if (helpPage == 3)
        {
            int line = 0;
            int pos = helpPageEnds[2];
            while (pos >= 0 && 20 + (line + 1) * lineH < SCREEN_HEIGHT - marginY)
            {
                pos = drawWrappedLine(graphics, text, pos, marginX + indent, marginY + 5 + line * lineH, 13953408, 1595909);
                line++;
            }
            if (pos > 0)
            {
                helpPageCount = helpPageBase + 3;
            }
            helpPageEnds[3] = pos;
        }
        else if (helpPage == 4)
        {
            int line = 0;
            int pos = helpPageEnds[3];
            while (pos >= 0 && 20 + (line + 1) * lineH < SCREEN_HEIGHT - marginY)
            {
                pos = drawWrappedLine(graphics, text, pos, marginX + indent, marginY + 5 + line * lineH, 13953408, 1595909);
                line++;
            }
            if (pos > 0)
            {
                helpPageCount = helpPageBase + 4;
            }
            helpPageEnds[4] = pos;
        }
        else if (helpPage == 5)
        {
            int line = 0;
            int pos = helpPageEnds[4];
            while (pos >= 0 && 20 + (line + 1) * lineH < SCREEN_HEIGHT - marginY)
            {
                pos = drawWrappedLine(graphics, text, pos, marginX + indent, marginY + 5 + line * lineH, 13953408, 1595909);
                line++;
            }
        }
        // Page arrows show only when a neighbouring page exists; a flash flag set by the key
        // handler shows the highlighted frame for one paint and is then cleared.
        if (helpPage < helpPageCount)
        {
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            graphics.setClip(170, 97, 6, 11);
            if (flashRight == 1)
            {
                graphics.drawImage(prenextImage, 152, 97, 20);
                flashRight = 0;
            }
            else
            {
                graphics.drawImage(prenextImage, 164, 97, 20);
            }
        }
        if (helpPage > 1)
        {
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            graphics.clipRect(0, 97, 6, 11);
            if (flashLeft == 1)
            {
                graphics.drawImage(prenextImage, -12, 97, 20);
                flashLeft = 0;
            }
            else
            {
                graphics.drawImage(prenextImage, 0, 97, 20);
            }
        }
    }

    private void helpKeyPressed(int key)
    {
        // The right soft key leaves help and resets it to page 1 for the next visit.
        if (key == KEY_SOFT_RIGHT)
        {
            helpPage = 1;
            screenState = previousState;
            menuIndex = 0;
        }
        int action = getGameAction(key);
        // Left and right turn pages within 1 to helpPageCount, and request the arrow flash only
        // when the page actually changed.
        if (action == Canvas.LEFT)
        {
            if (--helpPage < 1)
            {
                helpPage = 1;
            }
            else
            {
                flashLeft = 1;
            }
        }
        if (action == Canvas.RIGHT)
        {
            if (++helpPage > helpPageCount)
            {
                helpPage = helpPageCount;
            }
            else
            {
                flashRight = 1;
            }
        }
    }

    private static final void fillPanel(Graphics graphics, int x, int y, int width, int height, int arc, int color)
    {
        // The clip is reset first, so the panel is not cut by an earlier clip.
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(color);
        graphics.fillRoundRect(x, y, width, height, arc, arc);
    }

    public static final void drawOutlinedString(Graphics graphics, String text, int outlineColor, int fillColor, int x, int y, int anchor)
    {
        // Stamps the text at four one-pixel offsets in the outline colour and then once in the
        // fill colour on top, giving a one pixel outline; the clip is reset to the full screen
        // first.
        graphics.setFont(gameFont);
        graphics.setColor(outlineColor);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(fillColor);
        graphics.drawString(text, x, y, anchor);
    }

    private void loadHiscores()
    {
        RecordStore store = null;
        try
        {
            // Opening with create set to true makes the store when it is missing. Records 1 to 5
            // each hold a score, a level and a name, as written by saveHiscores.
            store = RecordStore.openRecordStore("Hiscore", true);
            if (store.getNumRecords() > 0)
            {
                for (int i = 0; i < HISCORE_COUNT; i++)
                {
                    byte[] record = store.getRecord(i + 1);
                    DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record, 0, record.length));
                    hiscoreScores[i] = stream.readInt();
                    hiscoreLevels[i] = stream.readInt();
                    hiscoreNames[i] = stream.readUTF();
                    // The best saved level unlocks level select up to that level.
                    if (hiscoreLevels[i] > unlockedLevels)
                    {
                        unlockedLevels = hiscoreLevels[i];
                    }
                }
            }
            else
            {
                // An empty store gets five blank entries, and saveHiscores(true) appends them so
                // their record ids come out as 1 to 5.
                for (int i = 0; i < HISCORE_COUNT; i++)
                {
                    hiscoreScores[i] = 0;
                    hiscoreNames[i] = "N/A";
                    hiscoreLevels[i] = 0;
                }
                saveHiscores(true);
            }
        }
        catch (Exception e)
        {
            // A store that fails to read is deleted, so the next start recreates it with defaults.
            System.out.println("create score error " + e);
            try
            {
                if (store != null)
                {
                    store.closeRecordStore();
                }
                RecordStore.deleteRecordStore("Hiscore");
            }
            catch (Exception closeError)
            {
                System.out.println("rs close error " + closeError);
            }
        }
        finally
        {
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch (Exception ignored)
                {
                }
            }
        }
    }

    private void insertHiscore(int newScore, int newLevel, String name)
    {
        // Finds the first entry whose score is not greater than the new one, so a tie goes above
        // the older equal score. With scores 500, 300, 300, 100, 0, a new 300 lands in slot 1, the
        // rest shift down and the 0 drops off; a score below all five is discarded.
        int slot = 0;
        while (slot < HISCORE_COUNT && newScore < hiscoreScores[slot])
        {
            slot++;
        }
        if (slot >= HISCORE_COUNT)
        {
            return;
        }
        for (int i = HISCORE_COUNT - 1; i > slot; i--)
        {
            hiscoreScores[i] = hiscoreScores[i - 1];
            hiscoreLevels[i] = hiscoreLevels[i - 1];
            hiscoreNames[i] = hiscoreNames[i - 1];
        }
        hiscoreScores[slot] = newScore;
        hiscoreLevels[slot] = newLevel;
        hiscoreNames[slot] = name;
        // The whole table is rewritten after each insertion.
        saveHiscores(false);
    }

    private void saveHiscores(boolean create)
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("Hiscore", true);
            // Each entry is written as two ints and a UTF string. With create set, the records are
            // appended in table order so their ids match index + 1 for later setRecord calls;
            // errors are ignored.
            for (int i = 0; i < HISCORE_COUNT; i++)
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream stream = new DataOutputStream(bytes);
                stream.writeInt(hiscoreScores[i]);
                stream.writeInt(hiscoreLevels[i]);
                stream.writeUTF(hiscoreNames[i]);
                stream.flush();
                stream.close();
                byte[] data = bytes.toByteArray();
                if (create)
                {
                    store.addRecord(data, 0, data.length);
                }
                else
                {
                    store.setRecord(i + 1, data, 0, data.length);
                }
                if (hiscoreLevels[i] > unlockedLevels)
                {
                    unlockedLevels = hiscoreLevels[i];
                }
            }
        }
        catch (Exception ignored)
        {
        }
        finally
        {
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch (Exception ignored)
                {
                }
            }
        }
    }

    private static boolean isHiscore(int value)
    {
        // Qualifies only when strictly greater than some entry. Because the table is sorted in
        // descending order, this amounts to beating the last entry, so tying the lowest score does
        // not qualify.
        for (int i = 0; i < HISCORE_COUNT; i++)
        {
            if (value > hiscoreScores[i])
            {
                return true;
            }
        }
        return false;
    }

    private void drawNameEntry(Graphics graphics)
    {
        blinkOn = !blinkOn;
        fillPanel(graphics, 20, 10, 136, 184, 10, 221069);
        int x = 68;
        int y = 102;
        graphics.setColor(COLOR_WHITE);
        graphics.setFont(gameFont);
        graphics.drawString("\u8fdb\u5165\u6392\u884c\u699c", 88, y - 40, 17);
        graphics.drawString("\u8bf7\u8f93\u5165\u540d\u5b57:", 88, y - 20, 17);
        graphics.drawString("\u5de6\u53f3\u952e\u66f4\u6539\u59d3\u540d", 88, y + 20, 17);
        graphics.drawString("\u6309\u5de6\u8f6f\u952e\u4fdd\u5b58", 88, y + 35, 17);
        graphics.setColor(COLOR_RED);
        // The three letters sit 10 pixels apart from x 78. The letter at nameCursor takes
        // nameLetter and blinks while the other two stay drawn; cursor values of 2 and above use
        // the last case.
        switch (nameCursor)
        {
            case 0:
                nameChar0 = (char) nameLetter;
                if (blinkOn)
                {
                    graphics.drawString(String.valueOf(nameChar0), x + 10, y, 20);
                }
                graphics.drawString(String.valueOf(nameChar1), x + 10 + 10, y, 20);
                graphics.drawString(String.valueOf(nameChar2), x + 20 + 10, y, 20);
                break;
            case 1:
                nameChar1 = (char) nameLetter;
                if (blinkOn)
                {
                    graphics.drawString(String.valueOf(nameChar1), x + 10 + 10, y, 20);
                }
                graphics.drawString(String.valueOf(nameChar0), x + 10, y, 20);
                graphics.drawString(String.valueOf(nameChar2), x + 20 + 10, y, 20);
                break;
            default:
                nameChar2 = (char) nameLetter;
                if (blinkOn)
                {
                    graphics.drawString(String.valueOf(nameChar2), x + 20 + 10, y, 20);
                }
                graphics.drawString(String.valueOf(nameChar1), x + 10 + 10, y, 20);
                graphics.drawString(String.valueOf(nameChar0), x + 10, y, 20);
                break;
        }
        drawSoftKeys(graphics, true, false);
    }

    // Left-pads with zeros; numbers too long for the width become all nines.
    private String padNumber(int value, int digits)
    {
        String result = "";
        // For example, padNumber(42, 6) adds four zeros and returns 000042, while
        // padNumber(1234567, 6) returns 999999.
        int padding = digits - String.valueOf(value).length();
        if (padding < 0)
        {
            for (int i = 0; i < digits; i++)
            {
                result = result + "9";
            }
            return result;
        }
        for (int i = 0; i < padding; i++)
        {
            result = result + "0";
        }
        return result + value;
    }

    private void scoreboardKeyPressed(int key)
    {
        if (key == KEY_SOFT_RIGHT)
        {
            screenState = previousState;
        }
    }

    private void drawScoreboard(Graphics graphics, Font font)
    {
        drawCheckerBackground(graphics);
        int marginX = 15;
        int marginY = 10;
        drawDialog(graphics, marginX, marginY, SCREEN_WIDTH - 2 * marginX, SCREEN_HEIGHT - 2 * marginY);
        graphics.setFont(gameFont);
        graphics.setColor(COLOR_WHITE);
        int lineH = font.getHeight();
        // The title's y comes from centring six rows of font height plus 5 vertically; each of the
        // five entries then steps down by the font height plus 8.
        int y = (SCREEN_HEIGHT - (gameFont.getHeight() + 5) * 6) >> 1;
        drawOutlinedString(graphics, "\u6392\u884c\u699c", 16766440, 6751562, 88, y - 8, 17);
        for (int i = 0; i < HISCORE_COUNT; i++)
        {
            y += lineH + 8;
            graphics.setColor(6751562);
            drawOutlinedString(graphics, hiscoreNames[i], 16766440, 6751562, marginX + 15, y, 20);
            drawOutlinedString(graphics, "...", 13953408, 6751562, 78, y - 3, 17);
            // Scores are padded to six digits.
            drawOutlinedString(graphics, padNumber(hiscoreScores[i], 6), 13953408, 1595909, 98, y, 20);
        }
        drawSoftKeys(graphics, false, true);
    }

    private void drawDemoOver(Graphics graphics)
    {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(COLOR_BLACK);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(COLOR_WHITE);
        graphics.setFont(Font.getDefaultFont());
        graphics.drawString("\u6d4b\u8bd5\u7248\u7ed3\u675f", 88, 30, 17);
        graphics.drawString("\u4efb\u610f\u952e\u8fd4\u56de\u4e3b\u83dc\u5355", 88, 60, 17);
        graphics.drawString("DEMO VERSION OVER", 88, 110, 17);
        graphics.drawString("RETURN TO MENU", 88, 140, 17);
    }

    private void drawLevelSelect(Graphics graphics)
    {
        drawCheckerBackground(graphics);
        int marginX = 20;
        int marginY = 10;
        drawDialog(graphics, marginX, marginY, SCREEN_WIDTH - 2 * marginX, SCREEN_HEIGHT - 2 * marginY);
        graphics.setFont(gameFont);
        drawOutlinedString(graphics, "\u9009\u62e9\u7ee7\u7eed\u5173\u5361", COLOR_BLACK, COLOR_CYAN, 88, 30, 17);
        drawOutlinedString(graphics, "\u7b2c " + selectedLevel + " \u5173", COLOR_BLACK, COLOR_CYAN, 88, 50, 17);
        drawOutlinedString(graphics, "\u5de6\u53f3\u952e\u9009\u62e9", COLOR_BLACK, COLOR_CYAN, 88, 70, 17);
        drawSoftKeys(graphics, true, true);
    }

    private void drawSettings(Graphics graphics)
    {
        drawCheckerBackground(graphics);
        int marginX = 20;
        int marginY = 60;
        drawDialog(graphics, marginX, marginY, SCREEN_WIDTH - 2 * marginX, SCREEN_HEIGHT - 2 * marginY);
        drawSoftKeys(graphics, true, true);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        int left = 40;
        int textX = left + 30;
        int arrowX = left + 5;
        graphics.setClip(arrowX, 90, arrowHalfW, arrowH);
        graphics.drawImage(arrowImage, arrowX - arrowHalfW, 92, 20);
        int label;
        // Only the sound row is drawn; its label switches between menuLabels entries 2 and 7.
        if (soundOn)
        {
            label = 2;
        }
        else
        {
            label = 7;
        }
        drawOutlinedString(graphics, menuLabels[label], 13953408, 1595909, textX, 90, 20);
    }

    private void settingsKeyPressed(int key)
    {
        if (key == KEY_SOFT_LEFT)
        {
            // The left soft key toggles the current row: row 0 flips sound and silences playing
            // audio, and row 1 flips extraOption.
            switch (settingsRow)
            {
                case 0:
                    soundOn = !soundOn;
                    stopSounds();
                    break;
                case 1:
                    extraOption = !extraOption;
                    break;
                default:
                    break;
            }
        }
        if (key == KEY_SOFT_RIGHT)
        {
            screenState = previousState;
            menuIndex = 0;
            settingsRow = 0;
        }
    }

    private void levelSelectKeyPressed(int key)
    {
        // Soft left starts the chosen level at once and soft right goes back. Left and right keep
        // selectedLevel between 1 and unlockedLevels, capped at 2 in demo mode.
        switch (key)
        {
            case KEY_SOFT_RIGHT:
                menuIndex = 0;
                screenState = previousState;
                break;
            case KEY_SOFT_LEFT:
                startGame(selectedLevel);
                break;
            default:
                break;
        }
        int action = getGameAction(key);
        if (action == Canvas.LEFT)
        {
            selectedLevel--;
            if (selectedLevel < 1)
            {
                selectedLevel = 1;
            }
        }
        if (action == Canvas.RIGHT)
        {
            selectedLevel++;
            if (selectedLevel > unlockedLevels)
            {
                selectedLevel = (byte) unlockedLevels;
            }
            if (demo && selectedLevel > 2)
            {
                selectedLevel = 2;
            }
        }
    }

    private void drawAbout(Graphics graphics)
    {
        drawCheckerBackground(graphics);
        int marginX = 10;
        int marginY = 5;
        int lineH = fontHeight + 3;
        int top = 35;
        drawDialog(graphics, marginX, marginY, SCREEN_WIDTH - 2 * marginX, SCREEN_HEIGHT - 2 * marginY);
        graphics.setColor(COLOR_WHITE);
        graphics.setFont(gameFont);
        drawOutlinedString(graphics, "\u5173\u4e8e", 13953408, 1595909, 88, 18, 17);
        drawOutlinedString(graphics, "\u5ba2\u670d\u7535\u8bdd\uff1a", 13953408, 1595909, 18, top, 20);
        drawOutlinedString(graphics, "0000-00000000", 13953408, 1595909, 18, top + 1 * lineH, 20);
        drawOutlinedString(graphics, "\u5ba2\u670dEmail\uff1a", 13953408, 1595909, 18, top + 2 * lineH, 20);
        drawOutlinedString(graphics, "service@studio.example", 13953408, 1595909, 18, top + 3 * lineH, 20);
        drawOutlinedString(graphics, "\u516c\u53f8\u540d\u79f0\uff1a\u793a\u4f8b\u5de5\u4f5c\u5ba4", 13953408, 1595909, 18, top + 4 * lineH,
                20);
        drawOutlinedString(graphics, "\u7f51\u7ad9\uff1awww.studio.example ", 13953408, 1595909, 18, top + 5 * lineH, 20);
        drawSoftKeys(graphics, false, true);
    }

    private void aboutKeyPressed(int key)
    {
        // The right soft key resets aboutPage and goes back; left and right keep the page between
        // 1 and ABOUT_PAGES with the same arrow flash requests as help.
        if (key == KEY_SOFT_RIGHT)
        {
            aboutPage = 1;
            screenState = previousState;
            menuIndex = 0;
        }
        int action = getGameAction(key);
        if (action == Canvas.LEFT)
        {
            if (--aboutPage < 1)
            {
                aboutPage = 1;
            }
            else
            {
                flashLeft = 1;
            }
        }
        if (action == Canvas.RIGHT)
        {
            if (++aboutPage > ABOUT_PAGES)
            {
                aboutPage = ABOUT_PAGES;
            }
            else
            {
                flashRight = 1;
            }
        }
    }

    private void drawOptions(Graphics graphics)
    {
        int left = 40;
        int top = 40;
        int textX = left + 28;
        int textY = top + 10;
        int rowH = 16;
        int arrowX = left + 6;
        int arrowY = top + 8 + optionsRow * rowH;
        // The paused game is redrawn underneath, then a dialog inset 25 by 30 pixels is drawn over
        // it.
        drawGame(graphics);
        int marginX = 25;
        int marginY = 30;
        drawDialog(graphics, marginX, marginY, SCREEN_WIDTH - 2 * marginX, SCREEN_HEIGHT - 2 * marginY);
        graphics.setClip(arrowX, arrowY, arrowHalfW, arrowH);
        graphics.drawImage(arrowImage, arrowX - arrowHalfW, arrowY, 20);
        // Rows are 16 pixels apart from y 50. Unselected rows other than sound come from cmdback,
        // each shifted up by its row index times the label height so the matching label shows in
        // the clip.
        for (int row = 0; row < OPTION_COUNT; row++)
        {
            graphics.setClip(textX, textY + row * rowH, cmdFrontW, cmdFrontItemH);
            if (row != OPTION_SOUND && row != optionsRow)
            {
                graphics.drawImage(cmdBackImage, textX, textY + row * rowH - row * cmdFrontItemH, 20);
            }
        }
        graphics.setClip(textX, textY + optionsRow * rowH, cmdFrontW, cmdFrontItemH);
        // The selected row uses cmdfront. The sound row is drawn separately from either sheet,
        // using label row 7 instead of 2 when sound is off.
        if (optionsRow != OPTION_SOUND)
        {
            graphics.drawImage(cmdFrontImage, textX, textY + optionsRow * rowH - optionsRow * cmdFrontItemH, 20);
            graphics.setClip(textX, textY + OPTION_SOUND * rowH, cmdFrontW, cmdFrontItemH);
            if (!soundOn)
            {
                graphics.drawImage(cmdBackImage, textX, textY + OPTION_SOUND * rowH - 7 * cmdFrontItemH, 20);
            }
            else
            {
                graphics.drawImage(cmdBackImage, textX, textY + OPTION_SOUND * rowH - OPTION_SOUND * cmdFrontItemH, 20);
            }
        }
        else if (!soundOn)
        {
            graphics.drawImage(cmdFrontImage, textX, textY + OPTION_SOUND * rowH - 7 * cmdFrontItemH, 20);
        }
        else
        {
            graphics.drawImage(cmdFrontImage, textX, textY + OPTION_SOUND * rowH - OPTION_SOUND * cmdFrontItemH, 20);
        }
        drawSoftKeys(graphics, true, true);
    }

    private void optionsKeyPressed(int key)
    {
        // Soft left runs the highlighted row. Continue resumes play and restarts the floor music,
        // which opening options had stopped; help, ranking and about remember STATE_OPTIONS so
        // their back keys return here.
        if (key == KEY_SOFT_LEFT)
        {
            switch (optionsRow)
            {
                case OPTION_CONTINUE:
                    screenState = STATE_PLAYING;
                    playSound(0, -1);
                    System.gc();
                    break;
                case OPTION_HELP:
                    previousState = screenState;
                    screenState = STATE_HELP;
                    break;
                case OPTION_SOUND:
                    soundOn = !soundOn;
                    stopSounds();
                    break;
                case OPTION_RANKING:
                    previousState = screenState;
                    screenState = STATE_SCOREBOARD;
                    break;
                case OPTION_ABOUT:
                    if (!demo)
                    {
                        previousState = screenState;
                        screenState = STATE_ABOUT;
                    }
                    break;
                case OPTION_MAIN_MENU:
                    returnToMainMenu();
                    break;
                case OPTION_EXIT:
                    quitGame();
                    break;
                default:
                    break;
            }
        }
        // Soft right is a shortcut back to play, and it resets the highlight.
        if (key == KEY_SOFT_RIGHT)
        {
            screenState = STATE_PLAYING;
            playSound(0, -1);
            System.gc();
            optionsRow = 0;
        }
        int action = getGameAction(key);
        // Up and down wrap around the seven rows.
        if (action == Canvas.UP && --optionsRow < 0)
        {
            optionsRow = OPTION_COUNT - 1;
        }
        if (action == Canvas.DOWN && ++optionsRow > OPTION_COUNT - 1)
        {
            optionsRow = 0;
        }
    }

    private void drawPaused(Graphics graphics)
    {
        graphics.setColor(COLOR_BLACK);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.fillRect(10, 10, 156, 200);
        graphics.setColor(COLOR_WHITE);
        graphics.drawRect(10, 10, 156, 200);
        graphics.drawRect(12, 12, 152, 196);
        graphics.setFont(gameFont);
        graphics.drawString("\u6e38\u620f\u4e2d\u65ad\u4e2d...", 88, 40, 17);
        graphics.drawString("\u6309'*'\u952e\u8fd4\u56de", 110, 80, 17);
    }

    private void drawStory(Graphics graphics)
    {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(6710886);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setFont(gameFont);
        String story = "\u5728\u57ce\u5e02\u8fb9\u7f18\u6d41\u4f20\u7740\u8fd9\u6837\u7684\u4f20\u8bf4\uff1a\u5348\u591c\u65f6\u5206\uff0c\u516c\u8def\u4e0a\u4f1a\u51fa\u73b0\u795e\u79d8\u7684\u91d1\u5361\uff0c\u6536\u96c6\u9f50\u6240\u6709\u91d1\u5361\u8005\u5c06\u4f1a\u88ab\u9009\u4e2d\u6210\u4e3a\u6076\u9b54\u7684\u4ee3\u7406\uff0c\u4eab\u6709\u4e0d\u8001\u4e0d\u6b7b\u7684\u8eaf\u4f53\u548c\u65e0\u5c3d\u7684\u8363\u534e\u5bcc\u8d35\u3002\u6492\u65e6\u7684\u4fe1\u5f92\u4eec\uff0c\u884c\u52a8\u8d77\u6765\u5427\uff0c\u4f60\u5c06\u6210\u4e3a\u4f20\u8bf4\u4e2d\u7684\u201c\u516c\u8def\u602a\u7537\u201d\uff01";
        int pos = 0;
        // Every line of the story is drawn each frame from y 210 minus the scroll, relying on
        // clipping for lines that are off screen.
        int lineH = graphics.getFont().getHeight() + 3;
        int top = 210;
        int line = 0;
        while (pos >= 0)
        {
            pos = drawWrappedLine(graphics, story, pos, 15, top + line * lineH - storyScroll, 2377229, COLOR_YELLOW);
            line++;
        }
        // Once the bottom of the last line plus 15 pixels is above the bottom of the screen, the
        // scroll stops and the start key hint appears.
        if (top + line * lineH - storyScroll + 15 < SCREEN_HEIGHT)
        {
            storyRunning = false;
            drawSoftKeys(graphics, true, false);
        }
    }

    private static int dirOffsetX(int dir)
    {
        if (dir == DIR_LEFT)
        {
            return 8;
        }
        if (dir == DIR_RIGHT)
        {
            return -8;
        }
        return 0;
    }

    private static int dirOffsetY(int dir)
    {
        if (dir == DIR_UP)
        {
            return 13;
        }
        if (dir == DIR_DOWN)
        {
            return -13;
        }
        return 0;
    }

    private void drawPlayer(Graphics graphics)
    {
        // Sprites are centred on the player's position and raised by the offY value, half the
        // frame height minus 8, so the frame's bottom lines up with the bottom of the 16 pixel
        // body; a 32 pixel frame, for example, spans playerY - 24 to playerY + 8. The column comes
        // from playerAnims and, in the first three states, the sheet row from facing.
        switch (playerState)
        {
            case 0:
            case 1:
            {
                int x = playerX - (roleW >> 1) - camX;
                int y = playerY - (roleH >> 1) - camY - roleOffY;
                graphics.setClip(x, y, roleW, roleH);
                graphics.drawImage(roleImage, x - playerAnims[playerState][animFrame] * roleW, y - facing * roleH, 20);
                break;
            }
            case 2:
                // Blinks while stunned.
                if (animFlag)
                {
                    int x = playerX - (roleW >> 1) - camX;
                    int y = playerY - (roleH >> 1) - camY - roleOffY;
                    graphics.setClip(x, y, roleW, roleH);
                    graphics.drawImage(roleImage, x - playerAnims[playerState][animFrame] * roleW, y - facing * roleH, 20);
                }
                break;
            case 3:
            {
                int x = playerX - (role1W >> 1) - camX;
                int y = playerY - (role1H >> 1) - camY - role1OffY;
                graphics.setClip(x, y, role1W, role1H);
                graphics.drawImage(role1Image, x - playerAnims[playerState][animFrame] * role1W, y, 20);
                break;
            }
            case 4:
            {
                int x = playerX - (role1W >> 1) - camX;
                int y = playerY - (role1H >> 1) - camY - role1OffY;
                graphics.setClip(x, y, role1W, role1H);
                graphics.drawImage(role1Image, x - playerAnims[playerState][animFrame] * role1W, y, 20);
                break;
            }
            case 5:
            {
                int x = playerX - (role2W >> 1) - camX;
                int y = playerY - (role2H >> 1) - camY - role2OffY;
                graphics.setClip(x, y, role2W, role2H);
                graphics.drawImage(role2Image, x - playerAnims[playerState][animFrame] * role2W, y, 20);
                break;
            }
            case 6:
            {
                int x = playerX - (role2W >> 1) - camX;
                int y = playerY - (role2H >> 1) - camY - role2OffY;
                graphics.setClip(x, y, role2W, role2H);
                graphics.drawImage(role2Image, x - playerAnims[playerState][animFrame] * role2W, y - role2H, 20);
                break;
            }
            default:
                break;
        }
    }

    private void drawBombs(Graphics graphics)
    {
        // Each bomb draws the frame that bombAnim gives for its age.
        for (int i = 0; i < bombCount; i++)
        {
            int x = bombX[i] - (bombW >> 1) - camX;
            int y = bombY[i] - (bombH >> 1) - camY;
            if (isOnScreen(x, y, bombW, bombH))
            {
                graphics.setClip(x, y, bombW, bombH);
                graphics.drawImage(bombImage, x - bombAnim[bombFrame[i]] * bombW, y, 20);
            }
        }
    }

    private void drawEnemy(Graphics graphics, int index)
    {
        byte type = enemyType[index];
        // Drawing depends on the enemy state: 0 and 1 use the type's walk sheet with the row taken
        // from enemyDir, 2 and 3 use attack sheet type - 4 with left on row 0 and right on row 1,
        // and 4 and 5 use a death sheet. moveEnemy enters the attack states only for types 4 and
        // 5.
        switch (enemyState[index])
        {
            case 0:
            case 1:
            {
                int x = enemyX[index] - (enemyW[type] >> 1) - camX;
                int y = enemyY[index] - (enemyH[type] >> 1) - camY - enemyOffY[type]
                        + enemyBounce[enemyState[index]][enemyFrame[index]];
                if (isOnScreen(x, y, enemyW[type], enemyH[type]))
                {
                    graphics.setClip(x, y, enemyW[type], enemyH[type]);
                    graphics.drawImage(enemyImages[type],
                            x - enemyAnims[type][enemyState[index]][enemyFrame[index]] * enemyW[type],
                            y - enemyDir[index] * enemyH[type], 20);
                }
                break;
            }
            case 2:
            case 3:
            {
                int attack = type - 4;
                int row = enemyDir[index] - 1;
                byte frame = enemyAnims[type][enemyState[index]][enemyFrame[index]];
                int x = enemyX[index] - (attackW[attack] >> 1) - camX;
                int y = enemyY[index] - (attackH[attack] >> 1) - camY - attackOffY[attack];
                if (isOnScreen(x, y, attackW[attack], attackH[attack]))
                {
                    graphics.setClip(x, y, attackW[attack], attackH[attack]);
                    graphics.drawImage(attackImages[attack], x - frame * attackW[attack], y - row * attackH[attack], 20);
                }
                break;
            }
            case 4:
            {
                // Types 0 to 3 share death sheet 0 with one row each; types 4 and 5 use sheets 1
                // and 2, on their single row.
                int sheet;
                byte row;
                if (type < 4)
                {
                    sheet = 0;
                    row = type;
                }
                else
                {
                    sheet = type - 3;
                    row = 0;
                }
                int frame;
                // While carried, vertical travel uses frames two columns further along.
                if (enemyDir[index] != DIR_DOWN && enemyDir[index] != DIR_UP)
                {
                    frame = enemyAnims[type][enemyState[index]][enemyFrame[index]];
                }
                else
                {
                    frame = enemyAnims[type][enemyState[index]][enemyFrame[index]] + 2;
                }
                int x = enemyX[index] - (deathW[sheet] >> 1) - camX;
                int y = enemyY[index] - (deathH[sheet] >> 1) - camY - enemyOffY[type];
                if (isOnScreen(x, y, deathW[sheet], deathH[sheet]))
                {
                    graphics.setClip(x, y, deathW[sheet], deathH[sheet]);
                    graphics.drawImage(deathImages[sheet], x - frame * deathW[sheet], y - row * deathH[sheet], 20);
                }
                break;
            }
            case 5:
            {
                int sheet;
                byte row;
                if (type < 4)
                {
                    sheet = 0;
                    row = type;
                }
                else
                {
                    sheet = type - 3;
                    row = 0;
                }
                byte frame = enemyAnims[type][enemyState[index]][enemyFrame[index]];
                int x = enemyX[index] - (deathW[sheet] >> 1) - camX;
                int y = enemyY[index] - (deathH[sheet] >> 1) - camY - enemyOffY[type];
                if (isOnScreen(x, y, deathW[sheet], deathH[sheet]))
                {
                    graphics.setClip(x, y, deathW[sheet], deathH[sheet]);
                    graphics.drawImage(deathImages[sheet], x - frame * deathW[sheet], y - row * deathH[sheet], 20);
                }
                break;
            }
            default:
                break;
        }
    }

    private static void drawTools(Graphics graphics)
    {
        for (int i = 0; i < toolCount; i++)
        {
            // Tool frame columns follow toolType.
            int x = toolX[i] - (toolW >> 1) - camX;
            int y = toolY[i] - (toolH >> 1) - camY;
            if (isOnScreen(x, y, toolW, toolH))
            {
                graphics.setClip(x, y, toolW, toolH);
                graphics.drawImage(toolImage, x - toolType[i] * toolW, y, 20);
            }
        }
    }

    private static void drawBlock(Graphics graphics, int index)
    {
        // The frame column is type - 25, so sliding types 25 to 28 use columns 0 to 3, a lit bomb
        // (29) alternates between columns 4 and 3 with animFlag, and a breaking block (31) uses
        // column 6.
        int frame = blockType[index] - 25;
        if (blockType[index] == 29 && animFlag)
        {
            frame--;
        }
        // Blocks are drawn one pixel left of and eight pixels above their tile box.
        int x = blockX[index] - (TileMap.tileWidth >> 1) - camX - 1;
        int y = blockY[index] - (TileMap.tileHeight >> 1) - camY - 8;
        if (isOnScreen(x, y, TileMap.blockWidth, TileMap.blockHeight))
        {
            graphics.setClip(x, y, TileMap.blockWidth, TileMap.blockHeight);
            graphics.drawImage(TileMap.blockImage, x - frame * TileMap.blockWidth, y, 20);
        }
    }

    private static void drawMinimap(Graphics graphics)
    {
        // The window follows the player and stops at the map edges: with playerX below
        // minimapHalfW it starts at 0, and with playerX at minimapMaxX or beyond it stays at
        // minimapMaxX - minimapHalfW, which is the map width minus a full window.
        if (playerX < minimapHalfW)
        {
            minimapOffX = 0;
        }
        else if (playerX < minimapMaxX)
        {
            minimapOffX = playerX - minimapHalfW;
        }
        else
        {
            minimapOffX = minimapMaxX - minimapHalfW;
        }
        if (playerY < minimapHalfH)
        {
            minimapOffY = 0;
        }
        else if (playerY < minimapMaxY)
        {
            minimapOffY = playerY - minimapHalfH;
        }
        else
        {
            minimapOffY = minimapMaxY - minimapHalfH;
        }
        int left = 137;
        int top = 4;
        // Translating to 137, 4 lets the dots use window-relative coordinates; the translation is
        // undone at the end so later drawing is unaffected.
        graphics.translate(left, top);
        drawMinimapDot(graphics, playerX, playerY, COLOR_WHITE);
        for (int i = 0; i < enemyCount; i++)
        {
            drawMinimapDot(graphics, enemyX[i], enemyY[i], COLOR_RED);
        }
        for (int i = 0; i < toolCount; i++)
        {
            if (toolType[i] == TOOL_GOLD_CARD)
            {
                drawMinimapDot(graphics, toolX[i], toolY[i], COLOR_YELLOW);
            }
        }
        graphics.translate(-left, -top);
    }

    private static void drawMinimapDot(Graphics graphics, int x, int y, int color)
    {
        if (x - minimapOffX < minimapSize && y - minimapOffY < minimapSize)
        {
            // Each minimap pixel covers 8 world pixels; only dots short of the window's far right
            // and bottom edges are drawn.
            drawCross(graphics, color, (x - minimapOffX) >> 3, (y - minimapOffY) >> 3);
        }
    }

    private static void drawCross(Graphics graphics, int color, int x, int y)
    {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(color);
        graphics.drawLine(x - 2, y, x + 2, y);
        graphics.drawLine(x, y - 2, x, y + 2);
    }

    private static void scrollStory()
    {
        if (storyRunning)
        {
            storyScroll += 2;
        }
    }

    private void openInitialHoles()
    {
        // At level start, each hole takes one enemy from its type's quota and starts opening, as
        // long as the quota in spawnCounts allows; spawned counts what has been assigned so far.
        for (int type = 0; type < ENEMY_TYPES; type++)
        {
            for (int hole = 0; hole < holeCounts[type]; hole++)
            {
                if (spawned[type] < spawnCounts[currentLevel - 1][type])
                {
                    spawned[type]++;
                    holeFrame[type][hole] = 1;
                }
            }
        }
    }

    private static void queueSpawn(int type)
    {
        // Called on each kill. If the type still has quota, a random hole of that type opens, or,
        // when that hole is busy, its queue grows and updateHoles starts it again later. randomInt
        // needs holeCounts[type] to be above zero here.
        if (spawned[type] < spawnCounts[currentLevel - 1][type])
        {
            spawned[type]++;
            int hole = randomInt(holeCounts[type]);
            if (holeFrame[type][hole] == 0)
            {
                holeFrame[type][hole] = 1;
            }
            else
            {
                holeQueue[type][hole]++;
            }
        }
    }

    // Places a bomb and breaks every bomb block (tile 28) in the surrounding 3x3 tiles.
    private static void addBomb(int x, int y)
    {
        // With five bombs already live the call does nothing, not even breaking tiles. For a bomb
        // in column 5, row 5, the check covers columns 4 to 6 and rows 4 to 6; a bomb tile there
        // breaks into a lit bomb block, whose later explosion can set off further tiles.
        if (bombCount < maxBombs)
        {
            bombX[bombCount] = x;
            bombY[bombCount] = y;
            bombFrame[bombCount] = 0;
            bombCount++;
            int firstCol = TileMap.pixelToColumn(x) - 1;
            int firstRow = TileMap.pixelToRow(y) - 1;
            for (int col = firstCol; col < firstCol + 3; col++)
            {
                for (int row = firstRow; row < firstRow + 3; row++)
                {
                    if (TileMap.tileAt(col, row) == TileMap.BOMB_TILE)
                    {
                        breakBlock(col, row);
                    }
                }
            }
        }
    }

    private static void updateBombs()
    {
        for (int i = 0; i < bombCount; i++)
        {
            // A bomb lives one tick per bombAnim entry; after that, removeBomb moves the last bomb
            // into slot i, so i is visited again.
            if (bombFrame[i] < bombAnim.length - 1)
            {
                bombFrame[i]++;
            }
            else
            {
                removeBomb(i);
                i--;
            }
        }
    }

    private static void removeBomb(int index)
    {
        // Removal copies the last bomb into the freed slot, so bomb order is not kept.
        if (index >= 0 && bombCount - 1 != index && bombCount > 0)
        {
            bombX[index] = bombX[bombCount - 1];
            bombY[index] = bombY[bombCount - 1];
            bombFrame[index] = bombFrame[bombCount - 1];
        }
        if (bombCount > 0)
        {
            bombCount--;
        }
    }

    private static boolean overlaps(int x1, int y1, int halfW1, int halfH1, int x2, int y2, int halfW2, int halfH2)
    {
        // Boxes overlap when the centre distances on both axes are strictly below the summed half
        // sizes; two 8 pixel half boxes 16 pixels apart only touch and do not count.
        return Math.abs(x2 - x1) < halfW1 + halfW2 && Math.abs(y2 - y1) < halfH1 + halfH2;
    }

    private static void updateTools()
    {
        for (int i = 0; i < toolCount; i++)
        {
            switch (toolState[i])
            {
                default:
                    break;
            }
        }
    }

    private static void sortEnemies()
    {
        // Exchange sort by y, so drawGame can merge enemies in depth order; there are at most 20
        // enemies.
        for (int i = 0; i < enemyCount; i++)
        {
            for (int j = i + 1; j < enemyCount; j++)
            {
                if (enemyY[j] < enemyY[i])
                {
                    swapEnemies(i, j);
                }
            }
        }
    }

    private static void updateEnemies()
    {
        // One pass per tick through the enemy state machine: 0 emerging, 1 walking, 2 attack
        // wind-up, 3 attacking, 4 carried by a block, 5 stunned by a bomb.
        for (int i = 0; i < enemyCount; i++)
        {
            switch (enemyState[i])
            {
                case 0:
                    // Emerging plays the state 0 row once at the full tick rate, then switches to
                    // walking with the turn timer at 0, so the enemy may pick a direction at its
                    // first tile centre.
                    if (enemyFrame[i] < enemyAnims[enemyType[i]][enemyState[i]].length - 1)
                    {
                        enemyFrame[i]++;
                        break;
                    }
                    enemyFrame[i] = 0;
                    enemyState[i] = 1;
                    enemyTimer[i] = 0;
                    break;
                case 1:
                    // Walking animates on alternate ticks, counts the turn timer down, moves one
                    // step and then checks for blocks and bombs.
                    if (animFlag)
                    {
                        if (enemyFrame[i] < enemyAnims[enemyType[i]][enemyState[i]].length - 1)
                        {
                            enemyFrame[i]++;
                        }
                        else
                        {
                            enemyFrame[i] = 0;
                        }
                    }
                    if (enemyTimer[i] > 0)
                    {
                        enemyTimer[i]--;
                    }
                    moveEnemy(i, enemyDir[i]);
                    checkEnemyHits(i);
                    break;
                case 2:
                    if (animFlag)
                    {
                        if (enemyFrame[i] < enemyAnims[enemyType[i]][enemyState[i]].length - 1)
                        {
                            enemyFrame[i]++;
                        }
                        else
                        {
                            enemyState[i] = 3;
                            enemyFrame[i] = 0;
                            // The attack timer starts at the flame sequence length, 20, so state 3
                            // reads entries 20 - 20 = 0 through 20 - 1 = 19 in order.
                            enemyTimer[i] = (byte) fireSequence[0].length;
                        }
                    }
                    checkEnemyHits(i);
                    break;
                case 3:
                    if (enemyTimer[i] > 0)
                    {
                        // One flame per tick: flames are cleared at the start of each update, so a
                        // flame exists only while the attack keeps adding it. Its column follows
                        // fireSequence, its row is enemyDir - 1, and it sits fireReach beside the
                        // enemy.
                        addFire(enemyType[i] - 4, fireSequence[0][fireSequence[0].length - enemyTimer[i]], enemyDir[i] - 1,
                                fireOriginX(enemyX[i], enemyDir[i], 0), enemyY[i]);
                        enemyTimer[i]--;
                    }
                    else
                    {
                        enemyState[i] = 1;
                        // After the attack the enemy walks again and waits attackDelay ticks
                        // before the next one.
                        enemyAttackTimer[i] = attackDelay;
                    }
                    checkEnemyHits(i);
                    break;
                case 4:
                    if (animFlag)
                    {
                        if (enemyFrame[i] < enemyAnims[enemyType[i]][enemyState[i]].length - 1)
                        {
                            enemyFrame[i]++;
                        }
                        else
                        {
                            enemyFrame[i] = 0;
                        }
                    }
                    // A carried enemy moves with its block for up to 60 ticks and then dies; if
                    // the block stops earlier, crushCarriedEnemies kills it.
                    pushEnemy(i);
                    if (enemyTimer[i] > 0)
                    {
                        enemyTimer[i]--;
                        break;
                    }
                    killEnemy(i);
                    if (enemiesRemaining == 0)
                    {
                        completeLevel();
                    }
                    // killEnemy moved the last enemy into slot i, so i is visited again.
                    i--;
                    break;
                case 5:
                    if (animFlag)
                    {
                        if (enemyFrame[i] < enemyAnims[enemyType[i]][enemyState[i]].length - 1)
                        {
                            enemyFrame[i]++;
                        }
                        else
                        {
                            enemyFrame[i] = 0;
                        }
                    }
                    // Stunned enemies stand still until the timer runs out, while still checking
                    // for blocks.
                    if (enemyTimer[i] > 0)
                    {
                        enemyTimer[i]--;
                    }
                    else
                    {
                        enemyState[i] = 1;
                    }
                    checkEnemyHits(i);
                    break;
                default:
                    break;
            }
        }
        // Re-sorting after movement keeps the y order that drawGame expects.
        sortEnemies();
    }

    private static int fireOriginX(int x, int dir, int type)
    {
        // Places a flame half a frame width to the facing side. Vertical directions give 0, but
        // attacks run only facing left or right, because moveEnemy turns vertical facings sideways
        // before the wind-up.
        switch (dir)
        {
            case DIR_LEFT:
                return x - fireReach[type];
            case DIR_RIGHT:
                return x + fireReach[type];
            default:
                return 0;
        }
    }

    private static boolean enemyBlocked(int index, int dir)
    {
        // Tests whether one step in dir would put the leading edge pixel of the body into a
        // blocked tile. Moving right at x 104 with speed 2, for example, the probe is at x 104 + 2
        // + 7 = 113.
        int x = enemyX[index];
        int y = enemyY[index];
        switch (dir)
        {
            case DIR_DOWN:
                if (TileMap.isBlocked(x, enemyY[index] + enemySpeed[index] + 8 - 1) > 0)
                {
                    return true;
                }
                return false;
            case DIR_LEFT:
                if (TileMap.isBlocked(enemyX[index] - enemySpeed[index] - 8, y) > 0)
                {
                    return true;
                }
                return false;
            case DIR_RIGHT:
                if (TileMap.isBlocked(enemyX[index] + enemySpeed[index] + 8 - 1, y) > 0)
                {
                    return true;
                }
                return false;
            case DIR_UP:
                if (TileMap.isBlocked(x, enemyY[index] - enemySpeed[index] - 8) > 0)
                {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private static void moveEnemy(int index, int dir)
    {
        // Steps the enemy and, when its leading edge enters a blocked tile, snaps it back so the
        // edge touches that tile and marks it blocked; the direction is stored only if the enemy
        // actually moved.
        int x = enemyX[index];
        int y = enemyY[index];
        boolean blocked = false;
        switch (dir)
        {
            case DIR_DOWN:
                y = enemyY[index] + enemySpeed[index];
                if (TileMap.isBlocked(x, y + 8 - 1) > 0)
                {
                    y = TileMap.tileTopY(y + 8 - 1) - 8;
                    blocked = true;
                }
                break;
            case DIR_LEFT:
                x = enemyX[index] - enemySpeed[index];
                if (TileMap.isBlocked(x - 8, y) > 0)
                {
                    x = TileMap.tileRightX(x - 8) + 8;
                    blocked = true;
                }
                break;
            case DIR_RIGHT:
                x = enemyX[index] + enemySpeed[index];
                if (TileMap.isBlocked(x + 8 - 1, y) > 0)
                {
                    x = TileMap.tileLeftX(x + 8 - 1) - 8;
                    blocked = true;
                }
                break;
            case DIR_UP:
                y = enemyY[index] - enemySpeed[index];
                if (TileMap.isBlocked(x, y - 8) > 0)
                {
                    y = TileMap.tileBottomY(y - 8) + 8;
                    blocked = true;
                }
                break;
            default:
                break;
        }
        if ((enemyX[index] != x || enemyY[index] != y) && dir >= 0)
        {
            enemyDir[index] = (byte) dir;
        }
        enemyX[index] = x;
        enemyY[index] = y;
        int firstDir = -1;
        int secondDir = -1;
        // At a tile centre, pick a new sideways direction when blocked or when the turn timer ran out.
        if ((blocked || enemyTimer[index] == 0) && isTileCenter(x, y))
        {
            enemyTimer[index] = turnDelay;
            // Turns are sideways only: d != dir excludes going straight on and d + dir != 3
            // excludes reversing, so at most two candidates remain. With two, randomInt(20) >= 10
            // picks between them on a coin flip; with none and the way blocked, the enemy reverses
            // with an immediate extra step if that way is open. The turn timer restarts either
            // way.
            for (int d = 0; d < 4; d++)
            {
                if (d != enemyDir[index] && d + enemyDir[index] != 3 && !enemyBlocked(index, d))
                {
                    if (firstDir < 0)
                    {
                        firstDir = d;
                    }
                    else
                    {
                        secondDir = d;
                    }
                }
            }
            if (firstDir >= 0 && secondDir >= 0)
            {
                if (randomInt(20) >= 10)
                {
                    enemyDir[index] = (byte) firstDir;
                }
                else
                {
                    enemyDir[index] = (byte) secondDir;
                }
            }
            else if (firstDir >= 0)
            {
                enemyDir[index] = (byte) firstDir;
            }
            else if (secondDir >= 0)
            {
                enemyDir[index] = (byte) secondDir;
            }
            else if (blocked && !enemyBlocked(index, 3 - enemyDir[index]))
            {
                moveEnemy(index, 3 - enemyDir[index]);
            }
        }
        // Types 4 and 5 count down to an attack, which starts only at a tile centre; a vertical
        // facing becomes left or right at random, since 1 + randomInt(20) / 10 is 1 or 2.
        if (enemyType[index] > 3)
        {
            if (enemyAttackTimer[index] > 0)
            {
                enemyAttackTimer[index]--;
            }
            if (enemyAttackTimer[index] == 0 && isTileCenter(x, y))
            {
                enemyState[index] = 2;
                enemyFrame[index] = 0;
                if (enemyDir[index] == DIR_UP || enemyDir[index] == DIR_DOWN)
                {
                    enemyDir[index] = (byte) (1 + randomInt(20) / 10);
                }
            }
        }
    }

    private static void checkEnemyHits(int index)
    {
        // A sliding block (types 25 to 28) overlapping the enemy captures it: state 4 for 60
        // ticks, the block's direction and speed, the block's index as carrier, and a position 8
        // pixels ahead of the block centre along its path. When several blocks overlap, the last
        // one in the loop wins.
        for (int b = 0; b < blockCount; b++)
        {
            if (blockType[b] < 29 && overlaps(enemyX[index], enemyY[index], HIT_HALF_WIDTH, HIT_HALF_HEIGHT, blockX[b],
                    blockY[b], HIT_HALF_WIDTH, HIT_HALF_HEIGHT))
            {
                enemyState[index] = 4;
                enemyTimer[index] = 60;
                enemyFrame[index] = 0;
                enemyDir[index] = blockDir[b];
                enemySpeed[index] = blockSpeed[b];
                enemyCarrier[index] = (byte) b;
                switch (blockDir[b])
                {
                    case DIR_DOWN:
                        enemyY[index] = blockY[b] + 8;
                        break;
                    case DIR_LEFT:
                        enemyX[index] = blockX[b] - 8;
                        break;
                    case DIR_RIGHT:
                        enemyX[index] = blockX[b] + 8;
                        break;
                    case DIR_UP:
                        enemyY[index] = blockY[b] - 8;
                        break;
                    default:
                        break;
                }
            }
        }
        // Walking, winding-up and attacking enemies within blast range of a live bomb are stunned
        // for 50 ticks; emerging, carried and already stunned ones are skipped.
        if (enemyState[index] < 4 && enemyState[index] > 0)
        {
            for (int b = 0; b < bombCount; b++)
            {
                if (overlaps(enemyX[index], enemyY[index], HIT_HALF_WIDTH, HIT_HALF_HEIGHT, bombX[b], bombY[b], BLAST_WIDTH,
                        BLAST_HEIGHT))
                {
                    enemyState[index] = 5;
                    enemyFrame[index] = 0;
                    enemyTimer[index] = 50;
                }
            }
        }
    }

    private static void remapCarrier(int from, int to)
    {
        // Keeps carried enemies pointing at their block when blocks change slots.
        for (int i = 0; i < enemyCount; i++)
        {
            if (enemyState[i] == 4 && enemyCarrier[i] == from)
            {
                enemyCarrier[i] = (byte) to;
            }
        }
    }

    private static void crushCarriedEnemies(int block)
    {
        // Kills every enemy riding the given block, each with a death effect. A kill can complete
        // the level, and i is visited again after each swap removal.
        for (int i = 0; i < enemyCount; i++)
        {
            if (enemyState[i] == 4 && enemyCarrier[i] == block)
            {
                addEffect(0, enemyX[i], enemyY[i]);
                killEnemy(i);
                if (enemiesRemaining == 0)
                {
                    completeLevel();
                }
                i--;
            }
        }
    }

    private static void pushEnemy(int index)
    {
        // Carried enemies move without wall checks, at their block's speed and in its direction.
        switch (enemyDir[index])
        {
            case DIR_DOWN:
                enemyY[index] = enemyY[index] + enemySpeed[index];
                break;
            case DIR_LEFT:
                enemyX[index] = enemyX[index] - enemySpeed[index];
                break;
            case DIR_RIGHT:
                enemyX[index] = enemyX[index] + enemySpeed[index];
                break;
            case DIR_UP:
                enemyY[index] = enemyY[index] - enemySpeed[index];
                break;
            default:
                break;
        }
    }

    private static void updateHoles()
    {
        // Active holes advance one frame per tick; frame 16 spawns the enemy, and after the last
        // frame the hole goes idle at 0. An idle hole with a queue restarts at frame 1, so a
        // queued spawn appears 15 ticks later.
        for (int type = 0; type < holeCounts.length; type++)
        {
            for (int hole = 0; hole < holeCounts[type]; hole++)
            {
                if (holeFrame[type][hole] > 0)
                {
                    if (holeFrame[type][hole] < holeAnim.length - 1)
                    {
                        holeFrame[type][hole]++;
                    }
                    else
                    {
                        holeFrame[type][hole] = 0;
                    }
                    if (holeFrame[type][hole] == 16)
                    {
                        spawnEnemy(type, hole);
                    }
                }
                else if (holeQueue[type][hole] > 0)
                {
                    holeQueue[type][hole]--;
                    holeFrame[type][hole] = 1;
                }
            }
        }
    }

    private void updatePlayer()
    {
        // The stun counts down, and the stunned state returns to standing when it ends.
        if (stunTimer > 0)
        {
            stunTimer--;
        }
        else if (playerState == 2)
        {
            playerState = 0;
            animFrame = 0;
        }
        // While pushing, the push animation plays out without movement. Otherwise the player walks
        // while a direction is held, keeps going in the facing direction after release until
        // reaching a tile centre, and at a centre takes any queued turn.
        if (playerState == 1)
        {
            if (animFrame < playerAnims[playerState].length - 1)
            {
                animFrame++;
            }
            else
            {
                animFrame = 0;
                playerState = 0;
            }
        }
        else if (moveDir >= 0)
        {
            movePlayer(moveDir);
        }
        else if (!isTileCenter(playerX, playerY))
        {
            movePlayer(facing);
        }
        else
        {
            if (queuedDir >= 0)
            {
                moveDir = queuedDir;
                queuedDir = -1;
            }
            animFrame = 1;
        }
        // Damage applies only outside the stun state: touching a walking enemy costs 1 and a flame
        // costs 2, and each hit starts a 30 tick stun that shields the player on later ticks.
        if (playerState < 2)
        {
            for (int i = 0; i < enemyCount; i++)
            {
                if (enemyState[i] == 1 && overlaps(playerX, playerY, HIT_HALF_WIDTH, HIT_HALF_HEIGHT, enemyX[i], enemyY[i],
                        HIT_HALF_WIDTH, HIT_HALF_HEIGHT))
                {
                    changeHealth(-1, 0);
                }
            }
            for (int i = 0; i < fireCount; i++)
            {
                if (overlaps(playerX, playerY, HIT_HALF_WIDTH, HIT_HALF_HEIGHT, fireX[i], fireY[i], fireReach[fireType[i]],
                        fireHitH[fireType[i]]))
                {
                    changeHealth(-2, fireType[i] + 1);
                }
            }
        }
        // Tools under the player are collected at normal value.
        collectTools(false, playerX, playerY);
    }

    private static void collectTools(boolean byBlock, int x, int y)
    {
        // Tools collected by a sliding block (byBlock) count double. A type 2 tool taken by a
        // block gives 20 points and effect 3, the bonus sheet's second row; the player taking it
        // gives 10 points and effect 2.
        int multiplier = 1;
        for (int i = 0; i < toolCount; i++)
        {
            if (overlaps(x, y, HIT_HALF_WIDTH, HIT_HALF_HEIGHT, toolX[i], toolY[i], HIT_HALF_WIDTH, HIT_HALF_HEIGHT))
            {
                if (byBlock)
                {
                    multiplier = 2;
                }
                switch (toolType[i])
                {
                    case 2:
                    case 3:
                        addScore(10 * multiplier);
                        addEffect(1 + multiplier, toolX[i], toolY[i]);
                        pickupCombo++;
                        if (pickupCombo == 5)
                        {
                            pickupCombo = 0;
                            changeHealth(1, -1);
                        }
                        break;
                    case 4:
                    case 5:
                        addScore(20 * multiplier);
                        addEffect(2 + multiplier, toolX[i], toolY[i]);
                        pickupCombo++;
                        if (pickupCombo == 5)
                        {
                            pickupCombo = 0;
                            changeHealth(1, -1);
                        }
                        break;
                    case 6:
                        changeHealth(1, -1);
                        break;
                    default:
                        break;
                }
                // Every overlapping tool is removed, rewarded or not, and i is visited again after
                // the swap removal.
                removeTool(i);
                i--;
            }
        }
    }

    private static void changeHealth(int delta, int cause)
    {
        // Negative changes stun for 30 ticks. Reaching zero or less calls gameOver with the cause
        // (0 for enemy contact, 1 or 2 for the flame type plus one) and clamps health at 0; health
        // has no upper cap.
        health += delta;
        if (delta < 0)
        {
            playerState = 2;
            animFrame = 0;
            stunTimer = 30;
        }
        if (health <= 0)
        {
            gameOver(cause);
            health = 0;
        }
    }

    private void movePlayer(int dir)
    {
        // Same step-and-snap collision as moveEnemy, but using moveStep. Not moving shows standing
        // frame 1; moving updates facing and cycles the walk frames.
        int x = playerX;
        int y = playerY;
        switch (dir)
        {
            case DIR_DOWN:
                y = playerY + moveStep;
                if (TileMap.isBlocked(x, y + 8 - 1) > 0)
                {
                    y = TileMap.tileTopY(y + 8 - 1) - 8;
                }
                break;
            case DIR_LEFT:
                x = playerX - moveStep;
                if (TileMap.isBlocked(x - 8, y) > 0)
                {
                    x = TileMap.tileRightX(x - 8) + 8;
                }
                break;
            case DIR_RIGHT:
                x = playerX + moveStep;
                if (TileMap.isBlocked(x + 8 - 1, y) > 0)
                {
                    x = TileMap.tileLeftX(x + 8 - 1) - 8;
                }
                break;
            case DIR_UP:
                y = playerY - moveStep;
                if (TileMap.isBlocked(x, y - 8) > 0)
                {
                    y = TileMap.tileBottomY(y - 8) + 8;
                }
                break;
            default:
                break;
        }
        if (playerX == x && playerY == y)
        {
            animFrame = 1;
        }
        else
        {
            if (dir >= 0)
            {
                facing = dir;
            }
            if (animFrame < playerAnims[playerState].length - 1)
            {
                animFrame++;
            }
            else
            {
                animFrame = 0;
            }
        }
        playerX = x;
        playerY = y;
    }

    private static void loadEnemyImage(String path, int type, int cols, int rows)
    {
        // Splits the sheet into cols by rows frames and raises the sprite by half a frame minus 8
        // so its bottom meets the bottom edge of the body; a failure is logged and leaves the type
        // without an image.
        try
        {
            enemyImages[type] = Image.createImage(path);
            enemyW[type] = (byte) (enemyImages[type].getWidth() / cols);
            enemyH[type] = (byte) (enemyImages[type].getHeight() / rows);
            enemyOffY[type] = (byte) (enemyH[type] / 2 - 8);
        }
        catch (Exception e)
        {
            System.out.println("create npc imd error " + e);
        }
    }

    private static void setEnemyWay(int index, int way)
    {
        enemyWay[index] = (byte) way;
        enemyNextWay[index] = (byte) way;
        System.out.println("change way=" + way);
    }

    private static void spawnEnemy(int type, int hole)
    {
        // A new enemy appears on its hole in state 0 facing down, with its type's speed, a full
        // attack delay and no carrier; when 20 enemies already exist the call does nothing.
        if (enemyCount < MAX_ENEMIES)
        {
            enemyX[enemyCount] = holeX[type][hole];
            enemyY[enemyCount] = holeY[type][hole];
            enemyFrame[enemyCount] = 0;
            enemyTimer[enemyCount] = (byte) enemyAnims[type][0].length;
            enemyState[enemyCount] = 0;
            enemyWay[enemyCount] = (byte) randomInt(4);
            enemyAttackTimer[enemyCount] = attackDelay;
            enemyDir[enemyCount] = DIR_DOWN;
            enemyNextWay[enemyCount] = 0;
            enemySpeed[enemyCount] = enemySpeeds[type];
            enemyCarrier[enemyCount] = -1;
            enemyType[enemyCount] = (byte) type;
            enemyCount++;
        }
    }

    private static void stunEnemy(int index)
    {
        if (index > enemyCount)
        {
            return;
        }
        enemyTimer[index] = 30;
        enemyState[index] = 5;
    }

    private static void killEnemy(int index)
    {
        // The replacement is queued and the points are added before the slot is overwritten,
        // because both read this enemy's type.
        queueSpawn(enemyType[index]);
        addScore(enemyScores[enemyType[index]]);
        enemiesRemaining--;
        // Removal copies the last enemy into this slot and shortens the list; callers visit the
        // index again.
        if (index >= 0 && enemyCount - 1 != index && enemyCount > 0)
        {
            enemyX[index] = enemyX[enemyCount - 1];
            enemyY[index] = enemyY[enemyCount - 1];
            enemyFrame[index] = enemyFrame[enemyCount - 1];
            enemyState[index] = enemyState[enemyCount - 1];
            enemyWay[index] = enemyWay[enemyCount - 1];
            enemyDir[index] = enemyDir[enemyCount - 1];
            enemyNextWay[index] = enemyNextWay[enemyCount - 1];
            enemySpeed[index] = enemySpeed[enemyCount - 1];
            enemyCarrier[index] = enemyCarrier[enemyCount - 1];
            enemyAttackTimer[index] = enemyAttackTimer[enemyCount - 1];
            enemyType[index] = enemyType[enemyCount - 1];
            enemyTimer[index] = enemyTimer[enemyCount - 1];
        }
        if (enemyCount > 0)
        {
            enemyCount--;
        }
    }

    private static void swapEnemies(int first, int second)
    {
        // All twelve per-enemy arrays are swapped together; a new per-enemy array must also be
        // handled here, in killEnemy and in spawnEnemy.
        if (first >= 0 && first <= enemyCount - 1 && second >= 0 && second <= enemyCount - 1)
        {
            int x = enemyX[first];
            int y = enemyY[first];
            byte frame = enemyFrame[first];
            byte state = enemyState[first];
            byte way = enemyWay[first];
            byte dir = enemyDir[first];
            byte nextWay = enemyNextWay[first];
            byte speed = enemySpeed[first];
            byte carrier = enemyCarrier[first];
            int attackTimer = enemyAttackTimer[first];
            byte type = enemyType[first];
            byte timer = enemyTimer[first];
            enemyX[first] = enemyX[second];
            enemyY[first] = enemyY[second];
            enemyFrame[first] = enemyFrame[second];
            enemyState[first] = enemyState[second];
            enemyWay[first] = enemyWay[second];
            enemyDir[first] = enemyDir[second];
            enemyNextWay[first] = enemyNextWay[second];
            enemySpeed[first] = enemySpeed[second];
            enemyCarrier[first] = enemyCarrier[second];
            enemyAttackTimer[first] = enemyAttackTimer[second];
            enemyType[first] = enemyType[second];
            enemyTimer[first] = enemyTimer[second];
            enemyX[second] = x;
            enemyY[second] = y;
            enemyFrame[second] = frame;
            enemyState[second] = state;
            enemyWay[second] = way;
            enemyDir[second] = dir;
            enemyNextWay[second] = nextWay;
            enemySpeed[second] = speed;
            enemyCarrier[second] = carrier;
            enemyAttackTimer[second] = attackTimer;
            enemyType[second] = type;
            enemyTimer[second] = timer;
        }
    }

    private void drawEnding(Graphics graphics)
    {
        // The ending text is wrapped from index 0 on every paint, and nextTextPos records where it
        // stopped, or -1 when it all fit. Once the text phase ends, name entry shows if the score
        // qualified.
        if (endingActive)
        {
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            graphics.setColor(COLOR_BLACK);
            graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            String text = "\u606d\u559c\uff0c\u4f60\u5df2\u7ecf\u5b8c\u6210\u4e86\u4f60\u7684\u590d\u4ec7\u2026\u2026 ";
            int pos = 0;
            int lineH = graphics.getFont().getHeight() + 3;
            int top = 10;
            int line = 0;
            while (pos >= 0)
            {
                pos = drawWrappedLine(graphics, text, pos, 15, top + line * lineH, 2377229, COLOR_YELLOW);
                line++;
            }
            nextTextPos = pos;
        }
        else if (nameEntryActive)
        {
            drawNameEntry(graphics);
        }
        drawSoftKeys(graphics, true, false);
    }

    private void updateEnding()
    {
    }

    private void storyKeyPressed(int key)
    {
        // The left soft key ends the story, resets it for another showing and starts play with
        // looping music.
        if (key == KEY_SOFT_LEFT)
        {
            screenState = STATE_PLAYING;
            storyScroll = 0;
            storyRunning = true;
            playSound(0, -1);
        }
    }

    private void endKeyPressed(int key, boolean levelEnd)
    {
        // On the level end screen, keys are ignored until the tally reaches its target; the first
        // key after that clears progressDone, which makes drawLevelEnd show name entry.
        if (levelEnd)
        {
            if (progress != progressTarget)
            {
                return;
            }
            if (progressDone)
            {
                progressDone = false;
            }
        }
        else if (endingActive)
        {
            // On the ending screen, a key ends the text phase once all the text fit and otherwise
            // pages on; either way the key is used up.
            if (nextTextPos < 0)
            {
                endingActive = false;
            }
            else
            {
                textPos = nextTextPos;
            }
            return;
        }
        if (nameEntryActive)
        {
            // Soft left confirms the letter at the cursor. After the third letter, the name is
            // saved with the score and level, the menu resources are reloaded, and the scoreboard
            // opens with its back key leading to the main menu.
            if (key == KEY_SOFT_LEFT)
            {
                if (nameCursor < 2)
                {
                    nameCursor++;
                    return;
                }
                nameCursor++;
                playerName = "" + nameChar0 + nameChar1 + nameChar2;
                insertHiscore(score, currentLevel, playerName);
                freeResources();
                releaseGameImages();
                loadCover();
                previousState = STATE_MAIN_MENU;
                nameCursor = 0;
                freeResources();
                releaseGameImages();
                loadCover();
                screenState = STATE_SCOREBOARD;
                nameEntryActive = false;
                nameLetter = 65;
                return;
            }
            // Left and right step the current letter through A to Z, wrapping at both ends.
            int action = getGameAction(key);
            if (action == Canvas.LEFT)
            {
                if (nameLetter > 65)
                {
                    nameLetter--;
                }
                else
                {
                    nameLetter = 90;
                }
                return;
            }
            if (action == Canvas.RIGHT)
            {
                if (nameLetter < 90)
                {
                    nameLetter++;
                }
                else
                {
                    nameLetter = 65;
                }
                return;
            }
        }
        else
        {
            // Without name entry, any key returns to the main menu.
            returnToMainMenu();
        }
    }

    public void run()
    {
        // Fixed-step loop: each pass updates the current state once, sleeps whatever remains of 50
        // ms and requests a repaint, so a tick lasts about 50 ms and a timer such as the 30 tick
        // stun lasts about 1.5 seconds. A tick that takes longer than 50 ms sleeps 0.
        while (true)
        {
            long start = System.currentTimeMillis();
            switch (screenState)
            {
                case STATE_LOGO:
                    if (logoFrame < logoFrameMax)
                    {
                        logoFrame++;
                    }
                    // From the second logo tick the menu resources load, retried each tick until
                    // they succeed.
                    if (logoFrame >= 2 && !coverLoaded)
                    {
                        loadCover();
                    }
                    break;
                case STATE_LOADING:
                    // Each loading tick runs one load phase and toggles animFlag.
                    loadGameStep();
                    animFlag = !animFlag;
                    if (++loadStep != 11)
                    {
                        break;
                    }
                    // The first load of a run shows the story, whose soft key starts play.
                    if (firstRun)
                    {
                        firstRun = false;
                        screenState = STATE_STORY;
                    }
                    else
                    {
                        screenState = STATE_PLAYING;
                        playSound(0, -1);
                    }
                    animFlag = false;
                    loadStep = 0;
                    break;
                case STATE_MAIN_MENU:
                    if (bgIndex < bgSequence.length - 1)
                    {
                        bgIndex++;
                        break;
                    }
                    bgIndex = 0;
                    break;
                case STATE_PLAYING:
                    // A playing tick runs the end transition, the normal game update, or, while
                    // the results show, the clear tally.
                    if (transitionActive)
                    {
                        updateLevelEnd();
                        break;
                    }
                    if (!levelCleared)
                    {
                        updateGame();
                        break;
                    }
                    updateLevelClear();
                    break;
                case STATE_EXIT:
                    quitGame();
                    break;
                case STATE_STORY:
                    scrollStory();
                    break;
                case STATE_ENDING:
                    updateEnding();
                    break;
                case STATE_LEVEL_END:
                    updateLevelEnd();
                    break;
                default:
                    break;
            }
            long wait = 50L - (System.currentTimeMillis() - start);
            if (wait < 0L)
            {
                wait = 0L;
            }
            try
            {
                Thread.sleep(wait);
            }
            catch (Exception e)
            {
                System.out.println("sleep error" + e);
            }
            repaint();
        }
    }

    protected void keyPressed(int key)
    {
        // Runs on the platform's event thread and hands the key to the current screen's handler.
        switch (screenState)
        {
            case STATE_LOGO:
                logoKeyPressed(key);
                break;
            case STATE_MAIN_MENU:
                mainMenuKeyPressed(key);
                break;
            case STATE_PLAYING:
                gameKeyPressed(key);
                break;
            case STATE_LEVEL_SELECT:
                levelSelectKeyPressed(key);
                break;
            case STATE_HELP:
                helpKeyPressed(key);
                break;
            case STATE_SETTINGS:
                settingsKeyPressed(key);
                break;
            case STATE_ABOUT:
                aboutKeyPressed(key);
                break;
            case STATE_OPTIONS:
                optionsKeyPressed(key);
                break;
            case STATE_SCOREBOARD:
                scoreboardKeyPressed(key);
                break;
            case STATE_STORY:
                storyKeyPressed(key);
                break;
            case STATE_ENDING:
                endKeyPressed(key, false);
                break;
            case STATE_LEVEL_END:
                endKeyPressed(key, true);
                break;
            case STATE_DEMO_OVER:
                returnToMainMenu();
                break;
            case STATE_PAUSED:
                // '*' resumes and restarts looping music.
                if (key == Canvas.KEY_STAR)
                {
                    screenState = screenBeforePause;
                    // Only music started with loop -1 is prepared again and replayed; hideNotify
                    // had stopped it.
                    if (lastSoundId != -1 && lastSoundLoop == -1)
                    {
                        prepareSound(lastSoundId);
                        playSound(lastSoundId, lastSoundLoop);
                    }
                }
                break;
            default:
                break;
        }
    }

    protected void keyReleased(int key)
    {
        // Key releases matter only during play, where they stop walking.
        switch (screenState)
        {
            case STATE_PLAYING:
                gameKeyReleased(key);
                break;
            default:
                break;
        }
    }

    public void paint(Graphics graphics)
    {
        // Draws the current screen; during play a cleared level shows the result dialog over the
        // game.
        switch (screenState)
        {
            case STATE_LOGO:
                drawLogo(graphics);
                break;
            case STATE_LOADING:
                drawLoading(graphics);
                break;
            case STATE_MAIN_MENU:
                drawMainMenu(graphics);
                break;
            case STATE_PLAYING:
                if (!levelCleared)
                {
                    drawGame(graphics);
                    break;
                }
                drawResult(graphics, true);
                break;
            case STATE_HELP:
                drawHelp(graphics);
                break;
            case STATE_SETTINGS:
                drawSettings(graphics);
                break;
            case STATE_ABOUT:
                drawAbout(graphics);
                break;
            case STATE_OPTIONS:
                drawOptions(graphics);
                break;
            case STATE_SCOREBOARD:
                drawScoreboard(graphics, gameFont);
                break;
            case STATE_STORY:
                drawStory(graphics);
                break;
            case STATE_ENDING:
                drawEnding(graphics);
                break;
            case STATE_LEVEL_END:
                drawLevelEnd(graphics);
                break;
            case STATE_LEVEL_SELECT:
                drawLevelSelect(graphics);
                break;
            case STATE_DEMO_OVER:
                drawDemoOver(graphics);
                break;
            case STATE_PAUSED:
                drawPaused(graphics);
                break;
            default:
                break;
        }
    }

    private void quitGame()
    {
        System.gc();
        midlet.quit();
    }

    protected void hideNotify()
    {
        // Called when the canvas leaves the screen: sound stops and the game pauses until '*' is
        // pressed.
        stopSounds();
        if (screenState != STATE_PAUSED)
        {
            screenBeforePause = screenState;
        }
        screenState = STATE_PAUSED;
        System.gc();
    }

    private static void playSound(int id, int loop)
    {
        // Stops every player, remembers the request for resuming, and if playLooped reports
        // failure prepares the sound and tries once more. Errors are logged; with sound off
        // nothing plays and nothing is remembered.
        try
        {
            if (soundOn)
            {
                stopSounds();
                lastSoundId = id;
                lastSoundLoop = loop;
                if (!sounds[id].playLooped(loop))
                {
                    prepareSound(id);
                    sounds[id].playLooped(loop);
                }
            }
        }
        catch (Exception e)
        {
            System.out.println(e + "play " + id);
        }
    }

    private static void releaseSound(int id)
    {
        // Frees and closes one player; the slot keeps its reference.
        try
        {
            if (sounds[id] != null)
            {
                sounds[id].release();
                sounds[id].close();
            }
        }
        catch (Exception e)
        {
            System.out.println(e + "play " + id);
        }
    }

    private static void prepareSound(int id)
    {
        // Stops and releases every player before preparing the requested one.
        try
        {
            stopSounds();
            for (int i = 0; i < sounds.length; i++)
            {
                if (sounds[i] != null)
                {
                    sounds[i].release();
                }
            }
            if (sounds[id] != null)
            {
                sounds[id].prepare();
            }
        }
        catch (Exception e)
        {
            System.out.println(e + "init " + id);
        }
    }

    private static void stopSounds()
    {
        // Stops each existing player; a failure ends the loop and is logged with the index
        // reached.
        int i = 0;
        try
        {
            for (i = 0; i < sounds.length; i++)
            {
                if (sounds[i] != null)
                {
                    sounds[i].stop();
                }
            }
        }
        catch (Exception e)
        {
            System.out.println(e + "stop Player " + i);
        }
    }

    public byte[] readResource(String path) throws Exception
    {
        // Reads with a single read call into a 1024 byte buffer, so the result holds at most 1024
        // bytes, whatever that call returned; for an empty resource read returns -1 and the array
        // allocation throws.
        DataInputStream stream = new DataInputStream(Class.forName("GameMIDlet").getResourceAsStream(path));
        byte[] buffer = new byte[1024];
        byte[] data = new byte[stream.read(buffer)];
        System.arraycopy(buffer, 0, data, 0, data.length);
        stream.close();
        return data;
    }

    // Loads the game resources a piece per frame while the loading bar is shown.
    private void loadGameStep()
    {
        try
        {
            // Step 1 drops the previous level's images and the menu images, builds the map object
            // once, and loads the current level's map, floor, border and music.
            if (loadStep == 1)
            {
                releaseGameImages();
                releaseCover();
                System.gc();
                if (levelMap == null)
                {
                    levelMap = new TileMap(SCREEN_WIDTH, SCREEN_HEIGHT, 88, 110, 16, 16);
                }
                loadLevelResources(currentLevel);
            }
            // Step 2 loads the digit fonts, ten cells across each, and the two flame sheets of six
            // by two frames.
            if (loadStep == 2)
            {
                numImages[3] = Image.createImage("/num3.png");
                numW[3] = (byte) (numImages[3].getWidth() / 10);
                numH[3] = (byte) numImages[3].getHeight();
                numImages[0] = Image.createImage("/num0.png");
                numW[0] = (byte) (numImages[0].getWidth() / 10);
                numH[0] = (byte) numImages[0].getHeight();
                numImages[1] = Image.createImage("/num1.png");
                numW[1] = (byte) (numImages[1].getWidth() / 10);
                numH[1] = (byte) numImages[1].getHeight();
                numImages[2] = Image.createImage("/num2.png");
                numW[2] = (byte) (numImages[2].getWidth() / 10);
                numH[2] = (byte) numImages[2].getHeight();
                loadFireImage(0, "/fire_0.png", 6, 2, 0, 0);
                loadFireImage(1, "/fire_1.png", 6, 2, 0, 0);
            }
            // Step 3 loads the result banner, level banner and dialog images for in-game screens;
            // the label sizes here come from cmdback.
            if (loadStep == 3)
            {
                passOverImage = Image.createImage("/passover.png");
                passOverW = (byte) passOverImage.getWidth();
                passOverHalfH = (byte) (passOverImage.getHeight() / 2);
                if (levelImage == null)
                {
                    levelImage = Image.createImage("/level.png");
                }
                levelHalfW = (byte) (levelImage.getWidth() / 2);
                levelH = (byte) levelImage.getHeight();
                if (backImage == null)
                {
                    backImage = Image.createImage("/back.png");
                }
                cmdBackImage = Image.createImage("/cmdback.png");
                if (cmdFrontImage == null)
                {
                    cmdFrontImage = Image.createImage("/cmdfront.png");
                }
                cmdFrontW = (byte) cmdBackImage.getWidth();
                cmdFrontItemH = (byte) (cmdBackImage.getHeight() / 8);
                if (diaBgImage == null)
                {
                    diaBgImage = Image.createImage("/diabg.png");
                }
            }
            // Step 4 loads the player sheets (role five by four, role1 five by one, role2 five by
            // two) and the HUD signs.
            if (loadStep == 4)
            {
                roleImage = Image.createImage("/role.png");
                roleW = (byte) (roleImage.getWidth() / 5);
                roleH = (byte) (roleImage.getHeight() / 4);
                roleOffY = (byte) (roleH / 2 - 8);
                role1Image = Image.createImage("/role1.png");
                role1W = (byte) (role1Image.getWidth() / 5);
                role1H = (byte) role1Image.getHeight();
                role1OffY = (byte) (role1H / 2 - 8);
                role2Image = Image.createImage("/role2.png");
                role2W = (byte) (role2Image.getWidth() / 5);
                role2H = (byte) (role2Image.getHeight() / 2);
                role2OffY = (byte) (role2H / 2 - 8);
                signImage = Image.createImage("/sign.png");
                signW = (byte) signImage.getWidth();
                signH = (byte) signImage.getHeight();
                sign0Image = Image.createImage("/sign0.png");
                sign0W = (byte) sign0Image.getWidth();
                sign0H = (byte) sign0Image.getHeight();
                sign1Image = Image.createImage("/sign1.png");
                sign1W = (byte) sign1Image.getWidth();
                sign1H = (byte) sign1Image.getHeight();
                sign2Image = Image.createImage("/sign2.png");
                sign2W = (byte) sign2Image.getWidth();
                sign2H = (byte) sign2Image.getHeight();
            }
            // Step 5 loads the enemy sheets: types 0 to 3 have six by four frames, types 4 and 5
            // three by four.
            if (loadStep == 5)
            {
                loadEnemyImage("/1.png", 1, 6, 4);
                loadEnemyImage("/2.png", 2, 6, 4);
                loadEnemyImage("/0.png", 0, 6, 4);
                loadEnemyImage("/3.png", 3, 6, 4);
                loadEnemyImage("/4_0.png", 4, 3, 4);
                loadEnemyImage("/5_0.png", 5, 3, 4);
            }
            // Step 6 loads the death sheets, tools, holes and the three effect sheets.
            if (loadStep == 6)
            {
                deathImages[0] = Image.createImage("/npcdead.png");
                deathW[0] = (byte) (deathImages[0].getWidth() / 5);
                deathH[0] = (byte) (deathImages[0].getHeight() / 4);
                deathImages[1] = Image.createImage("/4_2.png");
                deathW[1] = (byte) (deathImages[1].getWidth() / 5);
                deathH[1] = (byte) deathImages[1].getHeight();
                deathImages[2] = Image.createImage("/5_2.png");
                deathW[2] = (byte) (deathImages[2].getWidth() / 5);
                deathH[2] = (byte) deathImages[2].getHeight();
                toolImage = Image.createImage("/tool.png");
                toolW = (byte) (toolImage.getWidth() / 7);
                toolH = (byte) toolImage.getHeight();
                holeImage = Image.createImage("/hole.png");
                holeW = (byte) (holeImage.getWidth() / 3);
                holeH = (byte) holeImage.getHeight();
                loadEffectImage(0, "/dead.png", 6, 1);
                loadEffectImage(1, "/smoke.png", 3, 1);
                loadEffectImage(2, "/bonus.png", 1, 4);
            }
            // Step 7 loads the attack sheets, the info image, the minimap limits that need the
            // loaded map size, and the bombs.
            if (loadStep == 7)
            {
                attackImages[0] = Image.createImage("/4_1.png");
                attackW[0] = (byte) (attackImages[0].getWidth() / 4);
                attackH[0] = (byte) (attackImages[0].getHeight() / 2);
                attackOffY[0] = (byte) (attackH[0] / 2 - 8);
                attackImages[1] = Image.createImage("/5_1.png");
                attackW[1] = (byte) (attackImages[1].getWidth() / 4);
                attackH[1] = (byte) (attackImages[1].getHeight() / 2);
                attackOffY[1] = (byte) (attackH[1] / 2 - 8);
                infoImage = Image.createImage("/info.png");
                minimapSize = 18 * TileMap.tileWidth;
                minimapHalfH = minimapSize / 2;
                minimapHalfW = minimapSize / 2;
                minimapMaxY = TileMap.getPixelHeight() - minimapHalfH;
                minimapMaxX = TileMap.getPixelWidth() - minimapHalfW;
                bombImage = Image.createImage("/bomb.png");
                bombW = (byte) (bombImage.getWidth() / 4);
                bombH = (byte) bombImage.getHeight();
            }
            if (loadStep == 8)
            {
                sounds[1] = new SoundPlayer("pass");
                sounds[2] = new SoundPlayer("gameover");
            }
            // Step 9 runs last: it prepares the floor music and resets the level once the map and
            // images are ready. An exception skips the rest of its step and is logged with the
            // step number.
            if (loadStep == 9)
            {
                prepareSound(0);
                resetLevel();
                System.gc();
            }
        }
        catch (Exception e)
        {
            System.out.println(e + "  step=" + loadStep);
        }
    }

    private void releaseGameImages()
    {
        // Drops game images so a level reload or the menu can reclaim memory; a later loadGameStep
        // recreates them.
        for (int i = 0; i < EFFECT_IMAGE_COUNT; i++)
        {
            effectImages[i] = null;
        }
        toolImage = null;
        holeImage = null;
        frameImage = null;
        cmdBackImage = null;
        cmdFrontImage = null;
        diaBgImage = null;
        levelImage = null;
        infoImage = null;
        for (int i = 0; i < numImages.length; i++)
        {
            numImages[i] = null;
        }
        overlayImage = null;
        passOverImage = null;
        signImage = null;
        roleImage = null;
        roleExtraImage = null;
        role1Image = null;
        sign1Image = null;
        sign0Image = null;
        sign2Image = null;
        for (int i = 0; i < 3; i++)
        {
            deathImages[i] = null;
        }
        for (int i = 0; i < enemyImages.length; i++)
        {
            enemyImages[i] = null;
        }
        System.gc();
    }

    private void onGameComplete()
    {
    }

    private void loadEffectImage(int index, String path, int cols, int rows) throws Exception
    {
        effectImages[index] = Image.createImage(path);
        // Frame size is the image size divided by the column and row counts.
        effectW[index] = (byte) (effectImages[index].getWidth() / cols);
        effectH[index] = (byte) (effectImages[index].getHeight() / rows);
    }

    private void loadFireImage(int index, String path, int cols, int rows, int reachTrim, int offsetY) throws Exception
    {
        fireImages[index] = Image.createImage(path);
        // Flame reach is half a frame width less reachTrim and serves for both placement and hit
        // width; the hit half height is fixed at 8.
        fireW[index] = (byte) (fireImages[index].getWidth() / cols);
        fireH[index] = (byte) (fireImages[index].getHeight() / rows);
        fireReach[index] = (byte) (fireW[index] / 2 - reachTrim);
        fireHitH[index] = 8;
    }

    private void freeResources()
    {
    }

    private void gameKeyPressed(int key)
    {
        // When the tally on a cleared level has finished, any key advances to the next level
        // before the key is handled further; soft left opens the options menu and stops sound.
        dirPressed = -1;
        if (levelCleared && progressDone)
        {
            nextLevel();
        }
        else if (key == KEY_SOFT_LEFT)
        {
            screenState = STATE_OPTIONS;
            optionsRow = 0;
            stopSounds();
        }
        switch (getGameAction(key))
        {
            case Canvas.UP:
                dirPressed = DIR_UP;
                break;
            case Canvas.LEFT:
                dirPressed = DIR_LEFT;
                break;
            case Canvas.RIGHT:
                dirPressed = DIR_RIGHT;
                break;
            case Canvas.DOWN:
                dirPressed = DIR_DOWN;
                break;
            case Canvas.FIRE:
            {
                pushBlock();
                break;
            }
            default:
                break;
        }
        if (dirPressed >= 0)
        {
            // At a tile centre, pressing the direction already faced first tries to push a block
            // (pushBlock runs only in that case), and walking starts if nothing moved. Between
            // tiles, a reverse takes effect at once, while a sideways press stops walking and
            // queues the turn for the next centre.
            if (isTileCenter(playerX, playerY))
            {
                if (facing != dirPressed || !pushBlock())
                {
                    moveDir = dirPressed;
                    facing = moveDir;
                }
            }
            else if (facing + dirPressed == 3)
            {
                // Reversing is allowed between tiles.
                moveDir = dirPressed;
                facing = moveDir;
                queuedDir = -1;
            }
            else
            {
                // Clearing moveDir lets updatePlayer finish the tile in the facing direction
                // before turning.
                moveDir = -1;
                if (facing != dirPressed)
                {
                    queuedDir = dirPressed;
                }
            }
        }
    }

    private void gameKeyReleased(int key)
    {
        // Releasing any direction stops held walking.
        switch (getGameAction(key))
        {
            case Canvas.UP:
            case Canvas.LEFT:
            case Canvas.RIGHT:
            case Canvas.DOWN:
                moveDir = -1;
                // A turn queued between tiles ends with its own key, so it starts no hold.
                if (queuedDir >= 0 && getGameAction(key) == DIR_ACTIONS[queuedDir])
                {
                    queuedDir = -1;
                }
                return;
            default:
                return;
        }
    }

    private static void addFire(int type, int frameX, int frameY, int x, int y)
    {
        // Flames beyond ten in one tick are dropped.
        if (fireCount < MAX_FIRES)
        {
            fireX[fireCount] = x;
            fireY[fireCount] = y;
            fireType[fireCount] = (byte) type;
            fireFrameX[fireCount] = (byte) frameX;
            fireFrameY[fireCount] = (byte) frameY;
            fireCount++;
        }
    }

    private static void clearFires()
    {
        // Flames last one tick: updateGame clears them before enemies add the current ones.
        fireCount = 0;
    }

    private static void removeFire(int index)
    {
        if (index >= 0 && fireCount - 1 != index && fireCount > 0)
        {
            fireX[index] = fireX[fireCount - 1];
            fireY[index] = fireY[fireCount - 1];
            fireFrameX[index] = fireFrameX[fireCount - 1];
            fireFrameY[index] = fireFrameY[fireCount - 1];
            fireType[index] = fireType[fireCount - 1];
        }
        if (fireCount > 0)
        {
            fireCount--;
        }
    }

    private static void addEffect(int type, int x, int y)
    {
        // New effects start at frame 0; with ten effects live, new ones are dropped.
        if (effectCount < MAX_EFFECTS)
        {
            effects[effectCount][0] = type;
            effects[effectCount][3] = 0;
            effects[effectCount][1] = x;
            effects[effectCount][2] = y;
            effectCount++;
        }
    }

    private static void removeEffect(int index)
    {
        if (index >= 0 && effectCount - 1 != index && effectCount > 0)
        {
            for (int i = 0; i < effects[index].length; i++)
            {
                effects[index][i] = effects[effectCount - 1][i];
            }
        }
        if (effectCount > 0)
        {
            effectCount--;
        }
    }

    private void updateEffects()
    {
        // Each tick advances an effect by one frame and lifts it 2 pixels (types 0 and 1) or 4
        // pixels (bonus types); after its last frame it is removed. A type 0 effect with six
        // frames rises 10 pixels over five ticks and is removed on the sixth.
        for (int i = 0; i < effectCount; i++)
        {
            if (effects[i][3] < effectFrames[effects[i][0]].length - 1)
            {
                effects[i][3]++;
                if (effects[i][0] != 0 && effects[i][0] != 1)
                {
                    effects[i][2] = effects[i][2] - 4;
                }
                else
                {
                    effects[i][2] = effects[i][2] - 2;
                }
            }
            else
            {
                removeEffect(i);
                i--;
            }
        }
    }

    private static void gameOver(int cause)
    {
        // Game over: name entry is flagged if the score qualifies, the level end screen starts
        // with a 20 tick pause, playerState 4, 5 or 6 picks the death animation from the cause,
        // and the tally runs from progressStart to the score while the game-over jingle replaces
        // the music.
        if (isHiscore(score))
        {
            nameEntryActive = true;
        }
        pauseTimer = 20;
        screenState = STATE_LEVEL_END;
        playerState = (byte) (4 + cause);
        progressTarget = score;
        progress = progressStart;
        progressDone = false;
        releaseSound(0);
        prepareSound(2);
        playSound(2, 1);
    }

    private void updateLevelEnd()
    {
        // The death animation advances on alternate ticks and clears flames; state 4 loops, while
        // states 5 and 6 stop on their last frame.
        animFlag = !animFlag;
        if (animFlag)
        {
            if (animFrame < playerAnims[playerState].length - 1)
            {
                animFrame++;
                fireCount = 0;
            }
            else if (playerState == 4)
            {
                animFrame = 0;
            }
        }
        // After pauseTimer, the tally climbs by progressStep per tick and sets progressDone when
        // it lands on the target.
        if (pauseTimer > 0)
        {
            pauseTimer--;
        }
        else if (progress < progressTarget)
        {
            progress += progressStep;
            if (progress >= progressTarget)
            {
                progress = progressTarget;
                progressDone = true;
            }
        }
    }

    private void updateLevelClear()
    {
        // Same tally as updateLevelEnd, with effects still animating and the victory frames
        // cycling at the full tick rate.
        updateEffects();
        if (animFrame < playerAnims[playerState].length - 1)
        {
            animFrame++;
        }
        else
        {
            animFrame = 0;
        }
        if (pauseTimer > 0)
        {
            pauseTimer--;
        }
        else if (progress < progressTarget)
        {
            progress += progressStep;
            if (progress >= progressTarget)
            {
                progress = progressTarget;
                progressDone = true;
            }
        }
    }

    private void updateGame()
    {
        // Update order matters: bombs age before blocks can add new ones, blocks move before
        // enemies test against them, flames are cleared just before enemies add them again, and
        // the player is checked last against this tick's enemies and flames.
        animFlag = !animFlag;
        updateBombs();
        updateHoles();
        updateBlocks();
        updateTools();
        clearFires();
        updateEnemies();
        updatePlayer();
        updateEffects();
    }

    private void updatePaused()
    {
    }

    private void startGame(int level)
    {
        // Starting a run resets lives, score and name entry, frees the menu images, and lets the
        // loading state load the level step by step; loadStep is already 0 here because run resets
        // it after each load.
        currentLevel = (byte) level;
        resetPlayerData();
        setScoreDigits(score);
        releaseCover();
        screenState = STATE_LOADING;
    }

    private void resetLevel()
    {
        // Per-level reset after the map load. progressStart takes the previous target, so the next
        // tally starts from the score at the last clear: clearing level 1 with 300 makes level 2's
        // tally count up from 300. enemiesRemaining becomes the sum of the level's spawnCounts
        // row.
        enemyCount = 0;
        fireCount = 0;
        toolCount = 0;
        progressStart = progressTarget;
        for (int type = 0; type < holeCounts.length; type++)
        {
            for (int hole = 0; hole < holeCounts[type]; hole++)
            {
                holeQueue[type][hole] = 0;
            }
        }
        enemiesRemaining = 0;
        for (int i = 0; i < spawnCounts[currentLevel - 1].length; i++)
        {
            enemiesRemaining += spawnCounts[currentLevel - 1][i];
        }
        openInitialHoles();
        storyScroll = 0;
        timeLeft = levelTimeLimits[currentLevel - 1];
        pauseTimer = 0;
        elapsedTicks = 0;
        effectCount = 0;
        textPos = 0;
        nextTextPos = 0;
        resetPlayer();
    }

    private void resetPlayerData()
    {
        // Run-wide reset: name letters back to AAA, 5 lives, score and tally at 0.
        nameEntryActive = false;
        nameChar2 = 'A';
        nameChar1 = 'A';
        nameChar0 = 'A';
        nameLetter = 65;
        nameCursor = 0;
        health = 5;
        score = 0;
        progressStart = 0;
        progressTarget = 0;
        endingActive = false;
    }

    private static void resetPlayer()
    {
        // Resets the player for each life and level: back to the spawn point set by setSpawn,
        // facing down and idle, with the banner shown for 20 paints and no blocks or bombs left;
        // timeLeft is capped at the level's limit.
        levelCleared = false;
        transitionActive = false;
        timeWarning = false;
        bonusActive = false;
        stageFlag = false;
        bannerShown = true;
        bombCount = 0;
        playerX = spawnX;
        playerY = spawnY;
        stunTimer = 0;
        playerState = 0;
        pickupCombo = 0;
        hitCount = 0;
        killStreak = 0;
        animFrame = 0;
        moveDir = -1;
        facing = DIR_DOWN;
        queuedDir = -1;
        moveStep = playerSpeed;
        bannerFrames = 20;
        blockCount = 0;
        if (timeLeft > levelTimeLimits[currentLevel - 1])
        {
            timeLeft = levelTimeLimits[currentLevel - 1];
        }
        System.gc();
    }

    // Moves the player onto another portal tool.
    public static void teleport(int fromIndex)
    {
        // The first portal in array order other than fromIndex wins, and its timer is set to 20;
        // with no other portal nothing happens.
        for (int i = 0; i < toolCount; i++)
        {
            if (i != fromIndex && toolType[i] == TOOL_PORTAL)
            {
                playerX = toolX[i];
                playerY = toolY[i];
                toolTimer[i] = 20;
                break;
            }
        }
    }

    public static boolean isTileCenter(int x, int y)
    {
        // Tiles are 16 pixels, so centres sit at offset 8: x 24 is a centre column because 24 % 16
        // = 8, while x 20 is not.
        if (x % 16 == 8 && y % 16 == 8)
        {
            return true;
        }
        return false;
    }

    public static void setSpawn(int x, int y)
    {
        spawnX = x;
        spawnY = y;
    }

    public static void addHole(int x, int y, int type)
    {
        // Up to four holes per enemy type; extra holes are ignored.
        if (holeCounts[type] < MAX_HOLES)
        {
            holeX[type][holeCounts[type]] = x;
            holeY[type][holeCounts[type]] = y;
            holeFrame[type][holeCounts[type]] = 0;
            holeQueue[type][holeCounts[type]] = 0;
            holeCounts[type]++;
        }
    }

    public static void clearLevelObjects()
    {
        // Clears holes, tools, blocks, marks and spawn counters before a map is rebuilt.
        for (int i = 0; i < holeCounts.length; i++)
        {
            holeCounts[i] = 0;
        }
        toolCount = 0;
        pickupCombo = 0;
        blockCount = 0;
        markCount = 0;
        for (int i = 0; i < ENEMY_TYPES; i++)
        {
            spawned[i] = 0;
        }
    }

    public static void addTool(int type, int x, int y)
    {
        // Tools start in state 0 with timer 10; past maxTools, new tools are dropped.
        if (toolCount < maxTools)
        {
            toolX[toolCount] = x;
            toolY[toolCount] = y;
            toolState[toolCount] = 0;
            toolTimer[toolCount] = 10;
            toolType[toolCount] = (byte) type;
            toolCount++;
        }
    }

    // Tiles 25..28 are pushable blocks; a block that cannot move breaks instead.
    public static boolean pushBlock()
    {
        // Works only at a tile centre, looking at the tile faced and the one beyond it. A pushable
        // tile whose far side holds a non-zero tile below 31 breaks where it stands; otherwise it
        // leaves the map and slides as a moving block from that tile's centre. Pushing right from
        // column 4, with a block in column 5 and column 6 empty, makes the block slide right.
        if (isTileCenter(playerX, playerY))
        {
            int col = TileMap.pixelToColumn(playerX);
            int row = TileMap.pixelToRow(playerY);
            int nextCol = col;
            int nextRow = row;
            switch (facing)
            {
                case DIR_DOWN:
                    row++;
                    nextRow = row + 1;
                    break;
                case DIR_LEFT:
                    col--;
                    nextCol = col - 1;
                    break;
                case DIR_RIGHT:
                    col++;
                    nextCol = col + 1;
                    break;
                case DIR_UP:
                    row--;
                    nextRow = row - 1;
                    break;
                default:
                    break;
            }
            int tile = TileMap.tileAt(col, row);
            int nextTile = TileMap.tileAt(nextCol, nextRow);
            if (tile >= 25 && tile <= 28)
            {
                if (nextTile != 0 && nextTile < 31)
                {
                    breakBlock(col, row);
                }
                else
                {
                    TileMap.setTile(col, row, 0);
                    addBlock(TileMap.centerX(col), TileMap.centerY(row), tile, facing);
                }
                // Either outcome plays the push animation and reports success.
                playerState = 1;
                animFrame = 0;
                return true;
            }
        }
        return false;
    }

    public static void breakBlock(int col, int row)
    {
        // The tile is removed and its reward dropped; a bomb tile becomes a lit bomb block with a
        // 5 tick fuse, and any other tile becomes a breaking block removed 2 ticks later with
        // smoke.
        int tile = TileMap.tileAt(col, row);
        TileMap.setTile(col, row, 0);
        int x = TileMap.centerX(col);
        int y = TileMap.centerY(row);
        dropReward(x, y, tile);
        if (tile != TileMap.BOMB_TILE)
        {
            addBlock(x, y, 31, facing);
        }
        else
        {
            addBlock(x, y, 29, facing);
        }
    }

    public static void updateBlocks()
    {
        // Sliding blocks move until moveBlock reports they settled into the map, lit bombs explode
        // through addBomb when their timer runs out, and breaking blocks leave a smoke effect.
        // Each removal makes the loop visit the slot again, and blocks are re-sorted by y for
        // drawing.
        for (int i = 0; i < blockCount; i++)
        {
            switch (blockType[i])
            {
                case 25:
                case 26:
                case 27:
                case 28:
                    if (moveBlock(i))
                    {
                        removeBlock(i);
                        i--;
                    }
                    break;
                case 29:
                    if (blockTimer[i] > 0)
                    {
                        blockTimer[i]--;
                        break;
                    }
                    addBomb(blockX[i], blockY[i]);
                    removeBlock(i);
                    i--;
                    break;
                case 31:
                    if (blockTimer[i] > 0)
                    {
                        blockTimer[i]--;
                        break;
                    }
                    addEffect(1, blockX[i], blockY[i] - 3);
                    removeBlock(i);
                    i--;
                    break;
                default:
                    break;
            }
        }
        sortBlocks();
    }

    private static void sortBlocks()
    {
        // Exchange sort by y; swapBlocks keeps enemy carrier indexes in step.
        for (int i = 0; i < blockCount; i++)
        {
            for (int j = i + 1; j < blockCount; j++)
            {
                if (blockY[j] < blockY[i])
                {
                    swapBlocks(i, j);
                }
            }
        }
    }

    // Returns true when the block settled back into the map and should be removed.
    private static boolean moveBlock(int index)
    {
        // The wall probe uses the edge pixel at the position before this step, and a hit snaps the
        // block flush against the blocking tile. Tools at the new position are collected at double
        // value.
        int x = blockX[index];
        int y = blockY[index];
        boolean stopped = false;
        int newX = blockX[index];
        int newY = blockY[index];
        switch (blockDir[index])
        {
            case DIR_DOWN:
                newY = y + blockSpeed[index];
                if (TileMap.isBlocked(x, y + 8 - 1) > 0)
                {
                    newY = TileMap.tileTopY(y + 8 - 1) - 8;
                    stopped = true;
                }
                break;
            case DIR_LEFT:
                newX = x - blockSpeed[index];
                if (TileMap.isBlocked(x - 8, y) > 0)
                {
                    newX = TileMap.tileRightX(x - 8) + 8;
                    stopped = true;
                }
                break;
            case DIR_RIGHT:
                newX = x + blockSpeed[index];
                if (TileMap.isBlocked(x + 8 - 1, y) > 0)
                {
                    newX = TileMap.tileLeftX(x + 8 - 1) - 8;
                    stopped = true;
                }
                break;
            case DIR_UP:
                newY = y - blockSpeed[index];
                if (TileMap.isBlocked(x, y - 8) > 0)
                {
                    newY = TileMap.tileBottomY(y - 8) + 8;
                    stopped = true;
                }
                break;
            default:
                break;
        }
        collectTools(true, newX, newY);
        // On stopping, carried enemies are crushed first. A type 25 block landing on an empty tile
        // returns to the map and asks to be removed; other blocks stay in the list, becoming a lit
        // bomb if type 28 and a breaking block otherwise.
        if (stopped)
        {
            crushCarriedEnemies(index);
            int col = TileMap.pixelToColumn(newX);
            int row = TileMap.pixelToRow(newY);
            if (TileMap.tileAt(col, row) == 0 && blockType[index] == 25)
            {
                TileMap.setTile(col, row, blockType[index]);
                return true;
            }
            blockX[index] = newX;
            blockY[index] = newY;
            if (blockType[index] != 28)
            {
                shatterBlock(index);
            }
            else
            {
                armBomb(index);
            }
            return false;
        }
        blockX[index] = newX;
        blockY[index] = newY;
        return false;
    }

    public static void shatterBlock(int index)
    {
        // Breaking drops the tile's reward and leaves a one tick timer before smoke and removal.
        dropReward(blockX[index], blockY[index], blockType[index]);
        blockTimer[index] = 1;
        blockType[index] = 31;
    }

    public static void armBomb(int index)
    {
        // A stopped bomb block lights with a 5 tick fuse.
        blockTimer[index] = 5;
        blockType[index] = 29;
    }

    public static void addMark(int type, int x, int y)
    {
        if (markCount < MAX_MARKS)
        {
            markX[markCount] = x;
            markY[markCount] = y;
            markType[markCount] = (byte) type;
            markCount++;
        }
    }

    public static void dropReward(int x, int y, int tile)
    {
        // Reward tiles 26 and 27 give 50 points, an effect of type 5 and a random tool type from 2
        // to 5.
        if (tile == 26 || tile == 27)
        {
            addTool(2 + randomInt(4), x, y);
            addEffect(5, x, y);
            addScore(50);
        }
    }

    public static void addBlock(int x, int y, int type, int dir)
    {
        // Timers are 2 ticks for breaking blocks and 5 for lit bombs, and every block moves at 6
        // pixels per tick in dir; past 30 blocks, new ones are dropped.
        if (blockCount < MAX_BLOCKS)
        {
            if (type == 31)
            {
                blockTimer[blockCount] = 2;
            }
            blockX[blockCount] = x;
            blockY[blockCount] = y;
            blockType[blockCount] = (byte) type;
            if (type == 29)
            {
                blockTimer[blockCount] = 5;
            }
            blockSpeed[blockCount] = 6;
            blockDir[blockCount] = (byte) dir;
            blockCount++;
        }
    }

    public static void removeTool(int index)
    {
        // Swap-with-last removal; tool order is not kept.
        if (index >= 0 && index != toolCount - 1)
        {
            toolX[index] = toolX[toolCount - 1];
            toolY[index] = toolY[toolCount - 1];
            toolState[index] = toolState[toolCount - 1];
            toolType[index] = toolType[toolCount - 1];
            toolTimer[index] = toolTimer[toolCount - 1];
        }
        if (toolCount > 0)
        {
            toolCount--;
        }
    }

    public static void removeBlock(int index)
    {
        // Swap-with-last removal; enemies carried by the moved last block are repointed to its new
        // slot.
        if (index >= 0 && index != blockCount - 1)
        {
            blockX[index] = blockX[blockCount - 1];
            blockY[index] = blockY[blockCount - 1];
            blockType[index] = blockType[blockCount - 1];
            blockTimer[index] = blockTimer[blockCount - 1];
            blockSpeed[index] = blockSpeed[blockCount - 1];
            blockDir[index] = blockDir[blockCount - 1];
            remapCarrier(blockCount - 1, index);
        }
        if (blockCount > 0)
        {
            blockCount--;
        }
    }

    public static void swapBlocks(int first, int second)
    {
        if (first >= 0 && first < blockCount && second >= 0 && second < blockCount)
        {
            int x = blockX[first];
            int y = blockY[first];
            byte type = blockType[first];
            byte timer = blockTimer[first];
            byte speed = blockSpeed[first];
            byte dir = blockDir[first];
            blockX[first] = blockX[second];
            blockY[first] = blockY[second];
            blockType[first] = blockType[second];
            blockTimer[first] = blockTimer[second];
            blockSpeed[first] = blockSpeed[second];
            blockDir[first] = blockDir[second];
            blockX[second] = x;
            blockY[second] = y;
            blockType[second] = type;
            blockTimer[second] = timer;
            blockSpeed[second] = speed;
            blockDir[second] = dir;
        }
        // -2 is no block's index: it holds the first block's enemies while the second's move.
        remapCarrier(first, -2);
        remapCarrier(second, first);
        remapCarrier(-2, second);
    }

    public static int getPlayerX()
    {
        return playerX;
    }

    public static int getPlayerY()
    {
        return playerY;
    }

    private void handleCommand(int command)
    {
    }

    private static void loadLevelResources(int level)
    {
        try
        {
            // The floor id chooses the map set, the floor and border images and the music player
            // for slot 0; errors are logged.
            levelMap.loadLevel(currentLevel, floorIds[currentLevel - 1]);
            floorImage = Image.createImage("/floor" + floorIds[currentLevel - 1] + ".png");
            floorW = floorImage.getWidth();
            floorH = floorImage.getHeight();
            borderImage = Image.createImage("/border" + floorIds[currentLevel - 1] + ".png");
            sounds[0] = new SoundPlayer("sound" + floorIds[currentLevel - 1]);
        }
        catch (Exception e)
        {
            System.out.println("create level res error " + e);
        }
    }

    private static void completeLevel()
    {
        // Level cleared: the victory animation starts, the tally counts from progressStart to the
        // current score after 10 ticks, and the clear jingle replaces the music.
        levelCleared = true;
        playerState = 3;
        pauseTimer = 10;
        progressTarget = score;
        progress = progressStart;
        progressDone = false;
        releaseSound(0);
        prepareSound(1);
        playSound(1, 1);
    }

    private void nextLevel()
    {
        // In demo mode, clearing level 3 ends the demo. Before level 15 the next level loads in
        // place, without the loading screen, with its own time limit and fresh music; after 15 the
        // ending starts, with name entry if the score qualifies.
        if (demo && currentLevel == 3)
        {
            stopSounds();
            screenState = STATE_DEMO_OVER;
            return;
        }
        if (currentLevel < 15)
        {
            stopSounds();
            currentLevel++;
            timeLeft = levelTimeLimits[currentLevel - 1];
            selectedLevel = currentLevel;
            loadLevelResources(currentLevel);
            resetPlayer();
            resetLevel();
            releaseSound(1);
            prepareSound(0);
            playSound(0, -1);
        }
        else
        {
            if (isHiscore(score))
            {
                nameEntryActive = true;
            }
            stopSounds();
            onGameComplete();
            screenState = STATE_ENDING;
            endingActive = true;
            levelCleared = false;
            transitionActive = false;
        }
    }

    private static void addScore(int points)
    {
        // Score cannot drop below 0.
        score += points;
        if (score < 0)
        {
            score = 0;
        }
    }

    private static void updateScoreDigits()
    {
        // Splits the score into its five low digits, least significant first.
        scoreDigits[0] = (byte) (score % 10);
        scoreDigits[1] = (byte) (score / 10 % 10);
        scoreDigits[2] = (byte) (score / 100 % 10);
        scoreDigits[3] = (byte) (score / 1000 % 10);
        scoreDigits[4] = (byte) (score / 10000 % 10);
    }

    private static void addDigit(int position, int amount)
    {
        // Adds to one digit, carrying into the next: adding 1 to digits 9, 9 at positions 0 and 1
        // leaves 0, 0 and carries 1 into position 2. Amounts of 10 or more and positions past 4
        // are ignored, so a carry out of position 4 is lost.
        if (amount < 10 && position < 5 && position >= 0)
        {
            scoreDigits[position] = (byte) (scoreDigits[position] + amount);
            if (scoreDigits[position] > 9)
            {
                scoreDigits[position] = (byte) (scoreDigits[position] - 10);
                addDigit(position + 1, 1);
            }
        }
    }

    private void setScoreDigits(int value)
    {
        // Fills the five digits from score, most significant at index 4.
        scoreDigits[4] = (byte) (score / 10000 % 10);
        scoreDigits[3] = (byte) (score / 1000 % 10);
        scoreDigits[2] = (byte) (score / 100 % 10);
        scoreDigits[1] = (byte) (score / 10 % 10);
        scoreDigits[0] = (byte) (score % 10);
    }

    // Index of the smallest of three depths; -1 when all are exhausted.
    private int lowestIndex(int first, int second, int third)
    {
        // 10000 marks an exhausted list. On ties the player wins over enemies and blocks, and an
        // enemy wins over a block: depths 100, 100, 92 pick the block, while 100, 100, 120 pick
        // the player.
        if (first == 10000 && second == 10000 && third == 10000)
        {
            return -1;
        }
        if (first <= second)
        {
            if (first <= third)
            {
                return 0;
            }
            return 2;
        }
        if (second <= third)
        {
            return 1;
        }
        return 2;
    }

    private int playerDepth(int index)
    {
        // The player list has one entry, so index 1 and above counts as exhausted.
        if (index == 0)
        {
            return playerY;
        }
        return 10000;
    }

    private int blockDepth(int index)
    {
        if (index < blockCount)
        {
            // Blocks count as 8 pixels shallower than their centre, so at equal y a block is drawn
            // first, behind a player or enemy.
            return blockY[index] - 8;
        }
        return 10000;
    }

    private int enemyDepth(int index)
    {
        if (index < enemyCount)
        {
            return enemyY[index];
        }
        return 10000;
    }

    private int nextDrawLayer(int playerIndex, int enemyIndex, int blockIndex)
    {
        return lowestIndex(playerDepth(playerIndex), enemyDepth(enemyIndex), blockDepth(blockIndex));
    }

    // Draws map rows and sprites interleaved by depth.
    private void drawGame(Graphics graphics)
    {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(COLOR_BLACK);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        int rowEnd = 0;
        // The scroll is updated before the camera is copied, so every layer this frame uses the
        // same offset.
        TileMap.updateScroll();
        camX = TileMap.getScrollX();
        camY = TileMap.getScrollY();
        drawFloor(graphics);
        drawHoles(graphics);
        drawTools(graphics);
        playerDrawIndex = 0;
        blockDrawIndex = 0;
        enemyDrawIndex = 0;
        // Depth merge: the loop repeatedly takes the shallowest of the player, the next enemy and
        // the next block. Before drawing that sprite, it draws map block rows from the last row
        // end down to the bottom of the sprite's row, so map blocks in front of a sprite overlap
        // it; when all three lists are exhausted, the remaining rows are drawn.
        int layer = 0;
        int rowStart = 0;
        while (layer != -1)
        {
            layer = nextDrawLayer(playerDrawIndex, enemyDrawIndex, blockDrawIndex);
            switch (layer)
            {
                case 0:
                    rowEnd = rowBottom(playerY);
                    levelMap.drawBlocks(graphics, rowStart, rowEnd - rowStart);
                    drawPlayer(graphics);
                    playerDrawIndex++;
                    break;
                case 1:
                    rowEnd = rowBottom(enemyY[enemyDrawIndex]);
                    levelMap.drawBlocks(graphics, rowStart, rowEnd - rowStart);
                    drawEnemy(graphics, enemyDrawIndex);
                    enemyDrawIndex++;
                    break;
                case 2:
                    rowEnd = rowBottom(blockY[blockDrawIndex]);
                    levelMap.drawBlocks(graphics, rowStart, rowEnd - rowStart);
                    drawBlock(graphics, blockDrawIndex);
                    blockDrawIndex++;
                    break;
                default:
                    break;
            }
            rowStart = rowEnd;
        }
        levelMap.drawBlocks(graphics, rowStart, SCREEN_HEIGHT - rowStart);
        // Overlays follow the scene: the level banner, effects, flames, bombs and the HUD.
        if (bannerShown)
        {
            drawLevelBanner(graphics);
        }
        if (transitionActive)
        {
            drawTransition(graphics);
        }
        drawEffects(graphics);
        drawFires(graphics);
        drawBombs(graphics);
        drawHud(graphics);
        if (demo)
        {
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            graphics.setColor(COLOR_WHITE);
            graphics.drawString("DEMO", 10, 10, 20);
        }
    }

    private static void drawHoles(Graphics graphics)
    {
        for (int type = 0; type < holeCounts.length; type++)
        {
            for (int hole = 0; hole < holeCounts[type]; hole++)
            {
                // Holes are drawn 6 pixels higher, with their frame taken from holeAnim.
                int x = holeX[type][hole] - (holeW >> 1) - camX;
                int y = holeY[type][hole] - (holeH >> 1) - camY - 6;
                if (isOnScreen(x, y, holeW, holeW))
                {
                    graphics.setClip(x, y, holeW, holeH);
                    graphics.drawImage(holeImage, x - holeAnim[holeFrame[type][hole]] * holeW, y, 20);
                }
            }
        }
    }

    private static void drawFloor(Graphics graphics)
    {
        int mapWidth = TileMap.getPixelWidth();
        int mapHeight = TileMap.getPixelHeight();
        // Floor tiles start at minus the camera offset modulo the tile size, so the pattern
        // scrolls with the world.
        int y = -(camY % floorH);
        int startX = -(camX % floorW);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        for (; y < SCREEN_HEIGHT; y += floorH)
        {
            for (int x = startX; x < SCREEN_WIDTH; x += floorW)
            {
                graphics.drawImage(floorImage, x, y, 20);
            }
        }
        // Border strips appear only where the camera is within 32 pixels of a map edge. Top and
        // left strips come from the image's middle band starting at 32, bottom and right strips
        // from offset 80 (32 + 48), and corners from the matching corners; with camY at 10, for
        // example, the top strip is 22 pixels tall.
        if (camY < borderSize)
        {
            int height = borderSize - camY;
            for (int x = -camX % borderTile; x < SCREEN_WIDTH; x += borderTile)
            {
                graphics.setClip(x, 0, borderTile, height);
                graphics.drawImage(borderImage, x - borderSize, -camY, 20);
            }
        }
        if (camY + SCREEN_HEIGHT > mapHeight - borderSize)
        {
            int top = SCREEN_HEIGHT - (camY + SCREEN_HEIGHT - mapHeight + borderSize);
            for (int x = -camX % borderTile; x < SCREEN_WIDTH; x += borderTile)
            {
                graphics.setClip(x, top, borderTile, borderSize);
                graphics.drawImage(borderImage, x - borderSize, top - borderSize - borderTile, 20);
            }
        }
        if (camX < borderSize)
        {
            int width = borderSize - camX;
            for (int row = -camY % borderTile; row < SCREEN_HEIGHT; row += borderTile)
            {
                graphics.setClip(0, row, width, borderTile);
                graphics.drawImage(borderImage, -camX, row - borderSize, 20);
            }
            if (camY < borderSize)
            {
                int height = borderSize - camY;
                graphics.setClip(0, 0, width, height);
                graphics.drawImage(borderImage, -camX, -camY, 20);
            }
            if (camY + SCREEN_HEIGHT > mapHeight - borderSize)
            {
                int top = SCREEN_HEIGHT - (camY + SCREEN_HEIGHT - mapHeight + borderSize);
                graphics.setClip(0, top, width, borderSize);
                graphics.drawImage(borderImage, -camX, top - borderSize - borderTile, 20);
            }
        }
        if (camX + SCREEN_WIDTH > mapWidth - borderSize)
        {
            int left = SCREEN_WIDTH - (camX + SCREEN_WIDTH - mapWidth + borderSize);
            for (int row = -camY % borderTile; row < SCREEN_HEIGHT; row += borderTile)
            {
                graphics.setClip(left, row, borderSize, borderTile);
                graphics.drawImage(borderImage, left - borderSize - borderTile, row - borderSize, 20);
            }
            if (camY < borderSize)
            {
                int height = borderSize - camY;
                graphics.setClip(left, 0, borderSize, height);
                graphics.drawImage(borderImage, left - borderSize - borderTile, -camY, 20);
            }
            if (camY + SCREEN_HEIGHT > mapHeight - borderSize)
            {
                int top = SCREEN_HEIGHT - (camY + SCREEN_HEIGHT - mapHeight + borderSize);
                graphics.setClip(left, top, borderSize, borderSize);
                graphics.drawImage(borderImage, left - borderSize - borderTile, top - borderSize - borderTile, 20);
            }
        }
    }

    // Screen y of the bottom of the map row that contains the given world y.
    private static int rowBottom(int worldY)
    {
        // Uses the row holding the sprite's bottom edge, worldY + 8, and moves one row further
        // unless that edge lies exactly on a row boundary, so the rows up to and including the
        // sprite's own row are drawn before it.
        int half = 8;
        int screenY;
        if ((worldY + half) % TileMap.tileHeight > 0)
        {
            screenY = TileMap.rowToPixel(TileMap.pixelToRow(worldY + half) + 1) - TileMap.getScrollY();
        }
        else
        {
            screenY = TileMap.rowToPixel(TileMap.pixelToRow(worldY + half)) - TileMap.getScrollY();
        }
        return screenY;
    }

    private void drawEffects(Graphics graphics)
    {
        // Types 0 and 1 animate along their own sheets using effectFrames; types 2 and up draw a
        // fixed frame from row type - 2 of the bonus sheet.
        for (int i = 0; i < effectCount; i++)
        {
            int type = effects[i][0];
            if (type < 2)
            {
                int x = effects[i][1] - (effectW[type] >> 1) - camX;
                int y = effects[i][2] - (effectH[type] >> 1) - camY;
                if (isOnScreen(x, y, effectW[type], effectH[type]))
                {
                    graphics.setClip(x, y, effectW[type], effectH[type]);
                    graphics.drawImage(effectImages[type], x - effectFrames[type][effects[i][3]] * effectW[type], y, 20);
                }
            }
            else
            {
                int row = type - 2;
                int sheet = 2;
                int x = effects[i][1] - (effectW[sheet] >> 1) - camX;
                int y = effects[i][2] - (effectH[sheet] >> 1) - camY;
                if (isOnScreen(x, y, effectW[sheet], effectH[sheet]))
                {
                    graphics.setClip(x, y, effectW[sheet], effectH[sheet]);
                    graphics.drawImage(effectImages[sheet], x, y - row * effectH[sheet], 20);
                }
            }
        }
    }

    private void drawFires(Graphics graphics)
    {
        // Each flame shows the column and row stored when it was added.
        for (int i = 0; i < fireCount; i++)
        {
            byte type = fireType[i];
            int x = fireX[i] - (fireW[type] >> 1) - camX;
            int y = fireY[i] - (fireH[type] >> 1) - camY;
            if (isOnScreen(x, y, fireW[type], fireH[type]))
            {
                graphics.setClip(x, y, fireW[type], fireH[type]);
                graphics.drawImage(fireImages[type], x - fireFrameX[i] * fireW[type], y - fireFrameY[i] * fireH[type], 20);
            }
        }
    }

    private void drawTransition(Graphics graphics)
    {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    private void drawResult(Graphics graphics, boolean cleared)
    {
        // The game stays visible underneath. Once pauseTimer reaches 0, the dialog shows the
        // cleared or not-cleared banner half, the running tally in five digits and the remaining
        // lives.
        drawGame(graphics);
        if (pauseTimer == 0)
        {
            int frame = 0;
            if (cleared)
            {
                frame = 1;
            }
            boxX = 20;
            boxY = 70;
            drawDialog(graphics, boxX, boxY, SCREEN_WIDTH - 2 * boxX, 100);
            graphics.setClip((SCREEN_WIDTH - passOverW) / 2, boxY - 10, passOverW, passOverHalfH);
            graphics.drawImage(passOverImage, (SCREEN_WIDTH - passOverW) / 2, boxY - 10 - frame * passOverHalfH, 20);
            graphics.setClip((SCREEN_WIDTH - sign2W) / 2, boxY + 30, sign2W, sign2H);
            graphics.drawImage(sign2Image, (SCREEN_WIDTH - sign2W) / 2, boxY + 30, 20);
            int numX = 88 + (numW[0] + 1) * 3;
            int numY = boxY + 55;
            drawNumber(graphics, 0, 5, progress, numX, numY, 0);
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            int signX = 68;
            int signY = boxY + 70;
            graphics.drawImage(signImage, signX, signY, 0);
            int iconX = signX + signW + 2;
            int iconY = signY + 4;
            graphics.drawImage(sign0Image, iconX, iconY, 0);
            int livesX = iconX + sign0W + ((numW[2] + 1) << 1);
            drawNumber(graphics, 2, 2, health, livesX, iconY, 0);
        }
    }

    private void drawLevelEnd(Graphics graphics)
    {
        // The result dialog shows while the tally runs, and also after it has finished but before
        // the player presses a key; once endKeyPressed clears progressDone, name entry is drawn if
        // active. If no score was gained, the start already equals the target and this branch
        // shows at once.
        if (progress == progressTarget && !progressDone)
        {
            if (nameEntryActive)
            {
                drawNameEntry(graphics);
            }
        }
        else
        {
            drawResult(graphics, false);
        }
    }

    private void drawLevelBanner(Graphics graphics)
    {
        // The level number sits centred between the two halves of level.png, with one digit below
        // level 10 and two from 10 on; the banner counts down per paint and hides itself at 0.
        int y = 110;
        int font = 0;
        if (currentLevel < 10)
        {
            int leftX = (SCREEN_WIDTH - numW[font]) / 2 - 10 - levelHalfW;
            graphics.setClip(leftX, y, levelHalfW, levelH);
            graphics.drawImage(levelImage, leftX, y, 20);
            int rightX = (SCREEN_WIDTH + numW[font]) / 2 + 10;
            graphics.setClip(rightX, y, levelHalfW, levelH);
            graphics.drawImage(levelImage, rightX - levelHalfW, y, 20);
            int numX = (SCREEN_WIDTH + numW[font]) / 2 + 1;
            drawNumber(graphics, font, 1, currentLevel, numX, y, 0);
        }
        else
        {
            int leftX = 88 - numW[font] - 10 - levelHalfW;
            graphics.setClip(leftX, y, levelHalfW, levelH);
            graphics.drawImage(levelImage, leftX, y, 20);
            int rightX = 88 + numW[font] + 10;
            graphics.setClip(rightX, y, levelHalfW, levelH);
            graphics.drawImage(levelImage, rightX - levelHalfW, y, 20);
            int numX = 88 + numW[font] + 2;
            drawNumber(graphics, font, 2, currentLevel, numX, y, 0);
        }
        if (bannerFrames > 0)
        {
            bannerFrames--;
        }
        else
        {
            bannerShown = false;
        }
    }

    // Tiles the dialog background from 12px cells (corner, edge and centre pieces).
    public static void drawDialog(Graphics graphics, int left, int top, int width, int height)
    {
        // Cell offsets choose the piece: 0 for the first row or column and 1 for inner ones, while
        // the last row and column are placed flush with the far edge using offset 2, so diabg.png
        // is read as three by three cells. A size that is not a multiple of 12 makes the last cell
        // overlap its neighbour.
        int cell = 12;
        int x = left;
        int y = top;
        while (y < top + height - cell)
        {
            int rowOffset;
            if (y == top)
            {
                rowOffset = 0;
            }
            else
            {
                rowOffset = 1;
            }
            for (; x < left + width - cell; x += cell)
            {
                int colOffset;
                if (x == left)
                {
                    colOffset = 0;
                }
                else
                {
                    colOffset = 1;
                }
                graphics.setClip(x, y, cell, cell);
                graphics.drawImage(diaBgImage, x - colOffset * cell, y - rowOffset * cell, 20);
            }
            graphics.setClip(left + width - cell, y, cell, cell);
            graphics.drawImage(diaBgImage, left + width - cell - 2 * cell, y - rowOffset * cell, 20);
            y += cell;
            x = left;
        }
        for (; x < left + width - cell; x += cell)
        {
            int colOffset;
            if (x == left)
            {
                colOffset = 0;
            }
            else
            {
                colOffset = 1;
            }
            graphics.setClip(x, top + height - cell, cell, cell);
            graphics.drawImage(diaBgImage, x - colOffset * cell, top + height - cell - 2 * cell, 20);
        }
        graphics.setClip(left + width - cell, top + height - cell, cell, cell);
        graphics.drawImage(diaBgImage, left + width - cell - 2 * cell, top + height - cell - 2 * cell, 20);
    }

    private void drawHud(Graphics graphics)
    {
        // HUD layout: lives at the top left, the level number centred, and enemies remaining at
        // the right next to an enemy icon taken from type 1's first frame.
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        int signX = 10;
        int signY = 6;
        graphics.drawImage(signImage, signX, signY, 0);
        int iconX = signX + signW + 2;
        int iconY = signY + 4;
        graphics.drawImage(sign0Image, iconX, iconY, 0);
        int livesX = iconX + sign0W + ((numW[2] + 1) << 1);
        drawNumber(graphics, 2, 2, health, livesX, iconY, 0);
        int levelY = iconY - 4;
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        int levelX = (SCREEN_WIDTH - sign1W) >> 1;
        graphics.drawImage(sign1Image, levelX, levelY, 0);
        int numY = levelY + 4;
        int levelNumX = 88 + numW[1];
        drawNumber(graphics, 1, 2, currentLevel, levelNumX, numY, 0);
        int countX = 166;
        drawNumber(graphics, 2, 2, enemiesRemaining, countX, numY, 0);
        int crossX = countX - ((numW[2] + 1) << 1) - sign0W;
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.drawImage(sign0Image, crossX, numY, 0);
        int enemyIconX = crossX - enemyW[1] - 1;
        int enemyIconY = numY - 14;
        graphics.setClip(enemyIconX, enemyIconY, enemyW[1], enemyH[1]);
        graphics.drawImage(enemyImages[1], enemyIconX, enemyIconY, 20);
    }

    // Draws value right-aligned at x with the digit font, skipping leading zeros.
    private void drawNumber(Graphics graphics, int font, int digits, int value, int x, int y, int spacing)
    {
        // Digits beyond the digits argument count as 0, and a digit is drawn only if it or a
        // higher digit is non-zero, so leading zeros are skipped while the ones digit always
        // shows. Cell k from the right starts k times (cell width + 1) left of x: value 7 with two
        // digits draws just the 7 at x - (w + 1).
        int hundredThousands = 0;
        int tenThousands = 0;
        int thousands = 0;
        int hundreds = 0;
        int tens = 0;
        int ones = 0;
        if (digits >= 6)
        {
            hundredThousands = value / 100000;
        }
        if (digits >= 5)
        {
            tenThousands = value / 10000 % 10;
        }
        if (digits >= 4)
        {
            thousands = value / 1000 % 10;
        }
        if (digits >= 3)
        {
            hundreds = value / 100 % 10;
        }
        if (digits >= 2)
        {
            tens = value / 10 % 10;
        }
        if (digits >= 1)
        {
            ones = value % 10;
        }
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (hundredThousands != 0)
        {
            graphics.setClip(x - 6 * (numW[font] + 1) - spacing, y, numW[font], numH[font]);
            graphics.drawImage(numImages[font], x - 6 * (numW[font] + 1) - spacing - hundredThousands * numW[font],
                    y - font * numH[font], 20);
        }
        if (hundredThousands != 0 || tenThousands != 0)
        {
            graphics.setClip(x - 5 * (numW[font] + 1) - spacing, y, numW[font], numH[font]);
            graphics.drawImage(numImages[font], x - 5 * (numW[font] + 1) - spacing - tenThousands * numW[font], y, 20);
        }
        if (hundredThousands != 0 || tenThousands != 0 || thousands != 0)
        {
            graphics.setClip(x - 4 * (numW[font] + 1) - spacing, y, numW[font], numH[font]);
            graphics.drawImage(numImages[font], x - 4 * (numW[font] + 1) - spacing - thousands * numW[font], y, 20);
        }
        if (hundredThousands != 0 || tenThousands != 0 || thousands != 0 || hundreds != 0)
        {
            graphics.setClip(x - 3 * (numW[font] + 1) - spacing, y, numW[font], numH[font]);
            graphics.drawImage(numImages[font], x - 3 * (numW[font] + 1) - spacing - hundreds * numW[font], y, 20);
        }
        if (hundredThousands != 0 || tenThousands != 0 || thousands != 0 || hundreds != 0 || tens != 0)
        {
            graphics.setClip(x - 2 * (numW[font] + 1) - spacing, y, numW[font], numH[font]);
            graphics.drawImage(numImages[font], x - 2 * (numW[font] + 1) - spacing - tens * numW[font], y, 20);
        }
        graphics.setClip(x - (numW[font] + 1), y, numW[font], numH[font]);
        graphics.drawImage(numImages[font], x - (numW[font] + 1) - ones * numW[font], y, 20);
    }

    private void drawCheckerBackground(Graphics graphics)
    {
        // Two 16 pixel squares per 32 pixel cell form the checkerboard; two extra rows and columns
        // cover the gap opened by the scroll offset.
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(24172);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(36486);
        for (int row = 0; row < getHeight() / 32 + 2; row++)
        {
            for (int col = 0; col < getWidth() / 32 + 2; col++)
            {
                graphics.fillRect(col * 32 + bgScroll, row * 32 + bgScroll, 16, 16);
                graphics.fillRect(16 + col * 32 + bgScroll, 16 + row * 32 + bgScroll, 16, 16);
            }
        }
        bgScroll--;
        if (bgScroll == -32)
        {
            bgScroll = 0;
        }
    }

    private void drawSoftKeys(Graphics graphics, boolean left, boolean right)
    {
        // Each label is clipped to one half of back.png and anchored 5 pixels from the bottom
        // corners.
        if (left)
        {
            graphics.setClip(5, SCREEN_HEIGHT - backH - 5, backHalfW, backH);
            graphics.drawImage(backImage, 5, SCREEN_HEIGHT - backH - 5, 20);
        }
        if (right)
        {
            graphics.setClip(171 - backHalfW, SCREEN_HEIGHT - backH - 5, backHalfW, backH);
            graphics.drawImage(backImage, 171 - backHalfW - backHalfW, SCREEN_HEIGHT - backH - 5, 20);
        }
    }

    public boolean setTextBox(int x, int y, int width, int height)
    {
        // Works out how many characters and lines the box holds, and returns false when the box is
        // shorter than one line.
        boxX = x;
        boxY = y;
        boxWidth = width;
        boxHeight = height;
        charsPerLine = boxWidth / charWidth;
        linesPerBox = boxHeight / fontHeight;
        return linesPerBox >= 1;
    }

    // Draws one wrapped line and returns the next start index, or -1 at the end of the text.
    public int drawWrappedLine(Graphics graphics, String text, int start, int margin, int y, int outlineColor, int fillColor)
    {
        // The line starts with width / charWidth characters and grows one character at a time
        // while the next longer piece is still narrower than the width. When the text ends within
        // the line, remaining is zero or negative, so remaining + count draws exactly the rest.
        // With margin 15 the width is 146.
        int pos = start;
        int width = SCREEN_WIDTH - 2 * margin;
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        int count = width / charWidth;
        int remaining = text.length() - (pos + count);
        while (remaining > 0 && gameFont.stringWidth(text.substring(pos, pos + count + 1)) < width)
        {
            count++;
            remaining = text.length() - (pos + count);
        }
        if (remaining > 0)
        {
            drawOutlinedSubstring(graphics, text, pos, count, outlineColor, fillColor, margin, y, 20);
        }
        else
        {
            drawOutlinedSubstring(graphics, text, pos, remaining + count, outlineColor, fillColor, margin, y, 20);
        }
        int next = pos + count;
        if (remaining > 0)
        {
            return next;
        }
        return -1;
    }

    public int drawTextBox(Graphics graphics, String text, int unused, int outlineColor, int fillColor)
    {
        // Fills up to linesPerBox lines from textPos with the same growth rule, and returns the
        // index to continue from, or -1 when the text ended inside the box; the clip is set to the
        // box.
        int pos = textPos;
        graphics.setClip(boxX, boxY, boxWidth, boxHeight);
        int count = charsPerLine;
        int remaining = 0;
        for (int line = 0; line < linesPerBox; line++)
        {
            int y = boxY + line * fontHeight;
            remaining = text.length() - (pos + count);
            while (remaining > 0 && gameFont.stringWidth(text.substring(pos, pos + count + 1)) < boxWidth)
            {
                count++;
                remaining = text.length() - (pos + count);
            }
            if (remaining <= 0)
            {
                drawOutlinedSubstring(graphics, text, pos, remaining + count, outlineColor, fillColor, boxX, y, 20);
                break;
            }
            drawOutlinedSubstring(graphics, text, pos, count, outlineColor, fillColor, boxX, y, 20);
            pos += count;
        }
        if (remaining > 0)
        {
            return pos;
        }
        return -1;
    }

    public static final void drawOutlinedSubstring(Graphics graphics, String text, int offset, int length, int outlineColor,
            int fillColor, int x, int y, int anchor)
    {
        // Same one pixel outline as drawOutlinedString, but for a substring, and it keeps the
        // caller's clip.
        graphics.setFont(gameFont);
        graphics.setColor(outlineColor);
        graphics.drawSubstring(text, offset, length, x - 1, y, anchor);
        graphics.drawSubstring(text, offset, length, x + 1, y, anchor);
        graphics.drawSubstring(text, offset, length, x, y - 1, anchor);
        graphics.drawSubstring(text, offset, length, x, y + 1, anchor);
        graphics.setColor(fillColor);
        graphics.drawSubstring(text, offset, length, x, y, anchor);
    }

    private static boolean isOnScreen(int x, int y, int width, int height)
    {
        // Partly visible rectangles count as on screen.
        if (x > -width && x < SCREEN_WIDTH && y > -height && y < SCREEN_HEIGHT)
        {
            return true;
        }
        return false;
    }

    private static int randomInt(int bound)
    {
        // Returns 0 to bound - 1; bound must be positive, since a zero bound throws
        // ArithmeticException.
        return Math.abs(random.nextInt() % bound);
    }
}
