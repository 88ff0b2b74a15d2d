package com.melmelix.ability.stone.reality;

import com.melmelix.network.CopyIconPayload;
import com.melmelix.power.Aim;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * The disguise effect of Duplication. It changes a player's advertised
 * identity: the name shown above the head and in the tab list. Entity
 * identity is untouched.
 *
 * <p>Tap a player to copy their face, tap another to project that face onto
 * them, or use with nothing aimed to wear it yourself; crouch-use sheds it.</p>
 *
 * <p>The server holds the truth ({@link #WORN}); clients are told through
 * {@link DisguisePayload}.</p>
 */
@EventBusSubscriber(modid = "melmelix")
public final class Disguise {

    /** Duration of a disguise put on another player (5 minutes). */
    public static final int OTHERS_TICKS = 6000;

    /** Custom data flag marking the head icon of a copied face. */
    public static final String SAMPLE_TAG = "melmelix_sample";

    /**
     * until is a server tick count at which the disguise ends, or -1 for one that never expires;
     * by is the caster, who may always shed it.
     */
    private record Worn(GameProfile look, UUID by, int until) {}

    /** Who is wearing whose face. Absent = wearing their own. */
    private static final Map<UUID, Worn> WORN = new HashMap<>();

    /** Each player's currently-copied face. Not wearing it — just carrying the sample. */
    private static final Map<UUID, GameProfile> SAMPLES = new HashMap<>();

    /** Client mirror, name only: uuid to disguised name. */
    public static final Map<UUID, String> CLIENT_NAMES = new ConcurrentHashMap<>();

    private Disguise() {}

    /** Whether this player carries a copied face. */
    public static boolean hasSample(Player player) {
        return SAMPLES.containsKey(player.getUUID());
    }

    /**
     * Copies a face, disguises the aimed player, or disguises the caster.
     *
     * @return null when nothing is aimed and no face has been copied
     */
    public static Boolean use(ServerPlayer player, double reach) {
        // The sample is read before aiming so a tap on a player with no sample copies rather than
        // disguises.
        UUID id = player.getUUID();
        GameProfile sample = SAMPLES.get(id);

        // Only other, non-spectating players can be aimed at; the 0.3 is passed to Aim as given.
        EntityHitResult hit = Aim.entity(player, reach, e -> e instanceof ServerPlayer sp
                && sp != player
                && !sp.isSpectator(), 0.3);
        ServerPlayer target = hit != null && hit.getEntity() instanceof ServerPlayer sp ? sp : null;

        if (target != null) {
            if (sample == null) {
                GameProfile look = lookOf(target);
                SAMPLES.put(id, look);
                sendIcon(player, head(look));
                player.displayClientMessage(Component.translatable(
                        "message.melmelix.duplication.sampled", look.getName()), true);
                sparkle(player.serverLevel(), RealityFx.middle(target));
                return true;
            }
            // A shield is checked only when projecting a face; copying a face works on shielded
            // players.
            if (RealityFx.shielded(target)) {
                RealityFx.deflected(player, target);
                return false;
            }
            if (!mayDisguise(player, target)) {
                player.displayClientMessage(Component.translatable(
                        "message.melmelix.duplication.unwilling",
                        target.getGameProfile().getName()).withStyle(ChatFormatting.RED), true);
                return false;
            }
            // Disguises put on others expire OTHERS_TICKS later, e.g. tick 1000 gives an end at
            // tick 7000.
            wear(target, sample, id, player.server.getTickCount() + OTHERS_TICKS);
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.duplication.disguised_other",
                    target.getGameProfile().getName(), sample.getName()), true);
            target.displayClientMessage(Component.translatable(
                    "message.melmelix.duplication.disguised_by", sample.getName()), true);
            return true;
        }

        // Null, not false, tells the caller that nothing was aimed and no face was carried.
        if (sample == null) return null;
        // A self-disguise gets -1, so the tick handler never expires it.
        wear(player, sample, id, -1);
        player.displayClientMessage(Component.translatable(
                "message.melmelix.duplication.disguised_self", sample.getName()), true);
        return true;
    }

    /**
     * Crouch-use: sheds the aimed player's disguise if the caster put it there
     * or may disguise them; otherwise clears the caster's own sample and
     * disguise.
     *
     * @return true when something was done
     */
    public static boolean crouch(ServerPlayer player, double reach) {
        UUID id = player.getUUID();

        // Only players already disguised can be aimed here, so aiming past an undisguised player
        // falls through to clearing the caster's own state.
        EntityHitResult hit = Aim.entity(player, reach, e -> e instanceof ServerPlayer sp
                && sp != player
                && WORN.containsKey(sp.getUUID()), 0.3);
        if (hit != null && hit.getEntity() instanceof ServerPlayer target) {
            Worn mark = WORN.get(target.getUUID());
            // The caster who applied a disguise may always remove it, even if no longer allied or
            // able to harm the wearer.
            if (mark != null && (id.equals(mark.by()) || mayDisguise(player, target))) {
                shed(target);
                player.displayClientMessage(Component.translatable(
                        "message.melmelix.duplication.shed_other",
                        target.getGameProfile().getName()), true);
                return true;
            }
        }

        // No target to shed: clear the caster's own sample and disguise.
        boolean sampled = SAMPLES.remove(id) != null;
        boolean worn = shed(player);
        // An empty stack clears the HUD icon on the client.
        if (sampled) sendIcon(player, ItemStack.EMPTY);
        if (worn) {
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.duplication.shed"), true);
        } else if (sampled) {
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.duplication.cleared"), true);
        }
        return sampled || worn;
    }

    /**
     * Yourself, an ally, or someone you could harm anyway may be disguised.
     * Spectators refuse.
     */
    private static boolean mayDisguise(ServerPlayer caster, ServerPlayer target) {
        // Checked before the spectator rule, so a caster may always disguise themself.
        if (target == caster) return true;
        if (target.isSpectator()) return false;
        return target.isAlliedTo(caster) || caster.canHarmPlayer(target);
    }

    private static GameProfile lookOf(ServerPlayer player) {
        // Copying through an existing disguise copies the disguise.
        Worn worn = WORN.get(player.getUUID());
        GameProfile from = worn != null ? worn.look() : player.getGameProfile();
        // Fresh profile so the copy does not share the original's property map.
        GameProfile copy = new GameProfile(from.getId(), from.getName());
        copy.getProperties().putAll(from.getProperties());
        return copy;
    }

    private static void wear(ServerPlayer target, GameProfile look, UUID by, int until) {
        WORN.put(target.getUUID(), new Worn(look, by, until));
        changed(target, Optional.of(look));
        sparkle(target.serverLevel(), RealityFx.middle(target));
    }

    /** Removes any disguise from the player. @return whether there was one to shed */
    public static boolean shed(ServerPlayer target) {
        if (WORN.remove(target.getUUID()) == null) return false;
        changed(target, Optional.empty());
        sparkle(target.serverLevel(), RealityFx.middle(target));
        return true;
    }

    /**
     * Broadcasts a disguise change and refreshes the target's display and
     * tab-list names.
     */
    private static void changed(ServerPlayer target, Optional<GameProfile> look) {
        // Clients must get the payload before the refresh, so their name events already see the
        // new name.
        PacketDistributor.sendToAllPlayers(new DisguisePayload(target.getUUID(), look));
        // Push the new display name to everyone's tab list.
        target.refreshDisplayName();
        target.refreshTabListName();
    }

    /** The name of the face this player currently wears, if any. */
    private static String disguisedName(Player player) {
        if (player.level().isClientSide) {
            // The isEmpty checks skip the map lookup in the common case where nobody is disguised.
            return CLIENT_NAMES.isEmpty() ? null : CLIENT_NAMES.get(player.getUUID());
        }
        Worn worn = WORN.isEmpty() ? null : WORN.get(player.getUUID());
        return worn == null ? null : worn.look().getName();
    }

    /** Above the head, and everywhere else display names travel. */
    @SubscribeEvent
    public static void onNameFormat(PlayerEvent.NameFormat event) {
        String name = disguisedName(event.getEntity());
        if (name != null) event.setDisplayname(Component.literal(name));
    }

    /** The player list: the disguised name, kept inside the player's team formatting. */
    @SubscribeEvent
    public static void onTabListName(PlayerEvent.TabListNameFormat event) {
        Player player = event.getEntity();
        // On the client the tab-list name is left alone; the server sends the formatted name
        // itself.
        String name = player.level().isClientSide ? null : disguisedName(player);
        if (name != null) {
            // Team prefix, suffix and colour stay around the disguised name.
            event.setDisplayName(PlayerTeam.formatNameForTeam(
                    player.getTeam(), Component.literal(name)));
        }
    }

    /** A player head carrying the copied face, used as the HUD icon. */
    private static ItemStack head(GameProfile look) {
        ItemStack head = new ItemStack(Items.PLAYER_HEAD);
        head.set(DataComponents.PROFILE, new ResolvableProfile(look));
        CompoundTag tag = new CompoundTag();
        // The flag lets other code tell this icon apart from an ordinary player head.
        tag.putBoolean(SAMPLE_TAG, true);
        head.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return head;
    }

    private static void sendIcon(ServerPlayer player, ItemStack icon) {
        PacketDistributor.sendToPlayer(player, new CopyIconPayload(icon));
    }

    private static void sparkle(ServerLevel level, Vec3 at) {
        level.sendParticles(new DustParticleOptions(RED, 1.0F),
                at.x, at.y, at.z, 30, 0.4, 0.8, 0.4, 0.0);
        level.playSound(null, at.x, at.y, at.z,
                SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.PLAYERS, 0.9f, 1.1f);
    }

    private static final Vector3f RED = new Vector3f(0.95f, 0.15f, 0.2f);

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Expiry is checked once a second, so a disguise can last up to 19 ticks past its end.
        if (WORN.isEmpty() || server.getTickCount() % 20 != 0) return;
        int now = server.getTickCount();
        // Iterates over a copy because shed and remove change WORN during the loop.
        for (var entry : new ArrayList<>(WORN.entrySet())) {
            // A negative until means the disguise never expires.
            if (entry.getValue().until() >= 0 && now >= entry.getValue().until()) {
                ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
                if (player == null) {
                    // Player is gone: just drop the entry.
                    WORN.remove(entry.getKey());
                    continue;
                }
                shed(player);
                player.displayClientMessage(Component.translatable(
                        "message.melmelix.duplication.worn_off"), true);
            }
        }
    }

    /** Sends every current disguise to a joining player. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // A joining player has no mirror yet, so every current disguise is replayed to them alone.
        if (WORN.isEmpty() || !(event.getEntity() instanceof ServerPlayer joined)) return;
        for (var entry : WORN.entrySet()) {
            PacketDistributor.sendToPlayer(joined,
                    new DisguisePayload(entry.getKey(), Optional.of(entry.getValue().look())));
        }
    }

    /**
     * Logging out drops the player's sample and disguise, and tells every
     * client the disguise is gone.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        SAMPLES.remove(id);
        // Clients are told only when a disguise really existed, avoiding needless broadcasts.
        if (WORN.remove(id) != null) {
            PacketDistributor.sendToAllPlayers(new DisguisePayload(id, Optional.empty()));
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Both maps are static and outlive a single server run, so they are cleared before an
        // integrated server restarts.
        WORN.clear();
        SAMPLES.clear();
    }
}
