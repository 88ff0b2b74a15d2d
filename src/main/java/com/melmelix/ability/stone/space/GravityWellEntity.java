package com.melmelix.ability.stone.space;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.stone.space.client.SpaceFx;
import com.melmelix.bossfight.CrowdControl;
import com.melmelix.power.ModDamage;
import com.melmelix.power.PowerBlast;

import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A gravity well: for {@link #PULL} ticks it draws nearby entities toward its centre with a
 * slight swirl, then at {@link #LAUNCH} it damages everything in its radius and throws the
 * movable ones outward. It discards itself after {@link #END} ticks.
 */
public class GravityWellEntity extends Entity {

    /**
     * Damage type used for the launch burst; the source is built with this well as the direct
     * entity and the caster, possibly null, as the attacker.
     */
    public static final ResourceKey<DamageType> DAMAGE =
            ResourceKey.create(Registries.DAMAGE_TYPE, MelmeLixMod.id("gravity_well"));

    /** Ticks spent pulling entities in. */
    public static final int PULL = 40;
    /** Tick at which the well bursts outward. */
    public static final int LAUNCH = 40;
    /** Total lifetime in ticks. */
    public static final int END = 54;

    /** Bosses feel 1/4 of the well, knockback resistance removes up to 40% of it, and the pull is scaled 1.6x. */
    private static final double BOSS_SHARE = 0.25;
    private static final double RESIST_SHARE = 0.4;
    private static final double FORCE = 1.6;
    /** Within this distance of the centre, velocity is damped hard and drawn straight to the centre. */
    private static final double CORE = 1.2;

    /**
     * Synced so the client effects and culling bounds see the same radius the server uses for pull
     * and launch.
     */
    private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.defineId(GravityWellEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Only set by setup; a well without an owner discards itself on its first server tick.
     */
    private UUID owner;
    private float damage = 6;

    public GravityWellEntity(EntityType<? extends GravityWellEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    void setup(ServerPlayer caster, float radius, float damage) {
        this.owner = caster.getUUID();
        this.damage = damage;
        this.entityData.set(RADIUS, radius);
    }

    public float radius() {
        return this.entityData.get(RADIUS);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Default radius until setup overrides it on the server.
        builder.define(RADIUS, 9f);
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide) {
            SpaceFx.wellTick(this);
            return;
        }
        ServerLevel level = (ServerLevel) this.level();
        // tickCount runs past END by one tick before the discard, so the well exists for END + 1
        // server ticks.
        if (this.owner == null || this.tickCount > END) {
            this.discard();
            return;
        }
        // May be null when the caster is offline or in another level; the helpers then skip the
        // spared check and deal damage with no attacker.
        Entity caster = level.getPlayerByUUID(this.owner);
        // PULL equals LAUNCH, so pulling covers ticks 0 to 39 and the burst fires exactly once, on
        // tick 40; later ticks do nothing until the discard.
        if (this.tickCount < PULL) {
            // Linear ramp from 0 to 1 over the pull phase.
            float t = this.tickCount / (float) PULL;
            pull(level, caster, t);
            // One sound every 10 ticks (ticks 1, 11, 21, 31), with pitch rising from about 1.41 to
            // 1.71.
            if (this.tickCount % 10 == 1) {
                level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.PORTAL_AMBIENT, SoundSource.PLAYERS,
                        0.7F, 1.4F + this.tickCount * 0.01F);
            }
        } else if (this.tickCount == LAUNCH) {
            launch(level, caster);
        }
    }

    /** How strongly the well moves an entity: 1 for ordinary ones, 1/4 for bosses, reduced by knockback resistance; 0 if it can't be moved. */
    private double share(Entity e, Entity caster) {
        // Other space-stone constructs are never pulled, so wells, portals and cages cannot drag
        // each other.
        if (e == this
                || e.isRemoved() || e.isSpectator()
                || e instanceof GravityWellEntity
                || e instanceof MiniPortalEntity
                || e instanceof SpaceCageEntity) return 0;
        // Anything outside these kinds counts as immovable.
        if (!(e instanceof LivingEntity)
                && !(e instanceof net.minecraft.world.entity.item.ItemEntity)
                && !(e instanceof net.minecraft.world.entity.ExperienceOrb)
                && !(e instanceof net.minecraft.world.entity.projectile.Projectile)
                && !(e instanceof net.minecraft.world.entity.item.FallingBlockEntity)
                && !(e instanceof net.minecraft.world.entity.item.PrimedTnt)
                && !(e instanceof net.neoforged.neoforge.entity.PartEntity<?>)) return 0;
        if (caster != null && PowerBlast.spared(e, caster)) return 0;
        // Creative players are left alone, and other players are only moved by a player's well
        // when the server allows PvP.
        if (e instanceof net.minecraft.world.entity.player.Player p
                && (p.isCreative() || p.isSpectator()
                || caster instanceof net.minecraft.world.entity.player.Player
                && level().getServer() != null && !level().getServer().isPvpAllowed())) return 0;
        // Multipart pieces are rejected here and only their root is moved, so a boss is not pulled
        // once per part.
        Entity root = SpaceAim.root(e);
        if (root != e || CrowdControl.nullifiesTelekinesis(root) || CubeCage.caged(root)) return 0;
        double resist = root instanceof LivingEntity lv
                ? net.minecraft.util.Mth.clamp(lv.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0, 1) : 0;
        // Example: a boss with knockback resistance 0.5 gets 0.25 * (1 - 0.4 * 0.5) = 0.2.
        double weight = boss(root) ? BOSS_SHARE : 1.0;
        return weight * (1 - RESIST_SHARE * resist);
    }

    /** Entities covered by the stones' limits count as bosses. */
    static boolean boss(Entity e) {
        return com.melmelix.ability.stone.StoneLimits.limited(e);
    }

    private void pull(ServerLevel level, Entity caster, float t) {
        Vec3 c = this.position();
        // The reach grows from half the radius to the full radius as the pull progresses.
        double reach = radius() * Math.min(1f, 0.5f + t);
        for (Entity e : level.getEntities(this, new AABB(c, c).inflate(reach))) {
            double share = share(e, caster);
            if (share <= 0) continue;
            Vec3 centre = e.position().add(0, e.getBbHeight() * 0.5, 0);
            Vec3 to = c.subtract(centre);
            double d = to.length();
            // The box query is square, so corners beyond the spherical reach are dropped here.
            if (d > reach) continue;
            // Pull toward the centre, with a sideways swirl outside the core.
            Vec3 v = e.getDeltaMovement();
            if (d < CORE) {
                // Inside the core: damp the current velocity and draw straight to the centre.
                v = v.scale(0.4).add(to.scale(0.2 * share));
            } else {
                // Example at d = 3 with share 1: (0.08 + 0.2) * 1.6 = 0.448 toward the centre,
                // plus a swirl of 0.112.
                double strength = (0.08 + 0.80 / (d + 1)) * share * FORCE;
                // Perpendicular to the horizontal offset; if the offset is vertical, the normalize
                // of the zero vector gives no swirl.
                Vec3 swirl = new Vec3(-to.z, 0, to.x).normalize().scale(strength * 0.25);
                v = v.scale(0.8).add(to.normalize().scale(strength)).add(swirl);
                if (e.onGround() && to.y > -1) v = v.add(0, 0.12 * share, 0); // ease them up off the floor
            }
            // Cap the resulting speed.
            if (v.length() > 1.8) v = v.normalize().scale(1.8);
            e.setDeltaMovement(v);
            // Forces the new velocity to be sent to the client, which players need for it to take
            // effect.
            e.hurtMarked = true;
            e.resetFallDistance(); // no fall damage builds up while being pulled
        }
    }

    private void launch(ServerLevel level, Entity caster) {
        Vec3 c = this.position();
        double r = radius();
        DamageSource source = ModDamage.source(level, DAMAGE, this, caster);
        for (Entity e : level.getEntities(this, new AABB(c, c).inflate(r))) {
            // Checks and distance are measured on the entity's root.
            Entity root = SpaceAim.root(e);
            // Spectators and spared entities are skipped for both damage and knockback.
            if (root.isRemoved() || caster != null && PowerBlast.spared(root, caster) || root.isSpectator()) continue;
            Vec3 centre = root.position().add(0, root.getBbHeight() * 0.5, 0);
            double d = centre.distanceTo(c);
            // Half the width is added so large entities whose edge is inside the radius still
            // count.
            if (d > r + root.getBbWidth() * 0.5) continue;
            // Falloff with distance, never below 35%.
            double f = net.minecraft.util.Mth.clamp(1 - d / (r + 1), 0.35, 1);
            // Only damage an entity that is its own root; creative players are skipped.
            if (e == root && root instanceof LivingEntity living
                    && !(root instanceof net.minecraft.world.entity.player.Player pl && pl.isCreative())) {
                // Parts of a multipart entity are skipped here, so its root is hurt once and not
                // once per part.
                living.hurt(source, this.damage * (float) f);
            }
            double share = share(e, caster); // entities that can't be moved still take the damage
            if (share <= 0) continue;
            Vec3 out = new Vec3(centre.x - c.x, 0, centre.z - c.z);
            // Avoids normalizing a near-zero vector, which would give no direction.
            if (out.lengthSqr() < 0.001) {
                double a = level.random.nextDouble() * Math.PI * 2; // right at the centre: pick a random direction
                out = new Vec3(Math.cos(a), 0, Math.sin(a));
            }
            out = out.normalize();
            double push = 2.6 * f * share;
            double lift = 0.95 * f * share;
            // Most of the current velocity, such as what is left from the pull, is discarded so
            // the burst direction dominates.
            e.setDeltaMovement(e.getDeltaMovement().scale(0.2).add(out.x * push, lift, out.z * push));
            e.hurtMarked = true;
        }
        level.playSound(null, c.x, c.y, c.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1.2F, 1.3F);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.0F, 1.5F);
    }

    /**
     * The well is never written to disk, so it cannot outlive its short lifetime across a reload.
     */
    @Override public boolean shouldBeSaved() { return false; }
    @Override public boolean isPickable() { return false; }
    @Override public boolean hurt(DamageSource source, float amount) { return false; }

    /**
     * Discards itself if it is loaded anyway, since its owner and damage are not stored.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) { this.discard(); }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}

    @Override
    public net.minecraft.world.phys.AABB getBoundingBoxForCulling() {
        // Culling must cover the whole radius so the effects are not hidden when the entity's own
        // small box leaves the view.
        return this.getBoundingBox().inflate(this.radius() + 2);
    }

    // The well is large, so it renders from much farther away than its own small bounds suggest.
    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        return distance < 25600.0; // 160 blocks
    }
}
