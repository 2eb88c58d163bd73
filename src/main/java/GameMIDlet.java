/*
 * Starts the game by creating one full-screen GameScreen on the first startApp and showing it, and
 * later starts reuse that screen. Pausing calls the screen's hideNotify, and quit drops the screen
 * before telling the platform the MIDlet is destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    private Display display = null;
    private GameScreen gameView;

    public GameMIDlet() {
        display = Display.getDisplay(this);
    }

    public void startApp() {
        showGame();
    }

    public void pauseApp() {
        if (gameView != null) {
            gameView.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
    }

    public void quit() {
        // Release the game view reference so GC can collect it
        gameView = null;
        System.gc();
        destroyApp(false);
        notifyDestroyed();
    }

    public void showGame() {
        if (gameView == null) {
            try {
                gameView = new GameScreen(this);
                gameView.setFullScreenMode(true);
            } catch (Exception e) {
                System.out.println(e);
            }
        }
        // If construction failed, gameView is still null at this point.
        display.setCurrent(gameView);
    }
}
