/*
 * Run by hand as a single test, it prepares the prefs so MainActivity shows its home content,
 * waits for that content and the images, then walks the view tree for text and draws the window
 * into a bitmap.
 */
package com.quarevan.cheshishangcheng;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarevan.cheshishangcheng.activity.MainActivity;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

// 启动应用（README 的启动命令）：在 Robolectric 里打开启动页 MainActivity，连服务器替身，
// 打印屏幕上的文字，并把截图存到 target/screenshot.png。不在平常的测试里运行。
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        // "0" marks the privacy prompt as accepted, so the home screen is captured without it.
        pref("isPrivate", "0");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForText(activity, "在售品牌");
        // 再等三秒，让图片也加载出来：主线程的时钟跟着走，界面才会绘制、请求图片
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The bitmap takes the decor view's size after layout.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // 图片是淡入的：第一次绘制开始淡入，过一秒再画一次
        root.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/screenshot.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("截图: target/screenshot.png");
    }

    /**
     * Prints depth-first in view-tree order, skipping hidden and empty text. Buttons extend
     * TextView, so their labels are printed too.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
