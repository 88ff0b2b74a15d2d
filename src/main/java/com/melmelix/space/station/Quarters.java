package com.melmelix.space.station;

import com.melmelix.space.station.gen.MegaStation;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Personal quarters: a claim on one of the station's modules, guests, delivery
 * of the owner's collected loot into its crates, and release.
 */
public final class Quarters {
    private Quarters() {
    }

    /** True if {@code quarters} is open to claims: the station uses its shared base, the module is open and unclaimed. */
    public static boolean free(Station station, MegaStation.Quarters quarters) {
        return station.shared() && MegaLayout.quartersOpen(station.repaired(), quarters)
                && !station.quarters().containsKey(quarters.index());
    }

    /** The module whose interior contains the given plot-relative position, or -1. */
    public static int at(Station station, int x, int y, int z) {
        // This overload does not check whether the station uses its shared base. That check
        // happens in the world-position overload.
        for (MegaStation.Quarters q : MegaLayout.quarters()) {
            int[] b = q.interior();
            // Bounds are inclusive on both ends, laid out as min x, y, z then max x, y, z. The
            // first module whose box matches wins, so overlapping interiors resolve in layout
            // order.
            if (x >= b[0] && x <= b[3] && y >= b[1] && y <= b[4] && z >= b[2] && z <= b[5]) {
                return q.index();
            }
        }
        return -1;
    }

    /** {@link #at(Station, int, int, int)} for a world position, relative to the station's origin. */
    public static int at(Station station, BlockPos pos) {
        // Only stations on the shared base have modules, so every other station reports no module
        // here.
        if (!station.shared()) {
            return -1;
        }
        BlockPos o = station.plotOrigin();
        return at(station, pos.getX() - o.getX(), pos.getY() - o.getY(), pos.getZ() - o.getZ());
    }

    private static void say(ServerPlayer p, String key, ChatFormatting style, Object... args) {
        p.displayClientMessage(Component.translatable(key, args).withStyle(style), false);
    }

    /**
     * Claim a module: the explicit {@code index}, or, for {@code index < 0},
     * the first module that is still free.
     */
    public static void claim(ServerPlayer p, Station station, int index) {
        // A player holds at most one module at a time, so a second claim is refused before any
        // module is looked at.
        if (station.quartersOf(p.getUUID()) >= 0) {
            say(p, "message.melmelix.station.quarters.have", ChatFormatting.GRAY);
            return;
        }
        MegaStation.Quarters target = null;
        for (MegaStation.Quarters q : MegaLayout.quarters()) {
            // With an explicit index only that module is considered. If it is taken or closed, the
            // claim fails rather than falling back to another module.
            if (index >= 0 && q.index() != index) {
                continue;
            }
            if (free(station, q)) {
                target = q;
                break;
            }
        }
        if (target == null) {
            say(p, "message.melmelix.station.quarters.none_free", ChatFormatting.GRAY);
            return;
        }
        long now = p.serverLevel().getGameTime();
        // The new claim starts with no guests, and the game time becomes its "since" value.
        station.quartersMap().put(target.index(), new Station.Claim(p.getUUID(),
                p.getGameProfile().getName(), now, List.of()));
        Stations data = Stations.get(p.server);
        data.log(station, now, "gui.melmelix.station.log.quarters", p.getGameProfile().getName());
        data.changed();
        say(p, "message.melmelix.station.quarters.claimed", ChatFormatting.AQUA,
                MegaLayout.quartersName(target));
        p.playNotifySound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.6F, 1.3F);
        // Loot the player gathered before claiming goes straight into the new module's crates.
        deliver(p.server, station, p.getUUID());
        StationNetwork.syncAll(p.server);
    }

    /** Give up the player's module. */
    public static void release(ServerPlayer p, Station station) {
        int index = station.quartersOf(p.getUUID());
        if (index < 0) {
            return;
        }
        // Guests go with the claim. Items already in the crates stay where they are.
        station.quartersMap().remove(index);
        Stations.get(p.server).changed();
        say(p, "message.melmelix.station.quarters.released", ChatFormatting.GRAY);
        StationNetwork.syncAll(p.server);
    }

    /**
     * Add or remove a guest on the player's own module. {@code name} carries the
     * guest's name to add, or the UUID to remove.
     */
    public static void guest(ServerPlayer p, Station station, boolean add, String name) {
        int index = station.quartersOf(p.getUUID());
        if (index < 0) {
            say(p, "message.melmelix.station.quarters.need", ChatFormatting.GRAY);
            return;
        }
        Station.Claim c = station.quarters().get(index);
        // The claim's guest list is copied into a mutable list and the claim is rebuilt
        // afterwards. The stored list is never edited in place.
        List<Station.Member> guests = new ArrayList<>(c.guests());
        if (add) {
            ServerPlayer who = name.isEmpty() ? null : p.server.getPlayerList().getPlayerByName(name);
            if (who == null) {
                say(p, "message.melmelix.station.member_unknown", ChatFormatting.GRAY, name);
                return;
            }
            // Anyone who may already build here, including the owner and existing guests, is
            // silently ignored. This stops duplicate entries.
            if (c.mayBuild(who.getUUID())) {
                return;
            }
            // The guest cap is 8. The same number is passed to the message so both stay in step.
            if (guests.size() >= 8) {
                say(p, "message.melmelix.station.members_full", ChatFormatting.GRAY, 8);
                return;
            }
            guests.add(new Station.Member(who.getUUID(), who.getGameProfile().getName()));
            say(p, "message.melmelix.station.quarters.guest_added", ChatFormatting.AQUA, who.getGameProfile().getName());
            // Compared by reference: if the guest added is the owner, no second message is sent.
            if (who != p) {
                say(who, "message.melmelix.station.quarters.guest_you", ChatFormatting.AQUA,
                        p.getGameProfile().getName());
            }
        } else {
            UUID id;
            try {
                // Removal is keyed by UUID string, not by name. A malformed string or an unknown
                // id does nothing and sends no message.
                id = UUID.fromString(name);
            } catch (IllegalArgumentException bad) {
                return;
            }
            if (!guests.removeIf(m -> m.id().equals(id))) {
                return;
            }
        }
        // The claim is only rebuilt and saved when the list actually changed. Every no-op branch
        // returns before reaching this line.
        station.quartersMap().put(index, new Station.Claim(c.owner(), c.ownerName(), c.since(), List.copyOf(guests)));
        Stations.get(p.server).changed();
        StationNetwork.syncAll(p.server);
    }

    /**
     * Move the player's collected loot into their module's crates, filling empty
     * slots crate by crate. An empty crate spot gets a barrel; spots holding any
     * other block than a barrel or chest are skipped. Whatever does not fit is
     * stored again. Returns the number of stacks that landed in a crate.
     */
    public static int deliver(MinecraftServer server, Station station, UUID player) {
        int index = station.quartersOf(player);
        StationSalvage salvage = StationSalvage.get(server);
        ServerLevel level = server.getLevel(Stations.LEVEL);
        // Nothing is delivered while the plot is being built; the loot stays stored.
        if (index < 0 || level == null || salvage.stacks(player) == 0 || station.builtMask < 0
                || StationBuilder.building(station.id())) {
            return 0;
        }
        MegaStation.Quarters target = null;
        // There is no break, so if two modules share an index the last one wins.
        for (MegaStation.Quarters q : MegaLayout.quarters()) {
            if (q.index() == index) {
                target = q;
            }
        }
        if (target == null) {
            return 0;
        }

        // Everything is taken out of salvage first. The unplaced tail is returned at the end, so
        // no item is lost or duplicated as long as the code between does not throw.
        List<ItemStack> items = salvage.takeAll(player);
        int moved = 0;
        int i = 0;
        for (int[] c : target.crates()) {
            if (i >= items.size()) {
                break;
            }
            BlockPos pos = station.abs(new BlockPos(c[0], c[1], c[2]));
            BlockState now = level.getBlockState(pos);
            // Flag 3 both notifies neighbours and sends the change to clients. The barrel faces
            // up.
            if (now.isAir()) {
                level.setBlock(pos, Blocks.BARREL.defaultBlockState()
                        .setValue(BarrelBlock.FACING, Direction.UP), 3);
            } else if (!now.is(Blocks.BARREL)
                    && !now.is(Blocks.CHEST)) {
                // Any other block in the way is left alone and its crate spot is skipped, without
                // breaking what a player built there.
                continue;
            }
            if (!(level.getBlockEntity(pos) instanceof Container box)) {
                continue;
            }
            for (int k = 0; k < box.getContainerSize() && i < items.size(); k++) {
                // Only empty slots are filled and nothing is merged with existing stacks. So a
                // crate of N slots takes at most N stacks, whatever their size.
                if (box.getItem(k).isEmpty()) {
                    box.setItem(k, items.get(i++));
                    moved++;
                }
            }
            box.setChanged();
        }
        // Example: 30 stacks and two 27-slot barrels. Then i ends at 30 and nothing is put back.
        // With only one barrel, stacks 27 to 29 return to salvage.
        salvage.putBack(player, new ArrayList<>(items.subList(i, items.size())));
        ServerPlayer p = server.getPlayerList().getPlayer(player);
        if (p != null && moved > 0) {
            p.displayClientMessage(Component.translatable("message.melmelix.station.quarters.delivered", moved)
                    .withStyle(ChatFormatting.AQUA), false);
        }
        return moved;
    }

    /**
     * Pull the stored salvage loot out to the player's inventory. Drops anything
     * that does not fit.
     */
    public static void withdraw(ServerPlayer p) {
        List<ItemStack> items = StationSalvage.get(p.server).takeAll(p.getUUID());
        for (ItemStack st : items) {
            // Any remainder that does not fit in the inventory is dropped at the player's feet
            // instead of being lost.
            if (!p.getInventory().add(st)) {
                p.drop(st, false);
            }
        }
        if (!items.isEmpty()) {
            p.playNotifySound(SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.6F, 1.0F);
        }
    }
}
