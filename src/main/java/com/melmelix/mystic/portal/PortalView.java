package com.melmelix.mystic.portal;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The shape and state of one side of a gate, as needed by something that only looks at it.
 */
public interface PortalView {

    /** The gate's centre, in world space. */
    Vec3 portalCentre();

    /** Which way the gate turned around its vertical axis (Minecraft degrees). */
    float portalYaw();

    /** The aperture, blocks. */
    float portalWidth();

    /**
     * The aperture's vertical size, blocks.
     */
    float portalHeight();

    /** Ticks the gate has existed. */
    int portalAge();

    /** The gate's whole designed life, in ticks. */
    int portalLife();

    /** Opening progress in ticks, capped at {@link #OPEN_TICKS}. */
    int portalOpening();

    /** Ticks since closing began; -1 while it is still open. */
    int portalClosing();

    /** A per-gate seed value. */
    long portalSeed();

    /** Where the far side goes. */
    net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> portalDestDim();

    /** The far side's position. */
    Vec3 portalDestPos();

    /**
     * The facing given on arrival, Minecraft degrees.
     */
    float portalDestYaw();

    /**
     * True on the far-side gate of a pair.
     */
    boolean portalIsExit();

    /**
     * Entity id of the owner, or -1 when unset; network ids are not kept across reloads.
     */
    int portalOwnerId();

    /** Ticks the gate takes to open, and to close. */
    int OPEN_TICKS = 16;
    /**
     * Closing takes 14 ticks and is timed separately from opening.
     */
    int CLOSE_TICKS = 14;
}
