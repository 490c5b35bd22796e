package com.cyridor.driver.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import json.JsonArray2;
import json.JsonObject2;
import net.ResponseCallback;
import permit.upload.PermitDocumentUpload;
import server.api.UserApi;

/**
 * The driver's permits (name, state: 0 valid, 1 expiring, 2 expired or missing) from the dispatch
 * server. "Upload" on a permit lets the driver pick the document (a photo or PDF); PermitDocumentUpload
 * uploads it to the document service (a photo over 2 MB scaled down) and files it as that permit.
 */
public class PermitsFragment extends Fragment implements ResponseCallback {
    private static final int PICK_DOCUMENT = 4711;
    private LinearLayout list;
    private int pendingUsageId;

    public static PermitsFragment newInstance() {
        return new PermitsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(getContext());
        list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        new UserApi(DriverApp.getInstance().getNetworkManager()).getPermits(this, null);
        return scroll;
    }

    @Override
    public void onResponse(String requestName, Object tag, JsonObject2 response) {
        final JsonArray2 permits = response != null ? response.optArray("permits") : null;
        if (getActivity() == null || permits == null) {
            return;
        }
        getActivity().runOnUiThread(() -> {
            list.removeAllViews();
            for (int i = 0; i < permits.length(); i++) {
                JsonObject2 permit = permits.optJsonObject(i);
                if (permit == null) continue;
                final int usageId = permit.optInt("usage_id", permit.optInt("id", 0));
                TextView name = new TextView(getContext());
                int state = permit.optInt("status", 0);
                name.setText(permit.optString("name", "#" + usageId) + (state == 2 ? " !" : state == 1 ? " ?" : ""));
                name.setTextSize(18);
                list.addView(name);
                Button upload = new Button(getContext());
                upload.setText("Upload");
                upload.setOnClickListener(v -> pick(usageId));
                list.addView(upload);
            }
        });
    }

    @Override
    public int onError(String requestName, Object tag, int statusCode) {
        return statusCode;
    }

    private void pick(int usageId) {
        pendingUsageId = usageId;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "application/pdf"});
        startActivityForResult(intent, PICK_DOCUMENT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_DOCUMENT && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            upload(data.getData(), pendingUsageId);
        }
    }

    /** Copies the picked document to a file; PermitDocumentUpload uploads it and files it as the permit. */
    void upload(Uri document, final int usageId) {
        final DriverApp app = DriverApp.getInstance();
        // the document service sends the file's type, which it reads from the name's extension
        String type = app.getContentResolver().getType(document);
        File file = new File(app.getCacheDir(), "permit-" + usageId + "." + (type != null
                ? MimeTypeMap.getSingleton().getExtensionFromMimeType(type) : MimeTypeMap.getFileExtensionFromUrl(document.toString())));
        try (InputStream in = app.getContentResolver().openInputStream(document); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            Toast.makeText(app, R.string.Error, Toast.LENGTH_LONG).show();
            return;
        }
        PermitDocumentUpload permit = new PermitDocumentUpload();
        permit.setUsage(usageId, null, app.getDocumentManager(), app.getPermitUploader(), null);
        permit.setImageFile(file, new File(app.getCacheDir(), "permit-" + usageId + "-scaled.jpg"), new PermitDocumentUpload.ImageCallbacks() {
            @Override
            public void onRejected() {
                toast();
            }

            @Override
            public void onError() {
                toast();
            }
        });
        if (permit.isComplete()) {
            permit.upload(new PermitDocumentUpload.UploadCallbacks() {
                @Override
                public void onStart() {
                }

                @Override
                public void onError() {
                    toast();
                }

                @Override
                public void onSubmit() {
                }

                @Override
                public void onComplete() {
                    new UserApi(app.getNetworkManager()).getPermits(PermitsFragment.this, null);
                }
            });
        }
    }

    private void toast() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> Toast.makeText(getContext(), R.string.Error, Toast.LENGTH_LONG).show());
        }
    }
}
