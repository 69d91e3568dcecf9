// Stand-in for the wearable UI library's android.support.wearable.view.WearableListView: a vertical
// RecyclerView whose row taps call ClickListener.onClick with that row's ViewHolder.
package android.support.wearable.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class WearableListView extends RecyclerView {
    private ClickListener clickListener;

    public WearableListView(Context context) {
        this(context, null);
    }

    public WearableListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WearableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        final View.OnClickListener rowClick = row -> {
            RecyclerView.ViewHolder holder = getChildViewHolder(row);
            if (clickListener != null && holder instanceof ViewHolder) {
                clickListener.onClick((ViewHolder) holder);
            }
        };
        addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(rowClick);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                view.setOnClickListener(null);
            }
        });
    }

    public void setClickListener(ClickListener listener) {
        clickListener = listener;
    }

    public interface ClickListener {
        void onClick(ViewHolder viewHolder);

        /**
         * onTopEmptyRegionClick is never called in this stub, unlike the wearable library's list,
         * which calls it for a tap above the first row.
         */
        void onTopEmptyRegionClick();
    }

    public abstract static class Adapter extends RecyclerView.Adapter<WearableListView.ViewHolder> {
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
