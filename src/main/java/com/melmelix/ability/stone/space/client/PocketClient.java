package com.melmelix.ability.stone.space.client;

import com.melmelix.ability.stone.space.PocketViewPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Client-side holder for the latest {@link PocketViewPayload}, kept outside the {@link PocketScreen}, along with the pocket UI's search and sort choices. Split payloads are reassembled here before being passed on to an open screen for the same menu.
 */
public final class PocketClient {

    static PocketViewPayload last;
    /**
     * Search and sort live here so they survive the screen being closed and reopened.
     */
    static String search = "";
    static int sort;
    /** Reassembly state for a split full packet. */
    private static List<PocketViewPayload.Entry> gathering;
    private static int gatheringMenu;
    private static int nextPart;

    private PocketClient() {
    }

    public static void receive(PocketViewPayload incoming) {
        PocketViewPayload payload = incoming;
        // Reassemble. A part 0 always starts a new buffer.
        if (incoming.part() == 0) {
            gathering = null;
        }
        // Single-packet views (part 0, no more) skip reassembly and are used as they are.
        if (incoming.more() || incoming.part() > 0) {
            if (incoming.part() == 0) {
                gathering = new ArrayList<>(incoming.entries());
                gatheringMenu = incoming.menu();
                nextPart = 1;
            } else if (gathering != null && incoming.part() == nextPart && incoming.menu() == gatheringMenu) {
                gathering.addAll(incoming.entries());
                nextPart++;
            } else {
                gathering = null; // out of order / different menu: drop, await a fresh part 0
                return;
            }
            if (incoming.more()) {
                return; // not complete yet
            }
            // The reassembled view is stored as a single unsplit part 0 with more set to false.
            payload = new PocketViewPayload(incoming.menu(), incoming.total(), incoming.used(),
                    incoming.capacity(), incoming.row(), incoming.rows(), 0, false,
                    List.copyOf(gathering));
            gathering = null;
        }
        last = payload;
        // Only the screen for the payload's container id gets the view; otherwise it is just
        // stored in last.
        if (Minecraft.getInstance().screen instanceof PocketScreen screen
                && screen.getMenu().containerId == payload.menu()) {
            screen.onView(payload);
        }
    }
}
