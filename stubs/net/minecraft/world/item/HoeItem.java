// Stand-in for the host's HoeItem: only the members this mod calls.
package net.minecraft.world.item;

public class HoeItem extends DiggerItem {
    public HoeItem(Tier tier, Item.Properties properties) {
        super(tier, properties);
    }
}
