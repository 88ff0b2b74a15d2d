package com.melmelix.client.questbook;

import com.melmelix.network.QuestBookPayload;
import com.melmelix.network.QuestBookRequestPayload;
import com.melmelix.options.ModOptions;
import com.melmelix.quest.AbilityBook;
import com.melmelix.quest.NpcBook;
import com.melmelix.quest.QuestBook;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.neoforge.network.PacketDistributor;

/** Client-side Quest Book state: the server's latest progress payload, plus the live screen readout. */
public final class QuestBookClient {

    /**
     * volatile so a payload stored by receive is seen by other threads. Each reader copies it to a
     * local once, so all checks in one call see the same payload.
     */
    private static volatile QuestBookPayload state;

    private QuestBookClient() {
    }

    /** A quest's packed data: steps done (bits 0-4), reveal bit 5, cash-in bit 6 = 0x40. */
    private static final int CASHED = 0x40;

    public static void receive(QuestBookPayload payload) {
        QuestBookPayload last = state;
        state = payload;
        // The first payload after clear() only sets state, so progress that already exists never
        // triggers toasts.
        if (last != null) {
            toast(last, payload); // toast a quest step that just advanced
            essentialsToasts(last, payload); // pop a toast for each essential just unlocked
        }
    }

    /** Pop the advancement-style toast for every essential that just unlocked (bit newly set), once per entry —
     *  unless the story's off or we're in creative. */
    private static void essentialsToasts(QuestBookPayload last, QuestBookPayload now) {
        // Only bits newly set. For example, last 0b0101 and now 0b0111 give 0b0010; bits that were
        // cleared are ignored.
        int fresh = now.essentials() & ~last.essentials();
        if (fresh == 0 || now.storyOff() || creative()) return;
        for (var e : Essentials.ALL) if ((fresh & e.bit()) != 0) Minecraft.getInstance().getToasts().addToast(new EssentialsToast(e));
    }

    /** Client-local creative check. */
    static boolean creative() {
        var mc = Minecraft.getInstance();
        return mc.player != null && mc.player.getAbilities().instabuild;
    }

    /** Whether an essential shows in the book: always in creative or with the story off, else once its flag is set. */
    static boolean essentialKnown(Essentials.Entry e) {
        var s = state;
        if (creative() || (s != null && s.storyOff())) return true;
        return s != null && s.essential(e.bit());
    }

    /** Toast the newly-reached checkpoint of a quest that just advanced (never on completion). */
    private static void toast(QuestBookPayload last, QuestBookPayload now) {
        // If the quest count changed, the indexes no longer line up with the last payload, so
        // nothing is toasted.
        if (!ModOptions.QUEST_TOASTS.get() || last.quests().size() != now.quests().size()) return;
        for (int qi = 0; qi < now.quests().size() && qi < QuestBook.ALL.size(); qi++) {
            QuestBook.Quest q = QuestBook.ALL.get(qi);
            int n = q.steps().size();
            int was = last.quests().get(qi), is = now.quests().get(qi);
            // The low five bits hold the steps done, so a quest counts at most 31 steps.
            int before = was & 31, after = is & 31;
            // after >= n means the quest is complete, which is not a checkpoint to toast.
            if (after <= before || after >= n || (is & CASHED) != 0 || q.secret()) continue; // no progress, done, cashed-in, OR a secret (never reveal one)
            Component text = stepText(q, after);
            Minecraft.getInstance().getToasts().addToast(new QuestToast(text));
            return; // one toast at a time
        }
    }

    /** A checkpoint's text: the parameterised gate shows the scaling count; the rest show their prebaked arg. */
    public static Component stepText(QuestBook.Quest q, int s) {
        QuestBook.Step step = q.steps().get(s);
        // The gate's client value fills the translation's placeholder.
        if (step.gate() != null) return Component.translatable(q.stepKey(s), step.gate().client());
        String arg = arg(q.id());
        return arg.isEmpty() ? Component.translatable(q.stepKey(s)) : Component.translatable(q.stepKey(s), arg);
    }

    /** The server's prebaked live value for a quest (or empty). */
    public static String arg(String quest) {
        var s = state;
        return s == null ? "" : s.arg(quest);
    }

    /** Drop progress. */
    static void clear() {
        state = null;
    }

    /** Ask the server for fresh progress and open the book over {@code parent}. */
    public static void open(Screen parent) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // The request is sent only when connected. The book opens regardless, showing the last
        // known state until an answer arrives.
        if (mc.getConnection() != null) PacketDistributor.sendToServer(QuestBookRequestPayload.INSTANCE);
        mc.setScreen(new QuestBookScreen(parent));
        mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F));
    }

    // ---- readouts used by the screen -----------------------------------------------------------

    private static int raw(int quest) {
        var s = state;
        // Before any payload, or for an out-of-range index, quest 0 reads as revealed with no
        // steps done, and every other quest reads as 0.
        if (s == null || quest < 0 || quest >= s.quests().size()) return quest == 0 ? 32 : 0; // default: the first quest revealed
        return s.quests().get(quest);
    }

    /** Checkpoints done for this quest. */
    public static int done(int quest) {
        // Clamped to the step count, so a larger packed count never exceeds the quest's length.
        return Math.min(raw(quest) & 31, QuestBook.ALL.get(quest).steps().size());
    }

    /** Has every checkpoint of the quest been done? */
    public static boolean complete(int quest) {
        return done(quest) >= QuestBook.ALL.get(quest).steps().size();
    }

    /** Has the server revealed this quest? */
    public static boolean revealed(int quest) {
        return (raw(quest) & 32) != 0;
    }

    /** Has this quest's prize been taken? (Distinct from complete.) */
    public static boolean claimed(int quest) {
        return (raw(quest) & CASHED) != 0;
    }

    /** Who claimed this quest, or "" if nobody has. */
    public static String claimer(int quest) {
        var s = state;
        List<String> c = s == null ? List.of() : s.claimers();
        return quest >= 0 && quest < c.size() ? c.get(quest) : "";
    }

    /** Is this page unlocked? Page discoveries live in bank 0, at the page's ordinal. */
    public static boolean pageKnown(AbilityBook.Page page) {
        var s = state;
        // Pages use bits 0-31 of bank 0, so page ordinals must stay below 32 or they would collide
        // with the NPC bits.
        return s != null && !s.known().isEmpty() && (s.known().get(0) & (1L << page.ordinal())) != 0L;
    }

    /** Has this NPC been met? Bank 0's bit (32 + ordinal) — same home as the page unlocks. */
    public static boolean npcMet(NpcBook.Npc npc) {
        var s = state;
        // Shifts of a long wrap modulo 64, so NPC ordinal 32 would land on bit 0, which is a page
        // bit.
        return s != null && !s.known().isEmpty() && (s.known().get(0) & (1L << (32 + npc.ordinal()))) != 0L;
    }

    /** Is this ability slot unlocked? Slot bit b sits in bank 1+(b>>6) at bit (b&63). */
    public static boolean slotKnown(int slot) {
        var s = state;
        if (s == null || slot < 0 || slot >= AbilityBook.SLOTS.size()) return false;
        int bit = AbilityBook.SLOTS.get(slot).bit();
        // For example, bit 70 sits in bank 2 at bit 6.
        int word = 1 + (bit >> 6);
        // A bank the payload doesn't carry reads as locked.
        return word < s.known().size() && (s.known().get(word) & (1L << (bit & 63))) != 0L;
    }

    /** Has this boss died? As reported by the server. */
    public static boolean slain(int bossIndex) {
        var s = state;
        return s != null && bossIndex >= 0 && bossIndex < QuestBook.BOSSES.size()
            && (s.bosses() & QuestBook.bossBit(QuestBook.BOSSES.get(bossIndex))) != 0;
    }

    /** Stones held (0 before the first payload). */
    public static int stones() {
        var s = state;
        return s == null ? 0 : s.stones();
    }

    /** Is this chapter available? Before the server has answered, only each line's first chapter is; after, the
     *  server's flag decides. */
    public static boolean chapterOpen(QuestBook.Chapter chapter) {
        var s = state;
        if (s == null) {
            QuestBook.Line line = QuestBook.lineOf(chapter);
            // A chapter with no line is never open.
            return line != null && !line.chapters().isEmpty() && line.chapters().get(0) == chapter;
        }
        // With the story off, no chapter reads as open.
        return !s.storyOff() && s.chapterOpen(QuestBook.chapterIndex(chapter));
    }

    /** Whether the server reports the story as switched off. */
    public static boolean storyOff() {
        var s = state;
        return s != null && s.storyOff();
    }
}
