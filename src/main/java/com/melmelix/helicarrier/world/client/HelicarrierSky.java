package com.melmelix.helicarrier.world.client;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.world.phys.Vec3;

/**
 * The hub world's sky: the open daylight sky of the overworld, with the cloud deck well
 * below the carrier's hull (which spans y 94 to 206), so the ship reads as flying above it.
 */
public class HelicarrierSky extends DimensionSpecialEffects {

    /** Cloud deck height, under the keel. */
    private static final float CLOUDS = 72.0f;

    public HelicarrierSky() {
        // The normal sky with sun, moon and stars; no ground below, so the horizon stays sky.
        super(CLOUDS, false, SkyType.NORMAL, false, false);
    }

    @Override
    public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness) {
        // The overworld's fog: darkened with the daylight.
        return fogColor.multiply(brightness * 0.94F + 0.06F, brightness * 0.94F + 0.06F, brightness * 0.91F + 0.09F);
    }

    @Override
    public boolean isFoggyAt(int x, int y) {
        return false;
    }
}
