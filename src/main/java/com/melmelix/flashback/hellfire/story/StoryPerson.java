package com.melmelix.flashback.hellfire.story;

import com.melmelix.npc.Talker;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A figure of the Hellfire story: placed and posed by the scene code, never
 * walked. It holds a synced pose id and knows how long it has held it, and
 * hands the dialogue the player answers to {@link #hook}.
 */
public class StoryPerson extends Mob implements Talker {

    /** What the story does with a player's answers. */
    public interface Hook {
        /** The player picked an option while talking to {@code who}. */
        void chose(ServerPlayer p, StoryPerson who, int option);

        /** The player skipped the line {@code who} was saying. */
        void skipped(ServerPlayer p, StoryPerson who);
    }

    /** Installed by the story; does nothing until then. */
    public static Hook hook = new Hook() {
        @Override public void chose(ServerPlayer p, StoryPerson who, int option) {}
        @Override public void skipped(ServerPlayer p, StoryPerson who) {}
    };

    /** The pose id; what each value means is up to the subclass. */
    private static final EntityDataAccessor<Integer> POSE_ID =
            SynchedEntityData.defineId(StoryPerson.class, EntityDataSerializers.INT);

    /** tickCount when the current pose began, on each side. */
    private int poseStart;

    public StoryPerson(EntityType<? extends StoryPerson> type, Level level) {
        super(type, level);
        // The scene owns these figures and must not lose one mid-scene; it places every move
        // itself, floating ones too, so gravity never pulls a figure off its mark.
        setPersistenceRequired();
        setNoGravity(true);
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0) // placed, not walked
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(POSE_ID, 0);
    }

    /** No goals: the scene code drives the figure. */
    @Override
    protected void registerGoals() {}

    public int pose() { return entityData.get(POSE_ID); }

    /** Setting the id it already has changes nothing, so the pose age runs on. */
    public void setPoseId(int pose) { entityData.set(POSE_ID, pose); }

    /** Ticks the current pose has been held, plus the partial tick. */
    public float poseAge(float partial) {
        return tickCount - poseStart + partial;
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Both sides restart the age when the id changes, so clients need no clock of their own.
        if (POSE_ID.equals(key)) poseStart = tickCount;
    }

    /** Place the figure and turn it, head and body, to a yaw. */
    public void place(Vec3 at, float yaw) {
        // moveTo also resets the previous position, so clients see a jump rather than a slide.
        moveTo(at.x, at.y, at.z, yaw, 0f);
        yHeadRotO = yaw; yBodyRotO = yaw; yHeadRot = yaw; yBodyRot = yaw;
        setDeltaMovement(Vec3.ZERO);
    }

    /** Turn body and head toward a world point, the head pitched to meet it. */
    public void lookAt(Vec3 at) {
        double dx = at.x - getX(), dy = at.y - getEyeY(), dz = at.z - getZ();
        double flat = Math.sqrt(dx * dx + dz * dz);
        // A point straight above or below gives no usable yaw, so the facing stays.
        if (flat > 1e-2) {
            // atan2 is measured from +x; subtracting 90 turns it into Minecraft yaw, where 0 faces +z.
            float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90);
            setYRot(yaw);
            yHeadRot = yaw;
            yBodyRot = yaw;
        }
        setXRot((float) -Math.toDegrees(Math.atan2(dy, flat)));
    }

    /** The generic name shown over the figure's lines. */
    @Override
    public Component speakerName() {
        return getName();
    }

    @Override
    public void choose(ServerPlayer player, int option) {
        hook.chose(player, this, option);
    }

    @Override
    public void skipDialogue(ServerPlayer player) {
        hook.skipped(player, this);
    }

    /** Story figures are not fought; a subclass that is opens this up. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }
}
