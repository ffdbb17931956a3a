package kd.bos.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.ai.httpsse.core.HttpSSEService;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.common.spi.ICustomApiServlet;
import kd.bos.openapi.common.util.IOUtil;
import kd.bos.util.StringUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/** Stand-in of the host platform: a Jetty serving the plug-in under /kapi/v2/ and outside servers' stand-ins under /stand-in/. */
public class HostExample extends HttpServlet {

    private final Map<String, Method> routes = new HashMap<>();

    public static void main(String[] args) throws Exception {
        start(Integer.getInteger("port", 8080)).join();
    }

    public static Server start(int port) throws Exception {
        Server server = new Server(port);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(HostExample.class, "/kapi/v2/*");
        context.addServlet(StandIns.class, "/stand-in/*");
        server.setHandler(context);
        server.start();
        String standIn = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/stand-in";
        String[] settings = {"cbi_llm_url", standIn + "/llm/v1/chat/completions", "cbi_wechat_api", standIn + "/wechat",
                "cbi_volc_sts_url", standIn + "/volc/api/v1/sts/token", "cbi_wechat_appid", "demo-appid",
                "cbi_wechat_secret", "demo-secret", "cbi_volc_appid", "demo-appid", "cbi_volc_token", "demo-token"};
        for (int i = 0; i < settings.length; i += 2) {
            if (i < 6 || DB.query("SELECT fkey FROM t_cbi_config WHERE fkey = ?", settings[i]).isEmpty()) {
                DB.update("MERGE INTO t_cbi_config KEY (fkey) VALUES (?, ?)", settings[i], settings[i + 1]);
            }
        }
        return server;
    }

    @Override
    public void init() throws ServletException {
        try {
            for (File file : new File(getClass().getResource("/kd/ai/chatbi/openapi").toURI()).listFiles((dir, name) -> name.endsWith(".class"))) {
                Class<?> clazz = Class.forName("kd.ai.chatbi.openapi." + file.getName().replace(".class", ""));
                ApiMapping base = clazz.getAnnotation(ApiMapping.class);
                for (Method method : clazz.getMethods()) {
                    ApiGetMapping get = method.getAnnotation(ApiGetMapping.class);
                    ApiPostMapping post = method.getAnnotation(ApiPostMapping.class);
                    if (get != null || post != null) {
                        String path = "/" + (base == null ? "" : base.value()) + "/" + (get != null ? get.value() : post.value());
                        routes.put(path.replaceAll("/+", "/"), method);
                    }
                }
            }
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String userId = request.getHeader("X-User-Id");
        RequestContext.set(new RequestContext(userId == null ? 0L : Long.parseLong(userId), request.getHeader("X-User-Name"),
                request.getHeader("X-Tenant-Id"), request.getHeader("X-Org-Id"), request.getScheme() + "://" + request.getHeader("Host") + "/"));
        String path = request.getPathInfo();
        String svc = String.valueOf(request.getQueryString()).replace("svc=", "");
        try {
            if ("/servlet/service".equals(path)) {
                Class.forName(svc).asSubclass(ICustomApiServlet.class).newInstance().doAction(request, response);
                return;
            }
            String body = new String(IOUtil.getByteArray(request.getInputStream()), StandardCharsets.UTF_8);
            if ("/sse/service".equals(path)) {
                Iterator<String> iterator = Class.forName(svc).asSubclass(HttpSSEService.class).newInstance().call(body);
                response.setContentType("text/event-stream;charset=UTF-8");
                while (iterator.hasNext()) {
                    response.getWriter().write("data:" + iterator.next() + "\n\n");
                    response.getWriter().flush();
                }
            } else if (routes.containsKey(path)) {
                response.setContentType("application/json;charset=UTF-8");
                response.getWriter().write(JSON.toJSONString(invoke(routes.get(path), body.isEmpty() ? new JSONObject() : JSON.parseObject(body), request)));
            } else {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        } catch (ReflectiveOperationException e) {
            throw new ServletException(e);
        }
    }

    private Object invoke(Method method, JSONObject body, HttpServletRequest request) throws ReflectiveOperationException {
        Parameter[] parameters = method.getParameters();
        Object[] args = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            String name = parameters[i].getName();
            Object value = parameters[i].isAnnotationPresent(ApiRequestBody.class) ? body : body.containsKey(name) ? body.get(name) : request.getParameter(name);
            args[i] = JSON.parseObject(JSON.toJSONString(value), parameters[i].getParameterizedType());
        }
        try {
            return method.invoke(method.getDeclaringClass().newInstance(), args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof KDBizException) {
                KDBizException cause = (KDBizException) e.getCause();
                return CustomApiResult.fail(cause.getErrorCode().getCode(), cause.getErrorCode().getMessage());
            }
            throw e;
        }
    }

    /** Stand-ins of the outside servers: an LLM following a plain rule, the WeChat API and a speech token service. */
    public static class StandIns extends HttpServlet {

        private static final Set<String> ACCESS_TOKENS = ConcurrentHashMap.newKeySet();

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String path = request.getPathInfo();
            JSONObject answer = new JSONObject();
            if (path.endsWith("/v1/chat/completions")) {
                String content = complete(JSON.parseObject(new String(IOUtil.getByteArray(request.getInputStream()), StandardCharsets.UTF_8)).getJSONArray("messages"));
                answer.put("choices", new JSONArray().fluentAdd(new JSONObject().fluentPut("message",
                        new JSONObject().fluentPut("role", "assistant").fluentPut("content", content))));
            } else if (path.endsWith("/cgi-bin/token") && !StringUtils.isBlank(request.getParameter("appid")) && !StringUtils.isBlank(request.getParameter("secret"))) {
                String token = UUID.randomUUID().toString();
                ACCESS_TOKENS.add(token);
                answer.fluentPut("access_token", token).put("expires_in", 7200);
            } else if (path.endsWith("/cgi-bin/ticket/getticket") && ACCESS_TOKENS.contains(request.getParameter("access_token"))) {
                answer.fluentPut("errcode", 0).fluentPut("ticket", UUID.randomUUID().toString()).put("expires_in", 7200);
            } else if (path.endsWith("/cgi-bin/token") || path.endsWith("/cgi-bin/ticket/getticket")) {
                answer.fluentPut("errcode", 40001).put("errmsg", "invalid credential");
            } else if (path.endsWith("/api/v1/sts/token") && !StringUtils.isBlank(String.valueOf(request.getHeader("Authorization")).replace("Bearer;", ""))) {
                JSONObject claims = JSON.parseObject(new String(IOUtil.getByteArray(request.getInputStream()), StandardCharsets.UTF_8));
                claims.put("exp", System.currentTimeMillis() / 1000 + claims.getLongValue("duration"));
                answer.put("jwt_token", Base64.getUrlEncoder().encodeToString(claims.toJSONString().getBytes(StandardCharsets.UTF_8)));
            } else {
                response.sendError(path.endsWith("/api/v1/sts/token") ? HttpServletResponse.SC_UNAUTHORIZED : HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().write(answer.toJSONString());
        }

        /** [system, user]: with "ChatDSL" in the system message, the model's names found in the question; else the question. */
        private String complete(JSONArray messages) {
            String system = String.valueOf(messages.getJSONObject(0).getString("content"));
            String question = messages.getJSONObject(messages.size() - 1).getString("content");
            if (!system.contains("ChatDSL")) {
                return question;
            }
            JSONObject model = JSON.parseObject(system.substring(system.indexOf('{'), system.lastIndexOf('}') + 1));
            JSONObject chatDsl = new JSONObject();
            for (String kind : new String[]{"metrics", "dimensions"}) {
                JSONArray names = new JSONArray();
                for (Object item : model.getJSONArray(kind)) {
                    String name = ((JSONObject) item).getString("name");
                    if (question.contains(name)) {
                        names.add(name);
                    }
                }
                chatDsl.put(kind, names);
            }
            return chatDsl.toJSONString();
        }
    }
}
