package com.torbenix.ejoysdk.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.EjoySysinfo;
import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.ejoysdk.utils.FileUtil;
import com.torbenix.ejoysdk.utils.JsonUtil;
import com.torbenix.ejoysdk.utils.LogUtil;
import com.torbenix.ejoysdk.utils.UIHandler;
import com.torbenix.ejoysdk.utils.tasks.TaskPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Shares a text, a link or a file with the system share sheet (SHARE_TO_SYSTEM) or with one named
 * app (SHARE_TO_APP). params: "text", "url", "title" (subject and sheet title), "path" (a file),
 * "mime" (its type; from the file name when absent), "package" (the app, SHARE_TO_APP only);
 * a chunk is shared as a file named by "name" (default share.png). The cbid is answered
 * {succ, code, msg} once the sheet or the app is started.
 */
public class SystemShare {
    private static final String TAG = "SystemShare";

    public static final int CODE_OK = 0;
    public static final int CODE_NOTHING_TO_SHARE = 2;
    public static final int CODE_FILE_ERROR = 3;
    public static final int CODE_NO_APP = 4;

    private static final String SHARE_DIR = "ejoysdk_share";

    public static void share(int cbid, JSONObject params, byte[] chunk) {
        prepareAndStart(cbid, params, chunk, null);
    }

    public static void shareToApp(int cbid, JSONObject params, byte[] chunk) {
        String pkg = params.optString("package");
        if (TextUtils.isEmpty(pkg)) {
            answer(cbid, CODE_NO_APP, "missing package");
            return;
        }
        prepareAndStart(cbid, params, chunk, pkg);
    }

    /** File work goes to the file pool; the activity is started on the main thread. */
    private static void prepareAndStart(final int cbid, final JSONObject params, final byte[] chunk, final String pkg) {
        TaskPool.postFileTask(new Runnable() {
            @Override
            public void run() {
                final Intent send;
                try {
                    send = buildSendIntent(params, chunk);
                } catch (IOException e) {
                    LogUtil.e(TAG, "share file failed: " + e.getMessage());
                    answer(cbid, CODE_FILE_ERROR, e.getMessage());
                    return;
                }
                if (send == null) {
                    answer(cbid, CODE_NOTHING_TO_SHARE, "nothing to share");
                    return;
                }
                UIHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        start(cbid, send, params.optString("title"), pkg);
                    }
                }, 0);
            }
        });
    }

    private static void start(int cbid, Intent send, String title, String pkg) {
        Context ctx = EjoySDK.getInstance().getCtx();
        if (ctx == null) {
            ctx = EjoySDK.getInstance().getAppCtx();
        }
        Intent intent;
        if (pkg != null) {
            send.setPackage(pkg);
            if (send.resolveActivity(ctx.getPackageManager()) == null) {
                answer(cbid, CODE_NO_APP, "app not installed or cannot receive this share: " + pkg);
                return;
            }
            intent = send;
        } else {
            intent = Intent.createChooser(send, TextUtils.isEmpty(title) ? null : title);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            answer(cbid, CODE_NO_APP, "no app can receive this share");
            return;
        }
        LogUtil.d(TAG, "share started " + (pkg != null ? "to " + pkg : "with the share sheet"));
        answer(cbid, CODE_OK, "");
    }

    /** The ACTION_SEND intent for params and chunk, or null when they hold nothing to share. */
    private static Intent buildSendIntent(JSONObject params, byte[] chunk) throws IOException {
        Context app = EjoySDK.getInstance().getAppCtx();
        String text = params.optString("text");
        String url = params.optString("url");
        if (!TextUtils.isEmpty(url)) {
            text = TextUtils.isEmpty(text) ? url : text + "\n" + url;
        }
        File file = null;
        if (chunk != null && chunk.length > 0) {
            String name = params.optString("name", "share.png");
            file = new File(shareDir(app), new File(name).getName());
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(chunk);
            } finally {
                out.close();
            }
        } else if (!TextUtils.isEmpty(params.optString("path"))) {
            file = new File(params.optString("path"));
            if (!file.isFile()) {
                throw new IOException("file not found: " + file.getPath());
            }
        }
        if (file == null && TextUtils.isEmpty(text)) {
            return null;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        if (!TextUtils.isEmpty(text)) {
            send.putExtra(Intent.EXTRA_TEXT, text);
        }
        if (!TextUtils.isEmpty(params.optString("title"))) {
            send.putExtra(Intent.EXTRA_SUBJECT, params.optString("title"));
        }
        if (file != null) {
            Uri uri;
            try {
                uri = contentUri(app, file);
            } catch (IllegalArgumentException e) {
                // A file outside the app's folders is handed on as a copy that the provider serves.
                File copy = new File(shareDir(app), file.getName());
                FileUtil.copy(file, copy);
                uri = contentUri(app, copy);
            }
            String mime = params.optString("mime");
            send.setType(TextUtils.isEmpty(mime) ? mimeTypeOf(file.getName()) : mime);
            send.putExtra(Intent.EXTRA_STREAM, uri);
            send.setClipData(ClipData.newRawUri(file.getName(), uri));
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        return send;
    }

    /**
     * The content URI under which the app's FileProvider hands one of its files to other apps;
     * IllegalArgumentException for a file outside the app's folders.
     */
    public static Uri contentUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + EjoySysinfo.FILE_PROVIDER_SUFFIX, file);
    }

    /** The MIME type that a file name's extension stands for, or application/octet-stream. */
    private static String mimeTypeOf(String name) {
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        return type != null ? type : "application/octet-stream";
    }

    private static File shareDir(Context app) throws IOException {
        File dir = new File(app.getCacheDir(), SHARE_DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir.getPath());
        }
        return dir;
    }

    private static void answer(int cbid, int code, String msg) {
        JSONObject result = new JSONObject();
        JsonUtil.putObject(result, "succ", code == CODE_OK);
        JsonUtil.putInt(result, "code", code);
        JsonUtil.putString(result, "msg", msg);
        LuaCall.onAsyncCallResponse(cbid, result, null);
    }
}
