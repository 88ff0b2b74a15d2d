package com.melmelix.ability.stone.soul;

import com.melmelix.ServerConfig;
import com.melmelix.mastery.Mastery;
import com.melmelix.mastery.SoulCharge;
import com.melmelix.mastery.StonePassive;
import com.melmelix.npc.Summoned;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Harvest: a kill adds to the killer's Soul-Charge, scaled by what died. Only a killer with the
 * Soul Harvest passive gains anything; a kill made by one of the Bearer's echoes pays the owner
 * half.
 */
@EventBusSubscriber(modid = "melmelix")
public final class SoulHarvest {

    /** Default charge per death, by max health band. Overridable in the server config. */
    public static final int SMALL = 1;     // max health up to 10
    /**
     * Each band is inclusive at its top: a mob with exactly 30 max health counts as ORDINARY.
     */
    public static final int ORDINARY = 2;  // up to 30
    public static final int BIG = 4;       // up to 60
    public static final int HUGE = 6;      // above 60
    /** Default charge for a player kill. */
    public static final int PLAYER = 10;
    /** Default charge for a vanilla boss and for a mod boss. */
    public static final int VANILLA_BOSS = 40;
    public static final int MOD_BOSS = 60;

    private SoulHarvest() {}

    public static void register() {}

    /** The charge one death is worth, after the config multiplier. */
    public static int worth(LivingEntity dead) {
        int base;
        // Boss checks come before the player check.
        if (BoundSouls.modBoss(dead)) base = ServerConfig.get(ServerConfig.SOUL_MOD_BOSS, MOD_BOSS);
        else if (BoundSouls.vanillaBoss(dead)) base = ServerConfig.get(ServerConfig.SOUL_VANILLA_BOSS, VANILLA_BOSS);
        else if (dead instanceof Player) base = ServerConfig.get(ServerConfig.SOUL_PLAYER, PLAYER);
        else {
            float hp = dead.getMaxHealth();
            base = hp <= 10 ? ServerConfig.get(ServerConfig.SOUL_SMALL, SMALL)
                    : hp <= 30 ? ServerConfig.get(ServerConfig.SOUL_ORDINARY, ORDINARY)
                    : hp <= 60 ? ServerConfig.get(ServerConfig.SOUL_BIG, BIG)
                    : ServerConfig.get(ServerConfig.SOUL_HUGE, HUGE);
        }
        // With a multiplier of 1.5, a BIG kill gives floor(4 × 1.5) = 6.
        double mult = ServerConfig.get(ServerConfig.SOUL_GAIN_MULTIPLIER, 1.0);
        // Floored and clamped to 0..1000.
        return (int) Math.max(0, Math.min(1000, Math.floor(base * mult)));
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // Only mobs and players count, so other living entities such as armor stands give nothing.
        if (dead.level().isClientSide
                || !(dead instanceof Mob || dead instanceof Player)
                || BoundEchoes.isEcho(dead)       // echoes are not fuel
                || Summoned.is(dead))             // nor are summoned entities
            return;
        Entity by = event.getSource().getEntity();
        ServerPlayer killer;
        boolean half = false;
        if (by instanceof ServerPlayer p) killer = p;
        else {
            // Any non-player source goes through the echo lookup; a kill with no echo owner ends
            // at the null check below.
            killer = BoundEchoes.ownerOf(by);     // an echo's kill pays its owner half
            half = true;
        }
        // A player killing themselves gains nothing.
        if (killer == null || killer == dead) return;
        if (!Mastery.passive(killer, StonePassive.SOUL_HARVEST)) return;
        int n = worth(dead);
        // Integer halving: a SMALL kill worth 1 by an echo pays 0, and nothing is added.
        if (half) n /= 2;
        if (n > 0) SoulCharge.add(killer, n);
    }

}
