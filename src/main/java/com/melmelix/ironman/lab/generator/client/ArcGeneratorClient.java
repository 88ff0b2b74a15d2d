/*
 * Hooks the Arc Generator into the client through mod-bus events that fire on the client side
 * only. It attaches the generator and blueprint renderers to their block entity types. It also
 * registers colour handlers that give Red Iron a dye tint: the placed block follows its COLOR
 * property and the item is always red.
 */
package com.melmelix.ironman.lab.generator.client;

import com.melmelix.ironman.lab.generator.ArcGenerators;
import com.melmelix.ironman.lab.generator.RedIronBlock;

import net.minecraft.world.item.DyeColor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;

/** Client-only wiring for the Arc Generator: renderer registration and the Red Iron block tint. */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ArcGeneratorClient {
    private ArcGeneratorClient() {
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ArcGenerators.GENERATOR_BE.get(), ArcGeneratorRenderer::new);
        event.registerBlockEntityRenderer(ArcGenerators.BLUEPRINT_BE.get(), ArcBlueprintRenderer::new);
    }

    /** DyeColor -> opaque ARGB tint (alpha forced to 0xFF). */
    public static int tint(DyeColor color) {
        // The & binds before the |, so the dye's RGB is masked first and then the alpha is set;
        // for example 0x123456 becomes 0xFF123456.
        return 0xFF000000 | color.getTextureDiffuseColor() & 0xFFFFFF;
    }

    @SubscribeEvent
    public static void blockColors(RegisterColorHandlersEvent.Block event) {
        // Tint index 0 on a state with COLOR gets the dye colour; anything else returns -1, which
        // ArcBlueprintRenderer's ghost drawing treats as no tint.
        event.register((state, level, pos, tintIndex) -> tintIndex == 0 && state.hasProperty(RedIronBlock.COLOR)
                        ? tint(state.getValue(RedIronBlock.COLOR)) : -1,
                ArcGenerators.RED_IRON_BLOCK.get());
    }

    @SubscribeEvent
    public static void itemColors(RegisterColorHandlersEvent.Item event) {
        // An item stack carries no block state, so the inventory form always shows the red tint.
        event.register((stack, tintIndex) -> tintIndex == 0 ? tint(DyeColor.RED) : -1,
                ArcGenerators.RED_IRON_BLOCK_ITEM.get());
    }
}
