/*
 * Serves /cbi topic endpoints backed by the AvailableTopicService instance: a topic's display
 * content, its data-interpretation text, and a list of the topics and agents the user can use. For
 * the list, the topic query and the agent query run in parallel on a shared pool, and the method
 * waits for both up to a configured timeout. The merged list is then optionally filtered by IDs
 * configured for an app and sorted newest first.
 */
package kd.ai.chatbi.openapi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.vo.UserTopicVO;
import kd.ai.chatbi.service.agent.AgentInfoService;
import kd.ai.chatbi.service.topic.AvailableTopicService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.ai.chatbi.threadpool.ThreadPoolFactory;
import kd.bos.exception.KDBizException;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

@ApiController(value = "cbi", desc = "查询主题")
@ApiMapping(value = "/cbi")
public class TopicController extends AbstractBaseController {
    private final AvailableTopicService availableTopicService;

    public TopicController() {
        this.availableTopicService = AvailableTopicService.getInstance();
    }

    @ApiPostMapping(value = "/queryTopicShow", desc = "主题展示内容")
    public CustomApiResult<Object> queryTopicShow(@ApiParam("主题关键词") Long topicId) {
        try {
            return CustomApiResult.success(availableTopicService.queryTopicShow(topicId));
        } catch (KDBizException kdBizException) {
            logger.error("queryTopicShow-error:{}", kdBizException.getMessage(), kdBizException);
            return CustomApiResult.fail(kdBizException.getErrorCode().getCode(), kdBizException.getErrorCode().getMessage());
        }
    }

    @ApiPostMapping(value = "/getAllUserfulTopic", desc = "获取可用主题")
    public CustomApiResult<List<UserTopicVO>> getAllUserfulTopic(@ApiParam("主题关键词") String keyword, @ApiParam("应用id") String appId) {

        try {
            // Counts down once per background task; each task does so in its finally block, so a
            // failing query still releases the wait.
            CountDownLatch countDownLatch = new CountDownLatch(2);
            // Both tasks append concurrently, and after a timeout a late task may still append
            // while the list is read; this list type tolerates that by iterating over snapshots.
            List<UserTopicVO> topicVOList = new CopyOnWriteArrayList<>();
            ThreadPoolFactory.COMMON_POOL.submit(() -> {
                try {
                    topicVOList.addAll(availableTopicService.queryAllUserAvailableTopics(keyword));
                } catch (Exception e) {
                    logger.error("getAllUserfulTopic 获取可用主题失败 error", e);
                } finally {
                    countDownLatch.countDown();
                }
            });
            ThreadPoolFactory.COMMON_POOL.submit(() -> {
                try {
                    AgentInfoService agentInfoService = (AgentInfoService) ServiceFactory.getService("AgentInfoService");
                    topicVOList.addAll(agentInfoService.getAllAgentInfo(keyword));
                } catch (Exception e) {
                    logger.error("getAllAgentInfo 获取可用智能体失败 error", e);
                } finally {
                    countDownLatch.countDown();
                }
            });

            String timeout = ChatBiConfig.getConfigValue("cbi_home_getagent_timeout", "30");
            // The timeout is in seconds from cbi_home_getagent_timeout, and a blank value falls
            // back to 30; a non-numeric value throws and ends in the fail result.
            boolean await = countDownLatch.await(Integer.parseInt(StringUtils.isBlank(timeout) ? "30" : timeout), TimeUnit.SECONDS);
            // On timeout the method carries on with whatever has arrived, so topics or agents may
            // be missing from the result.
            if (!await) {
                logger.error("getAllUserfulTopic 超时获取可用主题&智能体失败 error");
            }
            List<UserTopicVO> resultList = topicVOList;
            // Filtering happens only when an app ID is given and something was found; otherwise
            // the whole merged list is sorted and returned.
            if (StringUtils.isNotEmpty(appId) && CollectionUtils.isNotEmpty(topicVOList)) {
                String homeConfig = ChatBiConfig.getConfigValue("cbi_home_config", "{}");
                // cbi_home_config is a JSON object keyed by app ID whose values are arrays of
                // allowed IDs or numbers; a non-array value fails the cast below and ends in the
                // fail result.
                Object arrs = JSONObject.parseObject(homeConfig).get(appId);
                // An app with no entry gets a success with null data, not an empty list.
                if (null == arrs) {
                    return CustomApiResult.success(null);
                }
                List<String> ids = ((JSONArray) arrs).stream().map(Object::toString).collect(Collectors.toList());
                // An item is kept if either its ID or its number is in the array; for example,
                // ["1001","T02"] keeps an item with ID 1001 or number T02.
                resultList = resultList.stream().filter(t -> ids.contains(t.getId()) || ids.contains(t.getNumber())).collect(Collectors.toList());
            }
            // Sorts by update time descending, so times 1, 3, 2 come back as 3, 2, 1.
            return CustomApiResult.success(resultList.stream().sorted((o1, o2) -> o2.getUpdateTime().compareTo(o1.getUpdateTime())).collect(Collectors.toList()));
        } catch (Exception e) {
            logger.error("TopicController 查询可用主题失败 error", e);
            return CustomApiResult.fail(CBIErrorEnum.SERVICE_ERROR.getErrorCode(), "查询可用主题失败，请重试");
        }
    }

    @ApiPostMapping(value = "/getDataInterpretion", desc = "获取数据解读思路")
    public CustomApiResult<String> getDataInterpretion(@ApiParam(value = "主题id", required = true) Long topicId) {
        try {
            String dataInterpretion = availableTopicService.getDataInterpretionMessage(topicId);
            return CustomApiResult.success(dataInterpretion);
        } catch (Exception e) {
            logger.error("getDataInterpretion 获取数据解读思路失败:{}", e.getMessage());
            return CustomApiResult.fail(CBIErrorEnum.SERVICE_ERROR.getErrorCode(), "获取数据解读思路，请重试");
        }
    }

}
