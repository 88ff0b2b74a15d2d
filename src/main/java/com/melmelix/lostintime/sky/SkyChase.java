/*
 * A story phase that, on enter, resets the SkyFight run, sets the respawn, speeds up cloud
 * scrolling, starts the chase and shows a title card to players present. tick starts a chase if
 * there is none and advances it. exit ends it and slows the clouds again. rejoin forwards a
 * returning player to the running chase.
 */
package com.melmelix.lostintime.sky;

import com.melmelix.cinema.TitleCard;
import com.melmelix.flashback.FlashbackLayout;
import com.melmelix.flashback.Phase;
import com.melmelix.flashback.SessionStep;
import com.melmelix.flashback.StorySession;
import com.melmelix.flashback.sets.hydra.HydraSpots;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

// sky chase phase: runs a ChaseRun and hands the party on to the bomber bay when it ends.
final class SkyChase implements Phase {

    /**
     * Cloud scroll speed for the chase; exit drops it to 0.6.
     */
    static final float SCROLL = 3f;

    static void register() {
        SkyFight.phase(SessionStep.SKY_CHASE, new SkyChase());
    }

    @Override
    public void enter(StorySession s) {
        SkyFight.Run r = SkyFight.fresh(s);
        SkyFight.setRespawn(s, HydraSpots.SKY_ANCHOR, 180f);
        s.setCloudScroll(SCROLL);
        start(s, r);
        for (ServerPlayer p : s.present()) {
            TitleCard.show(p, Component.translatable("message.melmelix.ch3.sky.title"),
                    Component.translatable("message.melmelix.ch3.sky.sub"), 70);
        }
    }

    private static void start(StorySession s, SkyFight.Run r) {
        ServerLevel level = s.level();
        // Does nothing without a level or while a chase is still running, so calls from tick never
        // stack runs.
        if (level == null || (r.chase != null && !r.chase.over())) {return;}
        r.chase = new ChaseRun(level,
                SkyFight.at(s, FlashbackLayout.Area.SKY, HydraSpots.SKY_ANCHOR),
                s.members(), false,
                () -> { // moves everyone on to the bomber bay
                    s.markAll(1L << 32);
                    s.moveAll(FlashbackLayout.Area.BOMBER, HydraSpots.BAY_START, 180f,
                            SessionStep.BOMBER_BAY);
                },
                s::track);
    }

    @Override
    public void tick(StorySession s) {
        SkyFight.Run r = SkyFight.fresh(s);
        // Covers an enter that found no level, and a chase cleared while the phase is still
        // active.
        if (r.chase == null) {start(s, r);}
        if (r.chase != null) {r.chase.tick();}
    }

    @Override
    public void exit(StorySession s) {
        SkyFight.Run r = SkyFight.run(s);
        if (r.chase != null) {
            r.chase.end();
            r.chase = null;
        }
        s.setCloudScroll(0.6f);
    }

    @Override
    public void rejoin(StorySession s, ServerPlayer p) {
        SkyFight.Run r = SkyFight.run(s);
        if (r.chase != null) {r.chase.rejoin(p);}
    }
}
