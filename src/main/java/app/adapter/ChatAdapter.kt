/*
 * Shows the chat as a RecyclerView whose rows are bare vertical LinearLayouts, refilled on every
 * bind. refresh takes a snapshot of ChatHostViewModel's items. Binding then builds views for each
 * item's type: text for messages and tabular values, buttons for options, spinners for tabular
 * headings, and labelled inputs for form fields. Form inputs write straight into the model
 * objects, while option picks, tabular picks and submits go back to the view model.
 */
package app.adapter

import ai.lanromex.openbot.R
import ai.lanromex.openbot.model.pojos.internal.chat.IChatFormItem
import ai.lanromex.openbot.model.pojos.internal.chat.IChatItem
import ai.lanromex.openbot.model.pojos.internal.chat.IMessageItem
import ai.lanromex.openbot.model.pojos.internal.chat.IMultipleOptionsItem
import ai.lanromex.openbot.model.pojos.internal.chat.ITabularInfoItem
import ai.lanromex.openbot.model.pojos.internal.chat.ITabularValueItem
import ai.lanromex.openbot.model.pojos.internal.history.IFormButtonItem
import ai.lanromex.openbot.model.pojos.internal.history.IFormCheckboxesItem
import ai.lanromex.openbot.model.pojos.internal.history.IFormDateItem
import ai.lanromex.openbot.model.pojos.internal.history.IFormDropDownItem
import ai.lanromex.openbot.model.pojos.internal.history.IFormItem
import ai.lanromex.openbot.model.pojos.internal.history.IFormOption
import ai.lanromex.openbot.model.pojos.internal.history.IFormRadioButtonsItem
import ai.lanromex.openbot.model.pojos.internal.history.IFormTextAreaItem
import ai.lanromex.openbot.model.pojos.internal.history.IFormTextItem
import android.app.DatePickerDialog
import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.chat.ChatHostViewModel
import java.text.DateFormat
import java.util.Calendar

/** One plain row per chat item, its views made in code. */
class ChatAdapter(private val viewModel: ChatHostViewModel) : RecyclerView.Adapter<ChatAdapter.Row>() {
    class Row(val layout: LinearLayout) : RecyclerView.ViewHolder(layout)

    /**
     * A snapshot; the list shown changes only when refresh runs.
     */
    private var items = listOf<IChatItem>()

    fun refresh() {
        items = viewModel.items()
        /**
         * Rebinds every row, since no item-level change is worked out.
         */
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    /**
     * One view type serves all items; what a row shows is decided in onBindViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Row(LinearLayout(parent.context).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    })

    override fun onBindViewHolder(holder: Row, position: Int) {
        val row = holder.layout
        // A reused row still holds the views of its previous item, so those are dropped first.
        row.removeAllViews()
        // An item of any other type leaves the row empty.
        when (val item = items[position]) {
            is IMessageItem -> row.addView(text(row, item.text))
            is IMultipleOptionsItem -> {
                (item.data as? String)?.let { row.addView(text(row, it)) }
                item.options.forEach { option ->
                    row.addView(Button(row.context).apply {
                        text = option.label
                        setOnClickListener { viewModel.selectOption(item, option) }
                    })
                }
            }
            is ITabularInfoItem -> item.childItems?.forEach { heading ->
                row.addView(text(row, heading.heading))
                // A Spinner reports its current selection once it is laid out, so a pick equal to
                // the stored position is ignored; only a real change reaches selectTabular.
                row.addView(spinner(row, heading.items.orEmpty(), heading.selectedPosition) { picked ->
                    if (picked != heading.selectedPosition) viewModel.selectTabular(item, heading, picked)
                })
            }
            is ITabularValueItem -> row.addView(text(row, item.values?.joinToString("\n") { it.joinToString(" | ") }))
            is IChatFormItem -> item.formItemContainers.flatMap { it.formsItems }.forEach { field ->
                row.addView(text(row, field.label))
                // A field with no input view, such as a file field, keeps only its label.
                formField(row, item, field)?.let { row.addView(it) }
            }
        }
    }

    private fun text(row: ViewGroup, s: CharSequence?) = TextView(row.context).apply { text = s }

    private fun spinner(row: ViewGroup, labels: List<String?>, selected: Int, onPick: (Int) -> Unit) =
        Spinner(row.context).apply {
            adapter = ArrayAdapter(row.context, android.R.layout.simple_spinner_item, labels)
            setSelection(selected)
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                // The drop-down field stores whatever position this reports, including the one
                // fired on first layout.
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = onPick(position)

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }

    private fun editText(row: ViewGroup, value: String?, hint: String?, onChange: (String) -> Unit) =
        EditText(row.context).apply {
            // The text is set before the watcher is added, so the starting value does not reach
            // onChange.
            setText(value)
            this.hint = hint
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) = onChange(s.toString())

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        }

    /** A button for each option, checked as the option is. */
    private fun choices(group: LinearLayout, options: List<IFormOption>, button: (Context) -> CompoundButton) =
        group.apply {
            orientation = LinearLayout.VERTICAL
            options.forEach { option ->
                addView(button(context).apply {
                    text = option.label
                    isChecked = option.isChecked
                    // Writes each toggle straight back to the option, which is the only record of
                    // the choice.
                    setOnCheckedChangeListener { _, checked -> option.isChecked = checked }
                })
            }
        }

    /** The input of one form field; a file field is shown by its label alone. */
    private fun formField(row: ViewGroup, form: IChatFormItem, field: IFormItem): View? = when (field) {
        is IFormTextItem -> editText(row, field.value, field.prefixValue) { field.value = it }
        is IFormTextAreaItem -> editText(row, field.value, null) { field.value = it }.apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        }
        is IFormCheckboxesItem -> choices(LinearLayout(row.context), field.options) { CheckBox(it) }
        is IFormRadioButtonsItem -> choices(RadioGroup(row.context), field.options) { RadioButton(it) }
        is IFormDateItem -> Button(row.context).apply {
            text = field.selectedDate?.let { DateFormat.getDateInstance().format(it) } ?: field.label
            setOnClickListener {
                // The picker opens on today's date, not on any date already chosen.
                val today = Calendar.getInstance()
                DatePickerDialog(context, { _, year, month, day ->
                    field.selectedDate = Calendar.getInstance().apply { set(year, month, day) }.time
                    // Rebinds all rows so that this button shows the chosen date.
                    notifyDataSetChanged()
                }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).show()
            }
        }
        is IFormDropDownItem -> spinner(row, field.options.map { it.label }, field.selectedOptionPosition) {
            field.selectedOptionPosition = it
        }
        is IFormButtonItem -> Button(row.context).apply {
            // After submission, the button shows the submitted string in place of its label.
            text = if (field.submitted) context.getString(R.string.submitted) else field.label
            // Disabled while a submit is loading or done, so it cannot be pressed again in those
            // states.
            isEnabled = !field.isLoading && !field.submitted
            // Passes this adapter along with the form and its button.
            setOnClickListener { viewModel.submitForm(form, field, this@ChatAdapter) }
        }
        else -> null
    }
}
