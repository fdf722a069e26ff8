package com.renrirex.ruanruo.webservice;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

/**
 * One pooled HttpClient shared by every request thread.
 */
public class HttpWorkClient {

    private static final CloseableHttpClient client;

    static {
        // The app's calls are plain http. Leaving out https keeps the platform's older copies of
        // httpclient's SSL classes from being loaded in its place.
        PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
        manager.setMaxTotal(20);
        manager.setDefaultMaxPerRoute(10);
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(15000)
                .setSocketTimeout(30000)
                .build();
        client = HttpClients.custom()
                .setConnectionManager(manager)
                .setDefaultRequestConfig(config)
                .build();
    }

    /**
     * Returns the body as UTF-8 text. Throws on an IO error, a status other than 200 or an empty
     * body, since callers parse the result without a null check.
     */
    public static String doRequest(HttpPost post) throws Exception {
        CloseableHttpResponse response = client.execute(post);
        try {
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            String body = entity == null ? null : EntityUtils.toString(entity, "UTF-8");
            if (status != 200) {
                throw new IOException("HTTP " + status + " from " + post.getURI());
            }
            if (body == null || body.length() == 0) {
                throw new IOException("empty response from " + post.getURI());
            }
            return body;
        } finally {
            response.close();
        }
    }
}
