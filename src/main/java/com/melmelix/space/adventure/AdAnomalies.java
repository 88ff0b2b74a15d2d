package com.melmelix.space.adventure;

import com.melmelix.space.SpaceSystem;
import com.melmelix.space.ship.SpaceshipEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/**
 * The three anomaly fields found at anomaly sites: the ion storm, the gravity well and the rift.
 * Each server tick, every player's root vehicle that sits inside a field's reach is affected by it,
 * whether it is a ship or a player on foot.
 */
@EventBusSubscriber(modid = "melmelix")
public final class AdAnomalies {
    private AdAnomalies() {}

    public static final double ION_R = 190.0;    // field reach per variant
    public static final double WELL_R = 150.0;
    public static final double RIFT_R = 90.0;
    public static final double RIFT_EYE = 7.5;   // distance from the rift centre that counts as the eye
    public static final int RIFT_COOLDOWN = 6000; // ticks between rift gifts per player

    // Next storm strike time per root entity, and last rift gift time per player.
    private static final Map<UUID, Long> NEXT_STRIKE = new HashMap<>();
    private static final Map<UUID, Long> RIFT_LAST = new HashMap<>();

    // Id of the last field each player was told about, so the entry message shows once.
    private static final Map<UUID, Long> TOLD = new HashMap<>();
    // Per root entity: when it last passed through a rift eye.
    private static final Map<UUID, Long> RIFT_EYE_AT = new HashMap<>();

    /** The anomaly site whose field contains the given position, or null if there is none. */
    public static AdSites.Site fieldAt(double x, double y, double z) {
        AdSites.Site s = AdSites.cellSite(x, z);
        if (s == null || s.kind() != AdSites.Kind.ANOMALY) return null;
        double r = reach(s.variant());
        return s.distanceTo(x, y, z) < r ? s : null;
    }
    public static double reach(int variant) {
        return switch (variant) {
            case 1 -> WELL_R;
            case 2 -> RIFT_R;
            default -> ION_R;
        };
    }

    /**
     * Per-tick velocity a well adds toward its centre: stronger for ships, higher tiers and
     * shorter distances, and capped so it can always be escaped.
     */
    public static double pull(AdSites.Site s, double d, boolean ship) {
        // Example: a tier 3 ship at distance 10 gives 0.9 * 0.96 / 10 = 0.0864, just under the
        // 0.09 cap; at distance 4 or closer the cap always applies.
        double k = (ship ? 0.9 : 0.35) * (0.6 + s.tier() * 0.12) / Math.max(4.0, d);
        return Math.min(k, ship ? 0.09 : 0.05);
    }

    static boolean movesItself(Entity e) { return e instanceof Player || e.getControllingPassenger() != null; }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Only the space dimension is processed; with no players there, nothing is ticked and no
        // map is touched.
        ServerLevel level = event.getServer().getLevel(SpaceSystem.SPACE);
        if (level == null || level.players().isEmpty()) return;
        long now = level.getGameTime();
        Set<Entity> done = new HashSet<>();
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator()) continue;
            Entity root = p.getRootVehicle();
            // Set membership is by entity identity, so all players sharing one root vehicle apply
            // the field once per tick, led by whichever player is listed first.
            if (!done.add(root)) continue;                         // a crew pulls and strikes once
            AdSites.Site s = fieldAt(root.getX(), root.getY(), root.getZ());
            if (s == null) continue;
            // The message fires when the player enters a field with a different site id, so
            // re-entering the same site stays silent until another site is met or the player logs
            // out.
            Long told = TOLD.get(p.getUUID());
            if (told == null || told != s.id()) {
                TOLD.put(p.getUUID(), s.id());
                p.displayClientMessage(Component.translatable("message.melmelix.adventure.enter."
                    + AdBeacons.anomalyId(s.variant())).withStyle(ChatFormatting.LIGHT_PURPLE), true);
            }
            switch (s.variant()) {
                case 1 -> well(level, s, root, p, now);
                case 2 -> rift(level, s, root, p, now);
                default -> storm(level, s, root, p, now);
            }
        }
    }

    // --- The ion storm: energy top-ups and random lightning strikes ---
    private static void storm(ServerLevel level, AdSites.Site s, Entity root, ServerPlayer p, long now) {
        RandomSource rnd = level.random;
        SpaceshipEntity ship = root instanceof SpaceshipEntity se ? se : null;

        // Inside the storm a ship's energy slowly recharges.
        if (ship != null && now % 20 == 0 && !p.getAbilities().instabuild) {
            ship.setEnergy(Math.min(ship.tank(), ship.energy() + ship.tank() * 0.012f));
        }
        if (now % 30 == 0 && rnd.nextInt(3) == 0) {
            level.playSound(null, root.getX(), root.getY(), root.getZ(), AdRegistry.ION_CRACKLE.get(),
                SoundSource.AMBIENT, 1.2f, 0.7f + rnd.nextFloat() * 0.6f);
        }

        // Strikes: the first one is scheduled on entry, later ones come sooner at higher tiers.
        Long next = NEXT_STRIKE.get(root.getUUID());
        // The first sighting, or one after the scheduled tick was missed while away, only schedules
        // a strike 60 to 139 ticks ahead, so entering a storm never strikes on the same tick.
        if (next == null || now > next) { NEXT_STRIKE.put(root.getUUID(), now + 60 + rnd.nextInt(80)); return; }
        if (now < next) return;
        // The base gap shrinks by 15 ticks per tier and bottoms at 40 from tier 7 up, plus 0 to 89
        // random ticks.
        NEXT_STRIKE.put(root.getUUID(), now + Math.max(40, 140 - s.tier() * 15) + rnd.nextInt(90));
        // The bolt comes from a random point above the target.
        Vec3 to = root.position().add(0, root.getBbHeight() * 0.5, 0);
        Vec3 from = to.add((rnd.nextDouble() - 0.5) * 50, 18 + rnd.nextDouble() * 22, (rnd.nextDouble() - 0.5) * 50);
        arc(level, from, to, rnd);
        level.playSound(null, to.x, to.y, to.z, SoundEvents.LIGHTNING_BOLT_THUNDER,
            SoundSource.AMBIENT, 2.0f, 1.2f + rnd.nextFloat() * 0.3f);

        if (p.getAbilities().instabuild) return; // creative players see the strike but take no damage
        if (ship != null) {
            // Shield state is read before the hit, because the hit itself may drain it.
            boolean shielded = ship.shield() > 1f;
            ship.hurt(AdRegistry.damage(level, AdRegistry.ANOMALY_HARM), 5f + s.tier() * 2f);
            if (shielded) {
                // a shielded hit sometimes leaves a power cell in the cargo
                ItemStack cell = AdItems.stack("melmelix:derelict_power_cell", 1);
                // The message shows only when the whole cell fit into cargo, that is, when the
                // leftover is empty; a cell that does not fit is lost.
                if (!cell.isEmpty() && rnd.nextInt(2) == 0
                    && AdLinks.cargo(ship, cell).isEmpty())
                    p.displayClientMessage(Component.translatable("message.melmelix.adventure.ion_cell")
                        .withStyle(ChatFormatting.AQUA), true);
            } else if (rnd.nextInt(4) == 0) {
                AdLinks.jolt(ship, rnd.nextInt(4));   // an unshielded hull gets jolted instead
            }
        } else {
            // Clearing invulnerability frames stops a recent hit from swallowing this one.
            p.invulnerableTime = 0;                   // make sure the hit lands
            p.hurt(AdRegistry.damage(level, AdRegistry.ANOMALY_HARM), 4f);
        }
    }

    private static void arc(ServerLevel level, Vec3 from, Vec3 to, RandomSource rnd) {
        var blue = new DustParticleOptions(new Vector3f(0.55f, 0.80f, 1.0f), 1.4f);
        Vec3 d = to.subtract(from);
        // At least 6 segments, otherwise about one point every 1.2 blocks along the bolt.
        int n = (int) Math.max(6, d.length() / 1.2);
        Vec3 jag = Vec3.ZERO;
        for (int i = 0; i <= n; i++) {
            double t = i / (double) n;
            jag = jag.add((rnd.nextDouble() - 0.5) * 0.9, (rnd.nextDouble() - 0.5) * 0.9, (rnd.nextDouble() - 0.5) * 0.9)
                .scale(1.0 - t * 0.3); // jitter builds up but is damped along the bolt
            // The sine factor is zero at both ends, so the bolt always starts at from and lands
            // exactly on to.
            Vec3 p = from.add(d.scale(t)).add(jag.scale(Math.sin(t * Math.PI)));
            level.sendParticles(blue, p.x, p.y, p.z, 1, 0, 0, 0, 0);
            if (i % 4 == 0) level.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.x, p.y, p.z, 1, 0.1, 0.1, 0.1, 0.05);
        }
    }

    // --- The gravity well: a steady pull toward the centre ---
    private static void well(ServerLevel level, AdSites.Site s, Entity root, ServerPlayer p, long now) {
        Vec3 c = s.centre();
        Vec3 to = c.subtract(root.position());
        // The 4-block floor keeps the hum pitch and the crush factor finite at the centre and
        // matches the floor inside pull.
        double d = Math.max(4, to.length());
        boolean ship = root instanceof SpaceshipEntity;
        double pull = pull(s, d, ship);
        // Roots steered by a controlling passenger, or players themselves, get no velocity change,
        // so only uncontrolled entities are pulled.
        if (!movesItself(root)) root.setDeltaMovement(root.getDeltaMovement().add(to.normalize().scale(pull)));

        if (now % 40 == 0)
            level.playSound(null, root.getX(), root.getY(), root.getZ(), AdRegistry.GRAVITY_HUM.get(),
                SoundSource.AMBIENT, 1.5f, (float) Mth.clamp(0.5 + 30.0 / d, 0.5, 1.3));

        // Close to the centre the well crushes, harder the closer you get.
        double crush = ship ? 16 : 7;
        if (d < crush && now % 20 == 0 && !p.getAbilities().instabuild) {
            // k runs from 0 at the crush edge to 1 at the 4-block floor limit (0.75 for ships,
            // about 0.43 on foot), so damage grows toward the centre.
            float k = (float) (1.0 - d / crush);
            if (root instanceof SpaceshipEntity ship2) {
                ship2.hurt(AdRegistry.damage(level, AdRegistry.ANOMALY_HARM), 3f + s.tier() + 6f * k);
                p.displayClientMessage(Component.translatable("message.melmelix.adventure.well_crush")
                    .withStyle(ChatFormatting.RED), true);
            } else {
                p.invulnerableTime = 0;
                p.hurt(AdRegistry.damage(level, AdRegistry.ANOMALY_HARM), 1f + 2f * k);
            }
        }
    }

    // --- The rift: an eye at the centre that gives a prize and throws you out ---
    private static void rift(ServerLevel level, AdSites.Site s, Entity root, ServerPlayer p, long now) {
        Vec3 c = s.centre();
        // Distance is measured from the root's vertical middle, so tall ships and players use
        // their centre, not their feet.
        double d = root.position().add(0, root.getBbHeight() * 0.5, 0).distanceTo(c);
        if (now % 50 == 0) {
            level.playSound(null, root.getX(), root.getY(), root.getZ(), AdRegistry.RIFT_SHIMMER.get(),
                SoundSource.AMBIENT, 1.4f, 0.8f + level.random.nextFloat() * 0.4f);
            if (d < 40 && level.random.nextInt(3) == 0)
                p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 40, 0, true, false));
        }
        // Ships reach the eye with their hull, so half their hit width is added.
        double eye = RIFT_EYE + (root instanceof SpaceshipEntity se ? se.tier().size().hitWidth() * 0.5 : 0);
        if (d > eye) return;
        // Each root passes through the eye at most once every 40 ticks.
        Long eyed = RIFT_EYE_AT.get(root.getUUID());
        // The 40-tick guard keeps one pass through the eye from firing several times while the
        // throw carries the root back out.
        if (eyed != null && now - eyed < 40) return;
        RIFT_EYE_AT.put(root.getUUID(), now);

        RandomSource rnd = level.random;
        Long last = RIFT_LAST.get(p.getUUID());
        // The gift cooldown is per player, while the eye guard is per root, so each crew member in
        // a shared ship has its own 6000-tick gift timer.
        if (last == null || now - last >= RIFT_COOLDOWN) {
            RIFT_LAST.put(p.getUUID(), now);
            // Tiers up to 3 give 1 or 2 filaments; each tier above 3 adds one more.
            int n = 1 + rnd.nextInt(2) + Math.max(0, s.tier() - 3);
            ItemStack fil = AdItems.stack("melmelix:quantum_filament", n);
            ItemStack left = AdLinks.cargo(root, fil);
            // Whatever cargo could not take goes to the player's inventory, and anything still
            // left is dropped at the player.
            if (!left.isEmpty() && !p.getInventory().add(left)) p.drop(left, false);
            p.displayClientMessage(Component.translatable(
                "message.melmelix.adventure.rift_gift", n).withStyle(ChatFormatting.LIGHT_PURPLE), true);
        } else {
            p.displayClientMessage(Component.translatable(
                "message.melmelix.adventure.rift_spent").withStyle(ChatFormatting.GRAY), true);
        }
        // Either way the rift throws the root back out of the eye.
        Vec3 out = root.position().subtract(c);
        // A root sitting exactly on the centre has no direction, so it is thrown along +X instead
        // of normalising a zero vector.
        out = out.lengthSqr() < 0.0001 ? new Vec3(1, 0, 0) : out.normalize();
        // This replaces the velocity rather than adding to it, so any well-style momentum is
        // discarded by the throw.
        if (!movesItself(root)) root.setDeltaMovement(out.scale(root instanceof SpaceshipEntity ? 3.0 : 1.6));
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, root.getX(), root.getY() + 1, root.getZ(), 80, 1.5, 1.5, 1.5, 0.4);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.ENDERMAN_TELEPORT, SoundSource.AMBIENT, 2f, 0.5f);
        p.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 120, 0, true, false));
        if (!p.getAbilities().instabuild) {
            if (root instanceof SpaceshipEntity ship) ship.hurt(AdRegistry.damage(level, AdRegistry.ANOMALY_HARM), ship.maxDamage() * 0.12f);
            else {
                p.invulnerableTime = 0;
                p.hurt(AdRegistry.damage(level, AdRegistry.ANOMALY_HARM), 6f);
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only the entry message state is dropped at logout; strike and rift timers keep their
        // entries until the server stops.
        TOLD.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // All maps are static and would otherwise carry game-time stamps from one server run into
        // the next.
        NEXT_STRIKE.clear(); RIFT_LAST.clear(); RIFT_EYE_AT.clear(); TOLD.clear();
    }
}
