/*
 * Declares the menu types for the gauntlet, Cosmi-Rod and pocket screens in a deferred menu
 * register under the melmelix namespace, with holders that resolve once menus are registered.
 */
package com.melmelix.registry;

import com.melmelix.ability.stone.space.PocketMenu;
import com.melmelix.gauntlet.GauntletMenu;
import com.melmelix.ronan.CosmiRodMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModMenus {
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "melmelix");

    /**
     * IMenuTypeExtension.create takes a constructor that also receives a RegistryFriendlyByteBuf,
     * which lets the server send extra data to the client when the menu opens. All three menu
     * classes here therefore need a matching constructor.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<GauntletMenu>> GAUNTLET =
            MENUS.register("gauntlet", () -> IMenuTypeExtension.create(GauntletMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<CosmiRodMenu>> COSMI_ROD =
            MENUS.register("cosmi_rod", () -> IMenuTypeExtension.create(CosmiRodMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<PocketMenu>> POCKET =
            MENUS.register("pocket", () -> IMenuTypeExtension.create(PocketMenu::new));

    private ModMenus() {}
}
