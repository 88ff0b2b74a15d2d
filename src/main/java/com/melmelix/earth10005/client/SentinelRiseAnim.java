/*
 * Reads the rise clip once, on the first call to pose, and turns it into per-bone world matrices
 * for one placement at a fractional game tick. ready() runs load() lazily and latches any failure,
 * so a broken clip is logged once and pose keeps returning false after that. load() sets pivot and
 * frames only after the whole stream has parsed, so a half-read clip leaves nothing behind. pose()
 * takes the two frames around tick/2, slerps each bone's local rotation, then chains rotations and
 * pivot offsets from parent to child into the caller's arrays.
 */
package com.melmelix.earth10005.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.earth10005.SentinelLayout;
import com.mojang.logging.LogUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * The Sentinels' rise animation ({@code earth_10005/sentinel_rise.anim}):
 * per placement, a run of frames with a root position and one rotation per
 * bone. If the clip is missing or broken the Sentinels stay wrecks.
 */
public final class SentinelRiseAnim {
    public static final ResourceLocation ANIM =
            MelmeLixMod.id("earth_10005/sentinel_rise.anim");
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final int MAGIC = 0x534e5241; // "SNRA"
    private static final int VERSION = 1;
    private static final int NB = SentinelLayout.BONES.length;

    private static float[][] pivot;       // [bone][3]
    private static float[][][] frames;    // [placement][frame][3 + nb*4 rotations as signed-short/32767]
    private static boolean failed;

    private SentinelRiseAnim() {
    }

    private static boolean ready() {
        if (frames == null && !failed) {
            try {
                load();
            } catch (IOException | RuntimeException ex) {
                // Latching the failure stops the loader from re-reading and re-logging on every
                // rendered frame.
                failed = true;
                LOGGER.error("the Sentinels' rise {} couldn't be read (they stay wrecks)",
                        ANIM, ex);
            }
        }
        return frames != null;
    }

    private static void load() throws IOException {
        Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(ANIM);
        if (res.isEmpty()) {
            throw new IOException("missing " + ANIM);
        }
        try (InputStream raw = res.get().open();
             DataInputStream in = new DataInputStream(new BufferedInputStream(raw))) {
            // The stored bone count must equal SentinelLayout's, because each frame's width is
            // computed from NB.
            if (in.readInt() != MAGIC || in.readInt() != VERSION || in.readInt() != NB) {
                throw new IOException("bad header in " + ANIM);
            }
            in.readFloat(); // unused: playback is fixed at 2 game ticks per frame
            float[][] piv = new float[NB][3];
            for (float[] p : piv) {
                for (int k = 0; k < 3; k++) {
                    p[k] = in.readFloat();
                }
            }
            int n = in.readInt();
            // Frames are looked up by placement index, so the clip needs exactly one run per
            // placement.
            if (n != SentinelLayout.count()) {
                throw new IOException("the animation and SentinelLayout are out of step");
            }
            float[][][] out = new float[n][][];
            for (int i = 0; i < n; i++) {
                int nf = in.readInt();
                if (nf < 2 || nf > 4000) {
                    throw new IOException("bad frame count " + nf);
                }
                out[i] = new float[nf][3 + NB * 4];
                for (float[] f : out[i]) {
                    for (int k = 0; k < 3; k++) {
                        f[k] = in.readFloat();
                    }
                    for (int k = 3; k < f.length; k++) {
                        // Dividing by 32767 maps a stored 32767 to 1.0; -32768 comes out just
                        // below -1, which the normalize in pose absorbs.
                        f[k] = in.readShort() / 32767f;
                    }
                }
            }
            // Both fields are assigned only here, after every read has succeeded, so frames being
            // non-null means the clip is complete.
            pivot = piv;
            frames = out;
        }
    }

    /**
     * Write this Sentinel's bone matrices for game-tick {@code tick} of its
     * rise (2 game ticks per frame, interpolated). False while the clip is
     * absent. Child bones sit at their pivot offset from the parent, rotated
     * by the parent's world rotation.
     */
    public static boolean pose(int index, float tick, Matrix4f[] mats, Matrix3f[] normals) {
        if (!ready()) {
            return false;
        }
        float[][] fr = frames[index];
        // Example: tick 5 gives f = 2.5, so frames 2 and 3 are blended with u = 0.5; a tick past
        // the end clamps to the last frame.
        float f = Math.max(0f, Math.min(fr.length - 1f, tick / 2f));
        int prevFrame = (int) Math.floor(f);
        // On the last frame, next equals prev and u is 0, so the pose holds still.
        int nextFrame = Math.min(fr.length - 1, prevFrame + 1);
        float u = f - prevFrame;
        float[] fa = fr[prevFrame], fb = fr[nextFrame];
        Quaternionf[] world = new Quaternionf[NB];
        Vector3f[] at = new Vector3f[NB];
        Quaternionf qa = new Quaternionf(), qb = new Quaternionf();
        for (int i = 0; i < NB; i++) {
            int o = 3 + i * 4;
            // Quantised components no longer form a unit quaternion, so each one is normalised
            // before the slerp.
            qa.set(fa[o], fa[o + 1], fa[o + 2], fa[o + 3]).normalize();
            qb.set(fb[o], fb[o + 1], fb[o + 2], fb[o + 3]).normalize();
            Quaternionf local = qa.slerp(qb, u, new Quaternionf());
            int par = SentinelLayout.PARENT[i];
            if (par < 0) {
                world[i] = local;
                at[i] = new Vector3f(fa[0] + (fb[0] - fa[0]) * u,
                        fa[1] + (fb[1] - fa[1]) * u, fa[2] + (fb[2] - fa[2]) * u);
            } else {
                // world[par] must already be filled, so every bone's parent has to come earlier in
                // SentinelLayout's bone order.
                world[i] = new Quaternionf(world[par]).mul(local);
                at[i] = world[par].transform(new Vector3f(pivot[i][0] - pivot[par][0],
                        pivot[i][1] - pivot[par][1], pivot[i][2] - pivot[par][2])).add(at[par]);
            }
            // Translating first and then rotating turns the bone about its own position, not about
            // the model origin.
            mats[i] = new Matrix4f().translation(at[i]).rotate(world[i]);
            normals[i] = new Matrix3f().rotation(world[i]);
        }
        return true;
    }
}
