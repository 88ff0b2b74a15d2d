/*
 * Client side of a held-entity toss. Each client tick watches the use key while the player is in a
 * crush action, and sends the server state 0 on a fresh press, 1 on release and 2 when the hold is
 * lost; it also plays the matching local action. Each frame after entities, the renderer simulates
 * the predicted flight, cuts it at the first block, stores its horizontal length, and queues
 * glowing path dots, a landing ring and streaks built from trails sampled per tick from
 * MovesFx.TOSSES. The HUD layer reads the same static fields (charging, held, releasedAt,
 * releasedCharge, distance) to draw the gauge.
 */
package com.melmelix.gamma.moves.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.MeshDraw;
import com.melmelix.client.ModRenderTypes;
import com.melmelix.client.ShaderCompat;
import com.melmelix.gamma.GammaActions;
import com.melmelix.gamma.GammaForm;
import com.melmelix.gamma.client.BruteAction;
import com.melmelix.gamma.moves.Crush;
import com.melmelix.gamma.moves.MovesFx;
import com.melmelix.gamma.moves.MovesNet;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Crush Toss client: the charge gauge, the predicted throw path and landing marker, and the energy streaks
 * behind tossed entities.
 *
 * <ul>
 *   <li>Press the use key while crushing (CRUSH_ONE_HAND) to start charging; releasing it throws, losing
 *       the hold cancels.</li>
 *   <li>Two layers: a late-glow pass for the path/landing and streaks, and a flat-colored HUD gauge
 *       showing charge and the shove threshold.</li>
 *   <li>Streaks: for every tracked toss, a camera-facing ribbon through the entity's trailing positions to
 *       its live position, plus white filaments when not in low-performance mode.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class CrushTossClient {
    /**
     * Packed RGB for the gauge; the float triples used in the world passes (0.6509804, 0.8862745,
     * 0.18039216) are these channels divided by 255.
     */
    private static final int GREEN = 0xA6E22E;
    /** Dash spacing of the predicted-path dots (blocks). */
    private static final double DOT_SPACING = 1.25;
    /** Simulated ticks of the predicted toss path. */
    private static final int PREVIEW_TICKS = 110;
    /** Trailing positions kept per streak. */
    private static final int TRAIL_POINTS = 14;

    /**
     * True from a fresh press until release, cancel or the hold cap; read by charge(),
     * onInteraction, onStage and the HUD layer.
     */
    private static boolean charging;
    /**
     * Key state from the previous tick, so that only a rising edge can start a charge.
     */
    private static boolean wasDown;
    /**
     * Ticks held since charging began; once it exceeds 202 the charge ends.
     */
    private static int held;
    /**
     * Consecutive ticks in which crushing(p) was false; more than 6 (seven ticks in a row) cancels
     * the toss.
     */
    private static int lost;
    /**
     * Client tick counter, advanced on every post tick even with no player; it is the time base
     * for animations and the post-release linger.
     */
    private static int clock;

    /** Release tracking: the gauge lingers a few ticks after release. */
    private static int releasedAt = -1000;
    /**
     * Charge captured at release so the fading gauge keeps showing the value that was thrown.
     */
    private static float releasedCharge;

    /** The entity currently held, and the predicted flight length for this hold. */
    private static int victimId = -1;
    /**
     * Written every frame by onStage as the horizontal distance to the end of the predicted path;
     * -1 when not charging. The HUD shows it only when it is positive.
     */
    private static float distance = -1F;

    /** Per-flight trail ring: live positions sampled once per client tick. */
    private static final class Trail {
        /**
         * Oldest sample first, newest last; capped at TRAIL_POINTS by dropping from the front.
         */
        final ArrayDeque<Vec3> points = new ArrayDeque<>();
        /**
         * still counts consecutive samples that moved less than 0.2 blocks; age counts ticks since
         * the trail was created.
         */
        int still, age;
    }

    /**
     * Keyed by entity id, mirroring the keys of MovesFx.TOSSES; tickTrails removes entries whose
     * toss is gone.
     */
    private static final Map<Integer, Trail> TRAILS = new HashMap<>();

    private CrushTossClient() {}

    /** Charge the local player is holding right now (0 when not charging). */
    public static float charge() {
        return charging ? Crush.tossCharge(held) : 0F;
    }

    /**
     * A hold counts only with the form active, the player alive and not spectating, and the action
     * either the one-hand crush or the toss charge. The charge action must be included because
     * starting a charge switches the local action to CRUSH_TOSS_CHARGE.
     */
    private static boolean crushing(LocalPlayer p) {
        BruteAction a = GammaActions.current(p);
        return GammaForm.active(p) && p.isAlive() && !p.isSpectator()
                && (a == BruteAction.CRUSH_ONE_HAND || a == BruteAction.CRUSH_TOSS_CHARGE);
    }

    /**
     * State codes as used by onClientTick: 0 start charging, 1 release and throw, 2 cancel.
     */
    private static void send(int state) {
        PacketDistributor.sendToServer(new MovesNet.TossMsg(state));
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears the charge and key edge so nothing carries over into the next connection;
        // MovesFx.TOSSES is cleared by tickTrails once the level is null.
        charging = false;
        wasDown = false;
        TRAILS.clear();
    }

    /**
     * Consume the use key while charging or crushing so vanilla never runs its own use action.
     */
    @SubscribeEvent
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        LocalPlayer p = Minecraft.getInstance().player;
        // Only the use-item key is handled; attack and pick keys pass through.
        if (!event.isUseItem() || p == null) return;
        BruteAction a = GammaActions.current(p);
        // Cancels the vanilla use while charging whatever the form, and during the throw action as
        // well, so the key never swings the hand or uses an item mid-move.
        if (charging || GammaForm.active(p) && (a == BruteAction.CRUSH_ONE_HAND
                || a == BruteAction.CRUSH_TOSS_CHARGE || a == BruteAction.CRUSH_TOSS)) {
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    /** Hold tracker: a fresh press while crushing starts charging; release throws, losing the hold cancels. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        clock++;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // Trails are advanced before the null-player check so streaks still fade and clear without
        // a player.
        tickTrails(mc);
        if (p == null) {
            charging = false;
            return;
        }
        // The key counts as down only with no screen open, so opening a screen mid-charge acts as
        // a release.
        boolean down = mc.options.keyUse.isDown() && mc.screen == null;
        boolean holding = crushing(p);
        if (charging) {
            // Any tick with the hold kept resets the counter, so only an unbroken run of lost
            // ticks cancels.
            lost = holding ? 0 : lost + 1;
            if (lost > 6 || held > 202) {
                // Only the lost-hold case sends cancel; when held passes 202, charging just stops
                // without a message or throw action.
                if (lost > 6) send(2); // hold lost: cancel the toss.
                charging = false;
            } else if (!down) {
                // Release: tell the server to throw, then record the charge and tick for the HUD
                // fade before clearing the flag.
                send(1);
                releasedCharge = Crush.tossCharge(held);
                releasedAt = clock;
                charging = false;
                GammaActions.playLocal(p, BruteAction.CRUSH_TOSS, releasedCharge);
            } else {
                // Charge grows only while the key stays down and the hold is kept.
                held++;
            }
        } else if (down && !wasDown && holding
                && GammaActions.current(p) == BruteAction.CRUSH_ONE_HAND) {
            charging = true;
            held = 0;
            lost = 0;
            // The victim is picked once per charge; onStage uses its height for the path preview
            // and falls back to 1.8 when it is -1 or gone.
            victimId = findVictim(p);
            send(0);
            GammaActions.playLocal(p, BruteAction.CRUSH_TOSS_CHARGE, 0F);
        }
        wasDown = down;
        // Keep the body facing the view while charging and shortly after release.
        if (charging || clock - releasedAt < 8) p.yBodyRot = p.getYRot();
    }

    /** Nearest held (no-gravity) living entity to the hand. */
    private static int findVictim(LocalPlayer p) {
        // size is the form scale divided by 2.4. For example, scale 2.4 gives size 1, a hand point
        // 4 blocks above the feet and a search box grown by 6 blocks; scales below 2.4 still
        // search at least 6 blocks.
        float size = GammaForm.scale(p, 0F) / 2.4F;
        Vec3 hand = p.position().add(0, 4.0 * size, 0);
        LivingEntity best = null;
        double bd = Double.MAX_VALUE;
        for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(6.0 * Math.max(1F, size)),
                o -> o != p && o.isAlive() && o.isNoGravity())) {
            double d = e.position().distanceToSqr(hand);
            if (d < bd) {
                bd = d;
                best = e;
            }
        }
        return best == null ? -1 : best.getId();
    }

    // ========== Trails (streaks) ==========

    private static void tickTrails(Minecraft mc) {
        // Wall-clock time in milliseconds, compared with toss.since() using 50 ms per tick.
        long now = System.currentTimeMillis();
        // Without a level there is nothing to sample, so both maps are emptied.
        if (mc.level == null) {
            TRAILS.clear();
            MovesFx.TOSSES.clear();
            return;
        }
        Iterator<Map.Entry<Integer, MovesFx.Toss>> it = MovesFx.TOSSES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, MovesFx.Toss> e = it.next();
            MovesFx.Toss toss = e.getValue();
            // A trail is created the first tick a toss appears.
            Trail tr = TRAILS.computeIfAbsent(e.getKey(), k -> new Trail());
            Entity en = mc.level.getEntity(e.getKey());
            tr.age++;
            // A flight is over when the entity is gone, its age passes ticks + 8, or wall time
            // passes ticks + 40 ticks. For example, with ticks 20 it ends after age 29 or 3000 ms.
            boolean over = en == null || en.isRemoved() || tr.age > toss.ticks() + 8
                    || now - toss.since() > (toss.ticks() + 40) * 50L;
            if (!over) {
                Vec3 c = en.position().add(0, en.getBbHeight() * 0.5, 0);
                Vec3 last = tr.points.peekLast();
                // A move under 0.2 blocks (0.04 squared) counts as still; the fourth still sample
                // in a row ends the flight.
                tr.still = last != null && last.distanceToSqr(c) < 0.04 ? tr.still + 1 : 0;
                over = tr.still > 3; // landed and rests: the streak fades.
                if (!over) {
                    // Newest sample goes last; the oldest ones are dropped past TRAIL_POINTS.
                    tr.points.addLast(c);
                    while (tr.points.size() > TRAIL_POINTS) tr.points.removeFirst();
                }
            }
            if (over) {
                // Shrink the trail from its tail once the flight is over.
                tr.points.pollFirst();
                // Two points go per tick, so a full 14-point trail vanishes in 7 ticks. Once fewer
                // than 2 remain, both the trail and its MovesFx.TOSSES entry are removed here.
                tr.points.pollFirst();
                if (tr.points.size() < 2) {
                    TRAILS.remove(e.getKey());
                    it.remove();
                }
            }
        }
        // Drops trails whose toss was removed from MovesFx.TOSSES by other code.
        TRAILS.keySet().removeIf(id -> !MovesFx.TOSSES.containsKey(id));
    }

    // ========== Render: path + streaks (late-glow pre-pass) ==========

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        // Skips shader shadow passes and frames where LateGlow is not collecting deferred draws.
        if (ShaderCompat.shadowPass() || !LateGlow.deferring()) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (mc.level == null || p == null) return;
        // Partial tick, used for smooth aim, the live streak head and animation time.
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        Vector3f lv = event.getCamera().getLookVector();
        Vec3 look = new Vec3(lv.x(), lv.y(), lv.z());
        float time = clock + partial;
        boolean low = LowPerf.on();

        // Predicted path while charging.
        List<Vec3> path = null;
        BlockHitResult land = null;
        float c = charge();
        if (charging) {
            Entity v = victimId >= 0 ? mc.level.getEntity(victimId) : null;
            float h = v != null ? v.getBbHeight() : 1.8F;
            // Below 0.12 charge the throw is a shove with its own velocity and a shorter 30-tick
            // preview; the HUD uses the same threshold for its white tick and label.
            boolean shove = c < 0.12F;
            boolean apex = GammaForm.isApex(p);
            Vec3 aim = p.getViewVector(partial);
            Vec3 vel = shove ? Crush.shoveVelocity(aim) : Crush.tossVelocity(aim, c, apex);
            Vec3 start = Crush.tossStart(p, p.getViewYRot(partial), h);
            List<Vec3> feet = Crush.tossPath(start, vel, shove, shove ? 30 : PREVIEW_TICKS);
            path = new ArrayList<>();
            // The simulated positions are feet positions; lifting them by half the entity height
            // runs the path through the body centre.
            Vec3 up = new Vec3(0, h * 0.5, 0);
            // Cut the path at the first block it hits.
            path.add(feet.get(0).add(up));
            for (int i = 1; i < feet.size(); i++) {
                Vec3 a = feet.get(i - 1).add(up);
                Vec3 b = feet.get(i).add(up);
                // Each step is clipped against block colliders, ignoring fluids; on the first
                // block hit the path ends at the hit point and that hit becomes the landing
                // marker.
                BlockHitResult hit = mc.level.clip(
                        new ClipContext(a, b, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
                if (hit.getType() == HitResult.Type.BLOCK) {
                    path.add(hit.getLocation());
                    land = hit;
                    break;
                }
                path.add(b);
            }
            Vec3 end = path.get(path.size() - 1);
            // Horizontal distance only. For example, an end 3 blocks east and 4 north of the
            // player gives 5.
            distance = (float) new Vec3(end.x - p.getX(), 0, end.z - p.getZ()).length();
        } else {
            distance = -1F;
        }

        // Streak ribbons for every tracked toss flight.
        List<Vec3[]> streaks = new ArrayList<>();
        List<float[]> streakInfo = new ArrayList<>();
        boolean firstPerson = mc.options.getCameraType().isFirstPerson();
        for (Map.Entry<Integer, Trail> e : TRAILS.entrySet()) {
            Entity en = mc.level.getEntity(e.getKey());
            MovesFx.Toss toss = MovesFx.TOSSES.get(e.getKey());
            // A ribbon needs at least two points.
            if (toss == null || e.getValue().points.size() < 2) continue;
            if (en == p && firstPerson) continue; // skip our own body in first person.
            List<Vec3> pts = new ArrayList<>(e.getValue().points);
            // The interpolated live position is appended only while the entity is still moving, so
            // the ribbon reaches the body between tick samples.
            if (en != null && !en.isRemoved() && e.getValue().still == 0) {
                pts.add(en.getPosition(partial).add(0, en.getBbHeight() * 0.5, 0));
            }
            streaks.add(pts.toArray(new Vec3[0]));
            // Toss charge, entity width and entity id (filament seed).
            streakInfo.add(new float[] { toss.charge(), en != null ? en.getBbWidth() : 0.6F, e.getKey() });
        }
        // Nothing to draw this frame.
        if (path == null && streaks.isEmpty()) return;
        // Final copies so the lambda can capture them.
        List<Vec3> fpath = path;
        BlockHitResult fland = land;
        float fc = c;
        // Drawing is handed to LateGlow; every vertex is given relative to the camera position
        // captured above.
        LateGlow.defer((pose, buffers) -> {
            VertexConsumer vc = buffers.getBuffer(ModRenderTypes.ENERGY);
            Matrix4f m = pose.last().pose();
            if (fpath != null) {
                dots(m, vc, fpath, cam, look, time, fc);
                if (fland != null) landing(m, vc, fland, cam, time, fc, low);
            }
            for (int i = 0; i < streaks.size(); i++) streak(m, vc, streaks.get(i), streakInfo.get(i), cam, low);
        });
    }

    /** Predicted path: camera-facing diamonds flowing toward the landing, larger and whiter toward the end. */
    private static void dots(Matrix4f m, VertexConsumer vc, List<Vec3> path, Vec3 cam, Vec3 look, float time,
            float charge) {
        // Total path length in blocks, used both for the too-short check and for the 0..1 position
        // k of each dot.
        double total = 0;
        for (int i = 1; i < path.size(); i++) total += path.get(i).distanceTo(path.get(i - 1));
        if (total < 0.5) return; // too short to show.
        // Dots scroll along the path at 0.09 blocks per tick, wrapping every DOT_SPACING; the
        // first sits 1.2 blocks past the phase. For example, time 10 gives phase 0.9 and a first
        // dot at 2.1.
        double phase = (time * 0.09) % DOT_SPACING;
        double at = 0;
        double next = phase + 1.2;
        int i = 1;
        float cr0 = 0.6509804F, cg0 = 0.8862745F, cb0 = 0.18039216F; // gamma green
        // at holds the path length up to the start of segment i; segments are skipped until the
        // next dot distance falls inside one.
        while (i < path.size() && next < total) {
            Vec3 a = path.get(i - 1), bb = path.get(i);
            double seg = a.distanceTo(bb);
            if (at + seg < next) {
                at += seg;
                i++;
                continue;
            }
            // The fraction within the segment, guarded against zero-length segments.
            Vec3 pt = a.lerp(bb, seg < 1e-6 ? 0 : (next - at) / seg);
            float k = (float) (next / total);
            // Dots fade in over the first 1.5 blocks after the 1.2 offset; at 1.95 blocks fade is
            // 0.5.
            float fade = Mth.clamp((float) (next - 1.2) / 1.5F, 0F, 1F);
            float w = k * k; // shift toward white near the end
            float r = Mth.lerp(w, cr0, 1F), g = Mth.lerp(w, cg0, 1F), bl = Mth.lerp(w, cb0, 0.85F);
            // For example, charge 1 at the path end (k = 1) gives 0.18 × 1.25 = 0.225 before the
            // distance scaling.
            float size = (0.11F + 0.07F * charge) * (1F + 0.25F * k);
            float alpha = fade * (0.95F - 0.3F * k);
            Vec3 rel = pt.subtract(cam);
            float dist = (float) rel.length();
            // Beyond 18 blocks the size grows linearly with distance, so at 36 blocks it is
            // doubled.
            size *= Math.max(1F, dist / 18F); // grow to hold one apparent size against perspective
            diamond(m, vc, rel, look, size, r, g, bl, alpha); // core + halo
            // The halo is the same diamond at 2.4 times the size and 0.18 times the alpha.
            diamond(m, vc, rel, look, size * 2.4F, r, g, bl, alpha * 0.18F);
            next += DOT_SPACING;
        }
    }

    private static void diamond(Matrix4f m, VertexConsumer vc, Vec3 rel, Vec3 look, float size, float r, float g,
            float b, float a) {
        // The reference axis switches when looking nearly straight up or down, so the cross
        // product does not collapse to zero.
        Vec3 ref = Math.abs(look.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        // u and v are both perpendicular to the look vector, so the diamond faces the camera; its
        // four vertices go around rel in order.
        Vec3 u = look.cross(ref).normalize().scale(size);
        Vec3 v = look.cross(u).normalize().scale(size);
        v(vc, m, rel.add(u), r, g, b, a);
        v(vc, m, rel.add(v), r, g, b, a);
        v(vc, m, rel.subtract(u), r, g, b, a);
        v(vc, m, rel.subtract(v), r, g, b, a);
    }

    /** Landing marker: a pulsing ring on the struck face, sized by the charge. */
    private static void landing(Matrix4f m, VertexConsumer vc, BlockHitResult hit, Vec3 cam, float time,
            float charge, boolean low) {
        Vec3i n = hit.getDirection().getNormal();
        Vec3 nn = new Vec3(n.getX(), n.getY(), n.getZ());
        // a and b span the struck face's plane, built the same way as the diamond axes but from
        // the face normal.
        Vec3 ref = Math.abs(nn.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 a = nn.cross(ref).normalize();
        Vec3 b = nn.cross(a).normalize();
        // Raised 0.06 along the normal so the ring sits just above the surface.
        Vec3 o = hit.getLocation().add(nn.scale(0.06)).subtract(cam);
        // The glow fades toward both edges of the ring.
        float pulse = 0.5F + 0.5F * Mth.sin(time * 0.35F);
        float far = Math.max(1F, (float) o.length() / 24F); // world-size ramp: hold apparent size far away
        // Radius in blocks. For example, charge 1 with pulse 0.5 up close gives 1.9 × 0.98 =
        // 1.862.
        float rad = (1.0F + 0.9F * charge) * (0.92F + 0.12F * pulse) * far;
        float th = (0.16F + 0.06F * charge) * far;
        // Only a full charge shifts the colour all the way toward white; otherwise the blend
        // toward white stays at 0.35.
        float hot = charge >= 0.999F ? 1F : 0F;
        float r = Mth.lerp(0.35F + 0.65F * hot, 0.6509804F, 1F);
        float g = Mth.lerp(0.35F + 0.65F * hot, 0.8862745F, 1F);
        float bl = Mth.lerp(0.35F + 0.65F * hot, 0.18039216F, 0.85F);
        // Low-performance mode halves the segment count.
        int seg = low ? 24 : 48;
        float in = rad - th, out = rad + th;
        for (int i = 0; i < seg; i++) {
            float a0 = Mth.TWO_PI * i / seg, a1 = Mth.TWO_PI * (i + 1) / seg;
            Vec3 d0 = a.scale(Mth.cos(a0)).add(b.scale(Mth.sin(a0)));
            Vec3 d1 = a.scale(Mth.cos(a1)).add(b.scale(Mth.sin(a1)));
            // Inner fade band (0 -> ring).
            v(vc, m, o.add(d0.scale(in)), r, g, bl, 0F);
            v(vc, m, o.add(d1.scale(in)), r, g, bl, 0F);
            v(vc, m, o.add(d1.scale(rad)), r, g, bl, 0.9F);
            v(vc, m, o.add(d0.scale(rad)), r, g, bl, 0.9F);
            // Outer glow band (ring -> 0).
            v(vc, m, o.add(d0.scale(rad)), r, g, bl, 0.9F);
            v(vc, m, o.add(d1.scale(rad)), r, g, bl, 0.9F);
            v(vc, m, o.add(d1.scale(out)), r, g, bl, 0F);
            v(vc, m, o.add(d0.scale(out)), r, g, bl, 0F);
            // Faint center fill.
            v(vc, m, o, r, g, bl, 0.22F + 0.10F * pulse);
            v(vc, m, o, r, g, bl, 0.22F + 0.10F * pulse);
            v(vc, m, o.add(d1.scale(in)), r, g, bl, 0.04F);
            v(vc, m, o.add(d0.scale(in)), r, g, bl, 0.04F);
        }
        // Four slowly spinning spokes outside the ring.
        float spin = time * 0.04F;
        for (int k = 0; k < 4; k++) {
            float ang = spin + k * Mth.HALF_PI;
            Vec3 d = a.scale(Mth.cos(ang)).add(b.scale(Mth.sin(ang)));
            // s is perpendicular to the spoke direction within the face plane and sets the spoke's
            // half-width.
            Vec3 s = a.scale(-Mth.sin(ang)).add(b.scale(Mth.cos(ang))).scale(th * 0.9);
            // Each spoke runs from 0.10 to 0.55 blocks (times far) outside the ring, bright at its
            // inner end and fading outward.
            Vec3 p0 = o.add(d.scale(out + 0.55F * far));
            Vec3 p1 = o.add(d.scale(out + 0.10F * far));
            v(vc, m, p0.add(s), r, g, bl, 0F);
            v(vc, m, p0.subtract(s), r, g, bl, 0F);
            v(vc, m, p1.subtract(s), r, g, bl, 0.85F);
            v(vc, m, p1.add(s), r, g, bl, 0.85F);
        }
    }

    /** Toss wake: green ribbon + hot-white core, plus white filaments when not in low-performance mode. */
    private static void streak(Matrix4f m, VertexConsumer vc, Vec3[] pts, float[] info, Vec3 cam, boolean low) {
        float charge = info[0];
        int n = pts.length;
        // Widen with distance from the camera so the streak keeps its apparent size.
        float far = Math.max(1F, (float) pts[n - 1].distanceTo(cam) / 24F);
        // Entity width, at least 0.5, scaled by charge and distance. For example, width 0.6 at
        // charge 0.5 up close gives 0.6.
        float width = Math.max(0.5F, info[1]) * (0.6F + 0.8F * charge) * far;
        float gr = 0.6509804F, gg = 0.8862745F, gb = 0.18039216F; // gamma green
        // Full alpha is at the newest end and zero at the oldest, so the wake fades behind the
        // entity.
        ribbon(m, vc, pts, cam, width, gr, gg, gb, 0.55F, 0F);
        ribbon(m, vc, pts, cam, width * 0.32F, 1F, 1F, 0.95F, 0.9F, 0F); // hot core along the wake
        // Filaments need at least four points so each sub-ribbon has length.
        if (low || n < 4) return;
        // Filaments: white sub-ribbons offset around the wake's newer part, seeded by the entity id.
        Random r = new Random((long) info[2] * 7919L);
        // Between 3 lines at charge 0 and 7 at charge 1.
        int lines = 3 + Math.round(4 * charge);
        for (int k = 0; k < lines; k++) {
            float ang = r.nextFloat() * Mth.TWO_PI;
            float off = width * (0.9F + 0.8F * r.nextFloat());
            // Each filament covers the newest 45–85% of the points, excluding the last. For
            // example, with n = 14 from falls between 2 and 7, giving 11 down to 6 points.
            int from = Math.max(0, n - 2 - (int) ((n - 2) * (0.45F + 0.4F * r.nextFloat())));
            Vec3[] sub = new Vec3[n - 1 - from];
            for (int i = from; i < n - 1; i++) {
                // The local direction is the central difference of neighbours, clamped at the
                // ends.
                Vec3 dir = pts[Math.min(n - 1, i + 1)].subtract(pts[Math.max(0, i - 1)]);
                Vec3 ref = Math.abs(dir.normalize().y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
                Vec3 u = dir.cross(ref).normalize();
                Vec3 w = dir.cross(u).normalize();
                // Each point is pushed off the wake at the filament's fixed angle and radius
                // around the local direction.
                sub[i - from] = pts[i].add(u.scale(Mth.cos(ang) * off)).add(w.scale(Mth.sin(ang) * off));
            }
            if (sub.length >= 2) ribbon(m, vc, sub, cam, 0.05F + 0.03F * charge, 1F, 1F, 1F, 0.6F, 0F);
        }
    }

    /** Camera-facing quad ribbon over {@code pts}, tapering to zero width at the first point. */
    private static void ribbon(Matrix4f m, VertexConsumer vc, Vec3[] pts, Vec3 cam, float width, float r,
            float g, float b, float a1, float a0) {
        int n = pts.length;
        Vec3[] side = new Vec3[n];
        for (int i = 0; i < n; i++) {
            // The side vector is perpendicular to both the path direction and the ray to the
            // camera, so the ribbon faces the viewer; a degenerate cross product falls back to
            // straight up.
            Vec3 dir = pts[Math.min(n - 1, i + 1)].subtract(pts[Math.max(0, i - 1)]);
            Vec3 toCam = cam.subtract(pts[i]);
            Vec3 s = dir.cross(toCam);
            side[i] = s.lengthSqr() < 1e-8 ? new Vec3(0, 1, 0) : s.normalize();
        }
        for (int i = 0; i < n - 1; i++) {
            float k0 = (float) i / (n - 1), k1 = (float) (i + 1) / (n - 1);
            // Half-width is width·(k² + k)/2: zero at the first point, full width at the last, and
            // width × 0.375 at k = 0.5.
            float w0 = width * k0 * k0 * 0.5F + width * 0.5F * k0, w1 = width * k1 * k1 * 0.5F + width * 0.5F * k1;
            float al0 = Mth.lerp(k0, a0, a1), al1 = Mth.lerp(k1, a0, a1);
            // Positions are made camera-relative, matching every other world vertex here.
            Vec3 p0 = pts[i].subtract(cam), p1 = pts[i + 1].subtract(cam);
            v(vc, m, p0.add(side[i].scale(w0)), r, g, b, al0);
            v(vc, m, p0.subtract(side[i].scale(w0)), r, g, b, al0);
            v(vc, m, p1.subtract(side[i + 1].scale(w1)), r, g, b, al1);
            v(vc, m, p1.add(side[i + 1].scale(w1)), r, g, b, al1);
        }
    }

    private static void v(VertexConsumer vc, Matrix4f m, Vec3 p, float r, float g, float b, float a) {
        // Alpha is clamped because callers pass unclamped values.
        vc.addVertex(m, (float) p.x, (float) p.y, (float) p.z).setColor(r, g, b, Mth.clamp(a, 0F, 1F));
    }

    // ========== HUD: charge gauge ==========

    public static final class Layer implements LayeredDraw.Layer {
        @Override
        public void render(GuiGraphics g, DeltaTracker delta) {
            Minecraft mc = Minecraft.getInstance();
            LocalPlayer player = mc.player;
            if (player == null || mc.options.hideGui || player.isSpectator()) return;
            // Same tick-plus-partial time base as the world passes.
            float time = clock + delta.getGameTimeDeltaPartialTick(false);
            // The gauge shows while charging, and fades out over 8 ticks after release.
            float c, alpha;
            // Ticks since release; with the initial releasedAt of -1000 this is large, so nothing
            // shows before the first throw.
            float since = time - releasedAt;
            if (charging) {
                c = Crush.tossCharge(held);
                // Reaches full opacity after 3 held ticks.
                alpha = Mth.clamp(held / 3F, 0F, 1F); // fade-in on press
            } else if (since < 8F) {
                c = releasedCharge;
                // Fades linearly to zero over 8 ticks after release.
                alpha = 1F - since / 8F;
            } else {
                return;
            }
            gauge(g, mc.font, g.guiWidth() / 2, g.guiHeight() / 2, c, time, alpha, !charging);
        }

        /** A thin ring arc around the crosshair: track + charge fill + label and distance below. */
        private static void gauge(GuiGraphics g, Font font, int cx, int cy, float c, float time, float alpha,
                boolean released) {
            // Full charge drives the jitter, the pulsing white colour and the glow bands.
            boolean full = c >= 0.999F;
            // Sub-pixel jitter while holding at full charge.
            float jx = full && !released ? 0.6F * Mth.sin(time * 2.9F) : 0F;
            float jy = full && !released ? 0.6F * Mth.sin(time * 3.7F + 1F) : 0F;
            float x = cx + jx, y = cy + jy;
            // Angles are in radians: start is 210° and sweep is 240°. With y using -sin, the arc
            // runs from lower left over the top to lower right, leaving the bottom open for the
            // text.
            float r0 = 15F, r1 = 19F, start = 3.6651914F, sweep = 4.1887903F;
            // At full charge the colour pulses between white and pale yellow; below it, green
            // shifts toward pale yellow with the charge squared.
            int on = full ? mix(0xFFFFFF, 0xFFF3A0, 0.5F + 0.5F * Mth.sin(time * 1.3F)) : mix(GREEN, 0xFFF3A0, c * c);
            Matrix4f m = g.pose().last().pose();
            // Pending GUI draws are flushed before the raw blend, depth and shader state changes.
            g.flush();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableDepthTest();
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            // All ring geometry goes into one triangle buffer, drawn once by MeshDraw.draw.
            BufferBuilder bb = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
            int seg = 60;
            // Dark track one pixel wider than the ring on each side; soft 0 keeps it evenly
            // opaque.
            arc(bb, m, x, y, r0 - 1F, r1 + 1F, start, sweep, seg, 0x101810, 0.55F * alpha, 0F);
            // The fill covers the same fraction of the sweep as the charge.
            float fill = sweep * c;
            if (full || released) {
                // Glow bands on both sides of the fill at full charge and after release.
                float hk = released ? 1F : 0.75F + 0.25F * Mth.sin(time * 1.3F);
                arc(bb, m, x, y, r1, r1 + 4.5F, start, fill, seg, GREEN, 0.6F * alpha * hk, 1F);
                arc(bb, m, x, y, r0 - 3.5F, r0, start, fill, seg, GREEN, 0.35F * alpha * hk, 1F);
            }
            arc(bb, m, x, y, r0, r1, start, fill, seg, on, alpha, 0.55F);
            // Tick marks at 12/25/50/75%; the 12% shove threshold is white and sits outside the ring.
            for (float k : new float[] { 0.12F, 0.25F, 0.50F, 0.75F }) {
                // Uses the same angle mapping as arc, so each tick sits exactly where the fill
                // reaches that fraction.
                float ang = start - sweep * k;
                float ca = Mth.cos(ang), sa = -Mth.sin(ang);
                // Tangent half-width of 0.6 px sets the tick thickness.
                float tx = -sa * 0.6F, ty = ca * 0.6F;
                boolean shove = k == 0.12F;
                float ra = shove ? r1 + 1F : r0 - 0.5F, rb = shove ? r1 + 3.5F : r1 + 0.5F;
                quad(bb, m, x + ca * ra - tx, y + sa * ra - ty, x + ca * ra + tx, y + sa * ra + ty,
                        x + ca * rb + tx, y + sa * rb + ty, x + ca * rb - tx, y + sa * rb - ty,
                        shove ? 0xFFFFFF : 0x000000, (shove ? 0.9F : 0.55F) * alpha);
            }
            MeshDraw.draw(bb);
            RenderSystem.enableDepthTest();
            RenderSystem.disableBlend();
            // Text: label below the ring, plus the predicted flight length while charging.
            int a8 = Mth.clamp(Math.round(alpha * 255F), 0, 255);
            if (a8 < 8) return;
            // The label switches at the same 0.12 shove threshold as the path preview.
            Component label = Component.translatable(c < 0.12F
                    ? "hud.melmelix.gamma.toss_shove" : "hud.melmelix.gamma.toss");
            // The flight length appears only while charging and after onStage has written a
            // positive distance.
            String dist = distance > 0 && !released ? Math.round(distance) + " m" : null;
            g.pose().pushPose();
            // Text is placed just under the ring's outer radius at the unjittered centre and drawn
            // at 75% scale.
            g.pose().translate(cx, cy + r1 + 1F, 0F);
            g.pose().scale(0.75F, 0.75F, 1F);
            int w = font.width(label);
            // The alpha byte goes into the top 8 bits of the ARGB colour.
            g.drawString(font, label, -w / 2, 0, (a8 << 24) | (full ? 0xFFFFFF : GREEN), true);
            if (dist != null) {
                int dw = font.width(dist);
                g.drawString(font, dist, -dw / 2, 10, (a8 << 24) | 0xE8E8E8, true);
            }
            g.pose().popPose();
        }

        /** Band-split soft arc: inner/outer bands carry edge alpha on the radial axis. */
        private static void arc(BufferBuilder bb, Matrix4f m, float x, float y, float r0, float r1,
                float start, float sweep, int seg, int rgb, float alpha, float soft) {
            // An empty fill or a fully faded arc emits nothing.
            if (sweep <= 0.001F || alpha <= 0.004F) return;
            // Segment count scales with the share of the full 240° sweep, at least 2. For example,
            // half the sweep gets 30 of 60.
            int n = Math.max(2, Math.round(seg * sweep / 4.1887903F));
            // Edge alpha is 1 - soft at both radial edges and full at the midline: soft 0 is
            // solid, soft 1 fades to zero at both edges.
            float rm = (r0 + r1) * 0.5F, edge = 1F - soft;
            for (int i = 0; i < n; i++) {
                float a0 = start - sweep * i / n, a1 = start - sweep * (i + 1) / n;
                float c0 = Mth.cos(a0), s0 = -Mth.sin(a0), c1 = Mth.cos(a1), s1 = -Mth.sin(a1);
                // Two bands, inner r0..rm and outer rm..r1, each split into two triangles per
                // segment.
                for (float[] band : new float[][] { { r0, rm }, { rm, r1 } }) {
                    float ea = band[0] == r0 ? edge : 1F, eb = band[0] == r0 ? 1F : edge;
                    tri(bb, m, x + c0 * band[0], y + s0 * band[0], ea, x + c1 * band[0], y + s1 * band[0], ea,
                            x + c1 * band[1], y + s1 * band[1], eb, rgb, alpha);
                    tri(bb, m, x + c0 * band[0], y + s0 * band[0], ea, x + c1 * band[1], y + s1 * band[1], eb,
                            x + c0 * band[1], y + s0 * band[1], eb, rgb, alpha);
                }
            }
        }

        private static void tri(BufferBuilder bb, Matrix4f m, float x0, float y0, float k0, float x1, float y1,
                float k1, float x2, float y2, float k2, int rgb, float alpha) {
            // Unpacks 8-bit channels; each vertex's alpha is the arc alpha times its edge factor.
            int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
            bb.addVertex(m, x0, y0, 0F).setColor(r, g, b, Math.round(255F * alpha * k0));
            bb.addVertex(m, x1, y1, 0F).setColor(r, g, b, Math.round(255F * alpha * k1));
            bb.addVertex(m, x2, y2, 0F).setColor(r, g, b, Math.round(255F * alpha * k2));
        }

        private static void quad(BufferBuilder bb, Matrix4f m, float x0, float y0, float x1, float y1, float x2,
                float y2, float x3, float y3, int rgb, float alpha) {
            // Two triangles sharing the 0–2 diagonal, all at the full alpha.
            tri(bb, m, x0, y0, 1F, x1, y1, 1F, x2, y2, 1F, rgb, alpha);
            tri(bb, m, x0, y0, 1F, x2, y2, 1F, x3, y3, 1F, rgb, alpha);
        }

        private static int mix(int a, int b, float k) {
            // Blends each 8-bit channel separately; k 0 gives a and k 1 gives b.
            int r = Math.round(Mth.lerp(k, (a >> 16) & 0xFF, (b >> 16) & 0xFF));
            int g = Math.round(Mth.lerp(k, (a >> 8) & 0xFF, (b >> 8) & 0xFF));
            int bl = Math.round(Mth.lerp(k, a & 0xFF, b & 0xFF));
            return (r << 16) | (g << 8) | bl;
        }
    }

    /** HUD layer registration, above the crosshair. */
    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void registerGuiLayers(RegisterGuiLayersEvent event) {
            // Registers the gauge just above the vanilla crosshair layer so it draws around it.
            event.registerAbove(VanillaGuiLayers.CROSSHAIR, MelmeLixMod.id("gamma_crush_toss"), new Layer());
        }
    }
}
