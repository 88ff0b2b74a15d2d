package com.melmelix.power;

import com.melmelix.gauntlet.GauntletData;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Stone possession as seen by conditional systems. A silenced player holds no
 * stones, and a burned gauntlet halves offensive powers.
 */
public final class Stones {

    private Stones() {}

    /** The gauntlet the player is holding, per {@link GauntletData#heldGauntlet}. */
    public static ItemStack gauntlet(Player player) {
        return GauntletData.heldGauntlet(player);
    }

    /**
     * Does this player wield the stone? Either in the held gauntlet, or in the
     * gauntlet paired with a held rod.
     */
    public static boolean has(Player player, com.melmelix.gauntlet.GemType type) {
        // A silenced player's stones are mute.
        if (com.melmelix.earth10005.StoneSilence.silenced(player)) return false;
        // Only the unsilenced holder reaches here; otherwise the paired rod is checked too.
        ItemStack g = gauntlet(player);
        if (!g.isEmpty() && GauntletData.hasGem(g, type)) return true;
        ItemStack pair = com.melmelix.ability.HeldAbilities.pairedRod(player);
        return !pair.isEmpty() && GauntletData.hasGem(pair, type);
    }

    /** All six present on the held gauntlet itself. */
    public static boolean allSix(Player player) {
        // Unlike has(), this ignores the paired rod: all six must sit on the held gauntlet itself.
        if (com.melmelix.earth10005.StoneSilence.silenced(player)) return false;
        ItemStack g = gauntlet(player);
        return !g.isEmpty() && GauntletData.hasAllSix(g);
    }

    /** All six on a gauntlet that has not been burned. */
    public static boolean unbound(Player player) {
        if (com.melmelix.earth10005.StoneSilence.silenced(player)) return false;
        ItemStack g = gauntlet(player);
        return !g.isEmpty() && GauntletData.hasAllSix(g) && !GauntletData.isBurned(g);
    }

    /** Multiplier for offensive gauntlet powers: halved on a burned gauntlet. */
    public static float offenseScale(Player player) {
        // Ignores silence, so a silenced player with a burned gauntlet still gets 0.5.
        ItemStack g = gauntlet(player);
        return (!g.isEmpty() && GauntletData.isBurned(g)) ? 0.5F : 1.0F;
    }
}
