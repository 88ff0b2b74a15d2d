package com.melmelix.ironman.fab.client;

import com.melmelix.ironman.design.DefaultDesigns;
import com.melmelix.ironman.design.SuitDesignData;
import com.melmelix.ironman.design.client.ClientDesignTextures;
import com.melmelix.ironman.design.client.ClientDesigns;
import com.melmelix.ironman.design.client.DesignLooks;
import com.melmelix.ironman.fab.FabNetwork;
import com.melmelix.ironman.fab.FabPayloads;
import com.melmelix.ironman.suit.MarkSuit;
import com.melmelix.ironman.suit.client.Mark2Model;
import com.melmelix.ironman.suit.client.MarkSuitLooks;
import com.melmelix.ironman.suit.client.SuitDesign;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * What an Armour Fabricator design looks like, for everyone around to see.
 *
 * Designs that are not the player's own are asked from the server and cached by
 * design id. A miss is asked for at most once every {@link #RETRY} ticks, and a design
 * the server answered with nothing for is not asked for again for 600 ticks.
 */
public final class FabLooks {

    /** How long the server is given before it is asked again, in ticks. */
    private static final int RETRY = 100;

    private static final Map<UUID, SuitDesignData> OTHERS = new HashMap<>();
    private static final Map<UUID, Long> ASKED   = new HashMap<>();
    /** The server has answered with nothing: don't bother asking again for a while. */
    private static final Map<UUID, Long> MISSING = new HashMap<>();

    private FabLooks() {}

    static void init() {
        FabNetwork.clientLook = FabLooks::receive;
    }

    /**
     * The design with a design id, or null until it has arrived; a miss asks the
     * server for it.
     */
    public static SuitDesignData design(UUID designId) {
        if (designId == null) return null;

        SuitDesignData own = ClientDesigns.get(designId);
        if (own != null) return own;

        SuitDesignData other = OTHERS.get(designId);
        if (other != null) return other;

        request(designId);
        return null;
    }

    /**
     * A model for a design, never null. The built-in marks are resolved locally; an
     * unknown design shows as the Mark 2 until it has arrived.
     */
    public static SuitDesign look(UUID designId) {
        int mark = designId == null ? 0 : DefaultDesigns.mark(designId);
        // Marks 2 to 7 map onto MarkSuit in order, so mark 2 is values()[0]. They never need a
        // server round trip.
        if (mark >= 2 && mark <= 7) return MarkSuitLooks.design(MarkSuit.values()[mark - 2]);

        SuitDesignData data = design(designId);
        return data == null ? Mark2Model.DESIGN : DesignLooks.look(data);
    }

    /** Whether the truth about a design is already here. */
    public static boolean known(UUID designId) {
        // This only reports whether the design is already present. Unlike design(), it never sends
        // a request.
        return designId != null
                && (ClientDesigns.get(designId) != null || OTHERS.containsKey(designId));
    }

    private static void request(UUID designId) {
        Minecraft mc = Minecraft.getInstance();
        // With no world or connection there is nothing to ask and nothing is recorded, so the
        // first request after joining goes out at once.
        if (mc.level == null || mc.getConnection() == null) return;

        long now = mc.level.getGameTime();

        Long missing = MISSING.get(designId);
        // A record in the future, with now below missing, is ignored, which handles a game clock
        // that moves backwards, such as after a world switch.
        if (missing != null && now - missing < 600 && now >= missing) return;
        Long last = ASKED.get(designId);
        if (last != null && now - last < RETRY && now >= last) return;
        // Recorded before sending, so repeated frame lookups within RETRY ticks send only one
        // request.
        ASKED.put(designId, now);

        PacketDistributor.sendToServer(new FabPayloads.LookRequest(designId));
    }

    private static void receive(FabPayloads.SuitLook packet) {
        if (packet.design() == null) {
            Minecraft mc = Minecraft.getInstance();
            // With no world loaded the miss is stamped at 0.
            MISSING.put(packet.designId(), mc.level == null ? 0 : mc.level.getGameTime());
            return;
        }

        SuitDesignData design = packet.design();
        // A real answer lifts any earlier "nothing" mark.
        MISSING.remove(design.id());
        // a changed design must not keep the model built for the old one
        SuitDesignData was = OTHERS.put(design.id(), design);
        if (was != null && !was.equals(design)) DesignLooks.forget(design.id());

        // Built-in designs have no textures of their own to load.
        if (!design.builtin()) ClientDesignTextures.ensure(design.id(), design.textures());
    }

    static void clear() {
        // only the designs that are not the player's own lose their textures and models
        for (UUID id : OTHERS.keySet()) {
            // The player's own designs keep their textures and models, because ClientDesigns still
            // owns them.
            if (ClientDesigns.get(id) == null) {
                ClientDesignTextures.release(id);
                DesignLooks.forget(id);
            }
        }
        OTHERS.clear();
        ASKED.clear();
        MISSING.clear();
    }

    /** Whether a position is within a distance of the camera. */
    static boolean near(Vec3 pos, double maxDistance) {
        // Squared distances are compared, so no square root is taken.
        return Minecraft.getInstance().gameRenderer.getMainCamera().getPosition()
                .distanceToSqr(pos) <= maxDistance * maxDistance;
    }

}
