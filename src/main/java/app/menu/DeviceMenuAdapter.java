/*
 * In its constructor, lists the files SafStorage reports, folder by folder in a fixed order. It
 * fills two parallel lists: items holds what getItem returns, and names holds the text a row
 * shows. A header row's item carries a "+" prefix, and getView uses that prefix to bracket the
 * header and disable it. The lists are filled only once, so a file added later appears only in a
 * new adapter.
 */
package app.menu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import app.config.GlobalVars;

import com.emw.arnix.R;
import com.lanvolio.standalone.utils.SafStorage;

import java.util.ArrayList;

/**
 * The files that an import can read, folder by folder: Download, KakaoTalkDownload, the Mr.Patrol
 * folder and the working folder. Each folder with files gives a header item, "+" and its name,
 * then one item a file: the file's URI as text.
 */
public class DeviceMenuAdapter extends BaseAdapter
{
    private final Context context;
    private final ArrayList<String> items = new ArrayList<>();
    private final ArrayList<String> names = new ArrayList<>();

    public DeviceMenuAdapter(Context context)
    {
        this.context = context;

        SafStorage helper = GlobalVars.getHelper(context);
        addFolder("Download", helper.listDownloads());
        addFolder("KakaoTalkDownload", helper.listKakaoDownloads());
        addFolder(context.getString(R.string.folder_mrpatrol), helper.listMrPatrolFiles());
        addFolder(context.getString(R.string.folder_name), helper.listWorkingDir());
    }

    private void addFolder(String title, DocumentFile[] files)
    {
        // A folder that could not be listed adds nothing.
        if (files == null)
        {
            return;
        }
        boolean header = false;
        for (DocumentFile file : files)
        {
            // Subfolders are skipped. The header is added only on the first real file, so a folder
            // with no files gets no header.
            if (!file.isFile())
            {
                continue;
            }
            if (!header)
            {
                items.add("+" + title);
                names.add(title);
                header = true;
            }
            items.add(file.getUri().toString());
            names.add(file.getName());
        }
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Each row is a single TextView from item_simple_text; a recycled view is reused as it is.
        TextView view = (TextView) (convertView != null ? convertView
                : View.inflate(context, R.layout.item_simple_text, null));
        // The "+" prefix marks a header row. Headers are shown in brackets with disabled text, and
        // file rows show the file's name.
        boolean header = items.get(position).startsWith("+");
        view.setText(header ? "[" + names.get(position) + "]" : names.get(position));
        view.setEnabled(!header);
        return view;
    }
}
