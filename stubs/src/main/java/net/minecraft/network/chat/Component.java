// Stand-in for Minecraft's net.minecraft.network.chat.Component: only what the mod calls.
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
    static MutableComponent literal(String text) {
        return MutableComponent.ofLiteral(text);
    }

    static MutableComponent empty() {
        return MutableComponent.ofLiteral("");
    }

    Style getStyle();

    List<Component> getSiblings();

    /** The component's own text, without siblings. */
    String getContentsString();

    /** Own text followed by every sibling's text. */
    @Override
    default String getString() {
        StringBuilder sb = new StringBuilder(getContentsString());
        for (Component sibling : getSiblings()) sb.append(sibling.getString());
        return sb.toString();
    }

    /**
     * Copies siblings deeply; Minecraft's copy puts the same sibling objects in a new list.
     */
    default MutableComponent copy() {
        MutableComponent c = plainCopy().setStyle(getStyle());
        for (Component sibling : getSiblings()) c.append(sibling.copy());
        return c;
    }

    MutableComponent plainCopy();

    default FormattedCharSequence getVisualOrderText() {
        List<FormattedCharSequence> parts = new java.util.ArrayList<>();
        parts.add(FormattedCharSequence.forward(getContentsString(), getStyle()));
        for (Component sibling : getSiblings()) parts.add(sibling.getVisualOrderText());
        return FormattedCharSequence.composite(parts);
    }
}
