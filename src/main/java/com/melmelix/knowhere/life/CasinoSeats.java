package com.melmelix.knowhere.life;

import com.melmelix.knowhere.casino.CasinoSpots;
import com.melmelix.knowhere.casino.bar.BarSeatEntity;
import com.melmelix.knowhere.casino.props.CasinoPropBlock;
import com.melmelix.knowhere.casino.table.TableLobby;
import com.melmelix.knowhere.casino.table.TableSeatEntity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Use a seat in the casino to sit. A seat is rejected while anyone is already planted there, and players seated
 *  at a table are stood up once a game starts there. */
@EventBusSubscriber(modid = "melmelix")
public final class CasinoSeats {
    private CasinoSeats() {
    }

    /** Seated at a table: player → table id. */
    private static final Map<UUID, Integer> AT_TABLE = new ConcurrentHashMap<>();

    /** True when a right-click should try to sit the player down. */
    private static boolean usable(PlayerInteractEvent.RightClickBlock event) {
        // Runs on both sides: each handler cancels on the client too, so the click is consumed
        // there as well and no block use goes through.
        Player p = event.getEntity();
        return event.getHand() == InteractionHand.MAIN_HAND
                && !p.isShiftKeyDown() && !p.isPassenger()
                && KnowhereLife.inKnowhere(event.getLevel())
                && CasinoSpots.near(event.getPos().getX(), event.getPos().getY(), event.getPos().getZ(), 1.0);
    }

    /** Table seats — rejected while a game runs at the table or someone is already seated there. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUseTableSeat(PlayerInteractEvent.RightClickBlock event) {
        if (!usable(event)) return;
        BlockPos pos = event.getPos();
        for (TableLobby.Table t : TableLobby.tables()) {
            for (double[] s : t.seats()) {
                // Matches by the block cell that holds the seat point, so any fractional position
                // inside that cell counts as this seat.
                if (!(Mth.floor(s[0]) == pos.getX() && Mth.floor(s[2]) == pos.getZ()
                        && Mth.floor(s[1]) == pos.getY())) continue;
                // a game is in play at this table
                if (TableLobby.session(t.id()) != null) return;
                // Cancelling here keeps the LOW priority onUseSeat from also sitting the player
                // when the seat is also a seat prop.
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide));
                if (event.getEntity() instanceof ServerPlayer p) {
                    // The 0.3 drop is undone in sit, which adds 0.3 back before building the
                    // occupancy box.
                    Vec3 seat = new Vec3(s[0], s[1] - 0.3, s[2]);
                    Vec3 c = new Vec3(t.center()[0], s[1], t.center()[2]);
                    // stand up on the side facing away from the table centre
                    Vec3 away = new Vec3(s[0], s[1], s[2]).subtract(c);
                    // A seat at the centre has no direction away from it, and normalising a
                    // near-zero vector gives NaN; the player then stands on the seat itself.
                    away = away.lengthSqr() < 1.0e-4 ? Vec3.ZERO : away.normalize();
                    // Example: a seat at (10.5, 64.2, 5.5) with the centre at x 8.5 gives away (1,
                    // 0, 0) and stand (11.4, 64, 5.5).
                    Vec3 stand = new Vec3(s[0] + away.x * 0.9, Math.floor(s[1]), s[2] + away.z * 0.9);
                    if (sit(p.serverLevel(), p, seat, (float) s[3], stand)) {
                        // Recorded only when the sit succeeded, so a rejected seat never leaves
                        // the player marked at the table.
                        AT_TABLE.put(p.getUUID(), t.id());
                    }
                }
                return;
            }
        }
        // not a table seat — other seats are handled below
    }

    /** Sit at any other casino seat prop. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onUseSeat(PlayerInteractEvent.RightClickBlock event) {
        if (!usable(event)) return;
        BlockPos pos = event.getPos();
        BlockState state = event.getLevel().getBlockState(pos);
        if (!(state.getBlock() instanceof CasinoPropBlock)) return;
        int kind = state.getValue(CasinoPropBlock.KIND);
        // Only these three prop kinds are seats; any other casino prop click is left to its own
        // handling.
        if (kind != 28 && kind != 27 && kind != 30) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide));
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Direction facing = state.getValue(CasinoPropBlock.FACING);
        // The facing's yaw is used only when no spot data matches this block.
        float yaw = spotYaw(pos, facing.toYRot());
        Vec3 seat = new Vec3(pos.getX() + 0.5, pos.getY() + 0.2, pos.getZ() + 0.5);
        // stand one block in front of the seat, or behind it for kind 28
        double fx = -Mth.sin(yaw * Mth.DEG_TO_RAD), fz = Mth.cos(yaw * Mth.DEG_TO_RAD);
        // Example: yaw 0 gives a forward of (0, 1), so stand is 1 block toward +z, or toward -z
        // for kind 28.
        double side = kind == 28 ? -1 : 1;
        Vec3 stand = new Vec3(seat.x + fx * side, pos.getY(), seat.z + fz * side);
        sit(p.serverLevel(), p, seat, yaw, stand);
    }

    /** The yaw recorded for the seat in the spot data, falling back to the block's facing where the seat isn't a
     *  known spot. */
    private static float spotYaw(BlockPos pos, float fallback) {
        // Lists are tried in this order and the first match wins, so a cell listed twice takes the
        // earlier yaw.
        double[][][] lists = {CasinoSpots.SLOT_SEATS, CasinoSpots.ROULETTE_SEATS, CasinoSpots.BAR_STOOLS, CasinoSpots.LOUNGE_SEATS};
        for (double[][] l : lists) {
            Float y = find(l, pos);
            if (y != null) return y;
        }
        for (double[][][] group : new double[][][][]{CasinoSpots.BLACKJACK_SEATS, CasinoSpots.CARD_TABLE_SEATS})
            for (double[][] l : group) {
                Float y = find(l, pos);
                if (y != null) return y;
            }
        return fallback;
    }

    private static Float find(double[][] list, BlockPos pos) {
        for (double[] s : list) {
            // Short or null rows are skipped because index 3, the yaw, must exist.
            if (s != null && s.length >= 4 && Mth.floor(s[0]) == pos.getX() && Mth.floor(s[2]) == pos.getZ()
                    && Mth.floor(s[1]) == pos.getY()) return (float) s[3];
        }
        return null;
    }

    /** Seat {@code p} at {@code seat} (standing up at {@code stand}), or tell them the seat is taken. Reports true
     *  when they sat. */
    static boolean sit(ServerLevel level, ServerPlayer p, Vec3 seat, float yaw, Vec3 stand) {
        // The box covers the block cell around the seat point, widened 0.1 sideways and 0.6 up and
        // down, so a rider or a seat entity sitting slightly off-cell still counts.
        AABB spot = new AABB(BlockPos.containing(seat.add(0, 0.3, 0))).inflate(0.1, 0.6, 0.1);
        if (!level.getEntitiesOfClass(BarSeatEntity.class, spot).isEmpty()
                || !level.getEntitiesOfClass(TableSeatEntity.class, spot).isEmpty()
                || !level.getEntitiesOfClass(LivingEntity.class, spot, other -> other != p && other.isAlive()).isEmpty()) {
            p.displayClientMessage(Component.translatable("message.melmelix.casino.seat_taken"), true);
            return false;
        }
        // The entity is added to the level before startRiding, which needs the vehicle present in
        // the world.
        BarSeatEntity e = BarSeatEntity.at(level, seat, yaw, stand);
        level.addFreshEntity(e);
        p.startRiding(e, true);
        p.setYRot(yaw);
        p.setYHeadRot(yaw);
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Checks every 10th server tick only, and skips the work entirely when no one is recorded.
        if (AT_TABLE.isEmpty() || (event.getServer().getTickCount() % 10) != 0) return;
        AT_TABLE.entrySet().removeIf(en -> {
            ServerPlayer p = event.getServer().getPlayerList().getPlayer(en.getKey());
            // Entries drop when the player has left or is no longer on a seat entity, so a player
            // who stood up alone is forgotten.
            if (p == null || !(p.getVehicle() instanceof BarSeatEntity)) return true;
            // Kept while the table has no session, so it is checked again next pass.
            if (TableLobby.session(en.getValue()) == null) return false;
            // a game started at the table — stand the player up
            p.stopRiding();
            p.displayClientMessage(Component.translatable("message.melmelix.casino.seat_game"), true);
            return true;
        });
    }
}
