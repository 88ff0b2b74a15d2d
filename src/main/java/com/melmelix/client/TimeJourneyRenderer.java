/*
 * Draws a scripted time-travel sequence on the client after the level each frame, covering the
 * view with either a streaking tunnel or one of four era scenes picked from the journey clock.
 * onStage reads total time and the current piece from TimeJourneyClient and sets the shared
 * per-frame state: the scaled matrix M, the anchor yaw and the drift offset. It then hands off to
 * one scene method, and that state must be set before any vertex helper runs, since each vertex
 * goes through M and each placement goes through the yaw and drift. Layout tables are filled once
 * from a fixed-seed generator, so every run shows the same scene. Scenes change blend, depth and
 * cull state piecemeal, and a single finally block puts it all back.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The whole time journey, drawn in one pass after the level. Each piece of the
 * journey is either a tunnel between eras or one of four eras (world's end,
 * atomic, Cretaceous, black hole), all built from procedural geometry and a
 * few textures.
 *
 * <p>Scenes are laid out in a frame anchored to the journey's starting yaw
 * ({@link TimeJourneyClient#yaw0()}); {@link #ax}/{@link #az} turn a frame
 * angle and distance into a position, shifted by the slow backward drift
 * {@code dx/dz}.
 *
 * <p>Under {@link LowPerf} the scenes thin out: fewer beams, rocks, trees,
 * ferns, stars and tunnel streaks, and fewer animated details.
 *
 * <p>All timing state lives in {@link TimeJourneyClient}; the sky dome comes
 * from the shared {@link SkyDraw}.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class TimeJourneyRenderer {

    /**
     * The era textures share this directory and are built through MelmeLixMod.id; the glow and
     * disc textures further down use a separate misc path.
     */
    private static final String DIR = "textures/environment/time_journey/";
    private static final ResourceLocation MOLTEN = MelmeLixMod.id(DIR + "molten.png");
    private static final ResourceLocation ASH = MelmeLixMod.id(DIR + "ash.png");
    private static final ResourceLocation JUNGLE = MelmeLixMod.id(DIR + "jungle.png");
    private static final ResourceLocation SKYLINE = MelmeLixMod.id(DIR + "skyline.png");
    private static final ResourceLocation MUSHROOM = MelmeLixMod.id(DIR + "mushroom.png");
    private static final ResourceLocation CONIFER = MelmeLixMod.id(DIR + "conifer.png");
    private static final ResourceLocation FERN = MelmeLixMod.id(DIR + "fern.png");
    private static final ResourceLocation SAUROPOD = MelmeLixMod.id(DIR + "sauropod.png");
    private static final ResourceLocation REX = MelmeLixMod.id(DIR + "rex.png");
    private static final ResourceLocation HADROSAUR = MelmeLixMod.id(DIR + "hadrosaur.png");
    private static final ResourceLocation ASTEROID = MelmeLixMod.id(DIR + "asteroid.png");
    private static final ResourceLocation GLOW = MelmeLixMod.id("textures/misc/soft_glow.png");
    private static final ResourceLocation DISK = MelmeLixMod.id("textures/misc/black_hole_disk.png");

    /** Ground height, and the backward drift per second of an era. */
    private static final float G = -2.8F;
    /**
     * DRIFT is in scene units per second of era time, before SHRINK is applied; after 50 s the
     * frame has moved 5 units.
     */
    private static final float DRIFT = 0.1F;
    /** Scale applied to the whole scene. */
    private static final float SHRINK = 0.55F;

    // ---- authored layouts (fixed seeds) ----------

    /** Atomic strikes: (era-local start time, frame angle, distance). */
    static final float[][] STRIKES = {
            {4, 0.20F, 84}, {18, -0.95F, 80}, {32, 1.15F, 88},
            {44, 2.70F, 82}, {56, -2.20F, 86}, {70, 0.55F, 90}};
    /** Time a payload takes to fall before it detonates. */
    static final int FALL = 14;
    /** Time the asteroid appears in the Cretaceous sky. */
    static final int ROCK_FROM = 8;
    /** Time the asteroid hits. */
    static final int ROCK_HIT = 74;
    /** Frame angle of the impact site. */
    private static final float ROCK_ANGLE = 0.30F;

    // ---- per-frame state ------------------------------

    private static Matrix4f M;
    /**
     * Anchor yaw in radians, refreshed each frame from TimeJourneyClient.yaw0(). ax/az, the black
     * hole's basis and the Cretaceous sky directions all add it.
     */
    private static float yawRad;
    /**
     * Drift offset added by ax/az, the ground, the lava, the crust and the city ring. It is
     * non-zero only around the era scene call and is zeroed before waves and the overlay tunnel,
     * so those stay centred on the viewer.
     */
    private static float dx, dz;

    /**
     * Rows are filled once by the static initializer and only read afterwards; the trailing
     * comments give the meaning of each column.
     */
    private static final float[][] BEAMS = new float[70][];      // ang, dist, delay, len, width
    private static final float[][] BLASTS = new float[12][];     // start time, ang, dist, maxR
    private static final float[][] ROCKS = new float[40][];      // ang, dist, delay, size, rise speed, spin offset
    private static final float[][] TREES = new float[80][];      // ang, dist, height
    private static final float[][] FERNS = new float[50][];      // ang, dist, size
    /** Animals: kind (0 sauropod, 1 rex, 2 hadrosaur), angle, distance, height, speed. */
    private static final float[][] BEASTS = new float[10][];
    /**
     * The first three columns always form a unit direction, because the initializer normalizes
     * them.
     */
    private static final float[][] STARS = new float[700][];     // dir xyz, brightness, size
    private static final float[][] INFALL = new float[36][];     // phase, radius factor, speed, width
    /**
     * The colour column holds an index into STREAK_COLS stored as a float; tunnel casts it back to
     * int.
     */
    private static final float[][] STREAKS = new float[320][];   // angle, radius, phase, length, colour
    private static final float[][] STREAK_COLS = {
            {0.35F, 1.0F, 0.5F}, {1.0F, 0.82F, 0.3F}, {0.55F, 0.75F, 1.0F},
            {0.9F, 0.95F, 1.0F}, {0.3F, 0.9F, 0.8F}};

    static {
        // Every table below draws from this one generator in sequence. Changing the length or fill
        // order of an earlier table therefore reshuffles every table after it, even though their
        // own code is untouched.
        Random r = new Random(6620L);
        // BEAMS rows: angle anywhere around, distance 14..94, start delay 0..70 s, length 50..160,
        // width 0.5..2.1.
        for (int i = 0; i < BEAMS.length; i++) BEAMS[i] = new float[]{
                r.nextFloat() * Mth.TWO_PI, 14 + r.nextFloat() * 80, r.nextFloat() * 70,
                50 + r.nextFloat() * 110, 0.5F + r.nextFloat() * 1.6F};
        // Blast i starts in [6+8i, 10+8i), so the twelve eruptions are staggered through the era;
        // the last starts between 94 and 98 s. Distance is 55..90 and the maximum radius 8..18.
        for (int i = 0; i < BLASTS.length; i++) BLASTS[i] = new float[]{
                6 + i * 8 + r.nextFloat() * 4, r.nextFloat() * Mth.TWO_PI, 55 + r.nextFloat() * 35,
                8 + r.nextFloat() * 10};
        // ROCKS rows: the delay 0..90 is scaled by 0.6 in worldsEnd, so launches fall in the first
        // 54 s. Half-size is 0.4..2.0, rise speed 0.25..0.65 and spin offset 0..10 rad.
        for (int i = 0; i < ROCKS.length; i++) ROCKS[i] = new float[]{
                r.nextFloat() * Mth.TWO_PI, 8 + r.nextFloat() * 60, r.nextFloat() * 90,
                0.4F + r.nextFloat() * 1.6F, 0.25F + r.nextFloat() * 0.4F, r.nextFloat() * 10};
        // TREES rows: distance 12..94, height 14..32; worldsEnd never reads them, only cretaceous.
        for (int i = 0; i < TREES.length; i++) TREES[i] = new float[]{
                r.nextFloat() * Mth.TWO_PI, 12 + r.nextFloat() * 82, 14 + r.nextFloat() * 18};
        // FERNS stay close to the viewer, 3..15 away, with sizes 1.2..3.0.
        for (int i = 0; i < FERNS.length; i++) FERNS[i] = new float[]{
                r.nextFloat() * Mth.TWO_PI, 3 + r.nextFloat() * 12, 1.2F + r.nextFloat() * 1.8F};
        // four sauropods, one rex, five hadrosaurs
        float[][] b = {
                {0, 0.5F, 62, 13, 0.05F}, {0, -2.0F, 70, 14, -0.04F}, {0, 2.6F, 55, 12, 0.045F},
                {2, 0.9F, 24, 4.2F, 0.10F}, {2, 1.1F, 28, 4.0F, 0.09F}, {2, -0.6F, 20, 3.8F, -0.11F},
                {2, -2.7F, 30, 4.4F, 0.08F}, {1, -1.2F, 26, 6.5F, 0.07F}, {2, 3.6F, 22, 4.0F, -0.10F},
                {0, 4.2F, 75, 15, -0.03F}};
        // The literal table has exactly as many rows as BEASTS, so the copy fills every slot; the
        // row arrays are shared by reference, not cloned.
        System.arraycopy(b, 0, BEASTS, 0, b.length);
        for (int i = 0; i < STARS.length; i++) {
            // Normalizing three independent Gaussians gives a direction spread evenly over the
            // sphere. Brightness is 0.3..1.0 and size 0.15..0.45.
            Vector3f d = new Vector3f((float) r.nextGaussian(), (float) r.nextGaussian(), (float) r.nextGaussian());
            d.normalize();
            STARS[i] = new float[]{d.x, d.y, d.z, 0.3F + r.nextFloat() * 0.7F, 0.15F + r.nextFloat() * 0.3F};
        }
        // INFALL rows: phase 0..2π, radius factor 1.6..4.6 times the shadow radius, speed
        // 0.5..1.5, width 0.2..0.7.
        for (int i = 0; i < INFALL.length; i++) INFALL[i] = new float[]{
                r.nextFloat() * Mth.TWO_PI, 1.6F + r.nextFloat() * 3.0F, 0.5F + r.nextFloat(),
                0.2F + r.nextFloat() * 0.5F};
        // The radius is 2.5 + x^0.7·34 with x uniform. Since x^0.7 ≥ x on [0,1], radii lean toward
        // the outer end of 2.5..36.5. The phase 0..1 offsets each streak along the 110-unit loop.
        for (int i = 0; i < STREAKS.length; i++) STREAKS[i] = new float[]{
                r.nextFloat() * Mth.TWO_PI, 2.5F + (float) Math.pow(r.nextFloat(), 0.7) * 34,
                r.nextFloat(), 6 + r.nextFloat() * 22, r.nextInt(5)};
    }

    /**
     * Holds only static state and the static event handler, so no instance is ever made.
     */
    private TimeJourneyRenderer() {
    }

    private static int pieceAt(float t) {
        return TimeJourneyClient.piece(t);
    }

    /** Darkening from the black hole era, 0..1. */
    static float hole(float t) {
        // Only era 3, the black hole, darkens; tunnels and every other era return 0.
        int p = pieceAt(t);
        if (TimeJourneyClient.tunnel(p) || TimeJourneyClient.era(p) != 3) return 0F;
        float u = t - TimeJourneyClient.start(p);
        // A linear ramp over the first 30 s, times a factor that grows from 0.6 by 0.4 per 110 s.
        // For example, u=15 gives 0.5·(0.6+0.055)≈0.33, u=30 gives ≈0.71, and u=110 gives 1.0.
        return Mth.clamp(u / 30F, 0F, 1F) * (0.6F + 0.4F * u / 110F);
    }

    /** Procedural flash colour and strength: {@code [r,g,b,a]}. */
    static float[] flash(float t) {
        // Returns a fresh array on every call; atomic reads only the alpha entry to light its sky
        // and ground.
        int p = pieceAt(t);
        float u = t - TimeJourneyClient.start(p);
        if (TimeJourneyClient.tunnel(p)) {
            // A tunnel opens with a 0.8 flash that falls linearly to zero at 5 s; u=2.5 gives 0.4.
            float a = Math.max(0F, 1F - u / 5F) * 0.8F;
            return new float[]{0.85F, 1F, 0.9F, a};
        }
        // Each era opens with a 0.6 flash fading over 6 s. The cases below can replace it with a
        // stronger event flash, and the colour follows whichever strength wins, so only the single
        // strongest source is shown.
        float a = Math.max(0F, 1F - u / 6F) * 0.6F;
        float[] c = {0.8F, 1F, 0.85F};
        switch (TimeJourneyClient.era(p)) {
            // World's end: each eruption adds 0.35 at its start, fading over 8 s (4 s in gives
            // 0.175). It only wins once the era-start flash has dropped below that.
            case 0 -> {
                for (float[] b : BLASTS) {
                    float k = u - b[0];
                    if (k >= 0 && k < 8) {
                        float s = (1F - k / 8F) * 0.35F;
                        if (s > a) { a = s; c = new float[]{1F, 0.55F, 0.3F}; }
                    }
                }
            }
            // Atomic: k counts from detonation, FALL seconds after the strike's start, which is
            // when atomic() lands the payload. The flash holds 0.95 for 2 s, then decays. At k=10
            // it is 0.95·e^-2.24≈0.10, and after 16 s the strike is ignored.
            case 1 -> {
                for (float[] s : STRIKES) {
                    float k = u - s[0] - FALL;
                    if (k >= 0 && k < 16) {
                        float f = k < 2 ? 0.95F : 0.95F * (float) Math.exp(-(k - 2) * 0.28);
                        if (f > a) { a = f; c = new float[]{1F, 0.96F, 0.85F}; }
                    }
                }
            }
            // Cretaceous: the flash is at full strength for 3 s after ROCK_HIT, then decays by
            // e^-0.12 per second (k=13 gives e^-1.2≈0.30); it is cut off at 30 s.
            case 2 -> {
                float k = u - ROCK_HIT;
                if (k >= 0 && k < 30) {
                    float f = k < 3 ? 1F : (float) Math.exp(-(k - 3) * 0.12);
                    if (f > a) { a = f; c = new float[]{1F, 0.85F, 0.6F}; }
                }
            }
            // The black hole era keeps only the era-start flash.
            default -> {
            }
        }
        return new float[]{c[0], c[1], c[2], a};
    }

    // ======================================================================
    // frame
    // ======================================================================

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        // The event fires for several stages and only AFTER_LEVEL draws. Nothing is drawn while
        // the journey is inactive or while ShaderCompat reports a shadow pass.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        if (!TimeJourneyClient.active() || ShaderCompat.shadowPass()) return;

        Minecraft mc = Minecraft.getInstance();
        // The partial tick is passed on to TimeJourneyClient.time, so the journey clock can land
        // between ticks.
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        float t = TimeJourneyClient.time(partial);
        int piece = pieceAt(t);
        // u is time since the current piece began and drives each scene's script; total t drives
        // motion that must not restart between pieces, such as tunnel travel and pulses.
        float u = t - TimeJourneyClient.start(piece);

        // M is a copy, so scaling it leaves the event's matrix untouched. With the stack reset to
        // identity below, M is the only transform applied to vertices; a point 96 units out lands
        // at 52.8.
        M = new Matrix4f(event.getModelViewMatrix()).scale(SHRINK);
        yawRad = TimeJourneyClient.yaw0() * Mth.DEG_TO_RAD;
        // The look vector becomes the tunnel's axis, so the tunnel always runs along the player's
        // view.
        Vector3f look = event.getCamera().getLookVector();

        // Clear the depth buffer (GL_DEPTH_BUFFER_BIT) so the level already
        // drawn does not hide any of this scene.
        RenderSystem.clear(256, Minecraft.ON_OSX);

        // The push comes before identity so the pop in finally restores the game's model-view.
        // applyModelViewMatrix uploads each change before any draw.
        Matrix4fStack stack = RenderSystem.getModelViewStack();
        stack.pushMatrix();
        stack.identity();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Culling is off because ribbons, billboards, the city ring and the wave wall are
        // single-sided quads seen from either side.
        RenderSystem.disableCull();
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);

        try {
            if (TimeJourneyClient.tunnel(piece)) {
                // Tunnel alpha: piece 0 fades in over 6 s, and piece 8 fades out over the last 10
                // s of its 36 (u=30 gives 0.6); other tunnels are fully opaque. The progress
                // passed on is u/36, from 0 to 1.
                float a = piece == 0 ? Mth.clamp(u / 6F, 0F, 1F)
                        : piece == 8 ? Mth.clamp((36F - u) / 10F, 0F, 1F) : 1F;
                tunnel(t, u / 36F, look, a);
            } else {
                int era = TimeJourneyClient.era(piece);
                // the frame slides backward by DRIFT per second of the era,
                // away from the anchor's facing
                float back = u * DRIFT;
                // Example: with yaw0 at 0, yawRad is 0, so dx stays 0 and dz equals back; at u=40
                // every drifted position has moved 4 units along z.
                dx = -Mth.sin(yawRad) * back;
                dz = Mth.cos(yawRad) * back;
                switch (era) {
                    case 0 -> worldsEnd(t, u);
                    case 1 -> atomic(t, u);
                    case 2 -> cretaceous(t, u);
                    default -> blackHole(t, u);
                }
                // The drift is cleared before the era seams and the overlay tunnel, which are
                // centred on the viewer.
                dx = dz = 0F;
                waves(t, u); // ring walls at the start and end of each era (no-op in between)
                // over is 1 at the era start, fading to 0 by 12 s. It stays 0 until 100 s, then
                // rises to 1 at 110. For example, u=3 gives 0.75 and u=105 gives 0.5.
                float over = Math.max(
                        Mth.clamp(1F - u / 12F, 0F, 1F),
                        Mth.clamp((u - 100F) / 10F, 0F, 1F));
                // The 0.01 threshold skips the overlay, and its depth clear, through the middle of
                // the era.
                if (over > 0.01F) {
                    RenderSystem.clear(256, Minecraft.ON_OSX);
                    // Early in the era the overlay is drawn with progress 1, giving speed 2.2 and
                    // the full ≈36.7 extra travel. Late in the era it uses progress 0, adding
                    // nothing. Its motion therefore equals a tunnel at its end or at its start.
                    tunnel(t, u < 20F ? 1F : 0F, look, over); // over both ends
                }
            }
        } finally {
            // Cleanup runs even if a scene throws. It pops the stack pushed above and puts back
            // shader colour, blend, cull, depth test, depth writes and a default shader, since any
            // scene may leave these changed.
            stack.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.enableCull();
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        }
    }

    // ======================================================================
    // draw helpers (vertices transformed by M)
    // ======================================================================

    private static BufferBuilder colours(VertexFormat.Mode mode) {
        // The shader is chosen here, before the buffer is begun; each caller draws its buffer
        // before calling another helper that picks a different shader.
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        return Tesselator.getInstance().begin(mode, DefaultVertexFormat.POSITION_COLOR);
    }

    private static BufferBuilder textured(ResourceLocation tex) {
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, tex);
        return Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
    }

    /**
     * build gives null when no vertices were added, for example when every beam is still waiting
     * for its delay, and that case is skipped instead of drawn.
     */
    private static void draw(BufferBuilder b) {
        MeshData mesh = b.build();
        if (mesh != null) BufferUploader.drawWithShader(mesh);
    }

    /**
     * The source colour is scaled by alpha and added to what is already there, so overlaps
     * brighten and black adds nothing. Depth writes go off here, and normal() does not turn them
     * back on, so callers restore depthMask(true) themselves.
     */
    private static void additive() {
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.depthMask(false);
    }

    /**
     * Returns to ordinary alpha-over blending; the depth mask is left as it was.
     */
    private static void normal() {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
    }

    /**
     * c and ct route every vertex through the current frame's M.
     */
    private static void c(BufferBuilder b, float x, float y, float z, float r, float g, float bl, float a) {
        b.addVertex(M, x, y, z).setColor(r, g, bl, a);
    }

    private static void ct(BufferBuilder b, float x, float y, float z, float u, float v,
                            float r, float g, float bl, float a) {
        b.addVertex(M, x, y, z).setUv(u, v).setColor(r, g, bl, a);
    }

    /** Frame angle/distance to a position, anchored at the starting yaw and shifted by the drift. */
    private static float ax(float angle, float dist) {
        // Angle 0 at distance d lands at (-sin yaw·d, cos yaw·d), straight along the anchor
        // facing, and larger angles turn around the viewer. For example, yaw0 of 90° with angle 0
        // and distance 10 gives x=-10 and z≈0, before the drift is added.
        return -Mth.sin(yawRad + angle) * dist + dx;
    }

    private static float az(float angle, float dist) {
        return Mth.cos(yawRad + angle) * dist + dz;
    }

    // ======================================================================
    // shared scene pieces
    // ======================================================================

    private static void dome(float[] horizon, float[] zenith, float[] below, float alpha) {
        // The dome is drawn with no depth test and no depth writes, so it is only a backdrop. Its
        // alpha goes through the shader colour, which is reset so later draws are not faded.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        normal();
        RenderSystem.setShaderColor(1F, 1F, 1F, alpha); // fade the whole dome
        SkyDraw.dome(M, horizon, zenith, below);
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        RenderSystem.enableDepthTest();
    }

    /** Tiled ground plane, then a horizon haze fan and wall drawn over its edge. */
    private static void ground(ResourceLocation tex, float tile, float r, float g, float bl, float[] haze) {
        // The ground is opaque and writes depth, so cubes and the wave wall drawn later are hidden
        // behind it where they dip below G.
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        BufferBuilder b = textured(tex);
        float R = 96F;
        // rep is the number of texture repeats from centre to edge; ASH with tile 4 gives 24 each
        // way, 48 across the 192-unit plane. Offsetting UVs by drift/tile keeps the texture fixed
        // to the moving plane.
        float rep = R / tile;
        float ox = dx / tile, oz = dz / tile;
        ct(b, -R + dx, G, -R + dz, -rep + ox, -rep + oz, r, g, bl, 1F);
        ct(b, -R + dx, G, R + dz, -rep + ox, rep + oz, r, g, bl, 1F);
        ct(b, R + dx, G, R + dz, rep + ox, rep + oz, r, g, bl, 1F);
        ct(b, R + dx, G, -R + dz, rep + ox, -rep + oz, r, g, bl, 1F);
        draw(b);

        normal();
        RenderSystem.depthMask(false);
        BufferBuilder h = colours(VertexFormat.Mode.QUADS);
        int seg = 48;
        for (int i = 0; i < seg; i++) {
            float a0 = Mth.TWO_PI * i / seg, a1 = Mth.TWO_PI * (i + 1) / seg;
            // The haze ring and wall are centred on the viewer, not drifted, and sit at -2.78, a
            // hair above G (-2.8). They run from transparent at radius 60 to full haze at 93.
            float r0 = 60F, r1 = 93F;
            // haze fading in across the ground towards the rim
            float[][] q = {{Mth.cos(a0) * r0, -2.78F, Mth.sin(a0) * r0, 0F},
                    {Mth.cos(a1) * r0, -2.78F, Mth.sin(a1) * r0, 0F},
                    {Mth.cos(a1) * r1, -2.78F, Mth.sin(a1) * r1, 1F},
                    {Mth.cos(a0) * r1, -2.78F, Mth.sin(a0) * r1, 1F}};
            for (float[] p : q) {
                c(h, p[0], p[1], p[2], haze[0], haze[1], haze[2], p[3]);
            }
            // a wall at the rim fading out upward
            float y1 = 11.2F;
            c(h, Mth.cos(a0) * r1, G, Mth.sin(a0) * r1, haze[0], haze[1], haze[2], 1F);
            c(h, Mth.cos(a1) * r1, G, Mth.sin(a1) * r1, haze[0], haze[1], haze[2], 1F);
            c(h, Mth.cos(a1) * r1, y1, Mth.sin(a1) * r1, haze[0], haze[1], haze[2], 0F);
            c(h, Mth.cos(a0) * r1, y1, Mth.sin(a0) * r1, haze[0], haze[1], haze[2], 0F);
        }
        draw(h);
        RenderSystem.depthMask(true);
    }

    /**
     * A tapered ribbon (quad) from p to q with widths w at p and w2 at q,
     * standing in for a line.
     */
    private static void ribbon(BufferBuilder b, Vector3f p, Vector3f q, float w, float w2,
                               float[] cp, float[] cq) {
        // All points here are in scene space, before M, where the origin is the viewpoint.
        Vector3f d = new Vector3f(q).sub(p);
        // side axis = perpendicular to both d and the direction to the midpoint
        Vector3f mid = new Vector3f(p).add(q).mul(0.5F);
        // The side axis is perpendicular to both the segment and the line of sight to its
        // midpoint, so the quad turns its flat face toward the viewer. A zero-length segment, or
        // one pointing straight at the viewer, gives a near-zero side and draws nothing.
        Vector3f side = d.cross(mid, new Vector3f());
        if (side.lengthSquared() < 1e-8F) return;
        side.normalize();
        Vector3f s0 = new Vector3f(side).mul(w * 0.5F);
        Vector3f s1 = new Vector3f(side).mul(w2 * 0.5F);
        // The vertex order p−, p+, q+, q− makes one quad. Colour is interpolated along it, so an
        // alpha-0 colour at one end makes a fading tip.
        c(b, p.x - s0.x, p.y - s0.y, p.z - s0.z, cp[0], cp[1], cp[2], cp[3]);
        c(b, p.x + s0.x, p.y + s0.y, p.z + s0.z, cp[0], cp[1], cp[2], cp[3]);
        c(b, q.x + s1.x, q.y + s1.y, q.z + s1.z, cq[0], cq[1], cq[2], cq[3]);
        c(b, q.x - s1.x, q.y - s1.y, q.z - s1.z, cq[0], cq[1], cq[2], cq[3]);
    }

    /** Upright billboard at a horizontal position, facing the origin. */
    private static void stand(BufferBuilder b, float x, float y, float z,
                              float w, float h, boolean flip, float r, float g, float bl, float a) {
        // The right axis is perpendicular to the horizontal direction from the origin, so the
        // billboard turns around a vertical axis to face the viewer. A point directly above or
        // below the viewer (len<0.001) is skipped.
        float len = Mth.sqrt(x * x + z * z);
        if (len < 1e-3F) return;
        float rx = -z / len * w * 0.5F;
        float rz = x / len * w * 0.5F;
        // flip mirrors the image by swapping u. v=1 is the base at y and v=0 the top at y+h, so
        // the image stands upright.
        float u0 = flip ? 1 : 0, u1 = flip ? 0 : 1;
        ct(b, x - rx, y, z - rz, u0, 1, r, g, bl, a);
        ct(b, x + rx, y, z + rz, u1, 1, r, g, bl, a);
        ct(b, x + rx, y + h, z + rz, u1, 0, r, g, bl, a);
        ct(b, x - rx, y + h, z - rz, u0, 0, r, g, bl, a);
    }

    /** Camera-facing quad at a point. */
    private static void face(BufferBuilder b, float x, float y, float z, float h,
                             float r, float g, float bl, float a) {
        Vector3f n = new Vector3f(x, y, z);
        // A point at the origin has no view direction and is skipped. h is a half-size, so the
        // quad spans 2h on each side.
        if (n.lengthSquared() < 1e-6F) return;
        n.normalize();
        // build a right/up basis perpendicular to the view direction
        Vector3f right = Math.abs(n.y) > 0.98F ? new Vector3f(1, 0, 0)
                : new Vector3f(-n.z, 0, n.x).normalize();
        Vector3f up = right.cross(n, new Vector3f()).normalize();
        right.mul(h);
        up.mul(h);
        ct(b, x - right.x - up.x, y - right.y - up.y, z - right.z - up.z, 0, 1, r, g, bl, a);
        ct(b, x + right.x - up.x, y + right.y - up.y, z + right.z - up.z, 1, 1, r, g, bl, a);
        ct(b, x + right.x + up.x, y + right.y + up.y, z + right.z + up.z, 1, 0, r, g, bl, a);
        ct(b, x - right.x + up.x, y - right.y + up.y, z - right.z + up.z, 0, 0, r, g, bl, a);
    }

    /**
     * Each glow is its own additive draw of the GLOW texture, and it leaves additive blending on
     * and depth writes off.
     */
    private static void glow(float x, float y, float z, float h, float r, float g, float bl, float a) {
        additive();
        BufferBuilder b = textured(GLOW);
        face(b, x, y, z, h, r, g, bl, a);
        draw(b);
    }

    /** A rotated cube of half-size {@code h}, vertex-coloured, at a point. */
    private static void cube(BufferBuilder b, float x, float y, float z, float h,
                             Quaternionf rot, float[] col) {
        // Corners are scaled by h, then rotated, then moved to the point, so h is half the edge
        // length.
        float[][] corners = {{-1, -1, -1}, {1, -1, -1}, {1, 1, -1}, {-1, 1, -1},
                {-1, -1, 1}, {1, -1, 1}, {1, 1, 1}, {-1, 1, 1}};
        Vector3f[] p = new Vector3f[8];
        for (int i = 0; i < 8; i++) {
            p[i] = rot.transform(new Vector3f(corners[i][0] * h, corners[i][1] * h, corners[i][2] * h))
                    .add(x, y, z);
        }
        // Six faces of four corner indices each; every face gets one fixed shade factor. The top
        // face (y=+1: 3, 2, 6, 7) is brightest at 1.0 and the bottom (4, 5, 1, 0) darkest at 0.5.
        int[][] faces = {{0, 1, 2, 3}, {5, 4, 7, 6}, {4, 0, 3, 7}, {1, 5, 6, 2}, {3, 2, 6, 7}, {4, 5, 1, 0}};
        float[] shade = {0.7F, 0.75F, 0.6F, 0.85F, 1.0F, 0.5F}; // crude fixed shading
        for (int f = 0; f < 6; f++) {
            for (int k : faces[f]) {
                c(b, p[k].x, p[k].y, p[k].z, col[0] * shade[f], col[1] * shade[f], col[2] * shade[f], 1F);
            }
        }
    }

    /** A flat horizontal ring with a soft inner edge (additive). */
    private static void groundRing(float x, float y, float z, float r, float w, float[] col) {
        additive();
        BufferBuilder b = colours(VertexFormat.Mode.QUADS);
        int seg = 48;
        for (int i = 0; i < seg; i++) {
            float a0 = Mth.TWO_PI * i / seg, a1 = Mth.TWO_PI * (i + 1) / seg;
            // The inner radius is clamped at 0. When r<w the ring becomes a disc that is clear at
            // its centre; a blast ring at age 0.5 has r=1.5 and w=3 and draws that way.
            float ri = Math.max(0, r - w), ro = r;
            c(b, x + Mth.cos(a0) * ri, y, z + Mth.sin(a0) * ri, col[0], col[1], col[2], 0F);
            c(b, x + Mth.cos(a1) * ri, y, z + Mth.sin(a1) * ri, col[0], col[1], col[2], 0F);
            c(b, x + Mth.cos(a1) * ro, y, z + Mth.sin(a1) * ro, col[0], col[1], col[2], col[3]);
            c(b, x + Mth.cos(a0) * ro, y, z + Mth.sin(a0) * ro, col[0], col[1], col[2], col[3]);
        }
        draw(b);
    }

    // ======================================================================
    // the tunnel between eras
    // ======================================================================

    private static void tunnel(float t, float k, Vector3f look, float alpha) {
        // a dark blue dome, faded with the tunnel
        dome(new float[]{0.06F, 0.1F, 0.22F}, new float[]{0.02F, 0.03F, 0.1F}, new float[]{0.02F, 0.06F, 0.08F}, alpha);

        // fwd is the view, while side and up span the plane across it. The fixed x axis is used
        // when looking nearly straight up or down.
        Vector3f fwd = new Vector3f(look).normalize();
        Vector3f side = Math.abs(fwd.y) > 0.95F ? new Vector3f(1, 0, 0)
                : new Vector3f(-fwd.z, 0, fwd.x).normalize();
        Vector3f up = side.cross(fwd, new Vector3f()).normalize();
        // Speed rises from 2.2 at either end of the tunnel to 3.8 at its middle, where progress is
        // 0.5.
        float speed = 2.2F + 1.6F * Mth.sin(Mth.PI * Mth.clamp(k, 0, 1));
        // distance travelled so far: the speed above integrated over the 36 s tunnel
        float travel = t * 2.2F + 1.6F * 36F / Mth.PI * (1F - Mth.cos(Mth.PI * Mth.clamp(k, 0, 1)));

        RenderSystem.disableDepthTest();
        additive();
        boolean low = LowPerf.on();
        // The pulse swings the 30-unit core glow between 21 and 30; under low perf it holds at 30.
        float pulse = low ? 1F : 0.85F + 0.15F * Mth.sin(t * 0.5F);
        // The glow heart sits 80 units ahead along the view, wherever the player looks.
        Vector3f heart = new Vector3f(fwd).mul(80F);
        glow(heart.x, heart.y, heart.z, 30F * pulse, 0.6F, 0.9F, 1.0F, 0.9F * alpha);
        if (!low) {
            glow(heart.x, heart.y, heart.z, 55F, 0.3F, 0.9F, 0.5F, 0.35F * alpha);
            glow(heart.x, heart.y, heart.z, 12F, 1F, 1F, 1F, alpha);
        }

        BufferBuilder b = colours(VertexFormat.Mode.QUADS);
        float L = 110F;
        // Low perf draws every second streak, 160 of the 320.
        for (int si = 0; si < STREAKS.length; si += low ? 2 : 1) {
            float[] s = STREAKS[si];
            // z loops through (-20, 90], so each streak comes toward and past the camera, then
            // wraps back to 90. For example, travel 100 with phase 0.5 gives (100+55)%110=45, so
            // z=45.
            float z = 90F - ((travel + s[2] * L) % L);
            // Faster travel makes longer streaks: the factor is 1.48 at speed 2.2 and 2.12 at 3.8.
            float len = s[3] * (0.6F + speed * 0.4F);
            float spin = s[0] + t * 0.012F;
            float rr = s[1];
            Vector3f off = new Vector3f(side).mul(Mth.cos(spin) * rr)
                    .add(new Vector3f(up).mul(Mth.sin(spin) * rr));
            Vector3f head = new Vector3f(fwd).mul(z - len).add(off);
            Vector3f tail = new Vector3f(fwd).mul(z).add(off);
            float[] col = STREAK_COLS[(int) s[4]];
            // fade in at the far end and out as the streak passes the camera
            float near = Mth.clamp((90F - z) / 30F, 0F, 1F) * Mth.clamp((z + 10F) / 20F, 0F, 1F);
            // Outer streaks are dimmer: the radius factor is 0.825 at radius 2.5 and 0.485 at
            // 36.5.
            float a = alpha * near * (0.45F + 0.4F * (1F - rr / 40F));
            // a tapered streak: thin dim tail, wider bright head
            float w = 0.12F + rr * 0.012F;
            ribbon(b, tail, head, w, w * 1.6F,
                    new float[]{col[0], col[1], col[2], 0F},
                    new float[]{col[0], col[1], col[2], a});
        }

        // a few bright segmented rings rushing past (every other one under low perf)
        for (int i = 0; i < 7; i += low ? 2 : 1) {
            // Rings are spaced 16 apart on a 112-unit loop and move at 0.8 of the streak speed, so
            // z runs through (-22, 90]. They fade in between 90 and 60, then out between 10 and
            // -5.
            float z = 90F - ((travel * 0.8F + i * 16F) % 112F);
            float a = alpha * Mth.clamp((90F - z) / 30F, 0F, 1F)
                    * Mth.clamp((z + 5F) / 15F, 0F, 1F) * 0.55F;
            float[] col = i % 2 == 0 ? STREAK_COLS[0] : STREAK_COLS[1];
            // Radii cycle 9, 12, 15. Even rings use the first colour and turn one way, odd rings
            // use the second and turn the other; low perf stops the turning.
            float rr = 9F + (i % 3) * 3F;
            float w = 0.35F;
            int seg = 40;
            for (int j = 0; j < seg; j++) {
                if (j % 5 == 4) continue; // gaps
                float a0 = Mth.TWO_PI * j / seg + (low ? 0F : t * 0.02F * (i % 2 == 0 ? 1 : -1));
                float a1 = a0 + Mth.TWO_PI / seg;
                // Each segment rebuilds its centre and corner points along the same side/up basis
                // as the streaks.
                Vector3f centre = new Vector3f(fwd).mul(z);
                Vector3f p0 = new Vector3f(side).mul(Mth.cos(a0)).add(new Vector3f(up).mul(Mth.sin(a0)));
                Vector3f p1 = new Vector3f(side).mul(Mth.cos(a1)).add(new Vector3f(up).mul(Mth.sin(a1)));
                Vector3f i0 = new Vector3f(p0).mul(rr).add(centre);
                Vector3f o0 = new Vector3f(p0).mul(rr + w).add(centre);
                Vector3f i1 = new Vector3f(p1).mul(rr).add(centre);
                Vector3f o1 = new Vector3f(p1).mul(rr + w).add(centre);
                c(b, i0.x, i0.y, i0.z, col[0], col[1], col[2], a);
                c(b, i1.x, i1.y, i1.z, col[0], col[1], col[2], a);
                c(b, o1.x, o1.y, o1.z, col[0], col[1], col[2], a);
                c(b, o0.x, o0.y, o0.z, col[0], col[1], col[2], a);
            }
        }
        // Streaks and rings share one buffer and one draw.
        draw(b);
        normal();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
    }

    // ======================================================================
    // the era seam — a glowing ring wall that spreads out at the start of an
    // era and closes back in at its end
    // ======================================================================

    private static void waves(float t, float u) {
        float r, a;
        if (u < 18F) {          // start: the wall spreads outward
            // For example, u=9 gives radius 48.8 and alpha 0.5; by u=18 the wall is at 95.6,
            // beyond the haze rim at 93, and fully faded.
            r = 2F + u * 5.2F;
            a = 1F - u / 18F;
        } else if (u > 86F) {   // end: the wall closes back in
            // k runs from 0 at 86 s to 1 at 110 s, while the radius closes from 92 to 2. Alpha
            // reaches 1 a third of the way in, at 94 s; u=98 gives radius 47 at full alpha.
            float k = (u - 86F) / 24F;
            r = 92F - k * 90F;
            a = Math.min(1F, k * 3F);
        } else return;
        // Depth testing stays on here, so the ground can hide the wall's lowest strip.
        RenderSystem.enableDepthTest();
        additive();
        BufferBuilder b = colours(VertexFormat.Mode.QUADS);
        boolean low = LowPerf.on();
        int seg = low ? 32 : 64;
        float h = 46F, thick = 6F;
        for (int i = 0; i < seg; i++) {
            float a0 = Mth.TWO_PI * i / seg, a1 = Mth.TWO_PI * (i + 1) / seg;
            // The ripple changes wall height by up to 6%, with six bumps around the circle
            // drifting with t; low perf keeps the wall flat.
            float ripple0 = low ? 1F : 1F + 0.06F * Mth.sin(a0 * 6F + t * 0.4F);
            float ripple1 = low ? 1F : 1F + 0.06F * Mth.sin(a1 * 6F + t * 0.4F);
            float x0 = Mth.cos(a0) * r, z0 = Mth.sin(a0) * r;
            float x1 = Mth.cos(a1) * r, z1 = Mth.sin(a1) * r;
            float y0b = -2.8F;
            float h0 = h * ripple0, h1 = h * ripple1;
            // Each segment adds an upright quad from 1 below ground to about 46 high, green at the
            // foot and clear gold at the top. It also adds a floor band from r−6 to r, just above
            // ground, clear inside and bright at the wall.
            c(b, x0, y0b - 1.0F, z0, 0.4F, 1F, 0.55F, 0.8F * a);
            c(b, x1, y0b - 1.0F, z1, 0.4F, 1F, 0.55F, 0.8F * a);
            c(b, x1, y0b + h1, z1, 1F, 0.85F, 0.3F, 0F);
            c(b, x0, y0b + h0, z0, 1F, 0.85F, 0.3F, 0F);
            float ri = Math.max(0, r - thick);
            c(b, Mth.cos(a0) * ri, y0b + 0.05F, Mth.sin(a0) * ri, 1F, 0.85F, 0.3F, 0F);
            c(b, Mth.cos(a1) * ri, y0b + 0.05F, Mth.sin(a1) * ri, 1F, 0.85F, 0.3F, 0F);
            c(b, x1, y0b + 0.05F, z1, 0.6F, 1F, 0.6F, 0.9F * a);
            c(b, x0, y0b + 0.05F, z0, 0.6F, 1F, 0.6F, 0.9F * a);
        }
        draw(b);
        normal();
        RenderSystem.depthMask(true);
    }

    // ======================================================================
    // world's end — lava, a cracking crust, eruptions and green beams
    // ======================================================================

    private static void worldsEnd(float t, float u) {
        float k = u / 110F; // 0 calm -> 1 destruction
        // The world's end dome is always fully opaque; only the tunnel uses the dome alpha.
        dome(new float[]{0.95F, 0.32F, 0.08F}, new float[]{0.16F, 0.01F, 0.04F}, new float[]{0.35F, 0.06F, 0.02F}, 1F);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        // Lava and crust are opaque and write depth.
        RenderSystem.disableBlend();

        // lava below the crust, showing through the cracks
        BufferBuilder lava = colours(VertexFormat.Mode.QUADS);
        // The lava sits at -4.4, below the crust's base of G−0.4=−3.2 plus heave, so it only shows
        // through the gaps between tiles.
        float R = 96F, ly = -4.4F;
        c(lava, -R + dx, ly, -R + dz, 1F, 0.42F, 0.08F, 1F);
        c(lava, -R + dx, ly, R + dz, 1F, 0.42F, 0.08F, 1F);
        c(lava, R + dx, ly, R + dz, 1F, 0.42F, 0.08F, 1F);
        c(lava, R + dx, ly, -R + dz, 1F, 0.42F, 0.08F, 1F);
        draw(lava);

        float pulse = 0.85F + 0.15F * Mth.sin(t * 0.3F);

        // the crust: textured tiles, heaved and split apart over time
        BufferBuilder b = textured(MOLTEN);
        // 24×24 tiles of 8 units cover −96..96 on both axes, shifted with the drift.
        float P = 8F;
        int n = 12;
        for (int i = -n; i < n; i++) {
            for (int j = -n; j < n; j++) {
                float x0 = i * P + dx, z0 = j * P + dz;
                // seeded per-tile heave and lean — cracks widen, tiles tilt
                long seed = (i * 73856093L) ^ (j * 19349663L);
                float rnd = ((seed >>> 8) & 1023) / 1023F;
                float rnd2 = ((seed >>> 18) & 1023) / 1023F;
                float heave = k * (0.4F + rnd * 1.4F);
                float gap = 0.25F + k * 0.9F * rnd2;
                // Diagonal corner pairs are lifted and lowered by tilt and tilt2, up to ±0.9 at
                // k=1, so the tiles lean.
                float tilt = (rnd - 0.5F) * k * 1.8F;
                float tilt2 = (rnd2 - 0.5F) * k * 1.8F;
                float y = G + heave - 0.4F;
                // Shading pulses slowly with sin(0.3t) and varies per tile through rnd.
                float sh = pulse * (0.75F + 0.25F * rnd);
                // sample a sub-rect of the texture so 8x8 tiles form one image
                float uu = (i & 7) / 8F, vv = (j & 7) / 8F, us = 1F / 8F;
                // gap insets every corner, so cracks widen from 0.5 toward 2.3 units as k grows.
                ct(b, x0 + gap, y - tilt, z0 + gap, uu, vv, sh, sh, sh, 1F);
                ct(b, x0 + gap, y - tilt2, z0 + P - gap, uu, vv + us, sh, sh, sh, 1F);
                ct(b, x0 + P - gap, y + tilt, z0 + P - gap, uu + us, vv + us, sh, sh, sh, 1F);
                ct(b, x0 + P - gap, y + tilt2, z0 + gap, uu + us, vv, sh, sh, sh, 1F);
            }
        }
        draw(b);
        normal();

        boolean low = LowPerf.on();
        // rocks thrown up from the crust, tumbling
        BufferBuilder rocks = colours(VertexFormat.Mode.QUADS);
        for (int ri = 0; ri < ROCKS.length; ri += low ? 2 : 1) {
            float[] rk = ROCKS[ri];
            // age is 0 at launch; rk[2]·0.6 puts launches between 0 and 54 s.
            float age = u - rk[2] * 0.6F;
            if (age < 0) continue;
            float x = ax(rk[0], rk[1]);
            float z = az(rk[0], rk[1]);
            // For example, rise speed 0.4 at age 50 gives 32−5=27 above G. The arc peaks at age
            // 400×speed, which is 160 s for 0.4.
            float y = G + age * rk[4] * 1.6F - 0.002F * age * age; // simple ballistic arc
            // Under low perf each rock keeps a fixed orientation instead of tumbling.
            Quaternionf q = low
                    ? new Quaternionf().rotateXYZ(rk[5], 0, rk[5])
                    : new Quaternionf().rotateXYZ(age * 0.05F + rk[5], age * 0.07F, rk[5]);
            cube(rocks, x, y, z, rk[3], q, new float[]{0.35F, 0.18F, 0.12F});
        }
        draw(rocks);

        // eruptions — growing, fading fireballs
        for (float[] bl : BLASTS) {
            // Each eruption lasts 30 s. Its size grows from 0.4·maxR and alpha falls linearly;
            // maxR 10 at age 15 gives half-size 19 at alpha 0.5.
            float age = u - bl[0];
            if (age < 0 || age > 30) continue;
            float s = bl[3] * (0.4F + age / 10F);
            float a = 1F - age / 30F;
            float x = ax(bl[1], bl[2]), z = az(bl[1], bl[2]);
            glow(x, G + s * 0.4F, z, s, 1F, 0.6F, 0.2F, a);
            glow(x, G + s * 0.3F, z, s * 0.4F, 1F, 0.95F, 0.7F, a);
        }

        // the beams — fewer and without halos or tip flares under low perf
        additive();
        BufferBuilder beams = colours(VertexFormat.Mode.QUADS);
        for (int bi = 0; bi < BEAMS.length; bi += low ? 2 : 1) {
            float[] bm = BEAMS[bi];
            // A beam appears at its delay and grows to full length over 14 s.
            float age = u - bm[2];
            if (age < 0) continue;
            float grow = Mth.clamp(age / 14F, 0F, 1F); // they grow upward from the ground
            float x = ax(bm[0], bm[1]), z = az(bm[0], bm[1]);
            float top = G + bm[3] * grow;
            // The flicker swings between 0.6 and 1.0 with a per-beam phase; low perf holds it at
            // 0.9.
            float flick = low ? 0.9F : 0.8F + 0.2F * Mth.sin(t * 0.9F + bm[0] * 10F);
            // The foot starts 1 unit below G, so the beam's base begins under the crust level.
            Vector3f foot = new Vector3f(x, G - 1.0F, z), tip = new Vector3f(x, top, z);
            // a wide faint halo, then the bright core
            if (!low) {
                // The halo is three times the core width at the foot, tapers upward, and is fully
                // clear at the tip.
                ribbon(beams, foot, tip, bm[4] * 3F, bm[4] * 0.6F,
                        new float[]{0.2F, 1F, 0.35F, 0.35F * flick},
                        new float[]{0.2F, 1F, 0.35F, 0F});
            }
            // The core narrows to 30% of its width at the top and keeps 0.25 alpha there.
            ribbon(beams, foot, tip, bm[4], bm[4] * 0.3F,
                    new float[]{0.8F, 1F, 0.85F, 0.9F * flick},
                    new float[]{0.6F, 1F, 0.7F, 0.25F});
            if (!low) {
                // a cross-shaped flare at the tip: a vertical bar...
                float sp = 1.5F + bm[4] * 1.5F;
                ribbon(beams, new Vector3f(x, top - sp, z), new Vector3f(x, top + sp, z),
                        0.3F, 0.3F, new float[]{0.8F, 1F, 0.85F, flick}, new float[]{0.8F, 1F, 0.85F, 0F});
                // ...and a horizontal bar across the view
                float rx = -z, rz = x;
                float rl = Mth.sqrt(rx * rx + rz * rz);
                if (rl > 1e-3F) {
                    rx = rx / rl * sp;
                    rz = rz / rl * sp;
                    ribbon(beams, new Vector3f(x - rx, top, z - rz), new Vector3f(x + rx, top, z + rz),
                            0.3F, 0.3F, new float[]{0.8F, 1F, 0.85F, 0.8F * flick}, new float[]{0.8F, 1F, 0.85F, 0.8F * flick});
                }
            }
        }

        // embers rising from the crust
        for (int i = 0; i < 120; i += low ? 4 : 1) {
            // Distances step by 37 mod 60 through 4..63. Height wraps every 40 units at 0.18 per
            // second, so each ember loops every ≈222 s, the embers offset 1.7 units apart.
            float a = i * 2.39996F, d = 4 + (i * 37) % 60;
            float y = G + ((t * 0.18F + i * 1.7F) % 40F);
            Vector3f p = new Vector3f(ax(a, d), y, az(a, d));
            // Embers go into the beams buffer, so one draw covers beams, flares and embers.
            ribbon(beams, p, new Vector3f(p).add(0F, 0.5F, 0F), 0.12F, 0.05F,
                    new float[]{1F, 0.5F, 0.15F, 0.8F}, new float[]{1F, 0.8F, 0.3F, 0F});
        }
        draw(beams);
        normal();
        // This restores the depth writes that additive() turned off.
        RenderSystem.depthMask(true);
    }

    // ======================================================================
    // the atomic era — a city under repeated strikes
    // ======================================================================

    private static void atomic(float t, float u) {
        // Right after a detonation the flash is about 0.95, which lifts the dome's horizon red
        // from 0.5 to about 0.88.
        float lit = flash(t)[3]; // the city and sky answer the strikes
        dome(new float[]{0.5F + lit * 0.4F, 0.28F + lit * 0.4F, 0.22F + lit * 0.3F},
                new float[]{0.03F + lit * 0.2F, 0.04F + lit * 0.18F, 0.11F + lit * 0.12F},
                new float[]{0.05F, 0.05F, 0.07F}, 1F);

        // ash ground, lit up by the strikes
        float sh = 0.45F + lit * 0.6F;
        ground(ASH, 4F, sh, sh * 0.9F, sh * 0.85F,
                new float[]{0.36F + lit * 0.4F, 0.22F + lit * 0.4F, 0.2F + lit * 0.3F});

        // the detonations, far to near so nearer bursts draw over them
        List<float[]> order = new ArrayList<>(List.of(STRIKES));
        order.sort((p, q) -> Float.compare(q[2], p[2]));
        for (float[] s : order) {
            // age counts from detonation and stays negative while the payload is still falling.
            float age = u - s[0] - FALL;
            if (age < 0) continue;
            float x = ax(s[1], s[2]), z = az(s[1], s[2]);
            // the light: a fireball, then a white-hot core, both rising
            float fb = Math.min(1F, age / 8F);
            float cool = Mth.clamp(1F - (age - 6F) / 40F, 0F, 1F);
            glow(x, G + 4.0F + fb * 8F, z, 6F + fb * 16F, 1F, 0.75F, 0.35F, cool);
            glow(x, G + 3.0F + fb * 6F, z, 3F + fb * 6F, 1F, 1F, 0.9F, cool * cool);

            // the mushroom cloud, rooted at the hypocentre
            float rise = Mth.clamp((age - 2F) / 40F, 0F, 1F);
            if (rise > 0) {
                float ease = 1F - (1F - rise) * (1F - rise); // fast at first, then slower
                float h = 10F + ease * 50F, w = h * 0.8F;
                normal();
                RenderSystem.depthMask(false);
                BufferBuilder b = textured(MUSHROOM);
                float glowc = 0.75F + 0.25F * cool;
                stand(b, x, G - 1F, z, w, h, false, glowc, glowc * 0.95F, glowc * 0.9F,
                        Math.min(1F, rise * 4F));
                draw(b);
                // a condensation ring around the stem
                float ringR = w * 0.35F + ease * w * 0.35F;
                float ringY = G - 1F + h * 0.62F;
                groundRing(x, ringY, z, ringR, ringR * 0.35F,
                        new float[]{0.95F, 0.95F, 1F, 0.45F * (1F - rise * 0.5F)});
                RenderSystem.depthMask(true);
            }
            // the blast ring racing across the ground
            if (age < 40) {
                float sr = age * 3F;
                groundRing(x, G + 0.1F, z, sr, 3F, new float[]{1F, 0.8F, 0.5F, 0.8F * (1F - age / 40F)});
            }
        }

        // the city: a ring of skyline billboards, lit through the flash
        normal();
        RenderSystem.depthMask(false);
        BufferBuilder city = textured(SKYLINE);
        int seg = 48;
        // The skyline ring is 70 out and 17 tall, centred on the drifting frame; u runs 0..6 over
        // the 48 segments, so the texture repeats six times around.
        float cr = 70F, ch = 17F, glowc = 0.75F + lit * 0.5F;
        for (int i = 0; i < seg; i++) {
            float a0 = Mth.TWO_PI * i / seg, a1 = Mth.TWO_PI * (i + 1) / seg;
            float u0 = 6F * i / seg, u1 = 6F * (i + 1) / seg;
            float x0 = Mth.cos(a0) * cr + dx, z0 = Mth.sin(a0) * cr + dz;
            // The base sits 0.5 below ground, so the bottom edge of the billboard meets the
            // ground.
            float x1 = Mth.cos(a1) * cr + dx, z1 = Mth.sin(a1) * cr + dz;
            ct(city, x0, G - 0.5F, z0, u0, 1, glowc, glowc * 0.85F, glowc * 0.8F, 1F);
            ct(city, x1, G - 0.5F, z1, u1, 1, glowc, glowc * 0.85F, glowc * 0.8F, 1F);
            ct(city, x1, G + ch, z1, u1, 0, glowc, glowc * 0.85F, glowc * 0.8F, 1F);
            ct(city, x0, G + ch, z0, u0, 0, glowc, glowc * 0.85F, glowc * 0.8F, 1F);
        }
        draw(city);

        // the falling payloads
        additive();
        BufferBuilder b = colours(VertexFormat.Mode.QUADS);
        // Payloads show only during their fall window, from s[0] to s[0]+FALL.
        for (float[] s : STRIKES) {
            float age = u - s[0];
            if (age < 0 || age > FALL) continue;
            float k = age / FALL;
            float x = ax(s[1], s[2]), z = az(s[1], s[2]);
            // Each payload starts 85 above ground, 12 further out and 0.25 rad round from its
            // target; the trail runs from that start to the head.
            Vector3f from = new Vector3f(ax(s[1] - 0.25F, s[2] + 12F), G + 85F, az(s[1] - 0.25F, s[2] + 12F));
            Vector3f to = new Vector3f(x, G, z);
            // k² eases the drop in, so halfway through the time the head is a quarter of the way
            // down. It reaches the ground at k=1, the moment the detonation loop's age is 0.
            Vector3f head = new Vector3f(from).lerp(to, k * k); // accelerating fall
            // a slim streak quad up the fall path, not a line
            ribbon(b, from, head, 0.3F, 1.4F,
                    new float[]{0.8F, 0.8F, 0.85F, 0F},
                    new float[]{0.95F, 0.9F, 0.85F, 0.6F});
            // the bright tip
            ribbon(b, new Vector3f(head).lerp(from, 0.06F), head, 0.6F, 0.6F,
                    new float[]{1F, 0.7F, 0.3F, 0F}, new float[]{1F, 1F, 0.9F, 1F});
        }
        draw(b);
        normal();
        RenderSystem.depthMask(true);
    }

    // ======================================================================
    // the Cretaceous — jungle, herds, and the asteroid impact
    // ======================================================================

    private static void cretaceous(float t, float u) {
        // hit is negative before impact. burn climbs from 0 to 1 over the 30 s after it and tints
        // the dome and ground.
        float hit = u - ROCK_HIT;
        float burn = Mth.clamp(hit / 30F, 0F, 1F);
        dome(new float[]{0.98F, 0.52F - burn * 0.25F, 0.36F - burn * 0.25F},
                new float[]{0.24F + burn * 0.35F, 0.2F - burn * 0.1F, 0.38F - burn * 0.3F},
                new float[]{0.12F, 0.1F, 0.08F}, 1F);

        // cloud bands low on the sky
        normal();
        RenderSystem.depthMask(false);
        // The cloud bands draw without depth, over the dome only, before the ground is laid.
        RenderSystem.disableDepthTest();
        BufferBuilder clouds = colours(VertexFormat.Mode.QUADS);
        for (int i = 0; i < 9; i++) {
            // Nine bands spread from about −1.4 to 1.5 rad, jittered by up to 0.2, with elevations
            // cycling 0.06/0.11/0.16 and half-lengths 0.25..0.49. Each end goes through
            // SkyDraw.dir with yawRad+π added and is scaled to 90 units.
            float a = -1.4F + i * 0.36F + Mth.sin(i * 7.1F) * 0.2F;
            float el = 0.06F + (i % 3) * 0.05F;
            float len = 0.25F + (i % 4) * 0.08F;
            Vector3f p0 = SkyDraw.dir(a - len + yawRad + Mth.PI, el).mul(90F);
            Vector3f p1 = SkyDraw.dir(a + len + yawRad + Mth.PI, el).mul(90F);
            float[] cc = {1F, 0.55F, 0.55F, 0.35F};
            ribbon(clouds, p0, p1, 2F, 2.5F, cc, cc);
        }
        draw(clouds);
        RenderSystem.enableDepthTest();

        // the jungle floor, reddening after the impact
        ground(JUNGLE, 3F, 0.75F + burn * 0.3F, 0.62F, 0.55F,
                new float[]{0.5F + burn * 0.3F, 0.35F, 0.32F});

        // the asteroid, falling towards the impact site
        float rk = (u - ROCK_FROM) / (ROCK_HIT - ROCK_FROM);
        if (rk >= 0 && rk < 1) {
            float e = rk * rk; // accelerating
            Vector3f start = SkyDraw.dir(yawRad + ROCK_ANGLE + Mth.PI - 0.7F, 1F).mul(92F);
            // The end subtracts the drift that ax/az add, so the impact site stays fixed while the
            // frame drifts. It lies 92 away and 2 above ground.
            Vector3f end = new Vector3f(ax(ROCK_ANGLE, 92F) - dx, G + 2F, az(ROCK_ANGLE, 92F) - dz);
            Vector3f head = new Vector3f(start).lerp(end, e);
            float size = 2F + 7F * e;
            // the fiery trail behind the rock
            additive();
            RenderSystem.disableDepthTest(); // never fight the dome
            BufferBuilder tr = colours(VertexFormat.Mode.QUADS);
            // The tail lags the head by 0.35 in eased progress, clamped at the start point.
            Vector3f back = new Vector3f(start).lerp(end, Math.max(0, e - 0.35F));
            ribbon(tr, back, head, 0.5F, size * 1.6F,
                    new float[]{1F, 0.4F, 0.2F, 0F},
                    new float[]{1F, 0.6F, 0.25F, 0.8F});
            ribbon(tr, back, head, 0.2F, size * 0.8F,
                    new float[]{1F, 0.9F, 0.6F, 0F},
                    new float[]{1F, 0.95F, 0.8F, 0.9F});
            draw(tr);
            // The rock's halo is 3.5 times its size.
            glow(head.x, head.y, head.z, size * 3.5F, 1F, 0.7F, 0.35F, 0.9F);
            // the rock itself, camera-facing
            normal();
            BufferBuilder rb = textured(ASTEROID);
            // The rock is a camera-facing quad of half-size size, growing from 2 to 9.
            face(rb, head.x, head.y, head.z, size, 1F, 1F, 1F, 1F);
            draw(rb);
            // The asteroid disappears exactly when hit reaches 0, the frame the impact branch
            // begins.
            RenderSystem.enableDepthTest();
        }

        // the impact: a rising fireball and a spreading ground ring
        if (hit >= 0) {
            // The impact uses the same undrifted site as the end of the fall.
            float x = ax(ROCK_ANGLE, 92F) - dx, z = az(ROCK_ANGLE, 92F) - dz;
            // sw reaches 1 at hit = FALL+14 = 28 s.
            float sw = Math.min(1F, hit / (FALL + 14));
            RenderSystem.disableDepthTest();
            // The outer fireball rises from 10 to 40 above ground while growing from 25 to 80; the
            // inner core fades out over 25 s.
            glow(x, G + 10F + sw * 30F, z, 25F + sw * 55F, 1F, 0.5F, 0.2F, 0.9F);
            glow(x, G + 5F + sw * 15F, z, 10F + sw * 25F, 1F, 0.95F, 0.7F, Math.max(0, 1F - hit / 25F));
            RenderSystem.enableDepthTest();
            // The ground ring grows 2.6 units per second with no limit in this code; at 30 s it is
            // 78 out.
            groundRing(x, G + 0.2F, z, hit * 2.6F, 8F, new float[]{1F, 0.55F, 0.25F, 0.8F});
        }

        // the life: textured billboards, sorted far to near and batched
        // per texture
        record Thing(ResourceLocation tex, float x, float z, float w, float h, boolean flip, float shade, float d) {}
        // d is the squared distance from the viewer, which is enough for ordering.
        List<Thing> things = new ArrayList<>();
        boolean low = LowPerf.on();
        // Low perf halves trees and ferns; all ten animals are always drawn.
        for (int ti = 0; ti < TREES.length; ti += low ? 2 : 1) {
            float[] tr = TREES[ti];
            float x = ax(tr[0], tr[1]), z = az(tr[0], tr[1]);
            // width is a third of the height
            things.add(new Thing(CONIFER, x, z, tr[2] / 3F, tr[2], tr[0] > 3F, 0.75F, x * x + z * z));
        }
        for (int fi = 0; fi < FERNS.length; fi += low ? 2 : 1) {
            float[] f = FERNS[fi];
            float x = ax(f[0], f[1]), z = az(f[0], f[1]);
            // Trees and ferns at angles above 3 rad are mirrored.
            things.add(new Thing(FERN, x, z, f[2], f[2], f[0] > 3F, 0.85F, x * x + z * z));
        }
        // flee is 1 before impact, then 1+hit/10, capped at 3 from 20 s on.
        float flee = hit > 0 ? 1F + Math.min(2F, hit / 10F) : 1F; // herds speed up after the impact
        // The extra walk is hit·(flee−1)/2 = hit²/20 for the first 20 s, then 2·hit−20. Both give
        // 20 at hit 20, so there is no jump, and afterwards the herds move three times as fast.
        float walked = u + (hit <= 0 ? 0F : hit < 20F ? hit * (flee - 1F) * 0.5F : 2F * hit - 20F);
        for (float[] bs : BEASTS) {
            // An animal turns bs[4]·0.05 rad per walked second around the viewer; speed 0.1 gives
            // 0.005 rad/s.
            float a = bs[1] + bs[4] * walked * 0.05F;
            float x = ax(a, bs[2]), z = az(a, bs[2]);
            // face along travel: advance the angle a hair and compare
            float ma = a + 0.01F * Math.signum(bs[4]);
            float mx = ax(ma, bs[2]) - x, mz = az(ma, bs[2]) - z;
            boolean flip = mx * (-z) + mz * x < 0;
            ResourceLocation tex = bs[0] == 0 ? SAUROPOD : bs[0] == 1 ? REX : HADROSAUR;
            float aspect = bs[0] == 0 ? 1.5F : bs[0] == 1 ? 1F : 1.333F; // texture aspect ratios
            // The width is the height times the texture aspect, so a 13-tall sauropod is 19.5
            // wide.
            things.add(new Thing(tex, x, z, bs[3] * aspect, bs[3], flip, 0.9F, x * x + z * z));
        }
        // The sort runs far to near, because the billboards are alpha-blended without depth
        // writes.
        things.sort((p, q) -> Float.compare(q.d(), p.d()));
        normal();
        RenderSystem.depthMask(false);
        float warm = 1F + burn * 0.25F;
        ResourceLocation bound = null;
        BufferBuilder b = null;
        // A new buffer starts whenever the texture differs from the previous item's. Interleaved
        // textures cost more draws, but the far-to-near order holds. The reference comparison
        // works because every Thing holds one of the shared constants.
        for (Thing th : things) {
            if (th.tex() != bound) {
                if (b != null) draw(b);
                bound = th.tex();
                b = textured(bound);
            }
            // a small walking bob for the animals
            float bob = low || th.tex() == CONIFER || th.tex() == FERN
                    ? 0F : Mth.abs(Mth.sin(t * 0.25F + th.x())) * 0.15F;
            float s = th.shade();
            stand(b, th.x(), G - 0.1F + bob, th.z(), th.w(), th.h(), th.flip(),
                    s * warm, s * 0.82F, s * 0.78F, 1F);
        }
        if (b != null) draw(b);
        RenderSystem.depthMask(true);
    }

    // ======================================================================
    // the black hole — the pull, and the lens
    // ======================================================================

    private static void blackHole(float t, float u) {
        float k = u / 110F; // 0 far away -> 1 close
        dome(new float[]{0.01F, 0.01F, 0.025F}, new float[]{0.0F, 0.0F, 0.01F}, new float[]{0.01F, 0.01F, 0.02F}, 1F);
        // Everything here draws without depth test, so draw order alone decides what covers what.
        RenderSystem.disableDepthTest();

        // scene basis
        float dist = 60F;
        // dir is the anchor facing lifted slightly by 0.12, then normalized. The hole's centre C
        // sits 60 along it, and its radius grows from 7 to 13 by k=1.
        Vector3f dir = new Vector3f(-Mth.sin(yawRad), 0.12F, Mth.cos(yawRad)).normalize(); // viewer->hole
        Vector3f C = new Vector3f(dir).mul(dist);
        float rs = 7F + 6F * k * k; // the hole swells over the era
        Vector3f n = new Vector3f(dir).negate(); // toward viewer
        // right and up span the plane facing the viewer. n always has a horizontal part, so right
        // never collapses.
        Vector3f right = new Vector3f(-n.z, 0, n.x).normalize();
        Vector3f up = right.cross(n, new Vector3f()).normalize();

        // gravitational lensing: star streaks bent around the hole
        additive();
        BufferBuilder stars = colours(VertexFormat.Mode.QUADS);
        // With rs 7 the ring angle is ≈0.187 rad; at k=1, with rs 13, it is ≈0.347.
        float thetaE = rs * 1.6F / dist; // notional Einstein radius
        boolean low = LowPerf.on();
        for (int si = 0; si < STARS.length; si += low ? 2 : 1) {
            float[] s = STARS[si];
            Vector3f d = new Vector3f(s[0], s[1], s[2]);
            float cos = d.dot(dir);
            float th = (float) Math.acos(Mth.clamp(cos, -1F, 1F));
            float bright = s[3];
            // Stars within 0.9 rad of the hole's direction are bent into arcs; the rest get a
            // short pull streak.
            if (th < 0.9F) {
                // bent image (only the outer one of the two is drawn)
                float thp = (th + Mth.sqrt(th * th + 4F * thetaE * thetaE)) * 0.5F;
                Vector3f perp = new Vector3f(d).sub(new Vector3f(dir).mul(cos));
                // A star exactly on the axis has no perpendicular, so up is used instead.
                if (perp.lengthSquared() < 1e-8F) perp = new Vector3f(up);
                perp.normalize();
                // The image sits 95 out, at angle thp from the hole's direction, in the plane of
                // dir and perp.
                Vector3f img = new Vector3f(dir).mul(Mth.cos(thp)).add(new Vector3f(perp).mul(Mth.sin(thp)))
                        .mul(95F);
                // stretch into a tangential arc, strongest near the ring
                float arc = Mth.clamp(thetaE * thetaE / Math.max(thp * thp, 1e-4F), 0F, 1.2F) * (1F + k * 2.5F);
                // The arc runs perpendicular to both dir and perp. Its half-length is
                // arc·95·thp·0.6 plus the star's size.
                Vector3f tang = new Vector3f(dir).cross(perp).normalize()
                        .mul(arc * 95F * thp * 0.6F + s[4]);
                float[] col = {0.85F, 0.9F, 1F, bright};
                ribbon(stars, new Vector3f(img).sub(tang), new Vector3f(img).add(tang), s[4] * 1.6F, s[4] * 1.6F, col, col);
            } else {
                // far field: gentle radial drag toward the hole
                Vector3f p = new Vector3f(d).mul(95F);
                // Each far star gets a streak pointing at C, with length equal to its size plus 2k
                // times its brightness.
                Vector3f pull = new Vector3f(C).sub(p).normalize().mul(s[4] + k * 2F * bright);
                float[] col = {0.85F, 0.9F, 1F, bright};
                ribbon(stars, p, new Vector3f(p).add(pull), s[4] * 1.8F, s[4] * 1.8F, col, col);
            }
        }
        draw(stars);

        // the disc — a textured tilted annulus in two halves; the far half
        // is drawn first so the shadow covers it
        Vector3f tilt = new Vector3f(n).mul(Mth.cos(0.14F)).add(new Vector3f(up).mul(-Mth.sin(0.14F)));
        // near=false draws the segments whose sine is at most 0, the half leaning away from the
        // viewer, so the shadow drawn next covers it.
        disk(C, right, tilt, rs, t, false);

        // the black shadow, then the photon rings over it
        normal();
        RenderSystem.depthMask(false);
        // The fan has its centre plus 49 rim vertices, the first and last at the same angle,
        // closing an opaque black disc of radius rs facing the viewer.
        BufferBuilder sh = colours(VertexFormat.Mode.TRIANGLE_FAN);
        c(sh, C.x, C.y, C.z, 0F, 0F, 0F, 1F);
        for (int i = 0; i <= 48; i++) {
            float a = Mth.TWO_PI * i / 48F;
            Vector3f p = new Vector3f(right).mul(Mth.cos(a) * rs).add(new Vector3f(up).mul(Mth.sin(a) * rs)).add(C);
            c(sh, p.x, p.y, p.z, 0F, 0F, 0F, 1F);
        }
        draw(sh);
        additive();
        BufferBuilder ring = colours(VertexFormat.Mode.QUADS);
        // a sharp white-hot ring and a wider orange one, fading at the sides
        lensRing(ring, C, right, up, rs * 1.0F, rs * 1.1F, 1F, 0.0F, new float[]{1F, 0.95F, 0.85F});
        lensRing(ring, C, right, up, rs * 1.08F, rs * 1.9F, 0.85F, 0.75F, new float[]{1F, 0.75F, 0.4F});
        draw(ring);
        // A soft glow of 3.2 times rs sits behind the near half of the disc.
        glow(C.x, C.y, C.z, rs * 3.2F, 1F, 0.7F, 0.4F, 0.35F);
        // The near half is drawn last, across the front of the shadow.
        disk(C, right, tilt, rs, t, true);

        // hot parcels spiralling in
        BufferBuilder fall = colours(VertexFormat.Mode.QUADS);
        for (int ri = 0; ri < INFALL.length; ri += low ? 2 : 1) {
            float[] r = INFALL[ri];
            // life loops from 0 to 1; speed 1 gives one loop per ≈83 s of t.
            float life = ((t * 0.012F * r[2] + r[0]) % 1F); // 0 = outer edge, 1 = near the centre
            // The radius shrinks to 15% of its start by life 1.
            float rad = rs * r[1] * (1F - life * 0.85F);
            float ang = r[0] * 5F + life * 8F * r[2]; // winds around as it falls
            // Parcels follow a flattened orbit: full radius along right, 35% along tilt and 25%
            // along up.
            Vector3f p = new Vector3f(right).mul(Mth.cos(ang) * rad).add(new Vector3f(tilt).mul(Mth.sin(ang) * rad * 0.35F))
                    .add(new Vector3f(up).mul(Mth.sin(ang) * rad * 0.25F)).add(C);
            // a streak quad stretching back along the spiral, not a line
            float ang2 = ang - 0.25F - life * 0.6F;
            float rad2 = rad * 1.08F;
            Vector3f q = new Vector3f(right).mul(Mth.cos(ang2) * rad2).add(new Vector3f(tilt).mul(Mth.sin(ang2) * rad2 * 0.35F))
                    .add(new Vector3f(up).mul(Mth.sin(ang2) * rad2 * 0.25F)).add(C);
            // Each streak is a thin clear tail widening to a head of width r[3].
            ribbon(fall, q, p, 0.05F, r[3],
                    new float[]{1F, 0.6F, 0.3F, 0F}, new float[]{1F, 0.85F, 0.6F, 0.9F});
        }
        draw(fall);
        normal();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
    }

    /** The accretion disc: a textured annulus, one half (near or far) per call. */
    private static void disk(Vector3f C, Vector3f right, Vector3f depth, float rs, float t, boolean near) {
        additive();
        BufferBuilder b = textured(DISK);
        // Low perf halves the segment count.
        int seg = LowPerf.on() ? 32 : 64;
        // The annulus runs from 1.6rs to 4.2rs; rs 7 gives 11.2 to 29.4.
        float rin = rs * 1.6F, rout = rs * 4.2F;
        // spin scrolls u slowly, so the texture appears to turn.
        float spin = t * 0.004F;
        for (int i = 0; i < seg; i++) {
            float a0 = Mth.TWO_PI * i / seg, a1 = Mth.TWO_PI * (i + 1) / seg;
            // A segment's half is chosen by the sine of its mid-angle; a positive sine leans
            // toward the depth vector, which faces the viewer.
            float s = Mth.sin((a0 + a1) * 0.5F);
            if ((s > 0) != near) continue; // only the requested half
            // doppler-ish lean: brighter on one side
            float beam = 0.75F + 0.35F * Mth.cos((a0 + a1) * 0.5F);
            float[] in = {1F * beam, 0.95F * beam, 0.85F * beam, 1F};
            float[] out = {0.95F, 0.45F, 0.15F, 0F};
            // u spans 4 over the full circle, so the texture wraps four times around.
            float u0 = a0 / Mth.TWO_PI * 4F + spin, u1 = a1 / Mth.TWO_PI * 4F + spin;
            Vector3f p0 = new Vector3f(right).mul(Mth.cos(a0)).add(new Vector3f(depth).mul(Mth.sin(a0)));
            Vector3f p1 = new Vector3f(right).mul(Mth.cos(a1)).add(new Vector3f(depth).mul(Mth.sin(a1)));
            Vector3f i0 = new Vector3f(p0).mul(rin).add(C);
            Vector3f i1 = new Vector3f(p1).mul(rin).add(C);
            Vector3f o0 = new Vector3f(p0).mul(rout).add(C);
            Vector3f o1 = new Vector3f(p1).mul(rout).add(C);
            // The inner edge is opaque and tinted by the brightness factor; the outer edge is
            // clear orange.
            ct(b, i0.x, i0.y, i0.z, u0, 0, in[0], in[1], in[2], in[3]);
            ct(b, i1.x, i1.y, i1.z, u1, 0, in[0], in[1], in[2], in[3]);
            ct(b, o1.x, o1.y, o1.z, u1, 1, out[0], out[1], out[2], out[3]);
            ct(b, o0.x, o0.y, o0.z, u0, 1, out[0], out[1], out[2], out[3]);
        }
        draw(b);
    }

    private static void lensRing(BufferBuilder b, Vector3f C, Vector3f right, Vector3f up,
                                 float rin, float rout, float alpha, float topBottom, float[] col) {
        // Low perf halves the segment count.
        int seg = LowPerf.on() ? 36 : 72;
        for (int i = 0; i < seg; i++) {
            float a0 = Mth.TWO_PI * i / seg, a1 = Mth.TWO_PI * (i + 1) / seg;
            // With topBottom 0.75, the sides (sine 0) get 0.25·alpha and the top and bottom get
            // full alpha. The 0.7 power widens the bright arcs.
            float w0 = alpha * (1F - topBottom + topBottom * (float) Math.pow(Math.abs(Mth.sin(a0)), 0.7));
            float w1 = alpha * (1F - topBottom + topBottom * (float) Math.pow(Math.abs(Mth.sin(a1)), 0.7));
            Vector3f d0 = new Vector3f(right).mul(Mth.cos(a0)).add(new Vector3f(up).mul(Mth.sin(a0)));
            Vector3f d1 = new Vector3f(right).mul(Mth.cos(a1)).add(new Vector3f(up).mul(Mth.sin(a1)));
            Vector3f i0 = new Vector3f(d0).mul(rin).add(C), i1 = new Vector3f(d1).mul(rin).add(C);
            Vector3f o0 = new Vector3f(d0).mul(rout).add(C), o1 = new Vector3f(d1).mul(rout).add(C);
            // The inner edge carries the weight and the outer edge is alpha 0, so each ring fades
            // outward.
            c(b, i0.x, i0.y, i0.z, col[0], col[1], col[2], w0);
            c(b, i1.x, i1.y, i1.z, col[0], col[1], col[2], w1);
            c(b, o1.x, o1.y, o1.z, col[0], col[1], col[2], 0F);
            c(b, o0.x, o0.y, o0.z, col[0], col[1], col[2], 0F);
        }
    }

}
