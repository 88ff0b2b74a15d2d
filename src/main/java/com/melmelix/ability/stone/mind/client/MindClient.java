package com.melmelix.ability.stone.mind.client;

import com.melmelix.ability.stone.mind.MindMarkPayload;
import com.melmelix.ability.stone.mind.PuppetInputPayload;
import com.melmelix.ability.stone.mind.PuppetStatePayload;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.client.StoneColours;
import com.melmelix.gauntlet.GemType;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client side of Mind.
 *
 * Role 1 ({@link #puppeteer}): the camera follows the puppet, the puppet turns with the
 * player's look, and the player's movement keys are captured, cleared and sent to the server.
 * Role 2 ({@link #puppet}): the local movement input is replaced with the driver's input
 * received from the server, and the look follows the driver's.
 * Role 0: neither; marks and the vision effect are handled here as well.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class MindClient {

    private static final int LOST_TICKS = 40;
    private static final int PHANTOMS = 5;
    private static final int PHANTOMS_LOW = 2;

    private static byte role = 0;
    /** Other end: puppeteer's id on a puppet, puppet's id on a puppeteer. */
    private static int otherId = -1;
    private static int missing;

    private static float inForward;
    private static float inStrafe;
    private static boolean inJump;
    private static boolean inSneak;
    private static boolean pendingAttack;
    /** Puppet: latest steering plus the previous look, interpolated to render frames. */
    private static PuppetInputPayload drive = PuppetInputPayload.NONE;
    private static float driveYawO;
    private static float drivePitchO;
    private static boolean driveSeen;

    private MindClient() {}

    public static void receiveState(PuppetStatePayload p) {
        Minecraft mc = Minecraft.getInstance();
        role = p.role();
        otherId = p.entityId();
        missing = 0;
        pendingAttack = false;
        drive = PuppetInputPayload.NONE;
        driveSeen = false;
        // Clicks queued before the change belong to the previous control state.
        drainClicks(mc);

        // Unless now puppeteering, put the camera back on the player's own body.
        if (role != 1 && mc.player != null && mc.getCameraEntity() != mc.player) {
            mc.setCameraEntity(mc.player);
            // Picking again makes hitResult come from the player's own eyes straight away, instead
            // of from the old camera entity.
            mc.gameRenderer.pick(1.0F);
        }
    }

    /** True when the crosshair is on the local player itself. */
    private static boolean onSelf(Minecraft mc) {
        return mc.player != null && mc.hitResult instanceof EntityHitResult hit
            && hit.getEntity() == mc.player;
    }

    /** Discards all queued attack, use and pick-item clicks. */
    private static void drainClicks(Minecraft mc) {
        while (mc.options.keyAttack.consumeClick());
        while (mc.options.keyUse.consumeClick());
        while (mc.options.keyPickItem.consumeClick());
    }

    public static void receiveDrive(PuppetInputPayload p) {
        if (role != 2) return;
        PuppetInputPayload in = p.sane();
        // After the first packet, the previous look is the last packet's look. Render frames then
        // interpolate between the last two driver looks.
        if (driveSeen) {
            driveYawO = drive.yaw();
            drivePitchO = drive.pitch();
        } else {
            // The first packet seeds the previous look with itself, so the view does not swing in
            // from a stale angle.
            driveYawO = in.yaw();
            drivePitchO = in.pitch();
            driveSeen = true;
        }
        drive = in;
    }

    // Client-side marks by entity id; since is the game tick the current kind was first seen.
    private record Mark(byte kind, long until, int sourceId, Vec3 at, long since) {}
    private static final Map<Integer, Mark> MARKS = new HashMap<>();
    /** Game tick the vision effect ends at, or -1 when inactive. */
    private static long visionUntil = -1L;
    /** Game tick the current vision started; seeds the movement warp and the phantoms. */
    private static long visionSince;
    /** Entity id of the vision's caster, whose skin the phantoms wear. */
    private static int visionSource = -1;
    private static PlayerModel<AbstractClientPlayer> wide;
    private static PlayerModel<AbstractClientPlayer> slim;

    public static void receiveMark(MindMarkPayload p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        long now = mc.level.getGameTime();
        // Kind 0 clears the mark. If it targets the local player, it also ends the vision.
        if (p.kind() == 0) {
            MARKS.remove(p.entityId());
            if (mc.player != null && p.entityId() == mc.player.getId()) visionUntil = -1L;
            return;
        }
        // Kind 4 is the vision effect on the local player rather than a mark on an entity.
        if (p.kind() == 4) {
            // Extending a vision that is still running keeps its start tick.
            if (visionUntil < now) visionSince = now;
            visionUntil = now + p.ticks();
            visionSource = p.sourceId();
            return;
        }
        // A NaN x means the mark has no stored position. A kind-3 mark without one draws no figure
        // and no extra dust.
        Vec3 at = Double.isNaN(p.x()) ? null : new Vec3(p.x(), p.y(), p.z());
        Mark old = MARKS.get(p.entityId());
        // A refresh of the same kind keeps its original since tick and spawns no new burst. A
        // change of kind counts as new.
        boolean fresh = old == null || old.kind() != p.kind();
        MARKS.put(p.entityId(), new Mark(p.kind(), now + p.ticks(), p.sourceId(),
            at, fresh ? now : old.since()));
        // Burst only when the mark is new or changes kind.
        if (fresh) {
            Entity e = mc.level.getEntity(p.entityId());
            if (e != null) burst(e, LowPerf.particles(10));
        }
    }

    public static boolean puppeteer() { return role == 1; }
    public static boolean puppet() { return role == 2; }

    private static DustParticleOptions dust(float scale, float bright) {
        // Mind colour scaled by brightness, capped at 1
        float[] c = StoneColours.rgbF(GemType.MIND);
        return new DustParticleOptions(new Vector3f(
            Math.min(1, c[0] * bright), Math.min(1, c[1] * bright), Math.min(1, c[2] * bright)), scale);
    }

    private static void burst(Entity e, int n) {
        Minecraft mc = Minecraft.getInstance();
        RandomSource r = mc.level.random;
        for (int i = 0; i < n; i++) {
            mc.level.addParticle(dust(1.0F, 1.0F),
                e.getX() + (r.nextDouble() - 0.5) * e.getBbWidth() * 1.6,
                e.getY() + r.nextDouble() * e.getBbHeight(),
                e.getZ() + (r.nextDouble() - 0.5) * e.getBbWidth() * 1.6,
                0, 0.05, 0);
        }
    }

    /** Swallows queued clicks while controlling or controlled; a puppeteer's attack is kept for the next input packet. */
    @SubscribeEvent
    public static void onTickPre(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        if (role == 0) {
            // Drop clicks while the camera is on another entity.
            if (mc.getCameraEntity() != mc.player) drainClicks(mc);
            return;
        }
        while (mc.options.keyAttack.consumeClick()) pendingAttack = role == 1;
        while (mc.options.keyUse.consumeClick());
        while (mc.options.keyPickItem.consumeClick());
    }

    @SubscribeEvent
    public static void onTickPost(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) return;

        if (role == 1) {
            Entity puppet = mc.level.getEntity(otherId);
            if (puppet == null || puppet.isRemoved()) {
                // The puppet may be briefly absent, for example while it is untracked. The camera
                // only returns after more than 40 ticks without it.
                if (++missing > LOST_TICKS && mc.getCameraEntity() != player) {
                    // Puppet missing for too long: the camera returns to the player.
                    mc.setCameraEntity(player);
                }
            } else {
                missing = 0;
                if (mc.getCameraEntity() != puppet) mc.setCameraEntity(puppet);
                // Turn the puppet with the puppeteer's look.
                float yaw = player.getYRot();
                float pitch = player.getXRot();
                // Storing the previous rotation before setting the new one lets the puppet render
                // interpolate instead of snapping.
                puppet.yRotO = puppet.getYRot();
                puppet.xRotO = puppet.getXRot();
                puppet.setYRot(yaw);
                puppet.setXRot(pitch);
                if (puppet instanceof LivingEntity l) {
                    l.yHeadRotO = l.yHeadRot;
                    l.setYHeadRot(yaw);
                    l.yBodyRotO = l.yBodyRot;
                    l.setYBodyRot(yaw);
                }
            }

            // Flags: 1 jump, 2 sneak, 4 sprint, 8 attack
            byte flags = 0;
            if (inJump) flags |= 1;
            if (inSneak) flags |= 2;
            if (mc.options.keySprint.isDown()) flags |= 4;
            if (pendingAttack) flags |= 8;
            pendingAttack = false;
            // While a screen is open, movement and the other flags are zeroed but a queued attack
            // still goes out. The look is always sent.
            boolean typing = mc.screen != null;
            PacketDistributor.sendToServer(new PuppetInputPayload(
                typing ? 0 : inForward, typing ? 0 : inStrafe,
                typing ? (byte) (flags & 8) : flags,
                player.getYRot(), player.getXRot()));
        } else if (role == 2 && driveSeen) {
            // Follow the driver's look; movement goes through onInput.
            player.setYRot(drive.yaw());
            player.setXRot(drive.pitch());
            player.setYHeadRot(drive.yaw());
        }

        tickMarks(mc);
    }

    /** Spawns the marks' particles, ends an expired vision and drops expired marks. */
    private static void tickMarks(Minecraft mc) {
        // Nothing to tick, so the level lookups are skipped.
        if (MARKS.isEmpty() && visionUntil < 0L) return;
        long now = mc.level.getGameTime();
        if (visionUntil >= 0L && now > visionUntil) visionUntil = -1L;
        RandomSource r = mc.level.random;
        boolean low = LowPerf.on();
        // Ids are collected and removed after the loop, because removing from MARKS while
        // iterating its entry set would throw.
        List<Integer> gone = new ArrayList<>();
        for (Map.Entry<Integer, Mark> e : MARKS.entrySet()) {
            Mark m = e.getValue();
            Entity en = mc.level.getEntity(e.getKey());
            if (now > m.until() || en == null || en.isRemoved()) {
                gone.add(e.getKey());
                continue;
            }
            // Skip the entity viewed in first person.
            if (en == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson()) continue;
            Vec3 eye = en.getEyePosition();
            Vec3 look = en.getLookAngle();
            switch (m.kind()) {
                case 1: // dust in front of the eyes
                    // Adding the entity id staggers the spawn ticks, so many marked entities don't
                    // all emit on the same tick.
                    if ((now + e.getKey()) % (low ? 6 : 2) == 0)
                        mc.level.addParticle(dust(0.6F, 1.2F),
                            eye.x + look.x * 0.3, eye.y + 0.05, eye.z + look.z * 0.3, 0, 0, 0);
                    // and dust rising from above the head
                    if ((now + e.getKey()) % (low ? 10 : 4) == 0)
                        mc.level.addParticle(dust(0.5F, 1.0F),
                            en.getX() + (r.nextDouble() - 0.5) * en.getBbWidth(),
                            en.getY() + en.getBbHeight() + 0.1,
                            en.getZ() + (r.nextDouble() - 0.5) * en.getBbWidth(), 0, 0.12, 0);
                    break;
                case 2: // occasional dust in front of the eyes
                    if ((now + e.getKey()) % (low ? 20 : 8) == 0)
                        mc.level.addParticle(dust(0.7F, 1.2F),
                            eye.x + look.x * 0.3, eye.y + 0.05, eye.z + look.z * 0.3, 0, 0.02, 0);
                    break;
                case 3: // dust circling above the head
                    // At low detail this spawns one particle every fourth tick. Otherwise two
                    // particles spawn every tick.
                    int n = low ? ((now + e.getKey()) % 4L == 0 ? 1 : 0) : 2;
                    for (int i = 0; i < n; i++) {
                        // With i * PI, the two particles sit on opposite sides of the circle,
                        // turning 0.35 rad per tick.
                        double a = now * 0.35 + i * Math.PI;
                        // The radius is at least 0.4 so the ring stays visible around thin
                        // entities.
                        double rad = Math.max(0.4, en.getBbWidth() * 0.7);
                        mc.level.addParticle(dust(0.6F, 1.1F),
                            en.getX() + Math.cos(a) * rad,
                            en.getY() + en.getBbHeight() + 0.25,
                            en.getZ() + Math.sin(a) * rad, 0, 0, 0);
                    }
                    // and at the mark's stored position
                    if (m.at() != null && !low && (now + e.getKey()) % 5 == 0)
                        mc.level.addParticle(dust(0.8F, 0.9F),
                            m.at().x + (r.nextDouble() - 0.5) * 0.8,
                            m.at().y + r.nextDouble() * 1.8,
                            m.at().z + (r.nextDouble() - 0.5) * 0.8, 0, 0.01, 0);
                    break;
            }
        }
        for (Integer id : gone) MARKS.remove(id);
    }

    /**
     * Puppeteer: records the movement keys and clears them. Puppet: replaces the input with the
     * driver's. Otherwise, during a vision, the movement input is warped.
     */
    @SubscribeEvent
    public static void onInput(MovementInputUpdateEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (event.getEntity() != mc.player) return;
        Input in = event.getInput();
        if (role == 1) {
            inForward = in.forwardImpulse;
            inStrafe = in.leftImpulse;
            inJump = in.jumping;
            inSneak = in.shiftKeyDown;
            clear(in);
        } else if (role == 2) {
            clear(in);
            if (driveSeen) {
                PuppetInputPayload d = drive;
                float f = d.forward();
                float s = d.strafe();
                // Sneaking scales the driver's movement to 30%, like a player's own sneak.
                if (d.has((byte) 2)) { f *= 0.3F; s *= 0.3F; }
                in.forwardImpulse = f;
                in.leftImpulse = s;
                in.up = f > 0;
                in.down = f < 0;
                in.left = s > 0;
                in.right = s < 0;
                in.jumping = d.has((byte) 1);
                in.shiftKeyDown = d.has((byte) 2);
                // Sprint is honoured only while moving forward.
                mc.player.setSprinting(d.has((byte) 4) && f > 0);
                mc.player.setYRot(d.yaw());
                mc.player.setXRot(d.pitch());
            }
        } else if (visionUntil >= 0 && mc.level != null) {
            // Vision: every 24 ticks a mode hashed from the segment and the caster warps the input.
            long t = mc.level.getGameTime() - visionSince;
            long seg = t / 24L;
            // Same segment and caster always give the same mode, so a warp holds for 24 ticks and
            // every client with the same caster id picks it. The top bits of the product go
            // through % 4. The caster id is multiplied as a long, so it cannot overflow int first.
            // Mode 3 leaves the input as it is.
            long h = seg * -7046029254386353131L ^ visionSource * 31L;
            int mode = (int) ((h >>> 33) % 4L);
            float wob = Mth.sin(t * 0.37F) * 0.7F;
            switch (mode) {
                case 0 -> in.leftImpulse = Mth.clamp(in.leftImpulse + wob, -1F, 1F); // strafe drifts
                case 1 -> { // strafe drifts the other way, forward slowed
                    in.leftImpulse = Mth.clamp(in.leftImpulse - wob, -1F, 1F);
                    in.forwardImpulse *= 0.6F;
                }
                case 2 -> { // forward and strafe swapped
                    float f = in.forwardImpulse;
                    in.forwardImpulse = in.leftImpulse;
                    in.leftImpulse = -f;
                }
                default -> {
                    // input unchanged
                }
            }
        }
    }

    private static void clear(Input in) {
        in.forwardImpulse = 0.0F;
        in.leftImpulse = 0.0F;
        in.up = false; in.down = false; in.left = false; in.right = false;
        in.jumping = false;
        in.shiftKeyDown = false;
    }

    /**
     * Cancels interaction keys, without a swing, while controlling or controlled, when aiming at
     * oneself, or when the camera is on another entity.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        // Role 0 is still blocked while aiming at oneself or viewing through another entity.
        if (role != 0 || onSelf(mc) || (mc.player != null && mc.getCameraEntity() != mc.player)) {
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    /** Hides the hand while the puppeteer views through the puppet. */
    @SubscribeEvent
    public static void onHand(RenderHandEvent event) {
        if (role == 1 && Minecraft.getInstance().getCameraEntity() != Minecraft.getInstance().player) {
            event.setCanceled(true);
        }
    }

    /** Puppeteer views with their own look; a puppet in first person views with the driver's interpolated look. */
    @SubscribeEvent
    public static void onAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) return;
        float partial = (float) event.getPartialTick();
        if (role == 1 && mc.getCameraEntity() != player) {
            event.setYaw(player.getViewYRot(partial));
            event.setPitch(player.getViewXRot(partial));
        } else if (role == 2 && driveSeen && mc.options.getCameraType().isFirstPerson()) {
            event.setYaw(Mth.rotLerp(partial, driveYawO, drive.yaw()));
            event.setPitch(Mth.lerp(partial, drivePitchO, drive.pitch()));
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        role = 0;
        otherId = -1;
        drive = PuppetInputPayload.NONE;
        driveSeen = false;
        MARKS.clear();
        visionUntil = -1L;
        // Dropped on logout so the next session bakes them again.
        wide = null;
        slim = null;
    }

    // Player models for the phantoms, baked on first use.
    private static PlayerModel<AbstractClientPlayer> model(boolean thin) {
        Minecraft mc = Minecraft.getInstance();
        // Built lazily because the model layers are baked on the render thread only after
        // resources load.
        if (thin) return slim == null ? slim = new PlayerModel<>(
            mc.getEntityModels().bakeLayer(ModelLayers.PLAYER_SLIM), true) : slim;
        return wide == null ? wide = new PlayerModel<>(
            mc.getEntityModels().bakeLayer(ModelLayers.PLAYER), false) : wide;
    }

    /**
     * Draws translucent player figures: the vision's phantoms closing in on the player and, at
     * full detail, a figure at each kind-3 mark's stored position facing its entity.
     */
    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
            || mc.level == null || mc.player == null) return;
        if (MARKS.isEmpty() && visionUntil < 0) return;
        // Not during a shader shadow pass.
        if (ShaderCompat.shadowPass()) return;
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        long now = mc.level.getGameTime();
        float time = now + partial;
        boolean low = LowPerf.on();

        List<float[]> draws = new ArrayList<>(); // x y z yaw alpha source reaching
        // The vision counts as active through its final tick, matching tickMarks, which only ends
        // it once now passes visionUntil.
        if (visionUntil >= now) {
            LocalPlayer me = mc.player;
            Vec3 at = me.getPosition(partial);
            int n = low ? PHANTOMS_LOW : PHANTOMS;
            float age = time - visionSince;
            for (int i = 0; i < n; i++) {
                // Each phantom lives through 50-tick slots, offset by its index.
                long slot = (long) ((age + i * 13) / 50F);
                // Phantom index and caster are mixed into the slot hash, so each phantom gets its
                // own angle in each slot. The angle only jumps when that phantom's slot rolls
                // over.
                long h = slot * -7046029254386353131L ^ i * 3266489917L ^ visionSource;
                // Angle around the player hashed per slot, with a slow wobble.
                double a = ((h >>> 20) & 1023) / 1024.0 * Math.PI * 2 + Mth.sin(age * 0.020F + i) * 0.4;
                // Example: age 60, i = 1 gives (60 + 13) % 50 = 23, so inSlot is 0.46.
                float inSlot = ((age + i * 13) % 50F) / 50F; // 0 at the slot's start, 1 at its end
                // The phantom closes from 5.5 to 3.0 blocks over a slot. With inSlot 0.46 it
                // stands 5.5 - 1.15 = 4.35 blocks away.
                double d = 5.5 - 2.5 * inSlot; // moves inward over the slot
                // The sine is 0 at both ends of a slot, so the jump to a new angle happens while
                // the phantom is invisible. The pulse keeps the peak between 0.3 and 0.6.
                float alpha = Mth.sin(inSlot * (float) Math.PI) // fades in and out across the slot
                    * (0.45F + 0.15F * Mth.sin(time * 0.9F + i * 2.1F));
                double px = at.x + Math.cos(a) * d, pz = at.z + Math.sin(a) * d;
                // Face the player.
                float yaw = MindLook.yawTo(px, pz, at.x, at.z);
                draws.add(new float[] { (float) px, (float) at.y, (float) pz, yaw, alpha,
                    visionSource, 1F });
            }
        }
        // Kind-3 figures are skipped entirely at low detail.
        if (!low) for (Map.Entry<Integer, Mark> e : MARKS.entrySet()) {
            Mark m = e.getValue();
            if (m.kind() != 3 || m.at() == null) continue;
            Entity mob = mc.level.getEntity(e.getKey());
            if (mob == null) continue;
            // Figure at the stored position, facing the marked entity.
            float yaw = MindLook.yawTo(m.at().x, m.at().z, mob.getX(), mob.getZ());
            float alpha = 0.22F + 0.08F * Mth.sin(time * 0.6F + e.getKey());
            draws.add(new float[] { (float) m.at().x, (float) m.at().y, (float) m.at().z, yaw, alpha,
                m.sourceId(), 0F });
        }
        if (draws.isEmpty()) return;
        Vec3 cam = event.getCamera().getPosition();
        PoseStack pose = new PoseStack();
        pose.mulPose(new Matrix4f(event.getModelViewMatrix()));
        // The pose stack already carries the event's model-view matrix, so the global one is reset.
        RenderSystem.getModelViewStack().pushMatrix();
        RenderSystem.getModelViewStack().identity();
        RenderSystem.applyModelViewMatrix();
        MultiBufferSource.BufferSource buffer = mc.renderBuffers().bufferSource();
        int rgb = StoneColours.rgb(GemType.MIND);
        // Example: a channel at 0 in the Mind colour becomes 255 + 0.45 * (0 - 255) = 140 in the
        // tint.
        int tint = lerpRgb(0xFFFFFF, rgb, 0.45F);
        try {
        for (float[] d : draws) {
            // Near-invisible figures are skipped. This includes phantoms at the very start or end
            // of their slot.
            if (d[4] <= 0.02F) continue;
            // Wear the source player's skin, or the default one.
            Entity src = mc.level.getEntity((int) d[5]);
            AbstractClientPlayer caster = src instanceof AbstractClientPlayer cp ? cp : null;
            ResourceLocation skin = caster != null
                ? caster.getSkin().texture() : DefaultPlayerSkin.getDefaultTexture();
            boolean thin = caster != null && caster.getSkin().model() == PlayerSkin.Model.SLIM;
            PlayerModel<AbstractClientPlayer> model = model(thin);
            // Both model instances are shared by all figures, so the pose must be set again before
            // each draw.
            pose(model, time, d[6] > 0.5F);
            pose.pushPose();
            pose.translate(d[0] - cam.x, d[1] - cam.y, d[2] - cam.z);
            // Entity-style transform: turn to the yaw, flip the model, lift it onto its feet.
            pose.mulPose(Axis.YP.rotationDegrees(180.0F - d[3]));
            // Same flip and scale as the usual living-entity render, so the model stands upright
            // at player size.
            pose.scale(-0.9375F, -0.9375F, 0.9375F);
            pose.translate(0F, -1.501F, 0F);
            // Clamped before packing into the top byte of the ARGB colour.
            int a = Mth.clamp((int) (d[4] * 255), 0, 255);
            model.renderToBuffer(pose,
                buffer.getBuffer(RenderType.entityTranslucent(skin)),
                15728880, OverlayTexture.NO_OVERLAY, (a << 24) | tint);
            // Slightly larger emissive shell at a third of the alpha.
            if (!low) {
                // The shell is drawn after the base figure under the same pushed pose, so it
                // inherits the placement.
                pose.scale(1.06F, 1.03F, 1.06F);
                pose.translate(0F, -0.02F, 0F);
                model.renderToBuffer(pose,
                    buffer.getBuffer(RenderType.entityTranslucentEmissive(skin)),
                    15728880, OverlayTexture.NO_OVERLAY, ((a / 3) << 24) | rgb);
            }
            pose.popPose();
        }
        // Flushes the translucent buffers while the identity model-view is still in place.
        buffer.endBatch();
        } finally {
            // Restored in finally so a failing draw cannot leave the global model-view reset to
            // identity.
            RenderSystem.getModelViewStack().popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /** Standing pose with a slow head turn and sway; arms raised higher when reaching. */
    private static void pose(PlayerModel<AbstractClientPlayer> m, float time, boolean reaching) {
        m.young = false;
        m.crouching = false;
        m.riding = false;
        m.attackTime = 0F;
        m.head.xRot = 0.1F; m.head.yRot = Mth.sin(time * 0.05F) * 0.3F; m.head.zRot = 0F;
        // The overlay layers copy their base parts, so skin outer layers follow the pose.
        m.hat.copyFrom(m.head);
        m.body.xRot = 0F; m.body.yRot = 0F;
        float sway = Mth.sin(time * 0.08F) * 0.08F;
        m.body.zRot = sway;
        float reach = reaching ? -1.35F : -0.25F;
        m.rightArm.xRot = reach + Mth.sin(time * 0.11F) * 0.08F; m.rightArm.yRot = reaching ? -0.15F : 0F; m.rightArm.zRot = 0.1F + sway;
        m.leftArm.xRot = reach + Mth.sin(time * 0.11F + 1.3F) * 0.08F; m.leftArm.yRot = reaching ? 0.15F : 0F; m.leftArm.zRot = -0.1F + sway;
        m.rightLeg.xRot = 0F; m.rightLeg.yRot = 0F; m.rightLeg.zRot = 0.03F;
        m.leftLeg.xRot = 0F; m.leftLeg.yRot = 0F; m.leftLeg.zRot = -0.03F;
        m.jacket.copyFrom(m.body);
        m.rightSleeve.copyFrom(m.rightArm); m.leftSleeve.copyFrom(m.leftArm);
        m.rightPants.copyFrom(m.rightLeg); m.leftPants.copyFrom(m.leftLeg);
    }

    private static int lerpRgb(int a, int b, float t) {
        int r = (int) Mth.lerp(t, (a >> 16) & 255, (b >> 16) & 255);
        int g = (int) Mth.lerp(t, (a >> 8) & 255, (b >> 8) & 255);
        int bl = (int) Mth.lerp(t, a & 255, b & 255);
        return (r << 16) | (g << 8) | bl;
    }

    private static final class MindLook {
        /** Yaw in degrees for something at (x, z) to face (tx, tz). */
        static float yawTo(double x, double z, double tx, double tz) {
            // 57.2957… converts radians to degrees. The -90 turns atan2's angle (0 along +X) into
            // a Minecraft yaw, where 0 faces +Z. Example: a target straight along +Z gives atan2 =
            // 90°, so yaw is 0.
            return (float) (Mth.atan2(tz - z, tx - x) * 57.2957763671875) - 90.0F;
        }
    }

}
