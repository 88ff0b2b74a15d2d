/*
 * Plays the finale's server-sent effect timelines on the client and draws crowns over nearby
 * Blackheart entities. Messages come in through the FinaleNet.onFx hook and are stored in the
 * shared LIVE list, each stamped with the game tick it arrived. The client tick removes expired
 * entries and spawns vanilla particles, and a per-frame HellfireFx hook draws flames. At the
 * AFTER_ENTITIES stage, onStage copies LIVE and the halo data, then defers a glow pass, a decal
 * pass and a soul-sprite pass through LateGlow. The static emissive and low flags are set inside
 * each deferred glow or decal draw, before the quad helpers read them. LIVE is cleared on logout,
 * outside a flashback level, or by a kind 19 message.
 */
package com.melmelix.flashback.hellfire.finale.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ModRenderTypes;
import com.melmelix.client.ShaderCompat;
import com.melmelix.earth10005.client.DoomCrackle;
import com.melmelix.flashback.Flashback;
import com.melmelix.flashback.hellfire.finale.BlackheartEntity;
import com.melmelix.flashback.hellfire.finale.FinaleNet;
import com.melmelix.rider.moves.client.HellfireFx;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-side renderer for the finale's server-sent effect timelines ({@link FinaleNet.Fx}):
 * particles, flames, glow and decal quads drawn through the deferred {@code LateGlow} passes,
 * and soul sprites. Also draws the crowns above nearby Blackheart entities.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class FinaleFx {
    private FinaleFx() {}

    /**
     * Plain texture for the glow and decal buffers; full-format vertices sample it at UV 0.5, 0.5,
     * so only vertex colour shows.
     */
    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");
    /**
     * Soul sheet that sprite() reads as a grid of four frame columns by three rows, with the row
     * chosen by kind % 3.
     */
    private static final ResourceLocation SOUL = MelmeLixMod.id("textures/entity/hellfire/finale/soul.png");

    /** Four colour ramps, bright to deep: violet, blue, red, gold. */
    private static final float[][][] PAL = {
        {{0.95f, 0.84f, 1.00f}, {0.74f, 0.42f, 1.00f}, {0.44f, 0.17f, 0.86f}, {0.20f, 0.06f, 0.45f}},
        {{0.93f, 0.98f, 1.00f}, {0.56f, 0.88f, 1.00f}, {0.22f, 0.56f, 0.96f}, {0.08f, 0.22f, 0.50f}},
        {{1.00f, 0.90f, 0.82f}, {1.00f, 0.36f, 0.22f}, {0.78f, 0.09f, 0.10f}, {0.36f, 0.02f, 0.05f}},
        {{1.00f, 0.96f, 0.80f}, {1.00f, 0.72f, 0.25f}, {0.95f, 0.36f, 0.06f}, {0.50f, 0.10f, 0.02f}}
    };

    /**
     * Pairs a message with the game tick it arrived; every consumer derives age as current tick
     * minus born.
     */
    private static final class Live {
        final FinaleNet.Fx m; final long born;
        Live(FinaleNet.Fx m, long born) { this.m = m; this.born = born; }
    }
    /**
     * Shared by accept, onTick, flames and onStage. The loops iterate over toArray copies, so list
     * changes made while iterating cannot break the loop. accept's default branch caps it at 160
     * entries, but the replacement effects in cases 6 and 23 are added without that check.
     */
    private static final List<Live> LIVE = new ArrayList<>();
    /**
     * Used only for particle jitter; the render paths use hash() so the same effect and time slot
     * give the same pattern on every frame.
     */
    private static final RandomSource RNG = RandomSource.create();
    // Render state set at the start of each deferred pass.
    private static boolean emissive, low;

    static void setup() {
        // accept and flames are reached only through these two hooks, so effects and flames depend
        // on this running first.
        FinaleNet.onFx = FinaleFx::accept;
        // kinds 20 and 27 also draw flames through HellfireFx's per-frame hook
        HellfireFx.onFrame(FinaleFx::flames);
    }

    private static long now() {
        ClientLevel l = Minecraft.getInstance().level;
        // Without a level the stamp is 0; onTick clears LIVE whenever the level is null, so such
        // entries do not outlive that state.
        return l == null ? 0 : l.getGameTime();
    }

    // --- receive -----------------------------------------------------------------------------

    /** Kinds where a new message replaces the live entry with the same id. */
    private static boolean keyed(int kind) {
        // With the same id, a new message replaces the old entry instead of stacking. For example,
        // re-sending kind 5 or kind 7 with a new start or angle moves that mote or beam.
        return kind == 5 || kind == 7 || kind == 10 || kind == 22;
    }

    static void accept(FinaleNet.Fx m) {
        // Kinds 6, 11, 19, 23 and 28 are control messages that edit the list or cue music and are
        // never stored themselves; every other kind goes to the default branch.
        switch (m.kind()) {
            case 6 -> {
                // replace the moving mote with a burst at the given point
                LIVE.removeIf(l -> l.m.kind() == 5 && l.m.id() == m.id());
                // Becomes a kind 3 burst at the mote's end point. Size is at least 1, the timeline
                // is 8 ticks, and it keeps the incoming colour, so its palette matches the mote.
                LIVE.add(new Live(new FinaleNet.Fx(3, 0, m.ax(), m.ay(), m.az(),
                    0, 0, 0, Math.max(1f, m.size()), 8, m.colour()), now()));
            }
            // Cancels a kind 10 arc early; an unmatched id removes nothing.
            case 11 -> LIVE.removeIf(l -> l.m.kind() == 10 && l.m.id() == m.id());
            case 19 -> LIVE.clear();
            case 23 -> {
                LIVE.removeIf(l -> l.m.kind() == 22 && l.m.id() == m.id());
                // The kind 22 cloud ends in a kind 16 ground crown of size 2.4 over 14 ticks using
                // the blue ramp (colour 1). It is followed by a kind 12 with colour 8, for which
                // draw and onTick skip and souls renders only the short small spiral.
                LIVE.add(new Live(new FinaleNet.Fx(16, 0, m.ax(), m.ay(), m.az(),
                    0, 0, 0, 2.4f, 14, 1), now()));
                LIVE.add(new Live(new FinaleNet.Fx(12, 0, m.ax(), m.ay(), m.az(),
                    0, 0, 0, 1.6f, 60, 8), now()));
            }
            // Hands the id to FinaleMusic.cue; nothing is added to LIVE.
            case 28 -> FinaleMusic.cue(m.id());
            default -> {
                // Removal runs before the size check, so an update to a keyed effect still goes
                // through at the 160 cap: the count drops to 159, then the new entry is added. A
                // new unkeyed message at the cap is dropped without notice.
                if (keyed(m.kind())) LIVE.removeIf(l -> l.m.kind() == m.kind() && l.m.id() == m.id());
                if (LIVE.size() < 160) LIVE.add(new Live(m, now()));
            }
        }
    }

    /** Extra ticks that kinds 1, 2 and 25 stay alive after their timeline ends. */
    private static int tail(int kind) {
        // Line, circle and cone flash for four ticks after the timeline with alpha 1 - (age - T) /
        // 4. The tail keeps them alive for that flash: with ticks 20, the entry is removed once
        // age passes 24, and at age 22 the flash alpha is 0.5.
        return kind == 1 || kind == 2 || kind == 25 ? 4 : 0;
    }

    // --- world ticker: particles -------------------------------------------------------------

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Effects are tied to the flashback level; losing the level or the player, or changing to
        // another level, wipes them so none carry over.
        if (level == null || mc.player == null || !Flashback.isLevel(level)) { LIVE.clear(); return; }
        // While paused, nothing expires and no particles spawn; born stamps are game ticks, so
        // ages do not advance during the pause either.
        if (mc.isPaused() || LIVE.isEmpty()) return;
        long t = level.getGameTime();
        // An entry survives while its age is at most ticks plus tail. For example, a kind 13 with
        // ticks 30 is removed on the tick its age reaches 31.
        LIVE.removeIf(l -> t - l.born > l.m.ticks() + tail(l.m.kind()));
        for (Live l : LIVE.toArray(new Live[0])) {
            FinaleNet.Fx m = l.m;
            // Whole ticks here, unlike the render paths, which add the partial tick.
            int age = (int)(t - l.born);
            Vec3 start = m.a();
            switch (m.kind()) {
                case 4 -> {
                    // Particles only in the first ten ticks. Colour 0 picks squid ink, any other
                    // colour picks soul. The spread is size wide horizontally and up to by high,
                    // the same height pillar() uses.
                    if (age < 10) for (int i = 0; i < LowPerf.particles(4); i++)
                        add(level, m.colour() == 0 ? ParticleTypes.SQUID_INK : ParticleTypes.SOUL,
                            start.x + (RNG.nextDouble() - 0.5) * m.size(), start.y + RNG.nextDouble() * m.by(),
                            start.z + (RNG.nextDouble() - 0.5) * m.size(),
                            (RNG.nextDouble() - 0.5) * 0.1, 0.12, (RNG.nextDouble() - 0.5) * 0.1);
                }
                case 5 -> {
                    // b is a per-tick velocity; draw and souls use the same start + b × age, so
                    // the trail stays on the drawn mote.
                    Vec3 p = start.add(m.b().scale(age));
                    // Spawns on average every second tick, or every fourth with LowPerf on.
                    if (RNG.nextInt(LowPerf.on() ? 4 : 2) == 0)
                        add(level, m.colour() == 1 ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.SQUID_INK,
                            p.x, p.y, p.z, 0, 0.01, 0);
                }
                case 7 -> {
                    // The upper bits of the colour hold the warning length in ticks. Smoke follows
                    // the beam angle bx + by × (age - warn) used by beam(), at a random distance
                    // up to bz, 0.6 below the origin.
                    int warn = m.colour() >> 8;
                    if (age >= warn && RNG.nextInt(2) == 0) {
                        double ang = m.bx() + m.by() * (age - warn);
                        double d = RNG.nextDouble() * m.bz();
                        add(level, ParticleTypes.LARGE_SMOKE, start.x + Math.cos(ang) * d,
                            start.y - 0.6, start.z + Math.sin(ang) * d, 0, 0.05, 0);
                    }
                }
                case 12 -> {
                    // Colour 8 is the small soul-only variant and gets no particles.
                    if (m.colour() != 8) for (int i = 0; i < LowPerf.particles(3); i++) {
                        double an = RNG.nextDouble() * Math.PI * 2;
                        double r = RNG.nextDouble() * m.size();
                        add(level, ParticleTypes.END_ROD, start.x + Math.cos(an) * r,
                            start.y + RNG.nextDouble() * 3, start.z + Math.sin(an) * r,
                            0, 0.12 + RNG.nextDouble() * 0.1, 0);
                    }
                }
                case 13 -> {
                    for (int i = 0; i < LowPerf.particles(3); i++) {
                        double an = RNG.nextDouble() * Math.PI * 2;
                        // The square root spreads the points evenly over the disc's area instead
                        // of bunching them at the centre.
                        double r = Math.sqrt(RNG.nextDouble()) * m.size();
                        add(level, ParticleTypes.SQUID_INK, start.x + Math.cos(an) * r, start.y + 0.1,
                            start.z + Math.sin(an) * r, 0, 0.03 + RNG.nextDouble() * 0.04, 0);
                    }
                }
                case 15 -> {
                    Vec3 end = m.b();
                    if (RNG.nextInt(2) == 0) {
                        // Particles drift along 5% of the start-to-end vector per tick, toward the
                        // end point.
                        Vec3 d = end.subtract(start).scale(0.05);
                        add(level, ParticleTypes.SQUID_INK, start.x + (RNG.nextDouble() - 0.5),
                            start.y + RNG.nextDouble(), start.z + (RNG.nextDouble() - 0.5), d.x, d.y, d.z);
                    }
                }
                case 21 -> {
                    // Kind 21 has no draw or souls case, so these clouds are its only visual.
                    for (int i = 0; i < LowPerf.particles(2); i++) {
                        double an = RNG.nextDouble() * Math.PI * 2;
                        double r = Math.sqrt(RNG.nextDouble()) * m.size();
                        add(level, ParticleTypes.CLOUD, start.x + Math.cos(an) * r,
                            start.y + 0.15 + RNG.nextDouble() * 0.5, start.z + Math.sin(an) * r,
                            (RNG.nextDouble() - 0.5) * 0.02, 0, (RNG.nextDouble() - 0.5) * 0.02);
                    }
                }
                case 27 -> {
                    // k runs 0 to 1 over the timeline; the embers rise from 1 to 6 blocks above
                    // start, and a spark fires every third tick.
                    double k = Math.min(1.0, (double) age / Math.max(1, m.ticks()));
                    HellfireFx.embers(start.add(0, 1.0 + k * 5.0, 0), new Vec3(0, 0.12, 0), 2);
                    if (age % 3 == 0)
                        HellfireFx.spark(start.add((RNG.nextDouble() - 0.5) * 0.5, 1.2 + k * 3.0,
                            (RNG.nextDouble() - 0.5) * 0.5), new Vec3(0, 0.22, 0), 0.9f, 14);
                }
                default -> { }
            }
        }
    }

    private static void add(ClientLevel level, ParticleOptions p, double x, double y, double z,
                            double vx, double vy, double vz) {
        // The true argument asks for the particle to be spawned regardless of distance from the
        // camera.
        level.addAlwaysVisibleParticle(p, true, x, y, z, vx, vy, vz);
    }

    // --- FX-layer flames ---------------------------------------------------------------------

    /** Flames for kinds 20 and 27 via {@code HellfireFx.flame}, tied to fx life. Registered on the frame hook. */
    static void flames(float pt) {
        if (LIVE.isEmpty()) return;
        long now = now();
        for (Live l : LIVE.toArray(new Live[0])) {
            FinaleNet.Fx m = l.m;
            // The partial tick is added so flame size and wobble move smoothly between ticks.
            float age = (now - l.born) + pt;
            if (m.kind() == 20) {
                // Fades in over the first 10 ticks and out over the last 12. Size 1.5 gives
                // round(4.5) = 5 flames.
                float in = Mth.clamp(age / 10f, 0f, 1f);
                float out = Mth.clamp((m.ticks() - age) / 12f, 0f, 1f);
                int n = Math.max(1, Math.round(m.size() * 3));
                for (int i = 0; i < n; i++) {
                    float an = i * 2.4f;
                    // Flames sit at angle steps of 2.4 radians. Their radius cycles through (i ×
                    // 7) % 5 = 0, 2, 4, 1, 3, which gives factors 0.4, 0.7, 1.0, 0.55 and 0.85 of
                    // 0.22 × size. A single flame sits at the centre.
                    float r = n == 1 ? 0f : 0.22f * m.size() * (0.4f + 0.6f * ((i * 7) % 5) / 4f);
                    HellfireFx.flame(m.a().add(Mth.cos(an) * r, -0.1, Mth.sin(an) * r),
                        (0.7f + 0.5f * m.size()) * in * (0.85f + 0.25f * Mth.sin(age * 0.35f + i * 1.3f)),
                        0.95f * out, i * 17 + 3);
                }
            } else if (m.kind() == 27) {
                float k = Mth.clamp(age / Math.max(1f, m.ticks()), 0f, 1f);
                for (int i = 0; i < 6; i++) {
                    float f = i / 5f;
                    // Six stacked flames. At k = 1 the top one (f = 1) reaches 0.2 + 2.2 + 7 = 9.4
                    // blocks, while each shrinks to 30% size and its alpha falls to zero.
                    double y = 0.2 + f * 2.2 + k * k * 7.0 * (0.5 + f * 0.5);
                    float size = (1.5f - f * 0.5f) * (1f - k * 0.7f);
                    HellfireFx.flame(m.a().add(Mth.sin(age * 0.3f + i) * 0.12 * k, y,
                        Mth.cos(age * 0.27f + i) * 0.12 * k), size, (1f - k) * 0.95f, i * 13 + 1);
                }
            }
        }
    }

    // --- deferred glow and decal passes ------------------------------------------------------

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        // Runs once per frame at this stage only, skips a shader mod's shadow pass, and does
        // nothing unless LateGlow is collecting deferred draws.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        if (ShaderCompat.shadowPass()) return;
        if (!LateGlow.deferring()) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || !Flashback.isLevel(level)) return;

        float pt = mc.getTimer().getGameTimeDeltaPartialTick(false);
        long t = level.getGameTime();
        Vec3 cam = event.getCamera().getPosition();
        // Copied into new vectors so the deferred soul pass keeps this frame's camera axes.
        Vector3f left = new Vector3f(event.getCamera().getLeftVector());
        Vector3f up = new Vector3f(event.getCamera().getUpVector());
        final boolean em = LateGlow.emissive();
        final boolean lo = LowPerf.on();

        List<float[]> halos = new ArrayList<>();
        for (Entity e : level.entitiesForRendering()) {
            // Only big Blackhearts without flag 4 within 120 blocks of the camera get a halo
            // (14400 = 120²).
            if (e instanceof BlackheartEntity b && b.big() && !b.flag(4)
                    && b.distanceToSqr(cam) < 14400) {
                Vec3 p = b.getPosition(pt);
                // crown scale depends on the current act
                int act = b.act();
                // For example, act 13 gives open 1.5, and halo() then uses radius 1.5 × 1.5 =
                // 2.25.
                float open = act == 13 || act == 14 || act == 16 ? 1.5f
                        : act == 15 || act == 9 ? 0.4f : 1f;
                // x, y, z, palette, scale, id, flag 1, flag 2, hitbox height
                halos.add(new float[]{(float)(p.x - cam.x), (float)(p.y + b.getBbHeight() * 1.02 - cam.y),
                    (float)(p.z - cam.z), b.form() == 3 ? 2f : 0f, open, b.getId(),
                    b.flag(1) ? 1f : 0f,
                    b.flag(2) ? 1f : 0f, b.getBbHeight()});
            }
        }
        if (LIVE.isEmpty() && halos.isEmpty()) return;
        // One copy shared by all three deferred draws, so messages arriving before they run do not
        // change this frame.
        final Live[] live = LIVE.toArray(new Live[0]);
        // Continuous tick count; the slot values derived from time / 2 step every two ticks and
        // reseed patterns.
        final float time = t + pt;

        // Pass 0 has only the glow buffer and pass 1 only the decal buffer. quad() sends coloured
        // quads to vc and black ones to dk and returns when its target is null, so each effect is
        // walked twice and every quad lands in exactly one pass.
        for (int pass = 0; pass < 2; pass++) {
            final boolean glow = pass == 0;
            LateGlow.defer((ps, buffers) -> {
                // Deferred code runs later, so the flags captured this frame are copied into the
                // statics that quad(), px() and DoomCrackle read.
                emissive = em;
                low = lo;
                DoomCrackle.emissive = em;
                DoomCrackle.low = lo;
                VertexConsumer vc = glow
                        ? buffers.getBuffer(em ? RenderType.eyes(WHITE) : LateGlow.glowType()) : null;
                VertexConsumer dk = glow ? null : buffers.getBuffer(ModRenderTypes.decal(WHITE));
                Matrix4f m = ps.last().pose();
                // Each effect has its own try, so one failing effect is reported through
                // LateGlow.drawFailed and the others still draw.
                for (Live l : live) try { draw(vc, dk, m, l.m, (t - l.born) + pt, time, cam, level, pt); }
                    catch (RuntimeException ex) { LateGlow.drawFailed("hellfire finale fx", ex); }
                for (float[] h : halos) halo(vc, dk, m, h, time);
            });
        }
        LateGlow.defer((ps, buffers) -> {
            // The third deferred draw puts soul sprites from the same copy into a glow decal
            // buffer textured with the soul sheet.
            VertexConsumer vc = buffers.getBuffer(ModRenderTypes.glowDecal(SOUL));
            Matrix4f m = ps.last().pose();
            for (Live l : live) try { souls(vc, m, l.m, (t - l.born) + pt, time, cam, left, up, level, pt, lo); }
                catch (RuntimeException ex) { LateGlow.drawFailed("hellfire finale souls", ex); }
        });
    }

    /**
     * Camera-relative float coordinates keep precision far from the origin; the pose matrix
     * supplies the rest of the transform.
     */
    private static Vector3f rel(Vec3 p, Vec3 cam) {
        return new Vector3f((float)(p.x - cam.x), (float)(p.y - cam.y), (float)(p.z - cam.z));
    }

    private static float hash(long a, long b) {
        // A repeatable pseudo-random factor keyed by two values, used where a pattern must not
        // flicker from frame to frame.
        return DoomCrackle.hash(a, b, 7L);
    }

    private static void vtx(VertexConsumer vc, Matrix4f m, float x, float y, float z,
                            float r, float g, float b, float a, boolean full) {
        // The full format writes UV, no overlay, full-bright light 0xF000F0 and an up normal, as
        // the eyes and decal types need. The short form writes position and colour only.
        if (full) vc.addVertex(m, x, y, z).setColor(r, g, b, a).setUv(0.5f, 0.5f)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0).setNormal(0, 1, 0);
        else vc.addVertex(m, x, y, z).setColor(r, g, b, a);
    }

    /**
     * A quad spanned by u and v around c. A null colour draws black into the decal buffer;
     * otherwise it goes to the glow buffer, with both windings when emissive.
     */
    private static void quad(VertexConsumer vc, VertexConsumer dk, Matrix4f m,
                             Vector3f c, Vector3f u, Vector3f v,
                             float x0, float y0, float x1, float y1, float[] col, float alpha) {
        // Alpha is clamped first, so fades that go negative after a timeline end are simply
        // skipped below 0.01.
        alpha = Mth.clamp(alpha, 0f, 1f);
        if (alpha <= 0.01f) return;
        // Corners a, b, c and d are (x0,y0), (x1,y0), (x1,y1) and (x0,y1) in the plane of u and v.
        // For example, with u = X, v = Z and 0, 0, 0.25, 0.25, this is a 0.25-block square on the
        // ground.
        float ax = c.x + u.x * x0 + v.x * y0, ay = c.y + u.y * x0 + v.y * y0, az = c.z + u.z * x0 + v.z * y0;
        float bx = c.x + u.x * x1 + v.x * y0, by = c.y + u.y * x1 + v.y * y0, bz = c.z + u.z * x1 + v.z * y0;
        float cx = c.x + u.x * x1 + v.x * y1, cy = c.y + u.y * x1 + v.y * y1, cz = c.z + u.z * x1 + v.z * y1;
        float dx = c.x + u.x * x0 + v.x * y1, dy = c.y + u.y * x0 + v.y * y1, dz = c.z + u.z * x0 + v.z * y1;
        // A black quad uses alpha as its opacity in the decal buffer.
        if (col == null) {
            if (dk == null) return;
            vtx(dk, m, ax, ay, az, 0, 0, 0, alpha, true);
            vtx(dk, m, bx, by, bz, 0, 0, 0, alpha, true);
            vtx(dk, m, cx, cy, cz, 0, 0, 0, alpha, true);
            vtx(dk, m, dx, dy, dz, 0, 0, 0, alpha, true);
            return;
        }
        if (vc == null) return;
        // Coloured quads fade by scaling the colour toward black while alpha stays 1. For example,
        // alpha 0.5 on (1, 0.36, 0.22) writes (0.5, 0.18, 0.11).
        float r = col[0] * alpha, g = col[1] * alpha, b = col[2] * alpha;
        vtx(vc, m, ax, ay, az, r, g, b, 1f, emissive);
        vtx(vc, m, bx, by, bz, r, g, b, 1f, emissive);
        vtx(vc, m, cx, cy, cz, r, g, b, 1f, emissive);
        vtx(vc, m, dx, dy, dz, r, g, b, 1f, emissive);
        // The second copy uses reverse winding, so the emissive quad is seen from either side.
        if (emissive) {
            vtx(vc, m, dx, dy, dz, r, g, b, 1f, true);
            vtx(vc, m, cx, cy, cz, r, g, b, 1f, true);
            vtx(vc, m, bx, by, bz, r, g, b, 1f, true);
            vtx(vc, m, ax, ay, az, r, g, b, 1f, true);
        }
    }

    /**
     * Ground basis X and Z and vertical Y, used as the u and v axes for flat and upright shapes.
     */
    private static final Vector3f X = new Vector3f(1, 0, 0);
    private static final Vector3f Y = new Vector3f(0, 1, 0);
    private static final Vector3f Z = new Vector3f(0, 0, 1);

    /**
     * Cell size in blocks: 0.25 for extents up to 9, 0.5 above, doubled in low mode. For example,
     * extent 20 with low mode gives 1.0.
     */
    private static float px(float extent) {
        float p = extent > 9f ? 0.5f : 0.25f;
        return low ? p * 2f : p;
    }

    private static void draw(VertexConsumer vc, VertexConsumer dk, Matrix4f m, FinaleNet.Fx fx,
                             float age, float time, Vec3 cam, ClientLevel level, float pt) {
        float[][] pal = PAL[Mth.clamp(fx.colour() & 0xFF, 0, 3)];
        Vec3 start = fx.a();
        // Forced to at least 1 so the age / T progress values never divide by zero.
        int T = Math.max(1, fx.ticks());
        switch (fx.kind()) {
            case 1 -> line(vc, dk, m, fx, age, cam, pal);
            case 2 -> circle(vc, dk, m, fx, age, cam, pal, time);
            case 3 -> {
                Vector3f c = rel(start, cam);
                Vector3f[] f = DoomCrackle.facing(c);
                // Progress is age / T, and the seed adds age / 2, so the burst pattern changes
                // every two ticks.
                DoomCrackle.burst(vc, dk, m, c, f[0], f[1], fx.size() * 1.6f,
                    Mth.clamp(age / T, 0f, 1f), fx.hashCode() + (long)(age / 2), 1f, pal[0], pal[1], pal[2]);
            }
            case 4 -> pillar(vc, dk, m, fx, age, cam, pal, time);
            case 5 -> {
                Vec3 p = start.add(fx.b().scale(age));
                Vector3f c = rel(p, cam);
                Vector3f[] f = DoomCrackle.facing(c);
                float s = fx.size();
                // The mote is a pixel disc of pp-sized cells. For s = 1, pp = 0.2 and n = 5; cell
                // (0, 0) has d = 0.707 × 0.2 ≈ 0.14 < 0.4 and gets the bright entry. The core is
                // coloured only when the whole colour equals 1; otherwise it is black.
                float pp = low ? s / 3f : s / 5f;
                long slot = (long)(time / 2);
                int n = (int)Math.ceil(s / pp);
                for (int i = -n; i < n; i++) for (int j = -n; j < n; j++) {
                    float d = Mth.sqrt((i + 0.5f) * (i + 0.5f) + (j + 0.5f) * (j + 0.5f)) * pp;
                    if (d <= s * 0.72f)
                        quad(vc, dk, m, c, f[0], f[1], i * pp, j * pp, (i + 1) * pp, (j + 1) * pp,
                            fx.colour() == 1 ? pal[d < s * 0.4f ? 0 : 1] : null, 0.95f);
                    else if (d <= s) quad(vc, dk, m, c, f[0], f[1], i * pp, j * pp, (i + 1) * pp, (j + 1) * pp,
                            pal[(i + j + slot) % 3 == 0 ? 0 : 1], 1f);
                }
                // time × 0.5 % 1 sweeps the progress from 0.3 to 0.5 and back every two ticks, so
                // the halo flickers.
                DoomCrackle.burst(vc, dk, m, c, f[0], f[1], s * 3.2f, 0.3f + 0.2f * (time * 0.5f % 1f),
                    fx.id() * 97L + slot, 0.9f, pal[0], pal[1], pal[2]);
            }
            case 7 -> beam(vc, dk, m, fx, age, cam, pal, time);
            case 8 -> wave(vc, dk, m, fx, age, cam, pal, time);
            case 10 -> {
                Vec3 end = fx.b();
                Vec3 d = end.subtract(start);
                // At least 6 points, about 2.2 per block (1.2 in low mode). For example, a
                // 10-block arc has 22 points.
                int n = Math.max(6, (int)(d.length() * (low ? 1.2 : 2.2)));
                for (int i = 0; i <= n; i++) {
                    // time × 0.25 % 1 shifts every index by up to one step, so points crawl toward
                    // the end one step every four ticks; any that pass k = 1 are skipped.
                    float k = (i + time * 0.25f % 1f) / n;
                    if (k > 1f) continue;
                    // Height starts 1.3 above start, dips to 0.65 - 1.4 = -0.75 at k = 0.5, and
                    // meets the end point at k = 1.
                    Vec3 p = start.add(d.scale(k)).add(0, 1.3 * (1 - k) - Math.sin(k * Math.PI) * 1.4, 0);
                    Vector3f c = rel(p, cam);
                    Vector3f[] f = DoomCrackle.facing(c);
                    float s = i % 3 == 0 ? 0.2f : 0.11f;
                    quad(vc, dk, m, c, f[0], f[1], -s, -s, s, s, pal[i % 3 == 0 ? 0 : 1], 1f);
                    if (i % 3 == 1) quad(vc, dk, m, c, f[0], f[1], -s * 0.6f, s, s * 0.6f, s * 2.4f, null, 0.9f);
                }
            }
            case 12 -> {
                // Colour 8 is souls only; nothing is drawn here for it.
                if (fx.colour() == 8) return;
                float k = Mth.clamp(age / T, 0f, 1f);
                float in = Mth.clamp(age / 16f, 0f, 1f);
                float out = Mth.clamp((T - age) / 30f, 0f, 1f);
                Vector3f c = rel(start, cam);
                // Always the blue ramp, whatever the message colour.
                float[][] sp = PAL[1];
                for (int i = 0; i < 4; i++) {           // four crossed vertical blades
                    float an = (float) Math.PI * i / 4f + time * 0.01f;
                    Vector3f u = new Vector3f(Mth.cos(an), 0, Mth.sin(an));
                    float w = fx.size() * 0.22f * in;
                    // Four blades 46 blocks tall turn slowly. They fade in over 16 ticks and out
                    // over the last 30.
                    quad(vc, dk, m, c, u, Y, -w, 0, w, 46f, sp[2], 0.35f * in * out);
                    quad(vc, dk, m, c, u, Y, -w * 0.4f, 0, w * 0.4f, 46f, sp[0], 0.5f * in * out);
                }
                Vector3f g = rel(start.add(0, 0.06, 0), cam);
                float p = px(20f);
                // The ring grows from 2 to 28 blocks. Like every ring and crown call here, its
                // radius is divided by the cell size p.
                DoomCrackle.ring(vc, dk, m, g, X, Z, (2f + 26f * k) / p, 0.6f, p, sp[1], out * (1f - k));
            }
            case 13 -> dark(vc, dk, m, fx, age, cam, pal, time);
            case 15 -> {
                // streams of motes flowing from start to end, alternating black and coloured
                Vec3 end = fx.b();
                Vec3 d = end.subtract(start);
                float in = Mth.clamp(age / 20f, 0f, 1f);
                // Seven streams of 14 motes, or 4 of 8 in low mode. Each mote loops along the path
                // at a speed that rises with the stream index; even streams are black.
                for (int sIdx = 0; sIdx < (low ? 4 : 7); sIdx++) {
                    float ph = sIdx * 1.7f;
                    int n = low ? 8 : 14;
                    for (int i = 0; i < n; i++) {
                        float k = ((float) i / n + time * 0.02f * (1 + 0.2f * sIdx)) % 1f;
                        float wob = Mth.sin(k * (float) Math.PI) * (0.5f + 0.25f * sIdx);
                        Vec3 p = start.add(d.scale(k)).add(Mth.cos(ph + k * 5) * wob,
                            Mth.sin(ph * 1.3f + k * 4) * wob * 0.6 + Math.sin(k * Math.PI) * 0.8,
                            Mth.sin(ph + k * 5) * wob);
                        Vector3f c = rel(p, cam);
                        Vector3f[] f = DoomCrackle.facing(c);
                        float s = 0.07f + 0.09f * (1f - k);
                        quad(vc, dk, m, c, f[0], f[1], -s, -s, s, s,
                            sIdx % 2 == 0 ? null : pal[i % 2], in);
                    }
                }
                Vector3f c = rel(end, cam);
                Vector3f[] f = DoomCrackle.facing(c);
                // The burst at the end point grows from 2.2 to 3.4 as the effect fades in.
                DoomCrackle.burst(vc, dk, m, c, f[0], f[1], 2.2f + 1.2f * in, 0.3f,
                    (long)(time / 2), in, pal[0], pal[1], pal[2]);
            }
            case 16 -> {
                // expanding ground crown and rings, with bursts scattered around it
                Vector3f c = rel(start.add(0, 0.06, 0), cam);
                float k = Mth.clamp(age / T, 0f, 1f);
                // Half of px(size × 2). For example, size 2.4 gives px(4.8) = 0.25, so p = 0.125.
                float p = px(fx.size() * 2f) * 0.5f;
                // The crown overshoots as it grows in the first quarter, holds full size, and
                // smoothly fades over the second half.
                float grow = k < 0.25f ? DoomCrackle.easeOutBack(k / 0.25f, 1.6f) : 1f;
                float fade = 1f - DoomCrackle.smooth(Math.max(0f, (k - 0.5f) / 0.5f));
                long seed = fx.hashCode(), slot = (long)(age / 2);
                DoomCrackle.crown(vc, dk, m, c, X, Z, 14, fx.size() * 1.5f * grow / p,
                    fx.size() * 0.35f / p, fx.size() * 0.2f / p, seed * 0.37f, 0.4f, 0.3f,
                    seed, slot, p, pal[0], pal[1], pal[2], fade);
                DoomCrackle.ring(vc, dk, m, c, X, Z, fx.size() * (0.6f + 2.4f * k) / p, 0.7f, p, pal[1], fade);
                DoomCrackle.ring(vc, dk, m, c, X, Z, fx.size() * (0.2f + 1.6f * k) / p, 0.6f, p, pal[0], fade * 0.8f);
                // Bursts spread outward with k, at hashed radii and heights, so they stay put from
                // frame to frame; there are 6, or 3 in low mode.
                for (int i = 0; i < (low ? 3 : 6); i++) {
                    float an = i * 1.05f + seed;
                    float r = fx.size() * (0.5f + 0.9f * k) * (0.6f + 0.4f * hash(seed, i));
                    Vector3f bc = new Vector3f(c.x + Mth.cos(an) * r, c.y + 0.4f + 0.9f * hash(seed, i + 9), c.z + Mth.sin(an) * r);
                    Vector3f[] f = DoomCrackle.facing(bc);
                    DoomCrackle.burst(vc, dk, m, bc, f[0], f[1], fx.size() * 0.7f, k,
                        seed + i * 31 + slot, 1f, pal[0], pal[1], pal[2]);
                }
            }
            case 18 -> {
                Entity e = level.getEntity(fx.id());   // follows the entity with this id
                // If the entity is not loaded on the client, nothing draws, yet the entry stays
                // until it expires.
                if (e != null) {
                    Vector3f c = rel(e.getPosition(pt).add(0, e.getBbHeight() * 0.62, 0), cam);
                    Vector3f[] f = DoomCrackle.facing(c);
                    long slot = (long)(time / 2);
                    float in = Mth.clamp(age / 30f, 0f, 1f);
                    DoomCrackle.burst(vc, dk, m, c, f[0], f[1], 3f + 3.5f * in, 0.3f,
                        slot * 3 + 5, 1f, PAL[1][0], PAL[1][1], PAL[1][2]);
                    float p = px(8f) * 0.5f;
                    Vector3f g = rel(e.getPosition(pt).add(0, 0.06, 0), cam);
                    DoomCrackle.crown(vc, dk, m, g, X, Z, 16, (2.5f + 3f * in) / p, 1.2f / p, 1f / p,
                        -time * 0.04f, 0.45f, 0.35f, 77L, slot, p, PAL[1][0], PAL[1][1], PAL[1][2], in);
                }
            }
            case 22 -> {
                // burst scaled by the value packed in the colour's upper bits, over a ground crown
                Vector3f c = rel(start.add(0, 1.3, 0), cam);
                Vector3f[] f = DoomCrackle.facing(c);
                long slot = (long)(time / 2);
                // hp is (colour >> 8) / 100 clamped to 0.2..1. For example, colour 0x3201 gives 50
                // / 100 = 0.5 on the blue ramp (low byte 1).
                float hp = Mth.clamp((fx.colour() >> 8) / 100f, 0.2f, 1f);
                DoomCrackle.burst(vc, dk, m, c, f[0], f[1], 2.6f * fx.size() * hp, 0.3f,
                    fx.id() * 53L + slot, 1f, pal[0], pal[1], pal[2]);
                Vector3f g = rel(start.add(0, 0.06, 0), cam);
                float p = px(4f) * 0.5f;
                DoomCrackle.crown(vc, dk, m, g, X, Z, 9, 1.9f * fx.size() / p, 0.9f * fx.size() / p,
                    0.7f * fx.size() / p, time * 0.03f, 0.4f, 0.3f, fx.id() * 11L, slot, p,
                    pal[0], pal[1], pal[2], 0.9f);
            }
            case 25 -> cone(vc, dk, m, fx, age, cam, pal);
            default -> { }
        }
    }

    /** Crown above a Blackheart, plus extra crown or rings when its flags are set. */
    private static void halo(VertexConsumer vc, VertexConsumer dk, Matrix4f m, float[] h, float time) {
        // h[3] is stored as 0 or 2, so the cast picks violet or red.
        float[][] pal = PAL[(int) h[3]];
        // The crown sits 0.14 hitbox heights below the stored point, which itself is at 1.02
        // heights, so about 0.88 of the height up.
        Vector3f c = new Vector3f(h[0], h[1] - h[8] * 0.14f, h[2]);
        Vector3f[] f = DoomCrackle.facing(c);
        long slot = (long)(time / 2);
        // A fixed cell size is used here instead of px(), halved compared to most effects.
        float p = low ? 0.25f : 0.125f;
        float r = 1.5f * h[4];
        DoomCrackle.crown(vc, dk, m, c, f[0], f[1], 12, r * 1.5f / p, r * 0.8f / p, r * 0.74f / p,
            time * 0.015f, 0.5f, 0.25f, (long) h[5] * 13, slot, p, pal[0], pal[1], pal[2], 0.85f);
        if (h[6] > 0.5f) {          // pulsing gold crown lower on the body
            float[][] w = PAL[3];
            Vector3f e = new Vector3f(h[0], h[1] - h[8] * 0.45f, h[2]);
            Vector3f[] g = DoomCrackle.facing(e);
            // The pulse swings the radius between 0.4 and 1.0 of 2.6 / p.
            float pulse = 0.7f + 0.3f * Mth.sin(time * 0.9f);
            DoomCrackle.crown(vc, dk, m, e, g[0], g[1], 8, 2.6f * pulse / p, 0.5f / p, 0f,
                time * 0.1f, 0.6f, 0.4f, 5L, slot, p, w[0], w[0], w[1], 1f);
        }
        if (h[7] > 0.5f) {          // three stacked breathing rings
            float[][] w = PAL[1];
            for (int i = 0; i < 3; i++) {
                Vector3f g = new Vector3f(h[0], h[1] - h[8] * (0.25f + 0.28f * i), h[2]);
                // The rings breathe between 0.9 and 1.9 and scale with hitbox height over 3.9, so
                // taller forms get wider rings.
                float rr = (1.4f + 0.5f * Mth.sin(time * 0.08f + i * 2)) * (h[8] / 3.9f);
                DoomCrackle.ring(vc, dk, m, g, X, Z, rr * 1.5f / p, 0.5f, p, w[i == 1 ? 0 : 1], 0.8f);
            }
        }
    }

    private static void line(VertexConsumer vc, VertexConsumer dk, Matrix4f m,
                             FinaleNet.Fx fx, float age, Vec3 cam, float[][] pal) {
        Vec3 start = fx.a(), end = fx.b();
        double dx = end.x - start.x, dz = end.z - start.z;
        float len = (float) Math.sqrt(dx * dx + dz * dz);
        if (len < 0.5f) return;
        Vector3f u = new Vector3f((float)(dx / len), 0, (float)(dz / len));
        Vector3f v = new Vector3f(-u.z, 0, u.x);
        Vector3f c = rel(new Vec3(start.x, start.y + 0.05, start.z), cam);
        float p = px(len);
        float half = fx.size() * 0.5f;
        int T = Math.max(1, fx.ticks());
        float k = age / T;
        boolean flash = age >= T;
        // For example, len 6 and size 2 give p = 0.25, ni = 24 cells along the strip and nj = 4
        // rows each side.
        int ni = (int) Math.ceil(len / p), nj = (int) Math.ceil(half / p);
        // The blink speeds up as the fill nears the end of the timeline.
        float blink = 0.75f + 0.25f * Mth.sin(age * (0.5f + 1.2f * k));
        for (int i = 0; i < ni; i++) for (int j = -nj; j < nj; j++) {
            boolean edge = j == -nj || j == nj - 1 || i == 0 || i == ni - 1;
            float s = (i + 0.5f) / ni;
            float[] col = null;
            float al = 1f;
            // Order matters: the flash overrides everything, then the border blinks, then filled
            // cells show a deep checker with some black cells. Ahead of the fill, only the j = 0
            // row shows cells marching every two ticks.
            if (flash) { col = pal[0]; al = 1f - (age - T) / 4f; }
            else if (edge) { col = pal[1]; al = blink; }
            else if (s <= k) {
                if (((i + j) & 1) == 0) { col = pal[2]; al = 0.9f; }
                else if ((i + j * 3) % 4 == 1) quad(vc, dk, m, c, u, v, i*p, j*p, (i+1)*p, (j+1)*p, null, 0.55f);
            } else if (Math.abs(j) <= 0 && (i + (int)(age / 2)) % 4 == 0) { col = pal[1]; al = 0.8f; }
            if (col != null) quad(vc, dk, m, c, u, v, i*p, j*p, (i+1)*p, (j+1)*p, col, al);
        }
    }

    private static void circle(VertexConsumer vc, VertexConsumer dk, Matrix4f m,
                               FinaleNet.Fx fx, float age, Vec3 cam, float[][] pal, float time) {
        Vec3 start = fx.a();
        float r = fx.size();
        float p = px(r * 2f);
        // The origin snaps to multiples of p, so cells line up with a world grid rather than the
        // exact start.
        double gx = Math.floor(start.x / p) * p, gz = Math.floor(start.z / p) * p;
        Vector3f c = rel(new Vec3(gx, start.y + 0.05, gz), cam);
        int T = Math.max(1, fx.ticks());
        float k = Mth.clamp(age / T, 0f, 1f);
        boolean flash = age >= T;
        // For example, r = 3 gives px(6) = 0.25 and n = 13, so a 26 × 26 cell area of which only
        // cells with centres inside r draw.
        int n = (int) Math.ceil(r / p) + 1;
        float blink = 0.75f + 0.25f * Mth.sin(age * (0.5f + 1.2f * k));
        float fill = r * k;
        for (int i = -n; i < n; i++) for (int j = -n; j < n; j++) {
            float d = Mth.sqrt((i + .5f) * (i + .5f) + (j + .5f) * (j + .5f)) * p;
            if (d > r) continue;
            float[] col = null;
            float al = 1f;
            if (flash) { col = pal[0]; al = 1f - (age - T) / 4f; }
            else if (d > r - p * 1.2f) { col = pal[1]; al = blink; }
            else if (Math.abs(d - fill) < p * 0.9f) col = pal[0];     // the advancing fill edge
            else if (d < fill) {
                if (((i + j) & 1) == 0) { col = pal[2]; al = 0.85f; }
                else if ((i * 3 + j) % 5 == 0) quad(vc, dk, m, c, X, Z, i*p, j*p, (i+1)*p, (j+1)*p, null, 0.55f);
            }
            if (col != null) quad(vc, dk, m, c, X, Z, i*p, j*p, (i+1)*p, (j+1)*p, col, al);
        }
    }

    private static void cone(VertexConsumer vc, VertexConsumer dk, Matrix4f m,
                             FinaleNet.Fx fx, float age, Vec3 cam, float[][] pal) {
        Vec3 start = fx.a(), end = fx.b();
        // b is read as an offset from start, not a point: its x and z give the cone's length and
        // heading.
        float len = (float) Math.sqrt(end.x * end.x + end.z * end.z);
        if (len < 0.5f) return;
        float dir = (float) Math.atan2(end.z, end.x);
        // size is the half-angle in degrees; 30 becomes about 0.524 radians.
        float half = fx.size() * Mth.DEG_TO_RAD;
        float p = px(len * 2f);
        double gx = Math.floor(start.x / p) * p, gz = Math.floor(start.z / p) * p;
        Vector3f c = rel(new Vec3(gx, start.y + 0.05, gz), cam);
        int T = Math.max(1, fx.ticks());
        float k = Mth.clamp(age / T, 0f, 1f);
        boolean flash = age >= T;
        int n = (int) Math.ceil(len / p) + 1;
        float blink = 0.75f + 0.25f * Mth.sin(age * (0.5f + 1.2f * k));
        for (int i = -n; i < n; i++) for (int j = -n; j < n; j++) {
            float x = (i + .5f) * p, z = (j + .5f) * p;
            float d = Mth.sqrt(x * x + z * z);
            // Cells nearer than 0.4 blocks to the apex are left empty.
            if (d > len || d < 0.4f) continue;
            // wrapDegrees folds the angle difference into -180..180 so headings across ±π compare
            // correctly.
            float da = Math.abs(Mth.wrapDegrees(((float) Math.atan2(z, x) - dir) * Mth.RAD_TO_DEG)) * Mth.DEG_TO_RAD;
            if (da > half) continue;
            float[] col = null;
            float al = 1f;
            // Edge cells are those near the far rim or whose arc distance to a side, (half - da) ×
            // d, is under 1.1 cells.
            boolean edge = d > len - p * 1.2f || (half - da) * d < p * 1.1f;
            if (flash) { col = pal[0]; al = 1f - (age - T) / 4f; }
            else if (edge) { col = pal[1]; al = blink; }
            else if (d < len * k) {
                if (((i + j) & 1) == 0) { col = pal[2]; al = 0.85f; }
            }
            if (col != null) quad(vc, dk, m, c, X, Z, i*p, j*p, (i+1)*p, (j+1)*p, col, al);
        }
    }

    private static void pillar(VertexConsumer vc, VertexConsumer dk, Matrix4f m,
                               FinaleNet.Fx fx, float age, Vec3 cam, float[][] pal, float time) {
        Vec3 start = fx.a();
        int T = Math.max(1, fx.ticks());
        // Rises over 5 ticks and fades over the last 6; by is the full height, as the kind 4
        // particles use.
        float rise = DoomCrackle.easeOut(Mth.clamp(age / 5f, 0f, 1f));
        float fade = Mth.clamp((T - age) / 6f, 0f, 1f);
        float h = (float) fx.by() * rise;
        float r = fx.size();
        Vector3f c = rel(start, cam);
        float p = low ? 0.5f : 0.25f;
        long slot = (long)(time / 2);
        int cols = Math.max(2, (int)(r * 2f / p));
        // three crossed vertical curtains of columns, every third column black
        for (int s = 0; s < 3; s++) {
            // Three curtains 60° apart, turned by an angle taken from the message hash, so each
            // pillar has its own orientation.
            float an = (float) Math.PI * s / 3f + fx.hashCode() * 0.1f;
            Vector3f u = new Vector3f(Mth.cos(an), 0, Mth.sin(an));
            for (int i = 0; i < cols; i++) {
                float x0 = -r + i * p;
                // For example, with cols = 8, column 3 has centre fraction 0.4375, giving edge
                // 0.875, the bright entry and near full height.
                float edge = 1f - Math.abs(((i + 0.5f) / cols) - 0.5f) * 2f;   // 0 at rim → 1 center
                float ch = h * (0.35f + 0.65f * edge) * (0.7f + 0.3f * hash(i * 31L + s, slot));
                boolean black = (i + s) % 3 == 0;
                quad(vc, dk, m, c, u, Y, x0, 0, x0 + p, ch,
                    black ? null : pal[edge > 0.7f ? 0 : edge > 0.35f ? 1 : 2], fade);
                // A bright cap floats one cell above each coloured column.
                if (!black) quad(vc, dk, m, c, u, Y, x0, ch + p, x0 + p, ch + p * 2, pal[0], fade * 0.9f);
            }
        }
        Vector3f g = rel(start.add(0, 0.06, 0), cam);
        float gp = px(r * 4f) * 0.5f;
        DoomCrackle.crown(vc, dk, m, g, X, Z, 10, r * 2.2f * rise / gp, r * 0.9f / gp, r * 0.8f / gp,
            time * 0.05f, 0.4f, 0.3f, fx.hashCode(), slot, gp, pal[0], pal[1], pal[2], fade);
    }

    private static void dark(VertexConsumer vc, VertexConsumer dk, Matrix4f m,
                             FinaleNet.Fx fx, float age, Vec3 cam, float[][] pal, float time) {
        Vec3 start = fx.a();
        int T = Math.max(1, fx.ticks());
        // The radius eases out over 12 ticks and everything fades over the last 12.
        float in = DoomCrackle.easeOut(Mth.clamp(age / 12f, 0f, 1f));
        float fade = Mth.clamp((T - age) / 12f, 0f, 1f);
        float r = fx.size() * in, p = px(r * 2f);
        double gx = Math.floor(start.x / p) * p, gz = Math.floor(start.z / p) * p;
        Vector3f c = rel(new Vec3(gx, start.y + 0.05, gz), cam);
        int n = (int) Math.ceil(r / p) + 1;
        // The slot here steps every three ticks, so rim colours shift more slowly than in the
        // other effects.
        long slot = (long)(time / 3);
        for (int i = -n; i < n; i++) for (int j = -n; j < n; j++) {
            float d = Mth.sqrt((i + .5f) * (i + .5f) + (j + .5f) * (j + .5f)) * p;
            if (d > r) continue;
            // The rim is coloured. Inside, cells are black on the checker and everywhere within
            // 60% of the radius; the rest light up rarely, when the hash passes 0.93.
            if (d > r - p * 1.2f)
                quad(vc, dk, m, c, X, Z, i*p, j*p, (i+1)*p, (j+1)*p, pal[(i + j + slot) % 3 == 0 ? 0 : 1], fade);
            else if (((i + j) & 1) == 0 || d < r * 0.6f)
                quad(vc, dk, m, c, X, Z, i*p, j*p, (i+1)*p, (j+1)*p, null, 0.8f * fade);
            else if (hash(i * 131L + j, slot) > 0.93f)
                quad(vc, dk, m, c, X, Z, i*p, j*p, (i+1)*p, (j+1)*p, pal[2], fade);
        }
        // scattered black posts with coloured tips
        for (int i = 0; i < (low ? 5 : 10); i++) {
            float an = i * 2.4f;
            float rr = r * (0.2f + 0.7f * hash(i, 3));
            Vector3f w = new Vector3f(c.x + Mth.cos(an) * rr, c.y, c.z + Mth.sin(an) * rr);
            Vector3f[] f = DoomCrackle.facing(w);
            // Post heights change every six ticks (slot / 2) and stay between 1 and 2.6 blocks if
            // hash returns 0..1.
            float hh = 1f + 1.6f * hash(i, slot / 2);
            quad(vc, dk, m, w, f[0], Y, -0.12f, 0, 0.12f, hh, null, 0.75f * fade);
            quad(vc, dk, m, w, f[0], Y, -0.12f, hh, 0.12f, hh + 0.25f, pal[1], fade);
        }
    }

    private static void beam(VertexConsumer vc, VertexConsumer dk, Matrix4f m,
                             FinaleNet.Fx fx, float age, Vec3 cam, float[][] pal, float time) {
        Vec3 start = fx.a();
        // The colour's upper byte holds the warning length. For example, colour 0x1400 gives 20
        // warning ticks on the violet ramp.
        int warn = fx.colour() >> 8;
        float len = (float) fx.bz(), w = fx.size();
        long slot = (long)(time / 2);
        if (age < warn) {
            // warning phase: blinking ground strip and a growing burst at the origin
            float ang = (float) fx.bx();
            Vector3f u = new Vector3f(Mth.cos(ang), 0, Mth.sin(ang));
            Vector3f v = new Vector3f(-u.z, 0, u.x);
            Vector3f g = rel(new Vec3(start.x, start.y - 1.45, start.z), cam);
            float p = 0.25f;
            float k = age / Math.max(1f, warn);
            // The warning strip lies 1.45 below the origin and starts two cells out. It widens
            // with k and blinks in groups of two cells that shift every two ticks.
            for (int i = 2; i < (int)(len / p); i++)
                if ((i + (int)(age / 2)) % 4 < 2)
                    quad(vc, dk, m, g, u, v, i*p, -w * 0.5f * k, (i+1)*p, w * 0.5f * k, pal[1], 0.5f + 0.5f * k);
            Vector3f c = rel(start, cam);
            Vector3f[] f = DoomCrackle.facing(c);
            DoomCrackle.burst(vc, dk, m, c, f[0], f[1], 1f + 2.5f * k, 0.3f, slot + 3, 1f, pal[0], pal[1], pal[2]);
            return;
        }
        float t = age - warn;
        float ang = (float)(fx.bx() + fx.by() * t);      // the beam turns at a steady rate
        // Fades in over 3 ticks after the warning and out over the last 5 of the timeline.
        float fade = Mth.clamp((fx.ticks() - age) / 5f, 0f, 1f) * Mth.clamp(t / 3f, 0f, 1f);
        Vector3f u = new Vector3f(Mth.cos(ang), 0, Mth.sin(ang));
        Vector3f v = new Vector3f(-u.z, 0, u.x);
        Vector3f c = rel(start, cam);
        float seg = low ? 1f : 0.5f;
        for (int i = 1; i < (int)(len / seg); i++) {
            float x0 = i * seg, x1 = x0 + seg;
            float jit = 0.75f + 0.25f * hash(i, slot);
            float hw = w * 0.5f * jit;
            // Each segment is drawn in a horizontal and a vertical plane, giving a cross-shaped
            // beam. Every third segment, shifting per slot, adds black notches on both sides.
            for (int pl = 0; pl < 2; pl++) {
                Vector3f side = pl == 0 ? v : Y;
                quad(vc, dk, m, c, u, side, x0, -hw, x1, hw, pal[1], fade);
                quad(vc, dk, m, c, u, side, x0, -hw * 0.45f, x1, hw * 0.45f, pal[0], fade);
                if ((i + slot) % 3 == 0) {
                    quad(vc, dk, m, c, u, side, x0, hw, x0 + seg * 0.5f, hw + 0.3f, null, 0.9f * fade);
                    quad(vc, dk, m, c, u, side, x0 + seg * 0.5f, -hw - 0.3f, x1, -hw, null, 0.9f * fade);
                }
            }
        }
        // ground strip under the beam
        Vector3f g = rel(new Vec3(start.x, start.y - 1.45, start.z), cam);
        for (int i = 1; i < (int)(len / 0.5f); i++)
            if ((i + slot) % 2 == 0)
                quad(vc, dk, m, g, u, v, i * 0.5f, -w * 0.4f, i * 0.5f + 0.5f, w * 0.4f, pal[2], 0.8f * fade);
        // End point of the beam at length bz along the current heading; bursts mark both ends.
        Vector3f e = new Vector3f(c.x + u.x * len, c.y, c.z + u.z * len);
        Vector3f[] f = DoomCrackle.facing(e);
        DoomCrackle.burst(vc, dk, m, e, f[0], f[1], 3f, 0.3f, slot, fade, pal[0], pal[1], pal[2]);
        Vector3f[] f0 = DoomCrackle.facing(c);
        DoomCrackle.burst(vc, dk, m, c, f0[0], f0[1], 3.4f, 0.3f, slot + 9, fade, pal[0], pal[1], pal[2]);
    }

    private static void wave(VertexConsumer vc, VertexConsumer dk, Matrix4f m,
                             FinaleNet.Fx fx, float age, Vec3 cam, float[][] pal, float time) {
        Vec3 start = fx.a();
        // The radius grows bx blocks per tick; the ring is hidden under 0.6 blocks and once it
        // passes size.
        float r = (float) fx.bx() * age;
        if (r < 0.6f || r > fx.size()) return;
        // Fades over the last three blocks before size.
        float fade = Mth.clamp((fx.size() - r) / 3f, 0f, 1f);
        // Wall height is (colour >> 8) / 10, at least 0.5. For example, colour 0x1E00 gives a
        // 3-block wall.
        float H = Math.max(0.5f, (fx.colour() >> 8) / 10f);
        float gap = (float) fx.by(), gw = (float) fx.bz();
        Vector3f c = rel(start.add(0, 0.05, 0), cam);
        float step = low ? 0.8f : 0.4f;
        // Segments are about 0.4 blocks long (0.8 in low mode), with at least 12.
        int n = Math.max(12, (int)(Mth.TWO_PI * r / step));
        long slot = (long)(time / 2);
        for (int i = 0; i < n; i++) {
            float an = i * Mth.TWO_PI / n;
            // leave an opening of half-width gw around the angle gap
            if (gw > 0f && Math.abs(Mth.wrapDegrees((an - gap) * Mth.RAD_TO_DEG)) * Mth.DEG_TO_RAD < gw) continue;
            Vector3f at = new Vector3f(c.x + Mth.cos(an) * r, c.y, c.z + Mth.sin(an) * r);
            Vector3f tan = new Vector3f(-Mth.sin(an), 0, Mth.cos(an));
            float hh = H * (0.55f + 0.45f * hash(i, slot));
            float hw = Mth.TWO_PI * r / n * 0.5f;
            boolean black = i % 3 == 0;
            quad(vc, dk, m, at, tan, Y, -hw, 0, hw, hh, black ? null : pal[1], black ? 0.9f * fade : fade);
            quad(vc, dk, m, at, tan, Y, -hw, hh, hw, hh + 0.14f, pal[0], fade);
            Vector3f rad = new Vector3f(Mth.cos(an), 0, Mth.sin(an));
            // A skirt on the ground reaching 0.5 blocks inward from each wall segment.
            quad(vc, dk, m, at, tan, rad, -hw, -0.5f, hw, 0, pal[2], 0.8f * fade);
        }
    }

    // --- deferred: soul sprites ------------------------------------------------------------

    private static void sprite(VertexConsumer vc, Matrix4f m, Vector3f c,
                               Vector3f left, Vector3f up, float half, int kind, int frame,
                               float r, float g, float b, float alpha) {
        if (alpha <= 0.02f) return;
        // Sheet cell: column frame & 3, row kind % 3. For example, kind 4 and frame 6 give u
        // 0.5..0.75 and v 1/3..2/3.
        float u0 = (frame & 3) * 0.25f, u1 = u0 + 0.25f;
        float v0 = (kind % 3) / 3f, v1 = v0 + 0.33333334f;
        // Colour is premultiplied by alpha with alpha written as 1, the same fade style as quad().
        r *= alpha;
        g *= alpha;
        b *= alpha;
        // Each row is left factor, up factor, u, v; half is half the sprite's width.
        float[][] k = {{1f, -1f, u0, v1}, {-1f, -1f, u1, v1}, {-1f, 1f, u1, v0}, {1f, 1f, u0, v0}};
        for (float[] q : k) vc.addVertex(m, c.x + (left.x * q[0] + up.x * q[1]) * half,
                c.y + (left.y * q[0] + up.y * q[1]) * half,
                c.z + (left.z * q[0] + up.z * q[1]) * half)
                .setColor(r, g, b, 1f).setUv(q[2], q[3]).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0).setNormal(0, 1, 0);
    }

    private static void souls(VertexConsumer vc, Matrix4f m, FinaleNet.Fx fx, float age, float time,
                              Vec3 cam, Vector3f left, Vector3f up, ClientLevel level, float pt, boolean lo) {
        Vec3 start = fx.a();
        Vec3 end = fx.b();
        int T = Math.max(1, fx.ticks());
        long seed = fx.hashCode();
        // The animation frame advances every three ticks; callers add i so neighbouring souls are
        // out of step.
        int frame = (int)(time / 3);
        switch (fx.kind()) {
            case 5 -> {
                // Unlike draw, which compares the whole colour with 1, this checks only the low
                // byte.
                if ((fx.colour() & 0xFF) == 1) {
                    Vec3 p = start.add(end.scale(age));
                    sprite(vc, m, rel(p, cam), left, up, fx.size() * 1.1f, fx.id(), frame, 1f, 1f, 1f, 1f);
                }
            }
            case 9 -> {
                // Kind 9 has no draw or particle case; these souls are its only visual.
                int n = Math.max(1, Math.round(fx.size() * (lo ? 0.5f : 1f)));
                // Each soul flies for 55% of the timeline and starts at a hashed time within the
                // remaining 45%, so all arrive by T. For example, T = 40 gives fly 22 and starts
                // between 0 and 18.
                float fly = T * 0.55f;
                Vec3 d = end.subtract(start);
                Vec3 side = new Vec3(-d.z, 0, d.x).normalize();
                boolean red = (fx.colour() & 0xFF) == 2;
                for (int i = 0; i < n; i++) {
                    float begin = hash(seed, i) * (T - fly);
                    float k = (age - begin) / fly;
                    if (k < 0 || k > 1) continue;
                    float arc = Mth.sin(k * (float) Math.PI);
                    float sw = (hash(seed, i + 100) - 0.5f) * 2f;     // both sides
                    // The smoothstep k²(3 - 2k) eases along the path, while the sine arc lifts
                    // each soul and swings it up to 3.5 blocks to one side.
                    Vec3 p = start.add(d.scale(k * k * (3 - 2 * k)))
                            .add(side.scale(arc * sw * 3.5))
                            .add(0, arc * (1.0 + 2.0 * hash(seed, i + 200)) + Math.sin(time * 0.3 + i) * 0.15, 0);
                    sprite(vc, m, rel(p, cam), left, up, 0.38f + 0.2f * hash(seed, i + 300),
                        i, frame + i, 1f, red ? 0.55f : 1f, red ? 0.5f : 1f, Mth.clamp(arc * 3f, 0f, 1f));
                }
            }
            case 10, 15 -> {
                int n = fx.kind() == 15 ? (lo ? 8 : 18) : (lo ? 2 : 4);
                Vec3 d = end.subtract(start);
                boolean red = (fx.colour() & 0xFF) == 2;
                for (int i = 0; i < n; i++) {
                    float sp = 0.012f * (1f + hash(seed, i));
                    // The souls loop endlessly along the path from a hashed phase; alpha falls to
                    // zero at both ends and fades in over the first 10 ticks.
                    float k = (hash(seed, i + 50) + time * sp) % 1f;
                    float arc = Mth.sin(k * (float) Math.PI);
                    float ph = i * 2.1f;
                    Vec3 p = fx.kind() == 10
                        ? start.add(d.scale(k)).add(0, 1.3 * (1 - k) - arc * 1.4 + 0.3, 0)
                        : start.add(d.scale(k)).add(Mth.cos(ph + k * 4) * arc * 1.6,
                            arc * 1.2 + 0.3, Mth.sin(ph + k * 4) * arc * 1.6);
                    sprite(vc, m, rel(p, cam), left, up, 0.30f + 0.14f * hash(seed, i + 7),
                        i, (frame + i), 1f, red ? 0.55f : 1f, red ? 0.5f : 1f,
                        Mth.clamp(arc * 4f, 0f, 1f) * Mth.clamp(age / 10f, 0f, 1f));
                }
            }
            case 12 -> {
                // souls spiralling upward; colour 8 is a small, short variant
                boolean small = fx.colour() == 8;
                int n = small ? (lo ? 4 : 8) : (lo ? 46 : 120);
                float out = Mth.clamp((T - age) / 30f, 0f, 1f);
                for (int i = 0; i < n; i++) {
                    // Start delays spread over 55% of the timeline (20% for the small variant).
                    // Flights last 90..150 ticks (50 for small) and rise to 44 blocks (12 for
                    // small) along k^1.35.
                    float delay = hash(seed, i) * T * (small ? 0.2f : 0.55f);
                    float fly = small ? 50f : 90f + 60f * hash(seed, i + 1);
                    float k = (age - delay) / fly;
                    if (k < 0 || k > 1) continue;
                    float an = hash(seed, i + 2) * Mth.TWO_PI
                        + k * (2.5f + 4f * hash(seed, i + 3)) * (i % 2 == 0 ? 1 : -1);
                    float r = fx.size() * (0.25f + 0.75f * hash(seed, i + 4)) * (1f + k * 0.8f);
                    double y = Math.pow(k, 1.35) * (small ? 12.0 : 44.0) + Math.sin(time * 0.2 + i) * 0.2;
                    Vec3 p = start.add(Mth.cos(an) * r, 0.4 + y, Mth.sin(an) * r);
                    float warm = hash(seed, i + 5);
                    sprite(vc, m, rel(p, cam), left, up, 0.36f + 0.3f * hash(seed, i + 6), i, frame + i, 1f,
                        0.9f + 0.1f * warm, 0.75f + 0.25f * warm,
                        Mth.clamp(Mth.sin(k * (float) Math.PI) * 3f, 0f, 1f) * out);
                }
            }
            case 18 -> {
                Entity e = level.getEntity(fx.id());
                if (e == null) return;
                Vec3 o = e.getPosition(pt).add(0, e.getBbHeight() * 0.6, 0);
                int n = lo ? 24 : 56;
                float in = Mth.clamp(age / 40f, 0f, 1f);     // more motes appear as it fades in
                for (int i = 0; i < n; i++) {
                    float life = 34f + 26f * hash(seed, i);
                    // Each mote loops over its own 34..60 tick life with a hashed phase, so they
                    // do not pulse together.
                    float k = ((age + hash(seed, i + 9) * life) % life) / life;
                    if (hash(seed, i + 77) > in) continue;   // not yet faded in
                    float an = hash(seed, i + 3) * Mth.TWO_PI + k * (3f + 3f * hash(seed, i + 5));
                    float r = 0.4f + k * (2.5f + 4f * hash(seed, i + 6));
                    Vec3 p = o.add(Mth.cos(an) * r, -0.8 + k * k * 9.0 + (hash(seed, i + 8) - 0.5), Mth.sin(an) * r);
                    sprite(vc, m, rel(p, cam), left, up, 0.34f + 0.2f * hash(seed, i + 2), i, frame + i,
                        1f, 1f, 1f, Mth.clamp(Mth.sin(k * (float) Math.PI) * 2.5f, 0f, 1f));
                }
            }
            case 22 -> {
                // a small cloud of souls circling the point
                int n = lo ? 4 : 7;
                for (int i = 0; i < n; i++) {
                    // Orbits speed alternates by i % 3 and direction by parity; the radius
                    // breathes between 0.15 and 0.85.
                    float an = time * (0.09f + 0.03f * (i % 3)) * (i % 2 == 0 ? 1 : -1) + i * 0.9f;
                    float r = 0.5f + 0.35f * Mth.sin(time * 0.11f + i);
                    Vec3 p = start.add(Mth.cos(an) * r, 1.3 + Mth.sin(an * 1.3f + i) * 0.6, Mth.sin(an) * r);
                    sprite(vc, m, rel(p, cam), left, up, 0.36f, i, frame + i, 1f, 1f, 1f, 0.95f);
                }
            }
            default -> { }
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Leaving a server drops all effects, so none survive into the next session.
        LIVE.clear();
    }
}
