/*
 * Client for the app's HTTP endpoints. Most public methods pack their arguments into a JSONObject
 * and pass it, with a constant of the Url enum, to doTokenedApi. doTokenedApi posts on a shared
 * thread pool with token, nonce and signature headers, switching to multipart when picture paths
 * are given. Outcomes reach the caller's HttpResponseHandler as a Message whose what is the Url
 * ordinal, arg1 is 200 with the response text or 500 with the thrown exception, and obj holds that
 * text or exception. The server root is static state chosen by switchEnv from a stored preference.
 * getPK, the SMS-code calls and logIn post without token headers, and the letter calls can go
 * through PushService instead.
 */
package com.renrirex.ruanruo.webservice;

import android.content.SharedPreferences;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.Letter;
import com.renrirex.ruanruo.info.LinkInfo;
import com.renrirex.ruanruo.info.LocationInfo;
import com.renrirex.ruanruo.info.PoiInfo;
import com.renrirex.ruanruo.info.PushMessage;
import com.renrirex.ruanruo.service.PushService;
import com.renrirex.ruanruo.utils.Base64;
import com.renrirex.ruanruo.utils.Encryptor;
import com.renrirex.ruanruo.utils.LoadingHandler;
import com.renrirex.ruanruo.utils.PicUtils;
import com.renrirex.ruanruo.utils.RSAUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class RenrirexApi {

    /**
     * Log tag used by upEvent, createDomain and modifyUser; the other log calls here use the
     * literal tag "renrirex".
     */
    public final static String TAG = "renrirex-api";

    /**
     * Cached pool: each queued request runs on an idle pool thread or a newly created one, with no
     * upper bound. Concurrent calls are therefore not serialized, and replies can reach a handler
     * in a different order from the calls.
     */
    private static ExecutorService threadPool = Executors
            .newCachedThreadPool();

    /**
     * Read at each sendLetter and sendGroupLetter call. When true, letters are published through
     * PushService; when false, they are posted to Url.sendLetter. It is public and mutable, so a
     * change takes effect on the next send.
     */
    public static boolean USE_MQTT_PUSH_SERVER = true;

    /**
     * Current server root. Every Url string is built from it when a request is created, and
     * switchEnv overwrites it together with URL_PICTURE. Its initial value equals the production
     * branch of switchEnv.
     */
    public static String URL_BASE = "http://m.app.example/renrirex";
    /**
     * Computed once from URL_BASE at class load. It follows later changes only because each branch
     * of switchEnv recomputes it right after setting URL_BASE.
     */
    public static String URL_PICTURE = URL_BASE
            + "/m/img/picture/";

    /**
     * A relative path only; nothing in this class joins it to URL_BASE.
     */
    public static String URL_SHARE_EVENT = "/web/share/activity/";

    static {
        // Runs once, the first time the class is used. RenrirexContext.commonSp must already be
        // set, or class initialization fails and every later use of the class fails too. A missing
        // preference selects production. The call passes a non-null env, so it only picks the
        // address and shows no toast.
        String env = RenrirexContext.commonSp.getString("env", "product");
        switchEnv(env);
    }

    /**
     * Endpoint catalogue. Besides its path, each constant's ordinal is the Message.what code that
     * handlers receive, so inserting, removing or reordering constants changes the codes that
     * handlers compare against. Some constants share a path, such as addEventImg and upEvent, or
     * getEvaluteAgrees and getEvaluateAgrees. They still reach the handler under different what
     * values.
     */
    public enum Url {
        /**
         * Posted with no body by getPushServer; the reply text is handed to the handler unparsed.
         */
        getPushServer("/m/pushServer"),

        /**
         * Used only when USE_MQTT_PUSH_SERVER is false, by both sendLetter and sendGroupLetter,
         * which therefore share one what code.
         */
        sendLetter("/m/sendLetter"),
        setPushToken("/m/setPushToken"),
        publishQuestion("/m/2/q/publish"),
        publishAnswer("/m/2/a/publish"), deleteQuestion("/m/q/delete"), nearbyQuestions(
        "/m/2/q/nearby"), getQuestionsByUser("/m/2/u/questions"), agreeAnswer(
        "/m/a/agree"), cancelAgreeAnswer("/m/a/cancelAgree"), deleteAnswer(
        "/m/a/delete"), getAnswersByQuestion("/m/2/q/answers"), getAnswerAgrees(
        "/m/2/a/agrees"), getAnswersByUser("/m/2/u/answers"), getEvaluteAgrees(
        "/m/e/agrees"), sendReply("/m/2/c/publish"), deleteComment(
        "/m/2/c/delete"),

        oneAnswer("/m/2/q/answer"),

        setSameAsk("/m/2/q/sameAsk"), getShowAgress("/m/2/q/sameAskers"),

        /**
         * getPublicKey, getSmsCode and logIn are posted directly by their methods rather than
         * through doTokenedApi, so they carry no token headers.
         */
        getPublicKey("/m/publicKey"), getSmsCode("/m/smsCode"), logIn(
        "/m/login"),

        getUserInfo("/m/userInfo"), changeMobile("/m/changeMobile"), modifyUserInfo(
        "/m/modifyUser"),

        setLocation("/m/upLocation"), nearByUsers("/m/nearbyUsers"),

        shield("/m/shield"),

        deleteEvent("/m/act/delete"),

        cancelShield("/m/cancelShield"),

        getShieldList("/m/getShieldingList"),

        publishEvaluate("/m/e/publish"),

        getEvaluates("/m/u/evaluates"),

        agreeEvaluate("/m/e/agree"),

        cancelAgreeEvaluate("/m/e/cancelAgree"),

        getEvaluateAgrees("/m/e/agrees"),

        deleteEvaluate("/m/e/delete"),

        report("/m/o/report"),

        feedback("/m/o/suggest"),

        /**
         * Used only by uploadPicture, which reports through a LoadingHandler instead of a Message,
         * so this ordinal never reaches an HttpResponseHandler from this class.
         */
        uploadPicture("/m/img/upload"),

        checkUpdate("/m/o/checkUpdate"),

        quitEvent("/m/act/quit"),

        publishEvrnt("/m/act/publish"),//发表活动

        getPhoneBook("/m/act/phoneBook/"),//获取手机通讯录

        addEventMember("/m/act/inviteJoin/"),//已玩成员添加

        setDeleteMember("/m/act/deleteMember"),//删除已成成员

        getEventEvaluate("/m/act/evaluates"),

        addEventImg("/m/act/modify"),//添加活动相册

        /**
         * Same path as addEventImg. upEvent never attaches files, while addEventImg attaches newly
         * compressed album pictures.
         */
        upEvent("/m/act/modify"),//修改

        getNearbyEvent("/m/act/nearby"),//获取附近的活动

        getEventDetail("/m/act/activityInfo"),//获取活动详情

        joinEvent("/m/act/join"),//加入活动

        evaluateEvent("/m/act/e/publish"),//在活动现场发表评论

        inviteEvent("/m/act/invite"),//在活动现场邀请好友

        getFootMark("/m/act/u/footMark"),//获取用户日志

        getEventMembers("/m/act/members"),//获取已玩部分

        getHotYopic("/m/act/t/top"),//获取最热门的话题

        searchTopic("/m/act/t/search"),//搜索话题

        setFollowTopic("/m/act/t/follow"),//关注话题

        getUnfollowedHotYopic("/m/act/t/unfollowed"),//用户没有关注的话题

        inviteNear("/m/act/roar"),//给附近的人发邀请

        getFollowedYopic("/m/act/t/follows"),//获取用户关注的话题

        setCancelFollow("/m/act/t/cancelFollow"),//取消关注话题

        setCreateTopic("/m/act/t/create"),//创建话题

        getSameTopicEvent("/m/act/t/activities"),//获取同一话题下的活动

        getJoindtopics("/m/act/t/attend"),//获取用户参与的话题

        canCall("/m/u/canCall"),//判断是否能拨打电话

        createDomain("/m/d/create"),//创建领域

        getUserDomain("/m/d/u/domains"),

        getDomainQuestions("/m/d/questions"),//获取领域话题

        getNearByDomain("/m/d/nearby"),

        followDomain("/m/d/follow"),

        getFollowedDomain("/m/d/u/follows"),

        deleteDomain("/m/d/delete"),

        getFollower("/m/d/invite"),

        modifyDomainInfo("/m/d/modify"),

        getFollowers("/m/d/followers"),

        searchDomain("/m/d/search"),

        cancelFollowedDomain("/m/d/cancelFollow"),

        searchByMobile("/m/u/searchByMobile"),

        getDomainInfoByDomainId("/m/d/info");

        /**
         * Path relative to URL_BASE. It is fixed per constant, while the base is looked up on
         * every toString call.
         */
        private String path;

        private Url(String path) {
            this.path = path;
        }

        @Override
        public String toString() {
            // Reads URL_BASE at call time, so a request built after switchEnv goes to the new
            // server. For example, getSmsCode becomes the new base followed by /m/smsCode.
            // HttpPost objects built before the switch keep their old address.
            return URL_BASE + path;
        }
    }

    /**
     * Selects the server root. A non-null env is applied as given, and any value other than dev or
     * test falls through to production. A null env means advance to the next environment: the
     * stored value cycles product → dev → test → product, is saved, and a toast names the build
     * now in use.
     */
    public static void switchEnv(String env) {
        // Only the null-argument path sets this, so startup and explicit selections stay silent.
        boolean alert = false;
        if (env == null) {
            alert = true;
            // The cycle starts from the stored preference, not from the URL_BASE currently in use.
            env = RenrirexContext.commonSp.getString("env", "product");
            SharedPreferences.Editor editor = RenrirexContext.commonSp.edit();
            // If the stored value is none of the three names, env keeps that value and nothing is
            // written. The final else below then selects production.
            if (env.equals("product")) {
                env = "dev";
                editor.putString("env", env);
            } else if (env.equals("dev")) {
                env = "test";
                editor.putString("env", env);
            } else if (env.equals("test")) {
                env = "product";
                // Production is the default, so its key is removed rather than stored; a later
                // read falls back to product.
                editor.remove("env");
            }
            // commit writes synchronously, so the new value is persisted before the address
            // changes and the toast appears.
            editor.commit();
        }
        // Each branch sets URL_BASE first and then derives URL_PICTURE from it; reversing the two
        // lines would leave the picture prefix on the old server.
        if ("dev".equals(env)) {
            URL_BASE = "http://203.0.113.10:80/renrirex";
            URL_PICTURE = URL_BASE + "/m/img/picture/";
            if (alert) {
                Toast.makeText(RenrirexContext.appContext, "欢迎使用点伴[开发版]",
                        Toast.LENGTH_SHORT).show();
            }
        } else if ("test".equals(env)) {
            URL_BASE = "http://m.app.example:180/renrirex";
            URL_PICTURE = URL_BASE + "/m/img/picture/";
            if (alert) {
                Toast.makeText(RenrirexContext.appContext, "欢迎使用点伴[测试版]",
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            URL_BASE = "http://m.app.example/renrirex";
            URL_PICTURE = URL_BASE + "/m/img/picture/";
            if (alert) {
                Toast.makeText(RenrirexContext.appContext, "欢迎使用点伴",
                        Toast.LENGTH_SHORT).show();
            }
        }

        // Executes on every call, including the one from the static initializer. As a result,
        // devModel is true in commonSp once this class has loaded.
        boolean devModel = RenrirexContext.commonSp.getBoolean("devModel", false);
        if (!devModel) {
            SharedPreferences.Editor editor = RenrirexContext.commonSp.edit();
            editor.putBoolean("devModel", true);
            editor.commit();
        }
    }

    /**
     * Adds the authentication headers: token, nonce and signature. The signature is the SHA-1 of
     * token, secret key and nonce joined as strings; for token "t1", key "k9" and nonce 1000, the
     * hashed text is "t1k91000". The nonce is the current time in milliseconds, so two requests
     * made in the same millisecond carry the same nonce.
     */
    private static void setRequestToken(HttpRequest request) {
        request.addHeader("token", RenrirexContext.getToken());
        long nonce = System.currentTimeMillis();
        request.addHeader("nonce", String.valueOf(nonce));
        String signature = Encryptor.sha1Hash(RenrirexContext.getToken()
                + RenrirexContext.getSecretKey() + String.valueOf(nonce));
        request.addHeader("signature", signature);
    }

    /**
     * Shared worker for authenticated calls. It returns at once and runs the request on
     * threadPool, and the outcome reaches handler through sendToTarget, so callbacks run on the
     * handler's own thread. arg1 is 200 whenever HttpWorkClient.doRequest returns, whatever the
     * text says. It is 500 for any exception on the worker, including compression, entity or
     * network errors. The files varargs holds local picture paths; calling it with none gives
     * length 0 and a JSON body.
     */
    private static void doTokenedApi(Url url, JSONObject params,
                                     final HttpResponseHandler handler, String... files) {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Obtained on the worker thread. Its target is the handler, so sendToTarget below
                // queues it back on the handler's looper.
                Message message = handler.obtainMessage();
                try {
                    HttpPost httpPost = new HttpPost(url.toString());
                    setRequestToken(httpPost);

                    // 组( 文件 )
                    if (files.length > 0) {
                        MultipartEntity entity = new MultipartEntity(
                                HttpMultipartMode.BROWSER_COMPATIBLE);
                        for (int i = 0; i < files.length; i++) {

                            //压缩 图片
                            String ff;
                            Log.d("renrirex", "图片压缩前地址   " + files[i] + "  " + files[i].contains("/Android/data/com.dravivan.renrirex/cache/pic_work/compress_"));
                            // A path already in the picture working directory with the compress_
                            // prefix is sent as is. This avoids a second compression when a caller
                            // such as addEventImg, createDomain or modifyUser compressed the file
                            // before queuing. Any other path is compressed here on the worker
                            // thread.
                            if (files[i].startsWith(RenrirexContext.getPicWorkingPath() + "compress_")) {
                                ff = files[i];
                            } else {
                                ff = PicUtils.compress(files[i]);
                                Log.d("renrirex", "图片压缩" + ff);
                            }
                            Log.d("renrirex", "图片压缩后地址   " + ff + " " + ff.contains("/Android/data/com.dravivan.renrirex/cache/pic_work/compress_"));

                            // The part name is the file's name, then '!', then the value of
                            // PicUtils.getCompressedPicSize for that path. For /w/compress_a.jpg
                            // the name begins "compress_a.jpg!". uploadPicture reads its reply by
                            // the bare file name, the text before the '!'.
                            entity.addPart(
                                    ff.substring(ff.lastIndexOf("/") + 1)
                                            + "!" + PicUtils.getCompressedPicSize(ff), new FileBody(
                                            new File(ff)));
                        }
                        // Called once after the loop, so every compress and size call for this
                        // request runs before it.
                        PicUtils.resetState();
                        if (params != null) {
                            entity.addPart("payload", new StringBody(params
                                    .toString(), Charset.forName("utf-8")));
                        }
                        httpPost.setEntity(entity);
                    } else {
                        // Without files the body is plain JSON. With null params the POST is sent
                        // with the header but no entity, as getPushServer and getShieldList do.
                        httpPost.addHeader("Content-Type", "application/json");
                        if (params != null) {
                            httpPost.setEntity(new StringEntity(
                                    params.toString(), "utf-8"));
                        }
                    }
                    String ret = HttpWorkClient.doRequest(httpPost);
                    // This is the class's own outcome code, not the HTTP status; checking the
                    // server's verdict is left to the handler, which parses ret.
                    message.arg1 = 200;
                    // The ordinal lets one handler serve several endpoints and tell their replies
                    // apart.
                    message.what = url.ordinal();
                    message.obj = ret;
                } catch (Exception e) {
                    message.arg1 = 500;
                    message.what = url.ordinal();
                    message.obj = e;
                }
                // One message per call, after either outcome, so the handler hears back exactly
                // once from each queued request.
                message.sendToTarget();
            }
        });
    }

    /**
     * Uploads one picture and reports through a LoadingHandler instead of a Message. The handler
     * gets start before the body is built, loading for each written chunk, and then either
     * complete with the server's value for this file or fail on any exception. The file is
     * compressed unconditionally, without the compress_ check that doTokenedApi applies. With a
     * null handler the upload still runs, but its result is discarded.
     */
    public static void uploadPicture(final String filePath,
                                     final LoadingHandler handler) {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String ff = PicUtils.compress(filePath);
                    HttpPost httpPost = new HttpPost(Url.uploadPicture
                            .toString());
                    setRequestToken(httpPost);

                    // 组( 文件 )
                    MultipartEntity entity = new MultipartEntity(
                            HttpMultipartMode.BROWSER_COMPATIBLE);
                    // Only the progress body calls handler.loading, so a null handler must use the
                    // plain FileBody below.
                    if (handler != null) {
                        handler.start();
                        entity.addPart(
                                ff.substring(ff.lastIndexOf("/") + 1) + "!"
                                        + PicUtils.getCompressedPicSize(ff), new ProgressFileBody(new File(
                                ff), handler));
                    } else {
                        entity.addPart(
                                ff.substring(ff.lastIndexOf("/") + 1) + "!"
                                        + PicUtils.getCompressedPicSize(ff), new FileBody(new File(ff)));
                    }
                    // Reset after the size lookup and before sending, in the same order
                    // doTokenedApi uses.
                    PicUtils.resetState();
                    httpPost.setEntity(entity);
                    String ret = HttpWorkClient.doRequest(httpPost);
                    // The reply must contain a pics object keyed by the uploaded file name. A
                    // missing object or key throws JSONException, which ends in fail.
                    JSONObject json = new JSONObject(ret);
                    if (handler != null) {
                        handler.complete(json.getJSONObject("pics")
                                .get(ff.substring(ff.lastIndexOf("/") + 1))
                                .toString());
                    }
                } catch (Exception e) {
                    if (handler != null) {
                        handler.fail();
                    }
                }
            }
        });
    }

    /**
     * A FileBody that reports progress. It keeps its own reference to the file so that writeTo can
     * open and stream it chunk by chunk.
     */
    private static class ProgressFileBody extends FileBody {
        private File file;
        private LoadingHandler handler;

        public ProgressFileBody(File file, LoadingHandler handler) {
            super(file);
            this.file = file;
            this.handler = handler;
        }

        /**
         * Copies the file in reads of up to 4096 bytes and calls handler.loading with the running
         * and total byte counts after each write. For a 10000-byte file the calls are (4096,
         * 10000), (8192, 10000) and (10000, 10000). The handler is called on the pool thread that
         * writes the request.
         */
        @Override
        public void writeTo(OutputStream out) throws IOException {
            // A null stream is rejected before the file is opened, so no input stream is left open
            // in that case.
            if (out == null) {
                throw new IllegalArgumentException("Output stream may not be null");
            } else {
                InputStream in = new FileInputStream(this.file);

                try {
                    int total = (int) this.file.length();
                    int uploaded = 0;

                    byte[] tmp = new byte[4096];

                    int l;
                    while ((l = in.read(tmp)) != -1) {
                        out.write(tmp, 0, l);
                        uploaded += l;
                        handler.loading(uploaded, total);
                    }

                    // Flushing after the loop pushes the final chunk into the stream before
                    // writeTo returns.
                    out.flush();
                } catch (IOException e) {
                    throw e;
                } finally {
                    // The input stream is closed on success and on failure; the catch above only
                    // rethrows the IOException unchanged.
                    in.close();
                }
            }
        }
    }

    /**
     * Fetches the server's public key with an empty JSON body and no token headers, so it can run
     * before login. The reply text goes to the handler under the getPublicKey ordinal.
     */
    public static void getPK(final HttpResponseHandler handler) {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                Message message = handler.obtainMessage();
                try {
                    HttpPost httpPost = new HttpPost(Url.getPublicKey
                            .toString());
                    httpPost.addHeader("Content-Type", "application/json");
                    httpPost.setEntity(new StringEntity("", "utf-8"));
                    String ret = HttpWorkClient.doRequest(httpPost);
                    message.arg1 = 200;
                    message.what = Url.getPublicKey.ordinal();
                    message.obj = ret;
                } catch (Exception e) {
                    message.arg1 = 500;
                    message.what = Url.getPublicKey.ordinal();
                    message.obj = e;
                }
                message.sendToTarget();
            }
        });
    }

    /**
     * Requests a text-message code. It is unauthenticated, and the body is a JSON object with the
     * number under mobile, sent as a JSON number.
     */
    public static void getSmsCode(final long mobile,
                                  final HttpResponseHandler handler) {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                Message message = handler.obtainMessage();
                try {
                    JSONObject params = new JSONObject();
                    params.put("mobile", mobile);
                    HttpPost httpPost = new HttpPost(Url.getSmsCode.toString());
                    httpPost.addHeader("Content-Type", "application/json");
                    httpPost.setEntity(new StringEntity(params.toString(),
                            "utf-8"));
                    String ret = HttpWorkClient.doRequest(httpPost);
                    message.arg1 = 200;
                    message.what = Url.getSmsCode.ordinal();
                    message.obj = ret;
                } catch (Exception e) {
                    message.arg1 = 500;
                    message.what = Url.getSmsCode.ordinal();
                    message.obj = e;
                }
                message.sendToTarget();
            }
        });
    }

    //获取语音验证码
    public static void getVoiceSmsCode(final long mobile,
                                       final HttpResponseHandler handler) {
        // Uses the same endpoint as getSmsCode with category 1 added. The reply also carries the
        // getSmsCode ordinal, so a handler serving both calls cannot tell them apart by what.
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                Message message = handler.obtainMessage();
                try {


                    JSONObject params = new JSONObject();
                    params.put("mobile", mobile);
                    params.put("category", 1);
                    HttpPost httpPost = new HttpPost(Url.getSmsCode.toString());
                    httpPost.addHeader("Content-Type", "application/json");
                    httpPost.setEntity(new StringEntity(params.toString(),
                            "utf-8"));
                    String ret = HttpWorkClient.doRequest(httpPost);
                    message.arg1 = 200;
                    message.what = Url.getSmsCode.ordinal();
                    message.obj = ret;
                } catch (Exception e) {
                    message.arg1 = 500;
                    message.what = Url.getSmsCode.ordinal();
                    message.obj = e;
                }
                message.sendToTarget();
            }
        });
    }

    /**
     * Posts the login as a Base64 string of the RSA-encrypted JSON, using the key from
     * RenrirexContext.getPublicKey(), with no token headers. Besides mobile, code and secretKey,
     * it sends device, OS, app version name and the screen as width x height, for example
     * 1080x1920. secretKey is sent here, and setRequestToken also uses a secret key for later
     * signatures.
     */
    public static void logIn(final long mobile, final String code,
                             final String secretKey, final HttpResponseHandler handler) {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                Message message = handler.obtainMessage();
                try {
                    JSONObject args = new JSONObject();
                    args.put("mobile", mobile);
                    args.put("code", code);
                    args.put("secretKey", secretKey);
                    args.put("device", RenrirexContext.getDevice());
                    args.put("os", RenrirexContext.getOS());
                    args.put("version", RenrirexContext.getPackageInfo().versionName);
                    args.put("screen", RenrirexContext.screenWidth + "x"
                            + RenrirexContext.screenHeight);
                    // getBytes() encodes with the platform default charset, which is UTF-8 on
                    // Android, before encryption. The JSON content type is still set even though
                    // the body is the Base64 text.
                    String payload = Base64.encode(RSAUtil
                            .encryptByPublicKey(args.toString().getBytes(),
                                    RenrirexContext.getPublicKey()));
                    HttpPost httpPost = new HttpPost(Url.logIn.toString());
                    httpPost.addHeader("Content-Type", "application/json");
                    httpPost.setEntity(new StringEntity(payload, "utf-8"));
                    String ret = HttpWorkClient.doRequest(httpPost);
                    message.arg1 = 200;
                    message.what = Url.logIn.ordinal();
                    message.obj = ret;
                } catch (Exception e) {
                    message.arg1 = 500;
                    message.what = Url.logIn.ordinal();
                    message.obj = e;
                }
                message.sendToTarget();
            }
        });
    }

    // -- push -- //

    public static void getPushServer(HttpResponseHandler handler) {
        // Takes no arguments, so doTokenedApi sends a JSON request with no body.
        doTokenedApi(Url.getPushServer, null, handler);
    }

    // -- answer -- //

    public static void agreeAnswer(long domainId, long questionId,
                                   long answerId, HttpResponseHandler handler) {
        // Builds the arguments on the caller's thread and then queues the request. domainId is
        // sent only when it is positive, so 0 leaves it out. The current location from
        // RenrirexContext is attached and must therefore be available.
        try {
            JSONObject args = new JSONObject();
            if (domainId > 0) {
                args.put("domainId", domainId);
            }

            args.put("questionId", questionId);
            args.put("answerId", answerId);
            args.put("lng", RenrirexContext.getLocation().lng);
            args.put("lat", RenrirexContext.getLocation().lat);
            doTokenedApi(Url.agreeAnswer, args, handler);
        } catch (JSONException e) {
            // Errors while building the JSON reach the handler as a 500 message with the same what
            // code as a network failure. An example is a NaN coordinate, which JSONObject.put
            // rejects. The remaining wrappers repeat this fallback.
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.agreeAnswer.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    /**
     * Mirror of agreeAnswer against cancelAgreeAnswer. The optional domainId rule is the same, and
     * no location is sent.
     */
    public static void disAgreeAnswer(long domainId, long questionId,
                                      long answerId, HttpResponseHandler handler) {
        try {
            JSONObject args = new JSONObject();
            if (domainId > 0) {
                args.put("domainId", domainId);
            }

            args.put("questionId", questionId);
            args.put("answerId", answerId);
            doTokenedApi(Url.cancelAgreeAnswer, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.cancelAgreeAnswer.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    /**
     * Pagination here is keyed by lastId and size, unlike the skip and count pagers further down;
     * the three values go through unchanged.
     */
    public static void getQuestionsByUser(long userId, long lastId, int size,
                                          HttpResponseHandler handler) {
        try {
            JSONObject args = new JSONObject();
            args.put("userId", userId);
            args.put("lastId", lastId);
            args.put("size", size);
            doTokenedApi(Url.getQuestionsByUser, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.getQuestionsByUser.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    /**
     * Same lastId and size paging as getQuestionsByUser, against the user's answers.
     */
    public static void getAnswersByUser(long userId, long lastId, int size,
                                        HttpResponseHandler handler) {
        try {
            JSONObject args = new JSONObject();
            args.put("userId", userId);
            args.put("lastId", lastId);
            args.put("size", size);
            doTokenedApi(Url.getAnswersByUser, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.getAnswersByUser.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    /**
     * Sends only questionId; the result arrives under the deleteQuestion ordinal.
     */
    public static void deleteQuestion(long questionId,
                                      HttpResponseHandler handler) {
        try {
            JSONObject args = new JSONObject();
            args.put("questionId", questionId);
            doTokenedApi(Url.deleteQuestion, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.deleteQuestion.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    /**
     * Sends only answerId, which is a number here, while report below takes its target id as a
     * string.
     */
    public static void deleteAnswer(long answerId, HttpResponseHandler handler) {
        try {
            JSONObject args = new JSONObject();
            args.put("answerId", answerId);
            doTokenedApi(Url.deleteAnswer, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.deleteAnswer.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    /**
     * targetId is a string while targetUserId is numeric. type and reason are passed through as
     * given integers, and description is added only when it is non-null.
     */
    public static void report(String targetId, long targetUserId, int type,
                              int reason, String description, HttpResponseHandler handler) {
        try {
            JSONObject args = new JSONObject();
            args.put("targetId", targetId);
            args.put("targetUserId", targetUserId);
            args.put("type", type);
            args.put("reason", reason);
            if (description != null) {
                args.put("description", description);
            }
            doTokenedApi(Url.report, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.report.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    /**
     * answerId is included only when it is positive, so 0 asks for the list without it; lastId and
     * size page the results.
     */
    public static void getAnswersByQuestion(long questionId, long answerId,
                                            long lastId, int size, HttpResponseHandler handler) {
        try {
            JSONObject args = new JSONObject();
            args.put("questionId", questionId);
            if (answerId > 0) {
                args.put("answerId", answerId);
            }
            args.put("lastId", lastId);
            args.put("size", size);
            doTokenedApi(Url.getAnswersByQuestion, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.getAnswersByQuestion.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    /**
     * The size argument is sent under the key count, not size, unlike getAnswersByQuestion.
     */
    public static void getAgrees(long questionId, long answerId, long lastId,
                                 int size, HttpResponseHandler handler) {
        try {
            JSONObject args = new JSONObject();
            args.put("questionId", questionId);
            args.put("answerId", answerId);
            args.put("lastId", lastId);
            args.put("count", size);
            doTokenedApi(Url.getAnswerAgrees, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.getAnswerAgrees.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    // -- 动态问答 -- //

    public static void setSameAsk(long questionId,
                                  HttpResponseHandler handler) {
        // Posts only questionId to Url.setSameAsk; the result arrives under that constant's
        // ordinal.
        try {
            JSONObject args = new JSONObject();
            args.put("questionId", questionId);
            doTokenedApi(Url.setSameAsk, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.setSameAsk.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    /**
     * Publishes an activity. pics is a space-separated list of local paths, and each entry becomes
     * one multipart file, so "/a.jpg /b.jpg" attaches two. Compression happens later on the worker
     * thread unless a file is already compressed. Any exception here, not only JSONException,
     * becomes a 500 message.
     */
    public static void publishEvent(String topic, long beginTime, long endTime,
                                    String poi, double lng, double lat, int personCount,
                                    String description, String pics,
                                    HttpResponseHandler handler, double userLng, double userLat) {
        try {
            JSONObject text = new JSONObject();
            text.put("topic", topic);
            text.put("beginTime", beginTime);
            text.put("endTime", endTime);
            text.put("poi", poi);
            text.put("lng", lng);
            text.put("lat", lat);
            text.put("personCount", personCount);
            text.put("description", description);
            text.put("userLng", userLng);
            text.put("userLat", userLat);
            if (pics != null) {
                Log.d("renrirex", "带图片");
                doTokenedApi(Url.publishEvrnt, text, handler, pics.split(" "));
            } else {
                Log.d("renrirex", "不带");
                doTokenedApi(Url.publishEvrnt, text, handler);
            }
        } catch (Exception e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.publishEvrnt.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    /**
     * Updates an activity including its album. Album entries that start with '/' are local files.
     * They are compressed now on the caller's thread, queued for upload, and replaced by their
     * compressed file name, while other entries are kept. For "/sd/x.jpg old.jpg" the album
     * becomes the compressed name followed by " old.jpg", and one file is attached.
     */
    public static void addEventImg(long activityId, long beginTime,
                                   long endTime, String poi, double lng, double lat,
                                   String description, String album, HttpResponseHandler handler) {
        List<String> pics = new ArrayList<String>();
        try {
            JSONObject text = new JSONObject();
            text.put("activityId", activityId);
            text.put("beginTime", beginTime);
            text.put("endTime", endTime);
            text.put("poi", poi);
            text.put("lng", lng);
            text.put("lat", lat);
            text.put("description", description);
            if (album != null) {
                String[] albumPics = album.split(" ");
                for (int i = 0; i < albumPics.length; i++) {
                    if (albumPics[i].startsWith("/")) {
                        String path = PicUtils.compress(albumPics[i]);
                        pics.add(path);
                        albumPics[i] = path.substring(path
                                .lastIndexOf("/") + 1);
                    }
                }
                // The album is rejoined with single spaces, so the server receives names in their
                // original order.
                text.put("album", TextUtils.join(" ", albumPics));
            }
            Log.d("renrirex", "带图片");
            // Only files compressed above are uploaded. An album made only of existing names, or
            // no album, sends plain JSON.
            if (pics.size() > 0) {
                String[] files = new String[pics.size()];
                pics.toArray(files);
                doTokenedApi(Url.addEventImg, text, handler, files);
            } else {
                doTokenedApi(Url.addEventImg, text, handler);
            }

        } catch (Exception e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.addEventImg.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    /**
     * Sends the same fields as addEventImg without the album, as plain JSON, to the shared modify
     * path, with a different what code.
     */
    public static void upEvent(long activityId, long beginTime, long endTime,
                               String poi, double lng, double lat, String description,
                               HttpResponseHandler handler) {
        try {
            JSONObject text = new JSONObject();
            text.put("activityId", activityId);
            text.put("beginTime", beginTime);
            text.put("endTime", endTime);
            text.put("poi", poi);
            text.put("lng", lng);
            text.put("lat", lat);
            text.put("description", description);
            Log.e(TAG, text.toString());
            doTokenedApi(Url.upEvent, text, handler);

        } catch (Exception e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.upEvent.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    /**
     * Pages nearby activities around lng and lat by skip and count. overStepCount is sent only
     * when positive, and category is always sent.
     */
    public static void getNearbyEvent(double lng, double lat, int skip,
                                      int count, int overStepCount, int category, HttpResponseHandler handler) {
        try {
            JSONObject args = new JSONObject();

            args.put("lng", lng);
            args.put("lat", lat);
            args.put("skip", skip);
            args.put("count", count);
            if (overStepCount > 0) {
                args.put("overStepCount", overStepCount);
            }
            args.put("category", category);
            doTokenedApi(Url.getNearbyEvent, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.getNearbyEvent.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    /**
     * The topic goes under the key topicName. Otherwise it follows the same paging and
     * overStepCount rule as getNearbyEvent, without category.
     */
    public static void getSameTopicEvent(String topic, double lng, double lat,
                                         int skip, int count, int overStepCount, HttpResponseHandler handler) {
        try {
            JSONObject args = new JSONObject();
            args.put("topicName", topic);
            args.put("lng", lng);
            args.put("lat", lat);
            args.put("skip", skip);
            args.put("count", count);
            if (overStepCount > 0) {
                args.put("overStepCount", overStepCount);
            }
            doTokenedApi(Url.getSameTopicEvent, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.getSameTopicEvent.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    // 获取用户日志
    public static void getFootMark(long userId, int skip, int count, HttpResponseHandler handler) {
        // Pages a user's activity log by skip and count.
        try {
            JSONObject args = new JSONObject();
            args.put("userId", userId);
            args.put("skip", skip);
            args.put("skip", skip);
            args.put("count", count);
            doTokenedApi(Url.getFootMark, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.getFootMark.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    // 获取已玩部分
    public static void getEventMembers(long activityId, int skip, int count, HttpResponseHandler handler) {
        // Pages an activity's member list by skip and count.
        try {
            JSONObject args = new JSONObject();
            args.put("activityId", activityId);
            args.put("skip", skip);
            args.put("count", count);
            doTokenedApi(Url.getEventMembers, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.getEventMembers.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    public static void getShowAgress(long showId, int skip, int count,
                                     HttpResponseHandler handler) {
        // showId is sent under the key questionId, using the same-ask listing endpoint with skip
        // and count paging.
        try {
            JSONObject args = new JSONObject();
            args.put("questionId", showId);
            args.put("skip", skip);
            args.put("count", count);
            doTokenedApi(Url.getShowAgress, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.getShowAgress.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    // -- 邀请 ---//

    //给附近的人发送邀请
    public static void inviteNear(long activityId, HttpResponseHandler handler) {
        // Sends only activityId; who receives the invitation is not chosen on the client.
        try {
            JSONObject args = new JSONObject();
            args.put("activityId", activityId);
            doTokenedApi(Url.inviteNear, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.inviteNear.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    // 活动邀请
    public static void inviteEvent(String invites, long activityId, HttpResponseHandler handler) {
        // invites is passed through as one string, so its format is whatever the caller built.
        try {
            JSONObject args = new JSONObject();
            args.put("invites", invites);
            args.put("activityId", activityId);
            doTokenedApi(Url.inviteEvent, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.inviteEvent.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    // -- 话题 ---//

    // a）获取热门话题
    public static void getHotYopic(int count, int skip,
                                   HttpResponseHandler handler) {
        // Takes count before skip, the reverse of most pagers here. Because the values travel as
        // named JSON keys, the argument order matters only to callers.
        try {
            JSONObject args = new JSONObject();
            args.put("count", count);
            args.put("skip", skip);
            doTokenedApi(Url.getHotYopic, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.getHotYopic.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    // 获取用户关注的话题
    public static void getFollowedYopic(long userId, int skip, int count,
                                        HttpResponseHandler handler) {
        // Pages the topics a given user follows, by skip and count.
        try {
            JSONObject args = new JSONObject();
            args.put("userId", userId);
            args.put("skip", skip);
            args.put("count", count);
            doTokenedApi(Url.getFollowedYopic, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.getFollowedYopic.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    // 获取用户参与的话题
    public static void getJoindtopics(long userId, int skip, int count,
                                      HttpResponseHandler handler) {
        // Pages the topics a given user has taken part in, with the same arguments as
        // getFollowedYopic.
        try {
            JSONObject args = new JSONObject();
            args.put("userId", userId);
            args.put("skip", skip);
            args.put("count", count);
            doTokenedApi(Url.getJoindtopics, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.getJoindtopics.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    // b）获取用户没有关注的热门话题
    public static void getUnfollowedHotYopic(int count, int skip,
                                             HttpResponseHandler handler) {
        // Same arguments and count-before-skip order as getHotYopic, against the unfollowed-topics
        // endpoint.
        try {
            JSONObject args = new JSONObject();
            args.put("count", count);
            args.put("skip", skip);
            doTokenedApi(Url.getUnfollowedHotYopic, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.getUnfollowedHotYopic.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    // c）设置我要关注此话题
    public static void setFollowTopic(String Topicids,
                                      HttpResponseHandler handler) {
        // The whole Topicids string goes under topicIds in one request.
        try {
            JSONObject args = new JSONObject();
            args.put("topicIds", Topicids);
            doTokenedApi(Url.setFollowTopic, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.setFollowTopic.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    // 设置新建话题
    public static void setCreateTopic(String TopicName,
                                      HttpResponseHandler handler) {
        // The new topic's name goes under the key name.
        try {
            JSONObject args = new JSONObject();
            args.put("name", TopicName);
            doTokenedApi(Url.setCreateTopic, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.setCreateTopic.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    // 取消关注话题
    public static void setCancelFollow(long TopicId,
                                       HttpResponseHandler handler) {
        // Takes one numeric topicId, whereas setFollowTopic sends an id string.
        try {
            JSONObject args = new JSONObject();
            args.put("topicId", TopicId);
            doTokenedApi(Url.setCancelFollow, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.setCancelFollow.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    // 搜索话题
    public static void searchTopic(String key, int skip, int count,
                                   HttpResponseHandler handler) {
        // Searches topics by key with skip and count paging.
        try {
            JSONObject args = new JSONObject();
            args.put("key", key);
            args.put("skip", skip);
            args.put("count", count);
            doTokenedApi(Url.searchTopic, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.searchTopic.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    // -- 活动 --//

    // 获取活动的详情
    public static void getEventDetail(long activityId,
                                      HttpResponseHandler handler) {
        // Sends only activityId; the detail comes back as the raw reply text.
        try {
            JSONObject args = new JSONObject();
            args.put("activityId", activityId);
            doTokenedApi(Url.getEventDetail, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.getEventDetail.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    // 删除已玩成员
    public static void setDeleteMember(long activityId, String userIds,
                                       HttpResponseHandler handler) {
        // userIds is passed as one string alongside activityId.
        try {
            JSONObject args = new JSONObject();
            args.put("activityId", activityId);
            args.put("userIds", userIds);
            doTokenedApi(Url.setDeleteMember, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.setDeleteMember.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    // 获取手机通讯录
    public static void getPhoneBook(long activityId, String phones,
                                    HttpResponseHandler handler) {
        // phones is passed as one string alongside activityId.
        try {
            JSONObject args = new JSONObject();
            args.put("activityId", activityId);
            args.put("phones", phones);
            doTokenedApi(Url.getPhoneBook, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.getPhoneBook.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    // 已玩成员添加好友
    public static void addEventMember(String invites, long activityId,
                                      HttpResponseHandler handler) {
        // Same arguments as inviteEvent, posted to the inviteJoin path.
        try {
            JSONObject args = new JSONObject();
            args.put("invites", invites);
            args.put("activityId", activityId);
            doTokenedApi(Url.addEventMember, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.addEventMember.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    // 添加加入活动
    public static void joinEvent(long activityId, HttpResponseHandler handler) {
        // Sends only activityId under the joinEvent ordinal.
        try {
            JSONObject args = new JSONObject();
            args.put("activityId", activityId);
            doTokenedApi(Url.joinEvent, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.joinEvent.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    // 在活动现场发表评论
    public static void evaluateEvent(long evaluateCurrentId, String content,
                                     double lng, double lat, HttpResponseHandler handler) {
        // evaluateCurrentId is sent under activityId with the content and the given coordinates;
        // any exception while building is reported.
        try {
            JSONObject args = new JSONObject();
            args.put("activityId", evaluateCurrentId);
            args.put("content", content);
            args.put("lng", lng);
            args.put("lat", lat);
            doTokenedApi(Url.evaluateEvent, args, handler);
        } catch (Exception e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.evaluateEvent.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    // 获取活动评论
    public static void getEventEvaluate(long activityId, long lastId,
                                        int count, HttpResponseHandler handler) {
        // Pages an activity's comments by lastId and count.
        try {
            JSONObject args = new JSONObject();
            args.put("activityId", activityId);
            args.put("lastId", lastId);
            args.put("count", count);
            doTokenedApi(Url.getEventEvaluate, args, handler);
        } catch (Exception e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.getEventEvaluate.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    // 退出活动
    public static void quitEvent(long activityId, HttpResponseHandler handler) {
        // Sends only activityId under the quitEvent ordinal.
        try {
            JSONObject args = new JSONObject();
            args.put("activityId", activityId);
            doTokenedApi(Url.quitEvent, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.quitEvent.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    // 获取用户评论的点赞列表
    public static void getAgreesEvalute(long targetuserid, long evaluateId,
                                        long lastId, int size, HttpResponseHandler handler) {
        // Uses getEvaluteAgrees, which shares its path with getEvaluateAgrees below. The two send
        // the same keys and differ only in the ordinal returned as what.
        try {
            JSONObject args = new JSONObject();
            args.put("targetUserId", targetuserid);
            args.put("evaluateId", evaluateId);
            args.put("lastId", lastId);
            args.put("count", size);
            doTokenedApi(Url.getEvaluteAgrees, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.getEvaluteAgrees.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    // -- user -- //

    // ( 获取用户信息 )
    public static void getUserInfo(long userId, HttpResponseHandler handler) {
        // Sends only userId; the profile comes back as the raw reply text.
        try {
            JSONObject args = new JSONObject();
            args.put("userId", userId);
            doTokenedApi(Url.getUserInfo, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.getUserInfo.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    // ( 获取附近的问题 )
    public static void getNearbyQuestions(int radius, double lng, double lat,
                                          int skip, int count, int overStepCount,
                                          HttpResponseHandler handler, int anonymous, int category,
                                          String topic) {
        // radius and overStepCount are sent only when positive, and topic only when non-null.
        // answerCount is fixed at 0 here, while getDomainQuestions sends 3. anonymous and category
        // are always sent as given.
        try {
            JSONObject args = new JSONObject();
            if (radius > 0) {
                args.put("radius", radius);
            }
            args.put("answerCount", 0);
            args.put("lng", lng);
            args.put("lat", lat);
            args.put("skip", skip);
            args.put("count", count);
            args.put("anonymous", anonymous);
            args.put("category", category);
            if (overStepCount > 0) {
                args.put("overStepCount", overStepCount);
            }
            if (topic != null) {
                args.put("topic", topic);
            }
            doTokenedApi(Url.nearbyQuestions, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.nearbyQuestions.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    // ( 获取附近的人 )
    public static void getNearbyUsers(double lng, double lat, int gender,
                                      int skip, int count, HttpResponseHandler handler) {
        // gender is added only when it is positive, so 0 leaves the filter out; the other values
        // are sent as given.
        try {
            JSONObject args = new JSONObject();
            args.put("lng", lng);
            args.put("lat", lat);
            if (gender > 0) {
                args.put("gender", gender);
            }
            args.put("skip", skip);
            args.put("count", count);
            doTokenedApi(Url.nearByUsers, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.nearByUsers.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    // ( 发布问答 )
    public static void publishQuestion(long domainId, double lng, double lat,
                                       String content, int activeTime, String pics, String invites,
                                       int visibility, HttpResponseHandler handler, PoiInfo mPoiInfo,
                                       LinkInfo mLinkInfo, int anonymous, String topicName) {
        // linkPic keeps the compressed link-picture path so that the file can still be attached
        // after mLinkInfo.pics is rewritten to a bare name.
        String linkPic = null;
        try {
            JSONObject args = new JSONObject();
            if (domainId > 0) {
                args.put("domainId", domainId);
            }

            args.put("content", content);
            args.put("lng", lng);
            args.put("lat", lat);
            args.put("anonymous", anonymous);
            args.put("activeTime", activeTime);
            if (invites != null) {
                args.put("invites", invites);
            }
            args.put("visibility", visibility);
            // JSONObject.put with a null value removes the key, so a null topicName sends no topic
            // field.
            args.put("topic", topicName);
            if (mPoiInfo != null) {
                args.put("poi", RenrirexContext.gson.toJson(mPoiInfo));
            }
            if (mLinkInfo != null) {
                // The caller's LinkInfo is changed in place: its picture path is replaced by the
                // compressed file's name before Gson serializes it. A second call with the same
                // object would compress that bare name rather than the original path.
                if (mLinkInfo.pics != null) {
                    linkPic = PicUtils.compress(mLinkInfo.pics);
                    mLinkInfo.pics = linkPic.substring(linkPic
                            .lastIndexOf("/") + 1);
                }
                args.put("link", RenrirexContext.gson.toJson(mLinkInfo));
                Log.d("renrirex", "链接图片名   " + mLinkInfo.pics);
            }
            // Attachment choice: explicit pics take priority, and the link picture is then not
            // uploaded. Otherwise the compressed link picture is the only file. Otherwise the
            // request is plain JSON.
            if (pics != null) {
                Log.d("renrirex", "带图片");
                doTokenedApi(Url.publishQuestion, args, handler,
                        pics.split(" "));
            } else if (mLinkInfo != null && mLinkInfo.pics != null) {
                Log.d("renrirex", "带链接");
                doTokenedApi(Url.publishQuestion, args, handler,
                        linkPic.split(" "));
            } else {
                Log.d("renrirex", "不带");
                doTokenedApi(Url.publishQuestion, args, handler);
            }
        } catch (Exception e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.publishQuestion.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    // ( 发布回答 )
    public static void publishAnswer(long domainId, double lng, double lat,
                                     long questionId, String content, String pics, String invites,
                                     HttpResponseHandler handler, PoiInfo mPoiInfo, LinkInfo mLinkInfo) {
        // Uses the same link-picture handling and attachment choice as publishQuestion. anonymous
        // is fixed at 0. invites is put directly, so a null value leaves the key out.
        String linkPic = null;
        try {
            JSONObject args = new JSONObject();
            if (domainId > 0) {
                args.put("domainId", domainId);
            }

            args.put("content", content);
            args.put("lng", lng);
            args.put("lat", lat);
            args.put("anonymous", 0);
            args.put("questionId", questionId);
            args.put("invites", invites);
            if (mPoiInfo != null) {
                args.put("poi", RenrirexContext.gson.toJson(mPoiInfo));
            }
            if (mLinkInfo != null) {
                if (mLinkInfo.pics != null) {
                    linkPic = PicUtils.compress(mLinkInfo.pics);
                    mLinkInfo.pics = linkPic.substring(linkPic
                            .lastIndexOf("/") + 1);
                }
                args.put("link", RenrirexContext.gson.toJson(mLinkInfo));
            }
            if (pics != null) {
                doTokenedApi(Url.publishAnswer, args, handler, pics.split(" "));
            } else if (mLinkInfo != null && mLinkInfo.pics != null) {
                doTokenedApi(Url.publishAnswer, args, handler,
                        linkPic.split(" "));
            } else {
                doTokenedApi(Url.publishAnswer, args, handler);
            }
        } catch (Exception e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.publishAnswer.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    // ( 获取用户地盘 )
    public static void getUserDomain(HttpResponseHandler handler, long userId) {
        // Takes the handler first, unlike the other wrappers, and sends only userId.
        try {
            JSONObject args = new JSONObject();
            args.put("userId", userId);
            doTokenedApi(Url.getUserDomain, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.getUserDomain.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    // ( 获取附近地盘)
    public static void getNearByDomain(double lng, double lat, int skip,
                                       int count, HttpResponseHandler handler) {
        // Pages nearby domains around lng and lat by skip and count.
        try {
            JSONObject args = new JSONObject();
            args.put("lng", lng);
            args.put("lat", lat);
            args.put("skip", skip);
            args.put("count", count);
            doTokenedApi(Url.getNearByDomain, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.getNearByDomain.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    // ( 搜索域 )
    public static void searchDomain(String key, int skip, int count,
                                    HttpResponseHandler handler) {
        // Searches domains by key with skip and count paging.
        try {
            JSONObject args = new JSONObject();
            args.put("key", key);
            args.put("skip", skip);
            args.put("count", count);
            doTokenedApi(Url.searchDomain, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.searchDomain.ordinal();
            message.obj = e;
            message.sendToTarget();
        }

    }

    // ( 获取用户关注的地盘 )
    public static void getFollowedDomain(int skip, int count,
                                         HttpResponseHandler handler) {
        // The user id comes from the current profile rather than from a parameter, so the profile
        // must be loaded before the call.
        try {
            JSONObject args = new JSONObject();
            args.put("userId", RenrirexContext.getPersonInfo().getUserId());
            args.put("skip", skip);
            args.put("count", count);
            doTokenedApi(Url.getFollowedDomain, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.getFollowedDomain.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    // ( 获取领域的详情 )
    public static void getDomainInfoById(long domainId,
                                         HttpResponseHandler handler) {
        // Sends only domainId, under the getDomainInfoByDomainId ordinal.
        try {
            JSONObject args = new JSONObject();
            args.put("domainId", domainId);
            doTokenedApi(Url.getDomainInfoByDomainId, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.getDomainInfoByDomainId.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    // ( 邀请加入地盘 )
    public static void getFollower(long domainId, String invites,
                                   HttpResponseHandler handler) {
        // Posts domainId and the invites string to the domain invite endpoint.
        try {
            JSONObject args = new JSONObject();
            args.put("domainId", domainId);
            args.put("invites", invites);
            doTokenedApi(Url.getFollower, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.getFollower.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    // ( 获取地盘的关注者 )
    public static void getFollowers(long domainId, int skip, int count,
                                    HttpResponseHandler handler) {
        // Pages a domain's followers by skip and count.
        try {
            JSONObject args = new JSONObject();
            args.put("domainId", domainId);
            args.put("skip", skip);
            args.put("count", count);
            doTokenedApi(Url.getFollowers, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.getFollowers.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    // ( 删除领域)
    public static void deleteDomain(long domainId, HttpResponseHandler handler) {
        // Sends only domainId under the deleteDomain ordinal.
        try {
            JSONObject args = new JSONObject();
            args.put("domainId", domainId);
            doTokenedApi(Url.deleteDomain, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.deleteDomain.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    // (判断是否能拨打电话)
    public static void canCall(long mobile, HttpResponseHandler handler) {
        // The number is converted to a string before it is sent, whereas searchByMobile sends it
        // as a JSON number. Because the input is a long, a leading zero cannot reach the server
        // either way.
        try {
            String phoneNumber = String.valueOf(mobile);
            JSONObject args = new JSONObject();
            args.put("mobile", phoneNumber);
            doTokenedApi(Url.canCall, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.canCall.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    /**
     * Sends the number as a JSON number under mobile.
     */
    public static void searchByMobile(long phone, HttpResponseHandler handler) {
        try {
            JSONObject args = new JSONObject();
            args.put("mobile", phone);
            doTokenedApi(Url.searchByMobile, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.searchByMobile.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    // ( 创建领域)
    public static void createDomain(JSONObject args,
                                    HttpResponseHandler handler) {
        // Changes the caller's args in place. A portrait starting with '/' is compressed on the
        // caller's thread, attached, and replaced by its compressed file name; any other portrait
        // value is sent unchanged. optString with a null fallback yields null when the key is
        // absent, so no portrait means plain JSON.
        List<String> pics = new ArrayList<String>();
        String portrait = args.optString("portrait", null);

        try {
            if (portrait != null && portrait.startsWith("/")) {
                String path = PicUtils.compress(portrait);
                pics.add(path);
                args.put("portrait", path.substring(path.lastIndexOf("/") + 1));
            }
            if (pics.size() > 0) {
                String[] files = new String[pics.size()];
                pics.toArray(files);
                doTokenedApi(Url.createDomain, args, handler, files);
            } else {
                doTokenedApi(Url.createDomain, args, handler);
            }
        } catch (Exception e) {
            Log.e(TAG, "createDomain error", e);
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.createDomain.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    // ( 修改域的信息 )
    public static void modifyDomainInfo(JSONObject args,
                                        HttpResponseHandler handler) {
        // Uses the same portrait handling as createDomain against modifyDomainInfo, without the
        // error log.
        List<String> pics = new ArrayList<String>();
        String portrait = args.optString("portrait", null);

        try {

            if (portrait != null && portrait.startsWith("/")) {
                String path = PicUtils.compress(portrait);
                pics.add(path);
                args.put("portrait", path.substring(path.lastIndexOf("/") + 1));
                Log.d("renrirex", "修改地盘  头像  " + path.substring(path.lastIndexOf("/") + 1));
            }
            if (pics.size() > 0) {
                String[] files = new String[pics.size()];
                pics.toArray(files);
                doTokenedApi(Url.modifyDomainInfo, args, handler, files);
            } else {
                doTokenedApi(Url.modifyDomainInfo, args, handler);
            }

        } catch (Exception e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.modifyDomainInfo.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    // (获取领域话题 )
    public static void getDomainQuestions(long domainId, int skip, int count,
                                          HttpResponseHandler handler) {
        try {
            JSONObject args = new JSONObject();
            args.put("answerCount", 3);
            args.put("domainId", domainId);
            args.put("skip", skip);
            args.put("count", count);
            doTokenedApi(Url.getDomainQuestions, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.getDomainQuestions.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    // (关注地盘)
    public static void followDomain(long domainId, HttpResponseHandler handler) {
        try {
            JSONObject args = new JSONObject();
            args.put("domainId", domainId);
            doTokenedApi(Url.followDomain, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.followDomain.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    // ( 取消关系地盘 )
    public static void cancelFollowDomain(long domainId,
                                          HttpResponseHandler handler) {
        try {
            JSONObject args = new JSONObject();
            args.put("domainId", domainId);
            doTokenedApi(Url.cancelFollowedDomain, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.cancelFollowedDomain.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    // ( 修改用户信息 )
    public static void modifyUser(JSONObject args, HttpResponseHandler handler) {
        // Compresses images on the calling thread: idPhoto whenever present, portrait and surface
        // only when they start with '/', and each album entry starting with '/'. Each local path
        // in args is replaced by its compressed file name, and all compressed files go up in one
        // multipart request. The order in pics follows the order of these checks.
        List<String> pics = new ArrayList<String>();
        String portrait = args.optString("portrait", null);
        String surface = args.optString("surface", null);
        String album = args.optString("album", null);
        String idPhoto = args.optString("idPhoto", null);
        Log.d("renrirex", "身份证呵呵" + idPhoto);
        try {
            // idPhoto has no '/' check, so any value present is passed to PicUtils.compress.
            if (idPhoto != null) {
                String path = PicUtils.compress(idPhoto);
                pics.add(path);
                args.put("idPhoto", path.substring(path.lastIndexOf("/") + 1));
                Log.d("renrirex", "身份证" + idPhoto);
            }
            if (portrait != null && portrait.startsWith("/")) {
                String path = PicUtils.compress(portrait);
                pics.add(path);
                args.put("portrait", path.substring(path.lastIndexOf("/") + 1));
                Log.d("renrirex", "个人信息   头像  " + portrait);
            }
            // 背景图
            if (surface != null && surface.startsWith("/")) {
                String path = PicUtils.compress(surface);
                pics.add(path);
                args.put("surface", path.substring(path.lastIndexOf("/") + 1));
                Log.d("renrirex", "个人信息   背景  " + surface);
            }
            if (album != null) {
                String[] albumPics = album.split(" ");
                for (int i = 0; i < albumPics.length; i++) {
                    if (albumPics[i].startsWith("/")) {
                        String path = PicUtils.compress(albumPics[i]);
                        pics.add(path);
                        albumPics[i] = path.substring(path
                                .lastIndexOf("/") + 1);
                    }
                }
                // Album names are rejoined with single spaces, with already-uploaded names kept in
                // place.
                args.put("album", TextUtils.join(" ", albumPics));
            }
        } catch (Exception e) {
            Log.e(TAG, "modifyUser error", e);
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.modifyUserInfo.ordinal();
            message.obj = e;
            message.sendToTarget();
            // A failure during any compression ends here with a 500 message, and no request is
            // queued.
            return;
        }
        // The request is queued only after every image has been processed, outside the try.
        if (pics.size() > 0) {
            String[] files = new String[pics.size()];
            pics.toArray(files);
            doTokenedApi(Url.modifyUserInfo, args, handler, files);
        } else {
            doTokenedApi(Url.modifyUserInfo, args, handler);
        }
    }

    /**
     * Sends the push token as given under pushToken.
     */
    public static void setPushToken(String pushToken,
                                    HttpResponseHandler handler) {
        try {
            JSONObject args = new JSONObject();
            args.put("pushToken", pushToken);
            doTokenedApi(Url.setPushToken, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.setPushToken.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    // -- setting -- //

    public static void feedback(String content, String pics,
                                HttpResponseHandler handler) {
        // Adds the app version, device, OS and screen as height x width, for example 1920x1080,
        // the reverse of the order logIn uses. pics, when given, are space-separated local paths
        // attached as files.
        try {
            JSONObject args = new JSONObject();
            args.put("content", content);
            args.put("version", RenrirexContext.getPackageInfo().versionName);
            args.put("device", RenrirexContext.getDevice());
            args.put("os", RenrirexContext.getOS());
            args.put("screen", RenrirexContext.screenHeight + "x"
                    + RenrirexContext.screenWidth);
            if (pics != null) {
                doTokenedApi(Url.feedback, args, handler, pics.split(" "));
            } else {
                doTokenedApi(Url.feedback, args, handler);
            }
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.feedback.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    /**
     * Posts a feedback entry with type 1 directly on the pool, with token headers and a JSON body.
     * The Message is obtained up front with the feedback ordinal and passed to
     * handler.handleMessage on the worker thread. The callback therefore runs on that pool thread
     * and not through the handler's queue.
     */
    public static void crashReport(final String content,
                                   final HttpResponseHandler handler) {
        final Message message = handler.obtainMessage();
        message.what = Url.feedback.ordinal();
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject args = new JSONObject();
                    args.put("content", content);
                    args.put("version", RenrirexContext.getPackageInfo().versionName);
                    args.put("device", RenrirexContext.getDevice());
                    args.put("os", RenrirexContext.getOS());
                    args.put("screen", RenrirexContext.screenHeight + "x"
                            + RenrirexContext.screenWidth);
                    args.put("type", 1);
                    HttpPost httpPost = new HttpPost(Url.feedback.toString());
                    setRequestToken(httpPost);
                    httpPost.addHeader("Content-Type", "application/json");
                    httpPost.setEntity(new StringEntity(args.toString(),
                            "utf-8"));
                    String ret = HttpWorkClient.doRequest(httpPost);
                    message.arg1 = 200;
                    message.obj = ret;
                    // Delivered by direct call, so the handler code must not rely on running on
                    // its own looper thread here.
                    handler.handleMessage(message);
                } catch (Exception e) {
                    message.arg1 = 500;
                    message.obj = e;
                    handler.handleMessage(message);
                }
            }
        });
    }

    /**
     * location must be non-null; its coordinates and province, city, district and place are sent
     * with the user id. Only JSONException is caught.
     */
    public static void setLocation(long userId, LocationInfo location,
                                   HttpResponseHandler handler) {
        try {
            JSONObject args = new JSONObject();
            args.put("userId", userId);
            args.put("lng", location.lng);
            args.put("lat", location.lat);
            args.put("province", location.province);
            args.put("city", location.city);
            args.put("district", location.district);
            args.put("place", location.place);
            doTokenedApi(Url.setLocation, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.setLocation.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    // 删除活动
    public static void deleteEvent(long userId, HttpResponseHandler handler) {
        // The single argument is sent under the key activityId.
        try {
            JSONObject args = new JSONObject();
            args.put("activityId", userId);
            doTokenedApi(Url.deleteEvent, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.deleteEvent.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    // -- 屏蔽 -- //

    public static void shield(long userId, HttpResponseHandler handler) {
        // userId goes under the key targetId.
        try {
            JSONObject args = new JSONObject();
            args.put("targetId", userId);
            doTokenedApi(Url.shield, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.shield.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    /**
     * Uses the same targetId key as shield, against cancelShield.
     */
    public static void cancelShield(long userId, HttpResponseHandler handler) {
        try {
            JSONObject args = new JSONObject();
            args.put("targetId", userId);
            doTokenedApi(Url.cancelShield, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.cancelShield.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    /**
     * The userId argument is not sent; the request carries only the token headers and no body.
     */
    public static void getShieldList(long userId, HttpResponseHandler handler) {
        doTokenedApi(Url.getShieldList, null, handler);
    }

    // -- letter -- //

    // 发送消息
    public static void sendLetter(Letter letter, HttpResponseHandler handler) {

        // On the push path, it builds a PushMessage whose payload carries the letter's content,
        // coordinates and group extra plus the current user's gender, nickname, portrait and id.
        // It publishes this to the letter's uid as the topic, passing the handler on to
        // PushService. On the HTTP path it sends recipient, category, content and the current
        // location as "lng,lat", for example "116.3,39.9".
        try {
            if (USE_MQTT_PUSH_SERVER) {
                PushMessage pm = new PushMessage();
                pm.category = letter.getCategory();
                PushMessage.Payload payload = new PushMessage.Payload();
                payload.b = letter.getContent();
                payload.g = RenrirexContext.getPersonInfo().getGender();
                payload.l = letter.getLngLat();
                payload.n = RenrirexContext.getPersonInfo().getNickName();
                payload.p = RenrirexContext.getPersonInfo().getPortrait();
                payload.u = RenrirexContext.getPersonInfo().getUserId();
                payload.e = letter.getGroupExtra();
                pm.payload = payload;
                // How and whether handler is notified on this path is decided by
                // PushService.publish.
                PushService.publish(String.valueOf(letter.getUid()), pm.toJsonString(), handler);
            } else {
                JSONObject args = new JSONObject();
                args.put("to", letter.getUid());
                args.put("category", letter.getCategory());
                args.put("content", letter.getContent());
                args.put("lngLat", RenrirexContext.getLocation().lng + ","
                        + RenrirexContext.getLocation().lat);
                doTokenedApi(Url.sendLetter, args, handler);
            }

        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.sendLetter.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    /**
     * Group variant. The push topic is g/ followed by a JSON object with the group id as audience,
     * for example g/{"audience":42}. The group extra is rebuilt from the letter's uid, portrait
     * and name, and keeps V from the letter's stored group extra when that JSON parses to an
     * object.
     */
    public static void sendGroupLetter(Letter letter, HttpResponseHandler handler) {
        try {
            if (USE_MQTT_PUSH_SERVER) {
                PushMessage pm = new PushMessage();
                pm.category = letter.getCategory();
                PushMessage.Payload payload = new PushMessage.Payload();
                payload.b = letter.getContent();
                payload.g = RenrirexContext.getPersonInfo().getGender();
                payload.l = letter.getLngLat();
                payload.n = RenrirexContext.getPersonInfo().getNickName();
                payload.p = RenrirexContext.getPersonInfo().getPortrait();
                payload.u = RenrirexContext.getPersonInfo().getUserId();

                PushMessage.GroupExtra g = new PushMessage.GroupExtra();
                g.gid = letter.getUid();
                g.gp = letter.getPortrait();
                g.gt = letter.getName();
                // Gson returns null for null input, so a letter without a stored group extra skips
                // the copy below.
                PushMessage.GroupExtra groupExtra = RenrirexContext.gson.fromJson(letter.getGroupExtra(), PushMessage.GroupExtra.class);
                if (groupExtra != null) {
                    g.V = groupExtra.V;
                }
                payload.e = RenrirexContext.gson.toJson(g);
                pm.payload = payload;
                PushService.publish("g/{\"audience\":" + letter.getGroupid() + "}", pm.toJsonString(), handler);
            } else {
                JSONObject args = new JSONObject();
                // Over HTTP, the group id is the recipient under to, and the rest matches
                // sendLetter.
                args.put("to", letter.getGroupid());
                args.put("category", letter.getCategory());
                args.put("content", letter.getContent());
                args.put("lngLat", RenrirexContext.getLocation().lng + ","
                        + RenrirexContext.getLocation().lat);
                doTokenedApi(Url.sendLetter, args, handler);
            }
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.sendLetter.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    // -- 评论 -- //

    public static void publishEvaluate(double lng, double lat,
                                       long targetUserId, String content, String pics,
                                       HttpResponseHandler handler) {
        // pics, when non-null, are space-separated local paths attached as files; targetUserId
        // names the user being evaluated.
        try {
            JSONObject args = new JSONObject();
            args.put("content", content);
            args.put("lng", lng);
            args.put("lat", lat);
            args.put("targetUserId", targetUserId);
            if (pics != null) {
                doTokenedApi(Url.publishEvaluate, args, handler,
                        pics.split(" "));
            } else {
                doTokenedApi(Url.publishEvaluate, args, handler);
            }
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.publishEvaluate.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    // 获取评论列表
    public static void getEvaluates(long userId, long evaluateId, long lastId,
                                    int size, HttpResponseHandler handler) {
        // Pages a user's evaluations by lastId and count, with evaluateId also sent.
        try {
            JSONObject args = new JSONObject();
            args.put("userId", userId);
            args.put("evaluateId", evaluateId);
            args.put("lastId", lastId);
            args.put("count", size);
            doTokenedApi(Url.getEvaluates, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.getEvaluates.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    /**
     * Coordinates are passed in by the caller, unlike agreeAnswer, which reads the current
     * location itself.
     */
    public static void agreeEvaluate(long targetUserId, long evaluateId,
                                     double lng, double lat, HttpResponseHandler handler) {
        try {
            JSONObject args = new JSONObject();
            args.put("targetUserId", targetUserId);
            args.put("evaluateId", evaluateId);
            args.put("lng", lng);
            args.put("lat", lat);
            doTokenedApi(Url.agreeEvaluate, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.agreeEvaluate.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    /**
     * Sends the same pair of ids as agreeEvaluate, without location.
     */
    public static void cancelAgreeEvaluate(long targetUserId, long evaluateId,
                                           HttpResponseHandler handler) {
        try {
            JSONObject args = new JSONObject();
            args.put("targetUserId", targetUserId);
            args.put("evaluateId", evaluateId);
            doTokenedApi(Url.cancelAgreeEvaluate, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.cancelAgreeEvaluate.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    /**
     * Takes evaluateId first but sends both values under named keys, so only the argument order
     * differs from cancelAgreeEvaluate.
     */
    public static void deleteEvaluate(long evaluateId, long targetUserId,
                                      HttpResponseHandler handler) {
        try {
            JSONObject args = new JSONObject();
            args.put("targetUserId", targetUserId);
            args.put("evaluateId", evaluateId);
            doTokenedApi(Url.deleteEvaluate, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.deleteEvaluate.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    /**
     * Sends the same keys as getAgreesEvalute, including size under count, under the
     * getEvaluateAgrees ordinal.
     */
    public static void getEvaluateAgrees(long targetUserId, long evaluateId,
                                         long lastId, int size, HttpResponseHandler handler) {
        try {
            JSONObject args = new JSONObject();
            args.put("targetUserId", targetUserId);
            args.put("evaluateId", evaluateId);
            args.put("lastId", lastId);
            args.put("count", size);
            doTokenedApi(Url.getEvaluateAgrees, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.getEvaluateAgrees.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    /**
     * Sends the installed versionCode with platform 1; the reply is left to the handler to
     * interpret.
     */
    public static void checkUpdate(HttpResponseHandler handler) {
        try {
            JSONObject args = new JSONObject();
            args.put("versionCode", RenrirexContext.getPackageInfo().versionCode);
            args.put("platform", 1);
            doTokenedApi(Url.checkUpdate, args, handler);
        } catch (JSONException e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.checkUpdate.ordinal();
            message.obj = e;
            message.sendToTarget();
        }

    }

    /**
     * Posts a comment on an answer to the sendReply path. domainId is added only when positive,
     * and any exception while building is reported.
     */
    public static void ReplyAnswers(long domainId, long answerId,
                                    long commentedUserId, String content, double lng,
                                    double lat, HttpResponseHandler handler) {
        try {
            JSONObject args = new JSONObject();
            if (domainId > 0) {
                args.put("domainId", domainId);
            }
            args.put("answerId", answerId);
            args.put("commentedUserId", commentedUserId);
            args.put("content", content);
            args.put("lng", lng);
            args.put("lat", lat);
            doTokenedApi(Url.sendReply, args, handler);
        } catch (Exception e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.sendReply.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    /**
     * Sends only commentId under the deleteComment ordinal.
     */
    public static void deleteComment(long commentId, HttpResponseHandler handler) {
        try {
            JSONObject args = new JSONObject();
            args.put("commentId", commentId);
            doTokenedApi(Url.deleteComment, args, handler);
        } catch (Exception e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.deleteComment.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

    // 根据ID获取回答
    public static void getOneAnswer(long questionId, long answerId,
                                    HttpResponseHandler handler) {
        // Fetches one answer by questionId and answerId, reported under the oneAnswer ordinal.
        try {
            JSONObject args = new JSONObject();
            args.put("questionId", questionId);
            args.put("answerId", answerId);
            doTokenedApi(Url.oneAnswer, args, handler);
        } catch (Exception e) {
            Message message = handler.obtainMessage();
            message.arg1 = 500;
            message.what = Url.oneAnswer.ordinal();
            message.obj = e;
            message.sendToTarget();
        }
    }

}
