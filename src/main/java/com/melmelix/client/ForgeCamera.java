package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.forge.ForgeEntity;
import com.melmelix.world.realm.NidavellirRealm;
import com.melmelix.world.realm.NidavellirShape;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class ForgeCamera {

    /** A camera pose in world space. */
    public record Shot(Vec3 pos, float yaw, float pitch) {}

    /** Camera modes, cycled by the cutscene camera key. */
    public enum Mode {
        CUTSCENE,
        FREE_ROAM,
        OFF
    }

    /** Look targets of the wide framing. */
    private static final Vec3 WIDE_AT0 = new Vec3(238.0, 170.5, 0.5);
    private static final Vec3 WIDE_AT1 = new Vec3(252.0, 166.5, 0.5);

    /** Fixed FOV while a cutscene shot runs. */
    private static final double SHOT_FOV = 70.0;
    /** Back shot: eye and look-target keyframes around the forge target. */
    private static final Vec3 BACK0 = new Vec3(NidavellirRealm.TARGET.x + 13.0, 174.5, NidavellirRealm.TARGET.z + 1.0);
    private static final Vec3 BACK1 = new Vec3(NidavellirRealm.TARGET.x + 10.0, 170.0, NidavellirRealm.TARGET.z);
    private static final Vec3 BACK_AT0 = new Vec3(NidavellirRealm.TARGET.x - 1.5, 165.5, NidavellirRealm.TARGET.z);
    private static final Vec3 BACK_AT1 = new Vec3(NidavellirRealm.TARGET.x - 4.0, 166.0, NidavellirRealm.TARGET.z);

    private static final double WIDE_R = 295.0;
    private static final double WIDE_DEG0 = 23.0;
    private static final double WIDE_DEG1 = 15.0;
    private static final double WIDE_UP0 = 28.0;
    private static final double WIDE_UP1 = 18.0;
    private static final double MELT_DEG0 = 200.0;
    private static final double MELT_DEG1 = 290.0;
    private static final double MELT_R0 = 4.5;
    private static final double MELT_R1 = 3.0;
    private static final double MELT_UP0 = 30.5;
    private static final double MELT_UP1 = 27.8;
    private static final double MELT_AT0 = 20.0;
    private static final double MELT_AT1 = 19.6;
    /** Pour shot eye keyframes, level coords. */
    private static final Vec3 POUR0 = new Vec3(320.5, 184.0, 3.8);
    private static final Vec3 POUR1 = new Vec3(308.5, 166.0, 5.5);
    /** Lever shot: eye keyframes and look target, level coords. */
    private static final Vec3 LEVER0 = new Vec3(320.6, 161.7, -6.7);
    private static final Vec3 LEVER1 = new Vec3(321.6, 161.3, -6.3);
    private static final Vec3 LEVER_AT = new Vec3(327.5, 160.7, -4.9);
    /** The lever push starts LEVER_LEAD ticks before its window and ends
     * LEVER_TAIL ticks into it. */
    private static final int LEVER_LEAD = 8;
    private static final int LEVER_TAIL = 14;

    /** Close follow eye for the beam phase. */
    private static final Vec3 CLOSE = new Vec3(NidavellirRealm.TARGET.x - 4.5, 166.3, NidavellirRealm.TARGET.z + 6.0);

    /** Boxes the free-roam camera may occupy. */
    private static final AABB HALL = new AABB(301.3, 159.3, -29.5, 342.0, 196.5, 30.5);
    private static final AABB GATE = new AABB(298.4, 159.3, -6.6, 301.6, 171.6, 7.6);
    private static final AABB FRONT = new AABB(291.0, 155.0, -15.5, 298.5, 208.0, 16.5);
    private static final AABB[] ROAM = {HALL, GATE, FRONT};
    private static final Vec3 ROAM_START = new Vec3(313.5, 166.0, 9.5);
    private static final double ROAM_SPEED = 0.45;
    private static final double ROAM_SPRINT = 1.1;
    /** Per-tick fraction the velocity eases toward the wish. */
    private static final double ROAM_EASE = 0.25;
    /** Sub-step length, so a fast tick can't pass through a box wall. */
    private static final double ROAM_STEP = 0.2;

    private static Mode mode = Mode.CUTSCENE;
    private static boolean wasHeld;

    // Free roam: camera position, velocity and look, tied to the level it
    // was started in.
    private static Vec3 roamPos;
    private static Vec3 roamPrev;
    private static Vec3 roamVel = Vec3.ZERO;
    private static float roamYaw;
    private static float roamPitch;
    private static float seenYRot;
    private static float seenXRot;
    private static ClientLevel roamLevel;

    // Ring-sound bookkeeping: ticks already heard, so playback catches up
    // and never double-fires a cue.
    private static int heardTick = -1;
    private static int heardDoor = -1;
    private static ForgeEntity.Phase heardPhase = ForgeEntity.Phase.IDLE;

    private ForgeCamera() {}

    /** Whether the player carries the cutscene flag and is in Nidavellir. */
    private static boolean held(Minecraft mc) {
        Player player = mc.player;
        return player != null
            && mc.level != null
            && ClientFx.has(player, 4096)
            && mc.level.dimension().location().equals(MelmeLixMod.id("nidavellir"));
    }

    public static boolean roaming() {
        return roamPos != null && mode == Mode.FREE_ROAM;
    }

    /** The camera for this frame, or null to use the player's own view. */
    public static Shot shot(float partial) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        if (player == null || mc.level == null || mode == Mode.OFF || !held(mc)) {
            return null;
        }
        if (mode == Mode.FREE_ROAM) {
            // The roam camera is dropped for a frame if the level changed since it started.
            // tickRoam restarts it on the next tick.
            if (roamPos == null || roamPrev == null || mc.level != roamLevel) {
                return null;
            }
            // The player's own rotation still changes, for example from the server or the mouse
            // while not consumed. Those changes are copied into the roam look so the camera turns
            // with them.
            followPlayerTurn(player);
            Vec3 at = new Vec3(
                Mth.lerp(partial, roamPrev.x, roamPos.x),
                Mth.lerp(partial, roamPrev.y, roamPos.y),
                Mth.lerp(partial, roamPrev.z, roamPos.z));
            return new Shot(at, roamYaw, roamPitch);
        }

        ForgeEntity forge = forge(mc, player);
        if (forge == null) {
            return null;
        }
        float t = forge.ticks() + partial;
        return switch (forge.phase()) {
            // Alignment shots in order: back shot for the first 90 ticks, wide orbit to 160, melt
            // orbit to 252, then the lever push. The lever is passed t - 260, so at t = 252 it
            // sits at k = -8, the start of its LEVER_LEAD lead-in.
            case ALIGN -> t < 90 ? back(forge, partial)
                : t < 160 ? wide(forge, partial)
                : t < 252 ? melt(t) : lever(t - 260);
            // The pour opens on the lever push, where k = t runs 0 to 14 and finishes the push
            // begun in alignment. The pour shot runs to tick 100, then the second half of the wide
            // orbit.
            case POUR -> t < 14 ? lever(t)
                : t < 100 ? pour(t) : wide(forge, partial);
            // Close follow, aimed at the player.
            case BEAM -> look(CLOSE,
                player.getPosition(partial).add(0, 1.2, 0));
            default -> null;
        };
    }

    private static ForgeEntity forge(Minecraft mc, Player player) {
        List<ForgeEntity> forges = mc.level.getEntitiesOfClass(
            ForgeEntity.class, new AABB(player.blockPosition()).inflate(24.0));
        // Takes the first forge found within 24 blocks of the player, with no ordering.
        return forges.isEmpty() ? null : forges.get(0);
    }

    /** Back shot, smoothstepped over the first 90 ticks of alignment. */
    private static Shot back(ForgeEntity forge, float partial) {
        float p = Mth.clamp((forge.ticks() + partial) / 90f, 0f, 1f);
        double e = p * p * (3 - 2 * p);
        return look(BACK0.lerp(BACK1, e), BACK_AT0.lerp(BACK_AT1, e));
    }

    /** Wide orbit around the star: the first half runs late in alignment,
     * the second half late in the pour. */
    private static Shot wide(ForgeEntity forge, float partial) {
        float t = forge.ticks() + partial;
        final float WIDE0 = 70, WIDE1 = 70;
        // One 140-tick orbit split across two phases. In alignment, t = 90..160 maps p to 0..0.5.
        // In the pour, t = 100..170 maps p to 0.5..1, because (70 + t - 100) / 140 at t = 100 is
        // 0.5. That keeps the cut back to the wide shot continuous.
        float p = forge.phase() == ForgeEntity.Phase.ALIGN
            ? (t - 90) / (WIDE0 + WIDE1) : ((WIDE0 + t) - 100) / (WIDE0 + WIDE1);
        p = Mth.clamp(p, 0f, 1f);
        double e = p * p * (3 - 2 * p);
        double deg = Mth.lerp(e, WIDE_DEG0, WIDE_DEG1) * Mth.DEG_TO_RAD;
        double up = Mth.lerp(e, WIDE_UP0, WIDE_UP1);
        Vec3 from = new Vec3(
            NidavellirRealm.STAR.x + WIDE_R * Math.cos(deg),
            164.5 + up,
            NidavellirRealm.STAR.z + WIDE_R * Math.sin(deg));
        return look(from, WIDE_AT0.lerp(WIDE_AT1, e));
    }

    private static Shot melt(float t) {
        // p only reaches 1 at t = 260. The melt shot gives way at 252, so it ends near p = 0.92
        // and never reaches MELT_DEG1 exactly.
        float p = Mth.clamp((t - 160f) / 100f, 0f, 1f);
        double e = p * p * (3 - 2 * p);
        double a = Mth.lerp(e, MELT_DEG0, MELT_DEG1) * Mth.DEG_TO_RAD;
        double r = Mth.lerp(e, MELT_R0, MELT_R1);
        // Orbit the furnace face.
        double cx = 329.5;
        double cz = 0.5;
        Vec3 from = new Vec3(cx + r * Math.cos(a),
            158.0 + Mth.lerp(e, MELT_UP0, MELT_UP1),
            cz + r * Math.sin(a));
        return look(from, new Vec3(cx,
            158.0 + Mth.lerp(e, MELT_AT0, MELT_AT1), cz));
    }

    /** Slow push toward the lever; k is the window-local tick and may be
     * negative during the lead-in. */
    private static Shot lever(float k) {
        // With LEAD 8 and TAIL 14, k = -8 gives p = 0 and k = 14 gives p = 1. For example, k = 3
        // gives p = 0.5.
        float p = Mth.clamp((k + LEVER_LEAD) / (LEVER_TAIL + LEVER_LEAD), 0f, 1f);
        double e = p * p * (3 - 2 * p);
        return look(LEVER0.lerp(LEVER1, e), LEVER_AT);
    }

    /** Pour shot: the eye eases down while the aim follows the metal from
     * chute 0's lip toward the mould. */
    private static Shot pour(float t) {
        float p = Mth.clamp(t / 100f, 0f, 1f);
        double e = p * p * (3 - 2 * p);
        // The aim starts moving 4 ticks into the pour (t = 4) and reaches the mould at t = 78.
        float h = Mth.clamp((t - 6f + 2f) / 74f, 0f, 1f);
        double hs = h * h * (3 - 2 * h);
        double[] lip = NidavellirShape.CHUTES[0];
        Vec3 mould = NidavellirRealm.MOLD.add(0, 0.5, 0);
        double x = Mth.lerp(hs, lip[0], mould.x);
        // Height follows a 1.5-slope line along x, clamped between the mould top and the lip
        // height. The clamp takes mould.y as its low bound and lip[1] as its high bound, so the
        // result can never leave that range.
        double y = Mth.clamp(162.0 + 1.5 * (x - 313.0) + 0.9,
            mould.y, lip[1]);
        return look(POUR0.lerp(POUR1, e), new Vec3(x, y, lip[2]));
    }

    private static Shot look(Vec3 from, Vec3 at) {
        Vec3 d = at.subtract(from);
        // Minecraft yaw is 0 toward +Z, so the atan2 angle measured from +X is shifted by -90
        // degrees. Pitch is negated because looking up is negative pitch.
        float yaw = (float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90f;
        float pitch = (float) -(Mth.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)) * Mth.RAD_TO_DEG);
        return new Shot(from, yaw, pitch);
    }

    /** Mouse look turns the roam camera; true when the turn was consumed. */
    public static boolean freeTurn(double yRot, double xRot) {
        if (!roaming() || !held(Minecraft.getInstance())) {
            return false;
        }
        roamYaw += (float) yRot * 0.15f;
        // Pitch is clamped to straight up or down. Yaw is left unbounded.
        roamPitch = Mth.clamp(roamPitch + (float) xRot * 0.15f, -90f, 90f);
        return true;
    }

    /** Applies the player's own rotation changes since last seen to the
     * roam camera. */
    private static void followPlayerTurn(Player player) {
        float y = player.getYRot();
        float x = player.getXRot();
        if (y != seenYRot || x != seenXRot) {
            roamYaw += y - seenYRot;
            roamPitch = Mth.clamp(roamPitch + (x - seenXRot), -90f, 90f);
            seenYRot = y;
            seenXRot = x;
        }
    }

    private static void startRoam(Minecraft mc) {
        roamPos = ROAM_START;
        roamPrev = ROAM_START;
        roamVel = Vec3.ZERO;
        // Start facing the hold point.
        Shot s = look(ROAM_START, NidavellirRealm.HOLD.add(0, 1, 0));
        roamYaw = s.yaw();
        roamPitch = s.pitch();
        roamLevel = mc.level;
        if (mc.player != null) {
            // seenYRot and seenXRot are captured here so the player's current rotation is not
            // replayed as a turn on the first frame.
            seenYRot = mc.player.getYRot();
            seenXRot = mc.player.getXRot();
        }
    }

    private static void stopRoam() {
        roamPos = null;
        roamPrev = null;
        roamVel = Vec3.ZERO;
        roamLevel = null;
    }

    /** One client tick of roaming: WASD/jump/sneak relative to the look
     * direction, sprint for speed, per-axis wall clamping. The player's own
     * inputs are neutered separately (see {@link #onInput}). */
    private static void tickRoam(Minecraft mc) {
        if (roamPos == null || mc.level != roamLevel) {
            startRoam(mc);
        }
        // roamPrev is set before moving, so shot() can interpolate between this tick and the last
        // one.
        roamPrev = roamPos;

        // Wish direction from key states; ignored while a screen is open.
        Vec3 wish = Vec3.ZERO;
        if (mc.screen == null) {
            double fwd = (mc.options.keyUp.isDown() ? 1 : 0) - (mc.options.keyDown.isDown() ? 1 : 0);
            double left = (mc.options.keyLeft.isDown() ? 1 : 0) - (mc.options.keyRight.isDown() ? 1 : 0);
            double up = (mc.options.keyJump.isDown() ? 1 : 0) - (mc.options.keyShift.isDown() ? 1 : 0);

            // Horizontal motion follows the camera yaw; vertical is straight up/down.
            float s = Mth.sin(roamYaw * Mth.DEG_TO_RAD);
            float cz = Mth.cos(roamYaw * Mth.DEG_TO_RAD);
            // Forward is (-sin yaw, cos yaw), matching the Minecraft facing. Left is that vector
            // turned 90 degrees.
            Vec3 dir = new Vec3(-s * fwd + cz * left, up, cz * fwd + s * left);
            if (dir.lengthSqr() > 1.0E-4) {
                double speed = mc.options.keySprint.isDown() ? ROAM_SPRINT : ROAM_SPEED;
                wish = dir.normalize().scale(speed);
            }
        }
        // Ease the velocity toward the wish.
        roamVel = roamVel.add(wish.subtract(roamVel).scale(ROAM_EASE));
        // Very small velocities snap to zero and the tick ends early. That stops endless drift and
        // skips the collision work.
        if (roamVel.lengthSqr() < 1.0E-6) {
            roamVel = Vec3.ZERO;
            return;
        }
        // Sub-stepped slides so a fast tick can't tunnel through a wall.
        int steps = Math.max(1, (int) Math.ceil(roamVel.length() / ROAM_STEP));
        Vec3 step = roamVel.scale(1.0 / steps);
        Vec3 p = roamPos;
        for (int i = 0; i < steps; i++) {
            p = slide(p, step);
        }
        roamPos = p;

        // Last resort back to the start if no box contains the point.
        if (!inside(roamPos)) {
            roamPos = ROAM_START;
            roamPrev = ROAM_START;
            roamVel = Vec3.ZERO;
        }
    }

    /** Per-axis slide for one sub-step: a blocked axis also zeroes its
     * velocity. */
    private static Vec3 slide(Vec3 p, Vec3 d) {
        // Axes are tried in X, Y, Z order, each from the point already moved. A blocked axis still
        // lets the others slide along the wall.
        Vec3 q = new Vec3(p.x + d.x, p.y, p.z);
        if (inside(q)) {
            p = q;
        } else {
            // A blocked axis zeroes that part of the shared velocity. It only takes effect from
            // the next sub-step, because d was fixed for this one.
            roamVel = new Vec3(0, roamVel.y, roamVel.z);
        }
        q = new Vec3(p.x, p.y + d.y, p.z);
        if (inside(q)) {
            p = q;
        } else {
            roamVel = new Vec3(roamVel.x, 0, roamVel.z);
        }
        q = new Vec3(p.x, p.y, p.z + d.z);
        if (inside(q)) {
            p = q;
        } else {
            roamVel = new Vec3(roamVel.x, roamVel.y, 0);
        }
        return p;
    }

    /**
     * Box bounds are inclusive, and the roam area is the union of all the boxes.
     */
    private static boolean inside(Vec3 p) {
        for (AABB b : ROAM) {
            if (p.x >= b.minX && p.x <= b.maxX
                && p.y >= b.minY && p.y <= b.maxY
                && p.z >= b.minZ && p.z <= b.maxZ) {
                return true;
            }
        }
        return false;
    }

    /** Neuter the local player's movement while roaming. */
    @SubscribeEvent
    public static void onInput(MovementInputUpdateEvent event) {
        if (roaming() && event.getEntity() == Minecraft.getInstance().player) {
            Input in = event.getInput();
            in.forwardImpulse = 0f;
            in.leftImpulse = 0f;
            in.up = false;
            in.down = false;
            in.left = false;
            in.right = false;
            in.jumping = false;
            in.shiftKeyDown = false;
        }
    }

    /** No breaking, placing, or swinging while roaming. */
    @SubscribeEvent
    public static void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
        if (roaming()) {
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    /** Keeps the player's FOV modifier neutral while the flag is held. */
    @SubscribeEvent
    public static void onFovModifier(ComputeFovModifierEvent event) {
        if (event.getPlayer() == Minecraft.getInstance().player && held(Minecraft.getInstance())) {
            event.setNewFovModifier(1f);
        }
    }

    /** Fixed FOV while a cutscene shot runs, at LOW priority and only when
     * the configured FOV was used. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onFov(ViewportEvent.ComputeFov event) {
        // Only applies when no other handler replaced the configured FOV, and only while a
        // cutscene shot is on screen.
        if (event.usedConfiguredFov()
            && mode == Mode.CUTSCENE
            && shot((float) event.getPartialTick()) != null) {
            event.setFOV(SHOT_FOV);
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        boolean held = held(mc);

        // Every queued key press is drained even when the flag is not held, so presses made
        // earlier do not cycle the mode later.
        while (ModKeys.CUTSCENE_CAMERA.consumeClick()) {
            if (held) {
                mode = switch (mode) {
                    case CUTSCENE -> Mode.FREE_ROAM;
                    case FREE_ROAM -> Mode.OFF;
                    case OFF -> Mode.CUTSCENE;
                };
                // The player is not null here, because held() requires it.
                player.displayClientMessage(Component.translatable(switch (mode) {
                    case CUTSCENE -> "message.melmelix.cutscene.camera_on";
                    case FREE_ROAM -> "message.melmelix.cutscene.camera_free";
                    case OFF -> "message.melmelix.cutscene.camera_off";
                }), true);
            }
        }
        // Action-bar hint when the flag becomes held.
        if (held && !wasHeld) {
            player.displayClientMessage(Component.translatable(
                "message.melmelix.cutscene.camera_hint",
                ModKeys.CUTSCENE_CAMERA.getTranslatedKeyMessage()), true);
        }
        if (!held) {
            // Losing the flag drops free roam back to cutscene mode but leaves OFF as it was.
            if (mode == Mode.FREE_ROAM) {
                mode = Mode.CUTSCENE;
            }
            stopRoam();
        } else if (mode == Mode.FREE_ROAM) {
            tickRoam(mc);
        } else {
            stopRoam();
        }
        wasHeld = held;
        ringSounds(mc, held);
    }

    /** Plays the forge's door, ring and lock cues locally, catching up on
     * ticks missed since last heard. Ring cues are halved while inside. */
    private static void ringSounds(Minecraft mc, boolean held) {
        ForgeEntity forge = held && mc.player != null ? forge(mc, mc.player) : null;
        if (forge == null) {
            heardTick = -1;
            heardDoor = -1;
            heardPhase = ForgeEntity.Phase.IDLE;
            return;
        }
        ForgeEntity.Phase phase = forge.phase();
        int t = forge.ticks();
        int door = forge.doorTicks();
        // Door cues, catching up on missed ticks like the ring.
        if (forge.doorOpening()) {
            // Only a small gap since the last heard door tick (0 to 20) is replayed. A short-door
            // start (5 or less) replays from the first tick. During the beam, only later ticks
            // play, so cues already due stay silent. Otherwise the current tick alone plays.
            int from = heardDoor >= 0 && door >= heardDoor && door - heardDoor <= 20
                ? heardDoor + 1 : door <= 5 ? 1 : phase == ForgeEntity.Phase.BEAM ? door + 1 : door;
            for (int d = Math.max(1, from); d <= door; d++) {
                ForgeEntity.doorCue(d, true, ForgeCamera::ui);
            }
        }
        heardDoor = door;
        boolean turning = phase == ForgeEntity.Phase.ALIGN
            || (phase == ForgeEntity.Phase.POUR && t < 150);
        boolean inside = (phase == ForgeEntity.Phase.ALIGN && t >= 160)
            || (phase == ForgeEntity.Phase.POUR && t < 100);
        // Inside the furnace shots, ring cues play at half volume.
        ForgeEntity.Cue cue = inside ? (s, v, p) -> ui(s, v * 0.5f, p) : ForgeCamera::ui;
        int rt = (int) ForgeEntity.ringTime(phase, t);
        if (turning) {
            // Catch up the cues the ring passed since last seen.
            int from = heardTick >= 0 && rt >= heardTick ? heardTick + 1 : rt;
            if (rt - from > 20) { // more than a second behind: just the present
                from = rt;
            }
            for (int k = from; k <= rt; k++) {
                ForgeEntity.ringCue(k, cue);
            }
        } else if (phase == ForgeEntity.Phase.POUR && heardPhase == ForgeEntity.Phase.POUR
            && heardTick < 320 && t <= 170) {
            ForgeEntity.lockCue(ForgeCamera::ui);
        }
        heardPhase = phase;
        // Ring time is kept through the whole pour, so the lock check above can see the last
        // turning value. Any other phase clears it to -1.
        heardTick = turning || phase == ForgeEntity.Phase.POUR ? rt : -1;
    }

    /** Plays a non-positional forge sound at reduced volume. */
    private static void ui(SoundEvent sound, float volume, float pitch) {
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(
            sound.getLocation(), SoundSource.BLOCKS,
            Math.min(1f, volume * 0.22f), pitch, SoundInstance.createUnseededRandom(), false, 0,
            SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true));
    }

    /** Clears roaming and sound bookkeeping; free roam falls back to the
     * cutscene mode. */
    private static void reset() {
        stopRoam();
        if (mode == Mode.FREE_ROAM) {
            mode = Mode.CUTSCENE;
        }
        wasHeld = false;
        heardTick = -1;
        heardDoor = -1;
        heardPhase = ForgeEntity.Phase.IDLE;
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        reset();
    }

    @SubscribeEvent
    public static void onClone(ClientPlayerNetworkEvent.Clone event) {
        reset();
    }
}
