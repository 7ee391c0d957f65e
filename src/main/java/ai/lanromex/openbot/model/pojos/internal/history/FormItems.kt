/*
 * Defines the fields of a chat form; ChatAdapter writes the user's input straight into their var
 * fields.
 */
package ai.lanromex.openbot.model.pojos.internal.history

import java.util.Date

/** A field of a form container; ResponseMapper picks the subclass by the JSON "type". */
open class IFormItem {
    /**
     * label and variable sit in the base class body, so a subclass's data class copy() leaves both
     * null and its equals ignores them.
     */
    var label: String? = null
    var variable: String? = null
}

/**
 * ChatAdapter's check boxes and radio buttons set isChecked as the user toggles them.
 */
data class IFormOption(val label: String? = null, val value: String? = null, var isChecked: Boolean = false)

data class IFormTextItem(
    var value: String? = null,
    val prefixValue: String? = null,
    val textBoxTypeSelected: String? = null
) : IFormItem()

data class IFormTextAreaItem(var value: String? = null) : IFormItem()

data class IFormCheckboxesItem(val options: List<IFormOption> = emptyList()) : IFormItem()

data class IFormRadioButtonsItem(val options: List<IFormOption> = emptyList()) : IFormItem()

data class IFormDateItem(var selectedDate: Date? = null) : IFormItem()

/**
 * selectedOptionPosition is an index into options, set by ChatAdapter's spinner.
 */
data class IFormDropDownItem(
    val options: List<IFormOption> = emptyList(),
    var selectedOptionPosition: Int = 0
) : IFormItem()

class IFormFileItem : IFormItem()

/** The submit button; extras carries ILiveChatBusinessAwayData on a business-away form. */
data class IFormButtonItem(
    var extras: Any? = null,
    var isLoading: Boolean = false,
    var submitted: Boolean = false
) : IFormItem()
