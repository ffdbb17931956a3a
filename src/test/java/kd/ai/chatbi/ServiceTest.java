/*
 * Tests the plug-in's non-chat endpoints through the JSON envelope. They cover ChatDSL-to-query
 * translation, clarify, attribution and drill-down on stored results, index search, topics, agent
 * metadata and risk rules, user settings, privacy consent, assistant and global settings, the
 * WeChat JS-SDK signature and the speech token. Several tests depend on order within the method: a
 * result has to be stored by `getQueryClarifyData` before attribution or drill-down can read it.
 * Config overrides go through `with` or `withServer`, so every test leaves config as it found it.
 */
package kd.ai.chatbi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ServiceTest extends ApiTest {

    /**
     * Sales by region for the current month, where offset 0 means the month that contains the base
     * date.
     */
    private static final String MONTH = "{metrics:[\"销售额\"],dimensions:[\"地区\"],time:{unit:\"month\",offset:0}}";

    @Test
    public void chatDslToQueryDslResolvesNamesAndTime() throws Exception {
        // `baseDate` fixes "today", which makes the resolved ranges predictable. Month offset 0
        // gives the first through last day of that month, and day offset -1 gives only the day
        // before.
        JSONArray details = call("cbi/chatDslToQueryDsl", "{topicId:'1',baseDate:'2026-03-15',chatDslList:['" + MONTH + "','{metrics:[\"利润\"]}',"
                + "'{metrics:[\"销售额\"],filters:[{dimension:\"地区\",value:1}],time:{unit:\"day\",offset:-1}}']}")
                .getJSONArray("data");
        // Names are resolved to the columns `famount` (summed), `fregion` and `fdate`, bounded by
        // the whole base month.
        assertTrue(details.getString(0).matches(".*famount.*sum.*fregion.*fdate.*2026-03-01.*2026-03-31.*"));
        // An unknown metric fails only its own entry, with a message; the other entries are still
        // translated.
        assertEquals("未知的指标：利润", details.getJSONObject(1).getString("message"));
        // The filter value keeps its numeric type, and the range starts and ends on the same day.
        assertTrue(details.getString(2).matches(".*fregion.*value.*:1}.*2026-03-14.*2026-03-14.*"));
    }

    @Test
    public void clarifyAttributeAndDrillDown() throws Exception {
        // Nothing is stored under `dt` yet, so attribution is refused with `PARA_ERROR`.
        assertEquals("PARA_ERROR", error("cbi/getAttributionData", "{attributionDataId:'dt',index:0}"));
        // Stores the result under `dt` and returns it sorted by amount, highest first: 150 for
        // East, then 70 for North.
        assertEquals("[{\"fregion\":\"华东\",\"famount\":150.00},{\"fregion\":\"华北\",\"famount\":70.00}]", data("cbi/getQueryClarifyData", "{dataId:'dt',chatDsl:'" + MONTH + "'}"));
        // The current month, 31 days, is compared with an earlier 31-day window that ends on the
        // last day of the month before. Region and product are offered as dimensions.
        assertTrue(data("cbi/getAttributionData", "{attributionDataId:'dt',index:0}").matches(".*额.*03-01.*03-31.*2026-01-29.*2026-02-28.*地区.*产品.*"));
        // Index 1 picks the second row, North, which becomes a region filter. Product and date
        // remain to drill into.
        assertTrue(data("cbi/getDrillData", "{drillDownId:'dt',index:'1'}").matches(".*filters.*地区.*华北.*\\[\"产品\",\"日期\"]}"));
        // A second stored result, `da`, built from the same ChatDSL, offers a single next
        // dimension for attribution and another for drill-down.
        call("cbi/getQueryClarifyData", "{dataId:'da',chatDsl:'" + MONTH + "'}");
        assertTrue(data("cbi/getAttributionData", "{attributionDataId:'da',index:0}").endsWith("\"dimensions\":[\"产品\"]}"));
        assertTrue(data("cbi/getDrillData", "{drillDownId:'da',index:'0'}").endsWith("\"dimensions\":[\"日期\"]}"));
    }

    @Test
    public void search() throws Exception {
        // An exact name match scores 1.0 and is listed first as a metric. The dimension value "华东"
        // comes after it.
        assertTrue(data("cbi/search", "{indexName:'idx',content:'华东的销售额'}").matches("[^}]*\"销售额\",\"type\":\"metric\",\"score\":1.0},[^}]*\"华东\"[^}]*}]}"));
        // Similarity search type 1 gives both sales metrics the same score for the partial word
        // "销售".
        assertTrue(data("cbi/search", "{indexName:'idx',content:'销售',similarityMatch:true,searchType:1}").matches(".*销售额.*0.7071067811865475.*销售量.*0.707[^}]*}]}"));
    }

    @Test
    public void topics() throws Throwable {
        // The keyword filter returns topic 2 before topic 1, and the update time comes back as a
        // number.
        assertTrue(data("cbi/getAllUserfulTopic", "{keyword:'销售'}").matches("\\[\\{\"id\":\"2\",.*},\\{\"id\":\"1\",\"name\":\"销售主题\",\"number\":\"T001\",\"type\":\"topic\",\"updateTime\":\\d+}]"));
        // Home config maps an app id to topic numbers: app "app" sees only topic 1, and any other
        // app gets null data.
        with("cbi_home_config", "{app:['T001']}", () -> {
            assertTrue(data("cbi/getAllUserfulTopic", "{appId:'app'}").matches("\\[\\{\"id\":\"1\",[^\\]]*]"));
            assertEquals(null, data("cbi/getAllUserfulTopic", "{appId:'other'}"));
        });
        assertEquals("{\"name\":\"销售主题\",\"desc\":\"销售数据\",\"questions\":[\"各地区销售额\"]}", data("cbi/queryTopicShow", "{topicId:1}"));
        assertEquals("先看总量", data("cbi/getDataInterpretion", "{topicId:1}"));
    }

    @Test
    public void agents() throws Exception {
        // Agent 2 groups sales by product, highest first: 240 for A, then 50 for B.
        assertEquals("[{\"fproduct\":\"A\",\"famount\":240.00},{\"fproduct\":\"B\",\"famount\":50.00}]", data("cbi/chatdsl/queryData", "{agentId:'2',chatDsl:'{metrics:[\"销售额\"],dimensions:[\"产品\"]}'}"));
        // An unknown dimension is reported through the envelope's top-level message, not its data.
        assertEquals("未知的维度：城", call("cbi/chatdsl/queryData", "{agentId:'2',chatDsl:'{metrics:[\"销售额\"],dimensions:[\"城\"]}'}").getString("message"));
        assertTrue(data("cbi/chatdsl/queryDataModel", "{agentId:'2'}").contains("t_sales"));
        assertEquals("{\"icon\":\"a.png\"}", data("cbi/getAgentExtendInfo", "{agentId:'2'}"));
        // Metric and dimension names are matched on a fragment of the name.
        assertTrue(data("cbi/getAgentDataModelInfo", "{agentId:'2',metricName:'销售',dimensionName:'地'}").matches("\\{\"metrics\":\\[\\{[^}]*销售额[^}]*}],\"dimensions\":\\[\\{[^}]*地区\"}]}"));
        // With `onlyMetric`, the answer holds a metrics list and no dimensions.
        assertTrue(data("cbi/getAgentDataModelInfo", "{agentId:'2',onlyMetric:true}").matches("\\{\"metrics\":[^}]*}]}"));
        assertEquals("{\"persona\":\"分析师\",\"helpDocument\":\"文档\"}", data("cbi/getAgentBaseHelpDocument", "{agentId:'2'}"));
        // The checked value, 290, is the sum of the two product amounts (240 + 50). The ">" rule
        // warns on it and the "<=" rule does not.
        assertTrue(data("cbi/getAgentRiskWariningInfo", "{agentId:'2'}").matches(".*\">\",\"value\":290.00,\"warning\":true.*\"<=\",\"value\":290.00,\"warning\":false.*"));
        assertTrue(data("cbi/chatdsl/getAgentAnalysisInfo", "{agentId:'2',metricName:'销售额'}").matches("\\[\\{[^}]*产品.*日期[^}]*}]"));
        // A question that needs no rewriting comes back unchanged.
        assertEquals("卖得怎样", data("cbi/getRewrittenQuestion", "{agentId:'2',question:'卖得怎样'}"));
    }


    @Test
    public void userInfoMergesTheUsersOwnSettings() throws Exception {
        // User id 0 is refused with `USER_AUTH_ERROR`.
        assertTrue(send("cbi/getAppGlobalConfig", "0", null).contains("USER_AUTH_ERROR"));
        // A setting without a value is refused with `PARA_ERROR`.
        assertEquals("PARA_ERROR", error("cbi/userDefined", "{params:{type:'theme'}}"));
        call("cbi/userDefined", "{params:{type:'phone',value:'110'}}");
        // Compared as parsed JSON, so key order does not matter. The picture URL is built on the
        // address the request came in on, including the test port.
        assertEquals(JSON.parse("{phone:'110',userId:1,picture:'http://127.0.0.1:" + port + "/attachment/user/1.png'}"), JSON.parse(data("cbi/getUserInfo", null)));
    }

    @Test
    public void privacyAssistantAndGlobalSettings() throws Throwable {
        assertTrue(data("cbi/getPrivacyPolicy", null).contains("\"code\":\"chatbi_privacy_agreement\",\"name\":\"隐私协议\""));
        // Signing only unknown codes fails with `SERVICE_ERROR`.
        assertEquals("SERVICE_ERROR", error("cbi/signPrivacyPolicy", "{codes:'x'}"));
        // In a mixed list, only the known code is signed, so `x` still reads false afterwards.
        call("cbi/signPrivacyPolicy", "{codes:'x,chatbi_privacy_agreement'}");
        assertEquals(JSON.parse("{chatbi_privacy_agreement:true,x:false}"), JSON.parse(data("cbi/checkPrivacyPolicyState", "{codes:'chatbi_privacy_agreement,x'}")));
        with("cbi_assistant_name", "小数", () -> assertEquals("{\"name\":\"小数\"}", data("cbi/getAssistantInfo", null)));
        // Keys with the `AppGlobal_` prefix are returned alongside the chat SSE service URL.
        with("AppGlobal_A", "a", () -> assertTrue(data("cbi/getAppGlobalConfig", null).matches(".*\"AppGlobal_A\":\"a\".*svc=kd.ai.chatbi.openapi.sse.ChatSSEService.*")));
    }

    @Test
    public void wechatSignatureAndSpeechToken() throws Throwable {
        // One reply carries both an access token and a ticket, so the token request and the ticket
        // request are each satisfied by the same server.
        withServer("cbi_wechat_api", () -> "{access_token:'AT',ticket:'TK'}", () -> {
            JSONObject config = call("cbi/getWechatJssdkConfig", "{url:'http://a/b'}").getJSONObject("data");
            // Recomputes the expected signature: SHA-1 over the ticket, nonce, timestamp and URL,
            // joined in exactly this key order.
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(("jsapi_ticket=TK&noncestr=" + config.get("nonceStr") + "&timestamp="
                    + config.get("timestamp") + "&url=http://a/b").getBytes(StandardCharsets.UTF_8));
            // `BigInteger` drops leading zero bytes, so `%040x` pads the digest back to its full
            // 40 hex digits.
            assertEquals(String.format("%040x", new BigInteger(1, sha1)), config.get("signature"));
        });
        // An empty WeChat app id makes the signature request fail with `SYSTEM_ERROR`.
        with("cbi_wechat_appid", "", () -> assertEquals("SYSTEM_ERROR", error("cbi/getWechatJssdkConfig", "{url:'u'}")));
        // The token is URL-safe Base64 of JSON claims. Its app id is the default that
        // `HostExample.start` writes when no such row exists.
        assertTrue(new String(Base64.getUrlDecoder().decode(data("getVolcengineJwtToken", null)), StandardCharsets.UTF_8).contains("\"appid\":\"demo-appid\""));
        // An empty speech token in config makes the request fail with `SERVICE_ERROR`.
        with("cbi_volc_token", "", () -> assertEquals("SERVICE_ERROR", error("getVolcengineJwtToken", null)));
    }
}
