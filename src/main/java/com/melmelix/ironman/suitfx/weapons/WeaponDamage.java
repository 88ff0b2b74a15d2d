package com.melmelix.ironman.suitfx.weapons;

import com.melmelix.MelmeLixMod;
import com.melmelix.power.ModDamage;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * The damage types the suit weapons deal, built through
 * {@link com.melmelix.power.ModDamage} and attributed to the wearer.
 */
public final class WeaponDamage {
    /**
     * Holds only the key constants and the factory.
     */
    private WeaponDamage() {}

    /** Arc blast. */
    public static final ResourceKey<DamageType> ARC = key("arc_blast");
    /** Unibeam. */
    public static final ResourceKey<DamageType> UNIBEAM = key("unibeam");
    /** Suit laser. */
    public static final ResourceKey<DamageType> LASER = key("suit_laser");
    /** Suit bullets. */
    public static final ResourceKey<DamageType> BULLET = key("suit_bullet");

    /**
     * Keys live in the mod namespace; a matching damage type must be registered or resolving the
     * key fails.
     */
    private static ResourceKey<DamageType> key(String path) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, MelmeLixMod.id(path));
    }

    /** A typed damage source with the wearer as both direct and causing entity. */
    public static DamageSource source(Level level, ResourceKey<DamageType> type, Entity wearer) {
        return ModDamage.source(level, type, wearer, wearer);
    }
}
