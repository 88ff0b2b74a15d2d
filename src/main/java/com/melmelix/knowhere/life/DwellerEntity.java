package com.melmelix.knowhere.life;

import com.melmelix.knowhere.KnowhereCity;
import com.melmelix.npc.Dialogue;
import com.melmelix.npc.Talker;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A persistent townsfolk mob that talks on use and cycles between the street and an assigned home
 * from KnowhereCity.
 */
public class DwellerEntity extends PathfinderMob implements Talker {
    /** Which of the {@link FolkLooks} presentations this dweller wears. */
    private static final EntityDataAccessor<Integer> LOOK =
            SynchedEntityData.defineId(DwellerEntity.class, EntityDataSerializers.INT);

    /** The four home phases: wander the streets, walk back into a home, stay indoors a while, walk back out. */
    public static final int OUT = 0, GOING = 1, INSIDE = 2, LEAVING = 3;
    /** Number of local gossip lines (dialogue.melmelix.kw_local.N). */
    public static final int LINES = 24;

    /** Index of this dweller's home in KnowhereCity's home list, or -1 for none. */
    private int home = -1;
    private int phase = OUT;
    /**
     * Begins with 200 ticks on the street before the first walk home.
     */
    private int phaseTicks = 200;

    public DwellerEntity(EntityType<? extends DwellerEntity> type, Level level) {
        super(type, level);
        // Combined with removeWhenFarAway returning false, dwellers are never despawned.
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.FOLLOW_RANGE, 40.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(LOOK, 0);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new PanicGoal(this, 1.5D));
        // Walking home and back out, ahead of the idle wander.
        this.goalSelector.addGoal(3, new HomeGoal());
        // Idle wander stands down while heading home or out, so the two don't fight over the steering.
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.55D) {
            @Override
            public boolean canUse() {
                // Limits wandering to the OUT phase so it cannot take MOVE from HomeGoal mid-trip.
                return phase == OUT && super.canUse();
            }
        });
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 6.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
    }

    public int look() {
        return this.entityData.get(LOOK);
    }

    public void setLook(int look) {
        this.entityData.set(LOOK, look);
    }

    public int home() {
        return home;
    }

    public void setHome(int home, int phase, int ticks) {
        this.home = home;
        this.phase = phase;
        this.phaseTicks = ticks;
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // Count down the time out on the street; the HomeGoal handles the other phases.
        if (phase == OUT && phaseTicks > 0) phaseTicks--;
    }

    /** The home entry from KnowhereCity's list, or null when there is none. */
    private int[] homeSpot() {
        List<int[]> all = KnowhereCity.homes();
        // An index that is out of range after the home list changes is treated as no home rather
        // than throwing.
        return home >= 0 && home < all.size() ? all.get(home) : null;
    }

    /** Just inside the threshold. */
    private static Vec3 in(int[] h) {
        return new Vec3(h[5] + 0.5, h[1], h[6] + 0.5);
    }

    /** Back out into the street, two blocks further along the direction from h[0]/h[2] to h[3]/h[4]. */
    private static Vec3 out(int[] h) {
        // Example: h[0]=10, h[3]=11 gives x = 11.5 + 2 = 13.5, three blocks past the door step.
        return new Vec3(h[3] + 0.5 + (h[3] - h[0]) * 2.0, h[1], h[4] + 0.5 + (h[4] - h[2]) * 2.0);
    }

    /** Walks to {@link #home()} once the time out on the street runs down, stays inside for a spell, then walks back
     *  out. Re-paths every 40 ticks and plays a door sound when leaving. */
    final class HomeGoal extends Goal {
        private int tries;
        private int repath;

        HomeGoal() {
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            if (homeSpot() == null) return false;
            // active during any home phase, or once the time out on the street has run out
            return phase != OUT || phaseTicks <= 0;
        }

        @Override
        public boolean canContinueToUse() {
            return canUse();
        }

        @Override
        public void start() {
            // Only OUT advances here; a goal resumed after interruption keeps its INSIDE or
            // LEAVING phase.
            if (phase == OUT) phase = GOING;
            tries = 0;
            repath = 0;
        }

        @Override
        public void stop() {
            getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            int[] h = homeSpot();
            if (h == null) {
                // With the home gone, phaseTicks is left as is and the dweller just wanders.
                phase = OUT;
                return;
            }
            switch (phase) {
                // walking in
                case GOING -> {
                    Vec3 step = in(h);
                    // Arrival within 0.8 blocks of the threshold point.
                    if (position().distanceToSqr(step) < 0.8 * 0.8) {
                        // arrived: stay indoors for a spell
                        getNavigation().stop();
                        phase = INSIDE;
                        phaseTicks = 400 + random.nextInt(900); // ~20s to ~1min inside, per dweller
                        break;
                    }
                    // Re-issues the path only when the 40-tick wait is over or navigation
                    // finished; repath starts at 0, so the first tick paths at once.
                    if (--repath > 0 && !getNavigation().isDone()) break;
                    repath = 40;
                    if (!getNavigation().moveTo(step.x, step.y, step.z, 0.6)) {
                        // Seven failed path attempts end the trip; the 600 to 1199 ticks outside
                        // delay the next try.
                        if (++tries > 6) { // give up for a while and maybe pick a neighbouring home
                            phase = OUT;
                            phaseTicks = 600 + random.nextInt(600);
                            neighbour(h);
                        }
                    }
                }
                // indoors — wait out the timer, then leave with a door sound
                case INSIDE -> {
                    if (--phaseTicks <= 0) {
                        phase = LEAVING;
                        tries = 0;
                        repath = 0;
                        level().playSound(null, BlockPos.containing(h[0], h[1], h[2]),
                                SoundEvents.WOODEN_DOOR_OPEN, SoundSource.NEUTRAL, 0.5F, 1.1F);
                    }
                }
                // walking back out into the street, then out on the streets for a good while
                case LEAVING -> {
                    Vec3 step = out(h);
                    // Done within 1.2 blocks of the street point, or after more than six failed
                    // paths so a blocked exit cannot trap the dweller.
                    if (position().distanceToSqr(step) < 1.44 || tries > 6) {
                        getNavigation().stop();
                        phase = OUT;
                        // 900 to 2699 ticks outside before the next walk home.
                        phaseTicks = 900 + random.nextInt(1800);
                        // now and then move to a neighbouring home
                        if (random.nextInt(3) == 0) neighbour(h);
                        break;
                    }
                    if (--repath > 0 && !getNavigation().isDone()) break;
                    repath = 40;
                    if (!getNavigation().moveTo(step.x, step.y, step.z, 0.6)) tries++;
                }
                default -> {}
            }
        }
    }

    /** Moves to another home with the same h[7] value within 28 blocks (Manhattan distance). Keeps the current home
     *  if there is none. */
    private void neighbour(int[] h) {
        List<int[]> all = KnowhereCity.homes();
        List<Integer> near = new ArrayList<>();
        for (int i = 0; i < all.size(); i++) {
            int[] o = all.get(i);
            // Distance is measured on x and z only, so homes on other floors above the same spot
            // count as near.
            if (i != home && o[7] == h[7] && Math.abs(o[0] - h[0]) + Math.abs(o[2] - h[2]) <= 28) near.add(i);
        }
        // near never holds the current index, so a move always changes home.
        if (!near.isEmpty()) home = near.get(random.nextInt(near.size()));
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer sp && this.isAlive()) {
            this.getNavigation().stop();
            this.getLookControl().setLookAt(player, 30.0F, 30.0F);
            // One random translated local line per talk.
            Dialogue.say(sp, this, Component.translatable(
                    "dialogue.melmelix.kw_local." + this.random.nextInt(DwellerEntity.LINES)), 90);
        }
        // Returned even off-hand or when dead, so every use is consumed.
        return InteractionResult.sidedSuccess(this.level().isClientSide);
    }

    @Override
    public Component speakerName() {
        return this.getDisplayName();
    }

    @Override
    public void choose(ServerPlayer player, int option) {
        // No reply is offered.
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.WANDERING_TRADER_AMBIENT;
    }

    @Override
    public int getAmbientSoundInterval() {
        // Rarer than the stock trader.
        return 600;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.PLAYER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.PLAYER_DEATH;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Look", this.look());
        tag.putInt("Home", this.home);
        tag.putInt("Phase", this.phase);
        tag.putInt("PhaseTicks", this.phaseTicks);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.setLook(tag.getInt("Look"));
        this.home = tag.contains("Home") ? tag.getInt("Home") : -1;
        // A missing tag reads as 0, which is OUT, with phaseTicks 0 so the walk home may start at
        // once.
        this.phase = tag.getInt("Phase");
        this.phaseTicks = tag.getInt("PhaseTicks");
    }
}
