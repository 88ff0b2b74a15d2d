package com.melmelix.kolkata;

import com.melmelix.cast.CastEntity;
import com.melmelix.cast.CastTalk;
import com.melmelix.helicarrier.Helicarrier;
import com.melmelix.story.ChapterProgress;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The Gamma Trail: Director Gamma's briefing and the Gamma Dossier, the walk to
 * the helipad that unlocks flight, and the reminders in between.
 */
@EventBusSubscriber(modid = "melmelix")
public final class GammaTrail {

    private static final String PREFIX = "cast.melmelix.director.gamma.";

    private GammaTrail() {}

    /** {@code true} once briefed but not yet through the trail. */
    public static boolean active(ServerPlayer player) {
        // Both flags are read from ChapterProgress; Long.MIN_VALUE is the top bit, so the trail
        // counts as active from the briefing flag until that bit is set.
        return ChapterProgress.has(player, 1125899906842624L)
                && !ChapterProgress.has(player, Long.MIN_VALUE);
    }

    public static boolean done(ServerPlayer player) {
        return ChapterProgress.has(player, Long.MIN_VALUE);
    }

    /** Flight is allowed once the helipad has been reached, until the closing flag is set. */
    public static boolean canFly(ServerPlayer player) {
        // The helipad flag grants flight and the second flag takes it away again, so setting the
        // second one ends flight even after the helipad was reached.
        return ChapterProgress.has(player, 2251799813685248L)
                && !ChapterProgress.has(player, 562949953421312L);
    }

    /** First meeting: Gamma's briefing, then the Gamma Dossier. */
    public static void brief(ServerPlayer player, CastEntity gamma) {
        boolean cube = ChapterProgress.ch3Done(player);
        List<CastTalk.Line> lines = new ArrayList<>();
        lines.add(CastTalk.Line.key(PREFIX + "1"));
        // When ch3Done holds, the second line is swapped for its "_cube" variant; every other line
        // stays the same.
        lines.add(CastTalk.Line.key(PREFIX + (cube ? "2_cube" : "2")));
        lines.add(CastTalk.Line.key(PREFIX + "3"));
        lines.add(CastTalk.Line.key(PREFIX + "4"));
        lines.add(CastTalk.Line.key(PREFIX + "5"));
        lines.add(CastTalk.Line.key(PREFIX + "6"));
        // The flag, the dossier and the message come only in the completion callback, so a
        // briefing that never reaches its end leaves the player unbriefed and without the dossier.
        CastTalk.play(player, gamma, lines, () -> {
            ChapterProgress.mark(player, 1125899906842624L);
            GammaDossierItem.give(player);
            player.sendSystemMessage(Component.translatable("message.melmelix.kolkata.briefed")
                    .withStyle(ChatFormatting.AQUA));
        });
    }

    /** Gamma's short nudge toward the next step still to do. */
    public static void reminder(ServerPlayer player, CastEntity gamma) {
        String line;
        // The checks run in trail order: helipad first, then the flight flag, then the general
        // trail nudge once both are set.
        if (!ChapterProgress.has(player, 2251799813685248L)) line = "remind.heli";
        else if (!ChapterProgress.has(player, 4503599627370496L)) line = "remind.fly";
        else line = "remind.trail";
        CastTalk.play(player, gamma, List.of(CastTalk.Line.key(PREFIX + line)), null);
    }

    /** Once briefed, standing near the helipad marks it reached. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs once a second per player, on ticks where tickCount % 20 == 7, rather than on every
        // tick.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 20 != 7) return;
        if (!Helicarrier.isLevel(player.level())) return;
        if (ChapterProgress.has(player, 1125899906842624L)
                && !ChapterProgress.has(player, 2251799813685248L)) {
            // Compares squared distances, so the radius is 9 blocks: within 9 of HELI_PAD, squared
            // 81.
            if (player.position().distanceToSqr(Helicarrier.HELI_PAD) < 9.0 * 9.0) {
                ChapterProgress.mark(player, 2251799813685248L);
                player.displayClientMessage(Component.translatable("message.melmelix.kolkata.at_heli")
                        .withStyle(ChatFormatting.AQUA), true);
            }
        }
    }

    /** Admin overrides: moving these quests back sends the player home from Kolkata;
     *  moving the sunset quest back clears the banner's aboard state. */
    public static void adminMoved(ServerPlayer player, String questId, int stage) {
        // Only stages below 3 of the Gamma trail send the player home; the other two quests do so
        // at any stage. Either way it happens only while the player is in Kolkata.
        if (("the_gamma_trail".equals(questId) && stage < 3)
                || "predator_and_prey".equals(questId) || "guerilla_warfare".equals(questId)) {
            if (Kolkata.isLevel(player.level())) KolkataTrip.sendHome(player);
        }
        if ("the_suns_going_down".equals(questId) && stage < 4) {
            BannerAboard.forget(player.server, player.getUUID());
        }
    }
}
