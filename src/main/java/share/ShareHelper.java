/*
 * Renders the share image through MainActivity, writes it as a PNG into the app cache and offers a
 * content URI for it through a chooser. These steps run in order inside one try block, so any
 * failing step ends the share.
 */
package share;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;

import analytics.Analytics;

import ralrinor.step.counter.weight.loss.track.MainActivity;
import ralrinor.step.counter.weight.loss.track.R;

/**
 * Shares the stats area of the main screen as a PNG through the system share sheet. The image is
 * written to the cache folder "share", which the manifest's FileProvider exposes.
 */
public class ShareHelper {

    private final MainActivity activity;

    public ShareHelper(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The image is captured with a banner top of 0, so MainActivity crops at the ad view's top.
     * Failures are logged and nothing is shared.
     */
    public void share() {
        try {
            Bitmap bitmap = activity.captureShareImage(0);

            File folder = new File(activity.getCacheDir(), "share");
            // The mkdirs result is ignored: an existing folder is fine, and a missing one makes
            // the stream open throw into the catch.
            folder.mkdirs();
            // The same name is used each time, so every share overwrites the previous image.
            File file = new File(folder, "steps.png");
            FileOutputStream stream = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            } finally {
                stream.close();
            }

            // The authority must match the FileProvider declared in the manifest, or getUriForFile
            // throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Lets the app picked in the chooser read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(intent,
                    activity.getString(R.string.menu_share_title)));
        } catch (Exception e) {
            Log.e(getClass().getName(), "Exception", e);
            Analytics.getInstance().logException(getClass().getName(), e);
        }
    }
}
