// Stand-in for the host's MilkBucketItem: only the members this mod calls.
package net.minecraft.world.item;

public class MilkBucketItem extends Item {
    public MilkBucketItem(Item.Properties properties) {
        super(properties);
    }
}
