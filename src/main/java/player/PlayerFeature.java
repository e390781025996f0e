package player;

/**
 * What a player may or may not be able to do.
 */
public enum PlayerFeature {
    SEEK_TO
}
