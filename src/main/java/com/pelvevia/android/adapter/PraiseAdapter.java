/*
 * Drives a sectioned brand list built from PraiseItem entries of two kinds. type_py items show
 * pi.getPy() as a section row; type_br items show a brand's picture and name. getView chooses the
 * layout from the item's type and sends brand-row clicks to an optional ItemClickListener, passing
 * the Brand kept in the row's tag. getPyItemIndex finds the position of a section row so a caller
 * can jump to it. The context and data list must be set through a constructor or setter before
 * use, since some constructors leave them null.
 */
package com.pelvevia.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.entity.Brand;
import com.pelvevia.android.entity.PraiseItem;
import com.pelvevia.android.utils.Utility;

import java.util.List;

public class PraiseAdapter extends BaseAdapter {
    public interface ItemClickListener{
        void brandChildClick(Brand b);
    }
    private Context mContext = null;
    private List<PraiseItem> mainListData = null;
    private ItemClickListener clickListener = null;
    
    public PraiseAdapter(){};
    public PraiseAdapter(Context c){
        mContext = c;
    }
    public PraiseAdapter(Context c, List<PraiseItem> l){
        mContext = c;
        mainListData = l;
    }
    
    public PraiseAdapter(List<PraiseItem> l){
        mainListData = l;
    }
    
    public void setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }
    public void setMainListData(List<PraiseItem> mainListData) {
        this.mainListData = mainListData;
    }

    @Override
    public int getCount() {
        return mainListData.size();
    }

    @Override
    public Object getItem(int index) {
        return mainListData.get(index);
    }

    @Override
    public long getItemId(int id) {
        return id;
    }
    
    /**
     * Scans from the start and returns the position of the first type_py item whose getPy equals
     * py. With no match it returns 0, the same result as a match at the top.
     */
    public int getPyItemIndex(String py){
        int index = 0;
        for(int i = 0; i < mainListData.size();i++){
            PraiseItem pi = mainListData.get(i);
            if(pi.getType().equals(PraiseItem.type_py) && pi.getPy().equals(py)){
                index = i;
                break;
            }
        }
        return index;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PraiseItem pi = mainListData.get(position);
        
        // Each call inflates a new view of the item's type, so a recycled row of the other type is
        // never mistaken for this one. Items of any other type return convertView unchanged,
        // either the recycled view or null.
        if(pi.getType().equals(PraiseItem.type_py)){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.py_item, null);
            TextView py = (TextView)convertView.findViewById(R.id.brandPY);
            py.setText(pi.getPy());
        }else if(pi.getType().equals(PraiseItem.type_br)){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.brand_item, null);
            LinearLayout ll = (LinearLayout)convertView.findViewById(R.id.brandItem);
            ImageView carPic = (ImageView)convertView.findViewById(R.id.carIcon);
            TextView carName = (TextView)convertView.findViewById(R.id.carName);
            
            // The picture is loaded by Utility.getUrlImage from the brand's image name.
            Utility.getUrlImage(mContext, pi.getBr().getImgName(), carPic);
            carName.setText(pi.getBr().getBrandName());
            
            // The Brand is stored in the tag so one listener body can read it back from the
            // clicked view.
            ll.setTag(pi.getBr());
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Brand b = (Brand) v.getTag();
                    // Clicks are dropped until setClickListener has been called.
                    if(clickListener != null)
                        clickListener.brandChildClick(b);
                }
            });
        }
        return convertView;
    }

}
