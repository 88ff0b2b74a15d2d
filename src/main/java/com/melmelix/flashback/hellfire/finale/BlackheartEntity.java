package com.melmelix.flashback.hellfire.finale;

import com.melmelix.flashback.hellfire.story.StoryPerson;

import java.util.function.Consumer;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

/**
 * Blackheart in the finale: a story figure with a synced form, flags and aim point,
 * who can only be hurt while {@link #fightable}, and whose hits are handed to
 * {@link #hits} instead of applying damage.
 */
public class BlackheartEntity extends StoryPerson {

    /** The form. Forms from {@link #ASCENDED} on use the large hitbox. */
    public static final int HUMAN = 0;
    public static final int DARK = 1;
    public static final int ASCENDED = 2;
    public static final int LEGION = 3;

    /** What he is doing, stored as the pose id. */
    public static final int ACT_IDLE = 0;
    public static final int ACT_TURN_AWAY = 1;
    /** Removed from the world 30 ticks after this act starts. */
    public static final int ACT_VANISH = 2;
    public static final int ACT_ABSORB = 3;
    public static final int ACT_TRANSFORM = 4;
    public static final int ACT_STALK = 5;
    public static final int ACT_DASH_WIND = 6;
    public static final int ACT_DASH = 7;
    public static final int ACT_SLAM = 8;
    public static final int ACT_STAGGER = 9;
    public static final int ACT_CAST = 10;
    public static final int ACT_FLOAT = 11;
    public static final int ACT_BEAM = 12;
    public static final int ACT_ROAR = 13;
    public static final int ACT_CHANNEL = 14;
    public static final int ACT_KNEEL = 15;
    public static final int ACT_STARED = 16;
    public static final int ACT_DIE = 17;
    public static final int ACT_APPEAR = 18;
    public static final int ACT_GLOAT = 19;
    public static final int ACT_CLAW = 20;
    public static final int ACT_RISE = 21;

    /**
     * Ids are assigned in declaration order, so client and server must define these in the same
     * order.
     */
    private static final EntityDataAccessor<Integer> FORM =
        SynchedEntityData.defineId(BlackheartEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> FLAGS =
        SynchedEntityData.defineId(BlackheartEntity.class, EntityDataSerializers.INT);
    /** Synced aim point. */
    private static final EntityDataAccessor<Vector3f> AIM =
        SynchedEntityData.defineId(BlackheartEntity.class, EntityDataSerializers.VECTOR3);

    /** Bits of {@link #flags()}. */
    public static final int F_OPEN = 1;
    /**
     * F_OPEN and F_WARD are only stored here; they change nothing in this class.
     */
    public static final int F_WARD = 1 << 1;
    /** Cannot be picked by the crosshair. */
    public static final int F_HIDDEN = 1 << 2;

    /** Receives the hits he takes while fightable. */
    public interface Hits { void hit(BlackheartEntity who, DamageSource source, float amount); }
    /** The server's hit handler. Does nothing until one is installed. */
    public static Hits hits = (w, s, a) -> {};

    /** Whether he can be hurt. */
    public boolean fightable;

    /** Game time of the last hit passed on; hits less than 5 ticks later are ignored. */
    private long lastHit;

    public BlackheartEntity(EntityType<? extends BlackheartEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(FORM, HUMAN);
        builder.define(FLAGS, 0);
        // A fresh vector for the default, so the default is not shared with other entities.
        builder.define(AIM, new Vector3f());
    }

    public int form() {
        return entityData.get(FORM);
    }

    public void setForm(int form) {
        // The dimensions are refreshed only on a real change; the client refreshes through
        // onSyncedDataUpdated.
        if (form() != form) {
            entityData.set(FORM, form);
            refreshDimensions();
        }
    }

    public int act() {
        return pose();
    }

    public void act(int act) {
        // Setting the id it already has would not register as a change, so bounce
        // through another id first and the act starts again.
        if (pose() == act) setPoseId(act == ACT_IDLE ? ACT_STALK : ACT_IDLE);
        setPoseId(act);
    }

    public int flags() {
        return entityData.get(FLAGS);
    }

    public boolean flag(int f) {
        return (flags() & f) != 0;
    }

    public void flag(int f, boolean on) {
        int v = flags();
        // Sets or clears only the bits of f; every other flag stays as it was.
        entityData.set(FLAGS, on ? v | f : v & ~f);
    }

    public Vector3f aim() {
        return entityData.get(AIM);
    }

    public void aim(double x, double y, double z) {
        // A new vector on each call, so that the synced value registers as changed.
        entityData.set(AIM, new Vector3f((float) x, (float) y, (float) z));
    }

    public boolean big() {
        return form() >= ASCENDED;
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (FORM.equals(key)) refreshDimensions();
    }

    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        // The pose is ignored: the size depends only on the form, at 1.5 by 3.9 for big forms and
        // 0.7 by 2.15 otherwise.
        return big() ? EntityDimensions.scalable(1.5f, 3.9f)
                     : EntityDimensions.scalable(0.7f, 2.15f);
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Both invulnerability checks follow fightable, so every damage source is blocked whenever
        // he is not fightable.
        return !fightable;
    }

    @Override
    public boolean isInvulnerable() {
        return !fightable;
    }

    @Override
    public boolean isPickable() {
        return !flag(F_HIDDEN);
    }

    @Override
    public boolean isAttackable() {
        return fightable;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Hits go to the handler, at most one every 5 ticks; no damage is ever applied.
        if (level().isClientSide || !fightable || amount <= 0) return false;
        long now = level().getGameTime();
        // Hits on the same tick or the next four ticks are ignored; lastHit starts at 0, so the
        // first hit always passes.
        if (now - lastHit < 5) return false;
        lastHit = now;
        hits.hit(this, source, amount);
        // Always returns false, so vanilla hurt feedback and knockback are never triggered.
        return false;
    }

    @Override
    public boolean fireImmune() {
        return true;
    }

    @Override
    public void tick() {
        super.tick();
        // Fire is cleared every tick as well as blocked by fireImmune, which removes any burn set
        // from elsewhere.
        clearFire();
        // A vanish is removed once it has played for 30 ticks.
        if (!level().isClientSide && act() == ACT_VANISH && poseAge(0) > 30) discard();
        // On a dedicated server this stays the no-op default; the client swaps in its own.
        if (level().isClientSide) ClientFx.fx.accept(this);
    }

    /** Client-side effects hook. */
    public static final class ClientFx {
        private ClientFx() {}

        /** Installed by the client; called on every client tick. */
        public static Consumer<BlackheartEntity> fx = e -> {};
    }
}
