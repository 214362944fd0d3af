/*
 * Confirms a payment by showing the amount passed under "money", formatted by
 * CommonUtils.subZeroAndDot. The confirm button dismisses the dialog, and every dismissal is
 * reported to the host through IPaySuccess.
 */
package com.selsaro.scanGoods;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.evsatro.beldavio.R;
import com.selsaro.FoodBeverage.CommonUtils;

public class PaySuccessDialog extends DialogFragment {

    private View view;
    private TextView tvMoney;
    private TextView tvConfirm;
    /**
     * Must be set through setIPaySuccess before the dialog is shown, because onDismiss calls it
     * directly.
     */
    private IPaySuccess listener;
    private String money;

    public static PaySuccessDialog newInstance(Bundle bundle) {
        PaySuccessDialog dialog = new PaySuccessDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.dialog_pay_success, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView must run first, since initVariables writes the amount into tvMoney.
        initView();
        initVariables();
    }

    private void initView() {
        tvMoney = view.findViewById(R.id.tv_money);
        tvConfirm = view.findViewById(R.id.tv_confirm);
        tvConfirm.setOnClickListener(view -> dismiss());
    }

    private void initVariables() {
        // Stretches the window to full width with 30dp padding on each side, then shows the amount
        // from the arguments.
        Window window = getDialog().getWindow();
        window.getDecorView().setPadding(CommonUtils.dp2px(30), 0, CommonUtils.dp2px(30), 0);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        money = getArguments().getString("money");
        tvMoney.setText(CommonUtils.subZeroAndDot(money));
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal, including the one from the confirm button.
        listener.onDismiss();
    }

    public void setIPaySuccess(IPaySuccess listener) {
        this.listener = listener;
    }

    public interface IPaySuccess {
        void onDismiss();
    }

}
