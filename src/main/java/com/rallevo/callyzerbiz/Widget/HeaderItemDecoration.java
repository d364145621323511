package com.rallevo.callyzerbiz.Widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Section headers for a vertical list: a row for which the provider says isHeaderPosition gets a
 * header of headerHeight pixels drawn above it, showing getHeaderText for that row. With sticky set,
 * the header of the first visible row stays pinned to the top of the list while its rows scroll.
 */
public class HeaderItemDecoration extends RecyclerView.ItemDecoration {

    private final int headerHeight;
    private final boolean sticky;
    private final HeaderProvider provider;
    private TextView headerView;

    public HeaderItemDecoration(int headerHeight, boolean sticky, @NonNull HeaderProvider provider) {
        this.headerHeight = headerHeight;
        this.sticky = sticky;
        this.provider = provider;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && provider.isHeaderPosition(position)) {
            outRect.top = headerHeight;
        }
    }

    @Override
    public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDrawOver(canvas, parent, state);
        if (headerView == null) {
            headerView = createHeaderView(parent);
        }

        boolean firstVisible = true;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            // A row that starts a section gets its header above it; when sticky, the first visible
            // row's section header stays pinned at the top even after its first row scrolled away.
            boolean startsSection = provider.isHeaderPosition(position);
            if (startsSection || (sticky && firstVisible)) {
                headerView.setText(provider.getHeaderText(position));
                layoutHeader(parent);
                int top = child.getTop() - headerHeight;
                if (sticky && firstVisible) {
                    top = Math.max(0, top);
                }
                canvas.save();
                canvas.translate(0, top);
                headerView.draw(canvas);
                canvas.restore();
            }
            firstVisible = false;
        }
    }

    private TextView createHeaderView(RecyclerView parent) {
        TextView view = new TextView(parent.getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight));
        view.setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                parent.getResources().getDisplayMetrics());
        view.setPadding(padding, 0, padding, 0);
        view.setBackgroundColor(Color.parseColor("#ECEFF1"));
        view.setTextColor(Color.parseColor("#37474F"));
        view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    private void layoutHeader(RecyclerView parent) {
        int width = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int height = View.MeasureSpec.makeMeasureSpec(headerHeight, View.MeasureSpec.EXACTLY);
        headerView.measure(width, height);
        headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());
    }

    /**
     * Tells which rows start a section and what their header says.
     */
    public interface HeaderProvider {
        boolean isHeaderPosition(int position);

        CharSequence getHeaderText(int position);
    }
}
