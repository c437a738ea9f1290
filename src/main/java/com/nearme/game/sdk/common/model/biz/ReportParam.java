/*
 * Serializable report record. The tests read it back from a request's params, where a pay reports
 * its order id as id and a line such as "amount:600 type:onlineGame pay." as content.
 */
package com.nearme.game.sdk.common.model.biz;

import java.io.Serializable;

/** Data reported to game center's service */
public class ReportParam implements Serializable {
    public String type;
    public String id;
    public int status;
    public String content;

    public ReportParam(String type, String id, int status, String content) {
        this.type = type;
        this.id = id;
        this.status = status;
        this.content = content;
    }
}
