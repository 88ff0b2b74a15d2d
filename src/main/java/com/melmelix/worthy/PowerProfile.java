package com.melmelix.worthy;

import com.melmelix.MelmeLixMod;
import com.melmelix.gamma.GammaForm;
import com.melmelix.ironman.fab.CustomSuitData;
import com.melmelix.ironman.fab.SuitRuntime;
import com.melmelix.ironman.hulkbuster.HulkbusterPilot;
import com.melmelix.ironman.suit.Mark1Armor;
import com.melmelix.ironman.workshop.ArcReactors;
import com.melmelix.mystic.Mystic;
import com.melmelix.options.WorthinessOptions;
import com.melmelix.panther.Panther;
import com.melmelix.quantum.belt.QuantumBelt;
import com.melmelix.rider.Rider;
import com.melmelix.serum.mastery.SerumMastery;
import com.melmelix.storm.LightningMode;
import com.melmelix.storm.StormBondData;
import com.melmelix.storm.Weapon;
import com.melmelix.storm.charge.BreakerMoves;
import com.melmelix.storm.godmode.GodOfThunder;
import com.melmelix.ultron.UltronAdaptive;
import com.melmelix.xgene.XGene;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Physical power derived from worthiness and what the player carries.
 *
 * <p>
 * Three dials:
 * <ul>
 *   <li><b>HEALTH</b> — added to your maximum health.</li>
 *   <li><b>DEFENCE</b> — points that reduce every incoming hit.</li>
 *   <li><b>DAMAGE</b> — multiplies every hit you land.</li>
 * </ul>
 * All three read the same object: {@link Profile}.
 *
 * <p>
 * The defence curve is {@code d / (d + 100)}: incoming damage is scaled by {@code 100 / (100 + d)}.
 */
@EventBusSubscriber(modid = "melmelix")
public final class PowerProfile {

    private PowerProfile() {
    }

    /**
     * K is the defence constant: d points scale damage by K / (K + d), so 100 points halve every
     * hit and 255 leave about 28%.
     */
    public static final float K = 100F;
    /**
     * Worthiness points that add a full 1.0 to the damage multiplier before any source row.
     */
    public static final float W_DAMAGE = 500F;

    /** Multiplier on a bonded weapon's health and defence while it surges. */
    public static final float SURGE = 1.25F;
    /** Extra damage bonus added to a bonded weapon's row while it surges. */
    public static final float SURGE_DAMAGE = 0.25F;

    /** Fraction of every heal kept while the player is pressured. */
    public static final float PRESSURE = 0.05F;
    /**
     * Game ticks a press keeps the player pressured; 60 ticks is three seconds at the normal 20
     * ticks per second.
     */
    public static final int PRESSURE_TICKS = 60;

    /** Fraction of the Gamma form's own defence that an adaptive attacker punches through. */
    public static final float HIDE_PIERCE = 0.30F;

    /** The single max-health modifier this class owns. */
    public static final ResourceLocation HEALTH_ID = MelmeLixMod.id("power_health");
    /** Older per-source health modifiers, removed on refresh. */
    private static final ResourceLocation[] LEGACY = {MelmeLixMod.id("weapon_health"),
            MelmeLixMod.id("lightning_health"), MelmeLixMod.id("god_of_thunder_health"),
            MelmeLixMod.id("gamma_health")};

    /** Health, defence and damage bonus granted by one source. */
    public record Row(float health, float defence, float damage) {

        /**
         * Identity for max(): every source row is zero or above, so max against NONE returns the
         * other row.
         */
        static final Row NONE = new Row(0, 0, 0);

        /**
         * Scales every field, the damage bonus included.
         */
        Row scale(float k) {
            return new Row(health * k, defence * k, damage * k);
        }

        /**
         * Per field, so the result can mix the best health of one row with the best defence of
         * another.
         */
        Row max(Row o) {
            return new Row(Math.max(health, o.health), Math.max(defence, o.defence), Math.max(damage, o.damage));
        }

        static Row lerp(Row a, Row b, float t) {
            return new Row(Mth.lerp(t, a.health, b.health), Mth.lerp(t, a.defence, b.defence), Mth.lerp(t, a.damage, b.damage));
        }
    }

    /** The Hulk at rest. */
    public static final Row GAMMA = new Row(2000, 100, 0.5F);
    /** The Hulk at full ramp. */
    public static final Row APEX = new Row(4000, 255, 1);
    public static final Row SOLDIER = new Row(200, 50, 0.3F);
    public static final Row ANT_MAN = new Row(150, 45, 0.25F);
    public static final Row RIDER = new Row(200, 50, 0.4F);
    public static final Row PANTHER = new Row(200, 50, 0.35F);
    public static final Row MJOLNIR = new Row(1800, 100, 0.5F);
    public static final Row STORMBREAKER = new Row(5000, 250, 2);
    public static final Row MARK44 = new Row(1500, 100, 0.5F);
    public static final Row MYSTIC = new Row(150, 45, 0.25F);
    public static final Row XGENE = new Row(150, 45, 0.25F);

    /**
     * Indexed by built-in mark 1 to 7; index 0 is padding so the mark number is used as the index
     * directly.
     */
    public static final float[] MARK_DEFENCE = {0, 10, 15, 30, 45, 35, 60, 75};
    public static final float[] MARK_DAMAGE = {0, 0.05F, 0.1F, 0.15F, 0.2F, 0.25F, 0.25F, 0.3F};
    /** Tier position of each built-in mark, used to place a custom suit between marks. */
    private static final float[] MARK_TIER = {0, 2f, 3f, 3.3f, 3.8f, 3.8f, 4.6f, 5.2f};

    /** Extra health from a powered arc reactor. */
    public static final float REACTOR_PALLADIUM = 50;
    public static final float REACTOR_ADVANCED = 100;

    /** Health per Cosmic Stone, read from Worthiness state rather than from the items. */
    public static final int RELIC_HEALTH = 250;

    /** Relic health, scaled by the stone-health option; zero on the client or without a player. */
    public static float relicHealth(Player player) {
        // Example: 4 relics at a stone-health rate of 1 give 1000 extra health.
        return player == null || player.level().isClientSide ? 0
                : Worthiness.state(player).relicCount() * (float) RELIC_HEALTH
                        * (float) WorthinessOptions.rate(WorthinessOptions.STONE_HEALTH, player.getServer());
    }

    /** id → the row that gear feeds. */
    public static final Map<String, Row> ROWS = Map.ofEntries(
            Map.entry("gamma", GAMMA), Map.entry("apex", APEX),
            Map.entry("super_soldier", SOLDIER), Map.entry("ant_man", ANT_MAN),
            Map.entry("ghost_rider", RIDER), Map.entry("black_panther", PANTHER),
            Map.entry("mjolnir", MJOLNIR), Map.entry("stormbreaker", STORMBREAKER),
            Map.entry("mark44", MARK44),
            Map.entry("mystic", MYSTIC), Map.entry("x_gene", XGENE));

    /**
     * The derived profile: health delta, defence points, damage multiplier.
     */
    public record Profile(float health, float defence, float damage, int worth, String source,
            boolean mark44) {

        /**
         * Damage 1, not 0, because the damage field is a multiplier on outgoing hits.
         */
        public static final Profile NONE = new Profile(0, 0, 1, 0, "", false);

        public float maxHealth() {
            return 20 + health;
        }

        public float reduction() {
            // The non-positive guard keeps the fraction at 0 and away from a zero or negative
            // denominator.
            return defence <= 0 ? 0 : defence / (defence + K);
        }
    }

    private static final Map<UUID, Profile> LAST = new HashMap<>();
    private static final Map<UUID, Long> PRESSED = new HashMap<>();

    public static int worth(Player player) {
        return Math.max(0, Worthiness.get(player));
    }

    /** Profile from worthiness alone, at full health rate. */
    public static Profile base(int w) {
        return base(w, 1);
    }

    /**
     * {@code healthRate} multiplies ONLY the worthiness health. Defence and damage scale with the
     * points alone.
     */
    public static Profile base(int w, float healthRate) {
        w = Math.max(0, w);
        // Example: 600 points at rate 1 give 600 / 2 - 20 = 280 extra health, so max health is
        // 300. The 20 subtracted is the vanilla base that maxHealth() adds back; below 40 points
        // the delta clamps to 0. Defence is w / 20 (600 gives 30) and damage is 1 + w / 500 (600
        // gives 2.2).
        float hp = w / 2F * Math.max(0, healthRate) - 20;
        return new Profile(Math.max(0, hp), w / 20F, 1 + w / W_DAMAGE, w, "", false);
    }

    public static Profile of(Player player) {
        if (player == null || player.level().isClientSide) {
            return Profile.NONE;
        }
        int w = worth(player);
        Profile b = base(w,
                (float) WorthinessOptions.rate(WorthinessOptions.WORTHINESS_HEALTH, player.getServer()));

        /* Each dial takes the highest value among the active sources; the source named is the
           one giving the most health. */
        Row top = Row.NONE;
        String source = "";
        float bestHealth = 0;
        boolean mk44 = false;

        // ramp[0] is a scale on the whole Gamma row and ramp[1] the position between GAMMA and
        // APEX; only ramp[0] > 0 counts as active.
        double[] ramp = GammaForm.statRamp(player);
        if (ramp[0] > 0) {
            /* Between the Gamma Hulk and the apex, scaled by how far the form has ramped. */
            Row g = Row.lerp(GAMMA, APEX, (float) ramp[1]).scale((float) ramp[0]);
            top = top.max(g);
            if (g.health() > bestHealth) {
                bestHealth = g.health();
                // The name switches to "apex" once the ramp passes halfway, whatever the scale.
                source = ramp[1] > 0.5 ? "apex" : "gamma";
            }
        }

        Row[] others = {
                SerumMastery.soldier(player) ? SOLDIER : null,
                QuantumBelt.suited(player) ? ANT_MAN : null,
                Rider.isFlameOn(player) ? RIDER : null,
                Panther.suited(player) ? PANTHER : null,
                weapon(player, Weapon.MJOLNIR),
                weapon(player, Weapon.STORMBREAKER),
                Mystic.ring(player) ? MYSTIC : null,
                XGene.worn(player) != null ? XGENE : null
        };
        // Kept in the same order as the others array; the two are paired by index.
        String[] names = {"super_soldier", "ant_man", "ghost_rider", "black_panther",
                "mjolnir", "stormbreaker", "mystic", "x_gene"};
        for (int i = 0; i < others.length; i++) {
            Row r = others[i];
            if (r == null) continue;
            top = top.max(r);
            // Strict comparison, so among equal-health rows the earlier one in the array keeps the
            // name; an empty source is always filled by the first active row.
            if (r.health() > bestHealth || source.isEmpty()) {
                bestHealth = Math.max(bestHealth, r.health());
                source = names[i];
            }
        }

        Row suit = ironMan(player);
        if (suit != null) {
            mk44 = HulkbusterPilot.piloting(player);
            /* A suit adds the reactor's health to its own. */
            float reactor = reactor(player);
            Row withReactor = new Row(suit.health() + reactor, suit.defence(), suit.damage());
            top = top.max(withReactor);
            // Unlike the other sources, a suit wins ties, so its name beats an earlier source of
            // equal health.
            if (withReactor.health() >= bestHealth || source.isEmpty()) {
                bestHealth = withReactor.health();
                source = mk44 ? "mark44" : "iron_man";
            }
        } else {
            // With no suit, a powered reactor still counts, but only for health and only when it
            // beats the best health so far.
            float reactor = reactor(player);
            if (reactor > top.health()) {
                top = new Row(reactor, top.defence(), top.damage());
            }
        }

        /* Relic health is added on top of the best source. */
        return new Profile(b.health() + top.health() + relicHealth(player),
                b.defence() + top.defence(),
                b.damage() * (1 + top.damage()), w, source, mk44);
    }

    private static Row weapon(Player player, Weapon weapon) {
        if (!(player instanceof ServerPlayer sp)) return null;
        StormBondData bonds = StormBondData.get(sp.server);
        // The weapon must be bonded on this server under the player's key before any other check.
        if (bonds == null || bonds.get(weapon.key(sp.getUUID())) == null) return null;
        /* A bonded weapon only counts if the player may wield it. */
        boolean mjolnir = weapon == Weapon.MJOLNIR;
        // Mjolnir has its own lift rule; Stormbreaker is refused only when the weapon lock is on,
        // the player is not in creative and worthiness is below its gate.
        if (mjolnir ? !WeaponLock.mayLiftMjolnir(sp)
                : WeaponLock.on(sp.level()) && !sp.isCreative()
                        && Worthiness.get(sp) < Gate.STORMBREAKER.of(sp)) return null;
        Row r = mjolnir ? MJOLNIR : STORMBREAKER;
        boolean surge = LightningMode.isOn(sp)
                || (mjolnir ? GodOfThunder.active(sp)
                        : BreakerMoves.godMode(sp));
        // A surge multiplies health and defence but adds to the damage bonus; for Stormbreaker
        // that gives 6250 health, 312.5 defence and a bonus of 2.25.
        return !surge ? r : new Row(r.health() * SURGE, r.defence() * SURGE, r.damage() + SURGE_DAMAGE);
    }

    private static Row ironMan(Player player) {
        // Piloting the Hulkbuster comes before any worn suit and returns MARK44, the only suit row
        // with health.
        if (HulkbusterPilot.piloting(player)) return MARK44;

        /* Only the one suit being worn counts. */
        Optional<SuitRuntime.WornSuit> worn = SuitRuntime.worn(player);
        if (worn.isPresent()) {
            CustomSuitData d = worn.get().data();
            int m = d.builtinMark();
            // Marks outside 1 to 7 are read as custom suits and placed by their stats tier.
            return m >= 1 && m <= 7
                    ? new Row(0, MARK_DEFENCE[m], MARK_DAMAGE[m])
                    : custom((float) d.stats().tier());
        }

        /* The Mark 1 armour only counts as a full set. */
        return Mark1Armor.fullSet(player)
                ? new Row(0, MARK_DEFENCE[1], MARK_DAMAGE[1]) : null;
    }

    /**
     * A custom suit's row, interpolated between the built-in marks around its tier.
     */
    static Row custom(float tier) {
        /* Mark 5 is skipped in the interpolation order. */
        int[] order = {1, 2, 3, 4, 6, 7};
        // Tiers at or below Mark 2's position get the Mark 1 row.
        if (tier <= MARK_TIER[1]) return new Row(0, MARK_DEFENCE[1], MARK_DAMAGE[1]);
        for (int i = 1; i < order.length; i++) {
            int a = order[i - 1], b = order[i];
            if (tier <= MARK_TIER[b]) {
                // Example: tier 3.5 falls between marks 4 (3.3) and 6 (3.8), so t = 0.4, defence =
                // lerp(0.4, 30, 60) = 42 and damage = 0.21. The 0.01 floor guards against two
                // marks sharing a tier position.
                float t = (tier - MARK_TIER[a]) / Math.max(0.01F, MARK_TIER[b] - MARK_TIER[a]);
                return new Row(0, Mth.lerp(t, MARK_DEFENCE[a], MARK_DEFENCE[b]),
                        Mth.lerp(t, MARK_DAMAGE[a], MARK_DAMAGE[b]));
            }
        }
        // Tiers past Mark 7 cap at its row.
        return new Row(0, MARK_DEFENCE[7], MARK_DAMAGE[7]);
    }

    /** Only a powered reactor counts. */
    private static float reactor(Player player) {
        if (!ArcReactors.powered(player)) return 0;
        return ArcReactors.advanced(player) ? REACTOR_ADVANCED : REACTOR_PALLADIUM;
    }

    /* ---------------- application ---------------- */

    /** Recomputes the profile and applies it to the player's max health. Called from the player tick. */
    public static void refresh(ServerPlayer player) {
        // A living entity without a max-health attribute is left alone and nothing is recorded for
        // it.
        AttributeInstance max = player.getAttribute(Attributes.MAX_HEALTH);
        if (max == null) {
            return;
        }
        Profile now = of(player);
        /* Send the state to the client only when the rounded values move. */
        Profile last = LAST.put(player.getUUID(), now);
        if (last == null
                || Math.round(last.health()) != Math.round(now.health())
                || Math.round(last.defence()) != Math.round(now.defence())
                || Math.round(last.damage() * 100) != Math.round(now.damage() * 100)) {
            Worthiness.sendState(player, now);
        }

        float before = player.getMaxHealth();
        float health = player.getHealth();

        boolean changed = false;
        /* Wipe all the old ids first. */
        if (max.getModifier(Worthiness.legacyHealthId()) != null) {
            max.removeModifier(Worthiness.legacyHealthId());
            changed = true;
        }
        for (ResourceLocation id : LEGACY) {
            if (max.getModifier(id) != null) {
                max.removeModifier(id);
                changed = true;
            }
        }
        // Rounded to whole health points, so fractional drifts never re-add the modifier.
        double want = Math.round(now.health());
        AttributeModifier cur = max.getModifier(HEALTH_ID);
        if (cur == null || cur.amount() != want) {
            if (cur != null) {
                max.removeModifier(HEALTH_ID);
            }
            // A zero delta leaves the modifier absent rather than adding an empty one.
            if (want != 0) {
                max.addPermanentModifier(
                        new AttributeModifier(HEALTH_ID, want, AttributeModifier.Operation.ADD_VALUE));
            }
            changed = true;
        }

        // When no modifier changed, current health is never touched.
        if (!changed) {
            return;
        }
        if (!player.isAlive()) {
            return;
        }
        float after = player.getMaxHealth();

        /* In Gamma form (or leaving it) health is rescaled proportionally to the new maximum.
           Otherwise a player at full health is topped up to a raised maximum, and health above a
           lowered maximum is clamped. */
        boolean brute = GammaForm.statRamp(player)[0] > 0
                || last != null && ("gamma".equals(last.source()) || "apex".equals(last.source()));
        if (brute && before > 0 && Math.abs(after - before) > 0.01F) {
            // Keeps the health fraction: 500 of 1000 becomes 1000 of 2000. The result is never
            // below 1 and never above the new maximum.
            player.setHealth(Math.max(1, Math.min(after, health / before * after)));
        } else if (after > before + 0.01F) {
            // Within 1% of the old maximum counts as full health.
            if (health >= before * 0.99F) {
                player.setHealth(after);
            } else if (now.mark44() && (last == null || !last.mark44())) {
                /* Entering the Mark 44 heals in proportion to its durability. */
                float k = Mth.clamp(HulkbusterPilot.durability(player) / 6000.0F, 0F, 1F);
                player.setHealth(Math.min(after, health + MARK44.health() * k));
            }
        } else if (health > after) {
            player.setHealth(after);
        }
    }

    /** Every five ticks. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Offset 2 of every 5 ticks, so a refresh runs on one tick in five.
        if (event.getEntity() instanceof ServerPlayer player && player.tickCount % 5 == 2) {
            refresh(player);
        }
    }

    /**
     * Drops the per-player caches so they do not grow with every player who has ever joined.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        LAST.remove(event.getEntity().getUUID());
        PRESSED.remove(event.getEntity().getUUID());
    }

    /* ---------------- defence & damage (per hit) ---------------- */

    /**
     * Defence against this damage source. An adaptive attacker that pierces the player removes
     * part of the Gamma form's own defence.
     */
    public static float defence(ServerPlayer player, DamageSource src) {
        Profile p = of(player);
        float d = p.defence();
        Entity by = src.getEntity();
        UltronAdaptive mind = UltronAdaptive.of(by);
        if (mind != null && mind.pierces(player)) {
            double[] ramp = GammaForm.statRamp(player);
            if (ramp[0] > 0) {
                // The Gamma defence is rebuilt here exactly as in of(), so the 30% pierce removes
                // only the form's own share and never defence from other sources.
                float own = Row.lerp(GAMMA, APEX, (float) ramp[1]).scale((float) ramp[0]).defence();
                d -= own * HIDE_PIERCE;
            }
        }
        return Math.max(0, d);
    }

    /**
     * Lowest priority, so the reduction applies to the amount left after other handlers have
     * changed it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onIncoming(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getAmount() <= 0) {
            return;
        }
        DamageSource src = event.getSource();
        /* Unblockable damage, starvation and drowning ignore defence. */
        if (src.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || src.is(DamageTypes.STARVE)
                || src.is(DamageTypes.DROWN)) return;
        float d = defence(player, src);
        if (d > 0) {
            // Example: 300 defence turns a 20 hit into 20 * 100 / 400 = 5.
            event.setAmount(event.getAmount() * K / (K + d));
        }
    }

    /**
     * Scales damage dealt by a server player by their damage multiplier.
     */
    public static float outgoing(DamageSource src, LivingEntity target, float amount) {
        if (amount <= 0 || !(src.getEntity() instanceof ServerPlayer attacker)) {
            return amount;
        }
        // Self-inflicted hits and damage that bypasses invulnerability are not scaled.
        if (attacker == target || src.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return amount;
        }
        return amount * of(attacker).damage();
    }

    /* ---------------- pressure ---------------- */

    /** Stores the game time of the last press rather than a countdown. */
    static void pressed(ServerPlayer player) {
        // Storing the game time lets pressured() expire the press without a per-tick countdown.
        PRESSED.put(player.getUUID(), player.level().getGameTime());
    }

    public static boolean pressured(Player player) {
        Long at = PRESSED.get(player.getUUID());
        // Pressure lasts PRESSURE_TICKS from the last press; a later press restarts the window.
        return at != null && player.level().getGameTime() - at < PRESSURE_TICKS;
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onHeal(LivingHealEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && !player.level().isClientSide
                && pressured(player)) {
            // While pressured only 5% of each heal gets through: a 10 heal becomes 0.5.
            event.setAmount(event.getAmount() * PRESSURE);
        }
    }

}
