/*
 * Lists other apps in a scrolling vertical list inside a dialog, using OtherAppsAdapter over the
 * list the caller supplies. The OK and close buttons only dismiss it and report nothing back.
 * Because it keeps the Dialog default of being cancelable, back and outside touches also close it.
 */
package com.teltezo.wepointz.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltezo.wepointz.R;
import com.teltezo.wepointz.adapters.OtherAppsAdapter;
import com.teltezo.wepointz.models.OtherApps;

import java.util.List;

public class OtherAppsDialog extends Dialog {
    public OtherAppsDialog(
            Context context,
            List<OtherApps> otherAppsList
    ) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_other_apps);

        TextView okButton = findViewById(R.id.dialog_other_apps_button_ok);
        ImageView closeButton = findViewById(R.id.dialog_other_apps_button_close);
        RecyclerView recyclerView = findViewById(R.id.dialog_other_apps_recyclerview);
        // The caller's list is passed straight to the adapter. Whatever OtherAppsAdapter does with
        // it decides what each row shows.
        OtherAppsAdapter adapter = new OtherAppsAdapter(context, otherAppsList);
        // A LinearLayoutManager with no orientation argument stacks the items vertically.
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        // OK and close do the same thing. No listener is involved, so the opener gets no result
        // from this dialog.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OtherAppsDialog.this.dismiss();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OtherAppsDialog.this.dismiss();
            }
        });
    }
}
