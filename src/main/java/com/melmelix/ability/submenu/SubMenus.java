package com.melmelix.ability.submenu;

import com.melmelix.ability.Abilities;
import com.melmelix.ability.HeldAbilities;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.network.SubMenuActionPayload;
import com.melmelix.network.SubMenuOptionsPayload;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server hub for abilities with a submenu. Each registered ability supplies a
 * {@link SubMenuHandler} (options + side-effect hooks); the hub syncs option
 * lists and routes open/select/remove/hover/close actions.
 */
public final class SubMenus {

    /**
     * Op codes as carried in SubMenuActionPayload; any other value falls through to the default
     * branch and does nothing.
     */
    public static final int OPEN = 0, SELECT = 1, REMOVE = 2, CLOSE = 3, HOVER = 4;

    private static final EnumMap<GemAbility, SubMenuHandler> HANDLERS = new EnumMap<>(GemAbility.class);

    private SubMenus() {}

    /** Register a submenu-capable ability. */
    public static void register(GemAbility ability, SubMenuHandler handler) {
        // One handler per ability; registering the same ability again replaces the earlier
        // handler.
        HANDLERS.put(ability, handler);
    }

    /** Send a player the current option list for the ability (empty if it has no handler). */
    public static void sync(ServerPlayer player, GemAbility ability) {
        SubMenuHandler h = HANDLERS.get(ability);
        // The list is copied so the payload holds a fixed snapshot even if the handler keeps
        // mutating its own list.
        List<SubMenuOption> opts = h == null ? List.of() : List.copyOf(h.options(player));
        PacketDistributor.sendToPlayer(player, new SubMenuOptionsPayload(ability.ordinal(), opts));
    }

    /** Server handler for an incoming submenu action. */
    public static void handle(ServerPlayer player, SubMenuActionPayload msg) {
        // Handlers are registered during bootstrap, so this must run before the lookup or a first
        // action could find no handler.
        Abilities.bootstrap();
        GemAbility ability = GemAbility.byOrdinal(msg.ability());
        // An ordinal from the client may be out of range or name an ability without a submenu;
        // both are dropped.
        if (ability == null || !ability.hasSubMenu()) return;
        SubMenuHandler h = HANDLERS.get(ability);
        // A client that no longer holds the ability still gets an empty list on open, so its
        // screen has something to show.
        if (h == null || !HeldAbilities.grants(player, ability)) {
            // No handler or not held: answer an open with an empty list, ignore the rest.
            if (msg.op() == OPEN) {
                PacketDistributor.sendToPlayer(player, new SubMenuOptionsPayload(ability.ordinal(), List.of()));
            }
            return;
        }
        switch (msg.op()) {
            case OPEN -> { h.opened(player); sync(player, ability); }
            case CLOSE -> h.closed(player);
            case SELECT, REMOVE, HOVER -> {
                List<SubMenuOption> opts = h.options(player);
                int i = msg.index();
                // The index must be in range and the option at it must still carry the client's
                // key; otherwise the client's list is out of date and gets the current one instead
                // of acting on the wrong entry.
                if (i < 0 || i >= opts.size() || !opts.get(i).key().equals(msg.key())) {
                    sync(player, ability); // stale index: resend the current list
                    return;
                }
                SubMenuOption opt = opts.get(i);
                // Select and remove can change the options, so both resync afterwards; hover sends
                // nothing.
                if (msg.op() == SELECT) { h.select(player, i, opt); sync(player, ability); }
                else if (msg.op() == REMOVE) { h.remove(player, i, opt); sync(player, ability); }
                else h.hover(player, i, opt);
            }
            default -> {}
        }
    }
}
