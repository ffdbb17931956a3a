/*
 * Immutable holder for the user id that ChatRecordMapper.queryByRequestId reads back from a chat
 * record.
 */
package kd.ai.chatbi.common.entity;

public class ChatRecordModel {

    private final String userId;

    public ChatRecordModel(String userId) {
        this.userId = userId;
    }

    public String getUserId() { return userId; }
}
