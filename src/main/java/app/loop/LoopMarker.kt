package app.loop

/**
 * Marker interface.
 */
public interface LoopMarker
