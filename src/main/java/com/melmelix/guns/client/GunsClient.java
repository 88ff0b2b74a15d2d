/*
 * Client-only wiring for the guns: one handler makes two rifles use a fixed arm pose, and the
 * setup handler gives GunItem a clock that reads the client world's game time.
 */
package com.melmelix.guns.client;

import com.melmelix.guns.GunItem;
import com.melmelix.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * Registered on the mod event bus for the client dist only, so neither handler runs on a dedicated
 * server.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GunsClient {

    private GunsClient() { }

    /** The rifles are held in the crossbow pose. */
    @SubscribeEvent
    public static void clientExtensions(RegisterClientExtensionsEvent event) {
        // One extension instance serves both items, and its pose ignores the entity, hand and
        // stack.
        event.registerItem(new IClientItemExtensions() {
            @Override
            public HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack stack) {
                return HumanoidModel.ArmPose.CROSSBOW_HOLD;
            }
        }, new Item[]{ModItems.INSURGENT_RIFLE.get(), ModItems.HYDRA_RIFLE.get()});
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        GunItem.clientClock = () -> {
            Minecraft mc = Minecraft.getInstance();
            // With no client level loaded, the clock returns Long.MIN_VALUE instead of a game
            // time.
            return mc.level != null ? mc.level.getGameTime() : Long.MIN_VALUE;
        };
    }
}
