/*
 * Starts and steers one looping sound per client-side Purple Storm. The static tick handler spots
 * a storm on its first tick and plays a rain loop for a tsunami or a wind loop for a funnel, each
 * with its own base pitch and top volume. Each sound tick then moves the sound to the storm, sets
 * the volume from presence and charge, and stops once the storm is removed or dead.
 */
package com.melmelix.client;

import com.melmelix.power.PurpleStormEntity;
import com.melmelix.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** Looping client-side sound that follows a Purple Storm: rain for a tsunami,
 * the flight wind for a funnel. */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public class PurpleStormSound extends AbstractTickableSoundInstance {
    /**
     * The storm this sound follows and reads presence, charge and height from.
     */
    private final PurpleStormEntity storm;
    private final float base;
    /**
     * Top volume, used to scale presence and as the clamp ceiling.
     */
    private final float loud;

    private PurpleStormSound(PurpleStormEntity storm, SoundEvent sound, float pitch, float loud) {
        super(sound, SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
        this.storm = storm;
        this.base = pitch;
        this.loud = loud;
        this.looping = true;
        this.delay = 0;
        this.volume = 0.01F;
        this.pitch = pitch;
        this.x = storm.getX();
        this.y = storm.getY();
        this.z = storm.getZ();
    }

    @SubscribeEvent
    public static void onTick(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof PurpleStormEntity storm)) return;
        // Only when tickCount is 1, so a storm starts one sound instead of one per tick.
        if (!storm.level().isClientSide || storm.tickCount != 1) return;
        SoundManager sounds = Minecraft.getInstance().getSoundManager();
        final boolean six = storm.six();
        if (storm.tsunami()) {
            // A tsunami sounds like rushing water
            sounds.play(new PurpleStormSound(storm, SoundEvents.WEATHER_RAIN,
                six ? 0.42F : 0.50F, six ? 6.0F : 3.5F));
        } else {
            sounds.play(new PurpleStormSound(storm, ModSounds.FLIGHT_WIND.get(),
                six ? 0.40F : 0.50F, six ? 4.5F : 2.5F));
        }
    }

    @Override
    public void tick() {
        if (storm.isRemoved() || !storm.isAlive()) {
            this.stop();
            return;
        }
        final float presence = storm.presence(0.0F);
        this.x = storm.getX();
        this.y = storm.getY() + storm.height() * 0.3;
        this.z = storm.getZ();
        // With loud 3.5 and full presence, charge 0 gives 2.45 and charge 1 gives 3.5.
        this.volume = Mth.clamp(loud * presence * (0.7F + 0.3F * storm.charge()), 0.001F, loud);
        // Pitch wobbles at most 0.05 either side of the base.
        this.pitch = base + 0.05F * Mth.sin(storm.tickCount * 0.07F);
    }

    @Override
    public boolean canStartSilent() {
        // Lets the loop start while its first volume is still tiny.
        return true;
    }
}
