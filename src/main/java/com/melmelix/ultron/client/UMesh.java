/*
 * Loads Ultron's unit models on first request from gzipped binary resources into TyrantModel.Data,
 * caching them per kind. Failures are recorded, so a bad file is read at most once until
 * invalidate. prime takes the tyrant's data and merges clips from a second file into it once. Both
 * formats start with the same magic and version header. load reads scale, bones, per-bone quads,
 * sockets and clips in that order, while mergeClips checks bone names against the target and then
 * reads clips through the same readClips.
 */
package com.melmelix.ultron.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.quantum.realm.chronopolis.client.TyrantModel;
import com.mojang.logging.LogUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.zip.GZIPInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * Ultron's units (bot, drone, heavy), read from gzipped mesh files into
 * {@link TyrantModel.Data}, plus Ultron Prime: the tyrant's own data with
 * extra clips merged in.
 */
public final class UMesh {

    private UMesh() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Header int that every mesh and clip file must start with, followed by VERSION.
     */
    private static final int MAGIC = 0x5459524E;

    private static final int VERSION = 1;

    // Floats per quad: two byte fields, then 23 floats
    private static final int STRIDE = 25;

    /** The units' asset names, indexed by kind: bot, drone, heavy. */
    public static final String[] UNITS = {"bot", "drone", "heavy"};

    // Loaded units; FAILED marks units that couldn't be read, so they aren't retried
    private static final TyrantModel.Data[] DATA = new TyrantModel.Data[3];
    /**
     * Set when a kind fails to load, so unit returns null for it without touching the file again.
     */
    private static final boolean[] FAILED = new boolean[3];

    // prime_clips are merged at most once, and not retried after a failure
    private static boolean primeMerged;

    /**
     * Set on a failed merge so later prime calls return the tyrant's data untouched.
     */
    private static boolean primeFailed;

    /** A unit's data (0 bot, 1 drone, 2 heavy), null when it failed to read. */
    public static TyrantModel.Data unit(int kind) {
        // Out-of-range kinds are clamped, so -1 reads the bot and 7 reads the heavy.
        final int k = Math.max(0, Math.min(2, kind));
        if (DATA[k] == null && !FAILED[k]) {
            final ResourceLocation id = MelmeLixMod.id("ultron/" + UNITS[k] + ".mesh.gz");
            try {
                DATA[k] = load(id);
            } catch (IOException | RuntimeException ex) {
                FAILED[k] = true;
                LOGGER.error("Ultron's {} mesh {} couldn't be read", UNITS[k], id, ex);
            }
        }
        return DATA[k];
    }

    /**
     * Prime's data: the tyrant's model data with the clips from prime_clips
     * merged in. A failed merge leaves the tyrant's own clips.
     */
    public static TyrantModel.Data prime() {
        // The clips are added into the object TyrantModel.data() returns, not into a copy of it.
        final TyrantModel.Data d = TyrantModel.data();
        // A null tyrant returns null without setting either flag, so the merge is tried again on a
        // later call.
        if (d == null || primeMerged || primeFailed) return d;
        final ResourceLocation id = MelmeLixMod.id("ultron/prime_clips.gz");
        try {
            mergeClips(d, id);
            primeMerged = true;
        } catch (IOException | RuntimeException ex) {
            primeFailed = true;
            LOGGER.error("Ultron's extra clips {} couldn't be read (he moves with the tyrant's own)", id, ex);
        }
        return d;
    }

    private static DataInputStream open(ResourceLocation id) throws IOException {
        final Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(id);
        // A missing resource is turned into an IOException, so callers treat it like any other
        // read failure.
        if (res.isEmpty()) throw new IOException("missing " + id);
        InputStream raw = res.get().open();
        return new DataInputStream(new BufferedInputStream(new GZIPInputStream(raw)));
    }

    private static TyrantModel.Data load(ResourceLocation id) throws IOException {
        try (DataInputStream in = open(id)) {
            // Both ints are read big-endian by DataInputStream; a mismatch in either rejects the
            // file before anything is allocated.
            if (in.readInt() != MAGIC || in.readInt() != VERSION) {
                throw new IOException("bad header in " + id);
            }
            final TyrantModel.Data d = new TyrantModel.Data();
            d.scale = in.readFloat();

            final int nb = in.readInt();
            if (nb < 1 || nb > 256) throw new IOException("bad bone count " + nb);
            d.names = new String[nb];
            d.parent = new int[nb];
            d.pivot = new float[nb * 3];
            for (int b = 0; b < nb; b++) {
                d.names[b] = in.readUTF();
                d.parent[b] = in.readInt();
                // Each parent index must be lower than its own, so bones come parent-first and a
                // root uses a negative parent; for example, bone 3 may have parent 0, 1 or 2.
                if (d.parent[b] >= b) {
                    throw new IOException("bone " + d.names[b] + " comes before its parent");
                }
                // Pivots are packed flat, three floats per bone, so bone b's are at 3b, 3b+1 and
                // 3b+2.
                for (int k = 0; k < 3; k++) d.pivot[b * 3 + k] = in.readFloat();
            }

            d.quads = new float[nb][];
            for (int b = 0; b < nb; b++) {
                final int n = in.readInt();
                if (n < 0 || n > 50_000) throw new IOException("bad quad count " + n);
                // For example, 10 quads take 250 floats; the two leading byte fields are widened
                // to floats here.
                final float[] q = new float[n * STRIDE];
                for (int i = 0; i < n; i++) {
                    q[i * STRIDE] = in.readByte();
                    q[i * STRIDE + 1] = in.readByte();
                    for (int k = 2; k < STRIDE; k++) q[i * STRIDE + k] = in.readFloat();
                }
                d.quads[b] = q;
            }

            // Named sockets: a bone index and an offset each
            final int ns = in.readInt();
            for (int i = 0; i < ns; i++) {
                final String name = in.readUTF();
                // A repeated socket name overwrites the earlier bone and offset.
                d.socketBone.put(name, in.readInt());
                d.socketAt.put(name, new Vector3f(in.readFloat(), in.readFloat(), in.readFloat()));
            }

            readClips(in, d, nb, id);
            return d;
        }
    }

    private static void readClips(DataInputStream in, TyrantModel.Data d, int nb, ResourceLocation id)
            throws IOException {
        final int nc = in.readInt();
        if (nc < 0 || nc > 512) throw new IOException("bad clip count in " + id);
        for (int i = 0; i < nc; i++) {
            final String name = in.readUTF();
            final float len = in.readFloat();
            final boolean loop = in.readByte() != 0;
            final boolean add = in.readByte() != 0;
            final int nt = in.readInt();
            final int[] bone = new int[nt];
            final int[] chan = new int[nt];
            final float[][] keys = new float[nt][];
            for (int t = 0; t < nt; t++) {
                // The bone index is a signed short and is checked against the skeleton's bone
                // count below.
                bone[t] = in.readShort();
                chan[t] = in.readByte();
                final int nk = in.readInt();
                if (nk < 1 || nk > 4096 || bone[t] < 0 || bone[t] >= nb) {
                    throw new IOException("bad track in clip " + name + " of " + id);
                }
                keys[t] = new float[nk * 5]; // per key: four floats, then a byte
                for (int k = 0; k < nk; k++) {
                    for (int c = 0; c < 4; c++) keys[t][k * 5 + c] = in.readFloat();
                    keys[t][k * 5 + 4] = in.readByte();
                }
            }
            // A later clip with the same name replaces an earlier one in d.clips.
            d.clips.put(name, new TyrantModel.Clip(len, loop, add, bone, chan, keys));
        }
    }

    // Merges extra clips into d; the file's skeleton must match d's bone for bone
    private static void mergeClips(TyrantModel.Data d, ResourceLocation id) throws IOException {
        try (DataInputStream in = open(id)) {
            if (in.readInt() != MAGIC || in.readInt() != VERSION) {
                throw new IOException("bad header in " + id);
            }
            final int nb = in.readInt();
            // The file repeats the bone count and names only to check them; unlike a mesh file, it
            // has no scale, pivots, quads or sockets.
            if (nb != d.bones()) {
                throw new IOException("bone count " + nb + " != the mesh's " + d.bones());
            }
            for (int b = 0; b < nb; b++) {
                final String n = in.readUTF();
                if (!n.equals(d.names[b])) {
                    throw new IOException("bone " + b + " is " + n + ", the mesh's is " + d.names[b]);
                }
            }
            final TyrantModel.Data tmp = new TyrantModel.Data();
            // Clips are read into a scratch Data first, so a file that fails partway adds none of
            // its clips to d.
            readClips(in, tmp, nb, id);
            for (Map.Entry<String, TyrantModel.Clip> e : tmp.clips.entrySet()) {
                // putIfAbsent keeps the tyrant's own clip when a name exists in both.
                d.clips.putIfAbsent(e.getKey(), e.getValue());
            }
        }
    }

    /** Forget everything, so the next calls read the files again. */
    public static void invalidate() {
        // The flags are reset along with the data, so kinds that failed before are tried again.
        Arrays.fill(DATA, null);
        Arrays.fill(FAILED, false);
        primeMerged = false;
        primeFailed = false;
    }
}
