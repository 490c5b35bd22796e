/*
 * Downloads an APK from a URL on a background thread into the download folder of external storage
 * as dispatch_app.apk. It then starts a view intent with the package-archive MIME type, so the
 * system offers to install it. startUpdate starts at most one thread. updateThread is cleared only
 * on IOException, so after a success or any other failure, later calls do nothing for the rest of
 * the process.
 */
package update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ApkUpdater {
    static Thread updateThread;

    public static void startUpdate(Context ctxt, String url) {
        if (updateThread == null) {
            ApkDownloadTask updateTask = new ApkDownloadTask(ctxt, url);
            updateThread = new Thread(updateTask, "apk-update");
            updateThread.start();
        }
    }

    private static class ApkDownloadTask implements Runnable {
        Context context;
        public String apkUrl;
        DefaultHttpClient httpClient = new DefaultHttpClient();


        public ApkDownloadTask(Context context, String url) {
            this.apkUrl = url;
            this.context = context;
        }

        public void downloadApk(Context context, String urlString) {

            try {
                // The same path is built again for the intent's Uri below; change both together.
                String workingpath = Environment.getExternalStorageDirectory() + "/download/";

                File dir = new File(workingpath);
                dir.mkdirs();
                File file = new File(dir, "dispatch_app.apk");

                // The file is opened before the request is sent, so a failed request can leave an
                // empty or partial file behind. The finally block closes the stream either way.
                FileOutputStream file_output = new FileOutputStream(file);
                HttpResponse response;
                try {
                    HttpGet get = new HttpGet(urlString);
                    response = httpClient.execute(get);
                    response.getEntity().writeTo(file_output);
                } finally {
                    file_output.close();
                }
                // Releases the connection once the body has been written to the file.
                response.getEntity().consumeContent();


                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(268566532);
                Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/download/dispatch_app.apk"));
                String type = "application/vnd.android.package-archive";
                intent.setDataAndType(uri, type);
                context.startActivity(intent);

            } catch (IOException e) {
                System.out.print(e);
                // Clearing the field lets a later startUpdate call try again.
                updateThread = null;
            }
        }

        @Override
        public void run() {
            downloadApk(context, apkUrl);
        }

    }

}
