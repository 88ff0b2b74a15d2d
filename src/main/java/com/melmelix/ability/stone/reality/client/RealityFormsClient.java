package com.melmelix.ability.stone.reality.client;

import com.melmelix.ability.stone.reality.BubbleForms;
import com.melmelix.ability.stone.reality.RealityFormsPayload;
import com.melmelix.ability.stone.reality.Unravel;
import com.melmelix.gauntlet.GemAbility;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * Client half of {@link RealityFormsPayload}: the player's current unravel and bubble forms, shown in ability
 * labels.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class RealityFormsClient {

    private static int unravel;
    private static int bubble;

    private RealityFormsClient() {}

    public static void receive(RealityFormsPayload payload) {
        unravel = payload.unravel();
        bubble = payload.bubble();
    }

    /**
     * The ability name with its current form appended. Null when the ability has no form to show.
     */
    public static Component label(GemAbility ability, Component name) {
        Component form;

        if (ability == GemAbility.BUBBLE) {
            form = BubbleForms.name(bubble);
        } else if (ability == GemAbility.REALITY_UNRAVEL) {
            form = Unravel.formName(unravel);
        } else if (ability == GemAbility.DUPLICATION) {
            // Duplication shows the sampled disguise name, if any
            String mask = DisguiseClient.sampleName();

            // Without a sampled disguise, Duplication shows the plain name and no form is
            // appended.
            if (mask == null) return null;

            form = Component.literal(mask);
        } else {
            return null;
        }

        // Copies keep the caller's name and the form component unchanged.
        return name.copy().append(Component.literal(" · ").withStyle(ChatFormatting.DARK_GRAY))
                .append(form.copy().withStyle(ChatFormatting.RED));
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Resets to form 0 so a later server starts from that form until its payload arrives.
        unravel = 0;
        bubble = 0;
    }
}
