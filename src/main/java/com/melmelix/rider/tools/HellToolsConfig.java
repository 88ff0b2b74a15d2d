/*
 * Declares the mod's tool settings as one NeoForge config spec with three sections: tools,
 * hellfireHamaxe and hellfireSword. The static block defines every value in order and builds SPEC
 * last, so all public fields are set once when the class loads. Other code reads values through
 * the two get helpers, which give the live value once the spec is loaded and the default before
 * that. HellToolItem reads HAMAXE_SPEED both ways: the default goes into the item's Tool component
 * when the item is built, and the live value is used when mining.
 */
package com.melmelix.rider.tools;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class HellToolsConfig {
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.DoubleValue STOW_SECONDS;
    public static final ModConfigSpec.BooleanValue WEAKENED;

    public static final ModConfigSpec.DoubleValue HAMAXE_MASTERY;
    public static final ModConfigSpec.DoubleValue HAMAXE_SPEED;
    public static final ModConfigSpec.DoubleValue HAMAXE_DAMAGE;
    public static final ModConfigSpec.DoubleValue HAMAXE_ATTACK_SPEED;
    public static final ModConfigSpec.BooleanValue HAMAXE_SMELT;
    public static final ModConfigSpec.BooleanValue HAMAXE_XP;

    public static final ModConfigSpec.DoubleValue SWORD_MASTERY;
    public static final ModConfigSpec.DoubleValue SWORD_DAMAGE;
    public static final ModConfigSpec.DoubleValue SWORD_ATTACK_SPEED;
    public static final ModConfigSpec.DoubleValue SWORD_KNOCKBACK;
    public static final ModConfigSpec.BooleanValue SWORD_BURN;
    public static final ModConfigSpec.BooleanValue SWORD_COOK;

    static {
        // Each push opens a nested path and must be closed by its pop before the next section.
        // That is why the keys mastery, baseDamage and attackSpeed can repeat in the hamaxe and
        // sword sections without clashing.
        var b = new ModConfigSpec.Builder();

        b.comment("The manifested tools (hold the Manifest Chain key to pick the form:"
                        + " Chain, Hellfire Hamaxe, Hellfire Sword). Bound to the Rider: only in the"
                        + " hotbar, gone when dropped, stored or Flame On ends")
                .push("tools");
        // The range check only accepts 0 to 600 seconds for this value.
        STOW_SECONDS = b.comment("Seconds a manifested tool may sit in the hotbar unheld before it burns"
                        + " away. Default 3.")
                .defineInRange("unheldSeconds", 3.0, 0.0, 600.0);
        // The figures in the text are base damage times the floor: 50 × 0.4 = 20 and 42 × 0.4 =
        // 16.8.
        WEAKENED = b.comment("Their blows weaken with Manifest Chain while worthiness has risen back above"
                        + " its rung (the moves file's weakenedFloor, 0.4 by default: at the floor the"
                        + " sword's 50 lands as 20, the hamaxe's 42 as 16.8). Default true.")
                .define("weakenedByWorthiness", true);
        b.pop();

        b.comment("Hellfire Hamaxe: a pickaxe and an axe in one, above netherite (it mines everything,"
                + " nothing is denied its drops); what it breaks drops SMELTED (the smelting recipes,"
                + " modded ones too; not with Silk Touch), with the recipe's experience")
                .push("hellfireHamaxe");
        HAMAXE_MASTERY = b.comment("Rider mastery it opens at (0..1). Default 0.15 (where Passive"
                        + " Smelting was).")
                .defineInRange("mastery", 0.15, 0.0, 1.0);
        // The default here is also what HellToolItem puts into its Tool component when the item is
        // built. A changed value only takes effect through that item's getDestroySpeed, which
        // reads it through get.
        HAMAXE_SPEED = b.comment("Mining speed on pickaxe and axe blocks (netherite 9; netherite with"
                        + " Efficiency V 35). Default 30.")
                .defineInRange("miningSpeed", 30.0, 1.0, 1000.0);
        HAMAXE_DAMAGE = b.comment("Attack damage of a full-strength hit (half-hearts: a creeper has 20,"
                        + " an enderman 40; a netherite axe deals 10). Scaled by the swing's charge as"
                        + " any weapon, and by the worthiness weakening (weakenedByWorthiness)."
                        + " Default 42. (Round 189: replaces attackDamage, 11.)")
                .defineInRange("baseDamage", 42.0, 1.0, 10000.0);
        HAMAXE_ATTACK_SPEED = b.comment("Attacks a second (a netherite axe 1.0). Default 1.0.")
                .defineInRange("attackSpeed", 1.0, 0.1, 20.0);
        HAMAXE_SMELT = b.comment("Broken blocks drop their smelted result. Default true.")
                .define("autoSmelt", true);
        HAMAXE_XP = b.comment("...and the furnace experience, as orbs. Default true.")
                .define("smeltExperience", true);
        b.pop();

        b.comment("Hellfire Sword: a sharp, heavy-hitting sword; its blows set alight as Burning Punches"
                + " does (the same scaling: the passives file's burningPunches seconds), and what it"
                + " kills drops its food cooked")
                .push("hellfireSword");
        SWORD_MASTERY = b.comment("Rider mastery it opens at (0..1). Default 0.10.")
                .defineInRange("mastery", 0.10, 0.0, 1.0);
        SWORD_DAMAGE = b.comment("Attack damage of a full-strength hit (half-hearts: a creeper has 20, an"
                        + " enderman 40; a netherite sword with Sharpness V deals 11). Scaled by the"
                        + " swing's charge as any weapon, and by the worthiness weakening"
                        + " (weakenedByWorthiness). Default 50. (Round 189: replaces attackDamage, 12.)")
                .defineInRange("baseDamage", 50.0, 1.0, 10000.0);
        SWORD_ATTACK_SPEED = b.comment("Attacks a second (a sword 1.6). Default 1.6.")
                .defineInRange("attackSpeed", 1.6, 0.1, 20.0);
        SWORD_KNOCKBACK = b.comment("Extra knockback (1 is a level of the Knockback enchantment)."
                        + " Default 1.")
                .defineInRange("knockback", 1.0, 0.0, 10.0);
        SWORD_BURN = b.comment("Its blows set alight (Burning Punches' seconds, by mastery). Default true.")
                .define("burn", true);
        SWORD_COOK = b.comment("What it kills drops its food cooked, with the experience. Default true.")
                .define("cookDrops", true);
        b.pop();

        // Built only after every define and pop, so the spec holds all three sections.
        SPEC = b.build();
    }

    /**
     * Static holder only; never instantiated.
     */
    private HellToolsConfig() {
    }

    /**
     * Returns the default while SPEC is not loaded, for example during registration before the
     * config file is read. The catch also falls back to the default if reading the value still
     * throws IllegalStateException.
     */
    public static double get(ModConfigSpec.DoubleValue v) {
        try {
            return SPEC.isLoaded() ? v.get() : v.getDefault();
        } catch (IllegalStateException e) {
            return v.getDefault();
        }
    }

    /**
     * Boolean twin of the double getter, with the same fallback to the default.
     */
    public static boolean get(ModConfigSpec.BooleanValue v) {
        try {
            return SPEC.isLoaded() ? v.get() : v.getDefault();
        } catch (IllegalStateException e) {
            return v.getDefault();
        }
    }
}
