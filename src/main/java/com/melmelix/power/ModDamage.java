package com.melmelix.power;

import com.melmelix.MelmeLixMod;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * The stones' own damage types and the one factory every typed damage source in the mod is built
 * through. Each key needs a matching damage type in the data pack, or resolving it fails.
 */
public final class ModDamage {
    /** The Soul Stone's price on Vormir. */
    public static final ResourceKey<DamageType> SACRIFICE = key("sacrifice");
    /** Meteors and the falling moon. */
    public static final ResourceKey<DamageType> METEOR = key("meteor");
    /** The Power Stone's beam at full strength. */
    public static final ResourceKey<DamageType> COSMIC_BEAM = key("cosmic_beam");
    public static final ResourceKey<DamageType> POWER_BEAM = key("power_beam");
    /** Nidavellir's star, channelled through the forge. */
    public static final ResourceKey<DamageType> STAR_BEAM = key("star_beam");
    public static final ResourceKey<DamageType> SNAP = key("snap");
    public static final ResourceKey<DamageType> BLACK_HOLE = key("black_hole");

    private ModDamage() {}

    private static ResourceKey<DamageType> key(String path) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, MelmeLixMod.id(path));
    }

    /**
     * A damage source of type {@code key}: {@code direct} is what struck (a projectile, the beam's
     * owner), {@code cause} who is credited with it. Either may be null.
     */
    public static DamageSource source(Level level, ResourceKey<DamageType> key,
            @Nullable Entity direct, @Nullable Entity cause) {
        return new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(key), direct, cause);
    }

    /** A damage source of type {@code key} with no entity behind it. */
    public static DamageSource source(Level level, ResourceKey<DamageType> key) {
        return new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(key));
    }
}
