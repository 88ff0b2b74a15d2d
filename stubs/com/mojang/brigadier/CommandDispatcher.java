// Small working replacement of CommandDispatcher: only what this mod uses.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public CommandDispatcher() {
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Adds the tree; a top literal already there gets the new branches merged into it. */
    @SuppressWarnings("unchecked")
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        // Returns the node now in the tree, which for a merged literal is the older node, while
        // real Brigadier returns the newly built node.
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getException() != null) {
            throw parse.getException();
        }
        CommandContext<S> context = parse.getContext();
        if (context.getCommand() == null) {
            throw CommandSyntaxException.of("Unknown or incomplete command", parse.getReader());
        }
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String input, S source) {
        Walk<S> walk = walk(root, input, 0, source, new LinkedHashMap<>(), null);
        StringReader reader = new StringReader(input);
        reader.setCursor(walk.cursor);
        return new ParseResults<>(new CommandContext<>(source, input, walk.arguments, walk.command), reader,
                walk.error);
    }

    private record Walk<S>(Map<String, Object> arguments, Command<S> command, int cursor,
            CommandSyntaxException error) {
    }

    /**
     * Reads the input from pos below node: the first child branch that reads to the end wins;
     * otherwise the branch that got furthest gives the error.
     */
    private Walk<S> walk(CommandNode<S> node, String input, int pos, S source, Map<String, Object> arguments,
            Command<S> command) {
        if (pos >= input.length()) {
            return new Walk<>(arguments, command, pos, null);
        }
        Walk<S> best = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            StringReader reader = new StringReader(input);
            reader.setCursor(pos);
            Map<String, Object> next = new LinkedHashMap<>(arguments);
            Walk<S> walk;
            try {
                if (!child.parse(reader, next)) {
                    continue;
                }
                if (reader.canRead() && reader.peek() != ' ') {
                    throw CommandSyntaxException.of("Expected whitespace to end one argument", reader);
                }
                if (reader.canRead()) {
                    reader.skip();
                }
                walk = walk(child, input, reader.getCursor(), source, next, child.getCommand());
            } catch (CommandSyntaxException e) {
                walk = new Walk<>(arguments, command, Math.max(pos, e.getCursor()), e);
            }
            if (walk.error == null) {
                return walk;
            }
            // Keeps the failed branch whose error lies furthest right, and on a tie the earlier
            // child. Real Brigadier throws a branch's own error only when exactly one branch
            // failed, and a generic unknown-command or unknown-argument error otherwise.
            if (best == null || walk.cursor > best.cursor) {
                best = walk;
            }
        }
        if (best == null) {
            StringReader reader = new StringReader(input);
            reader.setCursor(pos);
            best = new Walk<>(arguments, command, pos,
                    CommandSyntaxException.of(node == root ? "Unknown command" : "Incorrect argument for command",
                            reader));
        }
        return best;
    }
}
