/*
 * Swaps whatever height constraint the parent passes for an upper bound of 300dp, converted
 * through CommonUtils, so CommonUtils.init must have run before the first measure.
 */
package com.selsaro.scanGoods;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.selsaro.FoodBeverage.CommonUtils;

/**
 * RecyclerView whose height stops at 300dp.
 */
public class MaxHeightRecyclerView extends RecyclerView {

    public MaxHeightRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // At density 2 the bound is 600px, and the parent's own height limit is not consulted.
        super.onMeasure(widthSpec, View.MeasureSpec.makeMeasureSpec(CommonUtils.dp2px(300), View.MeasureSpec.AT_MOST));
    }
}
