// Stand-in for the host's ItemTransforms: only the members this mod calls.
package net.minecraft.client.renderer.block.model;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.item.ItemDisplayContext;

public class ItemTransforms {
    public static final ItemTransforms NO_TRANSFORMS = new ItemTransforms();

    private final Map<ItemDisplayContext, ItemTransform> transforms = new EnumMap<>(ItemDisplayContext.class);

    public ItemTransform getTransform(ItemDisplayContext context) {
        return transforms.getOrDefault(context, ItemTransform.NO_TRANSFORM);
    }
}
