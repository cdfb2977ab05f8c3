/*
 * Wraps every server request the app makes in an asynchronous AsyncConnectHelper task and reports
 * each result either to an Android Handler as a Message or to a FinishCallback. Each public call
 * builds its request (a GET URL, form fields for a POST, or files plus fields for a multipart form
 * post) and hands it to one of the doGet, doPost or doFormPost methods. Those methods share the
 * mStartedTag set, so a second request with the same tag is refused until the first one finishes
 * or is cancelled. Getting the instance also starts a background login with the stored credentials
 * whenever no session cookie is held.
 */
package com.gardanex.watermaster.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.gardanex.watermaster.util.CommunicationUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AppConnHelper {

    /**
     * Tags of requests now in flight. A tag is added when its request starts and removed when it
     * returns or its progress dialog is cancelled, so at most one request per non-null tag runs at
     * a time.
     */
    private Set<String> mStartedTag = new HashSet<String>();

    /**
     * Lazily created single instance, shared by every caller through getInstance.
     */
    private static AppConnHelper instance = null;

    private AppConnHelper() {
    }

    /**
     * Creates the instance on first use, then on every call starts a silent re-login if
     * CommunicationUtil holds no cookie and both a user id and a password are stored. The instance
     * is returned at once, without waiting for that login to finish.
     */
    public static AppConnHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AppConnHelper();
        }

        if (CommunicationUtil.getCookie() == null) {
            String userid = ResHelper.getInstance(context).getUserid();
            String password = ResHelper.getInstance(context).getPassword();
            if (userid != null && password != null) {
                // No handler and no dialog, so the login reply is discarded. Because it runs under
                // the "login" tag, an explicit login called while this one is pending returns
                // false and sends nothing.
                instance.login(userid, password, null, 0, null, false, null, null);
            }
        }

        return instance;
    }

    /**
     * These overloads fill in defaults (no dialog, not cancelable, no listener, no data) and end
     * in the full getFromServer below.
     */
    public boolean getFromServer(String url, Handler handler, int handlerTag) {
        return getFromServer(url, handler, handlerTag, null, false, null, null);
    }

    public boolean getFromServer(String url, Handler handler, int handlerTag, String data) {
        return getFromServer(url, handler, handlerTag, null, false, null, data);
    }

    public boolean getFromServer(String url, Handler handler, int handlerTag, Activity progressDlgParent, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        return getFromServer(url, handler, handlerTag, progressDlgParent, cancelable, cancelListener, null);
    }

    /**
     * The URL doubles as the tag, so two GETs to the same URL cannot overlap. For example, calling
     * this twice with the same URL before the first reply starts one task and returns false the
     * second time.
     */
    public boolean getFromServer(String url, Handler handler, int handlerTag, Activity progressDlgParent, boolean cancelable, DialogInterface.OnCancelListener cancelListener, String data) {
        return doGet(url, handler, handlerTag, url, progressDlgParent, cancelable, cancelListener, data);
    }

    /**
     * The version-code URL is fetched twice: once as the address and once as the tag, so version
     * checks follow the same one-at-a-time rule.
     */
    public boolean getVersionCode(Handler handler, int handlerTag, Activity progressDlgParent, boolean cancelable, DialogInterface.OnCancelListener cancelListener, String data) {
        return doGet(AppCommHelper.getUrlVersionCode(), handler, handlerTag, AppCommHelper.getUrlVersionCode(), progressDlgParent, cancelable, cancelListener, data);
    }

    public boolean getFromServer(String url, AsyncConnectHelper.FinishCallback callback) {
        return getFromServer(url, callback, null, false, null);
    }

    /**
     * Callback-based GET. The result goes to callback.onReturn instead of a Handler, and callback
     * must not be null because the wrapper calls it unconditionally.
     */
    public boolean getFromServer(String url, AsyncConnectHelper.FinishCallback callback, Activity progressDlgParent, boolean cancelable,
                                 DialogInterface.OnCancelListener cancelListener) {
        return doGet(url, callback, url, progressDlgParent, cancelable, cancelListener);
    }

    /**
     * Posts the user id and password as form fields. Returns false without sending if a login
     * (including one started by getInstance) is still pending.
     */
    public boolean login(String userid, String password, Handler handler, int handlerTag, Activity progressDlgParent, boolean cancelable,
                         DialogInterface.OnCancelListener cancelListener, String data) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("userid", userid));
        nameValuePairs.add(new BasicNameValuePair("password", password));

        return doPost(nameValuePairs, AppCommHelper.getUrlLogin(), handler, handlerTag, progressDlgParent, "login", cancelable, cancelListener, data);
    }

    public boolean logout(Handler handler, int handlerTag, Activity progressDlgParent, boolean cancelable,
                          DialogInterface.OnCancelListener cancelListener, String data) {
        // An empty field list is still passed, so the request goes out as a POST with no form
        // fields.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        return doPost(nameValuePairs, AppCommHelper.getUrlLogout(), handler, handlerTag, progressDlgParent, "logout", cancelable, cancelListener, data);
    }

    public boolean regist(String userid, String password, Handler handler, int handlerTag, Activity progressDlgParent, boolean cancelable,
                          DialogInterface.OnCancelListener cancelListener, String data) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("userid", userid));
        nameValuePairs.add(new BasicNameValuePair("password", password));

        return doPost(nameValuePairs, AppCommHelper.getUrlRegist(), handler, handlerTag, progressDlgParent, "regist", cancelable, cancelListener, data);
    }

    public boolean sendmsgcode(String phone, Handler handler, int handlerTag, Activity progressDlgParent, boolean cancelable,
                               DialogInterface.OnCancelListener cancelListener, String data) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // The phone number travels in a form field named "p".
        nameValuePairs.add(new BasicNameValuePair("p", phone));

        return doPost(nameValuePairs, AppCommHelper.getSendMsgCode(), handler, handlerTag, progressDlgParent, "sendmsgcode", cancelable, cancelListener, data);
    }

    public boolean modifyPwd(String password, String newpassword, Handler handler, int handlerTag, Activity progressDlgParent, boolean cancelable,
                             DialogInterface.OnCancelListener cancelListener, String data) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("password", password));
        nameValuePairs.add(new BasicNameValuePair("newpassword", newpassword));

        return doPost(nameValuePairs, AppCommHelper.getUrlChangPwd(), handler, handlerTag, progressDlgParent, "modifyPwd", cancelable, cancelListener, data);
    }

    public boolean findPwd(String userid, Handler handler, int handlerTag, Activity progressDlgParent, boolean cancelable,
                           DialogInterface.OnCancelListener cancelListener, String data) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("userid", userid));

        return doPost(nameValuePairs, AppCommHelper.getUrlFindPwd(), handler, handlerTag, progressDlgParent, "findPwd", cancelable, cancelListener, data);
    }

    public boolean resetPwd(String password, String code, Handler handler, int handlerTag, Activity progressDlgParent, boolean cancelable,
                            DialogInterface.OnCancelListener cancelListener, String data) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("password", password));
        nameValuePairs.add(new BasicNameValuePair("code", code));

        return doPost(nameValuePairs, AppCommHelper.getUrlResetPwd(), handler, handlerTag, progressDlgParent, "resetPwd", cancelable, cancelListener, data);
    }

    public boolean rankinfo(String userid, String month, Handler handler, int handlerTag, Activity progressDlgParent, boolean cancelable,
                            DialogInterface.OnCancelListener cancelListener, String data) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("userid", userid));
        nameValuePairs.add(new BasicNameValuePair("month", month));

        return doPost(nameValuePairs, AppCommHelper.getUrlRankInfo(), handler, handlerTag, progressDlgParent, "rankinfo", cancelable, cancelListener, data);
    }

    public boolean rankuser(String userid, String month, String top, Handler handler, int handlerTag, Activity progressDlgParent, boolean cancelable,
                            DialogInterface.OnCancelListener cancelListener, String data) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("userid", userid));
        nameValuePairs.add(new BasicNameValuePair("month", month));
        nameValuePairs.add(new BasicNameValuePair("top", top));

        return doPost(nameValuePairs, AppCommHelper.getUrlRankUser(), handler, handlerTag, progressDlgParent, "rankuser", cancelable, cancelListener, data);
    }

    /**
     * Each of the plan, drink and user sync calls sends its whole payload as one "list" field.
     * Each call has its own tag, so an upload and a download can run together, but two of the same
     * kind cannot.
     */
    public boolean downlowadplan2(String ids, Handler handler, int handlerTag, Activity progressDlgParent, boolean cancelable,
                                  DialogInterface.OnCancelListener cancelListener, String data) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("list", ids));

        return doPost(nameValuePairs, AppCommHelper.getUrlDownlowadplan2(), handler, handlerTag, progressDlgParent, "downlowadplan2", cancelable, cancelListener, data);
    }

    public boolean uploadplan2(String items, Handler handler, int handlerTag, Activity progressDlgParent, boolean cancelable,
                               DialogInterface.OnCancelListener cancelListener, String data) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("list", items));

        return doPost(nameValuePairs, AppCommHelper.getUrlUploadplan2(), handler, handlerTag, progressDlgParent, "uploadplan2", cancelable, cancelListener, data);
    }

    public boolean downloaddrink(String ids, Handler handler, int handlerTag, Activity progressDlgParent, boolean cancelable,
                                 DialogInterface.OnCancelListener cancelListener, String data) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("list", ids));

        // The tag string differs from the method name. Only its uniqueness matters, since it is
        // used solely as a key in mStartedTag.
        return doPost(nameValuePairs, AppCommHelper.getUrlDownloaddrink(), handler, handlerTag, progressDlgParent, "downlowaddrink", cancelable, cancelListener, data);
    }

    public boolean uploaddrink(String items, Handler handler, int handlerTag, Activity progressDlgParent, boolean cancelable,
                               DialogInterface.OnCancelListener cancelListener, String data) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("list", items));

        return doPost(nameValuePairs, AppCommHelper.getUrlUploaddrink(), handler, handlerTag, progressDlgParent, "uplowaddrink", cancelable, cancelListener, data);
    }

    public boolean downlowaduser(String uid, Handler handler, int handlerTag, Activity progressDlgParent, boolean cancelable,
                                 DialogInterface.OnCancelListener cancelListener, String data) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("uid", uid));

        return doPost(nameValuePairs, AppCommHelper.getUrlDownlowaduser(), handler, handlerTag, progressDlgParent, "downlowaduser", cancelable, cancelListener, data);
    }

    public boolean uploaduser(String items, Handler handler, int handlerTag, Activity progressDlgParent, boolean cancelable,
                              DialogInterface.OnCancelListener cancelListener, String data) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("list", items));

        return doPost(nameValuePairs, AppCommHelper.getUrlUploaduser(), handler, handlerTag, progressDlgParent, "uploaduser", cancelable, cancelListener, data);
    }

    /**
     * Sends the user id as a field together with the given files through the Map-based multipart
     * form post.
     */
    public boolean uploadhead(String userid, Map<String, String> files, Handler handler, int handlerTag, Activity progressDlgParent, boolean cancelable,
                              DialogInterface.OnCancelListener cancelListener, String data) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("userid", userid));

        return doFormPost(files, nameValuePairs, AppCommHelper.getUrlUploadhead(), handler, handlerTag, progressDlgParent, "uploadhead", cancelable, cancelListener, data);
    }

    public boolean advice(String text, Handler handler, int handlerTag, Activity progressDlgParent, boolean cancelable,
                          DialogInterface.OnCancelListener cancelListener, String data) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("content", text));

        return doPost(nameValuePairs, AppCommHelper.getUrlAdvice(), handler, handlerTag, progressDlgParent, "advice", cancelable, cancelListener, data);
    }

    /**
     * Each of the four values becomes its own form field on the comment URL.
     */
    public boolean pubCmt(String msgid, String parentid, String content, String forward, Handler handler, int handlerTag, Activity progressDlgParent, boolean cancelable,
                          DialogInterface.OnCancelListener cancelListener, String data) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("msgid", msgid));
        nameValuePairs.add(new BasicNameValuePair("parentid", parentid));
        nameValuePairs.add(new BasicNameValuePair("content", content));
        nameValuePairs.add(new BasicNameValuePair("forward", forward));

        return doPost(nameValuePairs, AppCommHelper.getUrlCmt(), handler, handlerTag, progressDlgParent, "pubCmt", cancelable, cancelListener, data);
    }

    /**
     * Shared body of every form POST. When the tag is free, it creates the task, wires in the
     * result and cancel callbacks, and starts it. It returns true only if a task was started, and
     * false when a request with the same tag is still running.
     */
    private boolean doPost(List<NameValuePair> nameValuePairs, String url, Handler handler, int handlerTag, Activity progressDlgParent, String tag,
                           boolean cancelable, DialogInterface.OnCancelListener cancelCallback, String data) {

        boolean started = false;
        // A null tag skips the duplicate check entirely, so untagged requests can always run in
        // parallel.
        if (!mStartedTag.contains(tag) || tag == null) {
            if (tag != null) {
                // The tag is reserved before execute, so a second call arriving before this task
                // begins is already refused.
                mStartedTag.add(tag);
            }
            AsyncConnectHelper conn = new AsyncConnectHelper(nameValuePairs, url,
                    getFinishCallback(handler, handlerTag, tag, data), progressDlgParent);
            conn.setCancelable(cancelable);
            // A cancel hook is attached only for cancelable dialogs. Without it, a non-cancelable
            // request frees its tag only when the finish callback runs.
            if (cancelable) {
                conn.setCancel(getCancelListener(cancelCallback, tag, conn));
            }

            conn.execute();
            started = true;
        }

        return started;
    }

    /**
     * Multipart variant that takes files as a Map. It follows the same tag rules as doPost and
     * passes true to the task's multipart constructor.
     */
    private boolean doFormPost(Map<String, String> files, List<NameValuePair> nameValuePairs, String url, Handler handler, int handlerTag, Activity progressDlgParent,
                               String tag, boolean cancelable, DialogInterface.OnCancelListener cancelCallback, String data) {

        boolean started = false;
        if (!mStartedTag.contains(tag) || tag == null) {
            if (tag != null) {
                mStartedTag.add(tag);
            }
            AsyncConnectHelper conn = new AsyncConnectHelper(files, nameValuePairs, url, true,
                    getFinishCallback(handler, handlerTag, tag, data), progressDlgParent);
            conn.setCancelable(cancelable);
            if (cancelable) {
                conn.setCancel(getCancelListener(cancelCallback, tag, conn));
            }

            conn.execute();
            started = true;
        }

        return started;
    }

    /**
     * Same as the Map version, but the files arrive as an ArrayList of strings. It is protected so
     * that subclasses can call it.
     */
    protected boolean doFormPost(ArrayList<String> files, List<NameValuePair> nameValuePairs, String url, Handler handler, int handlerTag, Activity progressDlgParent,
                                 String tag, boolean cancelable, DialogInterface.OnCancelListener cancelCallback, String data) {

        boolean started = false;
        if (!mStartedTag.contains(tag) || tag == null) {
            if (tag != null) {
                mStartedTag.add(tag);
            }
            AsyncConnectHelper conn = new AsyncConnectHelper(files, nameValuePairs, url, true,
                    getFinishCallback(handler, handlerTag, tag, data), progressDlgParent);
            conn.setCancelable(cancelable);
            if (cancelable) {
                conn.setCancel(getCancelListener(cancelCallback, tag, conn));
            }

            conn.execute();
            started = true;
        }

        return started;
    }

    /**
     * GET counterpart of doPost that delivers its result through a Handler. The callers shown pass
     * the URL itself as the tag.
     */
    private boolean doGet(String url, Handler handler, int handlerTag, String tag, Activity progressDlgParent,
                          boolean cancelable, DialogInterface.OnCancelListener cancelCallback, String data) {
        boolean started = false;
        if (!mStartedTag.contains(tag) || tag == null) {
            if (tag != null) {
                mStartedTag.add(tag);
            }
            AsyncConnectHelper conn = new AsyncConnectHelper(url, getFinishCallback(handler, handlerTag, tag, data), progressDlgParent);
            conn.setCancelable(cancelable);
            if (cancelable) {
                conn.setCancel(getCancelListener(cancelCallback, tag, conn));
            }
            conn.execute();
            started = true;
        }

        return started;
    }

    /**
     * GET that reports through a FinishCallback. The caller's callback is wrapped so the tag is
     * released before it runs.
     */
    private boolean doGet(String url, AsyncConnectHelper.FinishCallback callback, String tag, Activity progressDlgParent,
                          boolean cancelable, DialogInterface.OnCancelListener cancelCallback) {
        boolean started = false;
        if (!mStartedTag.contains(tag) || tag == null) {
            if (tag != null) {
                mStartedTag.add(tag);
            }
            AsyncConnectHelper conn = new AsyncConnectHelper(url, getFinishCallback(callback, tag), progressDlgParent);
            conn.setCancelable(cancelable);
            if (cancelable) {
                conn.setCancel(getCancelListener(cancelCallback, tag, conn));
            }
            conn.execute();
            started = true;
        }

        return started;
    }

    private AsyncConnectHelper.FinishCallback getFinishCallback(final AsyncConnectHelper.FinishCallback callback, final String tag) {

        return new AsyncConnectHelper.FinishCallback() {
            public boolean onReturn(String rs, int responseCode) {
                // The tag is released before the caller's callback runs, so that callback may
                // start the same request again and not be refused.
                if (tag != null) {
                    mStartedTag.remove(tag);
                }

                callback.onReturn(rs, responseCode);
                return false;
            }
        };
    }

    /**
     * Builds the task's completion hook for Handler-based calls. It frees the tag, then posts one
     * Message, or nothing at all when handler is null.
     */
    private AsyncConnectHelper.FinishCallback getFinishCallback(final Handler handler, final int handlerTag, final String tag, final String data) {

        return new AsyncConnectHelper.FinishCallback() {
            public boolean onReturn(String rs, int responseCode) {
                if (tag != null) {
                    mStartedTag.remove(tag);
                }
                if (handler != null) {
                    // The message's what field is handlerTag, and obj holds the response text. The
                    // caller's data string comes back under the "data" key of the bundle, which
                    // lets a caller tell apart replies that share one handlerTag. The responseCode
                    // is not forwarded.
                    Message msg = handler.obtainMessage(handlerTag);
                    Bundle bundle = new Bundle();
                    bundle.putString("data", data);
                    msg.setData(bundle);
                    msg.obj = rs;
                    msg.sendToTarget();
                }
                return false;
            }
        };
    }

    /**
     * Runs when the progress dialog is cancelled. It frees the tag, stops the task, then calls the
     * caller's listener if one was given. Freeing the tag here means the same request can be
     * retried at once, even though the cancelled task never reaches its finish callback.
     */
    private DialogInterface.OnCancelListener getCancelListener(final DialogInterface.OnCancelListener cancel, final String tag, final AsyncConnectHelper conn) {
        return new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                if (tag != null) {
                    mStartedTag.remove(tag);
                }
                conn.cancel(true);
                if (cancel != null) {
                    cancel.onCancel(dialog);
                }
            }
        };
    }

}
