package com.melmelix.world;

import com.melmelix.gauntlet.GemType;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/** Stone tracker — records in the artifact registry where each stone is and whether it was destroyed. */
public final class StoneTracker {
    private StoneTracker() {
    }

    /** The registry's key for a stone — never spelled twice. */
    public static String key(GemType type) {
        // All other methods build their key here, so entries written and read always agree.
        return "stone_" + type.id();
    }

    public static void held(ServerLevel level, GemType type, String player) {
        ArtifactRegistry.get(level).heldBy(key(type), player);
    }

    public static void lying(ServerLevel level, GemType type, ResourceKey<Level> dim, BlockPos pos) {
        ArtifactRegistry.get(level).lying(key(type), dim, pos);
    }

    public static void destroyed(ServerLevel level, GemType type) {
        ArtifactRegistry.get(level).destroyed(key(type));
    }

    /** True if the stone has an entry that is neither unclaimed nor destroyed. */
    public static boolean exists(ServerLevel level, GemType type) {
        ArtifactRegistry.Entry e = ArtifactRegistry.get(level).find(key(type));
        // A stone with no entry at all also counts as not existing.
        return e != null && e.state != ArtifactRegistry.State.UNCLAIMED && e.state != ArtifactRegistry.State.DESTROYED;
    }

    /** Forgets the stone's entry in the registry. */
    public static void reset(ServerLevel level, GemType type) {
        // After this, exists is false until the stone is recorded again.
        ArtifactRegistry.get(level).forget(key(type));
    }
}
