package com.melmelix.world;

import com.melmelix.container.ContainerEntity;
import com.melmelix.container.ContainerItem;
import com.melmelix.gauntlet.GauntletData;
import com.melmelix.gauntlet.GauntletItem;
import com.melmelix.gauntlet.GemItem;
import com.melmelix.gauntlet.GemType;
import com.melmelix.quest.Milestones;
import com.melmelix.registry.ModComponents;
import com.melmelix.reset.OldUniverse;
import com.melmelix.ronan.CosmiRodItem;
import com.melmelix.storm.MjolnirItem;
import com.melmelix.storm.StormbreakerItem;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Which stacks count as a Relic, and what the artifact registry records for them. */
public final class Relics {
    private Relics() {}

    /** Any Relic: a Gauntlet, a gem, the Cosmi-Rod, Stormbreaker, Mjolnir or a container. */
    public static boolean is(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        Item item = stack.getItem();
        return item instanceof GauntletItem || item instanceof GemItem
                || item instanceof CosmiRodItem || item instanceof StormbreakerItem
                || item instanceof MjolnirItem || item instanceof ContainerItem;
    }

    /** Does this relic hold {@link GemType#SPACE}? True for a Space gem, a container of the Space kind,
     *  or anything with gem slots that has the Space gem socketed. */
    public static boolean carriesSpace(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        if (stack.getItem() instanceof GemItem gem) return gem.type() == GemType.SPACE;
        if (stack.getItem() instanceof ContainerItem c) return c.kind().gem() == GemType.SPACE;
        // Items with gem slots, such as a Gauntlet, fall through to here; checking the component
        // first keeps GauntletData.hasGem off stacks that have no slots.
        return stack.has(ModComponents.GEM_SLOTS.get()) && GauntletData.hasGem(stack, GemType.SPACE);
    }

    /** The registry keys this relic stands for: a gem's stone unless it is from the old universe, each
     *  stone socketed in a Gauntlet, the Cosmi-Rod's stone, Mjolnir when it is not plain and came from
     *  the crater, and a container's own key. */
    public static void keys(ItemStack stack, Consumer<String> out) {
        if (stack == null || stack.isEmpty()) return;
        Item item = stack.getItem();
        // The branches are exclusive, so a stack adds keys only for its own item kind; an empty or
        // null stack, or a non-relic, adds nothing.
        if (item instanceof GemItem gem) {
            // A gem from the old universe adds no key at all, so the registry never records it
            // under its stone.
            if (!OldUniverse.is(stack)) out.accept(StoneTracker.key(gem.type()));
        } else if (item instanceof GauntletItem) {
            // Each socketed stone adds its own key, so one Gauntlet can produce several keys, or
            // none when it is empty.
            for (var type : GemType.values()) {
                if (OldUniverse.socketed(stack, type)) out.accept(StoneTracker.key(type));
            }
        } else if (item instanceof CosmiRodItem) {
            var type = OldUniverse.rodStone(stack);
            // A rod with no stone adds no key.
            if (type != null) out.accept(StoneTracker.key(type));
        } else if (item instanceof MjolnirItem) {
            // Both conditions must hold: a plain Mjolnir, or one that did not come from the
            // crater, is not recorded under "mjolnir".
            if (!MjolnirItem.plain(stack) && MjolnirItem.fromCrater(stack)) out.accept("mjolnir");
        } else if (item instanceof ContainerItem c) {
            out.accept(ContainerEntity.key(c.kind()));
        }
    }

    /** Record a Relic entering {@code player}'s possession under every key it carries, report the
     *  carry milestones, and refresh any storm bond it holds at the player's position. */
    public static void pocketed(ServerPlayer player, ItemStack stack) {
        String name = player.getGameProfile().getName();
        ArtifactRegistry registry = ArtifactRegistry.get(player.serverLevel());
        // A relic that carries no key leaves the registry untouched, but the milestones and bond
        // refresh below still run.
        keys(stack, key -> registry.pocketed(key, name));
        // Carry milestones for the Gauntlet, gems and containers.
        if (stack.getItem() instanceof GauntletItem) Milestones.gauntletCarried(player, stack);
        else if (stack.getItem() instanceof GemItem || stack.getItem() instanceof ContainerItem) Milestones.carried(player, stack);
        // A bonded relic is marked as seen with this player, where the player stands.
        com.melmelix.storm.StormBond bond = com.melmelix.storm.StormLoyalty.bondOf(stack);
        // Only a stack that holds a bond is marked as seen; the bond is recorded with this
        // player's dimension, block position and UUID.
        if (bond != null) {
            com.melmelix.storm.StormBondData.get(player.server).seen(bond,
                    player.level().dimension(), player.blockPosition(),
                    com.melmelix.storm.StormBondData.Kind.PLAYER, player.getUUID());
        }
    }

    /** Is the storm bond this relic holds stale? A relic with no bond never is. */
    public static boolean stale(net.minecraft.server.MinecraftServer server, ItemStack stack) {
        com.melmelix.storm.StormBond bond = com.melmelix.storm.StormLoyalty.bondOf(stack);
        // The null check comes first, so the bond data is only consulted for a stack that holds a
        // bond.
        return bond != null && com.melmelix.storm.StormBondData.get(server).isStale(bond);
    }

    /** Record a Relic coming to rest at a set position in {@code level}. */
    public static void lying(ServerLevel level, ItemStack stack, BlockPos pos) {
        ArtifactRegistry registry = ArtifactRegistry.get(level);
        // The position is recorded under every key the relic carries, in the level's own
        // dimension.
        keys(stack, key -> registry.lying(key, level.dimension(), pos));
    }
}
