package com.melmelix.ability.stone.time.client;

import com.melmelix.ability.stone.time.TimeFxPayload;
import com.melmelix.client.ModRenderTypes;
import com.melmelix.gauntlet.GemType;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayDeque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4fStack;

/**
 * Client renderer for the Time mastery FX: a ghost of the watched entity at the spot Glimpse
 * predicts it will reach, and a clock around anything on a Loop (its cycle followed by a watch
 * hand).
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class TimeMasteryFx {

    /** Ticks a received path is still used for prediction. */
    private static final int PATH_STALE = 12;
    /** Ticks without a Glimpse update before the ghost is dropped. */
    private static final int GLIMPSE_STALE = 30;
    /** Ticks ahead the prediction places the ghost. */
    private static final int LEAD = 16;
    /** How many recent positions of the target are kept. */
    private static final int HISTORY = 9;
    /** Fraction the ghost closes on the predicted spot each tick. */
    private static final double EASE = 0.3;

    private TimeMasteryFx() {}

    /** Base green for the ghost and the clock, shifted through the stone colours. */
    private static final float[] GREEN = {0.3f, 1.0f, 0.45f};

    /** One active Loop: where it started, how long one cycle is, and when it began and ends. */
    private static final class LoopFx {
        final net.minecraft.world.phys.Vec3 start;
        final int cycle;
        final long began;
        final long ends;

        LoopFx(net.minecraft.world.phys.Vec3 start, int cycle, long began, long ends) {
            this.start = start;
            // A cycle below 1 is raised to 1 so the phase modulo in clock never divides by zero.
            this.cycle = Math.max(1, cycle);
            this.began = began;
            this.ends = ends;
        }
    }

    private static final java.util.Map<Integer, LoopFx> LOOPS = new java.util.HashMap<>();

    private static boolean glimpse;
    private static long glimpseAt = Long.MIN_VALUE;
    private static int target = -1;
    /** Last path sent for the target, as flat world xyz triples. */
    private static float[] path = new float[0];
    private static long pathAt = Long.MIN_VALUE;
    private static final ArrayDeque<net.minecraft.world.phys.Vec3> HISTORY_POS = new ArrayDeque<>();
    /** Ghost offset from the target, eased toward the prediction each tick and lerped when rendering. */
    private static net.minecraft.world.phys.Vec3 offset = net.minecraft.world.phys.Vec3.ZERO;
    private static net.minecraft.world.phys.Vec3 offsetO = net.minecraft.world.phys.Vec3.ZERO;
    private static float shown, shownO;

    /** Applies a received {@link TimeFxPayload}. */
    public static void handle(TimeFxPayload p) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        long now = level.getGameTime();

        if (p.mode() == 0) {
            // Value 0, or anything other than exactly one id, ends the Glimpse and wipes all
            // prediction state.
            if (p.value() == 0 || p.ids().length != 1) { clearGlimpse(); return; }
            // Repeated updates for the same target keep the history and eased offset, so the ghost
            // does not jump on every packet.
            if (!glimpse || p.ids()[0] != target) {
                clearGlimpse(); // a new target resets the prediction
                target = p.ids()[0];
            }
            glimpse = true;
            glimpseAt = now;
            float[] d = p.data();
            int n = d.length > 0 ? (int) d[0] : 0;
            // The layout is a node count followed by that many xyz triples; fewer than two nodes,
            // or a count the array cannot hold, leaves no path and prediction falls back to dead
            // reckoning.
            if (n >= 2 && 1 + n * 3 <= d.length) { // node count, then n xyz triples
                path = new float[n * 3];
                System.arraycopy(d, 1, path, 0, n * 3);
                pathAt = now;
            } else {
                path = new float[0];
            }
        } else if (p.mode() == 2) {
            // Without data the revive overlay gets 20 as its second argument.
            ReviveOverlay.handle(p.value(),
                    p.data().length > 0 ? (int) p.data()[0] : 20);
        } else if (p.mode() == 1 && p.ids().length == 1) {
            int id = p.ids()[0];
            float[] d = p.data();
            // value 0 or missing data ends the loop
            if (p.value() == 0 || d.length < 6) { LOOPS.remove(id); return; }
            LOOPS.put(id, new LoopFx(new net.minecraft.world.phys.Vec3(d[0], d[1], d[2]),
                    (int) d[3], now - (long) d[4], now + (long) d[5]));
        }
    }

    private static void clearGlimpse() {
        glimpse = false;
        target = -1;
        path = new float[0];
        HISTORY_POS.clear();
        offset = offsetO = net.minecraft.world.phys.Vec3.ZERO;
        shownO = shown = 0f;
    }

    /** Set while the ghost is being drawn, so its own render event does not draw another. */
    private static boolean drawingGhost;

    /** Predicts once per tick; rendering lerps between ticks. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        long now = mc.level.getGameTime();
        // Loops are kept five ticks past their end so a late packet or render does not flicker
        // them away early.
        LOOPS.values().removeIf(l -> now > l.ends + 5);
        // Without a refresh for GLIMPSE_STALE ticks (30) the ghost is dropped, so a lost end
        // packet cannot leave it on screen.
        if (glimpse && now - glimpseAt > GLIMPSE_STALE) clearGlimpse();
        if (!glimpse) return;
        net.minecraft.world.entity.Entity e = mc.level.getEntity(target);
        // The previous values are saved before any change so the render lerp has both ends of this
        // tick.
        offsetO = offset;
        shownO = shown;
        // While the target is not loaded client-side both ends are zeroed, so the ghost restarts
        // from the target when it reappears.
        if (e == null) {
            HISTORY_POS.clear();
            offset = offsetO = net.minecraft.world.phys.Vec3.ZERO;
            shownO = shown = 0f;
            return;
        }
        HISTORY_POS.addLast(e.position());
        while (HISTORY_POS.size() > HISTORY) HISTORY_POS.pollFirst();
        // aim at the predicted spot, then ease the ghost toward it so it does not jitter
        net.minecraft.world.phys.Vec3 raw = foresee(mc, e, now).subtract(e.position());
        // A raw offset above 20 blocks (400 squared) is treated as a teleport and discarded rather
        // than predicted.
        if (raw.lengthSqr() > 400) raw = net.minecraft.world.phys.Vec3.ZERO; // a teleport is not a walk
        // With EASE 0.3 the ghost covers 30% of the remaining gap per tick, for example 2 blocks
        // becomes 0.6 after one tick.
        offset = offset.lerp(raw, EASE);
        // The fade-in reaches full strength after ten ticks.
        shown = Math.min(1f, shown + 0.1f);
    }

    /**
     * Predicts where the target will be LEAD ticks ahead: along the received path while it is
     * fresh, otherwise by carrying on its recent motion. The result is stopped at blocks and kept
     * outside the local player.
     */
    private static net.minecraft.world.phys.Vec3 foresee(Minecraft mc, net.minecraft.world.entity.Entity e, long now) {
        net.minecraft.world.phys.Vec3 cur = e.position();
        // At least three positions are needed before a velocity is trusted.
        if (HISTORY_POS.size() < 3) return cur;
        net.minecraft.world.phys.Vec3[] a = HISTORY_POS.toArray(new net.minecraft.world.phys.Vec3[0]);
        int n = a.length;
        // k is at most 4, so with the full history of 9 both velocity windows fit: a[8]-a[4] and
        // a[4]-a[0].
        int k = Math.min(4, n - 1);
        // average velocity over the last k ticks
        net.minecraft.world.phys.Vec3 v = a[n - 1].subtract(a[n - 1 - k]).scale(1.0 / k);
        double speed = Math.sqrt(v.horizontalDistanceSqr());
        // standing still: no prediction
        if (speed < 0.012 && Math.abs(v.y) < 0.03) return cur;
        // already touching the local player: keep it in place
        net.minecraft.world.entity.player.Player me = mc.player;
        // Contact distance is half of both widths plus a 0.15 margin; two 0.6-wide players give
        // 0.75.
        double contact = (e.getBbWidth() + me.getBbWidth()) * 0.5 + 0.15;
        if (horizontal(cur, me.position()) <= contact) return cur;

        net.minecraft.world.phys.Vec3 to = null;
        // The received path is used only while it has at least two nodes and is no more than
        // PATH_STALE ticks old.
        if (path.length >= 6 && now - pathAt <= PATH_STALE)
            to = alongPath(cur, speed * LEAD);
        if (to == null) {
            // no usable path: dead reckoning using the earlier velocity to estimate the turn rate
            net.minecraft.world.phys.Vec3 v0 = n - 1 - 2 * k >= 0
                    ? a[n - 1 - k].subtract(a[n - 1 - 2 * k]).scale(1.0 / k) : v;
            to = carryOn(e, cur, v, v0, speed);
        }
        // stop the prediction at the first block in the way
        to = blocked(mc, e, cur, to);
        // keep the predicted spot outside the local player's footprint
        double d = horizontal(to, me.position());
        if (d < contact) {
            net.minecraft.world.phys.Vec3 away = new net.minecraft.world.phys.Vec3(to.x - me.getX(), 0, to.z - me.getZ());
            // If the prediction lands on the player's centre, the direction from the target's
            // current spot is used instead.
            if (away.lengthSqr() < 1e-6) away = new net.minecraft.world.phys.Vec3(cur.x - me.getX(), 0, cur.z - me.getZ());
            // If both directions are degenerate the spot is placed on the player's centre.
            away = away.lengthSqr() < 1e-6 ? net.minecraft.world.phys.Vec3.ZERO : away.normalize().scale(contact);
            to = new net.minecraft.world.phys.Vec3(me.getX() + away.x, to.y, me.getZ() + away.z);
        }
        return to;
    }

    private static double horizontal(net.minecraft.world.phys.Vec3 a, net.minecraft.world.phys.Vec3 b) {
        double dx = a.x - b.x, dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Walks the received path for {@code dist} blocks from the current position, starting at the
     * first node not yet reached or passed.
     */
    private static net.minecraft.world.phys.Vec3 alongPath(net.minecraft.world.phys.Vec3 cur, double dist) {
        int m = path.length / 3;
        java.util.List<net.minecraft.world.phys.Vec3> nodes = new java.util.ArrayList<>(m);
        for (int i = 1; i < m; i++)
            nodes.add(new net.minecraft.world.phys.Vec3(path[i * 3], path[i * 3 + 1], path[i * 3 + 2])); // node 0 is skipped
        int i = 0;
        // skip nodes that are already reached or passed
        for (; i + 1 < nodes.size(); i++) {
            if (horizontal(cur, nodes.get(i)) < 0.4) continue;
            // A node is passed when the target is closer to the next node than this node is.
            if (horizontal(cur, nodes.get(i + 1)) < horizontal(nodes.get(i), nodes.get(i + 1))) continue;
            break;
        }
        // Can only be reached with an empty node list, which means no usable path.
        if (i >= nodes.size()) return null;
        net.minecraft.world.phys.Vec3 from = cur;
        double left = dist;
        for (; i < nodes.size(); i++) {
            net.minecraft.world.phys.Vec3 to = nodes.get(i);
            double len = from.distanceTo(to);
            // Near-zero segments return the node directly to avoid dividing by zero.
            if (len >= left) return len < 1e-6 ? to : from.lerp(to, left / len);
            left -= len;
            from = to;
        }
        return from; // the path runs out before the lead does: the destination is the last node
    }

    /**
     * Dead reckoning: continues the current velocity for LEAD ticks, turning at the recent turn
     * rate and applying gravity when airborne.
     */
    private static net.minecraft.world.phys.Vec3 carryOn(net.minecraft.world.entity.Entity e,
            net.minecraft.world.phys.Vec3 cur, net.minecraft.world.phys.Vec3 v,
            net.minecraft.world.phys.Vec3 v0, double speed) {
        // per-tick turn rate from the change in heading between the two velocities
        double turn = 0;
        // The turn rate is only measured when both velocities are large enough for their heading
        // to mean something.
        if (v0.horizontalDistanceSqr() > 1e-4 && speed > 0.01) {
            turn = net.minecraft.util.Mth.wrapDegrees(Math.toDegrees(Math.atan2(v.z, v.x) - Math.atan2(v0.z, v0.x)))
                    / Math.max(1, Math.min(4, HISTORY_POS.size() - 1));
            turn = net.minecraft.util.Mth.clamp(turn, -10, 10); // cap the turn per tick
        }
        double heading = Math.toDegrees(Math.atan2(v.z, v.x));
        if (e instanceof net.minecraft.world.entity.player.Player && speed > 0.05) {
            // players: lean a quarter of the way toward where they are looking
            double lookHeading = e.getYRot() + 90;
            heading += net.minecraft.util.Mth.clamp(
                    net.minecraft.util.Mth.wrapDegrees(lookHeading - heading), -30, 30) * 0.25;
        }
        boolean ground = e.onGround();
        boolean flying = e.isNoGravity();
        double vy = (ground && !flying) ? 0 : v.y; // on the ground the height stays
        net.minecraft.world.phys.Vec3 pos = cur;
        for (int t = 0; t < LEAD; t++) {
            heading += turn;
            double r = Math.toRadians(heading);
            pos = pos.add(Math.cos(r) * speed, vy, Math.sin(r) * speed);
            // Fall speed is capped at 3 blocks per tick.
            if (!ground && !flying) vy = Math.max(-3.0, (vy - 0.08) * 0.98); // gravity and drag
        }
        return pos;
    }

    /**
     * Casts a ray from the current spot to the prediction and stops it short of the first block
     * hit.
     */
    private static net.minecraft.world.phys.Vec3 blocked(Minecraft mc, net.minecraft.world.entity.Entity e,
            net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to) {
        // Raising the ray keeps it off the floor the entity stands on; small entities use half
        // their height.
        double lift = Math.min(0.5, e.getBbHeight() * 0.5); // ray height, at most half a block up
        net.minecraft.world.phys.Vec3 a = from.add(0, lift, 0);
        net.minecraft.world.phys.Vec3 b = to.add(0, lift, 0);
        // Vanishingly short rays are skipped.
        if (a.distanceToSqr(b) < 1e-4) return to;
        net.minecraft.world.phys.BlockHitResult hit = mc.level.clip(new net.minecraft.world.level.ClipContext(a, b,
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, e));
        if (hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS) return to;
        // back off from the hit point along the movement direction by about half the entity's width
        net.minecraft.world.phys.Vec3 at = hit.getLocation().subtract(0, lift, 0);
        net.minecraft.world.phys.Vec3 flat = new net.minecraft.world.phys.Vec3(b.x - a.x, 0, b.z - a.z);
        if (flat.lengthSqr() > 1e-6) {
            // The back-off never exceeds the horizontal move, so the result does not end up behind
            // the start.
            double back = Math.min(Math.sqrt(flat.lengthSqr()), e.getBbWidth() * 0.5 + 0.05);
            at = at.subtract(flat.normalize().scale(back));
        }
        return at;
    }

    /** The ghost's drawn offset, interpolated between the last two ticks. */
    private static net.minecraft.world.phys.Vec3 ghostOffset(float partial) {
        return offsetO.lerp(offset, partial);
    }

    /**
     * Opacity of the ghost: invisible while it overlaps the target, fading in over the next 0.8
     * blocks of offset, scaled by the fade-in since the glimpse began.
     */
    private static float ghostStrength(net.minecraft.world.phys.Vec3 off, float partial) {
        double d = off.length();
        float near = (float) net.minecraft.util.Mth.clamp((d - 0.2) / 0.8, 0.0, 1.0);
        // Smoothstep of the distance factor times the fade-in, so the ghost eases in without a
        // hard edge.
        return near * near * (3 - 2 * near) * net.minecraft.util.Mth.lerp(partial, shownO, shown);
    }

    @SubscribeEvent
    public static void onLogout(net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut event) {
        LOOPS.clear();
        clearGlimpse();
    }

    /**
     * The ghost: the target's own model rendered again at the predicted offset through a tinted
     * buffer.
     */
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOW)
    public static void onRenderPost(net.neoforged.neoforge.client.event.RenderLivingEvent.Post<?, ?> event) {
        // drawingGhost stops the ghost's own render from firing this handler again and recursing.
        if (!glimpse || drawingGhost || event.getEntity().getId() != target) return;
        // Nothing is drawn in a shader pack's shadow pass, so the ghost casts no shadow.
        if (com.melmelix.client.ShaderCompat.shadowPass()) return;
        net.minecraft.world.entity.LivingEntity e = event.getEntity();
        float partial = event.getPartialTick();
        net.minecraft.world.phys.Vec3 off = ghostOffset(partial);
        float k = ghostStrength(off, partial);
        if (k <= 0.02f) return; // too faint to draw

        net.minecraft.client.renderer.entity.LivingEntityRenderer renderer = event.getRenderer();
        net.minecraft.resources.ResourceLocation skin = null;
        try {
            // Some renderers throw here for unusual entities; the ghost then draws untextured.
            skin = renderer.getTextureLocation(e);
        } catch (RuntimeException ignored) {
            // draw without a texture
        }

        float[] c = com.melmelix.client.StoneColours.shift(GemType.TIME, GREEN);
        float pulse = 0.85f + 0.15f * net.minecraft.util.Mth.sin((e.tickCount + partial) * 0.25f);

        net.minecraft.client.renderer.MultiBufferSource buffers = event.getMultiBufferSource();
        com.mojang.blaze3d.vertex.PoseStack pose = event.getPoseStack();
        pose.pushPose();
        pose.translate(off.x, off.y, off.z);
        drawingGhost = true;
        try {
            float yaw = net.minecraft.util.Mth.rotLerp(partial, e.yRotO, e.getYRot());
            renderer.render(e, yaw, partial, pose,
                    new GlimpseGhostBuffer(buffers, skin, c[0], c[1], c[2], 0.45f * k * pulse),
                    net.minecraft.client.renderer.LightTexture.FULL_BRIGHT);
        } catch (RuntimeException ex) {
            com.melmelix.client.LateGlow.drawFailed("glimpse afterimage", ex);
        } finally {
            // Resetting in finally keeps a failed render from blocking every later ghost or
            // leaving the pose stack unbalanced.
            drawingGhost = false;
            pose.popPose();
        }
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || mc.level == null || (LOOPS.isEmpty() && !glimpse)) return;
        if (com.melmelix.client.ShaderCompat.shadowPass()) return;

        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        net.minecraft.world.entity.Entity watched = glimpse ? mc.level.getEntity(target) : null;
        net.minecraft.world.phys.Vec3 off = watched == null ? net.minecraft.world.phys.Vec3.ZERO : ghostOffset(partial);
        float strength = watched == null ? 0f : ghostStrength(off, partial);
        // Nothing to draw when no loops are active and the ghost is too faint.
        if (LOOPS.isEmpty() && strength <= 0.02f) return;

        net.minecraft.world.phys.Vec3 cam = event.getCamera().getPosition();
        com.mojang.blaze3d.vertex.PoseStack pose = new com.mojang.blaze3d.vertex.PoseStack();
        // A copy of the event's matrix is used so the event's own matrix is not changed.
        pose.mulPose(new org.joml.Matrix4f(event.getModelViewMatrix()));
        // the event's model-view goes into the pose, so the global stack is cleared while drawing
        Matrix4fStack mv = RenderSystem.getModelViewStack();
        mv.pushMatrix();
        // With the model-view stack at identity, the event's view is applied only once, through
        // the pose.
        mv.identity();
        RenderSystem.applyModelViewMatrix();
        MultiBufferSource.BufferSource buffer = mc.renderBuffers().bufferSource();
        try {
        float[] c = com.melmelix.client.StoneColours.shift(GemType.TIME, GREEN);
        org.joml.Matrix4f m = pose.last().pose();
        float time = mc.level.getGameTime() + partial;
        com.mojang.blaze3d.vertex.VertexConsumer vc = buffer.getBuffer(ModRenderTypes.BEAM);

        // strength is only above zero when watched is not null.
        if (strength > 0.02f) line(vc, m, cam, watched, watched.getPosition(partial), off, c, strength, time);
        for (var e : LOOPS.entrySet()) {
            net.minecraft.world.entity.Entity entity = mc.level.getEntity(e.getKey());
            if (entity != null) clock(vc, m, cam, entity, e.getValue(), c, partial, time);
        }
        // Ending the batch here draws the beam geometry while the cleared model-view is still in
        // effect.
        buffer.endBatch(ModRenderTypes.BEAM);
        } finally {
            mv.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /** A trail of pulsing cubes from the target to the ghost, and a ring of dots at the ghost's feet. */
    private static void line(com.mojang.blaze3d.vertex.VertexConsumer vc, org.joml.Matrix4f m,
            net.minecraft.world.phys.Vec3 cam, net.minecraft.world.entity.Entity e,
            net.minecraft.world.phys.Vec3 at, net.minecraft.world.phys.Vec3 off,
            float[] c, float k, float time) {
        float h = e.getBbHeight();
        float lift = Math.min(0.15f, h * 0.1f); // a little above the ground
        net.minecraft.world.phys.Vec3 a = at;          // the target now
        net.minecraft.world.phys.Vec3 b = at.add(off); // the predicted spot
        double len = a.distanceTo(b);
        double step = com.melmelix.client.LowPerf.on() ? 0.5 : 0.3;
        // Cubes sit at the midpoints of step-sized segments; a zero length draws no trail.
        for (double d = step * 0.5; d < len; d += step) {
            net.minecraft.world.phys.Vec3 q = a.lerp(b, d / len);
            float pulse = 0.7f + 0.3f * net.minecraft.util.Mth.sin(time * 0.4f - (float) d * 2);
            float f = (float) (d / len); // brighter toward the ghost
            cube(vc, m, q.x - cam.x, q.y + lift - cam.y, q.z - cam.z, 0.04f, 0.04f, c, (0.12f + 0.3f * f) * pulse * k);
        }
        // rotating ring of dots around the ghost's feet
        float r = e.getBbWidth() * 0.5f + 0.25f;
        int dots = com.melmelix.client.LowPerf.on() ? 12 : 24;
        for (int i = 0; i < dots; i++) {
            double ang = 2 * Math.PI * i / dots + time * 0.03;
            cube(vc, m, b.x + Math.cos(ang) * r - cam.x, b.y + 0.03 - cam.y,
                    b.z + Math.sin(ang) * r - cam.z, 0.035f, 0.02f, c, 0.35f * k);
        }
    }

    /** The loop: a clock ring around the entity, a hand showing the cycle phase, a box where it started. */
    private static void clock(com.mojang.blaze3d.vertex.VertexConsumer vc, org.joml.Matrix4f m,
            net.minecraft.world.phys.Vec3 cam, net.minecraft.world.entity.Entity e,
            LoopFx l, float[] c, float partial, float time) {
        net.minecraft.world.phys.Vec3 at = e.getPosition(partial);
        double cx = at.x - cam.x, cz = at.z - cam.z, cy = at.y + e.getBbHeight() * 0.55 - cam.y;
        float r = e.getBbWidth() * 0.5f + 0.7f;
        // The phase runs from 0 to 1 over each cycle, measured from when the loop began.
        float phase = ((time - l.began) % l.cycle) / l.cycle; // how far round the face
        // heavy ticks at the hours so the turn reads without counting dots
        boolean low = com.melmelix.client.LowPerf.on();
        int dots = low ? 24 : 48;
        for (int i = 0; i < dots; i++) {
            double a = 2 * Math.PI * i / dots;
            // dots divided by 12 is 2 or 4, which places a heavy mark at each of 12 hours.
            boolean mark = i % (dots / 12) == 0;
            float s = mark ? 0.07f : 0.035f;
            cube(vc, m, cx + Math.cos(a) * r, cy, cz + Math.sin(a) * r, s, mark ? 0.09f : s, c, mark ? 0.7f : 0.4f);
        }
        double ha = -Math.PI / 2 + 2 * Math.PI * phase; // the hand starts pointing toward -z
        int hand = low ? 5 : 9;
        for (int i = 1; i <= hand; i++) {
            double f = (double) i / hand * r * 0.92;
            cube(vc, m, cx + Math.cos(ha) * f, cy, cz + Math.sin(ha) * f, 0.045f, 0.045f, c, 0.75f);
        }
        // faint box of the entity's size where the loop started
        float w = e.getBbWidth() * 0.5f;
        // The box goes from 0.06 to 0.16 alpha and falls back when a new cycle begins.
        float k = 0.06f + 0.1f * phase; // brightens over each cycle
        box(vc, m, l.start.x - cam.x, l.start.y - cam.y, l.start.z - cam.z,
                w, e.getBbHeight(), c, k);
    }

    private static void cube(com.mojang.blaze3d.vertex.VertexConsumer vc, org.joml.Matrix4f m,
            double x, double y, double z, float s, float sy, float[] c, float a) {
        cuboid(vc, m, (float) (x - s), (float) (y - sy), (float) (z - s),
                (float) (x + s), (float) (y + sy), (float) (z + s), c, a);
    }

    private static void box(com.mojang.blaze3d.vertex.VertexConsumer vc, org.joml.Matrix4f m,
            double x, double y, double z, float w, float h, float[] c, float a) {
        // The box rests on y and rises by h, unlike cube, which is centred on y.
        cuboid(vc, m, (float) (x - w), (float) y, (float) (z - w),
                (float) (x + w), (float) (y + h), (float) (z + w), c, a);
    }

    private static void cuboid(com.mojang.blaze3d.vertex.VertexConsumer vc, org.joml.Matrix4f m,
            float x0, float y0, float z0, float x1, float y1, float z1, float[] c, float a) {
        // Near-invisible cuboids are skipped to save vertices.
        if (a <= 0.003f) return;
        float[][] f = {
                {x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0},
                {x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1},
                {x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0},
                {x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1},
                {x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0},
                {x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1}};
        // each face is emitted in both windings so it shows from either side
        for (float[] q : f)
            for (int k : new int[] { 0, 1, 2, 3, 3, 2, 1, 0 })
                vc.addVertex(m, q[k * 3], q[k * 3 + 1], q[k * 3 + 2])
                        .setColor(c[0], c[1], c[2], a);
    }
}
