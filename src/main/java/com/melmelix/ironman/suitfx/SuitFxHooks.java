package com.melmelix.ironman.suitfx;

import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.design.DefaultDesigns;
import com.melmelix.ironman.design.SuitDesignData;
import com.melmelix.ironman.fab.SuitRuntime;
import com.melmelix.ironman.suitfx.deploy.DeployAbilities;
import com.melmelix.ironman.suitfx.flight.FlightAbilities;
import com.melmelix.ironman.suitfx.hud.HudAbilities;
import com.melmelix.ironman.suitfx.mask.MaskAbilities;
import com.melmelix.ironman.suitfx.weapons.SuitWeapons;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.world.entity.player.Player;

/**
 * Extension point through which suit capabilities contribute abilities to the
 * ability bar and the instruction book.
 */
public final class SuitFxHooks {

    /** A suit capability contributing abilities. */
    public interface Provider {
        /** The powers worn, into the bar. */
        void bar(SuitRuntime.WornSuit suit, List<GemAbility> into);

        /** The powers drawn, into the instruction book, for {@code design}. */
        void book(SuitDesignData design, List<GemAbility> into);

        /** Registers listeners or other statically-owned effects. */
        default void handlers() {}

        /** Whether this power is worn while the shell is broken. */
        default boolean keepsWhenBroken() { return false; }
    }

    /** Registers every provider's static event handlers. */
    public static void registerHandlers() {
        // providers() runs the bootstrap first, so the built-in capabilities' handlers are
        // registered too.
        for (Provider p : providers()) p.handlers();
    }

    private static final List<Provider> PROVIDERS = new ArrayList<>();

    private SuitFxHooks() {}

    public static synchronized void register(Provider provider) {
        // Duplicate registrations are ignored, so a provider hooked twice still contributes only
        // once. Order of registration is the order abilities appear.
        if (!PROVIDERS.contains(provider)) PROVIDERS.add(provider);
    }

    private static boolean done;

    /** Hooks the built-in capabilities in, once. */
    private static synchronized void bootstrap() {
        // The flag is set before the hooks run, so a hook that calls back into this class does not
        // re-enter the bootstrap.
        if (done) return;
        done = true;
        FlightAbilities.hook();
        SuitWeapons.hook();
        HudAbilities.hook();
        DeployAbilities.hook();
        MaskAbilities.hook();
    }

    private static List<Provider> providers() {
        bootstrap();
        return PROVIDERS;
    }

    public static final int BAR_COLOR = 0x62C8FF;

    /** Whether a player is offline; installed from outside this package. */
    public static Predicate<Player> offline = p -> false;

    /** Everything powered that the player wears, already assembled. */
    public static List<GemAbility> bar(Player player) {
        bootstrap();
        // An unpowered or absent suit gives an empty, immutable list rather than null.
        return SuitRuntime.worn(player).filter(SuitRuntime.WornSuit::powered)
            .map(SuitFxHooks::bar).orElse(List.of());
    }

    /** Whether the installed predicate reports this player offline. */
    public static boolean isOffline(Player player) {
        bootstrap();
        return offline.test(player);
    }

    /** The design of the powered suit the player wears, or null. */
    public static UUID designId(Player player) {
        return SuitRuntime.worn(player).filter(SuitRuntime.WornSuit::powered)
            .map(SuitRuntime.WornSuit::designId).orElse(null);
    }

    public static List<GemAbility> bar(SuitRuntime.WornSuit suit) {
        List<GemAbility> out = new ArrayList<>();
        boolean broken = suit.broken();
        for (Provider p : providers()) {
            // A broken suit only offers providers that keep working when broken.
            if (broken && !p.keepsWhenBroken()) continue;
            p.bar(suit, out);
        }
        return out;
    }

    /** Everything the instruction book should teach, for a design. */
    public static List<GemAbility> book(SuitDesignData design) {
        List<GemAbility> out = new ArrayList<>();
        // A null design teaches nothing; an empty mutable list is returned.
        if (design == null) return out;
        for (Provider p : providers()) {
            // Skip abilities already offered by another provider.
            List<GemAbility> add = new ArrayList<>();
            p.book(design, add);
            // Duplicates are dropped by equals, and an ability keeps the position of the first
            // provider that offered it.
            for (GemAbility a : add) if (!out.contains(a)) out.add(a);
        }
        return out;
    }

    /** The instruction book for a Mark's default design. */
    public static List<GemAbility> book(int mark) {
        return book(DefaultDesigns.of(mark));
    }
}
