/*
 * Query result that holds only the id of the data produced.
 */
package kd.ai.chatbi.common.vo;

public class AiChatQueryDataVo {

    private String dataId;

    public String getDataId() { return dataId; }
    public void setDataId(String dataId) { this.dataId = dataId; }
}
