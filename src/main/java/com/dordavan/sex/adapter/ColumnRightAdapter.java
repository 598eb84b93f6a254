/*
 * Lists the names of ColumnInfo entries, one inflated row each, and gives a selected background to
 * the row whose columnId matches the chosen id. addColumns appends entries and chooseColumn moves
 * the selection, and each is followed by a redraw.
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

public class ColumnRightAdapter extends BaseAdapter {

    BaseApplication app;
    List<ColumnInfo> columns;
    LayoutInflater inflater;
    /**
     * -1 leaves every row with the normal background until a column is chosen.
     */
    int chooseId =-1;

    public ColumnRightAdapter(BaseApplication app){
        this.app = app;
        this.columns = new ArrayList<ColumnInfo>();
        inflater = LayoutInflater.from(app.getApplicationContext());

    }


    /**
     * Takes a column id, which is matched against ColumnInfo.columnId rather than the row
     * position.
     */
    public void chooseColumn(int columnId){
        chooseId = columnId;
        notifyDataSetChanged();
    }


    public void addColumns(List<ColumnInfo> cs){
        if(cs !=null){
            columns.addAll(cs);
            notifyDataSetChanged();
        }
    }


    @Override
    public int getCount() {
        return columns.size();
    }

    @Override
    public Object getItem(int position) {
        return columns.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parentView) {

            ViewHolder viewHolder = null;
        Object tag = convertView != null ? convertView.getTag() : null;

        ColumnInfo columnInfo = columns.get(position);

        if (tag != null) {
            viewHolder  = (ColumnRightAdapter.ViewHolder)tag;

        } else {
           viewHolder =  new ColumnRightAdapter.ViewHolder();
            viewHolder.view = inflater.inflate(R.layout.template_column_right, null);

        }
        // The tag is set on every bind, for new and recycled rows alike.
        viewHolder.view.setTag(viewHolder);

        // The whole row's background is reset on each bind, so a recycled row loses any stale
        // selection. With chooseId 7, only the row whose column has id 7 is marked.
        viewHolder.view.setBackgroundResource(chooseId == columnInfo.columnId ? R.drawable.menu_section_r_select : R.drawable.menu_section_r);

        TextView columnName = (TextView) viewHolder.view.findViewById(R.id.columnName);
        columnName.setText(columnInfo.columnName);

        // The holder keeps the bound column so it can be recovered from the row's tag.
        viewHolder.columnInfo = columnInfo;
        return viewHolder.view;
    }


    public static class ViewHolder{
        public View view;

        public ColumnInfo columnInfo;
    }
}
