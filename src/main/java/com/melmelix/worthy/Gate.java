package com.melmelix.worthy;

import com.melmelix.options.IntOpt;
import com.melmelix.options.WorthinessOptions;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Worthiness thresholds, each with a default that an option can override. */
public enum Gate {
    /**
     * Defaults apply only when no option overrides the gate.
     */
    BINDING(500),
    LIGHTNING(750),
    BIFROST(1000),
    STORMBREAKER(5000),
    ORB(3000),
    AETHER(5000),
    EYE(7500),
    MIND(2000),
    SOUL(10000),
    GAUNTLET(5000),
    TEMPLATE(2000),
    MAX(10000),
    /**
     * MIN always resolves to 0 when no option covers it, whatever its default.
     */
    MIN(0),
    HARD_ABOVE(1000),
    DEEDS_MAX(2000),
    START_CAP(500),
    CAP_TESSERACT(2000),
    CAP_ORB(2000),
    CAP_AETHER(5000),
    CAP_EYE(7500),
    METEOR_SLICE(2000),
    COSMI_SOCKET(1500),
    COSMI_POWER(2000);

    public final int def;

    Gate(int def) {
        this.def = def;
    }

    /** Server-side value: the option's override if there is one, else MAX's option, 0 for MIN, or the default. */
    public int get(MinecraftServer server) {
        IntOpt opt = WorthinessOptions.option(this);
        if (opt != null) return opt.get(server);
        // MAX falls back to the MAX option instead of its own default, so the cap follows the
        // option.
        return switch (this) { case MAX -> WorthinessOptions.MAX.get(server); case MIN -> 0; default -> def; };
    }

    /** Client-side value, resolved the same way from the client's view of the options. */
    public int client() {
        IntOpt opt = WorthinessOptions.option(this);
        if (opt != null) return opt.get();
        // Kept in step with get so client and server resolve gates the same way.
        return switch (this) { case MAX -> WorthinessOptions.MAX.get(); case MIN -> 0; default -> def; };
    }

    /** The server value for a server {@link Level}; the client value for a client or null one. */
    public int of(Level level) {
        // A null level takes the client path, so callers without a world read client values.
        return level == null || level.isClientSide ? client() : get(level.getServer());
    }

    public int of(Player who) {
        return of(who == null ? null : who.level());
    }
}
