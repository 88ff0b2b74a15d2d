// Stand-in for the host's RegisterClientExtensionsEvent: only the members this mod calls.
package net.neoforged.neoforge.client.extensions.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;

/** Ties client extensions to items; IClientItemExtensions.of looks them up. */
public class RegisterClientExtensionsEvent extends Event {
    private static final Map<Item, IClientItemExtensions> ITEMS = new ConcurrentHashMap<>();

    public RegisterClientExtensionsEvent() {
    }

    public void registerItem(IClientItemExtensions extensions, Item... items) {
        for (Item item : items) {
            if (ITEMS.putIfAbsent(item, extensions) != null && ITEMS.get(item) != extensions) {
                throw new IllegalStateException("Duplicate client item extensions for " + item);
            }
        }
    }

    static IClientItemExtensions extensionsOf(Item item) {
        return item == null ? IClientItemExtensions.DEFAULT : ITEMS.getOrDefault(item, IClientItemExtensions.DEFAULT);
    }

    /** Every item with client extensions (for the launcher's report). */
    public static Map<Item, IClientItemExtensions> registered() {
        return Map.copyOf(ITEMS);
    }
}
