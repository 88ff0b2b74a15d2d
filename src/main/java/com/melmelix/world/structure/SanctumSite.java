package com.melmelix.world.structure;

import com.melmelix.quest.StoneQuests;
import com.melmelix.world.ArtifactRegistry;
import com.melmelix.world.WorldCompat;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Reveal state and guide target for the Sanctum of Time.
 *
 * The site is quest-gated: it is revealed once a player's Eye reaches
 * {@link #REVEAL_STAGE}. A flat overworld has no site, so the location
 * lookup reports none there.
 */
public final class SanctumSite {

    /** The eye stage that reveals the site. */
    public static final int REVEAL_STAGE = 4;

    private SanctumSite() {}

    public static void reveal(MinecraftServer server)  { QuestSites.reveal(server, "sanctum"); }
    public static boolean revealed(MinecraftServer s)  { return QuestSites.revealed(s, "sanctum"); }

    /**
     * Where the guide points: the placed anchor, lifted one block and moved
     * to the silo centre. Falls back to the estimated site centre when
     * nothing has been placed yet.
     */
    public static BlockPos location(MinecraftServer server) {
        // No site exists on a flat overworld, so callers must handle a null guide target.
        if (WorldCompat.flatOverworld(server)) return null;
        // Looks up the recorded anchor for "sanctum" in the overworld registry. It is null until a
        // piece has been placed.
        ArtifactRegistry.Entry built = ArtifactRegistry.get(server.overworld()).all().get("sanctum");
        if (built != null && built.pos != null) {
            // The silo centre is 24 blocks south of the anchor. This mirrors the -24 offset that
            // SanctumStructure applies when it builds the piece.
            return built.pos.offset(0, 1, 24);
        }
        BlockPos centre = QuestSites.centre(server, "sanctum");
        // Stays null when no centre has been estimated yet. Otherwise the target is lifted one
        // block above the centre.
        return centre == null ? null : centre.above();
    }

    /** Reveals the site once any online player's eye has reached the reveal stage. */
    static void check(MinecraftServer server) {
        // Returns early once the site is revealed, so the reveal fires at most once through this
        // path.
        if (revealed(server)) return;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // A single online player at the reveal stage is enough. Offline players are never
            // checked.
            if (StoneQuests.eye(p) >= REVEAL_STAGE) {
                reveal(server);
                return;
            }
        }
    }
}
