package com.melmelix.ability.submenu;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side callbacks for an ability's submenu. Register it with
 * {@link SubMenus#register}.
 */
public interface SubMenuHandler {

    /** Current option list; indices sent by the client refer to this order. */
    List<SubMenuOption> options(ServerPlayer player);

    /** Called when the client selects the option at {@code index}. */
    default void select(ServerPlayer player, int index, SubMenuOption option) {}

    /** Called when the client removes the option at {@code index}. */
    default void remove(ServerPlayer player, int index, SubMenuOption option) {}

    /** Called when the client hovers the option at {@code index}. Default: no-op. */
    default void hover(ServerPlayer player, int index, SubMenuOption option) {}

    /** Called when the submenu screen opens. Default: no-op. */
    default void opened(ServerPlayer player) {}

    /** Called when the submenu screen closes. Default: no-op. */
    default void closed(ServerPlayer player) {}
}
