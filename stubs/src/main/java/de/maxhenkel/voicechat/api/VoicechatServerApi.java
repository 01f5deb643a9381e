// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.VoicechatServerApi: only what the mod calls.
package de.maxhenkel.voicechat.api;

import java.util.Collection;
import java.util.UUID;

import javax.annotation.Nullable;

import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;

public interface VoicechatServerApi {
    @Nullable
    Group getGroup(UUID groupId);

    Collection<Group> getGroups();

    @Nullable
    VoicechatConnection getConnectionOf(UUID player);

    Group.Builder groupBuilder();

    boolean removeGroup(UUID groupId);

    @Nullable
    EntityAudioChannel createEntityAudioChannel(UUID channelId, Entity entity);

    @Nullable
    StaticAudioChannel createStaticAudioChannel(UUID channelId, ServerLevel level, VoicechatConnection connection);

    Entity fromEntity(Object entity);

    ServerLevel fromServerLevel(Object level);
}
