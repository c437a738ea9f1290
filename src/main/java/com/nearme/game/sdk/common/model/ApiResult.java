package com.nearme.game.sdk.common.model;

import java.io.Serializable;

/** game center's answer to a request */
public class ApiResult implements Serializable {
    /**
     * Read by ReplyHandler out of a Bundle's "result" entry, so it must stay Serializable.
     */
    public int resultCode;

    public String resultMsg;

    /** seq of the request it answers */
    public long seq;
}
