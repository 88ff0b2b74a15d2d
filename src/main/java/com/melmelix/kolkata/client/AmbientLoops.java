/*
 * Plays client-side ambient sound for whichever street the player stands on. After each client
 * tick it works out the street from the level and position, then reconciles the looping beds in
 * PLAYING with the set that street wants. It also counts down two tick timers, one for villager
 * murmurs and one for weighted one-shot sounds. Beds are tickable instances that steer their own
 * volume toward a drifting target scaled by hush(). An unwanted bed is flagged to fade out rather
 * than stopped at once. Losing the level or player ends every bed, and pausing freezes the timers.
 */
package com.melmelix.kolkata.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.cinema.client.SceneCamClient;
import com.melmelix.flashback.Flashback;
import com.melmelix.flashback.FlashbackLayout;
import com.melmelix.kolkata.Kolkata;
import com.melmelix.kolkata.KolkataRegistry;
import com.melmelix.mischief.nyc.NycCity;
import com.melmelix.pointbreak.MockAsgard;
import com.melmelix.pointbreak.jotun.Jotunheim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

/**
 * The street's sound bed — looping beds per street, plus randomly spaced one-shot sounds
 * and villager murmurs on the outdoor streets.
 *
 *   Kolkata: traffic and night beds, shots and murmurs
 *   Brooklyn: its own traffic bed and shots
 *   Facility: the facility loop only
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class AmbientLoops {

    private AmbientLoops() {}

    /**
     * where() returns null when the player is on none of these, and beds(null) is empty, so every
     * playing bed is then flagged to fade.
     */
    enum Street { KOLKATA, BROOKLYN, FACILITY }

    /**
     * A one-shot sound with its weight in the table and the ranges its volume, pitch, distance
     * and height are rolled from. far() shots are played without position or attenuation.
     */
    record Shot(String id, float weight,
                float vol0, float vol1, float pitch0, float pitch1, float dist0, float dist1,
                float up0, float up1, boolean far) {}

    /**
     * Distance and height stay zero because play() never reads them for far shots; only volume and
     * weight vary per entry.
     */
    private static Shot far(String id, float w, float v0, float v1) {
        return new Shot(id, w, v0, v1, .94f, 1.06f, 0f, 0f, 0f, 0f, true);
    }

    /**
     * Weights are relative and sum to 34.5. The horn id appears both near and far, so once a horn
     * plays, pick() leaves both entries out of the next draw.
     */
    static final List<Shot> KOLKATA = List.of(
            new Shot("amb.kolkata.horn",          8, .45f, 1.00f, .85f, 1.20f, 6f, 14f, 0f, 1.5f, false),
            new Shot("amb.kolkata.cycle_bell",    5, .35f, .75f,  .90f, 1.12f, 3f, 10f, 0f, 1.5f, false),
            new Shot("amb.kolkata.rickshaw_knock",2, .35f, .65f,  .90f, 1.10f, 4f, 12f, 0f, 1.5f, false),
            new Shot("amb.kolkata.dog",           2, .30f, .65f,  .88f, 1.12f, 8f, 14f, 0f, 1.5f, false),
            new Shot("amb.kolkata.crow",          2, .25f, .55f,  .92f, 1.08f, 6f, 14f, 4f, 10f, false),
            new Shot("amb.kolkata.scooter",       4, .45f, .90f,  .88f, 1.15f, 5f, 12f, 0f, 1.5f, false),
            new Shot("amb.kolkata.auto",          3, .45f, .85f,  .90f, 1.10f, 5f, 12f, 0f, 1.5f, false),
            new Shot("amb.kolkata.radio",         1, .25f, .50f,  .92f, 1.08f, 5f, 12f, 3f, 8f, false),
            new Shot("amb.kolkata.cooker",        .7f, .20f, .40f, .92f, 1.08f, 4f, 10f, 3f, 8f, false),
            new Shot("amb.kolkata.cups",         1.5f, .25f, .45f, .90f, 1.10f, 2f, 7f, 0f, 1.5f, false),
            far("amb.kolkata.tram_bell", 1, .20f, .35f),
            far("amb.kolkata.temple_bell", .8f, .15f, .30f),
            far("amb.kolkata.conch", .5f, .12f, .25f),
            far("amb.kolkata.horn", 3, .12f, .25f));

    /**
     * The weights sum to 18. Trolley and klaxon appear near and far, so both entries of the
     * last-played id are excluded together.
     */
    static final List<Shot> BROOKLYN = List.of(
            new Shot("amb.brooklyn.klaxon",        4, .40f, .90f, .88f, 1.12f, 6f, 14f, 0f, 1.5f, false),
            new Shot("amb.brooklyn.trolley",       2, .35f, .70f, .95f, 1.05f, 6f, 14f, 0f, 1.5f, false),
            new Shot("amb.brooklyn.hooves",        2, .40f, .80f, .92f, 1.08f, 4f, 12f, 0f, 1.5f, false),
            new Shot("amb.brooklyn.whistle",     1.5f, .25f, .50f, .95f, 1.05f, 8f, 14f, 0f, 1.5f, false),
            new Shot("amb.brooklyn.motor",         3, .45f, .85f, .88f, 1.12f, 5f, 12f, 0f, 1.5f, false),
            new Shot("amb.brooklyn.pigeons",     1.5f, .30f, .55f, .92f, 1.08f, 3f, 9f, 3f, 8f, false),
            new Shot("amb.kolkata.dog",          1.5f, .30f, .60f, .85f, 1.05f, 8f, 14f, 0f, 1.5f, false),
            far("amb.brooklyn.trolley", 1, .15f, .30f),
            far("amb.brooklyn.klaxon", 1.5f, .12f, .25f));

    /* Villager sounds used as crowd ambience: {sound, weight, base volume}, picked by weight on a
       short random timer and placed at a random spot around the player. */
    private static final Object[][] MURMURS = {
            {SoundEvents.VILLAGER_AMBIENT, 6f, .22f},
            {SoundEvents.WANDERING_TRADER_AMBIENT, 3f, .18f},
            {SoundEvents.VILLAGER_TRADE, 1.5f, .16f},
            {SoundEvents.VILLAGER_YES, .8f, .14f},
            {SoundEvents.VILLAGER_NO, .6f, .14f},
            {SoundEvents.WANDERING_TRADER_YES, .5f, .14f},
    };
    /**
     * Decremented only on ticks spent on the Kolkata street, so it keeps its count while the
     * player is elsewhere.
     */
    private static int nextMurmur = 20;

    /**
     * Each pair is an id and its base volume as text; beds() parses the volumes on every call.
     */
    private static final String[][] KOLKATA_BEDS = { {"amb.kolkata.bed_traffic", "0.5"}, {"amb.kolkata.bed_night","0.35"} };
    private static final String[][] BROOKLYN_BEDS = { {"amb.brooklyn.bed_traffic", "0.55"} };

    private static final Map<String, SoundEvent> EVENTS = new HashMap<>();
    /**
     * Keyed by sound id, so at most one bed per id is tracked; a fading one is replaced rather
     * than joined.
     */
    private static final Map<String, Bed> PLAYING = new HashMap<>();
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Reset to 40 on every tick spent off the outdoor streets, so each arrival waits about two
     * seconds before a shot.
     */
    private static int nextShot = 40; // a breath before the first one
    /**
     * Id of the last shot pick() returned, which the next draw leaves out.
     */
    private static String lastShot = "";

    /**
     * The sound event for an id — created once per id.
     */
    static SoundEvent event(String id) {
        // Each distinct id creates one variable-range event, which later calls for the same id
        // reuse.
        return EVENTS.computeIfAbsent(id, k -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id(k)));
    }

    /**
     * The region exclusions are checked before the facility test, so a facility spot inside one of
     * those regions yields no street.
     */
    private static Street where(Minecraft mc) {
        if (mc.level == null || mc.player == null) return null;

        if (Kolkata.isLevel(mc.level)) {
            // other regions inside this level get no street ambience
            if (Jotunheim.region(mc.player.getX())) return null;
            if (MockAsgard.region(mc.player.getX())) return null;
            if (NycCity.region(mc.player.getX(), mc.player.getZ())) return null;
            return Kolkata.facility(mc.player.getX()) ? Street.FACILITY : Street.KOLKATA;
        }

        if (Flashback.isLevel(mc.level)) {
            // Brooklyn needs both the area and a height above 60; at exactly y 60 the result is
            // null.
            FlashbackLayout.Area area = FlashbackLayout.areaAt(mc.player.getBlockX(), mc.player.getBlockZ());
            if (area == FlashbackLayout.Area.BROOKLYN && mc.player.getY() > 60)
                return Street.BROOKLYN;
        }

        return null;
    }

    /**
     * A fresh map is built on every tick, so the caller may compare it freely against PLAYING.
     */
    private static Map<String, Float> beds(Street s) {
        Map<String, Float> out = new HashMap<>();
        if (s == Street.KOLKATA || s == Street.BROOKLYN) {
            for (String[] b : (s == Street.KOLKATA ? KOLKATA_BEDS : BROOKLYN_BEDS))
                out.put(b[0], Float.parseFloat(b[1]));
        } else if (s == Street.FACILITY) {
            // The key is the registered loop's id path, which onClientTick matches to use the
            // registered event instead of event().
            out.put(KolkataRegistry.FACILITY_LOOP.getId().getPath(), 0.70F);
        }
        return out;
    }

    /**
     * Volume scale for where you are: quieter without sky above (except in the facility),
     * and quieter again while a scene camera is playing.
     */
    static float hush(Minecraft mc, boolean facility) {
        // Example: indoors with a scene camera running gives 0.45 × 0.6 = 0.27.
        float k = 1.0f;
        // Sky is tested from the block above the player's feet, roughly head height.
        if (!facility && mc.level != null && mc.player != null
                && !mc.level.canSeeSky(mc.player.blockPosition().above()))
            k = 0.45f;
        if (SceneCamClient.playing()) k *= 0.6f;
        return k;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();

        // Timers are not reset here, only beds are ended and forgotten.
        if (mc.level == null || mc.player == null) {
            if (!PLAYING.isEmpty()) {
                for (Bed b : PLAYING.values()) b.end();
                PLAYING.clear();
            }
            return;
        }
        // Returning early freezes both timers and leaves bed flags untouched.
        if (mc.isPaused()) return;

        Street s = where(mc);
        Map<String, Float> want = beds(s);

        // Keys are gathered first so PLAYING is not modified while its entries are being iterated.
        List<String> gone = new ArrayList<>();
        for (Map.Entry<String, Bed> e : PLAYING.entrySet()) {
            Bed b = e.getValue();
            // A bed is dropped once stopped, or once the sound manager hasn't reported it active
            // and its age passes 40. Age rises both here and in Bed.tick. Dropping it lets the
            // loop below start a fresh one.
            if (b.isStopped() || (!mc.getSoundManager().isActive(b) && ++b.age > 40)) {
                gone.add(e.getKey());
                continue;
            }
            // The bed then fades and stops itself, and a later pass removes it as stopped.
            if (!want.containsKey(e.getKey())) b.fadeOut = true;
        }
        for (String k : gone) PLAYING.remove(k);

        for (Map.Entry<String, Float> e : want.entrySet()) {
            Bed b = PLAYING.get(e.getKey());
            // A wanted bed that is still live is kept; one that is fading, for example after
            // stepping off and back on, is ended and a new one fades in from zero.
            if (b != null && !b.fadeOut) continue;
            if (b != null) b.end(); // replacing one that is fading out
            SoundEvent ev = e.getKey().equals(KolkataRegistry.FACILITY_LOOP.getId().getPath())
                    ? KolkataRegistry.FACILITY_LOOP.get() : event(e.getKey());
            // The facility flag exempts the bed from the sky check and fixes its drift target at
            // 1.
            Bed nb = new Bed(ev, e.getValue(), s == Street.FACILITY);
            PLAYING.put(e.getKey(), nb);
            mc.getSoundManager().play(nb);
        }

        // the murmurs — only on the Kolkata street
        if (s == Street.KOLKATA && --nextMurmur <= 0) {
            // Next gap is 8 to 33 ticks, with a 25% chance of a short 3 to 7 tick burst instead.
            murmur(mc);
            nextMurmur = 8 + RANDOM.nextInt(26);
            if (RANDOM.nextFloat() < 0.25f) nextMurmur = 3 + RANDOM.nextInt(5);
        }

        // one-shots — only on the outdoor streets
        if (s != Street.KOLKATA && s != Street.BROOKLYN) { nextShot = 40; return; }
        // Counted down only on the outdoor streets, since other streets returned above.
        if (--nextShot > 0) return;

        boolean city = s == Street.KOLKATA;
        // Gaps run 14 to 69 ticks in Kolkata and 30 to 109 in Brooklyn. The 15% silence adds 60 to
        // 159 more, so the longest Brooklyn wait is 109 + 159 = 268 ticks.
        nextShot = city ? (14 + RANDOM.nextInt(56)) : (30 + RANDOM.nextInt(80)); // denser in Kolkata
        if (RANDOM.nextFloat() < 0.15f) nextShot += 60 + RANDOM.nextInt(100); // the silences

        // The timer is already reset, so a null pick just skips this round.
        Shot shot = pick(city ? KOLKATA : BROOKLYN);
        if (shot != null) play(mc, shot);
    }

    /** One murmur somewhere around you — weighted pick, jittered spatially, never centered. */
    private static void murmur(Minecraft mc) {
        // Weighted pick over a total of 12.4. Example: r = 7.0 leaves 1.0 after villager ambient,
        // then −2.0 after the trader's, which is chosen. MURMURS[0] is the default if rounding
        // leaves r above zero.
        float total = 0;
        for (Object[] m : MURMURS) total += (float) m[1];
        float r = RANDOM.nextFloat() * total;
        Object[] pick = MURMURS[0];
        for (Object[] m : MURMURS) { r -= (float) m[1]; if (r <= 0) { pick = m; break; } }

        // a distance and a turn around you, so it never sounds like a voice in your ear
        float vol = (float) pick[2] * between(.45f, 1.0f) * hush(mc, false);
        float pitch = between(.82f, 1.18f);
        double angle = RANDOM.nextDouble() * Math.PI * 2;
        // Placed 3 to 12 blocks out horizontally at a random angle, and between half a block below
        // and one above eye height. Volume is the base × 0.45–1 × hush, e.g. 0.22 under a roof
        // tops out near 0.099.
        double d = between(3f, 12f);

        mc.getSoundManager().play(new SimpleSoundInstance(
                (SoundEvent) pick[0], SoundSource.AMBIENT, vol, pitch, RANDOM,
                mc.player.getX() + Math.cos(angle) * d, mc.player.getEyeY() + between(-.5f, 1f), mc.player.getZ() + Math.sin(angle) * d));
    }

    /**
     * The last id is excluded from both the total and the walk, so two non-null picks in a row
     * never share an id. After a Brooklyn klaxon the total drops from 18 to 12.5.
     */
    private static Shot pick(List<Shot> table) {
        float total = 0;
        for (Shot sh : table) if (!sh.id().equals(lastShot)) total += sh.weight();
        float r = RANDOM.nextFloat() * total;
        for (Shot sh : table) {
            if (sh.id().equals(lastShot)) continue;
            r -= sh.weight();
            if (r <= 0) { lastShot = sh.id(); return sh; }
        }
        return null;
    }

    /**
     * Uniform in [a, b), since nextFloat is below 1.
     */
    private static float between(float a, float b) { return a + RANDOM.nextFloat() * (b - a); }

    private static void play(Minecraft mc, Shot sh) {
        // Shots always take the outdoor hush rule, since they only play on the outdoor streets.
        float vol = between(sh.vol0(), sh.vol1()) * hush(mc, false);
        float pitch = between(sh.pitch0(), sh.pitch1());
        SoundEvent ev = event(sh.id());

        if (sh.far()) {
            // the skyline: no position, no attenuation, relative to the listener
            mc.getSoundManager().play(new SimpleSoundInstance(
                    ev.getLocation(), SoundSource.AMBIENT, vol, pitch, RANDOM,
                    false, 0, SoundInstance.Attenuation.NONE,
                    0, 0, 0, true));
            return;
        }

        // a random spot around you at the shot's distance, optionally up top
        double angle = RANDOM.nextDouble() * Math.PI * 2;
        double d = between(sh.dist0(), sh.dist1());
        // Example: angle π/2 with d = 10 puts the sound 10 blocks along +z from the player.
        double x = mc.player.getX() + Math.cos(angle) * d;
        double z = mc.player.getZ() + Math.sin(angle) * d;
        double y = mc.player.getEyeY() + between(sh.up0(), sh.up1());
        mc.getSoundManager().play(new SimpleSoundInstance(
                ev, SoundSource.AMBIENT, vol, pitch, RANDOM, x, y, z));
    }

    /**
     * A bed loop: relative so it follows you, fading in and out, and its level drifts a little
     * every few seconds outside the facility.
     */
    static final class Bed extends AbstractTickableSoundInstance {
        /**
         * Multiplier on the faded level, taken from the street's bed table.
         */
        final float base;
        final boolean facility;
        /**
         * Set by onClientTick when the street no longer wants this bed; once set it is never
         * cleared.
         */
        boolean fadeOut;
        int age;
        /**
         * Ramps between 0 and the target at 0.02 per tick.
         */
        private float level;
        /**
         * Drift starts at 0.8 and moves toward driftTarget at 0.002 per tick.
         */
        private float drift = .8f, driftTarget = .8f;
        private int nextDrift;

        /**
         * Starts with level at zero and volume near silent, so the first ticks fade it in.
         * Relative with no attenuation keeps it at the listener. The first retarget comes after
         * 100 to 299 ticks.
         */
        Bed(SoundEvent event, float base, boolean facility) {
            super(event, SoundSource.AMBIENT, SoundInstance.createUnseededRandom());
            this.base = base;
            this.facility = facility;
            this.looping = true;
            this.delay = 0;
            this.volume = 0.001F;
            this.relative = true;
            this.attenuation = Attenuation.NONE;
            this.nextDrift = 100 + RANDOM.nextInt(200);
        }

        /**
         * Stops at once with no fade; used when replacing a fading bed and on leaving the world.
         */
        void end() { stop(); }

        @Override
        public void tick() {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null || mc.level == null) { stop(); return; }

            age++;
            if (--nextDrift <= 0) {
                // Outside the facility the target is 0.55 to 1.0, so a full swing of 0.45 takes
                // 225 ticks at 0.002 per tick. It is retargeted every 200 to 499 ticks.
                driftTarget = facility ? 1.0f : 0.55f + RANDOM.nextFloat() * 0.45f;
                nextDrift = 200 + RANDOM.nextInt(300);
            }
            drift = Mth.approach(drift, driftTarget, 0.002f);

            float target = fadeOut ? 0.0f : drift * hush(mc, facility);
            // A fade-in from 0 to 0.8 takes 40 ticks. Example: the Kolkata traffic bed (base 0.5)
            // at drift 0.8 under a roof targets 0.36, giving a volume of 0.18.
            level = Mth.approach(level, target, 0.02f);
            volume = Math.max(0.001F, level * base);

            // Only a fully faded bed stops itself; onClientTick then drops it as stopped.
            if (fadeOut && level <= 0.0f) stop();
        }
    }
}
