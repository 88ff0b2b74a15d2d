package com.melmelix.ironman.design.client;

import com.melmelix.ironman.design.DefaultDesigns;
import com.melmelix.ironman.design.DesignActionPayload;
import com.melmelix.ironman.design.DesignRemovedPayload;
import com.melmelix.ironman.design.DesignSyncPayload;
import com.melmelix.ironman.design.DesignUploadPayload;
import com.melmelix.ironman.design.Fitting;
import com.melmelix.ironman.design.PlayerResearch;
import com.melmelix.ironman.design.ResearchSyncPayload;
import com.melmelix.ironman.design.SuitDesignData;
import com.melmelix.ironman.design.SuitDesignNetwork;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The client's copy of the player's own designs and research state, kept in sync by the server.
 *
 * <p>Commands are sent to the server; the state here only changes when the server replies.
 *
 * <p>Cleared on logout, so one server's designs are not shown on the next.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientDesigns {
    /** The player's own designs, in the order they were received. */
    private static final Map<UUID, SuitDesignData> MINE = new LinkedHashMap<>();

    /**
     * Stays NONE until the first research sync, so builtins() lists only marks that NONE unlocks.
     */
    private static PlayerResearch research = PlayerResearch.NONE;
    private static boolean allowCustom = true;
    /**
     * Becomes true on the first research sync and false again on clear().
     */
    private static boolean synced;
    /** Fired whenever anything the screens show has changed. */
    private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();

    private ClientDesigns() {}

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // Hooks the network's client-side handlers up to this class.
        SuitDesignNetwork.clientResearch = ClientDesigns::onResearch;
        SuitDesignNetwork.clientDesign = ClientDesigns::onDesign;
        SuitDesignNetwork.clientRemoved = ClientDesigns::onRemoved;
        // Calling this loads the nested class, which has its own event subscription for logout.
        ClientDesignEvents.init();
    }

    // --- Reads --------------------------------------------------------------------------------------------------------

    /** Whether the server has sent its research state yet. */
    public static boolean synced() {
        return synced;
    }

    /** The player's own designs, in the order they were received. */
    public static List<SuitDesignData> mine() {
        // A copy, so callers cannot alter MINE and later replies do not change a list already
        // handed out.
        return new ArrayList<>(MINE.values());
    }

    /** The suits built into the mod that this player's research has unlocked. */
    public static List<SuitDesignData> builtins() {
        List<SuitDesignData> out = new ArrayList<>();
        for (SuitDesignData d : DefaultDesigns.allBuiltins()) {
            if (research.unlocked(d.builtinMark())) {
                out.add(d);
            }
        }
        return out;
    }

    /** Everything the player may pick from: unlocked built-ins first, then the player's own designs. */
    public static List<SuitDesignData> all() {
        // builtins() returns a fresh list, so appending to it leaves no shared state behind.
        List<SuitDesignData> out = builtins();
        out.addAll(MINE.values());
        return out;
    }

    /** The built-in or own design with this id, or {@code null} if the client holds none. */
    public static SuitDesignData get(UUID id) {
        // Built-ins first: they are never held in MINE.
        SuitDesignData b = DefaultDesigns.byId(id);
        return b != null ? b : MINE.get(id);
    }

    public static PlayerResearch research() {
        return research;
    }

    public static boolean allowCustomSuits() {
        return allowCustom;
    }

    // --- Listening ----------------------------------------------------------------------------------------------------

    /** Subscribes to changes. Unsubscribe before anything the listener references is freed. */
    public static void listen(Runnable listener) {
        LISTENERS.add(listener);
    }

    public static void unlisten(Runnable listener) {
        LISTENERS.remove(listener);
    }

    // --- Commands: every one is sent to the server --------------------------------------------------------------------

    public static void create(String name) {
        PacketDistributor.sendToServer(DesignActionPayload.create(name));
    }

    /** Asks for a new design based on a built-in mark, optionally with its attachments. */
    public static void createPreset(String name, int mark, boolean withAttachments) {
        PacketDistributor.sendToServer(DesignActionPayload.createPreset(name, mark, withAttachments));
    }

    /** Saves edits to one of the player's own designs. */
    public static void save(SuitDesignData design) {
        PacketDistributor.sendToServer(new DesignUploadPayload(design, false));
    }

    public static void upload(SuitDesignData design) {
        PacketDistributor.sendToServer(new DesignUploadPayload(design, true));
    }

    public static void delete(UUID id) {
        PacketDistributor.sendToServer(DesignActionPayload.delete(id));
    }

    public static void rename(UUID id, String name) {
        PacketDistributor.sendToServer(DesignActionPayload.rename(id, name));
    }

    public static void buyResearch(Fitting f) {
        PacketDistributor.sendToServer(DesignActionPayload.researchBuy(f));
    }

    public static void refresh() {
        PacketDistributor.sendToServer(DesignActionPayload.refresh());
    }

    // --- Replies ------------------------------------------------------------------------------------------------------

    private static void onResearch(ResearchSyncPayload p) {
        if (p.reset()) {
            // A reset drops every design held so far, with its textures and look.
            for (UUID id : new ArrayList<>(MINE.keySet())) {
                ClientDesignTextures.release(id);
                DesignLooks.forget(id);
            }
            MINE.clear();
        }
        // Research and the custom-suits flag are replaced on every sync, reset or not. Only
        // designs depend on the reset flag.
        research = p.research();
        allowCustom = p.allowCustomSuits();
        synced = true;
        changed();
    }

    private static void onDesign(DesignSyncPayload p) {
        SuitDesignData d = p.design();
        // A design that is already present is replaced in place and keeps its original position in
        // the order.
        MINE.put(d.id(), d);
        // Done after the put, so textures that fail to decode still leave the design listed.
        ClientDesignTextures.refresh(d);
        changed();
    }

    private static void onRemoved(DesignRemovedPayload p) {
        MINE.remove(p.id());
        // A removal for an unknown id is harmless, because every step here ignores missing
        // entries.
        ClientDesignTextures.release(p.id());
        DesignLooks.forget(p.id());
        changed();
    }

    /** Drops everything and returns to the state before the server's first sync. */
    static void clear() {
        // The art lives on the GPU, not in the designs, so it is released explicitly.
        for (UUID id : new ArrayList<>(MINE.keySet())) {
            ClientDesignTextures.release(id);
            DesignLooks.forget(id);
        }
        MINE.clear();
        research = PlayerResearch.NONE;
        // Matches the initial field values, so the next server starts from the state before its
        // first sync.
        allowCustom = true;
        synced = false;
        changed();
    }

    private static void changed() {
        for (Runnable r : LISTENERS) {
            try {
                r.run();
            } catch (RuntimeException exception) {
                SuitFiles.LOGGER.warn("Infinity Bound: a suit design listener failed", exception);
            }
        }
    }

    @EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
    public static final class ClientDesignEvents {
        private ClientDesignEvents() {}

        static void init() {}

        /** Clears the client's designs when the player logs out. */
        @SubscribeEvent
        public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
            clear();
        }
    }
}
