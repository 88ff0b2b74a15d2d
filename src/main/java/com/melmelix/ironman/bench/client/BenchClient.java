package com.melmelix.ironman.bench.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.bench.BenchCatalog;
import com.melmelix.ironman.bench.BenchHost;
import com.melmelix.ironman.bench.BenchNetwork;
import com.melmelix.ironman.bench.BenchRegistry;
import com.melmelix.ironman.bench.CraftSession;
import com.melmelix.ironman.bench.part.PartData;
import com.melmelix.ironman.bench.part.SuitPartItem;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Client state for the bench: the bench being operated, the catalog the server offered, and the
 * last status message the server sent.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class BenchClient {

    private BenchClient() {
    }

    /** The bench being operated right now, or null. */
    static BlockPos pos;

    /** What the server offered last sync. */
    static List<BenchCatalog.Entry> catalog = List.of();

    /** The "arms" flag from the last sync. */
    static boolean arms;

    /** When the last status message arrived, in {@link #now} milliseconds. */
    static double sayAt;

    /** Key of the last status message from the server. */
    static String sayKey = "";

    /** Monotonic milliseconds — easing wants this, not the wall clock. */
    public static double now() {
        // nanoTime has no fixed origin, so these values are only meaningful as differences.
        return System.nanoTime() / 1_000_000.0;
    }

    public static boolean inView() {
        return pos != null;
    }

    public static boolean operating(BlockPos host) {
        return pos != null && pos.equals(host);
    }

    /** The live host, null once the world lets go of it. */
    static BenchHost host() {
        Minecraft mc = Minecraft.getInstance();
        return pos == null || mc.level == null ? null : BenchHost.at(mc.level, pos);
    }

    /** The live craft session, null outside the bench. */
    static CraftSession session() {
        BenchHost host = host();
        return host == null ? null : host.craft();
    }

    /** Send an op to the host this client is operating. */
    static void send(int op, int a, int b, int c, float d, String text) {
        if (pos != null) {
            PacketDistributor.sendToServer(new BenchNetwork.Act(pos, op, a, b, c, d, text == null ? "" : text));
        }
    }

    static void play(DeferredHolder<SoundEvent, SoundEvent> sound, float volume, float pitch) {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(sound.get(), pitch, volume));
    }

    private static void onView(BenchNetwork.View view) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        CompoundTag data = view.tag();
        // A missing op reads as 0 and falls through to the catalog and arms update without opening
        // anything.
        int op = data.getInt("op");

        // op 2: close
        if (op == 2) {
            // A close for some other bench is ignored, so a stale close can't kick the player out
            // of the current one.
            if (view.pos().equals(pos)) leave(false);
            return;
        }
        // op 4: status message
        if (op == 4) {
            sayKey = data.getString("msg");
            sayAt = now();
            return;
        }

        if (data.contains("catalog", Tag.TAG_LIST)) {
            catalog = BenchCatalog.load(data.getList("catalog", Tag.TAG_COMPOUND), mc.level.registryAccess());
        } else if (op == 1) {
            catalog = List.of();
        }
        arms = data.getBoolean("arms");

        // op 1: open
        if (op == 1) {
            BenchHost host = BenchHost.at(mc.level, view.pos());
            if (host == null) return;
            // Reopening the same bench skips the camera entry, step reset and sound, and only
            // restores the screen.
            boolean fresh = !view.pos().equals(pos);
            // The position from the packet may be mutable, so an immutable copy is stored as the
            // key.
            pos = view.pos().immutable();
            if (fresh) {
                BenchCam.enter(host.benchFrame());
                StepPlay.reset();
                play(BenchRegistry.ENTER, 0.7f, 1f);
            }
            if (!(mc.screen instanceof BenchScreen)) mc.setScreen(new BenchScreen());
        }
    }

    /** Step out. {@code notify} tells the server. */
    static void leave(boolean notify) {
        if (pos == null) return;
        // Sent before pos is cleared, since send() needs pos to address the host.
        if (notify) send(4, 0, 0, 0, 0, "");
        pos = null;
        catalog = List.of();
        BenchCam.leave();
        StepPlay.reset();
        play(BenchRegistry.LEAVE, 0.6f, 1f);
        if (Minecraft.getInstance().screen instanceof BenchScreen) Minecraft.getInstance().setScreen(null);
    }

    /**
     * Screen closed → step out and tell the server. Walked off, out of reach, dead or the bench
     * gone → step out, telling the server only while level and player exist.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (pos == null) return;
        if (mc.level != null && mc.player != null && host() != null && mc.player.isAlive()) {
            BlockPos anchor = pos;
            // 64 is 8 blocks squared, measured from the bench block's centre.
            if (!(mc.player.distanceToSqr(anchor.getX() + 0.5, anchor.getY() + 0.5, anchor.getZ() + 0.5) > 64)) {
                // Closing the screen any other way counts as stepping out, and the server is told.
                if (!(mc.screen instanceof BenchScreen)) leave(true);
                return;
            }
        }
        // Reached when the player is too far, dead or the host is gone; the server is only told
        // while level and player still exist.
        leave(mc.level != null && mc.player != null);
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        pos = null;
        catalog = List.of();
        // clear() rather than leave(), so no dolly runs after the world is gone.
        BenchCam.clear();
        StepPlay.reset();
        BenchFx.clear();
    }

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void clientSetup(FMLClientSetupEvent event) {
            // Registered at client setup so view packets reach onView only on the client side.
            BenchNetwork.clientView = BenchClient::onView;
            BenchPick.install();

            // Each part item exposes its era as the "era" item property for model overrides.
            event.enqueueWork(() -> {
                for (String type : BenchRegistry.PART_TYPES) {
                    ItemProperties.register(BenchRegistry.part(type), MelmeLixMod.id("era"),
                            (stack, level, entity, seed) -> {
                                PartData data = SuitPartItem.data(stack);
                                // Stacks without part data report era 0 to the model overrides.
                                return data == null ? 0f : data.era();
                            });
                }
            });
        }
    }
}
