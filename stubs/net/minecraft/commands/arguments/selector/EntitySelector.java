// Stand-in for the host's EntitySelector: only the members this mod calls.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
import java.util.List;

/** A parsed player selector: @s, @p, @a, @r or a player name. */
public class EntitySelector {
    private final String text;

    public EntitySelector(String text) {
        this.text = text;
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> online = source.getServer().getPlayerList().getPlayers();
        List<ServerPlayer> out = new ArrayList<>();
        switch (text) {
            case "@s" -> {
                if (source.getEntity() instanceof ServerPlayer p) {
                    out.add(p);
                }
            }
            case "@a" -> out.addAll(online);
            case "@p" -> {
                ServerPlayer nearest = null;
                double best = Double.MAX_VALUE;
                for (ServerPlayer p : online) {
                    double d = p.position().distanceToSqr(source.getPosition());
                    if (p.level() == source.getLevel() && d < best) {
                        best = d;
                        nearest = p;
                    }
                }
                if (nearest != null) {
                    out.add(nearest);
                }
            }
            case "@r" -> {
                if (!online.isEmpty()) {
                    out.add(online.get((int) (Math.random() * online.size())));
                }
            }
            default -> {
                // A UUID is looked up only as a name here, so it finds no player. The game
                // resolves a UUID to the player who has it.
                ServerPlayer p = source.getServer().getPlayerList().getPlayerByName(text);
                if (p != null) {
                    out.add(p);
                }
            }
        }
        if (out.isEmpty()) {
            throw new CommandSyntaxException(() -> "No player was found");
        }
        return out;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> found = findPlayers(source);
        if (found.size() > 1) {
            throw new CommandSyntaxException(() -> "Only one player is allowed, but the provided selector allows more than one");
        }
        return found.get(0);
    }
}
