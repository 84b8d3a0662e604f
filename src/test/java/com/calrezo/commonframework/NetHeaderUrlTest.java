/*
 * Exercises the app's request headers, host selection and web URL helpers under Robolectric. Each
 * send builds an OkHttp client, ending its chain in a capturing interceptor that records the
 * outgoing request and answers 200 itself, so assertions read the headers the interceptors under
 * test produced. Host and URL checks switch the static HeaderInterceptor.env, which is reset to 0
 * after every test. Token state lives in LocalInfoControlCenter and the "token" preference.
 */
package com.calrezo.commonframework;

import static org.junit.Assert.*;
import com.calrezo.commonframework.common.base.user.LocalInfoControlCenter;
import com.calrezo.commonframework.common.base.util.WebViewUtils;
import com.calrezo.commonframework.common.http.UrlBuilder;
import com.calrezo.commonframework.common.updateManager.cloudUpdate.WebCloudRetrofitSingleton;
import com.calrezo.commonframework.net.HeaderInterceptor;
import com.cyvirel.baseframework.common.ApiConstants;
import com.cyvirel.baseframework.common.utils.SharePreferenceUtils;
import com.cyvirel.baseframework.network.api.constant.Constant;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import okhttp3.*;

/** HeaderInterceptor on WebCloudRetrofitSingleton's client, UrlBuilder and WebViewUtils. */
@RunWith(RobolectricTestRunner.class)
public class NetHeaderUrlTest {
    /**
     * Overwritten by every send call: the request as the last interceptor saw it.
     */
    private Request sent;

    @After
    public void resetEnv() {
        // env is static and shared by every test in the run, so a value left here would change
        // host choice and the env header in the next test.
        HeaderInterceptor.env = 0;
    }

    /** The request as it leaves WebCloudRetrofitSingleton's interceptors, or one HeaderInterceptor. */
    private Request send(Request request, String contentType) throws Exception {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // A null content type selects the singleton's own interceptor setup on this builder; any
        // other value tests one HeaderInterceptor for that type alone.
        if (contentType == null) {
            WebCloudRetrofitSingleton.getInstance().setInterceptor(null, null, builder);
        } else {
            builder.addInterceptor(new HeaderInterceptor(contentType));
        }
        // Added after the interceptors under test, so it sees their output; it never calls
        // chain.proceed and returns a canned 200 with an empty body, so no network is touched.
        builder.addInterceptor(chain -> {
            sent = chain.request();
            return new Response.Builder().request(sent).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(ResponseBody.create(null, "")).build();
        });
        // execute runs the chain synchronously on this thread, so sent is set by the time it
        // returns.
        builder.build().newCall(request).execute();
        return sent;
    }

    /**
     * The X-Old header marks whether the caller's own headers survive the interceptor.
     */
    private static Request.Builder old() {
        return new Request.Builder().url("http://api.test/x").header("X-Old", "1");
    }

    /**
     * A form POST, the kind of request the header interceptor is expected to rewrite.
     */
    private static Request form() {
        return old().post(new FormBody.Builder().add("a", "1").build()).build();
    }

    @Test
    public void formPostGetsAppHeadersAndGetPassesUnchanged() throws Exception {
        LocalInfoControlCenter.INSTANCES.setToken("mem");
        HeaderInterceptor.env = 3;
        Request r = send(form(), null);
        assertEquals("ANDROID", r.header("platform"));
        assertEquals("1.0", r.header("version"));
        assertEquals("mem", r.header("Token"));
        assertEquals("3", r.header("env"));
        // The form POST's headers are rebuilt rather than added to: the caller's X-Old is gone and
        // no Accept header is set.
        assertNull(r.header("Accept"));
        assertNull(r.header("X-Old"));

        // A GET to the same URL is left as it was: X-Old stays and no app headers are added.
        r = send(old().build(), null);
        assertEquals("1", r.header("X-Old"));
        assertNull(r.header("platform"));
    }

    @Test
    public void tokenFallsBackToThePreferenceAndIsCached() throws Exception {
        // With no token in memory the interceptor reads the "token" preference, and the check
        // after the call shows it is then kept in memory.
        LocalInfoControlCenter.INSTANCES.setToken(null);
        SharePreferenceUtils.setValue(RuntimeEnvironment.getApplication(), "token", "stored");
        assertEquals("stored", send(form(), null).header("Token"));
        assertEquals("stored", LocalInfoControlCenter.INSTANCES.getToken());
    }

    @Test
    public void jsonHeadersOnlyForExactlyApplicationJson() throws Exception {
        // For exactly "application/json" an Accept header is added and Content-Type gains a UTF-8
        // charset.
        Request r = send(form(), "application/json");
        assertEquals("application/json", r.header("Accept"));
        assertEquals("application/json; charset=UTF-8", r.header("Content-Type"));
        // A type that differs from that string even by a parameter gets no Accept header.
        assertNull(send(form(), "application/json; charset=UTF-8").header("Accept"));
    }

    @Test
    public void urlBuilderHostsFollowTheEnvAndUpdates() {
        // Index i holds the expected HTTP host for env i, so the loop covers env 0 to 5.
        String[] http = {"http://test.wx.api.it.vendor-a.example", "http://dmy.wx.api.it.vendor-a.example",
                "http://api.shop-b.example", "http://api4pre.shop-b.example", "http://sapi4beta.shop-b.example",
                "http://172.30.7.252:8025"};
        for (int env = 0; env < http.length; env++) {
            HeaderInterceptor.env = env;
            assertEquals(http[env], new UrlBuilder().getTargetHost(ApiConstants.HOST_HTTP_KEY));
        }
        // Env 2 selects the third host in the table above.
        HeaderInterceptor.env = 2;
        UrlBuilder builder = new UrlBuilder();
        assertEquals("http://api.shop-b.example/a", builder.getUrl("/a", Constant.REQUEST_TYPE.HTTP));
        // The HTTPS request type changes only the scheme of the same host.
        assertEquals("https://api.shop-b.example/a", builder.getUrl("/a", Constant.REQUEST_TYPE.HTTPS));
        assertEquals("https://h5.shop-b.example", UrlBuilder.getWapUrl());
        UrlBuilder.update(ApiConstants.HOST_WAP_KEY, "http://wap.test");
        // An empty value does not replace the WAP host set just before.
        UrlBuilder.update(ApiConstants.HOST_WAP_KEY, "");
        assertEquals("http://wap.test", UrlBuilder.getWapUrl());
        // The builder was made before this update yet returns the new host, so the host is read
        // when getUrl runs; the WAP host is unaffected.
        UrlBuilder.update(ApiConstants.HOST_HTTP_KEY, "http://api.test"); // as the config does
        assertEquals("http://api.test/a", builder.getUrl("/a", Constant.REQUEST_TYPE.HTTP));
        assertEquals("http://wap.test", UrlBuilder.getWapUrl());
        // A relative path is prefixed with the WAP host, while an absolute URL passes through
        // unchanged.
        assertEquals("http://wap.test/p", WebViewUtils.INSTANCES.webUrl("/p"));
        assertEquals("https://x.test/p", WebViewUtils.INSTANCES.webUrl("https://x.test/p"));
    }

    @Test
    public void tokenAndEnvAreAddedOnce() {
        WebViewUtils utils = WebViewUtils.INSTANCES;
        LocalInfoControlCenter.INSTANCES.setToken("T");
        HeaderInterceptor.env = 1;
        // The token is appended with "?" when the URL has no query and with "&" otherwise, and a
        // URL that already has a token is returned unchanged.
        assertEquals("http://h.test/p?token=T", utils.addTokenUrl("http://h.test/p"));
        assertEquals("http://h.test/p?a=1&token=T", utils.addTokenUrl("http://h.test/p?a=1"));
        assertEquals("http://h.test/p?token=X", utils.addTokenUrl("http://h.test/p?token=X"));
        // Env 1 is written as "dev"; for a hash route the parameter is appended after the
        // fragment.
        assertEquals("http://h.test/#/home?env=dev", utils.addEnvUrl("http://h.test/#/home"));
        assertEquals("http://h.test/p?a=1&env=dev", utils.addEnvUrl("http://h.test/p?a=1"));
        assertEquals("http://h.test/p?env=pre", utils.addEnvUrl("http://h.test/p?env=pre"));
        // A non-HTTP scheme, null and text that is not a URL all give an empty string.
        assertEquals("", utils.addTokenUrl("mailto:a@b.test"));
        assertEquals("", utils.addEnvUrl(null));
        assertEquals("", utils.addEnvUrl("no url"));
    }
}
