package com.melmelix.space.ship.client;

import com.melmelix.space.fuel.Autopilot;
import com.melmelix.space.ship.ShipSounds;
import com.melmelix.space.ship.SpaceshipEntity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;

/**
 * Engine audio for a {@link SpaceshipEntity}: five looping layers (idle,
 * cruise, boost, retro, tractor). Idle, cruise and boost are crossfaded by
 * thrust and boost input, retro and tractor swell on their own, and every
 * layer's pitch follows the ship's tier and throttle. In space all layers
 * play at 70% volume.
 */
final class ShipEngineSound extends AbstractTickableSoundInstance {

    // Layer indices; also passed to ShipSounds.engine to pick the layer's sound.
    static final int IDLE = 0, CRUISE = 1, BOOST = 2, RETRO = 3, TRACTOR = 4;

    /**
     * Array sizes and loops over layers use this; it must equal the number of layer indices above.
     */
    static final int LAYERS = 5;

    // Base volume of each layer, and the multiplier applied in space.
    static final float MASTER = 1.0F;
    static final float VOL_IDLE   = 0.6F * MASTER;
    static final float VOL_CRUISE = 0.7F * MASTER;
    static final float VOL_BOOST  = 0.75F * MASTER;
    static final float VOL_RETRO  = 0.6F * MASTER;
    static final float VOL_TRACTOR = 0.5F * MASTER;
    static final float SPACE      = 0.7F;

    // Every computed pitch is clamped into this band.
    static final float PITCH_MIN = 0.85F;
    static final float PITCH_MAX = 1.12F;

    // Ticks after a play before the sound manager is asked whether the
    // instance is still active.
    private static final int GRACE = 3;
    // Minimum ticks between two plays of the same layer.
    private static final int RETRY = 10;
    /**
     * Ticks for a full idle-to-cruise sweep: run moves 1/8 per tick, so 8 ticks from 0 to 1.
     */
    private static final float XFADE_RUN = 8.0F;
    /**
     * Ticks for a full cruise-to-boost sweep at 1/7 per tick.
     */
    private static final float XFADE_BOOST = 7.0F;

    /**
     * Keyed by entity id and touched only from the client tick; entries leave through step
     * returning false, an id reused by another ship, or the sweep.
     */
    private static final Map<Integer, Engine> ENGINES = new HashMap<>();

    private final Engine engine;
    private final int layer;
    private final boolean aboard;
    // Copy of the resolved sound with the tier's attenuation distance,
    // rebuilt on every resolve; only used when heard from outside.
    private Sound ranged;
    /**
     * Set when the engine replaces or stops this instance, so its own tick stops it even if the
     * sound manager still holds it.
     */
    private boolean retired;

    private ShipEngineSound(Engine engine, int layer, SoundEvent sound, boolean aboard) {
        super(sound, SoundSource.NEUTRAL, SoundInstance.createUnseededRandom());
        this.engine = engine;
        this.layer = layer;
        this.aboard = aboard;
        this.looping = true;
        this.delay = 0;
        // A small floor keeps the instance playing while the layer is silent.
        this.volume = Math.max(0.001F, engine.vol[layer]);
        this.pitch = engine.pitch[layer];
        if (aboard) {
            this.relative = true;
            this.attenuation = Attenuation.NONE;
            // Relative with no attenuation: a passenger hears every layer at the listener,
            // independent of where the ship moves.
            x = y = z = 0.0D;
        } else {
            place();
        }
    }

    private void place() {
        x = engine.ship.getX();
        y = engine.ship.getY() + 1.0D;
        z = engine.ship.getZ();
    }

    static boolean aboard(SpaceshipEntity ship) {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && mc.player.getVehicle() == ship;
    }

    /** The per-tick entry point: one shared engine per ship drives all
     *  five layers. */
    static void tick(SpaceshipEntity ship) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.isPaused()) return;
        Engine e = ENGINES.get(ship.getId());
        // The map is keyed by entity id, so an engine left over from a
        // different ship with the same id is dropped.
        if (e != null && e.ship != ship) {
            e.drop(mc.getSoundManager());
            e = null;
        }
        if (e == null) {
            // No engine is made for a silent, parked ship, so idle ships cost nothing each tick.
            if (!wanted(ship)) return;
            e = new Engine(ship);
            ENGINES.put(ship.getId(), e);
        }
        if (!e.step(mc)) {
            e.drop(mc.getSoundManager());
            // Two-argument remove only drops this exact engine, not one put under the same id
            // since.
            ENGINES.remove(ship.getId(), e);
        }
        // Periodic sweep of engines whose ships were removed or are in
        // another level and so no longer get ticked.
        if ((ship.tickCount & 63) == 0) sweep(mc.getSoundManager());
    }

    private static void sweep(SoundManager sm) {
        Iterator<Engine> it = ENGINES.values().iterator();
        while (it.hasNext()) {
            Engine e = it.next();
            if (e.ship.isRemoved() || e.ship.level() != Minecraft.getInstance().level) {
                e.drop(sm);
                it.remove();
            }
        }
    }

    /** Whether the ship is being carried: landing state 3, or a guided
     *  autopilot phase that hasn't reached its point yet. */
    static boolean beamed(SpaceshipEntity ship) {
        if (ship.landingState() == 3) return true;
        // 0.09 is 0.3 squared: the guided phase counts as carried until the ship is within 0.3
        // blocks of its point.
        return ship.apPhase() == Autopilot.Phase.GUIDED.ordinal()
            && ship.apPoint().distanceToSqr(ship.position()) > 0.09D;
    }

    /** In space only a passenger of the ship hears it; in atmosphere
     *  everyone does. */
    private static boolean audible(SpaceshipEntity ship) {
        return !ship.isRemoved() && (!ship.inSpace() || aboard(ship));
    }

    /** Powered, and either piloted or with the thrust bit set. */
    private static boolean running(SpaceshipEntity ship) {
        return ship.powered()
            && (ship.getControllingPassenger() != null
                || (ship.engines() & 1) != 0);
    }

    /** Whether an engine should be created for this ship: audible, and
     *  running, carried or firing retros. */
    private static boolean wanted(SpaceshipEntity ship) {
        return audible(ship) && (running(ship) || beamed(ship) || ship.retroFiring());
    }

    /** Per-ship state: per-tick crossfades for run/boost, retro and
     *  tractor swells, seat changes and layer retirement. */
    private static final class Engine {
        final SpaceshipEntity ship;
        final ShipEngineSound[] loops = new ShipEngineSound[LAYERS];
        /**
         * Starting far in the past lets the first play of each layer pass the RETRY gap at once.
         */
        final int[] playedAt = { -1000, -1000, -1000, -1000, -1000 };
        // Ticks each layer has spent at or below the audible threshold;
        // idle/cruise/boost are kept alive for 40 such ticks.
        final int[] quietFor = new int[LAYERS];
        final float[] vol = new float[LAYERS];
        final float[] pitch = { 1.0F, 1.0F, 1.0F, 1.0F, 1.0F };
        int clock;
        float level;   // throttle eased
        float run;     // idle -> cruise 0..1
        float boost;   // cruise -> boost 0..1
        float retro;   // 0..1 (asymmetric swell)
        float tractor; // 0..1
        float fade;    // 0..1 power fade
        boolean aboard;

        Engine(SpaceshipEntity ship) {
            this.ship = ship;
            this.aboard = ShipEngineSound.aboard(ship);
        }

        /** @return false once everything has settled to silence. */
        boolean step(Minecraft mc) {
            clock++;
            if (ship.isRemoved()) return false;
            SoundManager sm = mc.getSoundManager();
            boolean nowAboard = aboard(ship);
            if (nowAboard != aboard) {
                // Boarding or leaving switches between relative and placed
                // sounds: drop all layers so they restart.
                aboard = nowAboard;
                drop(sm);
            }
            boolean hear = audible(ship);
            boolean on = hear && running(ship);
            // Spools up in 5 ticks and down in about 9, so power-off tails out more slowly than
            // power-on.
            fade = on ? Math.min(1.0F, fade + 0.20F) : Math.max(0.0F, fade - 0.12F);
            // Engine bits: 1 = thrust, 0x20 = boost.
            int keys = ship.engines();
            boolean thrust = on && (keys & 1) != 0;
            boolean burn = thrust && (keys & 0x20) != 0;
            run = Mth.clamp(run + (thrust ? 1.0F : -1.0F) / XFADE_RUN, 0.0F, 1.0F);
            boost = Mth.clamp(boost + (burn ? 1.0F : -1.0F) / XFADE_BOOST, 0.0F, 1.0F);
            // Speed is normalised to 6 in space and 2 in atmosphere, capped at 1.
            float speed = (float) Math.min(1.0D, ship.velocity().length() / (ship.inSpace() ? 6.0D : 2.0D));
            // Example: thrust without boost at full speed wants min(1, 0.65 + 0.15) = 0.8.
            float want = thrust ? (burn ? 1.0F : 0.65F) : 0.2F;
            want = Math.min(1.0F, want + 0.15F * speed);
            // Eases toward want at 12% per tick rising and 6% falling.
            level += (want - level) * (want > level ? 0.12F : 0.06F);
            boolean firing = hear && ship.retroFiring();
            // Retro target 0.55 at rest, growing by 0.2 per unit of forward speed up to 1;
            // negative speed still floors at 0.55.
            float retroWant = firing ? (float) Mth.clamp(0.55D + ship.forwardSpeed() * 0.2D, 0.55D, 1.0D) : 0.0F;
            // Rises by up to 0.30 per tick and falls by 0.10, a fast attack with a slow release.
            retro = retro < retroWant
                ? Math.min(retroWant, retro + 0.30F)
                : Math.max(retroWant, retro - 0.10F);
            tractor = hear && beamed(ship) ? Math.min(1.0F, tractor + 0.08F)
                                           : Math.max(0.0F, tractor - 0.10F);

            float air = ship.inSpace() ? SPACE : 1.0F;
            // With run = 0.5, sin and cos are both about 0.707, so the squared gains sum to 1 and
            // loudness holds through the crossfade.
            float a = Mth.sin(run * Mth.HALF_PI), ac = Mth.cos(run * Mth.HALF_PI);
            float b = Mth.sin(boost * Mth.HALF_PI), bc = Mth.cos(boost * Mth.HALF_PI);
            float swell = 0.85F + 0.15F * level;
            // Equal-power crossfades (quarter sine/cosine); the fade
            // multiplier silences the power layers when the ship shuts down.
            vol[IDLE] = VOL_IDLE * ac * fade * air;
            vol[CRUISE] = VOL_CRUISE * a * bc * swell * fade * air;
            vol[BOOST] = VOL_BOOST * a * b * swell * fade * air;
            vol[RETRO] = VOL_RETRO * retro * air;
            vol[TRACTOR] = VOL_TRACTOR * tractor * air;

            // Higher tiers sound lower.
            int lv = ship.tier().level();
            // Tier 1 gives 1.03, tier 2 0.99, tier 3 1.04, tier 4 0.99, tier 5 0.94; tier 3
            // restarts the scale above tier 2.
            float size = lv >= 3 ? 1.04F - 0.05F * (lv - 3) : 1.03F - 0.04F * (lv - 1);
            pitch[IDLE] = Mth.clamp(size * (0.97F + 0.03F * level), PITCH_MIN, PITCH_MAX);
            pitch[CRUISE] = Mth.clamp(size * (0.95F + 0.07F * level + 0.030F * boost), PITCH_MIN, PITCH_MAX);
            pitch[BOOST] = Mth.clamp(size * (0.95F + 0.07F * level + 0.030F * boost), PITCH_MIN, PITCH_MAX);
            pitch[RETRO] = Mth.clamp(size * (0.96F + 0.06F * retro), PITCH_MIN, PITCH_MAX);
            // A slow wobble between 0.90 and 1.00 independent of tier and throttle.
            pitch[TRACTOR] = Mth.clamp(0.95F + 0.05F * Mth.sin(ship.tickCount * 0.05F), PITCH_MIN, PITCH_MAX);

            // Each needed layer is (re)started when its instance is missing,
            // stopped or no longer active; unneeded layers are retired.
            boolean any = false;
            boolean muted = mc.options.getSoundSourceVolume(SoundSource.MASTER) <= 0.0F
                         || mc.options.getSoundSourceVolume(SoundSource.NEUTRAL) <= 0.0F;
            for (int l = 0; l < LAYERS; l++) {
                // Power layers stay alive while powered and quiet under 40 ticks, so short dips in
                // the crossfade don't restart them; retro and tractor live only while audible.
                boolean need = l <= BOOST
                    ? fade > 0.0F && (vol[l] > 0.002F || quietFor[l] < 40)
                    : vol[l] > 0.002F;
                // Updated after need is read, so the 40-tick count uses the value from the
                // previous tick.
                quietFor[l] = vol[l] > 0.002F ? 0 : quietFor[l] + 1;
                if (!need) { retire(sm, l); continue; }
                any = true;
                // Nothing is started while the relevant volume sliders are at zero.
                if (muted) continue;
                ShipEngineSound s = loops[l];
                // The active check only applies once GRACE ticks have passed
                // since the last play.
                boolean lost = s == null || s.isStopped()
                    || (clock - playedAt[l] > GRACE && !sm.isActive(s));
                // A layer lost less than RETRY ticks after its last play waits, so a failing sound
                // is retried at most every 10 ticks.
                if (!lost || clock - playedAt[l] < RETRY) continue;
                // Clears any stopped or inactive instance before its replacement takes the slot,
                // so its tick sees it is no longer current.
                retire(sm, l);
                SoundEvent ev = l == TRACTOR ? ShipSounds.TRACTOR_HUM.get()
                    : ShipSounds.engine(ship.tier(), l);
                loops[l] = new ShipEngineSound(this, l, ev, aboard);
                playedAt[l] = clock;
                sm.play(loops[l]);
            }
            // Keeps the engine while any envelope is still above zero, so fades finish even after
            // every layer is retired.
            return any || fade > 0.0F || retro > 0.0F || tractor > 0.0F;
        }

        void retire(SoundManager sm, int l) {
            ShipEngineSound s = loops[l];
            if (s != null) {
                s.retired = true;
                sm.stop(s);
                loops[l] = null;
            }
        }

        void drop(SoundManager sm) {
            for (int l = 0; l < LAYERS; l++) {
                retire(sm, l);
                // Resetting playedAt lets the next step restart every layer at once, as after a
                // seat change.
                playedAt[l] = -1000;
            }
        }
    }

    /** Raises the resolved sound's attenuation distance to the tier's sound
     *  range when heard from outside. The resolved sound itself is never
     *  changed; a copy is kept in {@link #ranged}. */
    @Override
    public WeighedSoundEvents resolve(SoundManager manager) {
        WeighedSoundEvents events = super.resolve(manager);
        Sound base = sound;
        // Cleared first so an aboard instance or an empty sound falls back to the plain resolved
        // sound.
        ranged = null;
        if (!aboard && base != null && base != SoundManager.EMPTY_SOUND
                && base != SoundManager.INTENTIONALLY_EMPTY_SOUND) {
            // Never lowers the range: the larger of the sound's own distance and the tier's
            // rounded range.
            int range = Math.max(base.getAttenuationDistance(), Math.round(engine.ship.tier().soundRange()));
            ranged = new Sound(base.getLocation(), base.getVolume(), base.getPitch(), base.getWeight(),
                base.getType(), base.shouldStream(), base.shouldPreload(), range);
        }
        return events;
    }

    @Override
    public Sound getSound() {
        return ranged != null ? ranged : sound;
    }

    @Override
    public void tick() {
        // Stops itself when retired, replaced in its slot, or its ship is gone, even if the engine
        // is no longer stepped.
        if (retired || engine.loops[layer] != this || engine.ship.isRemoved()) {
            stop();
            return;
        }
        if (!aboard) place();
        // Same 0.001 floor as the constructor, so a silent layer keeps looping.
        volume = Math.max(0.001F, engine.vol[layer]);
        pitch = engine.pitch[layer];
    }
}
