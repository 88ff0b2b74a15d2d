/*
 * Turns soul effect packets from the server into client-side visuals. receive records short-lived
 * state keyed by entity id (tethers, rends, marks, echoes and ghosts) and spawns one-shot particle
 * bursts. The client tick prunes expired entries by game time and emits ambient particles for what
 * remains. Render events redraw echo, ghost and rent entities through a soul-tinted buffer, a
 * level-stage hook draws tether ribbons after particles, and a GUI layer shows a vignette while
 * the local player is a ghost. All state is cleared when the client level changes or on logout,
 * and the drawing flag stops a re-render from re-entering its own handlers.
 */
package com.melmelix.ability.stone.soul.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.stone.soul.SoulFxPayload;
import com.melmelix.ability.submenu.SubMenuOption;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ModRenderTypes;
import com.melmelix.client.RibbonDraw;
import com.melmelix.client.ShaderCompat;
import com.melmelix.client.StoneColours;
import com.melmelix.client.SubMenuClient;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.gauntlet.GemType;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;

/**
 * Purely visual — there is no client input here. Soul effects arrive as
 * {@link SoulFxPayload} packets and are drawn as tethers, particles, tinted
 * entity renders and a screen vignette.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class SoulFxClient {

    /**
     * Static holder only; no instances are made.
     */
    private SoulFxClient() {}

    // ---- state ---------------------------------------------------------

    private static final int TETHER_TICKS = 12;

    /**
     * from and to are entity ids, with to set to -1 when there is no target entity; point is the
     * anchor position, start the game tick of creation, and reverse selects the anchor-to-source
     * variant.
     */
    private record Tether(int from, int to, Vec3 point, long start, boolean reverse) {}

    /**
     * A dissolve effect on target, visible while its age in ticks stays within ticks.
     */
    private record Rend(int target, long start, int ticks) {}

    /**
     * Pruned each client tick once a tether is older than TETHER_TICKS.
     */
    private static final List<Tether> TETHERS = new ArrayList<>();
    /**
     * Keyed by target id, so a new rend on the same entity replaces the old one.
     */
    private static final Map<Integer, Rend> RENDS = new HashMap<>();
    /**
     * Entity id to the game tick at which the mark expires.
     */
    private static final Map<Integer, Long> MARKS = new HashMap<>();
    /**
     * Only the keys are read; presence alone makes an entity an echo.
     */
    private static final Map<Integer, Boolean> ECHOES = new HashMap<>();
    /**
     * Entity id to expiry tick; the vignette also reads the local player's entry.
     */
    private static final Map<Integer, Long> GHOSTS = new HashMap<>();

    /**
     * The level the stored state belongs to; reset compares it by identity.
     */
    private static ClientLevel seen;
    // Set while re-rendering an entity, so the render events don't recurse.
    private static boolean drawing;

    // ---- receiving -----------------------------------------------------

    public static void receive(SoulFxPayload p) {
        // Packets that arrive with no level loaded are dropped.
        final Minecraft mc = Minecraft.getInstance();
        final ClientLevel level = mc.level;
        if (level == null) return;
        // Clears state from any previous level before recording, so ids from another level are
        // never matched.
        reset(level);
        final long now = level.getGameTime();
        final Vec3 at = new Vec3(p.x(), p.y(), p.z());
        // kind selects the effect, and a, b and ticks are read differently per kind; unknown kinds
        // are ignored.
        switch (p.kind()) {
            // Tether from a to b, plus a dissolve on b when b is a real id and ticks is positive.
            case 0 -> {
                TETHERS.add(new Tether(p.a(), p.b(), at, now, false));
                if (p.b() >= 0 && p.ticks() > 0)
                    RENDS.put(p.b(), new Rend(p.b(), now, p.ticks()));
            }
            // Tether to the anchor point only (to is -1), and a crumble whose height is ticks/100,
            // so 180 gives a 1.8-block column.
            case 1 -> {
                TETHERS.add(new Tether(p.a(), -1, at, now, false));
                crumble(level, at, p.ticks() / 100f);
            }
            // A positive ticks sets expiry to now + ticks, for example now 1000 and ticks 60
            // expire at 1060; zero or negative clears the mark.
            case 2 -> {
                if (p.ticks() > 0) MARKS.put(p.a(), now + p.ticks());
                else MARKS.remove(p.a());
            }
            // The mark is consumed and replaced by an outward ring and a rising burst.
            case 3 -> {
                MARKS.remove(p.a());
                ring(level, at, 1.4f, low() ? 14 : 36, soul(), 1.6f);
                rise(level, at, 1.0f, low() ? 8 : 24);
            }
            // Any nonzero ticks, negative included, turns the echo on.
            case 4 -> {
                if (p.ticks() != 0) ECHOES.put(p.a(), true);
                else ECHOES.remove(p.a());
            }
            // b/100 gives the rise height, with a floor of 0.3 blocks.
            case 5 -> {
                ECHOES.remove(p.a());
                rise(level, at, Math.max(0.3f, p.b() / 100f), low() ? 10 : 34);
            }
            case 6 -> {
                if (p.ticks() > 0) GHOSTS.put(p.a(), now + p.ticks());
                else GHOSTS.remove(p.a());
            }
            // Two rings, soul-coloured at the feet and time-coloured one block up.
            case 7 -> {
                ring(level, at.add(0, .1, 0), 1.6f, low() ? 14 : 40, soul(), 1.6f);
                ring(level, at.add(0, 1.0, 0), 1.1f, low() ? 10 : 28, StoneColours.rgbF(GemType.TIME), 1.2f);
                rise(level, at, 1.8f, low() ? 8 : 24);
            }
            // Reverse tether, whose ribbon ends at the anchor point and whose ambient particles
            // run to the source entity.
            case 8 -> {
                TETHERS.add(new Tether(p.a(), p.b(), at, now, true));
                rise(level, at, Math.max(0.3f, p.ticks() / 100f), low() ? 10 : 30);
            }
            case 9 -> {
                rise(level, at.add(0, -0.1, 0), Math.max(0.3f, p.b() / 100f), low() ? 10 : 30);
                ring(level, at.add(0, 0.1, 0), 0.9f, low() ? 10 : 24, soul(), 1.2f);
            }
            default -> { }
        }
    }

    private static boolean low() { return LowPerf.on(); }

    private static float[] soul() { return StoneColours.rgbF(GemType.SOUL); }

    /**
     * Cheap enough to call on every packet and tick: nothing is cleared unless the level object
     * changed.
     */
    private static void reset(ClientLevel level) {
        if (seen == level) return;
        seen = level;
        TETHERS.clear();
        RENDS.clear();
        MARKS.clear();
        ECHOES.clear();
        GHOSTS.clear();
    }

    /**
     * Clearing seen too means the next level always compares unequal and resets again.
     */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        seen = null;
        TETHERS.clear();
        RENDS.clear();
        MARKS.clear();
        ECHOES.clear();
        GHOSTS.clear();
    }

    // ---- particles -----------------------------------------------------

    private static ParticleOptions dust(float[] c, float size) {
        // c holds RGB floats at indices 0 to 2.
        return new DustParticleOptions(new Vector3f(c[0], c[1], c[2]), size);
    }

    /** A ring of Soul dust opening outward. */
    private static void ring(ClientLevel level, Vec3 at, float speed, int n, float[] c, float size) {
        // n evenly spaced angles; horizontal speed is 0.25 × speed, so speed 1.6 gives 0.4 blocks
        // per tick outward with a small upward drift. n of zero spawns nothing.
        for (int i = 0; i < n; i++) {
            double ang = i * Mth.TWO_PI / n;
            level.addParticle(dust(c, size), at.x, at.y, at.z,
                    Math.cos(ang) * 0.25 * speed, 0.02, Math.sin(ang) * 0.25 * speed);
        }
    }

    /** Motes rising — the Soul drifting off. */
    private static void rise(ClientLevel level, Vec3 base, float height, int n) {
        final RandomSource r = level.random;
        final float[] c = soul();
        // Halfway between the soul colour and white, used for about one mote in four.
        final float[] pale = { 0.5f + 0.5f * c[0], 0.5f + 0.5f * c[1], 0.5f + 0.5f * c[2] };
        for (int i = 0; i < n; i++) {
            float[] col = r.nextInt(4) == 0 ? pale : c;
            // Spread ±0.4 blocks horizontally, y within [base, base + height), size 0.8 to 1.6 and
            // upward speed 0.04 to 0.10.
            level.addParticle(dust(col, 0.8f + r.nextFloat() * 0.8f),
                    base.x + (r.nextDouble() - 0.5) * 0.8,
                    base.y + r.nextDouble() * height,
                    base.z + (r.nextDouble() - 0.5) * 0.8,
                    (r.nextDouble() - 0.5) * 0.05, 0.04 + r.nextDouble() * 0.06,
                    (r.nextDouble() - 0.5) * 0.05);
        }
    }

    /** The body breaking to sand, the Soul rising clear. */
    private static void crumble(ClientLevel level, Vec3 middle, float height) {
        // middle is the column's centre, so base sits half the height below it; height 1.8 puts it
        // 0.9 blocks down.
        final Vec3 base = middle.add(0, -height * 0.5, 0);
        rise(level, base, height, low() ? 12 : 40);
        final RandomSource r = level.random;
        // Soul sand block fragments falling at 0.05 blocks per tick.
        final BlockParticleOption sand = new BlockParticleOption(
                ParticleTypes.BLOCK, Blocks.SOUL_SAND.defaultBlockState());
        final int n = low() ? 10 : 34;
        for (int i = 0; i < n; i++) {
            level.addParticle(sand,
                    base.x + (r.nextDouble() - 0.5) * 0.9,
                    base.y + r.nextDouble() * height,
                    base.z + (r.nextDouble() - 0.5) * 0.9,
                    0, -0.05, 0);
        }
        // Soul flame particles in the upper half of the column, skipped in low-performance mode.
        if (!low()) {
            for (int i = 0; i < 6; i++)
                level.addParticle(ParticleTypes.SOUL,
                        base.x + (r.nextDouble() - 0.5) * 0.6,
                        base.y + height * (0.5 + r.nextDouble() * 0.5),
                        base.z + (r.nextDouble() - 0.5) * 0.6,
                        0, 0.08, 0);
        }
    }

    // ---- ambient ----------------------------------------------------------

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        final Minecraft mc = Minecraft.getInstance();
        final ClientLevel level = mc.level;
        // No ambient particles are spawned while the game is paused.
        if (level == null || mc.isPaused()) return;
        reset(level);
        final long now = level.getGameTime();
        final boolean low = low();
        final RandomSource r = level.random;
        final float[] c = soul();

        // Also drops entries whose start lies in the future; a tether lives from its start tick
        // through start + TETHER_TICKS.
        TETHERS.removeIf(t -> now - t.start() > TETHER_TICKS || now < t.start());
        RENDS.values().removeIf(rend -> now - rend.start() > rend.ticks() || now < rend.start());
        // Expiry is exclusive: a mark until 1060 is gone at tick 1060.
        MARKS.values().removeIf(until -> now >= until);
        GHOSTS.values().removeIf(until -> now >= until);

        // A marked entity is circled by turning Soul motes.
        for (Iterator<Map.Entry<Integer, Long>> it = MARKS.entrySet().iterator(); it.hasNext(); ) {
            Entity e = level.getEntity(it.next().getKey());
            // A missing or dead entity is skipped, but its entry stays until it expires.
            if (e == null || !e.isAlive()) continue;
            // Low-performance mode draws only every third tick.
            if (low && now % 3 != 0) continue;
            int links = low ? 2 : 4;
            for (int k = 0; k < links; k++) {
                // Angle advances 0.25 rad per tick with links spaced evenly; radius is 0.7 × width
                // + 0.35, so width 0.6 gives 0.77, and height swings between 30% and 70% of the
                // box.
                double a = now * 0.25 + k * Mth.TWO_PI / links;
                double rad = e.getBbWidth() * 0.7 + 0.35;
                double y = e.getY() + e.getBbHeight() * (0.3 + 0.4 * (0.5 + 0.5 * Math.sin(now * 0.1 + k)));
                level.addParticle(dust(c, 0.9f), e.getX() + Math.cos(a) * rad, y,
                        e.getZ() + Math.sin(a) * rad, 0, 0, 0);
            }
        }

        // A corrupted echo has Soul curling off it.
        for (int id : ECHOES.keySet()) {
            Entity e = level.getEntity(id);
            // One mote every 2 ticks, or every 6 in low-performance mode.
            if (e == null || !e.isAlive() || now % (low ? 6 : 2) != 0) continue;
            level.addParticle(dust(c, 0.7f + r.nextFloat() * 0.5f),
                    e.getX() + (r.nextDouble() - 0.5) * e.getBbWidth(),
                    e.getY() + r.nextDouble() * e.getBbHeight(),
                    e.getZ() + (r.nextDouble() - 0.5) * e.getBbWidth(),
                    0, 0.03, 0);
        }

        // A passing-through ghost pours Soul out of its own body.
        for (int id : GHOSTS.keySet()) {
            Entity e = level.getEntity(id);
            // One mote every tick, or every 4 in low-performance mode.
            if (e == null || now % (low ? 4 : 1) != 0) continue;
            level.addParticle(dust(c, 0.9f), e.getX() + (r.nextDouble() - 0.5) * 0.7,
                    e.getY() + r.nextDouble() * e.getBbHeight(),
                    e.getZ() + (r.nextDouble() - 0.5) * 0.7, 0, 0.05, 0);
        }

        // A rent body streams Soul upward.
        for (Rend rend : RENDS.values()) {
            Entity e = level.getEntity(rend.target());
            // One mote every 2 ticks, or every 5 in low-performance mode.
            if (e == null || now % (low ? 5 : 2) != 0) continue;
            level.addParticle(dust(c, 0.8f), e.getX() + (r.nextDouble() - 0.5) * e.getBbWidth(),
                    e.getY() + e.getBbHeight() * r.nextDouble(),
                    e.getZ() + (r.nextDouble() - 0.5) * e.getBbWidth(), 0, 0.08, 0);
        }

        // A reverse tether bleeds Soul between its anchor point and the source entity.
        for (Tether t : TETHERS) {
            // Only reverse tethers bleed particles; low-performance mode halves the rate.
            if (!t.reverse() || (low && now % 2 != 0)) continue;
            // Holds the tether's source entity; particles sit at random points on the segment from
            // the anchor to 60% of its height.
            Entity to = level.getEntity(t.from());
            if (to == null) continue;
            final Vec3 a = t.point();
            final Vec3 b = to.position().add(0, to.getBbHeight() * 0.6, 0);
            for (int i = 0; i < (low ? 2 : 5); i++) {
                Vec3 s = a.lerp(b, r.nextDouble());
                level.addParticle(dust(c, 1.0f), s.x, s.y, s.z, 0, 0, 0);
            }
        }
    }

    // ---- corrupted echo rendering -----------------------------------------

    private static float[] tint() {
        // Moves the soul colour 35% toward white: 0.35 + 0.65 × c per channel.
        final float[] c = soul();
        return new float[] { 0.35f + 0.65f * c[0], 0.35f + 0.65f * c[1], 0.35f + 0.65f * c[2] };
    }

    /** Render one entity onto a soul-tinted, alpha-scaled view of the given buffers. */
    private static void drawSoul(LivingEntityRenderer renderer, LivingEntity e, float partial,
            PoseStack pose, MultiBufferSource buffers, int light, float alpha) {
        // A renderer that throws on texture lookup leaves skin null, which is then passed on to
        // the tint buffer.
        final float[] t = tint();
        ResourceLocation skin = null;
        try { skin = renderer.getTextureLocation(e); } catch (RuntimeException ignored) { }
        // Nested render events see drawing and return early; finally resets it even if rendering
        // throws.
        drawing = true;
        try {
            // The entity's yaw, interpolated for this frame.
            float yaw = Mth.rotLerp(partial, e.yRotO, e.getYRot());
            // The renderer writes through a wrapper that recolours and fades what it draws.
            renderer.render(e, yaw, partial, pose,
                    new SoulTintBuffer(buffers, skin, t[0], t[1], t[2], alpha), light);
        } finally {
            drawing = false;
        }
    }

    /**
     * LOW priority lets other handlers run first, and the isCanceled check respects their
     * cancellation.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onRenderPre(RenderLivingEvent.Pre<?, ?> event) {
        // Shadow passes are left to the normal render.
        if (drawing || event.isCanceled() || ShaderCompat.shadowPass()) return;
        final LivingEntity e = event.getEntity();
        final boolean echo = ECHOES.containsKey(e.getId());
        // Echo takes precedence when an entity is both echo and ghost.
        final boolean ghost = !echo && GHOSTS.containsKey(e.getId());
        if (!echo && !ghost) return;
        // Cancels the normal render and draws only the tinted copy: alpha 0.62 for echoes, 0.45
        // for ghosts.
        event.setCanceled(true);
        drawSoul(event.getRenderer(), e, event.getPartialTick(), event.getPoseStack(),
                event.getMultiBufferSource(), event.getPackedLight(), ghost ? 0.45f : 0.62f);
    }

    // ---- dissolve ----------------------------------------------------------

    @SubscribeEvent
    public static void onRenderPost(RenderLivingEvent.Post<?, ?> event) {
        // Draws a second, rising copy after the normal render; skipped in low-performance mode or
        // when no rends exist.
        if (drawing || RENDS.isEmpty() || low() || ShaderCompat.shadowPass()) return;
        final LivingEntity e = event.getEntity();
        final Rend rend = RENDS.get(e.getId());
        final Minecraft mc = Minecraft.getInstance();
        if (rend == null || mc.level == null) return;
        final float partial = event.getPartialTick();
        // Age in ticks, smoothed by the partial tick.
        final float age = (mc.level.getGameTime() - rend.start()) + partial;
        // out ramps 0 to 1 over the first 8 ticks and back falls 1 to 0 over the last 10; for
        // ticks 40, age 4 gives k 0.5 and age 35 gives k 0.5.
        final float out = Mth.clamp(age / 8f, 0, 1);
        final float back = Mth.clamp((rend.ticks() - age) / 10f, 0, 1);
        final float k = Math.min(out, back);
        // Rise out of the body and ghost away.
        final float rise = k * (0.5f + e.getBbHeight() * 0.35f) + 0.08f * Mth.sin(age * 0.2f);
        final PoseStack pose = event.getPoseStack();
        // Push and pop keep the lift from leaking into later renders.
        pose.pushPose();
        pose.translate(0, rise, 0);
        // Alpha grows with k from 0.25 to 0.55.
        drawSoul(event.getRenderer(), e, partial, pose, event.getMultiBufferSource(),
                event.getPackedLight(), 0.25f + 0.3f * k);
        pose.popPose();
    }

    // ---- the threads and the summons ---------------------------------------

    private static Vec3 hand(Minecraft mc, Entity e, float partial) {
        // In first person the point is placed ahead, right and below the eyes so the tether starts
        // near the view's hand position.
        if (e == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson()) {
            Vec3 look = e.getViewVector(partial);
            Vec3 right = look.cross(new Vec3(0, 1, 0));
            // Looking straight up or down makes the cross product near zero, so right is dropped
            // instead of normalised.
            right = right.lengthSqr() < 1e-4 ? Vec3.ZERO : right.normalize();
            return e.getEyePosition(partial).add(look.scale(0.6)).add(right.scale(0.35)).add(0, -0.3, 0);
        }
        // Otherwise uses interpolated body yaw: 62% of the height, 0.38 to the right and 0.30
        // forward.
        final float yaw = ((e instanceof LivingEntity le
                ? Mth.rotLerp(partial, le.yBodyRotO, le.yBodyRot) : e.getYRot()) * Mth.DEG_TO_RAD);
        Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        return e.getPosition(partial).add(0, e.getBbHeight() * 0.62, 0)
                .add(right.scale(0.38)).add(fwd.scale(0.30));
    }

    /**
     * With no target, the tether ends at its anchor point.
     */
    private static Vec3 soulAt(Minecraft mc, Tether t, float partial) {
        final Entity to = t.to() < 0 ? null : mc.level.getEntity(t.to());
        if (to == null) return t.point();
        // Lift ramps over 8 ticks to 0.5 + 0.35 × height, the same curve as the dissolve rise, so
        // the beam meets the rising copy; reverse tethers get no lift.
        float lift = Mth.clamp((mc.level.getGameTime() - t.start() + partial) / 8f, 0, 1)
                * (0.5f + to.getBbHeight() * 0.35f);
        return to.getPosition(partial).add(0, to.getBbHeight() * 0.55 + (t.reverse() ? 0 : lift), 0);
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        // Drawn once per frame at the after-particles stage only.
        if (TETHERS.isEmpty()
                || event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || ShaderCompat.shadowPass()) return;
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        final float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        final long now = mc.level.getGameTime();
        // Endpoints are made camera-relative, so only the view rotation from the event's
        // model-view matrix is needed.
        final Vec3 cam = event.getCamera().getPosition();
        final float[] c = soul();
        final PoseStack pose = new PoseStack();
        // The event's model-view matrix goes into the pose, and the global stack is set to
        // identity so it is not applied twice; finally restores it.
        pose.mulPose(new Matrix4f(event.getModelViewMatrix()));
        final Matrix4fStack mv = RenderSystem.getModelViewStack();
        mv.pushMatrix();
        mv.identity();
        RenderSystem.applyModelViewMatrix();
        final MultiBufferSource.BufferSource buffer = mc.renderBuffers().bufferSource();
        try {
            // All tethers share one BEAM buffer, flushed once by endBatch.
            final VertexConsumer vc = buffer.getBuffer(ModRenderTypes.BEAM);
            final Matrix4f m = pose.last().pose();
            for (Tether t : TETHERS) {
                Entity from = mc.level.getEntity(t.from());
                if (from == null) continue;
                final float age = (now - t.start()) + partial;
                // Fades in over 2 ticks and out over TETHER_TICKS: age 1 gives 0.5 × 0.917 ≈ 0.46,
                // and age 6 gives 1 × 0.5 = 0.5.
                final float fade = Mth.clamp(1f - age / TETHER_TICKS, 0, 1)
                        * Mth.clamp(age / 2f, 0, 1);
                if (fade <= 0f) continue;
                final Vec3 a = hand(mc, from, partial).subtract(cam);
                final Vec3 b = (t.reverse() ? t.point() : soulAt(mc, t, partial)).subtract(cam);
                // Low-performance mode draws a single flat ribbon; otherwise two tendrils are
                // drawn, a wide soul-coloured core and a thin near-white filament offset by 3
                // ticks.
                if (low()) {
                    RibbonDraw.ribbon(vc, m, a, b, 0.07f, c[0], c[1], c[2], 0.85f * fade);
                } else {
                    // A heavy core of Soul, a brighter filament running through it.
                    RibbonDraw.tendril(vc, m, a, b, 0.11f, age, c[0], c[1], c[2], 0.55f * fade);
                    RibbonDraw.tendril(vc, m, a, b, 0.045f, age + 3f, 1f, 0.95f, 0.85f, 0.8f * fade);
                }
            }
            // Flushed inside the try so vertices are drawn while the identity stack is still
            // applied.
            buffer.endBatch(ModRenderTypes.BEAM);
        } finally {
            mv.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    // ---- the vignette of an intangible self --------------------------------

    private static float ghostLeft(Minecraft mc, float partial) {
        // Returns -1 when the player is not a ghost or there is no player or level.
        if (mc.player == null || mc.level == null) return -1f;
        final Long until = GHOSTS.get(mc.player.getId());
        // Remaining ticks minus the partial tick; a negative result hides the vignette.
        return until == null ? -1f : (until - mc.level.getGameTime()) - partial;
    }

    /**
     * GUI layer that draws bands top and bottom plus a faint full-screen wash while the local
     * player is a ghost.
     */
    public static final class Vignette implements LayeredDraw.Layer {
        @Override
        public void render(GuiGraphics g, DeltaTracker delta) {
            final Minecraft mc = Minecraft.getInstance();
            final float left = ghostLeft(mc, delta.getGameTimeDeltaPartialTick(false));
            if (left < 0 || mc.options.hideGui) return;
            final int rgb = StoneColours.rgb(GemType.SOUL);
            final int w = g.guiWidth();
            final int h = g.guiHeight();
            // Swells as the remaining time runs down.
            final float k = 1f - Mth.clamp(left / 120f, 0, 1);
            final int band = (int) (h * (0.12f + 0.18f * k));
            final int a = (int) (110 + 80 * k);
            // Each band fades from solid at the screen edge to fully transparent toward the
            // middle.
            int solid = (a << 24) | rgb;
            int clear = rgb;
            g.fillGradient(0, 0, w, band, solid, clear);
            g.fillGradient(0, h - band, w, h, clear, solid);
            g.fill(0, 0, w, h, (Math.round(30 + 25 * k) << 24) | rgb);
        }
    }

    /** Cell art for the sub-menu: the option's icon item, or a drawn glyph. */
    private static void cell(GuiGraphics g, SubMenuOption o, int x, int y,
            boolean selected, float partial) {
        // An icon item takes the place of the drawn glyph.
        if (!o.icon().isEmpty()) {
            g.renderItem(o.icon(), x, y);
            return;
        }
        // The glyph is drawn with plain fills inside the 16-pixel cell.
        final int c = 0xFF000000 | StoneColours.rgb(GemType.SOUL);
        final int dark = 0xFF000000 | StoneColours.shift(GemType.SOUL, 0x8A3A08);
        g.fill(x + 5, y + 2, x + 11, y + 3, c);      // the spirit’s crown
        g.fill(x + 4, y + 3, x + 12, y + 12, c);     // the cowl
        g.fill(x + 4, y + 12, x + 6, y + 14, c);     // trailing shroud,
        g.fill(x + 7, y + 12, x + 9, y + 14, c);     // three wisps
        g.fill(x + 10, y + 12, x + 12, y + 14, c);
        g.fill(x + 6, y + 6, x + 7, y + 8, dark);    // and the hollow of a face
        g.fill(x + 9, y + 6, x + 10, y + 8, dark);
        // The first character of the name is drawn over the glyph, raised to z 200 so it sits
        // above it.
        final String name = o.name().getString();
        if (!name.isEmpty()) {
            g.pose().pushPose();
            g.pose().translate(0, 0, 200);
            g.drawString(Minecraft.getInstance().font, name.substring(0, 1), x + 10, y + 8, 0xFFFFFFFF, true);
            g.pose().popPose();
        }
    }

    // ---- registration ------------------------------------------------------

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {
        /**
         * Static registration holder only.
         */
        private Registration() {}

        @SubscribeEvent
        public static void registerGuiLayers(RegisterGuiLayersEvent event) {
            // The vignette is drawn above every other GUI layer.
            event.registerAboveAll(MelmeLixMod.id("soul_echo_ghost"), new Vignette());
        }

        @SubscribeEvent
        public static void clientSetup(FMLClientSetupEvent event) {
            // enqueueWork defers the cell renderer registration for BOUND_SOULS until setup's
            // queued work runs.
            event.enqueueWork(() -> SubMenuClient.setCellRenderer(GemAbility.BOUND_SOULS,
                    SoulFxClient::cell));
        }
    }
}
