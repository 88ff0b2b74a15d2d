package com.melmelix.power;

import com.melmelix.ability.stone.time.RestoreLog;
import com.melmelix.earth10005.DoomEntity;
import com.melmelix.network.GroundSplitPayload;
import com.melmelix.world.StoryProtection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 Splits the ground along the caster's facing: a crackling warning rolls down the line, then the
 wedge opens column by column. Living entities the opening front reaches are damaged and pulled
 down toward the centre line; in destructive worlds some column tops are thrown as falling debris,
 otherwise the struck are slowed. The caster takes no fall damage while standing over the split.

 <p>Damage is scaled by Offense.
 */
@EventBusSubscriber(modid = "melmelix")
public final class GroundSplit {

    /* Cooldown multiplier for this ability. */
    public static final int COOLDOWN_FACTOR = 2;

    /**
     * Base harm before the caster's Offense scale is applied; each entity takes it at most once
     * per split.
     */
    private static final float DAMAGE = 24f;
    /** Moving-debris cap, and how long a thrown block lives before being dropped. */
    private static final int MAX_DEBRIS = 48;
    /**
     * Ticks a thrown block may stay aloft before being discarded; debris() adds up to 29 more at
     * random.
     */
    private static final int DEBRIS_LIFE = 80;
    /** Radius around the split's midpoint that receives the client payload. */
    private static final double SEND_RANGE = 160.0;
    /** Ticks of tidying after the split completes, before the registry entry retires. */
    private static final int AFTER = 120;

    /**
     * One running split. The column arrays are parallel and all sized n by open(); cols is packed
     * four ints per column.
     */
    private static final class Split {
        final ResourceKey<Level> dimension;
        final ServerPlayer player;
        final SplitShape shape;
        final int ref;
        final boolean destructive;
        /** Offense-scaled harm for the wedge, settled once at cast. */
        final float scale;
        final Set<UUID> hit = new HashSet<>();
        /** Columns as (x, z, topY, bottomY), ordered by release tick. */
        int[] cols = new int[0];
        /**
         * Release tick of each column, counted from the wedge opening; sorted ascending, which
         * lets splitTick walk them with a single cursor.
         */
        int[] release = new int[0];
        /**
         * Block state id of the ground block at each column, used for the opening effects and as
         * the debris block.
         */
        int[] topState = new int[0];
        int[] groundY = new int[0];
        /** Whether each column's top is thrown as debris; fixed at open. Destructive splits only. */
        boolean[] debris = new boolean[0];
        /** Next column to open, as release ticks are non-decreasing. */
        int next;
        /** Thrown blocks still aloft, each with its eviction tick. */
        final List<FallingBlockEntity> falling = new ArrayList<>();
        /**
         * Eviction ticks in step with falling; both lists must always be added to and removed from
         * at the same index.
         */
        final List<Integer> fallingUntil = new ArrayList<>();
        int age;
        /** Ticks since the wedge opened. */
        int splitAge() {
            // Age 44 is the tick open() runs, so this is 0 on that tick and negative during the
            // crack warning.
            return age - 44;
        }
        /** World position at the given down-line distance and height. */
        Vec3 at(double t, double y) {
            return new Vec3(shape.ox + shape.dx * t, y, shape.oz + shape.dz * t);
        }
        Split(ServerPlayer player, SplitShape shape, int ref, boolean destructive) {
            this.dimension = player.serverLevel().dimension();
            this.player = player;
            this.shape = shape;
            this.ref = ref;
            this.destructive = destructive;
            this.scale = Stones.offenseScale(player);
        }
    }

    /**
     * Only touched from server tick and server stopping handlers, so plain list access is not
     * contended.
     */
    private static final List<Split> ACTIVE = new ArrayList<>();

    private GroundSplit() {
    }

    /** Starts a split downline of the caster's facing; false when no ground is underfoot to split. */
    public static boolean start(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 look = player.getLookAngle();
        Vec3 dir = new Vec3(look.x, 0.0, look.z);
        if (dir.lengthSqr() < 0.001) {
            // Looking straight up or down leaves no horizontal look component, so the facing falls
            // back to yaw.
            float yaw = player.getYRot() * Mth.DEG_TO_RAD;
            dir = new Vec3(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
        }
        dir = dir.normalize();
        /* Ground is sampled just ahead of the caster and must lie within six blocks of their footing. */
        int ref = Mth.floor(player.getY() + 0.01D) - 1;
        Vec3 first = player.position().add(dir.scale(2.5));
        BlockPos firstPos = BlockPos.containing(first.x, ref, first.z);
        // Unloaded ground is treated the same as no ground and ends the cast.
        int g = level.isLoaded(firstPos)
                ? SplitShape.ground(level, firstPos.getX(), firstPos.getZ(), ref) : Integer.MIN_VALUE;
        if (g == Integer.MIN_VALUE || Math.abs(g - ref) > 6) {
            player.displayClientMessage(Component.translatable("message.melmelix.upheaval.no_ground"), true);
            return false;
        }
        /* A Doom in the path makes the split fizzle out short of it. */
        DoomEntity doom = DoomEntity.inPath(level, player.position(), dir, 110.0, 32.0);
        if (doom != null) {
            // Stop 2.5 short of the Doom, but never less than 2 blocks out.
            double reach = Math.max(2.0, doom.position().subtract(player.position()).multiply(1, 0, 1).length() - 2.5);
            DoomEntity.fizzle(level, first.with(Direction.Axis.Y, ref + 1.0),
                    player.position().add(dir.scale(reach)).with(Direction.Axis.Y, ref + 1.0),
                    (int) Math.max(6, reach / 1.2));
            PowerBlast.fx(level, first.with(Direction.Axis.Y, ref + 1.0), 2.0f, 0.3f, true);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.WARDEN_DIG, SoundSource.PLAYERS, 4.0f, 0.5f);
            // Still true: the cast counts as used even though nothing splits.
            return true;
        }
        long seed = level.getRandom().nextLong();
        boolean destructive = ModRules.destructive(level);
        Split s = new Split(player, new SplitShape(player.getX(), player.getZ(), dir.x, dir.z, seed), ref,
                destructive);
        ACTIVE.add(s);

        Vec3 mid = s.at(55.0, ref + 1.0);
        // The payload carries the seed, so clients can build the same shape as the server.
        PacketDistributor.sendToPlayersNear(level, null, mid.x, mid.y, mid.z, SEND_RANGE,
                new GroundSplitPayload(player.getX(), ref, player.getZ(),
                        (float) dir.x, (float) dir.z, seed, destructive));
        PowerBlast.fx(level, s.at(2, ref + 1.0), 2.0f, 0.3f, true);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.WARDEN_DIG, SoundSource.PLAYERS, 4.0f, 0.5f);
        level.playSound(null, mid.x, mid.y, mid.z,
                SoundEvents.WARDEN_DIG, SoundSource.PLAYERS, 5.0f, 0.45f);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.WARDEN_EMERGE, SoundSource.PLAYERS, 2.0f, 0.6f);
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        // Returning true retires the split; a level that no longer exists drops it at once.
        ACTIVE.removeIf(s -> {
            ServerLevel level = server.getLevel(s.dimension);
            if (level == null) {
                return true;
            }
            s.age++;
            if (s.age < 44) {
                crackTick(level, s);
            } else if (s.age == 44) {
                open(level, s);
            } else {
                splitTick(level, s);
            }
            tendDebris(level, s);
            spareBearer(s);
            // Retired only once the tidy period is over and no debris is still aloft, so no thrown
            // block is left untracked.
            return s.splitAge() > SplitShape.SPLIT_TICKS + AFTER && s.falling.isEmpty();
        });
    }

    /** The tremor front rolling down-line before anything has opened. */
    private static void crackTick(ServerLevel level, Split s) {
        RandomSource random = level.getRandom();
        // The front reaches its full 108 blocks at tick 29 (28.6 rounded up) and then holds there
        // until the opening at 44.
        double progress = 108.0 * Math.min(1.0, s.age / 28.6);
        Vec3 c = s.at(2 + progress, s.ref + 1.0);
        if (s.age % 4 == 0) {
            level.playSound(null, c.x, c.y, c.z, SoundEvents.DEEPSLATE_BREAK, SoundSource.PLAYERS, 3.0f,
                    0.5f + random.nextFloat() * 0.2f);
            level.playSound(null, c.x, c.y, c.z, SoundEvents.ROOTED_DIRT_BREAK, SoundSource.PLAYERS, 2.5f,
                    0.5f + random.nextFloat() * 0.15f);
        }
        if (s.age % 12 == 6) {
            Vec3 m = s.at(55.0, s.ref + 1.0);
            level.playSound(null, m.x, m.y, m.z, SoundEvents.WARDEN_DIG, SoundSource.PLAYERS, 5.0f,
                    0.4f + random.nextFloat() * 0.1f);
        }
    }

    /** The split itself: collects every column of the wedge with the tick it opens, and picks the debris. */
    private static void open(ServerLevel level, Split s) {
        // bounds() is used as inclusive min x, min z, max x, max z.
        int[] b = s.shape.bounds();
        List<int[]> list = new ArrayList<>();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int minY = level.getMinBuildHeight();
        for (int x = b[0]; x <= b[2]; x++) {
            for (int z = b[1]; z <= b[3]; z++) {
                // Columns outside the wedge or in unloaded chunks are skipped, so n can be 0.
                if (!s.shape.inside(x, z) || !level.isLoaded(p.set(x, s.ref, z))) {
                    continue;
                }
                int g = SplitShape.ground(level, x, z, s.ref);
                if (g == Integer.MIN_VALUE) {
                    // No ground found: the caster's reference row stands in for it.
                    g = s.ref;
                }
                /* The column's top is the highest non-air block up to 20 above the ground. */
                int top = g;
                for (int y = g + 20; y > g; y--) {
                    if (!level.getBlockState(p.set(x, y, z)).isAir()) {
                        top = y;
                        break;
                    }
                }
                int bottom = minY;
                /* Columns farther down the line open later. */
                double t = s.shape.along(x + 0.5, z + 0.5);
                // A column opens one tick per 0.75 blocks past distance 2, the same rate as the
                // front in splitTick. For example t = 17 gives (17 - 2) / 0.75 = 20 ticks.
                int rel = (int) Math.max(0, Math.floor((t - 2.0) / 0.75));
                list.add(new int[]{x, z, top, bottom, rel,
                        Block.getId(level.getBlockState(p.set(x, g, z))), g});
            }
        }
        // The sort must run before the arrays are filled; splitTick's cursor relies on release
        // ticks never going down.
        list.sort((u, v) -> Integer.compare(u[4], v[4]));
        int n = list.size();
        s.cols = new int[n * 4];
        s.release = new int[n];
        s.topState = new int[n];
        s.groundY = new int[n];
        s.debris = new boolean[n];
        /* Debris columns are picked at random, at most MAX_DEBRIS of them. */
        RandomSource random = level.getRandom();
        // Aims for an expected count of about 67 picks, which MAX_DEBRIS caps at 48. For example n
        // = 672 gives a chance of 0.1, so about 67 rolls succeed and the first 48 are kept.
        // Because the cap fills in release order, the far end of a small wedge gets less debris.
        double chance = n == 0 ? 0 : Math.min(1.0, 67.19999999999999 / n);
        int picked = 0;
        for (int i = 0; i < n; i++) {
            int[] c = list.get(i);
            // Only x, z, top and bottom go into the packed cols array.
            System.arraycopy(c, 0, s.cols, i * 4, 4);
            s.release[i] = c[4];
            s.topState[i] = c[5];
            s.groundY[i] = c[6];
            if (s.destructive && picked < MAX_DEBRIS && random.nextDouble() < chance) {
                s.debris[i] = true;
                picked++;
            }
        }
        /* Columns are shredded by their release ticks, on behalf of the caster. */
        if (s.destructive) {
            // Hands over the whole packed column list with the release ticks; this runs once, on
            // the opening tick.
            Shred.as(s.player, () -> Shred.columns(level, s.cols, s.release));
        }

        Vec3 near = s.at(3, s.ref + 1.0);
        Vec3 mid = s.at(55.0, s.ref + 1.0);
        PowerBlast.fx(level, near, 3.5f, 0.8f, true);
        level.playSound(null, mid.x, mid.y, mid.z,
                SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 5.0f, 0.5f);
        level.playSound(null, near.x, near.y, near.z,
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 6.0f, 0.5f);
        level.playSound(null, near.x, near.y, near.z,
                SoundEvents.WARDEN_EMERGE, SoundSource.PLAYERS, 4.0f, 0.5f);
    }

    /** Opens the columns whose tick has come, plays the front's sounds and swallows what it reaches. */
    private static void splitTick(ServerLevel level, Split s) {
        int k = s.splitAge();
        // Two ticks of slack past SPLIT_TICKS, so the last columns are still released.
        if (k > SplitShape.SPLIT_TICKS + 2) {
            return;
        }
        RandomSource random = level.getRandom();

        /* Release every column whose tick has come, with a few effects. */
        int effects = 0;
        while (s.next < s.release.length && s.release[s.next] <= k) {
            int i = s.next++;
            int x = s.cols[i * 4], z = s.cols[i * 4 + 1], top = s.cols[i * 4 + 2];
            BlockState state = Block.stateById(s.topState[i]);
            BlockPos at = new BlockPos(x, top, z);
            /* Debris only where the ground block is the top or has air right above it. */
            if (s.debris[i] && (top == s.groundY[i]
                    || level.getBlockState(new BlockPos(x, s.groundY[i] + 1, z)).isAir())) {
                debris(level, s, new BlockPos(x, s.groundY[i], z), state);
            }
            // At most three block-break events per tick, however many columns open together.
            if (effects < 3 && random.nextInt(5) == 0 && !state.isAir()) {
                level.levelEvent(2001, at, Block.getId(state));
                effects++;
            }
            if (!state.isAir() && random.nextInt(3) == 0) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                        x + 0.5, top + 0.8, z + 0.5, 6, 0.4, 0.3, 0.4, 0.15);
            }
            if (random.nextInt(9) == 0) {
                level.sendParticles(ParticleTypes.LARGE_SMOKE,
                        x + 0.5, top + 1.0, z + 0.5, 2, 0.4, 0.3, 0.4, 0.03);
            }
        }

        // Matches the column release rate: on tick k the front stands where columns with release
        // tick k lie.
        double front = 2.0 + k * 0.75;
        // The front stops being heard and stops striking past 111 blocks.
        if (front <= 111.0) {
            Vec3 c = s.at(front, s.ref + 1.0);
            if (k % 3 == 0) {
                level.playSound(null, c.x, c.y, c.z, SoundEvents.DEEPSLATE_BREAK, SoundSource.PLAYERS, 4.0f,
                        0.45f + random.nextFloat() * 0.2f);
                level.playSound(null, c.x, c.y, c.z, SoundEvents.GRAVEL_BREAK, SoundSource.PLAYERS, 3.0f,
                        0.5f + random.nextFloat() * 0.2f);
            }
            if (k % 6 == 0) {
                level.playSound(null, c.x, c.y, c.z, SoundEvents.GENERIC_EXPLODE.value(),
                        SoundSource.PLAYERS, 4.0f, 0.45f + random.nextFloat() * 0.1f);
                level.playSound(null, c.x, c.y, c.z, SoundEvents.WARDEN_DIG, SoundSource.PLAYERS, 4.0f, 0.4f);
            }
            if (k % 18 == 9) {
                PowerBlast.fx(level, c, 2.5f, 0.5f, false);
            }
            swallow(level, s, front);
        }
    }

    /** Slams every eligible living entity now inside the parted stretch. */
    private static void swallow(ServerLevel level, Split s, double front) {
        // The box only has to cover the entities to query; the along-line and inside tests below
        // decide who is hit.
        double far = 56.4;
        Vec3 c = s.at(front, s.ref);
        AABB box = new AABB(c.x - far, s.ref - 12, c.z - far, c.x + far, s.ref + 24, c.z + far);
        DamageSource source = level.damageSources().playerAttack(s.player);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                candidate -> candidate.isAlive() && !candidate.isSpectator()
                        && !s.hit.contains(candidate.getUUID()) && !PowerBlast.spared(candidate, s.player))) {
            double t = s.shape.along(e.getX(), e.getZ());
            /* Only what the front has just reached; each entity is struck once. */
            if (t > front || t < front - 3 || !s.shape.inside(Mth.floor(e.getX()), Mth.floor(e.getZ()))) {
                continue;
            }
            // Recorded before any damage is done, so an entity that dies or leaves still counts as
            // struck.
            s.hit.add(e.getUUID());
            // Clears hurt immunity so a recent hit from elsewhere does not cancel this one.
            e.invulnerableTime = 0;
            e.hurt(source, DAMAGE * s.scale);
            /* Flying players take the damage but are not pulled down. */
            if (e instanceof Player pl && pl.getAbilities().flying) {
                continue;
            }
            double a = s.shape.across(e.getX(), e.getZ());
            // Pulls toward the centre line, at most 0.25 sideways. For example, 10 blocks off the
            // line gives -0.5, which is clamped to -0.25.
            double in = Mth.clamp(-a * 0.05, -0.25, 0.25);
            /* Pulled toward the centre line and down, lessened by knockback resistance. */
            double resist = Mth.clamp(e.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0.0, 1.0);
            double kk = 1.0 - 0.5 * resist;
            // (-dz, dx) is the across direction, so the sign of in sets which way across the line
            // the push goes.
            e.setDeltaMovement(-s.shape.dz * in * kk, -0.9, s.shape.dx * in * kk);
            // Flags the velocity change so it is sent to the client.
            e.hurtMarked = true;
            /* Non-destructive splits snare the struck instead. */
            if (!s.destructive) {
                e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 3), s.player);
            }
            level.sendParticles(ParticleTypes.EXPLOSION, e.getX(), e.getY() + 0.5, e.getZ(), 1, 0, 0, 0, 0);
        }
    }

    /** Turns one column's ground block into a thrown falling block. */
    private static void debris(ServerLevel level, Split s, BlockPos at, BlockState state) {
        /* Only plain, breakable, unprotected blocks become debris. */
        if (!s.destructive || !level.isLoaded(at) || state.isAir() || state.hasBlockEntity()
                || !state.getFluidState().isEmpty()) {
            return;
        }
        BlockState now = level.getBlockState(at);
        // Gives up if the block there has changed since the split opened, so a different block is
        // never thrown.
        if (!now.isAir() && now != state) {
            return;
        }
        // Negative destroy speed means the block cannot be broken.
        if (state.getDestroySpeed(level, at) < 0 || !StoryProtection.canBreakByEffect(level, at, s.player)) {
            return;
        }
        RandomSource random = level.getRandom();
        // The block is logged before it is turned into a falling entity, so it can be put back
        // later.
        RestoreLog.broken(level, at, state);
        FallingBlockEntity f = FallingBlockEntity.fall(level, at, state);
        // With drops disabled, thrown blocks leave no item when they fail to land.
        f.disableDrop();
        /* Thrown with a gentle rise and a mild pull toward the centre line, so it lands near the gap. */
        double a = s.shape.across(at.getX() + 0.5, at.getZ() + 0.5);
        double in = Mth.clamp(-a * 0.03, -0.2, 0.2);
        f.setDeltaMovement(-s.shape.dz * in + (random.nextDouble() - 0.5) * 0.12,
                0.2 + random.nextDouble() * 0.25, s.shape.dx * in + (random.nextDouble() - 0.5) * 0.12);
        f.hurtMarked = true;
        s.falling.add(f);
        // The deadline is counted in split age, the same clock tendDebris checks.
        s.fallingUntil.add(s.age + DEBRIS_LIFE + random.nextInt(30));
    }

    /** Forgets thrown blocks that are gone and removes those that have run out their time. */
    private static void tendDebris(ServerLevel level, Split s) {
        // Walks backwards so removing an entry does not shift the ones still to be visited.
        for (int i = s.falling.size() - 1; i >= 0; i--) {
            FallingBlockEntity f = s.falling.get(i);
            if (!f.isAlive()) {
                s.falling.remove(i);
                s.fallingUntil.remove(i);
            } else if (s.age >= s.fallingUntil.get(i)) {
                level.levelEvent(2001, f.blockPosition(), Block.getId(f.getBlockState()));
                f.discard();
                s.falling.remove(i);
                s.fallingUntil.remove(i);
            }
        }
    }

    /** On the parted stretch, negate the player's fall. */
    private static void spareBearer(Split s) {
        ServerPlayer p = s.player;
        // Only after the opening tick, and only while the caster is inside the wedge in the same
        // dimension.
        if (!p.isAlive() || p.level().dimension() != s.dimension || s.age < 44
                || !s.shape.inside(Mth.floor(p.getX()), Mth.floor(p.getZ()))) {
            return;
        }
        p.fallDistance = 0.0f;
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Falling blocks are discarded on shutdown so no thrown debris is saved with the world.
        for (Split s : ACTIVE) {
            for (FallingBlockEntity f : s.falling) {
                if (f.isAlive()) {
                    f.discard();
                }
            }
        }
        ACTIVE.clear();
    }
}
