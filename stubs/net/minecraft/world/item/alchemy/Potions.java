// Stand-in for the host's Potions: only the members this mod calls.
package net.minecraft.world.item.alchemy;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;

public class Potions {
    public static final Holder<Potion> WATER = register("water");
    public static final Holder<Potion> FIRE_RESISTANCE = register("fire_resistance");
    public static final Holder<Potion> HARMING = register("harming");
    public static final Holder<Potion> HEALING = register("healing");
    public static final Holder<Potion> LONG_FIRE_RESISTANCE = register("long_fire_resistance");
    public static final Holder<Potion> LONG_POISON = register("long_poison");
    public static final Holder<Potion> LONG_STRENGTH = register("long_strength");
    public static final Holder<Potion> LONG_SWIFTNESS = register("long_swiftness");
    public static final Holder<Potion> NIGHT_VISION = register("night_vision");
    public static final Holder<Potion> POISON = register("poison");
    public static final Holder<Potion> REGENERATION = register("regeneration");
    public static final Holder<Potion> STRENGTH = register("strength");
    public static final Holder<Potion> STRONG_HEALING = register("strong_healing");
    public static final Holder<Potion> STRONG_POISON = register("strong_poison");
    public static final Holder<Potion> STRONG_STRENGTH = register("strong_strength");
    public static final Holder<Potion> STRONG_SWIFTNESS = register("strong_swiftness");
    public static final Holder<Potion> SWIFTNESS = register("swiftness");
    public static final Holder<Potion> WATER_BREATHING = register("water_breathing");

    private static Map<String, Holder<Potion>> byName;

    /**
     * Makes a direct holder kept in a local map, unlike the game, which registers each potion in
     * the potion registry and returns a reference holder.
     */
    private static Holder<Potion> register(String name) {
        if (byName == null) {
            byName = new HashMap<>();
        }
        Holder<Potion> holder = Holder.direct(new Potion(name));
        byName.put(name, holder);
        return holder;
    }

    /** The potion registered under a name, if any. */
    static Optional<Holder<Potion>> byName(String name) {
        return Optional.ofNullable(byName.get(name));
    }
}
