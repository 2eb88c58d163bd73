/*
 * Checks single rules directly, mostly by calling TileMap and GameScreen's private methods through
 * Driver while level 1 is in play. The class setup boots its own MIDlet and plays into level 1.
 * These tests have no fixed order, so those that change shared state go through arrange or put
 * level 1 back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules and error paths the jobs rest on, in a MIDlet of its own with level 1 loaded.
 */
public class RulesTest extends Driver
{
    @BeforeClass
    public static void launch()
    {
        start();
        toMenu();
        play();
    }

    @Test
    public void tilesUpTo30AndTheMapEdgeBlockAndTouchingBoxesDoNotHit()
    {
        // Tile 30 blocks, the start marker 31 does not, and a point off the map counts as blocked.
        TileMap.setTile(10, 9, 30);
        assertEquals(1, TileMap.isBlocked(TileMap.centerX(10), TileMap.centerY(9)));
        assertEquals("the start marker, 31, does not block", 0, TileMap.isBlocked(TileMap.centerX(9), TileMap.centerY(9)));
        assertEquals("off the map blocks", 1, TileMap.isBlocked(-1, TileMap.centerY(9)));
        // At offset 16 the boxes do not overlap, and at offset 15 they do.
        assertFalse((Boolean) call("overlaps", 0, 0, 8, 8, 16, 0, 8, 8));
        assertTrue((Boolean) call("overlaps", 0, 0, 8, 8, 15, 0, 8, 8));
    }

    @Test
    public void replacementsWaitForABusyHoleAndStopAtTheQuota()
    {
        // The live queue row for type 0, read again after the setup.
        byte[] queue = ((byte[][]) get("holeQueue"))[0];
        arrange(() -> {
            calm();
            bytes("spawned")[0] = 1;
            ((byte[][]) get("holeFrame"))[0][0] = 5;
            // Two calls raise spawned from 1 to the quota of 3 and wait behind the busy hole; the
            // third adds nothing.
            call("queueSpawn", 0);
            call("queueSpawn", 0);
            call("queueSpawn", 0);
            assertEquals("level 1 has 3 of type 0", 3, bytes("spawned")[0]);
            assertEquals(2, queue[0]);
        });
        waitFor("the queued enemies to surface", () -> num("enemyCount") == 3 && queue[0] == 0);
    }

    @Test
    public void hiscoresKeepRankAndABrokenStoreIsRebuilt() throws Exception
    {
        setHiscores(500, 300, 300, 100, 0);
        // The tie goes above the existing 300s, and the 0 drops off the end.
        call("insertHiscore", 300, 2, "TIE");
        assertArrayEquals(new int[] {500, 300, 300, 300, 100}, ints("hiscoreScores"));
        assertEquals("an equal score goes above", "TIE", ((String[]) get("hiscoreNames"))[1]);
        assertFalse("only a higher score qualifies", (Boolean) call("isHiscore", 100));
        // Pads to the given width, and gives all nines when the number does not fit.
        assertEquals("000042", call("padNumber", 42, 6));
        assertEquals("999", call("padNumber", 1234, 3));

        RecordStore store = RecordStore.openRecordStore("Hiscore", false);
        // A one-byte record 1 cannot be read: the first load deletes the store, and the second
        // writes a fresh one of five records with N/A names.
        store.setRecord(1, new byte[] {1}, 0, 1);
        store.closeRecordStore();
        call("loadHiscores");
        String[] stores = RecordStore.listRecordStores();
        assertFalse(stores != null && Arrays.asList(stores).contains("Hiscore"));
        call("loadHiscores");
        store = RecordStore.openRecordStore("Hiscore", false);
        assertEquals(5, store.getNumRecords());
        store.closeRecordStore();
        assertEquals("N/A", ((String[]) get("hiscoreNames"))[0]);
    }

    @Test
    public void soundPlayerStartsOnceAndFailsSoftlyWithoutItsTrack()
    {
        SoundPlayer pass = new SoundPlayer("pass");
        // playLooped returns true only when it starts playback, and false when already playing or
        // when the track cannot be loaded.
        assertTrue(pass.playLooped(1));
        assertFalse("a started player is not restarted", pass.playLooped(1));
        pass.stop();
        assertTrue(pass.playLooped(1));
        pass.close();
        assertFalse(new SoundPlayer("missing").playLooped(1));
    }

    @Test
    public void aMissingLevelMapFailsNamingIt() throws Exception
    {
        TileMap map = (TileMap) get("levelMap");
        try
        {
            // The NullPointerException carries the path of the missing map; finally reloads level
            // 1 for the other tests.
            map.loadLevel(99, 1);
            fail();
        }
        catch (NullPointerException e)
        {
            assertEquals("/data/level99.map", e.getMessage());
        }
        finally
        {
            map.loadLevel(1, 1);
        }
    }
}
