/*
 * Supplies the client-side sky, fog, lightmap tint and ambient snow of the Flashback level, chosen
 * per area. area() finds the area from the camera position through FlashbackLayout and falls back
 * to the synced FlashbackState.area index. The hooks pass that area into per-area tables indexed
 * by enum ordinal, except HF_STORY, whose palette and fog come from StorySky. renderSky paints an
 * opaque dome, then area-specific stars, discs or skylines, then an optional cloud deck and speed
 * streaks, and restores render state at the end. The static event handlers override terrain fog
 * distance and colour and spawn snowflakes, each only while the level is a Flashback level.
 */
package com.melmelix.flashback.client;

import com.melmelix.client.LowPerf;
import com.melmelix.client.MeshDraw;
import com.melmelix.client.SkyDraw;
import com.melmelix.flashback.Flashback;
import com.melmelix.flashback.FlashbackLayout;
import com.melmelix.flashback.FlashbackState;
import com.melmelix.flashback.hellfire.client.ArenaSkyline;
import com.melmelix.flashback.hellfire.story.client.StorySky;
import com.melmelix.siege.client.SiegeSky;
import com.melmelix.watcher.client.WatcherSky;
import com.melmelix.world.realm.RealmNoise;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Every table here is indexed by Area.ordinal(), so its rows must follow the enum order; an
 * ordinal past the last of the sixteen rows throws ArrayIndexOutOfBoundsException.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public class FlashbackSky extends DimensionSpecialEffects {
    // Per area: the three sky dome colours; [0] doubles as the fog colour
    private static final float[][][] COLOURS = {
            {{0.78f, 0.80f, 0.82f}, {0.52f, 0.66f, 0.84f}, {0.62f, 0.62f, 0.62f}},
            {{0.93f, 0.86f, 0.72f}, {0.46f, 0.64f, 0.88f}, {0.80f, 0.70f, 0.55f}},
            {{0.66f, 0.69f, 0.72f}, {0.50f, 0.54f, 0.60f}, {0.40f, 0.44f, 0.46f}},
            {{0.20f, 0.24f, 0.36f}, {0.04f, 0.06f, 0.14f}, {0.12f, 0.14f, 0.20f}},
            {{0.70f, 0.82f, 0.96f}, {0.16f, 0.34f, 0.72f}, {0.86f, 0.89f, 0.93f}},
            {{0.70f, 0.82f, 0.96f}, {0.16f, 0.34f, 0.72f}, {0.86f, 0.89f, 0.93f}},
            {{0.72f, 0.76f, 0.80f}, {0.48f, 0.55f, 0.64f}, {0.55f, 0.60f, 0.64f}},
            {{0.74f, 0.78f, 0.84f}, {0.42f, 0.52f, 0.66f}, {0.60f, 0.64f, 0.70f}},
            {{0.93f, 0.62f, 0.44f}, {0.10f, 0.14f, 0.32f}, {0.16f, 0.15f, 0.20f}},
            {{0.10f, 0.10f, 0.12f}, {0.04f, 0.04f, 0.06f}, {0.06f, 0.06f, 0.07f}},
            {{0.07f, 0.08f, 0.14f}, {0.01f, 0.01f, 0.04f}, {0.04f, 0.04f, 0.06f}},
            {{0.07f, 0.08f, 0.14f}, {0.01f, 0.01f, 0.04f}, {0.04f, 0.04f, 0.06f}},
            {{0.62f, 0.30f, 0.16f}, {0.07f, 0.06f, 0.13f}, {0.20f, 0.10f, 0.08f}},
            {{0.34f, 0.27f, 0.58f}, {0.06f, 0.04f, 0.20f}, {0.16f, 0.12f, 0.32f}},
            {{0.16f, 0.10f, 0.34f}, {0.02f, 0.01f, 0.08f}, {0.05f, 0.03f, 0.14f}},
            {{0.42f, 0.36f, 0.31f}, {0.17f, 0.15f, 0.15f}, {0.22f, 0.19f, 0.17f}},
    };

    // Near..far fog distances per area.
    private static final float[][] FOG = {
            {40f, 230f}, {60f, 300f}, {14f, 150f}, {10f, 120f}, {120f, 520f}, {120f, 520f},
            {6f, 110f}, {30f, 260f}, {60f, 330f}, {40f, 120f}, {80f, 300f}, {40f, 200f},
            {40f, 230f}, {24f, 150f}, {60f, 260f}, {24f, 210f}
    };

    // Cloud deck altitude per area (NaN = no deck). The deck follows the camera in X/Z and
    // scrolls by the shared FlashbackState cloud speed.
    private static final float[] DECK_Y = {Float.NaN, Float.NaN, Float.NaN, Float.NaN,
            150f, 100f, 150f, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN};
    /**
     * The fixed seed builds one star field at class load, and every area that draws stars reuses
     * it, so it never changes between frames.
     */
    private static final float[][] STARS = SkyDraw.randomStars(RandomSource.create(1943L), 220, 0.15F);

    /**
     * A NaN cloud level makes vanilla skip its own cloud layer; the only clouds come from the deck
     * drawn in renderSky.
     */
    public FlashbackSky() {
        super(Float.NaN, true, SkyType.NONE, false, false);
    }

    /** The area at the camera, or the synced area when there is no camera or no area there. */
    static FlashbackLayout.Area area() {
        final var mc = Minecraft.getInstance();
        final var all = FlashbackLayout.Area.values();
        // Before the renderer or camera exists, the synced index is used; the bounds check turns
        // an out-of-range index, such as -1, into BROOKLYN.
        if (mc.gameRenderer == null || mc.gameRenderer.getMainCamera() == null) {
            final var i = FlashbackState.area;
            return i >= 0 && i < all.length ? all[i] : FlashbackLayout.Area.BROOKLYN;
        }
        final var c = mc.gameRenderer.getMainCamera().getPosition();
        // Flooring before the cast maps a coordinate such as -0.5 to block -1; a plain cast would
        // truncate it to 0.
        FlashbackLayout.Area a = FlashbackLayout.areaAt((int) Math.floor(c.x), (int) Math.floor(c.z));
        if (a != null) return a;
        final var i = FlashbackState.area;
        return i >= 0 && i < all.length ? all[i] : FlashbackLayout.Area.BROOKLYN;
    }

    @Override
    public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness) {
        // The brightness argument is ignored, so the fog colour is the first dome colour at every
        // time of day.
        final var area = area();
        float[] h = colours(area)[0];
        return new Vec3(h[0], h[1], h[2]);
    }

    /** The sky colours of `area`; HF_STORY takes its palette from StorySky. */
    static float[][] colours(FlashbackLayout.Area area) {
        // HF_STORY's row in COLOURS is never read, because its palette always comes from StorySky.
        if (area == FlashbackLayout.Area.HF_STORY)
            return StorySky.colours();
        return COLOURS[area.ordinal()];
    }

    @Override
    public boolean isFoggyAt(int cameraBlockX, int cameraBlockZ) {
        // Returning false keeps vanilla's thick-fog path off; fog distances are set in onFog
        // instead.
        return false;
    }

    @Override
    public float[] getSunriseColor(float timeOfDay, float partialTicks) {
        // Null means no sunrise or sunset glow band is drawn.
        return null;
    }

    @Override
    public void adjustLightmapColors(ClientLevel level, float partialTicks, float skyDarken, float blockLightRedFlicker,
                                     float skyLight, int pixelX, int pixelY, Vector3f colors) {
        final var area = area();
        // pixelY is the sky-light level 0 to 15, so s runs from 0 to 1; pixelX is the block-light
        // level.
        float s = pixelY / 15f;
        // Areas with no branch here leave the lightmap colour unchanged.
        if (area == FlashbackLayout.Area.FORTRESS) {
            // Cold tint, skylight dimmed
            float k = 0.55f * s;
            // At full sky light k is 0.55, so a red of 1.0 becomes 1.0 × 0.45 × 0.92 + 0.02 ≈
            // 0.434, while blue keeps more (1 − 0.385) for the cold tint.
            colors.set(colors.x * (1f - k) * 0.92f + 0.02f, colors.y * (1f - k) * 0.95f + 0.03f,
                    colors.z * (1f - k * 0.7f) + 0.04f);
        } else if (area == FlashbackLayout.Area.CRASH) {
            // Just a whisper bluer
            colors.set(colors.x * 0.94f, colors.y * 0.97f, Math.min(1f, colors.z * 1.03f));
        } else if (area == FlashbackLayout.Area.WAKE) {
            // Overcast: skylight dimmed towards grey-blue
            float k = 0.42f * s;
            colors.set(colors.x * (1f - k * 0.8f) + 0.02f, colors.y * (1f - k) * 0.97f + 0.01f,
                    colors.z * (1f - k * 0.85f) + 0.03f);
        } else if (area == FlashbackLayout.Area.WATCHER_REALM || area == FlashbackLayout.Area.DEAD_EARTH) {
            WatcherSky.lightmap(area == FlashbackLayout.Area.DEAD_EARTH, pixelX, pixelY, colors);
        } else if (area == FlashbackLayout.Area.WAKANDA_SIEGE || area == FlashbackLayout.Area.ANCESTRAL) {
            SiegeSky.lightmap(area == FlashbackLayout.Area.ANCESTRAL, pixelX, pixelY, colors);
        } else if (area == FlashbackLayout.Area.HF_STORY) {
            StorySky.lightmap(pixelX, pixelY, colors);
        } else if (area == FlashbackLayout.Area.ARENA) {
            // Airless: skylight falls to near-black unless block light is present
            float upShade = 1f - pixelX / 15f;
            // With full sky light and no block light, lit is 1 and red 1.0 drops to 0.14 + 0.015 =
            // 0.155; at block light 15, lit is 0 and only the small offsets are added.
            final var lit = s * upShade;
            colors.set(colors.x * (1f - 0.86f * lit) + 0.015f,
                    colors.y * (1f - 0.86f * lit) + 0.02f, colors.z * (1f - 0.86f * lit * 0.8f) + 0.045f);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean renderSky(ClientLevel level, int ticks, float partialTick, Matrix4f modelViewMatrix, Camera camera,
                             Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
        final var area = area();
        float[][] c = colours(area);
        PoseStack pose = new PoseStack();
        // m carries only the passed view matrix, so all sky geometry below is given in
        // camera-relative coordinates.
        pose.mulPose(modelViewMatrix);
        Matrix4f m = pose.last().pose();
        boolean low = LowPerf.on();
        // Depth writes are off so the sky never hides terrain drawn afterwards, and culling is off
        // so the dome's inner faces show.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.disableBlend(); // the dome paints opaque
        SkyDraw.dome(m, c[0], c[1], c[2]);
        // Blending is switched on only after the opaque dome, so the stars, discs, clouds and
        // streaks layered over it can be translucent.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Areas not named in a case fall to default and get a sun disc.
        switch (area) {
            case FORTRESS -> SkyDraw.stars(m, STARS, 0.75f);
            case TONSBERG, CRASH -> { /* dome only */ }
            case WAKE -> SkyDraw.stars(m, STARS, 0.30f);
            case ARENA -> {
                SkyDraw.stars(m, STARS, 0.55f);
                // The skyline helpers take the raw matrices and the camera position rather than m.
                ArenaSkyline.draw(modelViewMatrix, projectionMatrix, camera.getPosition());
            }
            case WATCHER_REALM, DEAD_EARTH ->
                    WatcherSky.sky(m, STARS, area == FlashbackLayout.Area.DEAD_EARTH, level.getGameTime() + partialTick);
            case WAKANDA_SIEGE, ANCESTRAL ->
                    SiegeSky.sky(m, STARS, area == FlashbackLayout.Area.ANCESTRAL, level.getGameTime() + partialTick);
            case HF_STORY -> {
                StorySky.sky(m, STARS);
                StorySky.skyline(modelViewMatrix, projectionMatrix, camera.getPosition());
            }
            default -> { // a single sun disc, larger over BASE
                final var down = SkyDraw.dir(0.9f, area == FlashbackLayout.Area.BASE ? 1.15f : 0.95f);
                // The disc sits 96 units out along the given direction, with radius 6 over BASE
                // and 4.5 elsewhere.
                SkyDraw.disc(m, down.mul(96f), area == FlashbackLayout.Area.BASE ? 6f : 4.5f, new float[]{1f, 0.98f, 0.92f});
            }
        }

        float deckY = DECK_Y[area.ordinal()];
        // The cloud deck, drifting by the shared state clock. Two offset layers break the
        // pattern up; low-performance mode draws one coarser deck.
        if (!Float.isNaN(deckY)) {
            float scroll = FlashbackState.cloudScroll;
            // The modulo keeps t bounded, wrapping every 2,400,000 ticks, so the scroll product
            // never grows without limit.
            double t = (level.getGameTime() % 2_400_000L) + partialTick;
            double travel = scroll * t;
            double drift = t * 0.02;
            double camY = camera.getPosition().y;
            // A positive rel means the deck is above the camera, and the pane is drawn at that
            // relative height.
            double rel = deckY - camY; // deck height relative to the camera
            // The main layer is 40 by 40 cells of 45 units, or 20 by 20 cells of 90 units in
            // low-performance mode, both over the same 1800-unit square.
            deck(m, rel, travel + drift, 0.0, low ? 20 : 40, 0.92f, 5521L, camera.getPosition());
            if (!low) {
                // The second layer sits 18 units lower, moves faster, is shifted 37 units in x,
                // uses another seed and is fainter, so its pattern does not line up with the
                // first.
                deck(m, rel - 18.0, travel * 1.6 + drift * 1.3, 37.0, 28, 0.55f, 1117L, camera.getPosition());
                if (scroll > 0.2f && area != FlashbackLayout.Area.CRASH) streaks(m, t, scroll);
            }
        }

        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        // Returning true tells vanilla to skip its own sky.
        return true; // vanilla sky rendering is skipped
    }

    /**
     * One deck pane centred on the camera column. The noise keys on world x/z plus the
     * scroll, so the texture moves relative to the terrain; the pane fades out towards its rim.
     */
    private static void deck(Matrix4f m, double rel, double scroll, double offset, int cells, float maxAlpha,
                             long seed, Vec3 cam) {
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        var buf = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        float half = 900f;
        // With half at 900 and 40 cells, each cell is 1800 / 40 = 45 units wide.
        float cw = half * 2f / cells;
        // Darker when the deck is seen from below
        float shade = rel > 0.0 ? 0.82f : 1.0f;
        for (int ix = 0; ix < cells; ix++)
            for (int iz = 0; iz < cells; iz++) {
                float px = -half + ix * cw, pz = -half + iz * cw;
                // The four corners go in a consistent winding to form one QUADS quad; shared
                // corners are recomputed for each cell.
                corner(buf, m, px, rel, pz, scroll, offset, half, maxAlpha, seed, shade, cam);
                corner(buf, m, px + cw, rel, pz, scroll, offset, half, maxAlpha, seed, shade, cam);
                corner(buf, m, px + cw, rel, pz + cw, scroll, offset, half, maxAlpha, seed, shade, cam);
                corner(buf, m, px, rel, pz + cw, scroll, offset, half, maxAlpha, seed, shade, cam);
            }
        MeshDraw.draw(buf);
    }

    private static void corner(BufferBuilder buf, Matrix4f m, float lx, double rel, float lz,
                               double scroll, double offset, float half, float maxAlpha, long seed, float shade, Vec3 cam) {
        // Camera x and z cancel out, so the noise is fixed to the world. A feature at noise x N
        // shows at world x N − scroll, so the pattern slides towards −x as the scroll grows.
        double wx = cam.x + lx + scroll + offset, wz = cam.z + lz;
        double v = RealmNoise.fbm(wx * 0.006, wz * 0.006, 1.0, 4, seed);
        // Noise below 0.30 is fully clear, and from about 0.717 (0.30 + 1/2.4) it is fully solid.
        double mass = Mth.clamp((v - 0.30) * 2.4, 0.0, 1.0);
        double rr = Math.sqrt(lx * lx + lz * lz) / half;
        // rr is the distance from the camera column as a fraction of 900. Alpha stays full out to
        // rr ≈ 0.545, about 491 units, and reaches zero at the pane's edge; the pane corners, at
        // rr up to about 1.41, clamp to zero.
        double fade = Mth.clamp((1.0 - rr) * 2.2, 0.0, 1.0);
        // For noise in 0 to 1, brightness runs from 0.86 to 1.0 times shade; blue gets a 2% lift
        // capped at 1.
        float lit = (float) (0.86 + 0.14 * v) * shade;
        buf.addVertex(m, lx, (float) rel, lz).setColor(lit, lit, Math.min(1f, lit * 1.02f), (float) (mass * fade * maxAlpha));
    }

    /** Thin streaks moving past with the cloud scroll to show the speed. */
    private static void streaks(Matrix4f m, double t, float scroll) {
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        var buf = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        // Reseeding with 77 on every call and drawing in the same order gives each of the 26
        // streaks the same y, z, speed and alpha on every frame, so only x moves.
        RandomSource r = RandomSource.create(77L);
        float len = 6f + scroll * 3f;
        for (int i = 0; i < 26; i++) {
            float y = (r.nextFloat() - 0.5f) * 30f;
            float z = (r.nextFloat() - 0.5f) * 60f;
            float speed = 1.5f + r.nextFloat();
            float span = 160f;
            // Both terms are non-negative, so the remainder lies in [0, 160) and x in (−80, 80];
            // as t grows each streak moves towards −x and wraps back to +80.
            float x = (float) (span * 0.5 - ((t * scroll * speed) + r.nextFloat() * span) % span);
            float a = 0.10f + 0.10f * r.nextFloat();
            // The start vertices have alpha 0 and the +len end has alpha a, so each 0.08-unit-tall
            // streak fades out along its length.
            buf.addVertex(m, x, y, z).setColor(1f, 1f, 1f, 0f);
            buf.addVertex(m, x + len, y, z).setColor(1f, 1f, 1f, a);
            buf.addVertex(m, x + len, y + 0.08f, z).setColor(1f, 1f, 1f, a);
            buf.addVertex(m, x, y + 0.08f, z).setColor(1f, 1f, 1f, 0f);
        }
        MeshDraw.draw(buf);
    }

    @SubscribeEvent
    public static void onFog(ViewportEvent.RenderFog event) {
        final var level = Minecraft.getInstance().level;
        // Only terrain fog with no fluid in the camera is changed, so water, lava and sky fog stay
        // vanilla.
        if (level == null || !Flashback.isLevel(level) || event.getMode() != FogRenderer.FogMode.FOG_TERRAIN || event.getType() != FogType.NONE) return;
        final var fa = area(); final var f = fa == FlashbackLayout.Area.HF_STORY ? StorySky.fog() : FOG[fa.ordinal()];
        // Fog never reaches past vanilla's far plane, and near is at most half of far: a {120,
        // 520} row with a 192 far plane gives far 192 and near 96.
        float far = Math.min(event.getFarPlaneDistance(), f[1]);
        event.setNearPlaneDistance(Math.min(f[0], far * 0.5f));
        event.setFarPlaneDistance(far);
        // NeoForge applies changed fog distances only when this event is cancelled.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        final var level = Minecraft.getInstance().level;
        // This writes the same colour as getBrightnessDependentFogColor over vanilla's computed
        // fog colour, but only when no fluid is in the camera.
        if (level != null && Flashback.isLevel(level) && event.getCamera().getFluidInCamera() == FogType.NONE) {
            final var fa = area();
            float[] h = colours(fa)[0];
            event.setRed(h[0]);
            event.setGreen(h[1]);
            event.setBlue(h[2]);
        }
    }

    // Light snowfall around the player in FORTRESS and TRAIN, only where the sky is visible.
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        final var mc = Minecraft.getInstance();
        final var level = mc.level;
        // area() is called only when both the level and the player exist.
        final var area = level != null && mc.player != null ? area() : null;
        if (level == null || mc.player == null || mc.isPaused() || !Flashback.isLevel(level)
                || (area != FlashbackLayout.Area.FORTRESS && area != FlashbackLayout.Area.TRAIN)) return;
        var r = level.getRandom();
        // The base count is 6 in TRAIN and 8 in FORTRESS, passed through LowPerf.particles.
        int n = LowPerf.particles(area == FlashbackLayout.Area.TRAIN ? 6 : 8);
        var p = mc.player.position();
        var at = new BlockPos.MutableBlockPos();
        for (int i = 0; i < n; i++) {
            // Flakes start in a 32-block square centred on the player, 6 to 16 blocks above the
            // player's feet.
            double x = p.x + (r.nextDouble() - 0.5) * 32;
            double z = p.z + (r.nextDouble() - 0.5) * 32;
            double y = p.y + 6 + r.nextDouble() * 10;
            // The canSeeSky check keeps snow from spawning under roofs. Velocities give a slight
            // sideways drift of up to ±0.02 and a fall of 0.06 to 0.11 per tick.
            if (level.canSeeSky(at.set(x, y, z)))
                level.addParticle(ParticleTypes.SNOWFLAKE, x, y, z, (r.nextDouble() - 0.5) * 0.04, -0.06 - r.nextDouble() * 0.05, (r.nextDouble() - 0.5) * 0.04);
        }
    }
}
