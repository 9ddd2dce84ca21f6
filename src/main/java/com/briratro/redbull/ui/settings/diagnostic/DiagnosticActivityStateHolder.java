/*
 * Parcelable carrier for the HOS packet list of the diagnostic screen, so the list survives
 * activity recreation. writeToParcel writes the list with writeList, and the Parcel constructor
 * reads it back with HosData's class loader, so each item must be writable to a Parcel.
 */
package com.briratro.redbull.ui.settings.diagnostic;

import android.os.Parcel;
import android.os.Parcelable;

import com.briratro.redbull.status.HosData;

import java.util.ArrayList;

public class DiagnosticActivityStateHolder implements Parcelable
{
  private ArrayList<HosData> dataList;

  public DiagnosticActivityStateHolder()
  {
    dataList = new ArrayList<HosData>();
  }

  public DiagnosticActivityStateHolder(ArrayList<HosData> dataList)
  {
    this.dataList = dataList;
  }

  public DiagnosticActivityStateHolder(Parcel in)
  {
    dataList = new ArrayList<HosData>();
    dataList = in.readArrayList(HosData.class.getClassLoader());
  }

  public void addHosData(HosData data)
  {
    // Inserts at index 0, keeping the newest packet first, as the adapter does.
    dataList.add(0, data);
  }

  public void setDataList(ArrayList<HosData> dataList)
  {
    this.dataList = dataList;
  }

  public ArrayList<HosData> getDataList()
  {
    return dataList;
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    // Writes only the list; the Parcel constructor reads back exactly this one list.
    dest.writeList(dataList);
  }

  public static final Parcelable.Creator<DiagnosticActivityStateHolder> CREATOR
      = new Parcelable.Creator<DiagnosticActivityStateHolder>()
  {
    @Override
    public DiagnosticActivityStateHolder createFromParcel(Parcel in)
    {
      return new DiagnosticActivityStateHolder(in);
    }

    @Override
    public DiagnosticActivityStateHolder[] newArray(int size)
    {
      return new DiagnosticActivityStateHolder[size];
    }
  };
}
