package com.melmelix.options;

import com.melmelix.power.WorldRules;
import com.melmelix.worthy.Gate;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** The worthiness configuration: the ceiling, every gate threshold, the health rates and the weapon
 *  gates, all per-world. Changes to the thresholds are checked for coherence on the next server tick,
 *  and privileged players are warned about values that break the gate ordering or exceed the ceiling.
 *
 *  <p>Also holds the one-time per-world migrations of stored values ({@link #restore},
 *  {@link #migrateGateDefaults}, {@link #rescale}).</p>*/
@EventBusSubscriber(modid = "melmelix")
public final class WorthinessOptions {

    /** The default worthiness ceiling. */
    public static final int DEFAULT_MAX = 10_000;

    /** Lower bound of every gate option. */
    private static final int GATE_MIN = 0;
    /** Upper bound of every gate option and of the ceiling. */
    private static final int GATE_MAX = 1_000_000;

    private WorthinessOptions() {}

    public static void init() {}

    // ── Worthiness ───────────────────────────────────────────────────────────────

    /** The worthiness ceiling itself. Gates above it are reported by {@link #problems}. */
    public static final IntOpt MAX = Options.integer("worthiness_max", OptionScope.WORLD, Sections.WORTHINESS,
            DEFAULT_MAX, 100, GATE_MAX);

     public static final BoolOpt RECIPE_WORTHINESS = Options.bool("recipe_worthiness", OptionScope.WORLD, Sections.WORTHINESS,
    		 true);
 
    // ── Gates ────────────────────────────────────────────────────────────────────

    /** The heading above the gate thresholds. */
    public static final HeaderEntry ROADS = Options.header("worthiness_roads", Sections.WORTHINESS);

    public static final IntOpt MIND     = gate("worthiness_mind",     Sections.WORTHINESS, Gate.MIND);
    public static final IntOpt ORB      = gate("worthiness_orb",      Sections.WORTHINESS, Gate.ORB);
    public static final IntOpt AETHER   = gate("worthiness_aether",   Sections.WORTHINESS, Gate.AETHER);
    public static final IntOpt EYE      = gate("worthiness_eye",      Sections.WORTHINESS, Gate.EYE);
    public static final IntOpt SOUL     = gate("worthiness_soul",     Sections.WORTHINESS, Gate.SOUL);
    public static final IntOpt GAUNTLET = gate("worthiness_gauntlet", Sections.WORTHINESS, Gate.GAUNTLET);
    public static final IntOpt TEMPLATE = gate("worthiness_template", Sections.WORTHINESS, Gate.TEMPLATE);
    
    public static final HeaderEntry HEALTH_RATES = Options.header("health_rates", Sections.WORTHINESS);

    public static final IntOpt WORTHINESS_HEALTH = Options.integer("worthiness_health_rate", OptionScope.WORLD, 
    		Sections.WORTHINESS, 100, 0, 1000);
    public static final IntOpt SOUL_STONE_HEALTH = Options.integer("soul_stone_health_rate", OptionScope.WORLD, Sections.WORTHINESS, 
    		100, 0, 1000);
    public static final IntOpt STONE_HEALTH = Options.integer("stone_health_rate", OptionScope.WORLD, 
    		Sections.WORTHINESS, 100, 0, 1000);

    /** A percentage option as a multiplier: 100 reads as 1.0. */
    public static double rate(IntOpt o, MinecraftServer server) {
        // The integer is divided by a double, so a value of 0 gives a multiplier of 0.0 and 1000
        // gives 10.0.
        return o.get(server) / 100.0;
    }
    
    // ── Story ────────────────────────────────────────────────────────────────────

    public static final BoolOpt QUEST_LOCKS = Options.bool("quest_progression_locks", OptionScope.WORLD, Sections.STORY,
    		true);

    // ── Weapons ───────────────────────────────────────────────────────────────────

    public static final BoolOpt WEAPON_LOCK = Options.bool("weapon_worthiness_lock", OptionScope.WORLD, Sections.WEAPONS,
            true);

    /** The heading above the weapon thresholds, separating them from their master switch. */
    public static final HeaderEntry WEAPON_GATES = Options.header("worthiness_weapon_gates", Sections.WEAPONS);

    public static final IntOpt BINDING      = gate("worthiness_binding",      Sections.WEAPONS, Gate.BINDING);
    public static final IntOpt LIGHTNING    = gate("worthiness_lightning",    Sections.WEAPONS, Gate.LIGHTNING);
    public static final IntOpt BIFROST      = gate("worthiness_bifrost",      Sections.WEAPONS, Gate.BIFROST);
    public static final IntOpt STORMBREAKER = gate("worthiness_stormbreaker", Sections.WEAPONS, Gate.STORMBREAKER);

    static {
        // A changed ceiling can put gates above it, so it is rechecked like the gates.
        MAX.onServerChange((server, v) -> checkLater());
    }

    /** The option for a gate, or {@code null} for a gate without one; callers skip those. */
    public static IntOpt option(Gate gate) {
        // The default branch covers gates with no option of their own. Callers must handle the
        // null this returns.
        return switch (gate) {
            case MIND       -> MIND;
            case ORB        -> ORB;
            case AETHER     -> AETHER;
            case EYE        -> EYE;
            case SOUL       -> SOUL;
            case GAUNTLET   -> GAUNTLET;
            case TEMPLATE   -> TEMPLATE;

            case BINDING    -> BINDING;
            case LIGHTNING  -> LIGHTNING;
            case BIFROST    -> BIFROST;
            case STORMBREAKER -> STORMBREAKER;
            default -> null;
        };
    }

    /** A per-world gate option defaulting to the gate's value, which schedules a coherence check
     *  whenever it is changed in-world. */
    private static IntOpt gate(String id, OptionSection section, Gate gate) {
        IntOpt o = Options.integer(id, OptionScope.WORLD, section, gate.def,
                GATE_MIN, GATE_MAX);
        o.onServerChange((server, v) -> checkLater());
        return o;
    }

    // ── The coherence invariant ──────────────────────────────────────────────────

    /** Gate ladders, easiest first. Each gate must sit at or above the one before it. */
    private static final Gate[][] ORDERS = {
            {Gate.ORB, Gate.AETHER, Gate.EYE, Gate.SOUL},
            {Gate.MIND, Gate.SOUL},
            {Gate.BINDING, Gate.LIGHTNING, Gate.BIFROST, Gate.STORMBREAKER},
    };

    /** Defers the coherence check to the next server tick. */
    private static void checkLater() {
        CHECK = true;
    }

    /** What is wrong with the current values; empty when they are coherent.
     *
     *  <p>Reports gates that sit below the one before them in a ladder, and gates above the
     *  ceiling. Nothing is changed; the values stay as set. */
    public static List<Component> problems(MinecraftServer server) {
        List<Component> out = new ArrayList<>();
        for (Gate[] order : ORDERS) {
            // Each adjacent pair in a ladder is compared, starting from the second entry. A ladder
            // therefore needs at least two gates to report anything.
            for (int i = 1; i < order.length; i++) {
                int a = order[i - 1].get(server);
                int b = order[i].get(server);
                if (a > b) {
                    out.add(Component.translatable("message.melmelix.worthiness_options.order",
                            name(order[i - 1]), a, name(order[i]), b));
                }
            }
        }
        int max = MAX.get(server);
        // Gates with no option return null from option and are skipped, so only configurable gates
        // are compared with the ceiling.
        for (Gate g : Gate.values()) {
        	IntOpt o = option(g);
            if (o != null && o.get(server) > max) {
                out.add(Component.translatable("message.melmelix.worthiness_options.above_max",
                        name(g), o.get(server), max));
            }
        }
        return out;
    }

    private static Component name(Gate g) {
        IntOpt o = option(g);
        // A gate with no option falls back to the ceiling's label. In practice this is reached
        // only for ladder gates that lack an option.
        return Component.translatable(o == null ? "option.melmelix.worthiness_max" : o.langKey());
    }

    /** After a change, warns the privileged players on this server about any problems, once per
     *  scheduled check. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // The flag is cleared before the check runs, so several changes made within one tick
        // produce a single warning.
        if (!CHECK) return;
        CHECK = false;

        MinecraftServer server = event.getServer();
        List<Component> problems = problems(server);
        if (problems.isEmpty()) return;

        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!WorldRules.privileged(p)) continue;
            p.sendSystemMessage(Component.translatable("message.melmelix.worthiness_options.warning")
                    .withStyle(ChatFormatting.GOLD));
            for (Component c : problems) {
                p.sendSystemMessage(Component.literal(" - ").append(c).withStyle(ChatFormatting.YELLOW));
            }
        }
    }

    /**
     * This flag is volatile because option-change callbacks may set it from a thread other than
     * the server tick.
     */
    private static volatile boolean CHECK;

    // ── Rescaling existing worlds ────────────────────────────────────────────────

    /** World markers for the one-time rescale and restore migrations. */
    private static final String RESCALED = "worthiness_scale_r236";
    private static final String RESTORED = "worthiness_scale_r239";

    /** Compresses the part of a value above 1000 by a factor of nine; values up to 1000 are kept. */
    public static int rescaled(int old) {
        // Values up to 1000 pass through unchanged; above that, the excess is divided by nine and
        // rounded. For example, 10000 becomes 1000 + 9000/9 = 2000, and 1004 becomes
        // round(1000.44) = 1000.
        return old <= 1000 ? old : Math.round(1000 + (old - 1000) / 9f);
    }

    /** The inverse of {@link #rescaled}, up to its rounding. */
    public static int unrescaled(int old) {
        // Multiplying the excess by nine reverses rescaled exactly only when the excess was a
        // multiple of nine. For example, 2000 returns to 10000, but rescaled(1004) = 1000 maps
        // back to 1000.
        return old <= 1000 ? old : 1000 + (old - 1000) * 9;
    }

    /** World marker for the one-time gate default migration. */
    private static final String DEFAULTS_MOVED = "worthiness_defaults_r270";

    /** Previous gate defaults that {@link #migrateGateDefaults} replaces with the current ones. */
    private static final Object[][] OLD_GATE_DEFAULTS = {
            {Gate.MIND, 7_500},
            {Gate.ORB,    2_000},
            {Gate.AETHER, 3_000},
            {Gate.EYE,    5_000},
            {Gate.GAUNTLET, 2_000},
            {Gate.STORMBREAKER,  1_500},
    };

    /** Moves every stored gate value that still equals its previous default to the gate's current
     *  default, once per world. */
    public static void migrateGateDefaults(MinecraftServer server) {
        // The marker is written even when nothing changed, so a value the user later sets back to
        // an old default is left alone.
        if (server == null || OptionsData.text(server, DEFAULTS_MOVED) != null) return;
        for (Object[] m : OLD_GATE_DEFAULTS) {
            Gate g = (Gate) m[0];
            int old = (Integer) m[1];
            IntOpt o = option(g);
            // A gate whose value has never been stored has no text and is skipped, because it
            // already reads the current default.
            String text = o == null ? null : OptionsData.text(server, o.id);
            if (text == null) continue;

            try {
                // Only a stored value exactly equal to the previous default is moved. Any other
                // stored value, including one that fails to parse, is kept as it is.
                if (Integer.parseInt(text.trim()) == old)
                    OptionsData.put(server, o.id, String.valueOf(g.def));
            } catch (NumberFormatException ignored) {
            }
        }
        OptionsData.put(server, DEFAULTS_MOVED, "1");
    }
    
    /** Undoes {@link #rescale} on a world it was applied to, once per world. Marks the world as both
     *  rescaled and restored either way, so the rescale is not applied afterwards. */
    public static void restore(MinecraftServer server) {
        if (server == null || OptionsData.text(server, RESTORED) != null) return;
        if (OptionsData.text(server, RESCALED) != null) {
            List<IntOpt> all = new ArrayList<>();
            all.add(MAX);
            for (Gate g : Gate.values()) {
            	IntOpt o = option(g);
                if (o != null) all.add(o);
            }

            for (IntOpt o : all) {
                String text = OptionsData.text(server, o.id);
                if (text == null) continue;
                try {
                    int v = Integer.parseInt(text.trim());
                    // The unrescaled value is clamped into the option's range, because multiplying
                    // by nine can take a value past GATE_MAX.
                    int to = Math.max(o.min, Math.min(o.max, unrescaled(v)));
                    if (to != v) OptionsData.put(server, o.id, String.valueOf(to));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        // Both markers are set even on a world that was never rescaled, so rescale has no effect
        // on it afterwards.
        OptionsData.put(server, RESCALED, "1");
        OptionsData.put(server, RESTORED, "1");
    }

    /** Rewrites every stored worthiness value through {@link #rescaled}, clamped to the option's
     *  range, once per world. */
    public static void rescale(MinecraftServer server) {
        if (server == null || OptionsData.text(server, RESCALED) != null) return;

        List<IntOpt> all = new ArrayList<>();
        all.add(MAX);
        for (Gate g : Gate.values()) {
        	IntOpt o = option(g);
            if (o != null) all.add(o);
        }

        for (IntOpt o : all) {
            String text = OptionsData.text(server, o.id);
            if (text == null) continue;
            try {
                int v = Integer.parseInt(text.trim());
                int to = Math.max(o.min, Math.min(o.max, rescaled(v)));
                if (to != v) OptionsData.put(server, o.id, String.valueOf(to));
            } catch (NumberFormatException ignored) {
                // Unparseable values are left as they are.
            }
        }
        OptionsData.put(server, RESCALED, "1");
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Restore runs before the gate default migration, so the defaults comparison sees values
        // that are no longer rescaled.
        restore(event.getServer());
        migrateGateDefaults(event.getServer());
    }

    /** Drops a pending check so it does not carry over into the next server. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        CHECK = false;
    }
}
