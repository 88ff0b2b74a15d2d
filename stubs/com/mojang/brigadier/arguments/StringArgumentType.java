// Small working replacement of StringArgumentType: only what this mod uses.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    private final boolean quotable;

    private StringArgumentType(boolean quotable) {
        this.quotable = quotable;
    }

    /** One word, up to the next space. */
    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    /** One word, or a "quoted string" that may hold spaces. */
    public static StringArgumentType string() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    /** Quotes the text when it would not read back as one word. */
    public static String escapeIfRequired(String input) {
        for (char c : input.toCharArray()) {
            if (!(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == '+')) {
                return "\"" + input.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            }
        }
        return input;
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        String s = quotable ? reader.readString() : reader.readUnquotedString();
        if (s.isEmpty() && !quotable) {
            throw CommandSyntaxException.of("Expected a word", reader);
        }
        return s;
    }
}
