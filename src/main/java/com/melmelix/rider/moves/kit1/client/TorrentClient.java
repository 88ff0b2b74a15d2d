package com.melmelix.rider.moves.kit1.client;

import com.melmelix.gauntlet.GemAbility;
import com.melmelix.rider.client.RiderPose;
import com.melmelix.rider.moves.RiderFx;
import com.melmelix.rider.moves.RiderMovesConfig;
import com.melmelix.rider.moves.client.HellfireFx;
import com.melmelix.rider.moves.client.RiderHeadDrive;
import com.melmelix.rider.moves.client.RiderMoveClient;
import com.melmelix.rider.moves.client.RiderShake;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Hellfire Torrent — client side.
 *
 * Windup draws embers into the mouth; release flashes and bursts at the mouth and shakes the
 * camera; the sustained stream is painted each frame as a cone from the mouth to a live ray end,
 * with per-tick sparks and embers along it and sparks/soot where it meets a block.
 */
public final class TorrentClient {
    private TorrentClient() {}

    private static final net.minecraft.util.RandomSource RND = net.minecraft.util.RandomSource.create();

    // Live stream end per caster, for the per-tick particles;
    // value true means that end is a wall point, and only those get sparks/soot.
    private static final java.util.Map<Integer, net.minecraft.world.phys.Vec3> END = new java.util.HashMap<>();
    private static final java.util.Map<Integer, Boolean> WALL = new java.util.HashMap<>();

    // First-person mouth anchor offsets along the camera's look and up vectors.
    private static final float FP_FORWARD = 0.42F;
    private static final float FP_DOWN = 0.45F;

    public static void setup() {
        RiderPose.clip(GemAbility.HELLFIRE_TORRENT, new Clip());
        RiderHeadDrive.add(TorrentClient::head);
        HellfireFx.onFrame(TorrentClient::frame);
        NeoForge.EVENT_BUS.addListener(TorrentClient::tick);
        RiderMoveClient.listen(GemAbility.HELLFIRE_TORRENT, (id, before, now) -> {
            if (now != null && now.stage() == 1
                    && (before == null || before.stage() != 1)
                    && id instanceof Player player) {
                // The opening blast: mouth flash + a hard burst.
                var mouth = mouth(player, 1f);
                // The palette is switched to the caster's and restored afterwards, so the flash
                // and burst take the caster's colours without changing what later effects use.
                boolean wasSelf = HellfireFx.palette(player);
                HellfireFx.flash(mouth, RiderFx.WHITE_HOT, 2.6f);
                HellfireFx.burst(mouth, player.getViewVector(1f), 0.9f);
                HellfireFx.palette(wasSelf);
                if (player == Minecraft.getInstance().player) RiderShake.add(0.35f, 8); // the release punch
            }
            // Clearing on the null update keeps a finished stream's end and wall flag from leaking
            // into the caster's next cast.
            if (now == null) { END.remove(id.getId()); WALL.remove(id.getId()); }
        });
    }

    /** Mouth anchor: below the eye and slightly forward in third person, offset from the camera
     *  for the local player in first person. */
    static net.minecraft.world.phys.Vec3 mouth(Player player, float partial) {
        if (firstPersonSelf(player)) {
            var camera = Minecraft.getInstance().gameRenderer.getMainCamera();
            var forward = new org.joml.Vector3f(camera.getLookVector()).mul(FP_FORWARD);
            var down = new org.joml.Vector3f(camera.getUpVector()).mul(-FP_DOWN);
            var off = forward.add(down);
            return camera.getPosition().add(off.x, off.y, off.z);
        }
        var look = player.getViewVector(partial);
        return player.getEyePosition(partial).add(0, -0.18, 0).add(look.scale(0.32));
    }

    static boolean firstPersonSelf(Player player) {
        var mc = Minecraft.getInstance();
        return player == mc.player && mc.options.getCameraType().isFirstPerson();
    }

    /** The 3-stage casting pose. */
    private static final class Clip implements RiderPose.Clip {
        @Override public void pose(float[] arms, RiderPose.Ctx ctx) {
            // Mounted casters lean half as far, and the brace is skipped when mounted.
            float g = ctx.mounted ? 0.5f : 1f; // damped lean while mounted
            switch (ctx.stage) {
                case 0 -> {
                    // Windup: lean back with the arms drawn in.
                    float w = RiderClipMath.smooth(0f, 14f, ctx.stageTicks);
                    if (!ctx.mounted) RiderClipMath.brace(arms,
                            RiderClipMath.smooth(0f, 5f, ctx.stageTicks) * RiderClipMath.still(ctx.player));
                    RiderClipMath.hipLean(arms, -0.4f * w * g, 0.2f);
                    arms[0] -= 0.35f * w;
                    RiderClipMath.arm(arms, true, 0.5f, 0.1f, 0.55f, w);
                    RiderClipMath.arm(arms, false, 0.5f, -0.1f, -0.55f, w);
                }
                case 1 -> {
                    // Release: the torso snaps forward with a small tremble.
                    float t = ctx.stageTicks;
                    // backOut over 5 ticks drives the lean from -0.4 to +0.2, overshooting
                    // slightly before it settles.
                    float snap = RiderClipMath.backOut(t / 5f);
                    float tremble = 0.025f * Mth.sin(ctx.age * 2.3f)
                            + 0.015f * Mth.sin(ctx.age * 3.7f + 1f);
                    if (!ctx.mounted) RiderClipMath.brace(arms, RiderClipMath.still(ctx.player));
                    RiderClipMath.hipLean(arms, (Mth.lerp(snap, -0.4f, 0.2f) + tremble) * g,
                            0.85f);                          // -0.4 -> +0.2
                    arms[0] -= Mth.lerp(snap, 0.35f, 0.0f);
                    float fist = 0.035f * Mth.sin(ctx.age * 3.1f);
                    RiderClipMath.arm(arms, true, 0.38f + fist, 0.05f, 0.42f, 1f);
                    RiderClipMath.arm(arms, false, 0.38f - fist, -0.05f, -0.42f, 1f);
                }
                default -> { // hold the firing pose
                    if (!ctx.mounted) RiderClipMath.brace(arms, RiderClipMath.still(ctx.player));
                    RiderClipMath.hipLean(arms, 0.2f * g, 0.85f);
                    RiderClipMath.arm(arms, true, 0.3f, 0f, 0.3f, 1f);
                    RiderClipMath.arm(arms, false, 0.3f, 0f, -0.3f, 1f);
                }
            }
        }

        @Override public float weight(RiderPose.Ctx ctx) {
            if (ctx.ended) return 0f;
            // Stage 2 eases the pose out over 12 ticks.
            if (ctx.stage == 2)
                return 1f - RiderClipMath.smooth(0f, 12f, ctx.stageTicks);
            return 1f;
        }
        @Override public float fadeIn() { return 0.06f; }
        @Override public boolean roots(RiderPose.Ctx ctx) { return false; }
    }

    /** Mouth and face animation per stage. */
    private static void head(AbstractClientPlayer player, float pt, RiderHeadDrive.Drive d) {
        var active = RiderMoveClient.active(player);
        if (active == null || active.ability() != GemAbility.HELLFIRE_TORRENT) return;
        float at = active.stageTicks(pt);
        switch (active.stage()) {
            case 0 -> {
                // Windup progress normalised to 14 ticks, matching the pose windup.
                float k = at / 14f;
                // Values are combined with max so other drives acting on the same head are never
                // reduced.
                d.compress = Math.max(d.compress, RiderClipMath.smooth(0f, 0.8f, k));
                d.mouthOpen = Math.max(d.mouthOpen, RiderClipMath.smooth(0.35f, 1f, k));
            }
            case 1 -> {
                // Near-max gape with flicker, the jet ramping in.
                d.mouthOpen = Math.max(d.mouthOpen, 0.94f + 0.06f * Mth.sin((player.tickCount + pt) * 1.7f));
                d.compress = Math.max(d.compress, 0.25f + 0.75f * (1f - RiderClipMath.smooth(0f, 4f, at)));
                d.mouthJet = Math.max(d.mouthJet, RiderClipMath.smooth(0f, 3f, at));
                d.intensity *= 1.15f;
            }
            default -> // closing the mouth
                    d.mouthOpen = Math.max(d.mouthOpen, 1f - RiderClipMath.smooth(0f, 8f, at));
        }
    }

    private static void frame(float partial) {
        var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        float half = (float) RiderMovesConfig.get(RiderMovesConfig.TORRENT_ANGLE);
        for (Player player : mc.level.players()) {
            HellfireFx.palette(player);
            var a = RiderMoveClient.recent(player);
            if (a == null || a.ability() != GemAbility.HELLFIRE_TORRENT) continue;
            if (a.point() == null) continue;
            float alpha;
            float grow;
            // Stage 1 live draws at full alpha; stage 0 draws nothing; a move that ended or
            // reached stage 2 falls through to the fading tail.
            if (!a.ended() && a.stage() != 2) {
                if (a.stage() != 1) continue;
                alpha = 1f;
                // The stream grows out to full length over the first 5 ticks.
                grow = RiderClipMath.smooth(0f, 5f, a.stageTicks(partial));
            } else {
                // Fading tail after the move ended or entered its last stage.
                float k = a.ended() && a.stage() != 2
                        ? a.sinceEnd(partial) : a.stageTicks(partial);
                alpha = 1f - RiderClipMath.smooth(0f, 6f, k);
                grow = 1f;
            }
            // Skips the near-invisible end of the fade instead of drawing an empty cone.
            if (alpha <= 0.01f) continue;
            var mouth = mouth(player, partial);
            var axis = liveEnd(player, partial).subtract(mouth); // live per-frame
            double range = axis.length();
            // A stream shorter than 0.2 blocks, e.g. when the mouth is against a wall, is not
            // drawn.
            if (range < 0.2) continue;
            // Passing the camera position only for the local first-person caster lets the cone
            // account for a viewer sitting inside it; others get null.
            var eye = firstPersonSelf(player) ? mc.gameRenderer.getMainCamera().getPosition() : null;
            // The cone is drawn at 85% of the configured half-angle, and the id times 13 gives
            // each caster a distinct seed.
            HellfireFx.cone(mouth, axis, (float) (range * grow), half * 0.85f,
                    alpha, player.getId() * 13, eye);
        }
        // Resets the palette that the loop left set to the last player visited.
        HellfireFx.palette(false);
    }

    /**
     * Ray-traces the stream from the mouth along the view up to the configured range, stopping at
     * the first block; records the end and whether it hit a wall for the per-tick particles.
     */
    private static net.minecraft.world.phys.Vec3 liveEnd(Player p, float pt) {
        var dir = p.getViewVector(pt);
        // Same anchor as the third-person branch of mouth(), not the first-person camera offset,
        // so the traced ray is identical for every viewer and END/WALL do not depend on camera
        // mode.
        var mouth = p.getEyePosition(pt).add(0, -0.18, 0).add(dir.scale(0.32));
        var far = mouth.add(dir.scale(RiderMovesConfig.get(RiderMovesConfig.TORRENT_RANGE)));
        var hit = p.level().clip(new net.minecraft.world.level.ClipContext(
                mouth, far, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, p));
        boolean wall = hit.getType() != net.minecraft.world.phys.HitResult.Type.MISS;
        var end = wall ? hit.getLocation() : far;
        // Written only from frame(); tick() reads these maps, so the particles follow the most
        // recently rendered stream end, one frame behind at most.
        END.put(p.getId(), end);
        WALL.put(p.getId(), wall);
        return end;
    }

    /** Per-tick particles: embers drawn in during the windup, sparks and embers along the stream,
     *  and sparks/soot at a wall end. */
    private static void tick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.isPaused()) return;
        for (Player player : mc.level.players()) {
            HellfireFx.palette(player);
            var active = RiderMoveClient.active(player);
            if (active == null || active.ability() != GemAbility.HELLFIRE_TORRENT) continue;
            var mouth = mouth(player, 1f);
            if (active.stage() == 0) {
                // Embers pulled in toward the mouth.
                for (int i = 0; i < 2; i++) {
                    // Ember origins scatter around and above the mouth, with an upward bias of
                    // 0.3.
                    var from = mouth.add(RND.nextGaussian() * 0.8, RND.nextGaussian() * 0.6 + 0.3, RND.nextGaussian() * 0.8);
                    // Each ember moves 18% of the way to the mouth per unit of velocity, so it is
                    // drawn inward.
                    HellfireFx.embers(from, mouth.subtract(from).scale(0.18), 1);
                }
                continue;
            }
            if (active.stage() != 1 || active.point() == null) continue;
            // The stream runs from the mouth to the last traced end, or the move's point.
            var end = END.getOrDefault(player.getId(), active.point());
            var axis = end.subtract(mouth);
            double range = axis.length();
            // Below 0.3 blocks the direction is too short to build a basis from, so no stream
            // particles are spawned.
            if (range < 0.3) continue;
            var dir = axis.scale(1 / range);
            var side = dir.cross(new net.minecraft.world.phys.Vec3(0, 1, 0));
            // When the stream points almost straight up or down the cross with world-up vanishes,
            // so a fixed x axis stands in to keep the basis defined.
            side = side.lengthSqr() < 1.0e-4 ? new net.minecraft.world.phys.Vec3(1, 0, 0) : side.normalize();
            var up = side.cross(dir).normalize();
            // The config angle is in degrees; its tangent turns a forward distance into a sideways
            // spread.
            double spread = Math.tan(Math.toRadians(RiderMovesConfig.get(RiderMovesConfig.TORRENT_ANGLE)));

            // A few sparks shot down the axis every tick, sized to the range.
            int shots = 3;
            for (int i = 0; i < shots; i++) {
                int life = 9 + RND.nextInt(3);
                // Speed is about range divided by life, so a spark crosses the stream roughly
                // once: range 6 with life 10 gives 0.51 to 0.63 per tick.
                double sp = range / life * (0.85 + RND.nextDouble() * 0.2); // crosses the range ~once
                // Sideways jitter grows with the cone width and the per-tick step so the sparks
                // stay roughly inside the cone.
                double jit = spread * (range / life) * 0.8;
                var v = dir.scale(sp)
                        .add(side.scale(RND.nextGaussian() * jit))
                        .add(up.scale(RND.nextGaussian() * jit + 0.02));
                HellfireFx.spark(mouth.add(dir.scale(0.3)), v, 0.35f + RND.nextFloat() * 0.2f, life);
            }
            if (player.tickCount % 2 == 0) { // drifting embers along the flame
                // Embers appear somewhere between 30% and 90% of the way along the stream.
                var base = mouth.add(axis.scale(0.3 + 0.6 * RND.nextDouble()));
                HellfireFx.embers(base, dir.scale(0.05).add(0, 0.05, 0), 1);
            }
            // Wall end: sparks off the surface and rising soot.
            if (WALL.getOrDefault(player.getId(), active.data() == 1)) {
                for (int i = 0; i < 2; i++) {
                    var v = side.scale(RND.nextGaussian() * 0.12)
                            .add(up.scale(RND.nextGaussian() * 0.12 + 0.05))
                            .subtract(dir.scale(0.05));
                    // Sparks start 0.2 back from the hit point and drift back toward the caster,
                    // so they show in front of the surface.
                    HellfireFx.spark(end.subtract(dir.scale(0.2)), v, 0.5f + RND.nextFloat() * 0.3f, 8);
                }
                if (player.tickCount % 3 == 0)
                    HellfireFx.soot(end.subtract(dir.scale(0.4)), new net.minecraft.world.phys.Vec3(0, 0.03, 0), 1);
            }

            if (player == mc.player && player.tickCount % 6 == 0)
                RiderShake.add(0.08f, 6); // light camera shake while streaming
        }
        // Same reset as in frame(), after the per-player palette switches.
        HellfireFx.palette(false);
    }
}
