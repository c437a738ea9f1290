/*
 * Carries a game's settings to the service at init. The tests build it directly instead of using
 * manifest meta-data, and an empty appKey there makes init fail.
 */
package com.nearme.game.sdk.common.model.biz;

import java.io.Serializable;

/** Game center settings, sent to the service on init */
public class GameCenterSettings implements Serializable {
    public boolean isSingleGame;
    public String appKey;
    public String appId;
    public boolean isDebugModel;
    public boolean isOrientationPortrait;
    /**
     * These three are not set by the constructor, so they stay null and 0 unless assigned
     * afterwards.
     */
    public String pkgName;
    public int versionCode;
    public String versionName;

    public GameCenterSettings(boolean isSingleGame, String appKey, String appId,
            boolean isDebugModel, boolean isOrientationPortrait) {
        this.isSingleGame = isSingleGame;
        this.appKey = appKey;
        this.appId = appId;
        this.isDebugModel = isDebugModel;
        this.isOrientationPortrait = isOrientationPortrait;
    }
}
