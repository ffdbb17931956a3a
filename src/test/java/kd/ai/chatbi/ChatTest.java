/*
 * End-to-end tests of chat. They cover session creation, the SSE chat service and its servlet
 * variant, and pushing to and stopping a stream while the model is still answering. They also
 * cover feedback, the sensitive-word check and the workflow engine's SSE stream with its recorded
 * node tree. Stream results are matched against the raw text the host writes: one `data:<payload>`
 * frame per item, each followed by a blank line. Auth checks work by sending the same request as
 * another user id.
 */
package kd.ai.chatbi;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.ai.chatbi.service.chat.AiChatServiceFactory;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ChatTest extends ApiTest {

    /**
     * The `svc` query parameter names the service class the host instantiates for the `sse` and
     * `servlet` routes.
     */
    private static final String CHAT = "sse/service?svc=kd.ai.chatbi.openapi.sse.ChatSSEService";
    private static final String SERVLET = "servlet/service?svc=kd.ai.chatbi.openapi.ChatServlet";
    private static final String FLOW = "sse/service?svc=kd.ai.chatbi.openapi.sse.FlowEngineSSEService";

    @Test
    public void newSessionIsBehindTheLicence() throws Exception {
        // Over HTTP the call is refused with `LICENSE_ERROR`. The same creation is then done
        // in-process to check what it stores.
        assertEquals("LICENSE_ERROR", error("cbi/newSession", "{topicId:'1'}"));
        // The in-process call runs on the test thread, where no request has filled the context, so
        // user 2 is set by hand.
        RequestContext.set(new RequestContext(2L, null, null, null, ""));
        AiChatMessageVO vo = new AiChatMessageVO();
        vo.setTopicId("2");
        String id = AiChatServiceFactory.getAiChatService(vo).newSession(vo);
        assertEquals("[{fuserid=2, ftype=agent}]", DB.query("SELECT fuserid, ftype FROM t_cbi_session WHERE fid = ?", id).toString());
    }

    @Test
    public void sseAndServletChat() throws Throwable {
        String stream = send(CHAT, "1", "{sessionId:'s1',requestId:'c1',content:'各地区销售额'}");
        // Expects exactly two frames: a `data`-typed answer mentioning the metric and the
        // dimension, then a frame carrying `finish`.
        assertTrue(stream.matches("data:.*销售额.*地区.*\"type\":\"data\"}\n\ndata:.*finish.*\n\n"));
        // The id is the 36 characters after the first `"dataId":"`, which is the length of a
        // hyphenated UUID. The stored result for East must show an amount of 180.
        assertTrue(data("cbi/getQueryData", "{dataId:'" + stream.split("\"dataId\":\"")[1].substring(0, 36) + "'}").contains("华东\",\"famount\":180"));
        // A greeting with no metric in it yields a `clarify` frame instead of data.
        assertTrue(send(CHAT, "1", "{sessionId:'s1',requestId:'c2',content:'你好'}").contains("\"type\":\"clarify\""));
        // Session s1 belongs to user 1. User 2 gets the error inside the stream, with HTTP 200, so
        // the body is searched for it.
        assertTrue(send(CHAT, "2", "{sessionId:'s1',requestId:'c3'}").contains("USER_AUTH_ERROR"));
        assertTrue(send(SERVLET, "1", "{sessionId:'s2',requestId:'c5',content:'各产品销售额'}").matches("data:.*产品.*\"type\":\"data\"}\n\ndata:.*finish.*\n\n"));
        // Leaving out the session and content is reported as `PARA_ERROR` in the servlet's output.
        assertTrue(send(SERVLET, "1", "{requestId:'c6'}").contains("PARA_ERROR"));
        // With a thread limit of 0, the servlet rejects even an empty request with status 429.
        with("cbi_sse_thread_limit", "0", () -> assertEquals("HTTP 429", send(SERVLET, "1", "{}")));
    }

    @Test
    public void pushAndStopWhileTheLlmThinks() throws Throwable {
        // `asked` opens once the model server has been reached. `answer` holds back the model's
        // reply until the test releases it.
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        withServer("cbi_llm_url", () -> {
            asked.countDown();
            answer.await();
            return "{choices:[{message:{content:'{metrics:[\"销售额\"]}'}}]}";
        }, () -> {
            // `send` blocks until the stream ends, so the chat runs on another thread while this
            // one pushes and stops.
            Future<String> chat = Executors.newSingleThreadExecutor().submit(() -> send(CHAT, "1", "{sessionId:'s1',requestId:'c8'}"));
            // Waiting here makes sure the pushes and the stop arrive while request c8 is still
            // waiting on the model.
            asked.await();
            // The first push is made with `cbi_local_domain` pointing at this host, the second
            // without it. Both must show up in the stream, in that order, as text frames.
            with("cbi_local_domain", "http://127.0.0.1:" + port, () -> call("cbi/ssePush", "{requestId:'c8',content:'直接'}"));
            call("cbi/ssePush", "{requestId:'c8',content:'队列'}");
            // A push without content is rejected with `PARA_ERROR`.
            assertEquals("PARA_ERROR", error("cbi/ssePush", "{requestId:'c8'}"));
            // Only the owner of the request may stop it.
            assertTrue(send("cbi/stop", "2", "{requestId:'c8'}").contains("USER_AUTH_ERROR"));
            call("cbi/stop", "{requestId:'c8'}");
            // Gives the stop time to take effect before the model answers. The final match then
            // proves the model's metric reply never reaches the stream: only the two pushed texts
            // and `finish` are sent.
            Thread.sleep(300);
            answer.countDown();
            assertTrue(chat.get().matches("data:\\{\"content\":\"直接\".*text.*\n\ndata:\\{\"content\":\"队列\".*text.*\n\ndata:.*finish.*\n\n"));
        });
    }

    @Test
    public void feedbacksAndLegality() throws Throwable {
        assertTrue(data("cbi/getImFeedbackType", null).contains("\"code\":\"useful\""));
        // A valid feedback type is stored for request c1 and user 1, and exactly one row must
        // result.
        call("cbi/feedbacks", "{params:{requestId:'c1',type:'useful'}}");
        assertEquals(1, DB.query("SELECT * FROM t_cbi_feedback WHERE frequestid = 'c1' AND fuserid = 1").size());
        // An unknown feedback type is refused with `PARA_ERROR`.
        assertEquals("PARA_ERROR", error("cbi/feedbacks", "{params:{requestId:'c1',type:'bad'}}"));
        // Words are given as a comma-and-space list. "说密码" contains "密码", so it is not legal,
        // while "销售" contains neither word. Both `data` strings are joined so one assert checks
        // both answers.
        with("cbi_sensitive_words", "机密, 密码", () -> assertEquals("{\"isLegal\":false}{\"isLegal\":true}",
                data("cbi/checkIsLegal", "{content:'说密码'}") + data("cbi/checkIsLegal", "{content:'销售'}")));
    }

    @Test
    public void workflowRunsNodesInOrderAndRecordsThem() throws Exception {
        String text = "data:{\"content\":\"q\",\"requestId\":\"w1\",\"type\":\"text\"}\n\n";
        // Agent 2's workflow streams input q twice as text frames, then echoes the original
        // request as the last frame.
        assertEquals(text + text + "data:{agentId:'2',requestId:'w1',input:'q'}\n\n", send(FLOW, "1", "{agentId:'2',requestId:'w1',input:'q'}"));
        String nodes = data("cbi/getWorkFlowNodeInfo?requestId=w1", null);
        // Node n1 is an LLM step whose output equals its input and which ends with `success` and
        // numeric start and end times. Node n2 follows it at the top level.
        assertTrue(nodes.matches("\\[\\{[^}]*n1\",\"type\":\"llm\",\"input\":\"q\",\"output\":\"q\",\"status\":\"success\",\"starttime\":\\d+,\"endtime\":\\d+},\\{[^}]*n2[^}]*}]"));
        // The greedy regex keeps the last 36-character `"id"` that sits directly before
        // `"nodeid":"n2"`, which is n2's own record id. Its tool sub-nodes must be n3 and then n4.
        assertTrue(data("cbi/getToolWorkFlowNodeInfo?parentNodelId=" + nodes.replaceAll(".*\"id\":\"(.{36})\",\"nodeid\":\"n2.*", "$1"), null).matches("\\[\\{[^}]*\"n3\"[^}]*},\\{[^}]*\"n4\"[^}]*}]"));
        // An unknown agent yields a single error frame whose content is the original request and
        // whose message names the missing id.
        assertEquals("data:{\"content\":\"{agentId:'9'}\",\"errorCode\":\"PARA_ERROR\",\"errorMsg\":\"主题或智能体不存在：9\",\"type\":\"error\"}\n\n", send(FLOW, "1", "{agentId:'9'}"));
    }
}
