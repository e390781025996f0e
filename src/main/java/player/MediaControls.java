package player;

import android.media.MediaPlayer;

/**
 * The controls of a real MediaPlayer that the player service asks for by feature.
 */
public class MediaControls {
    private final MediaPlayer player;

    public MediaControls(final MediaPlayer player) {
        this.player = player;
    }

    public boolean supportsFeature(final PlayerFeature feature) {
        return feature == PlayerFeature.SEEK_TO;
    }

    public void seekTo(final int millis) {
        player.seekTo(millis);
    }
}
