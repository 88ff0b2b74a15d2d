package com.melmelix.ironman.design;

import com.melmelix.options.Opt;
import com.melmelix.options.OptionScope;
import com.melmelix.options.Options;
import com.melmelix.options.Sections;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** World options in the Iron Man section. */
public final class SuitOptions {
    private SuitOptions() {}

    public static final Opt<Boolean> ALLOW_CUSTOM_SUITS = Options.bool("allow_custom_suits",
                    OptionScope.WORLD, Sections.IRON_MAN, true)
            .onServerChange((server, on) -> {
                //Resend research to every online player so their clients see the change.
                for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                    SuitDesignNetwork.sendResearch(p);
                }
            });

    /** Loads the class so the options get registered. */
    public static void init() {}

    public static boolean allowCustomSuits(MinecraftServer server) {
        Boolean v = ALLOW_CUSTOM_SUITS.get(server);
        return v == null || v;
    }
}
