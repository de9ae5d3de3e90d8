/*
 * Shows a full-window loading dialog whose content is built in code, with the progress indicator
 * chosen by API level: a decoded animated drawable from API 28, a LoadingMovie view from API 23,
 * and an indeterminate ProgressBar below that. Arguments set before showing carry a JSON option
 * string and a callback id. onCreate parses them and picks the window theme, and onCreateView
 * builds either a bare indicator or a titled panel with a cancel button. The cancel button
 * dismisses the tracked instance and sends a reply to LuaCall when the callback id is positive.
 */
package com.torbenix.ejoysdk.loading;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.ejoysdk.R;
import com.torbenix.ejoysdk.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * At most one loading dialog is tracked, through the static showingInstance. It is set in show()
 * and cleared in that loading's onDismiss().
 */
public class LoadingDialogFragment extends DialogFragment {
    // 日志标记
    private static final String TAG = "LoadingDialogFragment";

    // 单一实例引用
    private static LoadingDialogFragment showingInstance;

    // Loading配置选项
    private LoadingOption option = null;

    // 回调ID
    private int cbid = -1;

    /**
     * 创建带有标题和取消按钮的Loading视图
     * 包含圆角背景、进度指示器和取消按钮
     * 
     * @param activity 当前活动
     * @param option 包含标题和按钮文本的配置
     * @return 自定义Loading视图
     */
    private static View createCustomLoadingView(Activity activity, LoadingOption option) {
        // 创建根布局
        FrameLayout frameLayout = new FrameLayout(activity);
        // The root fills the dialog window, and its background of alpha 128 out of 255 (about 50%
        // black) dims everything behind the panel.
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // 原界面添加一个灰色的背景层
        int grayBackGroundColor = android.graphics.Color.argb(128, 0, 0, 0);
        frameLayout.setBackgroundColor(grayBackGroundColor);


        // 创建中央容器（所有内容都放在这个容器中）
        FrameLayout centerContainer = new FrameLayout(activity);
        // The container wraps its children, so the panel's size comes from them: at least 500 px
        // wide from the title, and 440 px tall from the button (320 px top margin plus 120 px
        // height).
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.CENTER);
        centerContainer.setLayoutParams(containerParams);

        // 创建进度指示器（进度条或动画）
        View progressView;

        // 根据Android版本创建不同类型的进度指示器
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Android 9.0 (API 28)及以上使用AnimatedImageDrawable
            LogUtil.i(TAG, "AnimatedImageDrawable loading");
            ImageView animationImageView = new ImageView(activity);
            progressView = animationImageView;
            // Any exception from decoding, or a ClassCastException if the resource does not decode
            // to an AnimatedImageDrawable, lands in the catch below, which swaps in a ProgressBar.
            ImageDecoder.Source source = ImageDecoder.createSource(
                    activity.getResources(), R.drawable.progressbar);
            try {
                AnimatedImageDrawable animatedImageDrawable =
                        (AnimatedImageDrawable) ImageDecoder.decodeDrawable(source);
                animationImageView.setImageDrawable(animatedImageDrawable);

                // 位于标题正上方
                FrameLayout.LayoutParams animParams = new FrameLayout.LayoutParams(
                        128, 128);
                animParams.gravity = android.view.Gravity.CENTER_HORIZONTAL;
                animationImageView.setLayoutParams(animParams);
                animationImageView.setTranslationY(0);

                // An AnimatedImageDrawable stays on its first frame until start() is called.
                animatedImageDrawable.start();
            } catch (Exception e) {
                e.printStackTrace();
                // The fallback takes the same 128x128 slot above the title as the other branches.
                progressView = new ProgressBar(activity);
                progressView.setLayoutParams(new FrameLayout.LayoutParams(128, 128, Gravity.CENTER_HORIZONTAL));
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 6.0 (API 23)到Android 8.x使用Movie
            LogUtil.i(TAG, "Movie loading");
            LoadingMovie loadingView = new LoadingMovie(activity);
            progressView = loadingView;
            // This branch plays a raw resource through LoadingMovie instead of decoding a
            // drawable.
            loadingView.setResource(R.raw.ejoysdk_progressbar);

            // 位于标题正上方
            FrameLayout.LayoutParams animParams = new FrameLayout.LayoutParams(
                    128, 128);
            animParams.gravity = android.view.Gravity.CENTER_HORIZONTAL;
            loadingView.setLayoutParams(animParams);
            loadingView.setTranslationY(0);
        } else {
            // Android 6.0以下使用标准进度条
            LogUtil.i(TAG, "progressbar");
            ProgressBar progressBar = new ProgressBar(activity);
            progressView = progressBar;
            progressBar.setIndeterminate(true);

            // 位于标题正上方
            FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
                    128, 128);
            progressParams.gravity = android.view.Gravity.CENTER_HORIZONTAL;
            progressBar.setLayoutParams(progressParams);
            progressBar.setTranslationY(0);
        }

        // The empty 128x128 view keeps the top slot filled whatever size the progress view takes,
        // so the title and button margins below are measured from a fixed area. It is added first,
        // so the progress view is drawn over it.
        View placeHolderView = new View(activity);
        placeHolderView.setLayoutParams(new FrameLayout.LayoutParams(
                128, 128, Gravity.CENTER_HORIZONTAL));
        placeHolderView.setTranslationY(0);
        centerContainer.addView(placeHolderView);
        centerContainer.addView(progressView);

        // 创建标题文本视图
        TextView titleTextView = new TextView(activity);
        // The title is non-empty here, because createLoadingView only routes here when it is.
        titleTextView.setText(option.title);
        titleTextView.setGravity(android.view.Gravity.CENTER);
        titleTextView.setTextSize(14);
        titleTextView.setTextColor(android.graphics.Color.WHITE);
        titleTextView.setMaxLines(2);
        titleTextView.setSingleLine(true);

        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(
                500,  // 固定宽度500像素
                FrameLayout.LayoutParams.WRAP_CONTENT);
        titleParams.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        // With the 128 px slot above, this leaves a 72 px gap between the indicator and the title.
        titleParams.topMargin = 200; // 位于动画下方
        titleTextView.setLayoutParams(titleParams);
        centerContainer.addView(titleTextView);

        // 创建圆角"取消"按钮
        Button cancelButton = new Button(activity);
        // A null or empty button title falls back to "Cancel".
        String buttonText = (option.cancelButtonTitle == null || option.cancelButtonTitle.isEmpty())
            ? "Cancel" : option.cancelButtonTitle;
        cancelButton.setText(buttonText);
        cancelButton.setTextSize(12); // 按钮字体大小
        cancelButton.setTextColor(android.graphics.Color.WHITE);

        // 设置圆角按钮背景
        int grayColor = android.graphics.Color.argb(128, 128, 128, 128);
        int cornerRadius = 8; // 按钮圆角
        cancelButton.setBackgroundColor(grayColor);

        // This replaces the plain color set just above with a rounded drawable: 8 px corners in
        // black at alpha 128.
        cancelButton.setBackground(createRoundedBackground(128, cornerRadius));

        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(
                280,  // 固定宽度280像素
                120); // 按钮高度
        buttonParams.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        // The button's top sits 120 px below the title's top (320 minus 200).
        buttonParams.topMargin = 320; // 文字与按钮顶部间距
        cancelButton.setLayoutParams(buttonParams);

        // 按钮点击事件处理
        cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The view is built in a static method with no fragment at hand, so the
                    // listener reads the tracked instance when the click happens.
                    LoadingDialogFragment fragment = getShowingInstance();
                    if (fragment != null) {
                        fragment.dismiss(); // 关闭对话框

                        // 创建响应并通过onAsyncCallResponse发送
                        JSONObject response = new JSONObject();
                        try {
                            response.put("value", -1);
                        } catch (JSONException e) {
                             throw new RuntimeException(e);
                         }

                        // Only positive ids get a reply, so the default of -1 sends nothing.
                        // Resetting the id to -1 makes any later click on the same fragment skip
                        // the reply.
                        if (fragment.cbid > 0) {
                            LuaCall.onAsyncCallResponse(fragment.cbid, response, null);
                            fragment.cbid = -1; // 防止重复调用
                        }
                    }
                }
        });
        centerContainer.addView(cancelButton);

        // 添加中央容器到根布局
        frameLayout.addView(centerContainer);

        return frameLayout;
    }

    /**
     * 创建简单的Loading视图（无标题和取消按钮）
     * 
     * @param activity 当前活动
     * @return 简单Loading视图
     */
    public static View createLoadingView(Activity activity) {
        View loadingView;

        // 根据Android版本创建不同类型的进度指示器
        // 从简单到新型 API 为 使用 progressbar -> movie -> AnimatedImageDrawable
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // If decoding fails here, the catch only logs, and the ImageView is returned without a
            // drawable or layout params.
            LogUtil.i(TAG, "AnimatedImageDrawable loading");
            ImageView animationImageView = new ImageView(activity);
            loadingView =  animationImageView;
            ImageDecoder.Source source = ImageDecoder.createSource(
                    activity.getResources(), R.drawable.progressbar);
            try {
                AnimatedImageDrawable animatedImageDrawable =
                        (AnimatedImageDrawable) ImageDecoder.decodeDrawable(source);
                animationImageView.setImageDrawable(animatedImageDrawable);
                // Unlike the titled panel, the simple view draws the indicator on the
                // ejoysdk_loading_bg background.
                animationImageView.setBackgroundResource(R.drawable.ejoysdk_loading_bg);
                animationImageView.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        android.view.Gravity.CENTER));
                animatedImageDrawable.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LogUtil.i(TAG, "Movie loading");
            LoadingMovie loadingMovie = new LoadingMovie(activity);
            loadingView = loadingMovie;
            loadingMovie.setResource(R.raw.ejoysdk_progressbar);
            loadingMovie.setBackgroundResource(R.drawable.ejoysdk_loading_bg);
            // The Movie view gets a fixed 136x136 size, while the other two branches wrap their
            // content.
            loadingMovie.setLayoutParams(new FrameLayout.LayoutParams(
                    136,
                    136,
                    android.view.Gravity.CENTER));
        } else {
            LogUtil.i(TAG, "progressbar");

            ProgressBar progressBar = new ProgressBar(activity);
            loadingView = progressBar;
            progressBar.setIndeterminate(true);
            progressBar.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    android.view.Gravity.CENTER));
        }

        return loadingView;
    }

    /**
     * 根据选项创建Loading视图
     * 根据是否提供标题文本来选择创建简单或带标题的Loading视图
     * 
     * @param activity 当前活动
     * @param option Loading配置选项
     * @return Loading视图
     */
    public static View createLoadingView(Activity activity, LoadingOption option) {
        // The same title test is used in onCreate to pick the theme, so the full-screen
        // translucent theme always goes with the titled panel, and a null option or empty title
        // goes with the bare indicator.
        if (option != null && option.title != null && !option.title.isEmpty()) {
            return createCustomLoadingView(activity, option);
        } else {
            return createLoadingView(activity);
        }
    }

    /**
     * 创建圆角背景Drawable
     * 
     * @param alpha 黑色背景的透明度
     * @param cornerRadius 圆角半径
     * @return 圆角背景Drawable
     */
    private static Drawable createRoundedBackground(int alpha, int cornerRadius) {
        // 创建圆角矩形Drawable
        android.graphics.drawable.shapes.RoundRectShape roundRect =
            new android.graphics.drawable.shapes.RoundRectShape(
                new float[] {
                    cornerRadius, cornerRadius,    // top-left
                    cornerRadius, cornerRadius,    // top-right
                    cornerRadius, cornerRadius,    // bottom-right
                    cornerRadius, cornerRadius     // bottom-left
                },
                null,  // inset
                null   // inner radii
            );

        // 创建ShapeDrawable并设置颜色
        android.graphics.drawable.ShapeDrawable shapeDrawable =
            new android.graphics.drawable.ShapeDrawable(roundRect);
        // Only the alpha varies; the color is always black, so 128 gives about 50% opacity.
        shapeDrawable.getPaint().setColor(android.graphics.Color.argb(alpha, 0, 0, 0));

        return shapeDrawable;
    }

    /**
     * 获取当前显示的Loading实例
     * 
     * @return 当前显示的Loading实例，如果没有则返回null
     */
    public static LoadingDialogFragment getShowingInstance() {
        // Returns null when no loading is tracked, which is the state after onDismiss has run for
        // the tracked instance.
        return showingInstance;
    }

    /**
     * 初始化Fragment参数
     * 从Fragment参数中提取Loading配置和回调ID
     */
    private void initArguments() {
        // Arguments must be set before onCreate, as LoadingOpener.show does; with no arguments,
        // args is null and the next lines throw.
        Bundle args = getArguments();
        // An option string that is not valid JSON leaves the LoadingOption defaults in place:
        // modal, with no title, so the bare indicator is shown.
        option = new LoadingOption(args.getString("option"));
        // A missing "cbid" gives -1, so the cancel button then sends no reply.
        cbid = args.getInt("cbid", -1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initArguments();

        // 根据选项设置不同的Fragment样式
        // 有标题时使用全屏半透明背景，否则使用默认样式
        setStyle(STYLE_NORMAL, (option != null && option.title != null && !option.title.isEmpty())
                ? android.R.style.Theme_Translucent_NoTitleBar_Fullscreen
                : android.R.style.Theme_Material_Light_Panel);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LogUtil.d(TAG, "onCreateDialog");

        // 创建对话框
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // 配置对话框属性
        if (savedInstanceState != null) {
            LogUtil.d(TAG, "onCreateDialog restore from saveInstance, dismiss first");
            setShowsDialog(false);
            dismiss();
            return null;
        } else {
            Window w = dialog.getWindow();
            // The no-title feature must be requested before the window's content is set, which has
            // not happened yet at this point.
            w.requestFeature(Window.FEATURE_NO_TITLE);
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.gravity = Gravity.CENTER;
            // The window is stretched to MATCH_PARENT so the dimming root layout can cover the
            // whole screen.
            w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            // option was set in onCreate, which runs before onCreateDialog. With the default modal
            // of true, the back key and outside touches do not close the loading.
            setCancelable(!option.modal); // 设置是否可取消
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 创建根容器使用FrameLayout
        FrameLayout rootLayout = new FrameLayout(getActivity());

        // 创建Loading视图
        View loadingView = LoadingDialogFragment.createLoadingView(getActivity(), option);

        // 添加Loading视图到根布局
        rootLayout.addView(loadingView);
        return rootLayout;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cleared on every dismissal of the loading it names, including the cancel button and
        // LoadingOpener.dismiss, so a new loading can open. A late dismissal of an older loading
        // leaves a newer one in place.
        if (showingInstance == this) {
            showingInstance = null; // 清除单一实例引用
        }
        super.onDismiss(dialog);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // The reference is set before super.show, whose fragment transaction is committed
        // asynchronously, so a LoadingOpener.show call that arrives before the dialog appears
        // already sees this instance and returns.
        showingInstance = this; // 设置为当前显示的实例
        super.show(manager, tag);
    }
}
