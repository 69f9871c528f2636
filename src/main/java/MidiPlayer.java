/*
 * Wraps one MMAPI Player that plays a MIDI resource from the classpath and prefetches it before
 * each start.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class MidiPlayer {

    private Player player;
    private static long timeoutMillis = 1000;
    private long position;

    /**
     * A path without a leading slash is resolved relative to this class's package.
     */
    public MidiPlayer(String resourcePath) throws IOException, MediaException {
        player = Manager.createPlayer(getClass().getResourceAsStream(resourcePath),
                "audio/midi");
    }

    public void close() {
        player.close();
    }

    public void play() throws MediaException {
        // Prefetching first acquires the audio resources, so start can begin playback with less
        // delay.
        prefetch();
        player.start();
    }

    public void prefetch() throws MediaException {
        player.prefetch();
    }
}
