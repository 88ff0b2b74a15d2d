// Stand-in for the host's FlintAndSteelItem: only the members this mod calls.
package net.minecraft.world.item;

public class FlintAndSteelItem extends Item {
    public FlintAndSteelItem(Item.Properties properties) {
        super(properties);
    }
}
