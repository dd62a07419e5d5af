package com.prirovia.msom333oracleheartwisdom;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.prirovia.mindsetengine.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric as a device would and prints what each screen shows, with a
 * screenshot of each under target/. Not a test: README's start command runs it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppHost {

    @Test
    public void start() throws Exception {
        launch(launcherIntent());
        show("intro");
        click(R.id.beginButton);
        show("main screen");
        idle(4 * CLIP_MS);
        show("main screen after the date audio");
    }

    static void show(String screen) throws Exception {
        View root = app.getWindow().getDecorView();
        System.out.println("[" + screen + "] " + screenText(root));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + screen.replace(' ', '-') + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
