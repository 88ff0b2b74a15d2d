package com.melmelix.mystic.arts;

import com.melmelix.mystic.Mystic;
import com.melmelix.mystic.MysticConfig;
import com.melmelix.mystic.MysticServer;
import com.melmelix.mystic.portal.PortalManager;
import com.melmelix.mystic.spell.SpellRegistry;
import com.melmelix.mystic.spell.SpellTiers;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Wires the mystic arts: binds their spell effects and tiers, and drives their server-side
 * tick, damage, death, logout, dimension change and tracking hooks.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Arts {

    private Arts() {}

    /** Registers the config, the sounds, the spell effects and tiers, and {@code Sb}. */
    public static void register(IEventBus modBus, ModContainer container) {
        // The server config must be registered before any art reads ArtsConfig at runtime.
        container.registerConfig(ModConfig.Type.SERVER, ArtsConfig.SPEC,
                "melmelix-mystic-arts-server.toml");
        ArtsSounds.SOUNDS.register(modBus);

        // Binds each spell id to its art instance. The ids must match the spell names used by
        // SpellRegistry.
        SpellRegistry.bindEffect("eldritch_sword", SwordArt.INSTANCE);
        SpellRegistry.bindEffect("eldritch_whip", WhipArt.INSTANCE);
        SpellRegistry.bindEffect("mystic_shield", ShieldArt.INSTANCE);
        SpellRegistry.bindEffect("eldritch_bolt", BoltArt.INSTANCE);
        tiers();
        Sb.register(modBus, container);
    }

    /**
     * Defines the higher tiers of the whip and the bolt: cost, cooldown and mastery from the
     * config, the glyph sequence of each tier and its colour.
     */
    private static void tiers() {
        // glyph codes used in the sequences
        int l = 0;
        int r = 1;
        int b = 2;
        SpellTiers.define("eldritch_whip",
                new SpellTiers.TierDef(2, "mystic_binding",
                        () -> MysticConfig.get(MysticConfig.COST_BINDING),
                        () -> MysticConfig.get(MysticConfig.CD_BINDING),
                        () -> MysticConfig.get(MysticConfig.MASTERY_BINDING),
                        new int[]{r, l, r, r, b}, 0xE8902A),
                new SpellTiers.TierDef(3, "crimson_bands",
                        () -> MysticConfig.get(MysticConfig.COST_CRIMSON),
                        () -> MysticConfig.get(MysticConfig.CD_CRIMSON),
                        () -> MysticConfig.get(MysticConfig.MASTERY_CRIMSON),
                        new int[]{r, l, l, b, r, b}, 0xE01828));

        SpellTiers.define("eldritch_bolt",
                new SpellTiers.TierDef(2, "balthakk_greater",
                        () -> MysticConfig.get(MysticConfig.COST_BOLT_2),
                        () -> MysticConfig.get(MysticConfig.CD_BOLT_2),
                        () -> MysticConfig.get(MysticConfig.MASTERY_BOLT_2),
                        new int[]{l, l, b, l, b}, 0xFF8A1E),
                new SpellTiers.TierDef(3, "balthakk_storm",
                        () -> MysticConfig.get(MysticConfig.COST_BOLT_3),
                        () -> MysticConfig.get(MysticConfig.CD_BOLT_3),
                        () -> MysticConfig.get(MysticConfig.MASTERY_BOLT_3),
                        new int[]{l, l, b, l, l, b}, 0xFF6A10));
    }

    /** Whether {@code spell}'s artifice is currently out for {@code p}. */
    public static boolean active(ServerPlayer p, String spell) {
        // The bolt and any unknown spell fall to default and always report false.
        return switch (spell) {
            case "eldritch_sword" -> SwordArt.INSTANCE.active(p);
            case "eldritch_whip" -> WhipArt.out(p);
            case "mystic_shield" -> ShieldArt.INSTANCE.active(p);
            default -> false;
        };
    }

    /** Ends every held artifice for {@code p}. */
    public static void dismissAll(ServerPlayer p) {
        // The 0 is passed to every end call alike.
        SwordArt.end(p, 0);
        WhipArt.end(p, 0);
        ShieldArt.end(p, 0);
        IkonnArt.end(p, 0);
    }

    /**
     * Dismisses every active art of {@code p}, releases everything it has bound and, if
     * configured, its portals, then plays a burst of effects. Returns {@code false} when
     * dispersing is disabled or when nothing was active, telling the player in the latter case.
     * The whip is cancelled even when it was no longer out ({@link WhipArt#cancel}).
     */
    public static boolean disperse(ServerPlayer p) {
        // With dispersing disabled in the config, nothing is dismissed or released.
        if (!ArtsConfig.b(ArtsConfig.DISPERSE)) return false;
        int mask = 0;
        ArtsState s = ArtsState.peek(p);
        long now = p.level().getGameTime();
        // Bits of mask: 1 sword, 2 shield, 4 whip, 8 bindings freed, 0x10 portals, 0x20 Ikonn.
        // Each is sampled before the dismiss calls below clear that state.
        if (s != null && s.swordUntil > now) mask |= 1;
        if (ShieldArt.INSTANCE.active(p)) mask |= 2;
        if (IkonnArt.INSTANCE.active(p)) mask |= 0x20;
        // Read before dismissing, since dismissAll ends the whip and out would then be false.
        boolean whip = WhipArt.out(p);
        // The MysticServer dismissal runs before the local one, and the whip cancel comes after
        // both.
        MysticServer.dismissAll(p);
        dismissAll(p);                           // sword, whip, shield, Ikonn
        // Non-short-circuit | so cancel always runs, even when the whip was already seen out; bit
        // 4 is set if either reports it.
        if (WhipArt.cancel(p) | whip) mask |= 4;
        int freed = BindingArt.releaseAllOf(p);
        if (freed > 0) mask |= 8;
        if (ArtsConfig.b(ArtsConfig.DISPERSE_PORTALS) && PortalManager.disperse(p))
            mask |= 0x10;
        // Nothing was active and nothing was freed, so no effects play and the player only gets
        // the gray hint.
        if (mask == 0) {
            p.displayClientMessage(Component.translatable(
                    "message.melmelix.mystic.nothing_to_disperse")
                    .withStyle(ChatFormatting.GRAY), true);
            return false;
        }
        // Effects centre at 60% of the bounding-box height, e.g. 1.08 blocks up for a 1.8-tall
        // player.
        Vec3 mid = p.position().add(0.0, p.getBbHeight() * 0.6, 0.0);
        ArtsNet.fx(p, 50, -1, mask, p.getRandom().nextLong(), mid,
                p.getLookAngle());
        sound(p, ArtsSounds.SHIELD_BREAK.get(), 0.8f, 1.25f);
        sound(p, ArtsSounds.FIZZLE.get(), 0.9f, 0.8f);
        p.displayClientMessage(Component.translatable("message.melmelix.mystic.dispersed")
                .withStyle(ChatFormatting.GOLD), true);
        return true;
    }

    /** Plays {@code s} at the entity's mid height. */
    static void sound(Entity at, SoundEvent s, float vol, float pitch) {
        at.level().playSound(null, at.getX(),
                at.getY() + at.getBbHeight() * 0.6, at.getZ(), s, SoundSource.PLAYERS, vol, pitch);
    }

    /** Plays {@code s} at a world position. */
    static void sound(Entity by, Vec3 at, SoundEvent s, float vol, float pitch) {
        by.level().playSound(null, at.x, at.y, at.z, s, SoundSource.PLAYERS, vol, pitch);
    }

    // ── per-player tick ──────────────────────────────────────────────────

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            ArtsState s = ArtsState.peek(p);
            if (s == null) continue;
            long now = p.level().getGameTime();
            // A negative field means that art is not held. With nothing held the arts tick
            // normally, and while any is held the player must still pass Mystic.ring, otherwise
            // every artifice is dismissed at once.
            boolean any = s.swordUntil >= 0 || s.shieldSince >= 0 || s.whipDur >= 0f;
            // The arts are ticked in the order sword, whip, shield.
            if (!any || Mystic.ring(p)) {
                SwordArt.tick(p, s, now);
                WhipArt.tick(p, s, now);
                ShieldArt.tick(p, s, now);
            } else {
                dismissAll(p);
            }
        }
        // server-wide passes, after the per-player tick above
        WhipArt.tick(server);
        BoltArt.tick(server);
        BindingArt.tick(server);
    }

    // ── shield damage intercept ─────────────────────────────────────────

    @SubscribeEvent
    public static void incoming(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            ShieldArt.intercept(p, event);
        }
    }

    // ── lifecycle ───────────────────────────────────────────────────────

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            // CrimsonArt is cancelled on death and logout only, never on a dimension change.
            dismissAll(p);
            CrimsonArt.cancel(p);
        }
        // releases the bindings tied to any dying entity, player or not
        BindingArt.release(event.getEntity());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            dismissAll(p);
            CrimsonArt.cancel(p);
            BoltArt.forget(p);
            // Cleared last, after the calls above that may still read the player's state.
            ArtsState.forget(p);
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) dismissAll(p);
    }

    // ── tracking fan-out ─────────────────────────────────────────────────

    /**
     * Sends a player who starts tracking another player the effects of that caster's held
     * sword, shield and whip.
     */
    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer viewer
                && event.getTarget() instanceof ServerPlayer caster) {
            ArtsState s = ArtsState.peek(caster);
            if (s == null) return;
            long now = caster.level().getGameTime();
            // The remaining sword duration in ticks is sent, e.g. swordUntil 1200 at time 1000
            // sends 200. The check is strict, so a sword ending this tick is not sent.
            if (s.swordUntil > now) {
                ArtsNet.fxTo(viewer, caster, 1, -1,
                        (int) (s.swordUntil - now), caster.getId() * 31L, null, null);
            }
            if (s.shieldSince >= 0)
                ArtsNet.fxTo(viewer, caster, 20, -1, -1,
                        caster.getId() * 37L, null, null);
            if (s.whipDur >= 0f) {
                ArtsNet.fxTo(viewer, caster, 14, -1,
                        0x100000 | WhipArt.thousandths(s), caster.getId() * 41L, null, null);
                // Also sends the new viewer the whip's grip state.
                WhipGrip.late(viewer, caster);   // the whip's grip state as well
            }
        }
    }
}
