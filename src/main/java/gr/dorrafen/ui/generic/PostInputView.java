/*
 * Input bar for writing a post, with a text field, a photo button and a send button. The send
 * button works only when there is text or hasPhotos is true. setMyListeners must be called before
 * the buttons respond, because until then the stored click listener is null. Once a size listener
 * is set, each measure pass reports how far the edit area has grown or shrunk since the first
 * pass.
 */
package gr.dorrafen.ui.generic;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import gr.dorrafen.clearview.R;
import gr.dorrafen.utils.ApiHandler;
import gr.dorrafen.utils.TouchableButton;

public class PostInputView extends RelativeLayout
{
	public  PostInputViewListener viewListener;
	/**
	 * The edit area's size at the first measure pass after a size listener is set; null before
	 * that pass.
	 */
	private Integer initialWidth = null;
	private Integer initialHeight = null;
	public  LinearLayout post_assets_container;
	private LinearLayout editLayout;
	public  ImageView photoButton;
	public  TouchableButton sendButton;
	public  EditText textView;
	private OnClickListener clickListener;
  /**
   * A public flag that the host can set; when true, a post with no text can still be sent. It
   * starts false.
   */
  public  Boolean hasPhotos;

	
	public PostInputView( Context context, AttributeSet attrs)
	{
    // The passed context is ignored; the view is built on Globals.context.
    super(Globals.context, attrs);
    LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.posts_input , this, true);

    editLayout = (LinearLayout) findViewById(R.id.editLayout);

    photoButton = (ImageView) findViewById(R.id.post_photobutton);

    sendButton = (TouchableButton) findViewById(R.id.post_sendbutton);

    textView =  (EditText) findViewById(R.id.edittextfield);
    
    textView.addTextChangedListener(
	    new TextWatcher() {
		       
		    // Rechecks the send button after every edit.
		    public void afterTextChanged(Editable s) {
		    	
		    	checkToEnableSendButton();
		    	
		    }

		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    	
		    }

		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	
		    }
	    });

    

    post_assets_container = (LinearLayout) findViewById(R.id.posts_asset_input_container);

    hasPhotos = false;
	}
	
	public void setMyListeners(OnClickListener clickListener, PostInputViewListener viewListener)
	{
		this.viewListener = viewListener;
		this.clickListener = clickListener;
		
		photoButton.setOnClickListener(clickListener);
		sendButton.setOnClickListener(clickListener);
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    // Report the edit area's size change relative to its first measurement

    if (viewListener != null)
    {
      if (initialHeight == null)
      {
        this.initialWidth = editLayout.getMeasuredWidth();
        // The baseline height is reduced by Globals.getDimensionInDp(8.0f), so height changes are
        // reported from that offset and not from zero.
        this.initialHeight = editLayout.getMeasuredHeight() - (int)Globals.getDimensionInDp(8.0f);
      }

      // Measuring also refreshes the send button by the same rule as checkToEnableSendButton.
      enableSendButton((textView.getText().length() > 0) ? true: hasPhotos );

      // Each change is the current size minus the baseline: a baseline height of 100 and a new
      // measure of 160 report a deltaHeight of 60.
      viewListener.postInputViewMeasureChange(editLayout.getMeasuredWidth() - this.initialWidth, editLayout.getMeasuredHeight() - this.initialHeight);
    }
  }

	/* (non-Javadoc)
	 * @see android.view.View#onFocusChanged(boolean, int, android.graphics.Rect)
	 */
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) 
	{
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		
		enableSendButton((textView.getText().length() > 0) ? true: hasPhotos );
	}

	public void checkToEnableSendButton() 
  {
	  Boolean shouldEnable;

	  shouldEnable = false;
	  
	  if (textView.getText().length() > 0)
		  shouldEnable = true;
	  else
		  if(hasPhotos)
			  shouldEnable = true;
	  
	  enableSendButton(shouldEnable);
	  
  }

	/**
	 * Disabling swaps the background and also removes the click listener, so a disabled button
	 * ignores taps and does not only look greyed out.
	 */
	public void enableSendButton(boolean shouldEnable) 
  {
	  if (shouldEnable)
	  {
      ApiHandler.setBackground(sendButton, getResources().getDrawable(R.drawable.form_text_send));
		  sendButton.setOnClickListener(clickListener);
	  }
	  else
	  {
      ApiHandler.setBackground(sendButton, getResources().getDrawable(R.drawable.form_text_send_disabled));
		  sendButton.setOnClickListener(null);	  
	  }
  }
}
