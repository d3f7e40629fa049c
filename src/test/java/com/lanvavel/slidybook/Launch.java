package com.lanvavel.slidybook;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lanvavel.slidybook.activity.MainActivity;
import com.lanvavel.slidybook.fragment.HomeFragment;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.view.asynchronousimageview.AsynchronousImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The README's start command (mvn test -Dtest=Launch): Robolectric plays the device. It starts the
 * app from its launcher against the server stand-in, lets the automatic session reach Home, then
 * writes target/home.png and prints what loaded. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void run() throws Exception {
        final MainActivity main = TestSupport.launch();
        final View root = main.getWindow().getDecorView();
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return TestSupport.screen(main) instanceof HomeFragment
                        && loaded(TestSupport.all(root, AsynchronousImageView.class)) >= 8;
            }
        });
        List<AsynchronousImageView> images = TestSupport.all(root, AsynchronousImageView.class);
        List<String> texts = new ArrayList<String>();
        for (String text : TestSupport.texts(root)) if (text.length() > 0) texts.add(text);

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/home.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        System.out.println("user: " + App.getCurrentUser().getMail() + " (" + App.getCurrentUser().getUserTypeId() + ")");
        System.out.println("images loaded: " + loaded(images) + " of " + images.size());
        System.out.println("texts on screen: " + texts);
        System.out.println("screen written to target/home.png");
    }

    /** How many of these images show a picture. */
    private static int loaded(List<AsynchronousImageView> images) {
        int loaded = 0;
        for (AsynchronousImageView image : images) if (image.getDrawable() != null) loaded++;
        return loaded;
    }
}
