package com.melmelix.quest;

import com.melmelix.rider.lucifer.MephistoName;

/**
 * The NPCs a player can meet. Meeting is stored as a bitfield: bit {@code n}
 * for the {@link Npc} with ordinal {@code n}.
 */
public final class NpcBook {
    private NpcBook() {}

    /**
     * Ordinals are the bit positions in each player's stored mask: add new NPCs at the end, never
     * reorder, and keep under 32.
     */
    public enum Npc {
        COLLECTOR, ODIN, GORRAK, EITRI, RED_SKULL, ILVARIS,
        DIRECTOR, BANNER, MEPHISTO;

        /** The order the NPCs tab shows them. */
        private static final Npc[] SHOWN = { DIRECTOR, BANNER, MEPHISTO, COLLECTOR, ODIN, GORRAK, EITRI, RED_SKULL, ILVARIS };

        /** Stable lowercase key for this NPC. */
        public String id() { return name().toLowerCase(java.util.Locale.ROOT); }

        /** The NPCs in display order: Director, Banner and Mephisto first, then
         *  the rest in ordinal order. Ordinals are not display order, since the
         *  mask is keyed to ordinals. */
        public static Npc[] shown() { return SHOWN.clone(); }
    }

    /** Number of bits in the met mask. */
    public static final int SHIFT = 32;

    /** Marks an NPC as met. */
    public static void met(net.minecraft.server.level.ServerPlayer player, Npc who) {
        if (player == null) return;
        int known = player.getData(com.melmelix.registry.ModAttachments.NPCS_MET.get());
        // For example, MEPHISTO has ordinal 8, so its bit is 256.
        int bit = 1 << who.ordinal();
        // Only a new bit is written and reported to quest progress; meeting an NPC again changes
        // nothing.
        if ((known & bit) == 0) {
            player.setData(com.melmelix.registry.ModAttachments.NPCS_MET.get(), known | bit);
            QuestProgress.dirty(player);
        }
    }

    /** The met mask. Mephisto counts as met once {@link MephistoName#known}
     *  says so; that bit is then persisted. */
    public static int met(net.minecraft.server.level.ServerPlayer player) {
        // Unlike met(player, who), this has no null check for the player.
        int known = player.getData(com.melmelix.registry.ModAttachments.NPCS_MET.get());
        int mephisto = 1 << Npc.MEPHISTO.ordinal();
        // The Mephisto bit is stored here so later reads skip the lookup; unlike met(player, who),
        // quest progress is not marked dirty.
        if ((known & mephisto) == 0
                && MephistoName.known(player)) {
            known |= mephisto;
            player.setData(com.melmelix.registry.ModAttachments.NPCS_MET.get(), known);
        }
        return known;
    }

}
