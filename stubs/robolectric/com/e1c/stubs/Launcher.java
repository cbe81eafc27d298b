// Stand-in for the Android host: starts App as Android starts the launcher activity (under
// Robolectric), then prints the activity and the views it shows. Run it with the README's start command.
package com.e1c.stubs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.e1c.mobile.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        Activity activity = Robolectric.buildActivity(App.class).setup().get();
        System.out.println("Running: " + activity);
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getName() + " " + view.getWidth() + "x" + view.getHeight()
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
