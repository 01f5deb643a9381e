// Stand-in for Minecraft's net.minecraft.world.level.block.entity.SkullBlockEntity: only what the mod calls.
package net.minecraft.world.level.block.entity;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.world.level.block.state.BlockState;

public class SkullBlockEntity extends BlockEntity {
    @Nullable
    private static volatile GameProfileCache profileCache;

    public SkullBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    /** Where fetchGameProfile looks profiles up (there is no profile service here). */
    public static void setup(@Nullable GameProfileCache cache) {
        profileCache = cache;
    }

    /**
     * Completes at once, from the cache only; Minecraft's fetch runs asynchronously and can ask
     * the profile service.
     */
    public static CompletableFuture<Optional<GameProfile>> fetchGameProfile(UUID id) {
        GameProfileCache cache = profileCache;
        return CompletableFuture.completedFuture(cache == null ? Optional.empty() : cache.get(id));
    }
}
