package com.melmelix.quantum;

import com.melmelix.quantum.story.AntManStory;
import com.melmelix.quest.QuestProgress;
import com.melmelix.quest.StoryMode;
import com.melmelix.story.ChapterProgress;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Story gates and progress marks for the Quantum Realm chapter.
 */
public final class QuantumStory {
    private QuantumStory() {}

    // ------------------------------------------------------------------ mode gates

    /** The Trap's gate: with story mode on, the god of mischief quest must be complete and the
     *  footage seen. */
    public static boolean trapUnlocked(ServerPlayer player) {
        // && binds tighter than ||, so with story mode off the gate is open, and otherwise both
        // the quest and the footage are required.
        return player != null && player.server != null
                && (StoryMode.off(player.server)
                || QuestProgress.complete(player, "the_god_of_mischief")
                && AntManStory.footageSeen(player));
    }

    /**
     * The machines' gate: with story mode on, the Trap must be unlocked and the research mark set.
     */
    public static boolean machinesUnlocked(ServerPlayer player) {
        return player != null && player.server != null
                && (StoryMode.off(player.server)
                || trapUnlocked(player) && has(player, RESEARCH));
    }

    public static final int BRIEF_PAGES = 6;
    /** No brief for this player or mode. */
    public static final int BRIEF_NONE = 0;
    /** Brief already heard. */
    public static final int BRIEF_HEARD = 1;
    /** Trap unlocked, brief not yet heard. */
    public static final int BRIEF_PENDING = 2;

    /**
     * The player's brief state: {@link #BRIEF_NONE}, {@link #BRIEF_HEARD} or {@link #BRIEF_PENDING}.
     */
    public static int briefState(ServerPlayer player) {
        // With story mode off, the state is always BRIEF_NONE, even when the research mark is set.
        if (player == null || player.server == null || StoryMode.off(player.server)
                || !trapUnlocked(player)) {
            return BRIEF_NONE;
        }
        return has(player, RESEARCH) ? BRIEF_HEARD : BRIEF_PENDING;
    }

    /** Sets the research mark once the pending brief has been heard. */
    public static void briefHeard(ServerPlayer player) {
        // The message shows only on the call that actually sets the mark, since mark() returns
        // false if the mark was already set.
        if (briefState(player) == BRIEF_PENDING && mark(player, RESEARCH)) {
            player.displayClientMessage(Component.translatable("message.melmelix.quantum.brief_done")
                    .withStyle(ChatFormatting.AQUA), true);
        }
    }

    // ------------------------------------------------------------------ progress

    public static final String RESEARCH = "qr.research";
    public static final String MATRIX = "qr.matrix";
    public static final String TRAP_BUILT = "qr.trap_built";
    public static final String TRAP_LINKED = "qr.trap_linked";
    public static final String INJECTED = "qr.injected";
    public static final String HARVEST_RED = "qr.harvest_red";
    public static final String HARVEST_BLUE = "qr.harvest_blue";

    private static final String[] STEP_MARKS = {
            RESEARCH, MATRIX, TRAP_BUILT, TRAP_LINKED,
            INJECTED, HARVEST_RED, HARVEST_BLUE };

    public static boolean has(ServerPlayer player, String mark) {
        return player != null && ChapterProgress.hasMark(player, mark);
    }

    /** Set a mark and wake the quest screen. */
    public static boolean mark(ServerPlayer player, String mark) {
        if (player != null && ChapterProgress.setMark(player, mark)) {
            QuestProgress.dirty(player);
            return true;
        }
        return false;
    }

    /** Step conditions for the quest menu; the last step needs both harvest marks. */
    public static boolean[] cond(ServerPlayer p, int n) {
        boolean[] out = new boolean[n];
        // Indices past STEP_MARKS stay false. When n is smaller than the mark count, the later
        // steps are left out.
        for (int i = 0; i < n && i < STEP_MARKS.length; i++) {
            out[i] = has(p, STEP_MARKS[i]);
        }
        if (n >= STEP_MARKS.length) {
            // With seven marks, step 6 becomes red && blue. A lone blue harvest therefore no
            // longer completes it.
            out[STEP_MARKS.length - 1] = has(p, HARVEST_RED) && has(p, HARVEST_BLUE);
        }
        return out;
    }

    public static void adminSet(ServerPlayer p, int done) {
        // Clears every mark starting with "qr." before setting the first `done` marks in order.
        // For example, done = 3 sets research, matrix and trap_built.
        ChapterProgress.clearMarks(p.server, p.getUUID(), "qr.");
        for (int i = 0; i < done && i < STEP_MARKS.length; i++) {
            ChapterProgress.setMark(p, STEP_MARKS[i]);
        }
        QuestProgress.dirty(p);
    }

    static void register() {
        NeoForge.EVENT_BUS.addListener(QuantumStory::onTick);
        NeoForge.EVENT_BUS.addListener(QuantumBrewing::register);
    }

    /**
     * Every 40 ticks, sets the matrix mark once the player carries a molecular matrix and the
     * Trap is unlocked.
     */
    private static void onTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) {
            return;
        }
        // The check runs on one tick in forty; the has() test keeps it from setting the mark
        // again.
        if (sp.tickCount % 40 == 7) {
            if (!has(sp, MATRIX)
                    && sp.getInventory().contains(s -> s.is(QuantumRegistry.MOLECULAR_MATRIX.get()))
                    && trapUnlocked(sp)) {
                mark(sp, MATRIX);
            }
        }
    }

}
