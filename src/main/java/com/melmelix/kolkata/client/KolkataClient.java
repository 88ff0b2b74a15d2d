package com.melmelix.kolkata.client;

import com.melmelix.MelmeLixMod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;

/** Kolkata's client-only wiring: the sky, the keypad screen and the dossier book. */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class KolkataClient {
    private KolkataClient() {}

    @SubscribeEvent
    public static void skies(RegisterDimensionSpecialEffectsEvent event) {
        // Sky effects are keyed by the dimension's effects id, which must match the one the
        // dimension data names.
        event.register(MelmeLixMod.id("kolkata"), new KolkataSky());
    }

    /** Opens a keypad screen, or closes an open one. */
    public static void keypad(boolean open, boolean prints) {
        Minecraft mc = Minecraft.getInstance();
        if (open) {
            // Opening always replaces the current screen, so a keypad already open is discarded,
            // and its removed() sends the leave action if access was not granted.
            mc.setScreen(new KeypadScreen(prints));
        } else if (mc.screen instanceof KeypadScreen) {
            // Closing only acts when a keypad is on screen, so a stray close message cannot
            // dismiss an unrelated screen.
            mc.setScreen(null);
        }
    }

    /** Passes the server's verdict to the open keypad, if any. */
    public static void keypadResult(boolean ok, int inPlace) {
        Minecraft mc = Minecraft.getInstance();
        // A verdict that arrives after the keypad has closed is dropped.
        if (mc.screen instanceof KeypadScreen k) {
            k.result(ok, inPlace);
        }
    }

    /** Opens the four-page dossier as a read-only book. */
    public static void dossier() {
        List<Component> pages = new ArrayList<>();
        // Page keys run from .1 to .4; a page added to the language file needs this bound raised
        // as well.
        for (int i = 1; i <= 4; i++) {
            pages.add(Component.translatable("book.melmelix.gamma_dossier." + i));
        }
        Minecraft.getInstance().setScreen(new BookViewScreen(new BookViewScreen.BookAccess(pages)));
    }
}
