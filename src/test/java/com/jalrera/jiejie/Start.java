package com.jalrera.jiejie;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.jalrera.jiejie.download.AppDownloadActivity;
import com.jalrera.jiejie.main.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start: the API stand-in on this machine, then the app from its launcher activity to the main screen,
 * as a user would (past the guided download page). {@code mvn -q test -Dtest=Start} prints the home screen's
 * texts and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Rule
    public ApiRule api = new ApiRule();

    @Test
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // the first start shows the guided download of the game named in assets/download_info; its
        // "background download" leads on to the main screen
        assertEquals(AppDownloadActivity.class.getName(), next.getComponent().getClassName());
        Activity guide = Robolectric.buildActivity(AppDownloadActivity.class, next).setup().get();
        System.out.println("Guided download: " + ApiRule.texts(guide.getWindow().getDecorView()).replace('\n', ' '));
        guide.findViewById(R.id.background_download).performClick();
        next = shadowOf(guide).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        View root = main.getWindow().getDecorView();
        // the home tab shows the tools that the stand-in's Index/index names
        ApiRule.idleUntil("the home tab", () -> ApiRule.texts(root).contains("一键锁定"));
        // the pictures come in from the stand-in a little later: give them two seconds before the screenshot
        long pictures = System.currentTimeMillis() + 2000;
        ApiRule.idleUntil("the pictures", () -> System.currentTimeMillis() > pictures);

        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Home screen texts:\n" + ApiRule.texts(root) + "Screenshot: " + png.getAbsolutePath());
    }
}
