package com.melmelix.reset;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.PlayerFx;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.accessory.AccessorySlot;
import com.melmelix.accessory.CapeSlot;
import com.melmelix.accessory.CoreSlot;
import com.melmelix.gauntlet.CreativeGauntletItem;
import com.melmelix.gauntlet.GauntletData;
import com.melmelix.gauntlet.GauntletItem;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.gauntlet.GemType;
import com.melmelix.mastery.StoneXp;
import com.melmelix.network.ResetUniversePayload;
import com.melmelix.registry.ModAttachments;
import com.melmelix.worthy.Worthiness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/**
 * The Reset Universe ability: with a fully mastered, fully loaded gauntlet,
 * reset the whole world.
 *
 * <p>Pressing the ability only opens a confirmation. Confirming starts the
 * charge; after the charge the bearer snaps and a cinematic plays for every
 * player.
 *
 * <p>The wipe itself is deferred to the next start:
 *
 * <ol>
 *   <li>the bearer's snapshot is written to the reset marker file (a failed
 *       write aborts the reset),</li>
 *   <li>every online player is disconnected, the local host last,</li>
 *   <li>the server halts a few ticks later,</li>
 *   <li>the next start backs up the world folder and wipes it.</li>
 * </ol>
 *
 * A confirmation is only honored within {@code CONFIRM_WINDOW} ticks of the
 * press; a later confirm is refused and does nothing.
 */
@EventBusSubscriber(modid = "melmelix")
public final class ResetUniverse {
    /**
     * Phase timings in ticks. The charge lasts {@code CHARGE_TICKS} from the
     * confirmation; the rest are measured from the snap.
     *
     * <ul>
     *   <li>0: the snap, with a thunderclap.</li>
     *   <li>20: first shockwave.</li>
     *   <li>30: the veil starts.</li>
     *   <li>80: second shockwave.</li>
     *   <li>130: the gauntlet flares.</li>
     *   <li>142: the stones dim.</li>
     *   <li>150: the flash starts.</li>
     *   <li>190: the reset commits.</li>
     * </ul>
     */
    public static final int CHARGE_TICKS = 100;

    /** First shockwave tick (relative to the snap). */
    public static final int SHOCK_1 = 20;

    /** Start of the veil. */
    public static final int VEIL_START = 30;
    /**
     * The length of the veil, in ticks from VEIL_START.
     */
    public static final int VEIL_TICKS = 90;

    /** Second shockwave. */
    public static final int SHOCK_2 = 80;

    /** The gauntlet flares. */
    public static final int STONES_AT = 130;

    /** The stones dim. */
    public static final int STONES_DIM = 142;

    /** Start of the flash. */
    public static final int FLASH_START = 150;

    /** End of the cinematic; the reset commits here. */
    public static final int END = 190;

    /**
    * How long a pending confirmation is honored. A confirm past this window is
    * refused.
    */
    private static final int CONFIRM_WINDOW = 600;

    /** Ticks between the commit and the server stop. */
    private static final int HALT_DELAY = 10;

    /**
     * null means no reset is in progress. Every static field below belongs to that reset.
     */
    private static Phase phase;

    private static UUID bearer;
    private static String bearerName = "";
    private static int startTick;

    /** Where the snap happened, sent to every client for the beam. */
    private static ResourceKey<Level> originDim;
    /**
     * The snap point at hand height, as captured in snap.
     */
    private static Vec3 origin = Vec3.ZERO;

    /** The captured bearer state, held until the marker is written. */
    private static CompoundTag snapshot;

    /** When the server stop fires, once committed; -1 while not committed. */
    private static int haltAt = -1;

    /** Players whose press opened a confirmation, and when. */
    private static final Map<UUID, Integer> CONFIRMING = new HashMap<>();

    private enum Phase { CHARGING, CINEMATIC, COMMITTED }

    private ResetUniverse() {}

    public static void register() {
        ServerAbilities.register(GemAbility.RESET_UNIVERSE, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                String why = refusal(player);
                if (why != null) {
                    player.displayClientMessage(
                        Component.translatable(why).withStyle(ChatFormatting.RED), true);
                    return false;
                }
                // Arm the confirmation; casting never starts here.
                CONFIRMING.put(player.getUUID(), player.server.getTickCount());
                net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(
                    player, ResetUniversePayload.confirm());
                // Returning false starts no cooldown. The cooldown starts in confirm, once
                // charging begins.
                return false; // the cooldown starts only once the reset is confirmed
            }

            @Override
            public int state(ServerPlayer player) {
                // Active for the bearer while a reset is in progress.
                return phase != null && player.getUUID().equals(bearer) ? 1 : 0;
            }
        });

        // The bearer gets an effect strength of 33 only while charging. Every other player, and
        // every other phase, gets 0.
        PlayerFx.addSource(p -> (phase == Phase.CHARGING && p.getUUID().equals(bearer))
            ? 33 : 0);
    }

    /** Every gem on the gauntlet has at least 6000 stone XP. The creative gauntlet always counts. */
    public static boolean fullyMastered(ItemStack holder, MinecraftServer server) {
        if (CreativeGauntletItem.is(holder)) return true;
        // Only a normal gauntlet holding all six gems can qualify. Any other item returns false.
        if (!(holder.getItem() instanceof GauntletItem)
                || !GauntletData.hasAllSix(holder)) {
            return false;
        }
        for (ItemStack gem : GauntletData.getGems(holder)) {
            // A gem with no stone type blocks mastery just as too little XP does.
            if (StoneXp.typeOf(gem) == null || StoneXp.get(gem, server) < 6000) {
                return false;
            }
        }
        return true;
    }

    private static ItemStack loadedGauntlet(ServerPlayer player) {
        // The main hand is checked before the off hand, so a loaded main hand wins when both are
        // loaded.
        for (ItemStack s : List.of(player.getMainHandItem(), player.getOffhandItem())) {
            if (s.getItem() instanceof GauntletItem && GauntletData.hasAllSix(s)) return s;
        }
        return ItemStack.EMPTY;
    }

    /** Null when the ability can be used now, otherwise the refusal message key. */
    private static String refusal(ServerPlayer player) {
        if (!ResetOptions.allowed(player.server)) {
            return "message.melmelix.reset_universe.disabled";
        }
        // Only one reset can run per server, whatever player starts it.
        if (phase != null) return "message.melmelix.reset_universe.busy";
        ItemStack gauntlet = loadedGauntlet(player);
        if (gauntlet.isEmpty()) return "message.melmelix.reset_universe.needs_six";
        if (!fullyMastered(gauntlet, player.server)) {
            return "message.melmelix.reset_universe.not_mastered";
        }
        return null;
    }

    /** True while a reset is charging, playing out or committed. */
    public static boolean active() {
        return phase != null;
    }

    /** The client resolved the confirmation. `yes` false just closed the screen. */
    public static void confirm(ServerPlayer player, boolean yes) {
        // The pending entry is removed whatever the answer is, so each press allows at most one
        // confirm. A confirm that arrives with no press before it returns silently.
        Integer asked = CONFIRMING.remove(player.getUUID());
        if (!yes || asked == null) return;
        // The window is measured in server ticks. Example: asked at tick 1000, a confirm at tick
        // 1601 is refused, while one at tick 1600 is still honored.
        if (player.server.getTickCount() - asked > CONFIRM_WINDOW) {
            player.displayClientMessage(
                Component.translatable("message.melmelix.reset_universe.too_late")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // Things may have changed while the prompt was open.
        String why = refusal(player);
        if (why != null) {
            player.displayClientMessage(
                Component.translatable(why).withStyle(ChatFormatting.RED), true);
            return;
        }

        // The phase is set before anything else, so that a second confirm on the same tick is
        // refused as busy.
        phase = Phase.CHARGING;
        ServerAbilities.startCooldown(player, GemAbility.RESET_UNIVERSE);
        bearer = player.getUUID();
        bearerName = player.getGameProfile().getName();
        startTick = player.server.getTickCount();
        snapshot = null;
        ResetMarker.LOGGER.info("Infinity Bound: {} is resetting the universe (charging)", bearerName);

        // Charge prelude.
        ServerLevel level = player.serverLevel();
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 2.0f, 0.4f);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.PLAYERS, 1.5f, 0.5f);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (phase == null) return;
        MinecraftServer server = event.getServer();
        int now = server.getTickCount();
        // age counts from the confirmation while charging. snap resets startTick, so during the
        // cinematic age counts from the snap.
        int age = now - startTick;
        // This is null when the bearer is offline. The cinematic keeps running without the bearer,
        // but charging does not.
        ServerPlayer player = bearer == null ? null : server.getPlayerList().getPlayer(bearer);

        switch (phase) {
            case CHARGING -> {
                // Held only while the cast is physically intact: alive, still holding
                // a loaded gauntlet, and still allowed. Anything else cancels cleanly.
                if (player == null || !player.isAlive() || loadedGauntlet(player).isEmpty()
                        || !ResetOptions.allowed(server)) {
                    if (player != null) {
                        player.displayClientMessage(
                            Component.translatable("message.melmelix.reset_universe.charge_failed")
                                .withStyle(ChatFormatting.RED), true);
                    }
                    clear();
                    return;
                }
                chargeEffects(player, age);
                // The snap runs on the first tick where age reaches CHARGE_TICKS. Because it
                // resets startTick, the snap tick is the cinematic's age 0 and the next is age 1.
                if (age >= CHARGE_TICKS) snap(player);
            }
            case CINEMATIC -> {
                cinematicSounds(server, age);
                // Beam at the snap point until the gauntlet flares.
                if (player != null && age % 3 == 0 && age < STONES_AT) {
                    beamParticles(player.serverLevel(), age);
                }
                // These checks use exact equality, so each one fires on a single tick. If the
                // bearer is offline on that tick, the step is skipped for good.
                if (age == STONES_AT && player != null) flareStones(player);
                if (age == STONES_DIM && player != null) dimStones(player);
                // The >= comparison still commits if tick END is passed without landing on it
                // exactly.
                if (age >= END) commit(server);
            }
            case COMMITTED -> {
                // Stop a few ticks after the disconnects were sent.
                if (haltAt >= 0 && now >= haltAt) {
                    haltAt = -1;
                    ResetMarker.LOGGER.info("Infinity Bound: stopping the server for the universe reset");
                    server.halt(false);
                }
            }
        }
    }

    private static void chargeEffects(ServerPlayer player, int age) {
        ServerLevel level = player.serverLevel();
        // The gauntlet hums: a small localized hand aura.
        if (age % 4 == 0) {
            // The hue cycles through the full range every 50 ticks (0.02 per tick). Example: at
            // age 25 the hue is 0.5.
            int rgb = Mth.hsvToRgb((age * 0.02f) % 1.0f, 0.6f, 1.0f);
            Vector3f c = new Vector3f(((rgb >> 16) & 0xFF) / 255f,
                ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f);
            Vec3 hand = hand(player);
            level.sendParticles(new DustParticleOptions(c, 1.0f),
                hand.x, hand.y, hand.z, 6, 0.25, 0.25, 0.25, 0.0);
        }
        if (age % 20 == 0) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 2.0f,
                0.6f + age / (float) CHARGE_TICKS);
        }
    }

    private static Vec3 hand(ServerPlayer player) {
        // This point sits 0.9 blocks along the gaze from the eyes, then 0.35 blocks lower, which
        // roughly matches the held hand.
        return player.getEyePosition().add(player.getLookAngle().scale(0.9))
            .subtract(0, 0.35, 0);
    }

    /** Tick 0 of the cinematic: the snap. */
    private static void snap(ServerPlayer player) {
        MinecraftServer server = player.server;
        phase = Phase.CINEMATIC;
        startTick = server.getTickCount();
        originDim = player.level().dimension();
        origin = hand(player);
        ResetMarker.LOGGER.info("Infinity Bound: {} snapped: the universe is being reset", bearerName);

        server.getPlayerList().broadcastSystemMessage(
            Component.translatable("message.melmelix.reset_universe.snap", player.getDisplayName())
                .withStyle(ChatFormatting.LIGHT_PURPLE), false);
        net.neoforged.neoforge.network.PacketDistributor.sendToAllPlayers(begin(0));
        cinematicSounds(server, 0);

        // The crack at the snap point.
        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.0f, 1.6f);
    }

    private static ResetUniversePayload begin(int age) {
        // An empty string stands for "no dimension" when the origin was never set. The last
        // argument lets a late joiner start the cinematic part-way through.
        return new ResetUniversePayload(1,
            originDim == null ? "" : originDim.location().toString(),
            origin.x, origin.y, origin.z, age);
    }

    /** One sound cue per phase tick, broadcast to every player. */
    private static void cinematicSounds(MinecraftServer server, int age) {
        SoundEvent sound = null;
        float volume = 1.0f;
        float pitch = 1.0f;
        if (age == 0) {
            sound = SoundEvents.LIGHTNING_BOLT_THUNDER;
            volume = 0.8f;
            pitch = 1.8f;
        } else if (age == 4) {
            sound = SoundEvents.BEACON_ACTIVATE;
            pitch = 0.5f;
        } else if (age == SHOCK_1 || age == SHOCK_2) {
            sound = SoundEvents.WARDEN_SONIC_BOOM;
            volume = 1.2f;
            pitch = age == SHOCK_1 ? 0.6f : 0.45f;
        } else if (age == VEIL_START) {
            sound = SoundEvents.END_PORTAL_SPAWN;
            volume = 0.9f;
            pitch = 0.6f;
        } else if (age == FLASH_START) {
            sound = SoundEvents.BEACON_DEACTIVATE;
            pitch = 0.5f;
        }
        if (sound == null) return;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Non-located so it reaches everyone regardless of distance.
            p.playNotifySound(sound, SoundSource.MASTER, volume, pitch);
        }
    }

    /** The glowing beam standing at the cast point (server particles). */
    private static void beamParticles(ServerLevel level, int age) {
        // The particles are only sent in the snap's own dimension, since origin is only meaningful
        // there.
        if (originDim == null || level.dimension() != originDim) return;
        // Here the hue cycles every 33 to 34 ticks (0.03 per tick).
        int rgb = Mth.hsvToRgb((age * 0.03f) % 1.0f, 0.5f, 1.0f);
        Vector3f c = new Vector3f(((rgb >> 16) & 0xFF) / 255f,
            ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f);
        level.sendParticles(new DustParticleOptions(c, 2.0f),
            origin.x, origin.y + 1.5, origin.z, 12, 0.6, 1.5, 0.6, 0.0);
        level.sendParticles(ParticleTypes.END_ROD,
            origin.x, origin.y + 3.0, origin.z, 6, 0.4, 3.0, 0.4, 0.05);
    }

    /** The loaded gauntlet in hand, or else the first one anywhere in the inventory. */
    private static ItemStack resetGauntlet(ServerPlayer player) {
        ItemStack gauntlet = loadedGauntlet(player);
        net.minecraft.world.entity.player.Inventory inv = player.getInventory();
        // The loop stops as soon as a loaded gauntlet is found, and the hands have priority over
        // the inventory.
        for (int i = 0; i < inv.getContainerSize() && gauntlet.isEmpty(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.getItem() instanceof GauntletItem && GauntletData.hasAllSix(s)) gauntlet = s;
        }
        return gauntlet;
    }

    /**
    * The whole gauntlet flashes bright: every gem's color at once, with a white
    * flash in the hand. The bearer's state is captured here.
    */
    private static void flareStones(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 hand = hand(player);
        if (!resetGauntlet(player).isEmpty()) {
            for (GemType type : GemType.values()) {
                int rgb = type.color();
                Vector3f c = new Vector3f(((rgb >> 16) & 0xFF) / 255f,
                    ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f);
                level.sendParticles(new DustParticleOptions(c, 2.0f),
                    hand.x, hand.y, hand.z, 40, 0.8, 0.8, 0.8, 0.0);
            }
            level.sendParticles(ParticleTypes.END_ROD,
                hand.x, hand.y, hand.z, 30, 0.3, 0.3, 0.3, 0.25);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 2.0f, 0.5f);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.5f, 1.6f);
        }
        level.sendParticles(ParticleTypes.FLASH,
            hand.x, hand.y, hand.z, 1, 0, 0, 0, 0.0);
        // This is the first snapshot. commit or a bearer logout may replace it later.
        snapshot = snapshot(player);
    }

    /**
    * The stones dim: a puff of smoke and a small, dark burst in each gem's
    * color at the hand.
    */
    private static void dimStones(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 hand = hand(player);
        level.sendParticles(ParticleTypes.SMOKE,
            hand.x, hand.y, hand.z, 16, 0.2, 0.2, 0.2, 0.01);
        // Darkened gem colors, small and low.
        for (GemType type : GemType.values()) {
            int rgb = type.color();
            // Dividing by 480 instead of 255 dims each channel to at most about 0.53. Example:
            // 0xFF gives 255/480 ≈ 0.53.
            Vector3f c = new Vector3f(((rgb >> 16) & 0xFF) / 480f,
                ((rgb >> 8) & 0xFF) / 480f, (rgb & 0xFF) / 480f);
            level.sendParticles(new DustParticleOptions(c, 0.6f),
                hand.x, hand.y, hand.z, 4, 0.15, 0.15, 0.15, 0.0);
        }
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1.2f, 1.4f);
        player.displayClientMessage(
            Component.translatable("message.melmelix.reset_universe.stones")
                .withStyle(ChatFormatting.LIGHT_PURPLE), true);
    }

    /**
    * The bearer's state for the reset marker. Inventory and accessory copies
    * are marked as old-universe items before they are written.
    */
    private static CompoundTag snapshot(ServerPlayer player) {
        CompoundTag tag = new CompoundTag();
        // Version 2 identifies this layout for whatever reads the marker at the next start.
        tag.putInt("Version", 2);
        tag.putString("State", "pending");
        tag.putUUID("Bearer", player.getUUID());
        tag.putString("BearerName", player.getGameProfile().getName());
        tag.putLong("Time", System.currentTimeMillis());

        Inventory inv = player.getInventory();
        // The copies are written into a separate Inventory, so marking them never touches the
        // bearer's real items.
        Inventory copy = new Inventory(player);
        for (int i = 0; i < inv.getContainerSize(); i++) {
            // Each stack is copied before OldUniverse.mark, so the live stack is left unmarked.
            ItemStack s = inv.getItem(i).copy();
            OldUniverse.mark(s);
            copy.setItem(i, s);
        }
        tag.put("Inventory", copy.save(new ListTag()));

        ItemStack accessory = AccessorySlot.get(player).copy();
        if (!accessory.isEmpty()) {
            OldUniverse.mark(accessory);
            tag.put("Accessory", accessory.save(player.registryAccess()));
        }
        ItemStack cape = CapeSlot.get(player).copy();
        if (!cape.isEmpty()) tag.put("Cape", cape.save(player.registryAccess()));
        ItemStack core = CoreSlot.get(player).copy();
        if (!core.isEmpty()) tag.put("Core", core.save(player.registryAccess()));

        tag.putInt("Worthiness", player.getData(ModAttachments.WORTHINESS.get()));
        // The worthiness kept in storage for the player.
        tag.putInt("WorthKept", Worthiness.stored(player));
        return tag;
    }

    /** Write the marker, then get everyone out so the stop comes last. */
    private static void commit(MinecraftServer server) {
        ServerPlayer player = server.getPlayerList().getPlayer(bearer);
        // Refresh from the bearer's current state while they are online.
        if (player != null) snapshot = snapshot(player);
        // This is reached only when the bearer was never online at the flare, never logged out
        // during the cinematic, and is offline now.
        if (snapshot == null) {
            fail(server, "the bearer's state was never captured");
            return;
        }
        // The world name is added at commit time, whichever snapshot is being used.
        snapshot.putString("WorldName", server.getWorldData().getLevelName());

        // Write the marker before any client is told the world will be wiped.
        if (!ResetMarker.save(ResetMarker.file(server), snapshot)) {
            fail(server, "the reset marker couldn't be written");
            return;
        }

        phase = Phase.COMMITTED;
        ResetMarker.LOGGER.warn(
            "Infinity Bound: the universe reset by {} is committed; the world folder {} "
                + "will be backed up and wiped on the next start",
            bearerName, ResetMarker.worldDir(server));

        Component reason = Component.translatable("disconnect.melmelix.reset_universe", bearerName);
        ServerPlayer host = null;
        // Iterate over a copy, because disconnecting removes players from the live list while it
        // is being walked.
        for (ServerPlayer p : new ArrayList<>(server.getPlayerList().getPlayers())) {
            // In singleplayer the owner's own disconnect ends the session, so the owner is kicked
            // only after every guest has been sent their reason.
            if (server.isSingleplayerOwner(p.getGameProfile())) {
                host = p; // the local host leaves last, with the same reason
            } else {
                p.connection.disconnect(reason);
            }
        }
        if (host != null) host.connection.disconnect(reason);
        // The halt happens HALT_DELAY ticks later, which gives the disconnect packets time to
        // flush. Example: committed at tick 5000, the server halts at tick 5010.
        haltAt = server.getTickCount() + HALT_DELAY;
    }

    private static void fail(MinecraftServer server, String why) {
        ResetMarker.LOGGER.error("Infinity Bound: the universe reset failed ({}); nothing was wiped", why);
        server.getPlayerList().broadcastSystemMessage(
            Component.translatable("message.melmelix.reset_universe.failed", why)
                .withStyle(ChatFormatting.RED), false);
        net.neoforged.neoforge.network.PacketDistributor.sendToAllPlayers(ResetUniversePayload.end());
        clear();
    }

    private static void clear() {
        phase = null;
        bearer = null;
        bearerName = "";
        snapshot = null;
        originDim = null;
        haltAt = -1;
    }

    /**
    * Anyone arriving after the reset is committed is disconnected with the
    * pending-reset reason. Someone arriving mid-cinematic still gets the
    * cinematic from its current point.
    */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // HIGHEST priority lets a committed reset turn players away before other login handlers
        // run.
        if (!(event.getEntity() instanceof ServerPlayer player) || phase == null) return;
        if (phase == Phase.COMMITTED) {
            player.connection.disconnect(
                Component.translatable("disconnect.melmelix.reset_universe.pending"));
        } else if (phase == Phase.CINEMATIC) {
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(
                player, begin(player.server.getTickCount() - startTick));
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // A confirmation never outlives its player's session.
        CONFIRMING.remove(event.getEntity().getUUID());
        if (phase == null || !(event.getEntity() instanceof ServerPlayer player)
                || !player.getUUID().equals(bearer)) {
            return;
        }
        // If the bearer leaves while charging, the reset is cancelled. If the bearer leaves during
        // the cinematic, it continues using the state captured here.
        if (phase == Phase.CHARGING) {
            clear();
        } else if (phase == Phase.CINEMATIC) {
            // Keep the bearer's latest state. Once committed the snapshot has
            // already been written, so the disconnects then leave it alone.
            snapshot = snapshot(player);
        }
    }

    /** The bearer takes no damage once the snap has happened. */
    @SubscribeEvent
    public static void onDamage(LivingIncomingDamageEvent event) {
        // Damage is cancelled for the bearer during the cinematic and after commit, but not while
        // charging, so the charge can still be broken by death.
        if (phase != null && phase != Phase.CHARGING
                && event.getEntity() instanceof ServerPlayer p
                && p.getUUID().equals(bearer)) {
            event.setCanceled(true);
        }
    }

    /** Forget any reset state and pending confirmations when the server stops. */
    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // This clears the static state, which otherwise survives into the next server started in
        // the same process.
        clear();
        CONFIRMING.clear();
    }
}
