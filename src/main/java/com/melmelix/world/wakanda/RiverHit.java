package com.melmelix.world.wakanda;

/**
 * The nearest river channel to a column: its distance, half width, water
 * level, bed height and flow direction.
 */
public record RiverHit(
        String id, double dist, double halfWidth, int level, int bedY,
        double dirX, double dirZ) {
    /**
     * The boundary counts as in the channel.
     */
    public boolean inChannel() { return dist <= halfWidth; }
}
