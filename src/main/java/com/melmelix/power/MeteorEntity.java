/*
 * A server-driven meteor that flies in a straight line at a fixed speed, never changing velocity
 * after setup, until it hits something or is removed. On the server, tick either ray-casts for
 * blocks and living creatures and calls impact on contact, or, for the six-star form, hands each
 * step to bore, which damages creatures on the path, cuts a tunnel and eventually calls impact. On
 * the client, tick only advances the position and draws the trail. The owner UUID is shared state:
 * it excludes the caster from hits, selects the player blamed for damage and decides through
 * bossMeteor whether griefing follows boss rules.
 */
package com.melmelix.power;

import com.melmelix.bossfight.BossGriefing;
import com.melmelix.client.LowPerf;
import com.melmelix.registry.ModEntities;
import com.melmelix.world.StoryProtection;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Одиночный метеор Метеоритного дождя: летит к своей цели, оставляя огненный след,
 * и взрывается при столкновении. На 6★ бурит тоннель сквозь блоки и взрывается,
 * пройдя за цель; может расколоться на два осколка поменьше.
 */
public class MeteorEntity extends Entity {
    /**
     * Blocks moved per tick; with MAX_AGE of 400 ticks a normal meteor can travel at most 960
     * blocks before it is discarded.
     */
    private static final double SPEED = 2.4;
    /** 6★: метеоры летят быстрее — за тик бурят больше. */
    private static final double SPEED_SIX = 2.8;
    /** Жёсткий потолок длины бора. */
    private static final double MAX_BORE = 48.0;
    private static final int MAX_AGE = 400;
    /**
     * Diameter in blocks, synced to clients so the trail spread and split fragments can read it;
     * half of it is the collision radius.
     */
    private static final EntityDataAccessor<Float> SIZE =
            SynchedEntityData.defineId(MeteorEntity.class, EntityDataSerializers.FLOAT);
    /** Бор-метеор 6★ (а не обычный): тоннель сквозь блоки. */
    private static final EntityDataAccessor<Boolean> SIX =
            SynchedEntityData.defineId(MeteorEntity.class, EntityDataSerializers.BOOLEAN);
    private static final Vector3f PINK = new Vector3f(1.0f, 0.45f, 0.85f);
    private static final Vector3f VIOLET = new Vector3f(0.6f, 0.35f, 1.0f);

    /**
     * May be null; then no player is blamed for damage and no creature is excluded by UUID.
     */
    private UUID owner;
    /**
     * Multiplies bore damage directly; impact clamps it to at least 0.5 and impactSix to at least
     * 0.6 when computing blast power.
     */
    private float damageScale = 1.0f;
    /** Дочерний осколок после раскола — сам уже не раскалывается. */
    private boolean half;
    /** Центр цели — чтобы понимать «мы уже за целью». */
    private Vec3 target;
    /**
     * Total distance travelled through solid blocks across all ticks; air steps do not add to it.
     */
    private double bored;
    /** Длина бора уже за целью — здесь действует свой лимит. */
    private double boredPast;
    /**
     * Entity ids already damaged by bore, so each creature is hit once per meteor even if it stays
     * in the swept box over several ticks.
     */
    private final Set<Integer> struck = new HashSet<>();
    /** Запущен ли метеор не игроком (живым существом-не-игроком); вычисляется лениво. */
    private Boolean bossCast;

    public MeteorEntity(EntityType<? extends MeteorEntity> type, Level level) {
        super(type, level);
        // The meteor moves itself by setPos each tick, so vanilla physics and gravity are switched
        // off.
        noPhysics = true;
        setNoGravity(true);
    }

    /**
     * Normal, non-boring meteor.
     */
    public void setup(UUID owner, Vec3 from, Vec3 target, float size, float damageScale) {
        setup(owner, from, target, size, damageScale, false);
    }

    public void setup(UUID owner, Vec3 from, Vec3 target, float size, float damageScale, boolean six) {
        this.owner = owner;
        // Resolves and caches the boss flag as early as possible, while the caster is most likely
        // still loaded.
        if (level() instanceof ServerLevel server) bossMeteor(server);
        this.damageScale = damageScale;
        this.target = target;
        entityData.set(SIZE, size);
        entityData.set(SIX, six);
        setPos(from);
        // Direction is fixed here from the launch point to the target; for example from (0,100,0)
        // to (0,0,0) the velocity is (0,-2.4,0) per tick.
        setDeltaMovement(target.subtract(from).normalize().scale(six ? SPEED_SIX : SPEED));
        level().playSound(null, from.x, from.y, from.z, SoundEvents.FIRECHARGE_USE,
                SoundSource.HOSTILE, six ? 8.0f : 6.0f, six ? 0.3f : 0.4f);
    }

    /**
     * Метеор запущен живым существом, которое не игрок (например, боссом).
     */
    private boolean bossMeteor(ServerLevel level) {
        // The result is cached only once the caster has been found; until then every call repeats
        // the lookup and answers false.
        if (bossCast == null) {
            Entity caster = owner == null ? null : level.getEntity(owner);
            if (caster == null) return false; // владелец ещё не найден — не угадываем
            bossCast = caster instanceof LivingEntity && !(caster instanceof Player);
        }
        return bossCast;
    }

    /** Рушить ли блоки этим взрывом — для босса по BossGriefing, иначе по правилам мода. */
    private boolean destructive(ServerLevel level) {
        // Bosses follow BossGriefing; players and unknown casters follow ModRules.
        return bossMeteor(level) ? BossGriefing.allowed(level) : ModRules.destructive(level);
    }

    public boolean six() {
        return entityData.get(SIX);
    }

    public UUID ownerId() {
        return owner;
    }

    /** Раскол: два дочерних метеора разлетаются перпендикулярно пути. */
    public void split(Vec3 at, Vec3 across) {
        if (!(level() instanceof ServerLevel level) || isRemoved()) return;
        Vec3 vel = getDeltaMovement();
        // Removes the component of across that lies along the flight path, leaving only the
        // sideways part, so the fragments diverge perpendicular to the path.
        Vec3 side = across.subtract(vel.normalize().scale(across.dot(vel.normalize())));
        // If across is parallel to the path, falls back to a horizontal side vector; if the path
        // is vertical as well, the next line falls back to the X axis.
        side = side.lengthSqr() < 1.0E-4 ? vel.cross(new Vec3(0, 1, 0)) : side;
        side = side.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : side.normalize();
        level.sendParticles(ParticleTypes.LAVA, at.x, at.y, at.z,
                16, size() * 0.4, size() * 0.4, size() * 0.4, 0.0D);
        level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 30, 0.4, 0.4, 0.4, 0.6);
        level.sendParticles(new DustParticleOptions(PINK, 2.0f), at.x, at.y, at.z,
                20, size() * 0.4, size() * 0.4, size() * 0.4, 0.0D);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 3.0f, 0.5f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2.0f, 1.4f);
        // Only an original meteor larger than 0.6 splits, so a fragment never splits again; for
        // example size 1.5 gives two fragments of 0.93 with 60% of the damage scale.
        if (!half && size() > 0.6f) {
            for (int s = -1; s <= 1; s += 2) {
                MeteorEntity piece = new MeteorEntity(ModEntities.METEOR.get(), level);
                piece.owner = owner;
                // Copies the cached boss flag, because the fragments are created without setup and
                // would otherwise resolve it later.
                piece.bossCast = bossCast;
                piece.damageScale = damageScale * 0.6f;
                piece.half = true;
                piece.entityData.set(SIZE, size() * 0.62f);
                piece.entityData.set(SIX, six());
                // Each fragment aims at the original target shifted sideways by one size in its
                // own direction.
                piece.target = target == null ? null : target.add(side.scale(s * size()));
                Vec3 off = side.scale(s * (0.3 + size() * 0.3));
                piece.setPos(at.add(off));
                // Fragments keep 85% of the forward speed and gain a sideways push of 2.4*0.22 =
                // 0.528 blocks per tick.
                piece.setDeltaMovement(vel.scale(0.85).add(side.scale(s * SPEED * 0.22)));
                level.addFreshEntity(piece);
            }
        }
        // The original is removed whether or not it produced fragments.
        discard();
    }

    public float size() {
        return entityData.get(SIZE);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(SIZE, 1.5f);
        builder.define(SIX, false);
    }

    @Override
    public void tick() {
        super.tick();
        Vec3 vel = getDeltaMovement();
        Vec3 from = position();
        Vec3 to = from.add(vel);
        // Clients never decide collisions; they only draw the trail and predict the move, and the
        // server removes the entity on impact.
        if (level().isClientSide) {
            trail(from, vel);
            setPos(to);
            return;
        }
        // Also drops a meteor that somehow has almost no velocity, since it could never reach
        // anything.
        if (tickCount > MAX_AGE || vel.lengthSqr() < 1.0E-4) {
            discard();
            return;
        }
        if (tickCount % 10 == 0) {
            level().playSound(null, getX(), getY(), getZ(),
                    SoundEvents.BLAZE_SHOOT, SoundSource.HOSTILE, 3.0f, 0.35f);
        }
        if (six()) {
            // A borer below the bottom of the world has nothing left to hit.
            if (from.y < level().getMinBuildHeight() - 8) {
                discard(); // ушёл ниже мира
                return;
            }
            bore((ServerLevel) level(), from, to);
            return;
        }
        // Fluid.ANY makes water and lava stop a normal meteor just as solid blocks do.
        BlockHitResult block = level().clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, this));
        // When a block is hit, the creature search and the impact point stop at the block, so
        // creatures behind a wall are not counted.
        Vec3 end = block.getType() == HitResult.Type.MISS ? to : block.getLocation();
        float r = size() / 2.0f;
        AABB swept = new AABB(from, end).inflate(r);
        boolean hitCreature = !level().getEntitiesOfClass(LivingEntity.class, swept,
                e -> e.isAlive() && !e.getUUID().equals(owner) && !e.isSpectator()).isEmpty();
        if (block.getType() != HitResult.Type.MISS || hitCreature) {
            setPos(end);
            impact((ServerLevel) level());
            return;
        }
        setPos(to);
    }

    /**
     * Бор 6★: метеор проходит сквозь блоки, прорезая тоннель и нанося урон всем на пути.
     * Пройдя за цель на 6 + 2·размер блоков, превысив MAX_BORE или если разрушения
     * запрещены — взрывается в точке столкновения.
     */
    private void bore(ServerLevel level, Vec3 from, Vec3 to) {
        // Recomputed from the two points, so it equals the current velocity.
        Vec3 vel = to.subtract(from);
        float r = size() / 2.0f;
        // Каждая сущность на пути получает удар только один раз за бор.
        Entity cause = owner == null ? null : level.getPlayerByUUID(owner);
        AABB swept = new AABB(from, to).inflate(r + 0.5);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, swept,
                living -> living.isAlive() && !living.isSpectator() && !living.getUUID().equals(owner))) {
            // struck.add returns false for creatures already hit, which skips them for the rest of
            // the meteor's life.
            if (PowerBlast.spared(e, cause) || !struck.add(e.getId())) continue;
            // Clears the hurt cooldown so the hit lands even if the target was damaged moments
            // ago.
            e.invulnerableTime = 0;
            // For example size 2 with damageScale 1 deals 10+2*4 = 18.
            e.hurt(ModDamage.source(level, ModDamage.METEOR, this, cause),
                    (10.0f + size() * 4.0f) * damageScale);
            // The part of the creature's offset from the path that is perpendicular to it; the
            // knockback pushes the creature horizontally away from the tunnel axis and adds 0.6
            // upward.
            Vec3 aside = e.position().subtract(from)
                    .subtract(vel.normalize().scale(e.position().subtract(from).dot(vel.normalize())));
            aside = aside.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : aside.normalize();
            e.setDeltaMovement(e.getDeltaMovement().add(aside.x * 1.2, 0.6, aside.z * 1.2));
            // Marks the velocity change so it is sent to the client.
            e.hurtMarked = true;
        }
        boolean solid = solidAlong(level, from, to, r);
        // Уже за целью по направлению полёта (или цели нет).
        boolean past = target == null || to.subtract(target).dot(vel) >= 0;
        if (solid) {
            // Distance is counted only while blocks are in the way, so open air before and between
            // obstacles does not use up the bore budget.
            bored += vel.length();
            if (past) boredPast += vel.length();
            // Лимит за целью растёт с размером; плюс жёсткий потолок длины бора.
            if ((past && boredPast >= 6.0 + size() * 2.0) || bored > MAX_BORE || !destructive(level)) {
                // Взрыв в точке столкновения, а не в конце шага.
                net.minecraft.world.phys.BlockHitResult hit = level.clip(
                        new net.minecraft.world.level.ClipContext(from, to,
                                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                                net.minecraft.world.level.ClipContext.Fluid.NONE, this));
                // Falls back to the step end if the centre ray misses but an off-centre ray
                // reported solid ground.
                setPos(hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS ? to
                        : hit.getLocation());
                impact(level);
                return;
            }
            // Прорезаем тоннель вдоль пути.
            try (Shred.Scope by = Shred.by(cause)) {
                // Starts the tube 0.3 of a step behind the current position so consecutive
                // segments overlap without gaps; the radius is 1.1 times the meteor radius plus
                // 0.8.
                Shred.tube(level, from.subtract(vel.scale(0.3)), to, r * 1.1 + 0.8, destructive(level));
            }
            if (tickCount % 3 == 0) {
                level.sendParticles(ParticleTypes.LAVA, to.x, to.y, to.z, 3, r, r, r, 0.0D);
                level.sendParticles(ParticleTypes.LARGE_SMOKE, from.x, from.y, from.z, 4, r, r, r, 0.04);
                level.playSound(null, to.x, to.y, to.z, SoundEvents.GENERIC_EXPLODE.value(),
                        SoundSource.HOSTILE, 2.5f, 0.6f + random.nextFloat() * 0.2f);
            }
        }
        // Reached both when the path is clear and after tunnelling, so the borer keeps its speed
        // through terrain.
        setPos(to);
    }

    /** Есть ли твёрдые блоки на пути — проверка по центру и четырём смещениям по сечению. */
    private boolean solidAlong(ServerLevel level, Vec3 from, Vec3 to, float r) {
        Vec3 dir = to.subtract(from);
        // Side and up span the plane perpendicular to the path; for a vertical path the cross
        // product vanishes and X is used as the side axis.
        Vec3 side = dir.cross(new Vec3(0, 1, 0));
        side = side.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : side.normalize();
        Vec3 up = side.cross(dir).normalize();
        // Rays are offset by 70% of the radius so the check covers most of the meteor's
        // cross-section, not just its centre line.
        double o = r * 0.7;
        Vec3[] offs = {Vec3.ZERO, side.scale(o), side.scale(-o), up.scale(o), up.scale(-o)};
        for (Vec3 off : offs) {
            if (level.clip(new ClipContext(from.add(off), to.add(off),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                    .getType() != HitResult.Type.MISS) return true;
        }
        return false;
    }

    private void impact(ServerLevel level) {
        if (six()) {
            impactSix(level);
            return;
        }
        net.minecraft.world.entity.Entity cause = owner == null ? null : level.getPlayerByUUID(owner);
        var source = ModDamage.source(level, ModDamage.METEOR, this, cause);
        // For example size 1.5 with damageScale 1 gives (2.5+2.1)*1*1.2 = 5.52.
        float power = (2.5f + size() * 1.4f) * Math.max(0.5f, damageScale) * 1.2f;
        boolean destructive = destructive(level);
        try (var by = StoryProtection.effectOf(cause)) {
            // Block destruction follows destructive: none when forbidden, mob-griefing rules for a
            // boss caster, TNT rules otherwise.
            level.explode(this, source, cause == null ? null : PowerBeam.spare(cause),
                    getX(), getY(), getZ(), power, destructive,
                    !destructive ? Level.ExplosionInteraction.NONE
                            : bossMeteor(level) ? Level.ExplosionInteraction.MOB
                                    : Level.ExplosionInteraction.TNT);
        }
        Vec3 at = position();
        // The extra area hit reaches 1.8 times the explosion power, with knockback that grows with
        // size.
        PowerBlast.hit(level, cause, source, at, power * 1.8f, 0,
                0.7 + size() * 0.12, 0.55 + size() * 0.1, null);
        PowerBlast.fx(level, at, power, Math.min(1.0f, 0.3f + size() * 0.15f), true);
        level.sendParticles(ParticleTypes.LAVA, getX(), getY(), getZ(),
                (int) (8.0f * size()), size(), 0.5, size(), 0.0D);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 0.5, getZ(),
                (int) (8.0f * size()), size(), 0.6, size(), 0.05D);
        level.sendParticles(new DustParticleOptions(PINK, 2.0f), getX(), getY() + 0.5, getZ(),
                16, size(), size(), size(), 0.0D);
        level.playSound(null, getX(), getY(), getZ(), net.minecraft.sounds.SoundEvents.DRAGON_FIREBALL_EXPLODE,
                net.minecraft.sounds.SoundSource.HOSTILE, 6.0f, 0.6f);
        level.playSound(null, getX(), getY(), getZ(), net.minecraft.sounds.SoundEvents.LIGHTNING_BOLT_IMPACT,
                net.minecraft.sounds.SoundSource.HOSTILE, 4.0f, 0.5f);
        discard();
    }

    /** Удар бора 6★: крупный взрыв с тяжёлым уроном и вырванной серединой. */
    private void impactSix(ServerLevel level) {
        net.minecraft.world.entity.Entity cause = owner == null ? null : level.getPlayerByUUID(owner);
        var source = ModDamage.source(level, ModDamage.METEOR, this, cause);
        Vec3 at = position();
        float s = size();
        // For example size 7 with damageScale 1 gives 4+10.5 = 14.5.
        float blast = (4.0f + s * 1.5f) * Math.max(0.6f, damageScale);
        PowerBlast.hit(level, cause, source, at, blast * 1.4f, (14.0f + s * 6.0f) * damageScale,
                1.2 + s * 0.2, 0.8 + s * 0.12, null);
        try (Shred.Scope by = Shred.by(cause)) {
            // Carves an ellipsoid that is wider than it is tall; the final flag is set only for
            // meteors of size 5 or more.
            Shred.blob(level, at, blast, blast * 0.8, blast * 0.75, 0.28, s >= 5.0f);
        }
        PowerBlast.fx(level, at, blast, Math.min(1.0f, 0.45f + s * 0.1f), true);
        level.sendParticles(ParticleTypes.LAVA, at.x, at.y, at.z, (int) (6.0f * s), s, 0.6, s, 0.0D);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y + 0.5, at.z, (int) (6.0f * s), s, 0.8, s, 0.05D);
        level.sendParticles(new DustParticleOptions(PINK, 3.0f), at.x, at.y + 0.5, at.z, 20, s, s, s, 0.0D);
        level.playSound(null, at.x, at.y, at.z, net.minecraft.sounds.SoundEvents.DRAGON_FIREBALL_EXPLODE,
                net.minecraft.sounds.SoundSource.HOSTILE, 8.0f, 0.5f);
        level.playSound(null, at.x, at.y, at.z, net.minecraft.sounds.SoundEvents.LIGHTNING_BOLT_IMPACT,
                net.minecraft.sounds.SoundSource.HOSTILE, 6.0f, 0.45f);
        level.playSound(null, at.x, at.y, at.z, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                net.minecraft.sounds.SoundSource.HOSTILE, 8.0f, 0.45f);
        discard();
    }

    private void trail(Vec3 from, Vec3 vel) {
        float s = size();
        // Six-star meteors start from a larger base particle count.
        int n = LowPerf.particles(six() ? 10 : 6);
        for (int i = 0; i < n; i++) {
            // A random point along the step just taken, so the trail fills the gap between frames
            // instead of clumping at the head.
            double t = random.nextDouble();
            double x = from.x - vel.x * t + (random.nextDouble() - 0.5) * s * 0.6;
            double y = from.y - vel.y * t + (random.nextDouble() - 0.5) * s * 0.6;
            double z = from.z - vel.z * t + (random.nextDouble() - 0.5) * s * 0.6;
            level().addParticle(ParticleTypes.FLAME, x, y, z, 0, 0, 0);
            if (i % 2 == 0) {
                level().addParticle(ParticleTypes.LARGE_SMOKE, x, y, z, 0, 0.02, 0);
            }
            if (i % 3 == 0) {
                level().addParticle(new DustParticleOptions(i % 2 == 0 ? PINK : VIOLET, 1.5f), x, y, z, 0, 0, 0);
            }
        }
        if (random.nextInt(3) == 0) {
            level().addParticle(ParticleTypes.LAVA, from.x, from.y, from.z, 0, 0, 0);
        }
    }

    @Override
    public boolean shouldBeSaved() {
        // Meteors are never written to disk; with readAdditionalSaveData discarding, none survive
        // a reload.
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Visible up to 320 blocks, far beyond the default entity render range, so incoming
        // meteors can be seen from across the shower.
        return distance < 320.0 * 320.0;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Meteors cannot be damaged or shot down.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
