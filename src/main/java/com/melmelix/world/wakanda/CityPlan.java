package com.melmelix.world.wakanda;

import java.util.List;

/**
 * The oval of Birnin Zana: fixed centre and semi-axes, district centres,
 * and the gates through the city wall.
 */
public final class CityPlan {

    /** Semi-axes of the oval, both ways from {@link #CX}/{@link #CZ}. */
    public static final int RX = 1400, RZ = 1000;

    /**
     * The city is centred on the world origin.
     */
    public static final int CX = 0, CZ = 0;

    /** Centres of the royal and trade districts. */
    public static final int ROYAL_X = CX - 650, ROYAL_Z = CZ - 80;
    public static final int TRADE_X = CX + 650, TRADE_Z = CZ - 120;

    /** One gate through the city wall, and the id of the road through it. */
    public record Gate(String id, int x, int z, int y, String roadId) {}

    private final List<Gate> gates;

    /**
     * The gate list is copied and unmodifiable, so later changes to the caller's list do not reach
     * the plan.
     */
    CityPlan(List<Gate> gates) { this.gates = List.copyOf(gates); }

    /** Normalised ellipse distance: <1 inside, >1 outside. */
    public static double normOf(double wx, double wz) {
        // Each axis is scaled by its own semi-axis. A point 1400 blocks east, or 1000 blocks north
        // or south, gives exactly 1.0.
        double dx = (wx - CX) / RX;
        double dz = (wz - CZ) / RZ;
        return Math.sqrt(dx * dx + dz * dz);
    }

    // Instance accessors for the fixed plan constants.
    public int cx() { return CX; }
    public int cz() { return CZ; }
    public int rx() { return RX; }
    public int rz() { return RZ; }

    public int royalX() { return ROYAL_X; }
    public int royalZ() { return ROYAL_Z; }

    public int tradeX() { return TRADE_X; }

    public int tradeZ() { return TRADE_Z; }

    public double norm(double wx, double wz) { return normOf(wx, wz); }

    /** Does this column's centre lie inside the city oval? */
    public boolean contains(int wx, int wz) { return norm(wx + 0.5, wz + 0.5) <= 1.0; }

    public List<Gate> gates() { return gates; }

    public Gate gate(String id) {
        // Returns the first gate with a matching id, or null when none matches.
        for (Gate g : gates) if (g.id().equals(id)) return g;
        return null;
    }

}
