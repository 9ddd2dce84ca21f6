/*
 * Adapts a list of HOS packets to ListView rows, newest at the top. Each row shows the time,
 * vehicle state, ignition, GPS and ECM state, both odometers and the coordinates. The list passed
 * to the constructor is kept by reference, so the caller and the adapter see the same items.
 * addHosData prepends to that list and notifies the view, and getView inflates each row once and
 * caches its text views in a ViewHolder stored as the row's tag.
 */
package com.briratro.redbull.ui.settings.diagnostic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.briratro.redbull.R;
import com.briratro.redbull.status.HosData;

import java.util.ArrayList;

import org.joda.time.format.DateTimeFormat;

public class DiagnosticAdapter extends BaseAdapter
{
  private ArrayList<HosData> list;

  private Context context;

  public DiagnosticAdapter(Context context)
  {
    this.context = context;
    list = new ArrayList<HosData>();
  }

  public DiagnosticAdapter(Context context, ArrayList<HosData> list)
  {
    this.context = context;
    this.list = list;
  }

  @Override
  public int getCount()
  {
    return list.size();
  }

  @Override
  public HosData getItem(int position)
  {
    return list.get(position);
  }

  @Override
  public long getItemId(int position)
  {
    // Every row reports id 0.
    return 0;
  }

  public void addHosData(HosData hosData)
  {
    // Rejects null and any packet equal to the current head, so only back-to-back duplicates are
    // dropped. Adding A, A, B, A in that order yields A, B, A, newest first.
    if(hosData != null && (list.isEmpty() || !hosData.equals(list.get(0))))
    {
      list.add(0, hosData);
      // Makes the ListView redraw; changing the shared list elsewhere without this call leaves the
      // rows stale.
      notifyDataSetChanged();
    }
  }

  public ArrayList<HosData> getList()
  {
    return list;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    ViewHolder viewHolder;
    // A recycled row already carries its ViewHolder in its tag, so the findViewById lookups run
    // only when a row is first inflated.
    if(convertView == null)
    {
      LayoutInflater inflater =
          (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.diagnostic_list_item, null);
      viewHolder = new ViewHolder();
      viewHolder.diagnosticItemCreatedOnDateTextView =
          (TextView) convertView.findViewById(R.id.diagnosticItemCreatedOnDateTextView);
      viewHolder.diagnosticItemVehicleStateTextView =
          (TextView) convertView.findViewById(R.id.diagnosticItemVehicleStateTextView);
      viewHolder.diagnosticItemIgnitionTextView =
          (TextView) convertView.findViewById(R.id.diagnosticItemIgnitionTextView);
      viewHolder.diagnosticItemGPSStateTextView =
          (TextView) convertView.findViewById(R.id.diagnosticItemGPSStateTextView);
      viewHolder.diagnosticItemECMStateTextView =
          (TextView) convertView.findViewById(R.id.diagnosticItemECMStateTextView);
      viewHolder.diagnosticItemOdometerTextView =
          (TextView) convertView.findViewById(R.id.diagnosticItemOdometerTextView);
      viewHolder.diagnosticItemDerivedOdometerTextView =
          (TextView) convertView.findViewById(R.id.diagnosticItemDerivedOdometerTextView);
      viewHolder.diagnosticItemCoordinatesTextView =
          (TextView) convertView.findViewById(R.id.diagnosticItemCoordinatesTextView);

      convertView.setTag(viewHolder);
    }
    else
    {
      viewHolder = (ViewHolder) convertView.getTag();
    }

    HosData currentData = list.get(position);
    // Prints the time only, on a 12-hour clock without AM/PM; for example, 13:05:09 prints as
    // 01:05:09.
    String createdOnFormatted = DateTimeFormat.forPattern("hh:mm:ss").print(currentData.getCreatedOn());
    viewHolder.diagnosticItemCreatedOnDateTextView.setText(createdOnFormatted);

    // The ignition label uses the same format string with either the word for on or the word for
    // off.
    if(currentData.IsIgnitionOn())
    {
      viewHolder.diagnosticItemIgnitionTextView.setText(context
          .getString(R.string.hos_data_ignition,
              context.getString(R.string.word_on)));
    }
    else
    {
      viewHolder.diagnosticItemIgnitionTextView.setText(context
          .getString(R.string.hos_data_ignition,
              context.getString(R.string.word_off)));
    }

    viewHolder.diagnosticItemVehicleStateTextView.setText(context
        .getString(R.string.diagnostic_vehicle_state,
            currentData.getVehicleStateString(context)));
    viewHolder.diagnosticItemGPSStateTextView.setText(context.getString(
        R.string.diagnostic_gps_state, currentData.getGpsState()));
    viewHolder.diagnosticItemECMStateTextView.setText(context.getString(
        R.string.diagnostic_ecm_state, currentData.getECMStateString(context)));
    viewHolder.diagnosticItemOdometerTextView.setText(context.getString(
        R.string.diagnostic_odometer, currentData.getEcmOdometer()));
    viewHolder.diagnosticItemDerivedOdometerTextView.setText(context.getString(
        R.string.diagnostic_derived_odometer, currentData.getDerivedOdometer()));
    viewHolder.diagnosticItemCoordinatesTextView.setText(context.getString(
        R.string.diagnostic_derived_coordinates, currentData.getLatitude(), currentData.getLongitude()));

    return convertView;
  }

  /**
   * Caches one row's text views so getView can rebind a recycled row without looking them up
   * again.
   */
  private class ViewHolder
  {
    private TextView diagnosticItemCreatedOnDateTextView;
    private TextView diagnosticItemVehicleStateTextView;
    private TextView diagnosticItemIgnitionTextView;
    private TextView diagnosticItemGPSStateTextView;
    private TextView diagnosticItemECMStateTextView;
    private TextView diagnosticItemOdometerTextView;
    private TextView diagnosticItemDerivedOdometerTextView;
    private TextView diagnosticItemCoordinatesTextView;
  }
}
