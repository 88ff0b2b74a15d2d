package com.melmelix.rider.lucifer;

import com.melmelix.quest.NpcBook;
import com.melmelix.quest.StoryMode;
import com.melmelix.rider.moves.RiderUnlocks;
import com.melmelix.story.ChapterProgress;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Whether a player knows Lucifer's name; until then he is shown as {@code ?}.
 *
 * <p>Mark-only: this class only ever sets marks, never clears them.
 */
public final class MephistoName {

    /** Mark set once the player has learned the name. */
    public static final String NAMED = "mephisto.told";

    /** Another mark that also counts as knowing the name. */
    private static final String CARTER_HEARD = "hf.carter";

    private MephistoName() {}

    /** False where unknown. Fail-closed: if the marks cannot be read, the name stays withheld. */
    public static boolean known(ServerPlayer p) {
        // A null player is treated as knowing, so speakerName falls back to the real name when no
        // viewer is set.
        if (p == null) return true;   // no viewer in scope => no one to conceal from
        try {
            return ChapterProgress.hasMark(p, NAMED)
                    || ChapterProgress.hasMark(p, CARTER_HEARD);
        } catch (RuntimeException e) {
            // Any runtime failure reading marks yields false, so the name shows as "?".
            return false;   // could not prove knowledge => the name stays withheld
        }
    }

    /** Name him and record the meeting in the NPC book. */
    public static void learn(ServerPlayer p) {
        // Checked before setting so an existing mark is not written again.
        if (p != null && !ChapterProgress.hasMark(p, NAMED))
            ChapterProgress.setMark(p, NAMED);
        // Runs even when the mark already existed; a null player is passed straight through here.
        NpcBook.met(p, NpcBook.Npc.MEPHISTO);
    }

    /** Outside story mode, meeting him reveals the name. */
    public static void meet(ServerPlayer p) {
        if (p == null || p.server == null) return;
        // In story mode the name is revealed only by other means.
        if (StoryMode.off(p.server) && !known(p)) learn(p);
    }

    /** For existing worlds outside story mode: anyone who holds Lucifer's contract, or has
     *  story XP outside creative mode, is given the name. One-way. */
    public static void migrate(ServerPlayer p) {
        if (p == null || p.server == null) return;
        if (StoryMode.off(p.server) && !known(p)) {
            // The contract, or story XP earned outside creative mode, counts as having met him.
            boolean signed = Lucifer.hasContract(p)
                    || (!p.isCreative() && RiderUnlocks.storyXp(p) > 0f);
            if (signed) learn(p);
        }
    }

    /** The display name, or {@code ?} where he is not yet known. */
    public static Component of(ServerPlayer p) {
        return known(p) ? Component.translatable("entity.melmelix.lucifer")
                        : Component.literal("?");
    }
}
