/*
 * Sends chat, tabular-info, FAQ, flow, business-away form and join requests over a Socket.IO
 * socket, and fetches a business-away form from it. Each send method switches to the injected
 * dispatcher and builds a request object. It serializes that object to JSON with Gson and hands it
 * to emitToChannel inside a suspended continuation capped at 30 seconds. emitToChannel resumes
 * with false when the socket is disconnected, and otherwise passes the continuation to an EmitAck.
 * A send that is not resumed within the timeout returns false. The only state shared across calls
 * is the socket, which each emitting path checks with connected() before emitting.
 */
package chat.socket

import ai.lanromex.openbot.model.pojos.external.apirequests.chat.faq.FaqRequest
import ai.lanromex.openbot.model.pojos.external.apirequests.chat.flow.FlowRequest
import ai.lanromex.openbot.model.pojos.external.apirequests.chat.message.ChatRequest
import ai.lanromex.openbot.model.pojos.external.apirequests.chat.tabularinfo.ResponseParams
import ai.lanromex.openbot.model.pojos.external.apirequests.chat.tabularinfo.SelectedDimensions
import ai.lanromex.openbot.model.pojos.external.apirequests.chat.tabularinfo.TabularInfoChildDropDownRequest
import ai.lanromex.openbot.model.pojos.external.apirequests.livechat.ProcessBusinessAwayFormRequest
import ai.lanromex.openbot.model.pojos.internal.chat.IChatFormItem
import ai.lanromex.openbot.model.pojos.internal.chat.IChatItem
import ai.lanromex.openbot.model.pojos.internal.chat.ITabularInfoResponseParams
import ai.lanromex.openbot.model.pojos.internal.history.IFormButtonItem
import ai.lanromex.openbot.model.pojos.internal.history.IFormCheckboxesItem
import ai.lanromex.openbot.model.pojos.internal.history.IFormDateItem
import ai.lanromex.openbot.model.pojos.internal.history.IFormDropDownItem
import ai.lanromex.openbot.model.pojos.internal.history.IFormFileItem
import ai.lanromex.openbot.model.pojos.internal.history.IFormRadioButtonsItem
import ai.lanromex.openbot.model.pojos.internal.history.IFormTextAreaItem
import ai.lanromex.openbot.model.pojos.internal.history.IFormTextItem
import ai.lanromex.openbot.model.pojos.internal.livechat.ILiveChatBusinessAwayData
import ai.lanromex.openbot.model.pojos.internal.livechat.ILiveChatData
import app.chat.ResponseMapper
import android.os.Build
import com.google.gson.Gson
import repository.LiveChatAwayRepository
import io.socket.client.Ack
import io.socket.client.Socket
import java.text.SimpleDateFormat
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Holds only the dispatcher and the socket; each call creates its own continuation and its own
 * Gson instance, so calls share nothing beyond the socket.
 */
internal class SocketChatService(
    private val dispatcher: CoroutineDispatcher,
    private val socket: Socket,
) : LiveChatAwayRepository {

    /**
     * Unlike the other senders, whose event names are fixed, this one emits on a channel the
     * caller chooses. The result is whatever the continuation is resumed with, or false when the
     * socket is disconnected or nothing resumes it within 30 seconds.
     */
    override suspend fun sendChatMessage(
        channel: String,
        room: String,
        toAgentId: String?,
        typing: Boolean?,
        event: String?,
        from: String?,
        intId: String?,
        chatId: String?,
        botName: String?,
        message: Any?,
        id: String?,
        sessionId: String?,
        authorizationKey: String?
    ): Boolean = withContext(dispatcher) {
        // withTimeoutOrNull cancels the suspended continuation after 30 000 ms and yields null,
        // which the trailing elvis turns into false, so callers never get null.
        withTimeoutOrNull(30_000) {
            suspendCancellableCoroutine<Boolean> { continuation ->

                val messageTimeStampIsoString =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        // ISO_INSTANT renders the current zoned time as a UTC instant ending in Z;
                        // java.time is missing below API level O, so the else branch builds the
                        // same shape by hand.
                        ZonedDateTime.now().format(DateTimeFormatter.ISO_INSTANT)
                    else {
                        // The quoted Z is correct only because the next line forces the
                        // formatter's zone to UTC; without that step, local time would be printed
                        // with a UTC marker.
                        val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
                        df.timeZone = TimeZone.getTimeZone("UTC")
                        df.format(Date())
                    }

                // A second, display-only time in the device's locale and zone, for example 3:07
                // PM, passed alongside the ISO value.
                val messageTimeStamp =
                    SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date())

                // Arguments are positional, so their order must match the ChatRequest constructor;
                // the string literals fill fixed positions that callers cannot set.
                val chatRequest = ChatRequest(
                    from,
                    "bot",
                    messageTimeStampIsoString,
                    intId,
                    chatId,
                    "",
                    sessionId,
                    event,
                    "user",
                    messageTimeStamp,
                    "text",
                    botName,
                    message,
                    id,
                    room,
                    authorizationKey,
                    toAgentId,
                    typing
                )

                val gson = Gson()

                // The continuation is handed on unresumed; only emitToChannel and what it
                // registers with the socket can complete it.
                emitToChannel(channel, gson.toJson(chatRequest), continuation)
            }
        } ?: false
    }

    /**
     * Emits on the fixed tab_info event. The flat parameters are regrouped into nested
     * ResponseParams and SelectedDimensions objects before serialization.
     */
    override suspend fun sendTabularInfo(
        userInputs: List<String>?,
        key: String?,
        botType: String?,
        isTyping: Boolean?,
        responseType: String?,
        intId: String?,
        type: String?,
        components: String?,
        sessionId: String?,
        mapCitation: String?,
        responseParams: ITabularInfoResponseParams?,
        selectedRowDimensions: Map<String, String>?,
        selectedColumnDimensions: Map<String, String>?,
        email: String?,
        from: Any?,
        authorizationKey: String?,
        userName: String?
    ): Boolean = withContext(dispatcher) {
        withTimeoutOrNull(30_000) {
            suspendCancellableCoroutine<Boolean> { continuation ->

                val tabularInfoResponseParams = ResponseParams(
                    responseParams?.search,
                    responseParams?.searchLocation,
                    responseParams?.select,
                    responseParams?.submit
                )

                val tabularInfoSelectedDimensions = SelectedDimensions(
                    selectedRowDimensions,
                    selectedColumnDimensions
                )

                val message = TabularInfoChildDropDownRequest(
                    userInputs,
                    key,
                    botType,
                    isTyping,
                    responseType,
                    intId,
                    type,
                    components,
                    sessionId,
                    mapCitation,
                    tabularInfoResponseParams,
                    tabularInfoSelectedDimensions,
                    email,
                    from,
                    authorizationKey,
                    userName
                )

                val gson = Gson()

                emitToChannel("tab_info", gson.toJson(message), continuation)
            }
        } ?: false
    }

    /**
     * Packs the sixteen FAQ fields, positionally and in constructor order, into one FaqRequest and
     * emits it on faqchat; it times out and fails the same way as the other senders.
     */
    override suspend fun sendFaq(
        id: String?,
        title: String?,
        question: String?,
        type: String?,
        params: String?,
        router: String?,
        node: String?,
        label: String?,
        route: String?,
        url: String?,
        event: String?,
        faqId: String?,
        flag: String?,
        faq: Any?,
        category: String?,
        sender: String?
    ): Boolean = withContext(dispatcher) {
        withTimeoutOrNull(30_000) {
            suspendCancellableCoroutine<Boolean> { continuation ->

                val message =
                    FaqRequest(
                        id,
                        title,
                        question,
                        type,
                        params,
                        router,
                        node,
                        label,
                        route,
                        url,
                        event,
                        faqId,
                        flag,
                        faq,
                        category,
                        sender
                    )

                val gson = Gson()

                emitToChannel("faqchat", gson.toJson(message), continuation)
            }
        } ?: false
    }

    /**
     * Emits a FlowRequest on the flow event; index is the only numeric field, and a null there is
     * serialized like any other null.
     */
    override suspend fun sendFlow(
        flow: String?,
        botNameForFlow: String?,
        authorizationKey: String?,
        from: String?,
        room: String?,
        type: String?,
        extra: String?,
        index: Int?,
        intId: String?,
        sessionId: String?,
        chatId: String?,
        flowData: Any?,
        userName: String?
    ): Boolean = withContext(dispatcher) {
        withTimeoutOrNull(30_000) {
            suspendCancellableCoroutine<Boolean> { continuation ->

                val flowRequest =
                    FlowRequest(
                        flow,
                        botNameForFlow,
                        authorizationKey,
                        from,
                        room,
                        type,
                        extra,
                        index,
                        intId,
                        sessionId,
                        chatId,
                        flowData,
                        userName
                    )

                val gson = Gson()

                emitToChannel("flow", gson.toJson(flowRequest), continuation)
            }
        } ?: false
    }

    /**
     * Flattens the answered fields of the form into a map from variable name to string. It then
     * emits that map, together with the chat's business-away identifiers, on
     * save_bussiness_away_form_data. The result is false on disconnect or after 30 seconds without
     * a resume.
     */
    override suspend fun sendBusinessAwayForm(
        formItem: IChatFormItem,
        chatData: ILiveChatBusinessAwayData,
        userName: String?
    ) = withContext(dispatcher) {
        // Keys are the items' variable names; when two items share a variable, the one visited
        // later in container order wins.
        val fullFormData = HashMap<String, String>()
        // Item types not matched below, such as button items, add nothing. Any item missing its
        // variable or value is skipped through the labelled return, which moves on to the next
        // item rather than leaving the method.
        formItem.formItemContainers.forEach { formItemContainer ->
            formItemContainer.formsItems.forEach formItemsLoop@{ formItem ->
                when (formItem) {
                    is IFormFileItem -> {
                        // File items are not included in the submitted form data
                    }
                    is IFormTextItem -> {
                        val inputValue = formItem.value ?: return@formItemsLoop
                        val variable = formItem.variable ?: return@formItemsLoop
                        val valueToSend = StringBuilder()
                        // The prefix is joined only for tel text boxes with a non-blank prefix;
                        // for example, prefix +1 and value 5550100 give "+1 5550100".
                        if (!formItem.prefixValue.isNullOrBlank() && formItem.textBoxTypeSelected == "tel") {
                            valueToSend.append(formItem.prefixValue)
                            valueToSend.append(" ")
                        }
                        valueToSend.append(inputValue)
                        fullFormData[variable] = valueToSend.toString()
                    }
                    is IFormTextAreaItem -> {
                        val inputValue = formItem.value ?: return@formItemsLoop
                        val variable = formItem.variable ?: return@formItemsLoop
                        fullFormData[variable] = inputValue
                    }
                    is IFormCheckboxesItem -> {
                        val valueToSend = StringBuilder()
                        // Checked labels are joined with commas in option order; for example, Red
                        // and Blue checked give "Red,Blue". With nothing checked, an empty string
                        // is still stored under the variable.
                        formItem.options.forEach { formOption ->
                            if (formOption.isChecked) {
                                if (valueToSend.isNotBlank()) {
                                    valueToSend.append(",")
                                }
                                valueToSend.append(formOption.label)
                            }
                        }
                        val variable = formItem.variable ?: return@formItemsLoop
                        fullFormData[variable] = valueToSend.toString()
                    }
                    is IFormRadioButtonsItem -> {
                        // Joins the same way as checkboxes, but uses each checked option's value
                        // rather than its label.
                        val valueToSend = StringBuilder()
                        formItem.options.forEach { formOption ->
                            if (formOption.isChecked) {
                                if (valueToSend.isNotBlank()) {
                                    valueToSend.append(",")
                                }
                                valueToSend.append(formOption.value)
                            }
                        }
                        val variable = formItem.variable ?: return@formItemsLoop
                        fullFormData[variable] = valueToSend.toString()
                    }
                    is IFormDateItem -> {
                        // An unset date leaves the variable out entirely; a set one is written as
                        // zero-padded year-month-day.
                        val selectedDate = formItem.selectedDate ?: return@formItemsLoop
                        val variable = formItem.variable ?: return@formItemsLoop
                        fullFormData[variable] = SimpleDateFormat(
                            "yyyy-MM-dd",
                            Locale.getDefault()
                        ).format(selectedDate)
                    }
                    is IFormDropDownItem -> {
                        // selectedOptionPosition must be a valid index into options; a selected
                        // option whose value is null leaves the variable out.
                        val variable = formItem.variable ?: return@formItemsLoop
                        val value =
                            formItem.options[formItem.selectedOptionPosition].value
                                ?: return@formItemsLoop
                        fullFormData[variable] = value
                    }
                }
            }
        }

        // Only the socket exchange counts against the timeout; building the map above is not
        // limited by it.
        withTimeoutOrNull(30_000) {
            suspendCancellableCoroutine<Boolean> { continuation ->

                val form =
                    ProcessBusinessAwayFormRequest(
                        chatData.bHoursId,
                        chatData.channel,
                        chatData.currentSessionId,
                        chatData.formId,
                        chatData.formType,
                        chatData.intId,
                        chatData.name,
                        chatData.sessionId,
                        chatData.userId,
                        chatData.userTeam,
                        userName,
                        fullFormData
                    )

                val gson = Gson()
                emitToChannel(
                    "save_bussiness_away_form_data",
                    gson.toJson(form),
                    continuation
                )
            }
        } ?: false
    }

    /** Asks the agent of liveChatData to join the chat here, after a transfer. */
    suspend fun sendJoinMeHere(liveChatData: ILiveChatData) = withContext(dispatcher) {
        // liveChatData is serialized as it is, so every field Gson finds on its runtime class is
        // sent; the result rules match the other senders.
        withTimeoutOrNull(30_000) {
            suspendCancellableCoroutine<Boolean> { continuation ->
                emitToChannel("join_me_here", Gson().toJson(liveChatData), continuation)
            }
        } ?: false
    }

    /**
     * Asks the backend for the business-away form of awayData, whose button then carries awayData.
     * Null when the backend has no such form or does not answer.
     */
    suspend fun awayMessages(awayData: ILiveChatBusinessAwayData): List<IChatItem>? = withContext(dispatcher) {
        // form becomes the first ack argument as text, or null when the socket is disconnected,
        // the ack carries no arguments, or 30 seconds pass.
        val form = withTimeoutOrNull(30_000) {
            suspendCancellableCoroutine<String?> { continuation ->
                if (socket.connected()) {
                    // The isActive check skips a resume once the timeout has cancelled the wait or
                    // an earlier ack has already resumed the continuation.
                    socket.emit(
                        "get_bussiness_away_form",
                        Gson().toJson(mapOf("formId" to awayData.formId)),
                        Ack { args -> if (continuation.isActive) continuation.resume(args.firstOrNull()?.toString()) }
                    )
                } else {
                    // Resuming with null here sends a disconnected socket down the same path as a
                    // timeout.
                    continuation.resume(null)
                }
            }
        }
        // Gson parses the text into generic maps and lists, and null text parses to null. Anything
        // ResponseMapper does not turn into an IChatFormItem makes formItem null.
        val formItem = ResponseMapper().toChatItem(Gson().fromJson(form, Any::class.java), "form") as? IChatFormItem
        // Button items are collected from all containers after flattening, and each gets awayData
        // as its extras; other items are left untouched.
        formItem?.formItemContainers?.flatMap { it.formsItems }?.filterIsInstance<IFormButtonItem>()
            ?.forEach { it.extras = awayData }
        // Returns a one-element list, or null when no form item came back.
        formItem?.let { listOf(it) }
    }

    // Resumes with false right away when the socket is not connected; otherwise the ack resumes it
    private fun emitToChannel(
        channel: String?,
        message: String?,
        continuation: CancellableContinuation<Boolean>
    ) {
        // Checking connected() first makes a disconnected socket fail at once instead of waiting
        // out the 30-second timeout.
        if (socket.connected()) {
            socket.emit(channel, message, EmitAck(channel, continuation))
        } else {
            continuation.resume(false)
        }
    }
}
