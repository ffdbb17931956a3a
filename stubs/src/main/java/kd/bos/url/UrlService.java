package kd.bos.url;

import kd.bos.context.RequestContext;

/** Stand-in of the host's URL service. */
public class UrlService {

    public static String getImageFullUrl(String path) {
        return RequestContext.get().getClientFullContextPath() + "attachment/" + path;
    }
}
