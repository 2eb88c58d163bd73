/*
 * Plays the game end to end through Driver, in one MIDlet shared by every test and in name order.
 * Each test after the first starts from toMenu, and most from play. It then arranges positions
 * while paused and checks GameScreen's fields and the emulator's record store. Later tests depend
 * on what earlier ones leave: test11 switches the sound back on, and test15 destroys the MIDlet,
 * so it must come last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * One test a job, each played through the keys of the one MIDlet this JVM starts. They run in
 * name order: the launch first, the exit, which destroys the MIDlet, last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest extends Driver
{
    @BeforeClass
    public static void launch()
    {
        start();
    }

    @Test
    public void test01LaunchShowsLogoThenWelcomeThenMenu()
    {
        assertEquals(LOGO, state());
        set("logoFrame", 0);
        set("coverLoaded", false);
        press(FIRE);
        assertEquals("a key before the covers load is ignored", LOGO, state());
        waitFor("the welcome image", () -> flag("coverLoaded") && num("logoFrame") == num("logoFrameMax"));
        press(FIRE);
        assertEquals(MAIN_MENU, state());
    }

    @Test
    public void test02MainMenuMovesAndOpensEachScreen()
    {
        toMenu();
        // UP at the top item stays at 0.
        press(UP);
        assertEquals(0, num("menuIndex"));
        // Seven DOWNs from 0 stop at the last item, 6.
        press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals(6, num("menuIndex"));
        // Items 1 to 5 in menu order; SOFT_RIGHT from each screen returns to the menu.
        int[] screens = {LEVEL_SELECT, HELP, ABOUT, SETTINGS, SCOREBOARD};
        for (int item = 1; item <= 5; item++)
        {
            menuItem(item);
            press(SOFT_LEFT);
            assertEquals(screens[item - 1], state());
            press(SOFT_RIGHT);
            assertEquals(MAIN_MENU, state());
        }
    }

    @Test
    public void test03NewGameLoadsLevelOneAndShowsTheStoryOnce()
    {
        toMenu();
        set("firstRun", true);
        press(SOFT_LEFT);
        assertEquals(LOADING, state());
        // Catches the loading screen part way, after at least two steps.
        waitFor("the loading bar to step", () -> num("loadStep") > 1);
        waitFor("the story", () -> state() == STORY);
        assertEquals(1, num("currentLevel"));
        waitFor("the story to stop scrolling", () -> !flag("storyRunning"));
        press(SOFT_LEFT);
        assertEquals(PLAYING, state());
        // Level 1 starts the player on tile (9, 9) with the first hole of type 0 already in
        // motion.
        assertEquals(TileMap.centerX(9), num("playerX"));
        assertEquals(TileMap.centerY(9), num("playerY"));
        assertTrue(((byte[][]) get("holeFrame"))[0][0] > 0);
        waitFor("the level music", Driver::musicPlaying);

        toMenu();
        press(SOFT_LEFT);
        // The second start shows no story and leaves LOADING straight for PLAYING.
        waitFor("play", () -> state() != LOADING);
        assertEquals("later loads go straight to play", PLAYING, state());
    }

    @Test
    public void test04WalkingStopsOnTilesAndScrollsTheView()
    {
        toMenu();
        play();
        arrange(() -> {
            calm();
            // Tile 29 at column 12 stops the walk on column 11.
            TileMap.setTile(12, 9, 29);
        });
        // A held step leaves the centre; the walk then finishes at the next tile centre.
        hold(RIGHT, "a step", () -> num("playerX") > TileMap.centerX(9));
        waitFor("a tile centre", () -> GameScreen.isTileCenter(num("playerX"), num("playerY")));
        hold(RIGHT, "the block", () -> num("playerX") == TileMap.centerX(11) && num("moveDir") == 2);
        // The view keeps the player 88 pixels from its left edge, half the 176-pixel width used
        // below.
        waitFor("the view to follow", () -> TileMap.getScrollX() == TileMap.centerX(11) - 88);
        down(RIGHT);
        // Three ticks with RIGHT held must not move the player into the block.
        ticks(3);
        up(RIGHT);
        assertEquals("a block stops the walk", TileMap.centerX(11), num("playerX"));

        TileMap.setTile(12, 9, 0);
        hold(RIGHT, "the wall", () -> num("playerX") == TileMap.centerX(17));
        hold(DOWN, "the bottom wall", () -> num("playerY") == TileMap.centerY(17));
        // 20*16-176 = 144 and 20*16-220 = 100 are the largest scroll offsets; walking to (17, 17)
        // pins the view at both.
        waitFor("the view to stop at the map's edge", () -> TileMap.getScrollX() == 20 * 16 - 176 && TileMap.getScrollY() == 20 * 16 - 220);

        arrange(() -> {
            // Four pixels past the centre of column 11 on row 9.
            putPlayer(11, 9, 2);
            set("playerX", TileMap.centerX(11) + 4);
        });
        press(UP);
        waitFor("a tile centre", () -> GameScreen.isTileCenter(num("playerX"), num("playerY")));
        ticks(3);
        // With UP tapped mid-tile, the player finishes the tile and stays on row 9.
        assertEquals("a turn tapped between tiles walks no further", TileMap.centerY(9), num("playerY"));
    }

    @Test
    public void test05PushingSlidesBreaksAndFusesBlocks()
    {
        toMenu();
        play();
        arrange(() -> {
            calm();
            putPlayer(9, 9, 2);
            // Tile 25 pushed right slides to the wall, and blockCount returns to 0 once it rests
            // at column 17.
            TileMap.setTile(10, 9, 25);
        });
        press(FIRE);
        waitFor("the block to settle at the wall", () -> TileMap.tileAt(17, 9) == 25 && num("blockCount") == 0);
        assertEquals(0, TileMap.tileAt(10, 9));

        arrange(() -> {
            TileMap.setTile(17, 9, 0);
            TileMap.setTile(10, 9, 26);
            // A 26 with a 29 behind it cannot slide, so FIRE breaks it: 50 points and one tool.
            TileMap.setTile(11, 9, 29);
            set("score", 0);
        });
        press(FIRE);
        assertEquals("a block that cannot move breaks", 0, TileMap.tileAt(10, 9));
        assertEquals(50, num("score"));
        assertEquals(1, num("toolCount"));
        hold(RIGHT, "the tool", () -> num("toolCount") == 0);
        // Either of the two tool values is accepted, giving 60 or 70.
        assertTrue(num("score") == 60 || num("score") == 70);

        arrange(() -> {
            putPlayer(9, 9, 2);
            TileMap.setTile(10, 9, 28);
            TileMap.setTile(10, 10, 28);
            // A 28 pushed against another 28, with a still enemy beside the second, checks both
            // the break and the stun in reach.
            putEnemy(0, 11, 10, 0, 0);
        });
        press(FIRE);
        waitFor("the bomb to break the 28 beside it", () -> TileMap.tileAt(10, 10) == 0);
        waitFor("the enemy in reach to be stunned", () -> bytes("enemyState")[0] == 5);
    }

    @Test
    public void test06CrushingTheLastEnemyClearsTheLevel()
    {
        toMenu();
        play();
        clearLevel(() -> {
            // Two of level 1's three type-0 enemies counted as spawned, so the crush queues the
            // third; crushing adds 20, taking 200 to 220.
            bytes("spawned")[0] = 2;
            set("score", 200);
        });
        assertEquals(220, num("score"));
        assertEquals(0, num("enemiesRemaining"));
        assertEquals("a replacement is queued", 3, bytes("spawned")[0]);
        // Progress counts up towards 220, and keys are ignored until it finishes.
        waitFor("the tally to count", () -> num("progress") > 0 && num("progress") < 220);
        press(SOFT_RIGHT);
        assertEquals("a key during the tally is ignored", 1, num("currentLevel"));
        waitFor("the tally to end", () -> flag("progressDone"));
        assertEquals(220, num("progress"));
        press(SOFT_RIGHT);
        assertEquals(2, num("currentLevel"));
        assertFalse(flag("levelCleared"));
        // Column 17 of row 9 is empty on the freshly loaded map, and the player is back at column
        // 9.
        assertEquals("the next map is loaded", 0, TileMap.tileAt(17, 9));
        assertEquals(TileMap.centerX(9), num("playerX"));

        arrange(() -> {
            calm();
            putEnemy(0, 13, 9, 0, 0);
            // An enemy in state 4 with its timer at 1 runs out on the next tick; as the only one
            // remaining, it also clears the level.
            bytes("enemyState")[0] = 4;
            bytes("enemyTimer")[0] = 1;
            set("enemiesRemaining", 1);
        });
        waitFor("the last enemy's carry to run out and clear the level", () -> flag("levelCleared"));
    }

    @Test
    public void test07EnemyContactCostsHealthThenTheGame()
    {
        toMenu();
        play();
        arrange(() -> {
            calm();
            putEnemy(0, 9, 9, 0, 0);
            set("playerState", 1);
            set("animFrame", 2);
            call("updatePlayer");
            set("animFlag", true);
            call("drawPlayer", Image.createImage(176, 220).getGraphics());
        });
        waitFor("a hit in the push's last frame", () -> num("health") == 4);
        // A hit stuns for more than 25 ticks, after which the still enemy hits again.
        assertEquals(2, num("playerState"));
        assertTrue(num("stunTimer") > 25);
        waitFor("the stun to wear off", () -> num("stunTimer") == 0);
        waitFor("the next hit", () -> num("health") == 3);

        lose(100);
        // The last hit sets playerState 4 and starts a tally that counts up to the score.
        assertEquals(4, num("playerState"));
        assertEquals(0, num("health"));
        waitFor("the tally to reach the score", () -> flag("progressDone"));
        assertEquals(100, num("progress"));
    }

    @Test
    public void test08HighScoresAreEnteredStoredAndReadBack() throws Exception
    {
        toMenu();
        play();
        // 300 beats 200 but not 500, so it takes rank 2 and asks for a name.
        setHiscores(500, 200, 0, 0, 0);
        lose(300);
        assertTrue(flag("nameEntryActive"));
        waitFor("the tally", () -> flag("progressDone"));
        // RIGHT and LEFT step the current letter; SOFT_LEFT moves to the next one and, after the
        // third, stores the name and opens the scoreboard.
        press(RIGHT, RIGHT);
        waitFor("C", () -> (char) get("nameChar0") == 'C');
        press(SOFT_LEFT, LEFT);
        waitFor("B", () -> (char) get("nameChar1") == 'B');
        press(SOFT_LEFT, LEFT, LEFT);
        // Two LEFTs can reach Z only by wrapping back from A.
        waitFor("Z, wrapping past A", () -> (char) get("nameChar2") == 'Z');
        press(SOFT_LEFT);
        assertEquals(SCOREBOARD, state());
        assertEquals("CBZ", ((String[]) get("hiscoreNames"))[1]);
        assertEquals(500, ints("hiscoreScores")[0]);
        assertEquals(300, ints("hiscoreScores")[1]);
        assertEquals(200, ints("hiscoreScores")[2]);

        RecordStore store = RecordStore.openRecordStore("Hiscore", false);
        // Record 2 holds rank 2: the score, an int 1, then the name.
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(2)));
        store.closeRecordStore();
        assertEquals(300, record.readInt());
        assertEquals(1, record.readInt());
        assertEquals("CBZ", record.readUTF());
        // A new GameScreen reloads the table from the store into the shared static fields, so the
        // values read after it come from the record.
        new GameScreen(midlet);
        assertEquals("CBZ", ((String[]) get("hiscoreNames"))[1]);
        assertEquals(300, ints("hiscoreScores")[1]);

        toMenu();
        play();
        // A full table of 1000s leaves 100 short, so after the tally the right soft key goes
        // straight to the menu.
        setHiscores(1000, 1000, 1000, 1000, 1000);
        lose(100);
        press(SOFT_RIGHT);
        assertEquals("a key during the tally is ignored", LEVEL_END, state());
        waitFor("the tally", () -> flag("progressDone"));
        press(SOFT_RIGHT);
        assertEquals(MAIN_MENU, state());
    }

    @Test
    public void test09LevelSelectStaysWithinTheStoredLevels()
    {
        toMenu();
        set("unlockedLevels", 3);
        set("selectedLevel", 1);
        menuItem(1);
        // LEFT at level 1 and RIGHT past level 3 both stay in range; one LEFT afterwards picks
        // level 2.
        press(SOFT_LEFT, LEFT);
        assertEquals(1, num("selectedLevel"));
        press(RIGHT, RIGHT, RIGHT);
        assertEquals(3, num("selectedLevel"));
        press(LEFT);
        play();
        assertEquals(2, num("currentLevel"));
        assertEquals(PLAYING, state());
    }

    @Test
    public void test10HelpPagesStopAtBothEnds()
    {
        toMenu();
        menuItem(2);
        // Pages count from 1; LEFT on page 1 stays there.
        press(SOFT_LEFT, LEFT);
        assertEquals(1, num("helpPage"));
        int last = num("helpPageCount");
        // One more RIGHT than the page count shows that the last page holds.
        for (int i = 0; i <= last; i++)
        {
            press(RIGHT);
        }
        assertEquals(last, num("helpPage"));
        press(LEFT);
        assertEquals(last - 1, num("helpPage"));
        press(SOFT_RIGHT);
        assertEquals(MAIN_MENU, state());
    }

    @Test
    public void test11SettingsSwitchTheSound()
    {
        toMenu();
        menuItem(4);
        // Opens settings, switches the sound and goes back.
        press(SOFT_LEFT, SOFT_LEFT, SOFT_RIGHT);
        assertFalse(flag("soundOn"));
        play();
        ticks(2);
        // With the sound off, the level runs with no music.
        assertFalse(musicPlaying());

        toMenu();
        menuItem(4);
        // Switches the sound back on for the tests that follow.
        press(SOFT_LEFT, SOFT_LEFT, SOFT_RIGHT);
        assertTrue(flag("soundOn"));
    }

    @Test
    public void test12PauseMenuRowsDoWhatTheySay()
    {
        toMenu();
        play();
        // The pause menu opens on row 0; UP wraps to row 6, and DOWN wraps back to 0, which
        // resumes.
        press(SOFT_LEFT, UP);
        assertEquals(OPTIONS, state());
        assertEquals(6, num("optionsRow"));
        press(DOWN);
        assertEquals(0, num("optionsRow"));
        press(SOFT_LEFT);
        assertEquals(PLAYING, state());

        // Rows from 1 down are help, the sound switch, scoreboard, about and main menu; coming
        // back from a screen keeps the row, so each DOWN reaches the next.
        press(SOFT_LEFT, DOWN, SOFT_LEFT);
        assertEquals(HELP, state());
        press(SOFT_RIGHT, DOWN, SOFT_LEFT);
        assertFalse(flag("soundOn"));
        press(SOFT_LEFT, DOWN, SOFT_LEFT);
        assertTrue(flag("soundOn"));
        assertEquals(SCOREBOARD, state());
        press(SOFT_RIGHT, DOWN, SOFT_LEFT);
        assertEquals(ABOUT, state());
        press(SOFT_RIGHT);
        assertEquals(OPTIONS, state());
        press(DOWN, SOFT_LEFT);
        assertEquals(MAIN_MENU, state());
    }

    @Test
    public void test13InterruptionPausesAndStarResumes()
    {
        toMenu();
        play();
        waitFor("the level music", Driver::musicPlaying);
        // pauseApp, as when the host interrupts, stops the music and shows the pause screen, which
        // ignores FIRE and resumes on STAR.
        serially(midlet::pauseApp);
        assertEquals(PAUSED, state());
        assertFalse(musicPlaying());
        press(FIRE);
        assertEquals(PAUSED, state());
        press(STAR);
        assertEquals(PLAYING, state());
        assertTrue(musicPlaying());
    }

    @Test
    public void test14ClearingLevelFifteenShowsTheEnding()
    {
        toMenu();
        set("selectedLevel", 15);
        menuItem(1);
        press(SOFT_LEFT);
        play();
        assertEquals(15, num("currentLevel"));
        // Zeroed high scores let the crush's 20 points top the table at the end.
        clearLevel(() -> setHiscores(0, 0, 0, 0, 0));
        waitFor("the tally", () -> flag("progressDone"));
        press(SOFT_RIGHT);
        assertEquals(ENDING, state());
        assertTrue(flag("endingActive"));
        // The ending text has finished once nextTextPos drops below 0.
        waitFor("the ending text", () -> num("nextTextPos") < 0);
        press(SOFT_RIGHT);
        assertFalse(flag("endingActive"));
        press(SOFT_LEFT, SOFT_LEFT, SOFT_LEFT);
        assertEquals(SCOREBOARD, state());
        assertEquals(20, ints("hiscoreScores")[0]);
    }

    @Test
    public void test15ExitFromTheMainMenuDestroysTheMidlet()
    {
        toMenu();
        // Item 6 exits; this runs last by name because later tests would find no MIDlet.
        menuItem(6);
        down(SOFT_LEFT);
        waitFor("the MIDlet to go", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
