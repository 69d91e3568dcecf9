/*
 * Binds a list of pass models to card rows in a RecyclerView and keeps a multi-selection of row
 * positions. Each bind sets colours, the logo and two text lines chosen by pass type, and wires
 * click, long-click and checkbox events to one OnItemClickListener, sending card taps to
 * onSelectedItemClick in selection mode and to onItemClick otherwise. The selection list and mode
 * are only stored here; callers change them and trigger rebinding themselves. setFilter swaps in a
 * copy of a new list and refreshes all rows.
 */
package com.selreren.pkpass.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selreren.pkpass.R;
import com.selreren.pkpass.model.FilePassModel;
import com.selreren.pkpass.utils.helper.DimensionHelper;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class FilePassAdapter extends RecyclerView.Adapter<FilePassAdapter.FilePassHolder> {
    private List<FilePassModel> passList;
    private OnItemClickListener onItemClickListener;
    /**
     * When true, each row shows the saved indicator for saved passes.
     */
    private boolean scan;
    private Context context;
    private boolean isSelection;
    /**
     * Holds row positions, not models, so entries index passList as it currently stands, including
     * after setFilter.
     */
    private List<Integer> selected = new ArrayList<>();

    /**
     * Each callback receives the position captured when the row was bound and the row's holder.
     */
    public interface OnItemClickListener {
        void onItemClick(int position, FilePassAdapter.FilePassHolder holder);

        void onItemLongClick(int position, FilePassAdapter.FilePassHolder holder);

        void onSelectedItemClick(int position, FilePassAdapter.FilePassHolder holder);

        void onCheckBoxClick(int position, FilePassAdapter.FilePassHolder holder);
    }

    public FilePassAdapter(List<FilePassModel> passList, boolean scan, Context context) {
        this.passList = passList;
        this.scan = scan;
        this.context = context;
    }

    @Override
    public FilePassHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file_pass, parent, false);
        return new FilePassHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final FilePassHolder holder, @SuppressLint("RecyclerView") final int position) {
        FilePassModel pass = passList.get(position);

        // Listeners are set again on every bind because holders are recycled across positions.
        if (isSelection) {
            holder.cbSelect.setVisibility(View.VISIBLE);

            holder.cvItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClickListener.onSelectedItemClick(position, holder);
                }
            });
        } else {
            holder.cbSelect.setVisibility(View.GONE);

            holder.cvItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClickListener.onItemClick(position, holder);
                }
            });
        }

        // The check state is set both ways so a recycled holder does not keep the previous row's
        // check.
        if (selected.contains(position)) {
            holder.cbSelect.setChecked(true);
        } else {
            holder.cbSelect.setChecked(false);
        }

        // Outside scan mode the indicator's visibility is left as the layout set it.
        if (scan) {
            if (passList.get(position).isSaved()) {
                holder.ivIndicator.setVisibility(View.VISIBLE);
            } else {
                holder.ivIndicator.setVisibility(View.GONE);
            }
        }

        holder.llBackground.setBackgroundColor(pass.getBackgroundColor());
        holder.tvLogoText.setTextColor(pass.getForegroundColor());
        holder.tvLogoText.setText(pass.getLogoText());

        // With a null type neither text line is set during this bind.
        if (pass.getType() != null) {
            switch (pass.getType()) {
                case "eventTicket":
                    holder.tvDateTitle.setText(pass.getDate());
                    holder.tvDateTitle.setTextColor(pass.getLabelColor());
                    holder.tvDateValue.setText(pass.getOrganizationName());
                    holder.tvDateValue.setTextColor(pass.getForegroundColor());
                    break;
                case "boardingPass":
                    // For example seat "12A" and time "10:30" show as "12A, 10:30".
                    holder.tvDateTitle.setText(pass.getSeat() + ", " + pass.getTime());
                    holder.tvDateTitle.setTextColor(pass.getLabelColor());
                    holder.tvDateValue.setText(pass.getName() + " - " + pass.getSecondaryName());
                    holder.tvDateValue.setTextColor(pass.getForegroundColor());
                    break;
                case "coupon":
                    holder.tvDateTitle.setText(pass.getTime());
                    holder.tvDateTitle.setTextColor(pass.getLabelColor());
                    holder.tvDateValue.setText(pass.getName());
                    holder.tvDateValue.setTextColor(pass.getForegroundColor());
                    break;
                case "storeCard":
                    holder.tvDateTitle.setText(pass.getTime());
                    holder.tvDateTitle.setTextColor(pass.getLabelColor());

                    // For store cards the name is parsed as an amount and formatted in the pass
                    // currency, e.g. name "12.5" with code "EUR" gives a default-locale currency
                    // string; any failure, such as a non-numeric name or an unknown or null code,
                    // falls back to the raw name.
                    try {
                        NumberFormat format = NumberFormat.getCurrencyInstance();
                        format.setCurrency(Currency.getInstance(pass.getCurrency()));
                        holder.tvDateValue.setText(format.format(Double.valueOf(pass.getName())));
                    } catch (Exception ex) {
                        holder.tvDateValue.setText(pass.getName());
                    }
                    holder.tvDateValue.setTextColor(pass.getForegroundColor());
                    break;
                default:
                    holder.tvDateTitle.setText(pass.getTime());
                    holder.tvDateTitle.setTextColor(pass.getLabelColor());
                    holder.tvDateValue.setText(pass.getName());
                    holder.tvDateValue.setTextColor(pass.getForegroundColor());
                    break;
            }
        }
        if (pass.getLogo() != null) {
            holder.ivLogo.setVisibility(View.VISIBLE);
            holder.ivLogo.setImageBitmap(pass.getLogo());
            // With a logo present the text is indented so it starts past the logo, using
            // DimensionHelper.pxToDp on 64.
            holder.tvLogoText.setPadding((int) DimensionHelper.pxToDp(context, 64), 0, 0, 0);
        } else {
            holder.ivLogo.setVisibility(View.GONE);
            holder.tvLogoText.setPadding(0, 0, 0, 0);
        }

        // Returning true consumes the long press, so no click fires after it.
        holder.cvItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                onItemClickListener.onItemLongClick(position, holder);
                return true;
            }
        });

        holder.cbSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClickListener.onCheckBoxClick(position, holder);
            }
        });
    }

    /**
     * Formats epoch milliseconds with the default locale's date and time pattern; format receives
     * the value boxed as a Number.
     */
    public static String getFormattedDate(long time) {
        SimpleDateFormat df = new SimpleDateFormat();
        return df.format(time);
    }

    /**
     * Copies the given list, so later changes to the argument do not reach the adapter; the
     * selection list is left unchanged.
     */
    public void setFilter(List<FilePassModel> passModelList) {
        passList = new ArrayList<>();
        passList.addAll(passModelList);
        notifyDataSetChanged();
    }

    public FilePassModel getItem(int position) {
        return passList.get(position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return passList.size();
    }

    public void setSelection(boolean selection) {
        isSelection = selection;
    }

    public boolean getSelection() {
        return isSelection;
    }

    public int getSelectedCount() {
        return selected.size();
    }

    /**
     * Adding does not check for duplicates, and a repeated position counts twice in
     * getSelectedCount; the Object cast makes remove delete the value, so setSelected(3, false)
     * removes the entry 3 rather than the element at index 3.
     */
    public void setSelected(int position, boolean add) {
        if (add) selected.add(position);
        else selected.remove((Object) position);
    }

    /**
     * Replaces the selection with every position from 0 to getItemCount() - 1.
     */
    public void selectAll() {
        selected.clear();
        for (int i = 0; i < getItemCount(); i++) {
            selected.add(i);
        }
    }

    public boolean getSelected(int position) {
        return selected.contains(position);
    }

    public void clearSelected() {
        selected.clear();
    }

    /**
     * Returns the live list, so changes made by the caller alter the adapter's selection.
     */
    public List<Integer> getSelectedList() {
        return selected;
    }

    /**
     * Caches the row's views once, when onCreateViewHolder inflates the item layout.
     */
    public class FilePassHolder extends RecyclerView.ViewHolder {
        public LinearLayout llBackground;
        private TextView tvLogoText;
        private TextView tvDateTitle;
        private TextView tvDateValue;
        public ImageView ivLogo;
        public ImageView ivIndicator;
        private CardView cvItem;
        private CheckBox cbSelect;

        private FilePassHolder(View view) {
            super(view);
            llBackground = view.findViewById(R.id.llBackground);
            tvLogoText = view.findViewById(R.id.tvLogoText);
            tvDateTitle = view.findViewById(R.id.tvDateTitle);
            tvDateValue = view.findViewById(R.id.tvDateValue);
            ivLogo = view.findViewById(R.id.ivLogo);
            ivIndicator = view.findViewById(R.id.ivIndicator);
            cvItem = view.findViewById(R.id.cvItem);
            cbSelect = view.findViewById(R.id.cbSelect);
        }
    }
}
