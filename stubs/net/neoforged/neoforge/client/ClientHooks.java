// Stand-in for the host's ClientHooks: only the members this mod calls.
package net.neoforged.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.common.NeoForge;

public final class ClientHooks {
    private ClientHooks() {
    }

    /** Posts RenderArmEvent; true when a listener drew the arm itself (cancelled the event). */
    public static boolean renderSpecificFirstPersonArm(PoseStack poseStack, MultiBufferSource multiBufferSource,
            int packedLight, AbstractClientPlayer player, HumanoidArm arm) {
        return NeoForge.EVENT_BUS.post(new RenderArmEvent(poseStack, multiBufferSource, packedLight, player, arm))
                .isCanceled();
    }

    public static Model getArmorModel(LivingEntity entity, ItemStack itemStack, EquipmentSlot slot,
            HumanoidModel<?> original) {
        return IClientItemExtensions.of(itemStack).getGenericArmorModel(entity, itemStack, slot, original);
    }

    /** The item's own texture for this layer if its client extensions give one, else the layer's. */
    public static ResourceLocation getArmorTexture(Entity entity, ItemStack armor, ArmorMaterial.Layer layer,
            boolean innerModel, EquipmentSlot slot) {
        ResourceLocation own = IClientItemExtensions.of(armor).getArmorTexture(armor, slot, layer, innerModel);
        if (own != null) return own;
        ResourceLocation asset = layer.assetName();
        // The fallback path here leaves out the layer's suffix, which vanilla's
        // ArmorMaterial.Layer.texture adds after _layer_1 or _layer_2; the entity argument is not
        // used in this stub.
        return ResourceLocation.fromNamespaceAndPath(asset.getNamespace(),
                "textures/models/armor/" + asset.getPath() + (innerModel ? "_layer_2" : "_layer_1") + ".png");
    }
}
