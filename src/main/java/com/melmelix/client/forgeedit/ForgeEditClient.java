package com.melmelix.client.forgeedit;

import com.melmelix.forge.recipes.ForgeRecipe;
import com.melmelix.forge.recipes.ForgeRecipeOptions;
import com.melmelix.network.ForgeRecipeEditPayload;
import com.melmelix.network.ForgeRecipesPayload;
import com.melmelix.options.client.OptionsClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Owns the operator's synced copy of the recipe table and sends edits.
 *
 * <p>The screens read the table through {@link #of} and {@link #byId}
 * and write through {@link #send}.</p>
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class ForgeEditClient {
    private ForgeEditClient() {
    }

    private static List<ForgeRecipe> recipes = List.of();
    private static boolean received;
    /** Bumped on every sync so open screens know to re-read the table. */
    private static int version;
    private static String status = "";
    private static String focus = "";
    private static int answers;
    private static long statusAt;

    /** Stores a synced table; a non-empty status also records the server's answer to an edit. */
    public static void receive(ForgeRecipesPayload payload) {
        // Copied into an immutable list, so later changes to the payload cannot alter the stored
        // table.
        recipes = List.copyOf(payload.recipes());
        received = true;
        version++;
        // An empty status marks a plain sync, which leaves the last edit answer and its timestamp
        // as they were.
        if (!payload.status().isEmpty()) {
            status = payload.status();
            focus = payload.focus();
            statusAt = System.currentTimeMillis();
            // Counts answers so a screen can spot a new reply even when the status text repeats.
            answers++;
        }
    }

    /** True once this connection has actually received the recipe table. */
    public static boolean received() {
        // Also checks the live connection, since the flag alone can outlast a disconnect that
        // never fired LoggingOut.
        return received && Minecraft.getInstance().getConnection() != null;
    }

    public static int version() {
        return version;
    }

    /**
     * Returns a fresh list on every call; callers may change it without touching the stored table.
     */
    public static List<ForgeRecipe> of(ForgeRecipe.Forge forge) {
        List<ForgeRecipe> out = new ArrayList<>();
        for (ForgeRecipe recipe : recipes) {
            if (recipe.forge() == forge) {
                out.add(recipe);
            }
        }
        return out;
    }

    /**
     * Returns null when no recipe has this id.
     */
    public static ForgeRecipe byId(String id) {
        for (ForgeRecipe recipe : recipes) {
            if (recipe.id().equals(id)) {
                return recipe;
            }
        }
        return null;
    }

    public static int answers() {
        return answers;
    }

    public static String status() {
        return status;
    }

    public static String focus() {
        return focus;
    }

    /**
     * Has no meaning until a status has arrived, since statusAt then starts at 0.
     */
    public static long statusAge() {
        return System.currentTimeMillis() - statusAt;
    }

    public static boolean mayEdit() {
        return OptionsClient.mayEdit();
    }

    /** Sends one edit; refuses up front when there is no connection to send over. */
    public static boolean send(ForgeRecipeEditPayload payload) {
        if (Minecraft.getInstance().getConnection() == null) {
            return false;
        }
        try {
            PacketDistributor.sendToServer(payload);
            return true;
        } catch (RuntimeException ignored) {
            // sending failed: report it as not sent
            return false;
        }
    }

    /** Asks for the current table without changing anything. */
    public static void request() {
        // Kind 0 with an empty id and no data is the request the server answers with the table.
        send(new ForgeRecipeEditPayload(0, "",
                0, null));
    }

    /** Leaving the server clears the table. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        recipes = List.of();
        received = false;
        status = "";
        focus = "";
        // Bumped here too so open screens drop their rows instead of showing the old table.
        version++;
    }

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD,
            value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {
        }

        /** Binds the editor option's button to the forge pick screen. */
        @SubscribeEvent
        public static void clientSetup(FMLClientSetupEvent event) {
            OptionsClient.bindButton(ForgeRecipeOptions.EDIT_FORGE_RECIPES,
                    ForgePickScreen::new);
        }
    }
}
