// Stand-in for the host's Attributes: only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public class Attributes {
    public static final Holder<Attribute> ARMOR = register("attribute.name.generic.armor", 0.0, 0.0, 30.0);
    public static final Holder<Attribute> ARMOR_TOUGHNESS = register("attribute.name.generic.armor_toughness", 0.0, 0.0, 20.0);
    public static final Holder<Attribute> ATTACK_DAMAGE = register("attribute.name.generic.attack_damage", 2.0, 0.0, 2048.0);
    public static final Holder<Attribute> ATTACK_KNOCKBACK = register("attribute.name.generic.attack_knockback", 0.0, 0.0, 5.0);
    public static final Holder<Attribute> ATTACK_SPEED = register("attribute.name.generic.attack_speed", 4.0, 0.0, 1024.0);
    public static final Holder<Attribute> BLOCK_BREAK_SPEED = register("attribute.name.generic.block_break_speed", 1.0, 0.0, 1024.0);
    public static final Holder<Attribute> BLOCK_INTERACTION_RANGE = register("attribute.name.generic.block_interaction_range", 4.5, 0.0, 64.0);
    public static final Holder<Attribute> ENTITY_INTERACTION_RANGE = register("attribute.name.generic.entity_interaction_range", 3.0, 0.0, 64.0);
    public static final Holder<Attribute> EXPLOSION_KNOCKBACK_RESISTANCE = register("attribute.name.generic.explosion_knockback_resistance", 0.0, 0.0, 1.0);
    public static final Holder<Attribute> FALL_DAMAGE_MULTIPLIER = register("attribute.name.generic.fall_damage_multiplier", 1.0, 0.0, 100.0);
    public static final Holder<Attribute> FLYING_SPEED = register("attribute.name.generic.flying_speed", 0.4, 0.0, 1024.0);
    public static final Holder<Attribute> FOLLOW_RANGE = register("attribute.name.generic.follow_range", 32.0, 0.0, 2048.0);
    public static final Holder<Attribute> GRAVITY = register("attribute.name.generic.gravity", 0.08, -1.0, 1.0);
    public static final Holder<Attribute> JUMP_STRENGTH = register("attribute.name.generic.jump_strength", 0.42, 0.0, 32.0);
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = register("attribute.name.generic.knockback_resistance", 0.0, 0.0, 1.0);
    public static final Holder<Attribute> MAX_HEALTH = register("attribute.name.generic.max_health", 20.0, 1.0, 1024.0);
    public static final Holder<Attribute> MOVEMENT_SPEED = register("attribute.name.generic.movement_speed", 0.7, 0.0, 1024.0);
    public static final Holder<Attribute> SAFE_FALL_DISTANCE = register("attribute.name.generic.safe_fall_distance", 3.0, -1024.0, 1024.0);
    public static final Holder<Attribute> SCALE = register("attribute.name.generic.scale", 1.0, 0.0625, 16.0);
    public static final Holder<Attribute> STEP_HEIGHT = register("attribute.name.generic.step_height", 0.6, 0.0, 10.0);
    public static final Holder<Attribute> WATER_MOVEMENT_EFFICIENCY = register("attribute.name.generic.water_movement_efficiency", 0.0, 0.0, 1.0);

    private static Holder<Attribute> register(String id, double value, double min, double max) {
        // Each attribute is wrapped in a direct holder, left out of any registry and not marked
        // syncable; the game registers every one in its attribute registry and marks some of them
        // client-syncable.
        return Holder.direct(new RangedAttribute(id, value, min, max));
    }
}
