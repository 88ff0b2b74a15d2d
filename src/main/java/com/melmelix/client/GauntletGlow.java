/*
 * Works out the tint colour for each layer of the Gauntlet item: socket layers take the stack's
 * socket colour, and a socketed gem with an ability in use pulses toward white over time.
 */
package com.melmelix.client;

import com.melmelix.gauntlet.GauntletData;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.gauntlet.GemType;

import net.minecraft.world.item.ItemStack;

public final class GauntletGlow {

    private GauntletGlow() {}

    /** Tint indices below GemType.COUNT are the socket gems; anything else is left untinted. */
    public static int color(ItemStack stack, int tintIndex) {
        // Any index outside 0 to COUNT-1 gets opaque white, which leaves that layer as drawn.
        if (tintIndex < 0 || tintIndex >= GemType.COUNT) return 0xFFFFFFFF;

        int base = GauntletData.socketColor(stack, tintIndex);
        GemType type = GemType.values()[tintIndex];

        /* A socketed gem whose ability is in use pulses toward white. */
        if (!GauntletData.hasGem(stack, type) || !inUse(type)) return base;

        // The pulse swings between 0 and 1 about once a second (2π × 160 ms), so the blend toward
        // white runs from 0.4 to 1.0.
        double pulse = 0.5 + 0.5 * Math.sin(System.currentTimeMillis() / 160.0);
        return 0xFF000000 | toward(base & 0xFFFFFF, 0xFFFFFF, 0.4 + 0.6 * pulse);
    }

    private static boolean inUse(GemType type) {
        for (GemAbility ability : type.abilities()) {
            if (ClientAbilityState.state(ability) != 0
                  || ClientAbilityState.cooldownPercent(ability, 0f) > 0.75f) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mixes each channel separately and truncates the result; for example, 64 toward 255 at t =
     * 0.5 gives 159.
     */
    private static int toward(int rgb, int target, double t) {
        int r = (int) (((rgb >> 16) & 0xFF) * (1 - t) + ((target >> 16) & 0xFF) * t);
        int g = (int) (((rgb >> 8) & 0xFF) * (1 - t) + ((target >> 8) & 0xFF) * t);
        int b = (int) ((rgb & 0xFF) * (1 - t) + (target & 0xFF) * t);
        return (r << 16) | (g << 8) | b;
    }
}
