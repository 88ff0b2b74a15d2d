package com.melmelix.lostintime;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Story prop: either the invisible ANCHOR or the touchable TESSERACT.
 *
 * Plain {@link Entity} base; immune to explosions and fire, never pushed,
 * never saved. Touching the tesseract (use or a direct player hit) is handed to
 * {@link FrozenLegacy} and, if that does not take it, {@link FrozenOnIce}.
 */
public class StoryPropEntity extends Entity {

    public static final int ANCHOR = 0;
    public static final int TESSERACT = 1;
    public static final String ECHO_TAG = "melmelix_ch3_echo";

    /** Which prop this is; synced for the renderer. */
    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(StoryPropEntity.class, EntityDataSerializers.INT);

    /** Brighter glow toggle, synced for the renderer. */
    private static final EntityDataAccessor<Boolean> BRIGHT =
            SynchedEntityData.defineId(StoryPropEntity.class, EntityDataSerializers.BOOLEAN);

    public StoryPropEntity(EntityType<? extends StoryPropEntity> type, Level level) {
        super(type, level);
    }

    public static StoryPropEntity create(ServerLevel level, int kind, Vec3 at) {
        StoryPropEntity prop = new StoryPropEntity(LostInTimeRegistry.STORY_PROP.get(), level);
        // KIND is set before spawning, so the renderer has the right kind from the first sync.
        prop.entityData.set(KIND, kind);
        prop.moveTo(at.x, at.y, at.z, 0f, 0f);
        // Floats where it is placed.
        prop.setNoGravity(true);
        if (kind == TESSERACT) {
            // The tesseract is found by this tag.
            prop.addTag(ECHO_TAG);
        } else {
            // The anchor is invisible.
            prop.setInvisible(true);
        }
        return prop;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(KIND, 0);
        builder.define(BRIGHT, false);
        // All three accessors have to be defined here, SCALE included, even though its field is
        // declared further down.
        builder.define(SCALE, 1.0f);
    }

    /** The prop KIND. */
    public int kind() {
        return this.entityData.get(KIND);
    }

    /** Glow toggle (see {@link #BRIGHT}). */
    public boolean bright() {
        return this.entityData.get(BRIGHT);
    }

    /** Synced display scale of the prop (1.0 = normal size). */
    private static final EntityDataAccessor<Float> SCALE =
            SynchedEntityData.defineId(StoryPropEntity.class, EntityDataSerializers.FLOAT);

    public void setBright(boolean on) {
        this.entityData.set(BRIGHT, on);
    }

    /** The synced scale. See {@link #SCALE}. */
    public float scale() {
        return this.entityData.get(SCALE);
    }

    /** Sets the synced scale (see {@link #SCALE}). */
    public void setScale(float scale) {
        this.entityData.set(SCALE, scale);
    }

    /**
     * Simple gravity and drag when gravity is on; the tesseract also puffs a
     * little dust every 2 seconds on the server.
     */
    @Override
    public void tick() {
        super.tick();
        if (!isNoGravity()) {
            // Gravity of 0.04 per tick and drag of 0.98 are applied only once setNoGravity(false)
            // has been called, since create() turns gravity off.
            Vec3 motion = getDeltaMovement().add(0, -0.04, 0);
            setDeltaMovement(motion);
            move(MoverType.SELF, motion);
            motion = getDeltaMovement().scale(0.98);
            // On the ground, horizontal speed is halved and vertical motion is dropped.
            if (onGround()) motion = new Vec3(motion.x * 0.5, 0, motion.z * 0.5);
            setDeltaMovement(motion);
        }
        // tickCount % 40 gives a puff every 2 s. Particles are sent from the server only, so
        // clients don't emit them twice.
        if (!level().isClientSide && kind() == TESSERACT && tickCount % 40 == 0
                && level() instanceof ServerLevel sl) {
            sl.sendParticles(new DustParticleOptions(new Vector3f(0.4f, 0.75f, 1.0f), 0.8f),
                    getX(), getY() + 0.3, getZ(), 2, 0.2, 0.2, 0.2, 0.0);
        }
    }

    /** Main-hand use on the tesseract touches it; everything else passes. */
    public InteractionResult interact(Player sPlayer, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND || kind() != TESSERACT) {
            return InteractionResult.PASS;
        }
        if (level().isClientSide) {
            // The client reports success so the hand swings. The actual touch happens only on the
            // server.
            return InteractionResult.SUCCESS;
        }
        if (sPlayer instanceof ServerPlayer p) {
            touched(p);
        }
        return InteractionResult.CONSUME;
    }

    /** A direct player hit on the tesseract touches it; the prop never takes damage. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (!level().isClientSide && kind() == TESSERACT && source.getEntity() instanceof ServerPlayer p
                && source.getDirectEntity() == p) {
            touched(p);
        }
        return false;
    }

    private void touched(ServerPlayer p) {
        // FrozenLegacy gets first claim on the touch. FrozenOnIce is asked only when that returns
        // false.
        if (!FrozenLegacy.touch(p, this)) {
            FrozenOnIce.touch(p, this);
        }
    }

    @Override
    public boolean isPickable() {
        // Only a live tesseract takes the pointer.
        return kind() == TESSERACT && !isRemoved();
    }

    @Override
    public boolean isAttackable() {
        return kind() == TESSERACT;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean ignoreExplosion(Explosion explosion) {
        return true;
    }

    @Override
    public boolean fireImmune() {
        return true;
    }

    @Override
    public boolean shouldBeSaved() {
        // Never saved, so props don't survive a reload and the story has to re-plant them. The
        // empty save methods below rely on this.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}
}
