package com.melmelix.setpiece;

/**
 * Entities store the kind by ordinal, so new constants belong at the end; reordering or removing
 * any remaps saved vehicles.
 */
public enum SetVehicleKind {
    HUB_JET(2.6f, 2.6f, new double[][]{{0.0, 2.1, 1.6}}),                       // pilot
    HUB_HELI(2.4f, 2.6f, new double[][]{
            {0.6, 1.1, 0.4}, {-0.6, 1.1, 0.4}, {0.6, 1.1, -0.6}, {-0.6, 1.1, -0.6}}),
    /**
     * An empty seat array means no one can board this kind.
     */
    HUB_VTOL(3.0f, 3.0f, new double[0][]),
    HUB_STRIKE(3.0f, 2.6f, new double[0][]),
    ESCORT_CAR(2.6f, 1.8f, new double[][]{
            {0.45, 0.40, 0.20}, {-0.45, 0.40, 0.20}, {0.45, 0.40, -0.80}, {-0.45, 0.40, -0.80}}),
    TRANSPORT_PLANE(5.0f, 4.0f, new double[][]{   // four rows of two
            {0.6, 1.0, 1.0}, {-0.6, 1.0, 1.0}, {0.6, 1.0, -0.5}, {-0.6, 1.0, -0.5},
            {0.6, 1.0, -2.0}, {-0.6, 1.0, -2.0}, {0.6, 1.0, -3.5}, {-0.6, 1.0, -3.5}}),
    ALLIED_TANK(3.0f, 2.6f, new double[0][]),
    ALLIED_FIGHTER(2.6f, 2.2f, new double[0][]),
    ARMY_TRUCK(2.6f, 2.5f, new double[0][]),
    HYDRA_JET(2.6f, 2.2f, new double[][]{{0.0, 1.0, 0.5}}),  // pilot
    BOMBER(6.0f, 6.0f, new double[0][]),
    CITY_SEDAN(2.0f, 1.8f, new double[0][]),
    CITY_TAXI(2.0f, 1.8f, new double[0][]),
    CITY_VAN(2.2f, 2.5f, new double[0][]),
    STRETCHER(1.0f, 1.0f, new double[][]{{0.0, 0.72, -0.95}}),
    GAMMA_CELL(2.4f, 3.4f, new double[0][]);

    /** Hitbox size. */
    public final float width;
    /**
     * Hitbox height in blocks; both sizes replace the registered 2x2 once the kind is applied.
     */
    public final float height;

    /**
     * Seat attachment points in body-local space: {@code x} to the
     * body's right, {@code y} above the entity's origin, {@code z} toward
     * the nose. The attachment math turns them with the body's yaw.
     */
    public final double[][] seats;

    SetVehicleKind(float width, float height, double[][] seats) {
        this.width = width;
        this.height = height;
        this.seats = seats;
    }

    /** Reach in blocks; also widens the render distance. */
    public float reach() {
        // A new constant needs a case here; the switch expression has no default, so it will not
        // compile without one.
        return switch (this) {
            case HUB_JET -> 7f;  case HUB_HELI -> 7f;  case HUB_VTOL -> 8f;  case HUB_STRIKE -> 5f;
            case ESCORT_CAR -> 5f;  case ALLIED_TANK -> 5f;  case ARMY_TRUCK -> 5f;
            case TRANSPORT_PLANE -> 16f;  case ALLIED_FIGHTER -> 7f;
            case HYDRA_JET -> 7f;  case BOMBER -> 48f;  case CITY_SEDAN -> 3.5f;  case CITY_TAXI -> 3.5f;
            case CITY_VAN -> 3.5f;  case STRETCHER -> 1.5f;  case GAMMA_CELL -> 10f;
        };
    }

    /** Whether players and mobs collide with it at all. */
    public boolean solid() {
        // Only these three kinds block movement; every other kind can still be clicked but not
        // collided with.
        return this == HUB_JET || this == HUB_VTOL || this == HUB_STRIKE;
    }
}
