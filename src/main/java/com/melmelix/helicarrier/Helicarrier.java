package com.melmelix.helicarrier;

import com.melmelix.MelmeLixMod;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** The helicarrier dimension and its fixed landmarks. */
public final class Helicarrier {

    private Helicarrier() { }

    /**
     * The registry name must match the dimension defined by the mod's data, or the server finds no
     * such level.
     */
    public static final ResourceKey<Level> KEY = ResourceKey.create(
            Registries.DIMENSION, MelmeLixMod.id("helicarrier"));

    /** Deck surface height. */
    public static final int DECK_Y = 160;

    /** Sea level. */
    public static final int SEA_Y = 62;

    /** Fall rescue line. */
    public static final int FALL_RESCUE_Y = 100;

    /** Helipad spot on the deck. */
    public static final Vec3 HELI_PAD = new Vec3(-118.5, DECK_Y, 0.5);
    /** Where an arrival is put on deck. */
    public static final Vec3 ARRIVAL = new Vec3(-112.5, DECK_Y, 5.5);
    /**
     * A yaw of -90 faces the +x direction, toward the bridge at the high-x end of the hull.
     */
    public static final float ARRIVAL_YAW = -90f; // face the bridge

    /** Where the bridge call puts players. */
    public static final Vec3 BRIDGE_SPOT = new Vec3(108.5, 150, 0.5);
    public static final float BRIDGE_YAW = -90f; // face out over the prow

    /** The director's post on the bridge. */
    public static final Vec3 DIRECTOR_POST = new Vec3(116.5, 150, 0.5);

    /** True in the helicarrier dimension. */
    public static boolean isLevel(Level level) {
        return level != null && level.dimension().equals(KEY);
    }

    /**
     * Same test as the Level overload, for callers holding only a dimension key; a null key gives
     * false.
     */
    public static boolean isLevel(ResourceKey<Level> key) {
        return KEY.equals(key);
    }
}
