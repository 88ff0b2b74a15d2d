/*
 * Moves items into a ship and counts its free room. It goes first through the cargo containers at
 * the plan's offsets from the built interior's origin, then through the ship's own hold. insert
 * and free both find the interior through interior, which gives null unless the tier has one, the
 * ship has an owner, a matching interior exists and it has been built. With null, only the hold is
 * used.
 */
package com.melmelix.space.ship.interior;

import com.melmelix.space.ship.SpaceshipEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.HopperBlockEntity;

/**
 * Item transport into a ship: the cargo containers inside its built interior are filled first, then the ship's own
 * hold takes what is left.
 */
public final class ShipCargo {

	/**
	 * Returns whatever could not be stored. On the client, or for an empty stack, the stack comes
	 * back untouched. Example: of 64 items, the interior containers take 40 and the hold takes 20,
	 * so 4 are returned.
	 */
	public static ItemStack insert(SpaceshipEntity ship, ItemStack stack) {
		if (stack.isEmpty() || ship.level().isClientSide) return stack;
		MinecraftServer server = ship.getServer();
		ShipInteriors.Interior in = interior(server, ship);
		ServerLevel level = in == null ? null : server.getLevel(ShipInteriors.LEVEL);
		if (level != null) { // the interior's cargo containers take the stack first
			BlockPos o = in.origin();
			for (int[] c : in.plan().cargo()) {
				BlockPos p = new BlockPos(
						o.getX() + c[0], o.getY() + c[1], o.getZ() + c[2]);
				// Loading the chunk first makes the container's block entity reachable even when
				// no one is nearby; free instead skips containers in unloaded chunks.
				level.getChunk(p.getX() >> 4, p.getZ() >> 4);
				if (level.getBlockEntity(p) instanceof Container box) {
					// With no source container and no side, addItem tries every slot and returns
					// the remainder.
					stack = HopperBlockEntity.addItem(null, box, stack, null);
					if (stack.isEmpty()) return ItemStack.EMPTY;
				}
			}
		}
		Container hold = ship.hold();
		return hold == null ? stack : HopperBlockEntity.addItem(null, hold, stack, null);
	}

	/**
	 * Counts empty slots, not item room, so a slot holding a partial stack adds nothing. On the
	 * client getServer is null, so only the hold is counted.
	 */
	public static int free(SpaceshipEntity ship) {
		int n = 0;
		MinecraftServer server = ship.getServer();
		ShipInteriors.Interior in = server == null ? null : interior(server, ship);
		ServerLevel level = in == null ? null : server.getLevel(ShipInteriors.LEVEL);
		if (level != null) {
			BlockPos o = in.origin();
			for (int[] c : in.plan().cargo()) {
				BlockPos p = new BlockPos(
						o.getX() + c[0], o.getY() + c[1], o.getZ() + c[2]);
				if (!level.isLoaded(p)) continue; // containers in unloaded chunks don't count
				if (level.getBlockEntity(p) instanceof Container box) n += empty(box);
			}
		}
		Container hold = ship.hold();
		return hold == null ? n : n + empty(hold);
	}

	private static int empty(Container c) {
		int n = 0;
		for (int i = 0; i < c.getContainerSize(); i++) { if (c.getItem(i).isEmpty()) n++; }
		return n;
	}

	private static ShipInteriors.Interior interior(MinecraftServer server, SpaceshipEntity ship) {
		if (server == null || !ship.tier().interior()) return null;
		UUID owner = InteriorTransfer.owner(ship);
		ShipInteriors.Interior in = owner == null ? null : ShipInteriors.get(server).find(owner, ship.tier().level());
		// A negative builtVersion marks an interior that has not been built yet.
		return in == null || in.builtVersion < 0 ? null : in;
	}

	private ShipCargo() {}
}
