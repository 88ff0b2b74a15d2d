package com.melmelix.client;

import com.melmelix.gauntlet.GauntletData;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.suitfx.weapons.client.WeaponsClient;
import com.melmelix.network.UseAbilityPayload;
import com.melmelix.rider.moves.client.RiderMoveClient;
import com.melmelix.storm.MjolnirItem;
import com.melmelix.storm.StormbreakerItem;
import com.melmelix.xgene.optic.client.OpticClient;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Registered only on the physical client, since every handler touches Minecraft input and screens.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class ClientGameEvents {

    /** Hold abilities latched per key slot at press time, so the release pairs with the
     *  ability that was pressed even if the visible window changed meanwhile. */
    private static final java.util.Map<Integer, GemAbility> LATCHED = new java.util.HashMap<>();

    /** the slot whose pacing key is currently held; -1 = none. */
    private static int paceSlot = -1;
    /** a scroll step was sent while paceSlot was held. */
    private static boolean paceScrolled;

    private ClientGameEvents() {
    }

    @SubscribeEvent
    public static void onInteractionKey(InputEvent.InteractionKeyMappingTriggered event) {
        // player may be null before joining a world; each branch below that uses it checks it
        // first or depends on a check that does.
        net.minecraft.client.player.LocalPlayer player = net.minecraft.client.Minecraft.getInstance().player;

        // Never attack yourself: swallow attacks whose target is the local player.
        if (event.isAttack() && player != null
                && net.minecraft.client.Minecraft.getInstance().hitResult instanceof net.minecraft.world.phys.EntityHitResult self
                && self.getEntity() == player) {
            // Setting swing to false along with cancelling avoids an empty swing animation for an
            // attack that did nothing.
            event.setSwingHand(false);
            event.setCanceled(true);
            return;
        }

        // Sneak + left-click with a non-plain Stormbreaker/Mjolnir throws it instead of attacking
        // (unless the throw is on cooldown).
        if (event.isAttack() && player != null && player.isShiftKeyDown()
                && player.getMainHandItem().getItem() instanceof StormbreakerItem
                && !MjolnirItem.plain(player.getMainHandItem())) {
            event.setSwingHand(false);
            event.setCanceled(true);
            // The Mjolnir test comes first, so Mjolnir counts as a StormbreakerItem here and the
            // throw kind is chosen by the more specific type.
            GemAbility thrown = player.getMainHandItem().getItem() instanceof MjolnirItem
                    ? GemAbility.THROW_MJOLNIR : GemAbility.THROW_STORMBREAKER;
            // The cooldown check is only a client-side guard against wasted packets; the attack is
            // swallowed even when on cooldown.
            if (!ClientAbilityState.isOnCooldown(thrown))
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                        new com.melmelix.network.UseAbilityPayload(thrown.ordinal()));
            return;
        }

        // While the telekinesis key is held and a grip is active (flag 128), a left click sends
        // action 3 for the held ability instead of a normal attack.
        GemAbility held = heldScrollAbility(net.minecraft.client.Minecraft.getInstance(), player, GemAbility.TELEKINESIS);
        // heldScrollAbility returns null when player is null, so the has() call is only reached
        // with a player.
        if (event.isAttack() && held != null && ClientFx.has(player, 128)) {
            // Unlike the other swallowed clicks, this one keeps the swing so the grip action shows
            // feedback.
            event.setSwingHand(true);
            event.setCanceled(true);
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                    new com.melmelix.network.AbilityActionPayload(held.ordinal(), 3));
            return;
        }

        // Attacks on a heavy item entity are swallowed without a swing.
        if (event.isAttack()
                && net.minecraft.client.Minecraft.getInstance().hitResult
                        instanceof net.minecraft.world.phys.EntityHitResult hit
                && hit.getEntity() instanceof com.melmelix.item.HeavyItemEntity) {
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.client.player.LocalPlayer player = mc.player;
        // ClientState is ticked even without a player, so its state advances between worlds.
        ClientState.tick(player);
        if (player == null) return;
        // While a duel locks input, drain every mod key without acting on it.
        if (ClientDuels.locked()) {
            // Clicks are consumed so presses made during the lock do not all fire once it lifts.
            for (net.minecraft.client.KeyMapping k : new net.minecraft.client.KeyMapping[]{
                    ModKeys.BAR_PREV, ModKeys.BAR_NEXT,
                    ModKeys.SCROLL_UP, ModKeys.SCROLL_DOWN
            }) while (k.consumeClick()) {
            }
            for (net.minecraft.client.KeyMapping k : ModKeys.ABILITY)
                while (k.consumeClick()) {
                }
            return;
        }
        // bar keys step an open sub-menu; otherwise they cycle the bar when no screen is open
        int bars = GauntletWheel.bars(player).size();
        while (ModKeys.BAR_PREV.consumeClick()) {
            if (SubMenuClient.isOpen()) SubMenuClient.step(-1);
            else if (mc.screen == null) ClientState.cycleBar(-1, bars);
        }
        while (ModKeys.BAR_NEXT.consumeClick()) {
            if (SubMenuClient.isOpen()) SubMenuClient.step(1);
            else if (mc.screen == null) ClientState.cycleBar(1, bars);
        }
        // scroll keys step the visible 5-slot window of the current bar; inert while a screen is open
        java.util.List<GauntletData.Entry> abilities = mc.screen == null
                ? GauntletWheel.list(player, ClientState.bar()) : java.util.List.of();
        boolean active = !abilities.isEmpty();
        while (ModKeys.SCROLL_UP.consumeClick()) if (active) ClientState.scrollBy(-1, abilities);
        while (ModKeys.SCROLL_DOWN.consumeClick()) if (active) ClientState.scrollBy(1, abilities);
        // scroll is read after the scroll keys ran so the window matches this tick's steps.
        int scroll = active ? ClientState.scroll(abilities.size()) : 0;
        for (int i = 0; i < 5; i++) {
            // the ability keys map onto the visible window; a tap fires one-shot abilities only
            GauntletData.Entry entry = null;
            // Slots past the end of a short list take no entry; their keys are still drained
            // below.
            if (active && scroll + i < abilities.size()) entry = abilities.get(scroll + i);
            // pacing abilities: hold + scroll steps, a bare tap activates
            boolean paceKey = entry != null && holdScrolls(entry.ability());
            boolean clicked = false;
            // Every queued click is drained even for an empty slot, so clicks do not build up.
            while (ModKeys.ABILITY[i].consumeClick())
                if (paceKey) clicked = true;
                else if (entry != null && !entry.ability().isHold() && !entry.ability().hasSubMenu())
                    activate(mc, player, entry);
            // Order matters: the held state is tested before release so that a pace key down
            // across ticks never fires as a tap.
            if (paceKey) {
                if (ModKeys.ABILITY[i].isDown() && mc.screen == null) {
                    // held: pacing moves onto this slot
                    if (paceSlot != i) { paceSlot = i; paceScrolled = false; }
                } else if (paceSlot == i) {
                    // released on the pace slot: activate only if no scroll step was sent
                    if (!paceScrolled) activate(mc, player, entry);
                    paceSlot = -1;
                } else if (clicked) {
                    // pressed and released between ticks: treat as a tap
                    activate(mc, player, entry);
                }
            } else if (paceSlot == i) paceSlot = -1;
            // sub-menu abilities get the live key state every tick
            if (entry != null && entry.ability().hasSubMenu())
                SubMenuClient.key(entry.ability(), i, ModKeys.ABILITY[i].isDown());
            // The latch is taken once at press time; the same ability is resent every tick while
            // held, even if scrolling changed the slot.
            if (ModKeys.ABILITY[i].isDown() && mc.screen == null) {
                GemAbility latched = LATCHED.get(i);
                if (latched == null && entry != null && entry.ability().isHold()) {
                    latched = entry.ability();
                    LATCHED.put(i, latched);
                }
                // resend every tick while held
                if (latched != null)
                    PacketDistributor.sendToServer(new UseAbilityPayload(latched.ordinal()));
            } else {
                // Release handlers are called on every tick the key is up, with null when nothing
                // was latched; they must accept null.
                GemAbility let = LATCHED.remove(i);
                WeaponsClient.holdReleased(let);
                OpticClient.holdReleased(let);
                RiderMoveClient.holdReleased(let);
                com.melmelix.gamma.moves.client.ThunderclapAim.holdReleased(let);
            }
        }
        // Runs after all five slots have reported their key state for this tick.
        SubMenuClient.afterKeys();
    }

    @SubscribeEvent
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.client.player.LocalPlayer player = mc.player;
        if (player == null || mc.screen != null) return;
        // Horizontal-only scrolling is ignored and not cancelled.
        if (event.getScrollDeltaY() == 0) return;

        // an open sub-menu takes the scroll first
        if (SubMenuClient.onScroll(event.getScrollDeltaY())) {
            event.setCanceled(true);
            return;
        }

        // while a pacing key is held, the scroll steps that ability (1 = up, 2 = down)
        if (paceSlot >= 0 && ModKeys.ABILITY[paceSlot].isDown()) {
            java.util.List<GauntletData.Entry> shown = GauntletWheel.list(player, ClientState.bar());
            int at = ClientState.scroll(shown.size()) + paceSlot;
            // The bounds check covers a list that shrank since paceSlot was set.
            if (at < shown.size() && holdScrolls(shown.get(at).ability())) {
                event.setCanceled(true);
                // Marks the hold as a scroll gesture so releasing it does not also activate the
                // ability.
                paceScrolled = true;
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                        new com.melmelix.network.AbilityActionPayload(
                                shown.get(at).ability().ordinal(), event.getScrollDeltaY() > 0 ? 1 : 2));
                return;
            }
        }

        // while the scroll-hold key is down, the wheel scrolls the visible ability window
        if (ModKeys.SCROLL_HOLD.isDown()) {
            java.util.List<GauntletData.Entry> abilities = GauntletWheel.list(player, ClientState.bar());
            if (!abilities.isEmpty()) {
                event.setCanceled(true);
                ClientState.scrollBy(event.getScrollDeltaY() > 0 ? -1 : 1, abilities);
                return;
            }
        }

        // a held or toggled-on scroll ability receives the scroll:
        //   → 1 (up), 2 (down)
        GemAbility target = heldScrollAbility(mc, player, null);
        // A key held now takes priority over a toggled-on ability.
        if (target == null) target = toggledScrollAbility(player);
        if (target != null) {
            event.setCanceled(true);
            int action = event.getScrollDeltaY() > 0 ? 1 : 2;
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                    new com.melmelix.network.AbilityActionPayload(target.ordinal(), action));
        }
    }

    /** Abilities that are held and scrolled to step, and activated by a bare tap. */
    private static boolean holdScrolls(com.melmelix.gauntlet.GemAbility a) {
        // Currently only GAMMA_SPRINT; such abilities are excluded from the toggle search to avoid
        // being stepped twice.
        return a == com.melmelix.gauntlet.GemAbility.GAMMA_SPRINT;
    }

    /** The first toggle-style scroll ability that is currently active, from the current bar or
     *  the held abilities; null if none. */
    private static GemAbility toggledScrollAbility(net.minecraft.client.player.LocalPlayer player) {
        for (GauntletData.Entry e : GauntletWheel.list(player, ClientState.bar())) {
            GemAbility a = e.ability();
            if (a.scrolls() && !a.isHold() && !holdScrolls(a) && ClientAbilityState.state(a) != 0)
                return a;
        }
        // The current bar is searched before the held abilities, so a match on the bar wins.
        for (GauntletData.Entry e : com.melmelix.ability.HeldAbilities.list(player)) {
            GemAbility a = e.ability();
            if (a.scrolls() && !a.isHold() && !holdScrolls(a) && ClientAbilityState.state(a) != 0)
                return a;
        }
        return null;
    }

    /** The hold ability in the visible window whose key is down right now — {@code only} if given,
     *  otherwise any scrolling one; null if none or a screen is open. */
    private static GemAbility heldScrollAbility(net.minecraft.client.Minecraft mc,
                                                net.minecraft.client.player.LocalPlayer player,
                                                GemAbility only) {
        if (player == null || mc.screen != null) return null;
        java.util.List<GauntletData.Entry> abilities = GauntletWheel.list(player, ClientState.bar());
        int scroll = ClientState.scroll(abilities.size());
        // Only the 5 visible slots are searched, matching the 5 ability keys.
        for (int i = 0; i < 5 && scroll + i < abilities.size(); i++) {
            GemAbility ability = abilities.get(scroll + i).ability();
            if (ability.isHold() && ModKeys.ABILITY[i].isDown()
                    && (only == null ? ability.scrolls() : ability == only)) return ability;
        }
        return null;
    }

    private static void activate(net.minecraft.client.Minecraft mc,
                                 net.minecraft.client.player.LocalPlayer player,
                                 GauntletData.Entry entry) {
        GemAbility ability = entry.ability();
        // screen-based abilities open their screen; everything else is sent to the server
        if (ClientAbilityState.isOnCooldown(ability)) {
            player.displayClientMessage(net.minecraft.network.chat.Component.translatable("message.melmelix.on_cooldown"), true);
            return;
        }
        if (ability == GemAbility.OPEN_RIFT) mc.setScreen(new RiftScreen());
        else if (ability == GemAbility.SUMMON_BIFROST) mc.setScreen(new BifrostScreen());
        else if (ability == GemAbility.LOCATE) mc.setScreen(new net.minecraft.client.gui.screens.ChatScreen("/melmelix locate structure "));
        else PacketDistributor.sendToServer(new UseAbilityPayload(ability.ordinal()));
    }
}
