// Stand-in for the RxHttp request builder, which no registry serves: builds a GET or form POST,
// runs it with OkHttp on Schedulers.io() and hands the body to the app's ResponseParser.
package rxhttp.wrapper.param;

import com.torlalix.aitixing.utils.ResponseParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import rxhttp.RxHttpPlugins;

/**
 * One request. GET sends the params in the query string; postForm sends them as a form body,
 * or as a multipart/form-data body once a file is added. Urls not starting with "http" get
 * RxHttpPlugins' default domain in front. Each as... method returns a cold Observable that runs
 * the call on Schedulers.io() and emits on that thread; a non-2xx status is an IOException, and
 * the parser's exceptions reach onError unchanged.
 */
public class RxHttp {
    private static final MediaType OCTET_STREAM = MediaType.get("application/octet-stream");

    private final boolean post;
    private final String url;
    private final List<String[]> params = new ArrayList<>();
    private final List<Object[]> files = new ArrayList<>();

    private RxHttp(boolean post, String url) {
        this.post = post;
        this.url = url;
    }

    public static RxHttp get(String url) {
        return new RxHttp(false, url);
    }

    public static RxHttp postForm(String url) {
        return new RxHttp(true, url);
    }

    /** Adds a param as value.toString(); a null value is skipped. */
    public RxHttp add(String key, Object value) {
        if (key != null && value != null) params.add(new String[]{key, value.toString()});
        return this;
    }

    /** Adds every entry; entries with a null value are skipped. */
    public RxHttp addAll(Map<String, String> map) {
        if (map != null) {
            for (Map.Entry<String, String> e : map.entrySet()) add(e.getKey(), e.getValue());
        }
        return this;
    }

    /** Adds a file part (named after the file, application/octet-stream); POST only. */
    public RxHttp addFile(String key, File file) {
        if (key != null && file != null) files.add(new Object[]{key, file});
        return this;
    }

    public Observable<String> asString() {
        return Observable.fromCallable(this::execute).subscribeOn(Schedulers.io());
    }

    public <T> Observable<T> asResponse(Class<T> type) {
        return Observable.fromCallable(() -> ResponseParser.parse(execute(), type))
                .subscribeOn(Schedulers.io());
    }

    public <T> Observable<List<T>> asResponseList(Class<T> type) {
        return Observable.fromCallable(() -> ResponseParser.parseList(execute(), type))
                .subscribeOn(Schedulers.io());
    }

    private String execute() throws IOException {
        try (Response response = RxHttpPlugins.getOkHttpClient().newCall(buildRequest()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + response.message());
            }
            ResponseBody body = response.body();
            return body == null ? "" : body.string();
        }
    }

    private Request buildRequest() {
        HttpUrl httpUrl = HttpUrl.get(fullUrl());
        if (!post) {
            HttpUrl.Builder b = httpUrl.newBuilder();
            for (String[] p : params) b.addQueryParameter(p[0], p[1]);
            return new Request.Builder().url(b.build()).get().build();
        }
        RequestBody body;
        if (files.isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            for (String[] p : params) form.add(p[0], p[1]);
            body = form.build();
        } else {
            MultipartBody.Builder multi = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (String[] p : params) multi.addFormDataPart(p[0], p[1]);
            for (Object[] f : files) {
                File file = (File) f[1];
                multi.addFormDataPart((String) f[0], file.getName(), RequestBody.create(file, OCTET_STREAM));
            }
            body = multi.build();
        }
        return new Request.Builder().url(httpUrl).post(body).build();
    }

    private String fullUrl() {
        String domain = RxHttpPlugins.getDefaultDomain();
        if (url.startsWith("http") || domain == null) return url;
        if (domain.endsWith("/") && url.startsWith("/")) return domain + url.substring(1);
        if (!domain.endsWith("/") && !url.startsWith("/")) return domain + "/" + url;
        return domain + url;
    }
}
