package com.melmelix;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Client-sided, per-player options. These only change how the mod looks;
 * every feature and function keeps working whether an option is on or off.
 */
public final class ClientConfig {
    /**
     * Holds only static config handles, so it is never instantiated.
     */
    private ClientConfig() {}

    /** Client config spec. */
    public static final ModConfigSpec SPEC;

    /**
     * Low Performance Mode. Strips the mod's most expensive visuals: dropped 3D items
     * show as flat sprites, capes/cloaks hang stiff, moving structures, rifts and portals
     * stand still, and particles and effects are lighter. Every feature and function still works.
     */
    public static final ModConfigSpec.BooleanValue LOW_PERFORMANCE_MODE;

    static {
        // LOW_PERFORMANCE_MODE is a static final, so the spec is built once here; it must be
        // defined on the builder before build() or the key will not exist in the file.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        LOW_PERFORMANCE_MODE = b
            .comment("Drastically reduces the mod's visual output for weaker computers: dropped 3D items show as",
                     "flat sprites, capes and cloaks hang stiff, moving structures, rifts and portals stand still,",
                     "fewer particles and lighter effects. Every feature and function keeps working.")
            .translation("melmelix.configuration.lowPerformanceMode")
            .define("lowPerformanceMode", false);
        // Built last so the spec contains every value defined above; the spec is not registered
        // here.
        SPEC = b.build();
    }
}
