package com.melmelix.mastery;

import com.melmelix.gauntlet.CreativeGauntletItem;
import com.melmelix.gauntlet.GauntletData;
import com.melmelix.gauntlet.GemItem;
import com.melmelix.gauntlet.GemType;
import com.melmelix.registry.ModComponents;

import java.util.function.Predicate;

import net.minecraft.core.NonNullList;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

/** Reads and writes the XP stamp on a stone, stored as a data component
 *  on the stack itself. */
public final class StoneXp {

    private StoneXp() {}

    /** The gem type of a gem item, or null for anything else. */
    public static GemType typeOf(ItemStack stack) {
        return stack.getItem() instanceof GemItem gem ? gem.type() : null;
    }

    /** Whether the stone carries an XP stamp. */
    public static boolean stamped(ItemStack gem) {
        return gem.has(ModComponents.STONE_XP.get());
    }

    /** The XP an unstamped stone reads as: the type's legacy XP in a legacy
     *  world, else 0. */
    public static int startingXp(GemType type, MinecraftServer server) {
        return server != null && MasteryData.legacy(server)
                ? MasteryTrack.legacyXp(type) : 0;
    }

    public static int get(ItemStack gem, MinecraftServer server) {
        GemType type = typeOf(gem);
        if (type == null) {
            return 0;
        }
        Integer xp = gem.get(ModComponents.STONE_XP.get());
        // A stored value out of range reads clamped. An unstamped stone falls back to the starting
        // XP, which is 0 when server is null.
        return xp != null ? Mth.clamp(xp, 0, MasteryTrack.MAX) : startingXp(type, server);
    }

    /** Stamps a stone with the given XP, clamped to 0..{@link MasteryTrack#MAX}. */
    public static void set(ItemStack gem, int xp) {
        if (typeOf(gem) != null) {
            gem.set(ModComponents.STONE_XP.get(), Mth.clamp(xp, 0, MasteryTrack.MAX));
        }
    }

    /** Passes every gem socketed in a holder to {@code edit}; when any edit
     *  reports a change the holder's slot contents are written back.
     *  Does nothing for an empty stack, the creative gauntlet, or a holder
     *  without gem slots. */
    public static boolean editGems(ItemStack holder, Predicate<ItemStack> edit) {
        if (holder.isEmpty() || CreativeGauntletItem.is(holder)
                || !holder.has(ModComponents.GEM_SLOTS.get())) {
            return false;
        }
        NonNullList<ItemStack> gems = GauntletData.getGems(holder);
        boolean changed = false;
        for (int i = 0; i < gems.size(); i++) {
            ItemStack gem = gems.get(i);
            // Only gem items reach the edit. Stacks are edited in place, so an edit that changes a
            // gem must return true, or the change is never written back.
            if (typeOf(gem) != null && edit.test(gem)) {
                changed = true;
            }
        }
        if (changed) {
            // Writes the whole slot list back, since only the stored component persists.
            holder.set(ModComponents.GEM_SLOTS.get(), ItemContainerContents.fromItems(gems));
        }
        return changed;
    }
}
