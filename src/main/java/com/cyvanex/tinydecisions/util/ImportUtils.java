/*
 * Parses plain text into Decisions or Options. In decision text, a line starting with '#' opens a
 * new decision named by the trimmed text after the '#'. Each later non-blank line becomes one of
 * its options, blank and whitespace-only lines are skipped, and lines before the first '#' are
 * dropped. A finished decision is kept only when checkValid() returns -1. The decision text comes
 * from the first clipboard item or from a locale-chosen template in assets, and the assets path
 * also stamps each kept decision with the locale string. Option import makes every non-empty line
 * an option, including lines that start with '#'.
 */
package com.cyvanex.tinydecisions.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.cyvanex.tinydecisions.persistence.db.Decision;
import com.cyvanex.tinydecisions.persistence.db.Option;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Scanner;

/**
 * 数据导入工具类
 */

public class ImportUtils {

    /**
     * import decision from clipboard RawData
     *
     * @param clipboard 传入剪切板
     * @return decisions
     */
    public static ArrayList<Decision> importDecisionsFromClipBoard(@NonNull ClipboardManager clipboard) {
        // getPrimaryClip returns null when the clipboard holds nothing.
        ClipData clip = clipboard.getPrimaryClip();

        if (clip == null) {
            return null;
        }

        ClipData.Item item = clip.getItemAt(0);
        String rawData = null;
        // Only the first clip item is read, and its text may be null, for example for a non-text
        // clip. rawData then stays null and the method returns null.
        if (item.getText() != null) {
            rawData = item.getText().toString();
        }

        // Null or empty text gives null. Text with no valid decision gives an empty list, so
        // callers must handle both outcomes.
        if (TextUtils.isEmpty(rawData)) {
            return null;
        } else {
            Scanner scanner = new Scanner(rawData);
            Decision decision = null;
            Option option = null;
            ArrayList<Decision> decisions = new ArrayList<>();

            // parse clipboard data into decisionList
            while (scanner.hasNextLine()) {
                // Trace of "link / #Lunch / Rice / Noodles / #Drink / Tea": "link" is dropped
                // because no decision is open yet, and Lunch collects Rice and Noodles. It is
                // checked when #Drink starts. Drink collects Tea and is checked after the loop.
                String line = scanner.nextLine();
                // ignore empty line
                if (TextUtils.isEmpty(line) || TextUtils.isEmpty(line.trim())) {
                    continue;
                } else if (line.startsWith("#")) {
                    // line start with '#' mark as question, the text after '#' is its name
                    // checkValid() returns -1 when the decision is valid
                    if (decision != null) {
                        if (decision.checkValid() == -1) {
                            decisions.add(decision);
                        }
                    }
                    decision = new Decision();
                    // startsWith("#") makes indexOf return 0, so this is substring(1).trim(). "#
                    // Lunch " becomes "Lunch".
                    decision.setQuestionName(line.substring(line.indexOf("#") + 1).trim());
                } else {
                    // line not start with '#' mark as an option replied to current question(decision)
                    if (decision != null) {
                        option = new Option();
                        // Option titles keep the line exactly, including leading and trailing
                        // spaces. Only question names are trimmed.
                        option.setTitle(line);
                        decision.getOptions().add(option);
                    }
                }
            }
            // The last decision has no following '#' line to close it, so it is checked and added
            // here.
            if (decision != null) {
                if (decision.checkValid() == -1) {
                    decisions.add(decision);
                }
            }
            scanner.close();
            return decisions;
        }
    }

    /**
     * 从asset/文件夹中的原始数据转换为decision
     *
     * @param context 上下文对象
     * @return ArrayList<Decision> 结果数据列表
     */
    public static ArrayList<Decision> importDecisionsFromAssets(@NonNull Context context, Locale locale) {
        BufferedReader reader = null;
        try {
            StringBuilder builder = new StringBuilder();
            String templateFile = "";

            // 优先检查apk内是否存在以locale命名的template文件
            String localeString = locale.toString();
            // Locale string to file name: "zh_CN..." maps to template-zh_CN.txt and "zh_TW..." to
            // template-zh_TW.txt. Any other locale uses its language part, so "en_US" maps to
            // template-en.txt and "zh_HK" to template-zh.txt.
            if (localeString.startsWith("zh_CN")) {
                templateFile = "template-zh_CN.txt";
            } else if (localeString.startsWith("zh_TW")) {
                templateFile = "template-zh_TW.txt";
            } else {
                String[] split = localeString.split("_");
                if (split.length > 0) {
                    templateFile = String.format("template-%s.txt", split[0]);
                }
            }

            // A missing template makes open throw. The catch then returns null, so an unsupported
            // locale gives null rather than an empty list.
            InputStream inputStream = context.getAssets().open(templateFile);
            reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

            String line = null;
            while ((line = reader.readLine()) != null) {
                // Lines are joined again with '\n' so the Scanner below can split them the same
                // way the clipboard parser does.
                builder.append(line).append('\n');
            }
            String rawData = builder.toString();
            // Closed here once reading is done. On an exception path the finally block closes it
            // instead, and a second close on a closed reader has no effect.
            reader.close();

            if (TextUtils.isEmpty(rawData)) {
                return null;
            } else {
                Scanner scanner = new Scanner(rawData);
                Decision decision = null;
                Option option = null;
                ArrayList<Decision> decisions = new ArrayList<>();

                // parse template data into decisionList
                while (scanner.hasNextLine()) {
                    line = scanner.nextLine();
                    // ignore empty line
                    if (TextUtils.isEmpty(line) || TextUtils.isEmpty(line.trim())) {
                        continue;
                    } else if (line.startsWith("#")) {
                        // line start with '#' mark as question, the text after '#' is its name
                        // checkValid() returns -1 when the decision is valid
                        if (decision != null) {
                            if (decision.checkValid() == -1) {
                                // The stored language is the full locale string, such as "en_US",
                                // not the part used to pick the file.
                                decision.setLanguage(locale.toString());
                                decisions.add(decision);
                            }
                        }
                        decision = new Decision();
                        decision.setQuestionName(line.substring(line.indexOf("#") + 1).trim());
                    } else {
                        // line not start with '#' mark as an option replied to current question(decision)
                        if (decision != null) {
                            option = new Option();
                            option.setTitle(line);
                            decision.getOptions().add(option);
                        }
                    }
                }
                if (decision != null) {
                    if (decision.checkValid() == -1) {
                        decision.setLanguage(locale.toString());
                        decisions.add(decision);
                    }
                }
                scanner.close();
                return decisions;
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ex) {
                    // ignore
                }
            }
        }
    }

    /**
     * import option from clipboard RawData
     *
     * @param clipboard 传入剪切板
     * @return options
     */
    public static ArrayList<Option> importOptionsFromText(@NonNull ClipboardManager clipboard) {
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null) {
            return null;
        }
        // Guards against a clip that has no item to read.
        ClipData.Item item = clip.getItemAt(0);
        if (item == null) {
            return null;
        }
        String rawData = null;
        if (item.getText() != null) {
            rawData = item.getText().toString();
        }
        // rawData is still null when the item has no text. The String overload's isEmpty check
        // turns that into a null result.
        return importOptionsFromText(rawData);
    }

    public static ArrayList<Option> importOptionsFromText(@NonNull String rawData) {
        if (TextUtils.isEmpty(rawData)) {
            return null;
        } else {
            Scanner scanner = new Scanner(rawData);
            Option option = null;
            ArrayList<Option> options = new ArrayList<>();
            // parse text data into option list
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                // Only truly empty lines are skipped, unlike the decision parsers. "A", "", "  ",
                // "#B" gives three options: "A", "  " and "#B".
                if (TextUtils.isEmpty(line)) {
                    // 空行忽略
                    continue;
                }
                // 每行作为一个选项，不处理#井号
                option = new Option();
                option.setTitle(line);
                options.add(option);
            }
            scanner.close();
            return options;
        }
    }
}
