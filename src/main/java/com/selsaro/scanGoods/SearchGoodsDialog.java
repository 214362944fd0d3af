/*
 * Full-screen dialog without dimming that lets the user find one item in the goods list passed
 * under "goods" and hand it to ISearchGoods.onAdd. Each text change filters that list into
 * searchedGoods, which the inner adapter displays; tapping a row selects it and writes its name
 * into the search box. The isSelect flag makes the text watcher skip the one search that this
 * setText triggers, so the selection survives. Add requires a selection, while the top and bottom
 * areas and the cancel button dismiss.
 */
package com.selsaro.scanGoods;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.base.Objects;
import com.evsatro.beldavio.R;
import com.selsaro.FoodBeverage.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchGoodsDialog extends DialogFragment implements View.OnClickListener {

    private View view;
    private View viewTop;
    private View viewBottom;
    private EditText etSearch;
    private TextView tvCancel;
    private TextView tvAdd;
    private MaxHeightRecyclerView rvSearch;
    private TextView tvNoGoods;
    private GoodsAdapter adapter;
    /**
     * Replaced by the argument list in initVariables; searchGoods reads it.
     */
    private ArrayList<Goods> goodsList = new ArrayList<>();
    /**
     * Backing list of the adapter; it is cleared and refilled in place, never reassigned, so the
     * adapter always sees the current matches.
     */
    private List<Goods> searchedGoods = new ArrayList<>();
    /**
     * Set by selectGoods just before it writes to the search box, and consumed by the next
     * afterTextChanged.
     */
    private boolean isSelect = false;
    private ISearchGoods listener;
    /**
     * Set only by selectGoods and reset by every search, so editing the text after picking an item
     * means it must be picked again.
     */
    private Goods selectedGoods = null;

    public static SearchGoodsDialog newInstance(Bundle bundle) {
        SearchGoodsDialog dialog = new SearchGoodsDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set in onCreate, before the dialog is built.
        setStyle(STYLE_NORMAL, R.style.Dialog_FullScreen);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.dialog_search_goods, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
        initVariables();
        fetchData();
    }

    private void initView() {
        viewTop = view.findViewById(R.id.view_top);
        viewBottom = view.findViewById(R.id.view_bottom);
        etSearch = view.findViewById(R.id.et_search);
        tvCancel = view.findViewById(R.id.tv_cancel);
        tvAdd = view.findViewById(R.id.tv_add);
        rvSearch = view.findViewById(R.id.rv_search);
        tvNoGoods = view.findViewById(R.id.tv_no_goods);
        viewTop.setOnClickListener(this);
        viewBottom.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        tvAdd.setOnClickListener(this);
    }

    private void initVariables() {
        Window window = getDialog().getWindow();
        // A dim amount of 0 leaves whatever is behind the dialog undimmed.
        window.setDimAmount(0);
        goodsList = getArguments().getParcelableArrayList("goods");
        etSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Skips exactly one search: the one caused by selectGoods writing the chosen name.
                if (isSelect) {
                    isSelect = false;
                } else {
                    searchGoods(s.toString());
                }
            }
        });
        adapter = new GoodsAdapter();
        rvSearch.setAdapter(adapter);
    }

    private void fetchData() {

    }

    /**
     * Empty text clears the results and hides the no-goods text; otherwise an item matches when
     * its barcode equals the text exactly or its name contains it. Example: "12" matches barcode
     * "12" or the name "Tea 12oz", but not barcode "123" unless the name also contains "12".
     */
    private void searchGoods(String like) {
        selectedGoods = null;
        if (TextUtils.isEmpty(like)) {
            searchedGoods.clear();
            adapter.notifyDataSetChanged();
            tvNoGoods.setVisibility(View.INVISIBLE);
        } else {
            searchedGoods.clear();
            for (Goods goods : goodsList) {
                if (Objects.equal(like, goods.getBarcode())) {
                    searchedGoods.add(goods);
                } else if (goods.getName().contains(like)) {
                    searchedGoods.add(goods);
                }
            }
            if (searchedGoods.isEmpty()) {
                tvNoGoods.setVisibility(View.VISIBLE);
            } else {
                tvNoGoods.setVisibility(View.INVISIBLE);
            }
            adapter.notifyDataSetChanged();
        }
    }

    private void selectGoods(Goods goods) {
        // Set before setText, because setText fires the text watcher synchronously.
        isSelect = true;
        selectedGoods = goods;
        etSearch.setText(goods.getName());
        searchedGoods.clear();
        adapter.notifyDataSetChanged();
        tvNoGoods.setVisibility(View.INVISIBLE);
    }

    private void addGoods() {
        // Nothing is added and the dialog stays open until an item is picked from the list.
        if (selectedGoods == null) {
            CommonUtils.toast("请选择商品");
            return;
        }
        listener.onAdd(selectedGoods);
        dismiss();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal, including the one after a successful add.
        listener.onDismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_top:
            case R.id.view_bottom:
            case R.id.tv_cancel:
                dismiss();
                break;
            case R.id.tv_add:
                addGoods();
                break;
        }
    }

    public void setISearchGoods(ISearchGoods listener) {
        this.listener = listener;
    }

    private class GoodsAdapter extends RecyclerView.Adapter<GoodsAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_goods, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Goods goods = searchedGoods.get(position);
            holder.tvName.setText(goods.getName());
            // The click captures this row's item, so selection uses the bound goods rather than a
            // position that may have changed.
            holder.llRoot.setOnClickListener(view -> selectGoods(goods));
            // Only the last row of a list longer than five shows the spacer view: with 6 results
            // position 5 shows it, and with 5 results no row does.
            if (getItemCount() > 5 && position == getItemCount() - 1) {
                holder.viewEmpty.setVisibility(View.VISIBLE);
            } else {
                holder.viewEmpty.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return searchedGoods.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            TextView tvName;
            LinearLayout llRoot;
            View viewEmpty;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                tvName = itemView.findViewById(R.id.tv_name);
                llRoot = itemView.findViewById(R.id.ll_root);
                viewEmpty = itemView.findViewById(R.id.view_empty);
            }
        }
    }

    /**
     * Callbacks for the picked item and for dismissal; onAdd is followed by a dismiss, so
     * onDismiss then fires too.
     */
    public interface ISearchGoods {
        void onAdd(Goods goods);

        void onDismiss();
    }
}
