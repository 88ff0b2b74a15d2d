package com.melmelix.ironman.story;

import com.melmelix.quest.QuestLog;
import com.melmelix.quest.QuestProgress;
import com.melmelix.registry.ModAttachments;
import com.melmelix.story.ChapterProgress;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Drops the old desert chapter from saves. On login, a player still holding any of its
 * chapter marks gets the quest-log bit set and the marks cleared; entities tagged as
 * chapter actors are refused when they try to join a server level.
 */
@EventBusSubscriber(modid = "melmelix")
public final class DesertCutMigration {
    private DesertCutMigration() {}

    /**
     * Every mark in this list is checked on login and cleared once any one of them is found, so a
     * mark left out here survives the migration.
     */
    private static final String[] OLD_MARKS = {
            "moi.breakout", "moi.convoy", "moi.town", "moi.crate",
            "moi.warlord", "moi.thrusters", "moi.flight", "moi.home"};
    private static final String HOME_BY = "melmelix_moi_home_by";
    private static final String ACTOR_TAG = "melmelix_moi_actor";
    
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) settle(p);
    }
    
    static void settle(ServerPlayer p) {
        if (p.server == null) return;
        // The home-by tag is removed on every login, before the mark check, so it goes even for
        // players who never reached the chapter.
        p.getPersistentData().remove(HOME_BY);
        boolean onRoad = false;
        for (String m : OLD_MARKS) onRoad |= ChapterProgress.countMarks(p, m) > 0;
        if (!onRoad) return;
        int had = QuestLog.marks(p);
        // Setting the bit only when it is missing avoids rewriting the quest-log attachment on
        // repeat logins.
        if ((had & 0x20000000) == 0)
            p.setData(ModAttachments.QUEST_LOG.get(), had | 0x20000000);
        for (String m : OLD_MARKS) ChapterProgress.clearMarks(p.server, p.getUUID(), m);
        // Runs only when marks were found, so players without old-chapter progress are never
        // flagged for a quest refresh.
        QuestProgress.dirty(p);
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        // Cancelling the join keeps tagged actors out of server levels, whether they come from a
        // loaded chunk or a fresh spawn.
        if (event.getEntity().getTags().contains(ACTOR_TAG)) event.setCanceled(true);
    }
}
