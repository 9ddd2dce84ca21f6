/*
 * Supplies the rows of the navigation drawer list from a list of NavigationDrawerItem objects. The
 * count, item and id come straight from that list, which the adapter holds by reference rather
 * than copying. Each row is inflated from nav_drawer_list_item once, and a ViewHolder stored in
 * the view's tag caches its child views. On every bind the row gets the item's icon and title (in
 * the Roboto Light typeface), a counter that is shown or hidden, and a background colour that
 * shows whether the item is selected. As with any BaseAdapter, the list does not redraw after
 * changes to the backing list until notifyDataSetChanged is called.
 */
package com.briratro.redbull.ui.navigationdrawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briratro.redbull.R;
import com.briratro.redbull.RedbullApplication;

import java.util.ArrayList;

/**
 * Custom Navigation Drawer adapter
 */
public class NavigationDrawerListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<NavigationDrawerItem> navDrawerItems;

    public NavigationDrawerListAdapter(Context context, ArrayList<NavigationDrawerItem> navDrawerItems){
        this.context = context;
        this.navDrawerItems = navDrawerItems;
    }

    @Override
    public int getCount() {
        return navDrawerItems.size();
    }

    @Override
    public Object getItem(int position) {
        return navDrawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the position, so ids are not stable if items are reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getNavigationDrawerView(position, convertView);
    }

    private View getNavigationDrawerView(int position, View convertView){

        ViewHolder viewHolder;

        if(convertView == null){
            // Inflation happens only when the list offers no recycled view. Because the root
            // argument is null, the item root's layout params are not resolved against the list.
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.nav_drawer_list_item, null);

            viewHolder = new ViewHolder();
            viewHolder.iconImageView = (ImageView) convertView
                    .findViewById(R.id.icon);
            viewHolder.titleTextView = (TextView) convertView
                    .findViewById(R.id.title);
            viewHolder.countTextView = (TextView) convertView
                    .findViewById(R.id.counter);
            viewHolder.navDrawerRelativeLayout = (RelativeLayout) convertView
                    .findViewById(R.id.navDrawerRelativeLayout);

            // Storing the holder on the row lets recycled rows skip findViewById. The else branch
            // depends on every convertView having come from this branch.
            convertView.setTag(viewHolder);

        }else{

            viewHolder = (ViewHolder) convertView.getTag();

        }

        NavigationDrawerItem navigationItem = navDrawerItems.get(position);

        viewHolder.iconImageView.setImageResource(navigationItem.getIcon());
        viewHolder.titleTextView.setText(navigationItem.getTitle());
        viewHolder.titleTextView.setTypeface(RedbullApplication.getRobotoLight());

        // Both branches set visibility explicitly, because a recycled row may still show the
        // previous item's counter. The background below is set on both branches for the same
        // reason.
        if (navDrawerItems.get(position).getCounterVisibility()) {
            viewHolder.countTextView.setText(navDrawerItems.get(position).getCountString());
            viewHolder.countTextView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.countTextView.setVisibility(View.GONE);
        }

        // A selected item gets the pressed background colour and every other item gets the normal
        // one. As a result, the adapter shows whichever items have setSelected(true).
        if(navigationItem.isSelected()){
            viewHolder.navDrawerRelativeLayout.setBackgroundColor(context.getResources().getColor(R.color.list_background_pressed));
        }else{
            viewHolder.navDrawerRelativeLayout.setBackgroundColor(context.getResources().getColor(R.color.list_background));
        }

        return convertView;
    }

    /**
     * Caches the four child views of a row so that rebinding a recycled row does not search the
     * layout again.
     */
    class ViewHolder{

        ImageView iconImageView;
        TextView titleTextView;
        TextView countTextView;
        RelativeLayout navDrawerRelativeLayout;

    }

}
