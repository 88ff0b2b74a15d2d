package com.melmelix.ironman.fab.client;

import com.melmelix.ironman.lab.gantry.GantryDesign;
import com.melmelix.ironman.lab.gantry.SuitAssemblyGantryBlockEntity;
import com.melmelix.registry.ModSounds;

import java.lang.ref.WeakReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The assembly bed's looping sound. Its volume follows the same
 * {@link SuitUpClock} the bench moves on: it fades in at the start, fades out
 * before {@link #END}, and stops itself once the clock passes the end or the
 * gantry is gone or no longer in the current level.
 */
final class AssemblyBedSound extends AbstractTickableSoundInstance {
    /** Peak volume. */
    static final float VOLUME = 0.35f;
    /** Fade-in and fade-out lengths, in ticks. */
    static final float FADE_IN = 20f, FADE_OUT = 10f;
    /** Clock time at which the sound stops. */
    static final int END = 324;

    /**
     * Held weakly so a playing sound does not keep a removed gantry in memory.
     */
    private final WeakReference<SuitAssemblyGantryBlockEntity> gantry;

    AssemblyBedSound(SuitAssemblyGantryBlockEntity be) {
        super(ModSounds.SUIT_ASSEMBLY_BED.get(), SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
        this.gantry = new WeakReference<>(be);
        looping = true;
        delay = 0;
        // A volume of 0 may be dropped by the sound engine, so a tiny non-zero level keeps the
        // instance alive until its first tick.
        volume = 0.001f; // starts near-silent; the first tick sets the real level
        Vec3 at = GantryDesign.point(be.getBlockPos(), be.facing(), 0, 1.2, 0);
        x = at.x;
        y = at.y;
        z = at.z;
    }

    @Override
    public void tick() {
        SuitAssemblyGantryBlockEntity be = gantry.get();
        // A cleared reference, a removed entity or a level change all map to -1, which the stop
        // check below catches.
        float t = be == null || be.isRemoved() || be.getLevel() != Minecraft.getInstance().level
                ? -1 : SuitUpClock.time(be, 0);
        if (t < 0 || t >= END) { stop(); return; }
        float in = Mth.clamp(t / FADE_IN, 0f, 1f);
        // Worked number: at t = 319, out = 5 / 10 = 0.5, so volume is 0.175.
        float out = Mth.clamp((END - t) / FADE_OUT, 0f, 1f);
        // Never drops below 0.001 while playing, for the same reason as the constructor.
        volume = Math.max(0.001f, VOLUME * in * out);
    }
}
