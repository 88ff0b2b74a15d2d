package com.melmelix.latveria.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Earth-828's sky and light: the overworld's sky and clouds, under a cold green-grey cast. The
 * fog darkens with the daylight like the overworld's, and the lightmap leans a little towards
 * the green of Doom's banners unless the tint is switched off
 * ({@code -Dmelmelix.doomstadt.tint=false}).
 */
public class Earth828Effects extends DimensionSpecialEffects {

    /** The cast: a cold green-grey the fog and light are pulled towards. */
    private static final float[] CAST = {0.78F, 0.88F, 0.80F};
    /** How far the lightmap leans towards the cast. */
    private static final float TINT_SHARE = 0.18F;

    public Earth828Effects() {
        // Clouds at 192 like the overworld, a normal sky with its sun, moon and stars.
        super(192.0F, true, SkyType.NORMAL, false, false);
    }

    @Override
    public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness) {
        // As the overworld: darker by night, never quite black; then the cast.
        float k = brightness * 0.94F + 0.06F;
        return new Vec3(fogColor.x * k * CAST[0], fogColor.y * k * CAST[1], fogColor.z * k * CAST[2]);
    }

    @Override
    public boolean isFoggyAt(int x, int z) {
        return false;
    }

    @Override
    public void adjustLightmapColors(ClientLevel level, float partialTicks, float skyDarken,
                                     float blockLightRedFlicker, float skyLight, int pixelX, int pixelY,
                                     Vector3f colors) {
        if (!Earth828Client.TINT) return;
        colors.set(Mth.lerp(TINT_SHARE, colors.x, colors.x * CAST[0]),
                Mth.lerp(TINT_SHARE, colors.y, colors.y * CAST[1]),
                Mth.lerp(TINT_SHARE, colors.z, colors.z * CAST[2]));
    }
}
