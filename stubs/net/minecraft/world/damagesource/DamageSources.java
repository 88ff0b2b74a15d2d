// Stand-in for the host's DamageSources: only the members this mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class DamageSources {
    private final Registry<DamageType> types;

    public DamageSources(RegistryAccess access) {
        // Without registry access this uses the built-in registry; Minecraft's class always reads
        // the damage types from the access it is given.
        this.types = access != null ? access.registryOrThrow(Registries.DAMAGE_TYPE) : BuiltInRegistries.registry(Registries.DAMAGE_TYPE);
    }

    /** The type's holder from the damage type registry; a type the data pack lacks is added plainly. */
    private Holder<DamageType> holder(ResourceKey<DamageType> key) {
        synchronized (types) {
            // A key missing from the registry is registered here with a default type, where
            // Minecraft throws.
            return types.getHolder(key).orElseGet(() -> types.register(key, new DamageType(key.location().getPath())));
        }
    }

    public DamageSource source(ResourceKey<DamageType> key) {
        return new DamageSource(holder(key));
    }

    public DamageSource source(ResourceKey<DamageType> key, Entity entity) {
        return new DamageSource(holder(key), entity);
    }

    public DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) {
        return new DamageSource(holder(key), direct, causing);
    }

    /**
     * Each call builds a new source; Minecraft builds the common sources once and returns the same
     * object every time.
     */
    public DamageSource generic() { return source(DamageTypes.GENERIC); }
    public DamageSource genericKill() { return source(DamageTypes.GENERIC_KILL); }
    public DamageSource magic() { return source(DamageTypes.MAGIC); }
    public DamageSource onFire() { return source(DamageTypes.ON_FIRE); }
    public DamageSource inFire() { return source(DamageTypes.IN_FIRE); }
    public DamageSource lava() { return source(DamageTypes.LAVA); }
    public DamageSource hotFloor() { return source(DamageTypes.HOT_FLOOR); }
    public DamageSource lightningBolt() { return source(DamageTypes.LIGHTNING_BOLT); }
    public DamageSource freeze() { return source(DamageTypes.FREEZE); }
    public DamageSource fall() { return source(DamageTypes.FALL); }
    public DamageSource flyIntoWall() { return source(DamageTypes.FLY_INTO_WALL); }
    public DamageSource drown() { return source(DamageTypes.DROWN); }
    public DamageSource cramming() { return source(DamageTypes.CRAMMING); }
    public DamageSource inWall() { return source(DamageTypes.IN_WALL); }
    public DamageSource starve() { return source(DamageTypes.STARVE); }
    public DamageSource wither() { return source(DamageTypes.WITHER); }
    public DamageSource fellOutOfWorld() { return source(DamageTypes.FELL_OUT_OF_WORLD); }
    public DamageSource dragonBreath() { return source(DamageTypes.DRAGON_BREATH); }
    public DamageSource sting(LivingEntity attacker) { return source(DamageTypes.STING, attacker); }
    public DamageSource mobAttack(LivingEntity attacker) { return source(DamageTypes.MOB_ATTACK, attacker); }
    public DamageSource noAggroMobAttack(LivingEntity attacker) { return source(DamageTypes.MOB_ATTACK_NO_AGGRO, attacker); }
    public DamageSource playerAttack(Player attacker) { return source(DamageTypes.PLAYER_ATTACK, attacker); }
    public DamageSource mobProjectile(Entity projectile, LivingEntity shooter) { return source(DamageTypes.MOB_PROJECTILE, projectile, shooter); }
    public DamageSource thrown(Entity projectile, Entity thrower) { return source(DamageTypes.THROWN, projectile, thrower); }
    public DamageSource indirectMagic(Entity direct, Entity causing) { return source(DamageTypes.INDIRECT_MAGIC, direct, causing); }
    public DamageSource thorns(Entity attacker) { return source(DamageTypes.THORNS, attacker); }
    public DamageSource fallingBlock(Entity block) { return source(DamageTypes.FALLING_BLOCK, block); }
    public DamageSource sonicBoom(Entity attacker) { return source(DamageTypes.SONIC_BOOM, attacker); }
    /**
     * Always the fireball type here; Minecraft uses unattributed_fireball when there is no
     * thrower.
     */
    public DamageSource fireball(Entity fireball, Entity thrower) { return source(DamageTypes.FIREBALL, fireball, thrower); }
    public DamageSource arrow(Entity arrow, Entity shooter) { return source(DamageTypes.ARROW, arrow, shooter); }

    public DamageSource explosion(Entity direct, Entity causing) {
        // Always the explosion type here; Minecraft picks player_explosion when both entities are
        // given.
        return source(DamageTypes.EXPLOSION, direct, causing);
    }

    public DamageSource explosion(Vec3 at) {
        return new DamageSource(holder(DamageTypes.EXPLOSION), at);
    }
}
