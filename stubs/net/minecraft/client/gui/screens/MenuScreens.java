// Stand-in for the host's MenuScreens: only the members the host's own flow needs (the mod registers through RegisterMenuScreensEvent).
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent.ScreenConstructor;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;

/** The screen of each menu type, as the client's registration gave them. */
public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    public static void register(MenuType<?> type, ScreenConstructor<?, ?> factory) {
        SCREENS.put(type, factory);
    }

    /**
     * The client's side of a menu the server opened: for a type with a registered screen, the client's own menu
     * of that type (built from the server's extra data for a type that reads it) becomes its player's open menu,
     * shown in that screen.
     */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> void create(MenuType<T> type, Minecraft mc, int id, Component title,
            RegistryFriendlyByteBuf data) {
        ScreenConstructor<T, ?> screen = (ScreenConstructor<T, ?>) SCREENS.get(type);
        if (screen == null || mc.player == null) return;
        T menu = type instanceof IMenuTypeExtension<?> ext ? (T) ext.create(id, mc.player.getInventory(), data)
                : type.create(id, mc.player.getInventory());
        mc.player.containerMenu = menu;
        mc.setScreen(screen.create(menu, mc.player.getInventory(), title));
    }
}
