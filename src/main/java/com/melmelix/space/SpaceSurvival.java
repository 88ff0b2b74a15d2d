package com.melmelix.space;

import com.melmelix.accessory.AccessorySlot;
import com.melmelix.gamma.GammaForm;
import com.melmelix.ironman.hulkbuster.HulkbusterPilot;
import com.melmelix.storm.MjolnirItem;
import com.melmelix.storm.StormBondData;
import com.melmelix.storm.StormbreakerItem;
import com.melmelix.storm.Weapon;
import com.melmelix.worthy.Gate;
import com.melmelix.worthy.WeaponLock;
import com.melmelix.worthy.Worthiness;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Who survives in space: storm-weapon wielders, the gamma form and Hulkbuster pilots.
 */
public final class SpaceSurvival {
    private SpaceSurvival() {}

    public static final float SUN_SHARE = 0.5f;

    /** Is this living player protected in space? */
    public static boolean immune(Player p) {
        // Hulkbuster piloting counts toward immunity but not toward sunReduced.
        return p != null && p.isAlive()
                && (storm(p) || gamma(p) || highSuit(p));
    }

    /** Is the sun's effect reduced for this player? True for storm wielders and the gamma form. */
    public static boolean sunReduced(Player p) {
        return p != null && (storm(p) || gamma(p));
    }

    /** A storm weapon in hand or in the accessory slot, or (server side) a usable bond. */
    public static boolean storm(Player p) {
        // Both hands and the accessory slot are checked before bonds, so a held weapon passes
        // without a server-side lookup.
        for (InteractionHand hand : InteractionHand.values())
            if (stormItem(p.getItemInHand(hand))) return true;
        if (stormItem(AccessorySlot.get(p))) return true;
        // Bonds are only consulted on the server; on the client the answer rests on held items
        // alone.
        if (p instanceof ServerPlayer sp)
            return bonded(sp, Weapon.MJOLNIR) || bonded(sp, Weapon.STORMBREAKER);
        return false;
    }

    private static boolean stormItem(ItemStack stack) {
        // Accepts a StormbreakerItem stack unless MjolnirItem.plain rejects it.
        return stack.getItem() instanceof StormbreakerItem && !MjolnirItem.plain(stack);
    }

    /**
     * Bonded to the weapon and currently allowed to wield it: Mjolnir needs the lift permission,
     * Stormbreaker passes when the lock is off, in creative, or with enough worthiness.
     */
    private static boolean bonded(ServerPlayer sp, Weapon weapon) {
        StormBondData bonds = StormBondData.get(sp.server);
        // Being bonded is not enough; the current wield permission is rechecked each call.
        if (bonds == null || bonds.get(weapon.key(sp.getUUID())) == null) return false;
        if (weapon == Weapon.MJOLNIR) return WeaponLock.mayLiftMjolnir(sp);
        return !WeaponLock.on(sp.level()) || sp.isCreative() || Worthiness.get(sp) >= Gate.STORMBREAKER.of(sp);
    }

    /** Is the player currently in gamma form? */
    public static boolean gamma(Player p) {
        return GammaForm.formed(p);
    }

    /** Is this player piloting a Hulkbuster right now? */
    public static boolean highSuit(Player p) {
        return HulkbusterPilot.piloting(p);
    }
}
