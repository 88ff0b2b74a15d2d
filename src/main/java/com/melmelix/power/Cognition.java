package com.melmelix.power;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.stone.mind.Puppet;
import com.melmelix.flight.Flight;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.gauntlet.GemType;
import com.melmelix.mastery.Mastery;
import com.melmelix.mastery.StonePassive;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.VanillaGameEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Cognition powers — the Mind Stone:
 * <ul>
 *   <li>{@link GemAbility#NIGHT_VISION} + {@link GemAbility#FLIGHT} +
 *       {@link GemAbility#INTANGIBILITY} — toggles;</li>
 *   <li>with {@code MIND_UNSEEN}, mobs stop targeting the wielder (and the
 *       mobs they puppet) unless provoked by an attack on their kind;
 *       wardens lose their anger and game events from the wielder are
 *       cancelled;</li>
 *   <li>{@code PASSIVE MIND_VILLAGE_HERO} — Hero of the Village, omens
 *       removed;</li>
 *   <li>{@code PASSIVE MIND_ALL_RECIPES} — every recipe unlocked.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "melmelix")
public final class Cognition {
    private Cognition() {
    }

    /**
     * Written by client-side mirror updates and read by the damage and effect hooks, so this set
     * is concurrent; the other sets are touched only from the server thread.
     */
    static final Set<UUID> INTANGIBLE = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> NIGHT = new HashSet<>();
    private static final Set<UUID> FLIGHT = new HashSet<>();
    /**
     * Holds players already given every recipe; an entry is cleared on logout, so the award
     * repeats once per login.
     */
    private static final Set<UUID> LEARNED = new HashSet<>();

    public static boolean isIntangible(Player player) {
        return INTANGIBLE.contains(player.getUUID());
    }

    /**
     * Starts Mind flight again for a Mind Stone holder. Returns true if the
     * player is flying afterwards.
     */
    public static boolean resumeFlight(ServerPlayer player) {
        if (!Stones.has(player, GemType.MIND) || !player.isAlive() || player.isSpectator()) {
            return false;
        }
        if (Flight.isFlying(player)) {
            return true; // already flying
        }
        // The UUID is added before starting so the effect source and tick checks see Mind flight
        // at once; it is rolled back if Flight.start did not take.
        FLIGHT.add(player.getUUID());
        Flight.start(player, Flight.Source.MIND, InteractionHand.MAIN_HAND);
        if (!Flight.isFlying(player)) {
            FLIGHT.remove(player.getUUID());
            return false;
        }
        return true;
    }

    /** Client mirror of the intangibility state. */
    public static void setIntangibleClient(UUID id, boolean on) {
        if (on) {
            INTANGIBLE.add(id);
        } else {
            INTANGIBLE.remove(id);
        }
    }

    /** A server-side player holding the Mind Stone with the unseen passive. */
    private static boolean wields(Entity entity) {
        return entity instanceof Player p && !p.level().isClientSide
                && Stones.has(p, GemType.MIND)
                && Mastery.passive(p, StonePassive.MIND_UNSEEN);
    }

    /** The online player controlling a puppeted entity, if any. */
    private static Player puppeteerOf(Entity entity) {
        UUID op = Puppet.puppeteer(entity);
        return op != null && entity.getServer() != null
                ? entity.getServer().getPlayerList().getPlayer(op) : null;
    }

    /** The shield covers the wielder and any mob puppeted by a wielder. */
    private static boolean shielded(Entity entity) {
        // Puppets count only as Mobs on the server whose puppeteer is online and wields the stone;
        // an offline puppeteer resolves to null, and wields(null) is false.
        return wields(entity) || (entity instanceof Mob && !entity.level().isClientSide
                && wields(puppeteerOf(entity)));
    }

    /** Per mob: attacker UUID → game time until which that mob sees the attacker. */
    private static final java.util.Map<UUID, java.util.Map<UUID, Long>> GRUDGES =
            new java.util.HashMap<>();

    private static boolean provoked(Entity mob, Entity target) {
        // The empty check is a fast path, since this runs on every target change and mob tick.
        if (GRUDGES.isEmpty() || mob == null || target == null) {
            return false;
        }
        java.util.Map<UUID, Long> m = GRUDGES.get(mob.getUUID());
        Long until = m == null ? null : m.get(target.getUUID());
        // The grudge is live only while its end time is strictly later than the mob's game time;
        // an entry equal to now has lapsed.
        return until != null && until > mob.level().getGameTime();
    }

    /** The target is shielded and this mob holds no live grudge against it. */
    private static boolean unseen(Entity mob, Entity target) {
        return shielded(target) && !provoked(mob, target);
    }

    private static void grudge(Entity mob, UUID by, long until) {
        GRUDGES.computeIfAbsent(mob.getUUID(), k -> new java.util.HashMap<>())
                .put(by, until);
    }

    public static void forget(UUID who) {
        if (!GRUDGES.isEmpty()) {
            for (java.util.Map<UUID, Long> m : GRUDGES.values()) {
                m.remove(who);
            }
            // Mobs whose last grudge was just removed are dropped so the map does not keep empty
            // inner maps.
            GRUDGES.values().removeIf(java.util.Map::isEmpty);
        }
    }

    public static void forgetAll() {
        GRUDGES.clear();
    }

    public static void register() {
        // Night vision, flight and intangibility are toggles.
        com.melmelix.ability.ServerAbilities.register(GemAbility.NIGHT_VISION,
                toggle(NIGHT, "night_vision", false));
        com.melmelix.ability.ServerAbilities.register(GemAbility.FLIGHT,
                toggle(FLIGHT, "flight", false));
        com.melmelix.ability.ServerAbilities.register(GemAbility.INTANGIBILITY,
                toggle(INTANGIBLE, "intangibility", true));
        UndeadArmy.register();
        MindLocate.register();
        // Effect bit for intangibility (512); the Mind flight bit (65536) is reported only while
        // the player really is flying.
        com.melmelix.ability.PlayerFx.addSource(
                p -> INTANGIBLE.contains(p.getUUID())
                        ? 512 : 0);
        com.melmelix.ability.PlayerFx.addSource(
                p -> FLIGHT.contains(p.getUUID()) && Flight.isFlying(p)
                        ? 65536 : 0);
    }

    /** The shared toggle press: the set to flip and the lang-key stem.
     *  With {@code needsFlying} the toggle refuses to switch on unless the
     *  player is flying. */
    private static AbilityHandler toggle(Set<UUID> set, String key, boolean needsFlying) {
        return new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                UUID id = player.getUUID();
                // Removal doubles as the "was on" test, so a press on an active toggle always
                // switches it off, even when not flying.
                if (set.remove(id)) {
                    off(player, set);
                } else if (needsFlying && !player.getAbilities().flying
                        && !Flight.isFlying(player)) {
                    player.displayClientMessage(Component.translatable(
                            "message.melmelix." + key + ".needs"), true);
                    return false;
                } else {
                    set.add(id);
                    // Identity comparison: only the FLIGHT set starts flight; the other toggles
                    // merely record the player.
                    if (set == FLIGHT) {
                        Flight.start(player, Flight.Source.MIND, InteractionHand.MAIN_HAND);
                    }
                    player.displayClientMessage(Component.translatable(
                            "message.melmelix." + key + ".on"), true);
                    player.serverLevel().playSound(null, player.getX(), player.getY(),
                            player.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME,
                            SoundSource.PLAYERS, 1.0f, 1.4f);
                }
                return true;
            }

            @Override
            public int state(ServerPlayer player) {
                return set.contains(player.getUUID()) ? 1 : 0;
            }
        };
    }

    /** Switches a toggle off and tears down what it owns; flight is only
     *  stopped if it is Mind flight. */
    private static void off(ServerPlayer player, Set<UUID> set) {
        UUID id = player.getUUID();
        set.remove(id);
        if (set == NIGHT) {
            player.removeEffect(MobEffects.NIGHT_VISION);
        } else if (set == FLIGHT) {
            // Ending Mind flight also ends intangibility, which requires flight.
            INTANGIBLE.remove(id);
            com.melmelix.flight.Flight.State st =
                    com.melmelix.flight.Flight.state(player);
            // Flight from another source is left running; only Mind flight is stopped here.
            if (st != null && st.source() == com.melmelix.flight.Flight.Source.MIND) {
                com.melmelix.flight.Flight.stop(player);
            }
        }
        if (set == INTANGIBLE || set == FLIGHT) {
            // Spectators keep noPhysics; everyone else collides again once intangibility or flight
            // ends.
            player.noPhysics = player.isSpectator();
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        UUID id = player.getUUID();
        // Without the Mind Stone every toggle switches off.
        boolean stone = Stones.has(player, GemType.MIND);
        if (!stone) {
            // Intangibility is listed before flight; turning flight off also clears intangibility,
            // so the later containment checks skip what is already gone.
            for (Set<UUID> set : List.of(INTANGIBLE, FLIGHT, NIGHT)) {
                if (set.contains(id)) {
                    off(player, set);
                }
            }
            return;
        }
        // Night vision is 400 ticks, refreshed every 20, so it never runs down while the toggle is
        // on, and it ends about 20 seconds after the toggle is lost if not removed.
        if (NIGHT.contains(id) && player.tickCount % 20 == 0) {
            player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 400, 0,
                    true, false, true));
        }
        // The flight toggle ends once the player's flight is no longer Mind flight.
        Flight.State fs = Flight.state(player);
        // A null state or another source (for example flight begun elsewhere) ends the Mind flight
        // toggle.
        if (FLIGHT.contains(id) && (fs == null || fs.source() != Flight.Source.MIND)) {
            off(player, FLIGHT);
        }
        // Intangibility ends when the player stops flying.
        if (INTANGIBLE.contains(id) && !player.getAbilities().flying
                && !Flight.isFlying(player) && !player.isSpectator()) {
            off(player, INTANGIBLE);
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.intangibility.off"), true);
        }
        // PASSIVE MIND_VILLAGE_HERO — Hero of the Village kept refreshed;
        // omens removed.
        if (player.tickCount % 40 == 0
                && Mastery.passive(player, StonePassive.MIND_VILLAGE_HERO)) {
            // Hero of the Village is refreshed to 600 ticks whenever under 200 remain; checking
            // every 40 ticks keeps it from lapsing.
            if (!player.hasEffect(MobEffects.HERO_OF_THE_VILLAGE)
                    || player.getEffect(MobEffects.HERO_OF_THE_VILLAGE).getDuration() < 200) {
                player.addEffect(new MobEffectInstance(MobEffects.HERO_OF_THE_VILLAGE,
                        600, 0, true, false, true));
            }
            player.removeEffect(MobEffects.BAD_OMEN);
            player.removeEffect(MobEffects.RAID_OMEN);
        }
        // PASSIVE MIND_ALL_RECIPES — awarded once per session.
        if (player.tickCount % 40 == 0
                && Mastery.passive(player, StonePassive.MIND_ALL_RECIPES)
                && LEARNED.add(id)) {
            player.awardRecipes(player.server.getRecipeManager().getRecipes());
        }
    }

    /** Mobs cannot pick an unseen target. */
    @SubscribeEvent
    public static void onTarget(net.neoforged.neoforge.event.entity.living
            .LivingChangeTargetEvent event) {
        if (unseen(event.getEntity(), event.getNewAboutToBeSetTarget())) {
            event.setCanceled(true);
        }
    }

    private static final int GRUDGE_TICKS = 600;
    private static final double GRUDGE_KIN = 16.0;

    /** Hurting a mob while shielded provokes it and every mob of its type
     *  within {@value #GRUDGE_KIN} blocks: they see the attacker (and its
     *  puppeteer) again for thirty seconds. */
    @SubscribeEvent
    public static void onHurt(net.neoforged.neoforge.event.entity.living
            .LivingDamageEvent.Post event) {
        if (!(event.getEntity() instanceof Mob victim) || victim.level().isClientSide) {
            return;
        }
        Entity by = event.getSource().getEntity();
        if (by == null || by == victim || !shielded(by)) {
            return;
        }
        // Grudges last GRUDGE_TICKS (600 ticks, thirty seconds) from the victim's game time; e.g.
        // hit at 1000 means seen until 1600.
        long until = victim.level().getGameTime() + GRUDGE_TICKS;
        // A puppet's attack also provokes against the player controlling it.
        Player caster = wields(by) ? null : puppeteerOf(by);
        // Kin are same-type mobs within 16 blocks; the attacker is excluded so a puppet of the
        // victim's type does not hold a grudge against itself.
        java.util.List<Mob> wronged = new java.util.ArrayList<>(victim.level().getEntitiesOfClass(
                Mob.class, victim.getBoundingBox().inflate(GRUDGE_KIN),
                m -> m.getType() == victim.getType() && m != by));
        // The box query normally includes the victim; this guards against it being missing from
        // the result.
        if (!wronged.contains(victim)) { // the victim itself is always provoked
            wronged.add(victim);
        }
        for (Mob m : wronged) {
            grudge(m, by.getUUID(), until);
            if (caster != null) {
                grudge(m, caster.getUUID(), until);
            }
        }
    }

    @SubscribeEvent
    public static void onMobTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Mob mob) || mob.level().isClientSide
                || mob.tickCount % 10 != 0) {
            return;
        }
        LivingEntity target = mob.getTarget();
        // Checked every 10 ticks, this drops targets acquired before the shield applied or before
        // a grudge expired.
        if (target != null && unseen(mob, target)) {
            mob.setTarget(null);
            if (mob instanceof Warden w) {
                w.getAngerManagement().clearAnger(target);
            }
        }
        // Wardens also drop their anger at unprovoked wielders within 64 blocks.
        if (mob instanceof Warden w) {
            for (Player p : w.level().players()) {
                // Squared distance compared to 64*64 = 4096 avoids a square root.
                if (wields(p) && p.distanceToSqr(w) < 64 * 64
                        && !provoked(w, p)) {
                    w.getAngerManagement().clearAnger(p);
                }
            }
        }
    }

    /** Sweeps expired grudges every ten seconds. */
    @SubscribeEvent
    public static void onServerTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
        // Every 200 server ticks (ten seconds) using overworld time; expired entries also stop
        // counting via provoked() in the meantime.
        if (!GRUDGES.isEmpty() && event.getServer().getTickCount() % 200 == 0) {
            long now = event.getServer().overworld().getGameTime();
            for (java.util.Map<UUID, Long> m : GRUDGES.values()) {
                m.values().removeIf(t -> t <= now);
            }
            GRUDGES.values().removeIf(java.util.Map::isEmpty);
        }
    }

    /** A mob removed for good takes its grudges with it. */
    @SubscribeEvent
    public static void onLeave(net.neoforged.neoforge.event.entity
            .EntityLeaveLevelEvent event) {
        if (GRUDGES.isEmpty() || event.getLevel().isClientSide()) {
            return;
        }
        Entity e = event.getEntity();
        // Only permanent removals clear grudges; unloading a chunk keeps the mob's grudges for
        // when it returns.
        if (e.getRemovalReason() != null && e.getRemovalReason().shouldDestroy()) {
            GRUDGES.remove(e.getUUID());
        }
    }

    @SubscribeEvent
    public static void onGameEvent(VanillaGameEvent event) {
        // Vibrations and other game events caused by a wielder or its puppets are cancelled,
        // hiding them from sculk and wardens.
        if (shielded(event.getCause())) {
            event.setCanceled(true);
        }
    }

    /** Omens never apply to an unseen wielder. */
    @SubscribeEvent
    public static void onEffect(net.neoforged.neoforge.event.entity.living
            .MobEffectEvent.Applicable event) {
        if (wields(event.getEntity()) && event.getEffectInstance() != null
                && (event.getEffectInstance().is(MobEffects.BAD_OMEN)
                || event.getEffectInstance().is(MobEffects.RAID_OMEN))) {
            event.setResult(net.neoforged.neoforge.event.entity.living
                    .MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    /** Intangibility blocks all damage except what bypasses invulnerability. */
    @SubscribeEvent
    public static void onDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof Player player && !player.level().isClientSide
                && isIntangible(player)
                && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Grudges are not cleared here; forget() must be called separately to remove a player from
        // them.
        UUID id = event.getEntity().getUUID();
        INTANGIBLE.remove(id);
        NIGHT.remove(id);
        FLIGHT.remove(id);
        LEARNED.remove(id);
    }
}
