package com.melmelix.knowhere.casino.bar;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;

/**
 * <h1>Knowhere bar drinks</h1>
 *
 * <p>Each drink costs 1–3 emeralds and carries a liquid color, a vanilla
 * effect with its duration and amplifier, and a bottle model.</p>
 *
 * <p>The ordinal is the drink's index in the bartenders' menu, and
 * {@link #id()} names its translation keys.</p>
 */
public enum BarDrink {
    //  id               price color       effect                    time   amp   strong? burp? bottle
    NEBULA_FIZZ    ("nebula_fizz",      2, 0x8A4AE0,
            MobEffects.MOVEMENT_SPEED,   1200, 0,    false, false, 2),
    /**
     * Ordinal order is the menu order and the index used by order counts; reordering or inserting
     * entries changes what existing menus buy.
     */
    COMET_LAGER    ("comet_lager",      1, 0xE8A030,
            MobEffects.DIG_SPEED,        1200, 0,    false, false, 1),
    ROOTLING_TONIC ("rootling_tonic",   2, 0x58C048,
            MobEffects.REGENERATION,     160,  0,    false, false, 3),
    VOID_EYE_SPRITZ("void_eye_spritz",   2, 0x1A8A90,
            MobEffects.NIGHT_VISION,     1800, 0,    false, false, 3),
    EMBER_BELCH_ALE("ember_belch_ale", 1, 0xD05A18,
            MobEffects.FIRE_RESISTANCE,  400, 0,    false, true,  1),
    STARHOP_SOUR   ("starhop_sour",      2, 0xF0D040,
            MobEffects.JUMP,             900, 0,    false, false, 2),
    MOONMILK_CREAM ("moonmilk_cream",   1, 0xEEE6F4,
            MobEffects.SLOW_FALLING,     600,  0,    false, false, 2),
    TIDEWELL_COOLER(    "tidewell_cooler",  2, 0x30C8E8,
            MobEffects.WATER_BREATHING, 1200, 0,    false, false, 3),
    RED_GIANT_RUM  ("red_giant_rum",     3, 0xB01828,
            MobEffects.DAMAGE_BOOST,     600,  0,    true,  false, 1),
    DEEP_SKULL_STOUT("deep_skull_stout", 3, 0x2A1A12,
            MobEffects.ABSORPTION,       1200, 0,    true,  true,  1);

    /** most drinks a single order may hold */
    public static final int MAX_PER_ORDER = 3;

    private final String id;
    private final int price;
    private final int color;
    private final Holder<MobEffect> effect;
    private final int ticks;
    private final int amplifier;
    /** marks the stronger drinks */
    private final boolean strong;
    /** whether drinking it makes you burp */
    private final boolean burp;
    /** bottle model index */
    private final int bottle;

    BarDrink(String id, int price, int color, Holder<MobEffect> effect,
             int ticks, int amplifier, boolean strong, boolean burp, int bottle) {
        this.id = id;
        this.price = price;
        this.color = color;
        this.effect = effect;
        this.ticks = ticks;
        this.amplifier = amplifier;
        this.strong = strong;
        this.burp = burp;
        this.bottle = bottle;
    }

    public String id() { return id; }
    public int price() { return price; }
    public int color() { return color; }
    public Holder<MobEffect> effect() { return effect; }
    public int ticks() { return ticks; }
    public int amplifier() { return amplifier; }
    public boolean strong() { return strong; }
    public boolean burp() { return burp; }
    public int bottle() { return bottle; }

    /** translated item name */
    public Component displayName() {
        return Component.translatable("item.melmelix.drink_" + id);
    }

    /** short flavor line */
    public Component blurb() {
        return Component.translatable("item.melmelix.drink_" + id + ".blurb");
    }

    public static BarDrink byIndex(int i) {
        BarDrink[] all = values();
        // Returns null for an index outside the enum, so callers must handle a missing drink.
        return i >= 0 && i < all.length ? all[i] : null;
    }
}
