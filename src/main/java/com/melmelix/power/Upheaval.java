package com.melmelix.power;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.ability.stone.reality.mirage.Mirage;
import com.melmelix.ability.stone.time.RestoreLog;
import com.melmelix.bossfight.Cutscenes;
import com.melmelix.earth10005.DoomEntity;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.world.StoryProtection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/**
 * An earthquake that walks along the ground in the direction the wearer is
 * looking.
 *
 * <p>The quake advances one block per tick for at most 18 blocks, following
 * the ground within a step up or a drop down; a gap ends it early. Each mark
 * plans a short row of pillars across the line that rise one block per tick,
 * and anything standing on the mark takes 9 damage and is thrown. Where the
 * quake ends, a final blast hits everything nearby.
 *
 * <p>Under the destructive rule the raised blocks stay; otherwise they are held
 * for 100 ticks after the last pillar has risen, then crumble over 30 ticks.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Upheaval {

    private Upheaval() {
    }

    /**
     * Number of marks one quake lays; the finale point sits START + LENGTH - 1 = 19 blocks ahead
     * of the origin.
     */
    private static final int LENGTH = 18;
    /**
     * Distance from the caster's position to the first mark, so the caster never stands on it.
     */
    private static final double START = 2.0;
    /** Ticks between the quake's advances. */
    private static final int STEP_TICKS = 1;
    /** Ticks after the tallest pillar has risen before anything crumbles. */
    private static final int HOLD_FOR = 20 * STEP_TICKS + 80;
    /**
     * Ticks over which a held relief crumbles; each tick removes its share of the remaining
     * blocks, so all are gone by the last tick.
     */
    private static final int CRUMBLE_OVER = 30;
    /**
     * Half the sideways reach of a mark's hit; the search box adds half a block on each side for
     * entity width.
     */
    private static final double HIT_HALF_WIDTH = 2.0;
    private static final float DAMAGE = 9.0F;
    /**
     * Radius of the finale's direct hit; the shared blast reaches one block further.
     */
    private static final float END_BLAST = 5.0F;
    private static final float END_DAMAGE = 9.0F;

    /** Violet dust — the upheaval's colour. */
    private static final Vector3f VIOLET = new Vector3f(0.7F, 0.2F, 1.0F);

    /**
     * One planned column of the relief: its ground top, the height it rises
     * to, the block it is built of and the tick it starts rising.
     */
    private record Pillar(int x, int z, int top, int height, BlockState cap, int start) {
    }

    /** One cast's quake: lead, relief, stone kept, and ledgers. */
    private static final class Quake {
        final ResourceKey<Level> dimension;
        final ServerPlayer player;
        final Vec3 origin;
        final Vec3 dir;
        /**
         * Horizontal perpendicular to dir (dir rotated a quarter turn); pillars are laid at -1, 0
         * and +1 along it.
         */
        final Vec3 side;
        final boolean permanent;
        final float scale;
        final List<Pillar> pillars = new ArrayList<>();
        /**
         * placed and states are parallel lists: index i holds a raised position and the exact
         * state set there, so crumbling only removes blocks nothing has changed since.
         */
        final List<BlockPos> placed = new ArrayList<>();
        final List<BlockState> states = new ArrayList<>();
        /**
         * Entities already struck by a mark or the finale; keeps any entity from being damaged
         * twice by one quake.
         */
        final Set<UUID> hit = new HashSet<>();

        /** Ref Y for the next advance — the ground top of the last mark. */
        int ref;
        /** Marks laid so far; also the next mark's index. */
        int step;
        /** Age at which the quake stopped advancing, or -1 while it still runs. */
        int endedAt = -1;
        /**
         * Ticks since the quake was started; advanced once per server tick before any other step.
         */
        int age;

        Quake(ServerPlayer player, Vec3 dir, int ref, boolean permanent) {
            this.dimension = player.serverLevel().dimension();
            this.player = player;
            this.origin = new Vec3(player.getX(), player.getY(), player.getZ());
            this.dir = dir;
            this.side = new Vec3(-dir.z, 0, dir.x);
            this.ref = ref;
            this.permanent = permanent;
            // Captured once at cast time, so a change to the caster's offence scale mid-quake has
            // no effect on this quake's damage.
            this.scale = Stones.offenseScale(player);
        }

        /**
         * Height of the tallest planned pillar, 0 when none were planned; used to decide when
         * every pillar has finished rising.
         */
        int tallest() {
            int h = 0;
            for (Pillar p : pillars) {
                h = Math.max(h, p.height());
            }
            return h;
        }
    }

    private static final List<Quake> ACTIVE = new ArrayList<>();

    /** Hooks the UPHEAVAL ability. */
    public static void register() {
        ServerAbilities.register(
                GemAbility.UPHEAVAL,
                new AbilityHandler() {
                    @Override
                    public boolean press(ServerPlayer player) {
                        // With PowerUp.six active the ground is split instead,
                        // at double cooldown.
                        if (PowerUp.six(player)) {
                            // The split path starts its own cooldown here and returns false, so
                            // the regular cooldown is not started as well.
                            if (GroundSplit.start(player)) {
                                ServerAbilities.startCooldown(player,
                                        GemAbility.UPHEAVAL,
                                        GemAbility.UPHEAVAL.cooldownTicks() * 2);
                            }
                            return false;
                        }
                        return Upheaval.start(player);
                    }
                });
    }

    /** Horizontal look direction — the quake runs along the ground. */
    private static Vec3 flatLook(ServerPlayer player) {
        Vec3 look = player.getLookAngle();
        Vec3 dir = new Vec3(look.x, 0, look.z);
        // Looking straight up or down leaves almost no horizontal component; fall back to the body
        // yaw so normalize never works on a zero vector.
        if (dir.lengthSqr() < 0.001) {
            float yaw = player.getYRot() * Mth.DEG_TO_RAD;
            dir = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        }
        return dir.normalize();
    }

    private static boolean start(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 dir = flatLook(player);
        // The small lift keeps a player standing exactly on a block top from flooring into the
        // block below; feet - 1 is the block stood on.
        int feet = Mth.floor(player.getY() + 0.01);
        // The quake must have a first mark to come at: if even the first
        // column is a gap, the ground simply isn't there to break.
        Vec3 first = player.position().add(dir.scale(START));
        if (groundTop(level, Mth.floor(first.x), Mth.floor(first.z), feet - 1)
                == Integer.MIN_VALUE) {
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.upheaval.no_ground"), true);
            return false;
        }
        // The destructive rule is read once here, so toggling it later never changes whether this
        // quake's blocks are kept.
        ACTIVE.add(new Quake(player, dir, feet - 1, ModRules.destructive(level)));

        PowerBlast.fx(level, player.position().add(dir.scale(START)), 2.5F, 0.35F, true);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ROOTED_DIRT_BREAK, SoundSource.PLAYERS, 3.0F, 0.5F);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.WARDEN_EMERGE, SoundSource.PLAYERS, 1.2F, 1.4F);
        level.sendParticles(new DustParticleOptions(VIOLET, 2.0F),
                player.getX(), player.getY() + 0.2, player.getZ(), 20, 0.6, 0.1, 0.6, 0.0);
        return true;
    }

    /**
     * The highest full block from ref+2 down to ref-5 with replaceable space
     * above it, or {@link Integer#MIN_VALUE} if the column has no ground near
     * the run — a gap.
     */
    private static int groundTop(ServerLevel level, int x, int z, int ref) {
        // Searches two above to five below the reference, so a mark can climb a step of up to two
        // and drop up to five blocks.
        for (int y = ref + 2; y >= ref - 5; y--) {
            BlockPos q = new BlockPos(x, y, z);
            if (level.getBlockState(q).isCollisionShapeFullBlock(level, q)
                    && level.getBlockState(q.above()).canBeReplaced()) {
                return y;
            }
        }
        return Integer.MIN_VALUE;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        // Removing returns true; a quake whose dimension is gone is dropped without touching its
        // blocks.
        ACTIVE.removeIf(q -> {
            ServerLevel level = server.getLevel(q.dimension);
            if (level == null) {
                return true;
            }
            q.age++;
            if (q.endedAt < 0 && (q.age % STEP_TICKS) == 0) {
                advance(level, q);
            }
            rise(level, q);
            if (q.endedAt < 0) {
                return false; // still quaking — never crumble under its feet
            }
            // Age at which the tallest pillar has finished rising.
            int settled = q.endedAt + q.tallest() + 1;
            if (q.permanent) {
                return q.age > settled; // rise, then stone — forever
            }
            int crumbleAt = settled + HOLD_FOR;
            if (q.age >= crumbleAt) {
                // Cumulative share due by this tick, capped at the list size: with 60 blocks, tick
                // 1 of the crumble removes 2, tick 15 has removed 30, tick 30 has removed all.
                int due = Math.min(q.placed.size(), (int) Math.ceil(
                        q.placed.size() * (q.age - crumbleAt + 1) / (double) CRUMBLE_OVER));
                int left = q.placed.size() - due;
                // Removes newest first, so a pillar crumbles from its top down.
                while (q.placed.size() > left) {
                    int i = q.placed.size() - 1;
                    crumble(level, q.placed.remove(i), q.states.remove(i));
                }
                return q.placed.isEmpty();
            }
            return false;
        });
    }

    /**
     * One mark of the quake: find the ground at the next stride, plan the
     * pillars across the line, and throw everything standing on the mark.
     * A gap ends the quake with its finale; a ward ends it without one.
     */
    private static void advance(ServerLevel level, Quake q) {
        // The end condition is checked on the tick after the last mark, so a quake that ran its
        // full length ends one tick later than one stopped by a gap or ward.
        if (q.step >= LENGTH || !q.player.isAlive() || q.player.level() != level) {
            q.endedAt = q.age;
            // Only a full-length run that the caster lived through gets the finale here; a dead
            // caster or one who changed dimension ends silently.
            if (q.step >= LENGTH && q.player.isAlive() && q.player.level() == level) {
                finale(level, q, q.origin.add(q.dir.scale(START + LENGTH - 1))
                        .with(Direction.Axis.Y, q.ref + 1.0));
            }
            return;
        }
        double d = START + q.step;
        Vec3 c = q.origin.add(q.dir.scale(d));
        // A ward out front stops the quake dead — no relief, no end hit.
        if (DoomEntity.wards(level, c.with(
                Direction.Axis.Y, q.ref + 1.0), 2.5)) {
            q.endedAt = q.age;
            return;
        }
        // The mark comes at the ground, never in the sky: find the walkable
        // top here within a drop/step of where it last stood. No ground =
        // the quake runs off a ledge or a gap and ends there.
        int cx = Mth.floor(c.x);
        int cz = Mth.floor(c.z);
        int top = groundTop(level, cx, cz, q.ref);
        if (top == Integer.MIN_VALUE) {
            q.endedAt = q.age; // a gap stops the quake where it walks
            finale(level, q, new Vec3(c.x, q.ref + 1.0, c.z));
            return;
        }
        // The next mark searches around this ground top, so the quake follows slopes step by step.
        q.ref = top;
        q.step++;

        RandomSource random = level.getRandom();
        // Pillar heights are random (centre 2-4, sides 1-2), scaled from 75%
        // up to 100% by the sixth mark and never below 1. They are fixed here
        // and rise one block per tick afterwards.
        float grow = 0.75F + 0.25F * Math.min(1.0F, q.step / (float) (LENGTH / 3));
        for (int s = -1; s <= 1; s++) {
            Vec3 at = c.add(q.side.scale(s));
            int x = Mth.floor(at.x);
            int z = Mth.floor(at.z);
            // A side column reads its own ground, never the lead's top. A side
            // column that falls on the lead's cell, or any cell that already
            // has a pillar, is skipped; no ground within reach means no pillar.
            if ((s != 0 && x == cx && z == cz)
                    || q.pillars.stream().anyMatch(p -> p.x() == x && p.z() == z)) {
                continue;
            }
            // Side columns search around the lead's top, not the previous ref, so they stay near
            // the mark's height.
            int t = s == 0 ? top : groundTop(level, x, z, top);
            if (t == Integer.MIN_VALUE) {
                continue;
            }
            int h = Math.max(1, Math.round(
                    (s == 0 ? 2 + random.nextInt(3) : 1 + random.nextInt(2)) * grow));
            BlockPos base = new BlockPos(x, t, z);
            BlockState cap = level.getBlockState(base);
            // Never copy a block entity, an unbreakable block, a fluid or a
            // mirage block into a pillar; coarse dirt stands in.
            if (cap.hasBlockEntity() || cap.getDestroySpeed(level, base) < 0.0F
                    || !cap.getFluidState().isEmpty()
                    || Mirage.isMirageBlock(level, base)) {
                cap = Blocks.COARSE_DIRT.defaultBlockState();
            }
            // start is the current age, so the first block is placed by rise in this same tick.
            q.pillars.add(new Pillar(x, z, t, h, cap, q.age));
        }

        // Launch runs after pillars are planned but before they rise, so struck entities are
        // already moving when lifted.
        launch(level, q, c, top);

        // The mark: torn earth, dust, bursts, the quake's call.
        BlockState soil = level.getBlockState(new BlockPos(cx, top, cz));
        if (soil.isAir()) {
            soil = Blocks.COARSE_DIRT.defaultBlockState();
        }
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, soil),
                c.x, top + 1.2, c.z, 30, 0.9, 0.4, 0.9, 0.2);
        level.sendParticles(new DustParticleOptions(VIOLET, 2.0F),
                c.x, top + 1.5, c.z, 10, 0.8, 0.6, 0.8, 0.0);
        level.sendParticles(ParticleTypes.POOF,
                c.x, top + 1.0, c.z, 4, 0.8, 0.1, 0.8, 0.08);
        // A crack sound every other mark, an explosion every fourth.
        if (q.step % 2 == 1) {
            level.playSound(null, c.x, top + 1, c.z,
                    SoundEvents.ROOTED_DIRT_BREAK, SoundSource.PLAYERS,
                    2.5F, 0.5F + random.nextFloat() * 0.2F);
        }
        if (q.step % 4 == 1) {
            level.playSound(null, c.x, top + 1, c.z,
                    SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS,
                    1.6F, 0.55F + random.nextFloat() * 0.15F);
        }
        // Step 5, 10 and 15 get the extra burst; steps counted from 1 after the increment.
        if (q.step % 5 == 0) {
            PowerBlast.fx(level, new Vec3(c.x, top + 1.0, c.z), 2.0F, 0.3F, true);
        }
    }

    /**
     * Raises every pillar by one block per tick until it reaches its height.
     * Whatever stands in a newly placed block is lifted onto its top, never
     * buried.
     */
    private static void rise(ServerLevel level, Quake q) {
        for (Pillar p : q.pillars) {
            // k is the block index within the pillar, 1 on its start tick; ticks outside 1..height
            // do nothing.
            int k = q.age - p.start() + 1;
            if (k < 1 || k > p.height()) {
                continue;
            }
            BlockPos at = new BlockPos(p.x(), p.top() + k, p.z());
            // A blocked cell is skipped for this tick only; k moves on, so the pillar may have a
            // gap and continue above it.
            if (!level.getBlockState(at).canBeReplaced() || !level.getFluidState(at).isEmpty()
                    // The same story-protection check breaking answers:
                    // a column never climbs into protected ground.
                    || !StoryProtection.canBreakByEffect(level, at, q.player)) {
                continue;
            }
            // The block below, if still as placed, turns to coarse dirt so
            // only the pillar's top shows its cap.
            if (k > 1) {
                BlockPos below = at.below();
                int i = q.placed.indexOf(below);
                // Only replaced while it still matches what was placed, and the stored state is
                // updated so crumble and shutdown still recognise it.
                if (i >= 0 && level.getBlockState(below) == q.states.get(i)) {
                    level.setBlock(below, Blocks.COARSE_DIRT.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                    q.states.set(i, Blocks.COARSE_DIRT.defaultBlockState());
                    if (q.permanent) {
                        // Permanent blocks are written to the restore log as they change, since
                        // they are never removed here.
                        RestoreLog.raised(
                                level, below, null, Blocks.COARSE_DIRT.defaultBlockState());
                    }
                }
            }
            BlockState was = level.getBlockState(at);
            level.setBlock(at, p.cap(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            q.placed.add(at);
            q.states.add(level.getBlockState(at));
            if (q.permanent) {
                RestoreLog.raised(
                        level, at, was, level.getBlockState(at));
            }
            // Anything inside the new block is moved to stand on it; players go through teleportTo
            // so the client position is updated.
            for (Entity e : level.getEntities((Entity) null, new AABB(at), e ->
                    e.isAlive() && !e.isSpectator() && !e.noPhysics)) {
                if (e instanceof ServerPlayer sp) {
                    sp.teleportTo(sp.getX(), at.getY() + 1.0, sp.getZ());
                } else {
                    e.setPos(e.getX(), at.getY() + 1.0, e.getZ());
                }
            }
        }
    }

    /**
     * Each mark's launch: anything standing on the new mark (the caster, its
     * mount and its riders are exempt) takes 9 damage, scaled, and is thrown
     * forward, sideways and up. Each entity is hit once per quake.
     */
    private static void launch(ServerLevel level, Quake q, Vec3 c, int top) {
        AABB box = new AABB(c.x - HIT_HALF_WIDTH - 0.5, top - 1.0, c.z - HIT_HALF_WIDTH - 0.5,
                c.x + HIT_HALF_WIDTH + 0.5, top + 6.0, c.z + HIT_HALF_WIDTH + 0.5);
        for (Entity e : level.getEntities((Entity) null, box, e -> e != q.player
                && e.isAlive() && !e.isSpectator()
                && !q.hit.contains(e.getUUID())
                // Only living entities and items are thrown.
                && (e instanceof LivingEntity || e instanceof ItemEntity))) {
            // The caster's mount and anything riding the caster are skipped without being marked
            // as hit.
            if (e.getVehicle() == q.player || q.player.getVehicle() == e) {
                continue;
            }
            // A cutscene cordons its audience — the quake can't touch them.
            if (Cutscenes.shielded(e, q.player)) {
                continue;
            }
            // Position relative to the mark, split into distance along the quake and across it;
            // only a 2.4-block-deep strip is struck.
            Vec3 rel = e.position().subtract(c);
            double along = rel.dot(q.dir);
            double across = rel.dot(q.side);
            if (Math.abs(along) > 1.2 || Math.abs(across) > HIT_HALF_WIDTH) {
                continue;
            }
            q.hit.add(e.getUUID());
            // Entities near the centreline are thrown to a random side; others are pushed away
            // from the line.
            double out = Math.abs(across) < 0.2
                    ? (level.getRandom().nextBoolean() ? 1 : -1) : Math.signum(across);
            // Knockback resistance shrinks the throw, but never below 1x.
            double resist = e instanceof LivingEntity l
                    ? Mth.clamp(l.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0.0, 1.0) : 0.0;
            // Resistance 0 gives 1.5x throw, full resistance 1.0x.
            double k = 1.5 - 0.5 * resist;
            e.setDeltaMovement(q.dir.scale(0.9 * k).add(q.side.scale(out * 0.7 * k))
                    .add(0.0, 1.25 * k, 0.0));
            // Forces the new motion to be sent to the client.
            e.hurtMarked = true;
            if (e instanceof LivingEntity hit) {
                // Cleared so a recent hit from another source cannot absorb this damage.
                hit.invulnerableTime = 0;
                hit.hurt(level.damageSources().playerAttack(q.player), DAMAGE * q.scale);
            }
            level.sendParticles(ParticleTypes.EXPLOSION,
                    e.getX(), e.getY() + 0.5, e.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
            level.sendParticles(new DustParticleOptions(VIOLET, 2.0F),
                    e.getX(), e.getY() + 0.5, e.getZ(), 6, 0.4, 0.4, 0.4, 0.0);
        }
    }

    /**
     * Where the quake ends: a terrain blast, damage to everything within
     * 5 blocks not yet struck, then the shared blast hit and effects.
     */
    private static void finale(ServerLevel level, Quake q, Vec3 at) {
        // A finale needs a living caster in this level, since damage is credited to it.
        if (!q.player.isAlive() || q.player.level() != level) {
            return;
        }
        PowerBlast.terrain(level, q.player, at, 3.0F, false);
        DamageSource source =
                level.damageSources().playerAttack(q.player);
        // The end blast catches anything the marks missed.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(END_BLAST), e -> e.isAlive()
                        && !q.hit.contains(e.getUUID())
                        && !PowerBlast.spared(e, q.player))) {
            // The box is square; this narrows it to a true 5-block sphere.
            if (e.position().distanceTo(at) <= END_BLAST) {
                q.hit.add(e.getUUID());
                e.invulnerableTime = 0;
                e.hurt(source, END_DAMAGE * q.scale);
            }
        }
        PowerBlast.hit(level, q.player, source, at, END_BLAST + 1.0F,
                0.0F, 1.3, 0.9, null);
        PowerBlast.fx(level, at, END_BLAST, 0.55F, true);
    }

    /** Removes a raised block if it is still as placed, with break particles
     *  and sound but no drops.
     */
    private static void crumble(ServerLevel level, BlockPos at, BlockState placed) {
        // Anything changed since placement, by a player or another effect, is left alone.
        if (level.getBlockState(at) != placed) {
            return;
        }
        // Level event 2001 plays the block's break particles and sound for the given state id.
        level.levelEvent(2001, at, Block.getId(placed));
        level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
    }

    /**
     * On shutdown, removes the raised blocks of every non-permanent quake
     * that are still as placed, then forgets all quakes.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        for (Quake q : ACTIVE) {
            ServerLevel level = event.getServer().getLevel(q.dimension);
            // Permanent quakes keep their blocks; they are dropped with the rest when the list is
            // cleared.
            if (level == null || q.permanent) {
                continue;
            }
            // Reverse order removes pillar tops before the blocks beneath them.
            for (int i = q.placed.size() - 1; i >= 0; i--) {
                if (level.getBlockState(q.placed.get(i)) == q.states.get(i)) {
                    level.setBlock(q.placed.get(i), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                }
            }
        }
        ACTIVE.clear();
    }
}
