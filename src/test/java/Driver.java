/*
 * Gives the tests one headless MicroEmulator run of GameMIDlet and a small set of moves for
 * playing it. start boots the emulator once and keeps the MIDlet and its GameScreen in static
 * fields. Every key then goes through serially, which runs keyPressed or keyReleased on the
 * display's event thread and blocks until it has run. Reflection helpers read and write
 * GameScreen's private static fields and call its private methods by name, and waitFor polls any
 * such read until it holds. arrange pauses play before a setup writes fields, so positions built
 * by calm, putPlayer and putEnemy never land in the middle of a tick.
 */
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real GameMIDlet in MicroEmulator with no window, once a JVM, and drives its
 * GameScreen through its own keyPressed and keyReleased. GameScreen keeps its state in static
 * fields, which the tests read, and set only to arrange a position before a job runs.
 */
class Driver
{
    /**
     * Key codes handed straight to keyPressed and keyReleased, as the host would deliver them.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int STAR = 42;

    /**
     * Values of GameScreen's screenState, compared against state().
     */
    static final int LOGO = 0;
    static final int LOADING = 1;
    static final int MAIN_MENU = 2;
    static final int PLAYING = 3;
    static final int HELP = 4;
    static final int SETTINGS = 5;
    static final int ABOUT = 6;
    static final int OPTIONS = 7;
    static final int SCOREBOARD = 8;
    static final int STORY = 11;
    static final int ENDING = 12;
    static final int LEVEL_END = 13;
    static final int LEVEL_SELECT = 14;
    static final int PAUSED = 20;

    /**
     * Set once by start and shared by every test in the JVM; a null screen means the emulator has
     * not been booted yet.
     */
    static GameMIDlet midlet;
    static GameScreen screen;

    static void start()
    {
        // Makes start idempotent, so each test class's setup can call it and only the first call
        // boots the emulator.
        if (screen == null)
        {
            // Boots the emulator with no window on GameMIDlet; the casts below need the MIDlet to
            // be the same GameMIDlet and GameScreen classes this code refers to.
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
            midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
            // The current screen appears only once the MIDlet has started, so it is polled for
            // rather than read at once.
            waitFor("the game screen", () -> Display.getDisplay(midlet).getCurrent() != null);
            screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
        }
    }

    static void waitFor(String what, BooleanSupplier condition)
    {
        // Polls every 2 ms for up to 15 seconds; fail throws an AssertionError, which ends the
        // loop and the test with the description.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > deadline)
            {
                fail("timed out waiting for " + what);
            }
            try
            {
                Thread.sleep(2);
            }
            catch (InterruptedException e)
            {
                // An interrupt is rethrown unchecked so callers need no throws clause.
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the call on the display's event thread, as the host delivers keys, between paints. */
    static void serially(Runnable call)
    {
        // A one-element array because the lambda cannot assign a captured local; setting it in
        // finally releases the wait even when the call throws.
        boolean[] done = {false};
        Display.getDisplay(midlet).callSerially(() -> {
            try
            {
                call.run();
            }
            finally
            {
                done[0] = true;
            }
        });
        waitFor("the event thread", () -> done[0]);
    }

    static void down(int key)
    {
        serially(() -> screen.keyPressed(key));
    }

    static void up(int key)
    {
        serially(() -> screen.keyReleased(key));
    }

    /**
     * Each key is released before the next is pressed, so press(UP, UP) is two separate taps.
     */
    static void press(int... keys)
    {
        for (int key : keys)
        {
            down(key);
            up(key);
        }
    }

    /** Holds the key down over as many 50 ms ticks as it takes for the condition to hold. */
    static void hold(int key, String what, BooleanSupplier until)
    {
        // The key stays down across as many game ticks as the condition needs, so held movement
        // keeps going until it is released.
        down(key);
        waitFor(what, until);
        up(key);
    }

    /** Waits for the game's tick to run n times. */
    static void ticks(int n)
    {
        for (int i = 0; i < n; i++)
        {
            // Counts a tick each time animFlag changes value, so n ticks means n observed changes.
            boolean before = flag("animFlag");
            waitFor("a tick", () -> flag("animFlag") != before);
        }
    }

    static Field field(Class<?> owner, String name)
    {
        try
        {
            // getDeclaredField finds only fields declared in the class itself, not inherited ones;
            // a wrong name fails the test.
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        }
        catch (NoSuchFieldException e)
        {
            throw new AssertionError(e);
        }
    }

    static Object get(String name)
    {
        try
        {
            // Field.get ignores the instance for static fields, which is where GameScreen keeps
            // its state.
            return field(GameScreen.class, name).get(screen);
        }
        catch (IllegalAccessException e)
        {
            throw new AssertionError(e);
        }
    }

    static int num(String name)
    {
        return ((Number) get(name)).intValue();
    }

    static boolean flag(String name)
    {
        return (Boolean) get(name);
    }

    static void set(String name, Object value)
    {
        try
        {
            Field f = field(GameScreen.class, name);
            // Field.set will not narrow an Integer into a byte field, so byte fields take setByte;
            // set("facing", 2) therefore works with a plain int.
            if (f.getType() == byte.class)
            {
                f.setByte(screen, ((Number) value).byteValue());
            }
            else
            {
                f.set(screen, value);
            }
        }
        catch (IllegalAccessException e)
        {
            throw new AssertionError(e);
        }
    }

    static int[] ints(String name)
    {
        return (int[]) get(name);
    }

    static byte[] bytes(String name)
    {
        return (byte[]) get(name);
    }

    static int state()
    {
        return num("screenState");
    }

    /** Calls GameScreen's own method of that name, private or not. */
    static Object call(String name, Object... args)
    {
        // Matches on name and argument count only, taking the first match; invoke unboxes the
        // boxed arguments, and any failure, including an exception thrown inside the method,
        // becomes an AssertionError.
        for (Method m : GameScreen.class.getDeclaredMethods())
        {
            if (m.getName().equals(name) && m.getParameterCount() == args.length)
            {
                try
                {
                    m.setAccessible(true);
                    return m.invoke(screen, args);
                }
                catch (Exception e)
                {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    static boolean musicPlaying()
    {
        try
        {
            // The first entry of sounds is taken as the music; it counts as playing only while its
            // private Player is in the STARTED state.
            SoundPlayer music = ((SoundPlayer[]) get("sounds"))[0];
            return ((Player) field(SoundPlayer.class, "player").get(music)).getState() == Player.STARTED;
        }
        catch (IllegalAccessException e)
        {
            throw new AssertionError(e);
        }
    }

    /** Leaves the logo with a key once it allows one, or any other screen as the game's own menu item does. */
    static void toMenu()
    {
        // The logo ignores keys until the cover has loaded and the last logo frame shows, so the
        // key waits for both.
        if (state() == LOGO)
        {
            waitFor("the welcome image", () -> flag("coverLoaded") && num("logoFrame") == num("logoFrameMax"));
            press(FIRE);
        }
        else if (state() != MAIN_MENU)
        {
            // Runs the game's own return on the event thread, as a key would be.
            serially(() -> call("returnToMainMenu"));
        }
        menuItem(0);
    }

    static void menuItem(int index)
    {
        // Six UPs reach item 0 from any of the seven items 0 to 6, since UP at the top stays at 0;
        // each DOWN then moves one item.
        press(UP, UP, UP, UP, UP, UP);
        for (int i = 0; i < index; i++)
        {
            press(DOWN);
        }
    }

    /** Starts the highlighted menu item's game and plays past the story, if it shows. */
    static void play()
    {
        // The story shows only on a first run; its SOFT_LEFT goes on to play.
        press(SOFT_LEFT);
        waitFor("play or the story", () -> state() == PLAYING || state() == STORY);
        if (state() == STORY)
        {
            press(SOFT_LEFT);
        }
    }

    /**
     * Opens the pause menu, where no tick runs, waits for the tick in progress to end, sets up a
     * position and continues play.
     */
    static void arrange(Runnable setUp)
    {
        // The pause menu opens on its resume row, so the second SOFT_LEFT below resumes play.
        press(SOFT_LEFT);
        Thread game = (Thread) get("gameThread");
        // TIMED_WAITING means the game thread is sleeping between ticks, so the setup cannot race
        // a tick that was still running when the menu opened.
        waitFor("the tick to end", () -> game.getState() == Thread.State.TIMED_WAITING);
        setUp.run();
        press(SOFT_LEFT);
    }

    /** No enemy on the map, every hole idle and every type's quota used. */
    static void calm()
    {
        // spawnCounts holds level 1 at index 0. Writing each type's quota into spawned leaves no
        // enemy to queue, and since get returns the game's own arrays, these writes take effect
        // directly.
        byte[] quota = ((byte[][]) get("spawnCounts"))[num("currentLevel") - 1];
        byte[][] holeFrame = (byte[][]) get("holeFrame");
        byte[][] holeQueue = (byte[][]) get("holeQueue");
        for (int type = 0; type < 6; type++)
        {
            bytes("spawned")[type] = quota[type];
            Arrays.fill(holeFrame[type], (byte) 0);
            Arrays.fill(holeQueue[type], (byte) 0);
        }
        set("enemyCount", 0);
    }

    /**
     * Clearing moveDir and queuedDir stops any walk that was under way when the position changes.
     */
    static void putPlayer(int col, int row, int facing)
    {
        set("playerX", TileMap.centerX(col));
        set("playerY", TileMap.centerY(row));
        set("facing", facing);
        set("moveDir", -1);
        set("queuedDir", -1);
    }

    /** A walking enemy at a tile centre, heading dir at speed pixels a tick. */
    static void putEnemy(int type, int col, int row, int dir, int speed)
    {
        // Appends after the existing enemies and raises enemyCount only once the slot is filled.
        int i = num("enemyCount");
        ints("enemyX")[i] = TileMap.centerX(col);
        ints("enemyY")[i] = TileMap.centerY(row);
        bytes("enemyType")[i] = (byte) type;
        bytes("enemyState")[i] = 1;
        bytes("enemyFrame")[i] = 0;
        bytes("enemyDir")[i] = (byte) dir;
        bytes("enemySpeed")[i] = (byte) speed;
        bytes("enemyTimer")[i] = 50;
        bytes("enemyCarrier")[i] = -1;
        ints("enemyAttackTimer")[i] = 20;
        set("enemyCount", i + 1);
    }

    static void setHiscores(int... scores)
    {
        // Needs at least five scores; every name is reset to N/A so a newly entered name stands
        // out.
        for (int i = 0; i < 5; i++)
        {
            ints("hiscoreScores")[i] = scores[i];
            ((String[]) get("hiscoreNames"))[i] = "N/A";
        }
    }

    /**
     * Pushes a 25 from the start tile into the level's last enemy, a type 0 walking towards it,
     * and waits for the level to clear.
     */
    static void clearLevel(Runnable more)
    {
        // The block at column 10 lies between the player at column 9 and the enemy at column 13,
        // which walks towards it; with one enemy remaining, crushing it clears the level. more
        // runs last, still paused, to add to the setup.
        arrange(() -> {
            calm();
            putPlayer(9, 9, 2);
            TileMap.setTile(10, 9, 25);
            putEnemy(0, 13, 9, 1, 2);
            set("enemiesRemaining", 1);
            more.run();
        });
        // FIRE pushes the block the player faces.
        press(FIRE);
        waitFor("the level to clear", () -> flag("levelCleared"));
    }

    /** An enemy stands still on the player, whose last health it takes once the stun is over. */
    static void lose(int score)
    {
        arrange(() -> {
            calm();
            // Speed 0 keeps the enemy on the player's tile, so it hits as soon as any stun ends;
            // with health 1 that hit ends the game.
            putEnemy(0, TileMap.pixelToColumn(num("playerX")), TileMap.pixelToRow(num("playerY")), 0, 0);
            set("health", 1);
            set("score", score);
        });
        waitFor("game over", () -> state() == LEVEL_END);
    }
}
