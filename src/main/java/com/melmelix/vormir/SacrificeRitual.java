package com.melmelix.vormir;

import com.melmelix.MelmeLixMod;
import com.melmelix.gauntlet.CreativeGauntletItem;
import com.melmelix.gauntlet.GauntletItem;
import com.melmelix.gauntlet.GemType;
import com.melmelix.hydra.SkullDragonFight;
import com.melmelix.npc.Summoned;
import com.melmelix.power.ModDamage;
import com.melmelix.power.SoulRealm;
import com.melmelix.quest.Milestones;
import com.melmelix.quest.Milestones.Artifact;
import com.melmelix.quest.StoneQuests;
import com.melmelix.quest.StoryMode;
import com.melmelix.registry.ModItems;
import com.melmelix.reset.OldUniverse;
import com.melmelix.soulstone.SoulStoneFight;
import com.melmelix.stones.StoneClaims;
import com.melmelix.stones.StoneRules;
import com.melmelix.world.StoneTracker;
import com.melmelix.world.realm.VormirRealm;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Vormir's sacrifice: a life lost in the chasm's death zone, paid for by an eligible player standing
 * on the arches, sends that player to the Soul Realm to fight for the Soul Stone. Players and tamed
 * pets can both be sacrificed.
 */
@EventBusSubscriber(modid = "melmelix")
public final class SacrificeRitual {

    private SacrificeRitual() {}

    private static final ResourceLocation VORMIR_ID = MelmeLixMod.id("vormir");

    /** Play time, in ticks, a player needs before they can be sacrificed. */
    public static final long PLAYER_PLAY_TICKS = 480000L;

    /** Only Vormir runs this ritual. */
    public static boolean isVormir(Level level) {
        return level.dimension().location().equals(VORMIR_ID);
    }

    /**
     * Whether the ritual is shut. It stays shut until the Skull Dragon is beaten and while the Soul
     * Stone fight runs; in stacking worlds it is otherwise open, elsewhere any existing, claimed or
     * carried Soul Stone shuts it.
     */
    public static boolean lockedOut(MinecraftServer server) {
        // The Skull Dragon must be beaten first.
        if (!SkullDragonFight.onVormir(server)) return true;
        // No new sacrifice while the Soul Stone fight runs.
        if (SoulStoneFight.active(server)) return true;
        // Stacking worlds never lock the path here.
        if (StoneRules.multiple(server)) return false;
        // Any Soul Stone in the world, claimed or carried, shuts the path.
        if (!StoneTracker.exists(server.overworld(), GemType.SOUL)
                && !StoneClaims.any(server, Artifact.SOUL)) {
            // With no tracked or claimed Soul Stone, a stone carried by any online player still
            // shuts the ritual; only a world where none is found anywhere leaves it open.
            for (ServerPlayer p : server.getPlayerList().getPlayers()) if (carriesSoulStone(p)) return true;
            return false;
        }
        return true;
    }

    /**
     * Whether the survivor may take the Soul Stone: creative players and worlds without story mode
     * always may; otherwise the five earlier artifacts and the Vormir quest are needed.
     */
    public static boolean strongEnough(ServerPlayer p) {
        if (p.isCreative() || StoryMode.off(p.server)) return true;
        for (Artifact a : new Artifact[] {Artifact.TESSERACT, Artifact.ORB, Artifact.AETHER,
                Artifact.EYE, Artifact.MIND}) {
            if (!Milestones.obtained(p.server, a)) return false;
        }
        return StoneQuests.vormirOpen(p);
    }

    /** Whether the player holds a current-universe Soul Stone, loose or socketed in a gauntlet. */
    private static boolean carriesSoulStone(Player p) {
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            // A loose stone counts unless it is from the old universe; a gauntlet counts only if
            // it is not creative and has a Soul Stone socketed, as judged by OldUniverse.socketed.
            if (stack.is(ModItems.SOUL_STONE.get()) && !OldUniverse.is(stack)
                    || stack.getItem() instanceof GauntletItem && !CreativeGauntletItem.is(stack)
                    && OldUniverse.socketed(stack, GemType.SOUL)) return true;
        }
        return false;
    }

    // ---- the keeper ----

    /**
     * Keeps a Red Skull at his post once the Skull Dragon is beaten, and removes him while it is not.
     */
    private static void keeper(ServerLevel level) {
        net.minecraft.world.phys.Vec3 at = com.melmelix.world.realm.VormirRealm.RED_SKULL;
        // Nothing is spawned or removed while the post's chunk is unloaded, so an unloaded post
        // never gains a duplicate keeper.
        if (!level.hasChunkAt(net.minecraft.core.BlockPos.containing(at))) return;
        // Summoned Red Skulls are left alone.
        java.util.List<com.melmelix.npc.NpcEntity> there = level.getEntitiesOfClass(
                com.melmelix.npc.NpcEntity.class, new net.minecraft.world.phys.AABB(at, at).inflate(48),
                n -> n.getType() == com.melmelix.registry.ModEntities.RED_SKULL.get()
                        && !Summoned.is(n));
        boolean beaten = SkullDragonFight.onVormir(level.getServer());
        if (!beaten) {
            // Every unsummoned Red Skull within 48 blocks is discarded while the dragon stands,
            // not just one.
            for (var s : there) s.discard();
        } else if (there.isEmpty()) {
            var skull = com.melmelix.registry.ModEntities.RED_SKULL.get().create(level);
            if (skull == null) return;
            skull.moveTo(at.x, at.y, at.z, 90f, 0f);
            skull.setYHeadRot(90f);
            level.addFreshEntity(skull);
        }
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !isVormir(level)) return;
        // Keeper and seal checks run every 40 ticks (two seconds); the fall, hold and death-zone
        // checks below run every tick.
        if (level.getGameTime() % 40 == 0) {
            keeper(level);
            reopen(level);
        }
        commitFallingPets(level);
        catchWatchers(level);
        // Spectators, creative players and players already departing or pending are skipped, so
        // they are never killed by the zone.
        for (LivingEntity victim : level.getEntitiesOfClass(
                LivingEntity.class, com.melmelix.world.realm.VormirRealm.deathZone(),
                e -> e.isAlive() && !(e instanceof Player p && (p.isSpectator() || p.isCreative()
                        || DEPARTING.containsKey(p.getUUID())
                        || PENDING.containsKey(p.getUUID()))))) {
            // Everything alive in the death zone dies; an eligible survivor is credited as the killer.
            ServerPlayer heir = lockedOut(level.getServer()) ? null : survivorFor(level, victim, false);
            kill(level, victim, heir);
        }
    }

    // ---- the sacrifice ----

    /**
     * A death in Vormir's death zone is accepted as a sacrifice when an eligible player stands on
     * the arches and the ritual is open.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        // Players already being taken or sent home are not sacrifices.
        if (DEPARTING.containsKey(victim.getUUID()) || PENDING.containsKey(victim.getUUID())) return;
        if (!(victim.level() instanceof ServerLevel level)
                || !isVormir(level)
                || !com.melmelix.world.realm.VormirRealm.deathZone().inflate(0.5, 1.5, 0.5).contains(victim.position())
                || lockedOut(level.getServer())) return;
        ServerPlayer taker = survivorFor(level, victim, true);
        if (taker == null) return;
        // A survivor already mid-ritual cannot be paid for again.
        if (PENDING.containsKey(taker.getUUID()) || DEPARTING.containsKey(taker.getUUID())) return;
        if (!strongEnough(taker)) {
            taker.sendSystemMessage(net.minecraft.network.chat.Component
                    .translatable("dialogue.melmelix.red_skull.not_ready")
                    .withStyle(net.minecraft.ChatFormatting.DARK_RED));
            return;
        }
        // A sacrificed player loses their summit relics, inventory and respawn point, and is
        // recorded so they can never be sacrificed again.
        if (victim instanceof ServerPlayer sacrificed) {
            SummitRelics.send(level, sacrificed);
            strip(sacrificed);
            SoulStoneFight.markSacrificed(level.getServer(), sacrificed.getUUID());
        }
        accept(level, taker, victim);
    }

    /**
     * The eligible player on the arches who pays for this victim, or null. {@code notify} sends the
     * reasons for a refusal.
     */
    private static ServerPlayer survivorFor(ServerLevel level, LivingEntity victim, boolean notify) {
        // Only living, non-spectator players on the arches other than the victim, in creative or
        // still able to claim the Soul Stone, can pay.
        java.util.List<ServerPlayer> above = level.getEntitiesOfClass(ServerPlayer.class,
                com.melmelix.world.realm.VormirRealm.arches(), p -> p.isAlive() && !p.isSpectator()
                && p != victim
                && (p.isCreative() || StoneClaims.mayClaim(p, Artifact.SOUL)));
        if (above.isEmpty()) return null;

        // A player victim counts for the nearest eligible player, and only once ever.
        if (victim instanceof ServerPlayer fallen) {
            // Among several eligible players, the one closest to the fallen player is the taker.
            ServerPlayer taker = above.stream()
                    .min(java.util.Comparator.comparingDouble(p -> p.distanceToSqr(victim))).orElse(null);
            if (taker != null && SoulStoneFight.sacrificedBefore(level.getServer(), fallen.getUUID())) {
                if (notify) {
                    var chat = net.minecraft.network.chat.Component
                            .translatable("message.melmelix.vormir.already_sacrificed",
                                    fallen.getDisplayName())
                            .withStyle(net.minecraft.ChatFormatting.DARK_RED);
                    taker.sendSystemMessage(chat);
                    fallen.sendSystemMessage(chat);
                }
                return null;
            }
            // Unless the survivor is in creative, the victim needs enough play time.
            long life = taker != null && !taker.isCreative() ? playTimeLeft(fallen) : 0;
            if (life > 0) {
                if (notify) {
                    // Ticks are rounded up to whole 24000-tick days: 1 tick left shows 1 day,
                    // 24001 ticks show 2.
                    long days = (life + 24_000L - 1) / 24_000L;
                    var chat = net.minecraft.network.chat.Component
                            .translatable("message.melmelix.vormir.player_too_new",
                                    fallen.getDisplayName(), days)
                            .withStyle(net.minecraft.ChatFormatting.DARK_RED);
                    taker.sendSystemMessage(chat);
                    fallen.sendSystemMessage(chat);
                }
                return null;
            }
            return taker;
        }
        // A tamed wolf, cat or horse counts only for its owner.
        UUID tamer = null;
        // Only wolves, cats and tamed horses are eligible pets; any other tamed animal never
        // counts.
        if (victim instanceof Wolf || victim instanceof Cat) {
            if (victim instanceof TamableAnimal t && t.isTame()) tamer = t.getOwnerUUID();
        } else if (victim instanceof AbstractHorse h && h.isTamed()) {
            tamer = h.getOwnerUUID();
        }
        if (tamer == null) return null;

        // Only the owner standing on the arches can pay for a pet; other eligible players are
        // ignored.
        for (ServerPlayer p : above) {
            if (!p.getUUID().equals(tamer)) continue;
            // Outside creative the bond with the pet must have matured.
            if (!p.isCreative() && !PetBond.bonded(victim)) {
                if (notify) {
                    long days = (PetBond.remaining(victim) + 24_000L - 1) / 24_000L;
                    p.sendSystemMessage(net.minecraft.network.chat.Component
                                    .translatable("message.melmelix.vormir.bond_weak",
                                            victim.getDisplayName(), days)
                            .withStyle(net.minecraft.ChatFormatting.DARK_RED));
                }
                return null;
            }
            return p;
        }
        return null;
    }

    /** Ticks of play time the player still needs before they can be sacrificed. */
    public static long playTimeLeft(ServerPlayer player) {
        int played = player.getStats().getValue(Stats.CUSTOM.get(net.minecraft.stats.Stats.PLAY_TIME));
        // Clamped at zero, so a player with more than 480000 ticks played reads 0, never a
        // negative.
        return Math.max(0, PLAYER_PLAY_TICKS - played);
    }

    /** Empties the sacrificed player's inventory and experience and resets their respawn point. */
    private static void strip(ServerPlayer player) {
        player.getInventory().clearContent();
        // The stack held on the cursor is outside the inventory, so it is cleared separately.
        player.containerMenu.setCarried(net.minecraft.world.item.ItemStack.EMPTY);

        player.setExperienceLevels(0);
        player.setExperiencePoints(0);
        // Levels, progress and the total are each reset so no experience is left to drop or keep.
        player.totalExperience = 0;

        // A null position clears the respawn point, so sendHome and respawns fall back to world
        // spawn.
        player.setRespawnPosition(
                net.minecraft.world.level.Level.OVERWORLD, null, 0f, false, false);
    }

    /** Kills the victim with sacrifice damage, credited to the survivor if there is one. */
    private static void kill(ServerLevel level, LivingEntity victim, net.minecraft.world.entity.Entity attacker) {
        DamageSource src = attacker != null
                ? ModDamage.source(level, ModDamage.SACRIFICE, null, attacker)
                : ModDamage.source(level, ModDamage.SACRIFICE);

        // Zeroing hurt cooldown and absorption lets the single hit land in full.
        victim.invulnerableTime = 0;
        victim.setAbsorptionAmount(0);
        // Four times max health plus 1000 is meant to exceed any armour or resistance reduction.
        victim.hurt(src, victim.getMaxHealth() * 4 + 1000);
        // If the damage did not kill, kill outright.
        if (victim.isAlive() && !victim.isRemoved()) victim.kill();
    }

    /** Tamed pets falling into the chasm are ordered to sit. */
    private static void commitFallingPets(ServerLevel level) {
        // This box covers x -40 to 40, y 69 to 147, z -60 to -10.
        net.minecraft.world.phys.AABB chasm = new net.minecraft.world.phys.AABB(-40, 69, -60, 40, 147, -10);
        for (LivingEntity pet : level.getEntitiesOfClass(LivingEntity.class, chasm,
                e -> e.isAlive() && ((e instanceof TamableAnimal t && t.isTame())
                        || (e instanceof AbstractHorse h && h.isTamed()))
                        && !e.onGround() && e.getDeltaMovement().y < -0.1)) {
            if (pet instanceof TamableAnimal t && !t.isOrderedToSit()) {
                t.setOrderedToSit(true);
                t.setInSittingPose(true);
                t.getNavigation().stop();
            }
        }
    }

    /**
     * Marks the accepted sacrifice with a light pillar and sounds, then schedules the survivor's
     * trip to the Soul Realm and seals the arch.
     */
    private static void accept(ServerLevel level, ServerPlayer survivor, LivingEntity victim) {
        Vec3 at = victim.position();
        // The pillar starts at y 67 under the victim's column, whatever height the victim died at.
        level.addFreshEntity(LightPillarEntity.create(level, new Vec3(at.x, 67.0, at.z), 0xFFA040));
        level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_ACTIVATE,
                SoundSource.AMBIENT, 6f, 0.5f);
        level.playSound(null, survivor.getX(), survivor.getY(), survivor.getZ(),
                SoundEvents.WARDEN_SONIC_BOOM, SoundSource.AMBIENT, 2f, 0.6f);
        survivor.sendSystemMessage(
                net.minecraft.network.chat.Component
                        .translatable("message.melmelix.vormir.accepted", victim.getDisplayName())
                        .withStyle(net.minecraft.ChatFormatting.GOLD));

        // The 100-tick delay counts down in onPlayerTick; at 20 ticks per second that is five
        // seconds.
        DEPARTING.put(survivor.getUUID(), RETURN_TICKS);  // take them to the Soul Realm in 5 seconds
        // Sealing on acceptance keeps others from entering the chasm while the ritual runs.
        seal(level, true);
    }

    // ---- the seal ----

    /**
     * In stacking worlds, removes the seal once nobody is mid-ritual and a player here may still
     * claim the Soul Stone.
     */
    private static void reopen(ServerLevel level) {
        MinecraftServer server = level.getServer();
        // Only stacking worlds reopen; elsewhere the seal stays once placed.
        if (!StoneRules.multiple(server) || SoulStoneFight.active(server)
                || !DEPARTING.isEmpty() || !PENDING.isEmpty() || !sealed(level)) return;
        for (ServerPlayer p : level.players()) if (!p.isSpectator() && !p.isCreative()
                && StoneClaims.mayClaim(p, Artifact.SOUL)) {
            seal(level, false);
            return;
        }
    }

    /** True while the barrier floor stands over the chasm. */
    private static boolean sealed(ServerLevel level) {
        // Only the first chasm column at x 0 is sampled; its barrier at y 150 stands for the whole
        // seal.
        for (int z = -24; z < -10; z++) if (VormirRealm.inChasm(0, z)) {
            net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(0, 150, z);
            return level.isLoaded(pos) && level.getBlockState(pos).is(net.minecraft.world.level.block.Blocks.BARRIER);
        }
        return false;
    }

    /**
     * Places ({@code on = true}) or removes ({@code false}) the barriers over the chasm at y 150 to
     * 153. Only air is replaced, and only barriers are removed.
     */
    public static void seal(ServerLevel level, boolean on) {
        net.minecraft.world.level.block.state.BlockState pane =
                net.minecraft.world.level.block.Blocks.BARRIER.defaultBlockState();
        net.minecraft.world.level.block.state.BlockState hollow =
                net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        int top = 150;
        // The loop covers z -26 to -11, but only rows from -24 get the floor; rows -26 and -25 get
        // wall layers only.
        for (int x = -24; x <= 24; x++) for (int z = -26; z < -10; z++) {
            if (!VormirRealm.inChasm(x, z)) continue;
            boolean threshold = z >= -24;
            for (int y = top; y <= top + 3; y++) {
                net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(x, y, z);
                // The bottom layer floors the chasm; above it, barriers wall the far rows and the
                // open edges of the floor.
                boolean shut = y == top ? threshold : (!threshold || edge(x, z));
                net.minecraft.world.level.block.state.BlockState now = level.getBlockState(pos);
                // Flag 2 sends the change to clients without neighbour updates; existing blocks
                // are never overwritten.
                if (on && shut && now.isAir()) level.setBlock(pos, pane, 2);
                else if (!on && now.is(net.minecraft.world.level.block.Blocks.BARRIER)) level.setBlock(pos, hollow, 2);
            }
        }
    }

    /** Whether a neighbouring column outside the chasm lies below the seal's height. */
    private static boolean edge(int x, int z) {
        // East, west and north neighbours are checked; south is not.
        for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, -1}}) {
            int nx = x + d[0], nz = z + d[1];
            if (!VormirRealm.inChasm(nx, nz) && VormirRealm.height(nx, nz) < 150) return true;
        }
        return false;
    }

    // ---- the hold ----

    /**
     * Players being taken or sent home who fall into the chasm or below y 70 are put back on the
     * ledge.
     */
    private static void catchWatchers(ServerLevel level) {
        for (ServerPlayer p : level.players()) {
            boolean watching = DEPARTING.containsKey(p.getUUID()) || PENDING.containsKey(p.getUUID());
            if (watching && p.isAlive()
                    && !(p.getY() > 148)
                    && (VormirRealm.inChasm(p.getBlockX(), p.getBlockZ()) || !(p.getY() > 70))) {
                p.fallDistance = 0;
                p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
                // The hold resets fall distance and motion first, so the teleport does not end in
                // fall damage.
                p.teleportTo(0.5, 151, -4.5);
                p.hurtMarked = true;
            }
        }
    }

    /** Sends the survivor to the Soul Realm and starts the Soul Stone fight in front of them. */
    private static void takeToSoul(ServerPlayer survivor) {
        survivor.displayClientMessage(
                Component.translatable("message.melmelix.vormir.taken")
                        .withStyle(ChatFormatting.GOLD), true);
        SoulRealm.banish(survivor);
        // If banishment did not land the survivor in the Soul Realm, no fight is started.
        if (!SoulRealm.isSoulRealm(survivor.level())) return;
        // The stone drops two blocks ahead of where the survivor faces.
        net.minecraft.world.phys.Vec3 look = net.minecraft.world.phys.Vec3.directionFromRotation(0, survivor.getYRot());
        net.minecraft.world.phys.Vec3 drop = survivor.position().add(look.x * 2, 0.3, look.z * 2);
        SoulStoneFight.begin(survivor, drop);
    }

    // ---- returning home with the stone ----

    /** Survivors counting down to the Soul Realm. */
    private static final Map<UUID,Integer> DEPARTING = new HashMap<>();
    /** Players waiting to carry the stone (-1) or counting down to return home. */
    private static final Map<UUID,Integer> PENDING = new HashMap<>();
    private static final int WATCH_TICKS = 100; // countdown before returning home

    /**
     * Holds the player on Vormir until they carry the Soul Stone, then counts down and sends them
     * home.
     */
    public static void awaitPickup(ServerPlayer player) { awaitPickup(player, null); }

    /** The dropped stone entity each waiting player must pick up before the countdown starts. */
    private static final Map<UUID,UUID> STONE_DROPPED = new HashMap<>();

    /**
     * As {@link #awaitPickup(ServerPlayer)}, remembering the dropped stone so that the countdown only
     * starts once that item is gone.
     */
    public static void awaitPickup(ServerPlayer player, net.minecraft.world.entity.Entity stone) {
        // -1 marks waiting for pickup; non-negative values are the countdown in ticks.
        PENDING.put(player.getUUID(), -1);
        if (stone != null) STONE_DROPPED.put(player.getUUID(), stone.getUUID());
        else STONE_DROPPED.remove(player.getUUID());
    }

    /** Whether the remembered stone item still exists and is not empty. */
    private static boolean stoneStillDown(ServerPlayer player) {
        UUID id = STONE_DROPPED.get(player.getUUID());
        if (id == null) return false;
        var e = player.serverLevel().getEntity(id);
        return e instanceof net.minecraft.world.entity.item.ItemEntity item
                && item.isAlive() && !item.getItem().isEmpty();
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        Integer departing = DEPARTING.get(player.getUUID());
        if (departing != null) {
            // A survivor who dies before the countdown ends is dropped from the queue and never
            // taken.
            if (!player.isAlive()) { DEPARTING.remove(player.getUUID()); return; }
            // The countdown reaches 0 and is taken on the following tick, so the trip takes
            // RETURN_TICKS + 1 ticks.
            if (departing <= 0) { DEPARTING.remove(player.getUUID()); takeToSoul(player); }
            else DEPARTING.put(player.getUUID(), departing - 1);
            return;
        }

        Integer watching = PENDING.get(player.getUUID());
        if (watching == null) return;
        if (watching < 0) {
            // Still waiting: the countdown starts once the dropped stone is gone and the player
            // carries a Soul Stone.
            if (stoneStillDown(player)) return;
            // The dropped item being gone is not enough; the player must also carry a Soul Stone.
            if (!carriesSoulStone(player)) return;
            STONE_DROPPED.remove(player.getUUID());
            PENDING.put(player.getUUID(), WATCH_TICKS);
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 0.8f, 0.6f);
            return;
        }
        // The message shows whole seconds every 20 ticks: 100 shows 5, 20 shows 1, 0 shows 0.
        if (watching % 20 == 0) {
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.vormir.returning", watching / 20)
                    .withStyle(ChatFormatting.GOLD), true);
        }
        if (watching <= 0) {
            PENDING.remove(player.getUUID());
            sendHome(player);
        } else {
            PENDING.put(player.getUUID(), watching - 1);
        }
    }

    /** Nothing carries over from a stopped server into the next world. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        DEPARTING.clear();
        PENDING.clear();
        STONE_DROPPED.clear();
    }

    /** Teleports the player to their respawn point, or to world spawn if they have none. */
    private static void sendHome(ServerPlayer player) {
        net.minecraft.server.MinecraftServer server = player.server;
        net.minecraft.server.level.ServerLevel level = server.getLevel(player.getRespawnDimension());
        net.minecraft.core.BlockPos pos = player.getRespawnPosition();
        // If the respawn dimension no longer exists or no respawn point is set, the overworld
        // spawn is used.
        if (level == null || pos == null) {
            level = server.overworld();
            pos = level.getSharedSpawnPos();
        }
        net.minecraft.server.level.ServerLevel dest = level;
        net.minecraft.world.phys.Vec3 at = Vec3.atBottomCenterOf(pos).add(0, 0.6, 0);
        // The teleport runs inside SoulRealm.permitted, which that call allows to leave.
        SoulRealm.permitted(() ->
                player.teleportTo(dest, at.x, at.y, at.z, java.util.Set.of(), player.getYRot(), 0));
        player.displayClientMessage(Component.translatable("message.melmelix.vormir.home"), true);
    }

    /** Ticks from an accepted sacrifice to the survivor being taken to the Soul Realm. */
    private static final int RETURN_TICKS = 100;
}
