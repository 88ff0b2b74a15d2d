package com.melmelix.npc;

import com.melmelix.forge.EitriForging;
import com.melmelix.forge.ForgeEntity;
import com.melmelix.vormir.Stonekeeper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A story character held at a post: Eitri, Heimdall, the Red Skull as Vormir's stonekeeper, and
 * the Collector. What each one says and does with the player is its {@link NpcRole}'s handler;
 * the entity only keeps its post, can't be hurt, pushed or led away, and hands the talk over.
 * Eitri leaves his post to work the forge ({@link EitriForging}).
 */
public class NpcEntity extends PathfinderMob implements Talker {

    private final NpcRole role;
    /** Where it stands and which way it faces there; taken from its first position if unset. */
    private Vec3 post;
    private float postYaw;

    /** Eitri is working the forge; set on both sides by {@link EitriForging}. */
    public boolean forging;
    /** The forge Eitri works, looked up by {@link EitriForging}. */
    public ForgeEntity forgeLink;
    /** Client walk animation while forging: distance walked and walk blend, with last tick's values. */
    public float stride, strideO, walk, walkO;

    public NpcEntity(EntityType<? extends NpcEntity> type, Level level, NpcRole role) {
        super(type, level);
        this.role = role;
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 16.0);
    }

    public NpcRole role() {
        return role;
    }

    public Vec3 post() {
        return post;
    }

    /** Stations it at {@code at}, facing {@code yaw}. */
    public void setPost(Vec3 at, float yaw) {
        post = at;
        postYaw = yaw;
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(1, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(2, new RandomLookAroundGoal(this));
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            if (role == NpcRole.EITRI) EitriForging.clientTick(this);
            if (role == NpcRole.RED_SKULL) Stonekeeper.mist(this);
            return;
        }
        if (post == null) setPost(position(), getYRot());
        // Eitri at work walks his own routes; his post holds him otherwise.
        if (role == NpcRole.EITRI && EitriForging.serverTick(this)) return;
        // Held on the post: a drift of more than 0.2 blocks is moved back.
        if (position().distanceToSqr(post) > 0.04) moveTo(post.x, post.y, post.z, postYaw, 0);
        setDeltaMovement(Vec3.ZERO);
        setYRot(postYaw);
        setYBodyRot(postYaw);
        // The head may turn at most 60 degrees either side of the post's facing.
        setYHeadRot(postYaw + Mth.clamp(Mth.wrapDegrees(getYHeadRot() - postYaw), -60f, 60f));
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only main-hand use counts, so one click isn't handled twice.
        if (hand != InteractionHand.MAIN_HAND || !isAlive()) return InteractionResult.PASS;
        if (level().isClientSide) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp) role.handler().open(sp, this);
        return InteractionResult.CONSUME;
    }

    @Override
    public Component speakerName() {
        return role.displayName();
    }

    @Override
    public void choose(ServerPlayer player, int option) {
        role.handler().choose(player, this, option);
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Ordinary damage never hurts them; only sources such as /kill or the void do.
        return !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return !isInvulnerableTo(source) && super.hurt(source, amount);
    }

    @Override public boolean isPushable() { return false; }
    @Override public void knockback(double x, double y, double z) { }
    @Override public boolean removeWhenFarAway(double distanceSq) { return false; }
    @Override public boolean canBeLeashed() { return false; }
    @Override public boolean canChangeDimensions(Level from, Level to) { return false; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (post != null) {
            tag.putDouble("PostX", post.x);
            tag.putDouble("PostY", post.y);
            tag.putDouble("PostZ", post.z);
            tag.putFloat("PostYaw", postYaw);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("PostX")) {
            setPost(new Vec3(tag.getDouble("PostX"), tag.getDouble("PostY"), tag.getDouble("PostZ")),
                    tag.getFloat("PostYaw"));
        }
    }
}
