/*
 * Lists the names of ColumnInfo entries, one inflated row each, and marks one row as chosen with a
 * pressed background. Columns are only ever appended through addColumns, and chooseColumn moves
 * the highlight; both trigger a redraw.
 */
package com.dordavan.sex.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dordavan.sex.BaseApplication;
import com.dordavan.sex.R;
import com.dordavan.sex.db.ColumnInfo;

import java.util.ArrayList;
import java.util.List;

public class ColumnAdapter extends BaseAdapter
{

    BaseApplication app;
    List<ColumnInfo> columns;
    LayoutInflater inflater;
    /**
     * -1 matches no row, so nothing is highlighted until chooseColumn is called.
     */
    int chooseId = -1;

    public ColumnAdapter(BaseApplication app)
    {
        this.app = app;
        this.columns = new ArrayList<ColumnInfo>();
        inflater = LayoutInflater.from(app.getApplicationContext());

    }

    /**
     * getView compares this value with the row position, not with ColumnInfo.columnId.
     */
    public void chooseColumn(int columnId)
    {
        chooseId = columnId;
        notifyDataSetChanged();
    }

    public void addColumns(List<ColumnInfo> cs)
    {
        if (cs != null)
        {
            columns.addAll(cs);
            notifyDataSetChanged();
        }

    }

    @Override
    public int getCount()
    {
        return columns.size();
    }

    @Override
    public Object getItem(int position)
    {
        return columns.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parentView)
    {

        ViewHolder viewHolder = null;
        // A recycled row carries its ViewHolder as its tag; without one, a new row is inflated and
        // tagged.
        Object tag = convertView != null ? convertView.getTag() : null;

        ColumnInfo columnInfo = columns.get(position);

        if (tag != null)
        {
            viewHolder = (ColumnAdapter.ViewHolder) tag;

        } else
        {
            viewHolder = new ColumnAdapter.ViewHolder();
            viewHolder.view = inflater.inflate(R.layout.template_column, null);
            viewHolder.view.setTag(viewHolder);
        }

        // The background is reset on every bind, so a recycled row does not keep another row's
        // highlight. For example, chooseId 2 marks only the third row.
        viewHolder.view.findViewById(R.id.columnName).setBackgroundResource(chooseId == position ? R.drawable.button_news_type_press : R.drawable.button_news_type);
        TextView columnName = (TextView) viewHolder.view.findViewById(R.id.columnName);
        columnName.setText(columnInfo.columnName);
        // Keeps the bound column on the holder, where it can be reached from the row through its
        // tag.
        viewHolder.columnInfo = columnInfo;

        return viewHolder.view;
    }

    public static class ViewHolder
    {
        public View view;
        public ColumnInfo columnInfo;
    }
}
