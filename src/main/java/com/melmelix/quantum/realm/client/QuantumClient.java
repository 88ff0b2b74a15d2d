/*
 * Adds client-only atmosphere to the Quantum Realm dimension. A mod-bus listener registers
 * QuantumSky as the dimension's special effects. A per-tick listener reads the region weights at
 * the player's position and scatters a few particles, each styled by a region picked from those
 * weights. On even game ticks it also adds particles around nearby pillars, falls, vents, upfalls
 * and lattice nodes. A sound listener blends the per-region pitch table with the same weights and
 * swaps eligible one-shot sounds for a Bent wrapper that scales their pitch.
 */
package com.melmelix.quantum.realm.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.quantum.realm.QuantumBiomeLands;
import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quantum.realm.QuantumRegion;
import com.melmelix.quantum.realm.QuantumRegions;
import com.melmelix.quantum.realm.QuantumShape;
import com.melmelix.quantum.realm.QuantumWilds;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

import org.joml.Vector3f;

/**
 * Client-side ambience for the Quantum Realm: registers its sky, emits region-tinted particles near the
 * player and bends sound pitch by the blended regions.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class QuantumClient {
    /**
     * Holds only static listeners, so it is never instantiated.
     */
    private QuantumClient() {}

    /**
     * One generator shared by the tick and sound code for every particle choice, position and
     * drift.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    /**
     * RGB dust colours in the 0-1 range. Prismatic Plain picks any entry uniformly, while
     * Shardwood and Gale Reach read entries 1 and 3 directly, so reordering the array changes
     * those regions.
     */
    private static final Vector3f[] PRISM = {
            new Vector3f(1.00f, 0.75f, 0.45f),  // 0: sunset prism
            new Vector3f(0.50f, 0.95f, 1.00f),  // 1: crystal blue
            new Vector3f(1.00f, 0.55f, 0.90f),  // 2: pink prism
            new Vector3f(0.70f, 1.00f, 0.70f)   // 3: spectrum green
    };
    /**
     * Shared by the Violet Canyon and Floating Mesas dust.
     */
    private static final Vector3f VIOLET = new Vector3f(0.75f, 0.45f, 1.00f);
    /**
     * Used only by the Lattice Void dust.
     */
    private static final Vector3f GREEN = new Vector3f(0.45f, 1.00f, 0.70f);

    // Per-region sound pitch factors, blended by the region weights around the player.
    private static final float[] PITCH = {0.95f, 0.85f, 1.00f, 1.25f, 0.55f, 0.80f, 1.10f, 0.90f,
            1.05f, 1.45f, 0.65f, 1.00f, 0.90f, 0.95f, 0.90f, 0.90f, 0.90f, 0.80f, 1.05f, 0.85f,
            0.90f, 1.10f, 0.95f, 0.88f, 1.06f, 0.82f, 0.90f};

    /**
     * Registered on the mod bus rather than the game bus the outer class uses, because dimension
     * effect registration is fired on the mod bus.
     */
    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Mod {
        private Mod() {}

        @SubscribeEvent
        public static void skies(RegisterDimensionSpecialEffectsEvent event) {
            // The id must match the dimension's effects key, or the realm renders without
            // QuantumSky.
            event.register(MelmeLixMod.id("quantum_realm"), new QuantumSky());
        }
    }

    /**
     * Runs after every client tick. It returns early when there is no level or player, outside the
     * realm, or while paused, so no particles spawn during a pause.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        LocalPlayer p = mc.player;
        if (level == null || p == null || !QuantumRealm.isLevel(level) || mc.isPaused()) {
            return;
        }
        // Budget of random ambient samples per tick: 2 in low-performance mode, otherwise 5. The
        // feature particles further down are not limited by this.
        int n = LowPerf.on() ? 2 : 5;

        // Weight particles by the blended regions, so borders show a mix of both.
        float[] w = QuantumRegions.weights(p.getX(), p.getZ());

        for (int i = 0; i < n; i++) {
            // Each sample lands in a 36-block square centred on the player, from -18 to +18 on x
            // and z.
            double x = p.getX() + (RANDOM.nextDouble() - 0.5) * 36.0;
            double z = p.getZ() + (RANDOM.nextDouble() - 0.5) * 36.0;
            // The -0.4 offset skews height upward: the range is 8 blocks below to 12 above the
            // player.
            double y = p.getY() + (RANDOM.nextDouble() - 0.4) * 20.0;
            // The region is chosen per sample from the weights taken at the player, using the
            // sample's truncated coordinates; (int) rounds toward zero, so x of -0.7 and 0.7 both
            // give 0.
            QuantumRegion r = QuantumRegions.dithered(w, (int) x, (int) z);
            // Each branch draws extra random numbers for type and drift; the last three
            // addParticle arguments are velocity.
            switch (r) {
                case PRISMATIC_PLAIN -> {
                    // One in three samples is a rising end rod; the rest are dust in one of the
                    // four prism colours.
                    if (RANDOM.nextInt(3) == 0) {
                        level.addParticle(ParticleTypes.END_ROD, x, y, z, 0, 0.004, 0);
                    } else {
                        Vector3f c = PRISM[RANDOM.nextInt(PRISM.length)];
                        level.addParticle(new DustParticleOptions(c, 0.9f), x, y, z,
                                (RANDOM.nextDouble() - 0.5) * 0.01, 0.01, (RANDOM.nextDouble() - 0.5) * 0.01);
                    }
                }
                case AMBER_TENDRILS -> {
                    // Drifting embers and sparse ash.
                    if (RANDOM.nextInt(4) == 0) {
                        // One in four is a rising flame; the ash instead starts 6 blocks above the
                        // sample point with no velocity.
                        level.addParticle(ParticleTypes.SMALL_FLAME, x, y, z, 0, 0.03, 0);
                    } else {
                        level.addParticle(ParticleTypes.ASH, x, y + 6.0, z, 0, 0, 0);
                    }
                }
                // Dust sinks slightly, with horizontal jitter of up to ±0.01 per axis.
                case VIOLET_CANYON -> level.addParticle(new DustParticleOptions(VIOLET, 0.7f), x, y, z,
                        (RANDOM.nextDouble() - 0.5) * 0.02, -0.004, (RANDOM.nextDouble() - 0.5) * 0.02);
                case LATTICE_VOID -> {
                    // One in three is a glow; the rest are green dust. Both rise at 0.006.
                    if (RANDOM.nextInt(3) == 0) {
                        level.addParticle(ParticleTypes.GLOW, x, y, z, 0, 0.006, 0);
                    } else {
                        level.addParticle(new DustParticleOptions(GREEN, 0.6f), x, y, z, 0, 0.006, 0);
                    }
                }
                // Still Hour only emits motionless white ash.
                case STILL_HOUR -> level.addParticle(ParticleTypes.WHITE_ASH, x, y, z, 0, 0, 0);
                case PROBABILITY_SEA -> {
                    // One in three is a glow; the rest are teal dust.
                    if (RANDOM.nextInt(3) == 0) level.addParticle(ParticleTypes.GLOW, x, y, z, 0, 0.01, 0);
                    else level.addParticle(new DustParticleOptions(TEAL, 0.8f), x, y, z, 0, 0.01, 0);
                }
                case SHARDWOOD -> {
                    // One in four is a falling end rod; the rest split evenly between rose and
                    // crystal-blue dust.
                    if (RANDOM.nextInt(4) == 0) level.addParticle(ParticleTypes.END_ROD, x, y, z, 0, -0.003, 0);
                    else level.addParticle(new DustParticleOptions(
                            RANDOM.nextBoolean() ? ROSE : PRISM[1], 0.7f), x, y, z, 0, -0.003, 0);
                }
                case SPORE_MEADOW -> {
                    // One in three is spore blossom. The other two thirds split in half, so warped
                    // spores and purple dust are each about one third overall.
                    if (RANDOM.nextInt(3) == 0) level.addParticle(ParticleTypes.SPORE_BLOSSOM_AIR, x, y, z, 0, 0.004, 0);
                    else if (RANDOM.nextBoolean()) level.addParticle(ParticleTypes.WARPED_SPORE, x, y, z, 0, 0.004, 0);
                    else level.addParticle(new DustParticleOptions(SPORE, 0.8f), x, y, z, 0, 0.004, 0);
                }
                case DRIFT_ISLES -> {
                    if (RANDOM.nextInt(3) == 0) {
                        // Clouds start 8 blocks below the sample and drift toward +x.
                        level.addParticle(ParticleTypes.CLOUD, x, y - 8.0, z, 0.02, 0.005, 0);
                    } else {
                        level.addParticle(ParticleTypes.END_ROD, x, y, z, 0, 0.01, 0);
                    }
                }
                // Horizontal speed reaches ±0.3 per axis, far faster than other regions' drift.
                case QUICKSTEP_FLATS -> level.addParticle(new DustParticleOptions(GOLD, 0.7f), x, y, z,
                        (RANDOM.nextDouble() - 0.5) * 0.6, 0, (RANDOM.nextDouble() - 0.5) * 0.6); // speed streaks
                // Ink dust starts 6 blocks up and falls at 0.5 per tick.
                case GRAVEWELL -> level.addParticle(new DustParticleOptions(INK, 1.1f), x, y + 6.0, z,
                        0, -0.5, 0); // falling dust
                // The velocity is fixed, so every shard drifts in the same +x, +z direction.
                case GALE_REACH -> level.addParticle(new DustParticleOptions(PRISM[3], 0.6f), x, y, z,
                        0.2, 0, 0.1); // wind-blown shards
                case SCARLET_WASTES -> {
                    // One in five is an electric spark; the rest are rust dust.
                    if (RANDOM.nextInt(5) == 0) level.addParticle(ParticleTypes.ELECTRIC_SPARK, x, y, z, 0, 0.01, 0);
                    else level.addParticle(new DustParticleOptions(RUST, 0.7f), x, y, z, 0, 0.01, 0);
                }
                case SHATTERED_REACH -> {
                    // One in four is a small flame; the rest are grey dust from the ASH colour,
                    // not the ash particle type.
                    if (RANDOM.nextInt(4) == 0) level.addParticle(ParticleTypes.SMALL_FLAME, x, y, z, 0, 0.02, 0);
                    else level.addParticle(new DustParticleOptions(ASH, 1.0f), x, y, z, 0, 0.02, 0);
                }
                // One in three is ash and the rest white ash, starting 4 blocks up and drifting
                // sideways while sinking.
                case ASH_WASTES -> level.addParticle(RANDOM.nextInt(3) == 0 ? ParticleTypes.ASH : ParticleTypes.WHITE_ASH,
                        x, y + 4.0, z, 0.02, -0.01, 0.01);
                case BLOOD_CANYON -> {
                    // One in three is a crimson spore; the rest are rust dust.
                    if (RANDOM.nextInt(3) == 0) level.addParticle(ParticleTypes.CRIMSON_SPORE, x, y, z, 0, 0.004, 0);
                    else level.addParticle(new DustParticleOptions(RUST, 0.8f), x, y, z, 0, 0.004, 0);
                }
                // One in three is smoke and the rest small flames, all starting 6 blocks below and
                // rising at 0.04.
                case BURNING_BADLANDS -> level.addParticle(RANDOM.nextInt(3) == 0 ? ParticleTypes.SMOKE : ParticleTypes.SMALL_FLAME,
                        x, y - 6.0, z, 0, 0.04, 0);
                case INFERNAL_DEPTHS -> {
                    // One in four is lava. The rest split between flame and ash, so each is 3/8 of
                    // samples.
                    if (RANDOM.nextInt(4) == 0) level.addParticle(ParticleTypes.LAVA, x, y, z, 0, 0.03, 0);
                    else if (RANDOM.nextBoolean()) level.addParticle(ParticleTypes.FLAME, x, y, z, 0, 0.03, 0);
                    else level.addParticle(ParticleTypes.ASH, x, y, z, 0, 0.03, 0);
                }
                case GILDED_GROVE -> {
                    if (RANDOM.nextInt(5) == 0) {
                        // One in five is a wax spark thrown up at 0.2 with sideways speed up to
                        // ±0.2. Otherwise the dust is amber one time in three and gold the rest.
                        level.addParticle(ParticleTypes.WAX_ON, x, y, z, (RANDOM.nextDouble() - 0.5) * 0.4, 0.2, 0);
                    } else {
                        level.addParticle(new DustParticleOptions(RANDOM.nextInt(3) == 0 ? AMBER : GOLD, 0.8f),
                                x, y, z, 0.01, 0.004, 0.006);
                    }
                }
                case FLOATING_MESAS -> {
                    // Every particle here starts 4 blocks up and sinks at 0.01.
                    if (RANDOM.nextInt(5) == 0) level.addParticle(ParticleTypes.END_ROD, x, y + 4.0, z, 0, -0.01, 0);
                    else level.addParticle(new DustParticleOptions(
                            RANDOM.nextBoolean() ? VIOLET : ROSE, 0.7f), x, y + 4.0, z, 0, -0.01, 0);
                }
                case TIDAL_EXPANSE -> {
                    // Glow and teal dust share one fixed drift along +x and +z.
                    if (RANDOM.nextInt(4) == 0) level.addParticle(ParticleTypes.GLOW, x, y, z, 0.12, 0, 0.07);
                    else level.addParticle(new DustParticleOptions(TEAL, 0.6f), x, y, z, 0.12, 0, 0.07);
                }
                case AMBER_HOLLOWS -> {
                    // One in three is an end rod; the rest split evenly between amber and rose
                    // dust.
                    if (RANDOM.nextInt(3) == 0) level.addParticle(ParticleTypes.END_ROD, x, y, z, 0, 0.005, 0);
                    else level.addParticle(new DustParticleOptions(
                            RANDOM.nextBoolean() ? AMBER : ROSE, 0.7f), x, y, z, 0, 0.005, 0);
                }
                case CHRONOPOLIS -> {
                    // Only one sample in three emits anything, so Chronopolis is the sparsest
                    // branch.
                    if (RANDOM.nextInt(3) == 0) {
                        level.addParticle(new DustParticleOptions(STEEL, 0.6f), x, y + 6.0, z, 0, -0.01, 0);
                    }
                }
                // Regions with no branch emit nothing, but the sample still counts against the
                // budget n.
                default -> { }
            }
        }

        // Every other tick: particles anchored to nearby features (pillars, falls, vents, upfalls, lattice nodes).
        if (level.getGameTime() % 2L == 0L) {
            // The weight array is indexed by region ordinal. Sparks appear only when Violet Canyon
            // holds over 0.2 of the weight at the player.
            if (w[QuantumRegion.VIOLET_CANYON.ordinal()] > 0.2f) {
                // Each pillar returned for the radius 48 gets one spark per pass.
                for (int[] pil : QuantumShape.pillarsNear(
                        p.getBlockX(), p.getBlockZ(), 48)) {
                    // Spark height is random within ±20 blocks of the player.
                    double y = p.getY() + (RANDOM.nextDouble() - 0.5) * 40.0;
                    // at[0] and at[1] give the pillar's x and z at that height, used as the ring
                    // centre.
                    double[] at = QuantumShape.pillarAt(pil, y);
                    double a = RANDOM.nextDouble() * Math.PI * 2;
                    // Sparks sit on a ring 4.5 to 7.5 blocks from the pillar centre. The flame
                    // uses the same angle at radius 3, one time in four.
                    double rr = 4.5 + RANDOM.nextDouble() * 3.0;
                    level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                            at[0] + Math.cos(a) * rr, y, at[1] + Math.sin(a) * rr, 0, 0.1, 0);
                    if (RANDOM.nextInt(4) == 0) {
                        level.addParticle(ParticleTypes.FLAME,
                                at[0] + Math.cos(a) * 3.0, y, at[1] + Math.sin(a) * 3.0, 0, 0.2, 0);
                    }
                }
            }
            // Floating Mesas falls: amber dust pouring down, wax splashes thrown up at the base.
            if (w[QuantumRegion.FLOATING_MESAS.ordinal()] > 0.15f) {
                // Each fall yields one dust and one splash particle per pass, used only when
                // Floating Mesas weighs over 0.15.
                for (int[] f : QuantumBiomeLands.fallsNear(
                        p.getBlockX(), p.getBlockZ(), 56)) {
                    double a = RANDOM.nextDouble() * Math.PI * 2;
                    // Dust lies 1.5 to 3 blocks from the fall's block centre.
                    double rr = 1.5 + RANDOM.nextDouble() * 1.5;
                    // The height spans from f[3]+1 over f[2]-f[3] blocks, kept at 1 or more. With
                    // f[2]=80 and f[3]=60, y runs from 61 to 81.
                    double y = f[3] + 1 + RANDOM.nextDouble() * Math.max(1, f[2] - f[3]);
                    level.addParticle(new DustParticleOptions(AMBER, 1.2f),
                            f[0] + 0.5 + Math.cos(a) * rr, y, f[1] + 0.5 + Math.sin(a) * rr,
                            0, -0.3, 0);
                    // splash at the base of the fall
                    level.addParticle(ParticleTypes.WAX_ON,
                            f[0] + 0.5 + Math.cos(a) * 2.5, f[3] + 1.2, f[1] + 0.5 + Math.sin(a) * 2.5,
                            Math.cos(a) * 3.0, 4.0 + RANDOM.nextDouble() * 4.0, Math.sin(a) * 3.0);
                }
            }

            // Unfinished Wilds: steam from the vents, motes rising from the upfalls
            for (int[] v : QuantumWilds.ventsNear(p.getBlockX(), p.getBlockZ(), 40)) {
                // Vents and upfalls are not gated by region weight; only the lookups' results
                // decide them. Steam spawns within 2.6 blocks of the vent, 1 to 5 blocks above
                // v[1].
                double a = RANDOM.nextDouble() * Math.PI * 2;
                double rr = RANDOM.nextDouble() * 2.6;
                level.addParticle(ParticleTypes.CLOUD,
                        v[0] + 0.5 + Math.cos(a) * rr, v[1] + 1 + RANDOM.nextDouble() * 4.0,
                        v[2] + 0.5 + Math.sin(a) * rr, 0, 0.45, 0);
            }
            for (int[] u : QuantumWilds.upfallsNear(p.getBlockX(), p.getBlockZ(), 48)) {
                double a = RANDOM.nextDouble() * Math.PI * 2;
                // Taking the square root spreads points evenly over the disc of radius u[2], where
                // a plain random radius would crowd the centre. Half the points fall within about
                // 0.71 of the radius.
                double rr = Math.sqrt(RANDOM.nextDouble()) * u[2];
                level.addParticle(ParticleTypes.END_ROD,
                        u[0] + 0.5 + Math.cos(a) * rr, u[3] + 1 + RANDOM.nextDouble() * 3.0,
                        u[1] + 0.5 + Math.sin(a) * rr, 0, 0.18, 0);
            }
            // Lattice motes appear only when Lattice Void holds over 0.2 of the weight.
            if (w[QuantumRegion.LATTICE_VOID.ordinal()] > 0.2f) {
                // The shift pair snaps the origin down to a multiple of 16, also for negatives: 37
                // gives 32, and -5 gives -16.
                List<int[]> nodes = QuantumShape.latticeNodes(
                        (p.getBlockX() >> 4) << 4, (p.getBlockZ() >> 4) << 4, 40);
                for (int[] nd : nodes) {
                    // Nodes more than 48 blocks from the player on either axis are skipped.
                    if (Math.abs(nd[0] - p.getX()) > 48 || Math.abs(nd[2] - p.getZ()) > 48) continue;
                    double a = RANDOM.nextDouble() * Math.PI * 2;
                    // nd[3] serves as both radius and half-height, so motes fill a cylinder around
                    // the node centre, ±nd[3] vertically.
                    double rr = RANDOM.nextDouble() * nd[3];
                    level.addParticle(ParticleTypes.END_ROD,
                            nd[0] + 0.5 + Math.cos(a) * rr, nd[1] + 0.5 - nd[3] + RANDOM.nextDouble() * nd[3] * 2,
                            nd[2] + 0.5 + Math.sin(a) * rr, 0, 0.12, 0);
                }
            }
        }
    }

    /**
     * Sees every sound the client is about to play, but only changes them inside the realm once a
     * level and player exist.
     */
    @SubscribeEvent
    public static void onPlaySound(PlaySoundEvent event) {
        SoundInstance s = event.getSound();
        Minecraft mc = Minecraft.getInstance();
        if (s == null || mc.level == null || mc.player == null || !QuantumRealm.isLevel(mc.level)) return;
        // Music, records and listener-relative sounds such as the UI keep their normal pitch;
        // records are later stopped by their original instance, which must stay the one the
        // engine tracks.
        if (s.getSource() == SoundSource.MUSIC || s.getSource() == SoundSource.RECORDS || s.isRelative()) return;
        if (s instanceof Bent || s instanceof TickableSoundInstance) return;               // ours, or ticked each frame
        // Looping sounds keep their authored pitch: the engine would track the wrapper, so
        // stopping the original instance would not reach it.
        if (s.isLooping()) return;
        // Blends PITCH with the weights at the player into one factor k.
        float k = QuantumSky.blend(PITCH, QuantumRegions.weights(mc.player.getX(), mc.player.getZ()));
        // Factors within 0.02 of 1 leave the sound untouched: 0.985 plays as is, while 0.97 is
        // wrapped.
        if (Math.abs(k - 1f) > 0.02f) {
            event.setSound(new Bent(s, k));
        }
    }

    /** Wraps a sound, scaling its pitch by the given factor (clamped to 0.5-2.0). */
    record Bent(SoundInstance inner, float factor) implements SoundInstance {
        /**
         * Every member except getPitch forwards to the wrapped sound, so position, volume, source
         * and attenuation stay the same.
         */
        @Override public ResourceLocation getLocation() { return inner.getLocation(); }
        @Override public WeighedSoundEvents resolve(SoundManager manager) { return inner.resolve(manager); }
        @Override public Sound getSound() { return inner.getSound(); }
        @Override public SoundSource getSource() { return inner.getSource(); }
        @Override public boolean isLooping() { return inner.isLooping(); }
        @Override public boolean isRelative() { return inner.isRelative(); }
        @Override public int getDelay() { return inner.getDelay(); }
        @Override public float getVolume() { return inner.getVolume(); }
        /**
         * With factor 0.55, pitch 1.0 becomes 0.55 and pitch 0.8 would give 0.44, clamped up to
         * 0.5. Pitch 1.5 with factor 1.45 gives 2.175, clamped to 2.0.
         */
        @Override public float getPitch() { return Mth.clamp(inner.getPitch() * factor, 0.5f, 2.0f); }
        @Override public double getX() { return inner.getX(); }
        @Override public double getY() { return inner.getY(); }
        @Override public double getZ() { return inner.getZ(); }
        @Override public Attenuation getAttenuation() { return inner.getAttenuation(); }
        @Override public boolean canStartSilent() { return inner.canStartSilent(); }
        @Override public boolean canPlaySound() { return inner.canPlaySound(); }
    }

    // Further region dust colours.
    private static final Vector3f TEAL = new Vector3f(0.30f, 1.00f, 0.85f);
    /**
     * Used by Shardwood, Floating Mesas and Amber Hollows.
     */
    private static final Vector3f ROSE = new Vector3f(1.00f, 0.65f, 0.90f);
    private static final Vector3f SPORE = new Vector3f(0.85f, 0.45f, 1.00f);
    /**
     * Used by Quickstep Flats and, two times in three, Gilded Grove.
     */
    private static final Vector3f GOLD = new Vector3f(1.00f, 0.85f, 0.35f);
    private static final Vector3f INK = new Vector3f(0.35f, 0.25f, 0.60f);
    private static final Vector3f ASH = new Vector3f(0.45f, 0.43f, 0.50f);
    /**
     * Used by both Scarlet Wastes and Blood Canyon.
     */
    private static final Vector3f RUST = new Vector3f(0.85f, 0.25f, 0.15f);
    /**
     * Used by the Floating Mesas falls, Gilded Grove and Amber Hollows.
     */
    private static final Vector3f AMBER = new Vector3f(1.00f, 0.60f, 0.20f);
    /**
     * Emitted only by Chronopolis, one sample in three.
     */
    private static final Vector3f STEEL = new Vector3f(0.55f, 0.70f, 0.95f);  // Chronopolis
}
