// Stand-in for the host's MobBucketItem: only the members this mod calls.
package net.minecraft.world.item;

public class MobBucketItem extends BucketItem {
    public MobBucketItem(Item.Properties properties) {
        super(properties);
    }
}
