package com.melmelix.ultron;

import com.melmelix.MelmeLixMod;

import java.util.Collection;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * Party scaling: the fight grows with the number of players fighting. These
 * formulas turn the fighter count into health, damage, tempo, unit count and
 * defense. One player leaves every multiplier at exactly 1.
 */
public final class UltronScaling
{
    private UltronScaling()
    {
    }

    /** The highest honored party size; larger parties add nothing. */
    public static final int MAX = 6;

    /**
     * Players able to fight: alive, not spectating, not in creative. Never
     * less than 1.
     */
    public static int count(Collection<? extends Player> fighters)
    {
        // Counts only players who can be hurt, so a creative or spectating watcher does not raise
        // the fight.
        int n = 0;
        for (Player p : fighters)
            if (p.isAlive() && !p.isSpectator() && !p.isCreative())
                n++;
        // A floor of 1 keeps the empty or all-spectator case at unscaled values rather than below
        // them.
        return Math.max(1, n);
    }

    /** Clamps the fighter count to 1..MAX. */
    private static int clampFighters(int n)
    {
        // Every formula goes through this, so 7 players scale like 6 and 0 like 1.
        return Mth.clamp(n, 1, MAX);
    }

    /** Health multiplier per extra fighter. */
    public static float health(int fighters)
    {
        // Linear, e.g. 3 fighters give 1 + 0.55 × 2 = 2.1 times health; at MAX it is 3.75.
        return 1f + 0.55f * (clampFighters(fighters) - 1);
    }

    /** Attack damage multiplier per extra fighter. */
    public static float damage(int fighters)
    {
        // At MAX this reaches 1 + 0.6 × 5 = 4.0 times damage.
        return 1f + 0.6f * (clampFighters(fighters) - 1);
    }

    /** Tempo factor per extra fighter, never below 0.6. */
    public static float tempo(int fighters)
    {
        // At MAX 1 / (1 + 0.7) ≈ 0.588, so the 0.6 floor takes over only at 6 fighters; 5 give 1 /
        // 1.56 ≈ 0.641.
        return Math.max(0.6f, 1f / (1f + 0.14f * (clampFighters(fighters) - 1)));
    }

    /** Extra units for the party: none for one fighter, at most 4. */
    public static int units(int fighters)
    {
        // The cap of 4 binds only at MAX, where 6 − 1 = 5 becomes 4.
        return Math.min(4, clampFighters(fighters) - 1);
    }

    /** Armor bonus per extra fighter. */
    public static float armor(int fighters)
    {
        // Flat armor to add, e.g. 4 fighters give 7.5; one fighter gives 0, which defend treats as
        // removal.
        return 2.5f * (clampFighters(fighters) - 1);
    }

    /**
     * Flat toughness bonus per extra fighter, 0 for one, 7.5 at MAX.
     */
    public static float toughness(int fighters)
    {
        return 1.5f * (clampFighters(fighters) - 1);
    }

    /** Unit health multiplier per extra fighter. */
    public static float unitHealth(int fighters)
    {
        return 1f + 0.35f * (clampFighters(fighters) - 1);
    }

    /** Unit power multiplier per extra fighter. */
    public static float unitPower(int fighters)
    {
        return 1f + 0.2f * (clampFighters(fighters) - 1);
    }

    /**
     * Flat armor for spawned units, 2 per extra fighter, up to 10 at MAX.
     */
    public static float unitArmor(int fighters)
    {
        return 2f * (clampFighters(fighters) - 1);
    }

    /** The single defense modifier slot; one value at a time, replaced on change. */
    public static final ResourceLocation DEFENSE_ID =
            MelmeLixMod.id("ultron_group_defense");

    /** Applies the armor and toughness bonuses; a value of zero or less removes it. */
    public static void defend(LivingEntity entity, float armor, float toughness)
    {
        mod(entity, Attributes.ARMOR, armor);
        mod(entity, Attributes.ARMOR_TOUGHNESS, toughness);
    }

    private static void mod(LivingEntity entity, Holder<Attribute> attr, float amount)
    {
        // Entities lacking the attribute are skipped without error.
        AttributeInstance instance = entity.getAttribute(attr);
        if (instance == null)
            return;
        if (amount <= 0f)
        {
            // Removal by id is harmless when no modifier is present.
            instance.removeModifier(DEFENSE_ID);
            return;
        }
        AttributeModifier have = instance.getModifier(DEFENSE_ID);
        // Skips rewriting when the value is unchanged, so calling this every tick costs nothing
        // once set.
        if (have == null || have.amount() != amount)
            instance.addOrUpdateTransientModifier(new AttributeModifier(DEFENSE_ID, amount,
                    AttributeModifier.Operation.ADD_VALUE));
    }

    /** Scales a unit's health and armor to the number of fighters. */
    public static void unit(LivingEntity entity, int fighters)
    {
        // One fighter leaves the unit as spawned.
        if (clampFighters(fighters) <= 1)
            return; // one player fights the unscaled unit

        AttributeInstance maxHealth = entity.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null)
        {
            // Multiplies the current base, so calling this twice on one unit compounds the boost;
            // call it once per unit.
            maxHealth.setBaseValue(maxHealth.getBaseValue() * unitHealth(fighters));
            // Fills health to the new maximum; otherwise the unit would start wounded at its old
            // health.
            entity.setHealth(entity.getMaxHealth());
        }
        // Units get armor but no toughness.
        defend(entity, unitArmor(fighters), 0f);
    }
}
