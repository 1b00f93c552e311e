/*
 * Compound view inflated from one layout that holds an auto-resizing label and an image. The
 * constructor taking resource ids fills both through setup. The XML constructor only finds the
 * children, so the text and image come from the layout or from later setup or setImageResource
 * calls.
 */
package gr.dorrafen.ui.generic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import gr.dorrafen.clearview.R;

public class TextImageButton extends RelativeLayout
{
	public AutoResizeTextView textView;
	public ImageView imageView;
	public LinearLayout textContainer; 

  /**
   * Both arguments are resource ids; an id that does not resolve makes the resource lookup in
   * setup throw.
   */
  public TextImageButton(Integer text_id, Integer image_id)
  {
    super(Globals.context);

    LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.imagebutton_with_text , this, true);

    textView = (AutoResizeTextView) this.findViewById(R.id.imgbutton_text);
    imageView = (ImageView) this.findViewById(R.id.imgbutton_img);    
    textContainer = (LinearLayout) this.findViewById(R.id.text_ll);

    setup(text_id, image_id);
  }

  public void setup(Integer text_id, Integer image_id)
  {
    textView.setText(this.getResources().getString(text_id));
    imageView.setImageDrawable(this.getResources().getDrawable(image_id));
  }

	public TextImageButton(Context context, AttributeSet attrs)
	{
		// The passed context is ignored in favour of Globals.context, and nothing is filled in
		// here.
		super(Globals.context, attrs);
    LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.imagebutton_with_text, this, true);

	  textView = (AutoResizeTextView) this.findViewById(R.id.imgbutton_text);
    imageView = (ImageView) this.findViewById(R.id.imgbutton_img);
    textContainer = (LinearLayout) this.findViewById(R.id.text_ll);
	}

  /**
   * Changes only the image and leaves the label as it is.
   */
  public void setImageResource(Integer imageId)
  {
    imageView.setImageDrawable(this.getResources().getDrawable(imageId));
  }
}
