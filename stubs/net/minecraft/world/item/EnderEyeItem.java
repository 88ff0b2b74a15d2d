// Stand-in for the host's EnderEyeItem: only the members this mod calls.
package net.minecraft.world.item;

public class EnderEyeItem extends Item {
    public EnderEyeItem(Item.Properties properties) {
        super(properties);
    }
}
