// Stand-in for the host's EntityArgument: only the members this mod calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

import java.util.Collection;

/** A player argument: @s, @p, @a, @r or a player name, resolved against the server's players. */
public class EntityArgument implements ArgumentType<EntitySelector> {
    private final boolean single;

    private EntityArgument(boolean single) {
        this.single = single;
    }

    public static EntityArgument player() {
        return new EntityArgument(true);
    }

    public static EntityArgument players() {
        return new EntityArgument(false);
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text = reader.readUnquotedString();
        // Only the four bare selectors and plain names are accepted. The game also takes @e,
        // selectors with bracketed filters, and UUIDs, and can resolve non-player entities.
        if (text.isEmpty() || (text.startsWith("@") && !(text.equals("@s") || text.equals("@p")
                || text.equals("@a") || text.equals("@r")))) {
            reader.setCursor(start);
            throw CommandSyntaxException.of("Invalid name or UUID", reader);
        }
        if (single && (text.equals("@a"))) {
            reader.setCursor(start);
            throw CommandSyntaxException.of(
                    "Only one player is allowed, but the provided selector allows more than one", reader);
        }
        return new EntitySelector(text);
    }
}
