// Stand-in for the host's EnderpearlItem: only the members this mod calls.
package net.minecraft.world.item;

public class EnderpearlItem extends Item {
    public EnderpearlItem(Item.Properties properties) {
        super(properties);
    }
}
