// Stand-in for Minecraft's net.minecraft.client.Minecraft: the one client the runner creates; screens, keys, ticks.
package net.minecraft.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

public class Minecraft {
    @Nullable
    private static Minecraft instance;

    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final GameRenderer gameRenderer = new GameRenderer();
    @Nullable
    public Screen screen;
    @Nullable
    public LocalPlayer player;
    @Nullable
    public ClientLevel level;
    @Nullable
    private ClientPacketListener connection;
    @Nullable
    private Entity cameraEntity;
    private final SkinManager skinManager = new SkinManager();
    private final ToastComponent toasts = new ToastComponent();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final MultiBufferSource.BufferSource worldBuffers = new MultiBufferSource.BufferSource();
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    private final SoundManager soundManager = new SoundManager();
    private final int guiWidth;
    private final int guiHeight;
    private double mouseX;
    private double mouseY;

    /** Creates the client; the GUI is guiWidth x guiHeight scaled pixels. */
    public Minecraft(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Opens a screen (laid out at the GUI size), or closes the open one with null. */
    public void setScreen(@Nullable Screen screen) {
        // null always just closes here; Minecraft opens the title screen instead when no level is
        // loaded.
        if (this.screen != null && this.screen != screen) this.screen.removed();
        this.screen = screen;
        if (screen != null) {
            for (KeyMapping key : options.keyMappings) key.release();
            screen.init(this, guiWidth, guiHeight);
        }
    }

    @Nullable
    public ClientPacketListener getConnection() {
        return connection;
    }

    public SkinManager getSkinManager() {
        return skinManager;
    }

    public ToastComponent getToasts() {
        return toasts;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    /** Whether the game stands still: a pausing screen is open. */
    public boolean isPaused() {
        // Any pausing screen pauses here; Minecraft pauses only in a single-player game not opened
        // to others.
        return screen != null && screen.isPauseScreen();
    }

    @Nullable
    public Entity getCameraEntity() {
        return cameraEntity;
    }

    public void setCameraEntity(@Nullable Entity entity) {
        cameraEntity = entity;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public DebugScreenOverlay getDebugOverlay() {
        return debugOverlay;
    }

    // ---- host: what the game loop and the player's input do ----

    /** Host: the client joined a world as this player; the camera is on the player. */
    public void joinWorld(ClientLevel level, LocalPlayer player) {
        this.level = level;
        this.player = player;
        this.connection = new ClientPacketListener();
        this.cameraEntity = player;
    }

    /** Host: one client tick (ClientTickEvent.Pre, the open screen's tick, the movement input, ClientTickEvent.Post). */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (screen != null) {
            screen.tick();
        } else {
            // The game's own uses of these keys (opening the inventory, dropping) take their clicks.
            while (options.keyInventory.consumeClick()) {}
            while (options.keyDrop.consumeClick()) {}
        }
        if (player != null) {
            // The movement keys held down make this tick's input, as the game's keyboard input does.
            var in = player.input;
            in.up = options.keyUp.isDown();
            in.down = options.keyDown.isDown();
            in.left = options.keyLeft.isDown();
            in.right = options.keyRight.isDown();
            in.forwardImpulse = in.up == in.down ? 0 : in.up ? 1 : -1;
            in.leftImpulse = in.left == in.right ? 0 : in.left ? 1 : -1;
            in.jumping = options.keyJump.isDown();
            in.shiftKeyDown = options.keyShift.isDown();
            NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(player, in));
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** Host: one frame. Returns the graphics with every string the HUD and the open screen drew; what the
     *  world drew (the level's entities, the hands) is in {@link #drawnInWorld}. */
    public GuiGraphics render() {
        GuiGraphics g = new GuiGraphics(guiWidth, guiHeight);
        // Every frame uses a partial tick of 1.0; Minecraft passes the fraction of the tick
        // elapsed.
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(1.0F));
        worldBuffers.drawn.clear();
        if (cameraEntity != null) {
            Camera camera = gameRenderer.getMainCamera();
            camera.setup(level, cameraEntity, false, false, 1.0F);
            renderLevel(camera);
        }
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(g));
        for (var t : toasts.toasts) {
            g.drawString(font, "[toast] " + t.getTitle().getString()
                    + (t.getMessage() == null ? "" : ": " + t.getMessage().getString()), 0, 0, -1, false);
        }
        if (screen != null) screen.render(g, (int) mouseX, (int) mouseY, 1.0F);
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(1.0F));
        return g;
    }

    /** The level's entities through their renderers (not the camera's own in first person), then, in first
     *  person, each hand (RenderHandEvent; the local player's own hands are not drawn here). */
    private void renderLevel(Camera camera) {
        PoseStack pose = new PoseStack();
        for (Entity e : level.entitiesForRendering()) {
            if (e == camera.getEntity() && !camera.isDetached()) continue;
            entityRenderDispatcher.render(e, e.getX(), e.getY(), e.getZ(), e.getYRot(), 1.0F, pose, worldBuffers,
                    entityRenderDispatcher.getPackedLightCoords(e, 1.0F));
        }
        if (camera.isDetached()) return;
        int light = entityRenderDispatcher.getPackedLightCoords(camera.getEntity(), 1.0F);
        for (InteractionHand hand : InteractionHand.values()) {
            NeoForge.EVENT_BUS.post(new RenderHandEvent(hand, pose, worldBuffers, light, 1.0F));
        }
    }

    /** Host: what the last frame drew into the world, a line a thing, in drawing order. */
    public List<String> drawnInWorld() {
        return worldBuffers.drawn;
    }

    /** Host: a key goes down. The open screen gets it; otherwise Esc opens the game menu, F1 hides the HUD,
     *  F3 toggles the debug overlay, and every mapping bound to the key is clicked. */
    public void pressKey(int keyCode) {
        if (screen != null) {
            screen.keyPressed(keyCode, 0, 0);
            return;
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            setScreen(new PauseScreen(true));
            return;
        }
        if (keyCode == GLFW.GLFW_KEY_F1) options.hideGui = !options.hideGui;
        if (keyCode == GLFW.GLFW_KEY_F3) debugOverlay.toggleOverlay();
        for (KeyMapping key : options.keyMappings) if (key.matches(keyCode, 0)) key.press();
    }

    /** Host: a key goes up. */
    public void releaseKey(int keyCode) {
        if (screen != null) screen.keyReleased(keyCode, 0, 0);
        for (KeyMapping key : options.keyMappings) if (key.matches(keyCode, 0)) key.release();
    }

    /** Host: characters typed into the open screen's focused widget. */
    public void typeText(String text) {
        for (char c : text.toCharArray()) if (screen != null) screen.charTyped(c, 0);
    }

    /** Host: the mouse moves here (screens draw hover states from it). */
    public void moveMouse(double x, double y) {
        mouseX = x;
        mouseY = y;
    }

    /** Host: a left click (press and release) at this GUI position on the open screen. */
    public boolean click(double x, double y) {
        moveMouse(x, y);
        if (screen == null) return false;
        boolean handled = screen.mouseClicked(x, y, 0);
        if (screen != null) screen.mouseReleased(x, y, 0);
        return handled;
    }
}
