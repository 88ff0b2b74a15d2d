package com.melmelix.quantum.realm.peoples;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** Per-tribe standing, stored in the player's persisted data. One number per tribe, clamped to a band:
 *  it rises with trading and gifting and falls with attacks, and allied tribes share a smaller echo. */
public final class TribeRep {
    /** At or below this a tribe is openly hostile. */
    public static final int ENEMY = -10;
    /** At or below this a tribe is wary. */
    public static final int DISTRUST = -4;
    /**
     * At or above this a tribe counts as liked; friend outranks it, so standing tests the higher
     * band first.
     */
    public static final int LIKED = 6;
    public static final int FRIEND = 14;
    /**
     * Hard floor and ceiling for any stored standing; change clamps every result into this band.
     */
    public static final int MIN = -40;
    public static final int MAX = 40;

    // Deltas for the common acts.
    public static final int TRADE = 1;
    public static final int GIFT = 3;
    public static final int BLOW = -4;
    public static final int KILL = -12;
    /**
     * Delta for harming a tribe's grazing beasts, lighter than a blow against the folk themselves.
     */
    public static final int GRAZER = -2;

    private static final String KEY = "melmelix_tribe_rep";
    private static final String PERSISTED = "PlayerPersisted";

    private TribeRep() {}

    /** The player's persisted per-tribe map (created on demand). */
    private static CompoundTag store(Player p, boolean create) {
        CompoundTag root = p.getPersistentData();
        CompoundTag persisted = root.getCompound(PERSISTED);
        // A read never creates tags: with create false a detached empty tag is returned, so get
        // reads 0 without touching the player's data.
        if (!root.contains(PERSISTED)) { if (!create) return new CompoundTag(); root.put(PERSISTED, persisted); }
        CompoundTag rep = persisted.getCompound(KEY);
        if (!persisted.contains(KEY) && create) persisted.put(KEY, rep);
        return rep;
    }

    /**
     * A tribe with no entry reads as 0, which is neutral.
     */
    public static int get(Player p, Tribe tribe) { return store(p, false).getInt(tribe.id); }

    public static boolean enemy(Player p, Tribe tribe) { return get(p, tribe) <= ENEMY; }

    public static boolean friend(Player p, Tribe tribe) { return get(p, tribe) >= FRIEND; }

    /** May this player walk into a gated settlement? Wary tribes turn travellers away at the gate. */
    public static boolean passage(Player p, Tribe tribe) {
        // Only wary tribes gate entry; for them the player needs a standing of at least GIFT, one
        // gift above neutral.
        return tribe.stance != Tribe.Stance.WARY || get(p, tribe) >= GIFT;
    }

    /** Standing word for the HUD. */
    public static String standing(Player p, Tribe tribe) {
        int v = get(p, tribe);
        // Friend and liked are checked before enemy and wary, so the bands are tested from the
        // outside in.
        if (v >= FRIEND) return "friend";
        if (v >= LIKED) return "liked";
        if (v <= ENEMY) return "enemy";
        if (v <= DISTRUST) return "wary";
        return "neutral";
    }

    /** Shift standing toward a tribe (creative/spectator players are ignored). */
    public static void add(Player p, Tribe tribe, int delta) {
        // Standing only changes on the server, and a zero delta neither writes nor announces
        // anything.
        if (delta == 0 || p.level().isClientSide || p.isCreative() || p.isSpectator()) return;
        change(p, tribe, delta, true);
        // Allied tribes feel a smaller, shared echo — gaining one pleases its partner a touch, slighting one stings them.
        for (Tribe o : Tribe.ALL) if (tribe.ally(o) && delta / 2 != 0) change(p, o, delta / 2, false);
    }

    private static void change(Player p, Tribe tribe, int delta, boolean announce) {
        CompoundTag rep = store(p, true);
        int before = rep.getInt(tribe.id);
        // Clamped to the band, e.g. 38 plus GIFT stores 40, not 41.
        int after = Math.max(MIN, Math.min(MAX, before + delta));
        rep.putInt(tribe.id, after);
        Component who = Component.translatable("tribe.melmelix." + tribe.id);
        // Crossing into enemy or friend is always announced in chat, even for an ally's echo;
        // other shifts show on the action bar only when direct and at least 2 in size.
        if (before > ENEMY && after <= ENEMY) p.displayClientMessage(Component.translatable("people.melmelix.rep.enemy", who), false);
        else if (before < FRIEND && after >= FRIEND) p.displayClientMessage(Component.translatable("people.melmelix.rep.friend", who), false);
        else if (announce && Math.abs(delta) >= 2) {
            p.displayClientMessage(Component.translatable(delta > 0 ? "people.melmelix.rep.up" : "people.melmelix.rep.down", who), true);
        }
    }
}
