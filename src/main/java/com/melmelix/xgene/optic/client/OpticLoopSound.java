package com.melmelix.xgene.optic.client;

import com.melmelix.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/** Looping beam sound that follows a firing player and stops itself once they stop firing. */
public class OpticLoopSound extends AbstractTickableSoundInstance {
    /**
     * Checks allowed before dropped() treats a missing sound as lost.
     */
    private static final int RETRY = 10;

    private final Player player;
    private int age;
    private int checks;

    OpticLoopSound(Player player, int age) {
        super(ModSounds.OPTIC_LOOP.get(), SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
        this.player = player;
        this.age = age;
        // Starts almost silent; tick() raises the volume.
        this.looping = true;
        this.delay = 0;
        this.volume = 0.05f;
        this.attenuation = Attenuation.LINEAR;
        this.x = player.getX();
        this.y = player.getEyeY(); // the beam comes from the eyes
        this.z = player.getZ();
    }

    /** (Re)starts the loop, carrying the old instance's age over if it was still playing. */
    static OpticLoopSound start(Player p, OpticLoopSound old) {
        SoundManager sm = Minecraft.getInstance().getSoundManager();
        int age = 0;
        if (old != null) {
            // A stopped old loop restarts from 0 so the fade-in plays again.
            age = old.isStopped() ? 0 : old.age;
            sm.stop(old);
        }
        OpticLoopSound s = new OpticLoopSound(p, age);
        sm.play(s);
        return s;
    }

    Player player() {
        return player;
    }

    /** True if the loop stopped, or if after RETRY checks it is audible by the volume settings yet not active in the sound manager. */
    static boolean dropped(OpticLoopSound s) {
        if (s.isStopped()) return true;
        if (++s.checks <= RETRY) return false; // give the sound manager a few checks to start it
        Minecraft mc = Minecraft.getInstance();
        // With master or player volume at 0, an inactive sound is expected, so it does not count
        // as dropped.
        return mc.options.getSoundSourceVolume(SoundSource.MASTER) > 0f
                && mc.options.getSoundSourceVolume(SoundSource.PLAYERS) > 0f
                && !mc.getSoundManager().isActive(s);
    }

    @Override
    public void tick() {
        if (player.isRemoved() || !player.isAlive() || !OpticClient.firing(player)) {
            this.stop();
            return;
        }
        age++;
        this.x = player.getX();
        this.y = player.getEyeY();
        this.z = player.getZ();
        // Fade in over the first few ticks; pitch rises slightly over the first 140 ticks.
        volume = Mth.clamp(age / 4f, 0.05f, 1f);
        // Louder with higher burn output.
        float out = OpticClient.burnOutput(player);
        if (OpticClient.wild(player)) {
            // Wild beam: low, wavering pitch.
            volume *= 1 + 0.25f * out;
            pitch = 0.82f + 0.04f * Mth.sin(age * 1.3f) + 0.08f * Mth.clamp(age / 140f, 0f, 1f);
        } else {
            // Controlled beam: pitch drops as output rises.
            volume *= 1 + 0.25f * out;
            // Output 1 with age 140 or more gives pitch 1.0 - 0.24 + 0.08 = 0.84.
            pitch = 1.0f - 0.24f * out + 0.08f * Mth.clamp(age / 140f, 0f, 1f);
        }
    }
}
