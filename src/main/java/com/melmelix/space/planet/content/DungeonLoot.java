package com.melmelix.space.planet.content;

import com.melmelix.space.planet.content.astral.AstralRuntime;
import com.melmelix.space.planet.content.gen.HollowstarPlans;
import com.melmelix.space.planet.content.gen.Plan;
import com.melmelix.space.planet.content.gen.Plans;
import com.melmelix.space.planet.content.gen.Poi;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Dungeon chests that give every player their own roll of the chest's loot table.
 *
 * <p>Opening such a chest empties the block itself and shows the player's own copy instead,
 * rolled on first open and kept for the rest of the dungeon run ({@link DungeonRuns}). The real
 * chest's lid and sounds follow how many players have a copy open. Outside creative the chest
 * cannot be broken.</p>
 */
@EventBusSubscriber(modid = "melmelix")
public final class DungeonLoot {

    private DungeonLoot() {}

    /** What a chest belongs to, its display name, and which loot table it rolls from. */
    record Spot(String run, Component name, ResourceKey<LootTable> table) {}

    /**
     * Run id for the fixed dungeon in the astral dimension; other dungeons use their POI id.
     */
    public static final String HOLLOWSTAR = "hollowstar";

    /** Each player's rolled copy per run, by chest position. In memory only. */
    private static final Map<String, Map<UUID, Map<Long, Roll>>> ROLLS = new HashMap<>();

    /** How many players have each block open, by {@code dimension @ position}, so only the first
        open plays the open sound and only the last close plays the close sound. */
    private static final Map<String, Integer> OPEN = new HashMap<>();

    /** A player's own 27-slot copy of a chest's loot. */
    static final class Roll extends SimpleContainer {

        /**
         * The level, block and key are kept so the copy can drive the real chest's lid and check
         * that the chest is still there.
         */
        final ServerLevel level;
        final BlockPos pos;
        final Block block;
        final String key;

        Roll(ServerLevel level, BlockPos pos, Block block) {
            // 27 slots match the 9x3 chest menu opened for it.
            super(27);
            this.level = level;
            this.pos = pos;
            this.block = block;
            // The key is unique per dimension and position, for example
            // "minecraft:overworld@123456", so the same coordinates in two dimensions count apart.
            this.key = level.dimension().location() + "@" + pos.asLong();
        }

        /** Opens the real chest's lid for everyone nearby. */
        @Override
        public void startOpen(Player who) {
            lid(level, pos, block, key, +1);
        }

        @Override
        public void stopOpen(Player who) {
            // Paired with startOpen; an extra close cannot push the count below zero.
            lid(level, pos, block, key, -1);
        }

        @Override
        public boolean stillValid(Player who) {
            // Closes the menu once the player changes level, moves 8 or more blocks from the chest
            // centre (squared distance 64), or the block is replaced.
            return who.level() == level
                    && who.distanceToSqr(Vec3.atCenterOf(pos)) < 8 * 8
                    && level.getBlockState(pos).getBlock() == block;
        }
    }

    /**
     * The dungeon chest at {@code pos}: its run, name and loot table, or {@code null} if the
     * position is not one.
     */
    static Spot at(Level level, BlockPos pos) {
        // In the astral dimension only chest markers of the fixed plan count, checked at their
        // exact coordinates.
        if (level.dimension().equals(AstralRuntime.DIMENSION)) {
            for (Plan.Marker m : HollowstarPlans.plan().markers(Plan.Type.CHEST)) {
                if (m.x() == pos.getX() && m.y() == pos.getY() && m.z() == pos.getZ()) {
                    return new Spot(HOLLOWSTAR, Component.translatable("poi.melmelix.hollowstar"),
                            PlanetContent.lootTable(m.data()));
                }
            }
            return null;
        }
        // Elsewhere only chest markers of a nearby non-settlement POI count, town stores excepted.
        Poi poi = PlanetContent.near(level, pos.getX(), pos.getZ(), 0);
        // Settlements never have dungeon chests, so their chests stay ordinary.
        if (poi == null || poi.kind().settlement()) return null;
        for (Plan.Marker m : Plans.of(poi).markers(Plan.Type.CHEST)) {
            // The marker data picks the loot kind modulo the number of kinds, so negative or large
            // values still map to one; town-store chests are left as plain chests.
            if (m.x() == pos.getX() && m.y() == pos.getY() && m.z() == pos.getZ()
                    && Math.floorMod(m.data(), Plan.Loot.values().length)
                            != Plan.Loot.TOWN_STORE.ordinal()) {
                return new Spot(poi.id(), Component.translatable("poi.melmelix." + poi.id()),
                        PlanetContent.lootTable(m.data()));
            }
        }
        return null;
    }

    /** Dungeon {@code run} is over: its rolls are gone and the next opens roll afresh. */
    public static void clear(String run) {
        ROLLS.remove(run);
    }

    /**
     * Opens the player's own roll instead of the chest, and empties the chest block so it
     * never holds loot of its own.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUse(PlayerInteractEvent.RightClickBlock event) {
        // Only the server side acts; on the client the event passes through unchanged.
        if (!(event.getEntity() instanceof ServerPlayer p) || !(p.level() instanceof ServerLevel level)) return;
        BlockPos pos = event.getPos();
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof ChestBlock)) return;
        // Sneaking with an item in hand is left to the normal use, for example placing a block
        // against the chest.
        if (p.isSecondaryUseActive() && !p.getMainHandItem().isEmpty()) return;
        Spot spot = at(level, pos);
        if (spot == null) return;

        // The chest's own menu is cancelled even when the player is turned away below, so a busy
        // chest never opens.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);

        if (DungeonRuns.busyFor(p, spot.run())) {
            p.displayClientMessage(Component.translatable(
                    "message.melmelix.dungeon.chest_busy", spot.name())
                    .withStyle(ChatFormatting.YELLOW), true);
            return;
        }
        // Emptied on every open so the chest never keeps a table or items of its own that could be
        // taken by other means.
        emptyBlock(level, pos);

        // Reopening during the same run gives back the same copy.
        Roll roll = ROLLS.computeIfAbsent(spot.run(), k -> new HashMap<>())
                .computeIfAbsent(p.getUUID(), k -> new HashMap<>())
                .computeIfAbsent(pos.asLong(), k -> roll(level, p, pos, state.getBlock(), spot.table()));
        // Rows value 3 matches GENERIC_9x3 and the 27-slot copy.
        p.openMenu(new SimpleMenuProvider(
                (id, inv, who) -> new ChestMenu(MenuType.GENERIC_9x3, id, inv, roll, 3),
                Component.translatable("container.melmelix.dungeon_chest", spot.name())));
    }

    /** Fill a fresh copy with {@code p}'s roll from the table. */
    private static Roll roll(ServerLevel level, ServerPlayer p, BlockPos pos, Block block, ResourceKey<LootTable> key) {
        Roll container = new Roll(level, pos, block);
        LootTable table = level.getServer().reloadableRegistries().getLootTable(key);
        LootParams params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos))
                .withParameter(LootContextParams.THIS_ENTITY, p)
                .withLuck(p.getLuck())
                .create(LootContextParamSets.CHEST);
        // A fresh random seed per roll, so each player's copy differs.
        table.fill(container, params, level.getRandom().nextLong());
        return container;
    }

    /** Clears the chest block's loot table and contents, if it has any. */
    private static void emptyBlock(ServerLevel level, BlockPos pos) {
        // Chests without this block entity type are left alone.
        if (!(level.getBlockEntity(pos) instanceof RandomizableContainerBlockEntity rc)) return;
        // Skips marking the block changed when there is nothing to clear.
        if (rc.getLootTable() == null && rc.isEmpty()) return;
        rc.setLootTable(null);
        rc.clearContent();
        rc.setChanged();
    }

    /** One player opening or shutting their copy, shown on the real chest's lid. */
    private static void lid(ServerLevel level, BlockPos pos, Block block, String key, int delta) {
        // The count is floored at 0 so an unmatched close does not leave it negative; a zero count
        // is removed rather than stored.
        int n = Math.max(0, OPEN.getOrDefault(key, 0) + delta);
        if (n == 0) OPEN.remove(key);
        else OPEN.put(key, n);
        // Block event 1 carries the viewer count, which sets whether the lid is shown open.
        level.blockEvent(pos, block, 1, n);
        // Sound plays only on the first open (count 0 to 1) and the last close (1 to 0).
        if (delta > 0 && n == 1 || delta < 0 && n == 0) {
            level.playSound(null, pos, delta > 0 ? SoundEvents.CHEST_OPEN : SoundEvents.CHEST_CLOSE,
                    SoundSource.BLOCKS, 0.5f, level.random.nextFloat() * 0.1f + 0.9f);
        }
    }

    /** Dungeon chests cannot be broken by players outside creative. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Breaks without a player, such as explosions, are not cancelled here.
        if (event.getPlayer() == null || event.getPlayer().isCreative()) return;
        if (!(event.getState().getBlock() instanceof ChestBlock)) return;
        if (at(level, event.getPos()) == null) return;
        event.setCanceled(true);
        event.getPlayer().displayClientMessage(
                Component.translatable("message.melmelix.dungeon.chest_fixed")
                        .withStyle(ChatFormatting.GRAY), true);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Rolls and open counts are in memory only and are dropped when the server stops.
        ROLLS.clear();
        OPEN.clear();
    }
}
