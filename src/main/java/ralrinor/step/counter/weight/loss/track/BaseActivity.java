/*
 * A common superclass that receives the ad SDK's initialisation callback. It passes the callback
 * on only when the activity is the main screen, so other subclasses ignore it.
 */
package ralrinor.step.counter.weight.loss.track;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Base of the app's activities. It is the ad SDK's initialisation listener, because AdManager
 * passes the activity to MobileAds.initialize.
 */
public class BaseActivity extends AppCompatActivity implements OnInitializationCompleteListener {

    /**
     * The banner loads once the SDK is ready; MainActivity.loadBanner still skips the evaluation
     * period.
     */
    @Override
    public void onInitializationComplete(InitializationStatus initializationStatus) {
        // Checked with instanceof because only MainActivity has a banner to load.
        if (this instanceof MainActivity) {
            ((MainActivity) this).loadBanner();
        }
    }
}
