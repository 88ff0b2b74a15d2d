// Stand-in for the host's IMenuTypeExtension: only the members this mod calls.
package net.neoforged.neoforge.common.extensions;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.network.IContainerFactory;

/** A menu type whose client side is built with the extra data the server wrote when opening it. */
public interface IMenuTypeExtension<T> {
    T create(int windowId, Inventory playerInv, RegistryFriendlyByteBuf extraData);

    static <T extends AbstractContainerMenu> MenuType<T> create(IContainerFactory<T> factory) {
        return new WithData<>(factory);
    }

    final class WithData<T extends AbstractContainerMenu> extends MenuType<T> implements IMenuTypeExtension<T> {
        private final IContainerFactory<T> factory;

        WithData(IContainerFactory<T> factory) {
            super(factory);
            this.factory = factory;
        }

        @Override
        public T create(int windowId, Inventory playerInv, RegistryFriendlyByteBuf extraData) {
            return factory.create(windowId, playerInv, extraData);
        }
    }
}
