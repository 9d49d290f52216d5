/*
 * Lets the app be started and viewed from a test run. The launcher activity is resolved through
 * the package manager, with LoginActivity as the fallback when nothing resolves, and it is built
 * with Robolectric through its full setup. print then walks the visible view tree depth first.
 * Text views print their text, with a "[x] " or "[ ] " marker for compound buttons. Other views
 * print their content description in parentheses when they have one. A hidden view is skipped
 * together with all of its children.
 */
package com.teltezo.wepointz;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * Starts the app in its host (README): mvn -o -q test -Dtest=StartApp
 * Starts the activity that the manifest marks as launcher, with the stand-ins, and prints what
 * that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        String name = launchers.isEmpty() ? LoginActivity.class.getName()
                : launchers.get(0).activityInfo.name;
        // asSubclass throws ClassCastException if the resolved class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
        // Runs the posted work so the screen is filled in before it is printed.
        ShadowLooper.idleMainLooper();
        System.out.println("Started " + launcher.getSimpleName() + ":");
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            // Returning here also skips the children, because the recursion comes after this
            // check.
            return;
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            String kind = view instanceof CompoundButton
                    ? "[" + (((CompoundButton) view).isChecked() ? "x" : " ") + "] " : "";
            // Empty plain text views are skipped, but an empty compound button still prints its
            // marker.
            if (!text.isEmpty() || !kind.isEmpty()) {
                System.out.println(indent + kind + text);
            }
        } else if (view.getContentDescription() != null) {
            System.out.println(indent + "(" + view.getContentDescription() + ")");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children keep the same indent, so the output is a flat list in tree order.
                print(group.getChildAt(i), indent);
            }
        }
    }
}
