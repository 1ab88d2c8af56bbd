/*
 * Lists decision templates below two sticky section headers in a fixed layout. Position 0 is the
 * custom header, position 1 is the create item, position 2 is the template header, and each
 * position from 3 on shows template index position minus 3. getItemViewType and isHeader both mark
 * positions 0 and 2 as headers. StickHeaderItemDecoration calls getHeaderPositionForItem,
 * getHeaderLayout and bindHeaderData to draw the header pinned above the current section.
 */
package com.cyvanex.tinydecisions.adapter;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvanex.tinydecisions.R;
import com.cyvanex.tinydecisions.activity.DecisionDetailActivity;
import com.cyvanex.tinydecisions.persistence.db.Decision;
import com.cyvanex.tinydecisions.util.Constants;
import com.cyvanex.tinydecisions.view.StickHeaderItemDecoration;

import java.util.List;

public class DecisionTemplateAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements StickHeaderItemDecoration.StickyHeaderInterface {
    /**
     * Null until setTemplates is called; the list still shows its three fixed rows then.
     */
    private List<Decision> mTemplateDecisions;


    public void setTemplates(List<Decision> templateDecisions) {
        mTemplateDecisions = templateDecisions;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 0 is a header and type 1 is the create item or a template, matching
        // getItemViewType.
        if (viewType == 0) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.decision_template_item_header, parent, false);
            return new DecisionTemplateAdapter.StickyHeaderViewHolder(itemView);
        } else if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.decision_template_item, parent, false);
            return new DecisionTemplateAdapter.TemplateViewHolder(itemView);
        } else {
            return null;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, final int position) {
        if (viewHolder instanceof TemplateViewHolder) {
            // Position 1 is the create item: it opens DecisionDetailActivity with no decision id.
            // Other item rows show the template at position minus 3.
            if (position == 1) {
                ((TemplateViewHolder)viewHolder).mTemplateTV.setText(viewHolder.itemView.getContext().getString(R.string.library_create));
                ((TemplateViewHolder)viewHolder).mTemplateTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(v.getContext(), DecisionDetailActivity.class);
                        // 创建空白 自定义
                        v.getContext().startActivity(intent);
                    }
                });
            } else {
                ((TemplateViewHolder)viewHolder).mTemplateTV.setText(mTemplateDecisions.get(position - 3).getQuestionName());
                ((TemplateViewHolder)viewHolder).mTemplateTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the position at click time and skips the three fixed rows, so a
                        // tap at adapter position 5 opens the template at index 2.
                        Intent intent = new Intent(v.getContext(), DecisionDetailActivity.class);
                        intent.putExtra(Constants.EXTRA_DECISION_ID, mTemplateDecisions.get(viewHolder.getAdapterPosition() - 3).getId());
                        v.getContext().startActivity(intent);
                    }
                });
            }
        } else if (viewHolder instanceof StickyHeaderViewHolder) {
            // Only positions 0 and 2 are headers, and each gets its own section title.
            if (position == 0) {
                ((StickyHeaderViewHolder)viewHolder).mHeaderTV.setText(viewHolder.itemView.getContext().getString(R.string.library_custom));
            } else if (position == 2) {
                ((StickyHeaderViewHolder)viewHolder).mHeaderTV.setText(viewHolder.itemView.getContext().getString(R.string.library_template));
            }
        }
    }

    /**
     * With 4 templates, for example, the list has 7 rows: two headers, the create item and
     * positions 3 to 6.
     */
    @Override
    public int getItemCount() {
        // 前3项为两个标题和创建项，模板从3开始计
        return (mTemplateDecisions == null ? 0 : mTemplateDecisions.size()) + 3;
    }

    @Override
    public int getHeaderPositionForItem(int itemPosition) {
        // Walks backward from itemPosition to the nearest header. For example, 1 gives 0, and 5
        // checks 5, 4 and 3 before stopping at 2. A negative input ends the loop at once and
        // returns 0.
        int headerPosition = 0;
        do {
            if (this.isHeader(itemPosition)) {
                headerPosition = itemPosition;
                break;
            }
            itemPosition -= 1;
        } while (itemPosition >= 0);
        return headerPosition;
    }

    @Override
    public void bindHeaderData(View header, int headerPosition) {
        // Uses the same titles as onBindViewHolder so the pinned copy matches the header row in
        // the list.
        if (headerPosition == 0) {
            ((TextView) header.findViewById(R.id.tv_decision_template_header)).setText(R.string.library_custom);
        } else if (headerPosition == 2) {
            ((TextView) header.findViewById(R.id.tv_decision_template_header)).setText(R.string.library_template);
        }
    }

    @Override
    public int getHeaderLayout(int headerPosition) {
        // Both sections share one header layout.
        return R.layout.decision_template_item_header;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0 || position == 2) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public boolean isHeader(int itemPosition) {
        return itemPosition == 0
                || itemPosition == 2;
    }

    /**
     * Holds the text view used for both the create item and the template rows.
     */
    public static class TemplateViewHolder extends RecyclerView.ViewHolder {
        private TextView mTemplateTV;

        public TemplateViewHolder(@NonNull View itemView) {
            super(itemView);
            mTemplateTV = itemView.findViewById(R.id.tv_decision_template);
        }
    }

    /**
     * Holds the title view of a section header.
     */
    public static class StickyHeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView mHeaderTV;
        public StickyHeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            mHeaderTV = itemView.findViewById(R.id.tv_decision_template_header);
        }
    }
}
