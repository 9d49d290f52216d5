package com.ixtarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ixtarel.server.OfferWallServer;

/** Test helper: the stand-in offer-wall server with the SDK configured to it, and UI waits. */
class IxtarelTestServer {

    static final String DATA = "stubs/ixtarel/server/offer-wall-data.json";

    final Application app = RuntimeEnvironment.getApplication();
    final OfferWallServer server;

    /** dataJson null: the stand-in's data file; else a data file with that content. */
    IxtarelTestServer(String dataJson, String subId2) throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.teltezo.wepointz.com.squareup.picasso");
        File data = new File(DATA);
        if (dataJson != null) {
            data = File.createTempFile("offer-wall", ".json");
            data.deleteOnExit();
            Files.write(data.toPath(), dataJson.getBytes());
        }
        server = OfferWallServer.start(data);
        IxtarelSdk.getInstance().configure(app, server.getBaseUrl(), "demo-user", subId2, null, null);
    }

    /** Runs the main looper until done holds (answers come from a background thread). */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    static void awaitGone(Activity activity, int progressBarId) throws InterruptedException {
        View progress = activity.findViewById(progressBarId);
        await(() -> progress.getVisibility() == View.GONE);
    }

    /** Builds the activity that the last startActivity asked for, checking its class. */
    <T extends Activity> T launch(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    <T extends Activity> T launchNext(Class<T> type) {
        return launch(type, shadowOf(app).getNextStartedActivity());
    }

    /** The texts of view id in the list's laid-out rows (rows without it are skipped). */
    static List<String> texts(View list, int id) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> texts = new ArrayList<>();
        ViewGroup group = (ViewGroup) list;
        for (int i = 0; i < group.getChildCount(); i++) {
            TextView text = group.getChildAt(i).findViewById(id);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    static void clickRow(RecyclerView list, int position) {
        assertTrue(list.getChildAt(position).performClick());
    }

    void stop() {
        server.stop();
    }
}
