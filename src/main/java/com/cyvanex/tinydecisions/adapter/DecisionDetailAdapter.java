/*
 * Drives the edit screen for one Decision as a single RecyclerView list: a question row, one row
 * per saved option, an optional blank row for a pending option, two action rows (add and import
 * from the clipboard) and an exclude switch. Row types come purely from position arithmetic in
 * getItemViewType and getItemCount, so both must agree with mDecision's option list and with
 * whether mNewOption is null. Text watchers write edits straight into the Decision and its Option
 * objects, and each structural change is reported with notifyItem calls at positions computed from
 * that same layout. The host must call setDecision before the list is laid out, because
 * getItemCount dereferences mDecision; it then calls buildDecisionToSave before saving and
 * onSaveFailure with the failure's string resource. A purchase flag switches weight fields between
 * editable and a link to the purchase page.
 */
package com.cyvanex.tinydecisions.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvanex.tinydecisions.R;
import com.cyvanex.tinydecisions.persistence.db.Decision;
import com.cyvanex.tinydecisions.persistence.db.Option;
import com.cyvanex.tinydecisions.router.DecisionRouter;
import com.cyvanex.tinydecisions.util.ImportUtils;
import com.cyvanex.tinydecisions.view.ClearableEditText;

import java.util.ArrayList;

/**
 * Keeps no row list of its own; every position is recomputed from mDecision's options and
 * mNewOption on each call.
 */
public class DecisionDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * View type codes returned by getItemViewType; OPTION and NEW_OPTION share one layout and
     * holder class but are bound differently.
     */
    private static final int ITEM_TYPE_HEAD = 0;
    private static final int ITEM_TYPE_OPTION = 1;
    private static final int ITEM_TYPE_NEW_OPTION = 2;
    private static final int ITEM_TYPE_OPERATION = 3;
    private static final int ITEM_TYPE_SWITCH = 4;

    /**
     * Decision being edited; bound rows write the question name, option titles, weights and the
     * exclude flag directly into it.
     */
    private Decision mDecision;
    /**
     * Pending option behind the blank input row. When null, that row is absent and every later
     * position shifts up by one. It joins the Decision's option list only when committed by the
     * editor action, the add row or buildDecisionToSave.
     */
    public Option mNewOption = null;

    private Context mContext;

    /**
     * Result of the last clipboard parse, written on the background thread and read back in
     * onPostExecute on the main thread.
     */
    private ArrayList<Option> mImportedOptions;

    /**
     * When false, weight fields show a gray placeholder and open the purchase page instead of
     * being edited.
     */
    private boolean isPurchase = false;

    /**
     * Set only while attached, so onSaveFailure can scroll to the question row and focus it; null
     * otherwise.
     */
    private RecyclerView mRecyclerView;

    /**
     * The context is used for inflating rows, reading string resources and showing toasts.
     */
    public DecisionDetailAdapter(@NonNull Context context) {
        mContext = context;
    }

    /**
     * Rebinds every row, since each option row's weight field switches between editable and
     * purchase-prompt modes.
     */
    public void setPurchase(boolean purchase) {
        isPurchase = purchase;

        notifyDataSetChanged();
    }

    public boolean isPurchase() {
        return isPurchase;
    }

    public void setDecision(Decision decision){
        // Null input is ignored and keeps the previous decision.
        if(decision == null){
            return;
        }
        mDecision = decision;

        // With no options, a pending blank row is created so the user has a field for the first
        // option; otherwise any existing mNewOption is kept as is.
        if(mDecision == null || mDecision.getOptions() == null || mDecision.getOptions().size() == 0){
            mNewOption = new Option();
        }

        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept for onSaveFailure, which needs to scroll the list and look up the head holder.
        mRecyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        mRecyclerView = null;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Unknown view types fall through to null; getItemViewType yields only the five codes
        // handled here.
        switch (viewType){
            case ITEM_TYPE_HEAD:
                return new HeadViewHolder(LayoutInflater.from(mContext)
                        .inflate(R.layout.decision_detail_item_question,parent,false));
            case ITEM_TYPE_OPTION:
            case ITEM_TYPE_NEW_OPTION:
                return new OptionViewHolder(LayoutInflater.from(mContext)
                        .inflate(R.layout.decision_detail_item_option,parent,false));
            case ITEM_TYPE_OPERATION:
                return new OperationViewHolder(LayoutInflater.from(mContext)
                        .inflate(R.layout.decision_detail_item_operation,parent,false));
            case ITEM_TYPE_SWITCH:
                return new SwitchViewHolder(LayoutInflater.from(mContext)
                        .inflate(R.layout.decision_detail_item_switch,parent,false));
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        // Holders are recycled, so each case re-installs its listeners; they capture the holder
        // and, for saved option rows, the Option bound here.
        switch (getItemViewType(position)){
            case ITEM_TYPE_HEAD:
                final HeadViewHolder vHolder = (HeadViewHolder) holder;

                // The stored name is loaded before this bind's watcher is added, so loading it
                // does not echo back into the decision.
                vHolder.mQuestionNameET.setText(mDecision.getQuestionName());
                vHolder.mQuestionNameET.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if(mDecision != null){
                            Editable et = vHolder.mQuestionNameET.getText();
                            mDecision.setQuestionName(et == null ? "" : et.toString());
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                // An empty question takes the initial focus; otherwise the pending option row
                // claims focus in its own bind.
                if(TextUtils.isEmpty(mDecision.getQuestionName())) {
                    vHolder.mQuestionNameET.requestFocus();
                }
                break;
            case ITEM_TYPE_OPTION:
                final OptionViewHolder optionViewHolder = (OptionViewHolder)holder;
                // Position 0 is the question row, so option i sits at adapter position i + 1; for
                // example, adapter position 3 maps to list index 2.
                final Option option = mDecision.getOptions().get(optionViewHolder.getAdapterPosition()-1);
                if(option == null){
                    return;
                }
                optionViewHolder.mDeleteIV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes the Option captured at bind time, then notifies at the holder's
                        // current position so later rows shift up.
                        mDecision.getOptions().remove(option);
                        notifyItemRemoved(optionViewHolder.getAdapterPosition());
                    }
                });
                // The tag stores the watcher attached in the previous bind. Removing it before
                // setText stops a recycled view from writing this option's title into the option
                // it showed before.
                if(optionViewHolder.mOptionNameEV.getTag() instanceof TextWatcher){
                    optionViewHolder.mOptionNameEV.removeTextChangedListener((TextWatcher) optionViewHolder.mOptionNameEV.getTag());
                }
                optionViewHolder.mOptionNameEV.setText(option.getTitle());
                TextWatcher showNameWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Every keystroke overwrites the title with the field's full text.
                        option.setTitle(optionViewHolder.mOptionNameEV.getText().toString());
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                };
                optionViewHolder.mOptionNameEV.addTextChangedListener(showNameWatcher);
                optionViewHolder.mOptionNameEV.setTag(showNameWatcher);

                // Same detaching for the weight field, done before either branch calls setText, so
                // the placeholder text in the non-purchase branch is never parsed as a weight.
                if(optionViewHolder.mWeightEV.getTag() instanceof TextWatcher){
                    optionViewHolder.mWeightEV.removeTextChangedListener((TextWatcher)optionViewHolder.mWeightEV.getTag());
                }

                // Purchased: the field shows the option's weight in black and can be edited.
                if (isPurchase) {
                    optionViewHolder.mWeightEV.setText(String.valueOf(option.getWeight()));
                    optionViewHolder.mWeightEV.setTextColor(holder.itemView.getResources().getColor(R.color.decision_black));
                    optionViewHolder.mWeightEV.setEnabled(true);
                    optionViewHolder.mWeightEV.setFocusable(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        optionViewHolder.mWeightEV.setFocusedByDefault(true);
                    }
                    optionViewHolder.mWeightEV.setOnClickListener(null);

                    TextWatcher weightWatcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            try {
                                // Weights must be 1 to 99. For example, '42' is stored, while '0'
                                // or '100' shows the tip, refocuses the field and keeps the old
                                // weight. Empty or non-numeric text such as '' throws
                                // NumberFormatException, which also only shows the tip.
                                int weightValue = Integer.parseInt(optionViewHolder.mWeightEV.getText().toString());
                                if (weightValue < 1 || weightValue > 99) {
                                    Toast.makeText(mContext, R.string.decision_weight_tip, Toast.LENGTH_SHORT).show();
                                    optionViewHolder.mWeightEV.requestFocus();
                                } else {
                                    option.setWeight(weightValue);
                                }
                            } catch (NumberFormatException e) {
                                Toast.makeText(mContext, R.string.decision_weight_tip, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    };
                    optionViewHolder.mWeightEV.addTextChangedListener(weightWatcher);
                    optionViewHolder.mWeightEV.setTag(weightWatcher);
                } else {
                    // Not purchased: the field stays enabled so it still receives clicks, but it
                    // is not focusable and so cannot be typed into; a click routes to the purchase
                    // page.
                    optionViewHolder.mWeightEV.setEnabled(true);
                    optionViewHolder.mWeightEV.setFocusable(false);
                    optionViewHolder.mWeightEV.setText(holder.itemView.getResources().getString(R.string.decision_option_weight));
                    optionViewHolder.mWeightEV.setTextColor(holder.itemView.getResources().getColor(R.color.decision_text_gray));
                    optionViewHolder.mWeightEV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DecisionRouter.toPage(v.getContext(), DecisionRouter.DecisionPage.PURCHASE);
                        }
                    });
                }

                // On the keyboard action, an out-of-range number keeps focus here, while a valid
                // or unparsable value moves focus to the next view below. Returning true consumes
                // the action in every case.
                optionViewHolder.mWeightEV.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        try {
                            int weightValue = Integer.parseInt(optionViewHolder.mWeightEV.getText().toString());
                            if (weightValue < 1 || weightValue > 99) {
                                Toast.makeText(mContext, R.string.decision_weight_tip, Toast.LENGTH_SHORT).show();
                                optionViewHolder.mWeightEV.requestFocus();
                                return true;
                            }
                        } catch (NumberFormatException e) {
                            Toast.makeText(mContext, R.string.decision_weight_tip, Toast.LENGTH_SHORT).show();
                        }

                        View view = v.focusSearch(View.FOCUS_DOWN);
                        if(view != null){
                            view.requestFocus(View.FOCUS_DOWN);
                        }
                        return true;
                    }
                });
                break;
            case ITEM_TYPE_NEW_OPTION:
                // The position layout yields this type only while mNewOption is non-null; the
                // guard skips binding a row with no backing option.
                if(mNewOption == null){
                    return;
                }
                final OptionViewHolder newOptionViewHolder = (OptionViewHolder)holder;
                newOptionViewHolder.mDeleteIV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mNewOption = null;
                        notifyItemRemoved(newOptionViewHolder.getAdapterPosition());
                    }
                });
                if(newOptionViewHolder.mOptionNameEV.getTag() instanceof TextWatcher){
                    newOptionViewHolder.mOptionNameEV.removeTextChangedListener((TextWatcher) newOptionViewHolder.mOptionNameEV.getTag());
                }
                // The blank row always starts empty; its text lives only in mNewOption's title
                // until committed.
                newOptionViewHolder.mOptionNameEV.setText("");
                TextWatcher addNewWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if(mNewOption != null) {
                            mNewOption.setTitle(newOptionViewHolder.mOptionNameEV.getText().toString());
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                };
                newOptionViewHolder.mOptionNameEV.addTextChangedListener(addNewWatcher);
                newOptionViewHolder.mOptionNameEV.setTag(addNewWatcher);

                newOptionViewHolder.mOptionNameEV.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Only Done or Next commits; other actions are consumed without effect.
                        if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT){
                            if(mNewOption == null) {
                                return true;
                            }

                            // Blank or whitespace-only input clears both the title and the field
                            // and leaves the row uncommitted.
                            if(TextUtils.isEmpty(newOptionViewHolder.mOptionNameEV.getText())
                                    || TextUtils.isEmpty(newOptionViewHolder.mOptionNameEV.getText().toString().trim())){
                                mNewOption.setTitle("");
                                newOptionViewHolder.mOptionNameEV.setText("");
                                return true;
                            }
                            mNewOption.setTitle(newOptionViewHolder.mOptionNameEV.getText().toString());
                            // Commit: the pending option joins the list and a fresh one takes its
                            // place. The list grew by one, so this position now binds as a normal
                            // option row and the next position becomes the new blank row. For
                            // example, with two options the blank row at 3 becomes option row 3
                            // and a new blank row appears at 4.
                            mDecision.getOptions().add(mNewOption);
                            mNewOption = new Option();
                            notifyItemChanged(newOptionViewHolder.getAdapterPosition());
                            notifyItemInserted(newOptionViewHolder.getAdapterPosition() + 1);
                        }
                        return true;
                    }
                });
                // Focus goes to the blank option row once a question exists, the mirror of the
                // head row taking focus while it is empty.
                if(!TextUtils.isEmpty(mDecision.getQuestionName())) {
                    newOptionViewHolder.mOptionNameEV.requestFocus();
                }

                // Same purchase-dependent weight handling as saved option rows, but the watcher
                // writes into mNewOption.
                if (isPurchase) {
                    newOptionViewHolder.mWeightEV.setText(String.valueOf(mNewOption.getWeight()));
                    newOptionViewHolder.mWeightEV.setTextColor(holder.itemView.getResources().getColor(R.color.decision_black));
                    newOptionViewHolder.mWeightEV.setEnabled(true);
                    newOptionViewHolder.mWeightEV.setFocusable(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        newOptionViewHolder.mWeightEV.setFocusedByDefault(true);
                    }
                    newOptionViewHolder.mWeightEV.setOnClickListener(null);
                    newOptionViewHolder.mWeightEV.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            try {
                                // Same 1 to 99 rule as saved rows; for example, '7' sets
                                // mNewOption's weight to 7. A parse failure also prints its stack
                                // trace.
                                int weightValue = Integer.parseInt(newOptionViewHolder.mWeightEV.getText().toString());
                                if (weightValue < 1 || weightValue > 99) {
                                    Toast.makeText(mContext, R.string.decision_weight_tip, Toast.LENGTH_SHORT).show();
                                    newOptionViewHolder.mWeightEV.requestFocus();
                                } else {
                                    mNewOption.setWeight(weightValue);
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                Toast.makeText(mContext, R.string.decision_weight_tip, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                } else {
                    newOptionViewHolder.mWeightEV.setEnabled(true);
                    newOptionViewHolder.mWeightEV.setFocusable(false);
                    newOptionViewHolder.mWeightEV.setText(holder.itemView.getResources().getString(R.string.decision_option_weight));
                    newOptionViewHolder.mWeightEV.setTextColor(holder.itemView.getResources().getColor(R.color.decision_text_gray));
                    newOptionViewHolder.mWeightEV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DecisionRouter.toPage(v.getContext(), DecisionRouter.DecisionPage.PURCHASE);
                        }
                    });
                }

                // Same validation and downward focus move as for saved option rows.
                newOptionViewHolder.mWeightEV.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        try {
                            int weightValue = Integer.parseInt(newOptionViewHolder.mWeightEV.getText().toString());
                            if (weightValue < 1 || weightValue > 99) {
                                Toast.makeText(mContext, R.string.decision_weight_tip, Toast.LENGTH_SHORT).show();
                                newOptionViewHolder.mWeightEV.requestFocus();
                                return true;
                            }
                        } catch (NumberFormatException e) {
                            Toast.makeText(mContext, R.string.decision_weight_tip, Toast.LENGTH_SHORT).show();
                        }

                        View view = v.focusSearch(View.FOCUS_DOWN);
                        if(view != null){
                            view.requestFocus(View.FOCUS_DOWN);
                        }
                        return true;
                    }
                });
                break;
            case ITEM_TYPE_OPERATION:
                final OperationViewHolder operationViewHolder = (OperationViewHolder)holder;
                // The two action rows are the third-last and second-last rows, just before the
                // switch. For example, with 2 options and a pending row the count is 7, so add
                // sits at 4 and import at 5.
                if(holder.getAdapterPosition() == getItemCount() - 3){
                    operationViewHolder.mOperationIV.setImageResource(R.drawable.ic_add_round);
                    operationViewHolder.mOperationTV.setText(R.string.decision_add_option);
                    operationViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // No blank row yet: inserting at this row's own position puts the new
                            // blank row where the add row was and pushes both action rows and the
                            // switch down by one.
                            if(mNewOption == null){
                                mNewOption = new Option();
                                notifyItemInserted(operationViewHolder.getAdapterPosition());
                            }else {
                                // With a pending option, it is committed only if checkValid
                                // passes. The row above, the old blank row, is then rebound as an
                                // option, and a fresh blank row is inserted at this row's
                                // position.
                                if(!mNewOption.checkValid()){
                                    return;
                                }
                                // The options list may be null here, so it is created before
                                // adding.
                                if(mDecision.getOptions() == null){
                                    mDecision.setOptions(new ArrayList<Option>());
                                }
                                mDecision.getOptions().add(mNewOption);
                                mNewOption = new Option();
                                notifyItemChanged(operationViewHolder.getAdapterPosition() - 1);
                                notifyItemInserted(operationViewHolder.getAdapterPosition());
                            }
                        }
                    });
                }else if(holder.getAdapterPosition() == getItemCount() - 2){
                    operationViewHolder.mOperationIV.setImageResource(R.drawable.ic_import);
                    operationViewHolder.mOperationTV.setText(R.string.decision_import_option);
                    operationViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Import reads only the first item of the primary clip; a missing clip
                            // shows the import note.
                            ClipboardManager cm = (ClipboardManager) operationViewHolder.itemView.getContext()
                                    .getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData cd = cm.getPrimaryClip();
                            if(cd == null){
                                Toast.makeText(mContext, R.string.decision_import_note,Toast.LENGTH_SHORT).show();
                                return;
                            }
                            ClipData.Item item = cd.getItemAt(0);
                            if(item == null){
                                Toast.makeText(mContext, R.string.decision_import_note,Toast.LENGTH_SHORT).show();
                            }
                            // A clip without text yields null and, like empty text, starts no
                            // import.
                            String toImport = item.getText() == null ? null : item.getText().toString();
                            if(!TextUtils.isEmpty(toImport)){
                                // Parsing runs off the main thread, and the parsed options are
                                // applied to the decision only in onPostExecute.
                                new AsyncTask<String,Void,Boolean>(){
                                    @Override
                                    protected Boolean doInBackground(String... params) {
                                        String text = params[0];
                                        mImportedOptions = ImportUtils.importOptionsFromText(text);
                                        // A null or empty parse result counts as nothing to
                                        // import.
                                        if(mImportedOptions == null || mImportedOptions.size() <= 0){
                                            return false;
                                        }
                                        return true;
                                    }

                                    @Override
                                    protected void onPostExecute(Boolean importResult) {
                                        super.onPostExecute(importResult);
                                        if(importResult){
                                            if(mImportedOptions != null && mImportedOptions.size() > 0){
                                                for (Option opt:mImportedOptions) {
                                                    mDecision.getOptions().add(opt);
                                                }
                                                // Imported options are appended after the existing
                                                // ones, and the +1 skips the question row. For
                                                // example, 3 existing plus 2 imported gives size 5,
                                                // so rows are inserted at positions 4 and 5.
                                                notifyItemRangeInserted(mDecision.getOptions().size() - mImportedOptions.size() + 1,mImportedOptions.size());
                                                Toast.makeText(mContext,
                                                        String.format(mContext.getResources().getString(R.string.decision_import_option_successfully),mImportedOptions.size())
                                                        , Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            Toast.makeText(mContext, R.string.decision_nothing_to_import,Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }.execute(toImport);
                            }
                        }
                    });
                }
                break;
            case ITEM_TYPE_SWITCH:
                SwitchViewHolder switchViewHolder = (SwitchViewHolder) holder;

                // The switch shows and writes back the decision's exclude flag.
                switchViewHolder.mExcludeSwitch.setChecked(mDecision.isExclude());
                switchViewHolder.mExcludeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mDecision.setExclude(isChecked);
                    }
                });
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // count is 1 when the blank row exists. Positions run: 0 head, 1..n options, n+1 blank row
        // if present, the next two action rows, and anything after that the switch.
        int count = mNewOption == null ? 0 : 1;
        if(position == 0){
            return ITEM_TYPE_HEAD;
        }else if(position > 0 && position <= mDecision.getOptions().size()){
            return ITEM_TYPE_OPTION;
        }else if(position <= mDecision.getOptions().size() + count){
            return ITEM_TYPE_NEW_OPTION;
        }else if(position <= mDecision.getOptions().size() + count + 2){
            return ITEM_TYPE_OPERATION;
        } else {
            return ITEM_TYPE_SWITCH;
        }
    }

    @Override
    public int getItemCount() {
        // Question row, options, optional blank row, two action rows and the switch; for example,
        // 0 options and no pending row give 4.
        return 1 + ((mDecision.getOptions() == null ? 0 : mDecision.getOptions().size()) + (mNewOption == null ? 0 : 1)) + 2 + 1;
    }

    /**
     * Folds a valid pending option into the option list before saving and clears mNewOption, which
     * also removes the blank row from the position layout; no notify call is made here. An invalid
     * option, or one already in the list, is left pending.
     */
    public void buildDecisionToSave(){
        if(mNewOption != null && mDecision.getOptions() != null && !mDecision.getOptions().contains(mNewOption)) {
            if (mNewOption.checkValid()) {
                mDecision.getOptions().add(mNewOption);
                mNewOption = null;
            }
        }
    }

    /**
     * Reacts to a save rejected for the given string resource; any other reason is ignored.
     */
    public void onSaveFailure(@StringRes int reason){
        switch (reason){
            case R.string.decision_2options_required:
                // Too few options: with no blank row, one is created and inserted right after the
                // options at n+1. If a pending option exists, it is removed from the option list
                // if present, so it remains only as the pending row.
                if(mNewOption == null){
                    mNewOption = new Option();
                    if(mDecision != null) {
                        notifyItemInserted(mDecision.getOptions().size() + 1);
                    }
                }else{
                    if(mDecision != null) {
                        mDecision.getOptions().remove(mNewOption);
                    }
                }
                break;
            case R.string.decision_question_required:
                if(mRecyclerView == null){
                    return;
                }
                // findViewHolderForAdapterPosition can return null when row 0 has no laid-out
                // holder, so focus is requested only when one is found.
                mRecyclerView.scrollToPosition(0);
                HeadViewHolder headViewHolder = (HeadViewHolder)mRecyclerView.findViewHolderForAdapterPosition(0);
                if(headViewHolder != null && headViewHolder.mQuestionNameET != null){
                    headViewHolder.mQuestionNameET.requestFocus();
                }
                break;
        }
    }


    /**
     * Holds the question field of row 0.
     */
    public static class HeadViewHolder extends RecyclerView.ViewHolder {
        protected ClearableEditText mQuestionNameET;

        public HeadViewHolder(@NonNull View itemView) {
            super(itemView);
            mQuestionNameET = itemView.findViewById(R.id.et_decision_question_name);
        }
    }

    /**
     * Shared by saved and pending option rows; the name and weight fields' tags carry the
     * TextWatcher attached during the latest bind.
     */
    public static class OptionViewHolder extends RecyclerView.ViewHolder {

        protected ImageView mDeleteIV;
        protected ClearableEditText mOptionNameEV;
        protected EditText mWeightEV;

        public OptionViewHolder(@NonNull View itemView) {
            super(itemView);
            mDeleteIV = itemView.findViewById(R.id.iv_decision_item_delete);
            mOptionNameEV = itemView.findViewById(R.id.et_decision_option_name);
            mWeightEV = itemView.findViewById(R.id.et_decision_option_weight);
        }
    }

    /**
     * Icon and label for the add and import rows; onBindViewHolder picks which one by position.
     */
    public static class OperationViewHolder extends RecyclerView.ViewHolder {

        protected ImageView mOperationIV;
        protected TextView mOperationTV;

        public OperationViewHolder(@NonNull View itemView) {
            super(itemView);
            mOperationIV = itemView.findViewById(R.id.iv_decision_detail_operation);
            mOperationTV = itemView.findViewById(R.id.tv_decision_detail_operation);
        }
    }

    /**
     * Holds the exclude switch of the last row.
     */
    public static class SwitchViewHolder extends RecyclerView.ViewHolder {

        protected Switch mExcludeSwitch;

        public SwitchViewHolder(@NonNull View itemView) {
            super(itemView);
            mExcludeSwitch = itemView.findViewById(R.id.sw_decision_item_exclude);
        }
    }
}
