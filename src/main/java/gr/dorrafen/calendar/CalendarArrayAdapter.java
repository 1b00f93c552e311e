/*
 * Shows diary entries as list rows: the title, the via text, a loading panel in place of the arrow
 * while an entry still needs uploading, and an icon marking entries that have an extra question.
 */
package gr.dorrafen.calendar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.diaries.DiaryEntryInfo;
import gr.dorrafen.ui.generic.ClearViewArrayAdapter;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.ui.generic.TouchableListener;
import gr.dorrafen.utils.TouchableListViewRow;

import java.util.List;

public class CalendarArrayAdapter extends ClearViewArrayAdapter<DiaryEntryInfo> {

    private int imgId;
    private TouchableListener listener;

    public CalendarArrayAdapter(Context context, List<DiaryEntryInfo> tasks, TouchableListener listener) {
        super(context, R.layout.listview_row, R.id.info_description, tasks );
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DiaryEntryInfo info = getItem(position);
        TouchableListViewRow tview;
        if (convertView == null) {
            // New rows are created with the shared touch listener; recycled rows are reused as
            // they are.
            tview = new TouchableListViewRow(null, listener);
            Globals.debug("CalendarArrayAdapter getView create covertView");
        }
        else {
            tview = (TouchableListViewRow)convertView;
        }

        TextView title = (TextView)tview.findViewById(R.id.info_title);
        TextView descr = (TextView)tview.findViewById(R.id.info_description);
        SmartImageView imageView = (SmartImageView)tview.findViewById(R.id.info_img);
        ImageView arrow = (ImageView)tview.findViewById(R.id.right_arrows);
        // Called for new and recycled rows alike, before their content is filled in.
        tview.resetRowStyle();

        title.setText(info.title);
        descr.setText(info.via);
        if (info.needsUploadAction) {
            arrow.setVisibility(View.GONE);
            tview.findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
        }
        else {
            arrow.setVisibility(View.VISIBLE);
            tview.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
        }

        if (info.hasExtraQuestion) imgId = R.drawable.entry_marked2;
        else imgId = R.drawable.entry_not_marked2;
        imageView.setImageResource(imgId);
        // The drawable id is also stored as the image's tag, so the icon in use can be read back
        // from the view.
        imageView.setTag(imgId);
        return tview;
    }

    @Override
    public DiaryEntryInfo getItem(int position) {
        // Reads the backing objects list directly, by position.
        return objects.get(position);
    }

    @Override
    public int getCount() {
        return objects.size();
    }
}
