package com.melmelix.bossfight;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Players may not place or break blocks in an arena while its boss is
 * present; the attempt is cancelled with a warning in the action bar.
 *
 * <p>A player is refused when they are a fighter of that fight, or when
 * either their own position or the target block lies in the arena.
 *
 * <p>Lighting fire (or lighting a block that has a lit state) is not treated
 * as building and is allowed, and breaking fire is allowed too.
 */
@EventBusSubscriber(modid = "melmelix")
public final class ArenaBuilding {

    public static final String MESSAGE = "message.melmelix.arena.no_building";
    private static final int WARN_EVERY = 40;

    /**
     * Game time of each player's last warning, dropped on logout.
     */
    private static final Map<UUID, Long> WARNED = new ConcurrentHashMap<>();

    private ArenaBuilding() { }

    /** The fight whose arena forbids {@code player} building at {@code pos},
     *  or null when building is allowed there. Exempt players always pass. */
    public static BossFights.Fight forbidding(ServerPlayer player, ServerLevel level, BlockPos pos) {
        if (player == null || BossFights.exempt(player)) return null;
        // The block's centre is what is tested against the arena bounds.
        Vec3 at = net.minecraft.world.phys.Vec3.atCenterOf(pos);
        for (String id : BossFights.ids()) {
            BossFights.Fight f = BossFights.get(id);
            if (f == null || !f.in(level) || !f.bossPresent()) continue;
            // Tower work in the skull dragon's arena is allowed.
            if ("skull_dragon".equals(id) && com.melmelix.hydra.SkullDragonFight.towerWork(level, pos)) continue;
            // The first matching fight in id order is returned.
            if (f.isFighter(player) || f.contains(at) || f.contains(player.position())) return f;
        }
        return null;
    }

    private static void warn(ServerPlayer player) {
        long now = player.serverLevel().getGameTime();
        Long last = WARNED.get(player.getUUID());
        // At most one warning per 40 ticks (2 seconds). If game time has gone backwards (now <
        // last), the player is warned again at once.
        if (last != null && now - last < WARN_EVERY && now >= last) return;
        WARNED.put(player.getUUID(), now);
        player.displayClientMessage(Component.translatable(MESSAGE).withStyle(ChatFormatting.RED), true);
    }

    /**
     * HIGHEST, so the placement is cancelled before other handlers act on it. onLit runs at
     * LOWEST, after this check.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (forbidding(p, level, event.getPos()) == null) return;
        // Checked only once the spot is forbidden, so ordinary placements skip the snapshot scan.
        if (fireOnly(level, event)) return;
        event.setCanceled(true);
        warn(p);
    }

    /**
     * Tells the arena when a player has lit a fire inside it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLit(BlockEvent.EntityPlaceEvent event) {
        // Reads the block now in the level at each snapshot position, so only a fire that is
        // actually there gets reported.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getEntity() instanceof ServerPlayer)) return;
        for (BlockSnapshot s : snapshots(event)) {
            if (BossFights.isFire(level.getBlockState(s.getPos()))) {
                BossFights.Fight f = BossFights.arenaAt(level, s.getPos());
                if (f != null) f.fireLit(s.getPos());
            }
        }
    }

    /** True when every block this event places is fire, or a block going
     *  from unlit to lit. */
    public static boolean fireOnly(ServerLevel level, BlockEvent.EntityPlaceEvent event) {
        List<BlockSnapshot> all = snapshots(event);
        // An event with no snapshots counts as building and is refused.
        if (all.isEmpty()) return false;
        for (BlockSnapshot s : all) {
            // A single placement is judged by the event's placed block. In a multi-place the
            // level's state at each position is used.
            BlockState now = all.size() == 1 ? event.getPlacedBlock() : level.getBlockState(s.getPos());
            if (!fire(now, s.getState())) return false;
        }
        return true;
    }

    private static boolean fire(BlockState now, BlockState was) {
        if (BossFights.isFire(now)) return true;
        // The same block, switched from unlit to lit.
        return now != null && was != null
                && now.getBlock() == was.getBlock()
                && now.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.LIT)
                && was.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.LIT)
                && now.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.LIT)
                && !was.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.LIT);
    }

    /**
     * The block snapshots this event places: every snapshot for a
     * multi-place (a bed is two blocks), otherwise the single one.
     */
    private static List<BlockSnapshot> snapshots(BlockEvent.EntityPlaceEvent event) {
        if (event instanceof BlockEvent.EntityMultiPlaceEvent multi) {
            return multi.getReplacedBlockSnapshots();
        }
        return List.of(event.getBlockSnapshot());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getPlayer() instanceof ServerPlayer p)) return;
        // Breaking fire is always allowed.
        if (BossFights.isFire(event.getState())) return;
        if (forbidding(p, level, event.getPos()) == null) return;
        event.setCanceled(true);
        warn(p);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Without this, the map would keep one entry for every player who ever got a warning.
        WARNED.remove(event.getEntity().getUUID());
    }
}
