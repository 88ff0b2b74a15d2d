package com.melmelix.lostintime.sky.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.ForgeCamera;
import com.melmelix.client.LowPerf;
import com.melmelix.lostintime.sky.BomberHull;
import com.melmelix.lostintime.sky.ChaseJetEntity;
import com.melmelix.lostintime.sky.SkyFightRegistry;
import com.melmelix.lostintime.sky.SkyNetwork;
import com.melmelix.setpiece.SetVehicleEntity;
import com.melmelix.setpiece.SetVehicleKind;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client half of the air duel. While aboard a jet, the client reads the pilot's keys every tick and ships the input
 * mask plus the aim point to the server (throttled, but instant on change).
 *
 * <p>Bits: 0 left, 1 right, 2 jump, 3 sneak, 4 fire (attack or use); 5, 6, 7 are click edges of left / right /
 * jump. Attack, use and pick-block are swallowed while aboard so they can't swing the pilot's hands.</p>
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class SkyFightClient {

    /** Saved camera view, restored when the jet is left. */
    private static CameraType before;

    private SkyFightClient() {
    }

    /** The set-piece bomber found near the jet; null when none is in range. */
    private static SetVehicleEntity bomber;
    /** Where the gun ray lands (world point), shipped to the server as the aim. */
    private static net.minecraft.world.phys.Vec3 aimPoint;

    /** The set-piece bomber near the pilot, or null when there is none or it is dead. */
    public static SetVehicleEntity bomber() {
        // Dead bombers are reported as null, so callers never aim at or draw effects for a corpse
        // still held in the cached field.
        return bomber != null && bomber.isAlive() ? bomber : null;
    }

    /**
     * The local player's jet, or null when there is no player or the vehicle is not a
     * ChaseJetEntity; every per-tick and per-frame hook here keys off this.
     */
    public static ChaseJetEntity jet() {
        LocalPlayer p = Minecraft.getInstance().player;
        return p != null && p.getVehicle() instanceof ChaseJetEntity j ? j : null;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ChaseJetEntity jet = jet();
        if (jet == null) {
            if (before != null) {
                mc.options.setCameraType(before);
                before = null;
            }
            // -1 can never equal a real mask (at most 8 bits), so the first tick aboard always
            // sends input.
            lastBits = -1;
            bomber = null;
            return;
        }
        // Look up the set-piece bomber again when it is missing, dead or too far away.
        if (bomber == null || !bomber.isAlive() || bomber.distanceToSqr(jet) > 200 * 200) {
            bomber = null;
            // The search box reaches 160 blocks, but a found bomber is kept out to 200 blocks, so
            // it doesn't flicker in and out near the edge.
            for (var v : mc.level.getEntitiesOfClass(SetVehicleEntity.class, jet.getBoundingBox().inflate(160))) {
                if (v.kind() == SetVehicleKind.BOMBER) {
                    bomber = v;
                    break;
                }
            }
        }
        // The view is saved once on boarding; saving every tick would overwrite it with the forced
        // third-person view.
        if (before == null) {
            before = mc.options.getCameraType();
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        }

        int bits = 0;
        // With a screen open no keys are read, so the mask drops to zero and the server sees the
        // pilot let go.
        if (mc.screen == null) {
            if (mc.options.keyLeft.isDown()) bits |= 1;
            if (mc.options.keyRight.isDown()) bits |= 2;
            if (mc.options.keyJump.isDown()) bits |= 4;
            if (mc.options.keyShift.isDown()) bits |= 8;
            if (mc.options.keyAttack.isDown() || mc.options.keyUse.isDown()) bits |= 1 << 4;
            // Click edges of left / right / jump, on top of the held bits 0..4.
            while (mc.options.keyLeft.consumeClick()) bits |= 1 << 5;
            while (mc.options.keyRight.consumeClick()) bits |= 1 << 6;
            while (mc.options.keyJump.consumeClick()) bits |= 1 << 7;
        }
        // True when any click edge (bits 5..7) is set; such a tick is always sent so a tap is
        // never merged into a later packet.
        boolean presses = (bits & (0x7 << 5)) != 0;
        // Cast the gun ray from the camera eye so the server hits what the pilot sees.
        Camera cam = mc.gameRenderer.getMainCamera();
        net.minecraft.world.phys.Vec3 eye = cam.getPosition();
        net.minecraft.world.phys.Vec3 look = new net.minecraft.world.phys.Vec3(cam.getLookVector());
        net.minecraft.world.phys.Vec3 far = eye.add(look.scale(160.0));
        // The ray only tests the bomber's hull shape; with no bomber, or a miss, the aim falls
        // back to a point 120 blocks along the look.
        net.minecraft.world.phys.Vec3 aim = bomber() == null
                ? null
                : BomberHull.clip(bomber.position(), eye, far).orElse(null);
        aimPoint = aim != null ? aim : eye.add(look.scale(120.0));

        // Send on change, on click edges, every tick while firing, and otherwise as a slow heartbeat.
        boolean firing = (bits & (1 << 4)) != 0;
        // resend counts down only while nothing else triggers a send, so an idle pilot still sends
        // about once every 20 ticks.
        if (bits != lastBits || presses || firing || --resend <= 0) {
            resend = 20;
            // Edge bits are removed from the stored mask; otherwise the next tick, with no edge,
            // would look like a change and send again.
            lastBits = bits & ~(0x7 << 5);
            PacketDistributor.sendToServer(new SkyNetwork.JetInput(bits, aimPoint.x, aimPoint.y, aimPoint.z));
        }
        smokeAndFire(mc, bomber());
        // Cosmetic clouds streaming past the jet so the chase reads as speed.
        int count = LowPerf.on() ? 1 : 3;
        for (int i = 0; i < count; i++) {
            // Clouds spawn 20 to 50 blocks toward -z, in a 40-wide, 16-tall band biased slightly
            // below the jet, and drift +z at 2.6 to 3.4 per tick.
            double x = jet.getX() + (RND.nextDouble() - 0.5) * 40;
            double y = jet.getY() + (RND.nextDouble() - 0.6) * 16;
            double z = jet.getZ() - 20 - RND.nextDouble() * 30;
            mc.level.addParticle(ParticleTypes.CLOUD, x, y, z, 0, 0, 2.6 + RND.nextDouble() * 0.8);
        }
    }

    /** Chase camera state: the eased camera position, the jet it follows and the time of the last frame. */
    private static Vec3 camPos;
    private static int camJet = -1;
    private static long camNanos;

    /**
     * Returns the chase camera for this frame, or null to keep the normal camera (no jet, no
     * player, or first person).
     */
    public static ForgeCamera.Shot shot(float partial) {
        Minecraft mc = Minecraft.getInstance();
        ChaseJetEntity jet = jet();
        if (jet == null || mc.player == null || mc.options.getCameraType() == CameraType.FIRST_PERSON) {
            // Clearing the eased position makes the next third-person frame snap instead of
            // gliding in from a stale spot.
            camPos = null;
            return null; // normal camera
        }
        // The camera stands beside, above and slightly behind the jet; the front view mirrors it to the other side.
        int dir = mc.options.getCameraType() == CameraType.THIRD_PERSON_FRONT ? -1 : 1;
        // The heading is fixed at 180 degrees, so fwd is (0, 0, -1) and right is (1, 0, 0) up to
        // float rounding.
        float hull = 180.0F; // the jet's fixed heading
        float h = hull * Mth.DEG_TO_RAD;
        Vec3 fwd = new Vec3(-Mth.sin(h), 0, Mth.cos(h));      // ahead of the nose
        Vec3 right = new Vec3(-Mth.cos(h), 0, -Mth.sin(h));
        Vec3 base = jet.getPosition(partial).add(0, jet.getBbHeight() * 0.5, 0);
        Vec3 want = base
                .add(right.scale(CAM_SIDE * dir))
                .add(0, CAM_UP, 0)
                .subtract(fwd.scale(CAM_BACK));

        // A frame-rate independent follow; a new jet, no camera yet or a jump of more than 10 blocks snaps instead.
        long now = System.nanoTime();
        if (camPos == null || camJet != jet.getId() || camPos.distanceToSqr(want) > 10 * 10) {
            camPos = want;
        } else {
            // dt is capped at 0.1 s so a stall can't make the camera overshoot. At 60 fps, dt ≈
            // 0.0167 and k ≈ 0.18 of the gap closed per frame.
            double dt = Math.min(0.1, (now - camNanos) / 1_000_000_000.0);
            double k = 1.0 - Math.exp(-dt * 12.0);
            camPos = camPos.add(want.subtract(camPos).scale(k));
        }
        camNanos = now;
        camJet = jet.getId();

        // The mouse looks around the heading, clamped to a narrow arc so the view can't spin away.
        float rel = Mth.clamp(Mth.wrapDegrees(mc.player.getViewYRot(partial) - hull), -35f, 35f);
        // Yaw stays within 145..215 degrees. Pitch is allowed further up (-35) than down (25).
        float yaw = hull + rel;
        float pitch = Mth.clamp(mc.player.getViewXRot(partial), -35f, 25f);
        return new ForgeCamera.Shot(camPos, yaw, pitch);
    }

    /** Chase camera offsets from the jet: to the side, up and back. */
    public static final double CAM_SIDE = 2.5;
    public static final double CAM_UP = 1.2;
    public static final double CAM_BACK = 1.0;
    /**
     * CAM_INWARD and CAM_DOWN are not read anywhere in this class.
     */
    public static final float CAM_INWARD = 7.0F;
    public static final float CAM_DOWN = 4.0F;

    private static int lastBits = -1;
    private static int resend;
    private static final RandomSource RND = RandomSource.create();

    /** Smoke and flames from the bomber's engines, driven by the damage bits of its synced state. */
    private static void smokeAndFire(Minecraft mc, SetVehicleEntity b) {
        if (b == null || mc.level == null) return;
        int st = b.state();
        // State bits: 4 dead, 8 wing, 0x40 hub. With none of them set there are no effects.
        boolean wing = (st & 8) != 0, dead = (st & 4) != 0, hub = (st & 0x40) != 0;
        if (!wing && !dead && !hub) return;
        boolean low = LowPerf.on();
        var at = b.position();
        // Four engine pods relative to the bomber; the rear pair only smokes under heavy damage.
        net.minecraft.world.phys.Vec3[] eng = {
                new net.minecraft.world.phys.Vec3(10, 6, 6),
                new net.minecraft.world.phys.Vec3(-10, 6, 6),
                new net.minecraft.world.phys.Vec3(15.5, 6, 5),
                new net.minecraft.world.phys.Vec3(-15.5, 6, 5),
        };
        for (int i = 0; i < eng.length; i++) {
            // Pods 2 and 3 smoke only when the hub bit is set.
            if (i >= 2 && !hub) continue;
            var p = eng[i];
            double x = at.x + p.x, y = at.y + p.y, z = at.z + p.z;
            boolean bad = hub && i < 2;
            // Under hub damage each pod sends two puffs (one on low performance), and the first
            // puff of the front pair is the tall campfire smoke.
            for (int k = 0, n = hub && !low ? 2 : 1; k < n; k++)
                mc.level.addAlwaysVisibleParticle(bad && k == 0 ? ParticleTypes.CAMPFIRE_SIGNAL_SMOKE
                                : ParticleTypes.LARGE_SMOKE, true,
                        x + RND.nextGaussian() * 0.6, y, z + RND.nextGaussian() * 0.6,
                        RND.nextGaussian() * 0.05, 0.02, hub ? 0.9 + RND.nextDouble() * 0.5 : 0.35);
            // On low performance flames appear on about one tick in three. nextInt(1) is always 0,
            // so otherwise they appear every tick.
            if (dead && (i < 2 || hub) && RND.nextInt(low ? 3 : 1) == 0)
                for (int k = 0; k < (hub ? 4 : 2); k++)
                    mc.level.addAlwaysVisibleParticle(ParticleTypes.FLAME, true,
                            x + RND.nextGaussian() * 0.8, y + RND.nextDouble() * 0.8,
                            z + RND.nextGaussian() * 0.6, 0, 0.04, 0.12);
        }
        if (dead) {
            // Wing fire on one side; under heavy damage also the other side plus falling lava drips.
            double fx = 13 + RND.nextDouble() * 5;
            mc.level.addAlwaysVisibleParticle(ParticleTypes.FLAME, true, at.x + fx, at.y + 5.5,
                    at.z + RND.nextGaussian() * 2, 0, 0.06, 0.1);
            if (hub) {
                mc.level.addAlwaysVisibleParticle(ParticleTypes.FLAME, true, at.x - fx, at.y + 5.5,
                        at.z + RND.nextGaussian() * 2, 0, 0.06, 0.1);
                mc.level.addAlwaysVisibleParticle(ParticleTypes.LAVA, true,
                        at.x + RND.nextGaussian() * 8, at.y + 5.0, at.z + 4, 0, 0, 0);
            }
        }
    }

    /** Swallow attack/use/pick-block while aboard: they fire in the chase, but must not swing the pilot's hand. */
    @SubscribeEvent
    public static void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
        // The jet check is last, so it only runs for the three interaction kinds.
        if ((event.isAttack() || event.isUseItem() || event.isPickBlock()) && jet() != null) {
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    /**
     * Banks the camera through the jet's roll (a sine hump over the roll's 12 ticks) and adds a small shudder
     * while the jet's flag bit 3 is set.
     */
    @SubscribeEvent
    public static void onAngles(ViewportEvent.ComputeCameraAngles event) {
        ChaseJetEntity jet = jet();
        if (jet == null) return;
        float partial = (float) event.getPartialTick();
        float t = jet.rollTicks(partial);
        if (t >= 0) {
            // t goes from 0 to 12 ticks, so k rises to 1 at t = 6 and falls back to 0; the bank
            // peaks at 28 degrees.
            float k = Mth.sin((float) (t / 12.0F * Math.PI)); // 0→1→0 over the roll
            // Bank against the roll side's sign.
            event.setRoll(event.getRoll() + 28f * k * -jet.rollSide());
        }
        // tiny shuddering dutch angle
        int fl = jet.flags();
        if ((fl & 0x8) != 0) {
            float a = jet.tickCount + partial;
            event.setPitch(event.getPitch() + Mth.sin(a * 2.7f) * 1.6f);
            event.setYaw(event.getYaw() + Mth.sin(a * 3.3f + 1.0f) * 1.2f);
        }
    }

    /** Hide the pilot while the jet is mid-roll. */
    @SubscribeEvent
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        // Uses the rendered entity's own vehicle, so any player mid-roll in a jet is hidden, not
        // just the local one.
        if (event.getEntity().getVehicle() instanceof ChaseJetEntity j && j.rollTicks(event.getPartialTick()) >= 0)
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears the chase state and restores the saved view, so a new session starts with a snap
        // camera and a forced first send.
        camPos = null;
        bomber = null;
        if (before != null) {
            Minecraft.getInstance().options.setCameraType(before);
            before = null;
        }
        lastBits = -1;
    }

    /** Renderer and HUD registration on the mod bus. */
    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {

        private Setup() {
        }

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerEntityRenderer(SkyFightRegistry.CHASE_JET.get(), ChaseJetRenderer::new);
            event.registerEntityRenderer(SkyFightRegistry.CHASE_MISSILE.get(), ChaseMissileRenderer::new);
            event.registerEntityRenderer(SkyFightRegistry.CHASE_TRACER.get(), ChaseTracerRenderer::new);
            event.registerEntityRenderer(SkyFightRegistry.BOMBER_TURRET.get(), BomberTurretRenderer::new);
            event.registerEntityRenderer(SkyFightRegistry.SKULL_ACTOR.get(), SkullActorRenderer::new);
            event.registerEntityRenderer(SkyFightRegistry.SEAT.get(), SeatRenderer::new);
            event.registerEntityRenderer(SkyFightRegistry.TRAIN_ACTOR.get(), TrainActorRenderer::new);
            event.registerEntityRenderer(SkyFightRegistry.ZIPLINE.get(), ZiplineRenderer::new);
            event.registerEntityRenderer(SkyFightRegistry.HYDRA_WALKER.get(), HydraWalkerRenderer::new);
        }

        @SubscribeEvent
        public static void guiLayers(RegisterGuiLayersEvent event) {
            event.registerAboveAll(MelmeLixMod.id("sky_chase_hud"), new ChaseHud());
        }
    }
}
