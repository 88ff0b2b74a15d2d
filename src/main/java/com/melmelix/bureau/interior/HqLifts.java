package com.melmelix.bureau.interior;

import com.melmelix.MelmeLixMod;
import com.melmelix.bureau.Bureau;
import com.melmelix.bureau.BureauLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * HQ lift controls: call plates at the shaft doors, the floor panel inside the cabin,
 * and the payloads that open the panel and carry the chosen floor back.
 */
@EventBusSubscriber(modid = "melmelix")
public final class HqLifts {

    private HqLifts() {}

    /**
     * Set by the client side to show the panel; the default does nothing, so a server with no
     * client code ignores OpenPanel.
     */
    public static Consumer<OpenPanel> client = p -> {};

    /** Press a lift button on behalf of a player. */
    static void use(ServerPlayer p, BlockPos plate) {
        if (!Bureau.isLevel(p.level())) return;
        ServerLevel level = p.serverLevel();
        for (HqShafts.Shaft s : HqShafts.all()) {
            for (int k = 0; k < s.floors.length; k++) {
                // Plates sit two blocks above their floor, so a stop at Y=64 has plates at Y=66.
                if (plate.getY() != s.floors[k] + 2) continue;     // the plates stand two above the floor
                // The call plate is one block west of the shaft at the door row; the panel plate
                // below is one block east of it at the back row.
                if (plate.getZ() == s.doorZ() && plate.getX() == s.x0 - 1) {
                    call(p, level, s, k, plate);
                    return;
                }
                if (plate.getZ() == s.backZ() && plate.getX() == s.x0 + 1) {
                    panel(p, level, s, k);
                    return;
                }
            }
        }
        // A plate that matches no shaft position: say something rather than stay silent.
        p.displayClientMessage(Component.translatable("hq.lift.out_of_order"), true);
    }

    /** Call plate at the shaft door: summons the cabin to this floor. */
    private static void call(ServerPlayer p, ServerLevel level, HqShafts.Shaft s, int k, BlockPos plate) {
        HqLiftCabin c = cabin(level, s, true);
        level.playSound(null, plate, SoundEvents.STONE_BUTTON_CLICK_ON, SoundSource.BLOCKS, 0.5f, 1.5f);
        if (c == null) {
            p.displayClientMessage(Component.translatable("hq.lift.out_of_order"), true);
            return;
        }
        // Read before request(k), since the request may change whether the cabin counts as parked
        // here; this picks the "already here" message over "called".
        boolean here = c.parkedAt(k);
        c.request(k);
        p.displayClientMessage((here
                ? Component.translatable("hq.lift.here", stopName(s, k))
                : Component.translatable("hq.lift.called", stopName(s, c.heading()))).withStyle(ChatFormatting.GOLD), true);
    }

    /** Panel plate inside the cabin: opens the floor list if the cabin is parked at this floor. */
    private static void panel(ServerPlayer p, ServerLevel level, HqShafts.Shaft s, int k) {
        // The panel never creates a cabin; with none present, or one parked elsewhere, the player
        // gets "no car".
        HqLiftCabin c = cabin(level, s, false);
        if (c == null || !c.parkedAt(k)) {
            p.displayClientMessage(Component.translatable("hq.lift.no_car"), true);
            return;
        }
        List<String> labels = new ArrayList<>();
        List<String> zones = new ArrayList<>();
        for (int i = 0; i < s.floors.length; i++) {
            labels.add(s.labels[i]);
            BureauLayout.Zone z = s.zones[i];
            // Zone keys are built the same way as in stopName; an empty string marks a stop with
            // no zone and keeps the two lists the same length.
            zones.add(z == null ? "" : "hq.zone." + z.kind().name().toLowerCase(Locale.ROOT));
        }
        PacketDistributor.sendToPlayer(p, new OpenPanel(c.getId(), k, labels, zones));
        level.playSound(null, BlockPos.containing(c.getX(), c.getY() + 1.5, c.getZ()),
                SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.BLOCKS, 0.3f, 1.8f);
    }

    /** Get the shaft's cabin, creating one at the ground stop if none exists and {@code make} is set. */
    static HqLiftCabin cabin(ServerLevel level, HqShafts.Shaft s, boolean make) {
        // The search box spans one block beyond the shaft on each side and from two below the
        // bottom to six above the top, so a cabin parked at either end is still found.
        AABB col = new AABB(s.x0 - 1, s.bottom() - 2, s.z0 - 1, s.x0 + 5, s.top() + 6, s.z0 + 5);
        for (HqLiftCabin c : level.getEntitiesOfClass(HqLiftCabin.class, col)) {
            // The shaft key is compared as well as the position, so a neighbouring shaft's cabin
            // inside the box is not taken for this one.
            if (c.shaftKey() == s.key() && c.isAlive()) return c;
        }
        if (!make) return null;
        // The last stop labelled "G" wins if several are.
        int ground = 0;   // falls back to the lowest stop when no floor is labelled "G"
        for (int i = 0; i < s.labels.length; i++) {
            if ("G".equals(s.labels[i])) ground = i;
        }
        return HqLiftCabin.create(level, s, ground);
    }

    /**
     * With no zone the stop shows just its label; otherwise the label and the zone name go into
     * the "hq.floor.line" format.
     */
    static MutableComponent stopName(HqShafts.Shaft s, int k) {
        BureauLayout.Zone z = s.zones[k];
        if (z == null) return Component.literal(s.labels[k]);
        return Component.translatable("hq.floor.line", s.labels[k],
                Component.translatable("hq.zone." + z.kind().name().toLowerCase(Locale.ROOT)));
    }

    /**
     * Keeps riders from shift-dismounting a cabin while it is in phase 2, unless it is releasing them.
     *
     * @param event the mount/dismount event from NeoForge.
     */
    @SubscribeEvent
    public static void onMount(EntityMountEvent event) {
        if (!event.isDismounting()) return;
        if (!(event.getEntityBeingMounted() instanceof HqLiftCabin c)) return;
        // Only server-side dismounts of a cabin in phase 2 that is not releasing are checked.
        if (!c.releasing() && c.phase() == 2 && !event.getLevel().isClientSide()) {
            Entity e = event.getEntityMounting();
            // Dead or removed riders are never held back, so they can leave the cabin.
            if (!e.isAlive() || e.isRemoved()) return;
            // Only a shift dismount is cancelled; dismounts from other causes still go through.
            if (e.isShiftKeyDown()) {
                event.setCanceled(true);
            }
        }
    }

    /** Lets a player riding a cabin out of it when they log out. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Evacuating on logout keeps the player from being saved as a passenger of the cabin.
        if (event.getEntity().getVehicle() instanceof HqLiftCabin c && !event.getEntity().level().isClientSide()) {
            c.evacuate(event.getEntity());
        }
    }

    // ---- plumbing -------------------------------------------------------------

    static void payloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("bureau_lift");
        r.playToClient(OpenPanel.TYPE, OpenPanel.CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> client.accept(payload)));
        // Both handlers run their work through enqueueWork so entity lookups and requests happen
        // on the game thread, not the network thread.
        r.playToServer(Choose.TYPE, Choose.CODEC, (payload, ctx) -> ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer p)) return;
            // Only a player standing inside the parked cabin may choose a floor.
            if (!(p.level().getEntity(payload.cabin()) instanceof HqLiftCabin c)) return;
            HqShafts.Shaft s = c.shaft();
            // The floor is taken from the cabin's own stop, not from anything the client sent, so
            // a stale or forged panel cannot move a cabin the player is not standing in; the 0.6
            // margin allows for standing at the cabin's edge.
            if (s == null || !c.parkedAt(c.stop()) || !c.inside(s, c.stop()).inflate(0.6).contains(p.position())) return;
            // The chosen stop comes from the client and indexes the shaft's floors, so anything
            // outside 0..floors.length-1 is dropped before request sees it.
            if (payload.stop() < 0 || payload.stop() >= s.floors.length) return;
            c.request(payload.stop());
            p.serverLevel().playSound(null, p.blockPosition(), SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.BLOCKS, 0.3f, 1.4f);
        }));
    }

    /** Parallel lists: per stop, the floor label and the zone translation key (empty if none). */
    public record OpenPanel(int cabin, int here, List<String> labels, List<String> zones) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OpenPanel> TYPE =
                new CustomPacketPayload.Type<>(MelmeLixMod.id("hq_lift_buttons"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenPanel> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, OpenPanel::cabin,
                ByteBufCodecs.VAR_INT, OpenPanel::here,
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), OpenPanel::labels,
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), OpenPanel::zones,
                OpenPanel::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Sent by the client with the cabin's entity id and the chosen stop index; the server checks
     * both before acting.
     */
    public record Choose(int cabin, int stop) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Choose> TYPE =
                new CustomPacketPayload.Type<>(MelmeLixMod.id("hq_lift_choose"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Choose> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Choose::cabin,
                ByteBufCodecs.VAR_INT, Choose::stop,
                Choose::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
