// Stand-in for the host's SolidBucketItem: only the members this mod calls.
package net.minecraft.world.item;

public class SolidBucketItem extends BucketItem {
    public SolidBucketItem(Item.Properties properties) {
        super(properties);
    }
}
