/*
 * Plays a MIDI resource named "/<name>.mid" through a single MMAPI Player created in the
 * constructor. Each play method moves the player from unrealized to realized to prefetched before
 * starting, so prepare is optional and only does that work ahead of time. Exceptions are printed
 * and swallowed, never passed to the caller.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer {
    public static final int FORMAT_MIDI = 1;
    private Player player = null;
    private String resourceName = null;

    public SoundPlayer(String filename, int format) {
        resourceName = filename;
        load(resourceName);
    }

    public SoundPlayer(String filename) {
        resourceName = filename;
        load(resourceName);
    }

    private void load(String filename) {
        try {
            // If creation fails, player stays null. prepare, play, playLooped and close then hit a
            // NullPointerException that their catch prints, while release and stop skip the null.
            player = Manager.createPlayer(
                getClass().getResourceAsStream("/" + filename + ".mid"),
                "audio/midi");
        } catch (Exception e) {
            System.out.println("create Player " + filename);
        }
    }

    public void setVolume(int volume) {
    }

    public void prepare() {
        try {
            if (player.getState() == Player.UNREALIZED) {
                player.realize();
            }
            if (player.getState() == Player.REALIZED) {
                player.prefetch();
            }
        } catch (Exception e) {
            System.out.println(e + " init Player " + resourceName);
        }
    }

    public void play() {
        try {
            if (player.getState() == Player.UNREALIZED) {
                player.realize();
            }
            if (player.getState() == Player.REALIZED) {
                player.prefetch();
            }
            if (player.getState() == Player.PREFETCHED) {
                // A loop count of -1 makes the player repeat until it is stopped.
                player.setLoopCount(-1);
                player.start();
            }
        } catch (Exception e) {
            System.out.println(e + " play Player " + resourceName);
        }
    }

    public boolean playLooped(int count) {
        try {
            if (player.getState() == Player.UNREALIZED) {
                player.realize();
            }
            if (player.getState() == Player.REALIZED) {
                player.prefetch();
            }
            // Returns false when the player is not prefetched at this point, for example when it
            // is already started, so a sound that is still playing is not restarted.
            if (player.getState() == Player.PREFETCHED) {
                // Rewinds first so each call plays from the beginning.
                player.setMediaTime(0);
                player.setLoopCount(count);
                player.start();
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            System.out.println(e + " play Player " + resourceName);
            return false;
        }
    }

    public void close() {
        try {
            // After close the player cannot be started again, and load only runs from the
            // constructors, so this object cannot reload it.
            player.close();
        } catch (Exception e) {
            System.out.println(e + " close Player " + resourceName);
        }
    }

    public void release() {
        if (player != null) {
            try {
                // Deallocating a prefetched player returns it to REALIZED, so a later play can
                // prefetch it again.
                if (player.getState() == Player.PREFETCHED) {
                    player.deallocate();
                }
                if (player.getState() == Player.REALIZED) {
                    player.deallocate();
                }
            } catch (Exception e) {
                System.out.println(e + " free Player " + resourceName);
            }
        }
    }

    public void stop() {
        if (player != null) {
            try {
                if (player.getState() == Player.STARTED) {
                    // Rewinding after stop makes the next start begin at the beginning.
                    player.stop();
                    player.setMediaTime(0);
                }
            } catch (Exception e) {
                System.out.println(" stop Player " + resourceName);
            }
        }
    }
}
