package com.melmelix.helicarrier;

import com.melmelix.cinema.Fade;
import com.melmelix.initiative.InitiativeData;
import com.melmelix.initiative.InitiativeRegistry;
import com.melmelix.initiative.Pickup;
import com.melmelix.quest.StoryMode;
import com.melmelix.story.ChapterProgress;
import com.melmelix.world.RealmGuard;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RespawnAnchorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** Moving players onto the helicarrier and back home, and the signal remote. */
public final class HubArrival {

    private HubArrival() { }

    /** Fades the players to black and places each on the deck. */
    public static void toDeck(Collection<ServerPlayer> players) {
        // The caller's collection is copied so later changes to it cannot alter who boards when
        // the fade callback runs.
        List<ServerPlayer> boarding = new ArrayList<>(players);
        Fade.black(boarding, () -> {
            int n = 0;
            for (ServerPlayer sp : boarding) placeOnDeck(sp, n++);
        });
    }

    /**
     * Fades the players to black and stands them side by side at the bridge spot.
     */
    public static void toBridge(Collection<ServerPlayer> players) {
        List<ServerPlayer> present = new ArrayList<>(players);
        Fade.black(present, () -> {
            for (int n = 0; n < present.size(); n++) {
                ServerPlayer sp = present.get(n);
                // Offsets alternate around the spot: n = 0, 1, 2, 3, 4 gives 0, -1.2, +1.2, -2.4,
                // +2.4 blocks along z.
                double side = (n % 2 == 0 ? 1 : -1) * (((n + 1) / 2) * 1.2);
                move(sp, Helicarrier.BRIDGE_SPOT.add(0, 0, side), Helicarrier.BRIDGE_YAW);
            }
        });
    }

    /**
     * Fades one player to black and sends them from the helicarrier to their overworld respawn
     * point, or to world spawn if they have no valid one.
     */
    public static void home(ServerPlayer sp) {
        Fade.black(List.of(sp), () -> {
            // The fade finishes later, so the player may have left or changed dimension meanwhile;
            // then nothing happens.
            if (sp.hasDisconnected() || !Helicarrier.isLevel(sp.level())) return;
            ServerLevel overworld = sp.server.overworld();
            Vec3 at = respawnSpot(sp, overworld);
            float yaw = sp.getYRot();
            // With no valid respawn point the current yaw is kept; otherwise the stored respawn
            // angle is used.
            if (at == null) { at = worldSpawn(overworld); }
            else { yaw = sp.getRespawnAngle(); }
            at = settle(overworld, at);
            final Vec3 to = at; final float face = yaw;
            // Held pickups are released before the teleport, as in move.
            Pickup.release(sp);
            RealmGuard.authorized(() -> sp.teleportTo(overworld, to.x, to.y, to.z, face, 0));
            sp.resetFallDistance();
            overworld.playSound(null, to.x, to.y, to.z, SoundEvents.PHANTOM_FLAP, SoundSource.NEUTRAL, 1.2f, 0.5f);
            // The signal remote is handed out once, on the first trip home after progress flag 4.
            if (!ChapterProgress.has(sp, 16L)
                    && ChapterProgress.has(sp, 4L)) {
                ChapterProgress.mark(sp, 16L);
                giveRemote(sp);
                sp.sendSystemMessage(Component.translatable("message.melmelix.initiative.remote_given")
                        .withStyle(ChatFormatting.AQUA));
            }
        });
    }

    /**
     * Where {@code sp} would land in the overworld: their respawn point, else world spawn.
     * Moves nothing.
     */
    public static Vec3 homeSpot(ServerPlayer sp) {
        ServerLevel overworld = sp.server.overworld();
        Vec3 at = respawnSpot(sp, overworld);
        return settle(overworld, at != null ? at : worldSpawn(overworld));
    }

    /**
     * The player's valid respawn spot in the overworld: a standable block near their bed or
     * charged anchor, or a forced respawn point, else null (meaning: fall back to world spawn).
     */
    private static Vec3 respawnSpot(ServerPlayer sp, ServerLevel overworld) {
        BlockPos rp = sp.getRespawnPosition();
        if (rp == null || sp.getRespawnDimension() != Level.OVERWORLD
                || !overworld.getWorldBorder().isWithinBounds(rp)) return null;
        BlockState rbs = overworld.getBlockState(rp);
        boolean bed = rbs.is(BlockTags.BEDS);
        boolean anchor = rbs.is(Blocks.RESPAWN_ANCHOR)
                && rbs.getValue(RespawnAnchorBlock.CHARGE) > 0;
        if (!bed && !anchor && !sp.isRespawnForced()) return null;
        // A bed or anchor is not itself a place to stand, so a nearby block is searched for; a
        // forced point is searched around only when it is not standable.
        if (bed || anchor || !HubPosts.standable(overworld, rp)) {
            // Nearest standable, non-bed block around the respawn point.
            BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
            BlockPos best = null; double bestD = Double.MAX_VALUE;
            for (int dy = -1; dy <= 1; dy++)
                for (int dx = -2; dx <= 2; dx++)
                    for (int dz = -2; dz <= 2; dz++) {
                        m.set(rp.getX() + dx, rp.getY() + dy, rp.getZ() + dz);
                        if (overworld.getBlockState(m).is(BlockTags.BEDS)
                                || !HubPosts.standable(overworld, m)) continue;
                        // Vertical offset counts double, so a block one level up or down loses to
                        // one two blocks across at the same level.
                        double d = dx * dx + dz * dz + dy * dy * 2.0;
                        if (d < bestD) { bestD = d; best = m.immutable(); }
                    }
            if (best == null) {
                // A forced respawn with nowhere standable still returns the raw point; a bed or
                // anchor falls back to world spawn.
                return sp.isRespawnForced() ? Vec3.atBottomCenterOf(rp) : null;
            }
            return Vec3.atBottomCenterOf(best);
        }
        return Vec3.atBottomCenterOf(rp);
    }

    /** World spawn, moved to the surface height if the spawn block isn't standable. */
    private static Vec3 worldSpawn(ServerLevel overworld) {
        BlockPos spawn = overworld.getSharedSpawnPos();
        int top = overworld.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn.getX(), spawn.getZ());
        // The heightmap value is the first free block above the surface, so the player stands on
        // top.
        return Vec3.atBottomCenterOf(HubPosts.standable(overworld, spawn)
                ? spawn : new BlockPos(spawn.getX(), top, spawn.getZ()));
    }

    /** Hand out the signal remote; a full inventory gets it dropped instead. */
    public static void giveRemote(ServerPlayer sp) {
        ItemStack remote = new ItemStack(InitiativeRegistry.SIGNAL_REMOTE.get());
        // If the inventory refuses the stack it is dropped at the player instead of lost.
        if (!sp.getInventory().add(remote)) sp.drop(remote, false);
    }

    /** Place one player on the deck, alternating sides of the arrival spot by index. */
    public static void placeOnDeck(ServerPlayer sp, int slot) {
        if (sp == null || sp.hasDisconnected() || sp.server == null) return;
        // Same spread as the bridge with 1.5-block steps: slot 0, 1, 2 gives 0, -1.5, +1.5.
        double side = (slot % 2 == 0 ? 1 : -1) * (((slot + 1) / 2) * 1.5);
        move(sp, Helicarrier.ARRIVAL.add(0, 0, side), Helicarrier.ARRIVAL_YAW);
        if (StoryMode.off(sp.server) || sp.server.getLevel(Helicarrier.KEY) == null) return;
        InitiativeData.setArrived(sp.server, sp.getUUID(), true);
    }

    private static void move(ServerPlayer sp, Vec3 at, float yaw) {
        if (sp == null || sp.hasDisconnected() || sp.server == null) return;
        ServerLevel hub = sp.server.getLevel(Helicarrier.KEY);
        // Nobody is moved to the helicarrier while story mode is off.
        if (StoryMode.off(sp.server)) return;
        if (hub == null) {
            LogUtils.getLogger().warn(
                    "The helicarrier dimension is missing; {} stays put", sp.getScoreboardName());
            return;
        }
        Pickup.release(sp);
        RealmGuard.authorized(() -> sp.teleportTo(hub, at.x, at.y, at.z, yaw, 0));
        sp.resetFallDistance();
        sp.setDeltaMovement(Vec3.ZERO);
    }

    private static Vec3 settle(ServerLevel level, Vec3 at) {
        BlockPos.MutableBlockPos m = BlockPos.containing(at).mutable();
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, m.getX(), m.getZ());
        // Scans upward to one above the surface, stopping two below the build limit, for the first
        // standable y.
        for (int y = m.getY(); y <= Math.max(m.getY(), top) + 1 && y < level.getMaxBuildHeight() - 2; y++) {
            m.setY(y);
            if (HubPosts.standable(level, m)) return new Vec3(at.x, y, at.z);
        }
        // With nothing standable found, the player is raised to at least the surface height.
        return new Vec3(at.x, Math.max(at.y, top), at.z);
    }

    /**
     * True once the helicarrier is known to this player: three steps of the initiative call set.
     * Creative and spectators always know it. False while story mode is off.
     */
    public static boolean known(ServerPlayer sp) {
        // Story mode off overrides creative and spectator.
        if (StoryMode.off(sp.server)) return false;
        return sp.isCreative() || sp.isSpectator()
                || ChapterProgress.stepsSet(sp, "the_initiative_call") >= 3;
    }

    public static boolean overworld(Level level) {
        // Reference comparison is used here, relying on the overworld key being a single shared
        // constant.
        return level != null && level.dimension() == Level.OVERWORLD;
    }
}
