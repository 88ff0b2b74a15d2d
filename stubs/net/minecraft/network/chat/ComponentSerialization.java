// Stand-in for the host's ComponentSerialization: only the members this mod calls.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.util.Locale;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

// Components on the wire as their JSON text.
public class ComponentSerialization {
    /**
     * Sends a component as JSON text of at most 262144 characters, where the game writes NBT; the
     * trusted codec here is the same object.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = StreamCodec.of(
            (buf, c) -> buf.writeUtf(toJson(c).toString(), 262144),
            buf -> fromJson(JsonParser.parseString(buf.readUtf(262144))));
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC = STREAM_CODEC;

    static JsonElement toJson(Component c) {
        JsonObject o = new JsonObject();
        if (c.getContents() instanceof TranslatableContents t) {
            o.addProperty("translate", t.getKey());
            if (t.getFallback() != null) o.addProperty("fallback", t.getFallback());
            if (t.getArgs().length > 0) {
                JsonArray with = new JsonArray();
                for (Object a : t.getArgs()) {
                    if (a instanceof Component ac) with.add(toJson(ac));
                    else if (a instanceof Number n) with.add(n);
                    else if (a instanceof Boolean b) with.add(b);
                    else with.add(String.valueOf(a));
                }
                o.add("with", with);
            }
        } else {
            o.addProperty("text", c.getContents().text());
        }
        Style s = c.getStyle();
        if (s.getColor() != null) o.addProperty("color", s.getColor().toString());
        if (s.isBold()) o.addProperty("bold", true);
        if (s.isItalic()) o.addProperty("italic", true);
        if (s.isUnderlined()) o.addProperty("underlined", true);
        if (s.isStrikethrough()) o.addProperty("strikethrough", true);
        if (s.isObfuscated()) o.addProperty("obfuscated", true);
        if (s.getFont() != null) o.addProperty("font", s.getFont().toString());
        if (s.getClickEvent() != null) {
            JsonObject e = new JsonObject();
            e.addProperty("action", s.getClickEvent().getAction().name().toLowerCase(Locale.ROOT));
            e.addProperty("value", s.getClickEvent().getValue());
            o.add("clickEvent", e);
        }
        // A hover event in the style is not written, unlike the game's serializer.
        if (!c.getSiblings().isEmpty()) {
            JsonArray extra = new JsonArray();
            for (Component sib : c.getSiblings()) extra.add(toJson(sib));
            o.add("extra", extra);
        }
        return o;
    }

    static Component fromJson(JsonElement e) {
        if (e instanceof JsonPrimitive p) return Component.literal(p.getAsString());
        // A JSON array becomes empty text here; the game reads its first element and appends the
        // rest as siblings.
        if (!(e instanceof JsonObject o)) return Component.empty();
        MutableComponent c;
        if (o.has("translate")) {
            JsonArray with = o.has("with") ? o.getAsJsonArray("with") : new JsonArray();
            Object[] args = new Object[with.size()];
            for (int i = 0; i < args.length; i++) {
                JsonElement a = with.get(i);
                if (a instanceof JsonPrimitive ap) {
                    args[i] = ap.isNumber() ? ap.getAsNumber() : ap.isBoolean() ? (Object) ap.getAsBoolean() : ap.getAsString();
                } else {
                    args[i] = fromJson(a);
                }
            }
            String fallback = o.has("fallback") ? o.get("fallback").getAsString() : null;
            c = MutableComponent.create(new TranslatableContents(o.get("translate").getAsString(), fallback, args));
        } else {
            c = Component.literal(o.has("text") ? o.get("text").getAsString() : "");
        }
        Style s = Style.EMPTY;
        if (o.has("color")) {
            String col = o.get("color").getAsString();
            // Only "#RRGGBB" colors are read; named colors such as red are dropped, though the
            // game accepts them.
            if (col.startsWith("#")) s = s.withColor(Integer.parseInt(col.substring(1), 16));
        }
        if (o.has("bold")) s = s.withBold(o.get("bold").getAsBoolean());
        if (o.has("italic")) s = s.withItalic(o.get("italic").getAsBoolean());
        if (o.has("underlined")) s = s.withUnderlined(o.get("underlined").getAsBoolean());
        if (o.has("strikethrough")) s = s.withStrikethrough(o.get("strikethrough").getAsBoolean());
        if (o.has("obfuscated")) s = s.withObfuscated(o.get("obfuscated").getAsBoolean());
        if (o.has("font")) s = s.withFont(ResourceLocation.tryParse(o.get("font").getAsString()));
        if (o.has("clickEvent")) {
            JsonObject ce = o.getAsJsonObject("clickEvent");
            s = s.withClickEvent(new ClickEvent(ClickEvent.Action.valueOf(ce.get("action").getAsString().toUpperCase(Locale.ROOT)),
                    ce.get("value").getAsString()));
        }
        c.setStyle(s);
        if (o.has("extra")) {
            for (JsonElement x : o.getAsJsonArray("extra")) c.append(fromJson(x));
        }
        return c;
    }
}
