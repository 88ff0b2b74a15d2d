package com.melmelix.ironman.suitfx.flight.client;

import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.client.flight.FlightClient;
import com.melmelix.ironman.suitfx.flight.SuitFlight;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Client-side flight FX: jet flames, exhaust particles, icing creaks, the
 *  first-person palm jet, and brake flaps. Everything is cosmetic and local. */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class ThrusterFx {

    /** Vanilla block texture, already plate-like. Used by the brake-flap geometry. */
    private static final ResourceLocation PLATE = ResourceLocation.withDefaultNamespace("textures/block/iron_block.png");
    /** Plain white texture for the emissive render type. */
    private static final net.minecraft.resources.ResourceLocation WHITE =
            com.melmelix.MelmeLixMod.id("textures/misc/white.png");

    /**
     * Sheath colour comes from the suit's glow energy, and the core colour comes from its core
     * energy.
     */
    private static float[] jet(net.minecraft.world.entity.player.Player p) {
        return com.melmelix.ironman.suitfx.SuitEnergy.rgb(com.melmelix.ironman.suitfx.SuitEnergy.glow(p));
    }
    private static float[] core(net.minecraft.world.entity.player.Player p) {
        return com.melmelix.ironman.suitfx.SuitEnergy.rgb(com.melmelix.ironman.suitfx.SuitEnergy.core(p));
    }

    /** One jet: where it is, where it points, and how large it is. */
    public record Emit(Vector3f at, Vector3f dir, float size) {}

    /** Where each player's jets were last emitted, in world space, keyed by entity id;
     *  the exhaust particles start from these. */
    private static final java.util.Map<Integer, java.util.List<Emit>> EMITTED = new java.util.HashMap<>();
    /** Game time of each player's last emit, so stale points fall back to boots(). */
    private static final java.util.Map<Integer, Long> EMIT_TIME = new java.util.HashMap<>();

    private ThrusterFx() {}

    /** Called from the flight renderer with this frame's camera-relative emit points,
     *  converted to world space by adding the camera position. */
    static void emitted(net.minecraft.world.entity.player.Player p, java.util.List<Emit> jets, net.minecraft.world.phys.Vec3 cam) {
        java.util.List<Emit> world = new java.util.ArrayList<>(jets.size());
        // Only the positions are shifted by the camera. The direction and size pass through as
        // given, since a direction does not depend on where the camera sits.
        for (Emit e : jets) world.add(new Emit(
                new Vector3f((float) (e.at().x + cam.x), (float) (e.at().y + cam.y), (float) (e.at().z + cam.z)),
                e.dir(), e.size()));
        EMITTED.put(p.getId(), world);
        EMIT_TIME.put(p.getId(), p.level().getGameTime());
    }

    // ---------------- particles ----------------

    /** Client tick: exhaust particles for every visible flying player, and icing
     *  creaks for the local player. */
    static void tick(Minecraft mc) {
        for (net.minecraft.world.entity.player.Player p : mc.level.players()) {
            if (p.isInvisible() && p != mc.player) continue;
            if (SuitFlightClient.flying(p)) particles(mc.level, p);
            else EMITTED.remove(p.getId());
            if (p == mc.player) local(mc, (net.minecraft.client.player.LocalPlayer) p);
        }
        // Runs once every 200 game ticks, which is ten seconds at 20 ticks per second. It drops
        // entries for entities the client level no longer knows.
        if (mc.level.getGameTime() % 200L == 0L) { // prune stale entries
            EMITTED.keySet().removeIf(id -> mc.level.getEntity(id) == null);
            // EMIT_TIME is trimmed to EMITTED's keys, so a timestamp never outlives its point list
            // after pruning.
            EMIT_TIME.keySet().retainAll(EMITTED.keySet());
        }
    }

    /**
     * Starts far in the past so the first creak can play at once, whatever the player's tickCount
     * is.
     */
    private static int creakAt = -1000;
    /** Icing on the local player: a chest-open creak and a glass sound, louder
     *  with more ice. */
    private static void local(Minecraft mc, net.minecraft.client.player.LocalPlayer p) {
        float ice = SuitFlight.icing(p);
        int now = p.tickCount;
        // The creaks come closer together as icing rises.
        if (ice > 0.2f && !SuitFlight.frozen(p) && (now < creakAt || now - creakAt > (int) (34 - ice * 22))) {
            creakAt = now;
            var r = p.getRandom();
            mc.level.playLocalSound(p.getX(), p.getY() + 1, p.getZ(), SoundEvents.CHEST_OPEN,
                    SoundSource.PLAYERS, 0.25f + 0.35f * ice, 0.45f + r.nextFloat() * 0.15f, false);
            mc.level.playLocalSound(p.getX(), p.getY() + 1, p.getZ(), SoundEvents.GLASS_PLACE,
                    SoundSource.PLAYERS, 0.2f + 0.3f * ice, 0.5f + r.nextFloat() * 0.2f, false);
        }
    }

    private static void particles(Level level, Player p) {
        // Prefer the points the renderer emitted within the last two ticks;
        // otherwise reconstruct the boot jets.
        List<Emit> jets = EMITTED.get(p.getId());
        // Without recent emitted points this falls back to boots(). The default time is
        // Long.MIN_VALUE / 2, not Long.MIN_VALUE, so subtracting it from the game time gives a
        // huge positive gap instead of overflowing to a negative one. A player with no recorded
        // emit time therefore always counts as stale. Points older than two ticks count as stale
        // too.
        if (jets == null || level.getGameTime() - EMIT_TIME.getOrDefault(p.getId(), Long.MIN_VALUE / 2) > 2) jets = boots(p);
        boolean boost = SuitFlight.boosting(p);
        boolean low = LowPerf.on();
        RandomSource r = p.getRandom();
        for (Emit jet : jets) {
            double x = jet.at().x, y = jet.at().y, z = jet.at().z;
            Vector3f d = jet.dir();
            if (level.getFluidState(BlockPos.containing(x, y, z)).is(FluidTags.WATER)) {
                level.addParticle(ParticleTypes.BUBBLE, x, y, z,
                        d.x * 0.1, d.y * 0.1, d.z * 0.1);
                continue;
            }
            if (!low || r.nextInt(4) == 0) {
                level.addParticle(ParticleTypes.SMOKE,
                        x + (r.nextDouble() - 0.5) * 0.1, y + (r.nextDouble() - 0.5) * 0.1,
                        z + (r.nextDouble() - 0.5) * 0.1,
                        d.x * 0.25 + (r.nextDouble() - 0.5) * 0.03, d.y * 0.25 + (r.nextDouble() - 0.5) * 0.03,
                        d.z * 0.25 + (r.nextDouble() - 0.5) * 0.03);
                if (boost && jet.size() >= 0.9f) {
                    level.addParticle(ParticleTypes.LARGE_SMOKE, x + d.x * 0.3, y + d.y * 0.3, z + d.z * 0.3,
                            d.x * 0.25 + (r.nextDouble() - 0.5) * 0.1, d.y * 0.25 + (r.nextDouble() - 0.5) * 0.1,
                            d.z * 0.25 + (r.nextDouble() - 0.5) * 0.1);
                }
            }
            // Sparks: sparse in low-perf mode, every tick under boost.
            if (r.nextInt(low ? 6 : (boost ? 1 : 2)) == 0) {
                double sp = (boost ? 0.3 : 0.14) * jet.size();
                level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                        x + (r.nextDouble() - 0.5) * 0.05, y + (r.nextDouble() - 0.5) * 0.05,
                        z + (r.nextDouble() - 0.5) * 0.05,
                        d.x * sp + (r.nextDouble() - 0.5) * 0.03,
                        d.y * sp + (r.nextDouble() - 0.5) * 0.03,
                        d.z * sp + (r.nextDouble() - 0.5) * 0.03);
            }

            // At speed, a dim dust trail behind each jet, with some cloud
            // when not in low-perf mode.
            float speed = FlightClient.speedFactor(p, 1f);
            if (speed > 0.45f && r.nextInt(low ? 10 : (boost ? 3 : 6)) == 0) {
                float[] dim = com.melmelix.ironman.suitfx.SuitEnergy.rgb(com.melmelix.ironman.suitfx.SuitEnergy.dim(p));
                double back = 0.5 + r.nextDouble() * 0.5;
                level.addParticle(new net.minecraft.core.particles.DustParticleOptions(
                                new Vector3f(dim[0], dim[1], dim[2]), boost ? 1.6f : 1.1f),
                        x + d.x * back, y + d.y * back, z + d.z * back,
                        d.x * 0.05, d.y * 0.05, d.z * 0.05);
                if (!LowPerf.on() && r.nextInt(3) == 0)
                    level.addParticle(ParticleTypes.CLOUD, x + d.x * back, y + d.y * back,
                            z + d.z * back, d.x * 0.08, d.y * 0.08, d.z * 0.08);
            }

            // Under boost, an occasional end-rod spark off the muzzle.
            if (boost && !LowPerf.on() && r.nextInt(5) == 0)
                level.addParticle(ParticleTypes.END_ROD, x + d.x * 0.3, y + d.y * 0.3, z + d.z * 0.3,
                        d.x * 0.1, d.y * 0.1, d.z * 0.1);
        }
    }

    /**
     * Fallback boot jets when the renderer has not emitted recent points: a pair
     * beside the feet pointing down, or, while boosting at speed, behind the body
     * pointing against the velocity.
     */
    private static java.util.List<Emit> boots(Player p) {
        net.minecraft.world.phys.Vec3 v = FlightClient.velocityOf(p);
        // A squared length above 0.09 means a speed above 0.3 blocks per tick. Below that, the
        // boot jets point straight down even under boost.
        boolean back = SuitFlight.boosting(p) && v.lengthSqr() > 0.09;
        net.minecraft.world.phys.Vec3 m = back ? v.normalize() : new net.minecraft.world.phys.Vec3(0, 1, 0);
        // While boosting at speed, the pair sits one block behind the body's mid-height along the
        // direction of travel. Otherwise it sits 0.05 above the feet.
        net.minecraft.world.phys.Vec3 base = back
                ? p.position().add(0, p.getBbHeight() * 0.5, 0).subtract(m.scale(1.0))
                : p.position().add(0, 0.05, 0);
        float yaw = FlightClient.flightYaw(p) * Mth.DEG_TO_RAD;
        // Each jet is offset 0.15 across the flight yaw, so the two jets are 0.3 apart.
        net.minecraft.world.phys.Vec3 side = new net.minecraft.world.phys.Vec3(Mth.cos(yaw), 0, Mth.sin(yaw)).scale(0.15);
        // The exhaust points against m: down in the hover case, backward when trailing the
        // velocity. Both fallback jets share this one vector.
        Vector3f d = new Vector3f((float) -m.x, (float) -m.y, (float) -m.z);
        java.util.List<Emit> out = new java.util.ArrayList<>(2);
        for (net.minecraft.world.phys.Vec3 at : new net.minecraft.world.phys.Vec3[]{base.add(side), base.subtract(side)})
            out.add(new Emit(new Vector3f((float) at.x, (float) at.y, (float) at.z), d, 1f));
        return out;
    }

    // ---------------- jet geometry ----------------

    /** With a shader pack on, jets use the emissive entity type instead of the beam type. */
    private static boolean emissive() { return ShaderCompat.shaderPackOn(); }

    private static VertexConsumer glowBuffer(MultiBufferSource buffer) {
        return buffer.getBuffer(emissive()
                ? RenderType.entityTranslucentEmissive(WHITE)
                : com.melmelix.client.ModRenderTypes.BEAM);
    }

    /** Draw the player's jets in camera-relative space. */
    static void jets(PoseStack pose, MultiBufferSource buffer, Player p, java.util.List<Emit> raw, float partial) {
        java.util.List<Emit> jets = trailing(p, raw);
        float speed = Mth.clamp(FlightClient.speedFactor(p, partial), 0f, 2.2f);
        float time = p.tickCount + partial;

        // Two sines multiplied for an irregular flicker.
        float flicker = 0.9f + 0.1f * Mth.sin(time * 1.9f) * Mth.sin(time * 0.7f + 1.3f);
        float bb = SuitFlightClient.boostBlend(p);
        // length grows with speed and blends to full length under boost
        float length = Mth.lerp(bb, 0.3f + 0.3f * Math.min(1f, speed), 1.4f) * flicker;
        float bright = Mth.lerp(bb, 0.75f, 1f);
        float[] sheath = jet(p), hot = core(p);

        // When glow is being deferred, copy the jets and draw them later in the late-glow pass.
        if (com.melmelix.client.LateGlow.deferring()) {
            // The deferred lambda runs after this method returns, so it takes its own copy of the
            // jet list. The length, brightness, colours and time it captures are this frame's
            // values.
            final java.util.List<Emit> late = java.util.List.copyOf(jets);
            com.melmelix.client.LateGlow.defer((ps, b) -> {
                VertexConsumer lvc = b.getBuffer(com.melmelix.client.LateGlow.glowType());
                for (Emit jet : late)
                    jet(lvc, ps.last().pose(), jet.at(), jet.dir(), length * jet.size(),
                            0.075f * jet.size(), bright, sheath, hot, time);
            });
            // Deferred jets are not also drawn here. Drawing them in both places would render
            // every flame twice.
            return;
        }

        VertexConsumer vc = glowBuffer(buffer);
        Matrix4f mat = pose.last().pose();
        for (Emit jet : jets)
            jet(vc, mat, jet.at(), jet.dir(), length * jet.size(), 0.075f * jet.size(), bright, sheath, hot, time);
    }

    /**
     * Lean the jets away from the direction of travel while boosting, so the
     * exhaust trails behind. Below a minimum speed, or without boost, the jets
     * are returned unchanged.
     */
    private static java.util.List<Emit> trailing(Player p, java.util.List<Emit> jets) {
        net.minecraft.world.phys.Vec3 v = FlightClient.velocityOf(p);
        float bb = SuitFlightClient.boostBlend(p);
        // This uses the same 0.3 blocks-per-tick threshold as boots(). A boost blend of 0.01 or
        // less also leaves the input list untouched. In that case the caller gets the same list
        // back, not a copy.
        if (v.lengthSqr() < 0.09 || bb <= 0.01f) return jets;
        Vector3f m = new Vector3f((float) v.x, (float) v.y, (float) v.z).normalize();
        java.util.List<Emit> out = new java.util.ArrayList<>(jets.size());
        for (Emit e : jets) {
            Vector3f d = new Vector3f(e.dir());
            // lean the exhaust away from the way we are going
            float f = d.dot(m);
            // Only jets that are not already pointing well behind, with a dot product above -0.15,
            // are leaned. Removing (f + 0.15) * bb of the travel direction pushes the dot product
            // down to -0.15 at full blend. For example, a jet pointing straight along travel (f =
            // 1) with bb = 1 loses 1.15 m.
            if (f > -0.15f) {
                d.sub(new Vector3f(m).mul((f + 0.15f) * bb));
                // If the subtraction nearly cancels the vector, it is set to point straight back.
                // This avoids normalizing a near-zero vector.
                if (d.lengthSquared() < 1e-4f) d.set(m).negate();
                d.normalize();
            }
            out.add(new Emit(e.at(), d, e.size()));
        }
        return out;
    }

    /**
     * One flame: a tapered camera-facing ribbon in two layers (an outer sheath and
     * a brighter core), plus camera-facing glow discs at the nozzle.
     */
    static void jet(VertexConsumer vc, Matrix4f mat, Vector3f at, Vector3f dir,
                    float length, float radius, float bright, float[] sheath, float[] hot, float time) {
        boolean low = LowPerf.on();
        Vec3 a = new Vec3(at.x, at.y, at.z);
        Vec3 d = new Vec3(dir.x, dir.y, dir.z);
        Vec3 toCam = a.scale(-1);
        // Positions are camera-relative, so a jet exactly at the camera has no direction to face
        // and is skipped.
        if (toCam.lengthSqr() < 1e-6) return;
        Vec3 side = d.cross(toCam).normalize();
        // Vec3.normalize returns the zero vector for a near-zero length. When the jet points
        // straight at the camera, the cross product collapses, so a fixed axis is used instead.
        if (side.lengthSqr() < 1e-6) side = new Vec3(1, 0, 0);

        int segs = low ? 2 : 5; // segments along the cone
        // In low-perf mode the loop starts at layer 1, so only the core is drawn and the sheath is
        // skipped.
        for (int layer = (low ? 1 : 0); layer < 2; layer++) {
            float w0 = layer == 0 ? radius * 1.5f : radius * 0.55f; // sheath, then core
            float[] c = layer == 0 ? sheath : hot;
            float alpha = (layer == 0 ? 0.55f : 0.95f) * bright;
            float len = layer == 0 ? length : length * 0.7f;
            for (int i = 0; i < segs; i++) {
                float t0 = (float) i / segs, t1 = (float) (i + 1) / segs;
                // The sheath gets a travelling wobble in width, growing toward the tip.
                float rag0 = layer == 0 ? 1f + 0.35f * t0 * Mth.sin(time * 2.3f + i * 1.9f + at.x * 7f) : 1f;
                float rag1 = layer == 0 ? 1f + 0.35f * t1 * Mth.sin(time * 2.3f + (i + 1) * 1.9f + at.x * 7f) : 1f;
                // cone: wide at the base (full width) tapering to a point at the tip
                float ww0 = w0 * (1f - t0 * t0) * rag0;
                float ww1 = w0 * (1f - t1 * t1) * rag1;
                // alpha fades from full at the base to nothing at the tip
                float al0 = alpha * (1f - t0), al1 = alpha * (1f - t1);
                Vec3 p0 = a.add(d.scale(len * t0)), p1 = a.add(d.scale(len * t1));
                quad(vc, mat, p0, p1, side.scale(ww0), side.scale(ww1), c, al0, al1);
            }
        }
        // nozzle glow: a bright inner disc and a wider faint one
        glow(vc, mat, a, toCam, radius * 2.2f, hot, 0.9f * bright, low ? 6 : 10);
        glow(vc, mat, a, toCam, radius * 4.0f, sheath, 0.35f * bright, low ? 6 : 10);
    }

    /** One ribbon segment between two cross-section centres with independent half-widths,
     *  emitted with both windings so it survives back-face culling from either side. */
    private static void quad(VertexConsumer vc, Matrix4f mat, Vec3 p0, Vec3 p1, Vec3 s0, Vec3 s1,
                             float[] c, float a0, float a1) {
        // front face
        vtx(vc, mat, p0.subtract(s0), c, a0); vtx(vc, mat, p1.subtract(s1), c, a1);
        vtx(vc, mat, p1.add(s1), c, a1); vtx(vc, mat, p0.add(s0), c, a0);
        // back face (wound the other way so it is visible when the camera is behind the jet)
        vtx(vc, mat, p0.add(s0), c, a0); vtx(vc, mat, p1.add(s1), c, a1);
        vtx(vc, mat, p1.subtract(s1), c, a1); vtx(vc, mat, p0.subtract(s0), c, a0);
    }

    /** Camera-facing disc around `at`, alpha fading to zero at the rim. */
    private static void glow(VertexConsumer vc, Matrix4f mat, Vec3 at, Vec3 toCam,
                             float r, float[] c, float alpha, int seg) {
        Vec3 n = toCam.normalize();
        // When the view direction is nearly vertical, crossing it with world up would degenerate,
        // so the x axis stands in as the reference.
        Vec3 up = Math.abs(n.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 right = up.cross(n).normalize();
        Vec3 upv = n.cross(right).normalize();
        for (int i = 0; i < seg; i++) {
            double a0 = Math.PI * 2 * i / seg, a1 = Math.PI * 2 * (i + 1) / seg;
            Vec3 e0 = at.add(right.scale(Math.cos(a0) * r)).add(upv.scale(Math.sin(a0) * r));
            Vec3 e1 = at.add(right.scale(Math.cos(a1) * r)).add(upv.scale(Math.sin(a1) * r));
            // each fan slice is emitted with both windings so it shows from either side
            vtx(vc, mat, at, c, alpha); vtx(vc, mat, e0, c, 0f); vtx(vc, mat, e1, c, 0f);
            // Each slice is emitted as two quads, the second with its vertices in reverse order.
            // Repeating the centre vertex turns each triangle into a four-vertex quad for the
            // quad-based buffers.
            vtx(vc, mat, at, c, alpha); vtx(vc, mat, at, c, alpha); vtx(vc, mat, e1, c, 0f); vtx(vc, mat, e0, c, 0f);
            vtx(vc, mat, at, c, alpha);
        }
    }

    /** Emissive path: colour with real alpha, fullbright. Otherwise the colour is
     *  premultiplied by alpha with alpha 1, so faded edges go dark instead of grey. */
    private static void vtx(VertexConsumer vc, Matrix4f mat, Vec3 v, float[] c, float a) {
        // The emissive type needs uv, overlay, light and normal per vertex. The beam type here
        // takes only position and colour, so the two formats must not be mixed.
        if (emissive())
            vc.addVertex(mat, (float) v.x, (float) v.y, (float) v.z)
                    .setColor(c[0], c[1], c[2], a)
                    .setUv(0, 0)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(0x00F000F0) // fullbright
                    .setNormal(0, 1, 0);
        else
            vc.addVertex(mat, (float) v.x, (float) v.y, (float) v.z)
                    .setColor(c[0] * a, c[1] * a, c[2] * a, 1f);
    }

    // ---------------- first-person continuity ----------------

    /** Whether the palm jet may draw for a hand: the main hand, empty, with the
     *  local player visible. Public and replaceable. */
    public static java.util.function.Predicate<net.minecraft.world.InteractionHand> armShown = h -> {
        net.minecraft.client.player.LocalPlayer p = Minecraft.getInstance().player;
        return p != null && h == net.minecraft.world.InteractionHand.MAIN_HAND
                && p.getMainHandItem().isEmpty() && !p.isInvisible();
    };

    /**
     * First-person palm jet on the shown hand while flying in first person.
     */
    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.player.LocalPlayer p = mc.player;
        if (p == null || !SuitFlightClient.flying(p) || SuitFlight.handsBusy(p) || ShaderCompat.shadowPass()
                || !mc.options.getCameraType().isFirstPerson() || !armShown.test(event.getHand())) return;
        PoseStack pose = event.getPoseStack();
        // Every return after this push must pop first. The palms check below pops before its early
        // return.
        pose.pushPose();

        Matrix4f mat = pose.last().pose();
        VertexConsumer vc = glowBuffer(event.getMultiBufferSource());
        boolean boost = SuitFlight.boosting(p);
        float time = p.tickCount + event.getPartialTick();
        float flicker = 0.9f + 0.1f * Mth.sin(time * 1.9f);
        float length = (boost ? 1.0f : 0.3f) * flicker;

        net.minecraft.world.entity.HumanoidArm arm = event.getHand() == net.minecraft.world.InteractionHand.MAIN_HAND
                ? p.getMainArm() : p.getMainArm().getOpposite();
        // A value of 1 means right and -1 means left. It both mirrors the jet's x position and is
        // compared against the palms value.
        int side = arm == net.minecraft.world.entity.HumanoidArm.RIGHT ? 1 : -1;
        // palms: 0 for none, 2 for both, otherwise the side that fires
        int palms = SuitFlight.palms(p);
        // No jet is drawn when no palm fires, or when a single palm fires that is not this hand.
        if (palms == 0 || (palms != 2 && palms != side)) { pose.popPose(); return; }
        // the jet moves with the equip and swing animations
        float drop = -0.6f * event.getEquipProgress() - 0.4f * event.getSwingProgress();
        Vector3f at = new Vector3f(side * 0.58f, -0.72f + drop, -0.9f);
        Vector3f dir = new Vector3f(0f, -0.85f, 0.25f).normalize();
        jet(vc, mat, at, dir, length * 0.8f, 0.06f, boost ? 1f : 0.75f, jet(p), core(p), time);

        pose.popPose();
    }

    /** The player's flight pose as a matrix. */
    private static org.joml.Matrix4f pose(net.minecraft.world.entity.player.Player p, float partial) {
        org.joml.Matrix4f m = new org.joml.Matrix4f();
        FlightClient.flightPose(p, partial, m);
        return m;
    }

    /** A point given along the right axis, world up, and the forward axis. */
    private static org.joml.Vector3f point(org.joml.Vector3f right, org.joml.Vector3f fwd,
                                           float x, float y, float z) {
        // x runs along right and z along fwd. y is added straight to world up, not taken from a
        // rotated axis.
        return new Vector3f(right).mul(x).add(0, y, 0).add(new Vector3f(fwd).mul(z));
    }

    // ---------------- brake flaps ----------------

    /** Players the Pre hook lowered this frame; popped by id in Post. */
    private static final java.util.Set<Integer> LOWERED = new java.util.HashSet<>();

    /**
     * Lowers the player model by the hero-landing blend. The push is recorded in
     * LOWERED so Post pops exactly the pushes that happened.
     */
    @SubscribeEvent
    public static void onRenderPre(RenderPlayerEvent.Pre event) {
        net.minecraft.world.entity.player.Player p = event.getEntity();
        float k = SuitFlightClient.heroBlend(p);
        if (k <= 0.001f) return;
        event.getPoseStack().pushPose();
        // At full blend the model sits 0.55 blocks lower, times the player's scale.
        event.getPoseStack().translate(0, -0.55f * k * p.getScale(), 0);
        LOWERED.add(p.getId());
    }

    @SubscribeEvent
    public static void onRenderPost(RenderPlayerEvent.Post event) {
        net.minecraft.world.entity.player.Player p = event.getEntity();
        // Set.remove returns true only if Pre pushed for this player. A Post without a matching
        // Pre therefore never pops the shared pose stack.
        if (LOWERED.remove(p.getId())) event.getPoseStack().popPose();
        if (ShaderCompat.shadowPass()) return;
        boolean spread = SuitFlight.braking(p) || SuitFlight.flapsOut(p);
        // Keep drawing while flaps that are no longer wanted retract.
        if (!spread && !FLAPS.containsKey(p.getId())) return;
        flaps(event, p, pose(p, event.getPartialTick()), event.getPartialTick());
    }

    /**
     * The brake flaps: an upper and a lower pair of plates, swung open by
     * flapOpen and placed through the flight pose.
     */
    private static void flaps(RenderPlayerEvent.Post event, Player p, Matrix4f m, float partial) {
        float open = flapOpen(p, partial);
        if (open <= 0.01f) {
            // Closed and no longer wanted: drop this player's state.
            if (!SuitFlight.braking(p) && !SuitFlight.flapsOut(p)) {
                FLAPS.remove(p.getId());
                FLAP_TIME.remove(p.getId());
            }
            return;
        }

        // Flight yaw while flying, body yaw otherwise.
        float yaw = FlightClient.flightYaw(p) * Mth.DEG_TO_RAD;
        // A body yaw interpolated by the partial tick keeps the flaps from snapping between ticks
        // when on the ground.
        if (!SuitFlightClient.flying(p)) yaw = Mth.rotLerp(partial, p.yBodyRotO, p.yBodyRot) * Mth.DEG_TO_RAD;
        // The right and forward axes are built from the yaw. point() combines them with world up,
        // so the hinges stay upright regardless of pitch.
        Vector3f right = new Vector3f(-Mth.cos(yaw), 0, -Mth.sin(yaw));
        Vector3f fwd = new Vector3f(-Mth.sin(yaw), 0, Mth.cos(yaw));
        Vector3f up = new Vector3f(0, 1, 0);
        float s = p.getScale();
        VertexConsumer vc = event.getMultiBufferSource()
                .getBuffer(RenderType.entitySolid(PLATE));
        PoseStack.Pose mat = event.getPoseStack().last();

        // Lit by the world at the block above the player's feet.
        int light = LightTexture.pack(p.level().getBrightness(LightLayer.BLOCK, p.blockPosition().above()),
                p.level().getBrightness(LightLayer.SKY, p.blockPosition().above()));

        // about 60 degrees out when fully open
        float ang = open * 1.05f;
        // upper pair
        for (int side = -1; side <= 1; side += 2) {
            // Hinges sit behind the body (-0.14) at chest height for the upper pair and hip height
            // for the lower. All offsets scale with the player's scale.
            Vector3f hinge = point(right, fwd, side * 0.17f * s, 1.28f * s, -0.14f * s);
            plate(vc, mat, m, hinge, right, fwd, up, 0.14f * s, 0.18f * s, ang, light, side);
        }
        // lower pair
        for (int side = -1; side <= 1; side += 2) {
            Vector3f hinge = point(right, fwd, side * 0.12f * s, 0.42f * s, -0.14f * s);
            plate(vc, mat, m, hinge, right, fwd, up, 0.1f * s, 0.16f * s, ang, light, side);
        }
    }

    /** Smoothed flap opening 0..1 per player, opening faster than it closes. */
    private static float flapOpen(Player p, float partial) {
        boolean out = SuitFlight.braking(p) || SuitFlight.flapsOut(p);
        // State is created the first time a player is rendered with flaps, starting fully closed.
        float[] st = FLAPS.computeIfAbsent(p.getId(), id -> new float[]{0f});
        // wall-clock dt, capped at 0.1 s
        long[] at = FLAP_TIME.computeIfAbsent(p.getId(), id -> new long[]{System.nanoTime()});
        long now = System.nanoTime();
        // The rate uses wall-clock time, so it does not depend on frame rate. The cap keeps a
        // pause from snapping the flap. At 60 fps (dt about 0.0167 s), each frame closes 30% of
        // the remaining gap when opening and about 12% when closing. From 0.1 s on, an opening
        // flap reaches its target in a single step.
        float dt = Math.min(0.1f, (now - at[0]) / 1_000_000_000f);
        at[0] = now;
        float target = out ? 1f : 0f;
        st[0] += (target - st[0]) * Math.min(1f, dt * (out ? 18f : 7f));
        return st[0];
    }

    /** Per-player flap opening, and the time it was last advanced. */
    private static final java.util.Map<Integer, float[]> FLAPS = new java.util.HashMap<>();
    private static final java.util.Map<Integer, long[]> FLAP_TIME = new java.util.HashMap<>();

    /** One brake plate: a two-sided panel hanging from the hinge, swung out by `ang`. */
    private static void plate(VertexConsumer vc, PoseStack.Pose mat, Matrix4f m, Vector3f hinge,
                              Vector3f right, Vector3f fwd, Vector3f up,
                              float w, float l, float ang, int light, int side) {
        // n: the direction the plate hangs from its hinge, swinging from down toward
        // the back as ang grows; z: the plate's face normal.
        Vector3f n = new Vector3f(up).mul(-Mth.cos(ang)).add(new Vector3f(fwd).mul(-Mth.sin(ang)));
        // z is n turned a quarter turn in the up/forward plane, so it stays perpendicular to the
        // plate at every angle.
        Vector3f z = new Vector3f(fwd).mul(-Mth.cos(ang)).add(new Vector3f(up).mul(Mth.sin(ang)));
        Vector3f h0 = new Vector3f(hinge).add(new Vector3f(right).mul(-w / 2));
        Vector3f h1 = new Vector3f(hinge).add(new Vector3f(right).mul(w / 2));
        Vector3f e0 = new Vector3f(h0).add(new Vector3f(n).mul(l));
        Vector3f e1 = new Vector3f(h1).add(new Vector3f(n).mul(l));
        Vector3f[] pts = {h0, h1, e1, e0};
        // the two faces sit slightly apart along the normal
        Vector3f thick = new Vector3f(z).mul(0.02f);

        float[] c = {0.62f, 0.66f, 0.7f, 1f};
        float[] inner = {0.35f, 0.5f, 0.6f, 1f};
        float[][] uv = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        for (int face = 0; face < 2; face++) { // outer, inner
            float[] col = face == 0 ? c : inner;
            // The face normal goes through the flight pose like the positions do. The pose-stack
            // normal matrix is applied afterwards by setNormal.
            Vector3f fn = m.transformDirection(new Vector3f(z).mul(face == 0 ? 1 : -1));
            for (int k = 0; k < 4; k++) {
                // winding flips on the inner face so it culls correctly
                int idx = face == 0 ? k : 3 - k;
                Vector3f v = new Vector3f(pts[idx]).add(new Vector3f(thick).mul(face == 0 ? 1 : -1));
                v = m.transformPosition(v);
                vc.addVertex(mat.pose(), v.x, v.y, v.z)
                        .setColor(col[0], col[1], col[2], col[3])
                        .setUv(uv[k][0], uv[k][1])
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(mat, fn.x, fn.y, fn.z);
            }
        }
    }
}
