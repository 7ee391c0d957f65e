/*
 * End-to-end chat tests. Each opens a fresh session through openChat, then sends text or calls the
 * view model directly and waits for the resulting items. They cover plain replies, question
 * options, the tabular picker, and API form submission, including one the server refuses.
 * awaitItem returns the first match in the list, so each wait matches on text or shape unique to
 * the reply it expects.
 */
package ai.lanromex.openbot

import ai.lanromex.openbot.model.pojos.internal.chat.IChatFormItem
import ai.lanromex.openbot.model.pojos.internal.chat.IFormItemContainer
import ai.lanromex.openbot.model.pojos.internal.chat.IMessageItem
import ai.lanromex.openbot.model.pojos.internal.chat.IMultipleOptionsItem
import ai.lanromex.openbot.model.pojos.internal.chat.ITabularInfoItem
import ai.lanromex.openbot.model.pojos.internal.chat.ITabularValueItem
import ai.lanromex.openbot.model.pojos.internal.history.IFormButtonItem
import ai.lanromex.openbot.model.pojos.internal.history.IFormTextItem
import app.repository.Backend
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @Test
    fun aMessageShowsTheBotsReply() {
        val chat = openChat()
        chat.send("hello there")
        // The two replies differ by input: a greeting for the first message and an echo of the
        // second, so the second wait cannot be met by the first reply.
        chat.awaitItem<IMessageItem> { it.text == "Hello! How can I help you?" }
        chat.send("anything else")
        chat.awaitItem<IMessageItem> { it.text == "You said: anything else" }
    }

    @Test
    fun aQuestionOptionShowsItsAnswer() {
        val chat = openChat()
        chat.send("help")
        val options = chat.awaitItem<IMultipleOptionsItem>()
        // The same options item is used for both picks, which shows an options item can still be
        // answered after one of its choices was taken.
        chat.viewModel.selectOption(options, options.options.first { it.isQuestion })
        chat.awaitItem<IMessageItem> { it.text == "We are open 9:00-17:00, Monday to Friday." }
        chat.viewModel.selectOption(options, options.options.first { it.label == "Pricing" })
        chat.awaitItem<IMessageItem> { it.text == "Plans start at 10 USD a month." }
    }

    @Test
    fun aHeadingsPickFillsTheOtherHeadingsAndTheValueTable() {
        val chat = openChat()
        chat.send("show the table")
        val table = chat.awaitItem<ITabularInfoItem>()
        val city = table.childItems!!.first { it.enHeading == "city" }
        // The position passed is the index of the chosen value in that heading's own item list.
        chat.viewModel.selectTabular(table, city, city.items!!.indexOf("Madrid"))
        // After the pick, the table is expected to be replaced by one whose second heading lists a
        // single year. The test checks that this lone entry is pre-selected at position 0.
        val years = chat.awaitItem<ITabularInfoItem> { it.childItems!![1].items == listOf("2025") }.childItems!![1]
        assertEquals(0, years.selectedPosition)
        // Size 2 means a header row plus one data row for the chosen city.
        val values = chat.awaitItem<ITabularValueItem> { it.values!!.size == 2 }
        assertEquals(listOf(listOf("city", "year", "sales"), listOf("Madrid", "2025", "5")), values.values)
    }

    @Test
    fun anApiFormSubmitsAndAFormTheServerRefusesShowsTheError() {
        val chat = openChat()
        chat.send("contact")
        val form = chat.awaitItem<IChatFormItem>()
        // Fields from all containers are flattened, so the name field and the single button are
        // found wherever they sit.
        val fields = form.formItemContainers.flatMap { it.formsItems }
        (fields.first { it.variable == "name" } as IFormTextItem).value = "Ann"
        val button = fields.filterIsInstance<IFormButtonItem>().single()
        chat.viewModel.submitForm(form, button, chat.adapter)
        await { button.submitted }
        // Reads the backend's list of received forms and checks that the newest entry carries this
        // form's uuid under "uuId".
        val sent = JSONArray(String(Backend.fetch(Backend.url(chat, "forms"))))
        assertEquals(form.uuid, sent.getJSONObject(sent.length() - 1).getString("uuId"))

        val unknownButton = IFormButtonItem()
        // An API form built locally with an id the server does not know, so its submit must fail.
        // It is added to the items first so it can be submitted like a shown form.
        val unknown = IChatFormItem(IChatFormItem.SubmitType.API, listOf(IFormItemContainer(listOf(unknownButton))), "no-such-form")
        chat.viewModel.addItems(listOf(unknown))
        chat.viewModel.submitForm(unknown, unknownButton, chat.adapter)
        await { ShadowToast.getTextOfLatestToast() == chat.getString(R.string.failed_to_submit_form) }
        // On failure, the button ends neither submitted nor loading, so it can be pressed again.
        assertFalse(unknownButton.submitted || unknownButton.isLoading)
    }
}
