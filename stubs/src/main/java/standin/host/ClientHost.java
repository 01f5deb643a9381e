// Stand-in for the game client's part of the host: one local player's client beside the server, and
// the console lines that stand for what that player does (keys, clicks, typing, reading the screen).
package standin.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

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
        track(host);
        Minecraft mc = Minecraft.getInstance();
        mc.tick();
        // The sneak key, as this tick's input has it, reaches the server player (the game's input packet).
        ServerPlayer me = me(host);
        if (me != null && mc.player != null) me.setShiftKeyDown(mc.player.input.shiftKeyDown);
    }

    private static ServerPlayer me(Host host) {
        return PacketDistributor.localClient == null ? null
                : host.server.getPlayerList().getPlayer(PacketDistributor.localClient);
    }

    /**
     * What vanilla's entity tracking and camera packet do for the local player: the client level holds the
     * entities of its server player's level under their ids until the server removes them (another player
     * as a RemotePlayer kept at the original's place and hands, any other entity as itself), and when the
     * server player views through another entity, the client's camera goes to its copy of that entity;
     * otherwise back to the local player.
     */
    private static void track(Host host) {
        Minecraft mc = Minecraft.getInstance();
        ServerPlayer me = me(host);
        if (me == null || mc.player == null) return;
        ServerLevel world = me.serverLevel();
        // Every entity of the level is added, however far away it is. Vanilla sends the client
        // only the entities within their tracking range.
        for (Entity e : world.getAllEntities()) {
            if (e == me) continue;
            Entity shown = mc.level.getEntity(e.getId());
            if (shown == null) {
                shown = e instanceof Player p ? new RemotePlayer(mc.level, p.getGameProfile()) : e;
                shown.setId(e.getId());
                mc.level.addEntity(shown);
            }
            if (shown != e && e instanceof LivingEntity from && shown instanceof LivingEntity to) {
                to.moveTo(e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot());
                for (EquipmentSlot slot : EquipmentSlot.values()) to.setItemSlot(slot, from.getItemBySlot(slot));
            }
        }
        List<Integer> gone = new ArrayList<>();
        for (Entity shown : mc.level.entitiesForRendering()) {
            Entity original = world.getEntity(shown.getId());
            if (original == null || original.isRemoved()) gone.add(shown.getId());
        }
        for (int id : gone) mc.level.removeEntity(id, Entity.RemovalReason.DISCARDED);
        Entity view = me.getCamera() == me ? mc.player : mc.level.getEntity(me.getCamera().getId());
        if (view != null && view != mc.getCameraEntity()) mc.setCameraEntity(view);
    }

    /** {@code key NAME} (a GLFW key name or one character), {@code click LABEL} or {@code click X Y},
     *  {@code type TEXT}, {@code screen}; false when the line is none of these. */
    static boolean line(Host host, String[] w, String line) {
        Minecraft mc = Minecraft.getInstance();
        String rest = line.trim().substring(w[0].length()).trim();
        switch (w[0]) {
            case "key" -> { // "key W down" holds a key, "key W up" lets it go
                int code = keyCode(rest.replaceAll(" (down|up)$", ""));
                if (!rest.endsWith(" up")) mc.pressKey(code);
                if (!rest.endsWith(" down")) mc.releaseKey(code);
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
            case "screen" -> { // what the world and the entity previews drew first (lines marked), then the HUD and the screen
                System.out.println("[screen " + (mc.screen == null ? "none" : mc.screen.getClass().getSimpleName()) + "]");
                GuiGraphics gui = mc.render();
                mc.drawnInWorld().forEach(l -> System.out.println("[world] " + l));
                gui.bufferSource().drawn.forEach(l -> System.out.println("[preview] " + l));
                gui.lines().forEach(System.out::println);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Clicks the open screen's widget (or drawn text) labelled so; false when there is none. */
    public static boolean clickLabel(Minecraft mc, String label) {
        if (mc.screen == null) return false;
        for (GuiEventListener child : mc.screen.children()) {
            if (child instanceof AbstractWidget widget && widget.visible
                    && widget.getMessage().getString().trim().equalsIgnoreCase(label)) {
                mc.click(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0);
                return true;
            }
        }
        // Otherwise a click on the text itself (a list row draws its label, it is no widget of its own).
        for (GuiGraphics.Text t : mc.render().texts) {
            if (t.text().trim().equalsIgnoreCase(label)) {
                mc.click(t.x() + 1, t.y() + 4);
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
        // Read from the class file: initialising GLFW would load its native library.
        int[] code = {-1};
        try (java.io.InputStream in = ClientHost.class.getClassLoader().getResourceAsStream("org/lwjgl/glfw/GLFW.class")) {
            new org.objectweb.asm.ClassReader(in).accept(new org.objectweb.asm.ClassVisitor(org.objectweb.asm.Opcodes.ASM9) {
                @Override
                public org.objectweb.asm.FieldVisitor visitField(int access, String field, String desc, String sig, Object value) {
                    if (field.equals("GLFW_KEY_" + key) && value instanceof Integer i) code[0] = i;
                    return null;
                }
            }, org.objectweb.asm.ClassReader.SKIP_CODE);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        if (code[0] < 0) throw new IllegalArgumentException("unknown key " + name);
        return code[0];
    }
}
