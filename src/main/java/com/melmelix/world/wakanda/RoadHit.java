package com.melmelix.world.wakanda;

/** The nearest road to a column and the distance to it. */
public record RoadHit(Road road, double dist, int y, boolean bridge, double dirX, double dirZ) {
    /**
     * On road within half the width, boundary included. For example, width 5 covers a distance of
     * up to 2.5.
     */
    public boolean onRoad() { return dist <= road.width() * 0.5; }
}
