/*
 * Reads topic data for display: the enabled topics that match a keyword, a topic's name,
 * description and sample questions, and its stored data-interpretation text. All values come from
 * ChatHelper's topic record.
 */
package kd.ai.chatbi.service.topic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.ai.chatbi.common.help.ChatHelper;
import kd.ai.chatbi.common.vo.UserTopicVO;

public class AvailableTopicService {

    private static final AvailableTopicService INSTANCE = new AvailableTopicService();

    public static AvailableTopicService getInstance() { return INSTANCE; }

    public List<UserTopicVO> queryAllUserAvailableTopics(String keyword) {
        return ChatHelper.listEnabled("topic", keyword);
    }

    public Map<String, Object> queryTopicShow(Long topicId) {
        Map<String, Object> topic = ChatHelper.getTopic(topicId);
        // The ordered object keeps name, desc and questions in that order, and the questions are
        // stored as JSON text and returned parsed.
        return new JSONObject(true).fluentPut("name", topic.get("fname")).fluentPut("desc", topic.get("fdesc"))
                .fluentPut("questions", JSON.parseArray((String) topic.get("fquestions")));
    }

    public String getDataInterpretionMessage(Long topicId) {
        return (String) ChatHelper.getTopic(topicId).get("finterpretation");
    }
}
