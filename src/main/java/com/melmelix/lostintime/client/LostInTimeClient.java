package com.melmelix.lostintime.client;

import com.melmelix.lostintime.LostInTimeRegistry;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Client glue: the story-prop renderer, and opening the address note. */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class LostInTimeClient {
    private LostInTimeClient() {}

    @SubscribeEvent
    public static void renderers(final EntityRenderersEvent.RegisterRenderers event) {
        // Story props are drawn by StoryPropRenderer.
        event.registerEntityRenderer(LostInTimeRegistry.STORY_PROP.get(), StoryPropRenderer::new);
    }

    /** Opens the address note in a book view screen, using its translated page text. */
    public static void openNote() {
        final Minecraft mc = Minecraft.getInstance();
        // The note has a single page, taken from a translation key so its text follows the
        // client's language.
        mc.setScreen(new BookViewScreen(new BookViewScreen.BookAccess(List.of(
                Component.translatable("book.melmelix.address_note.1")))));
    }
}
