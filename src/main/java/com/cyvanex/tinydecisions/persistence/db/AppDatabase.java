/*
 * Room database over decisions, options and the table that links them, with one lazily built
 * instance per process. getDatabase builds it under double-checked locking, and a creation
 * callback fills a new database with every language's templates through the repository. That
 * callback calls getDatabase again, which returns the stored instance, since the callback only
 * runs once the built database is first opened.
 */
package com.cyvanex.tinydecisions.persistence.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;
import android.support.annotation.NonNull;

import com.cyvanex.tinydecisions.activity.LanguageActivity;
import com.cyvanex.tinydecisions.persistence.AppRepository;
import com.cyvanex.tinydecisions.util.Constants;
import com.cyvanex.tinydecisions.util.ImportUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Database(entities = {Decision.class, Option.class, DecisionOption.class}, version = 3)
public abstract class AppDatabase extends RoomDatabase {
    // volatile so a thread that reads a non-null value outside the lock sees a fully built
    // database.
    private static volatile AppDatabase INSTANCE;

    public abstract DecisionDao decisionModel();

    public abstract OptionDao optionModel();

    public abstract DecisionOptionDao decisionOptionModel();

    public static AppDatabase getDatabase(Context context) {
        if (INSTANCE == null) {
            synchronized (AppDatabase.class) {
                if (INSTANCE == null) {
                    // The application context, not the caller's, is what the singleton and its
                    // callback hold.
                    final Context appContext = context.getApplicationContext();
                    INSTANCE = Room.databaseBuilder(appContext, AppDatabase.class,
                            Constants.INTERNAL_STOREAGE_DB)
                            .addCallback(new Callback() {
                                @Override
                                public void onCreate(@NonNull SupportSQLiteDatabase db) {
                                    // Runs when the database file is created, not on every open,
                                    // so templates are stored once for each new database.
                                    storeTemplates(appContext);
                                }
                            })
                            .build();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Stores the templates of every language, the device's (AUTO) included, as the database is
     * first created.
     */
    private static void storeTemplates(Context context) {
        AppRepository repository = AppRepository.getInstance(getDatabase(context));
        Set<String> stored = new HashSet<>();
        for (LanguageActivity.LANGUAGE language : LanguageActivity.LANGUAGE.values()) {
            // AUTO's locale may equal one of the listed languages; its templates are stored once.
            if (!stored.add(language.getLocale().toString())) {
                continue;
            }
            List<Decision> templates = ImportUtils.importDecisionsFromAssets(context, language.getLocale());
            // A language whose assets give null is skipped; the other languages are still stored.
            if (templates == null) {
                continue;
            }
            for (Decision template : templates) {
                template.setTemplate(true);
                repository.insertDecision(template);
            }
        }
    }
}
