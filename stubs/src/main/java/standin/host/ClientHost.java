// Stand-in for the game client's part of the host: one local player's client beside the server, and
// the console lines that stand for what that player does (keys, clicks, typing, reading the screen).
package standin.host;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public final class ClientHost {
    private ClientHost() {}

    /** The client's mod-bus events, after the common ones. */
    static void load(Host host) {
        Minecraft mc = new Minecraft(427, 240);
        host.modBus.post(new RegisterKeyMappingsEvent(mc.options));
        host.modBus.post(new EntityRenderersEvent.AddLayers(
                mc.getEntityRenderDispatcher().renderers, mc.getEntityRenderDispatcher().getSkinMap()));
    }

    /** The local player's client joins the world its server player is in; payloads reach it from now on. */
    public static void attach(Host host, ServerPlayer player) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = new ClientLevel(player.level().dimension(), host.server.registryAccess());
        mc.joinWorld(level, new LocalPlayer(mc, level, player.getGameProfile()));
        PacketDistributor.attachClient(player, () -> mc.player);
    }

    static void tick(Host host) {
        Minecraft.getInstance().tick();
    }

    /** {@code key NAME} (a GLFW key name or one character), {@code click LABEL} or {@code click X Y},
     *  {@code type TEXT}, {@code screen}; false when the line is none of these. */
    static boolean line(Host host, String[] w, String line) {
        Minecraft mc = Minecraft.getInstance();
        String rest = line.trim().substring(w[0].length()).trim();
        switch (w[0]) {
            case "key" -> {
                int code = keyCode(rest);
                mc.pressKey(code);
                mc.releaseKey(code);
            }
            case "click" -> {
                if (rest.matches("\\d+ \\d+")) {
                    String[] xy = rest.split(" ");
                    mc.click(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
                } else if (!clickLabel(mc, rest)) {
                    System.out.println("click: no widget labelled '" + rest + "'");
                }
            }
            case "type" -> mc.typeText(rest);
            case "screen" -> {
                System.out.println("[screen " + (mc.screen == null ? "none" : mc.screen.getClass().getSimpleName()) + "]");
                mc.render().lines().forEach(System.out::println);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private static boolean clickLabel(Minecraft mc, String label) {
        if (mc.screen == null) return false;
        for (GuiEventListener child : mc.screen.children()) {
            if (child instanceof AbstractWidget widget && widget.visible
                    && widget.getMessage().getString().trim().equalsIgnoreCase(label)) {
                mc.click(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0);
                return true;
            }
        }
        return false;
    }

    private static int keyCode(String name) {
        String key = switch (name) {
            case "[" -> "LEFT_BRACKET";
            case "]" -> "RIGHT_BRACKET";
            case "esc" -> "ESCAPE";
            default -> name.toUpperCase(Locale.ROOT);
        };
        try {
            return GLFW.class.getField("GLFW_KEY_" + key).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("unknown key " + name);
        }
    }
}
