package com.melmelix.compat;

import com.melmelix.ServerConfig;
import com.melmelix.bossfight.BossDefense;
import com.melmelix.gamma.GammaForm;
import com.melmelix.ironman.hulkbuster.HulkbusterPilot;
import com.melmelix.ironman.suitfx.SuitBulletproof;
import com.melmelix.storm.StormbreakerItem;
import com.melmelix.storm.UnworthyPin;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Compatibility with gun mods.
 *  A hit counts as a "shot" when the damage source's direct entity or damage type is owned by
 *      a configured namespace (default {@code tacz}).
 *  Bosses get a configured resistance per tier; Iron Man (and the Hulkbuster), the Gamma body
 *      and a Stormbreaker wielder trusted by {@link UnworthyPin} take reduced damage from shots.
 */
@EventBusSubscriber(modid = "melmelix")
public final class GunCompat {

    private GunCompat() {}

    private static String lastSpec;
    private static String[] namespaces = new String[0];

    /**
     * Was this hit fired from a configured projectile/gun mod? Checks the direct entity (the
     * bullet, e.g. {@code tacz:bullet}) and the damage type, so either one matching is enough.
     */
    public static boolean gunShot(DamageSource src) {
        if (!ServerConfig.get(ServerConfig.GUN_COMPAT, true)) return false;
        String[] ns = namespaces();
        if (ns.length == 0) return false;

        Entity direct = src.getDirectEntity();
        // A bullet whose direct entity is also the source entity is the shooter itself, so only a
        // separate projectile is judged by its entity type; otherwise the damage type decides.
        if (direct != null && direct != src.getEntity()
                && matches(BuiltInRegistries.ENTITY_TYPE.getKey(direct.getType()).getNamespace(), ns)) {
            return true;
        }
        return src.typeHolder().unwrapKey()
                .map(k -> matches(k.location().getNamespace(), ns))
                .orElse(false);
    }

    private static boolean matches(String namespace, String[] ns) {
        for (String n : ns) if (n.equals(namespace)) return true;
        return false;
    }

    /** Lazily parse the comma-separated namespace list (re-parsed if the config changes). */
    private static synchronized String[] namespaces() {
        String spec = ServerConfig.get(ServerConfig.GUN_NAMESPACES, "tacz");
        // Re-parses only when the config string changes, so each hit normally does one string
        // compare and reuses the cached array.
        if (!spec.equals(lastSpec)) {
            lastSpec = spec;
            // "tacz, ,mod2" gives ["tacz", "mod2"]; blank entries are dropped, and an all-blank
            // list leaves the array empty so no hit counts as a shot.
            namespaces = java.util.Arrays.stream(spec.split(","))
                    .map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new);
        }
        return namespaces;
    }

    /** Configured fraction of gun damage a boss tier resists. */
    public static float bossResistance(BossDefense.Tier tier) {
        return switch (tier) {
            case COSMIC -> (float) ServerConfig.get(ServerConfig.GUN_COSMIC_BOSS, 0.95);
            case HIGH -> (float) ServerConfig.get(ServerConfig.GUN_HIGH_BOSS, 0.90);
            case LOW -> (float) ServerConfig.get(ServerConfig.GUN_LOW_BOSS, 0.40);
        };
    }

    /** Highest fraction of gun damage resisted by the player's active protections (Iron Man/Hulkbuster, Gamma, worthy wielder). */
    public static float playerResistance(ServerPlayer p) {
        // Protections don't stack; the strongest active one wins, e.g. a Gamma player in an intact
        // suit resists 0.95, not 0.90 plus 0.95.
        double r = 0.0;
        if (SuitBulletproof.intact(p)) r = Math.max(r, ServerConfig.get(ServerConfig.GUN_IRON_MAN, 0.90));
        if (GammaForm.formed(p)) r = Math.max(r, ServerConfig.get(ServerConfig.GUN_GAMMA, 0.95));
        if (HulkbusterPilot.piloting(p)) r = Math.max(r, ServerConfig.get(ServerConfig.GUN_IRON_MAN, 0.90));
        if (worthyWielder(p)) r = Math.max(r, ServerConfig.get(ServerConfig.GUN_WORTHY, 0.85));
        return (float) r;
    }

    private static boolean worthyWielder(Player p) {
        return (p.getMainHandItem().getItem() instanceof StormbreakerItem
                    || p.getOffhandItem().getItem() instanceof StormbreakerItem)
                && UnworthyPin.worthy(p);
    }

    /** Reduces the damage of a shot taken by a protected player. */
    @SubscribeEvent
    public static void onIncoming(LivingIncomingDamageEvent event) {
        // Only server-side players with positive damage are handled; mobs and zero-damage hits
        // pass through unchanged.
        if (!(event.getEntity() instanceof ServerPlayer p) || event.getAmount() <= 0) return;
        if (!gunShot(event.getSource())) return;
        float r = playerResistance(p); // fraction of the shot's damage resisted
        // With r = 0.90 a 10-point shot deals 1.0; a configured r of 1.0 or more would reduce the
        // hit to zero or below.
        if (r > 0) event.setAmount(event.getAmount() * (1.0f - r)); // keep the rest of the hit
    }
}
