/*
 * Decides which storyline a player is currently in. It combines ChapterProgress step bits with
 * membership checks for flashback sessions, the Kolkata and Jotunheim trips and their stashes, and
 * the activity checks of other stories. current picks one storyline by fixed priority, returning
 * its id, or null when none applies.
 */
package com.melmelix.story;

import com.melmelix.flashback.Sessions;
import com.melmelix.flashback.Stash;
import com.melmelix.kolkata.GammaTrail;
import com.melmelix.kolkata.KolkataTrip;
import com.melmelix.kolkata.TripStash;
import com.melmelix.mischief.MischiefStory;
import com.melmelix.pointbreak.PointbreakStory;
import com.melmelix.pointbreak.jotun.JotunStash;
import com.melmelix.pointbreak.jotun.JotunheimTrip;

import net.minecraft.server.level.ServerPlayer;

public final class StoryLock {
    private StoryLock() {
    }

    /**
     * Active from the first frozen_on_ice step until Q6_REPORTED is set.
     */
    public static boolean soldierActive(ServerPlayer p) {
        return ChapterProgress.stepsSet(p, "frozen_on_ice") >= 1 && !ChapterProgress.ch3Done(p);
    }

    public static boolean otherGuyActive(ServerPlayer p) {
        return GammaTrail.active(p);
    }

    /**
     * True while the player has a flashback session or a stashed entry.
     */
    public static boolean inFlashback(ServerPlayer p) {
        return p != null && (Sessions.of(p) != null || Stash.has(p.server, p.getUUID()));
    }

    public static boolean inKolkata(ServerPlayer p) {
        return p != null && (KolkataTrip.member(p) || TripStash.holds(p));
    }

    public static boolean inJotunheim(ServerPlayer p) {
        return p != null && (JotunheimTrip.member(p) || JotunStash.holds(p));
    }

    public static boolean blocksOtherGuy(ServerPlayer p) {
        return inFlashback(p) || soldierActive(p) || inJotunheim(p);
    }

    public static boolean pointbreakActive(ServerPlayer p) {
        return PointbreakStory.active(p);
    }

    /**
     * Trip or stash membership outranks step-based activity. A player in Kolkata who also has
     * soldierActive true gets "the_other_guy".
     */
    public static String current(ServerPlayer p) {
        if (inFlashback(p)) return "soldier_lost_in_time";
        if (inKolkata(p)) return "the_other_guy";
        if (inJotunheim(p)) return "pointbreak";
        if (soldierActive(p)) return "soldier_lost_in_time";
        if (otherGuyActive(p)) return "the_other_guy";
        if (pointbreakActive(p)) return "pointbreak";
        return MischiefStory.active(p) ? "god_of_mischief" : null;
    }
}
