/*
 * Shows a dialog offering three purchasable SKUs, each with its price and a buy button.
 * newInstance packs the three SkuData objects into the fragment arguments, and onCreate unpacks
 * them. onCreateView fills the price labels and wires each button to buyItem with that SKU's id.
 * onAttach takes the host context as the HelpDevelopmentDialogEvent listener when it implements
 * the interface, and buyItem forwards the request to it and then dismisses the dialog.
 */
package org.ixdetix.weightcontrol.dialogos;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.ixdetix.weightcontrol.R;
import org.ixdetix.weightcontrol.data.SkuData;

public class HelpDevelopmentDialogFragment extends DialogFragment {

    private HelpDevelopmentDialogEvent listener;

    private SkuData skuData1;
    private SkuData skuData2;
    private SkuData skuData3;

    /**
     * Arguments are used so the SkuData survive the framework recreating the fragment; each is
     * stored as Serializable under the keys sku1 to sku3.
     */
    public static HelpDevelopmentDialogFragment newInstance(SkuData skuData1, SkuData skuData2, SkuData skuData3) {
        HelpDevelopmentDialogFragment fragment = new HelpDevelopmentDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("sku1", skuData1);
        args.putSerializable("sku2", skuData2);
        args.putSerializable("sku3", skuData3);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the keys newInstance wrote; a fragment created without newInstance has null
        // arguments and this call throws NullPointerException.
        skuData1 = (SkuData) this.getArguments().getSerializable("sku1");
        skuData2 = (SkuData) this.getArguments().getSerializable("sku2");
        skuData3 = (SkuData) this.getArguments().getSerializable("sku3");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(this.getString(R.string.strHelpDevelopment));
        return dialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // INFLAR LA VISTA
        View layout = inflater.inflate(R.layout.dlg_help_development_layout, null);

        // CARGAR LOS PRECIOS DE LOS PRODUCTOS
        ((TextView) layout.findViewById(R.id.txtBuyItem1Price)).setText(skuData1.getPrice());
        ((TextView) layout.findViewById(R.id.txtBuyItem2Price)).setText(skuData2.getPrice());
        ((TextView) layout.findViewById(R.id.txtBuyItem3Price)).setText(skuData3.getPrice());

        ((Button) layout.findViewById(R.id.btnBuyItem1)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyItem(skuData1.getId());
            }
        });

        ((Button) layout.findViewById(R.id.btnBuyItem2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyItem(skuData2.getId());
            }
        });

        ((Button) layout.findViewById(R.id.btnBuyItem3)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyItem(skuData3.getId());
            }
        });

        return layout;
    }

    /**
     * With no listener attached, a click does nothing and the dialog stays open; otherwise the
     * request is forwarded and the dialog is closed.
     */
    private void buyItem(String skuId) {
        if (listener != null) {
            listener.onHelpPurchase(skuId);
            dismiss(); // Cerrar el diálogo tras solicitar la compra
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a host implementing HelpDevelopmentDialogEvent becomes the listener; any other host
        // leaves it null, which makes the buy buttons do nothing.
        if (context instanceof HelpDevelopmentDialogEvent) {
            listener = (HelpDevelopmentDialogEvent) context;
        }
    }
}
