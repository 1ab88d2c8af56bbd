/*
 * Lists the supported languages and returns the one the user taps. The caller passes the current
 * choice, a string resource id, under SELECTED_LANGUAGE; the adapter puts a check on that row. On
 * a tap, the adapter hands the tapped row's resource id to the listener, which returns it under
 * the same key with RESULT_OK and closes the screen. The LANGUAGE enum sets both the row order and
 * the mapping from a resource id to a Locale, so that id serves as a language's identity
 * throughout.
 */
package com.cyvanex.tinydecisions.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvanex.tinydecisions.R;
import com.cyvanex.tinydecisions.view.MarginTopItemDecoration;

import java.util.Locale;

public class LanguageActivity extends BaseActivity {

    /**
     * Key for both the incoming current choice and the returned choice.
     */
    public static final String SELECTED_LANGUAGE = "com.cyvanex.tinydecisions.SELECTED_LANGUAGE";

    private RecyclerView mRecyclerView;
    /**
     * Falls back to the automatic option when the caller passes no choice.
     */
    private int mSelectedLanguage = R.string.setting_auto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        Toolbar tb = findViewById(R.id.tb_decision_language);
        setSupportActionBar(tb);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        Intent data = getIntent();
        if (data != null && data.getExtras() != null) {
            // An intent that has extras but no SELECTED_LANGUAGE still yields setting_auto through
            // the default value.
            mSelectedLanguage = data.getIntExtra(SELECTED_LANGUAGE, R.string.setting_auto);
        }
        findViewById(R.id.iv_decision_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mRecyclerView = findViewById(R.id.rv_decision_language);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(new LanguageAdapter(mSelectedLanguage, new OnLanguageChangeListener() {
            @Override
            public void onLanguageChanged(int lastLanguage, int currentLanguage) {
                Intent data = new Intent();
                data.putExtra(SELECTED_LANGUAGE, currentLanguage);
                setResult(RESULT_OK, data);
                finish();
            }
        }));
        mRecyclerView.addItemDecoration(new MarginTopItemDecoration());
    }

    /**
     * Row positions map one-to-one onto LANGUAGE.values(), so the list has exactly one row per
     * enum constant.
     */
    public static class LanguageAdapter extends RecyclerView.Adapter<LanguageViewHolder> {

        private OnLanguageChangeListener mChangeListener;
        private int mSelected;

        public LanguageAdapter(int selected, OnLanguageChangeListener listener) {
            mSelected = selected;
            mChangeListener = listener;
        }

        @NonNull
        @Override
        public LanguageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new LanguageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.decision_language_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull LanguageViewHolder holder, int position) {
            // Reordering the enum constants reorders the list.
            final int stringResId = LANGUAGE.values()[position].getStringResId();
            holder.mLanguageTV.setText(holder.itemView.getContext().getString(stringResId));
            // The selection is matched by resource id, so an id that belongs to no constant leaves
            // every row unchecked.
            if (mSelected == stringResId) {
                holder.mCheckIV.setVisibility(View.VISIBLE);
            } else {
                holder.mCheckIV.setVisibility(View.INVISIBLE);
            }
            // update selected and callback
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mChangeListener != null) {
                        // The listener receives the previous selection before mSelected is
                        // overwritten with the tapped row's id.
                        mChangeListener.onLanguageChanged(mSelected, stringResId);
                    }
                    mSelected = stringResId;
                }
            });
        }

        @Override
        public int getItemCount() {
            return LANGUAGE.values().length;
        }
    }

    public static class LanguageViewHolder extends RecyclerView.ViewHolder {

        private TextView mLanguageTV;
        private ImageView mCheckIV;

        public LanguageViewHolder(@NonNull View itemView) {
            super(itemView);
            mLanguageTV = itemView.findViewById(R.id.tv_decision_language);
            mCheckIV = itemView.findViewById(R.id.iv_decision_language_selected);
        }
    }

    /**
     * Each constant pairs a display string resource with a Locale; when both the language and the
     * country are empty, the constant follows the device default.
     */
    public enum LANGUAGE {

        AUTO(R.string.setting_auto, "", ""),
        ENGLISH(R.string.language_english, "en", ""),
        SIMPLE_CHINESE(R.string.language_simple_chinese, "zh", "CN"),
        TRADITIONAL_CHINESE(R.string.language_traditional_chinese, "zh", "TW"),
        GREEK(R.string.language_greek, "el", ""),
        JAPANESE(R.string.language_japanese, "ja", ""),
        FRENCH(R.string.language_french, "fr", ""),
        SPANISH(R.string.language_spanish, "es", ""),
        RUSSIAN(R.string.language_russian, "ru", ""),
        PORTUGUESE(R.string.language_portuguese, "pt", ""),
        DUTCH(R.string.language_dutch, "nl", ""),
        GERMAN(R.string.language_german, "de", ""),
        CZECH(R.string.language_czech, "cs", "");

        int mResId;
        Locale mLocale;

        LANGUAGE(int resId, String language, String country) {
            mResId = resId;
            if (TextUtils.isEmpty(language) && TextUtils.isEmpty(country)) {
                // This default is captured once, when the enum class is initialised, so AUTO keeps
                // that locale even if the device default changes later.
                mLocale = Locale.getDefault();
            } else {
                mLocale = new Locale(language, country);
            }
        }

        public int getStringResId() {
            return mResId;
        }

        public Locale getLocale() {
            return mLocale;
        }

        /**
         * Linear search by resource id, so language_simple_chinese gives Locale("zh", "CN"). An
         * unknown id falls back to the default locale as it stands at call time.
         */
        public static Locale localeForStringResId(int stringResId) {
            for (LANGUAGE language : LANGUAGE.values()) {
                if (language.getStringResId() == stringResId) {
                   return language.getLocale();
                }
            }
            return Locale.getDefault();
        }

    }

    /**
     * Callback from the adapter to the activity; its arguments are string resource ids.
     */
    private interface OnLanguageChangeListener {
        void onLanguageChanged(int lastLanguage, int currentLanguage);
    }
}
