/*
 * Turns one live-chat server response string into chat items and live-chat state on the shared
 * ChatViewModel, and acts only when the response belongs to the stored session. process() parses
 * the JSON with Gson and branches on responseType to collect items, live chat data, a status, an
 * optional feedback request and a join-me-here flag into an ILiveChatDataContainer. Items are
 * always handed to the view model, but data and status are published only for a non-IDLE status
 * coming from two source types. A disconnected view-model status closes the socket. Last, the same
 * string is parsed again for business-hours away data, which goes to the service, and any items it
 * returns are added.
 */
package app.chat

import ai.lanromex.openbot.model.pojos.external.apiresponses.livechat.AgentConnectResponse
import ai.lanromex.openbot.model.pojos.external.apiresponses.livechat.AgentUnavailableResponse
import ai.lanromex.openbot.model.pojos.internal.botsettings.IOptionsStyle
import ai.lanromex.openbot.model.pojos.internal.chat.IChatItem
import ai.lanromex.openbot.model.pojos.internal.chat.IChatItemOption
import ai.lanromex.openbot.model.pojos.internal.chat.IMessageItem
import ai.lanromex.openbot.model.pojos.internal.chat.IMultipleOptionsItem
import ai.lanromex.openbot.model.pojos.internal.livechat.ILiveChatBusinessAwayData
import ai.lanromex.openbot.model.pojos.internal.livechat.ILiveChatData
import ai.lanromex.openbot.model.pojos.internal.livechat.ILiveChatDataContainer
import ai.lanromex.openbot.model.pojos.internal.livechat.ILiveChatFeedbackRequest
import ai.lanromex.openbot.model.pojos.internal.livechat.ILiveChatRatingItem
import ai.lanromex.openbot.model.pojos.internal.livechat.ILiveChatSession
import ai.lanromex.openbot.model.pojos.internal.livechat.ILiveChatTeam
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.launch

/**
 * Processes a live chat response: parses it, updates the live chat status
 * and adds the resulting chat items.
 */
class LiveChatResponseProcessor(
    private val viewModel: ChatViewModel,
    private val response: String,
    private val sourceType: String
) {

    suspend fun process() {
        // With no stored session id nothing can be matched, so the whole response is ignored,
        // including the away-message pass.
        val currentSessionId = viewModel.dataSource().fetchSessionId() ?: return
        val responseMapper = viewModel.responseMapper()

        // These locals start as "nothing happened" (IDLE, no data, no items). If parsing fails or
        // the session does not match, the container built below carries exactly these defaults.
        var data: ILiveChatData? = null
        var liveChatStatus = ILiveChatDataContainer.ILiveChatStatus.IDLE
        var feedbackRequest: ILiveChatFeedbackRequest? = null
        var sendJoinMeHereRequest = false
        // Set when the agent team list should be offered as options
        var showTeamOptions = false
        val items = mutableListOf<IChatItem>()
        var awayMessages: ILiveChatBusinessAwayData? = null

        try {
            val safeData = Gson().fromJson(response, AgentConnectResponse::class.java)
            // The session id may sit at the top level or inside the nested data object. Since
            // currentSessionId is non-null here, a response missing both ids never matches.
            if (currentSessionId == safeData.sessionId || currentSessionId == safeData.data?.sessionId) {

                // A null, blank or unparseable responseTime yields a null timestamp rather than
                // failing the whole response.
                val timestamp = safeData.responseTime?.let { responseTime ->
                    if (responseTime.isNotBlank())
                        try {
                            // S counts milliseconds, so the fraction is cut or padded to three digits.
                            SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
                                .apply {
                                    // The server time is read as UTC, so the resulting Date is an
                                    // absolute instant independent of the device zone.
                                    timeZone = TimeZone.getTimeZone("UTC")
                                }.parse(responseTime.replace(Regex("\\.\\d+")) { it.value.padEnd(4, '0').take(4) })
                        } catch (_: Exception) {
                            null
                        }
                    else
                        null
                }
                // When responseBy is "client", the text and media items built below are marked as
                // not sent by the client (isSentByClient = false). In every other case they are
                // marked as sent by the client.
                val isSkipAdjacentUserMessages = "client" == safeData.responseBy

                when (safeData.responseType) {
                    "agent_team" -> {
                        (safeData.response as? String)?.let {
                            // A non-string response in this branch adds no message, but data,
                            // READY status and the team-option flag are still set.
                            items.add(
                                IMessageItem(
                                    text = it,
                                    isFirstItemInSequence = true,
                                    serverTimeStamp = timestamp,
                                    isSentByClient = !isSkipAdjacentUserMessages
                                )
                            )
                        }
                        data = responseMapper.toLiveChatData(safeData, null)
                        liveChatStatus = ILiveChatDataContainer.ILiveChatStatus.READY
                        // Only this branch sets the flag, so team buttons are built for
                        // "agent_team" responses alone.
                        showTeamOptions = true
                    }

                    "live_agents_queued" -> {
                        responseMapper.toChatItem(safeData.response, safeData.responseType)?.let { items.add(it) }
                        data = responseMapper.toLiveChatData(safeData, null)
                        liveChatStatus = ILiveChatDataContainer.ILiveChatStatus.QUEUED
                    }

                    "live_connected" -> {
                        responseMapper.toChatItem(safeData.response, safeData.responseType)?.let { items.add(it) }
                        data = responseMapper.toLiveChatData(safeData, null)
                        liveChatStatus = ILiveChatDataContainer.ILiveChatStatus.CONNECTED
                    }

                    "live_agents_unavailable" -> {
                        // Unlike the other live branches, data stays null here. A published
                        // unavailable status therefore also clears viewModel.liveChatData.
                        responseMapper.toUnavailableItem(safeData)?.let { items.add(it) }
                        liveChatStatus = ILiveChatDataContainer.ILiveChatStatus.UNAVAILABLE
                    }

                    "live_disconnect" -> {
                        responseMapper.toChatItem(safeData.response, safeData.responseType)?.let { items.add(it) }
                        data = responseMapper.toLiveChatData(safeData, null)
                        liveChatStatus = ILiveChatDataContainer.ILiveChatStatus.DISCONNECTED
                        // A feedback request is built only when lcCsat is explicitly true; null
                        // counts as false.
                        if (safeData.lcCsat == true) {
                            feedbackRequest = ILiveChatFeedbackRequest(
                                message = safeData.surveyMessage,
                                ratingsMap = run {
                                    val map = HashMap<Int, ILiveChatRatingItem>()
                                    // Ratings are keyed by indexNo converted to Int. Entries
                                    // without an index are skipped, and a later entry with the
                                    // same index overwrites an earlier one. For example, indexes
                                    // 1, 2, 2 give a map of two entries, with the last rating at
                                    // key 2.
                                    safeData.ratingsList?.forEach { ri ->
                                        ri.indexNo?.let { index ->
                                            map[index.toInt()] = ILiveChatRatingItem(
                                                isRatingPositive = ri.isRatingPositive ?: false,
                                                rating = ri.rating
                                            )
                                        }
                                    }
                                    map
                                },
                                data = data
                            )
                        }
                    }

                    "media" -> {
                        // The trailing false and the parsed timestamp are passed straight to the
                        // mapper. Status stays IDLE, so a media response never publishes live chat
                        // data.
                        responseMapper.toMediaItem(
                            safeData.response,
                            isSkipAdjacentUserMessages,
                            timestamp,
                            false
                        )
                            ?.let { items.add(it) }
                    }

                    "chat_transfer" -> {
                        responseMapper.toChatItem(safeData.response, safeData.responseType)?.let { items.add(it) }
                        // A transfer carries agentDetails into the data and requests a
                        // join-me-here call, which is sent later only if the publish condition
                        // holds.
                        data = responseMapper.toLiveChatData(safeData, safeData.agentDetails)
                        liveChatStatus = ILiveChatDataContainer.ILiveChatStatus.CONNECTED
                        sendJoinMeHereRequest = true
                    }

                    "agent_logout" -> {
                        // No message for an agent logout
                    }

                    else -> {
                        (safeData.response as? String)?.let {
                            items.add(
                                IMessageItem(
                                    text = it,
                                    isFirstItemInSequence = true,
                                    serverTimeStamp = timestamp,
                                    isSentByClient = !isSkipAdjacentUserMessages
                                )
                            )
                        }
                    }
                }

                // Team selection options
                val teamList = safeData.data?.teamList
                // If every team lacks a translated name, an options item with an empty option list
                // is still added.
                if (!teamList.isNullOrEmpty() && showTeamOptions) {
                    val teamListOptions = mutableListOf<IChatItemOption>()
                    // Each option carries a session snapshot and the full team list. In that list,
                    // teams without a translated name get an empty string, so the list stays the
                    // same length as teamList.
                    safeData.data?.let { realData ->
                        realData.teamList?.forEach { team ->
                            team.traslatedTeam?.let { name ->
                                val option = ILiveChatTeam(
                                    team.team,
                                    team.traslatedTeam,
                                    ILiveChatSession(
                                        realData.currentSessionId,
                                        realData.displayOutput,
                                        realData.fetchApi,
                                        realData.formData,
                                        realData.settingId,
                                        realData.userName,
                                        realData.socketId
                                    ),
                                    realData.teamList.orEmpty().map {
                                        ILiveChatTeam(
                                            it.team,
                                            it.traslatedTeam ?: "",
                                            null, null, null
                                        )
                                    },
                                    realData.userProperty
                                )
                                teamListOptions.add(
                                    IChatItemOption(
                                        label = name,
                                        isQuestion = false,
                                        data = option
                                    )
                                )
                            }
                        }
                    }
                    // The buttons item is appended after the branch's own message, so it renders
                    // below it.
                    items.add(
                        IMultipleOptionsItem(
                            options = teamListOptions,
                            optionsStyle = IOptionsStyle.BUTTON,
                            data = null
                        )
                    )
                }

                // Let the mapper add any further items for this response
                responseMapper.fillItems(safeData, items)
            }
        } catch (_: Exception) {}

        // An empty list becomes null, so addItems is skipped entirely rather than called with
        // nothing. Values set before an exception inside the try still reach the container.
        val container = ILiveChatDataContainer(
            items = if (items.isEmpty()) null else items,
            data = data,
            status = liveChatStatus,
            feedbackRequest = feedbackRequest,
            sendJoinMeHereRequest = sendJoinMeHereRequest
        )

        // Handle the container
        container.items?.let { containerItems ->
            viewModel.addItems(containerItems)
        }

        // Only replies to a user message or to a disconnect status update the view model's
        // live-chat state. Responses from other sources still add their items but leave status and
        // data untouched.
        if (container.status != ILiveChatDataContainer.ILiveChatStatus.IDLE && 
            (sourceType == "user_reply" || sourceType == "liveuser_disconnect_status")) {
            val liveChatData = container.data
            // The join-me-here request needs data. Since chat_transfer always sets it from the
            // mapper, this skips only when the mapper returns null.
            if (container.sendJoinMeHereRequest && liveChatData != null) {
                (viewModel as ChatHostViewModel).service().sendJoinMeHere(liveChatData)
            }
            // This overwrites the stored data even when the new value is null.
            viewModel.liveChatData = liveChatData
            // A missing userIntName falls back to the bot window's intName, if that config is
            // present.
            if (viewModel.liveChatData?.userIntName == null) {
                viewModel.liveChatData?.userIntName = viewModel.botChatWindowConfig?.intName
            }
            // Reposting the current value makes observers refresh after liveChatData changed, even
            // though the list itself is unchanged.
            viewModel.chatLiveData.postValue(viewModel.chatLiveData.value)

            viewModel.liveChatStatus = container.status
            viewModel.statusLiveData.postValue(container.status)
            // The status update is launched in the view-model scope and not awaited, so process()
            // continues immediately.
            viewModel.viewModelScope.launch {
                LiveChatStatusUpdate(viewModel).invoke()
            }
        }

        // This reads the view model's status, not the container's. It therefore also fires when an
        // earlier response left the view model DISCONNECTED and this one did not publish a status.
        if (viewModel.liveChatStatus == ILiveChatDataContainer.ILiveChatStatus.DISCONNECTED) {
            // Disconnect the socket
            (viewModel as ChatHostViewModel).socket.disconnect()
            viewModel.setDisconnected(true)
            // The feedback request is posted only when this response built one, that is, a
            // live_disconnect with lcCsat true.
            container.feedbackRequest?.let { 
                viewModel.feedbackRequestLiveData.postValue(it) 
            }
        }

        // The response is parsed again so that away-data failures cannot affect the processing
        // above. The same session check applies.
        try {
            // Business-hours away data
            val businessAwayData = Gson().fromJson(response, AgentConnectResponse::class.java)
            if (currentSessionId == businessAwayData.sessionId
                || currentSessionId == businessAwayData.data?.sessionId
            ) {
                if ("live_agents_unavailable" == businessAwayData.responseType) {
                    val responseObj = businessAwayData.response
                    // Gson deserializes a JSON object into an untyped field as a LinkedTreeMap, so
                    // a string response is skipped here. The map is serialized back to JSON and
                    // read into AgentUnavailableResponse.
                    if (responseObj is LinkedTreeMap<*, *>) {
                        val businessAwayResponse = Gson().fromJson(
                            Gson().toJson(responseObj),
                            AgentUnavailableResponse::class.java
                        )
                        
                        // Away data is built only when an away message is present. Otherwise
                        // awayMessages stays null and the service is not called.
                        if (businessAwayResponse != null && businessAwayResponse.awayMsg != null) {
                            awayMessages = ILiveChatBusinessAwayData(
                                businessAwayResponse.bhoursId,
                                businessAwayData.data?.channel,
                                businessAwayData.data?.currentSessionId,
                                businessAwayResponse.formData?.itemId,
                                businessAwayResponse.formData?.formType,
                                businessAwayData.data?.userIntId,
                                businessAwayResponse.formData?.name,
                                currentSessionId,
                                businessAwayData.data?.userId,
                                businessAwayData.data?.userTeam
                            )
                        }
                    }
                }
            }
        } catch (_: Exception) {}

        // The service may return null, in which case no extra items are added.
        awayMessages?.let {
            (viewModel as ChatHostViewModel).service().awayMessages(it)?.let { items ->
                viewModel.addItems(items)
            }
        }
    }
}
