package com.melmelix.party;

import com.melmelix.quest.QuestBook;
import com.melmelix.quest.QuestProgress;
import com.melmelix.quest.StoryMode;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Quest gating for party actions: whether a player has unlocked a quest,
 * and if not, which quest they still have to finish first.
 */
public final class PartyGate {

    private PartyGate() { }

    /**
     * Whether the player may take part in this quest. True with story
     * mode off, for ids the book doesn't know, and for unlocked quests.
     */
    public static boolean may(ServerPlayer p, String quest) {
        return p != null && missing(p, quest) == null;
    }

    /** {@code may} over an already-captured view. */
    public static boolean may(ServerPlayer p, QuestProgress.View v, String quest) {
        return p != null && missing(p, v, quest) == null;
    }

    /**
     * The quest id the player still owes before this quest — chapter
     * prerequisites first, then the quest's parent, then the quest
     * itself — or null if nothing blocks it (story mode off, unknown
     * id, or already unlocked).
     */
    public static String missing(ServerPlayer p, String quest) {
        // Checks story mode and whether the id is known before building a view.
        if (p == null || quest == null || StoryMode.off(p.server) || QuestBook.index(quest) < 0) return null;
        return missing(p, QuestProgress.view(p), quest);
    }

    /** {@code missing} over an already-captured view. */
    public static String missing(ServerPlayer p, QuestProgress.View v, String quest) {
        int qi = quest == null ? -1 : QuestBook.index(quest);
        // The index is tested before v.unlocked() is read, so an unknown id can never index out of
        // range.
        if (p == null || qi < 0 || StoryMode.off(p.server) || v.unlocked()[qi]) return null;
        QuestBook.Chapter c = QuestBook.chapterOf(quest);
        int ci = c == null ? -1 : QuestBook.chapterIndex(c);
        // The chapter's prerequisites are only searched while the chapter is still closed. The
        // order sets which quest is reported first.
        if (ci >= 0 && !v.chapterOpen()[ci]) {
            // the chapter's own prerequisite, then its joined chapters,
            // then the previous chapter in its line
            if (c.after() != null && !done(v, c.after())) return c.after();
            for (String j : QuestBook.joins(c.id())) {
                String m = firstUndone(v, QuestBook.chapter(j));
                if (m != null) return m;
            }
            // Only a chapter with no explicit after field falls back to the previous chapter in
            // its line. At index 0 there is nothing before it.
            if (c.after() == null) {
                QuestBook.Line line = QuestBook.lineOf(c);
                int at = line == null ? -1 : line.chapters().indexOf(c);
                if (at > 0) {
                    String m = firstUndone(v, line.chapters().get(at - 1));
                    if (m != null) return m;
                }
            }
        }
        QuestBook.Quest q = QuestBook.ALL.get(qi);
        if (q.parent() != null && !done(v, q.parent())) return q.parent();
        return quest; // locked, with no earlier prerequisite found
    }

    /** whether this quest is complete in the view; unknown ids count as done */
    public static boolean done(QuestProgress.View v, String quest) {
        int qi = QuestBook.index(quest);
        // Done means the completed steps reach the step count. A quest with no steps is done as
        // soon as it reads 0.
        return qi < 0 || v.done()[qi] >= QuestBook.ALL.get(qi).steps().size();
    }

    /**
     * The first unfinished quest of a chapter that counts toward opening
     * the next one: its designated opener if set, otherwise any quest
     * that is neither side nor secret.
     */
    private static String firstUndone(QuestProgress.View v, QuestBook.Chapter c) {
        if (c == null) return null;
        for (QuestBook.Quest q : c.quests()) {
            // A set opener replaces the default rule, so only that one quest counts.
            boolean counts = c.opensNext() == null
                    ? !q.side() && !q.secret()
                    : q.id().equals(c.opensNext());
            if (counts && !done(v, q.id())) return q.id();
        }
        return null;
    }

    /**
     * The player's current quest — the latest unlocked, unfinished quest
     * that is neither side nor secret — or null if there is none or
     * story mode is off.
     */
    public static String current(ServerPlayer p) {
        if (p == null || StoryMode.off(p.server)) return null;
        return current(QuestProgress.view(p));
    }

    /** {@code current} over an already-captured view. */
    public static String current(QuestProgress.View v) {
        // Walks from the end of the book backward, so the latest quest wins.
        for (int qi = QuestBook.ALL.size() - 1; qi >= 0; qi--) {
            QuestBook.Quest q = QuestBook.ALL.get(qi);
            if (!q.side() && !q.secret() && v.unlocked()[qi]
                    && v.done()[qi] < q.steps().size()) {
                return q.id();
            }
        }
        return null;
    }

    /**
     * The player's other online party members who may take part in the
     * quest. {@code locked}, if non-null, receives the online members the
     * quest gate keeps out.
     */
    public static List<ServerPlayer> members(ServerPlayer p, String quest, List<ServerPlayer> locked) {
        List<ServerPlayer> out = new ArrayList<>();
        // Returns an empty list for a null or partyless player.
        PartyData.Party party = p == null ? null : PartyData.get(p.server).partyOf(p.getUUID());
        if (party == null) return out;
        for (UUID m : party.members()) {
            ServerPlayer o = p.server.getPlayerList().getPlayer(m);
            // Skips members who are offline and the player themselves.
            if (o == null || o == p) continue;
            if (may(o, quest)) out.add(o);
            else if (locked != null) locked.add(o);
        }
        return out;
    }

    /** the quest's translatable name, or "?" if unknown */
    public static Component name(String quest) {
        QuestBook.Quest q = quest == null ? null : QuestBook.get(quest);
        return q == null ? Component.literal("?") : Component.translatable(q.nameKey());
    }

}
