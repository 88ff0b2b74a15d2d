// Stand-in for the host's SpawnEggItem: only the members this mod calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;

public class SpawnEggItem extends Item {
    private static final Map<EntityType<?>, SpawnEggItem> BY_ID = new HashMap<>();

    private final EntityType<?> type;

    public SpawnEggItem(EntityType<?> type, Item.Properties properties) {
        super(properties);
        this.type = type;
        if (type != null) {
            BY_ID.put(type, this);
        }
    }

    public static SpawnEggItem byId(EntityType<?> type) {
        return BY_ID.get(type);
    }
}
