/*
 * Applies input rules to EditText fields such as nickname, height, weight and school. Each setter
 * installs a maximum-length filter. Height and weight also get a phone keypad and a hint, and
 * nickname gets a watcher that trims the text to 8 characters. The stored Context is used only for
 * the nickname toast.
 */
package com.renrirex.ruanruo.activity.user;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

public class ModifyInfoActivityEngine {
	
	private Context context;

	public ModifyInfoActivityEngine(Context context) {
		this.context=context;
	}
	
	
	public void setheight_contentLimit(final EditText et_height_content){
		et_height_content.setHint("未填写"); 
		// setFilters replaces any filters already on the field. The cap is 4 characters, and
		// TYPE_CLASS_PHONE brings up the phone dial pad instead of a full keyboard.
		et_height_content.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		et_height_content.setInputType(InputType.TYPE_CLASS_PHONE);
	}

	public void setweight_contentLimit(final EditText et_weight_content){
		et_weight_content.setHint("未填写");
		et_weight_content.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		et_weight_content.setInputType(InputType.TYPE_CLASS_PHONE);
	}

	public void setnickname_content(final EditText et_nickname_content){
		et_nickname_content.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Example: pasting "abcdefghij" (10 characters) shows the toast, truncates the
				// text to "abcdefgh" and puts the cursor at 8. The setText call re-enters this
				// callback, but by then the length is 8, so nothing more happens.
				if (et_nickname_content.getText().toString()
						.length() > 8) {
					// A duration of 0 equals Toast.LENGTH_SHORT.
					Toast.makeText(context,
							"限8个字符", 0).show();
					et_nickname_content
							.setText(et_nickname_content
									.getText()
									.toString()
									.substring(
											0,
											8));

					Editable etext = et_nickname_content
							.getText();
					Selection.setSelection(
							etext,
							8);

				}

			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
	}

	public void setautograph_contentLimit(final EditText et_autograph_content){
		// The free-text fields get larger caps. autograph, adept and hobby allow 512 characters,
		// profession 100, hometown 50, and school and company 30.
		et_autograph_content.setFilters(new InputFilter[] { new InputFilter.LengthFilter(512) });
	}

	public void setschool_contentLimit(EditText et_school_content){
		et_school_content.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
	}

	public void sethometown_contentLimit(EditText et_hometown_content){
		et_hometown_content.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50) });
	}

	public void setprofession_contentLimit(EditText et_profession_content){
		et_profession_content.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });
		
	}

	public void setadept_contentLimit(EditText et_adept_content){
		et_adept_content.setFilters(new InputFilter[] { new InputFilter.LengthFilter(512) });
	}

	public void sethobby_contentLimit(EditText et_hobby_content){
		et_hobby_content.setFilters(new InputFilter[] { new InputFilter.LengthFilter(512) });
	}

	public void setcompany_contentLimit(EditText et_company_content){
		et_company_content.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
	}
}
