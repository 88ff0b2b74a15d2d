/*
 * Names the flashback dimension by its resource key, and answers whether a level or dimension key
 * is that dimension and whether a session is moving an entity, the last by passing the question to
 * Sessions.
 */
package com.melmelix.flashback;

import com.melmelix.MelmeLixMod;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * The flashback dimension.
 */
public final class Flashback {
    private Flashback() {
    }

    public static final ResourceKey<Level> KEY = ResourceKey.create(Registries.DIMENSION,
            MelmeLixMod.id("flashback"));

    public static final String KEEP_ITEM = "melmelix_fb_keep";

    /** Is this the flashback dimension? */
    public static boolean isLevel(Level level) {
        // A null level answers false instead of throwing.
        return level != null && level.dimension().equals(KEY);
    }

    public static boolean isLevel(ResourceKey<Level> dim) {
        // Called on KEY, so a null key also gives false.
        return KEY.equals(dim);
    }

    /** Is a session currently moving this entity? */
    public static boolean carrying(Entity entity) {
        return Sessions.moving(entity);
    }
}
