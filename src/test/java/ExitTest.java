/*
 * Plays a level, opens the pause menu, wraps UP to its last row and presses the left soft key,
 * then waits for the emulator to drop the MIDlet.
 */
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit from the pause menu, in a JVM of its own (the pom forks one a class), since it destroys
 * the MIDlet.
 */
public class ExitTest extends Driver
{
    @Test
    public void exitFromThePauseMenuDestroysTheMidlet()
    {
        start();
        toMenu();
        play();
        press(SOFT_LEFT, UP);
        down(SOFT_LEFT);
        waitFor("the MIDlet to go", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
