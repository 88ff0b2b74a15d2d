// Stand-in for the host's PickaxeItem: only the members this mod calls.
package net.minecraft.world.item;

public class PickaxeItem extends DiggerItem {
    public PickaxeItem(Tier tier, Item.Properties properties) {
        super(tier, properties);
    }
}
