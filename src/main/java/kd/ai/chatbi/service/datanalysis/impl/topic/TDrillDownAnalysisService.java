/*
 * Turns one row of a saved result into a narrower follow-up question. Each grouped dimension value
 * in that row becomes an equality filter on the stored chat DSL, and the grouping is cleared. The
 * dimensions still open for drilling are returned alongside. The row is found by rerunning the
 * stored query and taking the index-th result, so the index must match the order the client saw.
 */
package kd.ai.chatbi.service.datanalysis.impl.topic;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.ai.chatbi.common.entity.ChatDataModel;
import kd.ai.chatbi.common.help.ChatHelper;
import kd.ai.chatbi.service.chat.ChatDataService;
import kd.ai.chatbi.service.dslengine.DslEngineService;
import kd.ai.chatbi.servicehelper.ServiceFactory;

public class TDrillDownAnalysisService {

    public Map<String, Object> getDrillDownParams(String drillDownId, String index) {
        return drillDown(drillDownId, Integer.parseInt(index));
    }

    protected Map<String, Object> drillDown(String drillDownId, int index) {
        ChatDataModel chatDataModel = ChatDataService.requireChatData(drillDownId);
        // queryData orders rows by the grouping columns, so row positions stay the same between
        // runs as long as the data is unchanged.
        Map<String, Object> row = ((DslEngineService) ServiceFactory.getService("DslEngineService")).queryData(chatDataModel.getQueryDsl()).get(index);
        JSONObject queryDsl = JSONObject.parseObject(chatDataModel.getQueryDsl());
        JSONObject chatDsl = JSONObject.parseObject(chatDataModel.getChatDsl());
        // Existing filters are kept, so drilling twice applies both sets of filters.
        JSONArray filters = chatDsl.getJSONArray("filters") == null ? new JSONArray() : chatDsl.getJSONArray("filters");
        for (Object item : queryDsl.getJSONArray("dimensions")) {
            JSONObject dimension = (JSONObject) item;
            // The field name is lower-cased before the row lookup, and each value is stored as
            // text whatever the column type.
            filters.add(new JSONObject(true).fluentPut("dimension", dimension.getString("name"))
                    .fluentPut("value", String.valueOf(row.get(dimension.getString("field").toLowerCase()))));
        }
        // Dimensions are reset to an empty list, so the follow-up aggregates over the filtered
        // slice; the chat DSL is returned as text ready for toQueryDsl.
        return new JSONObject().fluentPut("chatDsl", chatDsl.fluentPut("filters", filters).fluentPut("dimensions", new JSONArray()).toJSONString())
                .fluentPut("dimensions", getDimensions(chatDataModel, queryDsl));
    }

    protected List<String> getDimensions(ChatDataModel chatDataModel, JSONObject queryDsl) {
        // Offers every model dimension except those the query already groups by, in the model's
        // order.
        List<String> names = ChatHelper.names(ChatHelper.getDataModel(chatDataModel.getTopicId()).getJSONArray("dimensions"));
        names.removeAll(ChatHelper.names(queryDsl.getJSONArray("dimensions")));
        return names;
    }
}
