/*
 * Plays client-side ambient sound in the realm level, driven by how strongly each region is
 * present at the player's horizontal position. Each client tick, the region weights at the
 * player's x and z become target volumes for one looping sound per region, kept in a shared array
 * indexed by region. Each loop eases its own volume toward that target and stops itself once it is
 * marked gone or the realm level is left. Between loop updates, a countdown plays a one-shot
 * positional sound for a region picked from the same weights, after a random gap of 60 to 259
 * ticks. Inside the foundry, all weights are zeroed, so the loops fade out and the one-shots
 * pause.
 */
package com.melmelix.quantum.realm.client;

import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quantum.realm.QuantumRegion;
import com.melmelix.quantum.realm.QuantumRegions;
import com.melmelix.quantum.realm.construct.foundry.client.FoundryAmbience;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class QuantumAmbience {

    /**
     * All state is static, and the event bus calls onClientTick directly, so there is no instance
     * to create.
     */
    private QuantumAmbience() {}

    /**
     * One source serves the one-shot timing, placement, sound choice and pitch, and is also handed
     * to each SimpleSoundInstance.
     */
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Slot i holds the live loop for region i, or null; it is sized from QuantumRegion.ALL so the
     * index matches the region order.
     */
    private static final Loop[] LOOPS = new Loop[QuantumRegion.ALL.length];
    /**
     * Indexed by region order; this table, LOOP_PITCH and LOOP_VOLUME each hold 28 entries and
     * must stay aligned by index.
     */
    private static final SoundEvent[] LOOP_EVENTS = {
            SoundEvents.AMBIENT_NETHER_WASTES_LOOP.value(),
            SoundEvents.AMBIENT_BASALT_DELTAS_LOOP.value(),
            SoundEvents.BEACON_AMBIENT,
            SoundEvents.CONDUIT_AMBIENT,
            SoundEvents.AMBIENT_SOUL_SAND_VALLEY_LOOP.value(),
            SoundEvents.AMBIENT_UNDERWATER_LOOP,
            SoundEvents.CONDUIT_AMBIENT,
            SoundEvents.AMBIENT_WARPED_FOREST_LOOP.value(),
            SoundEvents.ELYTRA_FLYING,
            SoundEvents.BEACON_AMBIENT,
            SoundEvents.AMBIENT_SOUL_SAND_VALLEY_LOOP.value(),
            SoundEvents.ELYTRA_FLYING,
            SoundEvents.AMBIENT_BASALT_DELTAS_LOOP.value(),
            SoundEvents.AMBIENT_CRIMSON_FOREST_LOOP.value(),
            SoundEvents.AMBIENT_SOUL_SAND_VALLEY_LOOP.value(),
            SoundEvents.AMBIENT_CRIMSON_FOREST_LOOP.value(),
            SoundEvents.AMBIENT_NETHER_WASTES_LOOP.value(),
            SoundEvents.AMBIENT_BASALT_DELTAS_LOOP.value(),
            SoundEvents.AMBIENT_WARPED_FOREST_LOOP.value(),
            SoundEvents.AMBIENT_SOUL_SAND_VALLEY_LOOP.value(),
            SoundEvents.AMBIENT_UNDERWATER_LOOP,
            SoundEvents.AMBIENT_CRIMSON_FOREST_LOOP.value(),
            SoundEvents.BEACON_AMBIENT,
            SoundEvents.AMBIENT_WARPED_FOREST_LOOP.value(),
            SoundEvents.ELYTRA_FLYING,
            SoundEvents.CONDUIT_AMBIENT,
            SoundEvents.AMBIENT_SOUL_SAND_VALLEY_LOOP.value(),
            SoundEvents.BEACON_AMBIENT
    };
    private static final float[] LOOP_PITCH = {
            0.80f, 0.50f, 0.70f, 1.40f, 0.50f, 0.70f, 1.80f, 0.80f, 0.60f, 1.90f,
            0.40f, 0.80f, 0.70f, 0.50f, 0.60f, 0.70f, 0.80f, 0.55f, 1.30f, 0.70f,
            0.50f, 1.20f, 0.50f, 0.60f, 0.50f, 0.60f, 0.75f, 1.60f
    };
    /**
     * Scales the region weight into the loop's target volume; a weight of 0.5 at index 0 gives 0.5
     * × 0.60 = 0.30.
     */
    private static final float[] LOOP_VOLUME = {
            0.60f, 0.70f, 0.35f, 0.45f, 0.60f, 0.50f, 0.30f, 0.60f, 0.12f, 0.30f,
            0.70f, 0.18f, 0.60f, 0.50f, 0.55f, 0.60f, 0.70f, 0.85f, 0.40f, 0.50f,
            0.45f, 0.45f, 0.30f, 0.50f, 0.10f, 0.40f, 0.50f, 0.30f
    };

    /**
     * Ticks left until the next one-shot; the first one-shot comes 100 ticks after the ambience
     * starts running.
     */
    private static int next = 100;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();

        // Pausing or leaving the realm marks every loop gone, so its own tick stops it, and clears
        // the slot, so a fresh loop starts at volume zero on return.
        if (mc.level == null || mc.player == null || !QuantumRealm.isLevel(mc.level) || mc.isPaused()) {
            for (int i = 0; i < LOOPS.length; i++) {
                if (LOOPS[i] != null) {
                    LOOPS[i].gone = true;
                    LOOPS[i] = null;
                }
            }
            return;
        }

        double px = mc.player.getX();
        double py = mc.player.getEyeY();
        double pz = mc.player.getZ();

        // Each weight is read at index i below, so the result must cover every loop slot.
        float[] weights = QuantumRegions.weights(px, pz);

        boolean foundry = FoundryAmbience.inside();

        // Inside the foundry every region loop fades out.
        if (foundry) weights = new float[weights.length];

        // A slot starts a new loop only when its weight is above 0.02 and the slot is empty or its
        // loop has stopped. A loop that has faded toward zero is kept and keeps being updated
        // rather than replaced.
        for (int i = 0; i < LOOPS.length && i < LOOP_EVENTS.length; i++) {
            if (weights[i] > 0.02f && (LOOPS[i] == null || LOOPS[i].isStopped())) {
                LOOPS[i] = new Loop(LOOP_EVENTS[i], LOOP_PITCH[i]);
                mc.getSoundManager().play(LOOPS[i]);
            }

            if (LOOPS[i] != null) {
                // The target is set on every tick, whether or not the loop has just been created;
                // a new loop starts at volume zero and then rises by 0.01 per tick toward this
                // value.
                LOOPS[i].want = weights[i] * LOOP_VOLUME[i];
            }
        }

        // The countdown keeps running below zero in the foundry, so a one-shot plays on the first
        // tick after leaving it.
        if (--next > 0 || foundry) return;

        // nextInt(200) gives 0 to 199, so the next one-shot comes 60 to 259 ticks later.
        next = 60 + RANDOM.nextInt(200);

        // The weights may be the zeroed foundry array only when the foundry is not active, because
        // the foundry case has already returned.
        QuantumRegion region = QuantumRegions.dithered(weights, (int) px, (int) pz);
        double angle = RANDOM.nextDouble() * Math.PI * 2;
        // The sound lands 6 to 24 blocks away horizontally in a random direction; for example,
        // angle 0 and distance 10 put it at px + 10, pz.
        double distance = 6 + RANDOM.nextDouble() * 18;
        double x = px + Math.cos(angle) * distance;
        double z = pz + Math.sin(angle) * distance;
        // Height starts from eye level and ranges from 2 below to 4 above; each region case then
        // adds its own vertical offset.
        double y = py + RANDOM.nextDouble() * 6 - 2;

        // Regions without a case play no one-shot, but the countdown has still been reset.
        switch (region) {
            case QuantumRegion.PRISMATIC_PLAIN -> play(SoundEvents.AMETHYST_BLOCK_CHIME, x, y, z, 0.9f, 0.5f + RANDOM.nextFloat() * 0.6f);
            case QuantumRegion.AMBER_TENDRILS -> play(RANDOM.nextBoolean() ? SoundEvents.FIRE_AMBIENT : SoundEvents.LAVA_POP, x, y + 8, z, 0.7f, 0.5f + RANDOM.nextFloat() * 0.3f);
            case QuantumRegion.VIOLET_CANYON -> play(RANDOM.nextInt(3) == 0 ? SoundEvents.LIGHTNING_BOLT_THUNDER : SoundEvents.BEACON_POWER_SELECT, x, y + 20, z, 0.35f, 0.4f + RANDOM.nextFloat() * 0.3f);
            case QuantumRegion.LATTICE_VOID -> play(SoundEvents.AMETHYST_BLOCK_RESONATE, x, y, z, 0.6f, 1.2f + RANDOM.nextFloat() * 0.6f);
            case QuantumRegion.STILL_HOUR -> play(SoundEvents.BELL_RESONATE, x, y, z, 0.5f, 0.5f);
            case QuantumRegion.PROBABILITY_SEA -> play(RANDOM.nextBoolean() ? SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT : SoundEvents.CONDUIT_AMBIENT_SHORT, x, y - 3, z, 0.6f, 0.6f + RANDOM.nextFloat() * 0.3f);
            case QuantumRegion.SHARDWOOD -> play(SoundEvents.AMETHYST_CLUSTER_STEP, x, y + 4, z, 0.9f, 0.8f + RANDOM.nextFloat() * 0.8f);
            case QuantumRegion.SPORE_MEADOW -> play(SoundEvents.FUNGUS_PLACE, x, y, z, 0.7f, 0.5f + RANDOM.nextFloat() * 0.3f);
            case QuantumRegion.DRIFT_ISLES -> play(SoundEvents.AMETHYST_BLOCK_CHIME, x, y - 10, z, 0.6f, 0.4f);
            case QuantumRegion.QUICKSTEP_FLATS -> play(SoundEvents.NOTE_BLOCK_HAT.value(), x, y, z, 0.5f, 1.8f + RANDOM.nextFloat() * 0.2f);
            case QuantumRegion.GRAVEWELL -> play(SoundEvents.WARDEN_HEARTBEAT, x, y - 4, z, 0.8f, 0.5f);
            case QuantumRegion.GALE_REACH -> play(SoundEvents.BREEZE_IDLE_GROUND, x, y + 2, z, 0.5f, 0.6f + RANDOM.nextFloat() * 0.3f);
            case QuantumRegion.SCARLET_WASTES -> play(RANDOM.nextInt(3) == 0 ? SoundEvents.LIGHTNING_BOLT_THUNDER : SoundEvents.FIRECHARGE_USE, x, y + 20, z, 0.3f, 0.4f + RANDOM.nextFloat() * 0.3f);
            case QuantumRegion.SHATTERED_REACH -> play(RANDOM.nextBoolean() ? SoundEvents.CHAIN_PLACE : SoundEvents.ANVIL_LAND, x, y, z, 0.25f, 0.4f + RANDOM.nextFloat() * 0.2f);
            case QuantumRegion.ASH_WASTES -> play(SoundEvents.SAND_STEP, x, y, z, 0.5f, 0.5f + RANDOM.nextFloat() * 0.2f);
            case QuantumRegion.BLOOD_CANYON -> play(RANDOM.nextBoolean() ? SoundEvents.HOGLIN_AMBIENT : SoundEvents.WEEPING_VINES_STEP, x, y + 6, z, 0.35f, 0.5f + RANDOM.nextFloat() * 0.2f);
            case QuantumRegion.BURNING_BADLANDS -> play(SoundEvents.FIRE_AMBIENT, x, y, z, 0.8f, 0.6f + RANDOM.nextFloat() * 0.3f);
            case QuantumRegion.INFERNAL_DEPTHS -> play(RANDOM.nextInt(3) == 0 ? SoundEvents.GHAST_AMBIENT : SoundEvents.LAVA_POP, x, y + (RANDOM.nextBoolean() ? 18 : -2), z, 0.4f, 0.4f + RANDOM.nextFloat() * 0.3f);
            case QuantumRegion.GILDED_GROVE -> play(RANDOM.nextInt(3) == 0 ? SoundEvents.AMETHYST_BLOCK_CHIME : SoundEvents.HONEY_BLOCK_SLIDE, x, y + 4, z, 0.5f, 0.7f + RANDOM.nextFloat() * 0.5f);
            case QuantumRegion.FLOATING_MESAS -> play(RANDOM.nextInt(4) == 0 ? SoundEvents.LIGHTNING_BOLT_THUNDER : SoundEvents.BEACON_AMBIENT, x, y + 24, z, 0.3f, 0.4f + RANDOM.nextFloat() * 0.3f);
            case QuantumRegion.TIDAL_EXPANSE -> play(RANDOM.nextBoolean() ? SoundEvents.CONDUIT_AMBIENT_SHORT : SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_AMBIENT, x, y + 12, z, 0.45f, 0.4f + RANDOM.nextFloat() * 0.25f);
            case QuantumRegion.AMBER_HOLLOWS -> play(RANDOM.nextBoolean() ? SoundEvents.AMETHYST_BLOCK_RESONATE : SoundEvents.AMETHYST_CLUSTER_STEP, x, y + 6, z, 0.7f, 0.6f + RANDOM.nextFloat() * 0.7f);
            case QuantumRegion.CHRONOPOLIS -> play(SoundEvents.BEACON_POWER_SELECT, x, y + 30, z, 0.2f, 0.35f + RANDOM.nextFloat() * 0.1f);
            default -> {}
        }
    }

    private static void play(SoundEvent sound, double x, double y, double z, float volume, float pitch) {
        // The sound is placed at a fixed world position in the ambient category, unlike the
        // listener-relative loops.
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound, SoundSource.AMBIENT, volume, pitch, RANDOM, x, y, z));
    }

    // Listener-relative, non-attenuated loop whose volume eases toward its region weight.
    static final class Loop extends AbstractTickableSoundInstance {

        /**
         * Target volume, written by onClientTick each tick.
         */
        float want;
        /**
         * Set when the ambience drops the loop, so the sound engine stops it on its next tick.
         */
        boolean gone;

        Loop(SoundEvent sound, float pitch) {
            super(sound, SoundSource.AMBIENT, SoundInstance.createUnseededRandom());
            // The loop starts silent with no delay and repeats until stopped; attenuation NONE
            // with relative positioning keeps it at full weight-driven volume, whatever the
            // player's position.
            looping = true;
            delay = 0;
            volume = 0;
            this.pitch = pitch;
            relative = true;
            attenuation = Attenuation.NONE;
        }

        @Override
        public boolean canStartSilent() {
            // Lets the sound engine accept the loop at volume zero so it can fade in from silence.
            return true;
        }

        @Override
        public void tick() {
            Minecraft mc = Minecraft.getInstance();

            if (gone || mc.level == null || !QuantumRealm.isLevel(mc.level)) {
                stop();
                return;
            }

            // Moves at most 0.01 per tick, so a full change from 0 to 0.85 takes 85 ticks.
            volume = Mth.approach(volume, want, 0.01f);

            // With relative set, the zero offset keeps the sound on the listener.
            x = 0;
            y = 0;
            z = 0;
        }
    }

}
