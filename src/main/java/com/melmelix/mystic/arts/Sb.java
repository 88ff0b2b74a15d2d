package com.melmelix.mystic.arts;

import com.melmelix.mystic.spell.SpellDef;
import com.melmelix.mystic.spell.SpellRegistry;
import com.melmelix.mystic.spell.SpellTiers;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;

/**
 * Registers the Seraphim arts at construction: the {@link SbConfig} server config, the
 * {@link SbSounds}, the spell defs + mastery tiers, and the Ikonn effect binding.
 */
final class Sb {

    private Sb() {}

    static void register(IEventBus modBus, ModContainer container) {
        // Server-type config, so the values below are read lazily through suppliers once the
        // config loads, not at registration.
        container.registerConfig(ModConfig.Type.SERVER, SbConfig.SPEC, "melmelix-mystic-seraphim-server.toml");
        SbSounds.SOUNDS.register(modBus);
        defineSpells();
        // Bind the Ikonn effect and wrap the echoes onto it.
        SpellRegistry.bindEffect("images_of_ikonn", IkonnArt.INSTANCE);
        // Called after the binding so the echo wrapping applies to the effect registered just
        // above.
        IkonnArt.wrapEchoes();
    }

    /**
     * Seraphim's spells + their mastery tiers. The base Ikonn spell is only registered if no
     * spell of that name exists yet.
     */
    private static void defineSpells() {
        // Pattern step ids used in the spell paths.
        final int L = 0, R = 1, B = 2;
        // This guard avoids registering the base spell twice when another module already defines
        // it. The tiers below are defined either way.
        if (SpellRegistry.get("images_of_ikonn") == null) {
            // The illusions chapter is only created together with the base spell.
            SpellRegistry.chapter("illusions", 2);
            SpellRegistry.register(new SpellDef("images_of_ikonn", "illusions", new int[]{B, L, B},
                    () -> SbConfig.d(SbConfig.IKONN_COST_1),
                    () -> SbConfig.d(SbConfig.IKONN_CD_1), true, false, false,
                    0xFF9A30, "illusion"));
        }
        // The Ikonn mastery tiers.
        SpellTiers.define("images_of_ikonn",
                new SpellTiers.TierDef(2, "images_of_ikonn_2", () -> SbConfig.d(SbConfig.IKONN_COST_2),
                        () -> SbConfig.d(SbConfig.IKONN_CD_2),
                        () -> SbConfig.i(SbConfig.IKONN_MASTERY_2), new int[]{B, L, B, L}, 0xFF8A26),
                new SpellTiers.TierDef(3, "images_of_ikonn_3", () -> SbConfig.d(SbConfig.IKONN_COST_3),
                        () -> SbConfig.d(SbConfig.IKONN_CD_3),
                        () -> SbConfig.i(SbConfig.IKONN_MASTERY_3), new int[]{B, L, B, L, B, L}, 0xFF7A1C));
        // The Seraph Wall and Dome — the upper tiers of mystic_shield.
        SpellTiers.define("mystic_shield",
                new SpellTiers.TierDef(2, "seraphim_wall", () -> SbConfig.d(SbConfig.WALL_COST),
                        () -> SbConfig.d(SbConfig.WALL_COOLDOWN),
                        () -> SbConfig.i(SbConfig.WALL_MASTERY), new int[]{R, B, R, L}, 0xFFB43C),
                new SpellTiers.TierDef(3, "seraphim_dome", () -> SbConfig.d(SbConfig.DOME_COST),
                        () -> SbConfig.d(SbConfig.DOME_COOLDOWN),
                        () -> SbConfig.i(SbConfig.DOME_MASTERY), new int[]{R, B, R, B, R, R}, 0xFFA020));
    }
}
