/*
 * Keeps page bitmaps in the order they were added and gives each one its own row. clearImages
 * empties the list and refreshes it. addImage only appends, so a new page shows the next time the
 * list is refreshed.
 */
package app.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * The manual's pages, one full-width image a row; a page that could not be loaded is an empty row.
 */
public class ManualAdapter extends BaseAdapter
{
    private final Context context;
    private final ArrayList<Bitmap> images = new ArrayList<>();

    public ManualAdapter(Context context)
    {
        this.context = context;
    }

    public void clearImages()
    {
        images.clear();
        notifyDataSetChanged();
    }

    public void addImage(Bitmap bitmap)
    {
        images.add(bitmap);
    }

    @Override
    public int getCount()
    {
        return images.size();
    }

    @Override
    public Object getItem(int position)
    {
        return images.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ImageView view = (ImageView) convertView;
        // A view is built only once and then reused. It fills the row's width, and
        // adjustViewBounds lets its height follow the bitmap's aspect ratio.
        if (view == null)
        {
            view = new ImageView(context);
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            view.setAdjustViewBounds(true);
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        // Set on every call, because a recycled view may still show another page.
        view.setImageBitmap(images.get(position));
        return view;
    }
}
