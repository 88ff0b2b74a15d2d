/*
 * Supplies Fort Kolkata's client sky, fog, lightmap and weather, and picks one owner for them each
 * frame. The Mischief, Jotun and mock Asgard skies take over when active, checked in that order,
 * except that the terrain-fog handler tests the mock Asgard sky before Jotun. Otherwise
 * `facility()` picks between the Facility's flat dark look and the city twilight. The city
 * twilight is blended from `OgClient` rain and lightning-flash levels. The two static event
 * handlers change fog distance and colour only in the Kolkata level while the camera is not in a
 * fluid.
 */
package com.melmelix.kolkata.client;

import com.melmelix.client.SkyDraw;
import com.melmelix.kolkata.Kolkata;
import com.melmelix.mischief.client.MischiefSky;
import com.melmelix.pointbreak.client.MockAsgardSky;
import com.melmelix.pointbreak.jotun.client.JotunSky;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Fort Kolkata's skies. Stock stages are disabled; the Mischief, Jotun and
 * mock Asgard skies take over when active, otherwise either the city twilight
 * (star dome, darkened by rain and lit by lightning flashes) or the Facility's
 * flat dark dome is drawn.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public class KolkataSky extends DimensionSpecialEffects {
    /** City twilight colours: horizon, zenith and below. */
    private static final float[] CITY_HORIZON = {0.30f, 0.22f, 0.15f};
    private static final float[] CITY_ZENITH = {0.03f, 0.07f, 0.10f};
    private static final float[] CITY_BELOW = {0.10f, 0.08f, 0.07f};
    /** The Facility's single dark colour. */
    private static final float[] FAC = {0.020f, 0.040f, 0.035f};
    /**
     * A fixed seed gives the same star layout on every launch, built once when the class loads.
     */
    private static final float[][] STARS = SkyDraw.randomStars(RandomSource.create(1969L), 90, 0.35f);
    /** Storm tints blended in with the rain, and the lightning-flash tint. */
    private static final float[] STORM_HORIZON = {0.20f, 0.17f, 0.16f};
    private static final float[] STORM_ZENITH = {0.05f, 0.06f, 0.08f};
    private static final float[] FLASH_SKY = {0.62f, 0.60f, 0.78f};

    /**
     * Interpolates each channel linearly with t clamped to 0..1, so t = 1.5 yields b exactly.
     * Example: a = 0.30, b = 0.20, t = 0.4 gives 0.30 + (-0.10)(0.4) = 0.26. It returns a new
     * array, so the shared colour constants are never written.
     */
    private static float[] mix(final float[] a, final float[] b, float t) {
        t = Mth.clamp(t, 0.0f, 1.0f);
        return new float[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t};
    }

    public KolkataSky() {
        // A NaN cloud height suppresses vanilla clouds and `SkyType.NONE` turns off the stock sky,
        // so `renderSky` below draws everything. The remaining flags give a ground, no
        // forced-bright lightmap and no constant ambient light.
        super(Float.NaN, true, SkyType.NONE, false, false);
    }

    /**
     * Returns false, meaning the city look, while the game renderer or its main camera is still
     * null. Otherwise the Facility test depends only on the camera's x coordinate.
     */
    static boolean facility() {
        final Minecraft mc = Minecraft.getInstance();
        return mc.gameRenderer != null && mc.gameRenderer.getMainCamera() != null && Kolkata.facility(mc.gameRenderer.getMainCamera().getPosition().x);
    }

    @Override
    public Vec3 getBrightnessDependentFogColor(final Vec3 fogColor, final float brightness) {
        // Ignores the incoming colour and brightness, so fog keeps the active sky's fixed horizon
        // tint at any time of day. This chain must stay in step with the one in `onFogColor`.
        final float[] h = MischiefSky.active() ? MischiefSky.HORIZON
                : JotunSky.active() ? JotunSky.FOG
                : MockAsgardSky.active() ? MockAsgardSky.FOG
                : facility() ? FAC : CITY_HORIZON;
        return new Vec3(h[0], h[1], h[2]);
    }

    @Override
    public boolean isFoggyAt(final int x, final int y) {
        // No column counts as thick-fog; fog distances are set in `onFog` instead.
        return false;
    }

    @Override
    public float[] getSunriseColor(final float timeOfDay, final float partialTicks) {
        // A null sunrise colour means no sunrise or sunset glow band is drawn.
        return null;
    }

    @Override
    public void adjustLightmapColors(final ClientLevel level, final float partialTicks, final float skyDarken, final float blockLightRedFlicker, final float skyLight, final int pixelX, final int pixelY, final Vector3f colors) {
        // Lightmap cells run 0..15 on each axis, so `block` and `sky` scale them to 0..1; for
        // example, pixelX 15 gives 1.0.
        final float block = pixelX / 15.0f;
        final float sky = pixelY / 15.0f;
        // Each of the three overriding skies writes the whole lightmap cell and returns, so none
        // of the Kolkata tints below are stacked on top.
        if (MischiefSky.active()) {
            MischiefSky.light(blockLightRedFlicker, pixelX, pixelY, colors);
            return;
        }
        if (JotunSky.active()) {
            JotunSky.light(pixelX, pixelY, colors);
            return;
        }
        if (MockAsgardSky.active()) {
            MockAsgardSky.light(blockLightRedFlicker, pixelX, pixelY, colors);
            return;
        }
        if (facility()) {
            colors.set(colors.x * 0.80f, colors.y * 0.95f, colors.z * 0.90f);
            // Without goggles, only block light keeps the Facility visible.
            if (GogglesClient.darkUnaided()) {
                // Scales quadratically from 0.25 at no block light to 1.0 at full. Example: block
                // 0.5 gives 0.25 + 0.75 × 0.25 = 0.4375.
                final float k = 0.25f + 0.75f * Math.max(block, 0.0f) * Math.max(block, 0.0f);
                colors.set(colors.x * k, colors.y * k, colors.z * k);
            }
            return;
        }
        // Block light reads warmer, less so under open sky.
        final float warm = block * (1.0f - 0.5f * sky);
        colors.set(
                Math.min(1.0f, colors.x * (1.0f + 0.10f * warm) + 0.010f),
                colors.y * (1.0f - 0.020f * warm) + 0.015f,
                colors.z * (1.0f - 0.22f * warm) + 0.025f);
        // Lightning flashes wash the light toward white, most strongly under open sky.
        final float flash = OgClient.flash(partialTicks);
        if (flash > 0.0f) {
            // At full flash, k is 0.80 under open sky and 0.18 with no sky light. Each channel is
            // then pulled that fraction of the way toward a bluish white (0.86, 0.86, 1.0).
            final float k = flash * (0.18f + 0.62f * sky);
            colors.set(
                    Mth.lerp(k, colors.x, 0.86f),
                    Mth.lerp(k, colors.y, 0.86f),
                    Mth.lerp(k, colors.z, 1.0f));
        }
    }

    /**
     * Mischief and Jotun keep the stock weather; the mock Asgard sky and the
     * Facility get none; the city gets the monsoon rain.
     */
    @Override
    public boolean renderSnowAndRain(final ClientLevel level, final int ticks, final float partialTick, final LightTexture lightTexture, final double camX, final double camY, final double camZ) {
        // Returning false lets vanilla draw its own weather. Returning true means the weather was
        // handled here, so the mock Asgard branch and the Facility both end up with no rain at
        // all.
        if (MischiefSky.active()) return false;
        if (JotunSky.active()) return false;
        if (MockAsgardSky.active()) return true;
        if (!facility()) MonsoonRain.render(level, ticks, partialTick, lightTexture, camX, camY, camZ);
        return true;
    }

    @Override
    public boolean tickRain(final ClientLevel level, final int ticks, final Camera camera) {
        // Uses the same branching as `renderSnowAndRain`, so splashes and rain sounds stop exactly
        // where the streaks do.
        if (MischiefSky.active()) return false;
        if (JotunSky.active()) return false;
        if (MockAsgardSky.active()) return true;
        if (!facility()) MonsoonRain.tick(level, ticks, camera);
        return true;
    }

    @Override
    public boolean renderSky(final ClientLevel level, final int ticks, final float partialTick, final Matrix4f modelViewMatrix, final Camera camera, final Matrix4f projectionMatrix, final boolean isFoggy, final Runnable setupFog) {
        // Every branch returns true, so the vanilla sky is never drawn in this dimension.
        if (MischiefSky.active()) {
            MischiefSky.render(modelViewMatrix, projectionMatrix, camera, ticks + partialTick);
            return true;
        }
        if (JotunSky.active()) {
            JotunSky.render(modelViewMatrix, ticks + partialTick);
            return true;
        }
        if (MockAsgardSky.active()) {
            MockAsgardSky.render(modelViewMatrix);
            return true;
        }
        final PoseStack pose = new PoseStack();
        pose.mulPose(modelViewMatrix);
        final Matrix4f m = pose.last().pose();
        // Depth writes stay off so the dome never hides terrain, and culling is off so the inside
        // faces show. Any new branch must leave the state that the restore at the end expects.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.disableBlend();
        if (facility()) {
            SkyDraw.dome(m, FAC, FAC, FAC);
        } else {
            final float wet = OgClient.rain(partialTick);
            final float flash = OgClient.flash(partialTick);
            // Rain moves both colours up to 80% toward the storm tint, then a flash moves the
            // horizon up to 70% toward the flash tint but the zenith only 45%. Example, full rain
            // and no flash: horizon (0.30, 0.22, 0.15) becomes (0.22, 0.18, 0.158).
            final float[] hz = mix(mix(CITY_HORIZON, STORM_HORIZON, wet * 0.8f), FLASH_SKY, flash * 0.7f);
            final float[] zn = mix(mix(CITY_ZENITH, STORM_ZENITH, wet * 0.8f), FLASH_SKY, flash * 0.45f);
            SkyDraw.dome(m, hz, zn, CITY_BELOW);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // Stars fade out as the rain sets in.
            SkyDraw.stars(m, STARS, 0.35f * (1.0f - Math.min(1.0f, OgClient.rain(partialTick) * 1.4f)));
            RenderSystem.disableBlend();
        }
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        return true;
    }

    @SubscribeEvent
    public static void onFog(final ViewportEvent.RenderFog event) {
        final ClientLevel level = Minecraft.getInstance().level;
        // Only terrain fog with the camera in air is changed; any other mode, fluid or level
        // leaves the event untouched.
        if (level != null && Kolkata.isLevel(level) && event.getMode() == FogRenderer.FogMode.FOG_TERRAIN && event.getType() == FogType.NONE) {
            if (MischiefSky.active()) {
                event.setNearPlaneDistance(MischiefSky.fogNear(event.getFarPlaneDistance()));
                event.setFarPlaneDistance(MischiefSky.fogFar(event.getFarPlaneDistance()));
                // The event must be cancelled for the new near and far distances to take effect.
                event.setCanceled(true);
                return;
            }
            // This check comes before the Jotun one, so when both are active the fog stays stock
            // while the sky, light and fog colour follow Jotun.
            if (MockAsgardSky.active()) {
                // Stock fog.
                return;
            }
            if (JotunSky.active()) {
                final float far = JotunSky.fogFar(event.getFarPlaneDistance());
                event.setNearPlaneDistance(JotunSky.fogNear(far));
                event.setFarPlaneDistance(far);
                event.setCanceled(true);
                return;
            }
            final boolean fac = facility();
            // Short fog in the Facility; in the city the rain pulls the fog in.
            final float far = Math.min(event.getFarPlaneDistance(), fac ? 34.0f : 150.0f - 80.0f * OgClient.rain(1.0f));
            // City near distance is 30% of far capped at 24, so it is 24 whenever far ≥ 80. At far
            // 70 it is 21.
            event.setNearPlaneDistance(fac ? 2.0f : Math.min(24.0f, far * 0.3f));
            event.setFarPlaneDistance(far);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onFogColor(final ViewportEvent.ComputeFogColor event) {
        final ClientLevel level = Minecraft.getInstance().level;
        if (level != null && Kolkata.isLevel(level) && event.getCamera().getFluidInCamera() == FogType.NONE) {
            final float[] h = MischiefSky.active() ? MischiefSky.HORIZON
                    : JotunSky.active() ? JotunSky.FOG
                    : MockAsgardSky.active() ? MockAsgardSky.FOG
                    : facility() ? FAC : CITY_HORIZON;
            event.setRed(h[0]);
            event.setGreen(h[1]);
            event.setBlue(h[2]);
        }
    }
}
