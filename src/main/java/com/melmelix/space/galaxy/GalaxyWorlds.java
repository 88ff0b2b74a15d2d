package com.melmelix.space.galaxy;

import com.melmelix.MelmeLixMod;
import com.melmelix.space.SpaceSystem;
import com.melmelix.world.asgard.gen.Terrain;
import com.melmelix.world.realm.Realm;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Maps space bodies to the realm dimensions that lie beneath them: {@link #realm}, {@link #key},
 * {@link #centre}, {@link #sweep} and {@link #downY}.
 */
public final class GalaxyWorlds {
    /**
     * Static helpers only; this class is never instantiated.
     */
    private GalaxyWorlds() {}

    /** Jötunheim's own dimension. */
    public static final ResourceKey<Level> JOTUNHEIM = key("jotunheim");

    private static ResourceKey<Level> key(String id) {
        return ResourceKey.create(Registries.DIMENSION, MelmeLixMod.id(id));
    }

    /** The realm id below a body, or null if it has none. */
    public static String realm(SpaceSystem.Body body) {
        if (body == null)
            return null;
        return switch (body) {
            case JOTUNHEIM -> "jotunheim";
            case NIDAVELLIR -> "nidavellir";
            case SVARTALFHEIM -> "svartalfheim";
            case MORAG -> "morag";
            case VORMIR -> "vormir";
            case KNOWHERE -> "knowhere";
            case CHITAURI_PRIME -> "chitauri_prime";
            default -> null;
        };
    }

    /** The body's dimension key, or null where it has no realm. */
    public static ResourceKey<Level> key(SpaceSystem.Body body) {
        String id = realm(body);
        return id == null ? null : key(id);
    }

    /** World XZ the body's realm centres on: the realm's landing point where it has one. */
    public static double[] centre(SpaceSystem.Body body) {
        if (body == SpaceSystem.Body.ASGARD)
            return new double[] {0.5, Terrain.HZ - 23.5};
        String id = realm(body);
        if (id == null)
            return new double[] {0.5, 0.5};
        if (body == SpaceSystem.Body.JOTUNHEIM)
            return new double[] {0.5, 0.5};
        // Falls back to the origin when no Realm is registered under the id.
        Realm r = Realm.byId(id);
        if (r == null)
            return new double[] {0.5, 0.5};
        BlockPos at = r.landing();
        // Adds 0.5 to aim at the centre of the landing block rather than its corner.
        return new double[] {at.getX() + 0.5, at.getZ() + 0.5};
    }

    /** Horizontal sweep radius per body. */
    public static double sweep(SpaceSystem.Body body) {
        return switch (body) {
            case NIDAVELLIR, KNOWHERE -> 18;
            case ASGARD -> 120;
            default -> 80;
        };
    }

    /** Height used for the descent into the body's realm. */
    public static double downY(SpaceSystem.Body body) {
        // ASGARD descends from 900; every other body descends from 400.
        return body == SpaceSystem.Body.ASGARD ? 900 : 400;
    }
}
