/*
 * Builds a dialog from an inflated layout: the Builder collects text, flags, lists and listeners,
 * and create() shows only the parts that were set, wires the list and buttons, and returns the
 * dialog without showing it. When both lists are set, the menu from setList is used and the
 * single-choice list is ignored. A button with a list listener closes the dialog and reports the
 * checked row; one with a plain listener calls it with the dialog still open; one with neither
 * just closes. create() stores the password field and list view on the builder, so getPassView
 * returns a view only after that call.
 */
package com.pelvevia.android.utils.view;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.entity.ItemVos;

/**
 * The app's dialog: a message, an optional password field, an optional menu or single-choice
 * list, and up to two buttons. The negative button is the right-hand one and callers use it for
 * "确认"; the positive one is the left-hand "取消".
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {

		private Context context;
		private String message;
		private String title;
		private String positiveText;
		private String negativeText;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;
		/**
		 * When set, these take precedence over the plain listener of the same button, because
		 * setupButton checks them first.
		 */
		private OnDialogListClickListener positiveListListener;
		private OnDialogListClickListener negativeListListener;
		private boolean showPass;
		private TextWatcher watcher;
		private EditText passView;
		private List<Map<String, String>> list;
		private List<ItemVos> choiceList;
		private boolean singleChoice;
		/**
		 * Row checked at first; -1 or any index outside the list checks nothing.
		 */
		private int selection = -1;
		private AdapterView.OnItemClickListener itemClickListener;
		/**
		 * Kept so button clicks can read the checked row; create() assigns it whether or not a
		 * list is shown.
		 */
		private ListView listView;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/** Title shown above a single-choice list. */
		public Builder setSingelTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setShowPass(boolean showPass) {
			this.showPass = showPass;
			return this;
		}

		/** Attached to the password field when the dialog is created. */
		public Builder setWatcher(TextWatcher watcher) {
			this.watcher = watcher;
			return this;
		}

		/** A menu: one row per map, showing its "text" value. A tap closes the dialog. */
		public Builder setList(List<Map<String, String>> list) {
			this.list = list;
			return this;
		}

		public Builder setItemClickListener(AdapterView.OnItemClickListener listener) {
			this.itemClickListener = listener;
			return this;
		}

		/** A single-choice list of the items' method names. */
		public Builder setSingelChoise(boolean singleChoice, List<ItemVos> items) {
			this.singleChoice = singleChoice;
			this.choiceList = items;
			return this;
		}

		/** The row checked at first, -1 for none. */
		public Builder setSelection(int selection) {
			this.selection = selection;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			this.positiveText = text;
			this.positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			this.negativeText = text;
			this.negativeListener = listener;
			return this;
		}

		/** The listener gets the checked row (or -1); the dialog then closes. */
		public Builder setPositiveButton(String text, OnDialogListClickListener listener) {
			this.positiveText = text;
			this.positiveListListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, OnDialogListClickListener listener) {
			this.negativeText = text;
			this.negativeListListener = listener;
			return this;
		}

		/** The password field; null before create() or when setShowPass(true) was not called. */
		public EditText getPassView() {
			return passView;
		}

		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(context, R.style.Theme_dialog_with_parent);
			// create() only ever makes views visible, so parts left unset keep the visibility the
			// layout gives them.
			View layout = LayoutInflater.from(context).inflate(R.layout.custom_dialog, null);

			if (title != null) {
				TextView titleView = (TextView) layout.findViewById(R.id.custom_dialog_title);
				titleView.setText(title);
				titleView.setVisibility(View.VISIBLE);
			}
			if (message != null) {
				TextView messageView = (TextView) layout.findViewById(R.id.custom_dialog_message);
				messageView.setText(message);
				messageView.setVisibility(View.VISIBLE);
			}
			if (showPass) {
				passView = (EditText) layout.findViewById(R.id.custom_dialog_pass);
				passView.setVisibility(View.VISIBLE);
				if (watcher != null) {
					// The watcher sees every edit of the field.
					passView.addTextChangedListener(watcher);
				}
			}

			listView = (ListView) layout.findViewById(R.id.custom_dialog_list);
			if (list != null) {
				List<String> texts = new ArrayList<String>();
				for (Map<String, String> row : list) {
					// A row without a "text" key adds a null entry.
					texts.add(row.get("text"));
				}
				listView.setAdapter(new ArrayAdapter<String>(context, R.layout.custom_dialog_item,
						texts));
				listView.setVisibility(View.VISIBLE);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Dismissed before the caller's listener runs, so a menu tap closes the
						// dialog even with no listener.
						dialog.dismiss();
						if (itemClickListener != null) {
							itemClickListener.onItemClick(parent, view, position, id);
						}
					}
				});
			} else if (choiceList != null) {
				List<String> texts = new ArrayList<String>();
				for (ItemVos item : choiceList) {
					texts.add(item.getMethodName());
				}
				listView.setAdapter(new ArrayAdapter<String>(context,
						R.layout.custom_dialog_choice_item, texts));
				listView.setVisibility(View.VISIBLE);
				if (singleChoice) {
					listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					// An out-of-range selection, such as 5 in a three-row list, is ignored and
					// nothing is checked.
					if (selection >= 0 && selection < texts.size()) {
						listView.setItemChecked(selection, true);
					}
				}
				// In single-choice mode, taps still update the checked row; this listener is
				// called in addition.
				if (itemClickListener != null) {
					listView.setOnItemClickListener(itemClickListener);
				}
			}

			ViewGroup buttons = (ViewGroup) layout.findViewById(R.id.custom_dialog_buttons);
			// The button bar becomes visible as soon as either button is set.
			if (positiveText != null) {
				setupButton(dialog, (Button) layout.findViewById(R.id.custom_dialog_positive),
						positiveText, positiveListener, positiveListListener,
						DialogInterface.BUTTON_POSITIVE);
				buttons.setVisibility(View.VISIBLE);
			}
			if (negativeText != null) {
				setupButton(dialog, (Button) layout.findViewById(R.id.custom_dialog_negative),
						negativeText, negativeListener, negativeListListener,
						DialogInterface.BUTTON_NEGATIVE);
				buttons.setVisibility(View.VISIBLE);
			}

			dialog.setContentView(layout);
			return dialog;
		}

		private void setupButton(final CustomDialog dialog, Button button, String text,
				final DialogInterface.OnClickListener listener,
				final OnDialogListClickListener listListener, final int which) {
			button.setText(text);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listListener != null) {
						// A list button reports the checked row and always closes the dialog.
						int checked = listView.getCheckedItemPosition();
						// The checked row is read before dismissing.
						dialog.dismiss();
						listListener.onClick(checked == ListView.INVALID_POSITION ? -1 : checked);
					} else if (listener != null) {
						// A plain button leaves closing the dialog to its listener.
						listener.onClick(dialog, which);
					} else {
						// A button with text but no listener just closes the dialog.
						dialog.dismiss();
					}
				}
			});
		}

		/**
		 * Gets the checked row index, or -1 when none is checked.
		 */
		public interface OnDialogListClickListener {
			public void onClick(int which);
		}
	}
}
