/*
 * Connects a bot avatar and its welcome panel inside a host FragmentActivity to two view models
 * scoped to that activity: one for the bot, one for the greeter video player. Construction
 * registers two activity-result launchers, lifecycle observers, LiveData observers, click
 * listeners and two local broadcast receivers, so the helper must be built before the activity
 * reaches STARTED, which the ActivityResult API requires. Calling init(botId, extras) starts a
 * refresh, and each welcome-item emission rebuilds the panel. Taps open the chat activity or a
 * full-screen or picture-in-picture player through intent extras. Their results and broadcasts are
 * written back into the view models, and the receivers are unregistered in onDestroy.
 */
package ai.lanromex.openbot.model.utils.helpers

import ai.lanromex.openbot.R
import ai.lanromex.openbot.model.pojos.internal.botsettings.IBotChatWindowConfig
import ai.lanromex.openbot.model.pojos.internal.engagement.IWelcomeDataItem
import ai.lanromex.openbot.view.activities.BotChatActivity
import ai.lanromex.openbot.view.activities.ExoPlayerActivity
import ai.lanromex.openbot.view.activities.PermissionRequester
import ai.lanromex.openbot.view.customviews.BotContainerView
import ai.lanromex.openbot.viewmodel.VideoPlayerViewModel
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import kotlinx.coroutines.launch
import messaging.ErrorMessenger
import app.chat.OpenBotViewModel
import welcomeviews.PlayerControlsView
import welcomeviews.TextWelcomeItemView
import welcomeviews.VideoWelcomeItemView

/**
 * botViewContainerView may be null; every UI call below goes through safe calls, so with a null
 * container only the view-model side effects happen.
 */
class BotViewHelper(
    activity: FragmentActivity,
    private val botViewContainerView: BotContainerView?
) : PermissionRequester.PermissionResultListener, DefaultLifecycleObserver {

    /**
     * Lazy, but the constructor's observer setup touches it, so it is created during construction;
     * ViewModelProvider(activity) gives the same instance to any other caller scoped to this
     * activity.
     */
    private val openBotViewModel: OpenBotViewModel by lazy {
        ViewModelProvider(activity).get(OpenBotViewModel::class.java)
    }


    /**
     * Also forced during construction, because init adds it as a lifecycle observer.
     */
    private val playerViewModel: VideoPlayerViewModel by lazy {
        ViewModelProvider(activity).get(VideoPlayerViewModel::class.java)
    }


    //    Greeter Video Player and Controls
//    region greeterVideoPlayer
    private val chatResult =
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Runs on every return from the chat activity, whatever the result code. Posting the
            // current value again re-notifies chatReturnLive observers. The window config is
            // replaced only when the result carries that extra.
            it?.let { result ->
                // Re-emit the current value to observers
                openBotViewModel.chatReturnLive.postValue(openBotViewModel.chatReturnLive.value)
                // get chat window config updates
                result.data?.getParcelableExtra<IBotChatWindowConfig>("bot_chat_window_config")
                    ?.let { config -> openBotViewModel.botChatWindowConfig = config }
                // 999 is RESULT_SESSION_UPDATE_REQUESTED; the suspend updateSession runs in the
                // view model's scope, so it is not tied to this helper.
                if (result.resultCode == RESULT_SESSION_UPDATE_REQUESTED) {
                    openBotViewModel.viewModelScope.launch {
                        openBotViewModel.updateSession()
                    }
                }
            }
        }

    /**
     * Acts only on RESULT_OK with data and a video URL extra; any other return from the player
     * changes nothing here.
     */
    private val exoPlayerResult =
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { activityResult ->
            val data = activityResult.data
            if (activityResult.resultCode == Activity.RESULT_OK && data != null) {
                data.getStringExtra("ExoPlayer_Video_Url")
                    ?.let { videoUrl ->
                        val currentPlayerPosition = data.getLongExtra(
                            "ExoPlayer_Current_Position_Subtitle",
                            0L
                        )
                        // Defaults when an extra is absent: position 0, not playing, speed 1f.
                        val playWhenReady = data.getBooleanExtra(
                            "ExoPlayer_Play_When_Ready_Subtitle",
                            false
                        )
                        val playerSpeed = data.getFloatExtra(
                            "ExoPlayer_Playback_Speed",
                            1f
                        )
                        // These are the counterparts of the extras openFullScreenPlayer sends out,
                        // so the inline player state follows what happened in the full-screen
                        // player.
                        playerViewModel.currentPlayerPosition = currentPlayerPosition
                        playerViewModel.playWhenReady = playWhenReady
                        playerViewModel.videoUrl = videoUrl
                        playerViewModel.playbackSpeed = playerSpeed
                        scrollWelcomeDataToEnd()
                    }
            }
        }

    /**
     * A missing extra counts as false; postValue hands the value to observers on the main thread.
     */
    private val videoPlayerPIPBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                val isInPictureInPictureMode: Boolean =
                    it.getBooleanExtra("ExoPlayer_Is_In_Picture_In_Picture_Mode", false)
                playerViewModel.pipEventLive.postValue(isInPictureInPictureMode)
            }
        }
    }

    /**
     * Applies position and speed only when an ExoPlayer instance exists; otherwise the broadcast
     * is dropped.
     */
    private val videoPlayerPositionBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                val currentPosition: Long =
                    it.getLongExtra("ExoPlayer_Current_Position_Subtitle", 0L)
                val playerSpeed: Float = it.getFloatExtra("ExoPlayer_Playback_Speed", 1f)
                playerViewModel.exoPlayer?.let { player ->
                    player.seekTo(currentPosition)
                    playerViewModel.setSpeed(playerSpeed)
                }
            }
        }
    }


    //    endregion greeterVideoPlayer
    companion object {
        /**
         * Result code that chatResult checks to trigger updateSession.
         */
        const val RESULT_SESSION_UPDATE_REQUESTED = 999
        const val RESULT_BOT_CONFIG_UPDATED = 1000
        /**
         * Passed as the request code by requestPermission and matched again in
         * onPermissionResponse.
         */
        const val REQUEST_READ_EXTERNAL_STORAGE_PERMISSION = 1001
    }

    /**
     * Property initializers above have already run by now, so both result launchers are registered
     * before any observer can fire.
     */
    init {
        activity.lifecycle.addObserver(playerViewModel)
        activity.lifecycle.addObserver(this)



        // Observers are set before listeners and receivers, but none of them can fire until the
        // activity lifecycle delivers LiveData values or events.
        setObservers(activity = activity)
        setClickListeners(activity = activity)
        setBroadcastReceivers(activity = activity)
    }

    // Broadcast Receivers Setup
    private fun setBroadcastReceivers(activity: FragmentActivity) {
        // Register video player PIP broadcast receiver
        LocalBroadcastManager.getInstance(activity).registerReceiver(
            videoPlayerPIPBroadcastReceiver,
            IntentFilter("ExoPlayer_PIP_Broadcast_Event")
        )

        // Both receivers are registered with the LocalBroadcastManager singleton and removed from
        // it in onDestroy.
        LocalBroadcastManager.getInstance(activity).registerReceiver(
            videoPlayerPositionBroadcastReceiver,
            IntentFilter("ExoPlayer_Position_Broadcast_Event")
        )
    }


    // Click Listeners Setup
    private fun setClickListeners(activity: FragmentActivity) {

        // Bot View
        botViewContainerView?.botView?.setImageClickListener {
            // Open chat
            openBotViewModel.botChatWindowConfig?.let {
                // A tap before botChatWindowConfig is loaded does nothing, because this block runs
                // only for a non-null config.
                val openChatIntent = Intent(activity, BotChatActivity::class.java)
                openChatIntent.putExtra(
                    "bot_chat_window_config",
                    it
                )
                // Each extras entry becomes a String extra on the chat intent next to the config.
                val extras = Bundle()
                openBotViewModel.extras?.forEach { param -> extras.putString(param.key, param.value) }
                openChatIntent.putExtras(extras)
                chatResult.launch(openChatIntent)
            }
        }
        // Returns true (consumed) only when the welcome list is non-empty; a null or empty list
        // returns false, leaving the panel unchanged.
        botViewContainerView?.botView?.setImageLongClickListener {
            openBotViewModel.welcomeDataItems.value?.let {
                if (it.isNotEmpty()) {
                    botViewContainerView?.welcomeData?.visibility = View.VISIBLE
                    scrollWelcomeDataToEnd()
                    true
                } else false
            } ?: false
        }
        // Retry re-runs the same refresh that init starts.
        botViewContainerView?.botView?.setErrorRetryClickListener {
            openBotViewModel.refresh()
        }

    }

    //    Observers Setup
    private fun setObservers(activity: FragmentActivity) {
        // Bot View States
        openBotViewModel.loading.observe(activity) {
            botViewContainerView?.botView?.setLoading(it)
        }
        openBotViewModel.botImage.observe(activity) {
            it?.let { image -> botViewContainerView?.botView?.setImage(image) }
        }
        // The error view shows for any non-null errorState, whatever its content.
        openBotViewModel.errorState.observe(activity) {
            botViewContainerView?.botView?.setErrorView(it != null)
        }
        // Each emission rebuilds the panel: all children are removed, then one view is added per
        // item in list order.
        openBotViewModel.welcomeDataItems.observe(activity) { welcomeDataItems ->
            if (!welcomeDataItems.isNullOrEmpty()) {
                // A null or blank theme color gives black, and an unparseable one makes parseColor
                // throw, which also falls back to black; for example "#FF0000" gives red, "abc"
                // gives black.
                val thematicColor =
                    try {
                        openBotViewModel.botChatWindowConfig?.botThemColor.let { themeColor ->
                            if (themeColor.isNullOrBlank())
                                Color.BLACK
                            else
                                Color.parseColor(themeColor)
                        }
                    } catch (e: Exception) {
                        Color.BLACK
                    }
                botViewContainerView?.welcomeData?.let { welcomeContainer ->
                    val playerControlsListener =
                        object : PlayerControlsView.PlayerControlsListener {
                            override fun openFullScreen() {
                                openFullScreenPlayer(activity, false)
                            }

                            override fun togglePlayback() {
                                playerViewModel.togglePlayback()
                            }

                            override fun setSpeed(speed: Float) {
                                playerViewModel.setSpeed(speed)

                            }

                            // The permission request happens only if the host activity implements
                            // PermissionRequester; otherwise the call does nothing.
                            override fun requestPermission() {
                                if (activity is PermissionRequester) {
                                    activity.requestReadExternalStoragePermission(
                                        REQUEST_READ_EXTERNAL_STORAGE_PERMISSION,
                                        this@BotViewHelper
                                    )
                                }
                            }

                            // Picture-in-picture needs API 24 or higher and the device feature;
                            // otherwise a service-unavailable message is shown instead of opening
                            // the player.
                            override fun enterPip() {
                                // Check that the device runs Android 7.0 (API 24) or higher.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                                    activity.packageManager
                                        .hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                                    openFullScreenPlayer(activity, true)
                                } else {
                                    ErrorMessenger.show(activity, activity.getString(R.string.service_unavailable))
                                }
                            }

                        }
                    welcomeContainer.visibility = View.VISIBLE
                    welcomeContainer.binding?.container?.removeAllViews()
                    welcomeDataItems.forEach { welcomeDataItem ->
                        when (welcomeDataItem.type) {
                            IWelcomeDataItem.IWelcomeDataType.VIDEO -> {
                                welcomeContainer.binding?.container?.addView(
                                    VideoWelcomeItemView(welcomeContainer.context).apply {
                                        setData(welcomeDataItem.data)
                                    }
                                )
                            }
                            IWelcomeDataItem.IWelcomeDataType.TEXT -> {
                                welcomeContainer.binding?.container?.addView(
                                    TextWelcomeItemView(welcomeContainer.context).apply {
                                        // TEXT items use the theme color for both the text and the
                                        // divider.
                                        binding?.text?.setText(welcomeDataItem.data)
                                        binding?.text?.setTextColor(thematicColor)
                                        binding?.divider?.setBackgroundColor(thematicColor)
                                    }
                                )
                            }
                            IWelcomeDataItem.IWelcomeDataType.PLAYER -> {

                                welcomeContainer.binding?.container?.addView(
                                    PlayerControlsView(welcomeContainer.context).apply {
                                        setData(playerControlsListener)
                                    }
                                )
                            }
                        }
                    }
                }
                // After the rebuild, the current player and its mute, speed and PIP state are
                // pushed to the new views from the LiveData values of that moment; an unset speed
                // falls back to 1f.
                botViewContainerView?.welcomeData?.visibility = View.VISIBLE
                botViewContainerView?.welcomeData?.setPlayer(playerViewModel.exoPlayer)
                botViewContainerView?.welcomeData?.setVolumeMuted(playerViewModel.volumeMutedLive.value)
                botViewContainerView?.welcomeData?.setPlaybackSpeed(playerViewModel.speedLive.value ?: 1f)
                botViewContainerView?.welcomeData?.setPlayerPIPMode(playerViewModel.pipModeLive.value)
                scrollWelcomeDataToEnd()
            } else {
                // A null or empty list hides the panel without removing its old child views.
                botViewContainerView?.welcomeData?.visibility = View.GONE
            }

        }

        // Player States
        openBotViewModel.videoUrl.observe(activity) {
            // The bot's URL is copied into the player view model and, if a player exists,
            // re-attached; a null URL leaves the old one in place.
            it?.let { url ->
                playerViewModel.videoUrl = url
                playerViewModel.exoPlayer?.let { player -> playerViewModel.attachPlayer(player) }
            }
        }

        // Each new player instance is handed to the panel, which then scrolls to the end.
        playerViewModel.playerLive.observe(activity) {
            botViewContainerView?.welcomeData?.setPlayer(it)
            scrollWelcomeDataToEnd()
        }

        playerViewModel.volumeMutedLive.observe(activity) {
            botViewContainerView?.welcomeData?.setVolumeMuted(it)
        }

        playerViewModel.speedLive.observe(activity) {
            botViewContainerView?.welcomeData?.setPlaybackSpeed(it ?: 1f)
        }
        playerViewModel.pipModeLive.observe(activity) {
            botViewContainerView?.welcomeData?.setPlayerPIPMode(it)
        }
        openBotViewModel.botDimensions.observe(activity) {
            botViewContainerView?.botView?.setBotDimensions(it)
        }
    }


    /**
     * Does nothing without a videoUrl. The picture-in-picture size comes from the stored
     * pipWidth/pipHeight when positive, otherwise from the inline player's size, otherwise 0; for
     * example pipWidth 0 and an inline player of 640x360 sends 640 and 360.
     */
    private fun openFullScreenPlayer(activity: FragmentActivity, playInPIP: Boolean) {
        playerViewModel.videoUrl?.let { videoUrl ->
            val playerSize = botViewContainerView?.welcomeData?.getPlayerSize()
            val playerIntent = Intent(activity, ExoPlayerActivity::class.java)
            playerIntent.putExtra("ExoPlayer_Current_Position_Subtitle", playerViewModel.currentPosition())
            // Play-when-ready is read here, before the pause below, so the full-screen player gets
            // the state from before the pause.
            playerIntent.putExtra("ExoPlayer_Play_When_Ready_Subtitle", playerViewModel.exoPlayer?.isPlaying ?: false)
            playerIntent.putExtra("ExoPlayer_Video_Url", videoUrl)
            playerIntent.putExtra("ExoPlayer_Playback_Speed", playerViewModel.playbackSpeed)
            playerIntent.putExtra("ExoPlayer_Play_In_Picture_In_Picture_Mode", playInPIP)
            playerIntent.putExtra(
                "ExoPlayer_Picture_In_Picture_Width",
                if (playerViewModel.pipWidth > 0) playerViewModel.pipWidth else (playerSize?.width
                    ?: 0)
            )
            playerIntent.putExtra(
                "ExoPlayer_Picture_In_Picture_Height",
                if (playerViewModel.pipHeight > 0) playerViewModel.pipHeight else (playerSize?.height
                    ?: 0)
            )
            playerIntent.putExtra("ExoPlayer_Picture_In_Picture_Is_Playing", playerViewModel.exoPlayer?.isPlaying)
            playerIntent.putExtra("ExoPlayer_Picture_In_Picture_Broadcast_Needed", true)
            // Pause before launching the full-screen player
            playerViewModel.exoPlayer?.pause()
            // The result comes back to exoPlayerResult, which restores position, speed, URL and
            // play state.
            exoPlayerResult.launch(playerIntent)
        }

    }

    /**
     * Waits 600 ms before scrolling, so views added just before have time to be laid out; each
     * call queues its own scroll.
     */
    private fun scrollWelcomeDataToEnd() {
        botViewContainerView?.welcomeDataContainer?.postDelayed(
            {
                botViewContainerView?.welcomeDataContainer?.fullScroll(View.FOCUS_DOWN)
            },
            600
        )
    }

    /**
     * The id and extras must be set before refresh, which loads the data; the extras are also
     * added to the chat intent later.
     */
    fun init(botId: String, extras: Map<String, String>? = null) {
        openBotViewModel.botId = botId
        openBotViewModel.extras = extras
        openBotViewModel.refresh()
    }

    /**
     * Only re-scrolls the welcome panel; no other state is touched on a configuration change.
     */
    fun onConfigurationChanged(newConfig: Configuration) {
        scrollWelcomeDataToEnd()
    }

    /**
     * Only a GRANTED result with request code 1001 refreshes the player; anything else is ignored.
     */
    override fun onPermissionResponse(requestCode: Int, readExternalStoragePermission: PermissionRequester.PermissionResult) {
        if (readExternalStoragePermission == PermissionRequester.PermissionResult.GRANTED) {
            when (requestCode) {
                REQUEST_READ_EXTERNAL_STORAGE_PERMISSION -> {
                    playerViewModel.refresh()
                }
            }
        }
    }

    /**
     * Receivers are removed only when the owner is a FragmentActivity; any exception from
     * unregistering is swallowed.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        (owner as? FragmentActivity)?.let {
            try {
                LocalBroadcastManager.getInstance(it).unregisterReceiver(videoPlayerPIPBroadcastReceiver)
                LocalBroadcastManager.getInstance(it).unregisterReceiver(videoPlayerPositionBroadcastReceiver)
            } catch (ex: Exception) {
                // Ignored
            }
        }
    }

}
