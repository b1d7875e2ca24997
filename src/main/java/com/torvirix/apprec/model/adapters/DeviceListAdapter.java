/*
 * Lists DeviceDataParcelable entries by device name, one plain TextView per row. The list is kept
 * by reference and a null list counts as empty. Each row view carries its device as a tag for
 * whoever handles the click.
 */
package com.torvirix.apprec.model.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torvirix.apprec.R;
import com.torvirix.apprec.model.DeviceDataParcelable;
import com.torvirix.common.util.TiResources;

import java.util.ArrayList;

public class DeviceListAdapter extends BaseAdapter {
  private Activity  mActivity;
  private ArrayList<DeviceDataParcelable> marDevices;


  public DeviceListAdapter (Activity activity, ArrayList<DeviceDataParcelable> arDevices) {
    mActivity = activity;
    marDevices = arDevices;
  }


  @Override public int  getCount () {return (marDevices != null) ? marDevices.size() : 0;}


  @Override public Object  getItem (int position) {return (marDevices != null) ? marDevices.get(position) : null;}


  @Override public long  getItemId (int position) {return position;}


  @Override public View  getView (int position, View convertView, ViewGroup parent) {
    TiResources res = new TiResources(mActivity.getResources());
    View  view = convertView;

    if (convertView != null) {
      view = convertView;
    } else {
      LayoutInflater 
      inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      view = inflater.inflate(R.layout.nui_include_device_name, null);
    }
    // The root of the nui_include_device_name layout must itself be a TextView, because the row
    // view is cast straight to one.
    TextView  tvLabel = (TextView)view;

    DeviceDataParcelable ddp = marDevices.get(position);
    tvLabel.setText(ddp.getDeviceName());
    // Tagging the row with its device lets a click listener read the chosen DeviceDataParcelable
    // from the view without going back to the list.
    view.setTag(ddp);

    return view;
  }

}
