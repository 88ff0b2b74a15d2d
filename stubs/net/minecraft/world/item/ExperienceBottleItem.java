// Stand-in for the host's ExperienceBottleItem: only the members this mod calls.
package net.minecraft.world.item;

public class ExperienceBottleItem extends Item {
    public ExperienceBottleItem(Item.Properties properties) {
        super(properties);
    }
}
