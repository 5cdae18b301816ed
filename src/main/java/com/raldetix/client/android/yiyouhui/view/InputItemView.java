/*
 * A labelled text field inflated from input_item_view, whose label and hint come from the text and
 * hint attributes of the inputItemView styleable. Callers read the typed value with getText and
 * can switch the field to masked password input.
 */
package com.raldetix.client.android.yiyouhui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldetix.client.android.yiyouhui.R;

public class InputItemView extends LinearLayout {
    
    private int textResourceId;
    private int hintResourceId;
    private Context mContext;
    private TextView mTextView;
    private EditText mEditText;
    
    public InputItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        // Both attributes are read as resource ids and default to 0 when absent. init must run
        // after this, because it applies them.
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.inputItemView);
        textResourceId = mTypedArray.getResourceId(R.styleable.inputItemView_text, 0);
        hintResourceId = mTypedArray.getResourceId(R.styleable.inputItemView_hint, 0);
        
        init();
    }
    
    private void init() {
        // Inflating with this view as the root attaches the layout's children directly to this
        // LinearLayout.
        View inputItem = LayoutInflater.from(mContext).inflate(R.layout.input_item_view, this);
        mTextView = (TextView) inputItem.findViewById(R.id.textview);
        mEditText = (EditText) inputItem.findViewById(R.id.edittext);
        mTextView.setText(textResourceId);
        mEditText.setHint(hintResourceId);
    }
    
    public String getText() {
        String text = mEditText.getText().toString();
        return text;
    }
    
    public void setEditTextTransition() {
        mEditText.setTransformationMethod(PasswordTransformationMethod
                .getInstance());
    }
}
