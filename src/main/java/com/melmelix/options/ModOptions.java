package com.melmelix.options;

import com.melmelix.ClientConfig;
import com.melmelix.combat.m1.M1Options;
import com.melmelix.earth10005.Earth10005Options;
import com.melmelix.forge.ForgeSkip;
import com.melmelix.forge.recipes.ForgeRecipeOptions;
import com.melmelix.ironman.design.SuitOptions;
import com.melmelix.ironman.fab.FabOptions;
import com.melmelix.ironman.lab.computer.LabScreenColour;
import com.melmelix.ironman.suit.ArcReactorColour;
import com.melmelix.ironman.suitfx.hud.HudOptions;
import com.melmelix.mastery.MasteryOptions;
import com.melmelix.power.ClashOptions;
import com.melmelix.power.ModRules;
import com.melmelix.quest.StoryMode;
import com.melmelix.reset.ResetOptions;
import com.melmelix.serum.anim.SoldierAnimOptions;
import com.melmelix.stones.StoneRules;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The general options of the mod, each with its scope, section, label (in lang under
 * {@code option.melmelix.<id>}) and tooltip (under {@code .tooltip}).
 *
 * <p>{@link #bootstrap()} touches every class that owns options, so their options get registered.</p>
 */
public final class ModOptions {
    /**
     * No instances; holds static option fields only.
     */
    private ModOptions() {}

    // ----- power & weapons ---------------------------------------------------------------------------

    /** Whether the Power Stone may destroy blocks; backed by a game rule. */
    public static final Opt<Boolean> POWERSTONE_DESTRUCTIVE = Options.bool("powerstone_destructive", OptionScope.WORLD,
            Sections.GENERAL, true)
            .worldBackend(WorldBackend.gameRule(ModRules.POWERSTONE_DESTRUCTIVE));

    /** Whether flight may destroy blocks; backed by a game rule. */
    public static final Opt<Boolean> DESTRUCTIVE_FLIGHT = Options.bool("destructive_flight", OptionScope.WORLD,
            Sections.GENERAL, false)
            .worldBackend(WorldBackend.gameRule(ModRules.DESTRUCTIVE_FLIGHT));

    /** Whether story structures may destroy blocks; backed by a game rule. */
    public static final Opt<Boolean> STORYSTRUCTURES_DESTRUCTIVE = Options.bool("storystructures_destructive", OptionScope.WORLD,
            Sections.GENERAL, false)
            .worldBackend(WorldBackend.gameRule(ModRules.STORY_DESTRUCTIVE));

    /** Client-only; stored in the client config file (unreadable until that config is loaded). */
    public static final Opt<Boolean> LOW_PERFORMANCE_MODE = Options.bool("low_performance_mode", OptionScope.CLIENT,
            Sections.PERFORMANCE, false)
            .clientBackend(new ClientBackend<Boolean>() {
                // Null before the config loads makes Opt retry the read later instead of caching
                // the default as loaded.
                @Override public Boolean read() {
                    return ClientConfig.SPEC.isLoaded() ? ClientConfig.LOW_PERFORMANCE_MODE.get() : null;
                }
                @Override public void write(Boolean value) {
                    // Writes before the config loads are dropped silently; the cached value still
                    // changes for the session.
                    if (!ClientConfig.SPEC.isLoaded()) return;
                    ClientConfig.LOW_PERFORMANCE_MODE.set(value);
                    // A failed save is only logged, so the value stays set for the session but may
                    // not persist.
                    try { ClientConfig.SPEC.save(); }
                    catch (RuntimeException | LinkageError error) {
                        Options.LOGGER.warn("Infinity Bound: couldn't save the client config", error);
                    }
                }
            });

    // ----- presentation -------------------------------------------------------------------------------

    /** Client-only: whether travel tunnels are rendered. */
    public static final Opt<Boolean> TRAVEL_TUNNELS = Options.bool("travel_tunnels", OptionScope.CLIENT,
            Sections.PERFORMANCE, true);

    /** Client-only: whether quest toasts are shown. */
    public static final Opt<Boolean> QUEST_TOASTS = Options.bool("quest_toasts", OptionScope.CLIENT,
            Sections.GENERAL, true);

    // ----- progression --------------------------------------------------------------------------------

    /**
     * Story Mode for the world. Turning it off needs confirmation, and once off the option is locked.
     * Disabling records the name of the player who did it.
     */
    public static final Opt<Boolean> STORY_MODE = Options.bool("story_mode", OptionScope.WORLD, Sections.STORY, true)
            .requiresConfirmation(on -> !on)
            .lockedWhen(on -> !on)
            .worldBackend(new WorldBackend<Boolean>() {
                // The world value comes from StoryMode's own state rather than the generic option
                // data.
                @Override public Boolean read(MinecraftServer server) { return StoryMode.on(server); }
                @Override public boolean write(MinecraftServer server, Boolean on, ServerPlayer by) {
                    // Turning it on does not enable anything; it just reports the current state,
                    // so success only when already on.
                    if (on) { return StoryMode.on(server); }
                    // A change with no player, such as from a console, records an empty name.
                    StoryMode.disable(server, by == null ? "" : by.getGameProfile().getName());
                    // Success means Story Mode now reads as off.
                    return StoryMode.off(server);
                }
            });

    /** Touches every options-owning class so that all options are registered. */
    public static void bootstrap() {
        // Each call forces that class to load and register its options; a class left out here has
        // no registered options.
        Sections.init();
        ForgeSkip.init();
        AppearanceOptions.init();
        WorthinessOptions.init();
        StoneColourOptions.init();
        GauntletColourOptions.init();
        ForgeRecipeOptions.init();
        MasteryOptions.init();
        ResetOptions.init();
        ArcReactorColour.init();
        LabScreenColour.init();
        SuitOptions.init();
        FabOptions.init();
        HudOptions.init();
        ClashOptions.init();
        SoldierAnimOptions.init();
        Earth10005Options.init();
        M1Options.init();
        StoneRules.init();
    }
}
