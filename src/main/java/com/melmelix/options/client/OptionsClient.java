package com.melmelix.options.client;

import com.melmelix.network.ResetWorldOptionsPayload;
import com.melmelix.network.SetWorldOptionPayload;
import com.melmelix.network.WorldOptionsPayload;
import com.melmelix.options.ButtonOpt;
import com.melmelix.options.Opt;
import com.melmelix.options.OptionScope;
import com.melmelix.options.Options;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side facade for the options framework. {@link #open} shows the screen, {@link #bindButton} attaches what a
 * button opens, {@link #setLocal} writes a client-scope value, and {@link #request} asks the server to set a world value.
 * <p>
 * {@link #pending} marks a requested world value in flight until the server's push arrives or the request times out.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class OptionsClient
{
    /** How long a requested world value may stay visibly pending before it is shown as settled again. */
    private static final long PENDING_MS = 5000;

    /**
     * Volatile because the network handler and the client tick may touch these from different
     * threads.
     */
    private static volatile boolean synced;
    private static volatile boolean mayEdit;

    private static final Map<String, Long> PENDING = new ConcurrentHashMap<>();
    private static final Map<String, Function<Screen, Screen>> BUTTONS = new ConcurrentHashMap<>();

    private static int ticks;

    private OptionsClient()
    {
    }

    /** Opens the options screen over {@code parent}. */
    public static void open(Screen parent)
    {
        Minecraft.getInstance().setScreen(new OptionsScreen(parent));
    }

    /** Binds the screen factory that {@code button} opens. */
    public static void bindButton(ButtonOpt button, Function<Screen, Screen> factory)
    {
        BUTTONS.put(button.id, factory);
    }

    /** Sets an option's local value. */
    public static <T> void setLocal(Opt<T> option, T value)
    {
        Options.setLocal(option, value);
    }

    /**
     * Asks the server to set a {@link OptionScope#WORLD} option.
     *
     * @return {@code false} if it was not sent: not a world option, nothing to send, rejected by validation, not in a world,
     * missing the edit permission, or a previous request still pending. {@code true} means sent, not confirmed: the server's push follows.
     */
    public static <T> boolean request(Opt<T> option, T value, boolean confirmed)
    {
        // One request per option at a time; a second waits until the server push clears it or
        // PENDING_MS passes.
        if (option.scope != OptionScope.WORLD || value == null || !option.valid(value) || !inWorld() || !mayEdit || pending(option))
        {
            return false;
        }

        // The send time is recorded so pending() can expire the mark if no push arrives.
        PENDING.put(option.id, System.currentTimeMillis());
        PacketDistributor.sendToServer(new SetWorldOptionPayload(option.id, option.toText(value), confirmed));

        return true;
    }

    /** Returns every client option to its default. */
    public static void resetClient()
    {
        Options.resetClient();
    }

    /**
     * Asks the server to return every world option to default.
     *
     * @return {@code false} if it was not sent: not in a world, or missing the edit permission.
     */
    public static boolean requestResetWorld()
    {
        if (!inWorld() || !mayEdit)
        {
            return false;
        }

        PacketDistributor.sendToServer(new ResetWorldOptionsPayload(true));

        return true;
    }

    /** Whether a world is currently open and synced. */
    public static boolean inWorld()
    {
        Minecraft minecraft = Minecraft.getInstance();

        return synced && minecraft.getConnection() != null;
    }

    /** Whether this client may create or change world-scope values in the current world. */
    public static boolean mayEdit()
    {
        return OptionsClient.inWorld() && mayEdit;
    }

    /** Whether {@code option}'s value is awaiting server confirmation. */
    public static boolean pending(Opt<?> option)
    {
        Long since = PENDING.get(option.id);

        if (since == null)
        {
            return false;
        }

        // An expired mark is dropped here lazily, on the first check after it times out.
        if (System.currentTimeMillis() - since > PENDING_MS)
        {
            PENDING.remove(option.id);

            return false;
        }

        return true;
    }

    /** What {@code button} opens: the bound screen factory, or {@code null} if none was bound. */
    static Function<Screen, Screen> buttonScreen(ButtonOpt button)
    {
        return BUTTONS.get(button.id);
    }

    /**
     * Applies a full world push from the server; clearing every pending mark treats the push as
     * the answer to all requests in flight.
     */
    public static void receive(WorldOptionsPayload payload)
    {
        synced = true;
        mayEdit = payload.mayEdit();
        PENDING.clear();

        Options.receiveWorld(payload.values());
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event)
    {
        // Runs once every 20 client ticks.
        if (++ticks % 20 != 0)
        {
            return;
        }

        /* re-check the client options once every 20 ticks */
        Options.pollClient();
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event)
    {
        /* forget the world's values on leaving it */
        synced = false;
        mayEdit = false;
        PENDING.clear();

        // Forgetting the world values here keeps one world's settings from showing in the next.
        Options.resetWorld();
    }
}
