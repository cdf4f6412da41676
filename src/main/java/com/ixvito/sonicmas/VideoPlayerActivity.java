/*
 * Full-screen player for a single video named by the video_path extra, with its whole layout built
 * in code. The layout is a black FrameLayout holding a VideoView and a round close button overlaid
 * on it. setupVideo turns the extra into a Uri and attaches a MediaController, plus listeners that
 * start playback once prepared and close the activity on a playback error. The activity also
 * finishes at once when the path is missing or empty or the Uri cannot be built. Playback is
 * stopped in onDestroy, and reaching the end of the video does not close the screen.
 */
package com.ixvito.sonicmas;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import java.io.File;

public class VideoPlayerActivity extends Activity {

    private VideoView videoView;
    private ImageButton closeButton;
    private String videoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 全屏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        // 获取视频路径
        videoPath = getIntent().getStringExtra("video_path");

        // 创建主布局
        FrameLayout rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.BLACK);

        // 创建VideoView
        videoView = new VideoView(this);
        FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        );
        videoView.setLayoutParams(videoParams);
        rootLayout.addView(videoView);

        // 创建关闭按钮 - 更易点击，圆形区域
        closeButton = new ImageButton(this);
        // Alpha 0x66 is 102 of 255, so the circle is about 40% opaque.
        closeButton.setBackground(createCircleDrawable(0x66000000)); // 半透明黑色圆形背景
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // 圆形按钮，直径80dp
        int size = (int) (80 * getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(size, size);
        buttonParams.topMargin = (int) (40 * getResources().getDisplayMetrics().density);
        buttonParams.rightMargin = (int) (40 * getResources().getDisplayMetrics().density);
        // END follows layout direction, so in right-to-left locales the button sits top-left.
        buttonParams.gravity = Gravity.TOP | Gravity.END;
        closeButton.setLayoutParams(buttonParams);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Added after the VideoView, so the FrameLayout draws it on top of the video.
        rootLayout.addView(closeButton);

        setContentView(rootLayout);

        // 设置视频
        setupVideo();
    }

    /**
     * Filled oval with no fixed size; it stretches to the button's 80 dp square, which makes it a
     * circle.
     */
    private GradientDrawable createCircleDrawable(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    private void setupVideo() {
        if (videoPath == null || videoPath.isEmpty()) {
            finish();
            return;
        }

        try {
            Uri uri;
            // A leading slash marks an absolute file path. It is wrapped through a FileProvider
            // with authority "<package>.fileprovider", which the manifest must declare to cover
            // that directory. Otherwise getUriForFile throws, and the catch below finishes the
            // activity.
            if (videoPath.startsWith("/")) {
                // 文件路径，使用 FileProvider 转换为 URI
                File videoFile = new File(videoPath);
                uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", videoFile);
            } else {
                // 资源路径或 URI
                uri = Uri.parse(videoPath);
            }

            videoView.setVideoURI(uri);

            // 设置媒体控制器
            MediaController mediaController = new MediaController(this);
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);

            // 准备完成后开始播放
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Starting only after preparation ensures playback does not begin before the
                    // source is ready.
                    videoView.start();
                }
            });

            // 设置错误监听
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning true marks the error as handled, so VideoView shows no error
                    // dialog of its own.
                    finish();
                    return true;
                }
            });

            // 设置播放完成监听
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // 播放完成后不做处理
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (videoView != null) {
            // stopPlayback releases the underlying MediaPlayer before the activity is torn down.
            videoView.stopPlayback();
        }
        super.onDestroy();
    }
}
