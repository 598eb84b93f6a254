/*
 * Runs the app's first launch as a user would and prints what it shows: with the server up, it
 * builds StartActivity, waits for its start button, prints the window's texts, taps the button,
 * then prints IndexActivity's texts once no dialog is showing.
 */
package com.dordavan.sex;

import android.app.Dialog;
import android.view.View;

import com.dordavan.sex.activity.IndexActivity;
import com.dordavan.sex.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command: the app from its launcher in its host, against the stand-in server.
 * Prints the guide screen, taps its start button once it shows, then prints the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Host.server();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        View button = start.findViewById(R.id.btn);
        // Printing waits for the button, so the tap below goes to a view that is shown.
        Host.waitFor("the start button", button::isShown);
        System.out.println("=== " + start.getClass().getSimpleName() + " ===");
        System.out.print(Host.texts(start.getWindow().getDecorView()));

        button.performClick();
        // Host.next takes the activity the tap started from start, so the click must come first.
        IndexActivity home = Host.next(start, IndexActivity.class);
        // Ready means no dialog was ever shown or the latest one has closed.
        Host.waitFor("the home feed", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d == null || !d.isShowing();
        });
        System.out.println("=== " + home.getClass().getSimpleName() + " ===");
        System.out.print(Host.texts(home.getWindow().getDecorView()));
    }
}
