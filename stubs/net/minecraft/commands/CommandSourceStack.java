// Stand-in for the host's CommandSourceStack: only the members this mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import java.util.function.Supplier;

/** Who runs a command, and where: what it is sent is printed as "[caller name] text". */
public class CommandSourceStack implements SharedSuggestionProvider {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final Vec2 rotation;
    private final Entity entity;
    private final int permission;
    private final String textName;
    private final String receiver;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, Vec2 rotation,
            Entity entity, int permission, String textName) {
        this(server, level, position, rotation, entity, permission, textName, textName);
    }

    private CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, Vec2 rotation,
            Entity entity, int permission, String textName, String receiver) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.rotation = rotation;
        this.entity = entity;
        this.permission = permission;
        this.textName = textName;
        this.receiver = receiver;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    /** The facing: x is the pitch, y the yaw. */
    public Vec2 getRotation() {
        return rotation;
    }

    public Entity getEntity() {
        return entity;
    }

    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    public String getTextName() {
        return textName;
    }

    public boolean hasPermission(int level) {
        return permission >= level;
    }

    public boolean isPlayer() {
        return entity instanceof ServerPlayer;
    }

    /** The player running the command, or null (e.g. the console). */
    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer p ? p : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) {
            return p;
        }
        throw new CommandSyntaxException(() -> "A player is required to run this command here");
    }

    /** Runs as the entity (its name becomes the text name); what is sent still goes to the caller. */
    public CommandSourceStack withEntity(Entity entity) {
        return new CommandSourceStack(server, level, position, rotation, entity, permission,
                entity.getName().getString(), receiver);
    }

    public CommandSourceStack withLevel(ServerLevel level) {
        return new CommandSourceStack(server, level, position, rotation, entity, permission, textName, receiver);
    }

    public CommandSourceStack withPosition(Vec3 position) {
        return new CommandSourceStack(server, level, position, rotation, entity, permission, textName, receiver);
    }

    public CommandSourceStack withRotation(Vec2 rotation) {
        return new CommandSourceStack(server, level, position, rotation, entity, permission, textName, receiver);
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        // broadcastToAdmins is ignored and the text only goes to standard output. The game sends
        // it to the source's own output and may echo it to operators.
        output(message.get().getString());
    }

    public void sendFailure(Component message) {
        output(message.getString());
    }

    public void sendSystemMessage(Component message) {
        output(message.getString());
    }

    private void output(String text) {
        // All three send methods end here, so feedback, failures and system messages look the
        // same. The game styles failures and sends messages to the player or console behind the
        // source.
        System.out.println("[" + receiver + "] " + text);
    }
}
