/*
 * Client-side support for the cycle mounts: registers the cycle renderer, installs client
 * callbacks for sprint and jump charge, then hooks game-bus events for ticking, camera angles and
 * rider pose. Each client tick scans rendered entities, notes whether the local player owns a
 * cycle, and starts two looping engine layers for each ridden cycle within 96 blocks of the player
 * or camera. A weak map records which cycles already have layers so each is started once, and the
 * idle layer clears that entry when it fades out. Camera handling adds bike pitch and lean in
 * first person, then rotates the whole view into the surface attitude when one exists.
 */
package com.melmelix.rider.cycle.client;

import com.melmelix.flashback.hellfire.HellBike;
import com.melmelix.rider.cycle.CycleClientHooks;
import com.melmelix.rider.cycle.CycleRegistry;
import com.melmelix.rider.cycle.CycleSummon;
import com.melmelix.rider.cycle.CycleSurface;
import com.melmelix.rider.cycle.HellCycleEntity;
import com.melmelix.rider.cycle.MountSpeed;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaternionf;

@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CycleClient {

    private CycleClient() {
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(CycleRegistry.CYCLE.get(), HellCycleRenderer::new);
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Only the local player can report sprint; any other player reads false.
        MountSpeed.sprintKey = player -> {
            Minecraft m = Minecraft.getInstance();
            return player == m.player && m.options.keySprint.isDown();
        };
        // Jump charge is only known for the local rider; every other entity
        // reports zero.
        CycleClientHooks.jumpCharge = entity -> {
            Minecraft mc = Minecraft.getInstance();
            // While jump is held the charge is at least 0.05, so a jump with no riding scale built
            // up still reads as non-zero.
            return mc.player != null && mc.player.getVehicle() == entity
                    && mc.player.input != null && mc.player.input.jumping
                    ? Math.max(0.05, mc.player.getJumpRidingScale()) : 0.0;
        };
        // enqueueWork runs CycleFx.setup on the main thread instead of the parallel setup worker.
        event.enqueueWork(CycleFx::setup);
        // These listeners go on the game event bus, not the mod bus this class is subscribed to.
        NeoForge.EVENT_BUS.addListener(CycleClient::onTick);
        // Camera tilt follows the bike's pitch, lean and surface attitude.
        NeoForge.EVENT_BUS.addListener(CycleClient::onCamera);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, CycleClient::onRenderPre);
        NeoForge.EVENT_BUS.addListener(CycleClient::onRenderPost);
    }

    private static void onRenderPre(net.neoforged.neoforge.client.event.RenderPlayerEvent.Pre event) {
        // Lowest priority: runs after other handlers and skips the pose if any
        // of them cancelled the render.
        if (!event.isCanceled() && event.getEntity().getVehicle() instanceof HellBike) {
            BikePose.headPre(event.getEntity(), event.getPartialTick());
            BikePose.turn(event.getPoseStack(), event.getEntity(), event.getPartialTick());
        }
    }

    private static void onRenderPost(net.neoforged.neoforge.client.event.RenderPlayerEvent.Post event) {
        // Unlike the pre handler there is no vehicle or cancellation check, so BikePose is called
        // after every player render.
        BikePose.unturn(event.getPoseStack(), event.getEntity());
        BikePose.headPost(event.getEntity());
    }

    private static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing changes when there is no player, the vehicle is not a HellBike, or the bike has
        // crashed.
        if (mc.player == null || !(mc.player.getVehicle() instanceof HellBike bike) || bike.crashed()) {
            return;
        }
        Entity e = (Entity) bike;
        float pt = (float) event.getPartialTick();
        if (mc.options.getCameraType().isFirstPerson()) {
            float pitch = net.minecraft.util.Mth.lerp(pt, e.xRotO, e.getXRot());
            // Part of the bike's pitch feeds the view, blending toward a fixed
            // 40 degree tilt as the wall factor rises.
            float wall = bike.wall(pt);
            // With pitch 20 and wall 0 the view gains 9 degrees; at wall 1 it is a flat -40; at
            // wall 0.5 it is 4.5 - 20 = -15.5.
            event.setPitch(event.getPitch() + pitch * 0.45F * (1F - wall) - 40F * wall);
            // Horizon banks with the bike's lean.
            event.setRoll(event.getRoll()
                    + net.minecraft.util.Mth.lerp(pt, bike.anim().leanO, bike.anim().lean) * 0.35F);
        }
        // Align the camera with the surface attitude when there is one.
        if (e instanceof HellCycleEntity c) {
            org.joml.Matrix4f att = CycleSurface.attitude(c, pt);
            if (att != null) {
                // This runs in every camera mode, after the first-person additions, so those
                // additions are rotated along with the view.
                faceCamera(event, att.getNormalizedRotation(new Quaternionf()));
            }
        }
    }

    /** Tilts a view into the attitude's frame, preserving the pilot's look. */
    static void faceCamera(ViewportEvent.ComputeCameraAngles event, Quaternionf surface) {
        // Degrees to radians; 57.295776 below converts back.
        float d2r = 0.017453292F;
        // Yaw is mirrored around 180 degrees and pitch and roll are negated to turn the game's
        // angles into a JOML orientation.
        Quaternionf cam = new Quaternionf().rotationYXZ(
                (float) Math.PI - event.getYaw() * d2r,
                -event.getPitch() * d2r,
                -event.getRoll() * d2r);
        // The surface rotation is applied on the left, so the camera orientation is carried into
        // the surface frame.
        org.joml.Matrix3f m = surface.mul(cam, new Quaternionf()).get(new org.joml.Matrix3f());
        float yaw = (float) Math.atan2(m.m20(), m.m22());
        // The clamp keeps rounding just past plus or minus one from making asin return NaN.
        float pitch = (float) Math.asin(net.minecraft.util.Mth.clamp(-m.m21(), -1F, 1F));
        float roll = (float) Math.atan2(m.m01(), m.m11());
        // This inverts the mapping above, so an identity attitude hands back the original angles,
        // with yaw possibly wrapped.
        event.setYaw(((float) Math.PI - yaw) * 57.295776F);
        event.setPitch(-pitch * 57.295776F);
        event.setRoll(-roll * 57.295776F);
    }

    static boolean ridden(HellCycleEntity c) {
        // A cycle that is leaving is never ridden, even with a player aboard or auto drive on.
        return !c.leaving() && (c.getFirstPassenger() instanceof Player || c.autoDrive());
    }

    /** Engine revs 0..1.2: from throttle and boost for the local pilot, from speed otherwise, plus the rev kick. */
    private static float revs(HellCycleEntity c) {
        float kick = c.revKick();
        if (c.isControlledByLocalInstance()) {
            // locally driven: the throttle gives the revs directly
            return net.minecraft.util.Mth.clamp(Math.abs(c.throttle())
                    * (0.6F + 0.4F * c.boostShown(0F)) + kick, 0F, 1.2F);
        }
        double dx = c.getX() - c.xo;
        double dy = c.getY() - c.yo;
        double dz = c.getZ() - c.zo;
        double speed = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Revs come from blocks moved since the last tick; 0.375 per tick gives 0.5 in normal form
        // and about 0.27 in hell form.
        return (float) net.minecraft.util.Mth.clamp(speed / (c.hellForm() ? 1.4 : 0.75) + kick, 0D, 1.2D);
    }

    /**
     * Weak keys let unloaded cycles drop out; the value is unused, so the map serves as a set.
     */
    private static final java.util.Map<Entity, Boolean> PLAYING = new java.util.WeakHashMap<>(); // cycles whose engine layers are playing

    private static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        boolean has = false;
        if (mc.level != null && mc.player != null) {
            if (mc.isPaused()) {
                // While paused, clientHas and effects are left as they were.
                return;
            }
            for (Entity e : mc.level.entitiesForRendering()) {
                if (e instanceof HellCycleEntity c) {
                    if (!c.leaving() && c.isOwner(mc.player)) {
                        // Ownership counts at any distance, unlike the sound range check below.
                        has = true;
                    }
                    if (!PLAYING.containsKey(e) && !e.isRemoved() && ridden(c)
                            && (e.distanceToSqr(mc.player) < 96 * 96
                            || e.distanceToSqr(mc.gameRenderer.getMainCamera().getPosition()) < 96 * 96)) {
                        PLAYING.put(e, true);
                        // Start the idle and run layers once for each ridden
                        // cycle in range.
                        mc.getSoundManager().play(new Engine(c, CycleRegistry.IDLE.get(), false));
                        mc.getSoundManager().play(new Engine(c, CycleRegistry.RUN.get(), true));
                    }
                }
            }
            CycleSummon.clientHas = has;
            BikePose.headTick(mc.level);
            CycleFx.tick(mc.level);
        } else {
            // With no level or player, the sound set, effects and ownership flag are all reset.
            PLAYING.clear();
            CycleFx.clear();
            CycleSummon.clientHas = false;
        }
    }

    /** Looping engine layer (idle or run) that follows a cycle and fades out once it is no longer ridden or is removed. */
    static final class Engine extends AbstractTickableSoundInstance {
        private final HellCycleEntity cycle;
        private final boolean high;
        /**
         * Revs smoothed across ticks, starting at zero.
         */
        private float smooth;
        private float ride; // 0..1 fade in on mount / away on dismount before the sound dies

        Engine(HellCycleEntity cycle, net.minecraft.sounds.SoundEvent event, boolean high) {
            super(event, net.minecraft.sounds.SoundSource.NEUTRAL, SoundInstance.createUnseededRandom());
            this.cycle = cycle;
            this.high = high;
            this.looping = true;
            this.delay = 0;
            this.attenuation = SoundInstance.Attenuation.LINEAR;
            this.volume = 0.01F;
            this.x = cycle.getX();
            this.y = cycle.getY();
            this.z = cycle.getZ();
        }

        @Override
        public void tick() {
            if (cycle.isRemoved()) {
                // A removed cycle stops at once with no fade.
                this.stop();
                return;
            }
            boolean on = CycleClient.ridden(cycle);
            // Fades in over 5 ticks at 0.2 each and out over 10 ticks at 0.1 each.
            ride = on ? Math.min(1.0F, ride + 0.2F) : Math.max(0.0F, ride - 0.1F);
            if (!on && ride <= 0.0F) {
                this.stop();
                // Only the idle layer clears the entry, so it is removed once; both layers share
                // the same fade rates.
                if (!high) {
                    PLAYING.remove(cycle); // a fresh mount restarts both layers
                }
                return;
            }
            this.x = cycle.getX();
            this.y = cycle.getY() + 0.6;
            this.z = cycle.getZ();
            // Each tick closes a quarter of the gap to the target revs, and the target falls to
            // zero once the cycle is no longer ridden.
            smooth = net.minecraft.util.Mth.lerp(0.25F, smooth, on ? revs(cycle) : 0.0F);
            // Smoothed revs 0.15 give 0, 0.30 give 0.5 and 0.45 or more give 1.
            float k = net.minecraft.util.Mth.clamp((smooth - 0.15F) / 0.30F, 0.0F, 1.0F); // run fades in with the revs
            float hell = cycle.anim().hell;
            // Hell level 0 scales gain by 0.55 and level 1 by 1.0, further scaled by leave, arrive
            // and the ride fade.
            float gain = (0.55F + 0.45F * hell) * (1.0F - cycle.leave(0.0F)) * cycle.arrive(0.0F) * ride;
            if (high) {
                // At full crossfade and gain 1 the run layer plays at 2.6 while idle drops to 1.9
                // times 0.15, about 0.285.
                this.volume = 2.6F * k * gain;
                // Without hell, pitch runs from about 0.81 at rest to about 1.65 at full revs.
                this.pitch = (0.72F + 0.75F * smooth) * (1.12F - 0.12F * hell);
            } else {
                this.volume = 1.9F * (1.0F - k * 0.85F) * gain;
                this.pitch = (0.85F + 0.4F * smooth) * (1.15F - 0.15F * hell);
            }
            // Volume never drops below 0.001, even when gain is zero.
            this.volume = Math.max(0.001F, this.volume);
        }
    }
}
