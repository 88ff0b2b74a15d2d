// Stand-in for the host's BuildCreativeModeTabContentsEvent: only the members this mod calls.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

/** Fired once per creative tab; the entries of the tab (parent) and of the search tab are collected here. */
public class BuildCreativeModeTabContentsEvent extends Event implements CreativeModeTab.Output {
    private final ResourceKey<CreativeModeTab> tabKey;
    private final List<ItemStack> parentEntries = new ArrayList<>();
    private final List<ItemStack> searchEntries = new ArrayList<>();

    public BuildCreativeModeTabContentsEvent(ResourceKey<CreativeModeTab> tabKey) {
        this.tabKey = tabKey;
    }

    public ResourceKey<CreativeModeTab> getTabKey() {
        return tabKey;
    }

    public List<ItemStack> getParentEntries() {
        return parentEntries;
    }

    public List<ItemStack> getSearchEntries() {
        return searchEntries;
    }

    @Override
    public void accept(ItemStack stack, CreativeModeTab.TabVisibility visibility) {
        // This stub adds a stack that is already in a list a second time. The host's event keeps
        // each stack, compared by item and components, only once.
        if (visibility != CreativeModeTab.TabVisibility.SEARCH_TAB_ONLY) parentEntries.add(stack);
        if (visibility != CreativeModeTab.TabVisibility.PARENT_TAB_ONLY) searchEntries.add(stack);
    }

    public void remove(ItemStack stack, CreativeModeTab.TabVisibility visibility) {
        if (visibility != CreativeModeTab.TabVisibility.SEARCH_TAB_ONLY) {
            parentEntries.removeIf(s -> ItemStack.isSameItemSameComponents(s, stack));
        }
        if (visibility != CreativeModeTab.TabVisibility.PARENT_TAB_ONLY) {
            searchEntries.removeIf(s -> ItemStack.isSameItemSameComponents(s, stack));
        }
    }
}
