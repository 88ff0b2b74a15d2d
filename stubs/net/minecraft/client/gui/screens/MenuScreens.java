// Stand-in for the host's MenuScreens: the host's own menus' screens and the members the host's own flow needs (the mod registers through RegisterMenuScreensEvent).
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.BrewingStandScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.CraftingScreen;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.BrewingStandMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent.ScreenConstructor;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;

/** The screen of each menu type: the host's own, and those the client's registration gave. */
public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    static {
        // The host's own menus' screens: the chests', the brewing stand's and the crafting table's.
        for (MenuType<ChestMenu> chest : List.of(MenuType.GENERIC_9x1, MenuType.GENERIC_9x2, MenuType.GENERIC_9x3,
                MenuType.GENERIC_9x4, MenuType.GENERIC_9x5, MenuType.GENERIC_9x6)) {
            register(chest, (ScreenConstructor<ChestMenu, ContainerScreen>) ContainerScreen::new);
        }
        register(MenuType.BREWING_STAND, (ScreenConstructor<BrewingStandMenu, BrewingStandScreen>) BrewingStandScreen::new);
        register(MenuType.CRAFTING, (ScreenConstructor<CraftingMenu, CraftingScreen>) CraftingScreen::new);
    }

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
