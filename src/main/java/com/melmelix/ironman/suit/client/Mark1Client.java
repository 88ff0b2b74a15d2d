package com.melmelix.ironman.suit.client;

import com.melmelix.client.ClientFx;
import com.melmelix.client.LowPerf;
import com.melmelix.ironman.fab.SuitRuntime;
import com.melmelix.ironman.suit.Mark1Abilities;
import com.melmelix.ironman.suit.Mark1Armor;
import com.melmelix.ironman.suit.MarkSuit;
import com.melmelix.registry.ModSounds;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Client-side Mark I effects: the hover holds the local player just above the ground with a
 * capped climb and drift, plus thruster and flame particles, suit footsteps and the hover and
 * flame poses.
 */
@EventBusSubscriber(
        modid = "melmelix",
        value = Dist.CLIENT
)
public final class Mark1Client {
    /**
     * Vertical speed chosen last hover tick for the local player; NaN means hover was not running,
     * so the next hover tick starts from the player's real vertical speed instead of a stale
     * value.
     */
    private static double lastClimb = Double.NaN;

    /**
     * Per entity id, two smoothed pose weights in 0..1: index 0 for hover and index 1 for flame.
     */
    private static final Map<Integer, float[]> BLEND = new HashMap<>();
    /**
     * Per entity id, the nanoTime of the last update for each blend index, so each weight advances
     * by its own elapsed time.
     */
    private static final Map<Integer, long[]> BLEND_TIME = new HashMap<>();

    private Mark1Client() {}

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Pre event) {
        Player player = event.getEntity();
        // Only the client's own player is steered; every other player is skipped.
        if (!player.level().isClientSide() || player != Minecraft.getInstance().player) {
            return;
        }
        // 67108864 is the hover effect flag.
        if (!ClientFx.has(player, 67108864) || player.isPassenger() || player.isSpectator()
                || player.getAbilities().flying && player.isCreative()) {
            // Clearing lastClimb here makes the next hover begin from the player's actual
            // velocity.
            lastClimb = Double.NaN;
            return;
        }
        // Non-creative flight is switched off and synced, so the hover alone sets the motion.
        if (player.getAbilities().flying) {
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
        }
        // Scans at most 12 blocks down; a result of 12 means no ground was found within range.
        double above = heightAboveGround(player.level(), player.position(), 12);
        // The hold height bobs between 1.15 and 1.85 blocks, with a period of 2π/0.16, or about 39
        // ticks.
        double hold = 1.5 + Mth.sin(player.tickCount * 0.16F) * 0.35;
        // Sneaking sets the target to 0, so the player sinks to the ground.
        double target = player.isShiftKeyDown() ? 0.0 : hold;
        RandomSource random = player.getRandom();
        // A proportional step: at 3.0 above with a target of 1.5, (1.5-3.0)*0.22 = -0.33, clamped
        // to -0.12; at 0.5 above it is 0.22, clamped to 0.14; then up to ±0.015 of jitter.
        double want = Mth.clamp((target - above) * 0.22, -0.12, 0.14) + (random.nextDouble() - 0.5) * 0.03;
        Vec3 v = player.getDeltaMovement();
        double from = Double.isNaN(lastClimb) ? v.y : lastClimb;
        // Moves a quarter of the way each tick, so going from 0.0 toward 0.14 gives 0.035 on the
        // first tick.
        double climb = Mth.lerp(0.25, from, want);
        lastClimb = climb;
        double hx = v.x;
        double hz = v.z;
        double drift = Math.sqrt(hx * hx + hz * hz);
        double cap = 0.12;
        // Scales horizontal speed down to 0.12 and keeps its direction: (0.3, 0.4) has a drift of
        // 0.5 and becomes (0.072, 0.096).
        if (drift > cap) {
            hx *= cap / drift;
            hz *= cap / drift;
        }
        player.setDeltaMovement(hx, climb, hz);
        // Cleared on every hover tick, so no fall damage builds up while hovering.
        player.resetFallDistance();
    }

    /**
     * Walks down from the block holding the feet through max+1 blocks and stops at the first one
     * with a collision shape or any fluid. It returns the feet's height above the higher of that
     * shape's top and the fluid surface, e.g. feet at 65.3 over a full block at 64 gives 65.3-65.0
     * = 0.3.
     */
    static double heightAboveGround(Level level, Vec3 feet, int max) {
        BlockPos.MutableBlockPos at = BlockPos.containing(feet).mutable();
        for (int i = 0; i <= max; i++) {
            if (!level.getBlockState(at).getCollisionShape(level, at).isEmpty() || !level.getFluidState(at).isEmpty()) {
                // The clamp to 0 makes a fluid-only block with no collision shape start from its
                // base y.
                double top = at.getY() + Math.max(0.0, level.getBlockState(at).getCollisionShape(level, at).max(Direction.Axis.Y));
                if (!level.getFluidState(at).isEmpty()) {
                    top = Math.max(top, at.getY() + level.getFluidState(at).getHeight(level, at));
                }
                // Clamped so that feet sunk into a block or fluid read as standing on it.
                return Math.max(0.0, feet.y - top);
            }
            at.move(0, -1, 0);
        }
        return max;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing runs without a level or while the game is paused.
        if (mc.level == null || mc.isPaused()) {
            return;
        }
        for (Player player : mc.level.players()) {
            // Invisible players other than the local one show no effects; the local player always
            // does.
            if (player.isInvisible() && player != mc.player) {
                continue;
            }
            // 67108864 = hover flag, 134217728 = flame flag.
            if (ClientFx.has(player, 67108864)) {
                thrusters(mc.level, player);
                // Wrist jets show only while the flame isn't firing, so the hands never carry
                // both.
                if (!ClientFx.has(player, 134217728)) {
                    wristThrusters(mc.level, player, 1);
                    wristThrusters(mc.level, player, -1);
                }
            }
            if (ClientFx.has(player, 134217728)) {
                flames(mc.level, player, 1);
                flames(mc.level, player, -1);
            }
            steps(mc, player);
        }
        // Entries for ids no longer in the level are dropped; BLEND_TIME keeps only ids that still
        // have a blend.
        if (mc.level.getGameTime() % 200L == 0L) {
            BLEND.keySet().removeIf(id -> mc.level.getEntity(id) == null);
            BLEND_TIME.keySet().retainAll(BLEND.keySet());
            STRIDE.keySet().removeIf(id -> mc.level.getEntity(id) == null);
        }
    }

    /** Dual leg thrusters: a downward jet of flame from each boot exhaust. */
    private static void thrusters(Level level, Player player) {
        RandomSource random = player.getRandom();
        // Each exhaust sits 0.13 blocks to one side, perpendicular to the body yaw, and side -1
        // and 1 give the two boots.
        float yaw = player.yBodyRot * Mth.DEG_TO_RAD;
        double rx = -Mth.cos(yaw) * 0.13;
        double rz = -Mth.sin(yaw) * 0.13;
        for (int side = -1; side <= 1; side += 2) {
            double x = player.getX() + rx * side;
            double y = player.getY() + 0.05;
            double z = player.getZ() + rz * side;
            for (int i = 0; i < LowPerf.particles(2); i++) {
                level.addParticle(ParticleTypes.FLAME, x + (random.nextDouble() - 0.5) * 0.08, y,
                        z + (random.nextDouble() - 0.5) * 0.08, (random.nextDouble() - 0.5) * 0.03,
                        -0.12 - random.nextDouble() * 0.08, (random.nextDouble() - 0.5) * 0.03);
            }
            // Smoke appears on 1 in 2 ticks per boot, or 1 in 6 when LowPerf.on(), and a quarter
            // of those puffs are large smoke.
            if (random.nextInt(LowPerf.on() ? 6 : 2) == 0) {
                level.addParticle(random.nextInt(4) == 0 ? ParticleTypes.LARGE_SMOKE : ParticleTypes.SMOKE,
                        x, y - 0.1, z, (random.nextDouble() - 0.5) * 0.04, -0.06, (random.nextDouble() - 0.5) * 0.04);
            }
        }
    }

    /** The wrist jets: downward flame puffs at each hand. */
    private static void wristThrusters(Level level, Player player, int side) {
        RandomSource random = player.getRandom();
        float yaw = player.yBodyRot * Mth.DEG_TO_RAD;
        double scale = player.getScale();
        // Both offsets grow with getScale, so a resized player keeps the jets at the same body
        // points.
        double out = 0.5 * scale * side;
        double x = player.getX() - Mth.cos(yaw) * out;
        double z = player.getZ() - Mth.sin(yaw) * out;
        double y = player.getY() + 0.74 * scale;
        // Underwater the jet is only bubbles.
        if (level.getFluidState(BlockPos.containing(x, y, z)).is(FluidTags.WATER)) {
            level.addParticle(ParticleTypes.BUBBLE, x, y, z, 0.0, -0.1, 0.0);
            return;
        }
        for (int i = 0; i < LowPerf.particles(3); i++) {
            level.addParticle(ParticleTypes.FLAME, x + (random.nextDouble() - 0.5) * 0.06, y,
                    z + (random.nextDouble() - 0.5) * 0.06, (random.nextDouble() - 0.5) * 0.04,
                    -0.30 - random.nextDouble() * 0.12, (random.nextDouble() - 0.5) * 0.04);
        }
        // Smoke appears 0.6 below the jet on 1 in 4 ticks, or 1 in 10 when LowPerf.on().
        if (random.nextInt(LowPerf.on() ? 10 : 4) == 0) {
            level.addParticle(ParticleTypes.SMOKE, x, y - 0.6, z, 0.0, -0.03, 0.0);
        }
        // The lava spark appears only outside low-performance mode, on 1 in 14 ticks.
        if (!LowPerf.on() && random.nextInt(14) == 0) {
            // A soft ember pop so the jets read hot.
            level.addParticle(ParticleTypes.LAVA, x, y, z, 0.0, 0.0, 0.0);
        }
    }

    /** The flame hand: a forward jet of flame, or bubbles when fired underwater. */
    private static void flames(Level level, Player player, int side) {
        RandomSource random = player.getRandom();
        // The jet starts at this side's wrist point and heads along the vector from
        // Mark1Abilities.stream, scaled per particle.
        Vec3 from = Mark1Abilities.wrist(player, 1.0F, side);
        Vec3 look = Mark1Abilities.stream(player, from, 1.0F);
        // Only the block at the jet's origin decides whether it fires underwater.
        boolean wet = level.getFluidState(BlockPos.containing(from)).is(FluidTags.WATER);
        int n = LowPerf.particles(wet ? 2 : 6);
        for (int i = 0; i < n; i++) {
            // Underwater bubbles move at 0.20 and dry flames at 0.55 to 0.75, with each axis
            // jittered by up to ±0.09.
            double speed = wet ? 0.20 : 0.55 + random.nextDouble() * 0.20;
            double spread = 0.09;
            Vec3 v = look.scale(speed).add((random.nextDouble() - 0.5) * spread * 2,
                    (random.nextDouble() - 0.5) * spread * 2, (random.nextDouble() - 0.5) * spread * 2);
            level.addParticle(wet ? ParticleTypes.BUBBLE : ParticleTypes.FLAME, from.x, from.y, from.z,
                    v.x, v.y, v.z);
        }
        if (!wet && random.nextInt(LowPerf.on() ? 10 : 4) == 0) {
            // Smoke puffs appear 3.5 to 5.5 look-lengths ahead, drifting along the aim.
            Vec3 end = from.add(look.scale(3.5 + random.nextDouble() * 2.0));
            level.addParticle(ParticleTypes.SMOKE, end.x, end.y, end.z, look.x * 0.05, 0.03, look.z * 0.05);
        }
        if (!wet && !LowPerf.on() && random.nextInt(10) == 0) {
            // Occasional ember kick-off so the flame reads hot.
            level.addParticle(ParticleTypes.LAVA, from.x, from.y, from.z, 0.0, 0.0, 0.0);
        }
    }

    // ==== Footsteps ==========================================================

    private static final Map<Integer, double[]> STRIDE = new HashMap<>();

    /** The wearer's suited kind: 1 for a full Mark I set, 2 for any other suit, 0 unsuited. */
    private static int suited(Player player) {
        if (Mark1Armor.fullSet(player)) {
            return 1;
        }
        if (SuitRuntime.worn(player).isPresent()) {
            return 2;
        }
        for (MarkSuit suit : MarkSuit.values()) {
            if (suit.fullSet(player)) {
                return 2;
            }
        }
        return 0;
    }

    /** A subtle heavy step while suited up and walking on the ground (client-only). */
    private static void steps(Minecraft mc, Player player) {
        // Spectators count as unsuited, and the unsuited lose their stride entry, so suiting up
        // again starts counting from zero.
        int suit = player.isSpectator() ? 0 : suited(player);
        if (suit == 0) {
            STRIDE.remove(player.getId());
            return;
        }
        // stride[0] = distance accumulated, stride[1] = last whole step that played a sound.
        double[] stride = STRIDE.computeIfAbsent(player.getId(), id -> new double[]{0, 0});
        double dx = player.getX() - player.xo;
        double dz = player.getZ() - player.zo;
        double moved = Math.sqrt(dx * dx + dz * dz);
        // While no step is counted, stride[1] tracks the current whole step, so the next sound is
        // still a full step away.
        if (!player.onGround() || player.isShiftKeyDown() || player.isInWater() || player.isPassenger()) {
            stride[1] = Math.floor(stride[0]);
            return;
        }
        // A jump of over one block in one tick, such as a teleport, isn't counted as walking.
        if (moved > 1.0) {
            stride[1] = Math.floor(stride[0]);
            return;
        }
        // Each 1/0.6 ≈ 1.67 blocks walked adds one whole unit, and a sound plays when the floor
        // passes stride[1]; at 0.2 blocks per tick that is one step about every 8.3 ticks.
        stride[0] += moved * 0.6;
        if (Math.floor(stride[0]) <= stride[1]) {
            return;
        }
        stride[1] = Math.floor(stride[0]);
        RandomSource random = player.getRandom();
        // Pitch varies by up to ±0.06 around the base.
        float wobble = (random.nextFloat() - 0.5F) * 0.12F;
        // A crude (Mark I) suit thuds louder and lower; any other suit sounds quieter and higher.
        boolean crude = suit == 1;
        mc.level.playLocalSound(player.getX(), player.getY(), player.getZ(), ModSounds.SUIT_WALK.get(),
                SoundSource.PLAYERS, crude ? 0.5F : 0.38F, (crude ? 0.85F : 1.0F) + wobble, false);
    }

    // ==== Pose blend =========================================================

    /** State 0 = hover blend, state 1 = flame blend. */
    private static float blend(LivingEntity entity, int which, int flag) {
        // Eases the weight toward 1 if the flag is set, else 0, closing 8×dt of the gap per call.
        // dt is the seconds since this index last updated, capped at 0.1, so a stall moves at most
        // 80% of the way. At 60 fps dt ≈ 0.0167, which closes about 13% of the gap. Within 0.002
        // the weight snaps to its target.
        float[] blend = BLEND.computeIfAbsent(entity.getId(), id -> new float[2]);
        // The first call sets both times to now, so a new entity starts at weight 0 with dt near
        // 0.
        long[] times = BLEND_TIME.computeIfAbsent(entity.getId(), id -> new long[]{System.nanoTime(), System.nanoTime()});
        long now = System.nanoTime();
        float dt = Math.min(0.1F, (now - times[which]) / 1.0E9F);
        times[which] = now;
        float target = ClientFx.has(entity, flag) ? 1.0F : 0.0F;
        blend[which] += (target - blend[which]) * Math.min(1.0F, dt * 8.0F);
        if (Math.abs(target - blend[which]) < 0.002F) {
            blend[which] = target;
        }
        return blend[which];
    }

    /**
     * Blend the hover and flame poses over the angles already placed on the model, weighted by
     * the smoothed {@link #blend} values.
     */
    public static void animate(HumanoidModel<?> model, LivingEntity entity, float ageInTicks) {
        // Non-player entities keep the model's angles untouched.
        if (!(entity instanceof Player)) {
            return;
        }
        // Hovering: legs hang with a slight sway, arms held out to the sides.
        float hover = blend(entity, 0, 67108864);
        // Weights at or below 0.001 leave the limbs as they are.
        if (hover > 0.001F) {
            float sway = Mth.sin(ageInTicks * 0.3F) * 0.05F;
            set(model.rightLeg, hover, 0.08F + sway, 0.0F, 0.04F);
            set(model.leftLeg, hover, 0.08F - sway, 0.0F, -0.04F);
            set(model.rightArm, hover, 0.1F, 0.0F, 0.32F + sway);
            set(model.leftArm, hover, 0.1F, 0.0F, -0.32F - sway);
        }
        // Flame stance: both arms raised along the head's aim, with a tiny shake.
        float flame = blend(entity, 1, 134217728);
        if (flame > 0.001F) {
            // Flame runs after hover, so its arm angles win in proportion to the flame weight;
            // subtracting HALF_PI from the head's pitch swings the hanging arms forward along the
            // aim, and the two arms sit 0.1 either side of the head's yaw.
            float shake = Mth.sin(ageInTicks * 2.1F) * 0.015F;
            set(model.rightArm, flame, model.head.xRot - Mth.HALF_PI + shake, model.head.yRot - 0.1F, 0.0F);
            set(model.leftArm, flame, model.head.xRot - Mth.HALF_PI - shake, model.head.yRot + 0.1F, 0.0F);
        }
    }

    private static void set(ModelPart part, float k, float x, float y, float z) {
        // k of 0 keeps the current angle and 1 replaces it: xRot 0.4 toward 0.1 at k 0.5 gives
        // 0.25.
        part.xRot = Mth.lerp(k, part.xRot, x);
        part.yRot = Mth.lerp(k, part.yRot, y);
        part.zRot = Mth.lerp(k, part.zRot, z);
    }
}
