package com.melmelix.client.party;

import com.melmelix.network.PartyStatePayload;
import com.melmelix.network.PartySyncPayload;
import com.melmelix.party.Parties;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;

/**
 * Client-side party state. Holds the mirrored party assignment map and the latest party-screen state, and supplies
 * the tint logic used for name tags and the party screen.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class PartyClient {
    private PartyClient() {
    }

    private static PartyStatePayload state;

    public static void receive(PartySyncPayload payload) {
        // The whole mirror is replaced on every sync, so players dropped from a party lose their
        // tint rather than keeping a stale entry.
        Parties.CLIENT.clear();
        for (PartySyncPayload.Entry e : payload.entries()) {
            // Each value is {party id, colour id}; tint() compares index 0 and colours from index
            // 1.
            Parties.CLIENT.put(e.id(), new int[] { e.party(), e.colour() });
        }
    }

    public static void receive(PartyStatePayload payload) {
        state = payload;
    }

    /** The latest party-screen state, or an empty placeholder until the first payload arrives. */
    public static PartyStatePayload state() {
        // A party id of -1 makes the screen take the no-party branch, so callers never see null.
        return state != null ? state : new PartyStatePayload(-1, 0, false, List.of(), List.of(), List.of());
    }

    /** RGB text colour of a {@link DyeColor} id (wrapped into 0..15). */
    public static int rgb(int colourId) {
        // floorMod keeps negative or oversized ids in range, e.g. 17 maps to 1 and -1 maps to 15.
        return DyeColor.byId(Math.floorMod(colourId, 16)).getTextColor();
    }

    /**
     * The tint RGB for {@code other} from the local player's perspective, or {@code -1} (no recolour) when either is
     * unassigned, they are in different parties, or {@code other} is the local player.
     */
    public static int tint(UUID other) {
        Minecraft mc = Minecraft.getInstance();
        // Returning -1 for the local player keeps one's own name tag uncoloured.
        if (mc.player == null || other == null || other.equals(mc.player.getUUID())) {
            return -1;
        }
        int[] mine = Parties.CLIENT.get(mc.player.getUUID());
        int[] theirs = Parties.CLIENT.get(other);
        return mine != null && theirs != null && mine[0] == theirs[0] ? rgb(theirs[1]) : -1;
    }

    /** A copy of {@code name} tinted for {@code other}'s party, or {@code name} itself if untinted. */
    public static Component tinted(UUID other, Component name) {
        int rgb = tint(other);
        // -1 is the "no tint" signal, so any non-negative value is a real RGB.
        return rgb >= 0 && name != null ? name.copy().withColor(rgb) : name;
    }

    @SubscribeEvent
    public static void onNameTag(RenderNameTagEvent event) {
        if (event.getEntity() instanceof Player p) {
            int rgb = tint(p.getUUID());
            if (rgb >= 0) {
                // The content is copied before recolouring so the original component is not
                // modified.
                event.setContent(event.getContent().copy().withColor(rgb));
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing on logout stops party data from one server colouring names on the next.
        Parties.CLIENT.clear();
        state = null;
    }
}
