/*
 * Lists media groups in a ListView-style adapter, each row showing the group's name, a file count
 * and its drawable. Rows are recycled: a newly inflated row stores a ViewHolder as its tag, and a
 * reused row gets that holder back, so view lookups run once per inflated row. The constructor
 * starts the adapter empty, so items arrive through ArrayAdapter's own add methods.
 */
package com.bravilin.ui.qliqconnect.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravilin.R;
import com.bravilin.models.qliqconnect.MediaGroup;

public class MediaGroupListAdapter extends ArrayAdapter<MediaGroup> {
  private LayoutInflater mInflater;

  public MediaGroupListAdapter(Context context) {
    // Resource id 0 is passed because getView inflates its own layout and never uses
    // ArrayAdapter's default one.
    super(context, 0);
    // Cache the LayoutInflate to avoid asking for a new one each time.
    mInflater = LayoutInflater.from(context);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder h;

    if(convertView==null) {
      convertView = mInflater.inflate(R.layout.media_group_row, parent, false);

      h = new ViewHolder();
      h.name = convertView.findViewById(R.id.text1);
      h.numberOfElements = convertView.findViewById(R.id.text2);
      h.groupImage = convertView.findViewById(R.id.group_icon);
      convertView.setTag(h);
    } else {
      // A convertView handed back by the ListView already carries the holder set when it was first
      // inflated.
      h = (ViewHolder) convertView.getTag();
    }

    final MediaGroup group = getItem(position);
    if (group != null) {
      h.name.setText(group.name);
      // The element count is formatted into the files_count string resource.
      h.numberOfElements.setText(getContext().getString(R.string.files_count, group.numberOfElements));
      h.groupImage.setImageDrawable(group.groupImage);
    }

    return convertView;
  }

  /**
   * Plain holder kept in the row's tag; it has no behaviour of its own.
   */
  private static class ViewHolder {
    ImageView groupImage;
    TextView name;
    TextView numberOfElements;
  }
}
