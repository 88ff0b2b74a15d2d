package com.melmelix.nanotech;

import com.melmelix.quantum.QuantumRegistry;

import java.util.EnumSet;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Wild nanites, flying where they please.
 *
 * <p>A swarm drifts near the ground and sinks rather than hovering over a drop. It scurries away
 * from a player who comes close without sneaking, and whenever it is struck. A sneaking player
 * who approaches slowly may collect it with a {@link QuantumRegistry#EMPTY_VIAL Vial}, which
 * yields a Nanite Vial.
 */
public class NaniteSwarmEntity extends PathfinderMob {

    /** Entity events the client answers without a payload. */
    public static final byte EV_SCURRY = 100;
    public static final byte EV_CAUGHT = 101;

    /** Awareness: a walker is noticed within this range, a sneaker only when close and moving. */
    public static final double SEE_RANGE = 7.0;
    public static final double CREEP_RANGE = 1.4;
    public static final double WARY_RANGE = 3.5;
    public static final double CREEP_SPEED = 0.11;

    /** After a scare it cannot be caught for this long. */
    public static final int WARY_TICKS = 100;
    public static final int SCURRY_TICKS = 16;

    private static final Vector3f GLINT = new Vector3f(0.70F, 0.86F, 1.0F);

    /** Wariness, synced to the client. */
    private static final EntityDataAccessor<Integer> WARY =
            SynchedEntityData.defineId(NaniteSwarmEntity.class, EntityDataSerializers.INT);

    /** Client-side: {@code tickCount} of the last scare. */
    public int clientScurryAt = -1000;

    public Vec3 clientScurryDir = Vec3.ZERO;

    private int scurry;
    private Vec3 scurryDir = Vec3.ZERO;

    public NaniteSwarmEntity(EntityType<? extends NaniteSwarmEntity> type, Level level) {
        super(type, level);
        // Flies with turns capped at 20 degrees per tick; the true flag lets it hover where it is
        // once it arrives.
        this.moveControl = new FlyingMoveControl(this, 20, true);
        this.setNoGravity(true);
        this.xpReward = 0;
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 4.0)
                .add(Attributes.FLYING_SPEED, 0.32)
                .add(Attributes.MOVEMENT_SPEED, 0.16)
                .add(Attributes.FOLLOW_RANGE, 16.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(WARY, 0);
    }

    /** Ticks of scare remaining. Above 0 a sneaking player is noticed within {@link #WARY_RANGE}. */
    public int wary() {
        return entityData.get(WARY);
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        FlyingPathNavigation nav = new FlyingPathNavigation(this, level);
        nav.setCanOpenDoors(false);
        nav.setCanFloat(true);
        nav.setCanPassDoors(true);
        return nav;
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(1, new GrazeGoal());
    }

    /** Does this player wake the swarm? A walker within sight range, a sneaker within the wary
     * range while scared, otherwise only a sneaker close and moving fast. Invisible creative
     * players and spectators pass unnoticed. */
    private boolean notices(Player p) {
        if (p.isSpectator() || (p.isCreative() && p.isInvisible())) {
            return false;
        }
        double d = p.distanceTo(this);
        if (!p.isCrouching()) {
            return d < SEE_RANGE;
        }
        if (wary() > 0) {
            return d < WARY_RANGE;
        }
        Vec3 v = p.getDeltaMovement();
        // Only horizontal speed counts, so a sneaking player dropping straight down is not noticed
        // by this check.
        return d < CREEP_RANGE && v.horizontalDistance() > CREEP_SPEED;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (level().isClientSide) {
            return;
        }
        int w = wary();
        // Wariness counts down 5 every fifth tick, so WARY_TICKS of 100 lasts about 100 ticks.
        if (w > 0 && tickCount % 5 == 0) {
            entityData.set(WARY, Math.max(0, w - 5));
        }
        // No hovering over chasms: measure what's under us, and sink instead of coasting.
        int drop = 0;
        BlockPos.MutableBlockPos m = blockPosition().mutable();
        // Counts at most 4 empty blocks beneath; two or more means it is over a drop and is pushed
        // down at least 0.02 per tick.
        while (drop < 4 && level().isEmptyBlock(m.move(0, -1, 0))) {
            drop++;
        }
        Vec3 dv = getDeltaMovement();
        // A scurry wins over sinking, so a startled swarm can still dart out over an edge.
        if (drop >= 2 && scurry <= 0) {
            setDeltaMovement(dv.x, Math.min(dv.y, -0.02), dv.z);
        }

        if (scurry > 0) {
            scurry--;
            // Drift off on a kicked-away heading, fast at first; the goal stands down meanwhile.
            double k = 0.55 * (scurry / (double) SCURRY_TICKS) + 0.15;
            setDeltaMovement(scurryDir.x * k, Math.max(-0.05, Math.min(0.08, dv.y)),
                    scurryDir.z * k);
            if (scurry == 0) {
                // The goal resumes once scurry reaches 0; the stale path is dropped first.
                getNavigation().stop();
            }
        } else if (tickCount % 3 == 0) {
            // The search reaches one block beyond SEE_RANGE, while notices still requires under 7,
            // and it runs only every third tick.
            Player p = level().getNearestPlayer(this, SEE_RANGE + 1);
            if (p != null && notices(p)) {
                scurryFrom(p.position());
            }
        }
    }

    /** Startled: the swarm darts horizontally away from {@code from}, for a span. */
    public void scurryFrom(Vec3 from) {
        if (!(level() instanceof ServerLevel sl)) {
            return;
        }
        Vec3 away = position().subtract(from);
        away = new Vec3(away.x, 0, away.z);
        // Standing on the swarm's own spot gives no direction, so a random heading is used.
        if (away.lengthSqr() < 1.0E-4) {
            away = new Vec3(random.nextDouble() - 0.5, 0, random.nextDouble() - 0.5);
        }
        // A little sideways scatter, so it doesn't fly the same line every time.
        double turn = (random.nextDouble() - 0.5) * 1.1;
        Vec3 a = away.normalize();
        scurryDir =
                new Vec3(
                        a.x * Math.cos(turn) - a.z * Math.sin(turn), 0,
                        a.x * Math.sin(turn) + a.z * Math.cos(turn));
        scurry = SCURRY_TICKS;
        // Every scare resets wariness to the full 100 ticks, and the client is told so it can
        // start the streak.
        entityData.set(WARY, WARY_TICKS);
        getNavigation().stop();
        sl.broadcastEntityEvent(this, EV_SCURRY);
        playSound(
                NanoRegistry.SWARM_SCURRY.get(), 0.8F, 0.9F + random.nextFloat() * 0.3F);
        sl.sendParticles(
                new DustParticleOptions(GLINT, 0.5F), getX(), getY() + 0.3, getZ(), 8, 0.3, 0.2,
                0.3, 0.0);
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!stack.is(QuantumRegistry.EMPTY_VIAL.get())) {
            return super.mobInteract(player, hand);
        }
        if (level().isClientSide) {
            return InteractionResult.SUCCESS;
        }
        ServerPlayer sp = (ServerPlayer) player;
        // A catch needs a sneaking player with no wariness left and no scurry in progress; any
        // other vial use scares it again.
        if (player.isCrouching() && wary() <= 0 && scurry <= 0) {
            if (!player.getAbilities().instabuild) {
                stack.shrink(1);
            }
            ItemStack vial = new ItemStack(NanoRegistry.NANITE_VIAL.get());
            // A full inventory drops the vial at the player instead of losing it.
            if (!player.getInventory().add(vial)) {
                player.drop(vial, false);
            }
            ServerLevel sl = (ServerLevel) level();
            sl.broadcastEntityEvent(this, EV_CAUGHT);
            sl.playSound(
                    null, getX(), getY(), getZ(), NanoRegistry.SWARM_CAPTURE.get(),
                    SoundSource.PLAYERS, 1.0F, 1.0F);
            sl.sendParticles(
                    new DustParticleOptions(GLINT, 0.7F), getX(), getY() + 0.3, getZ(), 18, 0.25,
                    0.2, 0.25, 0.0);
            sp.displayClientMessage(
                    Component.translatable("message.melmelix.nanite_swarm.caught")
                            .withStyle(ChatFormatting.AQUA),
                    true);
            discard();
            // The swarm is discarded on a catch, so the hand is consumed and nothing further
            // happens to it.
            return InteractionResult.CONSUME;
        }
        scurryFrom(player.position());
        sp.displayClientMessage(
                Component.translatable(
                                player.isCrouching()
                                        ? "message.melmelix.nanite_swarm.wary"
                                        : "message.melmelix.nanite_swarm.startled")
                        .withStyle(ChatFormatting.GOLD),
                true);
        return InteractionResult.CONSUME;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        boolean did = super.hurt(source, amount);
        // Only damage that landed on a survivor scares it; with no source position it flees from a
        // random nearby point.
        if (did && !level().isClientSide && isAlive()) {
            Vec3 from = source.getSourcePosition();
            scurryFrom(from != null ? from : position().add(random.nextGaussian(), 0, random.nextGaussian()));
        }
        return did;
    }

    @Override
    public void handleEntityEvent(byte id) {
        if (id == EV_SCURRY) {
            clientScurryAt = tickCount;
            Vec3 v = getDeltaMovement();
            // The heading is read from the client's own motion when the event arrives and is zero
            // if it is nearly still.
            clientScurryDir = v.lengthSqr() > 1.0E-6 ? v.normalize() : Vec3.ZERO;
        } else if (id == EV_CAUGHT) {
            // Sound and particles for the catch are sent by the server; nothing to do here.
        } else {
            super.handleEntityEvent(id);
        }
    }

    /** 1 just after a scare, fading to 0 over the flight — drives the streak stretch. */
    public float streak(float partial) {
        // t runs from 0 to 1 across SCURRY_TICKS after the scare; e.g. 8 ticks in gives t = 0.5
        // and a streak of 0.25.
        float t = (tickCount + partial - clientScurryAt) / (float) SCURRY_TICKS;
        if (t < 0 || t > 1) {
            return 0;
        }
        return (1 - t) * (1 - t);
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    protected void checkFallDamage(double dy, boolean onGround, BlockState state, BlockPos pos) {
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void doPush(Entity e) {
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return true;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return NanoRegistry.SWARM_HISS.get();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return NanoRegistry.SWARM_SCURRY.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return NanoRegistry.SWARM_SCURRY.get();
    }

    @Override
    public int getAmbientSoundInterval() {
        return 120;
    }

    @Override
    protected float getSoundVolume() {
        return 0.45F;
    }

    /** Wandering: every few seconds, pick an air spot a few blocks off above solid ground and fly there. */
    final class GrazeGoal extends Goal {

        private int wait;

        GrazeGoal() {
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            return scurry <= 0;
        }

        @Override
        public void tick() {
            // Waits out the countdown unless the current path has already ended; a finished path
            // cuts the wait short.
            if (--wait > 0 && !getNavigation().isDone()) {
                return;
            }
            wait = 40 + random.nextInt(80);
            // Up to 8 tries at a spot about 4 blocks off; if none fits it waits the next 40 to 119
            // ticks.
            for (int i = 0; i < 8; i++) {
                Vec3 c =
                        position().add(random.nextGaussian() * 4, 0, random.nextGaussian() * 4);
                BlockPos bp = BlockPos.containing(c);
                // Up to four blocks to find the air above a surface...
                int up = 0;
                while (up < 4 && !level().isEmptyBlock(bp)) {
                    bp = bp.above();
                    up++;
                }
                // ...and refuse to hover over a drop.
                int down = 0;
                while (down < 6 && level().isEmptyBlock(bp.below())) {
                    bp = bp.below();
                    down++;
                }
                // A surface six or more blocks down counts as a drop, so the spot is rejected.
                if (level().isEmptyBlock(bp) && down < 6) {
                    // The target is 0.25 to 0.75 above the found air block.
                    getNavigation().moveTo(c.x, bp.getY() + 0.25 + random.nextDouble() * 0.5,
                            c.z, 0.8);
                    return;
                }
            }
        }
    }

    /** Idle hover: a gentle vertical bob so a settled swarm isn't a frozen particle. */
    public float bob(float partial) {
        // Phase offset by entity id so neighbouring swarms don't bob in step; amplitude is 0.06.
        return Mth.sin((tickCount + partial) * 0.11F + getId() * 0.7F) * 0.06F;
    }
}
