package com.melmelix.client.flight;

import com.melmelix.client.ClientFx;
import com.melmelix.flight.Flight;
import com.melmelix.ironman.suitfx.flight.SuitFlight;
import com.melmelix.ironman.suitfx.flight.client.SuitFlightClient;
import com.melmelix.network.FlightInputPayload;
import com.melmelix.storm.MjolnirItem;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;

/**
 * Weapon flight (Mjolnir, Stormbreaker, the Mind Stone) as seen and steered by the client. The
 * server only keeps the flier's state ({@link Flight}) and shows it through the entity flags
 * (0x4000 flying, 0x8000 boosting); the local player's velocity is predicted and applied here,
 * and the suit's flight ({@link SuitFlightClient#move}) shares the same velocity.
 *
 * <p>Also the flier's pose (body laid along the heading, arms raised; a suit flier's tilt, bank
 * and roll from {@link SuitFlightClient#bodyTargets}), drawn on the figure and shared with what
 * is drawn round it (capes, cloaks, thrusters), the chase camera and the held weapon's take-off
 * spin.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class FlightClient {

    private FlightClient() {}

    private static final int FLYING = 0x4000;
    private static final int BOOSTING = 0x8000;
    /** Mind Stone flight with the Power Stone: the empowered speeds. */
    private static final int EMPOWERED = 0x20000;

    /** The local player's predicted velocity, blocks per tick. */
    private static Vec3 velocity = Vec3.ZERO;
    /** Ticks since the last sonic boom; the overlay flashes for its first 14. */
    public static int boomAge = 1000;

    private static int tick;
    private static boolean wasFlying;
    private static boolean sentBoost;
    /** Local tick each entity was first seen flying, for the take-off spin. */
    private static final Map<Integer, Integer> TAKEOFF = new HashMap<>();

    public static void init() {
        Flight.clientFlying = FlightClient::flying;
        Flight.clientBoosting = FlightClient::boosting;
    }

    public static boolean flying(Entity e) {
        return e != null && ClientFx.has(e, FLYING);
    }

    public static boolean boosting(Entity e) {
        return flying(e) && ClientFx.has(e, BOOSTING);
    }

    /** Flying on Mjolnir (held in either hand). */
    public static boolean mjolnirFlier(Player p) {
        return flying(p) && (p.getMainHandItem().getItem() instanceof MjolnirItem
                || p.getOffhandItem().getItem() instanceof MjolnirItem);
    }

    public static Vec3 localVelocity() {
        return velocity;
    }

    public static void setVelocity(Vec3 v) {
        velocity = v;
    }

    /** The local player's predicted velocity, or another player's last step. */
    public static Vec3 velocityOf(Player p) {
        if (p == Minecraft.getInstance().player) return velocity;
        return new Vec3(p.getX() - p.xo, p.getY() - p.yo, p.getZ() - p.zo);
    }

    /** The movement keys as bits: forward 1, back 2, left 4, right 8, up 16, down 32. */
    public static int localInput() {
        return Minecraft.getInstance().screen != null ? 0 : FlightKeys.bits();
    }

    private static double cruise(Player p) {
        boolean empowered = ClientFx.has(p, EMPOWERED);
        if (boosting(p)) return empowered ? Flight.BOOSTED_EMPOWERED : Flight.BOOSTED;
        return empowered ? Flight.CRUISE_EMPOWERED : Flight.CRUISE;
    }

    /** Speed as a share of the cruise speed: 1 at cruise, about 2 boosted. */
    public static float speedFactor(Player p, float partial) {
        double cruise = SuitFlightClient.flying(p) ? SuitFlight.cruise(p) : Flight.CRUISE;
        return (float) (velocityOf(p).length() / Math.max(0.05, cruise));
    }

    /** The heading of a flier: a suit flier's body yaw, else its horizontal velocity when it moves, else its look. */
    public static float flightYaw(Entity e) {
        if (e instanceof Player p && SuitFlightClient.flying(p)) {
            return suitBody(p, Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false))[1];
        }
        Vec3 v = e instanceof Player p ? velocityOf(p) : e.getDeltaMovement();
        if (v.horizontalDistanceSqr() < 0.0025) return e.getYRot();
        return (float) (Mth.atan2(-v.x, v.z) * Mth.RAD_TO_DEG);
    }

    /** A suit flier's body targets: {tilt, yaw, bank, lay}. */
    private static float[] suitBody(Player p, float partial) {
        return SuitFlightClient.bodyTargets(p, velocityOf(p), p.getViewYRot(partial), p.getViewXRot(partial),
                SuitFlight.cruise(p));
    }

    /**
     * Lays a flier's body along its flight, into m, and returns false (m untouched) for
     * non-fliers. A suit flier takes the suit's tilt, bank and barrel roll; a weapon flier tips
     * forward about the hips by up to 90 degrees with speed, plus the pitch of its climb or dive.
     * The caller applies the yaw ({@link #flightYaw}) after.
     */
    public static boolean flightPose(Entity e, float partial, Matrix4f m) {
        if (e instanceof Player p && SuitFlightClient.flying(p)) {
            float[] b = suitBody(p, partial);
            lay(e, m, b[1], b[0], b[2] + SuitFlightClient.rollDegrees(p, partial));
            return true;
        }
        if (!flying(e)) return false;
        Vec3 v = e instanceof Player p ? velocityOf(p) : e.getDeltaMovement();
        float speed = (float) Mth.clamp(v.length() / Flight.CRUISE, 0.0, 1.0);
        float climb = (float) (Mth.atan2(v.y, Math.sqrt(v.horizontalDistanceSqr())) * Mth.RAD_TO_DEG);
        lay(e, m, flightYaw(e), Mth.clamp(speed * (90f - climb), 0f, 180f), 0f);
        return true;
    }

    /**
     * Tips the body about the hips: turned into the heading, tipped forward by tilt and banked,
     * then turned back, so the yaw applied after still holds.
     */
    private static void lay(Entity e, Matrix4f m, float heading, float tilt, float bank) {
        float yaw = (180f - heading) * Mth.DEG_TO_RAD;
        float hips = 0.9f * e.getBbHeight() / 1.8f;
        m.translate(0f, hips, 0f)
                .rotateY(yaw).rotateX(-tilt * Mth.DEG_TO_RAD).rotateZ(bank * Mth.DEG_TO_RAD).rotateY(-yaw)
                .translate(0f, -hips, 0f);
    }

    /** Entity ids whose render pose was pushed for their flight, popped after their draw. */
    private static final java.util.Set<Integer> POSED = new java.util.HashSet<>();

    /** Lays the flier's drawn figure along its flight, as {@link #flightPose} does for its cape. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPre(RenderLivingEvent.Pre<?, ?> event) {
        LivingEntity e = event.getEntity();
        Matrix4f m = new Matrix4f();
        if (!flightPose(e, event.getPartialTick(), m)) return;
        event.getPoseStack().pushPose();
        event.getPoseStack().mulPose(m);
        POSED.add(e.getId());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPost(RenderLivingEvent.Post<?, ?> event) {
        if (POSED.remove(event.getEntity().getId())) event.getPoseStack().popPose();
    }

    /** Fliers hold the weapon arm up ahead and let the legs trail. */
    public static void animate(HumanoidModel<?> model, LivingEntity entity, float ageInTicks) {
        if (!flying(entity) || SuitFlightClient.flying(entity)) return;
        float k = entity instanceof Player p ? Mth.clamp(speedFactor(p, 0f), 0f, 1f) : 1f;
        boolean right = entity.getMainArm() == HumanoidArm.RIGHT;
        var arm = right ? model.rightArm : model.leftArm;
        var other = right ? model.leftArm : model.rightArm;
        arm.xRot = Mth.lerp(k, arm.xRot, -Mth.PI);
        arm.zRot = 0f;
        other.xRot = Mth.lerp(k, other.xRot, 0.2f);
        other.zRot = (right ? 1f : -1f) * 0.15f * k;
        // A slow sway so the legs do not hang stiff.
        float sway = Mth.sin(ageInTicks * 0.15f) * 0.08f;
        model.rightLeg.xRot = Mth.lerp(k, model.rightLeg.xRot, 0.1f + sway);
        model.leftLeg.xRot = Mth.lerp(k, model.leftLeg.xRot, 0.1f - sway);
        // Laid flat, the head looks up along the flight.
        model.head.xRot = Mth.lerp(k, model.head.xRot, -1.2f);
    }

    /** How strongly the weapon arm points the weapon ahead, 0..1: fully while flying. */
    public static float weaponAim(LivingEntity entity, HumanoidArm arm) {
        if (!flying(entity) || arm != entity.getMainArm()) return 0f;
        return entity instanceof Player p ? Mth.clamp(speedFactor(p, 0f), 0f, 1f) : 1f;
    }

    /** The held weapon's spin in degrees over the first SPIN_TICKS of a flight, else NaN. */
    public static float spinAngle(LivingEntity entity, float partial) {
        Integer at = TAKEOFF.get(entity.getId());
        if (at == null || !flying(entity)) return Float.NaN;
        float t = tick - at + partial;
        if (t >= Flight.SPIN_TICKS) return Float.NaN;
        // Spins up and winds down: 720 degrees in all.
        float k = t / Flight.SPIN_TICKS;
        return 720f * k * k * (3f - 2f * k) % 360f;
    }

    /** Whether the local player flies, by weapon or by suit. */
    private static boolean localFlier(LocalPlayer p) {
        return p != null && (flying(p) || SuitFlightClient.flying(p));
    }

    /** How far the chase camera sits behind a local flier; 0 when not flying. */
    public static float cameraDistance(float partial) {
        LocalPlayer p = Minecraft.getInstance().player;
        if (!localFlier(p)) return 0f;
        return 4.0f + 2.5f * Mth.clamp(speedFactor(p, partial), 0f, 2f);
    }

    /** How far the chase camera is raised above the eye. */
    public static float cameraRaise() {
        return localFlier(Minecraft.getInstance().player) ? 0.6f : 0f;
    }

    /** The eased chase direction, and when it was last eased. */
    private static Vec3 chase;
    private static long chaseAt;

    /**
     * The direction the chase camera trails along: the view bent a little towards the flight,
     * eased on real time at the suit's follow rate (a little slower for weapon flight).
     */
    public static Vec3 chaseDir(Vec3 view) {
        Vec3 want = velocity.lengthSqr() < 0.01 ? view.normalize()
                : view.normalize().scale(0.7).add(velocity.normalize().scale(0.3)).normalize();
        long now = System.nanoTime();
        // The step is capped at 0.1 s, so a pause cannot make one frame jump.
        float dt = Math.min(0.1f, (now - chaseAt) / 1.0E9f);
        chaseAt = now;
        LocalPlayer p = Minecraft.getInstance().player;
        float rate = p != null && SuitFlightClient.flying(p) ? SuitFlightClient.chaseRate() : 6f;
        chase = chase == null ? want : chase.lerp(want, Math.min(1f, dt * rate)).normalize();
        return chase;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        tick++;
        if (boomAge < 1000) boomAge++;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            TAKEOFF.clear();
            return;
        }
        for (Player pl : mc.level.players()) {
            if (flying(pl)) TAKEOFF.putIfAbsent(pl.getId(), tick);
            else TAKEOFF.remove(pl.getId());
        }
        // The chase camera starts afresh on the next flight.
        if (!localFlier(mc.player)) chase = null;
    }

    /** Steers the local player before its own movement runs this tick. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        if (!(event.getEntity() instanceof LocalPlayer p) || p != mc.player) return;
        SuitFlightClient.diveTick(p);
        // The suit steers on its own; it shares the predicted velocity.
        if (SuitFlightClient.move(p)) return;
        if (!flying(p)) {
            wasFlying = false;
            if (sentBoost) {
                sentBoost = false;
                PacketDistributor.sendToServer(new FlightInputPayload(false));
            }
            velocity = p.getDeltaMovement();
            return;
        }
        if (!wasFlying) {
            wasFlying = true;
            BoostHeading.reset();
            FlightSound.start(p);
        }
        // The dive's sneak press, as the suit's step reads it; a dive drives the velocity on its own.
        NoseDiveClient.input(p);
        if (NoseDiveClient.diving(p)) {
            velocity = NoseDiveClient.step(p, velocity);
            p.setDeltaMovement(velocity);
            // The boost is released while diving, as the suit's is, so the sprint key asks again after it.
            if (sentBoost) {
                sentBoost = false;
                PacketDistributor.sendToServer(new FlightInputPayload(false));
            }
            return;
        }
        move(p, mc);
    }

    /** Weapon flight: eases towards the look at cruise speed, sprint boosting, keys steering. */
    private static void move(LocalPlayer p, Minecraft mc) {
        boolean boost = mc.screen == null && mc.options.keySprint.isDown();
        if (boost != sentBoost) {
            sentBoost = boost;
            if (boost) boomAge = 0;
            PacketDistributor.sendToServer(new FlightInputPayload(boost));
        }
        FlightKeys.update();
        int in = localInput();
        Vec3 look = p.getLookAngle();
        Vec3 side = new Vec3(-look.z, 0, look.x).normalize();
        Vec3 want = Vec3.ZERO;
        if ((in & 1) != 0 || boosting(p)) want = want.add(look);
        if ((in & 2) != 0) want = want.subtract(look.scale(0.5));
        if ((in & 4) != 0) want = want.subtract(side.scale(0.6));
        if ((in & 8) != 0) want = want.add(side.scale(0.6));
        if ((in & 16) != 0) want = want.add(0, 0.6, 0);
        if ((in & 32) != 0) want = want.add(0, -0.6, 0);
        if (want.lengthSqr() > 1.0E-4) want = want.normalize().scale(cruise(p));
        BoostHeading.step(boosting(p), false);
        // Eases a fifth of the way to the wanted velocity each tick; with no keys it slows to a
        // hover.
        velocity = velocity.lerp(want, 0.2);
        p.setDeltaMovement(velocity);
        p.resetFallDistance();
    }
}
