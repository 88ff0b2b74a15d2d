package com.melmelix.mystic.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.HeldAbilities;
import com.melmelix.client.BarMeters;
import com.melmelix.mystic.Mystic;
import com.melmelix.mystic.MysticRegistry;
import com.melmelix.mystic.MysticSide;
import com.melmelix.mystic.net.MysticPayloads;
import com.melmelix.mystic.portal.Destination;
import com.melmelix.mystic.spell.SpellTiers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Mystic Arts client runtime: the machinery the input handler, HUD and screens
 * all stand on.
 *
 * <ul>
 *   <li><b>State</b> — the server is authoritative; these are its latest words, and
 *       anything that predicts locally works from {@link com.melmelix.mystic.Mystic.ClientView},
 *       which is written here;</li>
 *   <li><b>Hooks</b> — everything interesting that just happened, broadcast to
 *       {@link MysticClientHooks} listeners.</li>
 * </ul>
 */
public final class MysticClient {

    /** Spell currently being practised. */
    static volatile String practicing = "";

    /** The pinned spell. */
    static volatile String pinned = "";

    /** The sling destinations last sent down, for the ring screen. */
    static volatile List<Destination> destinations = List.of();

    /** Whether the current spot may be saved as a destination. */
    static volatile boolean canSaveHere;

    /**
     * Holds only static state and entry points, so it is never instantiated.
     */
    private MysticClient() {

    }

    // ---- inbound state ---------------------------------------------------------

    /**
     * The server's authoritative word on the caster's mastery state. Overwrites the
     * whole view rather than patching fields.
     */
    public static void onState(MysticPayloads.State p) {
        Minecraft mc = Minecraft.getInstance();
        Player me = mc.player;

        // Each field is replaced outright, so a value the server stops sending is cleared, never
        // left stale.
        Mystic.ClientView.energy = p.energy();
        Mystic.ClientView.max = p.max();
        Mystic.ClientView.busy = p.busy();
        // A fresh set per packet; readers holding the old set never see it change underneath them.
        Mystic.ClientView.learned = new HashSet<>(p.learned());

        // Cooldowns arrive as remaining ticks; convert them once to absolute
        // game time.
        long now = (me == null) ? 0L : me.level().getGameTime();
        // With no player yet, now is 0, so readiness times are relative to tick 0 until the next
        // packet. Example: 40 ticks remaining at game time 1000 gives ready at 1040.
        Map<String, Long> ready = new HashMap<>();
        // cdIds and cdTicks are parallel lists; entry i of one pairs with entry i of the other.
        for (int i = 0; i < p.cdIds().size(); i++) {
            ready.put(p.cdIds().get(i), now + p.cdTicks().get(i));
        }
        // The new map is built fully before being published, so readers never see it half-filled.
        Mystic.ClientView.readyAt = ready;
        Mystic.ClientView.tiers = Map.copyOf(p.tiers());

        practicing = p.practicing();
        if (me != null) {
            // Listeners only hear a stance change when it differs from the set, so a repeat of the
            // same state fires nothing.
            boolean was = Mystic.CLIENT_STANCE.contains(me.getUUID());
            if (p.stance() != was) {
                if (p.stance()) {
                    Mystic.CLIENT_STANCE.add(me.getUUID());
                } else {
                    Mystic.CLIENT_STANCE.remove(me.getUUID());
                }
                // The input handler is told before listeners, so they see it already in the new
                // stance.
                GestureInputHandler.stanceChanged(p.stance());
                MysticClientHooks.fire(l -> l.stance(me, p.stance()));
            }
        }

    }

    /** Cast effects to play. */
    public static void onFx(MysticPayloads.Fx p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }

        // Effects for entities not loaded on this client, or not players, are dropped.
        Entity e = mc.level.getEntity(p.entity());
        if (!(e instanceof Player who)) {
            return;
        }

        boolean me = who == mc.player;
        switch (p.kind()) {
            // Kinds 0 and 1 skip the local player, whose stance comes only from the state packet;
            // the set's add or remove result stops duplicate events.
            case 0 -> {
                if (!me) {
                    if (Mystic.CLIENT_STANCE.add(who.getUUID())) {
                        MysticClientHooks.fire(l -> l.stance(who, true));
                    }
                }
            }
            case 1 -> {
                if (!me) {
                    if (Mystic.CLIENT_STANCE.remove(who.getUUID())) {
                        MysticClientHooks.fire(l -> l.stance(who, false));
                    }
                }
            }
            case 2 -> MysticClientHooks.fire(l -> l.gesture(who, p.arg(), p.ticks()));
            case 3 -> {
                // A server-side fizzle also clears the local combo, so the client stops predicting
                // one the server has rejected.
                if (me) {
                    GestureInputHandler.serverFizzle();
                }
                MysticClientHooks.fire(l -> l.fizzle(who));
            }
            case 4 -> MysticClientHooks.fire(l -> l.complete(who, p.spell()));
            // The tier is floored at 1, so listeners never receive zero or a negative tier.
            case 5 -> MysticClientHooks.fire(l -> l.released(who, p.spell(), p.seed(), Math.max(1, p.arg())));
            case 6 -> {
                Vec3 c = new Vec3(p.x(), p.y(), p.z());
                MysticClientHooks.fire(l -> l.portalTrace(who, c, p.yaw(), p.ticks(), p.seed()));
            }
            case 7 -> {
                // Our own practice session is over.
                if (me) {
                    GestureInputHandler.practiceEnded();
                }
                // Listeners get the base spell id, with the tier part stripped off.
                String base = SpellTiers.baseId(p.spell());
                MysticClientHooks.fire(l -> l.learned(who, base));
            }
            default -> {
            }
        }
    }

    /** The sling destination list. Opens the screen, or refreshes it if it is up. */
    public static void onDestinations(MysticPayloads.Destinations p) {
        // The list is copied, so the screen keeps a stable snapshot even if the payload's list
        // changes.
        destinations = List.copyOf(p.list());
        canSaveHere = p.canSaveHere();
        Minecraft mc = Minecraft.getInstance();
        // mode 0 only refreshes an open ring screen; any other mode opens it,
        // mode 2 in pick mode.
        if (p.mode() == 0) {
            if (mc.screen instanceof SlingRingScreen s) {
                s.refresh();
            }
            return;
        }
        // A new screen replaces whatever is open, dropping any selection the old ring screen held.
        mc.setScreen(new SlingRingScreen(p.mode() == 2));
    }

    /** Client-only setup: screen hooks, the energy meter, renderers and the HUD layer. */
    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void clientSetup(FMLClientSetupEvent event) {
            // Open the Grimoire.
            MysticSide.openGrimoire = () -> Minecraft.getInstance()
                    .setScreen(new GrimoireScreen());

            // Ask the server for the sling destinations.
            MysticSide.openDestinations = () ->
                    PacketDistributor.sendToServer(
                            new MysticPayloads.DestAction(0, -1, ""));

            // Meter registration is deferred to the main thread through enqueueWork.
            event.enqueueWork(() -> {
                // The Mystic energy meter.
                BarMeters.register(
                        HeldAbilities.Kind.MYSTIC,
                        pl -> Mystic.ClientView.energy < 0f ? -1f
                                : Mystic.ClientView.energy / Math.max(1f, Mystic.ClientView.max),
                        0xFFA526);
            });
        }

        /** The sling portal entity draws nothing itself. */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            // Highest priority puts the no-op renderer in place before later handlers on the same
            // event run.
            event.registerEntityRenderer(MysticRegistry.SLING_PORTAL.get(), NoopRenderer::new);
    
        }

        /** The casting HUD, drawn above all other layers. */
        @SubscribeEvent
        public static void layers(RegisterGuiLayersEvent event) {
            event.registerAboveAll(MelmeLixMod.id("mystic_casting_hud"), new CastingHud());
        }
    }

    /** Connection life-cycle events. */
    @EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
    public static final class Session {
        private Session() {
        }

        /** Clear the per-connection Mystic state when leaving a server. */
        @SubscribeEvent
        public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
            // Every field onState writes is reset here, along with the practice and destination
            // state; pinned and canSaveHere are left as they are.
            Mystic.CLIENT_STANCE.clear();
            // -1 is the no-value mark the energy meter reads.
            Mystic.ClientView.energy = -1f;
            Mystic.ClientView.learned = Set.of();
            Mystic.ClientView.readyAt = Map.of();
            Mystic.ClientView.tiers = Map.of();
            Mystic.ClientView.busy = false;
            practicing = "";
            destinations = List.of();
            GestureInputHandler.reset();
        }
    }
}
