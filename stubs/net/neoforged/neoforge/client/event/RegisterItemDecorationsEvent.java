// Stand-in for the host's RegisterItemDecorationsEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.client.IItemDecorator;

public class RegisterItemDecorationsEvent extends Event {
    private final Map<Item, List<IItemDecorator>> decorators = new LinkedHashMap<>();

    public RegisterItemDecorationsEvent() {
    }

    public void register(ItemLike item, IItemDecorator decorator) {
        decorators.computeIfAbsent(item.asItem(), k -> new ArrayList<>()).add(decorator);
    }

    public Map<Item, List<IItemDecorator>> getDecorators() {
        return decorators;
    }
}
