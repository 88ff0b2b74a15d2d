package com.melmelix.knowhere;

import com.melmelix.MelmeLixMod;
import com.melmelix.event.StoryEvents;
import com.melmelix.ironman.lab.computer.LabComputerRegistry;
import com.melmelix.knowhere.casino.CasinoSpots;
import com.melmelix.knowhere.casino.bar.BarSeatEntity;
import com.melmelix.knowhere.casino.slots.SlotCabinetBlock;
import com.melmelix.knowhere.casino.slots.SlotCabinets;
import com.melmelix.network.SlotMachinePayload;
import com.melmelix.quest.QuestLog;
import com.melmelix.registry.ModItems;
import com.melmelix.registry.ModSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Knowhere casino slot machine &mdash; <b>the server half</b>: seating at a cabinet, paying for and
 * rolling a pull, delivering the prize once the reels stop, the rare Creative Gauntlet jackpot and the
 * mirage that pops into bubbles. The reels are animated on the clients from the
 * {@link SlotMachinePayload}s sent here.
 *
 * <p><b>Seating.</b> Right-clicking a cabinet spawns a {@link BarSeatEntity} in front of it and puts the
 * player on it; right-clicking the cabinet again while seated pulls the lever. Getting off the seat ends
 * the session.
 *
 * <p><b>Cost.</b> {@link #COST} gold ingots per pull; creative players and mirage machines play free.
 *
 * <p><b>Payout.</b> The prize is held in a {@link #PENDING} record for {@link #SPIN_TICKS} ticks and paid
 * in {@link #onPlayerTick}; logging out mid-spin pays it at once.
 */
@EventBusSubscriber(modid = "melmelix")
public final class SlotMachine {

    /**
     * Static holder only.
     */
    private SlotMachine() {}

    /** Gold ingots per pull; creative players and mirage machines play free. */
    public static final int COST = 10;
    /** Ticks between the pull and the payout. */
    public static final int SPIN_TICKS = 50;
    // ─── symbols ────────────────────────────────────────────────────────────
    public static final int COPPER = 0, IRON = 1, GOLD = 2, DIAMOND = 3, EMERALD = 4,
            NETHERITE = 5, VIBRANIUM = 6, URU = 7;
    /**
     * Food symbols follow the ingots at 8..10. SYMBOLS is one past POPPY and bounds both the
     * random reels and the food array.
     */
    public static final int APPLE = 8, MELON = 9, POPPY = 10;
    public static final int SYMBOLS = 11;
    /** Number of ingot symbols; they come first, from {@link #COPPER} to {@link #URU}. */
    public static final int INGOTS = URU + 1;

    /** Whether a symbol is one of the ingot (jackpot) symbols. */
    public static boolean isIngot(int symbol) {
        // Ingots are the contiguous range 0..URU, so a range test suffices.
        return symbol >= COPPER && symbol < INGOTS;
    }

    /** The Creative Gauntlet symbol, shown only on the reels of the gauntlet jackpot. */
    public static final int GAUNTLET = 11;

    /** Items won per jackpot, indexed by the ingot symbol above. */
    public static final int[] JACKPOT = {64, 32, 20, 12, 10, 8, 6, 6};

    /** Weight of each ingot jackpot out of a roll of 20,000; a roll past all of them loses. */
    public static final int[] CHANCE = {3000, 2400, 2000, 1200, 200, 50, 25, 8};

    /** 1-in-{@code GAUNTLET_ODDS} chance per pull of the Creative Gauntlet jackpot. */
    public static final long GAUNTLET_ODDS = 14_000_605L;
    /** How long a mirage floats before it pops. */
    public static final int MIRAGE_TICKS = 60;
    /**
     * The story-event id under which the gauntlet scene is registered.
     */
    public static final String EVENT = "casino_gauntlet";

    /** Maximum distance between a seated player and the cabinet for a pull. */
    private static final double REACH = 3.5;

    /** The item shown and paid for a symbol. */
    public static Item item(int symbol) {
        return switch (symbol) {
            case COPPER -> Items.COPPER_INGOT;
            case IRON -> Items.IRON_INGOT;
            case GOLD -> Items.GOLD_INGOT;
            case DIAMOND -> Items.DIAMOND;
            case EMERALD -> Items.EMERALD;
            case NETHERITE -> Items.NETHERITE_INGOT;
            case VIBRANIUM -> LabComputerRegistry.VIBRANIUM_INGOT.get();
            case URU -> ModItems.URU_INGOT.get();
            case GAUNTLET -> ModItems.CREATIVE_GAUNTLET.get();
            case APPLE -> Items.APPLE;
            case MELON -> Items.MELON_SLICE;
            // Every unlisted symbol, POPPY included, maps to a poppy.
            default -> Items.POPPY;
        };
    }

    /** A pull to pay out at a future tick, carrying its already rolled prize and message. */
    private record Pending(long due, List<ItemStack> prize, Component bar, boolean jackpot,
                           GlobalPos machine, boolean gauntlet) {
    }

    /**
     * At most one pending spin per player. Entries are removed just before delivery, so a prize is
     * paid once.
     */
    private static final Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();
    /** Which cabinet (dimension + block pos) each player is seated at. */
    private static final Map<UUID, GlobalPos> SEATED = new ConcurrentHashMap<>();
    /** Game tick until which each machine is busy spinning. */
    private static final Map<GlobalPos, Long> BUSY = new ConcurrentHashMap<>();

    /** Lang lookup under {@code gui.melmelix.slots.*}. */
    private static final String P = "gui.melmelix.slots.";
    /**
     * Builds a slot-machine lang component with arguments.
     */
    private static MutableComponent t(String key, Object... args) {
        return Component.translatable(P + key, args);
    }

    /**
     * Where a player sits at a cabinet.
     *
     * @param at    the seat position, sunk 0.3 below the sitting surface;
     * @param yaw   facing the machine;
     * @param stand where the player is put when they get up, two blocks in front of the cabinet.
     */
    private record Seat(Vec3 at, float yaw, Vec3 stand) {
    }

    private static Seat seatFor(Level level, BlockPos base, Direction facing) {
        float yaw = facing.getOpposite().toYRot();
        // On the Knowhere casino floor the seat comes from the tuned table, picked by cabinet index.
        int i = level.dimension().location().equals(MelmeLixMod.id("knowhere")) && base.getY() == 125
                ? SlotCabinets.cabinetAt(base.getX(), base.getZ()) : -1;
        BlockPos front = base.relative(facing);
        Vec3 stand = Vec3.atBottomCenterOf(front.relative(facing));
        if (i >= 0 && i < CasinoSpots.SLOT_SEATS.length) {
            double[] s = CasinoSpots.SLOT_SEATS[i];
            // The table holds the sitting surface, so the seat entity is placed 0.3 lower, as in
            // the generic case.
            return new Seat(new Vec3(s[0], s[1] - 0.3, s[2]), yaw, stand);
        }
        // Elsewhere sit on whatever stands in front of the cabinet, at least half a block up.
        VoxelShape shape = level.getBlockState(front).getCollisionShape(level, front);
        double top = shape.isEmpty() ? 0.0 : shape.max(Direction.Axis.Y);
        if (top > 1.0) {
            top = 0.5; // a fence or wall: too tall to sit on top of
        }
        // The sitting surface is at least half a block up. For example, a slab (top 0.5) gives y +
        // 0.2, a full block (1.0) gives y + 0.7, and a fence (1.5, clamped to 0.5) gives y + 0.2.
        return new Seat(new Vec3(front.getX() + 0.5, front.getY() + Math.max(top, 0.5) - 0.3,
                front.getZ() + 0.5), yaw, stand);
    }

    /**
     * A right-click on the cabinet: sit at it (seating is free, you pay per pull) or, if already
     * seated at it, pull the lever.
     *
     * @param base the cabinet's position
     */
    public static void use(ServerPlayer player, BlockPos base) {
        Level level = player.level();
        GlobalPos gp = GlobalPos.of(level.dimension(), base);
        // This check runs before the passenger test below. A seated player is a passenger and
        // would otherwise be turned away instead of pulling.
        if (gp.equals(SEATED.get(player.getUUID()))
                && player.getVehicle() instanceof BarSeatEntity) {
            spin(player, base);
            return;
        }
        // A player riding anything else, or sneaking, cannot take a seat. The cast is needed to
        // spawn the seat entity.
        if (player.isPassenger() || player.isShiftKeyDown() || !(level instanceof ServerLevel server)) {
            return;
        }
        if (!(level.getBlockState(base).getBlock() instanceof SlotCabinetBlock)) {
            return;
        }
        Seat seat = seatFor(level, base, level.getBlockState(base).getValue(SlotCabinetBlock.FACING));
        // The seat is taken if another seat entity or any other living entity is already there.
        AABB spot = new AABB(BlockPos.containing(seat.at().add(0, 0.3, 0))).inflate(0.1, 0.6, 0.1);
        if (!server.getEntitiesOfClass(BarSeatEntity.class, spot).isEmpty()
                || !server.getEntitiesOfClass(LivingEntity.class, spot,
                        e -> e != player && e.isAlive()).isEmpty()) {
            player.displayClientMessage(t("taken"), true);
            return;
        }
        BarSeatEntity s = BarSeatEntity.at(server, seat.at(), seat.yaw(), seat.stand());
        server.addFreshEntity(s);
        // If riding fails, the freshly spawned seat is removed so no empty seat remains blocking
        // the spot.
        if (!player.startRiding(s, true)) {
            s.discard();
            return;
        }
        // Face the machine at once.
        player.setYRot(seat.yaw());
        player.setYHeadRot(seat.yaw());
        SEATED.put(player.getUUID(), gp);
        // Action 0 is sent on seating. The zero pack and outcome carry no reels.
        PacketDistributor.sendToPlayer(player,
                new SlotMachinePayload(base.asLong(), 0, 0, 0, player.getId(),
                        Component.empty()));
        server.playSound(null, seat.at().x, seat.at().y, seat.at().z, SoundEvents.WOOL_PLACE,
                SoundSource.PLAYERS, 0.6F, 0.8F);
    }

    /**
     * On the Knowhere casino floor, right-clicking the block under a slot seat counts as using the
     * cabinet that seat belongs to.
     */
    @SubscribeEvent
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        BlockPos pos = event.getPos();
        // Clicks holding a block item pass through, so blocks can still be placed on the floor.
        if (event.getHand() != InteractionHand.MAIN_HAND || player.isShiftKeyDown() || player.isPassenger()
                || pos.getY() != 125
                || !event.getLevel().dimension().location().equals(MelmeLixMod.id("knowhere"))
                || event.getItemStack().getItem() instanceof BlockItem) {
            return;
        }
        // A seat is matched to the clicked block by its floored x and z. Index i pairs SLOT_SEATS
        // with CABINETS, so both arrays bound the loop.
        for (int i = 0; i < CasinoSpots.SLOT_SEATS.length && i < CasinoSpots.CABINETS.length; i++) {
            double[] s = CasinoSpots.SLOT_SEATS[i];
            if ((int) Math.floor(s[0]) == pos.getX() && (int) Math.floor(s[2]) == pos.getZ()) {
                BlockPos base = new BlockPos(CasinoSpots.CABINETS[i].x(), 125, CasinoSpots.CABINETS[i].z());
                if (!(event.getLevel().getBlockState(base).getBlock() instanceof SlotCabinetBlock)) {
                    return;
                }
                // Consume the click so the held item is not used as well.
                event.setCanceled(true);
                // Returns success on both sides so neither side goes on to use the held item.
                event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide));
                if (player instanceof ServerPlayer sp) {
                    use(sp, base);
                }
                return;
            }
        }
    }

    /** The cabinet a player is sitting at, or {@code null}. */
    public static BlockPos seatedAt(Player player) {
        GlobalPos gp = SEATED.get(player.getUUID());
        return gp == null ? null : gp.pos();
    }

    /**
     * Pull the lever: only a player seated at this cabinet and within reach may spin.
     *
     * @param base the cabinet's position
     */
    public static void spin(ServerPlayer player, BlockPos base) {
        Level level = player.level();
        GlobalPos gp = GlobalPos.of(level.dimension(), base);
        if (!(level instanceof ServerLevel server) || !gp.equals(SEATED.get(player.getUUID()))
                || !(player.getVehicle() instanceof BarSeatEntity) || !player.isAlive()
                || !(level.getBlockState(base).getBlock() instanceof SlotCabinetBlock)
                || player.distanceToSqr(Vec3.atCenterOf(base)) > REACH * REACH) {
            refuse(player, base, t("not_seated"));
            return;
        }
        // One spin per player and per machine at a time; the 200-tick window un-wedges a machine if
        // the game time is ever set back.
        long now = level.getGameTime();
        Long busy = BUSY.get(gp);
        // A machine counts as busy only while now lies in (busy - 200, busy). A BUSY value left
        // far in the future by a time rollback is then ignored rather than locking the cabinet
        // forever. A player with an unpaid spin may not pull again anywhere.
        if (PENDING.containsKey(player.getUUID()) || (busy != null && now < busy && now > busy - 200L)) {
            return;
        }
        boolean mirage = com.melmelix.ability.stone.reality.mirage.Mirage.isMirage(level, base);
        boolean free = player.getAbilities().instabuild || mirage;
        if (!free && player.getInventory().countItem(Items.GOLD_INGOT) < COST) {
            refuse(player, base, t("broke", COST));
            return;
        }
        if (!free) {
            // Removes exactly COST ingots, also searching the crafting grid. The count check above
            // makes sure that many exist.
            player.getInventory().clearOrCountMatchingItems(
                    s -> s.is(Items.GOLD_INGOT), COST, player.inventoryMenu.getCraftSlots());
            // Pushes the changed inventory to the client at once, so the spent gold disappears
            // before the spin.
            player.inventoryMenu.broadcastChanges();
        }
        // Lever click and reel spin sounds at the cabinet.
        level.playSound(null, base.getX() + 0.5, base.getY() + 1.2, base.getZ() + 0.5,
                SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.7F, 0.6F);
        level.playSound(null, base.getX() + 0.5, base.getY() + 1.2, base.getZ() + 0.5,
                ModSounds.CASINO_SLOT_SPIN.get(), SoundSource.BLOCKS, 0.8F, 1.0F);
        RandomSource rand = player.getRandom();
        // The machine stays busy 4 ticks past the normal payout tick, so the reels finish before
        // another spin can start on it.
        BUSY.put(gp, now + SPIN_TICKS + 4L);

        // The gauntlet jackpot is rolled first.
        if (Math.floorMod(rand.nextLong(), GAUNTLET_ODDS) == 0L) {
            Component message = t("gauntlet");
            PENDING.put(player.getUUID(), new Pending(
                    now + SPIN_TICKS + 20L, List.of(), message, true, gp, true));
            broadcast(server, base, new SlotMachinePayload(base.asLong(), 1,
                    SlotMachinePayload.pack(GAUNTLET, GAUNTLET, GAUNTLET), 3,
                    player.getId(), message));
            return;
        }

        // The CHANCE weights are cumulative bands of a 0..19,999 roll. They sum to 8,883, so about
        // 44% of pulls hit an ingot jackpot and the rest lose. For example, roll 5,000 passes
        // COPPER's band (0..2,999) and lands in IRON's (3,000..5,399).
        int roll = rand.nextInt(20_000);
        int hit = -1;
        int acc = 0;
        for (int i = 0; i < INGOTS; i++) {
            acc += CHANCE[i];
            if (roll < acc) {
                hit = i;
                break;
            }
        }

        List<ItemStack> prize = new ArrayList<>();
        int[] line;
        Component message;
        int outcome;
        if (hit >= 0) {
            line = new int[]{hit, hit, hit};
            prize.add(new ItemStack(item(hit), JACKPOT[hit]));
            message = t("jackpot", JACKPOT[hit], item(hit).getDescription());
            outcome = 1;
        } else {
            line = losingLine(rand);
            // Each food symbol on the line pays one or two of that food; a line without any ingot
            // also pays a block of dirt.
            int[] food = new int[SYMBOLS];
            boolean ingots = false;
            for (int s : line) {
                if (isIngot(s)) {
                    ingots = true;
                } else {
                    // The index s is always a food symbol here, 8..10, inside food[SYMBOLS]. A
                    // symbol appearing twice on the line adds two separate 1-2 rolls, so a pair
                    // pays 2-4.
                    food[s] += 1 + rand.nextInt(2);
                }
            }
            List<Component> parts = new ArrayList<>();
            for (int s = APPLE; s < SYMBOLS; s++) {
                if (food[s] > 0) {
                    prize.add(new ItemStack(item(s), food[s]));
                    parts.add(t("amount", food[s], item(s).getDescription()));
                }
            }
            // The dirt is paid only when no reel shows an ingot. A line with an ingot but no food
            // therefore pays nothing.
            if (!ingots) {
                prize.add(new ItemStack(Items.DIRT));
            }
            Component list = join(parts);
            if (!ingots) {
                message = t("won_dirt", list);
                outcome = 2;
            } else if (parts.isEmpty()) {
                message = t("nothing");
                outcome = 0;
            } else {
                message = t("won", list);
                outcome = 0;
            }
        }

        PENDING.put(player.getUUID(), new Pending(
                now + SPIN_TICKS, mirage ? List.of() : prize, message, hit >= 0, gp, false));
        broadcast(server, base, new SlotMachinePayload(base.asLong(), 1,
                SlotMachinePayload.pack(line[0], line[1], line[2]), outcome, player.getId(), message));
    }

    /**
     * Spin the cabinet belonging to a seat with no player behind it: a losing line for show, with no
     * prize.
     */
    public static void ambientSpin(ServerLevel level, double[] seat) {
        int x = (int) Math.floor(seat[0]);
        int z = (int) Math.floor(seat[2]);
        for (int i = 0; i < CasinoSpots.CABINETS.length && i < CasinoSpots.SLOT_SEATS.length; i++) {
            double[] s = CasinoSpots.SLOT_SEATS[i];
            // The seat matches either by identity or by sharing the floored column with the given
            // one.
            if (s == seat || (int) Math.floor(s[0]) == x && (int) Math.floor(s[2]) == z) {
                BlockPos base = new BlockPos(CasinoSpots.CABINETS[i].x(), 125,
                        CasinoSpots.CABINETS[i].z());
                if (!level.isLoaded(base) || !(level.getBlockState(base).getBlock() instanceof SlotCabinetBlock)) {
                    return;
                }
                GlobalPos gp = GlobalPos.of(level.dimension(), base);
                long now = level.getGameTime();
                Long busy = BUSY.get(gp);
                if (busy != null && now < busy && now > busy - 200L) {
                    return; // already spinning
                }
                BUSY.put(gp, now + SPIN_TICKS + 4L);
                int[] line = losingLine(level.getRandom());
                broadcast(level, base, new SlotMachinePayload(base.asLong(), 1,
                        SlotMachinePayload.pack(line[0], line[1], line[2]), 0,
                        -1, Component.empty()));
                return;
            }
        }
    }

    /** Sends a payload to every player tracking the cabinet's chunk. */
    private static void broadcast(ServerLevel level, BlockPos base, SlotMachinePayload payload) {
        PacketDistributor.sendToPlayersTrackingChunk(level, new ChunkPos(base), payload);
    }

    private static Component join(List<Component> parts) {
        if (parts.isEmpty()) {
            return Component.empty();
        }
        MutableComponent out = parts.get(0).copy();
        for (int i = 1; i < parts.size(); i++) {
            // Each step nests the joined text so far into a template. Three parts give "a, b and
            // c": comma(a, b) is used first, then and(…, c). One part is returned unchanged.
            out = t(i == parts.size() - 1 ? "and" : "comma", out, parts.get(i));
        }
        return out;
    }

    /** Random reels that never show three matching ingots, which would read as a jackpot. */
    private static int[] losingLine(RandomSource rand) {
        int a;
        int b;
        int c;
        do {
            a = rand.nextInt(SYMBOLS);
            b = rand.nextInt(SYMBOLS);
            c = rand.nextInt(SYMBOLS);
        } while (a == b && b == c && isIngot(a));
        return new int[]{a, b, c};
    }

    /**
     * Action 2 tells only this player why the pull was refused.
     */
    private static void refuse(ServerPlayer player, BlockPos base, Component why) {
        PacketDistributor.sendToPlayer(player,
                new SlotMachinePayload(base.asLong(), 2, 0, 0, player.getId(), why));
    }

    private static void deliver(ServerPlayer player, Pending p) {
        if (p.gauntlet()) {
            // Only a jackpot on a real machine counts in the quest log.
            if (!com.melmelix.ability.stone.reality.mirage.Mirage.isMirage(
                    player.server.getLevel(p.machine().dimension()), p.machine().pos())) {
                QuestLog.jackpot(player);
            }
            jackpotScene(player);
            return;
        }
        for (ItemStack s : p.prize()) {
            // Each stack is copied, so the stored prize list is never handed out itself.
            KnowhereJobs.give(player, s.copy());
        }
        player.inventoryMenu.broadcastChanges();
        player.displayClientMessage(p.bar().copy().withStyle(
                p.jackpot() ? ChatFormatting.GOLD : ChatFormatting.YELLOW), true);
        if (p.jackpot() && player.level() instanceof ServerLevel level
                && p.machine().dimension() == level.dimension()) {
            BlockPos m = p.machine().pos();
            level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, m.getX() + 0.5, m.getY() + 2.3,
                    m.getZ() + 0.5, 50, 0.4, 0.3, 0.4, 0.06);
            level.sendParticles(ParticleTypes.FIREWORK, m.getX() + 0.5, m.getY() + 2.6, m.getZ() + 0.5,
                    20, 0.3, 0.2, 0.3, 0.05);
        }
    }

    // ───────────────── mirage ──────────────────────────────────────────────

    /** Where the mirage floats: 1.4 blocks ahead of the player's eyes horizontally, slightly lower. */
    public static Vec3 mirageTarget(Player player) {
        Vec3 look = player.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // When looking straight up or down the horizontal look is near zero. The yaw is then used
        // so normalize never divides by zero.
        flat = flat.lengthSqr() < 1.0E-4 ? Vec3.directionFromRotation(0, player.getYRot()) : flat.normalize();
        return player.getEyePosition().add(flat.scale(1.4)).add(0, -0.15, 0);
    }

    /** Show a mirage in front of the player; it pops after {@link #MIRAGE_TICKS} ticks. */
    public static void mirage(ServerPlayer player) {
        MIRAGES.put(player.getUUID(), new Mirage(player.level().getGameTime() + MIRAGE_TICKS, mirageTarget(player)));
        // Action 3 carries MIRAGE_TICKS as its duration field.
        PacketDistributor.sendToPlayer(player, new SlotMachinePayload(0, 3,
                0, MIRAGE_TICKS, player.getId(), Component.empty()));
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1, 0.7F);
    }

    /** The jackpot scene: starts the casino jackpot show, or a mirage if it cannot start. */
    public static void jackpotScene(ServerPlayer player) {
        if (!CasinoJackpot.start(player)) {
            mirage(player);
        } else {
            // Starting the show drops any floating mirage, so it will not pop during the show.
            MIRAGES.remove(player.getUUID());   // the show replaces any mirage still floating
        }
    }

    // ───────────────── mirage expiry → the bubble ──────────────────────────

    private record Mirage(long due, Vec3 at) {
    }

    private static final Map<UUID, Mirage> MIRAGES = new ConcurrentHashMap<>();

    /** An expired mirage bursts into bubbles with a short run of low notes and a chat line. */
    static void pop(ServerPlayer player, Vec3 at) {
        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.BUBBLE_POP, at.x, at.y, at.z, 60, 0.35, 0.35, 0.35, 0.08);
            level.sendParticles(ParticleTypes.BUBBLE, at.x, at.y, at.z, 30, 0.3, 0.3, 0.3, 0.05);
            level.sendParticles(ParticleTypes.SPLASH, at.x, at.y, at.z, 20, 0.3, 0.2, 0.3, 0.1);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP,
                    SoundSource.PLAYERS, 1.5F, 1.0F);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.BUBBLE_COLUMN_UPWARDS_INSIDE,
                    SoundSource.PLAYERS, 1.0F, 1.4F);
        }
        // Four descending didgeridoo notes, seven ticks apart.
        float[] notes = {0.84F, 0.79F, 0.75F, 0.60F};
        for (int i = 0; i < notes.length; i++) {
            float pitch = notes[i];
            // The notes fall at server ticks +8, +15, +22 and +29. Each lambda captures its own
            // pitch and reads the player's position when it plays.
            player.getServer().tell(new TickTask(
                    player.getServer().getTickCount() + 8 + i * 7,
                    () -> player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                            SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(),
                            SoundSource.PLAYERS, 1.0F, pitch)));
        }
        player.displayClientMessage(t("bubble").withStyle(
                ChatFormatting.AQUA, ChatFormatting.ITALIC), false);
    }

    @SubscribeEvent
    public static void onAboutToStart(ServerAboutToStartEvent event) {
        // The story event is registered on every server start. The maps are cleared so no state
        // carries over from a previous world in the same process.
        StoryEvents.register(EVENT, (server, target, test) -> {
            if (target != null) {
                jackpotScene(target);
            }
        });
        MIRAGES.clear();
        SEATED.clear();
        BUSY.clear();
    }

    /** Per tick: drop players who left their seat, pop expired mirages and pay due spins. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Returns early for every player while all three maps are empty, so idle servers do no
        // per-player map lookups.
        if (!(event.getEntity() instanceof ServerPlayer player) || PENDING.isEmpty()
                && MIRAGES.isEmpty() && SEATED.isEmpty()) {
            return;
        }
        // A seated player is unseated when off the seat, dead or in another dimension; whether the
        // cabinet still exists is only checked every ten ticks.
        GlobalPos seat = SEATED.get(player.getUUID());
        // The && binds tighter than ||, so the block lookup runs only on every tenth tick. The
        // vehicle, alive and dimension checks run every tick. Dimension keys are compared with !=
        // as shared instances.
        if (seat != null && (!(player.getVehicle() instanceof BarSeatEntity) || !player.isAlive()
                || seat.dimension() != player.level().dimension()
                || player.tickCount % 10 == 0
                        && !(player.level().getBlockState(seat.pos()).getBlock() instanceof SlotCabinetBlock))) {
            SEATED.remove(player.getUUID());
            // Action 4 tells the client the session at that cabinet ended.
            PacketDistributor.sendToPlayer(player,
                    new SlotMachinePayload(seat.pos().asLong(), 4, 0, 0, player.getId(),
                            Component.empty()));
        }
        long t = player.level().getGameTime();
        Mirage m = MIRAGES.get(player.getUUID());
        // The mirage is due MIRAGE_TICKS = 60 ahead. A due value more than 240 ticks in the future
        // can only come from game time going backwards, so it pops at once.
        if (m != null && (t >= m.due() || t < m.due() - 240L)) {
            MIRAGES.remove(player.getUUID());
            pop(player, m.at());
        }
        Pending p = PENDING.get(player.getUUID());
        if (p == null || !player.isAlive()) {
            return;
        }
        long now = t;
        // If the game time was set back, pay at once instead of waiting.
        if (now >= p.due() || now < p.due() - 200L) {
            PENDING.remove(player.getUUID());
            deliver(player, p);
        }
    }

    /** Pending payouts are paid, not lost, on logout. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        MIRAGES.remove(event.getEntity().getUUID());
        SEATED.remove(event.getEntity().getUUID());
        // A dead player's pending spin is not delivered here. SEATED and MIRAGES are dropped
        // whether or not the player is alive.
        if (event.getEntity() instanceof ServerPlayer player && player.isAlive()) {
            Pending p = PENDING.remove(player.getUUID());
            if (p != null) {
                deliver(player, p);
            }
        }
    }
}
