/*
 * Builds the readout lines for a module by reading ModuleTables at the module's tier and wrapping
 * the formatted values in translatable components keyed under gui.melmelix.shipyard.info. Values
 * given in ticks are divided by 20 and shown as seconds. Ratios against tier 1 go through times,
 * and plain numbers go through num. Every weapon ends with an extra line naming its mount.
 */
package com.melmelix.space.shipyard;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;

/** Each module's bench-sheet readout - what it actually does, in numbers you can act on.
 *  Reads the values from {@link ModuleTables}; the engine headline says how much faster
 *  its top speed is than tier 1. Returned as translatable components. */
public final class ModuleInfo {

    private ModuleInfo() {}

    /** Whole numbers print bare; anything else keeps one decimal. */
    public static String num(double v) {
        // Values within 0.05 of a whole number print without a decimal: 2.96 prints "3", but 2.94
        // prints "2.9". Locale.ROOT keeps the decimal point a dot whatever the player's locale.
        if (Math.abs(v - Math.rint(v)) < 0.05) return Long.toString(Math.round(v));
        return String.format(java.util.Locale.ROOT, "%.1f", v);
    }

    /**
     * Two decimals with a leading x, so a ratio of 1.5 reads "x1.50".
     */
    private static String times(double v) { return String.format(java.util.Locale.ROOT, "x%.2f", v); }

    private static Component line(String key, Object... args) {
        // The args fill the translation's placeholders in the order they are given.
        return Component.translatable("gui.melmelix.shipyard.info." + key, args);
    }

    public static List<Component> lines(ShipModule m) {
        List<Component> out = new ArrayList<>();
        // Every table is indexed directly by t, so t must lie within each array's bounds.
        int t = m.tier();
        switch (m.type()) {
            case ENGINE -> {
                // The headline: top-speed multiplier against tier 1.
                out.add(line("speed", times(ModuleTables.ENG_SPACE[t] / ModuleTables.ENG_SPACE[1])));
                // Boost ticks become seconds, so 60 ticks shows as "3".
                out.add(line("boost", num(ModuleTables.ENG_BOOST_TICKS[t] / 20.0)));
            }
            case REACTOR -> {
                out.add(line("output", num(ModuleTables.POWER_OUT[t])));
                // Fuel follows the tier: tiers up to 3 burn oil, tier 4 takes a battery, and tier
                // 5 and up take uru. From tier 4 the jump line is added as well.
                out.add(line(t <= 3 ? "fuel_oil" : (t == 4 ? "fuel_battery" : "fuel_uru")));
                if (t >= 4) out.add(line("drives_jump"));
            }
            case PLATING -> {
                // Armour only shows for tiers that have any.
                out.add(line("hull", times(ModuleTables.PLATE_HULL[t] / ModuleTables.PLATE_HULL[1])));
                // The armour fraction is shown as a rounded percentage, so 0.25 reads 25.
                if (ModuleTables.PLATE_ARMOUR[t] > 0)
                    out.add(line("armour", Math.round(ModuleTables.PLATE_ARMOUR[t] * 100)));
                // Void rating: none, any depth, or a number.
                float vr = ModuleTables.PLATE_RATING[t];
                // A rating of zero or less reads as none, an infinite one reads as any depth, and
                // anything else prints as its number.
                out.add(vr <= 0f ? line("void_none")
                    : Float.isInfinite(vr) ? line("void_any")
                    : line("void", num(vr)));
            }
            case SHIELD -> {
                out.add(line("shield", times(ModuleTables.SHIELD_CAP[t] / ModuleTables.SHIELD_CAP[1])));
                out.add(line("recharge", num(ModuleTables.SHIELD_DELAY[t] / 20.0)));
            }
            case CARGO -> out.add(line("cargo", times(ModuleTables.CARGO[t] / ModuleTables.CARGO[1])));
            case JUMP_DRIVE -> {
                out.add(line("jump"));
                // Unlike the other lines, the jump cost prints the table value itself as a
                // multiplier, not as a ratio to tier 1.
                out.add(line("jump_cost", times(ModuleTables.JUMP_COST[t])));
                out.add(line("jump_needs"));
            }
            case WEAPON -> {
                switch (m.kind()) {
                    case LASER -> out.add(line("gun", num(ModuleTables.LASER_DMG[t]), num(ModuleTables.LASER_CD[t] / 20.0)));
                    // Cannons have no table of their own: they take 1.8 times the laser damage and
                    // twice its cooldown, so a laser doing 5 damage every 10 ticks gives a cannon
                    // doing 9 every 1 second.
                    case CANNON -> out.add(line("gun", num(ModuleTables.LASER_DMG[t] * 1.8f), num(ModuleTables.LASER_CD[t] * 2 / 20.0)));
                    case MISSILE -> out.add(line("missile", ModuleTables.MISSILE_MAG[t], num(ModuleTables.MISSILE_DMG[t]), num(ModuleTables.MISSILE_LOCK[t] / 20.0)));
                    // The turret's first figure is 3 + tier, so tier 2 shows "5".
                    case TURRET -> out.add(line("turret", num(3f + t), num(ModuleTables.TURRET_CD[t] / 20.0)));
                    case MINING -> out.add(line("mining", t));
                    default -> {}
                }
                // The mount's enum name is lowercased with Locale.ROOT, so the translation key
                // comes out the same in every locale.
                out.add(line("mount_" + m.kind().mount().name().toLowerCase(java.util.Locale.ROOT)));
            }
        }
        return out;
    }
}
