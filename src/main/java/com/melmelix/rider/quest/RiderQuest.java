package com.melmelix.rider.quest;

import com.melmelix.quantum.realm.QuantumOutskirts;
import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quantum.story.Comms;
import com.melmelix.quantum.story.QuestSites;
import com.melmelix.quest.QuestProgress;
import com.melmelix.quest.StepGroups;
import com.melmelix.quest.StoryMode;
import com.melmelix.story.ChapterProgress;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The Rider quest: ten ordered steps the player advances through.
 *
 * <p>Step marks live on {@link ChapterProgress}. NPC content calls
 * {@link #mark} when it ends; site steps are noticed by watching the player
 * in the tick handler below.</p>
 */
@EventBusSubscriber(modid = "melmelix")
public final class RiderQuest {
    private RiderQuest() {}

    /** Set when the chapter begins. */
    public static final String START = "rq.start";

    /**
     * These keys name the marks stored on ChapterProgress. Renaming one means the marks already
     * saved no longer match.
     */
    public static final String BAR = "rq.bar";
    public static final String HOODED = "rq.hooded";
    public static final String S1 = "rq.s1";
    public static final String S2 = "rq.s2";
    public static final String S3 = "rq.s3";
    public static final String HELL = "rq.hell";
    public static final String S4 = "rq.s4";
    public static final String LUCIFER = "rq.lucifer";
    public static final String OFFER = "rq.offer";
    public static final String SIGNED = "rq.signed";

    /** Granted by {@link #adminSet} together with the steps past the third. */
    public static final String AMBUSH = "rq.ambush";

    /** Chapter order. */
    public static final String[] STEPS = {
            BAR, HOODED, S1, S2, S3, HELL, S4, LUCIFER, OFFER, SIGNED };

    /** Tavern position, taken from {@link QuestSites}. */
    public static final int TAVERN_X = QuestSites.TAVERN_X;
    public static final int TAVERN_Z = QuestSites.TAVERN_Z;
    /**
     * This value is not read anywhere in this class.
     */
    public static final int TAVERN_FACE = 1;

    public static boolean mark(ServerPlayer p, String step) {
        if (p == null) return false;
        // The progress is marked dirty only when setMark reports a new mark, so marking a step
        // twice sends no update.
        if (ChapterProgress.setMark(p, step)) {
            QuestProgress.dirty(p);
            return true;
        }
        return false;
    }

    public static boolean has(ServerPlayer p, String step) {
        return p != null && ChapterProgress.hasMark(p, step);
    }

    /**
     * Is the chapter open to this player at all? True when story mode is off
     * or the player has been stranded.
     */
    public static boolean open(ServerPlayer p) {
        return p != null && p.server != null
                && (StoryMode.off(p.server) || has(p, "qm.stranded"));
    }

    /**
     * Is {@code step} the beat to be doing NOW?
     *
     * <p>True while {@code step} is unmarked and every beat before it is
     * marked. With story mode off, true whenever {@code step} is unmarked.</p>
     */
    public static boolean current(ServerPlayer p, String step) {
        if (p == null || p.server == null) return false;
        // With story mode off, order is ignored, so any step that is not yet marked counts as
        // current.
        if (StoryMode.off(p.server)) return !has(p, step);
        if (!open(p)) return false;
        for (String s : STEPS) {
            // A step that is not in STEPS never matches, and the method returns false.
            if (s.equals(step)) return !has(p, s);
            if (!has(p, s)) return false;
        }
        return false;
    }

    /**
     * Has the quest REACHED this beat — is every step before it marked?
     *
     * <p>Unlike {@link #current}, this stays true for beats already done.</p>
     */
    public static boolean reached(ServerPlayer p, String step) {
        if (p == null) return false;
        // This check runs before open and does not test p.server for null, unlike current.
        if (StoryMode.off(p.server)) return true;
        if (!open(p)) return false;
        for (String s : STEPS) {
            if (s.equals(step)) return true;
            if (!has(p, s)) return false;
        }
        return false;
    }

    /**
     * See {@link StepGroups#cond}; the groups are {@link #STEPS} cut at the
     * book ends.
     */
    public static boolean[] cond(ServerPlayer p, int nameCount) {
        return StepGroups.cond(p, STEPS, BOOK_ENDS, nameCount);
    }

    /** Where {@link #STEPS} splits into books. */
    static final int[] BOOK_ENDS = { 2, 3, 4, 5, 7, 8, 10 };

    /**
     * Set the player's chapter so the first steps, as many as
     * {@link StepGroups#marks} derives from {@code done}, are marked and the
     * rest cleared. Also sets the start mark when any step is done, and the
     * ambush mark past the third step (clearing it otherwise).
     */
    public static void adminSet(ServerPlayer p, int done) {
        done = StepGroups.marks(BOOK_ENDS, done);
        for (int i = 0; i < STEPS.length; i++) {
            // Steps from index done onward are cleared, so setting a lower count rolls the chapter
            // back.
            if (i < done) ChapterProgress.setMark(p, STEPS[i]);
            else ChapterProgress.clearMarks(p.server, p.getUUID(), STEPS[i]);
        }
        if (done > 0) ChapterProgress.setMark(p, START);
        // AMBUSH is set once done is 4 or more, meaning S2 is marked.
        if (done > 3) ChapterProgress.setMark(p, AMBUSH);
        else ChapterProgress.clearMarks(p.server, p.getUUID(), AMBUSH);
        QuestProgress.dirty(p);
    }

    /** Server tick at which each stranded player's chapter start is due. */
    private static final Map<UUID, Integer> CARD = new HashMap<>();

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)
                || (p.tickCount % 20 != 7) || p.isSpectator()) return;

        if (!QuantumRealm.isLevel(p.level())) {
            // Leaving the realm drops the countdown, so returning starts a fresh 400-tick wait.
            CARD.remove(p.getUUID());
            return;
        }

        // Stranded but not started: the chapter opens on its own after a delay.
        if (has(p, "qm.stranded") && !has(p, START)) {
            // The countdown uses server ticks rather than player ticks, and the check runs only
            // every 20 ticks. The chapter can therefore open up to about a second after it is due.
            int now = p.server.getTickCount();
            Integer due = CARD.get(p.getUUID());
            if (due == null) {
                CARD.put(p.getUUID(), now + 400); // 20s more, then it is seen to
            } else if (now >= due) {
                // Hold it while a call is in progress.
                if (!Comms.busy(p)) {
                    CARD.remove(p.getUUID());
                    mark(p, START);
                    // The timing packet is sent before the text packets so the title shows with
                    // these fade timings.
                    p.connection.send(new ClientboundSetTitlesAnimationPacket(30, 90, 40));
                    p.connection.send(new ClientboundSetSubtitleTextPacket(
                            Component.translatable("title.melmelix.rq.chapter.sub")
                            .withStyle(ChatFormatting.DARK_RED)));
                    p.connection.send(new ClientboundSetTitleTextPacket(
                            Component.translatable("title.melmelix.rq.chapter")
                            .withStyle(ChatFormatting.GOLD)));
                    p.playNotifySound(SoundEvents.WITHER_AMBIENT,
                            SoundSource.MASTER, 0.4f, 0.5f);
                    p.displayClientMessage(Component
                            .translatable("message.melmelix.rq.nudge",
                                    TAVERN_X, TAVERN_Z)
                            .withStyle(ChatFormatting.GRAY,
                                    ChatFormatting.ITALIC), false);
                }
            }
        }

        QuantumOutskirts.Site maw = QuantumOutskirts.site("hellmaw");
        // Within 30 blocks of the gate near the site's edge, not anywhere
        // inside the site.
        if (maw != null && current(p, HELL)
                && Math.hypot(p.getX() - maw.x(),
                              p.getZ() - (maw.z() - maw.r() + 8)) < 30) {
            // This runs only while HELL is current. Once it is marked, current turns false and the
            // handler stops firing for this step.
            mark(p, HELL);
            RiderTalk.hellGate(p);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // This keeps CARD from keeping entries for players who have left, and a rejoin starts a
        // fresh delay.
        CARD.remove(event.getEntity().getUUID());
    }

}
