package com.melmelix.ultron.ascended.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.quantum.realm.chronopolis.client.TyrantModel;
import com.mojang.logging.LogUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.zip.GZIPInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.slf4j.Logger;

/**
 * Loads the ascended Ultron's animation clips from {@code ultron/ascended_clips.gz} and adds
 * them to the shared rig's clip table.
 *
 * <p>A bad or missing file never crashes the client: the error is logged once and the rig
 * keeps its own clips.
 */
public final class AscendedMesh {

    private AscendedMesh() {
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Together with VERSION, this must match the file's first two ints, otherwise the file is
     * rejected.
     */
    private static final int MAGIC = 0x5459524E; // ASCII "TYRN"
    private static final int VERSION = 1;

    /**
     * Holds the rig instance that already has the clips. Comparing by identity means a new rig
     * triggers a fresh merge.
     */
    private static TyrantModel.Data merged;
    /**
     * After a failure, every call returns the rig without clips until invalidate runs, so the
     * error is only logged once.
     */
    private static boolean failed;

    /**
     * The live rig with the clips merged in, or {@code null} while there is no rig. Merges
     * once per rig instance.
     */
    public static TyrantModel.Data data() {
        TyrantModel.Data d = TyrantModel.data();
        // A null rig is returned as it is, and nothing is loaded.
        if (d == null || d == merged || failed) {
            return d;
        }
        ResourceLocation id = MelmeLixMod.id("ultron/ascended_clips.gz");
        try {
            merge(d, id);
            merged = d;
        } catch (IOException | RuntimeException ex) {
            failed = true;
            LOGGER.error("Ascended Ultron's clips {} couldn't be read", id, ex);
        }
        return d;
    }

    private static void merge(TyrantModel.Data model, ResourceLocation id) throws IOException {
        Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(id);
        if (res.isEmpty()) {
            throw new IOException("missing " + id);
        }
        try (InputStream raw = res.get().open();
             DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(raw)))) {
            if (in.readInt() != MAGIC || in.readInt() != VERSION) {
                throw new IOException("bad header in " + id);
            }
            // A clip is only meaningful in the bone ordering it was baked against — verify it
            // rather than write channels at the wrong joints.
            int boneCount = in.readInt();
            if (boneCount != model.bones()) {
                throw new IOException("bone count " + boneCount + " != the mesh's " + model.bones());
            }
            for (int boneIndex = 0; boneIndex < boneCount; boneIndex++) {
                String boneName = in.readUTF();
                if (!boneName.equals(model.names[boneIndex])) {
                    throw new IOException("bone " + boneIndex + " is " + boneName
                            + ", the mesh's is " + model.names[boneIndex]);
                }
            }
            int clipCount = in.readInt();
            // The clip count is capped at 512 so that a corrupt count can't run away.
            if (clipCount < 0 || clipCount > 512) {
                throw new IOException("bad clip count in " + id);
            }
            Map<String, TyrantModel.Clip> read = new HashMap<>();
            for (int i = 0; i < clipCount; i++) {
                String name = in.readUTF();
                float len = in.readFloat();
                boolean loop = in.readByte() != 0;
                boolean add = in.readByte() != 0;
                int trackCount = in.readInt();
                // The arrays grow as tracks are actually read, so a corrupt count can't force a
                // huge allocation up front; they end up exactly trackCount long.
                int capacity = Math.min(trackCount, boneCount);
                int[] bone = new int[capacity];
                int[] channels = new int[capacity];
                float[][] keys = new float[capacity][];
                for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
                    if (trackIndex == bone.length) {
                        int grown = (int) Math.min((long) trackCount, bone.length * 2L + 1);
                        bone = Arrays.copyOf(bone, grown);
                        channels = Arrays.copyOf(channels, grown);
                        keys = Arrays.copyOf(keys, grown);
                    }
                    // The bone index is read as a signed short and checked right below against the
                    // bone count.
                    bone[trackIndex] = in.readShort();
                    channels[trackIndex] = in.readByte();
                    int keyCount = in.readInt();
                    // Each track needs from 1 to 4096 keys and a bone inside the mesh.
                    if (keyCount < 1 || keyCount > 4096 || bone[trackIndex] < 0
                            || bone[trackIndex] >= boneCount) {
                        throw new IOException("bad track in clip " + name + " of " + id);
                    }
                    // Each key takes 5 floats: four channel values followed by one byte widened to
                    // a float. For example, key 2 starts at index 10.
                    keys[trackIndex] = new float[keyCount * 5];
                    for (int keyIndex = 0; keyIndex < keyCount; keyIndex++) {
                        for (int channel = 0; channel < 4; channel++) {
                            keys[trackIndex][keyIndex * 5 + channel] = in.readFloat();
                        }
                        keys[trackIndex][keyIndex * 5 + 4] = in.readByte();
                    }
                }
                // If a name is repeated within the file, the later clip replaces the earlier one.
                read.put(name, new TyrantModel.Clip(len, loop, add, bone, channels, keys));
            }
            // Only added once the whole file has been read; clips the rig already has keep
            // precedence.
            for (Map.Entry<String, TyrantModel.Clip> e : read.entrySet()) {
                model.clips.putIfAbsent(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Forgets the merged rig and any earlier failure so the next {@link #data()} call merges
     * again. Called on logout.
     */
    public static void invalidate() {
        merged = null;
        failed = false;
    }
}
