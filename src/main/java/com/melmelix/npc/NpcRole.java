package com.melmelix.npc;

import com.melmelix.MelmeLixMod;
import com.melmelix.forge.EitriDialogue;
import com.melmelix.knowhere.CollectorDialogue;
import com.melmelix.vormir.RedSkullDialogue;
import com.melmelix.world.asgard.HeimdallDialogue;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Each role has a lowercase id used in translation keys and texture paths, and a render scale.
 */
public enum NpcRole {

    EITRI("eitri", 1.35f),
    HEIMDALL("heimdall", 1.08f),
    RED_SKULL("red_skull", 1.0f),
    COLLECTOR("collector", 1.0f);

    /** A role's ways with the player. */
    public interface Handler {
        void open(ServerPlayer player, NpcEntity npc);
        /**
         * Roles without branching answers can ignore choices.
         */
        default void choose(ServerPlayer player, NpcEntity npc, int option) {}
    }

    private final String id;
    private final float scale;
    /**
     * Not final: filled lazily by handler() and then shared by every NPC of that role.
     */
    private Handler handler;

    NpcRole(String id, float scale) {
        this.id = id;
        this.scale = scale;
    }

    public String id() {
        return id;
    }

    public float scale() {
        return scale;
    }

    public Component displayName() {
        // Key is entity.melmelix.<id>, so the lang file must hold an entry for each role id.
        return Component.translatable("entity.melmelix." + id);
    }

    /** The role's skin, from the npc asset folder. */
    public ResourceLocation texture() {
        // For example RED_SKULL reads textures/entity/npc/red_skull.png.
        return MelmeLixMod.id("textures/entity/npc/" + id + ".png");
    }

    /** This role's ways with the player — built on first use. */
    public Handler handler() {
        // The switch covers every constant; a new role needs a case here or it will not compile.
        if (handler == null) handler = switch (this) {
            case EITRI -> new EitriDialogue();
            case HEIMDALL -> new HeimdallDialogue();
            case RED_SKULL -> new RedSkullDialogue();
            case COLLECTOR -> new CollectorDialogue();
        };
        return handler;
    }
}
