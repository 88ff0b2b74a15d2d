/*
 * Runs a boss-style guardian mob on the server as a timed action state machine. act() stores a
 * synced action id and its start time and arms the actionLeft countdown. Each server tick,
 * customServerAiStep counts the countdown down, draws that action's telegraph through tickAction,
 * and on the last tick calls endAction, which resolves the hit and usually chains the next action
 * or returns to NONE. Idle non-wardens may lunge or, as champions, slam; wardens run wardenBrain,
 * which keeps the boss bar, changes phase at health thresholds and picks attacks by cooldown and
 * range. setup gives the mob its point of interest and home, and die reports the recorded fighters
 * to DungeonRuntime.
 */
package com.melmelix.space.planet.content;

import com.melmelix.MelmeLixMod;
import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.cinema.TitleCard;
import com.melmelix.space.planet.content.gen.Poi;
import com.melmelix.space.planet.content.gen.PoiCatalog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Guardian mob. Every rank, including the warden, is this one entity, told apart by entity type and a synced rank flag. */
public class GuardianEntity extends Monster {
    /**
     * Synced data is sent to tracking clients, so the current action id can be read on both sides
     * through action() and pose().
     */
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(GuardianEntity.class, EntityDataSerializers.INT);
    /**
     * Holds the game time, cast to int, at which act() last started an action.
     */
    private static final EntityDataAccessor<Integer> ACTION_AT = SynchedEntityData.defineId(GuardianEntity.class, EntityDataSerializers.INT);
    /**
     * Holds a Poi.Theme ordinal; theme() wraps it back into range, so a stored value outside the
     * enum still resolves to some theme.
     */
    private static final EntityDataAccessor<Integer> THEME = SynchedEntityData.defineId(GuardianEntity.class, EntityDataSerializers.INT);

    // Action ids.
    public static final int NONE = 0, DORMANT = 1, WAKE = 2, SLAM_WIND = 3, SLAM_HIT = 4,
            BEAM_CHARGE = 5, BEAM_FIRE = 6, ROAR = 7, RISE = 8, LUNGE_WIND = 9, RAIN = 10,
            // Signature arena hazards (Warden only)
            ERUPT = 11, SWEEP = 12, TIDE = 13, ORBIT = 14, FROST = 15;
    /** Synced rank: 0 standard, 1 vault champion. */
    private static final EntityDataAccessor<Integer> RANK = SynchedEntityData.defineId(GuardianEntity.class, EntityDataSerializers.INT);

    // Action durations in ticks.
    public static final int WAKE_TICKS = 80;
    /**
     * SLAM_TICKS is also the base for derived timings elsewhere: champion and post-tide slams wind
     * up for SLAM_TICKS - 8 = 18 ticks, and the eruption bursts once actionLeft falls to
     * SLAM_TICKS - 12 = 14.
     */
    static final int SLAM_TICKS = 26, BEAM_CHARGE_TICKS = 32, BEAM_TICKS = 16, ROAR_TICKS = 36, RISE_TICKS = 24;

    /**
     * Filled by setup and saved as GuardianPoi; summon() looks the point of interest up by this id
     * to hand it on to sentries.
     */
    private String poi = "";
    /**
     * Stays null until setup or a load that finds GuardianHome; while null, the home tether is
     * skipped and no player counts as near for the boss bar.
     */
    private BlockPos home;
    /**
     * The same default of 16 is used on load when GuardianHomeR is missing.
     */
    private int homeR = 16;
    /**
     * Ticks left in the current action. Zero means no countdown runs. Neither it nor the action id
     * is written to save data, so a loaded guardian starts with the default action NONE.
     */
    private int actionLeft;
    // Warden brain state.
    private int slamCd = 80, beamCd = 140, rainCd = 120, lungeCd = 60, sigCd = 160;
    /** Base angle for the signature lanes and sweep (radians around this entity). */
    private double sigAngle;
    /**
     * UUIDs of players already struck by the current ORBIT ring, so each is hit at most once per
     * cast; signature() clears it whenever a signature starts.
     */
    private final Set<UUID> sigHit = new HashSet<>();
    /**
     * Warden phase, 1 to 3, raised one step per roar; it is saved, and a missing value loads as 1.
     */
    private int phase = 1;
    /** Beam direction; follows the target during the charge, then stays fixed. */
    private Vec3 beamDir;
    /**
     * Player positions captured when RAIN starts; tickAction marks them and endAction strikes
     * them, then clears the list.
     */
    private final List<Vec3> shards = new ArrayList<>();
    /**
     * Players present at the awakening plus every player who landed damage. Entries are only ever
     * added, and die() narrows them to online players in the same level.
     */
    private final Set<UUID> fighters = new HashSet<>();
    /**
     * Created lazily by wardenBrain, so only wardens ever get a boss bar; the other null checks
     * rely on that.
     */
    private ServerBossEvent bar;

    /**
     * Passing the type to super first is what lets warden() work here when the XP reward is
     * picked.
     */
    public GuardianEntity(EntityType<? extends GuardianEntity> type, Level level) {
        super(type, level);
        this.setPersistenceRequired();
        this.xpReward = warden() ? 120 : 12;
    }

    /**
     * Builds the stat set for one of two kinds: warden when true, standard guardian when false.
     * Champions start from the standard set and get modifiers in champion(Poi).
     */
    public static AttributeSupplier.Builder attributes(boolean warden) {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, warden ? 320.0 : 40.0)
                .add(Attributes.ATTACK_DAMAGE, warden ? 13.0 : 6.0)
                .add(Attributes.MOVEMENT_SPEED, warden ? 0.24 : 0.27)
                .add(Attributes.ARMOR, warden ? 12.0 : 6.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, warden ? 1.0 : 0.4)
                .add(Attributes.FOLLOW_RANGE, warden ? 48.0 : 32.0)
                .add(Attributes.ATTACK_KNOCKBACK, warden ? 1.5 : 0.5);
    }

    /**
     * Registers the four synced values with their starting state: no action, start time 0, the
     * CALLISTO theme ordinal and standard rank.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ACTION, NONE);
        builder.define(ACTION_AT, 0);
        builder.define(THEME, Poi.Theme.CALLISTO.ordinal());
        builder.define(RANK, 0);
    }

    /**
     * Lower priority numbers win. The melee and stroll goals are gated on action() == NONE, so AI
     * movement never runs over a scripted action. Only non-wardens stroll, and wardens are also
     * pinned back home by the tether.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // The warden chases at speed modifier 1.0 and the others at 1.15, on top of their movement
        // attribute.
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, warden() ? 1.0 : 1.15, true) {
            @Override
            public boolean canUse() { return action() == NONE && super.canUse(); }
            @Override
            public boolean canContinueToUse() { return action() == NONE && super.canContinueToUse(); }
        });
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.7) {
            @Override
            public boolean canUse() { return !warden() && action() == NONE && super.canUse(); }
        });
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 12.0f));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        // The class argument names attackers whose hits don't set a revenge target, so guardians
        // don't turn on each other after friendly slams.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this, GuardianEntity.class));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        // Surveyor settlers are hunted too.
        this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, SettlerEntity.class, true,
                e -> e instanceof SettlerEntity s && s.role() == SettlerRole.SURVEYOR));
    }

    /**
     * Rank comes from the registered entity type, so a warden is only ever made by spawning that
     * type, never by a flag.
     */
    public boolean warden() {
        return getType() == ContentRegistry.WARDEN.get();
    }

    public int action() {
        return this.entityData.get(ACTION);
    }

    /**
     * True only after champion(Poi) has set RANK to 1, or after a save holding rank 1 is loaded.
     */
    public boolean champion() {
        return this.entityData.get(RANK) == 1;
    }

    /** The pose the animation should play. Most actions are poses; the signatures borrow an existing one. */
    public int pose() {
        // For example, ERUPT (11) and ORBIT (14) both animate as SLAM_WIND (3), while ids up to
        // RAIN (10) pass through unchanged.
        int a = action();
        if (a == ERUPT || a == ORBIT) return SLAM_WIND;
        if (a == SWEEP) return BEAM_FIRE;
        if (a == TIDE) return ROAR;
        if (a == FROST) return RAIN;
        return a;
    }

    public int actionAt() {
        return this.entityData.get(ACTION_AT);
    }

    public Poi.Theme theme() {
        Poi.Theme[] all = Poi.Theme.values();
        // floorMod keeps negative values in range too: -1 maps to the last theme instead of
        // throwing.
        return all[Math.floorMod(this.entityData.get(THEME), all.length)];
    }

    public String poiId() {
        return poi;
    }

    /** Dormant or still waking; takes no damage. */
    public boolean dormant() {
        // hurt() uses this to make the guardian immune, and wardenBrain uses it to hide the boss
        // bar and skip attacks.
        int a = action();
        return a == DORMANT || a == WAKE;
    }

    /**
     * Every action change goes through here. With ticks 0, customServerAiStep never ticks or ends
     * the action, so act(NONE, 0) is the usual way to go idle.
     */
    private void act(int a, int ticks) {
        this.entityData.set(ACTION, a);
        this.entityData.set(ACTION_AT, (int) this.level().getGameTime());
        this.actionLeft = ticks;
    }

    /**
     * Expected before the fight starts: it sets the tether, the boss bar range, the theme that
     * picks the warden's signature, and the POI that summoned sentries inherit. Only wardens get a
     * themed name here.
     */
    public void setup(Poi p, BlockPos home, int radius) {
        this.poi = p.id();
        this.home = home;
        this.homeR = radius;
        this.entityData.set(THEME, p.theme().ordinal());
        if (warden()) {
            this.setCustomName(Component.translatable(
                    "entity.melmelix.vault_warden." + p.theme().name().toLowerCase(Locale.ROOT)));
        }
    }

    /** Promotes this guardian to the vault's champion: more health, damage, armor and knockback
     *  resistance than a standard guardian. */
    public void champion(Poi p) {
        // Rank is synced and saved, so champion() stays true after a reload.
        this.entityData.set(RANK, 1);
        this.setCustomName(Component.translatable(
                "entity.melmelix.vault_champion." + p.theme().name().toLowerCase(Locale.ROOT)));
        // ADD_MULTIPLIED_BASE scales the base value. From the standard base of 40, a multiplier of
        // 3.0 adds 120, giving 160 max health. Damage goes from 6 to 6 + 3.6 = 9.6, armor gains a
        // flat 6, and knockback resistance goes from 0.4 to 0.9.
        if (this.getAttribute(Attributes.MAX_HEALTH) != null) {
            this.getAttribute(Attributes.MAX_HEALTH).addPermanentModifier(new AttributeModifier(
                    MelmeLixMod.id("champion_health"), 3.0, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
        if (this.getAttribute(Attributes.ATTACK_DAMAGE) != null) {
            this.getAttribute(Attributes.ATTACK_DAMAGE).addPermanentModifier(new AttributeModifier(
                    MelmeLixMod.id("champion_damage"), 0.6, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
        if (this.getAttribute(Attributes.ARMOR) != null) {
            this.getAttribute(Attributes.ARMOR).addPermanentModifier(new AttributeModifier(
                    MelmeLixMod.id("champion_armor"), 6.0, AttributeModifier.Operation.ADD_VALUE));
        }
        if (this.getAttribute(Attributes.KNOCKBACK_RESISTANCE) != null) {
            this.getAttribute(Attributes.KNOCKBACK_RESISTANCE).addPermanentModifier(new AttributeModifier(
                    MelmeLixMod.id("champion_stand"), 0.5, AttributeModifier.Operation.ADD_VALUE));
        }
        // Raising max health leaves current health where it was, so this refill makes the champion
        // start at full.
        this.setHealth(this.getMaxHealth());
        // Replaces the standard reward of 12 that the constructor set.
        this.xpReward = 50;
    }

    /** Each fighter beyond the first adds half the base max health; then heals to full. */
    public void scaleFor(int fighters) {
        // Example: three fighters give a multiplier of 0.5 * 2 = 1.0, so a warden with base 320
        // gets another 320 and ends at 640. With one fighter or fewer, no modifier is added, but
        // health is still refilled.
        if (fighters > 1 && this.getAttribute(Attributes.MAX_HEALTH) != null) {
            this.getAttribute(Attributes.MAX_HEALTH).addPermanentModifier(new AttributeModifier(
                    MelmeLixMod.id("warden_party"), 0.5 * (fighters - 1),
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
        this.setHealth(this.getMaxHealth());
    }

    /** Starts the rise action. */
    public void rise() {
        // RISE lasts 24 ticks, during which hurt() rejects all damage; summon() calls this so new
        // sentries can't be hit while emerging.
        act(RISE, RISE_TICKS);
    }

    /** Plays the awakening: a camera path around the Warden, a title card and a screen shake for
     *  each player, who are then counted as fighters. */
    public void awaken(List<ServerPlayer> players) {
        // WAKE lasts 80 ticks. dormant() holds for that time, so the warden takes no damage,
        // starts no attacks and shows no boss bar until it ends.
        act(WAKE, WAKE_TICKS);
        if (level() instanceof ServerLevel sl) {
            sl.playSound(null, getX(), getY(), getZ(), ContentRegistry.WARDEN_WAKE.get(), SoundSource.HOSTILE, 3f, 1f);
            // Camera keyframes relative to this entity.
            List<SceneCam.Key> keys = List.of(
                    new SceneCam.Key(new Vec3(0, 2.2, 7.5), 0, 0, 0),
                    new SceneCam.Key(new Vec3(4.5, 1.6, 5.0), 0, 0, 30),
                    new SceneCam.Key(new Vec3(2.5, 4.5, 3.6), 0, 0, 40));
            // The path is tied to this entity by its network id, so the keyframes above are
            // offsets from it.
            SceneCam.play(players, new SceneCam.Path(keys, getId(), true, true));
            for (ServerPlayer p : players) {
                TitleCard.show(p, getDisplayName(),
                        Component.translatable("message.melmelix.planet.warden_sub"), 90);
                ScreenFx.shake(p, 50, 0.35f);
                // Counting players here means those who never land a hit are still credited in
                // die().
                fighters.add(p.getUUID());
            }
        }
    }

    /** Removes all players from the boss bar. */
    public void stopFight() {
        // The bar exists only on wardens that have already run wardenBrain, so the null check
        // covers every other guardian.
        if (bar != null) bar.removeAllPlayers();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Returning false means the hit is rejected outright, with no knockback or fighter credit,
        // during dormancy, waking, the phase roar and a sentry's rise.
        if (dormant() || action() == ROAR || action() == RISE) return false;
        // getEntity() is the causing entity, so a player's projectiles also count toward fighter
        // credit. Other mobs are not recorded.
        if (source.getEntity() instanceof ServerPlayer p) fighters.add(p.getUUID());
        return super.hurt(source, amount);
    }

    @Override
    protected void customServerAiStep() {
        // Runs vanilla AI upkeep first; everything below is server-only because it needs a
        // ServerLevel for particles, sounds and player lists.
        super.customServerAiStep();
        if (!(level() instanceof ServerLevel sl)) return;
        int a = action();

        // The countdown runs before the tick, so the first tick of an action sees actionLeft =
        // ticks - 1 and the last tick sees 0. Navigation is stopped on every tick so pathing can't
        // move the guardian mid-action. endAction then runs on that same final tick and often
        // calls act again, which restarts the countdown.
        if (actionLeft > 0) {
            actionLeft--;
            this.getNavigation().stop();
            tickAction(sl, a);
            if (actionLeft == 0) endAction(sl, a);
        }

        // Tether to home.
        if (home != null && tickCount % 20 == 0
                && this.distanceToSqr(Vec3.atBottomCenterOf(home)) > (homeR + 6) * (homeR + 6)) {
            // Checked once a second against the squared distance to the home block's bottom
            // center: with homeR 16, the tether triggers beyond 22 blocks.
            if (warden()) {
                // The warden is moved straight back above its home block.
                this.moveTo(home.getX() + 0.5, home.getY() + 1, home.getZ() + 0.5, this.getYRot(), 0);
            } else {
                // Other guardians walk back instead, at speed 1.1, and may still be pulled off
                // again by their target.
                this.getNavigation().moveTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5, 1.1);
            }
        }

        // Wardenbrain runs every tick, even mid-action, because it also keeps the boss bar;
        // non-wardens consider their specials only when idle.
        if (warden()) {
            wardenBrain(sl);
        } else if (action() == NONE) {
            LivingEntity t = this.getTarget();
            // Thanks to short-circuiting, lungeCd counts down on every idle tick. A lunge needs
            // the target between 3 and 7 blocks away, because the checks compare squared distance
            // against 9 and 49, and the guardian must be on the ground.
            if (--lungeCd <= 0 && t != null && distanceToSqr(t) > 9 && distanceToSqr(t) < 49 && onGround()) {
                act(LUNGE_WIND, 12);
                lungeCd = 80 + random.nextInt(60);
            } else if (champion() && --slamCd <= 0 && t != null && distanceTo(t) < 4.5) {
                // Champions also slam, with a shorter windup.
                act(SLAM_WIND, SLAM_TICKS - 8);
                // The 18-tick windup here must match the total of 18 that tickAction assumes for
                // non-warden slam rings.
                slamCd = 110;
                sl.playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_SONIC_CHARGE,
                        SoundSource.HOSTILE, 1.2f, 1.1f);
            }
        }
    }

    private void wardenBrain(ServerLevel sl) {
        if (bar == null) {
            bar = new ServerBossEvent(this.getDisplayName(), BossEvent.BossBarColor.GREEN,
                    BossEvent.BossBarOverlay.NOTCHED_10);
        }
        // Progress is refreshed every tick, including while dormant, so the bar is correct when it
        // first appears.
        bar.setProgress(this.getHealth() / this.getMaxHealth());
        if (tickCount % 10 == 0) {
            // Iterates a copy because removePlayer changes the bar's own player collection.
            for (ServerPlayer p : new ArrayList<>(bar.getPlayers())) {
                if (p.level() != sl) bar.removePlayer(p);
            }
            for (ServerPlayer p : sl.players()) {
                // A player is near when inside homeR + 8 of the home block's center, which is 24
                // blocks with the default radius, and the warden is awake. When home is null,
                // every player is removed.
                boolean near = home != null && p.distanceToSqr(Vec3.atCenterOf(home)) < (homeR + 8) * (homeR + 8) && !dormant();
                if (near && !bar.getPlayers().contains(p)) bar.addPlayer(p);
                else if (!near && bar.getPlayers().contains(p)) bar.removePlayer(p);
            }
        }
        // Everything below runs only when the warden is awake and idle, so cooldowns freeze during
        // actions.
        if (dormant() || action() != NONE) return;

        // Phases at 60% and 30%: the roar marks the shift.
        float f = this.getHealth() / this.getMaxHealth();
        // Phase is checked only when idle and rises one step at a time. A hit that drops health
        // from 70% to 20% first triggers the phase 2 roar, and the phase 3 roar follows on the
        // first idle tick after that roar ends.
        if ((phase == 1 && f < 0.6f) || (phase == 2 && f < 0.3f)) {
            phase++;
            act(ROAR, ROAR_TICKS);
            sl.playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE, 3f, 0.7f);
            for (ServerPlayer p : near(sl, 30)) {
                ScreenFx.shake(p, 30, 0.6f);
                p.displayClientMessage(Component.translatable("message.melmelix.planet.warden_phase" + phase)
                        .withStyle(ChatFormatting.GREEN), true);
            }
            // Fury adds 30% of base movement speed, taking the warden's 0.24 to 0.312. It is added
            // once, on the roar into phase 3.
            if (phase == 3 && this.getAttribute(Attributes.MOVEMENT_SPEED) != null) {
                this.getAttribute(Attributes.MOVEMENT_SPEED).addPermanentModifier(new AttributeModifier(
                        MelmeLixMod.id("warden_fury"), 0.3, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
            }
            // The roar takes the whole tick, and its end in endAction summons the phase's
            // sentries.
            return;
        }

        // Cooldowns drop on every idle tick even without a target. They can go below zero and then
        // stay ready until used.
        slamCd--; beamCd--; rainCd--; sigCd--;
        LivingEntity t = this.getTarget();
        if (t == null) return;
        double d = distanceTo(t);
        // The signature is tried first; slam, beam and rain follow by cooldown and range.
        if (sigCd <= 0 && signature(sl, t, d)) {
            sigCd = (phase == 3) ? 150 : 220;
        } else if (slamCd <= 0 && d < (phase == 3 ? 8.5 : 6.5)) {
            act(SLAM_WIND, phase == 3 ? 20 : SLAM_TICKS);
            slamCd = phase == 3 ? 90 : 150;
            sl.playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.HOSTILE, 2f, 0.6f);
        } else if (phase >= 2 && beamCd <= 0 && d > 5 && d < 26 && hasLineOfSight(t)) {
            act(BEAM_CHARGE, BEAM_CHARGE_TICKS);
            beamCd = phase == 3 ? 130 : 180;
            // Clearing the old direction makes BEAM_CHARGE aim anew. If the target is lost before
            // the charge aims, beamDir stays null and the firing stage draws and damages nothing.
            beamDir = null;
            sl.playSound(null, getX(), getY(), getZ(), ContentRegistry.WARDEN_BEAM.get(), SoundSource.HOSTILE, 2.5f, 1f);
        } else if (phase == 3 && rainCd <= 0) {
            act(RAIN, 34);
            rainCd = 160;
            shards.clear();
            // Positions are taken once at the start, so moving away during the 34-tick warning
            // avoids the impact.
            for (ServerPlayer p : near(sl, homeR + 2)) shards.add(p.position());
        }
    }

    /** Starts the theme's signature attack if the target is in its range; returns whether it started. */
    private boolean signature(ServerLevel sl, LivingEntity t, double d) {
        // The key is built before the switch, so a declined signature simply discards it.
        String key = "message.melmelix.planet.warden_sig." + theme().name().toLowerCase(Locale.ROOT);
        int a;
        int ticks;
        // Each case either returns false when the target is out of range or sets the action and
        // its length. Any theme not named here, CALLISTO included, falls to the orbit attack.
        switch (theme()) {
            case VENUS -> { // Three fire lanes around the Warden.
                if (d > 11) return false;
                a = ERUPT; ticks = 44;
                // A random base angle rotates the three lanes so their safe gaps differ per cast.
                sigAngle = random.nextDouble() * Math.PI * 2;
                sl.playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.HOSTILE, 2f, 0.5f);
            }
            case MARS -> { // A beam that sweeps across the target.
                if (d < 4 || d > 22 || !hasLineOfSight(t)) return false;
                a = SWEEP; ticks = 54;
                // atan2 gives the target's bearing in the horizontal plane. Starting 55° to one
                // side, the sweep in tickSignature turns (54 - 10) * 2.5 = 110°, so it crosses the
                // target's starting bearing midway.
                sigAngle = Math.atan2(t.getZ() - getZ(), t.getX() - getX()) - Math.toRadians(55); // start off to the side of the target
                sl.playSound(null, getX(), getY(), getZ(), ContentRegistry.WARDEN_BEAM.get(), SoundSource.HOSTILE, 2.5f, 0.8f);
            }
            case EUROPA -> { // A closing ring of water that pulls players inward.
                if (d < 3 || d > 14) return false;
                a = TIDE; ticks = 36;
                sl.playSound(null, getX(), getY(), getZ(), SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, SoundSource.HOSTILE, 3f, 0.5f);
            }
            case TRITON -> { // A freezing burst close around the Warden.
                if (d > 8) return false;
                a = FROST; ticks = 40;
                sl.playSound(null, getX(), getY(), getZ(), SoundEvents.POWDER_SNOW_BREAK, SoundSource.HOSTILE, 3f, 0.4f);
            }
            default -> { // Orbiting glyphs, then an expanding ring.
                if (d > 13) return false;
                a = ORBIT; ticks = 52;
                sl.playSound(null, getX(), getY(), getZ(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 3f, 0.6f);
            }
        }
        // The orbit hit list is cleared before every signature, not only orbits, so no stale
        // entries survive into the next ring.
        sigHit.clear();
        act(a, ticks);
        for (ServerPlayer p : near(sl, 30)) {
            p.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.AQUA), true);
        }
        return true;
    }

    /** Ground point at angle/radius around the Warden — the lanes the signatures run along. */
    private Vec3 along(double angle, double dist) {
        // Stays relative to the warden's current position, so lanes move with it if it is pushed.
        return new Vec3(getX() + Math.cos(angle) * dist, getY() + 0.1, getZ() + Math.sin(angle) * dist);
    }

    /**
     * Runs every tick for the signature actions. Each case reads actionLeft, or an elapsed count
     * derived from it, against the tick count signature() set, so changing a duration there shifts
     * these timings.
     */
    private void tickSignature(ServerLevel sl, int a) {
        switch (a) {
            case ERUPT -> { // Three lanes: lava while telegraphing, then flames that burn.
                // In the 44-tick eruption, the lanes show lava while actionLeft is 43 to 15 and
                // burn from 14 down to 0, which is SLAM_TICKS - 12.
                boolean burst = actionLeft <= SLAM_TICKS - 12;
                for (int i = 0; i < 3; i++) {
                    // Three lanes spaced 120° apart, each from 1.5 to 11 blocks out, with
                    // particles twice as dense once bursting.
                    double ang = sigAngle + i * Math.PI * 2 / 3;
                    for (double s = 1.5; s < 11; s += burst ? 0.5 : 1.0) {
                        var p = along(ang, s);
                        sl.sendParticles(burst ? ParticleTypes.FLAME : ParticleTypes.LAVA,
                                p.x, p.y + 0.2, p.z, burst ? 3 : 1, 0.15, 0.4, 0.15, burst ? 0.03 : 0);
                    }
                    // Damage is checked every other tick. The player's offset is projected onto
                    // the lane: along must be between 1 and 11, across under 1.2, and the feet
                    // less than a block above the warden's, so jumping onto higher ground escapes.
                    if (burst && actionLeft % 2 == 0) {
                        for (ServerPlayer pl : near(sl, 14)) {
                            Vec3 rel = pl.position().subtract(position());
                            double alongD = rel.x * Math.cos(ang) + rel.z * Math.sin(ang);
                            double across = Math.abs(-rel.x * Math.sin(ang) + rel.z * Math.cos(ang));
                            if (alongD > 1 && alongD < 11 && across < 1.2 && pl.getY() - getY() < 1.0) {
                                pl.hurt(sl.damageSources().inFire(), 4f);
                                pl.igniteForSeconds(4);
                            }
                        }
                    }
                }
                // Fires once, on the first burst tick.
                if (actionLeft == SLAM_TICKS - 12) {
                    sl.playSound(null, getX(), getY(), getZ(), SoundEvents.BLAZE_SHOOT, SoundSource.HOSTILE, 3f, 0.5f);
                    for (ServerPlayer p : near(sl, 28)) ScreenFx.shake(p, 12, 0.6f);
                }
            }
            case SWEEP -> { // Aim, then the beam sweeps once; dodge by moving across it.
                // The elapsed tick runs from 1 to 54. The first 9 ticks only aim, while the angle
                // stays at the start because of max(0, ...), and the beam turns 2.5° per tick from
                // t = 10.
                int t = 54 - actionLeft;
                double ang = sigAngle + Math.toRadians(Math.max(0, t - 10) * 2.5); // ~110° over the fire window
                Vec3 dir = new Vec3(Math.cos(ang), -0.12, Math.sin(ang)).normalize();
                // The sweep also writes beamDir, which the shared beam field holds until the next
                // beam charge resets it.
                beamDir = dir;
                this.getLookControl().setLookAt(getX() + dir.x * 8, getEyeY() + dir.y * 8, getZ() + dir.z * 8, 60f, 30f);
                line(sl, dir, 20, t < 10 ? ParticleTypes.END_ROD : ParticleTypes.GLOW, t < 10 ? 0.8 : 0.5);
                if (t >= 10 && t % 2 == 0) {
                    Vec3 o = getEyePosition();
                    for (ServerPlayer p : near(sl, 24)) {
                        // Hits are measured from chest height, 0.9 above the feet, to the beam
                        // line. The player must be ahead of the eye and within 20 blocks along it,
                        // and their perpendicular distance from the beam must be under 1.4.
                        Vec3 rel = p.position().add(0, 0.9, 0).subtract(o);
                        double alongD = rel.dot(dir);
                        if (alongD > 0 && alongD < 20 && rel.subtract(dir.scale(alongD)).length() < 1.4) {
                            p.hurt(sl.damageSources().indirectMagic(this, this), 4f);
                        }
                    }
                }
            }
            case TIDE -> { // A shrinking ring of water, then nearby players are pulled toward the Warden.
                // The ring shrinks as the countdown falls, from 2 + 35 * 0.45 = 17.75 blocks on
                // the first tick to 2 on the last.
                double r = 2.0 + actionLeft * 0.45;
                for (int i = 0; i < 24; i++) {
                    double ang = i * Math.PI / 12 + actionLeft * 0.15;
                    sl.sendParticles(ParticleTypes.SPLASH, getX() + Math.cos(ang) * r, getY() + 0.3,
                            getZ() + Math.sin(ang) * r, 2, 0.1, 0.2, 0.1, 0.02);
                }
                // The pull fires once, at actionLeft 10 (ROAR_TICKS - 26).
                if (actionLeft == ROAR_TICKS - 26) {
                    sl.playSound(null, getX(), getY(), getZ(), SoundEvents.PLAYER_SPLASH_HIGH_SPEED, SoundSource.HOSTILE, 3f, 0.6f);
                    for (ServerPlayer p : near(sl, 15)) {
                        Vec3 to = position().subtract(p.position()).multiply(1, 0, 1);
                        double d = to.length();
                        if (d > 1.5) {
                            // The horizontal pull strength grows with distance and is capped at
                            // 1.6. At 5 blocks it is 0.35 + 0.6 = 0.95, and from about 10.4 blocks
                            // the cap applies. Players within 1.5 blocks are not pulled but still
                            // get the particles.
                            Vec3 v = to.normalize().scale(Math.min(1.6, 0.35 + d * 0.12));
                            p.setDeltaMovement(v.x, 0.25, v.z);
                            // Setting hurtMarked makes the server send the new velocity to the
                            // client, without which player motion changes don't reach the player.
                            p.hurtMarked = true;
                        }
                        sl.sendParticles(ParticleTypes.BUBBLE_POP, p.getX(), p.getY() + 1, p.getZ(), 12, 0.4, 0.5, 0.4, 0.05);
                    }
                }
            }
            case ORBIT -> {
                // The elapsed tick runs from 1 to 52: glyphs orbit for the first 25 ticks, then
                // the ring grows from 2.5 blocks at t = 26 to about 13.4 at t = 52.
                int t = 52 - actionLeft;
                if (t < 26) { // glyphs orbit the Warden
                    for (int i = 0; i < 3; i++) {
                        double ang = t * 0.35 + i * Math.PI * 2 / 3;
                        sl.sendParticles(GLYPH, getX() + Math.cos(ang) * 2.5, getY() + 1.5 + Math.sin(t * 0.5) * 0.4,
                                getZ() + Math.sin(ang) * 2.5, 2, 0.05, 0.05, 0.05, 0.0);
                    }
                } else { // an expanding ring that hits each grounded player once
                    double r = 2.5 + (t - 26) * 0.42;
                    ring(sl, r, 36);
                    if (t == 26) {
                        sl.playSound(null, getX(), getY(), getZ(), ContentRegistry.WARDEN_SLAM.get(), SoundSource.HOSTILE, 2f, 1.4f);
                    }
                    for (ServerPlayer p : near(sl, 16)) {
                        double d = Math.hypot(p.getX() - getX(), p.getZ() - getZ());
                        // A player is hit when within 0.9 of the ring's radius horizontally, not
                        // yet in sigHit, and on the ground or less than 0.6 above the warden's
                        // feet, so a jump can clear it.
                        if (Math.abs(d - r) < 0.9 && !sigHit.contains(p.getUUID()) && (p.onGround() || p.getY() - getY() < 0.6)) {
                            sigHit.add(p.getUUID());
                            p.hurt(sl.damageSources().indirectMagic(this, this), 8f);
                            Vec3 away = p.position().subtract(position()).multiply(1, 0, 1).normalize();
                            p.setDeltaMovement(away.x * 0.6, 0.5, away.z * 0.6);
                            p.hurtMarked = true;
                        }
                    }
                }
            }
            case FROST -> { // A shrinking, rising swirl of snow, then a freezing burst.
                // The swirl shrinks from about 9.3 blocks to 1.5 and rises 0.05 per tick as the
                // countdown runs down.
                double r = 1.5 + actionLeft * 0.2;
                for (int i = 0; i < 16; i++) {
                    double ang = i * Math.PI / 8 - actionLeft * 0.2;
                    sl.sendParticles(ParticleTypes.SNOWFLAKE, getX() + Math.cos(ang) * r,
                            getY() + 0.5 + (40 - actionLeft) * 0.05, getZ() + Math.sin(ang) * r, 1, 0.05, 0.1, 0.05, 0);
                }
                // The burst lands once, at actionLeft 10, on every player within 7.5 blocks.
                if (actionLeft == 10) {
                    sl.playSound(null, getX(), getY(), getZ(), SoundEvents.PLAYER_HURT_FREEZE, SoundSource.HOSTILE, 3f, 0.5f);
                    sl.sendParticles(ParticleTypes.SNOWFLAKE, getX(), getY() + 1, getZ(), 120, 3.5, 1, 3.5, 0.08);
                    for (ServerPlayer p : near(sl, 7.5)) {
                        p.hurt(sl.damageSources().freeze(), 6f);
                        // Adds 220 frozen ticks on top of the current count, treating a negative
                        // count as 0.
                        p.setTicksFrozen(Math.max(p.getTicksFrozen(), 0) + 220);
                        // Amplifier 2 is Slowness III, applied for 100 ticks.
                        p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 2));
                    }
                }
            }
            default -> {}
        }
    }

    /**
     * Distance is measured from this entity in 3D and compared squared, and dead players and
     * spectators are left out.
     */
    private List<ServerPlayer> near(ServerLevel sl, double r) {
        return sl.getPlayers(p -> p.isAlive() && !p.isSpectator() && p.distanceToSqr(this) < r * r);
    }

    /**
     * Shared dust particle for the slam rings, orbit glyphs and rain markers.
     */
    private static final DustParticleOptions GLYPH =
            new DustParticleOptions(new Vector3f(0.45f, 1.0f, 0.5f), 1.4f);

    private void tickAction(ServerLevel sl, int a) {
        // Signature ids are the highest action ids, so anything from ERUPT upward goes to
        // tickSignature; new non-signature ids must stay below ERUPT.
        if (a >= ERUPT) { tickSignature(sl, a); return; }
        switch (a) {
            case WAKE -> {
                if (actionLeft % 8 == 0) sl.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 0.2, getZ(), 12, 1.2, 0.1, 1.2, 0.02);
                // Plays once, 30 ticks before the wake ends.
                if (actionLeft == WAKE_TICKS - 50) sl.playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_EMERGE, SoundSource.HOSTILE, 2f, 0.8f);
            }
            case RISE -> {
                if (actionLeft % 4 == 0) sl.sendParticles(ParticleTypes.DUST_PLUME, getX(), getY() + 0.1, getZ(), 6, 0.4, 0.1, 0.4, 0.02);
            }
            case SLAM_WIND -> {
                // The slam telegraphs with a fixed glyph ring and an inner ring that grows toward it
                // as the windup runs out (wider on the Warden than on other guardians).
                double r = !warden() ? 4.0 : phase == 3 ? 8.0 : 6.0;
                int total = !warden() ? 18 : phase == 3 ? 20 : SLAM_TICKS;
                double k = 1.0 - (double) actionLeft / total;
                ring(sl, r * (0.35 + 0.65 * k), 28);
                ring(sl, r, 20);
            }
            case BEAM_CHARGE -> {
                LivingEntity t = this.getTarget();
                // The aim follows the target while actionLeft is above 10, then freezes for the
                // last 11 ticks of the 32-tick charge, which is the window to step aside.
                if (t != null && actionLeft > 10) {
                    this.getLookControl().setLookAt(t, 30f, 30f);
                    beamDir = t.getEyePosition().subtract(this.getEyePosition()).normalize();
                }
                if (beamDir != null && actionLeft % 2 == 0) line(sl, beamDir, 26, ParticleTypes.END_ROD, 0.7);
            }
            case BEAM_FIRE -> {
                if (beamDir != null) {
                    line(sl, beamDir, 26, ParticleTypes.GLOW, 0.4);
                    // Damage is checked every other tick of the 16-tick beam, against a 26-block
                    // line with a 1.3 radius from chest height.
                    if (actionLeft % 2 == 0) {
                        Vec3 o = this.getEyePosition();
                        for (ServerPlayer p : near(sl, 28)) {
                            Vec3 rel = p.position().add(0, 0.9, 0).subtract(o);
                            double along = rel.dot(beamDir);
                            if (along > 0 && along < 26 && rel.subtract(beamDir.scale(along)).length() < 1.3) {
                                p.hurt(sl.damageSources().indirectMagic(this, this), 5f);
                            }
                        }
                    }
                }
            }
            case LUNGE_WIND -> {
                LivingEntity t = this.getTarget();
                // Faces the target during the 12-tick windup; endAction then launches the leap
                // toward where the target is at that moment.
                if (t != null) this.getLookControl().setLookAt(t, 30f, 30f);
                sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY() + 1.4, getZ(), 2, 0.3, 0.3, 0.3, 0.05);
            }
            case RAIN -> {
                for (Vec3 s : shards) {
                    // Each marked spot shows a glyph circle of radius 1.6 until actionLeft reaches
                    // 8, gets a cloud six blocks up at 8, and is struck when the action ends.
                    if (actionLeft > 8) {
                        for (int i = 0; i < 10; i++) {
                            double ang = i * Math.PI / 5 + tickCount * 0.1;
                            sl.sendParticles(GLYPH, s.x + Math.cos(ang) * 1.6, s.y + 0.1, s.z + Math.sin(ang) * 1.6, 1, 0.0, 0.0, 0.0, 0);
                        }
                    } else if (actionLeft == 8) {
                        sl.sendParticles(ParticleTypes.CLOUD, s.x, s.y + 6, s.z, 20, 0.5, 2, 0.5, 0);
                    }
                }
            }
            default -> {}
        }
    }

    /**
     * Runs on the tick an action's countdown hits 0. Slam, beam charge and tide chain into another
     * action; every other action returns to NONE, directly or after a follow-up.
     */
    private void endAction(ServerLevel sl, int a) {
        switch (a) {
            case SLAM_WIND -> {
                // The 12-tick SLAM_HIT has no tick behaviour and ends to NONE through the default
                // case, so it acts as a recovery pause.
                act(SLAM_HIT, 12);
                double r = !warden() ? 4.0 : phase == 3 ? 8.0 : 6.0;
                sl.playSound(null, getX(), getY(), getZ(), ContentRegistry.WARDEN_SLAM.get(), SoundSource.HOSTILE, 3f, 1f);
                sl.sendParticles(ParticleTypes.EXPLOSION, getX(), getY() + 0.3, getZ(), 6, r * 0.4, 0.2, r * 0.4, 0);
                ring(sl, r, 40);
                for (ServerPlayer p : near(sl, 28)) ScreenFx.shake(p, 14, 0.8f);
                // Candidates come from a box inflated by r around the bounding box, then are
                // filtered by true distance r + 0.5. Other guardians are skipped, as are entities
                // more than 1.3 above the feet or airborne more than 0.4 above, so jumping dodges.
                for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(r, 2, r))) {
                    if (e == this || e instanceof GuardianEntity || e.distanceTo(this) > r + 0.5 || e.getY() - getY() > 1.3) continue;
                    if (!e.onGround() && e.getY() - getY() > 0.4) continue;
                    // Damage is 8 for non-wardens, 11 for a warden and 14 in phase 3.
                    e.hurt(damageSources().mobAttack(this), !warden() ? 8f : phase == 3 ? 14f : 11f);
                    Vec3 away = e.position().subtract(this.position()).multiply(1, 0, 1).normalize();
                    e.setDeltaMovement(away.x * (warden() ? 1.1 : 0.7), warden() ? 0.75 : 0.5, away.z * (warden() ? 1.1 : 0.7));
                    e.hurtMarked = true;
                }
            }
            case BEAM_CHARGE -> act(BEAM_FIRE, BEAM_TICKS);
            case ROAR -> {
                act(NONE, 0);
                // Phase 2 brings two sentries and phase 3 brings three.
                summon(sl, phase == 2 ? 2 : 3);
            }
            case LUNGE_WIND -> {
                LivingEntity t = this.getTarget();
                act(NONE, 0);
                if (t != null) {
                    Vec3 v = t.position().subtract(this.position()).multiply(1, 0, 1).normalize();
                    // The leap is 1.15 horizontally toward the target and 0.42 up; hurtMarked
                    // syncs the velocity.
                    this.setDeltaMovement(v.x * 1.15, 0.42, v.z * 1.15);
                    this.hurtMarked = true;
                    sl.playSound(null, getX(), getY(), getZ(), SoundEvents.BREEZE_JUMP, SoundSource.HOSTILE, 1f, 0.6f);
                }
            }
            case RAIN -> {
                for (Vec3 s : shards) {
                    sl.sendParticles(ParticleTypes.EXPLOSION, s.x, s.y + 0.3, s.z, 2, 0.4, 0.1, 0.4, 0);
                    sl.playSound(null, s.x, s.y, s.z, SoundEvents.POINTED_DRIPSTONE_BREAK, SoundSource.HOSTILE, 2f, 0.5f);
                    // Each spot strikes a box 3.6 blocks wide, reaching from 1 below to 3 above
                    // the captured position, for 9 damage to any living entity that isn't a
                    // guardian.
                    for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
                            new AABB(s.x - 1.8, s.y - 1, s.z - 1.8, s.x + 1.8, s.y + 3, s.z + 1.8))) {
                        if (e instanceof GuardianEntity) continue;
                        e.hurt(damageSources().mobAttack(this), 9f);
                    }
                }
                shards.clear();
                act(NONE, 0);
            }
            case TIDE -> {
                // The tide is followed by a slam.
                act(SLAM_WIND, SLAM_TICKS - 8);
                sl.playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.HOSTILE, 2f, 0.6f);
            }
            default -> act(NONE, 0);
        }
    }

    /**
     * Places n particles evenly around a horizontal circle of radius r, just above the feet.
     */
    private void ring(ServerLevel sl, double r, int n) {
        for (int i = 0; i < n; i++) {
            double ang = i * 2 * Math.PI / n;
            sl.sendParticles(GLYPH, getX() + Math.cos(ang) * r, getY() + 0.15, getZ() + Math.sin(ang) * r, 1, 0.0, 0.0, 0.0, 0);
        }
    }

    /**
     * Starts one block from the eye so particles don't cover the model, and places them every step
     * up to len.
     */
    private void line(ServerLevel sl, Vec3 dir, double len, ParticleOptions p, double step) {
        Vec3 o = this.getEyePosition();
        for (double s = 1; s < len; s += step) {
            sl.sendParticles(p, o.x + dir.x * s, o.y + dir.y * s, o.z + dir.z * s, 1, 0.02, 0.02, 0.02, 0);
        }
    }

    private void summon(ServerLevel sl, int n) {
        for (int i = 0; i < n; i++) {
            // create can return null, in which case that sentry is skipped and fewer spawn.
            GuardianEntity g = ContentRegistry.SENTRY.get().create(sl);
            if (g == null) continue;
            double ang = random.nextDouble() * Math.PI * 2;
            // Each sentry spawns five blocks from the warden in a random direction, at the
            // warden's height.
            g.moveTo(getX() + Math.cos(ang) * 5, getY(), getZ() + Math.sin(ang) * 5, random.nextFloat() * 360, 0);
            Poi p = PoiCatalog.byId(poi);
            // Sentries inherit the same POI, home and radius only when the POI id resolves;
            // otherwise they keep the defaults.
            if (p != null) g.setup(p, home, homeR);
            g.finalizeSpawn(sl, sl.getCurrentDifficultyAt(g.blockPosition()), MobSpawnType.MOB_SUMMONED, null);
            // Rising makes the sentry immune for its first 24 ticks.
            g.rise();
            sl.addFreshEntity(g);
        }
        sl.playSound(null, getX(), getY(), getZ(), ContentRegistry.SENTRY_RISE.get(), SoundSource.HOSTILE, 2f, 0.8f);
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // Clears the boss bar immediately, even while vanilla death handling runs on.
        if (bar != null) bar.removeAllPlayers();
        // Only wardens and champions report a kill. Fighters who are offline or in another level
        // are dropped from the list handed over.
        if ((warden() || champion()) && level() instanceof ServerLevel sl) {
            List<ServerPlayer> who = new ArrayList<>();
            for (UUID u : fighters) {
                ServerPlayer p = sl.getServer().getPlayerList().getPlayer(u);
                if (p != null && p.level() == sl) who.add(p);
            }
            if (warden()) DungeonRuntime.wardenDown(this, who);
            else DungeonRuntime.championDown(this, who);
        }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Covers unloading and discarding, which don't go through die(), so the bar never lingers
        // on players' screens.
        super.remove(reason);
        if (bar != null) bar.removeAllPlayers();
    }

    @Override
    protected boolean shouldDespawnInPeaceful() {
        // Guardians placed for a point of interest are kept on peaceful difficulty.
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Also never despawns by distance, matching setPersistenceRequired in the constructor.
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Only the placement, theme, phase and rank survive a save; the current action, cooldowns,
        // shards and fighter list start fresh after a load.
        super.addAdditionalSaveData(tag);
        tag.putString("GuardianPoi", poi);
        tag.putInt("GuardianTheme", this.entityData.get(THEME));
        if (home != null) tag.put("GuardianHome", NbtUtils.writeBlockPos(home));
        tag.putInt("GuardianHomeR", homeR);
        tag.putInt("GuardianPhase", phase);
        tag.putInt("GuardianRank", this.entityData.get(RANK));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        poi = tag.getString("GuardianPoi");
        this.entityData.set(THEME, tag.getInt("GuardianTheme"));
        // An absent key yields an empty Optional, so home becomes null and the tether stays off.
        home = NbtUtils.readBlockPos(tag, "GuardianHome").orElse(null);
        homeR = tag.contains("GuardianHomeR") ? tag.getInt("GuardianHomeR") : 16;
        // A missing key reads as 0, which the max raises to the starting phase 1.
        phase = Math.max(1, tag.getInt("GuardianPhase"));
        this.entityData.set(RANK, tag.getInt("GuardianRank"));
    }
}
