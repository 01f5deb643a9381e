// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.VoicechatConnection: only what the mod calls.
package de.maxhenkel.voicechat.api;

import javax.annotation.Nullable;

public interface VoicechatConnection {
    ServerPlayer getPlayer();

    @Nullable
    Group getGroup();

    void setGroup(@Nullable Group group);

    boolean isInstalled();

    boolean isConnected();
}
