/*
 * Immutable view of one topic row, built by ChatHelper.listEnabled with fid already turned into a
 * string id.
 */
package kd.ai.chatbi.common.vo;

import java.util.Date;

public class UserTopicVO {

    private final String id;
    private final String number;
    private final String name;
    private final String type;
    private final Date updateTime;

    public UserTopicVO(String id, String number, String name, String type, Date updateTime) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.type = type;
        this.updateTime = updateTime;
    }

    public String getId() { return id; }
    public String getNumber() { return number; }
    public String getName() { return name; }
    public String getType() { return type; }
    public Date getUpdateTime() { return updateTime; }
}
