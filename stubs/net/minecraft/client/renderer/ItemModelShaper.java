// Stand-in for the host's ItemModelShaper: only the members this mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemStack;

public class ItemModelShaper {
    public BakedModel getItemModel(ItemStack stack) {
        return Minecraft.getInstance().getModelManager().getMissingModel();
    }
}
