// Stand-in for the host's RenderNameTagEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.util.TriState;

/**
 * Unlike NeoForge's event, this stub keeps no original content, renderer, pose stack, buffers or
 * light.
 */
public class RenderNameTagEvent extends Event {
    private final Entity entity;
    private Component content;
    private TriState canRender;

    public RenderNameTagEvent(Entity entity, Component content, TriState canRender) {
        this.entity = entity;
        this.content = content;
        this.canRender = canRender;
    }

    public Entity getEntity() {
        return entity;
    }

    public Component getContent() {
        return content;
    }

    public void setContent(Component content) {
        this.content = content;
    }

    public TriState canRender() {
        return canRender;
    }

    public void setCanRender(TriState canRender) {
        this.canRender = canRender;
    }
}
