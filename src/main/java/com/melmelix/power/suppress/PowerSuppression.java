package com.melmelix.power.suppress;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.HeldAbilities;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.bureau.Bureau;
import com.melmelix.earth10005.Earth10005;
import com.melmelix.flight.Flight;
import com.melmelix.gauntlet.GauntletData;
import com.melmelix.gauntlet.GemAbility;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Zones in which certain kinds of power are silenced.
 *
 * <p>Two zones are registered by default: Earth 10005 ({@link Earth10005}), which silences the
 * stones, and the Bureau ({@link Bureau}), which silences every power. Further zones can be added
 * through {@link #register}.
 *
 * <p>Which powers an ability carries is decided by the kind of bar it sits on, by the item tags
 * on the bar's source item, by {@link #LIGHTNING_ABILITIES}, and by abilities marked through
 * {@link #mark}.
 */
@EventBusSubscriber(modid = "melmelix")
public final class PowerSuppression {

    private PowerSuppression() {}

    // ==================================================================== dimension null-powers

    /** A place that silences a set of powers. */
    public interface Zone {
        /** Stable id of the zone. */
        String id();

        /** Whether the entity is currently inside this zone. */
        boolean contains(Entity entity);

        /** The powers this zone silences. */
        Set<Power> silences();

        /** Abilities let through inside this zone. */
        default boolean exempt(Player player, GemAbility ability) {
            // By default no ability is exempt.
            return false;
        }

        /** Translatable key for the action-bar note, and its colour. */
        String noteKey();

        default ChatFormatting noteColour() {
            return ChatFormatting.GRAY;
        }

        /** When true, this zone handles its own entry and the shared dimension-change, login and
         *  tick handling here skips it. */
        default boolean ownEntry() {
            return false;
        }
    }

    /** The kinds of power a zone can silence. */
    public enum Power {
        STONES,
        LIGHTNING,
        MAGIC
    }

    /** A zone built from a predicate on the entity and an optional exemption. */
    public record SimpleZone(String id, Predicate<Entity> where, Set<Power> silences,
            String noteKey, ChatFormatting noteColour,
            BiPredicate<Player, GemAbility> exemption, boolean ownEntry) implements Zone {
        @Override
        public boolean contains(Entity entity) {
            return where.test(entity);
        }

        @Override
        public boolean exempt(Player player, GemAbility ability) {
            // A null exemption means no ability is exempt.
            return exemption != null && exemption.test(player, ability);
        }
    }

    // --------------------------------------------------------- content tags (datapack / addon)

    /** Source items whose bars count as stone-powered. */
    public static final TagKey<Item> STONE_ITEMS =
            TagKey.create(Registries.ITEM, MelmeLixMod.id("suppressed/stones"));

    /** Source items whose bars count as lightning-powered. */
    public static final TagKey<Item> LIGHTNING_ITEMS =
            TagKey.create(Registries.ITEM, MelmeLixMod.id("suppressed/lightning"));

    /** Source items whose bars count as magic-powered. */
    public static final TagKey<Item> MAGIC_ITEMS =
            TagKey.create(Registries.ITEM, MelmeLixMod.id("suppressed/magic"));

    // ------------------------------------------------------ gauntlet gating (gauntlet only)

    /** Abilities that always carry {@link Power#LIGHTNING}, whatever bar they sit on. */
    public static final Set<GemAbility> LIGHTNING_ABILITIES =
            Collections.unmodifiableSet(EnumSet.of(GemAbility.LIGHTNING_MODE, GemAbility.STORM_BOLTS,
                    GemAbility.GOD_SLAM, GemAbility.THUNDER_CLEAVE, GemAbility.THUNDERCLAP,
                    GemAbility.LIGHTNING_FIST, GemAbility.MJOLNIR_CHARGE, GemAbility.LIGHTNING_STRIKE,
                    GemAbility.MJOLNIR_SLAM, GemAbility.GOD_OF_THUNDER, GemAbility.STORMBREAKER_GOD,
                    GemAbility.THUNDER_CLEAVE, GemAbility.GOD_SLAM, GemAbility.AXE_ORBIT));

    /** Abilities marked with extra powers through {@link #mark}. */
    private static final Map<Power, Set<GemAbility>> MARKED = new EnumMap<>(Power.class);

    static {
        // Concurrent key sets allow mark() to be called from any thread while powers() reads the
        // sets.
        for (Power p : Power.values()) {
            MARKED.put(p, ConcurrentHashMap.newKeySet());
        }
    }

    /** Registered zones, checked in order. */
    private static final List<Zone> ZONES = new CopyOnWriteArrayList<>();

    static {
        // The Earth 10005 zone handles its own entry (ownEntry true), so the shared handlers below
        // skip it.
        register(new SimpleZone("earth_10005",
                entity -> Earth10005.isLevel(entity.level()),
                EnumSet.of(Power.STONES), "message.melmelix.earth_10005.stones_silent",
                ChatFormatting.DARK_GREEN, null, true));
        // Creative players may still open a rift in the Bureau.
        register(new SimpleZone("temporal_bureau",
                entity -> Bureau.isLevel(entity.level()),
                EnumSet.allOf(Power.class), "message.melmelix.bureau.powers_null",
                ChatFormatting.GOLD, (player, ability) -> player.isCreative()
                        && ability == GemAbility.OPEN_RIFT, false));
    }

    /** Adds a zone. */
    public static void register(Zone zone) {
        ZONES.add(zone);
    }

    /** Marks abilities as carrying the given power. */
    public static void mark(Power power, GemAbility... abilities) {
        // MARKED has a set for every Power from the static block, so get() never returns null
        // here. Marks can only be added, never removed.
        Collections.addAll(MARKED.get(power), abilities);
    }

    /** All registered zones, read-only. */
    public static List<Zone> zones() {
        return Collections.unmodifiableList(ZONES);
    }

    /** The first zone the entity currently stands inside, or null. */
    public static Zone zoneOf(Entity entity) {
        // A null entity or a null level is treated as being in no zone.
        if (entity == null || entity.level() == null) {
            return null;
        }
        // The first matching zone wins, so when zones overlap, registration order decides which
        // silences and note apply.
        for (Zone z : ZONES) {
            if (z.contains(entity)) {
                return z;
            }
        }
        return null;
    }

    /** Whether the entity's zone silences the given power. */
    public static boolean silenced(Entity entity, Power power) {
        Zone zone = zoneOf(entity);
        return zone != null && zone.silences().contains(power);
    }

    /** Every power an ability on the given bar carries: the bar's own powers, lightning for
     *  {@link #LIGHTNING_ABILITIES}, and any powers marked for the ability. */
    public static Set<Power> powers(HeldAbilities.Bar bar, GemAbility ability) {
        EnumSet<Power> out = EnumSet.noneOf(Power.class);
        if (bar != null) {
            out.addAll(barPowers(bar));
        }
        if (LIGHTNING_ABILITIES.contains(ability)) {
            out.add(Power.LIGHTNING);
        }
        for (Power p : Power.values()) {
            if (MARKED.get(p).contains(ability)) {
                out.add(p);
            }
        }
        return out;
    }

    /** The powers a bar carries, decided by its kind and by the tags on its source item. */
    public static Set<Power> barPowers(HeldAbilities.Bar bar) {
        EnumSet<Power> out = EnumSet.noneOf(Power.class);
        HeldAbilities.Kind kind = bar.kind();
        // EYE bars carry both STONES and MAGIC. Tags on the source item can add further powers,
        // but never remove any.
        if (kind == HeldAbilities.Kind.GAUNTLET || kind == HeldAbilities.Kind.STONE
                || kind == HeldAbilities.Kind.EYE) {
            out.add(Power.STONES);
        }
        if (kind == HeldAbilities.Kind.EYE) {
            out.add(Power.MAGIC);
        }
        if (kind == HeldAbilities.Kind.MYSTIC) {
            out.add(Power.MAGIC);
        }
        ItemStack src = bar.source();
        if (src != null && !src.isEmpty()) {
            if (src.is(STONE_ITEMS)) {
                out.add(Power.STONES);
            }
            if (src.is(LIGHTNING_ITEMS)) {
                out.add(Power.LIGHTNING);
            }
            if (src.is(MAGIC_ITEMS)) {
                out.add(Power.MAGIC);
            }
        }
        return out;
    }

    /** Does the player's zone silence using {@code ability} from this bar? */
    public static boolean blocks(Player player, HeldAbilities.Bar bar, GemAbility ability) {
        Zone zone = zoneOf(player);
        // The exemption is checked before any power, so an exempt ability passes even in a zone
        // that silences everything.
        if (zone == null || zone.exempt(player, ability)) {
            return false;
        }
        // A null bar still gets lightning and marked powers from the ability itself.
        for (Power p : powers(bar, ability)) {
            if (zone.silences().contains(p)) {
                return true;
            }
        }
        return false;
    }

    /** Does the player's zone silence the whole bar? A bar with any exempt entry is not muted. */
    public static boolean mutesBar(Player player, HeldAbilities.Bar bar) {
        Zone zone = zoneOf(player);
        if (zone == null || bar == null) {
            return false;
        }
        // Only the bar's own powers count here, not per-ability lightning or marks. A bar can
        // therefore be unmuted while single abilities on it are still blocked by blocks().
        boolean silent = false;
        for (Power p : barPowers(bar)) {
            silent |= zone.silences().contains(p);
        }
        if (!silent) {
            return false;
        }
        // One exempt entry, such as OPEN_RIFT for a creative player in the Bureau, keeps the whole
        // bar unmuted.
        for (GauntletData.Entry e : bar.entries()) {
            if (zone.exempt(player, e.ability())) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- the gauntlet gate

    /** Is this ability blocked on every bar the player holds it on? False if no bar holds it. */
    public static boolean suppressed(Player player, GemAbility ability) {
        // With no zone this returns early, before the bars are walked.
        if (zoneOf(player) == null) {
            return false;
        }
        boolean found = false;
        for (HeldAbilities.Bar bar : HeldAbilities.bars(player)) {
            for (GauntletData.Entry e : bar.entries()) {
                if (e.ability() == ability) {
                    // A single bar that can still use the ability lets it through. It is refused
                    // only when every bar holding it is blocked.
                    if (!blocks(player, bar, ability)) {
                        return false;
                    }
                    found = true;
                }
            }
        }
        // Returns false when no bar holds the ability at all, so unheld abilities are never
        // reported as suppressed.
        return found;
    }

    /**
     * Refuses the use if the ability is suppressed, showing the zone's note. True = refused.
     */
    public static boolean refuses(ServerPlayer player, GemAbility ability) {
        if (!suppressed(player, ability)) {
            return false;
        }
        note(player);
        return true;
    }

    /** Minimum gap in ticks between two notes to the same player. */
    public static final int NOTE_GAP = 30;
    /**
     * Keyed by player UUID and cleared on logout, so it holds one entry per online player that has
     * been noted. It is a plain HashMap, so it is only touched from server-thread handlers.
     */
    private static final Map<UUID, Long> NOTED = new HashMap<>();

    /** Shows the zone's note on the action bar, at most once per {@link #NOTE_GAP} ticks. */
    public static void note(ServerPlayer player) {
        Zone zone = zoneOf(player);
        if (zone == null) {
            return;
        }
        long now = player.serverLevel().getGameTime();
        Long last = NOTED.get(player.getUUID());
        // Only a gap of under NOTE_GAP ticks since the last note suppresses this one. With
        // NOTE_GAP 30, a note at tick 100 silences ticks 100 to 129 and tick 130 shows again. If
        // the game time has gone backwards (now < last), the note is shown and the stamp is reset.
        if (last != null && now - last < NOTE_GAP && now >= last) {
            return;
        }
        NOTED.put(player.getUUID(), now);
        player.displayClientMessage(Component.translatable(zone.noteKey())
                .withStyle(zone.noteColour()), true);
    }

    /**
     * Turns off suppressed abilities (non-toggles, and the toggles in {@link #OFF_BY_PRESS}), and
     * stops Mind-Stone flight where stones are silenced.
     */
    public static void quiet(ServerPlayer player) {
        // Non-toggle abilities are silenced when suppressed. Toggles are silenced only if they are
        // listed in OFF_BY_PRESS.
        ServerAbilities.silence(player, a -> (!a.isToggle() || OFF_BY_PRESS.contains(a))
                && suppressed(player, a));
        // Stopping flight mid-air gives slow falling so the drop isn't fatal.
        if (silenced(player, Power.STONES)) {
            Flight.State s = Flight.state(player);
            if (s != null && s.source() == Flight.Source.MIND) {
                Flight.stop(player);
                // Creative and spectator players cannot take fall damage, so only survival-style
                // players still in the air need the effect.
                if (!player.onGround() && !player.isCreative() && !player.isSpectator()) {
                    player.resetFallDistance();
                    // 200 ticks of slow falling, with the particles and icon hidden but the effect
                    // shown.
                    player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 200,
                            0, false, false, true));
                }
            }
        }
    }

    /** Toggle abilities that {@link #quiet} also switches off. */
    private static final Set<GemAbility> OFF_BY_PRESS = EnumSet.of(
            GemAbility.PROJECTILE_HALT, GemAbility.TIME_FLOW, GemAbility.TIME_FREEZE,
            GemAbility.DAY_SHIFT, GemAbility.INVISIBILITY, GemAbility.ALL_SIGHT,
            GemAbility.NIGHT_VISION, GemAbility.FLIGHT, GemAbility.INTANGIBILITY,
            GemAbility.OPEN_EYE, GemAbility.LIGHTNING_MODE, GemAbility.LIGHTNING_FIST);

    private static boolean handles(ServerPlayer p) {
        Zone zone = zoneOf(p);
        return zone != null && !zone.ownEntry();
    }

    //  - dimension entry: quiet, and note if anything held is blocked.
    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Zones with ownEntry() set are skipped here. Earth 10005 is one of these, so entering it
        // neither quiets nor notes through this handler.
        if (!(event.getEntity() instanceof ServerPlayer p) || !handles(p)) {
            return;
        }
        boolean any = false;
        for (HeldAbilities.Bar bar : HeldAbilities.bars(p)) {
            for (GauntletData.Entry e : bar.entries()) {
                // Uses |= rather than an early break, because every entry is checked anyway before
                // quiet() runs. The note is shown only if at least one held ability is blocked.
                any |= blocks(p, bar, e.ability());
            }
        }
        // quiet() runs even when nothing is blocked, so a lone Mind-Stone flight is still stopped
        // on entry.
        quiet(p);
        if (any) {
            note(p);
        }
    }

    //  - login: quiet without a note.
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Login quiets the player but shows no note.
        if (event.getEntity() instanceof ServerPlayer p && handles(p)) {
            quiet(p);
        }
    }

    //  - enforcement: once a second, stop Mind-Stone flight or lightning that came back on
    //    while silenced.
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        // Runs on one tick in twenty (tickCount 7, 27, 47 …), so enforcement lags by up to a
        // second. The offset is shared with QuantumStory's 40-tick poll at tickCount 7.
        if (p.tickCount % 20 != 7 || !handles(p)) {
            return;
        }
        Flight.State s = Flight.state(p);
        // Only Mind-Stone flight is stopped; flight from any other source is left running even
        // where stones are silenced.
        boolean mind = s != null && s.source() == Flight.Source.MIND && silenced(p, Power.STONES);
        boolean storm = silenced(p, Power.LIGHTNING)
                && (ServerAbilities.stateOf(p, GemAbility.LIGHTNING_MODE) != 0
                || ServerAbilities.stateOf(p, GemAbility.LIGHTNING_FIST) != 0);
        if (mind || storm) {
            quiet(p);
            note(p);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removes the player's stamp so NOTED does not grow across sessions.
        NOTED.remove(event.getEntity().getUUID());
    }
}
