/*
 * Prepares the parameters for attribution analysis of one metric from a saved chat result. The
 * current period is the stored query's time range, and the comparison period is the equally long
 * span just before it. Candidate dimensions come from getDimensions, which subclasses override.
 * The base version offers every non-time dimension of the topic's data model.
 */
package kd.ai.chatbi.service.datanalysis.impl.topic;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.common.entity.ChatDataModel;
import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.help.ChatHelper;
import kd.ai.chatbi.service.chat.ChatDataService;

public class TAttributionAnalysisService {

    public Map<String, Object> getAttributionData(Integer index, String attributionDataId) {
        ChatDataModel chatDataModel = ChatDataService.requireChatData(attributionDataId);
        JSONObject queryDsl = JSONObject.parseObject(chatDataModel.getQueryDsl());
        JSONObject time = queryDsl == null ? null : queryDsl.getJSONObject("time");
        // Attribution needs a time range, so results without one are rejected, including records
        // whose conversion failed.
        if (time == null) {
            throw CBIErrorEnum.PARA_ERROR.exception("数据没有时间范围，无法归因分析");
        }
        // The index picks a metric by its position in the stored query.
        String metricName = queryDsl.getJSONArray("metrics").getJSONObject(index).getString("name");
        LocalDate start = LocalDate.parse(time.getString("start"));
        // The day count is inclusive: a range from the 1st to the 31st of a month gives 30 + 1 =
        // 31.
        long days = ChronoUnit.DAYS.between(start, LocalDate.parse(time.getString("end"))) + 1;
        // The comparison span runs from start minus days through start minus one day; for example,
        // a 7-day current week is compared with the 7 days just before it.
        return new JSONObject(true).fluentPut("metricName", metricName).fluentPut("currentStart", time.getString("start"))
                .fluentPut("currentEnd", time.getString("end")).fluentPut("compareStart", start.minusDays(days).toString())
                .fluentPut("compareEnd", start.minusDays(1).toString()).fluentPut("dimensions", getDimensions(chatDataModel, metricName));
    }

    protected List<String> getDimensions(ChatDataModel chatDataModel, String metricName) {
        List<String> names = new ArrayList<>();
        for (Object dimension : ChatHelper.getDataModel(chatDataModel.getTopicId()).getJSONArray("dimensions")) {
            // Dimensions flagged as time are skipped because the two periods already split the
            // data by time; a missing flag counts as false.
            if (!((JSONObject) dimension).getBooleanValue("time")) {
                names.add(((JSONObject) dimension).getString("name"));
            }
        }
        return names;
    }
}
