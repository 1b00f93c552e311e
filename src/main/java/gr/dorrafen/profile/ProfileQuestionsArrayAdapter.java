/*
 * Supplies one view per profile question to the profile fragment, which asks for views through
 * getView and stacks them itself. The kind of view depends on whether the shown profile belongs to
 * the main user and on each question's type. Editable views reuse the passed view when it already
 * has the right class, and are then set up with the question. The item list is the same object the
 * fragment fills, so getCount and getItem follow it directly.
 */
package gr.dorrafen.profile;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gr.dorrafen.calendar.QuestionButtonView;
import gr.dorrafen.calendar.QuestionEditView;
import gr.dorrafen.calendar.QuestionView;
import gr.dorrafen.clearview.R;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.ui.generic.QuestionsArrayAdapter;
import gr.dorrafen.user.MainUserInfo;
import gr.dorrafen.user.UserProfile;

import java.util.ArrayList;
import java.util.List;

public class ProfileQuestionsArrayAdapter extends QuestionsArrayAdapter implements View.OnClickListener {

    private ProfileQuestion question;
    public List <ProfileQuestion> list = new ArrayList<ProfileQuestion>(0);
    List<QuestionButtonView> unusedButtons = new ArrayList<QuestionButtonView>(0);
    List<QuestionEditView> unusedEdits = new ArrayList<QuestionEditView>(0);

    private boolean canEditProfile = false;
    public View.OnClickListener clickListener;

    private UserProfile profile;
    

    /**
     * Edits are allowed only when the profile's id equals the main user's id; every other profile
     * gets read-only views. The objects list is kept by reference, not copied.
     */
    public ProfileQuestionsArrayAdapter(Context context, int layout, ArrayList<ProfileQuestion> objects, UserProfile profile, View.OnClickListener clickListener){
        super(context, layout, R.id.question_phrase, objects);
    	this.profile = profile;
        this.layout = layout;
        this.list = objects;
        this.clickListener = clickListener;
        hasUserMadeChanges = false;
        saveButtonClicked = false;
        mTextLostFocusTimestamp = -1L;
        if (this.profile.id == MainUserInfo.getInstance().id)
        	canEditProfile = true;
    }
    
    /**
     * Refills the shared list in place, so anything holding the same list object sees the new
     * questions.
     */
    public void updateList(){
    	this.list.clear();
    	this.list.addAll(profile.questions);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        this.question = this.list.get(position);
        View questionsView = this.requireView(convertView, this.question, position);
        // Only button and edit views are set up here; read-only views get their question at
        // construction, and description views are only shown or hidden.
        if (questionsView instanceof QuestionButtonView)
        	((QuestionButtonView) questionsView).setup(question);
        else if (questionsView instanceof QuestionEditView)
        	((QuestionEditView) questionsView).setup(question);
        return questionsView;
    }

    @Override
    public int getCount(){return this.list.size();}
    
    @Override
    public ProfileQuestion getItem(int position){return this.list.get(position);}
    
    /**
     * Left empty, so the base adapter's refresh never runs; the fragment refreshes by calling
     * getView for each position itself.
     */
    @Override
    public void notifyDataSetChanged(){}

    public void updateTime(){
    }

	@Override
	public void onClick(View v) {
	}

    /**
     * Read-only profiles always get a new view and ignore convertView. Otherwise convertView is
     * reused when its class fits the type, and description views must also be simple. Types not
     * listed return convertView unchanged, which may be null.
     */
    private View requireView(View convertView, ProfileQuestion _question, int position){
        View view = convertView;
        
        // Profiles of other users are shown read-only
        if (!canEditProfile){
        	view = new QuestionNonEditableView(this, Globals.mainActivity, _question);
        	return view;
        }
        
        switch (_question.type){
            case QuestionTypeGroupPickOne:
            case QuestionTypeGroupPickMany:
            	if ((view == null) || !(view instanceof QuestionButtonView))
                    view = new QuestionButtonView(this, clickListener, null);
                break;
            case QuestionTypeEntryQuestion:
            case QuestionTypeTextArea:
            case QuestionTypeNumeric:
            case QuestionTypeTextField:
            	if ((view == null) || !(view instanceof QuestionEditView))
            		view = new QuestionEditView(this, clickListener, null);
            	break;
            case QuestionTypeDescr:
            	if (view == null || !(view instanceof QuestionView) ||
            		!((QuestionView)view).isSimple)
                    view = new QuestionView(this, Globals.context, true);
            	// Hidden description questions use GONE, so they take no space in the stack.
            	view.setVisibility(_question.isVisible ? View.VISIBLE : View.GONE);
            	break;
            default:
            	break;
        }
        
        return view;
    }

	public int focusPos, focusSelectionStart, focusSelectionEnd;
    
	public TextView timeTextView;
}
