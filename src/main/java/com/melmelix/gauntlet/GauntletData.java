package com.melmelix.gauntlet;

import com.melmelix.mastery.Mastery;
import com.melmelix.registry.ModComponents;
import com.melmelix.ronan.CosmiRodItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

/**
 * The gauntlet's GEM_SLOTS component (a six-slot ItemContainerContents) and the
 * abilities the contained gems grant through it.
 */
public final class GauntletData {

    private GauntletData() {}

    /**
     * One available ability with its gem type (null for assembled abilities),
     * icon and color.
     */
    public record Entry(GemType type, GemAbility ability, ItemStack icon, int color) {}

    /** Color of the assembled gauntlet's abilities. */
    public static final int GAUNTLET_COLOR = 0xC48CFF;

    /** A fixed six-slot view of the gauntlet's gems, in GemType order. */
    public static NonNullList<ItemStack> getGems(ItemStack gauntlet) {
        // Returns the shared creative list, so callers must not modify what this returns.
        if (gauntlet.getItem() instanceof CreativeGauntletItem) {
            // The creative gauntlet always shows every gem.
            return CreativeGauntletItem.allGems();
        }
        NonNullList<ItemStack> list = NonNullList.withSize(GemType.COUNT, ItemStack.EMPTY);
        // A gauntlet without the component reads as six empty sockets.
        ItemContainerContents contents = gauntlet.getOrDefault(
                ModComponents.GEM_SLOTS.get(), ItemContainerContents.EMPTY);
        // Stored contents fill the fixed list from slot 0; slots beyond the stored ones stay
        // EMPTY.
        contents.copyInto(list);
        return list;
    }

    public static boolean hasGem(ItemStack gauntlet, GemType type) {
        // The creative gauntlet reports every gem as seated through gemAt.
        ItemStack gem = gemAt(gauntlet, type.ordinal());
        // A gem counts only if its own type matches the socket, so a gem in the wrong socket is
        // not seated.
        return gem.getItem() instanceof GemItem gemItem && gemItem.type() == type;
    }

    /** The gem in one socket, without building the full list. */
    private static ItemStack gemAt(ItemStack gauntlet, int slot) {
        if (gauntlet.getItem() instanceof CreativeGauntletItem) {
            return CreativeGauntletItem.allGems().get(slot);
        }
        ItemContainerContents contents = gauntlet.getOrDefault(
                ModComponents.GEM_SLOTS.get(), ItemContainerContents.EMPTY);
        // Stored contents may have fewer than six slots; missing ones read as EMPTY.
        return slot < contents.getSlots() ? contents.getStackInSlot(slot) : ItemStack.EMPTY;
    }

    /** Abilities granted only by the fully assembled gauntlet. */
    public static final List<GemAbility> GAUNTLET_ABILITIES = List.of(
            GemAbility.SNAP,
            GemAbility.REVERSE_SNAP,
            GemAbility.DESTROY_STONES,
            GemAbility.RESET_UNIVERSE,
            GemAbility.THANOSCOPTER);

    /** True if the gauntlet's BURNED flag is set. */
    public static boolean isBurned(ItemStack gauntlet) {
        // An absent flag reads as false.
        return Boolean.TRUE.equals(gauntlet.get(ModComponents.BURNED.get()));
    }

    /** True if the gauntlet's BOUND flag is set. */
    public static boolean isBound(ItemStack gauntlet) {
        return Boolean.TRUE.equals(gauntlet.get(ModComponents.BOUND.get()));
    }

    public static boolean hasAllSix(ItemStack gauntlet) {
        for (GemType type : GemType.values()) {
            if (!hasGem(gauntlet, type)) return false;
        }
        return true;
    }

    /** Same as below without a player; locked abilities are simply absent. */
    public static List<Entry> abilitiesOf(ItemStack gauntlet, GemType type) {
        // Mastery.unlocked is called with a null player in this case.
        return abilitiesOf(gauntlet, type, null);
    }

    /**
     * The unlocked abilities of one seated gem whose required gem is present;
     * empty if that gem isn't seated.
     */
    public static List<Entry> abilitiesOf(ItemStack gauntlet, GemType type,
                                          Player player) {
        var result = new ArrayList<Entry>();
        ItemStack gem = gemAt(gauntlet, type.ordinal());
        // An empty socket, or a socket holding a gem of another type, grants nothing.
        if (!(gem.getItem() instanceof GemItem gemItem) || gemItem.type() != type) {
            return result;
        }
        for (GemAbility ability : type.abilities()) {
            if (!Mastery.unlocked(player, gauntlet, type, ability)) continue;
            // An ability that requires another gem is listed only if that gem is seated too.
            if (ability.requires() != null && !hasGem(gauntlet, ability.requires())) continue;
            // The icon is the seated gem stack itself.
            result.add(new Entry(type, ability, gem, type.shownColor()));
        }
        return result;
    }

    /** The assembled abilities the whole gauntlet grants. */
    public static List<Entry> gauntletAbilities(ItemStack gauntlet) {
        var result = new ArrayList<Entry>();
        if (hasAllSix(gauntlet)) {
            for (GemAbility ability : GAUNTLET_ABILITIES) {
                // The icon is the gauntlet stack, and the type is null because no single gem
                // grants these.
                result.add(new Entry(null, ability, gauntlet, GAUNTLET_COLOR));
            }
        }
        return result;
    }

    public static List<Entry> abilities(ItemStack gauntlet) {
        // Assembled abilities come first, then per-gem abilities.
        var result = new ArrayList<>(gauntletAbilities(gauntlet));
        // Fixed GemType.BAR_ORDER, so the order doesn't depend on which stones
        // are seated.
        for (GemType type : GemType.BAR_ORDER) {
            result.addAll(abilitiesOf(gauntlet, type));
        }
        return result;
    }

    /**
     * Tint of one socket, in GemType order: light when its gem is seated, dark
     * when empty; untinted for any other tint index.
     */
    public static int socketColor(ItemStack gauntlet, int tintIndex) {
        // Indices outside 0 to 5 give opaque white, meaning no tint.
        if (tintIndex < 0 || tintIndex >= GemType.COUNT) return 0xFFFFFFFF;
        GemType type = GemType.values()[tintIndex];
        // Passes a mask with only this socket's bit set, or 0, to reuse the mask overload.
        return socketColor(tintIndex, hasGem(gauntlet, type) ? 1 << tintIndex : 0);
    }

    /** Same tint for a known gem bitmask — no stack access, no component reads. */
    public static int socketColor(int tintIndex, int gemMask) {
        if (tintIndex < 0 || tintIndex >= GemType.COUNT) return 0xFFFFFFFF;
        // Example: tintIndex 2 with mask 0b000100 gives the light color; with mask 0 it gives the
        // dark color.
        return (gemMask & (1 << tintIndex)) != 0 ? 0xFFD8D8D8 : 0xFF3A2E12;
    }

    /**
     * The gauntlet in either hand; otherwise a held item that
     * {@link CosmiRodItem#stone} recognises; otherwise EMPTY.
     */
    public static ItemStack heldGauntlet(Player player) {
        // The main hand is checked before the offhand, and a gauntlet in either hand wins over a
        // rod.
        if (player.getMainHandItem().getItem() instanceof GauntletItem) return player.getMainHandItem();
        if (player.getOffhandItem().getItem() instanceof GauntletItem) return player.getOffhandItem();
        if (CosmiRodItem.stone(player.getMainHandItem()) != null) return player.getMainHandItem();
        if (CosmiRodItem.stone(player.getOffhandItem()) != null) return player.getOffhandItem();
        return ItemStack.EMPTY;
    }
}
