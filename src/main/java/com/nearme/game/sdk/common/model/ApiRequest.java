package com.nearme.game.sdk.common.model;

import java.io.Serializable;

/** A request sent to game center's service */
public class ApiRequest implements Serializable {
    /**
     * Picks the service's job, e.g. 7013 for a report.
     */
    public int requestCode;

    /** serialized params object */
    public byte[] params;

    /** key of the request's callback, 0 when none */
    public long seq;
}
