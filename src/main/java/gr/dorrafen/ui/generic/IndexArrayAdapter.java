/*
 * Adapts a list of GeneralInfo items to rows of an index list. getView recycles
 * TouchableListViewRow instances through a ViewHolder tag and resets the row style. It then fills
 * the title and short description, dims disabled items, hides invisible ones, shows the item's
 * remote image or an icon picked by its type, and sets a blue or black arrow by completion.
 * getItem, getCount and isEnabled all read the public contents field, which the owning fragment
 * may swap or set to null, and null makes the list empty.
 */
package gr.dorrafen.ui.generic;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.utils.ApiHandler;
import gr.dorrafen.utils.TouchableListViewRow;

import java.util.List;

public class IndexArrayAdapter extends ClearViewArrayAdapter<GeneralInfo>{

    /**
     * getItem and getCount read this field, not the list given to the superclass. Assigning it and
     * then calling notifyDataSetChanged therefore changes what is shown.
     */
    public List<GeneralInfo> contents;
    /**
     * Every getView and isEnabled call overwrites this, so it only holds the last item looked up.
     */
    public GeneralInfo info;

    private TouchableListener listener;

    /**
     * Child views are found once for a new row and stored as its tag, so recycled rows skip
     * findViewById.
     */
    private class ViewHolder{
        public TextView title;
        public TextView indexText;
        public TextView descr;
        public SmartImageView imageView;
        public ImageView arrowsView;
    }

    public IndexArrayAdapter(Context context,List<GeneralInfo> objects,TouchableListener listener) {
        super(context,R.layout.listview_row,R.id.info_description, objects);
        this.contents = objects;
        this.listener = listener;
    }

    @Override
    public View getView(int position,View convertView,ViewGroup parent){

        info = getItem(position);

        TouchableListViewRow tview;
        // With no recycled view, a new row is built, wired to the shared listener, and its
        // children are cached. Otherwise the cached children are taken from the tag.
        if (convertView == null){
            tview = new TouchableListViewRow(null,listener);
            title = (TextView) tview.findViewById(R.id.info_title);
            descr = (TextView) tview.findViewById(R.id.info_description);
            imageView = (SmartImageView) tview.findViewById(R.id.info_img);
            arrowsView = (ImageView) tview.findViewById(R.id.right_arrows);

            ViewHolder holder = new ViewHolder();
            holder.title = title;
            holder.descr = descr;
            holder.imageView = imageView;
            holder.arrowsView = arrowsView;

            tview.setTag(holder);
        }else{
            tview = (TouchableListViewRow) convertView;

            ViewHolder holder = (ViewHolder) tview.getTag();
            title = holder.title;
            descr = holder.descr;
            imageView = holder.imageView;
            arrowsView = holder.arrowsView;
        }

        //Alpha and not visible options!//
        tview.resetRowStyle();
        //...............................//

        title.setText(info.title);
        descr.setText(info.shortDescr);
        // Alpha and visibility are set both ways because rows are recycled. A row last used for a
        // disabled item would otherwise keep its 0.4 alpha.
        if(!info.enabled){
            ApiHandler.setAlpha(tview, 0.4f);
        }else{
            ApiHandler.setAlpha(tview, 1.0f);
        }

        if(!info.isVisible){
            tview.setVisibility(View.GONE);
        }else{
            tview.setVisibility(View.VISIBLE);
        }

        // A remote image is used only when the item has an asset with addressLarge. Otherwise an
        // icon is chosen by type, and several types share one icon: rooms and topics both get
        // table_row_icon2.
        if(imageView != null && info.asset!=null && info.asset.addressLarge!=null){
            imageView.setImageUrl(info.asset.addressLarge);
        }else{
            int iconId = 0;
            GeneralInfo.InfoType type = info.type;
            if (type == GeneralInfo.InfoType.InfoTypeBlog){
                iconId = R.drawable.table_row_icon5;
            }else if (type == GeneralInfo.InfoType.InfoTypeDiary || type == GeneralInfo.InfoType.InfoTypeExtraDiaryQuestion){
                iconId = R.drawable.table_row_icon3;
            }else if (type == GeneralInfo.InfoType.InfoTypeNews || type == GeneralInfo.InfoType.InfoTypePM || type == GeneralInfo.InfoType.InfoTypeTaskText){
                iconId = R.drawable.table_row_icon7;
            }else if (type == GeneralInfo.InfoType.InfoTypeEmail){
                iconId = R.drawable.table_row_icon6;
            }else if (type == GeneralInfo.InfoType.InfoTypeRoom || type == GeneralInfo.InfoType.InfoTypeTopic){
                iconId = R.drawable.table_row_icon2;
            }else if (type == GeneralInfo.InfoType.InfoTypePoll){
                iconId = R.drawable.table_row_icon4;
            }else if (type == GeneralInfo.InfoType.InfoTypeHomeTasks){
                iconId = R.drawable.table_row_icon8;
            }else if (type == GeneralInfo.InfoType.InfoTypeHomeNews){
                iconId = R.drawable.table_row_icon9;
            }else if (type == GeneralInfo.InfoType.InfoTypeHomeProfile){
                iconId = R.drawable.table_row_icon10;
            }else if (type == GeneralInfo.InfoType.InfoTypeHomeSocial){
                iconId = R.drawable.table_row_icon11;
            }
            // Types not listed leave iconId at 0, so no resource is set and the view keeps its
            // current image. The tag records which icon resource is shown.
            if (iconId > 0){
                imageView.setImageResource(iconId);
                imageView.setTag(iconId);
            }
        }

        if (info instanceof GeneralInfo){
            if (!info.completed){
                // Items not completed get a blue arrow and completed ones a black arrow. The tag
                // keeps the drawable id.
                arrowsView.setImageResource(R.drawable.arrow_blue);
                arrowsView.setTag(R.drawable.arrow_blue);
            }else{
                arrowsView.setImageResource(R.drawable.arrow_black);
                arrowsView.setTag(R.drawable.arrow_black);
            }
        }
        return tview;
    }


    @Override
    public boolean isEnabled(int position) {
        // ListView neither clicks nor highlights rows for which this returns false. Disabled
        // items, already faded to 0.4 in getView, therefore cannot be selected.
        info = getItem(position);
        return info.enabled;
    }

    @Override
    public int getCount() {
        // contents is null after the fragment's preDestroyMe, and then the list shows no rows.
        return contents!=null ? contents.size() : 0;
    }

    @Override
    public GeneralInfo getItem(int position) {
        return contents.get(position);
    }

}
