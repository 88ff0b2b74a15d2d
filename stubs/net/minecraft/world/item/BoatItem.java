// Stand-in for the host's BoatItem: only the members this mod calls.
package net.minecraft.world.item;

public class BoatItem extends Item {
    public BoatItem(Item.Properties properties) {
        super(properties);
    }
}
