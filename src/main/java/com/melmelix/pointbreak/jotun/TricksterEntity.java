/*
 * Runs a follower mob that fights beside one player on a server. Each AI tick it counts down its
 * cooldowns and resolves any pending vanish. It then picks a target near its player and runs the
 * first ready action: decoy illusions, a blink stab, a three-dagger throw, a lightning bolt or a
 * close stab, and otherwise it paths. The same class serves as a short-lived illusion, marked by a
 * synced flag, which only counts down its lifespan and bursts when hit or expired. Damage never
 * lands; a hit from a giant or ice shard may start vanish() instead, whose countdown
 * customServerAiStep() later resolves. Scripted callers steer it through walkTo(), face(),
 * blinkTo() and setAct(), while the scripted flag turns off its combat logic.
 */
package com.melmelix.pointbreak.jotun;

import com.melmelix.npc.Talker;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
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
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Trickster: an invulnerable companion that follows its player, throws daggers,
 * casts lightning, blinks behind targets and spawns decoy illusions.
 *
 * <p>Illusion clones are the same class flagged {@link #CLONE}; they expire after their
 * lifespan or burst when hit. No Trickster is saved with the chunk.
 */
public class TricksterEntity extends PathfinderMob implements Talker {

    /**
     * Synced to clients; illusions() and illusion() set it right after construction, before the
     * entity is added to the level.
     */
    private static final EntityDataAccessor<Boolean> CLONE =
            SynchedEntityData.defineId(TricksterEntity.class, EntityDataSerializers.BOOLEAN);
    /** Current scripted act: ACT_NONE, ACT_CUFFED or ACT_RAISE. */
    private static final EntityDataAccessor<Integer> ACT =
            SynchedEntityData.defineId(TricksterEntity.class, EntityDataSerializers.INT);
    /**
     * Plain int codes stored in the synced ACT field; setAct accepts any int without checking it
     * against these.
     */
    public static final int ACT_NONE = 0, ACT_CUFFED = 1, ACT_RAISE = 2;

    /** Particle palette. */
    static final Vector3f GREEN = new Vector3f(0.30f, 0.95f, 0.42f);
    static final Vector3f DEEP = new Vector3f(0.10f, 0.55f, 0.22f);
    static final Vector3f BRONZE = new Vector3f(0.86f, 0.62f, 0.28f);

    /** The player this Trickster follows (null for illusions). */
    public UUID master;
    /** Trip this Trickster belongs to. */
    public int trip = -1;
    /** When set, the Trickster runs no combat AI and cannot be pushed. */
    public boolean scripted;
    /** Speaker name override for dialogue. */
    Component voice;

    // cooldowns in ticks; ready at <= 0
    private int life = -1;        // illusion lifespan
    /**
     * The starting values stagger first uses after spawn: the bolt after 20 ticks, daggers after
     * 30, a blink after 40 and illusions after 120. stabCd starts at 0, so a close stab is ready
     * at once. All go negative while unused, which still counts as ready.
     */
    private int blinkCd = 40, daggerCd = 30, boltCd = 20, cloneCd = 120, stabCd;
    /**
     * -1 means not vanished. A value n >= 0 keeps the Trickster hidden for n + 1 AI ticks, because
     * it reappears on the tick the counter is read as 0.
     */
    private int vanished = -1;    // ticks of blink-vanish left
    /**
     * Destination applied when the vanish countdown ends; if it is null, the Trickster reappears
     * where it vanished.
     */
    private Vec3 reappear;
    /**
     * Shared countdown that throttles navigation requests, used by both follow() and the combat
     * step.
     */
    private int repath;

    /**
     * Every instance, clones included, is marked persistent and holds a dagger in the main hand
     * that never drops.
     */
    public TricksterEntity(EntityType<? extends TricksterEntity> type, Level level) {
        super(type, level);
        this.setPersistenceRequired();
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(JotunRegistry.DAGGER.get()));
        this.setDropChance(EquipmentSlot.MAINHAND, 0.0f);
    }

    /**
     * The step height above one block lets it walk up full-block ledges.
     */
    public static AttributeSupplier.Builder attributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.34D)
                .add(Attributes.FOLLOW_RANGE, 40.0D)
                .add(Attributes.ATTACK_DAMAGE, 7.0D)
                .add(Attributes.STEP_HEIGHT, 1.1D);
    }

    /**
     * Builds and positions a real Trickster for a given player and trip; it is not added to the
     * level here.
     */
    public static TricksterEntity create(Level level, Vec3 at, float yaw, UUID master, int trip) {
        TricksterEntity e = new TricksterEntity(JotunRegistry.TRICKSTER.get(), level);
        e.moveTo(at.x, at.y, at.z, yaw, 0.0f);
        e.setYHeadRot(yaw);
        e.setYBodyRot(yaw);
        e.master = master;
        e.trip = trip;
        return e;
    }

    public boolean isClone() {
        return this.entityData.get(CLONE);
    }

    public int act() {
        return this.entityData.get(ACT);
    }

    public void setAct(int act) {
        this.entityData.set(ACT, act);
    }

    /**
     * Both synced values must be defined here before entityData.get or set can be used on them.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(CLONE, false);
        builder.define(ACT, ACT_NONE);
    }

    /**
     * Goals only cover floating and looking at players; all movement and combat run in
     * customServerAiStep.
     */
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 10.0f));
    }

    // ---- effects ----

    static void puff(ServerLevel level, Vec3 at) {
        // Every blink, vanish, reappearance and illusion gets this layered burst at body height,
        // then the blink sound at a pitch randomised between 0.9 and 1.1.
        level.sendParticles(new DustParticleOptions(GREEN, 1.4f), at.x, at.y + 1.0, at.z,
                30, 0.35, 0.6, 0.35, 0.02);
        level.sendParticles(new DustParticleOptions(DEEP, 1.8f), at.x, at.y + 0.9, at.z,
                16, 0.4, 0.5, 0.4, 0.02);
        level.sendParticles(new DustParticleOptions(BRONZE, 0.7f), at.x, at.y + 1.0, at.z,
                6, 0.3, 0.6, 0.3, 0.02);
        level.sendParticles(ParticleTypes.WITCH, at.x, at.y + 1.0, at.z, 10, 0.3, 0.5, 0.3, 0.05);
        level.playSound(null, at.x, at.y, at.z, JotunRegistry.BLINK.get(), SoundSource.NEUTRAL,
                0.9f, 0.9f + level.random.nextFloat() * 0.2f);
    }

    /** Lightning between two points. */
    static void boltFx(ServerLevel level, Vec3 from, Vec3 to) {
        // Walks the segment in 0.35-block steps, so a 3.5-block bolt draws 10 dust points. A
        // zero-length segment skips the loop, so the division by len never runs.
        Vec3 d = to.subtract(from);
        double len = d.length();
        for (double t = 0; t < len; t += 0.35) {
            Vec3 p = from.add(d.scale(t / len));
            level.sendParticles(new DustParticleOptions(GREEN, 1.0f), p.x, p.y, p.z,
                    1, 0.03, 0.03, 0.03, 0.0);
            // Adds an end-rod spark when int(t*3) is a multiple of 4. For t = 0, 0.35, 0.70, 1.05,
            // 1.40 the values are 0, 1, 2, 3, 4, so sparks fall at 0 and 1.40, about every fourth
            // step.
            if ((int) (t * 3) % 4 == 0) {
                level.sendParticles(ParticleTypes.END_ROD, p.x, p.y, p.z, 1, 0.02, 0.02, 0.02, 0.0);
            }
        }
        level.sendParticles(new DustParticleOptions(GREEN, 1.6f), to.x, to.y, to.z,
                14, 0.3, 0.3, 0.3, 0.05);
        level.playSound(null, from.x, from.y, from.z, JotunRegistry.BOLT.get(), SoundSource.NEUTRAL,
                1.0f, 0.9f + level.random.nextFloat() * 0.2f);
    }

    // ---- blinks ----

    /** Vanish for {@code ticks}, then reappear at {@code at}. Server-side. */
    public void vanish(Vec3 at, int ticks) {
        // Only starts the vanish: it puffs at the old spot, turns invisible and stops.
        // customServerAiStep later moves it to at and makes it visible once the countdown ends.
        if (!(this.level() instanceof ServerLevel level)) return;
        puff(level, this.position());
        this.setInvisible(true);
        this.vanished = ticks;
        this.reappear = at;
        this.getNavigation().stop();
    }

    /** Blink instantly. Server-side. */
    public void blinkTo(Vec3 at, float faceYaw) {
        // Navigation is stopped so a path planned from the old position is dropped after the jump.
        if (!(this.level() instanceof ServerLevel level)) return;
        puff(level, this.position());
        this.moveTo(at.x, at.y, at.z, faceYaw, 0.0f);
        this.setYHeadRot(faceYaw);
        this.setYBodyRot(faceYaw);
        this.getNavigation().stop();
        puff(level, at);
    }

    // ---- brain ----

    @Override
    protected void customServerAiStep() {
        // Illusions do nothing beyond the lifespan countdown; with life starting at 160, one
        // bursts on its 160th AI tick.
        super.customServerAiStep();
        if (!(this.level() instanceof ServerLevel level)) return;

        // Illusions only count down their lifespan.
        if (this.isClone()) {
            life--;
            if (life <= 0) burst(level);
            return;
        }

        // Cooldowns keep counting during a vanish and while scripted or idle, so actions may be
        // ready as soon as combat resumes.
        blinkCd--;
        daggerCd--;
        boltCd--;
        cloneCd--;
        stabCd--;

        // While vanished, the rest of the AI is skipped. The post-decrement makes the reappearance
        // fire on the tick the counter reads 0 and leaves it at -1.
        if (vanished >= 0) {
            if (vanished-- == 0) {
                this.setInvisible(false);
                if (reappear != null) {
                    this.moveTo(reappear.x, reappear.y, reappear.z, this.getYRot(), 0.0f);
                    puff(level, reappear);
                }
            }
            return;
        }

        // Scripted or without a player: no combat AI.
        if (scripted || master == null) return;
        // Looks the player up by UUID every tick; an offline, dead or other-dimension player
        // leaves the Trickster idle for that tick.
        ServerPlayer p = level.getServer().getPlayerList().getPlayer(master);
        if (p == null || p.level() != level || !p.isAlive()) return;

        // Too far from the player: blink to their side.
        if (this.distanceToSqr(p) > 28.0 * 28) {
            Vec3 side = JotunheimTrip.besidePlayer(p, 3.0);
            blinkTo(side, p.getYRot());
            return;
        }

        LivingEntity t = target(level, p);
        if (t == null) {
            follow(p);
            return;
        }
        // Distance in blocks, used by each action's range test below; actions are tried in order
        // and the first ready one ends the tick.
        this.getLookControl().setLookAt(t, 30.0f, 30.0f);
        double d = Math.sqrt(this.distanceToSqr(t));

        // With three or more giants near the player, spawn decoy illusions.
        if (cloneCd <= 0 && giantsNear(level, p.position(), 14) >= 3) {
            illusions(level, t);
            // The next illusions come after 340 to 459 ticks.
            cloneCd = 340 + this.random.nextInt(120);
            return;
        }
        // Blink behind the target and stab.
        if (blinkCd <= 0 && d < 22 && this.random.nextInt(3) == 0) {
            blinkStrike(t);
            // The blink cooldown is 70 to 109 ticks. Even when ready, the blink is taken on about
            // one tick in three; on the other ticks control falls through to the daggers and bolt.
            blinkCd = 70 + this.random.nextInt(40);
            return;
        }
        // Daggers only fire at mid range, 4 to 20 blocks: a fan of three throws 9 degrees apart,
        // then 55 to 79 ticks of cooldown.
        if (daggerCd <= 0 && d > 4 && d < 20) {
            IceShardEntity.throwDagger(this, t, -9.0f);
            IceShardEntity.throwDagger(this, t, 0.0f);
            IceShardEntity.throwDagger(this, t, 9.0f);
            this.swing(InteractionHand.MAIN_HAND);
            daggerCd = 55 + this.random.nextInt(25);
            return;
        }
        // The bolt needs line of sight and a range under 24. It hits at once for 8 magic damage;
        // no projectile is spawned.
        if (boltCd <= 0 && d < 24 && this.hasLineOfSight(t)) {
            // Starts 0.6 ahead of the eyes and 0.2 lower, and ends at 60 percent of the target's
            // height.
            Vec3 from = this.getEyePosition().add(this.getLookAngle().scale(0.6)).subtract(0, 0.2, 0);
            Vec3 to = t.position().add(0, t.getBbHeight() * 0.6, 0);
            boltFx(level, from, to);
            t.hurt(this.damageSources().indirectMagic(this, this), 8.0f);
            Vec3 dir = to.subtract(from).normalize();
            // The direction is negated because knockback pushes opposite to the vector it is
            // given, so the target is shoved away from the Trickster along the bolt.
            t.knockback(0.5, -dir.x, -dir.z);
            this.swing(InteractionHand.OFF_HAND);
            boltCd = 40 + this.random.nextInt(20);
            return;
        }
        // The close stab does not return, so the repositioning below still runs on the same tick.
        if (d < 3.0 && stabCd <= 0) {
            this.swing(InteractionHand.MAIN_HAND);
            t.hurt(this.damageSources().mobAttack(this), 7.0f);
            stabCd = 14;
        }

        // Every 10 ticks it closes in when farther than 7 blocks and backs off 4 blocks directly
        // away when nearer than 3.5; in between it keeps its current path.
        if (--repath <= 0) {
            repath = 10;
            if (d > 7.0) {
                this.getNavigation().moveTo(t, 1.1);
            } else if (d < 3.5) {
                // If both positions coincide, normalize yields a zero vector and the goal becomes
                // the Trickster's own spot.
                Vec3 away = this.position().subtract(t.position()).normalize().scale(4).add(this.position());
                this.getNavigation().moveTo(away.x, away.y, away.z, 1.1);
            }
        }
    }

    /** Frost beasts that have finished emerging take priority over giants. */
    private LivingEntity target(ServerLevel level, ServerPlayer p) {
        // A fully emerged frost beast within 22 blocks sideways and 8 vertically of the player
        // wins, taking the first in the list rather than the nearest.
        List<FrostBeastEntity> beasts = level.getEntitiesOfClass(FrostBeastEntity.class,
                p.getBoundingBox().inflate(22, 8, 22), b -> b.isAlive() && !b.emerging());
        if (!beasts.isEmpty()) return beasts.get(0);
        // Otherwise it takes the giant nearest the player, not the Trickster. Only giants within
        // 18 blocks count that are alive, not surrounding and at pose 0, excluding a king whose
        // king object reports beaten. It returns null if none qualify.
        List<FrostGiantEntity> near = level.getEntitiesOfClass(FrostGiantEntity.class,
                p.getBoundingBox().inflate(18, 8, 18),
                g -> g.isAlive() && !g.surrounding() && g.pose() == 0
                        && (!g.isKing() || g.king == null || !g.king.beaten()));
        return near.stream().min(Comparator.comparingDouble(g -> g.distanceToSqr(p))).orElse(null);
    }

    /**
     * Counts alive, non-surrounding giants in a box r sideways and 6 vertically around a point.
     * Unlike target() it ignores pose, so giants not at pose 0 still count toward the three needed
     * for illusions.
     */
    private static int giantsNear(ServerLevel level, Vec3 at, double r) {
        return level.getEntitiesOfClass(FrostGiantEntity.class,
                new AABB(at, at).inflate(r, 6, r),
                g -> g.isAlive() && !g.surrounding()).size();
    }

    /**
     * Used when there is no target, and it shares repath, so it acts only every 12 ticks. Beyond 7
     * blocks it paths beside the player, faster beyond 14; under 2.5 it stops; in between it keeps
     * its current path.
     */
    private void follow(ServerPlayer p) {
        if (--repath > 0) return;
        repath = 12;
        double d = this.distanceTo(p);
        if (d > 7.0) {
            Vec3 to = JotunheimTrip.besidePlayer(p, 3.0);
            this.getNavigation().moveTo(to.x, to.y, to.z, d > 14 ? 1.25 : 1.0);
        } else if (d < 2.5) {
            this.getNavigation().stop();
        }
    }

    private void blinkStrike(LivingEntity t) {
        // Reappear behind the target, facing it.
        double yaw = Math.toRadians(t.yBodyRot);
        Vec3 behind = t.position().add(Math.sin(yaw) * (1.6 + t.getBbWidth() * 0.5),
                0.0, -Math.cos(yaw) * (1.6 + t.getBbWidth() * 0.5));
        // atan2 gives the math angle from the blink spot to the target; subtracting 90 converts it
        // to Minecraft yaw, where 0 faces +Z.
        float face = (float) Mth.wrapDegrees(
                Math.toDegrees(Math.atan2(t.getZ() - behind.z, t.getX() - behind.x)) - 90.0);
        blinkTo(JotunheimTrip.ground(level(), behind), face);
        this.swing(InteractionHand.MAIN_HAND);
        // Deals 10 damage on arrival; stabCd then makes the close stab wait 10 ticks.
        t.hurt(this.damageSources().mobAttack(this), 10.0f);
        stabCd = 10;
    }

    private void illusions(ServerLevel level, LivingEntity t) {
        // Makes two clones, each at a random angle 4.5 blocks from the target, living 160 ticks
        // under this Trickster's trip. Because they come from the constructor, they also carry the
        // dagger.
        puff(level, this.position());
        for (int i = 0; i < 2; i++) {
            double a = this.random.nextDouble() * Math.PI * 2;
            Vec3 at = JotunheimTrip.ground(level, t.position().add(Math.cos(a) * 4.5, 0, Math.sin(a) * 4.5));
            TricksterEntity c = new TricksterEntity(JotunRegistry.TRICKSTER.get(), level);
            c.entityData.set(CLONE, true);
            c.life = 160;
            c.trip = this.trip;
            c.moveTo(at.x, at.y, at.z, this.random.nextFloat() * 360f, 0.0f);
            level.addFreshEntity(c);
            puff(level, at);
            // Nearby giants are lured onto the illusion two times in three.
            for (FrostGiantEntity g : level.getEntitiesOfClass(FrostGiantEntity.class,
                    c.getBoundingBox().inflate(10), giant -> giant.isAlive() && !giant.surrounding())) {
                // nextInt(3) != 0 holds for 1 and 2, so each giant within 10 blocks of a clone
                // switches to it with chance two in three, rolled separately for each clone.
                if (this.random.nextInt(3) != 0) g.setTarget(c);
            }
        }
        this.swing(InteractionHand.OFF_HAND);
    }

    /** Spawns a standalone illusion; returns null if it could not be added to the level. */
    public static TricksterEntity illusion(ServerLevel level, Vec3 at, float yaw, int trip, int life) {
        // Unlike illusions(), the puff plays only once the add succeeds, so a rejected clone shows
        // no effect.
        TricksterEntity c = new TricksterEntity(JotunRegistry.TRICKSTER.get(), level);
        c.entityData.set(CLONE, true);
        c.life = life;
        c.trip = trip;
        c.moveTo(at.x, at.y, at.z, yaw, 0.0f);
        c.setYHeadRot(yaw);
        c.setYBodyRot(yaw);
        if (!level.addFreshEntity(c)) return null;
        puff(level, at);
        return c;
    }

    /**
     * Expiry and any hit end an illusion the same way: a puff, then discard.
     */
    private void burst(ServerLevel level) {
        puff(level, this.position());
        this.discard();
    }

    // ---- harm rules ----

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Handles every hit itself without calling super and returns false on every path, so the
        // base class applies no damage or hurt reaction. Client-side or removed entities ignore
        // the hit.
        if (!(this.level() instanceof ServerLevel level) || this.isRemoved()) return false;
        if (this.isClone()) {
            // An illusion bursts when hit.
            burst(level);
            return false;
        }
        // The real Trickster never takes damage; blows from giants or ice shards make him
        // vanish and reappear nearby.
        if (vanished < 0 && !scripted
                && (source.getEntity() instanceof FrostGiantEntity
                || source.getDirectEntity() instanceof IceShardEntity)) {
            // Only runs when not already vanished, so hits during a vanish do not restart it. The
            // new spot is 6 blocks away at a random angle and is reached after 13 AI ticks.
            double a = this.random.nextDouble() * Math.PI * 2;
            vanish(JotunheimTrip.ground(level, this.position().add(Math.cos(a) * 6, 0, Math.sin(a) * 6)), 12);
        }
        return false;
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return true;
    }

    @Override
    public boolean isPushable() {
        // A scripted Trickster holds its staged position against shoves from other entities.
        return !scripted;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        // Any Trickster, clone or real, and any player count as allies, on top of the base rules.
        return other instanceof TricksterEntity || other instanceof Player || super.isAlliedTo(other);
    }

    @Override
    public Component speakerName() {
        // Falls back to the entity's own name when no override is set.
        return voice != null ? voice : this.getName();
    }

    @Override
    public void choose(ServerPlayer player, int option) {
        // no dialogue choices
    }

    @Override
    public void skipDialogue(ServerPlayer player) {
        // Skipping is passed to JotunheimTrip.skipLine with the same player.
        JotunheimTrip.skipLine(player);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
    }

    // ---- scripted control ----

    public void walkTo(Vec3 at, double speed) {
        this.getNavigation().moveTo(at.x, at.y, at.z, speed);
    }

    /**
     * Uses the same atan2-minus-90 yaw as blinkStrike, e.g. a point straight along +X gives -90.
     * It sets body, head and look control together so the turn shows at once.
     */
    public void face(Vec3 at) {
        float yaw = (float) Mth.wrapDegrees(
                Math.toDegrees(Math.atan2(at.z - this.getZ(), at.x - this.getX())) - 90.0);
        this.setYRot(yaw);
        this.setYHeadRot(yaw);
        this.setYBodyRot(yaw);
        this.getLookControl().setLookAt(at.x, at.y, at.z);
    }

    /** True for a real (non-clone) Trickster. */
    public static boolean real(LivingEntity e) {
        // Clones fail this test, which tells the companion apart from its decoys.
        return e instanceof TricksterEntity t && !t.isClone();
    }
}
