/*
 * Runs one HTTP request on a background thread and returns the body on the UI thread. The
 * constructor chosen sets the mode: form-encoded POST, multipart POST with files, or GET.
 * onPreExecute may show a progress dialog over the given activity, doInBackground sends the
 * request with the stored session cookie and saves any new one, and onPostExecute dismisses the
 * dialog and then calls the FinishCallback with the text, or null, and the status code.
 * setCancelable and setCancel only affect the dialog when called before execute.
 */
package com.gardanex.watermaster.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.gardanex.watermaster.util.CommunicationUtil;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 异步网络请求 <br>
 * 表单POST、多段上传POST、GET；后台执行，结果在UI线程回调；会话Cookie保存在CommunicationUtil中并随请求发送
 */
public class AsyncConnectHelper extends AsyncTask<Void, Void, String> {

    private static final int TIMEOUT = 15000;
    /**
     * Fixed when the class loads and shared by every multipart request from this process.
     */
    private static final String BOUNDARY = "----watermaster" + System.currentTimeMillis();

    private List<NameValuePair> params;
    private Map<String, String> files;
    private String url;
    private boolean multipart = false;
    private boolean get = false;
    private FinishCallback callback;
    private Activity progressParent;
    private ProgressDialog dialog;
    private boolean cancelable = false;
    private DialogInterface.OnCancelListener cancelListener;
    /**
     * Stays -1 when no response arrives, such as on a connection failure, so the callback can tell
     * that apart from an HTTP error code.
     */
    private int responseCode = -1;

    /**
     * 请求结束回调（UI线程）
     */
    public interface FinishCallback {
        /**
         * @param rs 返回内容，失败时为null
         * @param responseCode HTTP返回码
         */
        boolean onReturn(String rs, int responseCode);
    }

    /**
     * 表单POST
     */
    public AsyncConnectHelper(List<NameValuePair> params, String url, FinishCallback callback, Activity progressParent) {
        this.params = params;
        this.url = url;
        this.callback = callback;
        this.progressParent = progressParent;
    }

    /**
     * 多段上传POST，files：字段名->本地文件路径
     */
    public AsyncConnectHelper(Map<String, String> files, List<NameValuePair> params, String url, boolean multipart,
                              FinishCallback callback, Activity progressParent) {
        this(params, url, callback, progressParent);
        this.files = files;
        // With multipart false the files are ignored and only params are sent, form-encoded.
        this.multipart = multipart;
    }

    /**
     * 多段上传POST，文件字段名为file0、file1...
     */
    public AsyncConnectHelper(ArrayList<String> files, List<NameValuePair> params, String url, boolean multipart,
                              FinishCallback callback, Activity progressParent) {
        this(params, url, callback, progressParent);
        // A LinkedHashMap keeps the list order, so paths go out as file0, file1 and so on in
        // sequence; a null list gives an empty map.
        this.files = new LinkedHashMap<String, String>();
        for (int i = 0; files != null && i < files.size(); i++) {
            this.files.put("file" + i, files.get(i));
        }
        this.multipart = multipart;
    }

    /**
     * GET
     */
    public AsyncConnectHelper(String url, FinishCallback callback, Activity progressParent) {
        this.url = url;
        this.callback = callback;
        this.progressParent = progressParent;
        // GET sends no params or files, so the url must already carry any query string.
        this.get = true;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setCancel(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    @Override
    protected void onPreExecute() {
        // No dialog is shown without an activity or when it is finishing, since a dialog over a
        // finishing activity can fail to attach.
        if (progressParent != null && !progressParent.isFinishing()) {
            dialog = new ProgressDialog(progressParent);
            dialog.setMessage("请等待...");
            dialog.setCancelable(cancelable);
            dialog.setOnCancelListener(cancelListener);
            dialog.show();
        }
    }

    @Override
    protected String doInBackground(Void... voids) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setUseCaches(false);
            // The stored cookie goes with every request, GETs included.
            String cookie = CommunicationUtil.getCookie();
            if (cookie != null) {
                conn.setRequestProperty("Cookie", cookie);
            }
            if (!get) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                byte[] body;
                if (multipart) {
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                    body = multipartBody();
                } else {
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    body = formBody().getBytes("UTF-8");
                }
                // Fixed-length mode needs the exact byte count up front, which is why both body
                // builders return the complete body in memory.
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream os = conn.getOutputStream();
                os.write(body);
                os.close();
            }
            responseCode = conn.getResponseCode();
            String setCookie = conn.getHeaderField("Set-Cookie");
            if (setCookie != null) {
                // Only the name=value part before the first semicolon is kept, dropping attributes
                // such as path; it is saved before the status check, so even an error response can
                // update the session.
                CommunicationUtil.setCookie(setCookie.split(";")[0]);
            }
            // Any status other than 200 yields null, while responseCode still gives the callback
            // the real code.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return new String(read(conn.getInputStream()), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on success and on failure alike.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String rs) {
        dismiss();
        if (callback != null) {
            // The boolean the callback returns is not used here.
            callback.onReturn(rs, responseCode);
        }
    }

    @Override
    protected void onCancelled(String rs) {
        // A cancelled task only removes the dialog; the callback is not invoked.
        dismiss();
    }

    private void dismiss() {
        // The dialog is null when none was shown, and may already be gone if the user cancelled
        // it.
        if (dialog != null && dialog.isShowing()) {
            try {
                // Dismissing can throw once the activity's window is gone; the error is only
                // logged.
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private String formBody() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; params != null && i < params.size(); i++) {
            NameValuePair pair = params.get(i);
            // Pairs are joined with & and names and values are URL-encoded as UTF-8; a null value
            // leaves nothing after the equals sign, e.g. a=1 and b=null give a=1&b=.
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
            if (pair.getValue() != null) {
                sb.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
        }
        return sb.toString();
    }

    private byte[] multipartBody() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; params != null && i < params.size(); i++) {
            NameValuePair pair = params.get(i);
            // Each text field becomes its own part: boundary line, Content-Disposition with the
            // name, a blank line, the value and CRLF; a null value is sent as empty.
            out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + pair.getName()
                    + "\"\r\n\r\n" + (pair.getValue() == null ? "" : pair.getValue()) + "\r\n").getBytes("UTF-8"));
        }
        if (files != null) {
            for (Map.Entry<String, String> entry : files.entrySet()) {
                File file = new File(entry.getValue());
                // File parts carry the file's own name and a generic binary type.
                out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                        + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                // Each file is read fully into memory, so memory use grows with the total upload
                // size.
                out.write(read(new FileInputStream(file)));
                out.write("\r\n".getBytes("UTF-8"));
            }
        }
        // The closing boundary ends with two hyphens, marking the end of the body.
        out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
        return out.toByteArray();
    }

    /**
     * Reads the stream to its end in 4096-byte chunks, then closes it.
     */
    private static byte[] read(InputStream is) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        is.close();
        return out.toByteArray();
    }
}
