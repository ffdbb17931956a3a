/*
 * Translates chat DSL, which names metrics and dimensions, into query DSL bound to a topic's table
 * and columns. It also runs query DSL as a single SQL aggregate query. chatDslToQueryDsl converts
 * a batch and records each failure instead of stopping, while toQueryDsl is the single-item form
 * that throws. convert looks up names with find and copies filters. It also resolves a relative
 * time period against a base date in resolveTime. queryData builds the SELECT, WHERE, GROUP BY and
 * ORDER BY clauses from the query DSL's dimensions, metrics, filters and time.
 */
package kd.ai.chatbi.service.dslengine;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.help.ChatHelper;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.service.dslengine.dto.ChatDslConvertDetailVo;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;

public class DslEngineService {

    /**
     * The data model is loaded once per batch, and one detail is returned for each input, in the
     * same order.
     */
    public List<ChatDslConvertDetailVo> chatDslToQueryDsl(String topicId, List<String> chatDslList, String baseDate) {
        JSONObject dataModel = ChatHelper.getDataModel(topicId);
        // A blank base date means today; otherwise the base date must be an ISO date.
        LocalDate base = StringUtils.isBlank(baseDate) ? LocalDate.now() : LocalDate.parse(baseDate);
        List<ChatDslConvertDetailVo> details = new ArrayList<>();
        for (String chatDsl : chatDslList) {
            try {
                details.add(new ChatDslConvertDetailVo(chatDsl, convert(dataModel, JSONObject.parseObject(chatDsl), base).toJSONString(), true, null));
            } catch (KDBizException e) {
                details.add(new ChatDslConvertDetailVo(chatDsl, null, false, e.getErrorCode().getMessage()));
            }
        }
        return details;
    }

    /**
     * Single-item form for callers that cannot go on without a query: a failed conversion is
     * thrown as a parameter error with the same message.
     */
    public String toQueryDsl(String topicId, String chatDsl, String baseDate) {
        ChatDslConvertDetailVo detail = chatDslToQueryDsl(topicId, Collections.singletonList(chatDsl), baseDate).get(0);
        if (!detail.isSuccess()) {
            throw CBIErrorEnum.PARA_ERROR.exception(detail.getMessage());
        }
        return detail.getQueryDsl();
    }

    public List<Map<String, Object>> queryData(String queryDsl) {
        JSONObject query = JSONObject.parseObject(queryDsl);
        List<String> groups = new ArrayList<>();
        // Each dimension's column is both selected and grouped by. convert always writes the
        // dimensions, metrics and filters arrays, possibly empty, which this method reads.
        for (Object dimension : query.getJSONArray("dimensions")) {
            groups.add(((JSONObject) dimension).getString("field"));
        }
        List<String> columns = new ArrayList<>(groups);
        for (Object item : query.getJSONArray("metrics")) {
            JSONObject metric = (JSONObject) item;
            // Each metric is aggregated with its model function and aliased to its own field, for
            // example SUM(amount) AS amount, so result keys match field names.
            columns.add(metric.getString("aggregation") + "(" + metric.getString("field") + ") AS " + metric.getString("field"));
        }
        List<String> conditions = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (Object filter : query.getJSONArray("filters")) {
            // Filter values are bound as parameters and only column names enter the SQL text;
            // several filters are joined with AND.
            conditions.add(((JSONObject) filter).getString("field") + " = ?");
            params.add(((JSONObject) filter).get("value"));
        }
        JSONObject time = query.getJSONObject("time");
        if (time != null) {
            // The range is inclusive at both ends, which matches the start and end that
            // resolveTime produces.
            conditions.add(time.getString("field") + " BETWEEN ? AND ?");
            params.add(time.getString("start"));
            params.add(time.getString("end"));
        }
        String group = String.join(", ", groups);
        // With no dimensions the result is a single row of totals. ORDER BY repeats the grouping
        // so row order is repeatable, which drill-down indexing depends on.
        return DB.query("SELECT " + String.join(", ", columns) + " FROM " + query.getString("table")
                + (conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions))
                + (groups.isEmpty() ? "" : " GROUP BY " + group + " ORDER BY " + group), params.toArray());
    }

    private JSONObject convert(JSONObject dataModel, JSONObject chatDsl, LocalDate base) {
        // The ordered object stores the query DSL with table, metrics, dimensions, filters and
        // time in that order, and any unknown name throws through find.
        JSONObject queryDsl = new JSONObject(true).fluentPut("table", dataModel.getString("table"))
                .fluentPut("metrics", pick(dataModel, "metrics", chatDsl.getJSONArray("metrics")))
                .fluentPut("dimensions", pick(dataModel, "dimensions", chatDsl.getJSONArray("dimensions")));
        // At least one metric is required, but dimensions may be empty.
        if (queryDsl.getJSONArray("metrics").isEmpty()) {
            throw CBIErrorEnum.PARA_ERROR.exception("未识别到要查询的指标");
        }
        JSONArray filters = new JSONArray();
        for (Object item : chatDsl.getJSONArray("filters") == null ? new JSONArray() : chatDsl.getJSONArray("filters")) {
            // Each filter's dimension must exist in the model, and its value is copied unchanged.
            JSONObject dimension = find(dataModel, "dimensions", ((JSONObject) item).getString("dimension"));
            filters.add(new JSONObject(true).fluentPut("name", dimension.getString("name")).fluentPut("field", dimension.getString("field"))
                    .fluentPut("value", ((JSONObject) item).get("value")));
        }
        JSONObject time = chatDsl.getJSONObject("time");
        // time stays null when the chat DSL has none; queryData then adds no time condition, and
        // attribution analysis rejects the record.
        return queryDsl.fluentPut("filters", filters).fluentPut("time", time == null ? null : resolveTime(dataModel, time, base));
    }

    /**
     * 相对基准日期：day 为一天，month/year 为整月/整年，offset 为偏移量
     */
    private JSONObject resolveTime(JSONObject dataModel, JSONObject time, LocalDate base) {
        String field = null;
        // If several dimensions are flagged as time, the last one wins.
        for (Object dimension : dataModel.getJSONArray("dimensions")) {
            field = ((JSONObject) dimension).getBooleanValue("time") ? ((JSONObject) dimension).getString("field") : field;
        }
        String unit = time.getString("unit");
        // Any unit other than day, month or year is rejected.
        ChronoUnit chronoUnit = "day".equals(unit) ? ChronoUnit.DAYS : "month".equals(unit) ? ChronoUnit.MONTHS : "year".equals(unit) ? ChronoUnit.YEARS : null;
        if (field == null || chronoUnit == null) {
            throw CBIErrorEnum.PARA_ERROR.exception(field == null ? "数据模型没有时间维度" : "不支持的时间单位：" + unit);
        }
        // A missing offset counts as 0. With base on the 15th, offset -1 and unit month, start
        // moves back one month, is snapped to the 1st, and end is one month later minus a day, the
        // last day of that month. With unit day and offset 0, start and end are both the base
        // date.
        LocalDate start = base.plus(time.getIntValue("offset"), chronoUnit);
        // Snapping comes after the shift; LocalDate clamps a month shift from the 31st to the last
        // valid day, and the result is then moved to the 1st.
        start = chronoUnit == ChronoUnit.MONTHS ? start.withDayOfMonth(1) : chronoUnit == ChronoUnit.YEARS ? start.withDayOfYear(1) : start;
        LocalDate end = start.plus(1, chronoUnit).minusDays(1);
        return new JSONObject(true).fluentPut("field", field).fluentPut("start", start.toString()).fluentPut("end", end.toString());
    }

    /**
     * A missing names list gives an empty array. The output follows the chat DSL's order, not the
     * model's, and duplicates are kept.
     */
    private JSONArray pick(JSONObject dataModel, String kind, JSONArray names) {
        JSONArray items = new JSONArray();
        for (Object name : names == null ? new JSONArray() : names) {
            items.add(find(dataModel, kind, (String) name));
        }
        return items;
    }

    /**
     * Exact-name linear search where the first match wins; a name that is not found raises a
     * parameter error naming the missing metric or dimension.
     */
    private JSONObject find(JSONObject dataModel, String kind, String name) {
        for (Object item : dataModel.getJSONArray(kind)) {
            if (((JSONObject) item).getString("name").equals(name)) {
                return (JSONObject) item;
            }
        }
        throw CBIErrorEnum.PARA_ERROR.exception(("metrics".equals(kind) ? "未知的指标：" : "未知的维度：") + name);
    }
}
