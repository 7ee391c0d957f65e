/*
 * Shows the SDK embedded in a host. It hands its BotContainerView to a BotViewHelper and starts it
 * with a bot id and extras. It answers the SDK's storage permission requests through the Activity
 * Result API and passes configuration changes on to the helper.
 */
package ai.lanromex.openbot.view.activities

import ai.lanromex.openbot.R
import ai.lanromex.openbot.model.utils.helpers.BotViewHelper
import android.Manifest
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity

/** The example host app: a BotContainerView in its layout and the bot "demo" of the backend. */
class ExampleHostActivity : FragmentActivity(), PermissionRequester {
    lateinit var botViewHelper: BotViewHelper
    /**
     * Only one request is kept; a second request made before the answer replaces the first, and
     * only its listener gets the result.
     */
    private var permissionRequest: Pair<Int, PermissionRequester.PermissionResultListener>? = null
    /**
     * Registered as a field so that it exists before the activity starts, which
     * registerForActivityResult requires.
     */
    private val permissionResult = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        permissionRequest?.let { (requestCode, listener) ->
            listener.onPermissionResponse(
                requestCode,
                if (granted) PermissionRequester.PermissionResult.GRANTED else PermissionRequester.PermissionResult.DENIED
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_example_host)
        botViewHelper = BotViewHelper(this, findViewById(R.id.botContainer))
        botViewHelper.init(intent.getStringExtra("botId") ?: "demo", mapOf("host" to "example"))
    }

    override fun requestReadExternalStoragePermission(
        requestCode: Int,
        listener: PermissionRequester.PermissionResultListener
    ) {
        permissionRequest = requestCode to listener
        permissionResult.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The helper learns of configuration changes only through this forward.
        botViewHelper.onConfigurationChanged(newConfig)
    }
}
