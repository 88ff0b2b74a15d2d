package com.melmelix.earth10005.client;

import com.melmelix.client.ForgeCamera;
import com.melmelix.earth10005.DoomEntity;
import com.melmelix.earth10005.Earth10005;
import com.melmelix.earth10005.SentinelLayout;
import com.melmelix.earth10005.SentinelRise;
import com.melmelix.earth10005.SentinelWake;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Scripted camera for the Doom's entrance.
 *
 * <p>While a living Doom near its spot is in one of its entrance poses, {@link #shot}
 * flies the camera along a series of cuts built around that spot, each with its own
 * lens and shake. Movement input is zeroed, the HUD is hidden and a letterbox is
 * drawn; holding sneak skips the shot until the scene ends.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class DoomEntranceCam {
    private DoomEntranceCam() {}

    private static DoomEntity doom;
    private static boolean skipped;

    /** The two sentinels placed nearest the arrival point. */
    private static final int NEAR_A;
    private static final int NEAR_B;

    static {
        // Defaults 0 and 1 stand when fewer than two sentinels are placed; with none, both stay
        // and index the tables as they are.
        int a = 0;
        int b = 1;
        // Squared distances in the horizontal plane only; comparing squares keeps the order
        // without a square root.
        double da = Double.MAX_VALUE;
        double db = Double.MAX_VALUE;
        for (int i = 0; i < SentinelLayout.count(); i++) {
            float[] p = SentinelLayout.PLACE[i];
            double d = (p[0] - Earth10005.ARRIVAL.x) * (p[0] - Earth10005.ARRIVAL.x)
                    + (p[1] - Earth10005.ARRIVAL.z) * (p[1] - Earth10005.ARRIVAL.z);
            // A new nearest pushes the old nearest down to second, so NEAR_A is always the nearest
            // and NEAR_B the runner-up.
            if (d < da) {
                b = a;
                db = da;
                a = i;
                da = d;
            } else if (d < db) {
                b = i;
                db = d;
            }
        }
        NEAR_A = a;
        NEAR_B = b;
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Leaving the level or the world clears both the Doom and the skip, so a later entrance
        // starts unskipped.
        if (mc.level == null || mc.player == null || !Earth10005.isLevel(mc.level)) {
            doom = null;
            skipped = false;
            return;
        }
        DoomEntity found = null;
        List<DoomEntity> near = mc.level.getEntitiesOfClass(DoomEntity.class,
                new AABB(Earth10005.DOOM_AT, Earth10005.DOOM_AT).inflate(64), LivingEntity::isAlive);
        for (DoomEntity d : near) {
            int p = d.poseId();
            // Only poses 5 to 9 count as the entrance; the first Doom found in one of them is the
            // one followed.
            if (p == DoomEntity.FALL || p == DoomEntity.KNEEL || p == DoomEntity.RISE || p == DoomEntity.SLAM
                    || p == DoomEntity.COMMAND) {
                found = d;
                break;
            }
        }
        // The skip lasts until no Doom is in an entrance pose, so letting go of sneak does not
        // bring the shot back.
        if (found == null) {
            skipped = false;
        } else if (mc.options.keyShift.isDown()) {
            skipped = true;
        }
        doom = found;
    }

    /** Whether a Doom entrance scene is on, skipped or not. */
    public static boolean watching() {
        return doom != null && doom.isAlive();
    }

    /** Whether the shot is flying right now — the scene is on AND not skipped. */
    public static boolean playing() {
        return doom != null && !skipped && doom.isAlive();
    }

    /**
     * Lens the current cut is shooting at, in degrees; {@code 0} when no cut sets one.
     * Driven in {@link #shot} and read by {@link #onFov} so the two can never disagree.
     */
    private static float lens;

    /** Blend sent to {@link net.neoforged.neoforge.client.event.ViewportEvent.ComputeFov}. */
    private static float lensOwn;

    /** The dolly for this frame, or null when no shot is playing. */
    public static ForgeCamera.Shot shot(float partialTick) {
        // Cleared first so any early return leaves onFov with no lens to apply.
        lens = 0;
        lensOwn = 0;
        if (!playing()) return null;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return null;

        DoomEntity d = doom;
        Vec3 at = Earth10005.DOOM_AT;

        // The direction toward the player, flattened; every dolly is built along it.
        Vec3 me = mc.player.position().subtract(at).multiply(1, 0, 1);
        // A player standing on the spot would give a zero vector that cannot be normalized, so a
        // fixed axis stands in.
        me = me.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : me.normalize();
        // Horizontal perpendicular to me, a quarter turn about the vertical axis; (0,0,1) gives
        // (-1,0,0).
        Vec3 side = new Vec3(-me.z, 0, me.x);

        float ticks = d.poseAge(partialTick);
        Vec3 pos = d.getPosition(partialTick);

        // ---- Beat 1: the gate ----------------------------------------------
        if (d.poseId() != DoomEntity.SLAM && d.sceneTicks() <= 0) {
            return switch (d.poseId()) {
                case DoomEntity.FALL -> {
                    // Over 44 ticks the camera closes from 8.5 to 5 blocks out, eased by smooth so
                    // it starts and stops gently.
                    float k = smooth(Mth.clamp(ticks / 44f, 0, 1));
                    Vec3 cam = at.add(me.scale(Mth.lerp(k, 8.5, 5.0)))
                            .add(side.scale(Mth.lerp(k, -3.4, -2.2)))
                            .add(0, Mth.lerp(k, 0.5, 0.7), 0);
                    yield look(shake(cam, ticks, 0f), pos.add(0, 1.0439999103546143, 0));
                }
                case DoomEntity.KNEEL -> {
                    float k = smooth(Mth.clamp(ticks / 34f, 0, 1));
                    Vec3 cam = at.add(me.scale(Mth.lerp(k, 3.0, 2.4)))
                            .add(side.scale(Mth.lerp(k, -1.5, -1.2)))
                            .add(0, 0.55, 0);
                    Vec3 crack = at.add(0, 0.85, 0);
                    // a jolt at the start, fading out over eight ticks
                    float jolt = ticks < 8 ? 0.18f * (1 - ticks / 8f) : 0f;
                    yield look(shake(cam, ticks, jolt), crack);
                }
                // Covers pose 7 and pose 9; it starts from the same spot case 6 ends on, so the
                // cut is seamless.
                default -> {
                    // Ease from the close angle back into first person.
                    float k = smooth(Mth.clamp(ticks / 16f, 0, 1));
                    Vec3 from = at.add(me.scale(2.4)).add(side.scale(-1.2)).add(0, 0.55, 0);
                    Vec3 fromAt = at.add(0, Mth.lerp(k, 0.85, 1.6), 0);
                    Vec3 to = mc.player.getEyePosition(partialTick);
                    Vec3 toAt = to.add(mc.player.getViewVector(partialTick).scale(4.0));
                    yield look(from.lerp(to, k), fromAt.lerp(toAt, k));
                }
            };
        }

        // ---- Beats 2+: the scene --------------------------------------------
        return scene(mc, d, partialTick, at, me, side);
    }

    /** Camera while pose 8 holds or a scene is running. */
    private static ForgeCamera.Shot scene(Minecraft mc, DoomEntity d, float partialTick,
                                          Vec3 at, Vec3 me, Vec3 side) {
        int scene = d.sceneTicks();
        // The scene clock while a scene runs, -1 otherwise.
        float s = scene > 0 ? d.ringAge(partialTick) : -1f;
        Vec3 cam;
        Vec3 lookAt;
        float shake = 0f;
        // Ground point beside the Doom that the low shots frame.
        Vec3 fist = at.add(me.scale(0.85)).add(side.scale(0.65));

        // ---- Beat 2: the low approach to the ground point -------------------
        if (scene <= 0 || s < 3) {
            // Before the scene clock runs, the beat holds at tick 15; once it runs, it carries on
            // from 15, so s 0 to 3 is ticks 15 to 18.
            float ticks = scene > 0 ? 15 + s : Math.min(d.poseAge(partialTick), 15);
            if (ticks < 5) {
                float k = smooth(ticks / 5f);
                cam = at.add(me.scale(Mth.lerp(k, 2.6, 2.3))).add(side.scale(1.1)).add(0, 0.3, 0);
                lookAt = at.add(me.scale(0.4)).add(side.scale(0.3)).add(0, Mth.lerp(k, 1.1, 2.0), 0);
                lens = 52f;
            } else {
                // k reaches 1 at tick 18, the moment beat 3 takes over.
                float k = Mth.clamp((ticks - 5) / 13f, 0, 1);
                // Zero up to tick 12, then rising to 1 at tick 17; at tick 14.5 it is 0.5, giving
                // a shake of 0.055.
                float lastStep = Mth.clamp(ticks - 12, 0, 5) / 5f;
                cam = fist.add(me.scale(Mth.lerp(k, 1.2, 1.02)))
                        .add(side.scale(Mth.lerp(k, 0.38, 0.26)))
                        .add(0, 0.13, 0); // worm-height: the gauntlet should loom
                lookAt = fist.add(0, 0.19, 0);
                lens = 34f;
                // A hit of shake from tick 12, fading over five ticks.
                shake = ticks >= 12 ? 0.11f * (1 - lastStep) : 0.004f;
                cam = shake(cam, ticks, shake);
            }
        } else if (s < 15) {
            // ---- Beat 3: the gauntlet -----------------------------------------
            float k = (s - 3) / 12f;
            Vec3 hand = DoomRenderer.hand(d, true, partialTick);
            cam = fist.add(me.scale(Mth.lerp(k, 1.55, 1.3)))
                    .add(side.scale(Mth.lerp(k, 0.7, 0.3)))
                    .add(0, Mth.lerp(k, 0.2, 0.3), 0);
            // The look point is kept at least 0.16 above the spot so the camera never aims below
            // the ground point.
            lookAt = new Vec3(hand.x, Math.max(hand.y, at.y + 0.16), hand.z);
            lens = 30f;
            cam = shake(cam, s, 0.006f); // slight handheld shake
        } else {
            // Scenes of 64 ticks or less skip the ring cuts and play only the wide shot before the
            // hand-back.
            boolean full = scene > 64;
            // From here the camera eases back into the player's eyes.
            float back = scene - 22f;
            // End of the ring cuts; a short scene goes straight to the hand-back.
            float stand = full ? SentinelWake.allStand() - 17f : back;
            lens = 70f;
            if (s < 28 || !full) {
                // The wide establishing shot over the ring.
                float k = smooth(Mth.clamp((s - 15f) / 13f, 0, 1));
                Vec3 high = at.add(me.scale(Mth.lerp(k, 32.0, 40.0)))
                        .add(side.scale(9.0))
                        .add(0, Mth.lerp(k, 18.0, 25.0), 0);
                cam = high;
                lookAt = at.add(me.scale(Mth.lerp(k, 3.0, 10.0))).add(0, 1.0, 0);
                lens = 76f;
                shake = 0.07f;
            } else if (s < 54) {
                // Two cuts on the nearest sentinels' heads, shot down their gaze.
                boolean first = s < 42;
                int o = first ? NEAR_A : NEAR_B;
                // Two cuts: 14 ticks on NEAR_A from s=28, then 12 ticks on NEAR_B from s=42.
                float k = first ? (s - 28f) / 14f : (s - 42f) / 12f;
                Vec3 headAt = wreckHead(o);
                // Undefined if the head sits right above the spot, because the flattened vector is
                // zero.
                Vec3 toWreck = at.subtract(headAt).multiply(1, 0, 1).normalize();
                Vec3 take = new Vec3(-toWreck.z, 0, toWreck.x);
                // The gaze, tipped a little toward the Doom and upward.
                Vec3 face = wreckGaze(o).add(toWreck.scale(0.35)).add(0, 0.15, 0).normalize();
                cam = headAt.add(face.scale(Mth.lerp(k, first ? 17.0 : 14.0,
                                first ? 14.0 : 12.0)))
                        .add(take.scale(first ? 2.5 : -2.5));
                lookAt = headAt;
                lens = 46f;
                shake = 0.03f;
            } else if (s < 88) {
                // Low look up at the Doom.
                float k = smooth((s - 54f) / 34f);
                cam = at.add(me.scale(Mth.lerp(k, 3.5, 2.8)))
                        .add(side.scale(Mth.lerp(k, -1.6, -0.8)))
                        .add(0, 0.2, 0);
                lookAt = at.add(0, Mth.lerp(k, 1.45, 2.0), 0);
                lens = 58f;
                shake = 0.02f;
            } else if (s < Math.min(176, stand)) {
                // Follow NEAR_B, then NEAR_A, as each rises from its place to where it stands.
                boolean first = s < 88 + 44;
                int o = first ? NEAR_B : NEAR_A;
                float k = first ? (s - 88f) / 44f : (s - 132f) / 44f;
                float[] st = SentinelRise.STAND[o];
                float[] place = SentinelLayout.PLACE[o];
                // How far the sentinel has walked from its place to its standing spot, 0 to 1,
                // timed by its own rise start and duration.
                float rise = Mth.clamp((s - SentinelWake.riseStart(o)) / SentinelRise.STAND_TICK[o], 0, 1);
                Vec3 foot = new Vec3(
                        Mth.lerp(rise, place[0], st[0]), 65.0, Mth.lerp(rise, place[1], st[2]));
                Vec3 toWreck = at.subtract(foot).multiply(1, 0, 1).normalize();
                Vec3 take = new Vec3(-toWreck.z, 0, toWreck.x);
                cam = new Vec3(st[0], 65.0, st[2])
                        .add(toWreck.scale(first ? Mth.lerp(k, 30.0, 26.0) : Mth.lerp(k, 27.0, 23.0)))
                        .add(take.scale(first ? Mth.lerp(k, -14.0, -5.0) : Mth.lerp(k, 9.0, 4.0)))
                        .add(0, first ? 1.5 : 1.0, 0);
                lookAt = foot.add(0, Mth.lerp(smooth(rise), first ? 9.0 : 7.0, first ? 30.0 : 36.0), 0);
                lens = 66f;
                shake = 0.025f + contacts(o, s, 0.30f);
            } else if (s < Math.min(216f, stand)) {
                // From behind the Doom, looking out past it.
                float k = smooth((s - 176f) / 40f);
                cam = at.add(me.scale(-Mth.lerp(k, 3.1, 4.0)))
                        .add(side.scale(Mth.lerp(k, 1.1, 0.3)))
                        .add(0, Mth.lerp(k, 0.9, 1.35), 0);
                lookAt = at.add(me.scale(8.0)).add(0, Mth.lerp(k, 4.4, 6.4), 0);
                lens = 68f;
                shake = 0.02f + 0.5f * (contacts(NEAR_A, s, 0.30f) + contacts(NEAR_B, s, 0.30f));
            } else if (s < stand) {
                // Hero shot on the Doom: low and close.
                float k = smooth((s - 216f) / Math.max(1f, stand - 216f));
                cam = at.add(me.scale(Mth.lerp(k, 2.7, 2.15)))
                        .add(side.scale(Mth.lerp(k, 0.55, -0.25)))
                        .add(0, Mth.lerp(k, 0.3, 0.42), 0);
                lookAt = at.add(0, Mth.lerp(k, 1.95, 2.2), 0);
                lens = 64f;
                shake = 0.015f;
            } else {
                // Swing around the player, the view turning from NEAR_A's head to NEAR_B's.
                float k = Mth.clamp((s - stand) / Math.max(1f, back - stand), 0, 1);
                Vec3 row = mc.player.getPosition(partialTick);
                float cross = smooth(Mth.clamp((k - 0.42f) / 0.16f, 0, 1));
                Vec3 wreck = head(NEAR_A).lerp(head(NEAR_B), cross);
                cam = row.add(me.scale(Mth.lerp(k, 2.3, 3.0)))
                        .add(side.scale(Mth.lerp(k, -1.3, 1.3)))
                        .add(0, 0.55, 0);
                lookAt = row.add(0, 1.9, 0).lerp(wreck, 0.36);
                shake = 0.02f;
            }
            // Keep the camera out of the terrain, then shake it.
            cam = shake(clear(mc, cam), s, shake);
            // Past back, ease into the player's own eyes.
            if (s > back) {
                float k = smooth(Mth.clamp((s - back) / 22f, 0, 1));
                Vec3 eye = mc.player.getEyePosition(partialTick);
                Vec3 eyeAt = eye.add(mc.player.getViewVector(partialTick)
                        .scale(Math.max(4.0, cam.distanceTo(lookAt))));
                lensOwn = k;
                return look(cam.lerp(eye, k), lookAt.lerp(eyeAt, k));
            }
            return look(cam, lookAt);
        }
        return look(cam, lookAt);
    }

    /** True while the shot plays and the Doom is in pose 8 or a scene is running. */
    public static boolean sceneShot() {
        return playing() && (doom.poseId() == DoomEntity.SLAM
                || doom.sceneTicks() > 0);
    }

    /**
     * Sets the FOV to the current cut's lens, blending back to the event's own FOV
     * as the shot hands over to the player.
     */
    @SubscribeEvent
    public static void onFov(net.neoforged.neoforge.client.event.ViewportEvent.ComputeFov event) {
        // shot() is called again here to refresh lens and lensOwn for this frame's partial tick.
        if (event.usedConfiguredFov() && sceneShot()
                && shot((float) event.getPartialTick()) != null && lens > 0) {
            event.setFOV(Mth.lerp(lensOwn, lens, (float) event.getFOV()));
        }
    }

    /** Sentinel {@code o}'s head in its resting pose, turned by its placement yaw. */
    private static Vec3 wreckHead(int o) {
        float[] place = SentinelLayout.PLACE[o];
        float[] h = SentinelLayout.POSE[SentinelLayout.pose(o)][3];
        // Scales the pose units to blocks; unlike head(), the head is worked out from the pose
        // table.
        float k = 0.166625F;
        // Rotates the pose offset by the placement yaw, read in radians by Math.cos.
        double c = Math.cos(place[2]);
        double s = Math.sin(place[2]);
        return new Vec3(
                place[0] + (h[3] * c + h[11] * s) * k,
                65.0 + h[7] * k,
                place[1] + (-h[3] * s + h[11] * c) * k);
    }

    /** Direction sentinel {@code o}'s head faces in its resting pose, turned by its placement yaw. */
    private static Vec3 wreckGaze(int o) {
        float[] place = SentinelLayout.PLACE[o];
        float[] h = SentinelLayout.POSE[SentinelLayout.pose(o)][3];
        double c = Math.cos(place[2]);
        double s = Math.sin(place[2]);
        return new Vec3(
                -(h[2] * c + h[10] * s),
                -h[6],
                -(-h[2] * s + h[10] * c)).normalize();
    }

    /**
     * Lifts a camera sitting below the terrain top (by less than nine blocks) to just
     * above it.
     */
    private static Vec3 clear(Minecraft mc, Vec3 cam) {
        int top = mc.level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                Mth.floor(cam.x), Mth.floor(cam.z));
        // A camera more than nine blocks under the top is left in place, so caves and overhangs
        // are not pulled up to the surface.
        return top + 0.6 > cam.y && top < cam.y + 9 ? new Vec3(cam.x, top + 0.6, cam.z) : cam;
    }

    /** Sentinel {@code o}'s head once standing. */
    private static Vec3 head(int o) {
        float[] h = SentinelRise.HEAD[o];
        return new Vec3(h[0], h[1], h[2]);
    }

    /** Shake from sentinel {@code o}'s rise events, each fading out over nine ticks. */
    private static float contacts(int o, float s, float amount) {
        float local = s - SentinelWake.riseStart(o);
        float strength = 0;
        for (float[] ev : SentinelRise.EVENTS[o]) {
            // Events of kind 5 add no shake; kind 3 adds half again as much.
            float dt = local - ev[0];
            // Each event's shake lasts nine ticks and fades linearly; at dt 3 a kind-3 event gives
            // amount × 1.5 × 2/3 = amount.
            if (dt >= 0 && dt < 9 && ev[1] != 5f) {
                strength += amount * (ev[1] == 3 ? 1.5f : 1f) * (1 - dt / 9f);
            }
        }
        return strength;
    }

    /**
     * A small sine wobble; the three axes run at different rates and phases so the motion doesn't
     * trace a line.
     */
    private static Vec3 shake(Vec3 cam, float ticks, float amount) {
        if (amount <= 0) return cam;
        return cam.add(
                Mth.sin(ticks * 3.1f) * amount,
                Mth.sin(ticks * 2.3f + 1) * amount,
                Mth.sin(ticks * 2.7f + 2) * amount);
    }

    /**
     * Smoothstep: 0→0, 0.5→0.5, 1→1, with zero slope at both ends. Inputs outside 0 to 1 must be
     * clamped first.
     */
    private static float smooth(float k) {
        return k * k * (3 - 2 * k);
    }

    private static ForgeCamera.Shot look(Vec3 from, Vec3 to) {
        Vec3 d = to.subtract(from);
        double flat = Math.sqrt(d.x * d.x + d.z * d.z);
        // Degrees per radian. Yaw follows the game's convention, where 0 faces +Z; pitch is
        // positive looking down.
        float yaw = (float) (Mth.atan2(-d.x, d.z) * 57.2957763671875);
        float pitch = (float) (-Mth.atan2(d.y, flat) * 57.2957763671875);
        return new ForgeCamera.Shot(from, yaw, pitch);
    }

    // ------------------------------------------------- input ----------------

    /** Zeroes the player's movement input while the shot plays. */
    @SubscribeEvent
    public static void onInput(net.neoforged.neoforge.client.event.MovementInputUpdateEvent event) {
        if (playing() && event.getEntity() == Minecraft.getInstance().player) {
            net.minecraft.client.player.Input in = event.getInput();
            in.forwardImpulse = 0;
            in.leftImpulse = 0;
            in.up = in.down = in.left = in.right = false;
            in.jumping = false;
        }
    }

    // ------------------------------------------------- letterbox ------------

    /** Hides the HUD layers while the shot plays. */
    @SubscribeEvent
    public static void onLayer(
            net.neoforged.neoforge.client.event.RenderGuiLayerEvent.Pre event) {
        if (playing()) event.setCanceled(true);
    }

    /** Black bars top and bottom, with the skip hint in the bottom bar. */
    @SubscribeEvent
    public static void onGui(net.neoforged.neoforge.client.event.RenderGuiEvent.Post event) {
        if (!playing()) return;
        Minecraft mc = Minecraft.getInstance();
        var g = event.getGuiGraphics();
        int w = g.guiWidth();
        int h = g.guiHeight();
        // Each bar takes a ninth of the screen height; the text is centred in the bottom bar
        // taking the font as 8 pixels high.
        int bar = h / 9;
        g.fill(0, 0, w, bar, 0xFF000000);
        g.fill(0, h - bar, w, h, 0xFF000000);
        Component skip = Component.translatable("hud.melmelix.doom_entrance.skip");
        g.drawString(mc.font, skip, w - mc.font.width(skip) - 6, h - bar + (bar - 8) / 2,
                0xFF7A7A7A, false);
    }

}
