/*
 * A small 2D particle animation for the menu. set() looks up the sprite set for a particle id
 * through the particle engine accessor and picks a motion style from the id's path. render() runs
 * fixed 50 ms steps to catch up with wall-clock time, then draws each live bit as a sprite lifted
 * over the model. step() ages, moves and spawns bits. Without a sprite set, nothing is stepped or
 * drawn.
 */
package com.ralvovo.client.ui;

import com.ralvovo.mixin.client.ParticleEngineAccessor;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

public final class TrailPreview {
    private enum Motion { RISE, FALL, SWIRL, INWARD, POP }

    private static final class Bit {
        float x, y, vx, vy;
        int age, life, size;
        float r = 1.0F, g = 1.0F, b = 1.0F; // note particles are colored per bit
        /**
         * A null value makes render pick the frame from age and life each draw.
         */
        TextureAtlasSprite fixed; // one frame for the bit's whole life; null animates by age
    }

    private final RandomSource random = RandomSource.create();
    private final List<Bit> bits = new ArrayList<>();
    @Nullable
    private String particle;
    @Nullable
    private SpriteSet sprites;
    private Motion motion = Motion.RISE;
    private long lastTick;

    /** Point the preview at a particle id ("" or null clears it). */
    public void set(@Nullable String particleId) {
        String id = particleId == null ? "" : particleId;
        // Repeating the same id returns early, so running bits are not cleared; any new id starts
        // from an empty list.
        if (id.equals(particle)) return;
        particle = id;
        bits.clear();
        // A malformed id or one with no registered sprite set leaves sprites null, which stops
        // render.
        ResourceLocation rl = id.isEmpty() ? null : ResourceLocation.tryParse(id);
        sprites = rl == null ? null : ((ParticleEngineAccessor) Minecraft.getInstance().particleEngine)
                .ralvovo$spriteSets().get(rl);
        // Only the path is matched, so the namespace does not affect the motion choice.
        String path = rl == null ? "" : rl.getPath();
        this.motion = switch (path) {
            case "enchant" -> Motion.INWARD;
            case "bubble_pop" -> Motion.POP;
            case "end_rod", "glow" -> Motion.SWIRL;
            case "snowflake", "cherry_leaves" -> Motion.FALL;
            default -> Motion.RISE;
        };
    }

    /**
     * Advance at 20 steps a second and draw around (cx, feetY); pxPerBlock sets the bit size.
     * Everything is drawn lifted above the entity preview.
     */
    public void render(GuiGraphics g, int cx, int feetY, int bodyW, int bodyH, float pxPerBlock) {
        if (sprites == null) return;
        long now = System.currentTimeMillis();
        // Resyncing after a gap over 500 ms avoids a burst of catch-up steps. Otherwise, 120 ms
        // elapsed runs 2 steps and carries 20 ms forward.
        if (lastTick == 0 || now - lastTick > 500) lastTick = now; // first frame, or after a long pause
        while (now - lastTick >= 50) { // 20 steps a second
            lastTick += 50;
            step(cx, feetY, bodyW, bodyH, pxPerBlock);
        }
        g.pose().pushPose();
        g.pose().translate(0, 0, 200); // draw over the model's preview mesh
        for (Bit p : bits) {
            TextureAtlasSprite sprite = p.fixed != null ? p.fixed : sprites.get(p.age, p.life);
            // Alpha stays full until the last third of life, then fades linearly. With life 30 and
            // age 25, the remaining fraction is 0.167, giving an alpha of 0.5.
            float left = 1.0F - (float) p.age / p.life;
            float alpha = Math.min(1.0F, left * 3.0F);
            int half = p.size / 2;
            g.blit(Math.round(p.x) - half, Math.round(p.y) - half, 0, p.size, p.size, sprite,
                    p.r, p.g, p.b, alpha);
        }
        g.pose().popPose();
    }

    private void step(int cx, int feetY, int bodyW, int bodyH, float pxPerBlock) {
        var it = bits.iterator();
        while (it.hasNext()) {
            Bit p = it.next();
            p.age++;
            // A bit is removed on the step its age reaches life, so render never sees age equal to
            // life.
            if (p.age >= p.life) {
                it.remove();
                continue;
            }
            if (motion == Motion.FALL) {
                // For FALL, the horizontal speed is recomputed from age each step, giving a
                // sideways sway rather than drift.
                p.vx = (float) Math.sin((p.age + p.life) * 0.25) * 0.4F;
            } else if (motion == Motion.SWIRL) {
                // For SWIRL, random nudges accumulate into velocity, making a random walk.
                p.vx += (random.nextFloat() - 0.5F) * 0.3F;
                p.vy += (random.nextFloat() - 0.5F) * 0.3F;
            }
            p.x += p.vx;
            p.y += p.vy;
        }
        // Spawning is a 60% chance per step, about 12 bits a second, doubled for POP.
        int wanted = motion == Motion.POP ? 2 : 1;
        if (random.nextFloat() < 0.6F) {
            for (int i = 0; i < wanted; i++) bits.add(spawn(cx, feetY, bodyW, bodyH, pxPerBlock));
        }
    }

    private Bit spawn(int cx, int feetY, int bodyW, int bodyH, float pxPerBlock) {
        Bit p = new Bit();
        float px = Math.max(4, pxPerBlock * 0.2F);
        // The base size is a fifth of a block, at least 4 px, and the drawn size is capped at 12.
        // For example, 40 px per block gives 8, and 100 gives 20 but draws at 12; the speeds still
        // scale with the uncapped value.
        p.size = Math.round(Math.min(12, px));
        // Bits start across 1.1 times the body width, centred on cx, and somewhere in the lower
        // half of the body.
        p.x = cx + (random.nextFloat() - 0.5F) * bodyW * 1.1F;
        p.y = feetY - random.nextFloat() * bodyH * 0.5F;
        switch (motion) {
            case RISE -> {
                // The vertical speed is negative, which moves the bit up the screen.
                p.vy = -(0.4F + random.nextFloat() * 0.5F) * px / 6.0F;
                p.vx = (random.nextFloat() - 0.5F) * 0.3F;
                p.life = 18 + random.nextInt(10);
            }
            case FALL -> {
                // FALL bits start above the top of the body.
                p.y = feetY - bodyH - random.nextFloat() * bodyH * 0.4F;
                p.vy = (0.3F + random.nextFloat() * 0.3F) * px / 6.0F;
                p.life = 30 + random.nextInt(15);
            }
            case SWIRL -> {
                // SWIRL bits start anywhere over the body height, at rest, until the nudges move
                // them.
                p.y = feetY - random.nextFloat() * bodyH;
                p.life = 25 + random.nextInt(15);
            }
            case INWARD -> { // enchanting-table dust: out at the edge, into the middle
                float angle = random.nextFloat() * (float) (Math.PI * 2);
                float dist = Math.max(bodyW, bodyH) * 0.9F;
                float tx = cx, ty = feetY - bodyH * 0.5F;
                p.x = tx + (float) Math.cos(angle) * dist;
                p.y = ty + (float) Math.sin(angle) * dist;
                p.life = 20 + random.nextInt(8);
                // The velocity is set so the bit arrives exactly at the body centre when its life
                // runs out.
                p.vx = (tx - p.x) / p.life;
                p.vy = (ty - p.y) / p.life;
            }
            // POP bits stay still and last only 6 to 9 steps.
            case POP -> p.life = 6 + random.nextInt(4);
        }
        if (particle != null && particle.endsWith("note")) { // note bits get a random hue
            int rgb = Mth.hsvToRgb(random.nextFloat(), 0.8F, 1.0F);
            // The packed 0xRRGGBB value is unpacked into 0..1 channel floats for tinting the blit.
            p.r = ((rgb >> 16) & 0xFF) / 255.0F;
            p.g = ((rgb >> 8) & 0xFF) / 255.0F;
            p.b = (rgb & 0xFF) / 255.0F;
        }
        // POP and SWIRL bits animate through the sprite set by age; the others keep one random
        // frame for their whole life.
        if (motion != Motion.POP && motion != Motion.SWIRL && sprites != null) {
            p.fixed = sprites.get(random);
        }
        return p;
    }
}
