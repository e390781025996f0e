package player;

/**
 * SKELETON: the playback issue fills this in.
 */
public class MediaControls {
    public boolean supportsFeature(final PlayerFeature feature) { throw new UnsupportedOperationException("TODO"); }
    public void seekTo(final int millis) { throw new UnsupportedOperationException("TODO"); }
}
