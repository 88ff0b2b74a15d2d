package com.melmelix.worthy;

import com.melmelix.quest.QuestBook;
import com.melmelix.story.ChapterProgress;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Worthiness points granted by story progress.
 */
public final class Progression {

    /**
     * Holds only static helpers.
     */
    private Progression() {
    }

    /** A tier grant.
     *
     * @param chapter the chapter id the grant belongs to.
     * @param grant   points granted once the tier is paid.
     * @param payQuest the quest whose completion pays this tier; null means the chapter's
     *                 completion pays.
     */
    public record Tier(String chapter, int grant, @Nullable String payQuest) {
    }

    /**
     * Tier grants; they sum to {@link #TOP}.
     */
    public static final List<Tier> TIERS = List.of(
            new Tier("soldier_lost_in_time", 250, null),
            new Tier("the_other_guy", 250, null),
            new Tier("pointbreak", 250, null),
            new Tier("god_of_mischief", 250, "battle_of_manhattan"),
            new Tier("into_the_quantum", 250, null),
            new Tier("spirit_of_vengeance", 250, null),
            new Tier("wakanda_under_siege", 250, null),
            new Tier("ascension_protocol", 250, "into_the_vibranium_depths"));

    /**
     * Must equal the sum of all TIERS grants: 8 tiers of 250.
     */
    public static final int TOP = 2000;

    /** Prefix of the chapter mark set once a tier's grant has been announced. */
    static final String GRANT_MARK = "wq.r236.g.";

    /** Whether the quest with this id is marked done in {@code own}. */
    static boolean questDone(String id, boolean[] own) {
        int qi = QuestBook.index(id);
        // Unknown ids or indexes past the flag array count as not done.
        return qi >= 0 && qi < own.length && own[qi];
    }

    /**
     * A chapter is done when all its quests that are neither side nor secret are done, and it has
     * at least one such quest.
     */
    static boolean chapterDone(String id, boolean[] own) {
        QuestBook.Chapter c = QuestBook.chapter(id);
        if (c == null) {
            return false;
        }
        boolean any = false;
        for (QuestBook.Quest q : c.quests()) {
            // Side and secret quests never hold a chapter back.
            if (q.side() || q.secret()) {
                continue;
            }
            if (!questDone(q.id(), own)) {
                return false;
            }
            any = true;
        }
        // A chapter with only side or secret quests is never done, so its tier would never pay.
        return any;
    }

    static boolean paid(Tier t, boolean[] own) {
        // A tier with a zero or negative grant never pays.
        return t.grant() > 0 && (t.payQuest() != null ? questDone(t.payQuest(), own) : chapterDone(t.chapter(), own));
    }

    public static int compute(boolean[] own) {
        int points = 0;
        for (Tier t : TIERS) {
            if (paid(t, own)) {
                points += t.grant();
            }
        }
        return points;
    }

    /**
     * Recomputes the player's progression points from quest progress, migrating older state
     * first.
     *
     * @param own quest completion flags, indexed by {@link QuestBook#index}.
     */
    public static void update(ServerPlayer p, boolean[] own) {
        if (p == null || p.server == null) return;

        WorthState st = Worthiness.state(p);
        int points = compute(own);
        // Any state not at version 239, older or newer, goes through migration, and that path also
        // sets the points.
        if (st.ver() != 239) {
            migrate(p, st, points, own);
            return;
        }
        if (st.points() == points) {
            return;
        }

        int before = Worthiness.get(p);
        Worthiness.putState(p, st.withPoints(points));
        announce(p, own, false);
        // The previous total is passed so the change is handled against the value before the
        // points moved.
        Worthiness.refresh(p, before);
    }

    /**
     * Marks every paid tier; the first time a tier is marked, and unless silent, tells the player.
     */
    private static void announce(ServerPlayer p, boolean[] own, boolean silent) {
        for (Tier t : TIERS) {
            // setMark is evaluated before silent, so tiers are marked even during a silent pass;
            // the player hears about each tier only once.
            if (paid(t, own) && ChapterProgress.setMark(p, GRANT_MARK + t.chapter()) && !silent) {
                Component name = Component.translatable("questbook.melmelix.chapter." + t.chapter());
                p.sendSystemMessage(Component.translatable("message.melmelix.worthy.r237.grant",
                        t.grant(), name, Worthiness.get(p)).withStyle(ChatFormatting.GOLD));
                p.playNotifySound(SoundEvents.PLAYER_LEVELUP, SoundSource.MASTER, 0.6F, 1.3F);
            }
        }
    }

    /**
     * Rewrites older worthiness state to the current version, recounting points from quest
     * progress.
     */
    private static void migrate(ServerPlayer p, WorthState st, int points, boolean[] own) {
        int before = Worthiness.get(p);
        int legacy = Worthiness.legacyValue(p); // read before the state is replaced
        int adjust = st.adjust();
        int gains = st.gains();
        // States older than 237 lose their gains here, and Gains.backfill runs after the new state
        // is written.
        boolean backfill = st.ver() < 237;
        // Points are recounted; floor and relics are kept, gains are reset when backfilling.
        Worthiness.putState(p, new WorthState(points, backfill ? 0 : gains, adjust, st.floor(), 239, st.relics()));
        // Runs after the rewrite, so it acts on the recounted state.
        Worthiness.liftNegative(p);
        announce(p, own, true); // mark paid tiers without announcing them
        if (backfill) Gains.backfill(p);
        // Only tell players who had something to recount.
        boolean real = legacy != 0 || points != 0 || st.gains() != 0 || st.adjust() != 0
                || st.relics() != 0 || Worthiness.stored(p) != 0;
        if (real) {
            p.sendSystemMessage(Component.translatable("message.melmelix.worthy.r237.recounted",
                    Worthiness.get(p)).withStyle(ChatFormatting.GOLD));
        }
        Worthiness.refresh(p, before);
    }

}
