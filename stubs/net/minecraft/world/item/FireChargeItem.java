// Stand-in for the host's FireChargeItem: only the members this mod calls.
package net.minecraft.world.item;

public class FireChargeItem extends Item {
    public FireChargeItem(Item.Properties properties) {
        super(properties);
    }
}
