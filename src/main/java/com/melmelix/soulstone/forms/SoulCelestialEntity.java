/*
 * Soul Stone version of the Celestial boss: the inherited Celestial fight logic runs inside a
 * SoulFormState that gates every server step, owns the boss bar and records terrain edits. Each
 * server step first asks the state whether to act. It then either advances a SoulMorph animation,
 * during which the entity stands still and takes almost no damage, or runs the parent AI and
 * copies the parent bar onto the soul bar. Ground slams place temporary soul blocks through the
 * state's SoulBlocks, which are restored on the state's tick or at clean-up. Health drops pass
 * through the harm budget, and removal, defeat and outright death all go through the state so
 * conjured entities and blocks are put back.
 */
package com.melmelix.soulstone.forms;

import com.melmelix.ronan.CelestialEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Celestial called up by the Soul Stone: a Celestial whose raised ground is put
 * back afterwards and whose health loss is limited by the soul form's harm budget.
 */
public class SoulCelestialEntity extends CelestialEntity implements SoulForm {

    /**
     * Morph state synced to clients; defineSynchedData gives it the value 0 before any morph()
     * read.
     */
    private static final EntityDataAccessor<Integer> MORPH =
            SynchedEntityData.defineId(SoulCelestialEntity.class, EntityDataSerializers.INT);

    /** How long raised ground stays, in server ticks. */
    private static final int RAISED_FOR = 100;

    /**
     * Set by a field initialiser, so it is still null while the superclass constructor runs;
     * setHealth checks for that.
     */
    private final SoulFormState soul = new SoulFormState(this, SoulForms.Form.CELESTIAL);

    public SoulCelestialEntity(EntityType<? extends SoulCelestialEntity> type, Level level) {
        super(type, level);
        // A summoned form drops no experience.
        this.xpReward = 0;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 1400.0)
                .add(Attributes.ATTACK_DAMAGE, 36.0)
                .add(Attributes.MOVEMENT_SPEED, 0.16)
                .add(Attributes.ARMOR, 30.0)
                .add(Attributes.ARMOR_TOUGHNESS, 20.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 256.0)
                .add(Attributes.SCALE, 16.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(MORPH, 0);
    }

    @Override public SoulForms.Form soulForm() { return SoulForms.Form.CELESTIAL; }
    @Override public SoulFormState soul() { return soul; }

    @Override
    public void arrive(Vec3 at) {
        awakeAt(at);
        // Runs after awakeAt, so the form starts at max health whatever awakeAt left.
        setHealth(getMaxHealth()); // arrives at full health
    }

    // ---- the shared morph wiring -----------------------------------------

    @Override public int morph() { return entityData.get(MORPH); }
    @Override public void setMorph(int m) { entityData.set(MORPH, m); }
    /**
     * 0.275 of the box height; SoulMorph.step and callOff's particle spread both use the sphere
     * values.
     */
    @Override public float sphereRadius() { return 0.5f * getBbHeight() * 0.55f; }
    @Override public float sphereHeight() { return getBbHeight() * 0.5f; }

    @Override
    protected void customServerAiStep() {
        // False once the state is done, on a client, or when the stone has been missing past its
        // grace and the form was just called off.
        if (!soul.tick()) return;

        int m = morph();
        if (SoulMorph.morphing(m)) {
            // While morphing, the form is held in place and the bar is hidden with the health
            // fraction as progress; a gone result ends the form as a defeat.
            setDeltaMovement(Vec3.ZERO);
            int next = SoulMorph.step(this, m, sphereRadius(), sphereHeight());
            setMorph(next);
            soul.bar(false, null, getHealth() / getMaxHealth());
            if (SoulMorph.gone(next)) soul.defeated();
            return;
        }

        super.customServerAiStep();

        // The soul bar mirrors the Celestial's own: hidden in stage 3, and named
        // with the "_ult" key in stage 2.
        boolean ult = stage() == 2;
        soul.bar(stage() != 3,
                soulForm().barKey() + (ult ? "_ult" : ""),
                bar().getProgress());
    }

    @Override protected int ultBrokenStun() { return 0; }

    @Override
    protected List<ServerPlayer> fighters() {
        // Players within REACH of the form's home, limited to the fight's fighters when there is a
        // fight, in place of the parent's own selection.
        return soul.fighters();
    }

    @Override
    protected void startFall() {
        // Replaces the inherited fall: a form already leaving is left alone, otherwise morph is
        // set to 1000 and the morph branch of customServerAiStep takes over while SoulMorph
        // reports morphing.
        if (SoulMorph.leaving(morph())) return; // already going
        clearRaised();
        setMorph(1000);
        soul.bar(false, null, 0f);
    }

    // ---- no chunk to hold or throw ---------------------------------------

    @Override
    protected void holdChunk() { /* nothing falls; nothing is held */ }

    @Override
    protected void releaseChunk() { /* and nothing is thrown */ }

    @Override
    protected boolean blockedColumn(int x, int z) {
        return false;
    }

    @Override
    protected boolean feedsClientState() { return false; }

    // ---- the ground answers -----------------------------------------------

    @Override
    protected void raiseGround(Vec3 at, float damage) {
        if (!(level() instanceof ServerLevel level)) return;
        // Deadlines use the server tick count, the same clock SoulFormState.tick passes to
        // SoulBlocks.
        int now = level.getServer().getTickCount();
        // a dome of soul blocks, three high near the centre and two high at the rim
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                double dist = Math.hypot(dx, dz);
                // Keeps the 21 columns within 2.7 of the centre: (1,1) at 1.41 gets 3 blocks,
                // (2,1) at 2.24 gets 2, and (3,0) at 3.0 is skipped; 9 columns are three high.
                if (dist > 2.7) continue;
                int x = Mth.floor(at.x) + dx, z = Mth.floor(at.z) + dz;
                // find this column's ground (tolerant of slopes and ledges)
                int top = Integer.MIN_VALUE;
                // Scans ten blocks, from three above the centre down to six below, and stops at
                // the first full collision block or fluid; a column with neither gets nothing.
                for (int y = Mth.floor(at.y) + 3; y >= Mth.floor(at.y) - 6; y--) {
                    BlockPos q = new BlockPos(x, y, z);
                    if (level.getBlockState(q).isCollisionShapeFullBlock(level, q)
                            || !level.getFluidState(q).isEmpty()) { top = y; break; }
                }
                if (top == Integer.MIN_VALUE) continue;
                int h = dist < 1.5 ? 3 : 2;
                for (int k = 1; k <= h; k++) {
                    // Each block expires RAISED_FOR ticks from now, and the column's top block
                    // draws from the top palette; place refuses spots it cannot replace, so the
                    // dome may have gaps.
                    soul.blocks.place(level, new BlockPos(x, top + k, z),
                            SoulBlocks.soulBlock(random, k == h),
                            now + RAISED_FOR);
                }
            }
        }
        // launch and hurt everything standing on it
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(3.2, 3.0, 3.2),
                en -> en != this && en.isAlive())) {
            // Vertical speed is set outright and horizontal speed kept; hurtMarked sends the new
            // velocity to clients, and clearing invulnerableTime lets the hit land right after
            // another.
            e.setDeltaMovement(e.getDeltaMovement().x, 1.6, e.getDeltaMovement().z);
            e.hurtMarked = true;
            e.invulnerableTime = 0;
            e.hurt(damageSources().mobAttack(this), damage);
        }
        level.sendParticles(SoulTint.dust(2f), at.x, at.y + 1, at.z, 50, 1.5, 1.0, 1.5, 0);
        level.sendParticles(new BlockParticleOption(
                ParticleTypes.BLOCK, Blocks.ORANGE_CONCRETE.defaultBlockState()),
                at.x, at.y + 1, at.z, 60, 1.5, 0.8, 1.5, 0.2);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 2f, 0.6f);
    }

    // nothing else to put back — the raised blocks revert on their own timer
    @Override protected void clearRaised() { }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // During a morph only damage tagged to bypass invulnerability gets through.
        if (SoulMorph.morphing(morph())
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false; // untouchable while morphing
        }
        if (level().isClientSide) return super.hurt(source, amount);
        // On the server the parent hurt runs between SoulTint.push and pop, and the finally block
        // pops even if hurt throws.
        SoulTint.push();
        try {
            return super.hurt(source, amount);
        } finally {
            SoulTint.pop();
        }
    }

    @Override
    public void setHealth(float health) {
        // health loss goes through the soul form's harm budget
        if (soul != null && level() != null && !level().isClientSide
                && health < getHealth() && !SoulMorph.morphing(morph())) {
            // Only server-side drops outside a morph are limited; heals and drops during a morph
            // pass unchanged.
            health = soul.limit(getHealth(), health);
        }
        super.setHealth(health);
    }

    @Override
    protected void diedOutright(ServerLevel level) {
        // killed cleans up and tells the stone but does not discard the body, so the normal death
        // goes on.
        soul.killed();
    }

    // ---- audience ---------------------------------------------------------

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // The player is taken off the inherited bar and shown the soul bar instead.
        soul.seenBy(player, bar());
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        soul.unseenBy(player);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Server only; the state cleans up only if the form had not already finished, and does so
        // before super.remove.
        if (!level().isClientSide) soul.removed();
        super.remove(reason);
    }

    @Override
    public boolean isPickable() {
        // Cannot be targeted while morphing.
        return super.isPickable() && !SoulMorph.morphing(morph());
    }
}
