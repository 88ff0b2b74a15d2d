package com.melmelix.ironman.design.client;

import com.melmelix.ironman.design.SuitDesignData;
import com.melmelix.ironman.suit.client.SuitDesign;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The renderer's {@link SuitDesign} for every design the client knows, converted once and cached by design id.
 */
public final class DesignLooks {
    private record Entry(SuitDesignData design, SuitDesign look) {}

    private static final Map<UUID, Entry> CACHE = new HashMap<>();

    private DesignLooks() {}

    /** The design's look, rebuilt only when the design itself has changed. */
    public static SuitDesign look(SuitDesignData d) {
        Entry e = CACHE.get(d.id());
        // A record's equals compares every component, so any change to the design, including its
        // textures, rebuilds the look.
        if (e != null && e.design.equals(d)) {
            return e.look;
        }
        // Obtaining the texture ids here also uploads a custom design's art when it is not yet
        // resident.
        SuitDesign look = new SuitDesign(
                ClientDesignTextures.outer(d),
                ClientDesignTextures.inner(d),
                d.renderParams(),
                d.core(),
                d.maskStyle());
        CACHE.put(d.id(), new Entry(d, look));
        return look;
    }

    /**
     * The design's look wearing the textures registered under {@code previewId} instead of its own. Not cached.
     */
    public static SuitDesign preview(SuitDesignData d, UUID previewId) {
        // Uses the preview id's texture names directly and uploads nothing, so those textures must
        // already be registered.
        return new SuitDesign(
                ClientDesignTextures.outer(previewId),
                ClientDesignTextures.inner(previewId),
                d.renderParams(),
                d.core(),
                d.maskStyle());
    }

    public static void forget(UUID id) {
        // Entries are never evicted otherwise. Callers forget a design whenever they drop it.
        CACHE.remove(id);
    }
}
